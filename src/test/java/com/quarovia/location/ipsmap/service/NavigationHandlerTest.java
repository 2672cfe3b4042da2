package com.quarovia.location.ipsmap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.SAILS;
import com.quarovia.location.ipsmap.IpsLocationSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Turn-by-turn prompts (Ips NavigationHandler) along a routed path of the sample building. */
@RunWith(RobolectricTestRunner.class)
public class NavigationHandlerTest {

    private SAILS sails;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IpsLocationSDK.context = context;
        sails = new SAILS(context);
        sails.loadMapFolder(new File("src/main/assets/sample/B001"));
    }

    private LocationRegion region(String floor, String label) {
        for (LocationRegion lr : sails.getLocationRegionList(floor)) {
            if (label.equals(lr.label)) return lr;
        }
        throw new AssertionError(label);
    }

    /** The rest of the path from a point before path node {@code from} (floor 1) on. */
    private static List<SAILS.GeoNode> from(double lon, double lat, List<SAILS.GeoNode> path, double nodeLon, double nodeLat) {
        List<SAILS.GeoNode> rest = new ArrayList<SAILS.GeoNode>();
        SAILS.GeoNode here = new SAILS.GeoNode(lon, lat);
        here.floornumber = 1;
        here.floorname = "1";
        rest.add(here);
        boolean found = false;
        for (SAILS.GeoNode n : path) {
            if (!found && n.floornumber == 1 && Math.abs(n.longitude - nodeLon) < 1e-7 && Math.abs(n.latitude - nodeLat) < 1e-7) found = true;
            if (found) rest.add(n);
        }
        assertTrue(found);
        return rest;
    }

    private String prompt(NavigationHandler handler, List<SAILS.GeoNode> rest) {
        NavigationData data = handler.getNavigationData(rest.get(0), sails, rest, null, null, null, context, 0);
        return data.getNavigationText();
    }

    @Test
    public void leftThenRightThenUpstairs() {
        // Store 1C (path node 7) -> node 5 (left) -> node 3 (right) -> elevator node 4 -> floor 2 -> Store 2A
        SAILS.RoutingInfo ri = sails.route3D(region("1", "Store 1C"), region("2", "Store 2A"));
        assertTrue(ri.success);
        List<SAILS.GeoNode> path = ri.getPathNodes();
        NavigationHandler handler = new NavigationHandler(sails, new ArrayList<SAILS.GeoNode>(path));

        List<String> prompts = new ArrayList<String>();
        // at Store 1C, 3.3 m before node 5
        prompts.add(prompt(handler, from(121.56547, 25.03293, path, 121.56547, 25.03296)));
        // 4 m east of node 3, walking west
        prompts.add(prompt(handler, from(121.565340, 25.03296, path, 121.56530, 25.03296)));
        // 10 m south of the elevator node 4
        prompts.add(prompt(handler, from(121.56530, 25.03307, path, 121.56530, 25.03316)));

        assertEquals("3米后左转", prompts.get(0));
        assertEquals("4米后右转", prompts.get(1));
        assertTrue(prompts.get(2), prompts.get(2).startsWith("请上行2楼"));
    }

    private static SAILS.GeoNode node(double lon, double lat) {
        SAILS.GeoNode n = new SAILS.GeoNode(lon, lat);
        n.floornumber = 1;
        n.floorname = "1";
        return n;
    }

    @Test
    public void twoLeftTurnsCloseTogetherAreOneLeftBackPrompt() {
        // north to A, left (west) 4 m to B, left (south) 20 m on; the user 4 m before A
        SAILS.GeoNode a = node(121.56530, 25.03310), b = node(121.565260, 25.03310), c = node(121.565260, 25.03292);
        List<SAILS.GeoNode> path = new ArrayList<SAILS.GeoNode>(java.util.Arrays.asList(node(121.56530, 25.03290), a, b, c));
        NavigationHandler handler = new NavigationHandler(sails, new ArrayList<SAILS.GeoNode>(path));
        List<SAILS.GeoNode> rest = new ArrayList<SAILS.GeoNode>(java.util.Arrays.asList(node(121.56530, 25.033064), a, b, c));
        assertEquals("4米后向左后方", prompt(handler, rest));
    }
}
