package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Routes on the path.xml graph of the sample building (BuildingDataBase + DijkstraAlgorithm3D). */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    static final File SAMPLE = new File("src/main/assets/sample/B001");

    // floor-1 path.xml nodes used below
    static final double[] N1 = {121.56512, 25.03310};
    static final double[] N2 = {121.56512, 25.03296};
    static final double[] N3 = {121.56530, 25.03296};
    static final double[] N5 = {121.56547, 25.03296};
    static final double[] N6 = {121.56547, 25.03310};

    private SAILS sails;

    @Before
    public void setUp() throws Exception {
        sails = new SAILS(RuntimeEnvironment.getApplication());
        sails.loadRouteGraph(SAMPLE, "B001", "Sample Mall");
        PathRoutingManager.routeMode = PathRoutingManager.NORMAL_ROUTING;
        DijkstraAlgorithm3D.crossable = false;   // default options (the clients' routing managers set it)
    }

    static LocationRegion region(SAILS sails, String floor, String label) {
        for (MapDataBase mdb : sails.mSailsLocManager.currentBDB.floorLists) {
            if (!mdb.floorName.equals(floor)) continue;
            for (LocationRegion lr : mdb.mRegionList) {
                if (label.equals(lr.label)) return lr;
            }
        }
        throw new AssertionError("no region " + label + " on floor " + floor);
    }

    private double metres(double[] a, double[] b) {
        return sails.getMapDistanceByLngLat(a[0], a[1], b[0], b[1]);
    }

    @Test
    public void sameFloorRouteHasThePathLengthOfPathXml() {
        SAILS.RoutingInfo ri = sails.route3D(region(sails, "1", "Store 1A"), region(sails, "1", "Store 1B"));
        assertTrue(ri.success);
        // way 10 of floor 1: node 1 (in Store 1A) - 2 - 3 - 5 - 6 (in Store 1B)
        double expected = metres(N1, N2) + metres(N2, N3) + metres(N3, N5) + metres(N5, N6);
        assertEquals(expected, ri.getDistance(), 1.0);
        List<SAILS.GeoNode> path = ri.getPathNodes();
        SAILS.GeoNode last = path.get(path.size() - 1);
        assertEquals(N6[0], last.longitude, 1e-6);
        assertEquals(N6[1], last.latitude, 1e-6);
        assertEquals("Store 1B", last.BelongsRegion.label);
        for (SAILS.GeoNode n : path) assertEquals(1, n.floornumber);
    }

    /**
     * Default options (regions not crossable), with two more ways from Store 1A to Store 1B on floor 1: a detour
     * of fewer nodes round the north of the building (about 100 m) and a short cut through the elevator. The
     * route is the 66 m of way 10: the building outline holds every node and blocks none, the elevator blocks.
     */
    @Test
    public void defaultOptionsRouteTheShortestWayAroundRegions() throws Exception {
        File copy = java.nio.file.Files.createTempDirectory("B001").toFile();
        SAILSLoadTest.copyFolder(SAMPLE, copy);
        File path = new File(copy, "1/path.xml");
        String ways = "<node id=\"20\" lon=\"121.56503\" lat=\"25.03329\"/><node id=\"21\" lon=\"121.56557\" lat=\"25.03329\"/>"
                + "<node id=\"22\" lon=\"121.56522\" lat=\"25.03316\"/><node id=\"23\" lon=\"121.56538\" lat=\"25.03316\"/>"
                + "<way id=\"14\"><nd ref=\"1\"/><nd ref=\"20\"/><nd ref=\"21\"/><nd ref=\"6\"/></way>"
                + "<way id=\"15\"><nd ref=\"1\"/><nd ref=\"22\"/><nd ref=\"4\"/><nd ref=\"23\"/><nd ref=\"6\"/></way></osm>";
        java.nio.file.Files.write(path.toPath(), new String(java.nio.file.Files.readAllBytes(path.toPath()), "UTF-8")
                .replace("</osm>", ways).getBytes("UTF-8"));
        sails.loadRouteGraph(copy, "B001", "Sample Mall");

        SAILS.RoutingInfo ri = sails.route3D(region(sails, "1", "Store 1A"), region(sails, "1", "Store 1B"));
        assertTrue(ri.success);
        assertEquals(metres(N1, N2) + metres(N2, N3) + metres(N3, N5) + metres(N5, N6), ri.getDistance(), 1.0);
    }

    @Test
    public void routeToTheOtherFloorPassesTheElevator() {
        SAILS.RoutingInfo ri = sails.route3D(region(sails, "1", "Store 1A"), region(sails, "2", "Store 2B"));
        assertTrue(ri.success);
        List<SAILS.GeoNode> path = ri.getPathNodes();
        int switchAt = -1;
        for (int i = 0; i + 1 < path.size(); i++) {
            if (path.get(i).floornumber != path.get(i + 1).floornumber) {
                assertEquals(-1, switchAt);
                switchAt = i;
            }
        }
        assertTrue("no floor change", switchAt >= 0);
        assertEquals(1, path.get(switchAt).floornumber);
        assertEquals(2, path.get(switchAt + 1).floornumber);
        assertEquals("transfer", path.get(switchAt).BelongsRegion.type);
        assertEquals("transfer", path.get(switchAt + 1).BelongsRegion.type);
        assertEquals("Store 2B", path.get(path.size() - 1).BelongsRegion.label);
        // the floor-1 part alone is what is left on the current floor
        assertTrue(ri.floorRemainingDistance < ri.getDistance());
    }

    @Test
    public void unreachableTargetFails() {
        // Store 1D's path node lies on way 13, which joins nothing else
        SAILS.RoutingInfo ri = sails.route3D(region(sails, "1", "Store 1A"), region(sails, "1", "Store 1D"));
        assertFalse(ri.success);
        assertNull(ri.getPathNodes());
    }

    @Test
    public void stairOnlyModeRefusesTheElevator() {
        PathRoutingManager.routeMode = PathRoutingManager.STAIR_ONLY;
        sails.clearRouteCache();
        SAILS.RoutingInfo ri = sails.route3D(region(sails, "1", "Store 1A"), region(sails, "2", "Store 2B"));
        assertFalse(ri.success);
    }

    /** PurePathRoutingManager (no view): start and target regions, listener callbacks on the main looper. */
    @Test
    public void pureManagerReportsSuccessDistanceAndFloorSwitch() throws Exception {
        PurePathRoutingManager manager = new PurePathRoutingManager(sails);
        final List<String> events = new ArrayList<String>();
        RecordingListener listener = new RecordingListener(events);
        manager.setOnRoutingUpdateListener(listener);
        manager.setCurrentBrowseFloorName("1");
        manager.setStartRegion(region(sails, "1", "Store 1A"));
        manager.setTargetRegion(region(sails, "2", "Store 2B"));
        assertTrue(manager.enableHandler());
        awaitEvent(events, "onPathDrawFinish");
        // the floor-1 part of the route is what the browsed floor shows
        assertFalse(manager.getCurrentFloorRoutingPathNodes().isEmpty());
        assertTrue(events.contains("onRouteSuccess"));
        assertTrue(manager.isRoutingSuccess());
        manager.disableHandler();

        assertEquals(sails.route3D(region(sails, "1", "Store 1A"), region(sails, "2", "Store 2B")).getDistance(), listener.distance);
        // the elevator ride 1 -> 2, then the destination
        assertEquals(2, listener.switches.size());
        assertEquals(SwitchFloorInfo.ELEVATOR, listener.switches.get(0).nodeType);
        assertEquals(SwitchFloorInfo.UP, listener.switches.get(0).direction);
        assertEquals("1", listener.switches.get(0).fromFloorname);
        assertEquals("2", listener.switches.get(0).toFloorname);
        assertEquals(SwitchFloorInfo.DESTINATION, listener.switches.get(1).nodeType);
    }

    @Test
    public void pureManagerReportsRouteFail() throws Exception {
        PurePathRoutingManager manager = new PurePathRoutingManager(sails);
        List<String> events = new ArrayList<String>();
        manager.setOnRoutingUpdateListener(new RecordingListener(events));
        manager.setStartRegion(region(sails, "1", "Store 1A"));
        manager.setTargetRegion(region(sails, "1", "Store 1D"));
        assertTrue(manager.enableHandler());
        awaitEvent(events, "onRouteFail");
        manager.disableHandler();
        assertFalse(events.contains("onRouteSuccess"));
    }

    @Test
    public void managerWithoutTargetDoesNotStart() {
        PurePathRoutingManager manager = new PurePathRoutingManager(sails);
        manager.setStartRegion(region(sails, "1", "Store 1A"));
        assertFalse(manager.enableHandler());
        assertFalse(manager.isRoutingEnable());
    }

    static void awaitEvent(List<String> events, String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            synchronized (events) {
                if (events.contains(name)) return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + name + " in " + events);
    }

    static class RecordingListener implements PathRoutingManager.OnRoutingUpdateListener {
        final List<String> events;
        final List<SwitchFloorInfo> switches = new ArrayList<SwitchFloorInfo>();   // the last floor-switch list
        int distance = -1;   // the last total distance

        RecordingListener(List<String> events) {
            this.events = events;
        }

        private void add(String e) {
            synchronized (events) {
                events.add(e);
            }
        }

        public void onArrived(LocationRegion target) { add("onArrived"); }

        public void onRouteSuccess() { add("onRouteSuccess"); }

        public void onRouteFail() { add("onRouteFail"); }

        public void onPathDrawFinish() { add("onPathDrawFinish"); }

        public void onTotalDistanceRefresh(int dis) {
            distance = dis;
            add("onTotalDistanceRefresh");
        }

        public void onReachNearestTransferDistanceRefresh(int dis, int type) { add("onReachNearestTransferDistanceRefresh"); }

        public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> infos, int nearest) {
            switches.clear();
            switches.addAll(infos);
            add("onSwitchFloorInfoRefresh");
        }

        public void onPathRearranged() { add("onPathRearranged"); }
    }
}
