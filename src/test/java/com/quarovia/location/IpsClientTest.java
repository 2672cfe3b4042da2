package com.quarovia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.quarovia.location.ipsmap.IpsClient;
import com.quarovia.location.ipsmap.IpsLocation;
import com.quarovia.location.ipsmap.IpsLocationSDK;
import com.quarovia.location.ipsmap.UserToTargetLocationListener;
import com.quarovia.location.ipsmap.model.bean.InitNavErrorException;
import com.quarovia.location.ipsmap.model.bean.BackgroundData;
import com.fenrovia.engine.PathRoutingManager;
import com.quarovia.location.uploadlocation.UserAllBackgroundDataListener;

import org.json.JSONArray;
import org.json.JSONObject;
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
 * IpsClient for a Parse App: the location in sample B001 with simulated beacons and the device's
 * Background records of a map, in enterAt order, through the UserAllBackgroundDataListener.
 */
@RunWith(RobolectricTestRunner.class)
public class IpsClientTest {
    private static final String DEVICE = "ips-device-1";
    private static final long T0 = 1_700_000_000_000L;
    private static final String[] FLOOR1 = {"C4:BE:84:00:01:01", "C4:BE:84:00:01:02", "C4:BE:84:00:01:03"};

    private ClientTestBackend backend;
    private String projectId;

    @Before
    public void setUp() throws Exception {
        backend = new ClientTestBackend();
        projectId = backend.createSampleProject();
    }

    @After
    public void tearDown() throws Exception {
        ClientTestBackend.deleteWhere("Background", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId)));
        IpsClient.userAllBackgroundDataListener = null;
        backend.close();
    }

    /** A started client that has delivered its first location (simulated beacons of floor 1, near Store 1A). */
    private IpsClient locatedClient(List<IpsLocation> locations) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClientTestBackend.enableBluetooth(app);
        backend.startCloud();
        backend.createApp(app.getPackageName(), projectId);
        IpsLocationSDK.init(app);
        ClientTestBackend.idleUntil(() -> IpsLocationSDK.app != null, 10_000);
        IpsClient client = new IpsClient(app, projectId);
        client.setCallBackTimeOut(120_000);
        client.registerLocationListener(location -> {
            if (location != null) locations.add(location);
        });
        client.start();
        for (long end = System.currentTimeMillis() + 40_000; locations.isEmpty() && System.currentTimeMillis() < end; ) {
            ClientTestBackend.advertise(app, FLOOR1, new int[]{-55, -75, -75}, 500);
            Thread.sleep(100);
        }
        assertTrue("no location delivered", !locations.isEmpty());
        return client;
    }

    @Test
    public void startDeliversTheLocationInTheSampleBuilding() throws Exception {
        List<IpsLocation> locations = new ArrayList<>();
        IpsClient client = locatedClient(locations);
        IpsLocation location = locations.get(0);
        assertEquals("1", location.getFloor());
        assertEquals("1F", location.getFloorDescription());
        assertTrue(location.isInThisMap());
        assertEquals(121.56512, location.getLongitude(), 0.0001);
        assertEquals(25.03312, location.getLatitude(), 0.0001);
        assertEquals("Store 1A", client.getNearestLocationRegion());
        client.stop();
    }

    @Test
    public void startNavigationRoutesToTheRegisteredTarget() throws Exception {
        IpsClient client = locatedClient(new ArrayList<>());
        List<Integer> errors = new ArrayList<>();
        UserToTargetLocationListener listener = new UserToTargetLocationListener() {
            public void onError(InitNavErrorException e) { errors.add(e.getErrorCode()); }
            public void onSuccess(InitNavErrorException info) { }
        };
        client.registerUserToTargetLocationListener("store-1B", listener);
        client.startNavigation();
        Field field = IpsClient.class.getDeclaredField("pathRoutingManager");
        field.setAccessible(true);
        PathRoutingManager routing = (PathRoutingManager) field.get(client);
        for (long end = System.currentTimeMillis() + 40_000; !routing.isRoutingSuccess() && System.currentTimeMillis() < end; ) {
            ClientTestBackend.advertise(RuntimeEnvironment.getApplication(), FLOOR1, new int[]{-55, -75, -75}, 500);
            Thread.sleep(100);
        }
        assertTrue(routing.isRoutingSuccess());
        assertEquals("store-1B", routing.getTargetRegion().uuid);

        client.registerUserToTargetLocationListener("no-such-region", listener);
        client.startNavigation();
        ClientTestBackend.idleUntil(() -> !errors.isEmpty(), 20_000);
        ClientTestBackend.idleFor(1_000);
        assertEquals(java.util.Collections.singletonList(4), errors);
        client.stop();
    }

    @Test
    public void backgroundRecordsOfTheDeviceComeBackThroughTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        JSONArray ops = new JSONArray();
        String[][] rows = {{"Store 1B", "2"}, {"Store 1A", "0"}, {"Store 2A", "5"}};
        for (String[] row : rows) {
            ops.put(
                    new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                            .put("deviceId", DEVICE).put("locationRegion", row[0]).put("floorName", "1")
                            .put("enterAt", ClientTestBackend.date(T0 + Integer.parseInt(row[1]) * 60_000L)));
        }
        ops.put(
                new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                        .put("deviceId", "someone-else").put("locationRegion", "X").put("enterAt", ClientTestBackend.date(T0)));
        for (int i = 0; i < ops.length(); i++) backend.create("Background", ops.getJSONObject(i));

        IpsLocationSDK.init(app);
        final List<BackgroundData> received = new ArrayList<>();
        final boolean[] done = new boolean[1];
        IpsClient client = new IpsClient(app, projectId);
        client.registerUserAllLocationDataListener(new UserAllBackgroundDataListener() {
            @Override
            public void onSuccess(List<BackgroundData> data) {
                received.addAll(data);
                done[0] = true;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        client.getUserAllLocationData("user-1", 1, projectId);
        ClientTestBackend.idleUntil(() -> done[0], 10_000);

        assertEquals(3, received.size());
        assertEquals("Store 1A", received.get(0).getLocationRegion());
        assertEquals("Store 1B", received.get(1).getLocationRegion());
        assertEquals("Store 2A", received.get(2).getLocationRegion());
        assertEquals(DEVICE, received.get(2).getDeviceId());
        assertEquals(projectId, received.get(2).getProject());
    }
}
