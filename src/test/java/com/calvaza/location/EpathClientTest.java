package com.calvaza.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.calvaza.location.epathmap.EpathClient;
import com.calvaza.location.epathmap.EpathLocation;
import com.calvaza.location.epathmap.EpathLocationListener;
import com.calvaza.location.epathmap.EpathLocationSDK;
import com.calvaza.location.epathmap.model.bean.BackgroundData;
import com.calvaza.location.epathmap.utils.Constants;
import com.calvaza.location.uploadlocation.UserAllBackgroundDataListener;
import com.quarovia.location.ClientTestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * EpathClient on sample B001 for a Parse App: location with the nearest region and its Punch check-in,
 * the alarm range against POIs, and the device's background records.
 */
@RunWith(RobolectricTestRunner.class)
public class EpathClientTest {
    static final String[] FLOOR1 = {"C4:BE:84:00:01:01", "C4:BE:84:00:01:02", "C4:BE:84:00:01:03"};
    static final int[] NEAR_FIRST = {-55, -75, -75};

    private ClientTestBackend backend;
    private Application app;
    private String projectId;
    private final List<EpathLocation> locations = new ArrayList<>();
    private final List<Boolean> ranges = new ArrayList<>();

    private final EpathLocationListener listener = new EpathLocationListener() {
        @Override
        public void onReceiveLocation(EpathLocation location) {
            if (location != null) locations.add(location);
        }

        @Override
        public void onReceiveRange(boolean isrange) {
            ranges.add(isrange);
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = new ClientTestBackend();
        app = RuntimeEnvironment.getApplication();
        ClientTestBackend.enableBluetooth(app);
        projectId = backend.createSampleProject();
        backend.createApp(app.getPackageName(), projectId);
        EpathLocationSDK.init(app);
    }

    @After
    public void tearDown() throws Exception {
        ClientTestBackend.deleteWhere("Punch", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId)));
        ClientTestBackend.deleteWhere("Background", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId)));
        EpathLocationSDK.app = null;
        EpathClient.userAllBackgroundDataListener = null;
        backend.close();
    }

    private EpathClient locatedClient() throws Exception {
        backend.startCloud();
        ClientTestBackend.idleUntil(() -> EpathLocationSDK.app != null, 10_000);
        EpathClient client = new EpathClient(app, projectId);
        client.registerLocationListener(listener);
        client.start();
        for (long end = System.currentTimeMillis() + 40_000; locations.isEmpty() && System.currentTimeMillis() < end; ) {
            ClientTestBackend.advertise(app, FLOOR1, NEAR_FIRST, 500);
            Thread.sleep(100);
        }
        assertTrue("no location delivered", !locations.isEmpty());
        return client;
    }

    @Test
    public void locationComesWithTheNearestRegionAndAPunchRow() throws Exception {
        EpathClient client = locatedClient();
        EpathLocation location = locations.get(0);
        assertEquals("1", location.getFloor());
        assertEquals("1F", location.getFloorDescription());
        assertTrue(location.isInThisMap());
        String region = location.getNearLocationRegion();
        assertEquals("Store 1A", region);

        JSONArray[] punches = new JSONArray[1];
        ClientTestBackend.idleUntil(() -> {
            try {
                punches[0] = ClientTestBackend.query("Punch",
                        new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId)));
                return punches[0].length() > 0;
            } catch (Exception e) {
                return false;
            }
        }, 15_000);
        JSONObject punch = punches[0].getJSONObject(0);
        assertEquals("1", punch.getString("floor"));
        assertEquals(region, punch.getString("locationRegion"));
        assertEquals(Constants.getAppName(app), punch.getString("appName"));
        assertEquals(EpathLocationSDK.app.getObjectId(), punch.getJSONObject("app").getString("objectId"));
        assertEquals(121.565, punch.getJSONObject("lonlat").getDouble("longitude"), 0.001);
        client.stop();
    }

    @Test
    public void alarmRangeIsTrueNearAPoiOfTheFloorAndFalseFarOrWithoutOne() throws Exception {
        backend.create("POI", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                .put("link", "near").put("floor", "1").put("lon", 121.56512).put("lat", 25.03312));
        backend.create("POI", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                .put("link", "far").put("floor", "1").put("lon", 121.56547).put("lat", 25.03312));
        backend.create("POI", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                .put("link", "north").put("floor", "1").put("lon", 121.56512).put("lat", 25.03330));   // 20 m north
        backend.create("POI", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                .put("link", "upstairs").put("floor", "2").put("lon", 121.56512).put("lat", 25.03312));
        EpathClient client = locatedClient();

        for (String link : new String[]{"near", "far", "north", "upstairs", "none"}) {
            int before = ranges.size();
            client.startCheckLocationRange(projectId, link);
            ClientTestBackend.idleUntil(() -> ranges.size() > before, 10_000);
        }
        assertEquals("[true, false, false, false, false]", ranges.toString());
    }

    @Test
    public void backgroundRecordsOfTheDeviceComeBackUpToTheAskedCount() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "epath-device-1");
        JSONArray ops = new JSONArray();
        for (int minute : new int[]{3, 1, 2}) {
            ops.put(
                    new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                            .put("deviceId", "epath-device-1").put("locationRegion", "R" + minute)
                            .put("enterAt", ClientTestBackend.date(1_700_000_000_000L + minute * 60_000L)));
        }
        for (int i = 0; i < ops.length(); i++) backend.create("Background", ops.getJSONObject(i));
        ClientTestBackend.idleUntil(() -> EpathLocationSDK.app != null, 10_000);

        List<BackgroundData> received = new ArrayList<>();
        boolean[] done = new boolean[1];
        EpathClient client = new EpathClient(app, projectId);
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
        client.getUserAllLocationData(projectId, 2, projectId);
        ClientTestBackend.idleUntil(() -> done[0], 10_000);
        assertEquals(2, received.size());
        assertEquals("R1", received.get(0).getLocationRegion());
        assertEquals("R2", received.get(1).getLocationRegion());
    }
}
