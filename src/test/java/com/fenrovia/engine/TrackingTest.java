package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Position tracking: with sails.tracking.url set, every fix of the running engine is posted by
 * LocationMonitor to the tracking stand-in (stubs/cloud_server.py) as userId, x, y, floorId, timestamp.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    static final File B001 = new File("src/main/assets/sample/B001");
    static final String[] FLOOR1 = {"C4:BE:84:00:01:01", "C4:BE:84:00:01:02", "C4:BE:84:00:01:03"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudStandIn server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new CloudStandIn(tmp.getRoot());
        server.setBuilding("B001", "unused", "1");
        server.start();
        System.setProperty("sails.tracking.url", server.url() + "/sails/gps/receive");
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter().enable();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("sails.tracking.url");
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Hands the floor-1 beacons with the given RSSIs to the engine's LE scan callbacks every 250 ms (as LocateTest). */
    private void scan(int[] rssi, int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 250) {
            for (int i = 0; i < FLOOR1.length; i++) {
                ScanResult result = new ScanResult(adapter().getRemoteDevice(FLOOR1[i]),
                        ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), rssi[i], SystemClock.elapsedRealtimeNanos());
                ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
                for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            // the engine times its reports by the wall clock while its handlers run on the main looper
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    @Test
    public void positionsOfALocatedWalkReachTheTrackingServer() throws Exception {
        final SAILS sails = new SAILS(context);
        sails.loadMapFolder(B001);
        // what the engine had at each reported fix, as the app sees it
        final List<String> engineFixes = Collections.synchronizedList(new ArrayList<String>());
        sails.setOnLocationChangeEventListener(() -> {
            if (sails.isLocationFix()) {
                engineFixes.add(sails.getFloor() + "|" + sails.getLongitude() + "|" + sails.getLatitude());
            }
        });
        sails.setMode(32);
        sails.startLocatingEngine();
        scan(new int[]{-55, -75, -75}, 7000);    // near the first beacon ...
        scan(new int[]{-75, -75, -55}, 5000);    // ... walking to the third
        sails.stopLocatingEngine();
        assertFalse(engineFixes.isEmpty());

        JSONArray received = server.get("/sails/gps/list");
        long end = System.currentTimeMillis() + 10000;
        while (received.length() < engineFixes.size() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            received = server.get("/sails/gps/list");
        }
        assertEquals(engineFixes.size(), received.length());

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String userId = wifi.getConnectionInfo().getMacAddress().replace(":", "");
        List<String> arrived = new ArrayList<>();
        for (int i = 0; i < received.length(); i++) {
            JSONObject p = received.getJSONObject(i);
            assertEquals(userId, p.getString("userId"));
            assertTrue(Long.parseLong(p.getString("timestamp")) > 0);
            arrived.add(p.getString("floorId") + "|" + p.getString("x") + "|" + p.getString("y"));
        }
        // posts run on their own threads: compare as sets of (floor, lon, lat)
        List<String> expected = new ArrayList<>(engineFixes);
        Collections.sort(expected);
        Collections.sort(arrived);
        assertEquals(expected, arrived);
        assertTrue(arrived.get(0).startsWith("1|"));
    }
}
