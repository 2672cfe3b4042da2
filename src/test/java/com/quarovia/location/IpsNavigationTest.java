package com.quarovia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quarovia.location.ipsmap.IpsLocationSDK;
import com.quarovia.location.ipsmap.IpsNavigation;
import com.quarovia.location.ipsmap.UserToTargetLocationListener;
import com.quarovia.location.ipsmap.model.bean.InitNavErrorException;
import com.quarovia.location.ipsmap.model.bean.PoiLineBean;
import com.quarovia.location.ipsmap.model.bean.UserToTargetData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * IpsNavigation on sample B001: online by mapId (Parse + cloud stand-in) to a region uuid and to a POI
 * link target, and offline from the map package with a POI list, without Parse.
 */
@RunWith(RobolectricTestRunner.class)
public class IpsNavigationTest {
    static final String[] FLOOR1 = {"C4:BE:84:00:01:01", "C4:BE:84:00:01:02", "C4:BE:84:00:01:03"};
    static final int[] NEAR_FIRST = {-55, -75, -75};

    private ClientTestBackend backend;
    private Application app;
    private final List<Integer> codes = new ArrayList<>();
    private IpsNavigation navigation;

    @Before
    public void setUp() throws Exception {
        backend = new ClientTestBackend();
        app = RuntimeEnvironment.getApplication();
        ClientTestBackend.enableBluetooth(app);
    }

    @After
    public void tearDown() throws Exception {
        if (navigation != null) navigation.stopNavigation();
        IpsLocationSDK.app = null;
        backend.close();
    }

    private final UserToTargetLocationListener listener = new UserToTargetLocationListener() {
        @Override
        public void onError(InitNavErrorException errorException) {
            codes.add(errorException.getErrorCode());
        }

        @Override
        public void onSuccess(InitNavErrorException successInfo) {
            codes.add(successInfo.getErrorCode());
        }
    };

    private String onlineNavigation() throws Exception {
        backend.startCloud();
        String projectId = backend.createSampleProject();
        backend.createApp(app.getPackageName(), projectId);
        IpsLocationSDK.init(app);
        ClientTestBackend.idleUntil(() -> IpsLocationSDK.app != null, 10_000);
        navigation = new IpsNavigation(app, projectId);
        navigation.registerUserToTargetLocationListener(listener);
        return projectId;
    }

    private void walkUntilLocated() throws Exception {
        for (long end = System.currentTimeMillis() + 40_000; !navigation.isLocationFix() && System.currentTimeMillis() < end; ) {
            ClientTestBackend.advertise(app, FLOOR1, NEAR_FIRST, 500);
            Thread.sleep(100);
        }
        assertTrue("not located", navigation.isLocationFix());
    }

    @Test
    public void routesFromTheUserToARegionUuidOnAnotherFloor() throws Exception {
        onlineNavigation();
        ArrayList<String> targets = new ArrayList<>(Collections.singletonList("store-2A"));
        // before the map is loaded the target can't be resolved yet
        assertEquals(7, navigation.setTargetId(targets).get(0).getErrorCode());

        ClientTestBackend.idleUntil(() -> codes.contains(12), 30_000);
        UserToTargetData target = navigation.setTargetId(targets).get(0);
        assertTrue(target.isSuccess());
        assertEquals(2, target.getTargetFloor());

        walkUntilLocated();
        UserToTargetData route = navigation.startRouting().get(0);
        assertTrue(route.getErrorMessage(), route.isSuccess());
        assertEquals("store-2A", route.getTargetId());
        assertEquals("store-2A", route.getNearLocationRegionUUid());
        assertEquals(2, route.getTargetFloor());
        assertEquals(1, route.getLocationFloor());
        assertEquals("Sample Mall", route.getBuildingName());
        assertEquals("Store 1A", route.getNearLocationRegionName());
        assertTrue("distance " + route.getToTargetDistance(), route.getToTargetDistance() > 5 && route.getToTargetDistance() < 500);

        UserToTargetData unknown = navigation.setTargetId(new ArrayList<>(Collections.singletonList("no-such-region"))).get(0);
        assertFalse(unknown.isSuccess());
        assertEquals(4, unknown.getErrorCode());
    }

    @Test
    public void poiLinkTargetGivesItsDistanceOnTheUsersFloorAndError9OnAnother() throws Exception {
        String projectId = onlineNavigation();
        // POI of floor 1 at the second beacon (Store 1A's neighbour, ~18 m east), POI of floor 2
        backend.create("POI", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                .put("link", "P1").put("type", "poi").put("name", "Counter").put("floor", "1")
                .put("lon", 121.56530).put("lat", 25.03314));
        backend.create("POI", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                .put("link", "P2").put("type", "poi").put("name", "Desk").put("floor", "2")
                .put("lon", 121.56530).put("lat", 25.03314));
        ClientTestBackend.idleUntil(() -> codes.contains(12), 30_000);
        walkUntilLocated();

        UserToTargetData[] found = new UserToTargetData[1];
        navigation.setTargetLinkId("P1", data -> found[0] = data);
        ClientTestBackend.idleUntil(() -> found[0] != null, 10_000);
        assertEquals("Counter", found[0].getNearLocationRegionName());
        UserToTargetData sameFloor = navigation.startTargetLinkRouting();
        assertTrue(sameFloor.getErrorMessage(), sameFloor.isSuccess());
        assertEquals(1, sameFloor.getTargetFloor());
        assertTrue("distance " + sameFloor.getToTargetDistance(),
                sameFloor.getToTargetDistance() > 5 && sameFloor.getToTargetDistance() < 40);

        found[0] = null;
        navigation.setTargetLinkId("P2", data -> found[0] = data);
        ClientTestBackend.idleUntil(() -> found[0] != null, 10_000);
        assertEquals(9, navigation.startTargetLinkRouting().getErrorCode());
    }

    @Test
    public void offlineNavigationFromTheMapPackageFindsTheNearestPoiOfTheFloor() throws Exception {
        PoiLineBean floor1 = poiLine("1", new double[][]{{121.56547, 25.03312}, {121.56514, 25.03311}}, "L13", "L11");
        PoiLineBean floor2 = poiLine("2", new double[][]{{121.56512, 25.03312}}, "L21");
        navigation = new IpsNavigation(app, new File("src/main/assets/sample/B001"), "B001",
                new ArrayList<>(Arrays.asList(floor1, floor2)));
        navigation.registerUserToTargetLocationListener(listener);
        walkUntilLocated();

        UserToTargetData nearest = navigation.getOfflineCurrentFloorNearPoi();
        assertEquals("L11", nearest.getLinkId());
        assertEquals(1, nearest.getTargetFloor());
        assertTrue("distance " + nearest.getToTargetDistance(), nearest.getToTargetDistance() < 10);

        // the package's region uuids as targets, as after a cloud load
        ArrayList<String> targets = new ArrayList<>(Collections.singletonList("store-1B"));
        assertTrue(navigation.setTargetId(targets).get(0).isSuccess());
        UserToTargetData route = navigation.startRouting().get(0);
        assertTrue(route.getErrorMessage(), route.isSuccess());
        assertEquals(1, route.getTargetFloor());
    }

    private static PoiLineBean poiLine(String floor, double[][] lonLat, String... links) {
        List<PoiLineBean.DataBean> data = new ArrayList<>();
        for (int i = 0; i < links.length; i++) {
            PoiLineBean.DataBean point = new PoiLineBean.DataBean();
            point.lon = lonLat[i][0];
            point.lat = lonLat[i][1];
            point.link = links[i];
            data.add(point);
        }
        PoiLineBean bean = new PoiLineBean();
        bean.setFloor(floor);
        bean.setData(data);
        return bean;
    }
}
