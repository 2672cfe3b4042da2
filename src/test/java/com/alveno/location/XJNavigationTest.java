package com.alveno.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alveno.location.xunjimap.GetCallBack;
import com.alveno.location.xunjimap.model.bean.InitNavErrorException;
import com.alveno.location.xunjimap.XJClient;
import com.alveno.location.xunjimap.XJLocation;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.fenrovia.engine.PathRoutingManager;
import com.quarovia.location.ClientTestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * XJ client on sample B001 (cloud stand-in) for a Parse App: navigation from the user's fix to the target
 * registered by id (J26), on the client's own map view that no layout holds, and an id naming no region.
 */
@RunWith(RobolectricTestRunner.class)
public class XJNavigationTest {
    // floor-1 beacons of the sample's beaconlist.xml; the first stands in Store 1A
    static final String[] FLOOR1 = {"C4:BE:84:00:01:01", "C4:BE:84:00:01:02", "C4:BE:84:00:01:03"};
    static final int[] NEAR_FIRST = {-55, -75, -75};

    private ClientTestBackend backend;
    private Application app;
    private String projectId;
    private final List<XJLocation> locations = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = new ClientTestBackend();
        app = RuntimeEnvironment.getApplication();
        ClientTestBackend.enableBluetooth(app);
        backend.startCloud();
        projectId = backend.createSampleProject();
        backend.createApp(app.getPackageName(), projectId);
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

    @Test
    public void startNavigationRoutesToTheRegisteredTarget() throws Exception {
        XJClient client = new XJClient(app, projectId);
        client.setCallBackTimeOut(120_000);
        client.registerLocationListener(location -> {
            if (location != null) locations.add(location);
        });
        client.start();
        for (long end = System.currentTimeMillis() + 40_000; locations.isEmpty() && System.currentTimeMillis() < end; ) {
            ClientTestBackend.advertise(app, FLOOR1, NEAR_FIRST, 500);
            Thread.sleep(100);
        }
        assertTrue("no location delivered", !locations.isEmpty());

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
        assertEquals("store-1B", routing.getTargetRegion().uuid);
        assertTrue(routing.isRoutingSuccess());
        assertTrue(routing.getCurrentAllPathNodes().size() >= 2);

        // an id that names no region is reported to the listener
        client.registerUserToTargetLocationListener("no-such-region", errors::add);
        client.startNavigation();
        ClientTestBackend.idleUntil(() -> !errors.isEmpty(), 20_000);
        assertEquals(4, errors.get(0).getErrorCode());
        assertNull(routing.getTargetRegion());
        client.stop();
    }
}
