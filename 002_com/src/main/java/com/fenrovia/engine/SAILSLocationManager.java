/*
 * Coordinates indoor positioning for one building. It loads the building index and beacon list
 * from XML under a root directory, decides the active floor from Wi-Fi and BLE scans, and passes
 * scan data into a location filter and estimator while fusing accelerometer, gyroscope and
 * magnetometer events into a heading. startMonitor turns on sensors, Wi-Fi scanning and BLE
 * scanning according to bits in monitorFlags. stopMonitor turns them off and restores any Wi-Fi
 * frequency band it changed. BLE data arrives through bleUpdateCallback, and Wi-Fi data arrives
 * through ScanReceiver, which ScanHandler paces. Several list fields are aliases of lists owned by
 * currentFloor, so they have to be re-pointed whenever the floor data changes.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;

import com.fenrovia.engine.Listenter.LoadMapDataListenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;

class SAILSLocationManager implements SensorEventListener {

    private static final String logTag = SAILSLocationManager.class.getSimpleName();
    /**
     * Minimum gap in milliseconds between two pushes for the same beacon key in onBeaconPush,
     * measured as the difference of the beacons' lastSeen values; it is static, so every instance
     * shares it.
     */
    static long pushIntervalMs = 60000;
    /**
     * isLevelSensor reports false once the absolute x-axis acceleration goes above this value.
     */
    private static final float SENSOR_LEVEL_THRESHOLD = 2f;

    /**
     * Bit set read through hasFlag; startMonitor, startBleScan, timeoutRunnable and
     * distanceInMeters each pick their behaviour from individual bits of it.
     */
    int monitorFlags;
    /**
     * When a Wi-Fi or BLE floor match says the device is outside the building, activeFloor falls
     * back to lastKnownFloor instead of null if this is true.
     */
    boolean useLastFloor = false;
    /**
     * Route used by updateBleFloor on a floor change: the filter is moved to the node after the
     * first route node on the new floor, so the position starts on the route.
     */
    List<SAILS.GeoNode> routeNodes = null;
    /**
     * While true, checkMagneticCalibration returns early until 180000 ms have passed since
     * calibrationSuppressTime.
     */
    boolean calibrationSuppressed = false;
    long calibrationSuppressTime = 0;
    /**
     * Float.MAX_VALUE marks "no trace angle"; onSensorChanged uses the bearing-aware fusion only
     * when useTraceAngle is set and this holds a real value.
     */
    float currentTraceAngle = Float.MAX_VALUE;
    // 磁力计校准时各方位角的覆盖情况
    private Integer[] calibrationCoverage;
    SAILS.BLEScanFailCallback bleScanFailCallback = null;
    public GPSLocation gpsLocation = null;
    public boolean gpsAvailable = false;
    /**
     * Set when BLE floor detection moves from one known floor to another; onFpScanUpdated ignores
     * scans for 2000 ms after it.
     */
    private long lastFloorChangeTime = 0;
    /**
     * Time of the previous non-empty BLE scan seen by updateRssiStability; a gap over 5000 ms
     * makes the stability score start again.
     */
    private long lastScanTime = 0;
    /**
     * Becomes true as soon as a uuids attribute is read from beaconlist.xml, and uuidSet then
     * holds each comma-separated value as a key.
     */
    boolean beaconsLoaded = false;
    HashMap<String, Boolean> uuidSet = new HashMap<>();
    private boolean useTraceAngle = false;
    /**
     * Returned by detectFloorSwitch; it starts as NO_FLOOR_CHANGE.
     */
    SwitchFloorStatus floorSwitchStatus = SwitchFloorStatus.NO_FLOOR_CHANGE;
    double offsetX;
    double offsetY;
    double latitude;
    double longitude;
    final Context appContext;
    double refLatitude;
    double refLongitude;
    /**
     * Most recent Wi-Fi and BLE floor matches; every load method and stopMonitor reset both to
     * null.
     */
    private WifiFloorMatcher.WifiFloorResult lastWifiResult;
    private FloorLocator.FloorResult lastBleResult;
    List<SAILS.GeoNode> geoNodeList = new ArrayList<>();
    GeoFingerprint.Record fingerprintRecord = null;
    /**
     * Band read before startMonitor forces band 2; frequencyBandChanged tells stopMonitor that it
     * must write this value back.
     */
    private int savedFrequencyBand = 0;
    private boolean frequencyBandChanged;
    MapDataBase lastKnownFloor = null;
    /**
     * When true, a floor change keeps the estimator, filter and heading state instead of resetting
     * them.
     */
    boolean floorLocked = false;
    /**
     * Recomputed by updateApList from the state of the tracked access points.
     */
    boolean wifiFound = false;
    PositionTracker positionTracker;
    PathPlanner pathPlanner;
    Building building;
    MapDataBase currentFloor;
    /**
     * The following fields alias collections of currentFloor; editing them edits the floor's own
     * data, and refreshFloorFromBuilding or switchFloorById must re-point them when the floor
     * object changes.
     */
    TreeSet<BeaconInfo> magicNodes;
    List<BeaconInfo> magicNodeList;
    List<NetworkId> nodeList;
    List<Beacon> beaconList;
    List<LocationRegion> regionList;
    /**
     * One SignalEstimator per matched Wi-Fi BSSID; unlike its neighbours it belongs to this
     * manager, not to a floor, and it keeps growing across calls to updateApList.
     */
    List<SignalEstimator> apList;
    /**
     * Rebuilt by each updateApList call: the first holds locked or needs-reset estimators and the
     * second holds fully sampled ones; getMagicNodeCount and getApCount return their sizes.
     */
    TreeSet<SignalEstimator> apSet;
    TreeSet<SignalEstimator> apSetStrong;
    List<DijkstraAlgorithm.DijkstraNode> dijkstraNodes;
    /**
     * Floor chosen by the latest Wi-Fi or BLE match. It can differ from currentFloor, which owns
     * the aliased lists, and when autoFloor is false, scans are applied only while the two are the
     * same object.
     */
    MapDataBase activeFloor;
    /**
     * distanceInMeters divides Vincenty meters by this value unless flag 2048 is set; an automatic
     * floor change copies the new floor's scale into it.
     */
    double mapScaleFactor;
    SAILS.SignalStatus signalStatus;
    SAILS.SignalStatusChangeCallback signalStatusCallback;
    /**
     * Orientation copied from the floor; startMonitor seeds headingFilter.headingOffset with it.
     */
    public float initialHeading;
    /**
     * Map display values that are only stored and returned by the setters and getters below.
     */
    int zoomLevel;
    double offsetXValue;
    double offsetYValue;
    float scaleOffset;
    /**
     * True only after index.xml has been parsed to the end.
     */
    boolean dataLoaded;
    TraceEngine traceEngine;
    LocationEstimator positionEngine;
    LocationFilter locationFilter;
    HeadingController headingFilter;
    TriLaterationEngine triLaterationEngine;
    BLESourceController bleSource;
    /**
     * Estimate returned by getPositionResult while Wi-Fi scanning is active; setTraceMagCalValue
     * can overwrite its accuracy with 3000.
     */
    LocationEstimator.Estimate errorResult;
    private DijkstraAlgorithm.DijkstraNode lastRouteNode;
    private List<SAILS.GeoNode> candidateNodes;
    private boolean initialized;
    private SensorManager sensorManager;
    private WifiManager wifiManager;
    /**
     * Reusable output buffers for SensorManager.getRotationMatrix and getOrientation, which avoid
     * allocating on every sensor event.
     */
    private float[] rotationMatrix;
    private float[] inclinationMatrix;
    private float[] orientation;
    /**
     * Latest copy of each sensor reading, each with a flag that onSensorChanged clears after a
     * fused frame, so the next frame waits for a fresh reading of every required sensor.
     */
    private float[] accelValues;
    private boolean hasAccelValues;
    private float[] gyroValues;
    private boolean hasGyroValues;
    private float[] magneticValues;
    private boolean hasMagneticValues;
    /**
     * Accuracy of the last magnetic event. Integer.MAX_VALUE means none has arrived yet, and it
     * matches lastAccuracy's initial value, so checkMagneticCalibration sees no change before the
     * first event.
     */
    private int compassAccuracy;
    private int lastAccuracy;
    /**
     * Set to true when the device sensor list contains the type; nothing in this class sets them
     * back to false.
     */
    boolean hasGyroscope;
    boolean hasMagnetometer;
    boolean wifiAvailable;
    /**
     * Makes startMonitor and stopMonitor do nothing when called twice in a row.
     */
    boolean monitoring;
    /**
     * When true, floor changes also adopt the new floor's scale, and scans are applied to
     * activeFloor even if it is not currentFloor.
     */
    boolean autoFloor;
    File mapFile;
    File mapDirectory;
    /**
     * Keeps registerReceiver and unregisterReceiver paired; feedWifiScans also ignores data while
     * it is false.
     */
    private boolean wifiReceiverRegistered;
    public int bleScanRound;
    /**
     * firstRegions is handed to FloorLocator.locate on every BLE floor match.
     */
    ArrayList<LocationRegion> firstRegions;
    ArrayList<LocationRegion> secondRegions;
    ArrayList<LocationRegion> thirdRegions;
    ArrayList<LocationRegion> fourthRegions;
    ArrayList<LocationRegion> fifthRegions;
    SAILS.OnBTLEPushEventListener btlePushListener;
    SAILS.OnFloorChangeListener floorChangeListener;
    /**
     * isFloorSettled reports true when these two counters are equal.
     */
    int startScanCount;
    int endScanCount;
    /**
     * True after setTraceMagCalValue took a heading offset from a fingerprint, or after it zeroed
     * the offset under flag 2048.
     */
    public boolean traceMagCalibrated;
    private boolean sensorsRegistered;
    /**
     * Passed to headingFilter.updateHeading on every fused frame; stopSensors clears it.
     */
    public boolean calibrationDone;
    /**
     * BLE initial-fix notifications: onStart when scanning starts, onFixed once a position exists,
     * onTimeOut from timeoutRunnable. bleFixed makes onFixed fire once per scan start, and
     * bleTimeoutExtra is added to the base 5000 ms timeout.
     */
    public SAILS.OnBLEPositionInitializeCallback blePositionCallback;
    public boolean bleInitEnabled;
    private boolean bleFixed;
    public long bleTimeoutExtra;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the
     * constructing thread, and timeoutRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted by startBleScan. If no fix has been reported when it runs, it notifies the callback
     * and stops monitoring, unless flag 256 or flag 2048 is set.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!bleFixed) {
                if (blePositionCallback != null) {
                    blePositionCallback.onTimeOut();
                }
                // Also drops any further pending copy of this runnable, so it cannot run again
                // later for the same scan start.
                handler.removeCallbacks(timeoutRunnable);
                if (!hasFlag(256) && !hasFlag(2048)) {
                    stopMonitor();
                }
            }
        }
    };

    /**
     * Routes BLESourceController updates: fingerprint scans go to onFpScanUpdated, push scans to
     * onBeaconPush, and trilateration groups to onTriScanUpdated. startBleScan installs it and
     * stopBleScan removes it.
     */
    private BLESourceController.OnSourceUpdateCallback bleUpdateCallback = new BLESourceController.OnSourceUpdateCallback() {
        @Override
        public void OnUpdateBegin() {

        }

        @Override
        public void OnFPScanUpdated(List<TrackedBeacon> trackedBeacons) {
            SAILSLocationManager.this.onFpScanUpdated(trackedBeacons);
        }

        @Override
        public void OnPUSHScanUpdated(List<Beacon> beacons) {
            SAILSLocationManager.this.onBeaconPush(beacons);
        }

        @Override
        public void OnTRIScanUpdated(List<List<TrackedBeacon>> scanGroups) {
            SAILSLocationManager.this.onTriScanUpdated(scanGroups);
        }
    };
    /**
     * Beacon of the last push, compared by key to throttle repeats; stale or weak readings reset
     * it so the same beacon can push again at once.
     */
    private Beacon lastPushBeacon;
    /**
     * Latest copy of each BLE reading keyed by btleId, used by filterScanResults to merge scans;
     * entries older than 10000 ms are removed only when that merge runs.
     */
    private HashMap<Long, TrackedBeacon> bleRssiCache;
    /**
     * Start of the 3000 ms window during which filterScanResults returns nothing after the
     * stability score enters its low range.
     */
    private boolean rssiDelayActive;
    private long rssiDelayStart;
    /**
     * Integer smoothed RSSI per btleId from the previous scan; updateRssiStability compares the
     * next scan against it.
     */
    private HashMap<Long, Integer> lastRssiMap;
    /**
     * -1 means no baseline. Otherwise it is a smoothed score that rises with the share of beacons
     * whose integer RSSI changed between consecutive scans.
     */
    private int scanStability;
    SAILS.NeedMagneticCalibrationCallback magneticCalibrationCallback;
    /**
     * Low-pass filtered components of the normalised gravity vector that checkMagneticCalibration
     * uses to compute tilt and azimuth.
     */
    double tiltX;
    double tiltY;
    double tiltZ;
    private ScanHandler scanHandler;
    private ScanReceiver scanReceiver;
    List<SAILS.WallSegment> wallSegments;
    /**
     * When set, it receives buildDebugString output on every sixth fused frame.
     */
    TextView debugTextView;
    private int debugUpdateCount;
    /**
     * onSensorChanged fuses only when sensorFrameCount is above sensorFrameThreshold. With both at
     * 0, the first complete frame just raises the count to 1, and every later complete frame is
     * processed because the count is never lowered.
     */
    int sensorFrameCount;
    int sensorFrameThreshold;
    /**
     * While true, onSensorChanged drops every event, including accelerometer input to the trace
     * engine.
     */
    boolean paused;
    SAILS.OnLocationChangeEventListener locationChangeListener;

    /**
     * 初始化本总对象.
     *
     * @param appContext 应用程序上下文.
     */
    public SAILSLocationManager(final Context appContext) {
        // Placeholder building so that every floor-aliased field is non-null before any data is
        // loaded; all of them point into building.mainFloor.
        building = new Building("0", "Initialize");
        currentFloor = building.mainFloor;
        magicNodes = currentFloor.sortedBtAps;
        magicNodeList = currentFloor.sortedRecords;
        nodeList = currentFloor.apList;
        beaconList = currentFloor.beaconList;
        regionList = currentFloor.regions;
        // A new list owned by the manager, not an alias of the floor.
        apList = new ArrayList<SignalEstimator>();
        apSet = currentFloor.sortedWifiEntries;
        apSetStrong = currentFloor.sortedBtEntries;
        dijkstraNodes = currentFloor.nodes;
        activeFloor = null;
        mapScaleFactor = currentFloor.scale;
        signalStatus = SAILS.SignalStatus.STRONG_BEACON_SIGNAL;
        signalStatusCallback = null;
        initialHeading = currentFloor.orientation;
        zoomLevel = 19;

        offsetXValue = 0.0;
        offsetYValue = 0.0;
        scaleOffset = 0;
        dataLoaded = false;
        // The engines receive this manager and read its fields back, so they are created after the
        // fields they depend on have values.
        traceEngine = new TraceEngine(this);
        positionEngine = new LocationEstimator(this);

        locationFilter = new LocationFilter(this);
        headingFilter = new HeadingController(this);
        triLaterationEngine = new TriLaterationEngine(this);
        errorResult = null;
        lastRouteNode = null;
        candidateNodes = null;

        initialized = true;

        rotationMatrix = new float[9];
        inclinationMatrix = new float[9];
        orientation = new float[3];

        // Both accuracy fields start at Integer.MAX_VALUE as a "no reading" marker that real
        // sensor accuracies never equal.
        compassAccuracy = Integer.MAX_VALUE;

        lastAccuracy = Integer.MAX_VALUE;

        hasGyroscope = false;

        hasMagnetometer = false;
        wifiAvailable = false;

        monitoring = false;
        autoFloor = true;

        mapFile = null;

        mapDirectory = null;

        wifiReceiverRegistered = false;
        firstRegions = new ArrayList<>();
        secondRegions = new ArrayList<>();
        thirdRegions = new ArrayList<>();
        fourthRegions = new ArrayList<>();
        fifthRegions = new ArrayList<>();
        btlePushListener = null;
        floorChangeListener = null;
        startScanCount = 0;
        endScanCount = 0;
        sensorsRegistered = false;
        calibrationDone = false;
        blePositionCallback = null;
        bleInitEnabled = false;
        bleFixed = false;
        bleTimeoutExtra = 0;
        lastPushBeacon = null;
        bleRssiCache = new HashMap<>();
        rssiDelayActive = false;
        rssiDelayStart = 0;
        lastRssiMap = null;
        // -1 tells updateRssiStability and filterScanResults that there is no baseline yet.
        scanStability = -1;
        magneticCalibrationCallback = null;
        tiltX = 0.0;
        tiltY = 0.0;
        tiltZ = 0.0;
        // ScanHandler holds only a weak reference to this manager, and ScanReceiver is an inner
        // class that uses scanHandler and positionEngine.
        scanHandler = new ScanHandler(this);
        scanReceiver = new ScanReceiver();
        wallSegments = null;
        debugTextView = null;
        debugUpdateCount = 0;
        sensorFrameCount = 0;
        sensorFrameThreshold = 0;
        paused = false;
        locationChangeListener = null;

        this.appContext = appContext;
        // Stores this instance in a static field of GeoFingerprint, so constructing a second
        // manager replaces the first one there.
        GeoFingerprint.locationManager = this;
        // Created last, after all fields it may read are set.
        bleSource = new BLESourceController(this);

        // FloorLocator gets a static Activity reference only when the context is an Activity; an
        // application context leaves that field as it was.
        if (this.appContext instanceof Activity) {
            FloorLocator.activity = (Activity) appContext;
        }
    }

    /**
     * Matches a Wi-Fi scan against the building. On an in-building match to a new floor it
     * switches activeFloor, notifies the listener, starts an async fingerprint load if the floor
     * is not ready, adopts the floor scale when autoFloor is set, and resets estimator, filter and
     * heading unless floorLocked. An out-of-building match falls back to lastKnownFloor or null.
     * The result is stored and returned.
     */
    private WifiFloorMatcher.WifiFloorResult updateWifiFloor(List<ScanResult> scanResults) {
        lastWifiResult = WifiFloorMatcher.locate(building, scanResults);
        if (lastWifiResult.inBuilding) {
            if (activeFloor != lastWifiResult.floor) {
                activeFloor = lastWifiResult.floor;
                if (floorChangeListener != null) {
                    floorChangeListener.onFloorChanged(activeFloor.dirName);
                }
                // A failed load is only printed; the floor stays active, and feedWifiScans and
                // onFpScanUpdated skip it until isReady and isAllCompleted pass.
                if (!activeFloor.isReady()) {
                    try {
                        activeFloor.loadFingerprintsAsync(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (autoFloor) {
                    mapScaleFactor = activeFloor.scale;
                }
                if (!floorLocked) {
                    positionEngine.reset();
                    locationFilter.reset();
                    headingFilter.reset();
                }
            }
        } else if (useLastFloor) {
            activeFloor = lastKnownFloor;
        } else {
            activeFloor = null;
        }
        return lastWifiResult;
    }

    /**
     * BLE counterpart of updateWifiFloor. A new floor is accepted only when no floor is active yet
     * or FloorLocator.isFreedomAdjusted reports false. A change from one known floor to another is
     * timestamped for the 2000 ms hold in onFpScanUpdated. Unless floorLocked, the filter is moved
     * onto the route if one is set, and otherwise it is reset; the heading filter is not reset on
     * this path.
     */
    private FloorLocator.FloorResult updateBleFloor(List<TrackedBeacon> sortedBeacons) {
        lastBleResult = FloorLocator.locate(building, sortedBeacons, firstRegions);
        if (lastBleResult.inBuilding) {
            if (activeFloor == null || !FloorLocator.isFreedomAdjusted()) {
                if (activeFloor != lastBleResult.floor) {
                    if (activeFloor != null) {
                        // Only a change between two real floors is timed; the first floor found
                        // after null starts without the hold.
                        lastFloorChangeTime = System.currentTimeMillis();
                    }
                    activeFloor = lastBleResult.floor;
                    if (floorChangeListener != null) {
                        floorChangeListener.onFloorChanged(activeFloor.dirName);
                    }
                    if (!activeFloor.isReady()) {
                        try {
                            activeFloor.loadFingerprintsAsync(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (autoFloor) {
                        mapScaleFactor = activeFloor.scale;
                    }
                    if (!floorLocked) {
                        boolean found = false;
                        // Example: route floors [1, 1, 2, 2] and new floor 2 match at index 2, so
                        // the filter starts at index 3. When the match is the last node, that node
                        // itself is used. requestReset is used here instead of reset, so the new
                        // filter position is kept.
                        if (routeNodes != null) {
                            for (int i = 0; i < routeNodes.size(); i++) {
                                if (routeNodes.get(i).floornumber == activeFloor.floorId) {
                                    SAILS.GeoNode target = routeNodes.get(i);
                                    if (i < routeNodes.size() - 1) {
                                        target = routeNodes.get(i + 1);
                                    }
                                    locationFilter.setPosition(target.latitude, target.longitude);
                                    positionEngine.requestReset();
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            positionEngine.reset();
                            locationFilter.reset();
                        }
                    }
                }
            }
        } else if (useLastFloor) {
            activeFloor = lastKnownFloor;
        } else {
            activeFloor = null;
        }
        return lastBleResult;
    }

    /**
     * Runs each buffered scan through the active floor's wifiIndex, keeping at most 20 entries per
     * scan, and passes all of them together to the location filter. Nothing happens while the
     * receiver is unregistered, the floor is absent or not fully loaded, or autoFloor is off and
     * activeFloor is not currentFloor.
     */
    private void feedWifiScans(List<List<ScanResult>> wifiScans) {
        if (activeFloor == null || !wifiReceiverRegistered || !activeFloor.isReady() || !activeFloor.isAllCompleted()) {
            return;
        }
        if (!autoFloor && currentFloor != activeFloor) {
            return;
        }

        List<List<ScanResult>> wifiResults = new ArrayList<List<ScanResult>>();
        for (List<ScanResult> scan : wifiScans) {
            wifiResults.add(activeFloor.wifiIndex.applyWithLimit(scan, 20));
        }
        locationFilter.updateFromWifiScans(wifiResults);
    }

    /**
     * Finds the top beacon among recent, known BLE beacons and decides whether to push its
     * content. If its accuracy is at least -68 and the building entry has regions, a store or push
     * link, or a push name, it is pushed, unless the same key was pushed less than pushIntervalMs
     * earlier. Below -75 the last push is cleared and OnNothingPush fires; values in between
     * change nothing. For example, -60 can push, -70 does nothing and -80 clears.
     */
    private void onBeaconPush(List<Beacon> beacons) {
        List<Beacon> sortedBeacons = new ArrayList<>();
        for (Beacon beacon : beacons) {
            // Readings older than 7000 ms are dropped. If the dropped one was the last pushed
            // beacon, clearing it lets that beacon push again immediately when it reappears.
            if (System.currentTimeMillis() - beacon.lastSeen > 7000) {
                if (lastPushBeacon != null && beacon.key.equals(lastPushBeacon.key)) {
                    lastPushBeacon = null;
                }
                continue;
            }
            // binarySearch needs building.btleBeacons sorted by ByBTLEIdComparator, which the
            // beacon loaders do after parsing.
            if (Collections.binarySearch(building.btleBeacons, beacon, new Beacon.ByBTLEIdComparator()) >= 0) {
                // Sorted insertion under ByAccuracyComparator; a beacon that compares equal to one
                // already in the list is not added, and index 0 becomes the chosen beacon.
                int idx = Collections.binarySearch(sortedBeacons, beacon, new Beacon.ByAccuracyComparator());
                if (idx < 0) {
                    sortedBeacons.add(-idx - 1, beacon);
                }
            }

        }
        if (sortedBeacons.isEmpty()) {
            return;
        }

        Beacon beacon = sortedBeacons.get(0);
        if (beacon.accuracy >= -68) {
            int idx = Collections.binarySearch(building.btleBeacons, beacon, new Beacon.ByBTLEIdComparator());
            if (idx >= 0) {
                Beacon matched = building.btleBeacons.get(idx);
                if (matched.locationRegions.size() > 0 || matched.store_link != null || matched.push_link != null || matched.push_name != null) {
                    if (lastPushBeacon != null && beacon.key.equals(lastPushBeacon.key)) {
                        if (beacon.key.equals(lastPushBeacon.key)) {
                            // lastPushBeacon changes only when a push fires, so the interval is
                            // counted from the last actual push. With 60000 ms, a reading 30 s
                            // later does not push, and one 61 s later does.
                            long timeSpan = beacon.lastSeen - lastPushBeacon.lastSeen;
                            if (timeSpan > pushIntervalMs) {
                                lastPushBeacon = beacon;
                                if (btlePushListener != null) {
                                    btlePushListener.OnPush(matched);
                                }
                            }
                        }
                    } else {
                        lastPushBeacon = beacon;
                        if (btlePushListener != null) {
                            btlePushListener.OnPush(matched);
                        }
                    }
                }
            } else {
                lastPushBeacon = null;
            }
        }
        if (beacon.accuracy < -75) {
            lastPushBeacon = null;
            if (btlePushListener != null) {
                btlePushListener.OnNothingPush();
            }
        }
    }

    /**
     * Caches every reading by btleId. While scanStability is between 0 and 999, it returns an
     * empty list for the first 3000 ms of that period, then returns the cached readings from the
     * last 10000 ms sorted by TrackedBeaconGroupComparator. Otherwise it clears the delay state
     * and returns the input list unchanged.
     */
    private List<TrackedBeacon> filterScanResults(List<TrackedBeacon> newScanResult) {
        for (TrackedBeacon scanResult : newScanResult) {
            bleRssiCache.put(scanResult.beacon.btleId, scanResult.copy());
        }
        if (scanStability < 1000 && scanStability != -1) {
            if (scanStability < 1000 && !rssiDelayActive) {
                rssiDelayActive = true;
                rssiDelayStart = System.currentTimeMillis();
            }
            // Example: the score enters the range at time 0, calls up to 2999 ms return empty
            // lists, and a call at 3500 ms returns the merged cache.
            if (System.currentTimeMillis() - rssiDelayStart < 3000) {
                Log.e("ScanScore", "delay send scanresult");
                return new ArrayList<>();
            }
            ArrayList<TrackedBeacon> mergedResult = new ArrayList<>();
            Iterator<Map.Entry<Long, TrackedBeacon>> itr = bleRssiCache.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Long, TrackedBeacon> entry = itr.next();
                TrackedBeacon value = entry.getValue();
                long scanWaitTime = 10000;
                if (System.currentTimeMillis() - value.getTimestamp() > scanWaitTime) {
                    itr.remove();
                } else {
                    mergedResult.add(value);
                }
            }
            Collections.sort(mergedResult, new TrackedBeacon.TrackedBeaconGroupComparator());
            return mergedResult;
        }
        rssiDelayActive = false;
        rssiDelayStart = 0;
        return newScanResult;
    }

    /**
     * Stores the integer smoothed RSSI of each beacon for the next comparison; a null or empty
     * scan clears the map, which makes the next updateRssiStability call restart the baseline.
     */
    private void saveRssi(List<TrackedBeacon> bleScanResult) {
        if (bleScanResult == null || bleScanResult.size() == 0) {
            lastRssiMap = null;
            return;
        }
        lastRssiMap = new HashMap<>();
        for (TrackedBeacon btbeacon : bleScanResult) {
            lastRssiMap.put(btbeacon.beacon.btleId, (int) btbeacon.getSmoothedValue());
        }
    }

    static double bearing(double startLat, double startLon, double endLat, double endLon) {
        return Math.toDegrees(Math.atan2((endLat - startLat) * Math.cos(Math.toRadians(endLon)), endLon - startLon));
    }

    /**
     * Spherical great-circle distance in meters, with longitude before latitude in each pair,
     * using radius 6378137 m. Example: two points on one meridian 0.001 degrees apart give a =
     * 1.745e-5 rad, so s is about 111.3 m.
     */
    static double haversineDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = lat1 * Math.PI / 180.0;
        double radLat2 = lat2 * Math.PI / 180.0;

        double a = radLat1 - radLat2;
        double b = lng1 * Math.PI / 180.0 - lng2 * Math.PI / 180.0;

        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * 6378137.0;// 取WGS84标准参考椭球中的地球长半径(单位:m)
        return s;
    }

    /**
     * Distance in meters on the ellipsoid by Vincenty's inverse iteration, with longitude before
     * latitude in each pair. Lambda is iterated up to 20 times and stops early when its relative
     * change is below 1e-12. Any exception is logged and the result is 0.
     */
    static float vincentyDistance(double lng1, double lat1, double lng2, double lat2) {
        int iterLimit = 20;
        // 0.017453292519943295 is pi/180, which converts degrees to radians.
        double radLat1 = lat1 * 0.017453292519943295;
        double radLat2 = lat2 * 0.017453292519943295;
        double radLng1 = lng1 * 0.017453292519943295;
        // 椭球短半轴
        double b = 6.3567523142E06;
        // 扁率
        double f = 0.0033528106718309896;
        // (a² - b²) / b²
        double aSqMinusBSqOverBSq = 0.006739496756586903;
        double L = lng2 * 0.017453292519943295 - radLng1;
        double prevA = 0.0;
        // 1 minus the flattening, used to turn geodetic latitudes into reduced latitudes.
        double oneMinusF = 0.996647189328169;
        double sigma;
        double A;
        double deltaSigma;
        converged:
        {
            double prevSigma;
            double prevDeltaSigma;
            try {
                // Reduced latitudes U = atan((1 - f) tan(latitude)), whose sines and cosines are
                // computed once outside the loop.
                double U1 = Math.atan(0.996647189328169 * Math.tan(radLat1));
                double U2 = Math.atan(oneMinusF * Math.tan(radLat2));
                double cosU1 = Math.cos(U1);
                double cosU2 = Math.cos(U2);
                double sinU1 = Math.sin(U1);
                double sinU2 = Math.sin(U2);
                double cosU1CosU2 = cosU1 * cosU2;
                double sinU1SinU2 = sinU1 * sinU2;
                prevSigma = 0.0;
                prevDeltaSigma = 0.0;
                int iteration = 0;
                double lambda = L;
                while (iteration < iterLimit) {
                    double cosLambda = Math.cos(lambda);
                    double sinLambda = Math.sin(lambda);
                    double term1 = cosU2 * sinLambda;
                    double term2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
                    double sinSigma = Math.sqrt(term1 * term1 + term2 * term2);
                    double cosSigma = sinU1SinU2 + cosU1CosU2 * cosLambda;
                    sigma = Math.atan2(sinSigma, cosSigma);
                    double sinAlpha;
                    // Guards the division when the two points coincide on the auxiliary sphere.
                    if (sinSigma == 0.0) {
                        sinAlpha = 0.0;
                    } else {
                        sinAlpha = cosU1CosU2 * sinLambda / sinSigma;
                    }
                    double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
                    double cos2SigmaM;
                    // cos²(alpha) is 0 for a line along the equator, where the cos2SigmaM term is
                    // defined as 0 to avoid dividing by zero.
                    if (cosSqAlpha == 0.0) {
                        cos2SigmaM = 0.0;
                    } else {
                        cos2SigmaM = cosSigma - sinU1SinU2 * 2.0 / cosSqAlpha;
                    }
                    double uSq = cosSqAlpha * aSqMinusBSqOverBSq;
                    // A and B are the series coefficients in u² that correct the sphere distance
                    // for the ellipsoid; C uses 0.000209550666989..., which is f/16.
                    A = uSq / 16384.0 * (uSq * (uSq * (320.0 - uSq * 175.0) + -768.0) + 4096.0) + 1.0;
                    double C = 0.00020955066698943685 * cosSqAlpha * (f * (4.0 - cosSqAlpha * 3.0) + 4.0);
                    double cos2SigmaMSq = cos2SigmaM * cos2SigmaM;
                    double B = uSq / 1024.0 * (uSq * (uSq * (74.0 - uSq * 47.0) + -128.0) + 256.0);
                    deltaSigma = B * sinSigma * (cos2SigmaM + B / 4.0 * (cosSigma * (cos2SigmaMSq * 2.0 + -1.0)
                            - B / 6.0 * cos2SigmaM * (sinSigma * 4.0 * sinSigma + -3.0) * (cos2SigmaMSq * 4.0 + -3.0)));
                    double newLambda = L + (1.0 - C) * f * sinAlpha
                            * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (cos2SigmaM * 2.0 * cos2SigmaM + -1.0)));
                    // Converged: the current sigma, A and deltaSigma are used directly by jumping
                    // past the fallback assignments.
                    if (Math.abs((newLambda - lambda) / newLambda) < 1e-12) {
                        break converged;
                    }
                    iteration++;
                    prevDeltaSigma = deltaSigma;
                    prevSigma = sigma;
                    prevA = A;
                    lambda = newLambda;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(logTag, "computeDistanceGoogle e =" + e);
                return 0;
            }
            // 未收敛时使用最后一次迭代的结果
            deltaSigma = prevDeltaSigma;
            sigma = prevSigma;
            A = prevA;
        }
        // s = b * A * (sigma - deltaSigma), narrowed to float.
        return (float) (b * A * (sigma - deltaSigma));
    }

    /**
     * Consumes the current element and all of its children by counting depth, and leaves the
     * parser on its matching END_TAG. The parser must be on a START_TAG, or IllegalStateException
     * is thrown. Example: for <a><b/></a>, <b> raises depth to 2, </b> lowers it to 1 and </a> to
     * 0; text events do not change the depth.
     */
    private void skipXmlElement(XmlPullParser parser) throws org.xmlpull.v1.XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Builds a CRLF-separated "label:value" report of heading fusion, trace, trilateration and
     * estimator state, rounding most angles. ErrorDistance appears only when errorResult exists,
     * and Cluster_Eps only when the estimator has sensor data. onSensorChanged builds it on every
     * fused frame, even without a debug view.
     */
    private String buildDebugString() {
        String returnObject = "";
        returnObject += "compassDegree:" + Math.round(headingFilter.fusion.targetHeading) + "\r\n";//标准罗盘角度
        returnObject += "CalCompassDegree:" + Math.round(headingFilter.fusion.angle) + "\r\n";//校正过的罗盘角
        returnObject += "complementaryDegree:" + Math.round(headingFilter.fusion.finalHeading) + "\r\n";//融合角
        returnObject += "gyroDegree:" + Math.round(headingFilter.fusion.gyroAngle) + "\r\n";//陀螺仪角度
        returnObject += "MagCalAngle:" + Math.round(headingFilter.headingOffset) + "\r\n";
        returnObject += "TraceAngle:" + Math.round(traceEngine.traceAngle) + "\r\n";
        returnObject += "TriLaterationWiFiDegree:" + Math.round(headingFilter.bearing) + "\r\n";
        returnObject += "gyroOmaga:" + Math.round(headingFilter.fusion.turnRate) + "\r\n";//陀螺仪角速度
        returnObject += "MagOmaga:" + Math.round(headingFilter.fusion.smoothedRate) + "\r\n";//磁角速度
        returnObject += "OmagaDifference:" + Math.round(headingFilter.fusion.omegaDiff) + "\r\n";//磁-陀螺仪
        returnObject += "TotalMag(15~85):" + headingFilter.fusion.gyroMagnitude + "\r\n";
        returnObject += "InclinationAngle(5~65):" + headingFilter.fusion.offsetAngle + "\r\n";
        if (headingFilter.fusion.triggered)
            returnObject += "InterferenceBoolean:True" + "\r\n";//干扰boolean
        else
            returnObject += "InterferenceBoolean:False" + "\r\n";//干扰boolean

        if (headingFilter.suppressed)
            returnObject += "out of phase cheek:True" + "\r\n";
        else
            returnObject += "out of phase cheek:False" + "\r\n";

        if (triLaterationEngine.locked)
            returnObject += "enableTriLocation:True" + "\r\n";//三边定位
        else
            returnObject += "enableTriLocation:False" + "\r\n";//三边定位

        returnObject += "DifferentAngle:" + Math.round(headingFilter.lastRawHeading) + "\r\n";
        if (headingFilter.firstRun)
            returnObject += "NowUse:Complementary" + "\r\n";//正在使用的角度
        else
            returnObject += "NowUse:Gyro" + "\r\n";//正在使用的角度

        returnObject += "CheckBoundary:" + Math.round(headingFilter.angleWindow) + "\r\n";//角度检查边界
        returnObject += "TimeDifference:" + Math.round(headingFilter.startTime - headingFilter.lastUpdateTime) + "\r\n";
        returnObject += "GyroCalCount:" + headingFilter.updateCount + "\r\n";//陀螺仪标定次数
        returnObject += "WiFicount:" + positionEngine.getStepCount() + "\r\n";
        returnObject += "ObserveRadius:" + positionEngine.getSearchRadius() + "\r\n";//搜索半径
        returnObject += "DispersionCoff:" + positionEngine.getSpread() + "\r\n";
        returnObject += "Covariance:" + locationFilter.getUncertainty() + "\r\n";

        if (this.errorResult != null)
            returnObject += "ErrorDistance:" + this.errorResult.accuracy + "\r\n";//误差距离

        // PSP debug info : mSSP_Output
        returnObject += "mSSP_Output:" + traceEngine.getOutput() + "\r\n";
        // PSP debug info : Cluster_Eps
        if (positionEngine.sensorData != null)
            returnObject += "Cluster_Eps:" + positionEngine.sensorData.getClusterEps() + "\r\n";

        return returnObject;
    }

    public void setUseTraceAngle(boolean flag) {
        useTraceAngle = flag;
    }

    public SwitchFloorStatus detectFloorSwitch() {
        return floorSwitchStatus;
    }

    /**
     * True when every bit of flag is set in monitorFlags. Example: with flags 34, hasFlag(32) and
     * hasFlag(2) are true and hasFlag(8) is false; hasFlag(0) is always true.
     */
    public boolean hasFlag(int flag) {

        return (monitorFlags & flag) == flag;
    }

    void setMonitorFlags(int flags) {
        monitorFlags = flags;
    }

    /**
     * Re-points every floor alias, scale, orientation and map file at building.mainFloor, then
     * resets the heading filter. It is used after new building data replaces the floor objects,
     * because the old aliases would still point at the old floor's lists.
     */
    public void refreshFloorFromBuilding() {
        currentFloor = building.mainFloor;
        magicNodes = currentFloor.sortedBtAps;
        magicNodeList = currentFloor.sortedRecords;
        nodeList = currentFloor.apList;
        beaconList = currentFloor.beaconList;
        regionList = currentFloor.regions;
        apSet = currentFloor.sortedWifiEntries;
        apSetStrong = currentFloor.sortedBtEntries;
        dijkstraNodes = currentFloor.nodes;
        mapScaleFactor = currentFloor.scale;
        initialHeading = currentFloor.orientation;
        mapDirectory = currentFloor.jpgMapFile;
        mapFile = currentFloor.vectorMapFile;
        headingFilter.reset();
    }

    public boolean isGyroUsed() {
        return !headingFilter.firstRun;
    }

    /**
     * Replaces the building with a placeholder and parses rootDir/index.xml, whose root element
     * must be sailsbuilding. It returns false when rootDir is not a readable directory, the file
     * is missing, or the building tag lacks a usable id or name. Parser and I/O errors come out
     * unchecked through sneakyThrow. A read tag of type floorlist loads the floors from rootDir.
     */
    public boolean loadBuildingIndex(File rootDir) {
        dataLoaded = false;
        building = new Building("0", "Initialize");
        building.rootDir = rootDir;
        lastWifiResult = null;
        // The cached floor results are cleared so nothing refers to the replaced building's
        // floors.
        lastBleResult = null;
        if (rootDir.isDirectory() && rootDir.canRead()) {
            File indexFile = new File(rootDir, "index.xml");
            if (!indexFile.exists()) {
                return false;
            }
            try {
                FileInputStream stream = new FileInputStream(indexFile);
                InputStreamReader reader = new InputStreamReader(stream);
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(reader);

                xmlParser.nextTag();
                // The root tag must have an empty namespace and the name sailsbuilding, or require
                // throws XmlPullParserException.
                xmlParser.require(XmlPullParser.START_TAG, "", "sailsbuilding");

                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tagName = xmlParser.getName();
                    if ("building".equals(tagName)) {
                        String id_str = "0";
                        String name_str = null;
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            if ("id".equals(xmlParser.getAttributeName(i))) {
                                id_str = xmlParser.getAttributeValue(i);
                            } else if ("name".equals(xmlParser.getAttributeName(i))) {
                                name_str = xmlParser.getAttributeValue(i);
                            }
                        }
                        // id keeps its default "0" when the attribute is absent, so a missing id
                        // and an explicit "0" are both rejected. For example, id "12" with any
                        // name is accepted.
                        if ("0".equals(id_str) || name_str == null) {
                            return false;
                        }
                        building.buildingId = id_str;
                        building.buildingName = name_str;
                    } else if ("read".equals(tagName)) {
                        if (building != null) {
                            String type_val = null;
                            for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                if ("filepath".equals(xmlParser.getAttributeName(i))) {
                                    xmlParser.getAttributeValue(i);
                                } else if ("type".equals(xmlParser.getAttributeName(i))) {
                                    type_val = xmlParser.getAttributeValue(i);
                                }
                            }

                            // Only type floorlist triggers loading; the floors are read from
                            // rootDir itself.
                            if ("floorlist".equals(type_val)) {
                                Log.i("TAG", "loadCloudBuilding ========>importFloorListFromXML");
                                building.loadFloorList(rootDir);
                            }
                            // nextTag moves onto the read element's end tag, and it throws if the
                            // element holds anything except whitespace.
                            xmlParser.nextTag();
                        } else {
                            throw new IOException();
                        }
                    } else {
                        skipXmlElement(xmlParser);
                    }
                }
                dataLoaded = true;
                Log.i("TAG", "loadCloudBuilding ========>importFloorListFromXML=====>loadFloorListDone");
                return true;
            } catch (Throwable thrown) {
                // sneakyThrow rethrows the original Throwable unwrapped; the throw keyword here
                // only satisfies the compiler, because the call never returns.
                throw SAILSLocationManager.<RuntimeException>sneakyThrow(thrown);
            }
        } else {
            return false;
        }
    }

    /**
     * 加载建筑物索引文件，并通过 Listener 通知加载结果。
     *
     * @param rootDir  建筑物根目录
     * @param listener 数据加载监听器
     * @return boolean 表示加载是否完全成功
     */
    public boolean loadBuildingIndexWithListener(File rootDir, LoadMapDataListenter listener) {
        // 1. 初始化操作和状态
        dataLoaded = false;
        // Same parsing as loadBuildingIndex, but a missing file and a bad building tag are also
        // reported through onLoadFailed. An unreadable directory returns false without a callback,
        // and parse errors are thrown without one.
        building = new Building("0", "Initialize");
        building.rootDir = rootDir;
        lastWifiResult = null;
        lastBleResult = null;
        if (rootDir.isDirectory() && rootDir.canRead()) {
            File indexFile = new File(rootDir, "index.xml");
            if (!indexFile.exists()) {
                if (listener != null) {
                    listener.onLoadFailed("index.xml文件不存在");
                }
                return false;
            }
            try {
                FileInputStream stream = new FileInputStream(indexFile);
                InputStreamReader reader = new InputStreamReader(stream);
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(reader);
                // 2. XML 解析循环
                xmlParser.nextTag();
                xmlParser.require(XmlPullParser.START_TAG, "", "sailsbuilding");
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tagName = xmlParser.getName();
                    if ("building".equals(tagName)) {
                        String id_str = "0";
                        String name_str = null;
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            if ("id".equals(xmlParser.getAttributeName(i))) {
                                id_str = xmlParser.getAttributeValue(i);
                            } else if ("name".equals(xmlParser.getAttributeName(i))) {
                                name_str = xmlParser.getAttributeValue(i);
                            }
                        }
                        if ("0".equals(id_str) || name_str == null) {
                            if (listener != null) {
                                listener.onLoadFailed("请检查index.xml文件，id以及name");
                            }
                            return false;
                        }
                        building.buildingId = id_str;
                        building.buildingName = name_str;

                    } else if ("read".equals(tagName)) {
                        if (building == null) {
                            if (listener != null) {
                                listener.onLoadFailed("currentBDB为空");
                            }
                            throw new IOException();
                        }

                        String type_val = null;
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            if ("filepath".equals(xmlParser.getAttributeName(i))) {
                                xmlParser.getAttributeValue(i);
                            } else if ("type".equals(xmlParser.getAttributeName(i))) {
                                type_val = xmlParser.getAttributeValue(i);
                            }
                        }

                        if ("floorlist".equals(type_val)) {
                            building.loadFloorList(rootDir);
                        }
                        xmlParser.nextTag();
                    } else {
                        skipXmlElement(xmlParser);
                    }
                }
                // 3. 加载完成
                if (listener != null) {
                    listener.onLoadFinish();
                }
                // Set after onLoadFinish returns, so code inside the callback that reads
                // dataLoaded still sees false.
                dataLoaded = true;
                return true;
            } catch (Throwable thrown) {
                throw SAILSLocationManager.<RuntimeException>sneakyThrow(thrown);
            }
        } else {
            return false;
        }
    }

    /**
     * Parses rootDir/beaconlist.xml, whose root element must be osm, into the current building
     * without replacing it, so floors loaded from index.xml stay in place. Parsed beacons are
     * appended to the existing lists, then both lists are sorted and BLE beacons are linked to
     * floor regions. The false and exception cases follow loadBuildingIndex.
     */
    public boolean loadBeaconDatabase(File rootDir) {
        Log.i("TAG", "loadCloudBuilding loadBeaconDatabase========>start");
        building.rootDir = rootDir;
        lastWifiResult = null;
        lastBleResult = null;
        beaconsLoaded = false;
        uuidSet.clear();
        if (rootDir.isDirectory() && rootDir.canRead()) {
            File beaconFile = new File(rootDir, "beaconlist.xml");
            if (!beaconFile.exists()) {
                return false;
            }
            try {
                FileInputStream stream = new FileInputStream(beaconFile);
                InputStreamReader reader = new InputStreamReader(stream);
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(reader);

                xmlParser.nextTag();
                xmlParser.require(XmlPullParser.START_TAG, "", "osm");

                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tagName = xmlParser.getName();
                    if ("node".equals(tagName)) {
                        Beacon beacon = building.parseBeacon(xmlParser);
                        Log.i("TAG", "loadCloudBuilding ========>loadBeaconDatabase======>node");

                        if (beacon != null) {
                            // Type 1 goes only to the Wi-Fi list, type 2 only to the BLE list,
                            // type 3 to both, and any other type to neither.
                            if (beacon.beaconType == 1 || beacon.beaconType == 3) {
                                building.wifiBeacons.add(beacon);
                            }
                            if (beacon.beaconType == 2 || beacon.beaconType == 3) {
                                building.btleBeacons.add(beacon);
                            }
                        }
                    } else if ("uuids".equals(tagName)) {
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            if ("uuids".equals(xmlParser.getAttributeName(i))) {
                                // Example: "a,b" adds keys a and b. beaconsLoaded turns true as
                                // soon as the attribute is present.
                                String[] uuid_vals = xmlParser.getAttributeValue(i).split(",");
                                beaconsLoaded = true;
                                if (uuid_vals.length > 0) {
                                    for (String value : uuid_vals) {
                                        uuidSet.put(value, true);
                                    }
                                }
                            }
                        }
                        xmlParser.nextTag();
                    } else {
                        skipXmlElement(xmlParser);
                    }
                }

                // Both sorts are needed before any binary search; onBeaconPush searches
                // btleBeacons with the same ByBTLEIdComparator.
                Collections.sort(building.wifiBeacons, new Beacon.ByWiFiIdComparator());
                Collections.sort(building.btleBeacons, new Beacon.ByBTLEIdComparator());
                // Runs after the sort so that every beacon parsed from the file is linked.
                linkBeaconRegions();
                Log.i("TAG", "loadCloudBuilding loadBeaconDatabase========>end");
                return true;
            } catch (Throwable thrown) {
                throw SAILSLocationManager.<RuntimeException>sneakyThrow(thrown);
            }
        } else {
            return false;
        }
    }

    /**
     * 加载信标数据库，并通过 Listener 通知加载结果。
     *
     * @param rootDir  建筑物根目录
     * @param listener 数据加载监听器
     * @return boolean 表示加载是否完全成功
     */
    public boolean loadBeaconDatabaseWithListener(File rootDir, LoadMapDataListenter listener) {
        // 1. 初始化操作和状态
        building.rootDir = rootDir;
        // Unlike the index loader, this variant also reports an unreadable directory through
        // onLoadFailed.
        lastWifiResult = null;
        lastBleResult = null;
        beaconsLoaded = false;
        uuidSet.clear();
        if (rootDir.isDirectory() && rootDir.canRead()) {
            File beaconFile = new File(rootDir, "beaconlist.xml");
            if (!beaconFile.exists()) {
                if (listener != null) {
                    listener.onLoadFailed("beaconlist.xml文件不存在");
                }
                return false;
            }
            try {
                FileInputStream stream = new FileInputStream(beaconFile);
                InputStreamReader reader = new InputStreamReader(stream);
                XmlPullParser xmlParser = Xml.newPullParser();
                xmlParser.setInput(reader);

                // 2. XML 解析循环
                xmlParser.nextTag();
                xmlParser.require(XmlPullParser.START_TAG, "", "osm");
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tagName = xmlParser.getName();
                    if ("node".equals(tagName)) {
                        // 3. 解析单个节点并更新列表
                        Beacon beacon = building.parseBeacon(xmlParser);
                        if (beacon != null) {
                            if (beacon.beaconType == 1 || beacon.beaconType == 3) {
                                building.wifiBeacons.add(beacon);
                            }
                            if (beacon.beaconType == 2 || beacon.beaconType == 3) {
                                building.btleBeacons.add(beacon);
                            }
                        }

                    } else if ("uuids".equals(tagName)) {
                        // 4. 解析 uuids 节点并更新 Set
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            if ("uuids".equals(xmlParser.getAttributeName(i))) {
                                String[] uuid_vals = xmlParser.getAttributeValue(i).split(",");
                                beaconsLoaded = true;
                                if (uuid_vals.length > 0) {
                                    for (String value : uuid_vals) {
                                        uuidSet.put(value, true);
                                    }
                                }
                            }
                        }
                        xmlParser.nextTag();
                    } else {
                        // 5. 跳过不需要的标签
                        skipXmlElement(xmlParser);
                    }
                }

                // 6. 排序并链接 Beacon 区域
                Collections.sort(building.wifiBeacons, new Beacon.ByWiFiIdComparator());
                Collections.sort(building.btleBeacons, new Beacon.ByBTLEIdComparator());
                linkBeaconRegions();

                // 7. 加载成功
                if (listener != null) {
                    listener.onLoadFinish();
                }
                return true;
            } catch (Throwable thrown) {
                throw SAILSLocationManager.<RuntimeException>sneakyThrow(thrown);
            }
        } else {
            if (listener != null) {
                listener.onLoadFailed("文件不是文件夹或不能读");
            }
            return false;
        }
    }

    public WifiFloorMatcher.WifiFloorResult getWifiResult() {
        return lastWifiResult;
    }

    public FloorLocator.FloorResult getBleResult() {
        return lastBleResult;
    }

    /**
     * For each BLE beacon on a floor with regions, every region containing the beacon's longitude
     * and latitude gets the beacon, and the beacon collects the region. When several beacons lie
     * in one region, the last one in sorted order is kept on the region. onBeaconPush treats a
     * non-empty region list as pushable content.
     */
    void linkBeaconRegions() {
        if (building.btleBeacons == null || building.btleBeacons.isEmpty()) {
            return;
        }

        for (Beacon beacon : building.btleBeacons) {
            if (beacon.floor == null || beacon.floor.regions == null || beacon.floor.regions.isEmpty()) {
                continue;
            }
            for (LocationRegion region : beacon.floor.regions) {
                if (region.isInRegion(beacon.lon, beacon.lat)) {
                    region.beacon = beacon;
                    beacon.locationRegions.add(region);
                }
            }
        }
    }

    public void setBuildingDir(File dir) {
        building.rootDir = dir;
    }

    public boolean isFloorSettled() {
        return endScanCount == startScanCount;
    }

    /**
     * Makes the first floor whose title equals floorId current and re-points only nodeList,
     * beaconList, magicNodes, dijkstraNodes and regionList. Scale, orientation, magicNodeList,
     * apSet and apSetStrong keep the previous floor's values. It returns false and changes nothing
     * when no floor matches.
     */
    boolean switchFloorById(int floorId) {
        // 遍历当前建筑的楼层
        for (MapDataBase floor : building.floors) {
            if (floor.title.equals(floorId)) {
                nodeList = floor.apList;
                beaconList = floor.beaconList;
                magicNodes = floor.sortedBtAps;
                dijkstraNodes = floor.nodes;
                regionList = floor.regions;
                currentFloor = floor;
                return true;
            }
        }
        return false;
    }

    public double getObserveRadius() {
        return positionEngine.getSearchRadius();
    }

    /**
     * Keeps nodeList sorted by natural order. It returns the element already equal to netNode, or
     * inserts netNode at the binary-search insertion point and returns it. Example: a search
     * result of -2 means index 1, so the node goes between the first and second entries.
     */
    public NetworkId addNode(NetworkId netNode) {
        int matchIndex = Collections.binarySearch(nodeList, netNode);
        if (matchIndex >= 0) {
            return nodeList.get(matchIndex);
        }
        if (matchIndex < 0) {
            nodeList.add(-matchIndex - 1, netNode);
        }
        return netNode;
    }

    /**
     * Bulk form of addNode: equal entries are skipped and new ones are inserted in sorted
     * position, so the list must already be sorted.
     */
    void addNodes(List<NetworkId> networkIds) {
        for (NetworkId network : networkIds) {
            int matchIndex = Collections.binarySearch(nodeList, network);
            if (!(matchIndex >= 0)) {
                nodeList.add(-matchIndex - 1, network);
            }
        }
    }

    /**
     * Same sorted insert by BTLE id; the returned object is the one now stored in the list.
     */
    public Beacon addBeacon(Beacon beacon) {
        int matchIndex = Collections.binarySearch(beaconList, beacon, new Beacon.ByBTLEIdComparator());
        if (matchIndex >= 0) {
            return beaconList.get(matchIndex);
        } else {
            beaconList.add(-matchIndex - 1, beacon); // 根据排序规则插入到正确的位置
            return beacon;
        }
    }

    void addBeacons(List<Beacon> beacons) {
        for (Beacon b : beacons) {
            int matchIndex = Collections.binarySearch(beaconList, b, new Beacon.ByBTLEIdComparator());
            if (!(matchIndex >= 0)) {
                beaconList.add(-matchIndex - 1, b);
            }
        }
    }

    /**
     * Returns null once ScanHandler has stopped, which stopWifiScan does; the handler starts in
     * the scanning state.
     */
    LocationEstimator.Estimate getPositionResult() {
        if (!scanHandler.scanning) {
            return null;
        }
        return errorResult;
    }

    /**
     * magicNodes is a TreeSet, so a node that compares equal to one already present is not added.
     */
    void addMagicNode(BeaconInfo magicNode) {
        magicNodes.add(magicNode);
    }

    /**
     * Also written into the current floor so that refreshFloorFromBuilding and floor switches keep
     * the new scale.
     */
    public void setMapScaleFactor(double scale) {
        mapScaleFactor = scale;
        currentFloor.scale = scale;
    }

    public void setZoomLevel(int level) {
        zoomLevel = level;
    }

    public void setOffsetXValue(double value) {
        offsetXValue = value;
    }

    public void setOffsetYValue(double value) {
        offsetYValue = value;
    }

    public void setScaleOffset(float value) {
        scaleOffset = value;
    }

    public double getMapScaleFactor() {
        return mapScaleFactor;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public double getOffsetXValue() {
        return offsetXValue;
    }

    public double getOffsetYValue() {
        return offsetYValue;
    }

    public float getScaleOffset() {
        return scaleOffset;
    }

    /**
     * Chooses the heading offset from the fingerprint nearest the current filter position. Under
     * flag 2048 the offset is simply 0. With a ready trace engine, only trace points whose
     * magneticEnabled is false count; otherwise every estimator match counts. Distances come from
     * distanceInMeters, so they are in scaled units, and only points closer than 100000 qualify.
     */
    void setTraceMagCalValue() {
        Log.d("setTraceMagCalValue", "setTraceMagCalValue");
        if (hasFlag(2048)) {
            headingFilter.headingOffset = 0;
            traceMagCalibrated = true;
            return;
        }

        double minDist = 100000;
        GeoFingerprint minFp = null;
        traceMagCalibrated = false;
        if (traceEngine.isReady()) {
            if (traceEngine.traceList != null) {
                for (GeoFingerprint fp : traceEngine.traceList) {
                    double dist = distanceInMeters(getCurrentX(), getCurrentY(), fp.latitude, fp.longitude);
                    if (dist < minDist && !fp.magneticEnabled) {
                        minDist = dist;
                        minFp = fp;
                    }
                }

                if (minFp != null) {
                    headingFilter.headingOffset = minFp.magneticOffset;
                    traceMagCalibrated = true;
                }
                // The trace list must not be empty here, because get(0) on an empty list throws
                // IndexOutOfBoundsException.
                double startX = traceEngine.traceList.get(0).latitude;
                double startY = traceEngine.traceList.get(0).longitude;
                double endX = traceEngine.traceList.get(traceEngine.traceList.size() - 1).latitude;
                double endY = traceEngine.traceList.get(traceEngine.traceList.size() - 1).longitude;
                double traceLength = distanceInMeters(startX, startY, endX, endY);
                // Example: a trace length of 25 gives round(12.5) = 13, which is above 10, so the
                // end checks run; a length of 20 gives 10, which is not. Being within 2 of either
                // end clears pendingAdjust and sets the error accuracy to 3000.
                if (Math.round(traceLength / 2) > 10) {
                    double earlyDist = distanceInMeters(getCurrentX(), getCurrentY(), startX, startY);
                    if (earlyDist < 2) {
                        traceEngine.pendingAdjust = false;
                        if (errorResult != null) {
                            errorResult.accuracy = 3000;
                        }
                    } else {
                        double endDist = distanceInMeters(getCurrentX(), getCurrentY(), endX, endY);
                        if (endDist < 2) {
                            traceEngine.pendingAdjust = false;
                            if (errorResult != null) {
                                errorResult.accuracy = 3000;
                            }
                        }
                    }
                }
            }
        } else if (positionEngine.matchList != null) {
            for (GeoFingerprint fp : positionEngine.matchList) {
                double dist = distanceInMeters(getCurrentX(), getCurrentY(), fp.latitude, fp.longitude);
                if (dist < minDist) {
                    minDist = dist;
                    minFp = fp;
                }
            }

            if (minFp != null) {
                headingFilter.headingOffset = minFp.magneticOffset;
                traceMagCalibrated = true;
            }
        }
    }

    public boolean isSensorsRegistered() {
        return sensorsRegistered;
    }

    /**
     * Registers accelerometer, magnetometer and uncalibrated gyroscope at the fastest rate, then
     * records whether a gyroscope and magnetometer exist; the gyroscope check looks only for
     * TYPE_GYROSCOPE. The heading filter is reset so fusion starts fresh.
     */
    public void startSensors() {
        sensorsRegistered = true;
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED), SensorManager.SENSOR_DELAY_FASTEST);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : deviceSensors) {
            if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                hasGyroscope = true;
            }
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                hasMagnetometer = true;
            }
        }

        headingFilter.reset();
    }

    /**
     * unregisterListener(this) removes every sensor registered with this listener, including any
     * that startMonitor registered.
     */
    public void stopSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        sensorsRegistered = false;
        calibrationDone = false;
    }

    /**
     * Starts monitoring once. It resets FloorLocator's static state and registers the calibrated
     * gyroscope along with accelerometer and magnetometer. The heading filter restarts from
     * initialHeading and the location filter from mixing ratio 0.94. Flags 32, 128, 2 and 8 select
     * the trace engine instead of a 10 ms filter reset; flags 2, 1, 8 and 4 enable Wi-Fi scanning;
     * flags 256, 32, 16, 128 and 64 enable BLE scanning.
     */
    @TargetApi(18)
    void startMonitor() {
        if (monitoring) {
            return;
        }
        monitoring = true;
        FloorLocator.outOfBuildingFlag = false;
        FloorLocator.floorChangeCount = 0;
        FloorLocator.resetToDefaults();
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : deviceSensors) {
            if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                hasGyroscope = true;
            }
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                hasMagnetometer = true;
            }
        }
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);

        headingFilter.updateCount = 0;
        headingFilter.bearing = 1000;
        headingFilter.headingOffset = initialHeading;
        headingFilter.headingBias = 0;
        headingFilter.maxJump = 0;
        headingFilter.reset();
        locationFilter.reset();
        locationFilter.setMixingRatio(0.94);

        if (!hasFlag(32) && !hasFlag(128) && !hasFlag(2) && !hasFlag(8)) {
            locationFilter.handler.requestResetAfter(10L);
        } else {
            Log.d("startMonitorLocation", " mSSP.startMonitor");
            traceEngine.start(100);
        }

        if (hasFlag(2) || hasFlag(1) || hasFlag(8) || hasFlag(4)) {
            Log.d("startMonitorLocation", " enable wifi location");
            wifiManager = (WifiManager) appContext
                    .getSystemService(Context.WIFI_SERVICE);
            try {
                // The previous band goes into the field only when it differs from 2, and
                // frequencyBandChanged then tells stopMonitor to restore it. The three reflection
                // exception types caught below are printed, and Wi-Fi scanning still starts on the
                // current band.
                int savedFrequencyBand = (Integer) wifiManager.getClass().getMethod("getFrequencyBand", new Class[]{null}).invoke(wifiManager, new Object[]{null});
                if (savedFrequencyBand != 2)  // 将wifi频段优先设置为2.4G
                {
                    frequencyBandChanged = true;
                    this.savedFrequencyBand = savedFrequencyBand;
                    wifiManager.getClass().getMethod("setFrequencyBand", int.class, boolean.class).invoke(wifiManager, 2, false);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            startWifiScan();

        }

        if (hasFlag(256) || hasFlag(32) || hasFlag(16) || hasFlag(128) || hasFlag(64)) {
            Log.d("startMonitorLocation", " enable ble location");
            startBleScan();
        }
    }

    /**
     * Undoes startMonitor: pauses the trace engine, unregisters all sensors, stops both scans,
     * clears the floor results, resets the filter and its handler, and restores the saved Wi-Fi
     * band if startMonitor changed it. sensorsRegistered is left as it was.
     */
    void stopMonitor() {
        if (!monitoring) {
            return;
        }
        monitoring = false;
        traceEngine.pause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        stopWifiScan();
        stopBleScan();
        lastWifiResult = null;
        lastBleResult = null;
        locationFilter.reset();
        locationFilter.handler.reset();
        try {
            if (frequencyBandChanged) {
                wifiManager.getClass().getMethod("setFrequencyBand", int.class, boolean.class).invoke(wifiManager, savedFrequencyBand, false);
                frequencyBandChanged = false;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public float getInitialHeading() {
        return initialHeading;
    }

    /**
     * X is the filter's longitude and Y its latitude; callers test them for NaN before treating
     * them as a fix.
     */
    public double getFilterX() {
        return locationFilter.prevLongitude;
    }

    public double getFilterY() {
        return locationFilter.prevLatitude;
    }

    public double getCurrentX() {
        return locationFilter.prevLongitude;
    }

    public double getCurrentY() {
        return locationFilter.prevLatitude;
    }

    /**
     * Parameters A, B and C map to the filter's headingOffset, stepOffset and jitter;
     * onSensorChanged writes the fused heading into both A and C.
     */
    public float getFilterParamA() {
        return locationFilter.headingOffset;
    }

    void setFilterParamA(float a) {
        locationFilter.headingOffset = a;
    }

    public float getFilterParamC() {
        return locationFilter.jitter;
    }

    public void setFilterParamC(float value) {
        locationFilter.jitter = value;
    }

    public float getFilterParamB() {
        return locationFilter.stepOffset;
    }

    public void setFilterParamB(float a) {
        locationFilter.stepOffset = a;
    }

    void feedAccelerometer(float x, float y, float z) {
        traceEngine.onAcceleration(x, y, z);
    }

    /**
     * The handler stops first so no new scan is requested. The receiver is unregistered only if it
     * was registered, because unregistering an unknown receiver throws IllegalArgumentException.
     */
    public void stopWifiScan() {
        scanHandler.stopScanning();
        if (wifiReceiverRegistered) {
            appContext.unregisterReceiver(scanReceiver);
            wifiReceiverRegistered = false;
        }
    }

    /**
     * Registers for scan-result broadcasts once; reset then starts the scan handler with no delay
     * and resets the estimator, and later calls do nothing while the receiver is registered.
     */
    public void startWifiScan() {
        if (!this.wifiReceiverRegistered) {
            wifiReceiverRegistered = true;
            appContext.registerReceiver(scanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            scanReceiver.reset();
        }
    }

    /**
     * Removing the callback stops late results from reaching this manager; the fix timeout is
     * cancelled only when BLE init is enabled.
     */
    public void stopBleScan() {
        bleSource.stopScanning();
        bleSource.setUpdateCallback(null);
        if (bleInitEnabled) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Starts scanning, installs the callback and resets the estimator. With BLE init enabled and
     * flag 32, 16, 128 or 64 set, it clears the fix state, calls onStart and arms the timeout.
     * Example: bleTimeoutExtra 3000 gives 8000 ms.
     */
    public void startBleScan() {
        bleSource.startScanning();
        bleSource.setUpdateCallback(bleUpdateCallback);
        positionEngine.reset();
        if ((hasFlag(32) || hasFlag(16) || hasFlag(128) || hasFlag(64)) && bleInitEnabled) {
            bleFixed = false;
            if (blePositionCallback != null) {
                blePositionCallback.onStart();
            }
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, bleTimeoutExtra + 5000);
        }
    }

    /**
     * Picks the floor whose scan group fits best, finds its index by identity in building.floors,
     * and stores an in-building result for it. If the floor is not in the list, including null,
     * the index ends equal to the list size and an out-of-building result is stored. Example:
     * floors [F0, F1, F2] with F1 best give floorId 1. The fix is reported from the current
     * position before the new estimate.
     */
    public void onTriScanUpdated(List<List<TrackedBeacon>> scanGroups) {
        int floorId = 0;
        MapDataBase leastDiffFloor = triLaterationEngine.findBestGroup(scanGroups);
        for (MapDataBase db : building.floors) {
            if (db == leastDiffFloor) {
                break;
            }
            floorId++;
        }
        if (floorId == building.floors.size()) {
            lastBleResult = new FloorLocator.FloorResult(0, null, 0, false);
        } else {
            lastBleResult = new FloorLocator.FloorResult(floorId, leastDiffFloor, 10, true);
        }
        if (!Double.isNaN(getCurrentX()) && !Double.isNaN(getCurrentY()) && !bleFixed && bleInitEnabled) {
            if (blePositionCallback != null) {
                blePositionCallback.onFixed();
            }
            handler.removeCallbacks(timeoutRunnable);
            bleFixed = true;
        }
        triLaterationEngine.estimateLocation(scanGroups);
    }

    public int getStability() {
        return scanStability;
    }

    /**
     * Scores how much BLE RSSI changes between scans. Beacons missing from the previous scan are
     * skipped, each changed integer RSSI adds 10, and after 10 matched beacons the loop stops at
     * the first weaker than -90. counter starts at 1, so the divisor is the match count plus one.
     * Example: 4 matches with 2 changes give 20 / 5 = 4, so the first score is 120; a following 0
     * gives (1080 + 0) / 10 = 108.
     */
    public void updateRssiStability(List<TrackedBeacon> bleScanResult) {
        if (bleScanResult.size() == 0) {
            return;
        }
        long previousScanTime = lastScanTime;
        lastScanTime = System.currentTimeMillis();
        // No saved scan, or more than 5000 ms since the previous one, restarts with no score and
        // only saves this scan as the baseline.
        if (lastRssiMap == null || System.currentTimeMillis() - previousScanTime > 5000) {
            scanStability = -1;
            saveRssi(bleScanResult);
            return;
        }
        int counter = 1;
        int totalDiff = 0;
        for (TrackedBeacon btbeacon : bleScanResult) {
            if (counter > 10 && btbeacon.getSmoothedValue() < -90) {
                break;
            }
            Integer historyRssi = lastRssiMap.get(btbeacon.beacon.btleId);
            if (historyRssi == null) {
                continue;
            }
            // historyRssi is unboxed for the comparison with an int, so values are compared, not
            // object identity.
            if (historyRssi != (int) btbeacon.getSmoothedValue()) {
                totalDiff += 10;
            }
            counter++;
        }
        totalDiff /= counter;
        if (scanStability == -1) {
            scanStability = totalDiff * 30;
        } else {
            scanStability = (scanStability * 9 + totalDiff * 30) / 10;
        }

        saveRssi(bleScanResult);
    }

    /**
     * Order matters: stability and floor are updated first. The scan is then dropped during the
     * 2000 ms after a floor change, while the floor is not fully loaded, or when autoFloor is off
     * and the active floor is not current. The first position found after a BLE start reports
     * onFixed. The 40 strongest entries from the floor's btIndex then go to the filter.
     */
    public void onFpScanUpdated(List<TrackedBeacon> bleScanResultList) {
        updateRssiStability(bleScanResultList);
        lastBleResult = updateBleFloor(bleScanResultList);
        if (System.currentTimeMillis() - lastFloorChangeTime < 2000) {
            return;
        }
        if (activeFloor == null || !activeFloor.isReady() || !activeFloor.isAllCompleted()) {
            return;
        }
        if (!autoFloor && currentFloor != activeFloor) {
            return;
        }
        if (!Double.isNaN(getCurrentX()) && !Double.isNaN(getCurrentY()) && !bleFixed && bleInitEnabled) {
            if (blePositionCallback != null) {
                blePositionCallback.onFixed();
            }
            handler.removeCallbacks(timeoutRunnable);
            bleFixed = true;
        }
        List<TrackedBeacon> filteredResult = activeFloor.btIndex.topN(bleScanResultList, 40);
        locationFilter.updateFromSignals(filteredResult);
    }

    /**
     * One-shot estimate that does not feed the filter. It updates the floor, keeps the 40
     * strongest entries, orders them by smoothed RSSI and asks the estimator. Unlike
     * onFpScanUpdated, it ignores the 2000 ms hold and the autoFloor check. It returns null when
     * the floor is not loaded or a coordinate is NaN or exactly 0.
     */
    LocationData computeLocationData(List<TrackedBeacon> bleScanResultList) {
        lastBleResult = updateBleFloor(bleScanResultList);
        if (activeFloor == null || !activeFloor.isReady() || !activeFloor.isAllCompleted()) {
            return null;
        }
        List<TrackedBeacon> filteredResult = activeFloor.btIndex.topN(bleScanResultList, 40);
        ArrayList<Beacon> sortedBeacons = new ArrayList<>();
        ArrayList<Double> sortedRssi = new ArrayList<>();
        for (TrackedBeacon trackedBeacon : filteredResult) {
            // sortedRssi and sortedBeacons receive inserts at the same index, so they stay
            // aligned. A beacon whose smoothed value equals one already inserted is left out.
            int idx = Collections.binarySearch(sortedRssi, Double.valueOf(trackedBeacon.getSmoothedValue()), new LocationFilter.ValueComparator());
            if (idx < 0) {
                int insertAt = -idx - 1;
                sortedRssi.add(insertAt, Double.valueOf(trackedBeacon.getSmoothedValue()));
                sortedBeacons.add(insertAt, trackedBeacon.beacon);
            }
        }
        LocationEstimator.Estimate estimate = positionEngine.estimate(sortedBeacons, sortedRssi);
        if (!Double.isNaN(estimate.latitude) && !Double.isNaN(estimate.longitude) && estimate.latitude != 0.0 && estimate.longitude != 0.0) {
            LocationData data = new LocationData();
            data.floorName = activeFloor.dirName;
            data.floorNumber = activeFloor.floorId;
            data.longitude = estimate.longitude;
            data.latitude = estimate.latitude;
            data.timestamp = System.currentTimeMillis();
            return data;
        }
        return null;
    }

    public void pauseTrace() {
        traceEngine.pause();
    }

    public void resumeTrace() {
        traceEngine.start(100);
    }

    public boolean isTraceReady() {
        return traceEngine.isReady();
    }

    /**
     * Runs only with a calibration callback. It filters gravity into a tilt and azimuth, marks
     * covered azimuth slots and reports them. Whenever compass accuracy changes,
     * SENSOR_STATUS_ACCURACY_MEDIUM (2) or better resets the heading and finishes calibration, and
     * anything lower starts a new all-zero coverage array and asks for calibration. Coverage stays
     * null until accuracy first drops below 2.
     */
    void checkMagneticCalibration() {
        if (magneticCalibrationCallback == null) {
            return;
        }
        if (calibrationSuppressed) {
            if (System.currentTimeMillis() - calibrationSuppressTime < 180000) {
                return;
            }
            // After the 180000 ms suppression expires, setting lastAccuracy to MAX_VALUE makes the
            // current accuracy count as a change, so the callback is told again.
            calibrationSuppressTime = System.currentTimeMillis();
            calibrationSuppressed = false;
            lastAccuracy = Integer.MAX_VALUE;
        }
        if (accelValues != null) {
            double norm = Math.pow(accelValues[0] * accelValues[0] + accelValues[1] * accelValues[1] + accelValues[2] * accelValues[2], 0.5);
            // 对归一化的重力方向做低通滤波
            tiltX = tiltX * 0.92 + -accelValues[0] / norm * 0.08;
            tiltY = tiltY * 0.92 + accelValues[1] / norm * 0.08;
            tiltZ = tiltZ * 0.92 + accelValues[2] / norm * 0.08;
            // The azimuth lies in (-180, 180] degrees, and tilt is the angle from vertical in 0 to
            // 90 degrees.
            double azimuth = Math.atan2(tiltY, tiltX) / Math.PI * 180.0;
            double tilt = Math.atan2(Math.pow(tiltX * tiltX + tiltY * tiltY, 0.5), Math.abs(tiltZ)) / Math.PI * 180.0;
            // Clamped to 1..358 so that index - 1 and index + 1 stay inside the 360 slots.
            // Example: azimuth -179.6 gives floor -180 + 180 = 0, clamped to 1, marking slots 0 to
            // 2; azimuth 90.4 marks 269 to 271.
            int index = (int) Math.floor(azimuth) + 180;
            if (index > 358) {
                index = 358;
            }
            if (index < 1) {
                index = 1;
            }
            if (calibrationCoverage != null && tilt > 20.0 && calibrationCoverage[index] == 0) {
                calibrationCoverage[index] = 1;
                calibrationCoverage[index + 1] = 1;
                calibrationCoverage[index - 1] = 1;
            }
            // Tilt above 20 degrees marks an untouched slot with 1, and tilt above 45 degrees
            // always marks with 2, overwriting a 1.
            if (calibrationCoverage != null && tilt > 45.0) {
                calibrationCoverage[index] = 2;
                calibrationCoverage[index + 1] = 2;
                calibrationCoverage[index - 1] = 2;
            }
            if (calibrationCoverage != null) {
                // Arrays.asList returns a view backed by the array, so the callback sees later
                // updates to the coverage slots.
                magneticCalibrationCallback.onCalibrationTiltAngleUpdated((float) azimuth, (float) tilt, Arrays.asList(calibrationCoverage), compassAccuracy);
            }
        }
        if (compassAccuracy != lastAccuracy) {
            lastAccuracy = compassAccuracy;
            if (compassAccuracy >= 2) {
                headingFilter.reset();
                magneticCalibrationCallback.onFinishCalibration();
            }
            if (compassAccuracy < 2) {
                calibrationCoverage = new Integer[360];
                for (int i = 0; i < 360; i++) {
                    calibrationCoverage[i] = 0;
                }
                magneticCalibrationCallback.onNeedCalibration(compassAccuracy);
            }
        }
    }

    void processFpScan(List<TrackedBeacon> bleScanResultList) {
        onFpScanUpdated(bleScanResultList);
    }

    /**
     * Returns the node on the current floor nearest by Vincenty distance from the filter position
     * (longitude first), or null when there are no nodes.
     */
    DijkstraAlgorithm.DijkstraNode findNearestDijkstraNode() {
        DijkstraAlgorithm.DijkstraNode nearest = null;
        double x = getCurrentX();
        double y = getCurrentY();
        double minDistance = Double.MAX_VALUE;
        for (DijkstraAlgorithm.DijkstraNode node : dijkstraNodes) {
            double distance = vincentyDistance(x, y, node.getLongitude(), node.getLatitude());
            if (distance < minDistance) {
                minDistance = distance;
                nearest = node;
            }
        }
        return nearest;
    }

    /**
     * Returns the first region with level 10 or more whose label matches exactly. If that region
     * has no pathNodes, the result is null without looking at later regions.
     */
    LocationRegion findRegionByLabel(String label) {
        for (LocationRegion reg : regionList) {
            if (reg.level >= 10 && reg.label.equals(label)) {
                if (reg.pathNodes == null) {
                    return null;
                } else {
                    return reg;
                }
            }
        }
        return null;
    }

    /**
     * Vincenty meters divided by mapScaleFactor, except under flag 2048 where raw meters are
     * returned. Example: 12 m with scale 2 gives 6. Each call also writes an error-level log line.
     */
    public double distanceInMeters(final double startX, final double startY, final double endX, final double endY) {
        double distance = vincentyDistance(startX, startY, endX, endY);
        Log.e(logTag, "当前缩放" + Double.toString(mapScaleFactor) + " gps " + hasFlag(2048) + " distanse  " + distance + "scaldistance" + distance / mapScaleFactor);
        return hasFlag(2048) ? distance : distance / mapScaleFactor;
    }

    public double rawDistance(final double startX, final double startY, final double endX, final double endY) {
        double distance = vincentyDistance(startX, startY, endX, endY);
        return distance;
    }

    int getMagicNodeCount() {
        return apSet.size();
    }

    int getApCount() {
        return apSetStrong.size();
    }

    /**
     * Rebuilds the AP sets from one Wi-Fi scan. Every estimator is reset; each result is matched
     * by BSSID to an existing estimator or to a magic node, which creates a new estimator; results
     * matching neither are ignored. Matches take the level and SSID and are locked. Afterwards
     * every estimator is averaged and sorted into apSet or apSetStrong.
     */
    void updateApList(List<ScanResult> entries) {
        apSet.clear();
        apSetStrong.clear();

        for (SignalEstimator existingEntry : apList) {
            existingEntry.reset();
        }

        for (ScanResult scanResult : entries) {
            boolean isFound = false;
            SignalEstimator existingEntry = null;

            // 在已有的列表中查找该 BSSID
            for (SignalEstimator entry : apList) {
                // Stops searching at the first null entry of apList.
                if (entry == null) {
                    break;
                }
                if (scanResult.BSSID.equals(entry.getMac())) {
                    isFound = true;
                    existingEntry = entry;
                    break;
                }
            }

            if (!isFound) {
                for (BeaconInfo node : magicNodes) {
                    if (scanResult.BSSID.equals(node.macAddress)) {
                        apList.add(new SignalEstimator(node));
                        isFound = true;
                        existingEntry = apList.get(apList.size() - 1);
                        break;
                    }
                }
            }
            if (isFound) {
                existingEntry.addSample(scanResult.level, scanResult.SSID);
                existingEntry.locked = true;
            }
        }

        // apList keeps its estimators across calls, so once one AP has matched, wifiFound starts
        // true and only the check below can clear it.
        if (apList.size() >= 1) {
            wifiFound = true;
        }
        for (SignalEstimator entry : apList) {
            SignalEstimator apEntry = entry;
            apEntry.computeAverage();
            // A single estimator that needs reset or is unlocked, and is not active, clears
            // wifiFound for this scan.
            if ((entry.needsReset || !entry.locked) && !entry.active) {
                wifiFound = false;
            }

            if (entry.locked || entry.needsReset) {
                apSet.add(apEntry);
            }

            if (entry.fullySampled) {
                apSetStrong.add(apEntry);
            }
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * True before any accelerometer reading, and otherwise only while the absolute x acceleration
     * is at most 2 m/s²; for example, 2.5 gives false.
     */
    public boolean isLevelSensor() {
        if (accelValues == null) {
            return true;
        }
        if (Math.abs(accelValues[0]) > SENSOR_LEVEL_THRESHOLD) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores a copy of each reading and passes every accelerometer event to the trace engine. Once
     * fresh accelerometer and magnetometer readings exist, plus a gyroscope reading if the device
     * has a gyroscope, it builds the rotation and inclination matrices and runs heading fusion. It
     * then updates the filter heading parameters and the debug view.
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (paused) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied so that later sensor events cannot overwrite the stored readings.
            accelValues = event.values.clone();
            hasAccelValues = true;

            feedAccelerometer(event.values[0], event.values[1], event.values[2]);
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE  //Gyroscope values
                || event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
            gyroValues = event.values.clone();
            hasGyroValues = true;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) //Compass chip values.
        {
            magneticValues = event.values.clone();
            compassAccuracy = event.accuracy;
            hasMagneticValues = true;
        }

        if (hasAccelValues && hasMagneticValues && (!hasGyroscope || hasGyroValues)) { //Compare and see if we have all the data. If so then use the sensor manager to get true orientation of device.

            if (sensorFrameCount > sensorFrameThreshold) //Slow down processing of sensor data.
            {
                if (!hasGyroscope) {
                    // Without a gyroscope, fusion receives a zero rotation-rate vector.
                    gyroValues = new float[3];
                }
                // getRotationMatrix returns false for unusable input such as free fall; the ready
                // flags then stay set, so the next event tries again.
                if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magneticValues)) //rotationMatrix
                {
                    Log.d("SensorProcess", "----------0000000000----------");
                    SensorManager.getOrientation(rotationMatrix, orientation);   //orientation values [azimuth, pitch, roll]
                    Log.d("SensorProcess", "0000000000000   :" + orientation[0] + " currentTraceAngle  " + currentTraceAngle);

                    if (useTraceAngle && currentTraceAngle != Float.MAX_VALUE) {
                        // Uses the trace angle only when it is enabled and set; otherwise only the
                        // device azimuth from getOrientation is used.
                        headingFilter.fusion.updateSensorsWithBearing(accelValues, magneticValues, gyroValues, orientation[0], currentTraceAngle);
                    } else {
                        headingFilter.fusion.updateSensors(accelValues, magneticValues, gyroValues, orientation[0]);
                    }
                    Log.d("SensorProcess", "7777777777   :" + orientation[0]);

                    headingFilter.fusion.computeFusedRate();
                    Log.d("SensorProcess", "----------11111111111111----------");

                    headingFilter.fusion.updateSmoothedHeading();

                    headingFilter.fusion.cachedValue = (float) Math.toDegrees(SensorManager.getInclination(inclinationMatrix));

                    // Low-pass with weight 0.98 on the old value. Example: offset 60 and new
                    // inclination 65 give 60.1.
                    headingFilter.fusion.offsetAngle = (float) (headingFilter.fusion.offsetAngle * 0.98 + headingFilter.fusion.cachedValue * 0.02);

                    float i3a = inclinationMatrix[3];
                    float r0 = rotationMatrix[0];
                    float i4a = inclinationMatrix[4];
                    float r3 = rotationMatrix[3];
                    float i5a = inclinationMatrix[5];
                    float r6 = rotationMatrix[6];
                    float magX = magneticValues[0];
                    float i3b = inclinationMatrix[3];
                    float r1 = rotationMatrix[1];
                    float i4b = inclinationMatrix[4];
                    float r4 = rotationMatrix[4];
                    float i5b = inclinationMatrix[5];
                    float r7 = rotationMatrix[7];
                    float magY = magneticValues[1];
                    float i3c = inclinationMatrix[3];
                    float r2 = rotationMatrix[2];
                    float i4c = inclinationMatrix[4];
                    float r5 = rotationMatrix[5];
                    float i5c = inclinationMatrix[5];
                    float r8 = rotationMatrix[8];
                    float magZ = magneticValues[2];

                    // The fused heading written below feeds both filter parameters A and C, so the
                    // filter follows each new heading.
                    headingFilter.updateHeading(calibrationDone);
                    setFilterParamA((float) headingFilter.fusedHeading);
                    setFilterParamC((float) headingFilter.fusedHeading);
                    String debugInfo = buildDebugString();
                    debugUpdateCount = debugUpdateCount + 1;
                    if (debugTextView != null && debugUpdateCount > 5) {
                        debugUpdateCount = 0;
                        debugTextView.setText(debugInfo);
                    }
                    // Clearing all three flags makes the next fusion wait for a new reading from
                    // each sensor.
                    hasAccelValues = false;
                    hasMagneticValues = false;
                    hasGyroValues = false;
                }
            } else {
                sensorFrameCount = sensorFrameCount + 1;
            }
        }
    }

    /**
     * The cast to T is erased, so the original Throwable, checked or not, propagates unwrapped.
     * Callers write throw sneakyThrow(t) to satisfy the compiler; the method never returns
     * normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Receives Wi-Fi scan-result broadcasts while ScanHandler is scanning. Each result updates the
     * floor, the previous scans are fed to the filter, and the next scan is requested at once.
     * Example: the first broadcast only buffers S1; the second feeds [S1], empties the buffer,
     * then buffers S2, so each feed holds exactly the previous scan.
     */
    class ScanReceiver extends BroadcastReceiver {
        /**
         * Upper size of paddedBuffer; it is trimmed after each append.
         */
        static final int BUFFER_SIZE = 1;
        int rssiThreshold = -70;
        private int scanCount = 0;
        List<List<ScanResult>> scanBuffer;
        List<List<ScanResult>> paddedBuffer;

        /**
         * Called on registration; it clears both buffers and the count, starts scan requests with
         * no delay, and resets the estimator.
         */
        public void reset() {
            scanCount = 0;
            paddedBuffer = new ArrayList<>();
            scanBuffer = new ArrayList<>();
            scanHandler.startScanning(0);
            positionEngine.reset();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!scanHandler.scanning) {
                return;
            }
            List<ScanResult> scanResults = wifiManager.getScanResults();
            lastWifiResult = updateWifiFloor(scanResults);
            if (scanCount >= 1) {
                feedWifiScans(scanBuffer);
                scanBuffer.remove(0);
            } else if (scanCount >= 1 && scanCount < 1) {
                List<ScanResult> lastScan = paddedBuffer.get(paddedBuffer.size() - 1);
                for (int i = scanCount; i < 1; i++) {
                    paddedBuffer.add(lastScan);
                }
                feedWifiScans(paddedBuffer);
                for (int i = scanCount; i < 1; i++) {
                    paddedBuffer.remove(scanCount);
                }
            }
            scanBuffer.add(scanResults);
            paddedBuffer.add(scanResults);
            if (paddedBuffer.size() > BUFFER_SIZE) {
                paddedBuffer.remove(0);
            }
            scanCount++;
            // A result has arrived, so the next scan is rescheduled with no delay, replacing the
            // 3000 ms fallback that handleMessage set.
            scanHandler.waitingForResult = false;
            if (scanHandler.scanning) {
                scanHandler.scheduleScan(0L);
            }
        }
    }

    /**
     * Drives Wi-Fi scan requests with a single kind of message (what 0) on the Looper of the
     * creating thread. It holds the manager weakly so pending messages do not keep the manager
     * alive.
     */
    static class ScanHandler extends Handler {
        boolean scanning = true;
        int interval = 500;
        long lastScanTime = 0L;
        boolean waitingForResult = false;
        WeakReference<SAILSLocationManager> managerRef;

        ScanHandler(SAILSLocationManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        public void startScanning(int delayMs) {
            scanning = true;
            scheduleScan((long) delayMs);
        }

        public void stopScanning() {
            scanning = false;
            removeMessages(0);
        }

        /**
         * Requests a scan, then schedules another request in 3000 ms as a fallback in case no
         * result broadcast comes. If the manager has been collected, it retries every 100 ms while
         * scanning is on.
         */
        @Override
        public void handleMessage(Message message) {
            if (!scanning) {
                return;
            }
            if (managerRef.get() != null) {
                if (managerRef.get().wifiManager != null) {
                    managerRef.get().wifiManager.startScan();
                }
                lastScanTime = System.currentTimeMillis();
                waitingForResult = true;
                scheduleScan(3000L);
            } else {
                scheduleScan(100L);
            }
        }

        /**
         * Removing pending messages first keeps at most one scan request queued.
         */
        public void scheduleScan(long delayMs) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMs);
        }
    }

    /**
     * 按信号强度由大到小排序
     */
    class ApSignalComparator implements Comparator<Object> {
        /**
         * Sorts by totalPower from high to low; ties return 1, as does any other case where the
         * first is not stronger.
         */
        @Override
        public int compare(Object obj1, Object obj2) {
            SignalEstimator apEntry1 = (SignalEstimator) obj1;
            SignalEstimator apEntry2 = (SignalEstimator) obj2;
            if (apEntry1.totalPower > apEntry2.totalPower) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * 基于id的排序方式，由大到小排列ID
     */
    class NodeComparator implements Comparator<Object> {
        /**
         * Sorts by bssid from high to low; equal ids return 1.
         */
        @Override
        public int compare(Object obj1, Object obj2) {
            NetworkId node1 = (NetworkId) obj1;
            NetworkId node2 = (NetworkId) obj2;

            if (node1.bssid > node2.bssid) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * 基于id的排序方式，由大到小排列ID
     */
    class MagicNodeComparator implements Comparator<Object> {
        /**
         * Sorts by macValue from high to low; equal values log a duplicate-MAC error and return 0.
         */
        @Override
        public int compare(Object obj1, Object obj2) {
            BeaconInfo node1 = (BeaconInfo) obj1;
            BeaconInfo node2 = (BeaconInfo) obj2;
            if (node1.macValue > node2.macValue) {
                return -1;
            } else if (node1.macValue == node2.macValue) {
                Log.e("MNDB", "Same MAC Address(" + node1.macAddress + ") is found in Magic Node Data Base, Please check!!");
            } else {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Floor-change states reported by detectFloorSwitch; NO_FLOOR_CHANGE is the initial value.
     */
    public enum SwitchFloorStatus {
        ON_ESCALATOR_UP, ON_ESCALATOR_DOWN, ON_STAIR_UP, ON_STAIR_DOWN, ON_ELEVATOR_UP, ON_ELEVATOR_DOWN, NO_FLOOR_CHANGE
    }
}
