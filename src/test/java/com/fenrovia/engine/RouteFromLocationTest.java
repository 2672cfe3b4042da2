package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Routes from the user's location (a position fix on floor 1 of the sample building). */
@RunWith(RobolectricTestRunner.class)
public class RouteFromLocationTest {

    private SAILS sails;

    @Before
    public void setUp() throws Exception {
        sails = new SAILS(RuntimeEnvironment.getApplication());
        sails.loadMapFolder(new File("src/main/assets/sample/B001"));
        PathRoutingManager.routeMode = PathRoutingManager.NORMAL_ROUTING;
    }

    /** The engine's fix: floor 1 and a position. */
    private void fixAt(double lon, double lat) {
        for (Floor floor : sails.mSailsLocManager.buildingData.floors) {
            if ("1".equals(floor.name)) sails.mSailsLocManager.currentFloor = floor;
        }
        sails.mSailsLocManager.positionFilter.setPosition(lat, lon);
        assertTrue(sails.isLocationFix());
        assertEquals("1", sails.getFloor());
    }

    @Test
    public void nearestRegionComesFirstAndUnreachableLast() {
        fixAt(121.56547, 25.03310);   // path node 6, in Store 1B
        LocationRegion a = RouteTest.region(sails, "1", "Store 1A");
        LocationRegion c = RouteTest.region(sails, "1", "Store 1C");
        LocationRegion d = RouteTest.region(sails, "1", "Store 1D");
        List<LocationRegion> sorted = sails.sortLocationRegionsByPathLength(Arrays.asList(a, d, c));
        // (LocationRegion.equals holds only for transfer regions with a self id: compare identities)
        assertEquals(3, sorted.size());
        assertSame(c, sorted.get(0));
        assertSame(a, sorted.get(1));
        assertSame(d, sorted.get(2));

        // one-shot distance to Store 1A: the way back along way 10 (6 - 5 - 3 - 2 - 1)
        SAILS.RoutingInfo ri = sails.route3D(a);
        assertTrue(ri.success);
        assertEquals(sails.route3D(RouteTest.region(sails, "1", "Store 1B"), a).getDistance(), ri.getDistance(), 1);
    }

    @Test
    public void savedPathGivesTheOffsetAndTheRestOfTheRoute() {
        LocationRegion b = RouteTest.region(sails, "1", "Store 1B");
        List<SAILS.GeoNode> saved = sails.route3D(RouteTest.region(sails, "1", "Store 1A"), b).getPathNodes();
        // 5 m north of path node 3 (on way 11, off the saved route 1 - 2 - 3 - 5 - 6)
        fixAt(121.56530, 25.03296 + 5 / 111190.0);
        SAILS.RoutingInfo ri = sails.route3DwithSavedRoutedPath(saved, b);
        assertTrue(ri.success);
        assertEquals(5, ri.offset);
        List<SAILS.GeoNode> rest = ri.getPathNodes();
        assertEquals(121.56530, rest.get(1).longitude, 1e-6);   // projected onto node 3
        assertEquals(25.03296, rest.get(1).latitude, 1e-6);
        assertEquals("Store 1B", rest.get(rest.size() - 1).BelongsRegion.label);
        double toEnd = sails.getMapDistanceByLngLat(121.56530, 25.03296, 121.56547, 25.03296)
                + sails.getMapDistanceByLngLat(121.56547, 25.03296, 121.56547, 25.03310);
        assertEquals(5 + toEnd, ri.getDistance(), 1);

        // the next refresh, fed this result, still measures the offset against the route, not the leg onto it
        fixAt(121.56530, 25.03296 + 10 / 111190.0);
        ri = sails.route3DwithSavedRoutedPath(rest, b);
        assertEquals(10, ri.offset);
        assertEquals(rest.size(), ri.getPathNodes().size());
    }
}
