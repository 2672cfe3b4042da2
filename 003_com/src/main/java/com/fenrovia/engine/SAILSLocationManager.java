/*
 * Runs indoor positioning: it loads a building's index and beacon list from XML, picks the current
 * floor from Wi-Fi scans or BLE beacon reports, and feeds scans and phone sensors into the
 * position filter, heading controller and path tracker it owns. The mode bits given to setMode
 * decide in startLocating which inputs start: Wi-Fi scanning through a self-rescheduling Handler
 * and a broadcast receiver, BLE scanning through BLESourceController callbacks, GPS, and either
 * the filter timer or the path tracker. Per-floor lists are cached as aliases of a Floor object,
 * so refreshFromBuilding or selectFloorById must re-point them after a building changes. While
 * replay runs, paused makes onSensorChanged drop live events and recorded ones are fed in instead.
 * Static geodesic helpers (Vincenty, haversine, flat bearing) serve the distance checks.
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
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements SensorEventListener so that startLocating and startSensors can register the instance
 * itself; onSensorChanged is then the single entry point for accelerometer, gyroscope and
 * magnetometer events.
 */
class SAILSLocationManager implements SensorEventListener {
    private static final String TAG = SAILSLocationManager.class.getSimpleName();
    int mode;
    /**
     * Minimum gap, 60000 ms, between two pushes of the same nearest beacon in onBeaconsPushed,
     * measured between the beacons' lastSeen times.
     */
    static long pushIntervalMs = 1000 * 60;
    /**
     * When a floor locator finds no floor, true falls back to defaultFloor and false clears
     * currentFloor.
     */
    boolean keepLastFloor = false;
    /**
     * Read in updateFloorFromBle on a floor change: the node after the first node on the new floor
     * becomes the starting position.
     */
    List<SAILS.GeoNode> floorGeoNodes = null;
    /**
     * While pending, updateMagneticCalibration returns early until 180000 ms have passed since
     * calibrationStartTime, then restarts the calibration state.
     */
    boolean calibrationPending = false;
    long calibrationStartTime = 0;
    /**
     * 360 slots indexed by tilt direction plus 180 degrees: 0 not yet covered, 1 tilted more than
     * 20 degrees, 2 more than 45; created fresh each time a calibration starts.
     */
    private Integer[] tiltHistogram;
    SAILS.BLEScanFailCallback bleScanFailCallback = null;
    public GPSLocation gpsLocation = null;
    public boolean gpsEnabled = false;
    /**
     * Set only when the BLE locator moves from one known floor to another; onFingerprintScan skips
     * position updates for 2000 ms after it.
     */
    private long lastFloorChangeTime = 0;
    /**
     * Time of the previous non-empty updateScanScore call; a gap of more than 5 s resets the
     * score.
     */
    private long lastScanTime = 0;
    /**
     * Filled from the "uuids" element of beaconlist.xml and cleared at the start of every
     * loadBeaconList.
     */
    boolean hasUuids = false;
    HashMap<String, Boolean> uuidMap = new HashMap<String, Boolean>();
    SwitchFloorStatus switchfloorstatus = SwitchFloorStatus.NO_FLOOR_CHANGE;
    float currentTraceAngle = Float.MAX_VALUE;  // bearing of the routed path ahead (PurePathRoutingManager, SmartHeading); MAX_VALUE = no path
    double filterNoise, smoothingA, stepSize, floorScale;
    final Context context;
    double biasXRaw, biasYRaw;

    //偵測樓層定位與切換樓層
    private FloorLocator.LocationResult floorResult;
    /**
     * Last outcome of the BLE floor locator (or of the trilateration floor pick); cleared when a
     * building or beacon list loads and when locating stops.
     */
    private FloorLocator2.Estimate beaconResult;
    List<SAILS.GeoNode> geoNodeCandidates = new ArrayList<>();
    LocationEstimator2.SpatialNode locationCallback = null;
    /**
     * Band read in startLocating and stored only when it differed from 2 and was switched;
     * stopLocating writes it back only when bandChanged is set.
     */
    private int savedBand;
    private boolean bandChanged;
    Floor defaultFloor = null;
    boolean floorFixed = false;
    boolean scanComplete = false;             //AP單次scan完成，用來檢查AP SHAPE 是否scan完成
    WifiPositioner positionEstimator;   // trilateration estimator (the 006 PositionEstimator belongs to PositioningEngine)
    ZoneResolver zoneResolver;

    /**
     * Placeholder building until loadBuildingIndex succeeds; the field initializers below read its
     * mainFloor, so they alias that placeholder floor's collections until refreshFromBuilding
     * re-points them.
     */
    BuildingData buildingData = new BuildingData("0", "Initialize");    //目前選定建築物資料
    Floor currentFloorData = buildingData.mainFloor;    //目前選定樓層資料
    /**
     * These are the floor's own collections, not copies: addGeoNode, addBeacon and addMagicNode
     * change the Floor object directly.
     */
    TreeSet<MagicNode> magicNodeSet = currentFloorData.magicNodes;         //Magic Nodes
    List<MagicNode> magicNodeList = currentFloorData.magicNodeList;
    List<GeoNodeEntry> geoNodeList = currentFloorData.geoNodes;
    List<Beacon> beaconList = currentFloorData.beacons;
    List<LocationRegion> regionList = currentFloorData.regions;
    /**
     * Every access point met so far, grown by updateApList from matching magic nodes; kept across
     * floors and never cleared here.
     */
    List<AccessPoint2> apList = new ArrayList<>();
    TreeSet<AccessPoint2> activeApSet = currentFloorData.activeAps;
    TreeSet<AccessPoint2> fingerprintApSet = currentFloorData.fingerprintAps;
    List<FloorData.FloorCell> gpsPointList = currentFloorData.gpsPoints;
    Floor currentFloor = null;
    double floorScaleFactor = currentFloorData.mapScale;      //尺規
    SAILS.SignalStatus signalStatus = SAILS.SignalStatus.STRONG_BEACON_SIGNAL;
    SAILS.SignalStatusChangeCallback signalStatusCallback = null;
    public float bearingOffset = currentFloorData.bearingOffset;
    int regionLevel = 19;
    double biasX = 0.0;
    double biasY = 0.0;
    float bearingBias = 0.0F;
    /**
     * False while loadBuildingIndex runs and true only after it has fully succeeded.
     */
    boolean loaded = false;
    /**
     * Each component is built with this manager and reads its state back through these fields, so
     * the fields they read must be initialised before these lines.
     */
    AutopilotController pathTracker = new AutopilotController(this);
    LocationDeterminer wifiLocator = new LocationDeterminer(this);
    LocationFilter positionFilter = new LocationFilter(this);
    HeadingController orientationFilter = new HeadingController(this);
    WifiPositioner triLaterator = new WifiPositioner(this);
    BLESourceController bleSource;
    //位置計算結果
    LocationDeterminer.LocationResult positionResult = null;
    /**
     * Not read in this class; findNearestPoint uses a local of the same name.
     */
    private FloorData.FloorCell nearestPoint = null;   //最近的GPS控制點
    private List<SAILS.GeoNode> savedGeoNodes = null;
    private boolean firstRun = true;
    //感測器
    private SensorManager sensorManager;
    /**
     * Only set by startLocating for the Wi-Fi modes; stays null otherwise, and the scan handler
     * then skips startScan.
     */
    private WifiManager wifiManager;
    /**
     * 3x3 outputs of SensorManager.getRotationMatrix, reused on every fused sensor update to avoid
     * allocation.
     */
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    /**
     * Latest raw readings; the has flags are cleared after each fused update, so the next fusion
     * waits for a fresh accelerometer and magnetometer reading (and a gyroscope one when the
     * device has one).
     */
    private float[] gravity, gyroValues, magneticValues;
    private boolean hasAccel, hasMag, hasGyro;
    boolean floorScaleReady = false;
    /**
     * Both start at MAX_VALUE so the first real accuracy reading counts as a change in
     * updateMagneticCalibration.
     */
    private int compassAccuracy = Integer.MAX_VALUE, lastAccuracy = Integer.MAX_VALUE;
    private float[] orientation = new float[3];
    /**
     * Set from the device sensor list; onSensorChanged waits for a gyroscope reading only when
     * hasGyroSensor is true.
     */
    boolean hasGyroSensor = false, hasCompassSensor = false;
    /**
     * True: a floor change adopts that floor's mapScale. False: scans are used only when the
     * located floor is the one already selected in currentFloorData.
     */
    boolean useFloorScale = true;
    File buildingDir = null;
    File floorDir = null;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs once per start/stop pair.
     */
    private boolean wifiReceiverRegistered = false;
    public int updateMode;
    /**
     * Makes startLocating and stopLocating idempotent.
     */
    boolean running = false;
    /**
     * Handed to FloorLocator2.locate with every BLE fingerprint scan.
     */
    ArrayList<LocationRegion> fingerprintRegions = new ArrayList<>();
    ArrayList<LocationRegion> pushRegions = new ArrayList<>();
    ArrayList<LocationRegion> enteredRegions = new ArrayList<>();
    ArrayList<LocationRegion> exitedRegions = new ArrayList<>();
    ArrayList<LocationRegion> activeRegions = new ArrayList<>();
    SAILS.OnBTLEPushEventListener pushListener = null;
    SAILS.OnFloorChangeListener floorChangeListener = null;
    /**
     * isSampleComplete compares for exact equality, so a count that passes the limit never reports
     * complete.
     */
    int sampleLimit = 0;
    int sampleCount = 0;
    boolean nearBeacon;
    boolean sensorsActive = false;
    SAILS.OnBLEPositionInitializeCallback initCallback = null;
    /**
     * Initialization handshake: startBleScan arms a timeout while initializing, the first non-NaN
     * filtered position reports onFixed and sets initialized, otherwise the timeout reports
     * onTimeOut.
     */
    boolean initializing = false;
    boolean initialized = false;
    long initStartTime = 0;
    //timer for connection timeout
    Handler timeoutHandler = new Handler();
    /**
     * Runs only if no fix arrived in time; reports the timeout and stops locating unless mode bit
     * 256 or 2048 is set, in which case locating keeps running without a fix.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!initialized) {
                if (initCallback != null) {
                    initCallback.onTimeOut();
                }
                // Drops any other queued copy of this runnable so the timeout cannot fire twice.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                if (!hasMode(256) && !hasMode(2048)) {
                    stopLocating();
                }
            }
        }
    };
    /**
     * Routes the three BLE report kinds: fingerprint scans to onFingerprintScan, push scans to
     * onBeaconsPushed, grouped scans to onTriLaterationUpdate; startBleScan installs it and
     * stopBleScan removes it.
     */
    BLESourceController.OnSourceUpdateCallback sourceUpdateCallback = new BLESourceController.OnSourceUpdateCallback() {

        @Override
        public void OnUpdateBegin() {
        }

        @Override
        public void OnFPScanUpdated(List<TrackedBeacon> scanResults) {
            onFingerprintScan(scanResults);

        }

        @Override
        public void OnPUSHScanUpdated(List<Beacon> scanResults) {
            onBeaconsPushed(scanResults);
        }

        @Override
        public void OnTRIScanUpdated(List<List<TrackedBeacon>> scanResultsList) {
            onTriLaterationUpdate(scanResultsList);
        }

    };
    /**
     * Beacon of the last push sent; its lastSeen time is the base for the repeat interval, and
     * null means the next qualifying beacon is pushed at once.
     */
    Beacon pushedBeacon = null;
    HashMap<Long, TrackedBeacon> scanResultMap = new HashMap<>();
    boolean scanDelayActive = false;
    long scanDelayStart = 0;
    /**
     * Filtered RSSI, truncated to int, of the previous scan keyed by btleId; null means the next
     * scan only seeds it.
     */
    HashMap<Long, Integer> lastRssiMap = null;
    /**
     * -1 means no score yet; otherwise a smoothed measure of how much beacon RSSI changes between
     * consecutive scans.
     */
    int scanScore = -1;
    SAILS.NeedMagneticCalibrationCallback magneticCalibrationCallback = null;
    /**
     * True from the moment compass accuracy drops below MEDIUM until it returns to MEDIUM or
     * better.
     */
    boolean calibrating = false;
    /**
     * Low-passed, normalised gravity components used to map which directions the phone has been
     * tilted through during calibration.
     */
    double tiltX = 0, tiltY = 0, tiltZ = 0;
    /**
     * Built here with this manager; the handler keeps only a weak reference to it.
     */
    private WifiScanHandler wifiScanHandler = new WifiScanHandler(this);
    private WifiScanReceiver wifiScanReceiver = new WifiScanReceiver();
    List<SAILS.PendingEvent> pendingEvents = null;
    /**
     * When set, its text is replaced with buildDebugInfo on every sixth fused sensor update.
     */
    TextView debugView = null;
    private int debugCounter = 0;
    /**
     * Fused updates are skipped until warmupCount exceeds warmupLimit; with both at 0 the first
     * complete sensor set only raises the count to 1 and fusion starts with the next one.
     */
    int warmupCount = 0;
    int warmupLimit = 0;
    /**
     * Set by replay; onSensorChanged drops live events while it is true.
     */
    boolean paused = false;
    SAILS.OnLocationChangeEventListener locationChangeListener = null;
    // floor-locator tuning by region (FloorLocator2): "plaza" (threshold) and "freedom" (label) regions, filled by SAILS.loadMapFolder
    List<LocationRegion> thresholdRegions = new ArrayList<>();
    List<LocationRegion> labelRegions = new ArrayList<>();
    boolean deadnocking = false;         // inside a label ("freedom") region: dead reckoning (FloorLocator2, BTLEFloorDetermine)
    boolean forceDeanocking = false;
    Settings settings = new Settings();
    double valueO = Double.NaN, valueP = Double.NaN;   // last trilateration fix (longitude, latitude)
    BuildingDataBase currentBDB = null;  // map / routing model of the loaded building (SAILS.loadRouteGraph)

    // the 001 engine parts (FinalLocationDeterminer, TrilaterationSolver): what they read here that this manager
    // keeps under no other name (its fixes, filters and floor state they take under this manager's names)
    MapDatabase currentMap = null;                  // 001 floor database being located on (Wi-Fi APs, walls)
    List<SAILS.Segment> wallSegments = null;        // walls of that floor a step may not cross
    LocationDeterminer.Estimate lastEstimate = null;   // last Wi-Fi / BLE fingerprint estimate of the 001 engine

    // the 007 engine parts (SmartHeading, StepSignalProcessing, TrilaterationEngine, FinalLocationDetermine,
    // BTLEFloorDetermine) and what they read here under their SAILS names; the accessors name the same values
    // this manager keeps under its own names (hasMode, getPositionX/Y, getFilterNoise ...); this manager drives none of them
    SmartHeading mHeading = null;
    StepSignalProcessing mSSP = null;
    TrilaterationEngine mTLE = null;
    FinalLocationDetermine mFLD = null;
    MapDataBase locatingMDB = null;          // 007 map model of the floor being located on
    MapDataBase gpsMapDatabase = null;       // 007 map model of the GPS (outdoor) floor layer
    List<SAILS.BoundaryLine> boundaryLineList = null;   // walls a step may not cross
    List<SAILS.GeoNode> pathRoutingNodeList = null;     // routed path (SAILS.setPathRoutingNodeList)

    /**
     * Alias of hasMode for callers that use this name.
     */
    boolean checkMode(int check_mode) {
        return hasMode(check_mode);
    }

    /**
     * X is longitude: both return the position filter's last longitude.
     */
    double getLongitude() {
        return getPositionX();
    }

    /**
     * Y is latitude: the position filter's last latitude.
     */
    double getLatitude() {
        return getPositionY();
    }

    double getMapScale() {
        return getFloorScaleFactor();
    }

    /**
     * Result is in map units, except in mode 2048 where it stays in metres (see getDistance).
     */
    double getMapDistanceByLngLat(double lon1, double lat1, double lon2, double lat2) {
        return getDistance(lon1, lat1, lon2, lat2);
    }

    /**
     * Returns positionFilter.sigmaX, which onSensorChanged overwrites with the heading
     * controller's target heading on every fused update.
     */
    float getDirection() {
        return getFilterNoise();
    }

    /**
     * Returns sigmaZ, which onSensorChanged sets to the same target heading as sigmaX.
     */
    float getDirectionRef() {
        return getSmoothing();
    }

    /**
     * Returns sigmaY, which in this class only setStepSize writes.
     */
    float getTraceDirection() {
        return getStepSize();
    }

    /**
     * Runs updateNearestPoint, which sets the heading declination from the nearest route or Wi-Fi
     * point.
     */
    void setTraceMagCalValue() {
        updateNearestPoint();
    }

    // replay of a recorded session (LocationSignalPlayer): while paused the engine ignores the live sensors and
    // BLE reports and takes the recorded steps, headings, BLE scans and GPS fixes instead
    LocationSignalPlayer.SensorEventListener replayListener = new LocationSignalPlayer.SensorEventListener() {
        // Recorded events stand in for live ones: a step clears the path tracker's pending state,
        // a heading overrides the filter's, BLE scans take the live fingerprint path, and GPS
        // fixes go on only when a GPSLocation exists.
        @Override
        public void onStep() {
            pathTracker.clearPending();
        }

        @Override
        public void onHeading(double direction) {
            orientationFilter.setHeading(direction);
        }

        @Override
        public void onBLEScan(List<TrackedBeacon> flist) {
            onFingerprintScan(flist);
        }

        @Override
        public void onGPS(android.location.Location location) {
            if (gpsLocation != null)
                gpsLocation.onLocationChanged(location);
        }
    };

    /** Plays a recorded session into the engine (the live inputs stay paused until the player ends). */
    void replay(List<SensorElement> elements) {
        // Set before loading so that no live sensor event mixes with the first recorded ones.
        paused = true;
        final LocationSignalPlayer player = new LocationSignalPlayer();
        player.loadElements(elements).setSensorListener(replayListener).setProgressListener(new LocationSignalPlayerListener() {
            @Override
            public void onProgressChanged(float progress, float elapsedTime, float remaining) {
                paused = player.playing;   // the live inputs again once the recording has played
            }
        });
        player.startIfLoaded();
    }

    // step tuning that FloorLocator2 sets by region and AutopilotController reads
    static class Settings {
        double regionThreshold = 55.0;   // angle (deg) within which a step follows the path; 0.5 in a "plaza" region
        double labelValue = 1.0;         // step length gain; a "freedom" region's label sets it
    }

    /**
     * Nothing in this class changes the status from NO_FLOOR_CHANGE; it is only returned.
     */
    public SwitchFloorStatus getSwitchFloorStatus() {
        return switchfloorstatus;
    }
    /**
     * True only when every bit of check_mode is set: mode 0b1010 with check 2 gives true, with
     * check 3 gives 0b0010, which is not 3, so false.
     */
    public boolean hasMode(int check_mode) {
        if ((this.mode & check_mode)==check_mode)
            return true;
        return false;
    }
    /**
     * The static LocationEstimator2.locationManager is overwritten here, so those classes see the
     * most recently built manager; FloorLocator2 gets the Activity only when the context is one.
     */
    SAILSLocationManager(Context context) {
        this.context = context;
        LocationEstimator2.locationManager = this;
        bleSource = new BLESourceController(this);
        if (this.context instanceof Activity) {
            FloorLocator2.activity = (Activity) context;
        }

    }
    /**
     * Replaces all bits at once; startLocating reads them only when it starts, while getDistance,
     * updateNearestPoint and the timeout read them at each call.
     */
    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Re-points every cached floor alias, the map scale, bearing offset and directories to the
     * building's mainFloor and restarts the heading filter; currentFloor and apList are left
     * untouched.
     */
    void refreshFromBuilding() {
        currentFloorData = buildingData.mainFloor;
        magicNodeSet = currentFloorData.magicNodes;
        magicNodeList = currentFloorData.magicNodeList;
        geoNodeList = currentFloorData.geoNodes;
        beaconList = currentFloorData.beacons;
        regionList = currentFloorData.regions;
        activeApSet = currentFloorData.activeAps;
        fingerprintApSet = currentFloorData.fingerprintAps;
        gpsPointList = currentFloorData.gpsPoints;
        floorScaleFactor = currentFloorData.mapScale;
        this.bearingOffset = currentFloorData.bearingOffset;
        this.floorDir = currentFloorData.floorDir;
        this.buildingDir = currentFloorData.buildingDir;
        orientationFilter.reset();
    }
    /**
     * True once the heading controller has left its initial phase, which buildDebugInfo labels as
     * complementary.
     */
    public boolean isUsingGyro() {
        return !orientationFilter.initialPhase;
    }
    /**
     * Parses index.xml into a fresh BuildingData and swaps it in only after the whole file is
     * read; on any false return the previous building stays. The floor results are cleared even if
     * loading fails, and parser or I/O errors are rethrown unchecked through sneakyThrow.
     */
    boolean loadBuildingIndex(File index) {
        try {
            loaded = false;
            BuildingData buildingData = new BuildingData("0", "Initialize");   // the engine keeps its building until this one has loaded
            buildingData.directory = index;
            floorResult = null;
            beaconResult = null;
            // A path that is not a readable directory gives false without touching buildingData.
            if (index.isDirectory() && index.canRead()) {
                File targetFile = new java.io.File(index, "index.xml");
                if (!targetFile.exists())
                    return false;
                FileInputStream fileinputstream = new FileInputStream(targetFile);
                InputStreamReader inputreader = new InputStreamReader(fileinputstream);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputreader);
                parser.nextTag();
                // The root element must be sailsbuilding in the empty namespace, otherwise the
                // parser throws.
                parser.require(XmlPullParser.START_TAG, "", "sailsbuilding");
                // Child elements are either handled or consumed by skipElement, so the first
                // END_TAG reached here is the root's closing tag and ends the loop.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals("building")) {
                        String buildingId = "0";
                        String buildingName = null;
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equals("id")) {
                                buildingId = parser.getAttributeValue(i);
                            } else if (parser.getAttributeName(i).equals("name")) {
                                buildingName = parser.getAttributeValue(i);
                            }
                        }
                        // buildingId defaults to "0", so an index whose building element lacks an
                        // id, has id "0" or lacks a name is rejected.
                        if (buildingId.equals("0") || buildingName == null) //讀不到name or id 則回傳
                            return false;
                        buildingData.buildingId = buildingId;
                        buildingData.buildingName = buildingName;
                    } else if (name.equals("read")) {
                        if (buildingData == null)
                            throw new IOException();
                        String type = null;
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equals("filepath")) {
                                parser.getAttributeValue(i);
                            } else if (parser.getAttributeName(i).equals("type")) {
                                type = parser.getAttributeValue(i);
                            }
                        }
                        // Only a read of type "floorlist" loads floors, from the same index
                        // directory; reads of other types are accepted and ignored.
                        if ("floorlist".equals(type) && !buildingData.loadFloors(index))
                            return false;
                        // Moves to the closing read tag, so a read element must be empty.
                        parser.nextTag();   //end read
                    } else {
                        skipElement(parser);
                    }
                }
                // Only now does the engine see the new building; the cached floor aliases still
                // point to the old one until refreshFromBuilding.
                this.buildingData = buildingData;
                FloorLocator.lastChoice = null;   // the Wi-Fi floor locator starts afresh in each building
                loaded = true;
                return true;
            }
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * Parses beaconlist.xml into the current building: beaconType 1 goes to nearbyBeacons, 2 to
     * allBeacons, 3 to both, other types to neither; both lists are sorted afterwards and beacons
     * linked to regions. Errors are rethrown unchecked.
     */
    boolean loadBeaconList(File index) {
        try {
            buildingData.directory = index;
            floorResult = null;
            beaconResult = null;
            this.hasUuids = false;
            uuidMap.clear();
            if (index.isDirectory() && index.canRead()) {
                File targetFile = new java.io.File(index, "beaconlist.xml");
                if (!targetFile.exists())
                    return false;
                FileInputStream fileinputstream = new FileInputStream(targetFile);
                InputStreamReader inputreader = new InputStreamReader(fileinputstream);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputreader);
                parser.nextTag();
                // The beacon list's root element must be osm.
                parser.require(XmlPullParser.START_TAG, "", "osm");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if (name.equals("node")) {
                        // Nodes that parseBeacon rejects with null are skipped and the loop goes
                        // on.
                        Beacon beacon = buildingData.parseBeacon(parser);
                        if (beacon == null)
                            continue;
                        if (beacon.beaconType == 1 || beacon.beaconType == 3)
                            buildingData.nearbyBeacons.add(beacon);

                        if (beacon.beaconType == 2 || beacon.beaconType == 3)
                            buildingData.allBeacons.add(beacon);
                    } else if (name.equals("uuids")) {
                        String input = "";
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equals("uuids")) {
                                input = parser.getAttributeValue(i);
                                // Pieces are kept exactly as written, so spaces around commas
                                // become part of the key.
                                String[] result = input.split(",");
                                this.hasUuids = true;
                                if (result.length > 0) {
                                    for (String uuid : result) {
                                        uuidMap.put(uuid, true);
                                    }
                                }
                            }
                        }
                        // Moves to the closing uuids tag, so the element must have no children.
                        parser.nextTag();   //end uuids
                    } else {
                        skipElement(parser);
                    }
                }
                // The binary searches in onBeaconsPushed and addBeacon depend on allBeacons being
                // sorted by BeaconIdComparator, so this sort must follow any change to the list.
                Collections.sort(buildingData.nearbyBeacons, new Beacon.BeaconKeyComparator());
                Collections.sort(buildingData.allBeacons, new Beacon.BeaconIdComparator());
                linkBeaconsToRegions();
                return true;
            }
            return false;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    FloorLocator.LocationResult getFloorResult() {
        return floorResult;
    }
    FloorLocator2.Estimate getBeaconResult() {
        return beaconResult;
    }
    /**
     * For each beacon in allBeacons, tests every region of that beacon's own map database and
     * links the two both ways when the beacon's coordinates lie inside.
     */
    void linkBeaconsToRegions() {
        for (Beacon beacon : buildingData.allBeacons) {
            for (LocationRegion region : beacon.mapDatabase.regions) {
                // double check if the beacon in the region..
                if (region.isInRegion(beacon.lon, beacon.lat)) {
                    region.beacon = beacon;
                    beacon.locationRegions.add(region);
                }
            }
        }
    }
    /**
     * Asks FloorLocator for the floor; on a change it notifies the listener, loads fingerprints
     * synchronously if needed, adopts the floor's scale and restarts locator, position and heading
     * filters unless floorFixed. When no floor is found the fallback applies without notifying the
     * listener.
     */
    private FloorLocator.LocationResult updateFloorFromWifi(List<ScanResult> wifiResults) {
        floorResult = FloorLocator.locate(buildingData, wifiResults);

        if (floorResult.found) {
            // Floors are compared by identity, so only a different Floor object counts as a
            // change.
            if (currentFloor != floorResult.floor) {
                currentFloor = floorResult.floor;
                if (floorChangeListener != null)
                    floorChangeListener.onFloorChanged(currentFloor.folderName);

                if (!currentFloor.isLoaded()) {
                    // A load failure is only printed; the floor then stays unloaded and later
                    // isLoaded checks skip it.
                    try {
                        currentFloor.loadFingerprints((Handler) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (useFloorScale) {
                    floorScaleFactor = currentFloor.mapScale;
                }
                if (!floorFixed) {
                    wifiLocator.reset();
                    positionFilter.reset();
                    orientationFilter.reset();
                }
            }
        } else {
            if (keepLastFloor) {
                currentFloor = defaultFloor;
            } else {
                currentFloor = null;
            }
        }
        return floorResult;
    }
    /**
     * Like updateFloorFromWifi, but for BLE scans and the region-aware FloorLocator2, and it
     * leaves the heading filter alone. Unless floorFixed, it seeds the position from floorGeoNodes
     * instead of resetting when the new floor appears there.
     */
    private FloorLocator2.Estimate updateFloorFromBle(List<TrackedBeacon> beaconResults) {
        beaconResult = FloorLocator2.locate(buildingData, beaconResults, fingerprintRegions);
        if (beaconResult.found) {
            if (currentFloor != beaconResult.floor) {
                // No time is recorded on the very first fix, so onFingerprintScan does not hold
                // that fix back for 2 s.
                if (currentFloor != null)
                    lastFloorChangeTime = System.currentTimeMillis();
                currentFloor = beaconResult.floor;
                if (floorChangeListener != null)
                    floorChangeListener.onFloorChanged(currentFloor.folderName);
                if (!currentFloor.isLoaded()) {
                    try {
                        currentFloor.loadFingerprints((Handler) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (useFloorScale) {
                    floorScaleFactor = currentFloor.mapScale;
                }
                if (!floorFixed) {

                    boolean found = false;
                    if (floorGeoNodes != null) {
                        // For route nodes [A on 1, B on 2, C on 2], switching to floor 2 finds B
                        // first and seeds at C; if B were the last node, B itself is used.
                        for (int m = 0; m < floorGeoNodes.size(); m++) {
                            if (floorGeoNodes.get(m).floornumber == currentFloor.index) {
                                SAILS.GeoNode geonode = floorGeoNodes.get(m);
                                if (m < floorGeoNodes.size() - 1)
                                    geonode = floorGeoNodes.get(m + 1);
                                positionFilter.setPosition(geonode.latitude, geonode.longitude);
                                found = true;
                                // The Wi-Fi locator is asked to reset rather than reset at once,
                                // while the filter keeps the seeded position.
                                wifiLocator.requestReset();
                                break;
                            }
                        }
                    }
                    // No route node on the new floor: locator and position filter start from
                    // scratch.
                    if (!found) {
                        wifiLocator.reset();
                        positionFilter.reset();
                    }

                }
            }
        } else {
            if (keepLastFloor) {
                currentFloor = defaultFloor;
            } else {
                currentFloor = null;
            }
        }
        return beaconResult;
    }
    void setBuildingDir(File index) {
        this.buildingData.directory = index;
    }
    /**
     * Exact equality, so sampleCount must step through sampleLimit to report true.
     */
    boolean isSampleComplete() {
        if (sampleCount == sampleLimit)
            return true;
        else
            return false;
    }
    //用來選定樓層
    boolean selectFloorById(int floorid) {
        // Re-points only these five aliases and currentFloorData; magicNodeList, the AP sets,
        // scale and bearing offset stay as they were. Returns false and changes nothing when no
        // floor has that id.
        for (Floor floorData : buildingData.floors) {
            if (floorData.floorId.equals(floorid)) {
                geoNodeList = floorData.geoNodes;
                beaconList = floorData.beacons;
                magicNodeSet = floorData.magicNodes;
                gpsPointList = floorData.gpsPoints;
                regionList = floorData.regions;
                currentFloorData = floorData;
                return true;
            }
        }
        return false;
    }
    double getObserveRadius() {
        return wifiLocator.getSearchRadius();
    }

    //把node加進GeoNode中，回傳清單中的node
    GeoNodeEntry addGeoNode(GeoNodeEntry new_node) {
        // Needs geoNodeList sorted by GeoNodeEntry's natural order; a miss returns -(insertion
        // point)-1, e.g. -3 inserts at 2, keeping the order. A duplicate returns the listed
        // instance, so callers share one object.
        int index = Collections.binarySearch(geoNodeList, new_node);
        if (index >= 0)
            return geoNodeList.get(index);
        else if (index < 0) {
            geoNodeList.add(-index - 1, new_node);
            return new_node;
        }
        return new_node;
    }
    /**
     * Same sorted insert as addGeoNode, skipping nodes already present.
     */
    void addGeoNodes(List<GeoNodeEntry> NodeList) {
        for (GeoNodeEntry node : NodeList) {
            int index = Collections.binarySearch(geoNodeList, node);
            if (index >= 0) //found same node
                continue;
            else if (index < 0) { //not found
                geoNodeList.add(-index - 1, node);
            }
        }
    }
    //把node加進Beacon List中，回傳清單中的node
    Beacon addBeacon(Beacon node) {
        // Needs beaconList sorted by BeaconIdComparator; a beacon with an existing id returns the
        // stored instance instead of being added.
        int index = Collections.binarySearch(beaconList, node, new Beacon.BeaconIdComparator());
        if (index >= 0)
            return beaconList.get(index);
        else if (index < 0) {
            beaconList.add(-index - 1, node);
            return node;
        }
        return node;
    }
    /**
     * Same sorted insert by id as addBeacon, for a batch.
     */
    void addBeacons(List<Beacon> NodeList) {
        for (Beacon beacon : NodeList) {
            int index = Collections.binarySearch(beaconList, beacon, new Beacon.BeaconIdComparator());
            if (index >= 0) //found same order beacon
                continue;
            else if (index < 0) { //not found
                beaconList.add(-index - 1, beacon);
            }
        }
    }

    /**
     * Runs only when a floor is known, the Wi-Fi receiver is registered and the floor's
     * fingerprints are fully loaded; each scan is cut to 20 access points by the floor's Wi-Fi
     * index before the position filter sees the list.
     */
    private void updateScanHistory(List<List<ScanResult>> scanHistory) {
        if (currentFloor != null && wifiReceiverRegistered && currentFloor.isLoaded() && currentFloor.allFinished()) {
            if (!useFloorScale && currentFloorData != currentFloor)
                return;
            List selected = new ArrayList<>();
            for (List<ScanResult> scans : scanHistory) {
                selected.add(currentFloor.wifiIndex.topN(scans, 20));
            }
            positionFilter.onWifiScan(selected);
        }
    }

    /**
     * Returns null while Wi-Fi scanning is paused, even if a result was stored earlier.
     */
    LocationDeterminer.LocationResult getPositionResult() {
        if (!wifiScanHandler.scanning)
            return null;
        return positionResult;
    }

    void addMagicNode(MagicNode node) {
        magicNodeSet.add(node);
    }

    /**
     * Also stored on currentFloorData, so a later refresh from that floor keeps the new scale.
     */
    void setFloorScaleFactor(double scale) {
        floorScaleFactor = scale;
        currentFloorData.mapScale = scale;
    }

    void setRegionLevel(int level) {
        regionLevel = level;
    }

    void setBiasX(double value) {
        biasX = value;
    }

    void setBiasY(double value) {
        biasY = value;
    }

    void setBearingBias(float value) {
        bearingBias = value;
    }

    double getFloorScaleFactor() {
        return floorScaleFactor;
    }

    int getRegionLevel() {
        return regionLevel;
    }

    double getBiasX() {
        return biasX;
    }

    double getBiasY() {
        return biasY;
    }

    float getBearingBias() {
        return bearingBias;
    }

    /**
     * On each scan-results broadcast it updates the floor from Wi-Fi, feeds the scan history to
     * the position filter and requests the next scan.
     */
    class WifiScanReceiver extends BroadcastReceiver {

        int rssiThreshold = -70;
        private int scanCounter = 0;
        List<List<ScanResult>> scanHistory;
        /**
         * With a history of 1 the padding branch never runs: the first broadcast only stores its
         * scan, and every later one feeds the previous scan to the filter before storing its own,
         * so positioning runs one scan behind.
         */
        final static int historySize = 1;
        List<List<ScanResult>> pendingHistory;

        /**
         * Called when the receiver is registered: counters and histories restart, a scan is
         * requested at once and the Wi-Fi locator forgets its state.
         */
        void resetScanHistory() {
            scanCounter = 0;
            pendingHistory = new ArrayList<List<ScanResult>>();
            scanHistory = new ArrayList<List<ScanResult>>();
            wifiScanHandler.resumeScanning(0);
            wifiLocator.reset();
        }
        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts that arrive after pauseScanning are dropped.
            if (!wifiScanHandler.scanning)
                return;

            // WifiManager returns the latest results the system holds, which may come from scans
            // other apps requested.
            List<ScanResult> results = wifiManager.getScanResults();
            //位置定位
            floorResult = updateFloorFromWifi(results);
            //更新
            if (scanCounter >= historySize) {
                // Feeds the stored history, then drops its oldest scan so the current one can be
                // appended below.
                updateScanHistory(scanHistory);
                scanHistory.remove(0);
            } else if (scanCounter >= 1 && scanCounter < historySize) {
                // Pads the short history up to historySize with its newest scan, feeds it, then
                // removes the padding so only real scans remain.
                List<ScanResult> lastscanhistory = pendingHistory.get(pendingHistory.size() - 1);
                for (int i = scanCounter; i < historySize; i++) {
                    pendingHistory.add(lastscanhistory);
                }
                updateScanHistory(pendingHistory);
                for (int i = scanCounter; i < historySize; i++) {
                    pendingHistory.remove(scanCounter);
                }
            }
            scanHistory.add(results);
            pendingHistory.add(results);
            // Keeps the pending history at most historySize long by dropping the oldest scan.
            if (pendingHistory.size() > historySize)
                pendingHistory.remove(0);
            scanCounter++;

            wifiScanHandler.scanPending = false;

            // Asks for the next scan right away; scheduleScan also removes the 3 s fallback queued
            // by handleMessage.
            if (wifiScanHandler.scanning)
                wifiScanHandler.scheduleScan(0); //not pending, trigger new scan
        }
    }
    //Handler for scheduled scanning
    static class WifiScanHandler extends Handler {
        /**
         * Message 0 means "start a scan"; the weak reference keeps queued messages from holding
         * the manager alive.
         */
        boolean scanning = true;
        int scanIntervalMs = 500;
        long lastScanMs = 0;
        boolean scanPending = false;
        WeakReference<SAILSLocationManager> managerRef;
        /**
         * Sets scanning before scheduling, since handleMessage ignores messages while it is false.
         */
        void resumeScanning(int delayMs) {
            this.scanning = true;
            scheduleScan(delayMs);
        }
        /**
         * Removes queued scan messages; a broadcast from a scan already under way is then dropped
         * by the receiver because scanning is false.
         */
        void pauseScanning() {
            this.scanning = false;
            removeMessages(0);
        }
        WifiScanHandler(SAILSLocationManager context) {
            super();
            managerRef = new WeakReference<SAILSLocationManager>(context);
        }
        @Override
        public void handleMessage(Message message) {
            if (!scanning)
                return;
            if (managerRef.get() != null) {
                //default action is to do a wifi scan
                if (managerRef.get().wifiManager != null) {
                    // wifiManager stays null outside the Wi-Fi modes, and then no scan is
                    // requested, though the fallback below is still scheduled.
                    managerRef.get().wifiManager.startScan();
                }
                // Records when the scan was requested and marks it pending until the receiver
                // clears the flag.
                lastScanMs = System.currentTimeMillis();
                scanPending = true;
                //receipt of scan results is supposed to trigger the next scan
                //but incase the receiver does not get it, we'll schedule one for 3 seconds from now
                scheduleScan(3000);
            } else {
                // The manager has been collected: polls again every 100 ms while scanning stays
                // on.
                scheduleScan(100);
            }

        }
        /**
         * Removing queued message 0 first keeps at most one scheduled scan in the queue.
         */
        void scheduleScan(long delayMs) {
            removeMessages(0); //flush queue
            sendMessageDelayed(obtainMessage(0), delayMs); //trigger scan after delay
        }
    }


    public static enum SwitchFloorStatus {
        ON_ESCALATOR_UP,
        ON_ESCALATOR_DOWN,
        ON_STAIR_UP,
        ON_STAIR_DOWN,
        ON_ELEVATOR_UP,
        ON_ELEVATOR_DOWN,
        NO_FLOOR_CHANGE
    }
    /**
     * Picks the point whose offset becomes the heading declination and sets nearBeacon. In mode
     * 2048 the declination is 0; while the path tracker runs the nearest unused route point wins,
     * otherwise the nearest point of the Wi-Fi locator's last group.
     */
    void updateNearestPoint() {
        if (hasMode(2048)) {
            orientationFilter.declination = 0;
            nearBeacon = true;
        } else {

            // Points 100000 or more distance units away are never chosen; units follow
            // getDistance.
            double distance = 100000;
            LocationEstimator2 nearestPoint = null;
            nearBeacon = false;
            if (pathTracker.isRunning()) {
                if (pathTracker.routeSegments != null) {
                    for (LocationEstimator2 ch : pathTracker.routeSegments) {
                        double dist = getDistance(getFilteredX(), getFilteredY(), ch.latitude, ch.longitude);
                        if (dist < distance) {
                            // Route points already marked used are skipped even when nearer.
                            if (!ch.useFlag) { //not been used
                                distance = dist;
                                nearestPoint = ch;
                            }
                        }
                    }
                    if (nearestPoint != null) {
                        orientationFilter.declination = nearestPoint.offset;
                        nearBeacon = true;
                    }
                    // Index 0 is treated as the route end and the last index as its start.
                    double end_x = pathTracker.routeSegments.get(0).latitude;
                    double end_y = pathTracker.routeSegments.get(0).longitude;
                    double start_x = pathTracker.routeSegments.get(pathTracker.routeSegments.size() - 1).latitude;
                    double start_y = pathTracker.routeSegments.get(pathTracker.routeSegments.size() - 1).longitude;

                    // Routes whose half length rounds to more than 10 get an end check: 30 apart
                    // gives 15 and is checked, 20 apart gives 10 and is not.
                    if (Math.round(getDistance(end_x, end_y, start_x, start_y) / 2) > 10) {
                        // Within 2 units of either end the tracker's portSide is cleared and the
                        // result's accuracy set to 3000.
                        if (getDistance(getFilteredX(), getFilteredY(), end_x, end_y) < 2) {
                            pathTracker.portSide = false;
                            if (positionResult != null) {
                                positionResult.accuracy = 3000;
                            }
                        } else if (getDistance(getFilteredX(), getFilteredY(), start_x, start_y) < 2) {
                            pathTracker.portSide = false;
                            if (positionResult != null) {
                                positionResult.accuracy = 3000;
                            }
                        }
                    }
                }

            } else {
                // Without a running path tracker the Wi-Fi locator's last point group is searched,
                // with no used-flag filter.
                if (wifiLocator.lastGroup != null) {
                    for (LocationEstimator2 ch : wifiLocator.lastGroup) {
                        double dist = getDistance(getFilteredX(), getFilteredY(), ch.latitude, ch.longitude);
                        if (dist < distance) {
                            distance = dist;
                            nearestPoint = ch;
                        }
                    }
                    if (nearestPoint != null) {
                        orientationFilter.declination = nearestPoint.offset;
                        nearBeacon = true;
                    }
                }

            }
        }

    }
    boolean isSensorsActive() {
        return sensorsActive;
    }
    /**
     * Registers the uncalibrated gyroscope here, unlike startLocating, and records which sensors
     * the device has before restarting the heading filter.
     */
    void startSensors() {
        sensorsActive = true;
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
                SensorManager.SENSOR_DELAY_FASTEST);
        List<Sensor> slist = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : slist) {
            if (s.getType() == Sensor.TYPE_GYROSCOPE) {
                hasGyroSensor = true;
            }
            if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                hasCompassSensor = true;
            }
        }
        orientationFilter.reset();
    }
    /**
     * Unregisters this listener from every sensor at once.
     */
    void stopSensors() {
        sensorManager.unregisterListener(this);
        sensorsActive = false;
    }
    /**
     * Starts the inputs chosen by the mode bits in order: sensors, heading and position filters,
     * Wi-Fi, BLE, then GPS; a second call while running does nothing.
     */
    @TargetApi(18)
    void startLocating() {
        if (this.running)
            return;
        this.running = true;
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> slist = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : slist) {
            if (s.getType() == Sensor.TYPE_GYROSCOPE) {
                hasGyroSensor = true;
            }
            if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                hasCompassSensor = true;
            }
        }
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);

        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_FASTEST);
        // Heading controller start values are set before reset; declination starts from the
        // floor's bearing offset.
        orientationFilter.tackCount = 0;
        orientationFilter.windTarget = 1000;
        orientationFilter.declination = this.bearingOffset;
        orientationFilter.reset();

        positionFilter.reset();
        positionFilter.setBlendFactor(0.94);
        // The position filter's own timer runs only when none of bits 32, 128, 2 and 8 is set;
        // with any of them the path tracker drives updates instead.
        if (!hasMode(32) && !hasMode(128) && !hasMode(2) && !hasMode(8)) {
            positionFilter.updateTimer.start(10L);
        } else {
            pathTracker.start(100);
        }
        if (hasMode(2) ||
                hasMode(1) ||
                hasMode(8) ||
                hasMode(4)) {
            this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                // getFrequencyBand and setFrequencyBand are reached by reflection; if they are
                // absent or fail, the error is printed and Wi-Fi scanning still starts with the
                // band untouched.
                int savedBand = (Integer) wifiManager.getClass().getMethod("getFrequencyBand", (Class) null)
                        .invoke(wifiManager, (Class) null);
                //set band automatically
                if (savedBand != 2) {
                    this.bandChanged = true;
                    this.savedBand = savedBand;
                    // The band is set to 2 without persisting it, and the old value is kept so
                    // stopLocating can write it back.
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
        // Any of these five bits starts BLE scanning.
        if (hasMode(256) ||
                hasMode(32) ||
                hasMode(16) ||
                hasMode(128) ||
                hasMode(64)) {
            startBleScan();
        }
        if (hasMode(2048)) {   // GPS fusion: the GPS listener registers with Android's LocationManager
            // One GPSLocation is created on first use and reused across later runs.
            if (gpsLocation == null)
                gpsLocation = new GPSLocation(context);
            gpsLocation.switchToWorkingUpdateFrequency();
            gpsEnabled = true;
        }
    }
    /**
     * Undoes startLocating: tracker, sensors, Wi-Fi, BLE and GPS stop, floor results and the
     * position filter reset, and the saved Wi-Fi band is restored.
     */
    void stopLocating() {
        if (!this.running)
            return;
        this.running = false;
        pathTracker.stop();
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        stopWifiScan();
        stopBleScan();
        if (gpsLocation != null)
            gpsLocation.switchToStandByUpdateFrequency();
        gpsEnabled = false;
        floorResult = null;
        beaconResult = null;
        positionFilter.reset();
        positionFilter.updateTimer.stop();
        try {
            if (this.bandChanged) {
                wifiManager.getClass().getMethod("setFrequencyBand", int.class, boolean.class).invoke(wifiManager, this.savedBand, false);
                this.bandChanged = false;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    float getBearingOffset() {
        return this.bearingOffset;
    }

    /**
     * getPositionX and getFilteredX both return the filter's last longitude; the Y pair returns
     * its last latitude.
     */
    double getPositionX() {
        return positionFilter.prevLon;
    }

    double getPositionY() {
        return positionFilter.prevLat;
    }

    double getFilteredX() {
        return positionFilter.prevLon;
    }

    double getFilteredY() {
        return positionFilter.prevLat;
    }
    /**
     * sigmaX carries the heading here: onSensorChanged writes the target heading into it.
     */
    float getFilterNoise() {
        return positionFilter.sigmaX;
    }
    void setFilterNoise(float v) {
        positionFilter.sigmaX = v;
    }

    float getSmoothing() {
        return positionFilter.sigmaZ;
    }
    void setSmoothing(float v) {
        positionFilter.sigmaZ = v;
    }

    float getStepSize() {
        return positionFilter.sigmaY;
    }
    void setStepSize(float v) {
        positionFilter.sigmaY = v;
    }
    /**
     * Each raw accelerometer sample from onSensorChanged goes to the path tracker.
     */
    void feedTraceSample(float x, float y, float z) {
        pathTracker.accumulate(x, y, z);
    }

    /**
     * Scanning is paused before the receiver is removed, so no new scan is requested in between.
     */
    void stopWifiScan() {
        wifiScanHandler.pauseScanning();
        if (wifiReceiverRegistered) {
            context.unregisterReceiver(wifiScanReceiver);
            wifiReceiverRegistered = false;
        }

    }

    /**
     * Registration resets the history, which also requests the first scan at once.
     */
    void startWifiScan() {
        if (!wifiReceiverRegistered) {
            wifiReceiverRegistered = true;
            context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiScanReceiver.resetScanHistory();
        }
    }

    /**
     * Clearing the callback stops BLE reports from reaching this manager; the init timeout is
     * cancelled only while initializing.
     */
    void stopBleScan() {
        bleSource.stopScan();
        bleSource.setUpdateCallback((BLESourceController.OnSourceUpdateCallback) null);
        if (initializing) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Starts scanning, installs the callback and resets the Wi-Fi locator; for bits 32, 16, 128 or
     * 64 during initialization it reports onStart and re-arms the timeout, removing any earlier
     * one first.
     */
    void startBleScan() {
        bleSource.startScan();
        bleSource.setUpdateCallback(sourceUpdateCallback);
        wifiLocator.reset();
        if (hasMode(32) || hasMode(16)
                || hasMode(128) || hasMode(64)) {
            if (initializing) {
                initialized = false;
                if (initCallback != null) {
                    initCallback.onStart();
                }
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, initStartTime + 5000);
            }
        }
    }
    /**
     * Finds the strongest recently seen registered beacon and pushes it through the listener when
     * it is strong enough and has a region, link or name; the same beacon is pushed again only
     * after pushIntervalMs. Between -75 and -68 dBm nothing changes, which keeps a push from
     * flickering.
     */
    void onBeaconsPushed(List<Beacon> scanResults) {
        List<Beacon> availableBeacons = new ArrayList<Beacon>();
        for (Beacon result : scanResults) {
            // Beacons not seen for more than 7 s are ignored; if it is the last pushed one, the
            // push is forgotten so it can be pushed again on return.
            if (System.currentTimeMillis() - result.lastSeen > 7 * 1000) {
                if (pushedBeacon != null && result.btleId == pushedBeacon.btleId) {
                    pushedBeacon = null;
                }
                continue;
            }
            int index = Collections.binarySearch(buildingData.allBeacons, result, new Beacon.BeaconIdComparator());
            if (index >= 0) {
                // Kept in RssiComparator order with the nearest first; a beacon that compares
                // equal to one already kept is not added.
                index = Collections.binarySearch(availableBeacons, result, new Beacon.RssiComparator());
                if (index < 0)//not found
                    availableBeacons.add(-index - 1, result);
            }
        }
        if (availableBeacons.isEmpty())
            return;
        Beacon nearestBeacon = availableBeacons.get(0);
        if (nearestBeacon.rssi >= -68) {
            int index = Collections.binarySearch(buildingData.allBeacons, nearestBeacon, new Beacon.BeaconIdComparator());
            if (index >= 0) {
                Beacon mybeacon = buildingData.allBeacons.get(index);
                if (mybeacon.locationRegions.size() > 0 || mybeacon.store_link != null || mybeacon.push_link != null || mybeacon.push_name != null) {
                    if (pushedBeacon != null && nearestBeacon.btleId == pushedBeacon.btleId) {
                        if (nearestBeacon.btleId == pushedBeacon.btleId) {
                            // Repeat rule: pushed at lastSeen 10000 ms, the same beacon seen at
                            // 65000 gives 55000, no push; at 70001 the gap exceeds 60000 and it is
                            // pushed again.
                            if (nearestBeacon.lastSeen - pushedBeacon.lastSeen > pushIntervalMs) {
                                pushedBeacon = nearestBeacon;
                                if (pushListener != null)
                                    pushListener.OnPush(mybeacon);
                            }
                        }
                    } else {
                        pushedBeacon = nearestBeacon;
                        if (pushListener != null)
                            pushListener.OnPush(mybeacon);
                    }
                }
            } else {
                pushedBeacon = null;
            }
        }
        // Nearest beacon weaker than -75 dBm: the push is cleared and the listener told that
        // nothing is near.
        if (nearestBeacon.rssi < -75) {
            pushedBeacon = null;
            if (pushListener != null)
                pushListener.OnNothingPush();
        }
    }


    /**
     * Turns the trilateration group's floor into a floor estimate, reports a first fix, then
     * updates the position; currentFloor is not changed here.
     */
    public void onTriLaterationUpdate(List<List<TrackedBeacon>> scanResultsList) {
        Floor floorData = triLaterator.pickGroup(scanResultsList);

        int index = 0;
        // Finds the floor's index by identity; a floor not in the building, including null, leaves
        // index equal to the size.
        for (Floor floorData_again : buildingData.floors) {
            if (floorData_again == floorData)
                break;
            index++;
        }
        if (index == buildingData.floors.size()) {
            beaconResult = new FloorLocator2.Estimate(0, null, 0, false);
        } else {
            beaconResult = new FloorLocator2.Estimate(index, floorData, 10, true);
        }
        // The fix check reads the position from before this update, so a fix from this scan is
        // reported on the next one.
        if (!Double.isNaN(getFilteredX()) && !Double.isNaN(getFilteredY())) {
            if (!initialized && initializing) {
                if (initCallback != null)
                    initCallback.onFixed();
                timeoutHandler.removeCallbacks(timeoutRunnable);
                initialized = true;
            }
        }
        triLaterator.updatePosition(scanResultsList);
    }

    public int getScanScore() {
        return scanScore;
    }

    private List<TrackedBeacon> filterScanResults(List<TrackedBeacon> scanResults) {

        for (TrackedBeacon bs : scanResults) {
            scanResultMap.put(bs.beacon.btleId, bs.copy());
        }

        if (scanScore < 1000 && scanScore != -1) {
            //如果分數不夠要延遲發送
            if (scanScore < 1000 && !scanDelayActive) {
                //現在開始延遲發送
                scanDelayActive = true;
                scanDelayStart = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - scanDelayStart < 3000) {
                Log.e("ScanScore", "delay send scanresult");
                return new ArrayList<>();
            } else {
                List<TrackedBeacon> tempresults = new ArrayList<>();
                Iterator<Map.Entry<Long, TrackedBeacon>> it = scanResultMap.entrySet().iterator();
                while (it.hasNext()) {
                    TrackedBeacon beaconSample = it.next().getValue();
                    if (System.currentTimeMillis() - beaconSample.getTimestamp() > 10 * 1000) {
                        it.remove(); // avoids a ConcurrentModificationException
                    } else {
                        tempresults.add(beaconSample);
                    }
                }
                Collections.sort(tempresults, new TrackedBeacon.FilteredValueComparator());
                return tempresults;
            }
        }
        scanDelayActive = false;
        scanDelayStart = 0;
        return scanResults;
    }

    /**
     * An empty or null scan clears the map, so the next scan only seeds it again.
     */
    private void storeRssiMap(List<TrackedBeacon> scanResults) {
        if (scanResults == null || scanResults.size() == 0) {
            lastRssiMap = null;
            return;
        }

        lastRssiMap = new HashMap<>();
        for (TrackedBeacon ch : scanResults) {
            // The cast truncates toward zero: -71.6 becomes -71.
            lastRssiMap.put(ch.beacon.btleId, (int) ch.getFilteredValue());
        }
    }

    /**
     * Scores how much beacon RSSI changes between consecutive scans; a first scan, or one more
     * than 5 s after the last, only stores the readings and sets the score to -1.
     */
    void updateScanScore(List<TrackedBeacon> scanResults) {
        if (scanResults.size() == 0) {
            //no scan results
            return;
        }

        // The previous time is kept before overwriting so the 5 s gap check can use it.
        long tempScanTime = lastScanTime;
        lastScanTime = System.currentTimeMillis();

        if (lastRssiMap == null || System.currentTimeMillis() - tempScanTime > 5 * 1000) {
            scanScore = -1;
            storeRssiMap(scanResults);
            return;
        }

        int totalDiff = 0;
        // Starts at 1 so the division below cannot be by zero.
        int commonBeacon = 1;
        for (TrackedBeacon ch : scanResults) {
            // Once 10 common beacons are counted, the loop stops at the first beacon weaker than
            // -90.
            if (commonBeacon > 10 && ch.getFilteredValue() < (double) -90)
                break;
            Integer lastRssi = lastRssiMap.get(ch.beacon.btleId);
            if (lastRssi != null) {
                if (lastRssi != (int) ch.getFilteredValue())
                    totalDiff += 10;
                commonBeacon += 1;
            }
        }
        // Integer average with smoothing: 4 common beacons with 3 changed give 30 / 5 = 6, times
        // 30 = 180; with a previous score of 300 the new one is (2700 + 180) / 10 = 288.
        totalDiff = totalDiff / commonBeacon;

        if (scanScore == -1)
            scanScore = totalDiff * 30;
        else
            scanScore = (scanScore * 9 + totalDiff * 30) / 10;
        // The new readings become the reference for the next scan.
        storeRssiMap(scanResults);
    }
    /**
     * Live BLE fingerprint path: scores the scan, updates the floor, then feeds the position
     * filter only when the floor is settled and loaded, and when the selected floor matches if
     * floor scale is off.
     */
    public void onFingerprintScan(List<TrackedBeacon> scanResults) {
        updateScanScore(scanResults);
        beaconResult = updateFloorFromBle(scanResults);

        // Holds position updates for 2 s after a floor change so scans from the old floor do not
        // pull the new position.
        if (System.currentTimeMillis() - lastFloorChangeTime < 2000) {
            return;
        }

        if (currentFloor == null || !currentFloor.isLoaded() || !currentFloor.allFinished())
            return;
        if (!useFloorScale) {
            if (currentFloorData != currentFloor)
                return;
        }

        if (!Double.isNaN(getFilteredX()) && !Double.isNaN(getFilteredY())) {
            if (!initialized && initializing) {
                if (initCallback != null)
                    initCallback.onFixed();
                timeoutHandler.removeCallbacks(timeoutRunnable);
                initialized = true;
            }
        }
        // Cut to 40 beacons by the floor's beacon index before the position filter sees them.
        List<TrackedBeacon> faraways = currentFloor.beaconIndex.filterTop(scanResults, 40);
        positionFilter.onBeaconScan(faraways);
    }
    /**
     * One-shot fix from a BLE scan without the position filter; returns null when no loaded floor
     * is known or the locator gives a NaN or zero coordinate.
     */
    LocationData getLocationData(List<TrackedBeacon> scanResults) {

        beaconResult = updateFloorFromBle(scanResults);

        if (currentFloor == null || !currentFloor.isLoaded() || !currentFloor.allFinished()) {
            return null;
        }

        List<TrackedBeacon> faraways = currentFloor.beaconIndex.filterTop(scanResults, 40);

        ArrayList<Beacon> newBeacons = new ArrayList<>();
        ArrayList<Double> rssiList = new ArrayList<>();
        for (TrackedBeacon sample : faraways) {
            // Insertion by binary search keeps rssiList in descending order and newBeacons at the
            // same indices; an equal value is inserted at the found position.
            int index = Collections.binarySearch(rssiList, sample.getFilteredValue(), new LocationEstimator2.DescendingDoubleComparator());
            if (index < 0)
                index = -index - 1;
            rssiList.add(index, sample.getFilteredValue());
            newBeacons.add(index, sample.beacon);
        }

        LocationDeterminer.LocationResult result = wifiLocator.locateBeacons(newBeacons, rssiList);
        if (Double.isNaN(result.longitude) || Double.isNaN(result.latitude) || result.longitude == 0 || result.latitude == 0) {
            return null;
        }

        LocationData locationData = new LocationData();
        locationData.floorName = currentFloor.folderName;
        locationData.floorNumber = currentFloor.index;
        locationData.longitude = result.latitude;
        locationData.latitude = result.longitude;
        locationData.timestamp = System.currentTimeMillis();

        return locationData;
    }

    void stopTrace() {
        pathTracker.stop();
    }

    void startTrace() {
        pathTracker.start(100);
    }

    boolean isTraceReady() {
        return pathTracker.isRunning();
    }

    /**
     * Drives the magnetometer calibration callback from compass accuracy changes and, while
     * calibrating, reports tilt direction and coverage from gravity; does nothing without a
     * callback.
     */
    void updateMagneticCalibration() {
        if (magneticCalibrationCallback == null) return;
        if (calibrationPending) {
            if (System.currentTimeMillis() - calibrationStartTime < 180000) return;
            calibrationStartTime = System.currentTimeMillis();
            calibrationPending = false;
            calibrating = false;
            lastAccuracy = Integer.MAX_VALUE;
        }
        if (calibrating && gravity != null) {
            // Gravity is normalised so the low-pass filter works on direction only; 0.92/0.08
            // smooths over roughly a dozen samples.
            double mag = Math.pow(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2], 0.5);
            this.tiltX = this.tiltX * 0.92 + (-gravity[0] / mag) * 0.08;
            this.tiltY = this.tiltY * 0.92 + (gravity[1] / mag) * 0.08;
            this.tiltZ = this.tiltZ * 0.92 + (gravity[2] / mag) * 0.08;
            double degrees = Math.atan2(tiltY, tiltX) / Math.PI * 180;
            double inv = Math.atan2(Math.pow(tiltX * tiltX + tiltY * tiltY, 0.5), Math.abs(tiltZ)) / Math.PI * 180;
            // Tilt direction from -180..180 shifted to 0..360 and clamped to 1..358, so the
            // neighbours marked below stay inside 0..359.
            int deg = (int) Math.floor(degrees) + 180;
            if (deg > 358) deg = 358;
            if (deg < 1) deg = 1;
            // Example: tilt (0.5, 0, 0.866) gives direction 0, slot 180, and an angle of 30
            // degrees, which marks slots 179 to 181 with 1 if slot 180 was still 0.
            if (inv > 20 && tiltHistogram[deg] == 0) {
                tiltHistogram[deg] = 1;
                tiltHistogram[deg + 1] = 1;
                tiltHistogram[deg - 1] = 1;
            }
            // Past 45 degrees the three slots are set to 2, also over earlier 1s.
            if (inv > 45) {
                tiltHistogram[deg] = 2;
                tiltHistogram[deg + 1] = 2;
                tiltHistogram[deg - 1] = 2;
            }
            magneticCalibrationCallback.onCalibrationTiltAngleUpdated((float) degrees, (float) inv, Arrays.asList(tiltHistogram), compassAccuracy);
        }
        // Acts only when accuracy changes: MEDIUM or better ends a running calibration and
        // restarts the heading filter; below MEDIUM starts one with a zeroed histogram.
        if (compassAccuracy != lastAccuracy) {
            lastAccuracy = compassAccuracy;
            if (calibrating) {
                if (compassAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                    calibrating = false;
                    orientationFilter.reset();
                    magneticCalibrationCallback.onFinishCalibration();
                }
            }
            if (compassAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && !calibrating) {
                calibrating = true;
                tiltHistogram = new Integer[360];
                for (int i = 0; i < 360; i++) tiltHistogram[i] = 0;
                magneticCalibrationCallback.onNeedCalibration(compassAccuracy);
            }


        }
    }

    /**
     * Same path as a live fingerprint scan.
     */
    void onScanUpdate(List<TrackedBeacon> scanResults) {
        onFingerprintScan(scanResults);
    }

    /**
     * Linear search of the floor's GPS control points by Vincenty distance in metres, not map
     * units; returns null when the list is empty.
     */
    FloorData.FloorCell findNearestPoint() {
        FloorData.FloorCell nearestPoint = null;
        double distance = Double.MAX_VALUE;
        double curx = getFilteredX();
        double cury = getFilteredY();
        for (FloorData.FloorCell ch : gpsPointList) {
            double dist = vincentyDistance(curx, cury, ch.getLongitude(), ch.getLatitude());
            if (dist < distance) {
                distance = dist;
                nearestPoint = ch;
            }
        }
        return nearestPoint;
    }
    /**
     * Regions below level 10 are skipped; the first region with a matching label decides, and one
     * without boundary vertices gives null without looking further.
     */
    LocationRegion findRegionByLabel(String termlabel) {
        for (LocationRegion region : regionList) {
            if (region.level < 10)
                continue;
            if (region.label.equals(termlabel)) {
                if (region.mBoundaryVertexList.isEmpty())
                    return null;
                else
                    return region;
            }
        }
        return null;
    }
    /**
     * Flat-earth bearing with x as longitude and y as latitude, 0 north and clockwise positive, in
     * -180..180; a point due east gives 90.
     */
    static double bearingBetween(double cur_x, double cur_y, double des_x, double des_y) { //return degrees
        return Math.toDegrees(Math.atan2((des_x - cur_x) * Math.cos(Math.toRadians(des_y)), des_y - cur_y));
    }
    /** Ellipsoid (Vincenty) distance in metres between (lon1, lat1) and (lon2, lat2); the 007 map classes call it so. */
    static double computeDistanceGoogle(double lon1, double lat1, double lon2, double lat2) {
        return vincentyDistance(lon1, lat1, lon2, lat2);
    }
    /** Bearing in degrees (0 = north, clockwise positive) from (lng1, lat1) to (lng2, lat2), on a local flat frame. */
    static double angleByLngLat(double lng1, double lat1, double lng2, double lat2) {
        // The longitude difference is scaled by cos(latitude) so east and north degrees are
        // comparable.
        double dx = (lng2 - lng1) * Math.cos(Math.toRadians(lat2));
        double dy = lat2 - lat1;
        return Math.toDegrees(Math.atan2(dx, dy));
    }
    /**
     * Great-circle distance in metres on a sphere of radius 6378137; points 1 degree of latitude
     * apart give about 111319.5 m.
     */
    static double haversineDistance(double cur_x, double cur_y, double des_x, double des_y) {
        double R = 6378137;
        double dPhi = (cur_y * Math.PI / 180 - des_y * Math.PI / 180);
        double dLamda = (cur_x * Math.PI / 180 - des_x * Math.PI / 180);
        double a = Math.pow(Math.sin(dPhi / 2), 2) +
                Math.cos(cur_y * Math.PI / 180) * Math.cos(des_y * Math.PI / 180) *
                        Math.pow(Math.sin(dLamda / 2), 2);
        return R * 2 * Math.asin(Math.sqrt(a));
    }
    /**
     * Vincenty inverse formula on the WGS-84 ellipsoid, in metres as a float; lambda is refined up
     * to 20 times until its relative change drops below 1e-12, else the last iterate is used.
     * Identical points give 0 after all 20 rounds, since the test then divides 0 by 0 and never
     * passes.
     */
    static float vincentyDistance(double cur_x, double cur_y, double des_x, double des_y) {
        double lat1 = cur_y * (Math.PI / 180);
        double lat2 = des_y * (Math.PI / 180);
        double lon1 = cur_x * (Math.PI / 180);
        double lon2 = des_x * (Math.PI / 180);

        double a = 6378137, b = 6356752.3142;
        double f = (a - b) / a;
        double aSqMinusBSqOverBSq = (a * a - b * b) / (b * b);
        double L = (lon2 - lon1);
        double A = 0;
        // Reduced latitudes on the auxiliary sphere.
        double U1 = Math.atan((1 - f) * Math.tan(lat1));
        double U2 = Math.atan((1 - f) * Math.tan(lat2));
        double cosU1 = Math.cos(U1);
        double cosU2 = Math.cos(U2);
        double sinU1 = Math.sin(U1);
        double sinU2 = Math.sin(U2);
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU1sinU2 = sinU1 * sinU2;
        double sigma = 0;
        double deltaSigma = 0;
        double cos2SigmaM = 0;
        double sinSigma = 0;
        double cosSigma = 0;
        double lambda = L;
        int iterLimit = 20;
        for (int j = 0; j < iterLimit; j++) {
            double lambdaOrig = lambda;
            double cosLambda = Math.cos(lambda);
            double sinLambda = Math.sin(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            double sinSqSigma = t1 * t1 + t2 * t2;
            sinSigma = Math.sqrt(sinSqSigma);
            cosSigma = sinU1sinU2 + cosU1cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            // Coincident points give sinSigma 0; the guard avoids dividing by it.
            double sinAlpha = (sinSigma == 0) ? 0 : cosU1cosU2 * sinLambda / sinSigma;
            double cosSqAlpha = 1 - sinAlpha * sinAlpha;
            // cosSqAlpha is 0 for lines along the equator, where cos2SigmaM is defined as 0.
            cos2SigmaM = (cosSqAlpha == 0) ? 0 :
                    cosSigma - 2 * sinU1sinU2 / cosSqAlpha;
            double uSquared = cosSqAlpha * aSqMinusBSqOverBSq;
            A = 1 + (uSquared / 16384) *
                    (4096 + uSquared * (-768 + uSquared *
                            (320 - 175 * uSquared)));
            double B = (uSquared / 1024) * (256 + uSquared *
                    (-128 + uSquared * (74 - 47 * uSquared)));
            double C = (f / 16) * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
            double cos2SigmaMSquared = cos2SigmaM * cos2SigmaM;
            deltaSigma = B * sinSigma * (cos2SigmaM + (B / 4) *
                    (cosSigma * (-1 + 2 * cos2SigmaMSquared) - (B / 6) *
                            cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) *
                            (-3 + 4 * cos2SigmaMSquared)));
            lambda = L + (1 - C) * f * sinAlpha * (sigma + C * sinSigma *
                    (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
            if (Math.abs((lambda - lambdaOrig) / lambda) < 1e-12)
                break;
        }

        return (float) (b * A * (sigma - deltaSigma));
    }

    /**
     * Vincenty metres divided by the floor scale, except in mode 2048 where metres are kept; 12 m
     * with a scale of 0.5 gives 24.
     */
    double getDistance(double x1, double y1, double x2, double y2) {
        double distance;
        distance = vincentyDistance(x1, y1, x2, y2);
        if (!hasMode(2048)) {
            distance = distance / floorScaleFactor;
        }
        return distance;
    }

    /**
     * Must start on a START_TAG; consumes that element and all its children, ending on its END_TAG
     * so the caller's next() moves to the following sibling.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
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
     * Orders magic nodes by descending database ID; equal IDs are logged as a duplicate MAC
     * address and compare as the same node.
     */
    class MagicNodeComparator implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            if (((MagicNode) a).MNDB.ID > ((MagicNode) b).MNDB.ID)
                return -1;
            else if (((MagicNode) a).MNDB.ID == ((MagicNode) b).MNDB.ID) {
                Log.e("MNDB", "Same MAC Address(" + ((MagicNode) a).obtainBSSID() + ") is found in Magic Node Data Base, Please check!!");
                return 0;
            } else
                return 1;
        }
    }
    /**
     * Orders geo nodes by descending key.
     */
    class GeoNodeComparator implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            if (((GeoNodeEntry) a).key > ((GeoNodeEntry) b).key)
                return -1;
            else
                return 1;
        }
    }
    /**
     * Orders access points by descending RSSI.
     */
    class ApComparator implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            if (((AccessPoint2) a).rssi > ((AccessPoint2) b).rssi)
                return -1;
            else
                return 1;
        }
    }
    int getActiveApCount() {
        return activeApSet.size();
    }
    int getFingerprintApCount() {
        return fingerprintApSet.size();
    }
    /**
     * Rebuilds the active and fingerprint AP sets from one Wi-Fi scan, adding unknown BSSIDs to
     * apList only when a magic node has that BSSID; scanComplete ends up true only if some AP is
     * known and every AP not ignored was seen and is not stale.
     */
    void updateApList(List<ScanResult> scanResults) {
        activeApSet.clear();
        fingerprintApSet.clear();
        boolean foundAlready = false;
        AccessPoint2 toAdd = null;
        for (AccessPoint2 ap : apList) {
            ap.resetScan();
        }
        for (ScanResult result : scanResults) {
            foundAlready = false;
            for (AccessPoint2 ap : apList) {
                // A null entry ends the search of apList for this result.
                if (ap == null)
                    break;
                if (result.BSSID.equals(ap.getBssid())) {
                    ap.update(result.level, result.SSID);
                    ap.seen = true;
                    foundAlready = true;
                    break;
                }
            }
            if (!foundAlready) {
                Iterator<MagicNode> iter = magicNodeSet.iterator();
                while (iter.hasNext()) {
                    MagicNode magicNode = iter.next();
                    if (result.BSSID.equals(magicNode.obtainBSSID())) {
                        foundAlready = true;
                        toAdd = new AccessPoint2(magicNode);
                        apList.add(toAdd);
                        toAdd.update(result.level, result.SSID);
                        toAdd.seen = true;
                        break;
                    }
                }
            }

        }
        if (apList.size() >= 1)
            this.scanComplete = true;
        for (AccessPoint2 ap : apList) {
            ap.evaluate();
            if ((ap.stale || !ap.seen) && !ap.ignored)
                this.scanComplete = false;
            // An AP counts as active when seen in this scan or stale.
            if (ap.seen || ap.stale)
                activeApSet.add(ap);
            if (ap.inFingerprint)
                fingerprintApSet.add(ap);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }


    /**
     * One labelled line per heading, filter and locator value for the debug TextView, each ending
     * in CRLF.
     */
    private String buildDebugInfo() {

        String result;
        result = "compassDegree:" + Double.toString(Math.round(this.orientationFilter.filter.magHeading)) + "\r\n";
        result += "CalCompassDegree:" + Double.toString(Math.round(this.orientationFilter.filter.previousHeading)) + "\r\n";
        result += "complementaryDegree:" + Double.toString(Math.round(this.orientationFilter.filter.correctedHeading)) + "\r\n";
        result += "gyroDegree:" + Double.toString(Math.round(this.orientationFilter.filter.heading)) + "\r\n";
        result += "MagCalAngle:" + Double.toString(Math.round(this.orientationFilter.declination)) + "\r\n";
        result += "TraceAngle:" + Double.toString(Math.round(this.pathTracker.desiredAngle)) + "\r\n";
        result += "TriLaterationWiFiDegree:" + Double.toString(Math.round(this.orientationFilter.windTarget)) + "\r\n";


        result += "gyroOmaga:" + Double.toString(Math.round(this.orientationFilter.filter.turnRate)) + "\r\n";
        result += "MagOmaga:" + Double.toString(Math.round(this.orientationFilter.filter.rateSmooth)) + "\r\n";
        result += "OmagaDifference:" + Double.toString(Math.round(this.orientationFilter.filter.rateError)) + "\r\n";

        result += "TotalMag(15~85):" + Double.toString(orientationFilter.filter.magMagnitude) + "\r\n";
        result += "InclinationAngle(5~65):" + Double.toString(orientationFilter.filter.roll) + "\r\n";

        if (this.orientationFilter.filter.stable) {
            result += "InterferenceBoolean:" + "True" + "\r\n";
        } else {
            result += "InterferenceBoolean:" + "False" + "\r\n";
        }
        if (this.orientationFilter.turning) {
            result += "out of phase cheek:" + "True" + "\r\n";
        } else {
            result += "out of phase cheek:" + "False" + "\r\n";
        }
        if (this.triLaterator.ready) {
            result += "enableTriLocation:" + "True" + "\r\n";
        } else {
            result += "enableTriLocation:" + "False" + "\r\n";
        }


        result += "DifferentAngle:" + Double.toString(Math.round(this.orientationFilter.tempAngle)) + "\r\n";
        if (this.orientationFilter.initialPhase) {
            result += "NowUse:" + "Complementary" + "\r\n";
        } else {
            result += "NowUse:" + "Gyro" + "\r\n";
        }
        result += "CheckBoundary:" + Double.toString(Math.round(this.orientationFilter.tackAngle)) + "\r\n";
        result += "TimeDifference:" + Double.toString(Math.round(this.orientationFilter.lastUpdate - this.orientationFilter.lastTackTime)) + "\r\n";
        result += "GyroCalCount:" + Integer.toString(this.orientationFilter.tackCount) + "\r\n";
        result += "WiFicount:" + Integer.toString(this.wifiLocator.getState()) + "\r\n";
        result += "ObserveRadius:" + Double.toString(this.wifiLocator.getSearchRadius()) + "\r\n";
        result += "DispersionCoff:" + Double.toString(this.wifiLocator.getDispersion()) + "\r\n";
        result += "Covariance:" + Double.toString(this.positionFilter.getUncertainty()) + "\r\n";

        if (this.positionResult != null) {
            result += "ErrorDistance:" + Double.toString(this.positionResult.accuracy) + "\r\n";
        }
        result += "mSSP_Output:" + Double.toString(this.pathTracker.consumeStepCount()) + "\r\n";
        if (this.wifiLocator.geometry != null)
            result += "Cluster_Eps:" + Float.toString(this.wifiLocator.geometry.getRadius()) + "\r\n";
        return result;
    }


    /**
     * True until an accelerometer reading exists; false when its x component exceeds 2.0 m/s²
     * either way, e.g. 2.5 or -2.1.
     */
    boolean isTiltOk() {
        if (gravity == null) return true;
        if (Math.abs(gravity[0]) > 2.0) return false;
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (paused)
            return;
        // Values are cloned because the framework may reuse the event's array for later events.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values.clone();
            hasAccel = true;
            feedTraceSample(event.values[0], event.values[1], event.values[2]);//TODO dsp
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE || event.sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
            gyroValues = event.values.clone();
            hasGyro = true;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone();
            compassAccuracy = event.accuracy;
            hasMag = true;
        }
        // Fusion waits until accelerometer and magnetometer have both reported since the last
        // fusion, and the gyroscope too when the device has one.
        if (hasAccel && hasMag && (!hasGyroSensor || hasGyro)) {
            // filter out early readings
            if (warmupCount > warmupLimit) {
                // Without a gyroscope sensor a zero rate vector is passed to the filter.
                if (!hasGyroSensor)
                    gyroValues = new float[3];
                // When getRotationMatrix fails the flags stay set, so the next event tries again.
                if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, magneticValues)) {
                    SensorManager.getOrientation(rotationMatrix, orientation);
                    orientationFilter.filter.update(gravity, magneticValues, gyroValues, orientation[0]);
                    orientationFilter.filter.updateHeading();
                    orientationFilter.filter.updateRoll();
                    orientationFilter.filter.inclination = (float) Math.toDegrees(SensorManager.getInclination(inclinationMatrix));
                    // Roll is low-passed toward the magnetic inclination angle with weights 0.98
                    // and 0.02.
                    orientationFilter.filter.roll = (float) (0.98 * orientationFilter.filter.roll + 0.02 * orientationFilter.filter.inclination);
                    orientationFilter.update();
                    // The target heading is stored in sigmaX and sigmaZ, which getDirection and
                    // getDirectionRef read back.
                    setFilterNoise((float) orientationFilter.targetHeading);
                    setSmoothing((float) orientationFilter.targetHeading);
                    debugCounter++;
                    if (debugView != null) {
                        if (debugCounter > 5) {
                            debugCounter = 0;
                            debugView.setText(this.buildDebugInfo());
                        }
                    }
                    // Cleared so each fused update uses a fresh set of readings.
                    hasAccel = hasGyro = hasMag = false;
                }
            } else {
                warmupCount++;
            }
        }
    }

    // rethrows checked parser and I/O exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked exception leaves without being
        // declared; returning RuntimeException lets callers write "throw sneakyThrow(t)" so the
        // compiler sees that the method ends there.
        throw (T) thrown;
    }
}
