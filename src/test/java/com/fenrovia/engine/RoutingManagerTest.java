package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PathRoutingManager of a SAILSMapView routes between two regions and draws the path as overlays. */
@RunWith(RobolectricTestRunner.class)
public class RoutingManagerTest {

    private SAILS sails;
    private SAILSMapView mapView;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        sails = new SAILS(activity);
        sails.loadMapFolder(new File("src/main/assets/sample/B001"));
        mapView = new SAILSMapView(activity);
        root.addView(mapView, new FrameLayout.LayoutParams(400, 400));
        mapView.setSAILSEngine(sails);
        shadowOf(Looper.getMainLooper()).idle();
        PathRoutingManager.routeMode = PathRoutingManager.NORMAL_ROUTING;
    }

    private void run(int millis) {
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void routesToTheOtherFloorAndDrawsThePath() {
        PathRoutingManager manager = mapView.getRoutingManager();
        final List<String> events = new ArrayList<String>();
        RouteTest.RecordingListener listener = new RouteTest.RecordingListener(events);
        manager.setOnRoutingUpdateListener(listener);
        LocationRegion start = RouteTest.region(sails, "1", "Store 1A");
        LocationRegion target = RouteTest.region(sails, "2", "Store 2B");
        manager.setStartRegion(start);
        manager.setTargetRegion(target);
        assertTrue(manager.enableHandler());
        assertEquals("1", mapView.getCurrentBrowseFloorName());
        run(1000);

        assertTrue(events.toString(), events.contains("onRouteSuccess"));
        assertTrue(events.contains("onPathDrawFinish"));
        assertTrue(manager.isRoutingSuccess());
        assertEquals(sails.route3D(start, target).getDistance(), listener.distance);
        assertEquals(listener.distance, manager.getPathDistance());
        assertEquals(2, listener.switches.size());
        assertEquals(SwitchFloorInfo.ELEVATOR, listener.switches.get(0).nodeType);
        assertEquals(SwitchFloorInfo.UP, listener.switches.get(0).direction);
        assertEquals("2", listener.switches.get(0).toFloorname);
        assertEquals(SwitchFloorInfo.DESTINATION, listener.switches.get(1).nodeType);
        // the floor-1 part of the path is drawn: a stroke and an arrow line per chain
        assertTrue(manager.overlay.getOverlayItems().size() >= 2);
        assertTrue(mapView.getOverlays().contains(manager.overlay));
        assertFalse(manager.getCurrentFloorRoutingPathNodes().isEmpty());
        // a route from a fix on its first node begins with a zero-length leg: its corners round to real points
        List<SAILS.GeoNode> fromFix = new ArrayList<SAILS.GeoNode>(manager.getCurrentAllPathNodes());
        fromFix.add(0, fromFix.get(0));
        for (SAILS.GeoNode n : manager.roundCorners(fromFix, 50)) assertFalse(Double.isNaN(n.latitude));
        manager.disableHandler();
    }

    @Test
    public void unreachableTargetReachesOnRouteFail() {
        PathRoutingManager manager = mapView.getRoutingManager();
        List<String> events = new ArrayList<String>();
        manager.setOnRoutingUpdateListener(new RouteTest.RecordingListener(events));
        manager.setStartRegion(RouteTest.region(sails, "1", "Store 1A"));
        manager.setTargetRegion(RouteTest.region(sails, "1", "Store 1D"));
        assertTrue(manager.enableHandler());
        run(1000);
        assertTrue(events.toString(), events.contains("onRouteFail"));
        assertFalse(events.contains("onRouteSuccess"));
        assertFalse(manager.isRoutingSuccess());
        manager.disableHandler();
    }
}
