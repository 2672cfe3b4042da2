package com.calvaza.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvaza.location.epathmap.EpathLocationSDK;
import com.calvaza.location.epathmap.EpathNavigation;
import com.calvaza.location.epathmap.model.bean.UserToTargetData;
import com.quarovia.location.ClientTestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * EpathNavigation loads the project's building from the cloud stand-in (its fixed host gives way
 * to sails.server.url) and routes from the located user to a region uuid on another floor.
 */
@RunWith(RobolectricTestRunner.class)
public class EpathNavigationTest {
    static final String[] FLOOR1 = {"C4:BE:84:00:01:01", "C4:BE:84:00:01:02", "C4:BE:84:00:01:03"};

    private ClientTestBackend backend;
    private EpathNavigation navigation;

    @Before
    public void setUp() throws Exception {
        backend = new ClientTestBackend();
    }

    @After
    public void tearDown() throws Exception {
        if (navigation != null) navigation.stopNavigation();
        EpathLocationSDK.app = null;
        backend.close();
    }

    @Test
    public void routesFromTheUserToARegionUuid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientTestBackend.enableBluetooth(app);
        backend.startCloud();
        String projectId = backend.createSampleProject();
        backend.createApp(app.getPackageName(), projectId);
        EpathLocationSDK.init(app);
        ClientTestBackend.idleUntil(() -> EpathLocationSDK.app != null, 10_000);

        ArrayList<String> targets = new ArrayList<>(Collections.singletonList("store-2B"));
        navigation = new EpathNavigation(app, projectId);
        // code 7 while the map loads, then the target region; while a newer map from the server replaces a cached
        // one the region list is empty for a moment and setTargetId throws (the first commit's NPE for an unknown id)
        ClientTestBackend.idleUntil(() -> {
            try {
                return navigation.setTargetId(targets).get(0).isSuccess();
            } catch (NullPointerException reloading) {
                return false;
            }
        }, 30_000);
        UserToTargetData target = navigation.setTargetId(targets).get(0);
        assertTrue(target.isSuccess());
        assertEquals(2, target.getTargetFloor());

        for (long end = System.currentTimeMillis() + 40_000; !navigation.isUserInMap() && System.currentTimeMillis() < end; ) {
            ClientTestBackend.advertise(app, FLOOR1, new int[]{-55, -75, -75}, 500);
            Thread.sleep(100);
        }
        UserToTargetData route = navigation.startRouting().get(0);
        assertTrue(route.getErrorMessage(), route.isSuccess());
        assertEquals("store-2B", route.getNearLocationRegionUUid());
        assertEquals(1, route.getLocationFloor());
        assertEquals(2, route.getTargetFloor());
        assertTrue("distance " + route.getToTargetDistance(), route.getToTargetDistance() > 5 && route.getToTargetDistance() < 500);
    }
}
