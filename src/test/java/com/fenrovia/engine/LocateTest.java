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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Locating engine on the sample building B001 (floors "1" and "2", three BLE beacons per floor standing at the
 * same three spots): BLE scans through the LE scanner, Wi-Fi scans through the Wi-Fi manager, sensor events
 * through the sensor manager, and the replay of a recorded session.
 */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {
    static final File B001 = new File("src/main/assets/sample/B001");
    static final String[] FLOOR1 = {"C4:BE:84:00:01:01", "C4:BE:84:00:01:02", "C4:BE:84:00:01:03"};
    static final String[] FLOOR2 = {"C4:BE:84:00:02:01", "C4:BE:84:00:02:02", "C4:BE:84:00:02:03"};
    static final String[] UNKNOWN = {"11:22:33:44:55:01", "11:22:33:44:55:02", "11:22:33:44:55:03"};
    static final double[][] SPOTS = {{121.56512, 25.03312}, {121.56530, 25.03314}, {121.56547, 25.03312}};

    Context context;
    SAILS sails;
    int locationChanges;
    List<String> floorChanges = new ArrayList<>();
    List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter().enable();
        sails = newEngine();
    }

    private SAILS newEngine() throws Exception {
        SAILS s = new SAILS(context);
        s.loadMapFolder(B001);
        s.setOnLocationChangeEventListener(() -> locationChanges++);
        s.setOnFloorChangeListener(floorChanges::add);
        return s;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private List<ScanCallback> leScans() {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        return new ArrayList<>(scanner.getScanCallbacks());
    }

    // the engine times its reports by the wall clock while its handlers run on the main looper: move both on
    private static void pass(int millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The given beacons (MAC, RSSI) are heard by the engine's LE scan every quarter second for the given time. */
    private void scan(String[] macs, int[] rssi, int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 250) {
            for (int i = 0; i < macs.length; i++) {
                ScanResult result = new ScanResult(adapter().getRemoteDevice(macs[i]),
                        ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), rssi[i], SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : leScans())
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            pass(250);
        }
    }

    private static double metres(double lon, double lat, double[] spot) {
        return SAILSLocationManager.haversineDistance(lon, lat, spot[0], spot[1]);
    }

    @Test
    public void bleScansGiveAFixOnTheFloorNearTheStrongestBeaconAndFollowAFloorChange() throws Exception {
        sails.setMode(32);
        sails.startLocatingEngine();
        assertTrue(sails.isLocationEngineStarted());

        scan(FLOOR1, new int[]{-55, -75, -75}, 7000);
        assertTrue(sails.isLocationFix());
        assertTrue(sails.isInThisBuilding());
        assertEquals("1", sails.getFloor());
        assertEquals(1, sails.getFloorNumber());
        assertEquals(Collections.singletonList("1"), floorChanges);
        assertTrue(locationChanges > 0);
        assertTrue(metres(sails.getLongitude(), sails.getLatitude(), SPOTS[0]) < 2);

        scan(FLOOR2, new int[]{-75, -75, -55}, 15000);
        assertEquals("2", sails.getFloor());
        assertEquals(java.util.Arrays.asList("1", "2"), floorChanges);
        assertTrue(sails.isLocationFix());
        assertTrue(metres(sails.getLongitude(), sails.getLatitude(), SPOTS[2]) < 2);

        sails.stopLocatingEngine();
        assertFalse(sails.isLocationEngineStarted());
    }

    /**
     * Freedom region (floor 1, around the second beacon): while the fix is inside it the BLE floor locator
     * (FloorLocator2) marks the engine dead reckoning, and a scan with no beacon of the building keeps the user
     * on the region's floor instead of losing the floor.
     */
    @Test
    public void insideAFreedomRegionAScanWithoutBuildingBeaconsKeepsTheRegionsFloor() throws Exception {
        sails.setMode(32);
        sails.startLocatingEngine();
        scan(FLOOR1, new int[]{-75, -55, -75}, 7000);
        assertEquals("1", sails.getFloor());
        assertTrue(metres(sails.getLongitude(), sails.getLatitude(), SPOTS[1]) < 1);
        assertTrue(sails.mSailsLocManager.deadnocking);

        scan(UNKNOWN, new int[]{-50, -55, -60}, 4000);
        assertEquals("1", sails.getFloor());
        assertTrue(sails.isInThisBuilding());
        assertTrue(sails.isLocationFix());
        assertEquals(Collections.singletonList("1"), floorChanges);
    }

    /** Lock region (floor 2, around the first beacon): while the fix is inside it the floor is kept. */
    @Test
    public void insideALockRegionAnotherFloorsBeaconsDoNotChangeTheFloor() throws Exception {
        sails.setMode(32);
        sails.startLocatingEngine();
        scan(FLOOR2, new int[]{-55, -75, -75}, 7000);
        assertEquals("2", sails.getFloor());
        assertTrue(metres(sails.getLongitude(), sails.getLatitude(), SPOTS[0]) < 1);

        scan(FLOOR1, new int[]{-55, -75, -75}, 15000);
        assertEquals("2", sails.getFloor());
        assertEquals(Collections.singletonList("2"), floorChanges);
    }

    @Test
    public void unknownBeaconsGiveNoFixAndThePositionStartTimesOut() throws Exception {
        sails.setOnBLEPositionInitializeCallback(new SAILS.OnBLEPositionInitializeCallback() {
            public void onStart() { events.add("start"); }
            public void onFixed() { events.add("fixed"); }
            public void onTimeOut() { events.add("timeout"); }
        });
        sails.setMode(32);
        sails.startLocatingEngine();
        scan(UNKNOWN, new int[]{-50, -55, -60}, 6000);
        assertFalse(sails.isLocationFix());
        assertFalse(sails.isInThisBuilding());
        assertEquals("", sails.getFloor());
        assertTrue(floorChanges.isEmpty());
        assertEquals(java.util.Arrays.asList("start", "timeout"), events);
        assertFalse(sails.isLocationEngineStarted());   // BLE positioning alone stops when it cannot start
    }

    @Test
    public void wifiScansMatchingAFloorsApListGiveThatFloor() throws Exception {
        sails.setMode(2);
        sails.startLocatingEngine();
        wifiScan("00:11:22:33:41:01", "Mall-1F", 2000);
        assertEquals("1", sails.getFloor());
        wifiScan("00:11:22:33:42:01", "Mall-2F", 9000);
        assertEquals("2", sails.getFloor());
        assertEquals(java.util.Arrays.asList("1", "2"), floorChanges);

        // another building load: a scan hearing floor 1 best gives floor 1 at once, not the floor chosen before
        sails.loadMapFolder(B001);
        wifiScan(1000, ap("00:11:22:33:41:01", "Mall-1F", -50), ap("00:11:22:33:42:01", "Mall-2F", -80));
        assertEquals("1", sails.getFloor());
    }

    private static android.net.wifi.ScanResult ap(String bssid, String ssid, int level) {
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.BSSID = bssid;
        ap.SSID = ssid;
        ap.level = level;
        return ap;
    }

    private void wifiScan(String bssid, String ssid, int millis) throws InterruptedException {
        wifiScan(millis, ap(bssid, ssid, -50));
    }

    /**
     * Scan results of the given APs, delivered every half second to the receiver the engine registered for
     * SCAN_RESULTS_AVAILABLE_ACTION. (The main looper is not run here: the engine asks for the next scan as soon
     * as results arrive, and the shadow Wi-Fi manager answers at once, which would never let the looper idle.)
     */
    private void wifiScan(int millis, android.net.wifi.ScanResult... aps) throws InterruptedException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(java.util.Arrays.asList(aps));
        Intent results = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        for (int t = 0; t < millis; t += 500) {
            for (android.content.BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(results))
                receiver.onReceive(context, results);
            Thread.sleep(500);
        }
    }

    @Test
    public void aReplayedRecordingGivesTheFixesOfTheLiveScans() throws Exception {
        sails.setMode(32);
        sails.startLocatingEngine();
        final SAILSLocationManager live = sails.mSailsLocManager;
        final List<SensorElement> recording = new ArrayList<>();
        live.bleSource.setUpdateCallback(new BLESourceController.OnSourceUpdateCallback() {
            public void OnFPScanUpdated(List<TrackedBeacon> beacons) {
                recording.add(new SensorElement().beacon(beacons));
                live.sourceUpdateCallback.OnFPScanUpdated(beacons);
            }
            public void OnTRIScanUpdated(List<List<TrackedBeacon>> groups) { live.sourceUpdateCallback.OnTRIScanUpdated(groups); }
            public void OnUpdateBegin() { live.sourceUpdateCallback.OnUpdateBegin(); }
            public void OnPUSHScanUpdated(List<Beacon> beacons) { live.sourceUpdateCallback.OnPUSHScanUpdated(beacons); }
        });
        scan(FLOOR1, new int[]{-75, -75, -55}, 7000);
        double liveLon = sails.getLongitude(), liveLat = sails.getLatitude();
        assertEquals("1", sails.getFloor());
        assertTrue(recording.size() >= 2);

        sails.stopLocatingEngine();
        SAILS replayed = newEngine();
        replayed.setMode(32);
        replayed.startLocatingEngine();
        replayed.replay(recording);
        for (long end = System.currentTimeMillis() + 20_000; replayed.mSailsLocManager.paused && System.currentTimeMillis() < end; )
            scan(FLOOR2, new int[]{-55, -75, -75}, 250);   // live scans, ignored while the recording plays
        assertFalse(replayed.mSailsLocManager.paused);
        assertEquals("1", replayed.getFloor());
        assertTrue(replayed.isLocationFix());
        assertTrue(SAILSLocationManager.haversineDistance(liveLon, liveLat, replayed.getLongitude(), replayed.getLatitude()) < 1);
        assertTrue(metres(replayed.getLongitude(), replayed.getLatitude(), SPOTS[2]) < 2);

        // once the recording has played, the live scans are taken again
        scan(FLOOR2, new int[]{-55, -75, -75}, 15000);
        assertEquals("2", replayed.getFloor());
    }

    /** A package that fails to load leaves the building loaded before it locating as it did. */
    @Test
    public void aFailedLoadKeepsTheBuildingLoadedBefore() throws Exception {
        File broken = java.nio.file.Files.createTempDirectory("broken").toFile();
        SAILSLoadTest.copyFolder(B001, broken);
        assertTrue(new File(broken, "floorlist.xml").delete());
        try {
            sails.loadMapFolder(broken);
            throw new AssertionError("loaded without floorlist.xml");
        } catch (java.io.IOException expected) {
        }
        sails.setMode(32);
        sails.startLocatingEngine();
        scan(FLOOR1, new int[]{-55, -75, -75}, 7000);
        assertTrue(sails.isLocationFix());
        assertEquals("1", sails.getFloor());
    }

    /**
     * GPS fusion (mode 2048 with BLE fingerprint, as the clients start it): GPS fixes 100 m east of the building
     * come through Android's LocationManager. While strong beacons are heard the fix stays at the beacons; once
     * the beacons fall below the power threshold for a while the user is outdoors and the fix follows GPS on the
     * GPS floor layer.
     */
    @Test
    public void outdoorsTheFixFollowsGpsOnTheGpsFloorLayerWhileIndoorsBleWins() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        final double[] gps = {SPOTS[0][0] + 0.001, SPOTS[0][1]};
        sails.setGPSFloorLayer("1");
        sails.setGPSThresholdParameter(2, 3, -80);
        sails.setMode(2048 | 32);
        sails.startLocatingEngine();

        Runnable gpsFix = () -> {
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLongitude(gps[0]);
            fix.setLatitude(gps[1]);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        };
        for (int s = 0; s < 7; s++) {
            gpsFix.run();
            scan(FLOOR1, new int[]{-55, -75, -75}, 1000);
        }
        assertEquals("1", sails.getFloor());
        assertTrue(metres(sails.getLongitude(), sails.getLatitude(), SPOTS[0]) < 2);
        double indoorToGps = metres(sails.getLongitude(), sails.getLatitude(), gps);

        for (int s = 0; s < 20; s++) {
            gpsFix.run();
            scan(FLOOR1, new int[]{-85, -85, -85}, 1000);
        }
        assertEquals("1", sails.getFloor());
        assertTrue(sails.isLocationFix());
        assertTrue(metres(sails.getLongitude(), sails.getLatitude(), SPOTS[0]) > 30);
        assertTrue(metres(sails.getLongitude(), sails.getLatitude(), gps) < indoorToGps - 30);

        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).size());
        sails.stopLocatingEngine();
        pass(100);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty());

        // a start right after a stop listens to GPS again; a stop while GPS is off still lets go of it
        sails.startLocatingEngine();
        sails.stopLocatingEngine();
        sails.startLocatingEngine();
        pass(100);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).size());
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        sails.stopLocatingEngine();
        pass(100);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aNearBeaconOfAStoreIsPushed() throws Exception {
        final List<Beacon> pushed = new ArrayList<>();
        sails.setOnBTLEPushEventListener(new SAILS.OnBTLEPushEventListener() {
            public void OnPush(Beacon beacon) { pushed.add(beacon); }
            public void OnNothingPush() { events.add("nothing"); }
        });
        sails.setMode(256);
        sails.startLocatingEngine();
        scan(new String[]{FLOOR1[0]}, new int[]{-60}, 1000);
        assertEquals(1, pushed.size());   // once per beacon within the push interval
        assertEquals(216322537423105L, pushed.get(0).getBTLEId());
        assertTrue(pushed.get(0).locationRegions.size() > 0);
        assertEquals("1", pushed.get(0).getFloorName());
        assertEquals(1, pushed.get(0).getFloorNumber());
        assertEquals("1F", pushed.get(0).getFloorDesc());
        scan(new String[]{FLOOR1[0]}, new int[]{-80}, 1000);
        assertTrue(events.contains("nothing"));
    }

    @Test
    public void scanFailureAndUncalibratedCompassAreReported() throws Exception {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sm);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        sails.setBLEScanFailCallback(code -> events.add("scan failed " + code));
        sails.setMagneticCalibrationCallback(new SAILS.NeedMagneticCalibrationCallback() {
            public void onNeedCalibration(int accuracy) { events.add("calibrate " + accuracy); }
            public void onFinishCalibration() { events.add("calibrated"); }
            public void onCalibrationTiltAngleUpdated(float a, float b, List<Integer> c, int d) { }
        });
        sails.setMode(32);
        sails.startLocatingEngine();

        for (ScanCallback callback : leScans())
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(events.contains("scan failed " + ScanCallback.SCAN_FAILED_INTERNAL_ERROR));

        Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag)
                .setValues(new float[]{20, 0, -40}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).build());
        pass(200);
        assertTrue(events.contains("calibrate " + SensorManager.SENSOR_STATUS_ACCURACY_LOW));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag)
                .setValues(new float[]{20, 0, -40}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        pass(200);
        assertTrue(events.contains("calibrated"));
    }

    @Test
    public void aTrackLogIsWrittenAsCsvOfMercatorPixels() throws Exception {
        LocatingDataStream track = new LocatingDataStream();
        track.checkIn(SPOTS[0][0], SPOTS[0][1]);
        track.checkIn(Double.NaN, Double.NaN);   // no fix yet: logged at 0,0
        File csv = File.createTempFile("track", ".csv");
        track.saveToCSV(csv, "time,x,y");
        track.saveLastToCSV(csv);
        String[] lines = new String(java.nio.file.Files.readAllBytes(csv.toPath())).split("\r\n");
        assertEquals(4, lines.length);
        assertEquals("time,x,y", lines[0]);
        String[] first = lines[1].split(",");
        assertTrue(first[0].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d"));
        assertEquals(com.fenrovia.engine.core.util.MercatorProjection.longitudeToPixelX(SPOTS[0][0], 22f), Double.parseDouble(first[1]), 1e-6);
        assertEquals(com.fenrovia.engine.core.util.MercatorProjection.latitudeToPixelY(SPOTS[0][1], 22f), Double.parseDouble(first[2]), 1e-6);
        assertEquals(lines[2], lines[3]);   // the last entry appended again
    }
}
