package com.alveno.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alveno.location.xunjimap.GetCallBack;
import com.alveno.location.xunjimap.XJClient;
import com.alveno.location.xunjimap.XJLocation;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.location.xunjimap.model.bean.InitNavErrorException;
import com.fenrovia.engine.PathRoutingManager;
import com.quarovia.location.ClientTestBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * XJ client on sample B001 (cloud stand-in) for a Parse App: where am I with simulated beacons, the
 * nearest region, navigation to the target registered by id on the client's own map view that no
 * layout holds, and the no-permission and time-out paths.
 */
@RunWith(RobolectricTestRunner.class)
public class XJClientTest {
    // floor-1 beacons of the sample's beaconlist.xml; the first stands in Store 1A
    static final String[] FLOOR1 = {"C4:BE:84:00:01:01", "C4:BE:84:00:01:02", "C4:BE:84:00:01:03"};
    static final int[] NEAR_FIRST = {-55, -75, -75};

    private ClientTestBackend backend;
    private Application app;
    private String projectId;
    private String hiddenProjectId;
    private final List<XJLocation> locations = new ArrayList<>();
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        backend = new ClientTestBackend();
        app = RuntimeEnvironment.getApplication();
        ClientTestBackend.enableBluetooth(app);
        backend.startCloud();
        projectId = backend.createSampleProject();
        hiddenProjectId = backend.create("MappingProject", new JSONObject().put("name", "hidden").put("visible", false)
                .put("isDebug", false).put("ipsmap_cloud_buildingid", "B001").put("ipsmap_cloud_token", "sample-token"));
        backend.createApp(app.getPackageName(), projectId, hiddenProjectId);
        final String[] result = new String[1];
        XJLocationSDK.init(app, false, new GetCallBack() {
            @Override
            public void onSuccess(String s) {
                result[0] = s;
            }

            @Override
            public void onError(Exception e) {
                result[0] = "error " + e;
            }
        });
        ClientTestBackend.idleUntil(() -> result[0] != null, 10_000);
        assertNotNull(result[0], XJLocationSDK.app);
    }

    @After
    public void tearDown() throws Exception {
        XJLocationSDK.app = null;
        backend.close();
    }

    private XJClient startClient(String mapId, int timeOut) {
        XJClient client = new XJClient(app, mapId);
        client.setCallBackTimeOut(timeOut);
        client.registerLocationListener(location -> {
            callbacks++;
            if (location != null) locations.add(location);
        });
        client.start();
        return client;
    }

    /** Beacons seen until the client delivers a location (at most 40 s of simulated time). */
    private void walkUntilLocated() throws Exception {
        for (long end = System.currentTimeMillis() + 40_000; locations.isEmpty() && System.currentTimeMillis() < end; ) {
            ClientTestBackend.advertise(app, FLOOR1, NEAR_FIRST, 500);
            Thread.sleep(100);
        }
        assertTrue("no location delivered", !locations.isEmpty());
    }

    @Test
    public void startDeliversTheLocationInTheSampleBuilding() throws Exception {
        XJClient client = startClient(projectId, 120_000);
        walkUntilLocated();

        XJLocation location = locations.get(0);
        assertEquals("1", location.getFloor());
        assertEquals("1F", location.getFloorDescription());
        assertEquals("Sample Mall", location.getBuildingName());
        assertTrue(location.isInThisMap());
        // near the first beacon, inside Store 1A (lon 121.56505..121.56520, lat 25.03300..25.03320)
        assertTrue(location.getLongitude() > 121.56505 && location.getLongitude() < 121.56520);
        assertTrue(location.getLatitude() > 25.03300 && location.getLatitude() < 25.03320);
        assertTrue(location.getCurrentRegions().toString(), location.getCurrentRegions().contains("Store 1A"));
        assertTrue(client.isLocationFix());
        assertEquals("Store 1A", client.getNearestLocationRegion());
        client.stop();
    }

    @Test
    public void startNavigationRoutesToTheRegisteredTarget() throws Exception {
        XJClient client = startClient(projectId, 120_000);
        walkUntilLocated();

        List<InitNavErrorException> errors = new ArrayList<>();
        client.registerUserToTargetLocationListener("store-1B", errors::add);
        // the client's map view is never laid out: center lock and heading follow run on a 0 x 0 view
        client.startNavigation();
        Field field = XJClient.class.getDeclaredField("pathRoutingManager");
        field.setAccessible(true);
        PathRoutingManager routing = (PathRoutingManager) field.get(client);
        for (long end = System.currentTimeMillis() + 40_000; !routing.isRoutingSuccess() && System.currentTimeMillis() < end; ) {
            ClientTestBackend.advertise(app, FLOOR1, NEAR_FIRST, 500);
            Thread.sleep(100);
        }
        assertTrue(errors.isEmpty());
        assertTrue(routing.isRoutingSuccess());
        assertEquals("store-1B", routing.getTargetRegion().uuid);
        assertTrue(routing.getCurrentAllPathNodes().size() >= 2);

        // an id that names no region is reported to the listener
        client.registerUserToTargetLocationListener("no-such-region", errors::add);
        client.startNavigation();
        ClientTestBackend.idleUntil(() -> !errors.isEmpty(), 20_000);
        assertEquals(4, errors.get(0).getErrorCode());
        ClientTestBackend.idleFor(1_000);   // and nothing more: no route refresh on a missing target
        assertEquals(1, errors.size());
        client.stop();

        // a fresh client routes once its map is loaded
        XJClient fresh = new XJClient(app, projectId);
        List<InitNavErrorException> freshErrors = new ArrayList<>();
        fresh.registerUserToTargetLocationListener("store-1B", freshErrors::add);
        fresh.startNavigation();
        PathRoutingManager freshRouting = null;
        for (long end = System.currentTimeMillis() + 40_000; (freshRouting == null || !freshRouting.isRoutingSuccess()) && System.currentTimeMillis() < end; ) {
            ClientTestBackend.advertise(app, FLOOR1, NEAR_FIRST, 500);
            Thread.sleep(100);
            freshRouting = (PathRoutingManager) field.get(fresh);
        }
        assertTrue(freshErrors.isEmpty());
        assertTrue(freshRouting.isRoutingSuccess());
        fresh.stop();
    }

    @Test
    public void aMapTheAppCannotSeeShowsNoPermissionAndDeliversNothing() throws Exception {
        startClient(hiddenProjectId, 2_000);
        ClientTestBackend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        assertEquals(app.getString(R.string.ips_location_no_permission_read_this_map), ShadowToast.getTextOfLatestToast());
        ClientTestBackend.idleFor(3_000);
        assertEquals(0, callbacks);
    }

    @Test
    public void noFixWithinTheTimeOutDeliversNull() throws Exception {
        startClient(projectId, 3_000);
        ClientTestBackend.idleUntil(() -> callbacks > 0, 30_000);
        assertTrue(locations.isEmpty());
    }
}
