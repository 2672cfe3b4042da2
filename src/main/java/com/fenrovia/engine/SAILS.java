package com.fenrovia.engine;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.Listenter.LoadMapDataListenter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * SAILS, the entry class of the SDK: loads a building (local map package or cloud), runs the
 * locating engine (SAILSLocationManager) and answers questions about the loaded building
 * (floors, regions, routes).
 */
public class SAILS {

    public static final String LOG_TAG = "SAILS";
    public static String sdkVersion = BuildConfig.VERSION_NAME;
    public static String version = sdkVersion;
    public static final String SDK_VERSION = sdkVersion;

    public static Context appContext = null;
    public static Context context = null;

    // ---- engine objects ----
    final SAILSLocationManager mSailsLocManager;
    final SAILSLocationManager locationManager;
    final SAILSLocationManager engine;   // name FloorLocator2 (003) uses for the same engine
    SAILSMapView mapView = null;
    PurePathRoutingManager purePathRoutingManager = null;
    CloudClient cloudLoader;
    LocationMonitor locationMonitor = null;

    // ---- settings and state ----
    String serverURL = BuildConfig.CLOUD_URL;
    String buildingDir;
    String prefsName = "SAILS";
    String preferencesName = "SAILS";
    String gpsFloorLayer = "";
    String gpsFloorName = "";
    String regionTarget = "";
    volatile boolean busy = false;
    volatile boolean isLoading = false;
    boolean hideLocationLine = false;
    boolean hideStartConnector = false;
    boolean skipLocationLink = false;
    boolean isProcessLonLat = false;
    boolean highBeaconDensity = false;
    float gpsInToOut, gpsOutToIn, gpsPower;

    double routeStartLon = Double.NaN, routeStartLat = Double.NaN;
    double processTargetLon = Double.NaN, processTargetLat = Double.NaN;
    double projectedLon = Double.NaN, projectedLat = Double.NaN;
    double centerLon = Double.NaN, centerLat = Double.NaN;

    public SAILS(Context context) {
        SAILS.context = context;
        SAILS.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.buildingDir = new File(appContext.getFilesDir(), "SAILSMap").getPath();
        this.mSailsLocManager = new SAILSLocationManager(context);
        this.locationManager = this.mSailsLocManager;
        this.engine = this.mSailsLocManager;
        FloorLocator2.setSails(this);
        this.cloudLoader = new CloudClient(appContext);
        setServerURL(this.serverURL);
        if (System.getProperty("sails.tracking.url") != null) {
            this.locationMonitor = new LocationMonitor(appContext);
            this.mSailsLocManager.locationChangeListener = trackingListener(null);
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    // =====================================================================================
    // configuration
    // =====================================================================================

    /** Sets the cloud server; the system property sails.server.url, when set, takes its place. */
    public void setServerURL(String url) {
        String override = System.getProperty("sails.server.url");
        this.serverURL = (override != null && override.length() != 0) ? override : url;
        CloudClient.baseUrl = this.serverURL;
    }

    /** Folder under which building folders (and downloaded packages) are kept. */
    public void setMapFilePath(String path) {
        this.buildingDir = path;
    }

    public void setMode(int mode) {
        mSailsLocManager.setMode(mode);
    }

    public boolean checkMode(int mode) {
        return mSailsLocManager.hasMode(mode);
    }

    public void setEnvironmentIsHighBeaconDensity(boolean high) {
        this.highBeaconDensity = high;
    }

    public void setGPSThresholdParameter(float inToOut, float outToIn, float power) {
        this.gpsInToOut = inToOut;
        this.gpsOutToIn = outToIn;
        this.gpsPower = power;
        // indoor/outdoor switch of the BLE floor locator: beacon counts to go out / come in, signal level
        FloorLocator2.setThresholds((int) inToOut, (int) outToIn, (int) power);
    }

    public void setGPSFloorLayer(String floorName) {
        this.gpsFloorLayer = floorName == null ? "" : floorName;
        this.gpsFloorName = this.gpsFloorLayer;   // the name FloorLocator2 reads for the same layer
        setGPSFloorLayerInternal(this.gpsFloorLayer);
    }

    /** The floor the engine keeps the user on while no beacon places him in the building (GPS, mode 2048). */
    void setGPSFloorLayerInternal(String floorName) {
        mSailsLocManager.defaultFloor = mSailsLocManager.buildingData.findFloor(floorName);
        mSailsLocManager.keepLastFloor = mSailsLocManager.defaultFloor != null;
    }

    // =====================================================================================
    // callbacks
    // =====================================================================================

    public void setOnLocationChangeEventListener(OnLocationChangeEventListener listener) {
        mSailsLocManager.locationChangeListener = locationMonitor == null ? listener : trackingListener(listener);
    }

    public void setOnFloorChangeListener(OnFloorChangeListener listener) {
        mSailsLocManager.floorChangeListener = listener;
    }

    public void setMagneticCalibrationCallback(NeedMagneticCalibrationCallback callback) {
        mSailsLocManager.magneticCalibrationCallback = callback;
    }

    public void setBLEScanFailCallback(BLEScanFailCallback callback) {
        mSailsLocManager.bleScanFailCallback = callback;
    }

    public void setSignalStatusChangeCallback(SignalStatusChangeCallback callback) {
        mSailsLocManager.signalStatusCallback = callback;
    }

    public void setOnBTLEPushEventListener(OnBTLEPushEventListener listener) {
        mSailsLocManager.pushListener = listener;
    }

    public void setOnBLEPositionInitializeCallback(OnBLEPositionInitializeCallback callback) {
        mSailsLocManager.initCallback = callback;
        mSailsLocManager.initializing = callback != null;
    }

    // =====================================================================================
    // engine lifecycle / position
    // =====================================================================================

    public void startLocatingEngine() {
        mSailsLocManager.startLocating();
    }

    public void stopLocatingEngine() {
        mSailsLocManager.stopLocating();
    }

    public boolean isLocationEngineStarted() {
        return mSailsLocManager.running;
    }

    public boolean isLocationFix() {
        // a floor is known and the position filter holds a position
        return mSailsLocManager.currentFloor != null
                && !Double.isNaN(mSailsLocManager.getPositionX()) && !Double.isNaN(mSailsLocManager.getPositionY());
    }

    public double getLongitude() {
        return mSailsLocManager.getPositionX();
    }

    public double getLatitude() {
        return mSailsLocManager.getPositionY();
    }

    public double getProcessLongitude() {
        return mSailsLocManager.getFilteredX();
    }

    public double getProcessLatitude() {
        return mSailsLocManager.getFilteredY();
    }

    public double getAccuracy() {
        return mSailsLocManager.getObserveRadius();
    }

    public double getUserHeading() {
        // heading the engine walks the position along (degrees, 0 = north)
        return mSailsLocManager.getFilterNoise();
    }

    public boolean isHeadingAvailable() {
        return mSailsLocManager.hasCompassSensor && mSailsLocManager.running;
    }

    public boolean isHeadingStable() {
        return mSailsLocManager.orientationFilter.isReady();
    }

    public boolean isInThisBuilding() {
        // the last BLE (FloorLocator2) or Wi-Fi (FloorLocator) floor estimate placed the user in the building
        FloorLocator2.Estimate ble = mSailsLocManager.getBeaconResult();
        FloorLocator.LocationResult wifi = mSailsLocManager.getFloorResult();
        return (ble != null && ble.found) || (wifi != null && wifi.found);
    }

    public boolean isUseGPS() {
        return mSailsLocManager.gpsEnabled;
    }

    /** Name (folder name) of the floor the user is on, "" when unknown. */
    public String getFloor() {
        Floor floor = mSailsLocManager.currentFloor;
        return floor == null ? "" : floor.name;
    }

    public int getFloorNumber() {
        Floor floor = mSailsLocManager.currentFloor;
        return floor == null ? 0 : floor.index;
    }

    public void resetState() {
        // forget the located state (floor, position, fix state) before another building is loaded
        mSailsLocManager.currentFloor = null;
        mSailsLocManager.positionFilter.reset();
        mSailsLocManager.wifiLocator.reset();
        mSailsLocManager.pushedBeacon = null;
    }

    /** Plays a recorded session (JsonToArrayListUtils) into the running engine; live input is taken again when it ends. */
    public void replay(List<SensorElement> recording) {
        mSailsLocManager.replay(recording);
    }

    public void clearFloorDetermineData() {
        FloorLocator2.resetScanState(this);
        FloorLocator.lastChoice = null;
    }

    // =====================================================================================
    // building / map loading
    // =====================================================================================

    // ---- cloud building (CloudClient, CloudLoadTask, BuildingDownloadCallback, MapZipUrlCallback, VersionCheckCallback, ...) ----

    /** Loads the building from the cloud server; the cached copy is used when it has the server's map update time. */
    public void loadCloudBuilding(String token, String buildingId, OnFinishCallback callback) {
        loadCloudBuilding(token, buildingId, false, callback);
    }

    /**
     * Loads the cached copy at once ({@code onCacheLoaded}), then asks the server; a newer map is downloaded
     * with progress and loaded when nothing was cached, else kept and installed on the next load.
     */
    public void loadCloudBuilding(String token, String buildingId, OnLoadStatusCallback callback) {
        new Thread(new CloudLoadTask(this, buildingId, callback, token)).start();
    }

    /** As loadCloudBuilding(token, id, callback); with useCache the cached copy is loaded when the server can't be asked. */
    public void loadCloudBuilding(String token, String buildingId, boolean useCache, OnFinishCallback callback) {
        SharedPreferences preferences = appContext.getSharedPreferences(preferencesName, 0);
        cloudLoader.cancelled = false;
        cloudLoader.setKey(token);
        cloudLoader.requestBuildingInfo(buildingId, new BuildingDownloadCallback(this, !preferences.getBoolean(buildingId, false), buildingId, callback, preferences, useCache));
    }

    /** Downloads a map package zip from a plain URL into files/map.zip and loads it as building folderName. */
    public void loadCloudBuildingFromUrl(String url, String folderName, OnFinishCallback callback) {
        cloudLoader.downloadFile(url, new MapZipUrlCallback(this, folderName, callback));
    }

    /** Reads the SDK global version from the cloud server (/sdk/globalVersion/read). */
    void getGlobalVersion(OnFinishCallback callback) {
        cloudLoader.fetchGlobalVersion(callback);
    }

    /** Reports each new position of the engine to the tracking server (LocationMonitor), then tells the app's listener. */
    private OnLocationChangeEventListener trackingListener(final OnLocationChangeEventListener appListener) {
        return new OnLocationChangeEventListener() {
            @Override
            public void OnLocationChange() {
                if (isLocationFix()) {
                    locationMonitor.updateLocation(getFloor(), String.valueOf(getLongitude()), String.valueOf(getLatitude()));
                }
                if (appListener != null) {
                    appListener.OnLocationChange();
                }
            }
        };
    }

    public void cancelLoadingBuilding() {
        if (cloudLoader != null) {
            cloudLoader.cancelled = true;
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Loads a local map package in a background thread: a zip is unpacked into
     * {@code <mapFilePath>/<folderName>} first, a folder is loaded as it is.
     */
    public void loadLocalMapInBackground(final File file, final String folderName, final OnFinishCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadLocalMap(file, folderName, callback);
            }
        }).start();
    }

    void loadLocalMap(File file, String folderName, OnFinishCallback callback) {
        try {
            File dir = file;
            if (!file.isDirectory()) {
                dir = new File(folderName).isAbsolute() ? new File(folderName) : new File(buildingDir, folderName);
                unzip(file, dir);
            }
            loadMapFolder(dir);
        } catch (Exception e) {
            Log.e(LOG_TAG, "load local map failed", e);
            if (callback != null) callback.onFailed(e.toString());
            return;
        }
        if (callback != null) callback.onSuccess(getBuildingName());
    }

    /** Loads the building of a map folder (building index.xml, floorlist.xml, floors, beaconlist.xml). */
    public void loadMapFolder(File dir) throws IOException, XmlPullParserException {
        // locating engine: building index.xml (id, name) -> floorlist.xml -> floors
        if (!mSailsLocManager.loadBuildingIndex(dir))
            throw new IOException("check index.xml (building id and name) and floorlist.xml of " + dir);
        // map / routing model of the same folder
        loadRouteGraph(dir, mSailsLocManager.buildingData.buildingId, mSailsLocManager.buildingData.buildingName);
        // regions the BLE floor locator (FloorLocator2) checks the fix against: "freedom" (label), "plaza" (threshold)
        // and "lock" (the floor is kept while the fix is inside)
        mSailsLocManager.labelRegions.clear();
        mSailsLocManager.thresholdRegions.clear();
        mSailsLocManager.fingerprintRegions.clear();
        for (MapDataBase mdb : mSailsLocManager.currentBDB.floorLists) {
            for (LocationRegion lr : mdb.mRegionList) {
                lr.floorNumber = mdb.floorNumber;   // the floor number FloorLocator2 compares with getFloorNumber()
                if ("freedom".equals(lr.type)) mSailsLocManager.labelRegions.add(lr);
                if ("plaza".equals(lr.type)) mSailsLocManager.thresholdRegions.add(lr);
                if ("lock".equals(lr.type)) mSailsLocManager.fingerprintRegions.add(lr);
            }
        }
        loadBeaconDatabase(dir, mSailsLocManager.currentBDB);
        mSailsLocManager.loadBeaconList(dir);
        // the floor (name, number, description) a pushed beacon answers: its floor's map model
        for (Beacon beacon : mSailsLocManager.buildingData.allBeacons)
            beacon.floor = beacon.mapDatabase == null ? null : getRouteFloor(beacon.mapDatabase.name);
    }

    /** beaconlist.xml into the building's BLE / Wi-Fi beacon lists (sorted by id); none without the file. */
    private static void loadBeaconDatabase(File dir, BuildingDataBase bdb) throws IOException, XmlPullParserException {
        bdb.btleBeaconList.clear();
        bdb.wifiBeaconList.clear();
        File file = new File(dir, "beaconlist.xml");
        if (!file.exists()) return;
        InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", "osm");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                if ("node".equals(parser.getName())) {
                    Beacon beacon = bdb.readBeacon(parser);
                    if (beacon == null) continue;
                    if (beacon.beaconType == Beacon.BTLE_BEACON || beacon.beaconType == Beacon.WIFI_BTLE_BEACON)
                        bdb.btleBeaconList.add(beacon);
                    if (beacon.beaconType == Beacon.WIFI_BEACON || beacon.beaconType == Beacon.WIFI_BTLE_BEACON)
                        bdb.wifiBeaconList.add(beacon);
                } else {
                    int depth = 1;
                    while (depth != 0) {
                        int event = parser.next();
                        if (event == XmlPullParser.START_TAG) depth++;
                        else if (event == XmlPullParser.END_TAG) depth--;
                    }
                }
            }
        } finally {
            reader.close();
        }
        java.util.Collections.sort(bdb.btleBeaconList, new Beacon.ComparatorBeaconBTLEById());
        java.util.Collections.sort(bdb.wifiBeaconList, new Beacon.ComparatorBeaconWiFiById());
    }

    public void loadMap(File dir) throws IOException, XmlPullParserException {
        loadMapFolder(dir);
    }

    public void loadBuildingPackageCallBack(File dir, LoadMapDataListenter listener) throws IOException, XmlPullParserException {
        loadMapFolder(dir);
        if (listener != null) listener.onLoadFinish();
    }

    /** Loads the cached building {@code <mapFilePath>/<buildingId>} in the background. */
    public void loadCachedMap(String buildingId, OnFinishCallback callback) {
        new Thread(new CacheLoader(this, buildingId, callback)).start();
    }

    void loadCachedMap(String buildingId, LoadMapDataListenter listener) {
        try {
            loadBuildingPackageCallBack(new File(buildingDir, buildingId), listener);
        } catch (Exception e) {
            if (listener != null) listener.onLoadFailed(e.toString());
        }
    }

    /** Forgets the loaded building's map / routing model (before another building is loaded). */
    public void clearMapData() {
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        if (bdb != null) bdb.removeBuildingDataBase();
        mSailsLocManager.currentBDB = null;
    }

    public void extractCloudBuildingZipPackage(File zip, String buildingName) {
        try {
            File dir = new File(buildingDir, buildingName);
            deleteRecursive(dir);
            unzip(zip, dir);
        } catch (IOException e) {
            Log.e(LOG_TAG, "extract " + zip + " failed", e);
        }
    }

    /** Unpacks a downloaded map zip into {@code <filesDir>/SAILSMap/<folderName>}, replacing the old map. */
    public static void unpackMap(File zip, String folderName) {
        try {
            File dir = new File(appContext.getFilesDir(), "SAILSMap/" + folderName);
            deleteRecursive(dir);
            unzip(zip, dir);
        } catch (IOException e) {
            Log.e(LOG_TAG, "unpack " + zip + " failed", e);
        }
    }

    public static void removeOldMap(File zip, String buildingId) {
        unpackMap(zip, buildingId);
    }

    public static void writeStringToFile(String text, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static void writeVersionFile(String version, File file) throws IOException {
        writeStringToFile(version, file);
    }

    /** Writes the version file; a failure is only logged (the 006 cloud flow goes on without it). */
    public static void writeVersion(String version, File file) {
        try {
            writeStringToFile(version, file);
        } catch (IOException e) {
            Log.e(LOG_TAG, "write " + file + " failed", e);
        }
    }

    /** Text of a file, every line ended by "\n"; "" when the file cannot be read. */
    public static String readText(File file) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return "";
        }
        return sb.toString();
    }

    static void unzip(File zip, File dir) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                String root = dir.getCanonicalPath();
                String target = out.getCanonicalPath();
                if (!target.equals(root) && !target.startsWith(root + File.separator))
                    throw new IOException("entry outside " + dir + ": " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                } finally {
                    os.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    static void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File c : children) deleteRecursive(c);
        }
        f.delete();
    }

    // =====================================================================================
    // building queries
    // =====================================================================================

    public String getBuildingName() {
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        return bdb == null ? null : bdb.buildingName;
    }

    /** Floor names (folder names) of the loaded building, in floor order; empty before a load. */
    public List<String> getFloorNameList() {
        List<String> names = new ArrayList<String>();
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        if (bdb != null) {
            for (MapDataBase mdb : bdb.floorLists) names.add(mdb.floorName);
        }
        return names;
    }

    public String getFloorDescription(String floorName) {
        MapDataBase mdb = getRouteFloor(floorName);
        return mdb == null ? null : mdb.floorDesc;
    }

    /** The regions of region.xml of a floor (empty for an unknown floor). */
    public List<LocationRegion> getLocationRegionList(String floorName) {
        MapDataBase mdb = getRouteFloor(floorName);
        if (mdb == null || mdb.mRegionList == null) return new ArrayList<LocationRegion>();
        return new ArrayList<LocationRegion>(mdb.mRegionList);
    }

    /** The regions of the current floor that contain the current position. */
    public List<LocationRegion> getCurrentInRegions() {
        List<LocationRegion> in = new ArrayList<LocationRegion>();
        double lon = getLongitude(), lat = getLatitude();
        for (LocationRegion lr : getLocationRegionList(getFloor())) {
            if (lr.isInRegion(lon, lat)) in.add(lr);
        }
        java.util.Collections.sort(in, new LocationRegion.RegionByLevelComparator()); // top level first, as MapDataBase.getCurrentInRegions
        return in;
    }

    /** The building-type region that contains (lon, lat) (current floor first), or null. */
    public LocationRegion getInBuildingName(double lon, double lat) {
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        if (bdb == null) return null;
        List<MapDataBase> floors = new ArrayList<MapDataBase>(bdb.floorLists);
        MapDataBase current = getRouteFloor(getFloor());
        if (current != null) {
            floors.remove(current);
            floors.add(0, current);
        }
        for (MapDataBase mdb : floors) {
            for (LocationRegion lr : mdb.mBuildingList) {
                if (lr.isInRegion(lon, lat)) return lr;
            }
        }
        return null;
    }

    /** The display map (vectormap of the floor's index.xml, else map.xml) of a floor, or null. */
    public File getMapFile(String floorName) {
        MapDataBase mdb = getRouteFloor(floorName);
        return mdb == null ? null : mdb.vectorMapFilePath;
    }

    /** The raster map (jpgmap of the floor's index.xml) of a floor, or null. */
    public File getJpgMapFile(String floorName) {
        MapDataBase mdb = getRouteFloor(floorName);
        return mdb == null ? null : mdb.jpgMapFilePath;
    }

    /** Vector when the floor has a display map file, else JPG when it has a raster map, else VOID. */
    public SAILSMapView.SAILSMapFormat getMapFormat(String floorName) {
        File vector = getMapFile(floorName);
        if (vector != null && vector.exists()) return SAILSMapView.SAILSMapFormat.Vector;
        File jpg = getJpgMapFile(floorName);
        if (jpg != null && jpg.exists()) return SAILSMapView.SAILSMapFormat.JPG;
        return SAILSMapView.SAILSMapFormat.VOID;
    }

    /** Heading (degrees) the map view turns to when its rotation follows the user: the engine's smoothed heading. */
    public double getMapViewRotation() {
        return mSailsLocManager.getSmoothing();
    }

    /** map_scale of the current floor: metres of the map per metre walked (SAILSMapView scales the accuracy circle by it). */
    public double getMapScale() {
        return mSailsLocManager.getFloorScaleFactor();
    }

    /** Distance in metres between two points (haversine). */
    public double getMapDistanceByLngLat(double lon1, double lat1, double lon2, double lat2) {
        return SAILSLocationManager.haversineDistance(lon1, lat1, lon2, lat2);
    }

    /** Bearing in degrees (0 = north, clockwise) from (lon1, lat1) to (lon2, lat2). */
    public static double GetBearDegree(double lon1, double lat1, double lon2, double lat2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        double deg = Math.toDegrees(Math.atan2(y, x));
        return (deg + 360.0) % 360.0;
    }

    // =====================================================================================
    // routing
    // =====================================================================================

    /**
     * Builds the routing graph of the building folder: every floor's path.xml and region.xml,
     * joined across floors by the transfer regions (self / goto), into the 007 BuildingDataBase
     * that LocationRegion and the routing read as mSailsLocManager.currentBDB.
     */
    void loadRouteGraph(File dir, String id, String name) throws IOException, XmlPullParserException {
        BuildingDataBase bdb = new BuildingDataBase(id, name);
        bdb.buildingFilePath = dir;
        if (!bdb.importFloorListFromXML(dir))
            throw new IOException("no readable floorlist.xml in " + dir);
        mSailsLocManager.currentBDB = bdb;
    }

    private MapDataBase getRouteFloor(String floorName) {
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        if (bdb == null || floorName == null) return null;
        for (MapDataBase mdb : bdb.floorLists) {
            if (floorName.equals(mdb.floorName)) return mdb;
        }
        return null;
    }

    // routing result for a path found by the BuildingDataBase (null path = no route)
    private RoutingInfo makeRoutingInfo(List<GeoNode> path) {
        RoutingInfo ri = new RoutingInfo();
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        if (path == null || path.isEmpty() || bdb == null) {
            ri.success = false;
            ri.pathNodes = null;
            return ri;
        }
        ri.success = true;
        ri.pathNodes = path;
        ri.distance = (int) Math.round(bdb.getPathLength(path));
        ri.floorRemainingDistance = (int) Math.round(bdb.getFirstFloorPathLength(path));
        ri.remainingDistance = ri.floorRemainingDistance;
        ri.currentFloorRemainDistance = ri.floorRemainingDistance;
        return ri;
    }

    /** Route from the current location to the target region. */
    public RoutingInfo route3D(LocationRegion target) {
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        MapDataBase floor = getRouteFloor(getFloor());
        if (bdb == null || floor == null || target == null) return makeRoutingInfo(null);
        bdb.savedStartNodeLonLat = null;
        return makeRoutingInfo(bdb.pathArrange3D(getLongitude(), getLatitude(), floor, target, false));
    }

    /** Route from the start region (its first path node, else its center) to the target region. */
    public RoutingInfo route3D(LocationRegion start, LocationRegion target) {
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        if (bdb == null || start == null || target == null || start.floor == null) return makeRoutingInfo(null);
        double lon = start.getCenterLongitude(), lat = start.getCenterLatitude();
        if (start.mPathNodeList != null && !start.mPathNodeList.isEmpty()) {
            lon = start.mPathNodeList.get(0).getLongitude();
            lat = start.mPathNodeList.get(0).getLatitude();
        }
        bdb.savedStartNodeLonLat = null;
        return makeRoutingInfo(bdb.pathArrange3D(lon, lat, start.floor, target, false));
    }

    /**
     * Follows the saved route: the current location is projected onto the saved path (same floor),
     * the route continues from there; offset = metres between the location and the path.
     * Without a saved path the target is routed anew.
     */
    public RoutingInfo route3DwithSavedRoutedPath(List<GeoNode> savedPath, LocationRegion target) {
        return route3DwithSavedRoutedPath(savedPath, savedPath, target);
    }

    private GeoNode savedPathHere = null;

    public RoutingInfo route3DwithSavedRoutedPath(List<GeoNode> savedPath, List<GeoNode> gpsPath, LocationRegion target) {
        List<GeoNode> path = gpsPath != null ? gpsPath : savedPath;
        if (path == null || path.size() < 2) {
            RoutingInfo ri = route3D(target);
            ri.fullPathNodes = ri.gpsPathNodes = ri.routePoints = ri.pathNodes;
            return ri;
        }
        double lon = getLongitude(), lat = getLatitude();
        int floorNumber = getFloorNumber();
        int bestIndex = -1;
        double bestDistance = Double.MAX_VALUE, bestLon = lon, bestLat = lat;
        for (int i = 0; i < path.size() - 1; i++) {
            GeoNode a = path.get(i), b = path.get(i + 1);
            if (a == savedPathHere) continue;   // the leg from the last location onto the path is not the route
            if (a.floornumber != floorNumber || b.floornumber != floorNumber) continue;
            // projection onto segment a-b in a local metric frame
            double kx = Math.cos(Math.toRadians(lat));
            double ax = (a.longitude - lon) * kx, ay = a.latitude - lat;
            double bx = (b.longitude - lon) * kx, by = b.latitude - lat;
            double dx = bx - ax, dy = by - ay;
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : -(ax * dx + ay * dy) / len2;
            if (t < 0) t = 0;
            if (t > 1) t = 1;
            double pLon = a.longitude + (b.longitude - a.longitude) * t;
            double pLat = a.latitude + (b.latitude - a.latitude) * t;
            double d = getMapDistanceByLngLat(lon, lat, pLon, pLat);
            if (d < bestDistance) {
                bestDistance = d;
                bestIndex = i;
                bestLon = pLon;
                bestLat = pLat;
            }
        }
        if (bestIndex < 0) {
            RoutingInfo ri = route3D(target);
            ri.offset = Integer.MAX_VALUE;
            ri.fullPathNodes = ri.gpsPathNodes = ri.routePoints = savedPath;
            return ri;
        }
        List<GeoNode> rest = new ArrayList<GeoNode>();
        GeoNode here = savedPathHere = new GeoNode(lon, lat);
        here.floornumber = floorNumber;
        here.floorname = getFloor();
        here.floorDesc = path.get(bestIndex).floorDesc;
        rest.add(here);
        GeoNode projected = new GeoNode(bestLon, bestLat);
        projected.floornumber = path.get(bestIndex).floornumber;
        projected.floorname = path.get(bestIndex).floorname;
        projected.floorDesc = path.get(bestIndex).floorDesc;
        projected.BelongsRegion = path.get(bestIndex).BelongsRegion;
        rest.add(projected);
        rest.addAll(path.subList(bestIndex + 1, path.size()));
        setProjectedPoint(bestLon, bestLat);
        RoutingInfo ri = makeRoutingInfo(rest);
        ri.offset = (int) Math.round(bestDistance);
        ri.oldPathList = path;
        ri.fullPathNodes = ri.gpsPathNodes = ri.routePoints = savedPath;
        return ri;
    }

    /** The regions ordered by the length of the route from the current location; unreachable ones last. */
    public List<LocationRegion> sortLocationRegionsByPathLength(List<LocationRegion> regions) {
        final List<LocationRegion> sorted = new ArrayList<LocationRegion>();
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        MapDataBase floor = getRouteFloor(getFloor());
        if (regions == null) return sorted;
        sorted.addAll(regions);
        if (bdb == null || floor == null) return sorted;
        final java.util.Map<LocationRegion, Double> lengths = new java.util.IdentityHashMap<LocationRegion, Double>();
        bdb.savedStartNode = null;
        bdb.savedStartNodeLonLat = null;
        for (LocationRegion lr : regions) {
            List<GeoNode> path = bdb.pathArrange3DForMultiplePOIs(getLongitude(), getLatitude(), floor, lr);
            lengths.put(lr, path == null ? Double.MAX_VALUE : bdb.getPathLength(path));
        }
        bdb.savedStartNode = null;
        java.util.Collections.sort(sorted, new java.util.Comparator<LocationRegion>() {
            @Override
            public int compare(LocationRegion a, LocationRegion b) {
                return Double.compare(lengths.get(a), lengths.get(b));
            }
        });
        return sorted;
    }

    /** Forgets the cached shortest-path tree (after a change of route mode or options). */
    public void clearRouteCache() {
        BuildingDataBase bdb = mSailsLocManager.currentBDB;
        if (bdb != null) {
            bdb.savedStartNode = null;
            bdb.savedStartNodeLonLat = null;
        }
    }

    public void setPathRoutingNodeList(List<GeoNode> nodes) {
        mSailsLocManager.pathRoutingNodeList = nodes;
    }

    public void setRouteStartLngLat(double lon, double lat) {
        this.routeStartLon = lon;
        this.routeStartLat = lat;
    }

    public void setRoutingStart(double lon, double lat) {
        setRouteStartLngLat(lon, lat);
    }

    public void setProcessTargetLonLat(double lon, double lat) {
        this.processTargetLon = lon;
        this.processTargetLat = lat;
    }

    public void setProjectedPoint(double lon, double lat) {
        this.projectedLon = lon;
        this.projectedLat = lat;
    }

    public void setCenter(double lon, double lat) {
        this.centerLon = lon;
        this.centerLat = lat;
    }

    // =====================================================================================
    // inner types
    // =====================================================================================

    /** A position: longitude/latitude plus the floor it is on and the region it lies in. */
    public static class GeoNode {
        public double longitude;
        public double latitude;
        public int floornumber = -1;
        public String floorname = null;
        public String floorDesc = null;
        public LocationRegion BelongsRegion = null;

        public GeoNode(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    /** Result of a route calculation. */
    public static class RoutingInfo {
        public boolean success = false;
        public int offset = 0;
        public int distance = 0;
        public int remainingDistance = 0;
        public int floorRemainingDistance = 0;
        public int currentFloorRemainDistance = 0;
        public List<GeoNode> pathNodes = new ArrayList<GeoNode>();
        public List<GeoNode> fullPathNodes = null;
        public List<GeoNode> gpsPathNodes = null;
        public List<GeoNode> routePoints = null;
        public List<GeoNode> oldPathList = null;

        public int getDistance() {
            return distance;
        }

        public List<GeoNode> getPathNodes() {
            return pathNodes;
        }
    }

    public enum SignalStatus {
        STATUS_UNAVAILABLE,
        STRONG_BEACON_SIGNAL
    }

    /**
     * A node of an OSM-style map file (magic-node / path / region / boundary files):
     * (id, type, lon, lat, mac address, normal angle, height). The per-generation names
     * TaggedNode, MapPoint, MapNode and SailsPoint are this same node.
     */
    public static class Node {
        public final int id;
        public final int type;
        public double longitude;
        public double latitude;
        public final String macaddress;
        public final float normal_angle;
        public final float height;

        public Node(int id, String type, double longitude, double latitude, String macaddress, double normal_angle, double height) {
            this.id = id;
            this.type = typeOf(type);
            this.longitude = longitude;
            this.latitude = latitude;
            this.macaddress = macaddress;
            this.normal_angle = (float) normal_angle;
            this.height = (float) height;
        }

        /** "MN-S01" -> 1, "MN-P01" -> 2 (MagicNodeDataBase.TYPE), anything else 0. */
        static int typeOf(String type) {
            for (int i = 0; i < MagicNodeDataBase.TYPE.length; i++) {
                if (MagicNodeDataBase.TYPE[i].equalsIgnoreCase(type)) return i + 1;
            }
            return 0;
        }
    }

    /** Node as the 001 map parser names its parts (numericId = type, altitude = mac, scale = angle, kind = height). */
    public static class TaggedNode extends Node {
        public final int numericId;
        public final String altitude;
        public final float scale;
        public final float kind;

        public TaggedNode(int id, String type, double longitude, double latitude, String mac, double angle, double height) {
            super(id, type, longitude, latitude, mac, angle, height);
            this.numericId = this.type;
            this.altitude = this.macaddress;
            this.scale = this.normal_angle;
            this.kind = this.height;
        }
    }

    /** Node as the 006 map parser names its position (lon, lat). */
    public static class MapPoint extends Node {
        public final double lon;
        public final double lat;

        public MapPoint(int id, String type, double longitude, double latitude, String mac, double angle, double height) {
            super(id, type, longitude, latitude, mac, angle, height);
            this.lon = longitude;
            this.lat = latitude;
        }
    }

    /** A wall / boundary segment from (lon1, lat1) to (lon2, lat2). */
    public static class BoundaryLine {
        public final double lon1, lat1, lon2, lat2;

        public BoundaryLine(double lon1, double lat1, double lon2, double lat2) {
            this.lon1 = lon1;
            this.lat1 = lat1;
            this.lon2 = lon2;
            this.lat2 = lat2;
        }
    }

    /** Boundary segment as the 001 engine names its ends (x = longitude, y = latitude). */
    public static class Segment extends BoundaryLine {
        public final double x1, y1, x2, y2;

        public Segment(double lon1, double lat1, double lon2, double lat2) {
            super(lon1, lat1, lon2, lat2);
            this.x1 = lon1;
            this.y1 = lat1;
            this.x2 = lon2;
            this.y2 = lat2;
        }
    }

    /** Boundary segment as the 006 floor map creates it. */
    public static class GeoZoneListener extends BoundaryLine {
        public GeoZoneListener(double lon1, double lat1, double lon2, double lat2) {
            super(lon1, lat1, lon2, lat2);
        }
    }

    public static class Zone {
    }

    public static class PendingEvent {
    }

    public interface OnFinishCallback {
        void onSuccess(String response);

        void onFailed(String response);
    }

    public interface OnLoadStatusCallback {
        void onCacheLoaded();

        void onNetworkLoadingProgress(boolean done, int progress);

        void onNetworkLoadingFailed(String message);
    }

    public interface OnLocationChangeEventListener {
        void OnLocationChange();
    }

    public interface OnFloorChangeListener {
        void onFloorChanged(String floorName);
    }

    public interface NeedMagneticCalibrationCallback {
        void onNeedCalibration(int accuracy);

        void onFinishCalibration();

        void onCalibrationTiltAngleUpdated(float tiltX, float tiltY, List<Integer> histogram, int progress);
    }

    public interface BLEScanFailCallback {
        void onScanFailCallback(int errorCode);
    }

    public interface OnBTLEPushEventListener {
        void OnPush(Beacon beacon);

        void OnNothingPush();
    }

    public interface OnBLEPositionInitializeCallback {
        void onStart();

        void onFixed();

        void onTimeOut();
    }

    public interface OnPositionInitialTimeOutCallback {
        void onTimeOut();
    }

    public interface OnResetFinishCallback {
        void onFinishReset();
    }

    public interface OnBLEScanCallback {
        void onLeScan(BluetoothDevice device, int rssi);
    }

    public interface SignalStatusChangeCallback {
    }
}
