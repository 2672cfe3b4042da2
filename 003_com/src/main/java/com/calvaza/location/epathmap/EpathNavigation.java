/*
 * Wraps the SAILS indoor positioning engine and its map view to locate the user in a building and
 * plan routes to chosen regions. Construction creates the engine and view, then queries the Parse
 * project list in the background. The project whose object id matches supplies a token and
 * building id to load the cloud building. Once that building arrives from cache or network, map
 * settings, routing and locating are applied. Callers then pass target ids to setTargetId, which
 * resolves them to regions only after loading, and call startRouting for one UserToTargetData per
 * target with distance and position or an error code. Setup failures go to the single registered
 * UserToTargetLocationListener, and stopNavigation drops the engine and view so pending callbacks
 * return early.
 */
package com.calvaza.location.epathmap;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.parse.ParseQuery;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.calvaza.location.R;
import com.calvaza.location.epathmap.model.bean.InitNavErrorException;
import com.calvaza.location.epathmap.model.bean.UserToTargetData;
import com.calvaza.location.epathmap.model.parse.App;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.utils.L;
import com.calvaza.location.epathmap.utils.T;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EpathNavigation {

    private SAILS sailsEngine;
    private SAILSMapView mapView;

    private PathRoutingManager routingManager;
    private Context context;

    private double navigationZoom;

    private Project project;
    private App app;
    private String projectId;
    /**
     * Ids kept by the last setTargetId call; in the loaded case it grows in step with
     * targetRegions, so index i of both names the same target.
     */
    private ArrayList<String> targetIds = null;
    private String targetName;
    private int locationMode;
    private final int navigationType;

    private UserToTargetLocationListener listener;

    /**
     * Last progress from network loading; it starts at -100 so setTargetId treats the map as
     * unloaded until progress reaches 100 or a load sets mapCached.
     */
    private int loadProgress = -100;

    /**
     * True while waiting for the project query; the first successful result clears it, and query
     * errors are only reported while it is still set.
     */
    private boolean loading = true;
    private boolean ready = true;

    /**
     * Set once the building has been applied; it keeps the network progress callback from applying
     * settings and toggling location a second time.
     */
    private boolean mapCached;
    /**
     * Regions resolved by the last setTargetId in the loaded case; null until setTargetId gets a
     * non-null list, which startRouting reports as code 8.
     */
    private ArrayList<LocationRegion> targetRegions;
    private Activity activity;

    /**
     * setTargetId runs right after loadProjectMap has only started a background query, so unless
     * the map already counts as loaded each id comes back as a pending entry, and setTargetId must
     * be called again after loading to fill targetRegions.
     */
    public EpathNavigation(Context context, String projectId, ArrayList<String> targetIds) {
        this.projectId = projectId;
        this.context = context;
        if(this.targetIds == null ){
            this.targetIds = targetIds;
        }else{
            this.targetIds.clear();
            this.targetIds = targetIds;
        }

        locationMode = 1;
        navigationType = 4;

        initEngine();
        loadProjectMap();

        setTargetId(this.targetIds);

    }
    public EpathNavigation(Context context,String projectId) {
        this.projectId = projectId;
        this.context = context;

        locationMode = 1;
        navigationType = 4;

        initEngine();
        loadProjectMap();

    }


    /**
     * Set tagrget ID list. can set one or more ID
     * @param ids tagrget ID list
     *
     */
    public ArrayList<UserToTargetData> setTargetId(ArrayList<String> ids) {
        // Builds one result per id, and each call replaces targetIds and targetRegions. While the
        // map is unloaded, ids are kept but no region is resolved, so a later startRouting finds
        // an empty region list and returns an empty result.
        ArrayList<UserToTargetData> arr = new ArrayList<UserToTargetData>();
        if(ids != null ){
            targetIds = new ArrayList<>();
            targetRegions = new ArrayList<LocationRegion>();
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                L.e("dddd","hasCached" + mapCached);
                // The map counts as loaded when a cache or network load was applied or progress
                // reached 100; for example, progress 60 with nothing applied gives a not-ready
                // entry.
                if(!mapCached && loadProgress < 100){
                    UserToTargetData item = new UserToTargetData();
                    item.setSuccess(false);
                    item.setTargetId(id);
                    item.setErrorCode(4);
                    item.setErrorCode(7);
                    item.setErrorMessage("正在加载地图!");
                    arr.add(item);

                    targetIds.add(id);
                }else{
                    // An id matching no region, or only a region of type freedom, boundary or
                    // lock, gets a failed entry with no error code and is not added to targetIds,
                    // keeping both lists the same length.
                    LocationRegion region = findRegionByUuid(id);
                    if (region == null) {
                        UserToTargetData missing = new UserToTargetData();
                        missing.setSuccess(false);
                        missing.setTargetId(id);
                        arr.add(missing);
                        continue;
                    }
                    UserToTargetData item = new UserToTargetData();
                    item.setSuccess(true);
                    item.setTargetId(id);
                    item.setTarget(region.getName());
                    item.setTargetFloor(region.getFloorNumber());

                    targetIds.add(id);
                    arr.add(item);

                    targetRegions.add(region);
                }

            }
        }else{
            // A null list yields a single failed entry with code 8 and no target id.
            UserToTargetData item = new UserToTargetData();
            item.setSuccess(false);
            item.setErrorCode(8);
            item.setErrorMessage("没有设置目的地列表!");
            arr.add(item);
        }
        return arr;
    }

    /**
     * Creates the engine and map view and wires their callbacks; only the BLE scan failure and
     * floor change callbacks act, the rest are empty.
     */
    private void initEngine(){

        sailsEngine = new SAILS(context);
        sailsEngine.setServerURL("https://cloud.e-path.cn");

        // Static field, so it applies to every LocationRegion in the process.
        LocationRegion.FONT_LANGUAGE = 0;

        mapView = new SAILSMapView(context);
        mapView.setSAILSEngine(sailsEngine);
        mapView.setOutsourcingPath(new File(Environment.getExternalStorageDirectory(), "ecsgroup").toString());

        sailsEngine.setMagneticCalibrationCallback(new SAILS.NeedMagneticCalibrationCallback() {
            @Override
            public void onNeedCalibration(int i) {

            }

            @Override
            public void onFinishCalibration() {

            }

            @Override
            public void onCalibrationTiltAngleUpdated(float v, float v1, List<Integer> list, int i) {

            }
        });
        sailsEngine.setBLEScanFailCallback(new SAILS.BLEScanFailCallback() {
            @Override
            public void onScanFailCallback(int i) {
                // A BLE scan failure goes to the listener as code 0 and is dropped if no listener
                // is registered yet.
                InitNavErrorException exception = new InitNavErrorException(0,"蓝牙需要重启");
                if(listener != null){
                    listener.onError(exception);
                }
            }
        });

        sailsEngine.setOnFloorChangeListener(new SAILS.OnFloorChangeListener() {
            @Override
            public void onFloorChanged(String floorName) {
                // When the engine reports a new floor, the view switches to the map of the floor
                // the user is on.
                mapView.loadCurrentLocationFloorMap();
            }
        });


        sailsEngine.setOnLocationChangeEventListener(new SAILS.OnLocationChangeEventListener() {
            @Override
            public void OnLocationChange() {

            }
        });

        sailsEngine.setOnFloorChangeListener(new SAILS.OnFloorChangeListener() {
            @Override
            public void onFloorChanged(String s) {
                if (mapView != null) {
                    mapView.loadCurrentLocationFloorMap();
                }
            }
        });

        mapView.setOnModeChangedListener(new SAILSMapView.OnModeChangedListener() {
            @Override
            public void onModeChanged(int i) {

            }
        });

        mapView.setOnFloorChangedListener(new SAILSMapView.OnFloorChangedListener() {

            @Override
            public void onFloorChangedBefore(String s) {

            }

            @Override
            public void onFloorChangedAfter(String s) {

            }
        });
    }

    /**
     * Only one listener is kept; a new call replaces the old one, and every use checks for null,
     * so passing null silences errors.
     */
    public void registerUserToTargetLocationListener(UserToTargetLocationListener listener){
        this.listener = listener;
    }

    public boolean isUserInMap(){
        // True only with a location fix whose current latitude and longitude fall inside the map;
        // after stopNavigation the null engine short-circuits this to false.
        if(sailsEngine != null && sailsEngine.isLocationFix() && mapView.isInMap(new GeoPoint(sailsEngine.getLatitude(),sailsEngine.getLongitude()))){
            return true;
        }
        return false;
    }

    /**
     * start routing，ensure: this engine is loaded correctly and set target -id
     * @return UserToTargetData array
     *
     */
    public ArrayList<UserToTargetData> startRouting() {
        // Routes from the user's position to each resolved target in order, giving one entry per
        // target: code 6 without a fix, code 5 when routing fails.
        ArrayList<UserToTargetData> arr = new ArrayList<UserToTargetData>();
        if(targetRegions != null){
            for(int i = 0; i < targetRegions.size() ; i ++){
                /**
                 *  注意： 地图没有加载完成情况下不可以使用此功能，会出现 null point 异常
                 * */
                LocationRegion region = targetRegions.get(i);
                // The shared index holds because setTargetId adds to targetIds and targetRegions
                // together in the loaded case.
                String id =  targetIds.get(i);
                if(isUserInMap()) {
                    SAILS.RoutingInfo routeInfo = sailsEngine.route3D(region);
                    if (routeInfo.success) {

                        int distance = routeInfo.getDistance();

                        L.e("dddd distance", distance + "");
                        // targetName keeps the name of the last target routed successfully.
                        targetName = region.getName();

                        UserToTargetData item = new UserToTargetData();
                        item.setSuccess(true);
                        item.setTargetId(id);
                        item.setTargetFloor(region.getFloorNumber());
                        item.setTarget(targetName);
                        item.setToTargetDistance(distance);
                        item.setLocationFloor(sailsEngine.getFloorNumber());
                        double latitude = sailsEngine.getLatitude();
                        double longitude = sailsEngine.getLongitude();
                        item.setLongitude(longitude);
                        item.setNearLocationRegionUUid(region.uuid);
                        item.setLatitude(latitude);
                        item.setNearLocationRegionName(getCurrentRegionName());
                        String buildingName = sailsEngine.getBuildingName();

                        // The building name is left unset when the engine reports none.
                        if(buildingName != null){
                            item.setBuildingName(buildingName);
                        }
                        arr.add(item);

                    } else {
                        UserToTargetData item = new UserToTargetData();
                        item.setSuccess(false);
                        item.setTargetId(id);
                        item.setTargetFloor(region.getFloorNumber());
                        item.setErrorCode(5);
                        item.setErrorMessage("路径规划失败!");
                        arr.add(item);
                    }
                }else{
                    UserToTargetData item = new UserToTargetData();
                    item.setSuccess(false);
                    item.setTargetId(id);
                    item.setTargetFloor(region.getFloorNumber());
                    item.setErrorCode(6);
                    item.setErrorMessage("定位失败!");
                    arr.add(item);
                }
            }
        }else{
            // targetRegions is null only before any setTargetId call with a non-null list, which
            // gives one code 8 entry.
            UserToTargetData item = new UserToTargetData();
            item.setSuccess(false);
            item.setErrorCode(8);
            item.setErrorMessage("没有设置目的地列表!");
            arr.add(item);
        }

        return  arr;
    }

    /**
     * Uses the label of the first region the user is inside. If that region is of type freedom,
     * boundary or lock, or there is none, it falls back to the nearest routable region's label,
     * and to an empty string when nothing is found.
     */
    private String getCurrentRegionName(){
        String label = "";
        List<LocationRegion> locationRegions = sailsEngine.getCurrentInRegions();
        if (locationRegions != null && locationRegions.size() > 0) {
            String type = locationRegions.get(0).type;
            if(type != null && (type.equals("freedom") || type.equals("boundary") || type.equals("lock"))){
                label = findNearestLabel();
            }else{
                label = locationRegions.get(0).label;
            }
        }else{
            label = findNearestLabel();
        }
        return label;
    }

    private String findNearestLabel(){
        String label = "";
        ArrayList<LocationRegion> arr = getRoutableRegions();
        // Only inside the building: the routable regions are sorted by path length and the first
        // one's label is taken.
        if(sailsEngine.isInThisBuilding() && arr != null){
            List<LocationRegion> regionList = sailsEngine.sortLocationRegionsByPathLength(arr);
            if(regionList != null && regionList.size() > 0){
                label = regionList.get(0).label;
            }
        }
        return label;
    }
    /**
     * Gathers the regions of every floor, skipping types freedom, boundary and lock and keeping
     * regions with no type; findRegionByUuid applies the same filter.
     */
    private ArrayList<LocationRegion> getRoutableRegions(){
        List<String> floors = sailsEngine.getFloorNameList();
        ArrayList<LocationRegion> arr = new ArrayList<LocationRegion>();
        if(floors != null){
            for(String name : floors){
                List<LocationRegion> regionList = sailsEngine.getLocationRegionList(name);
                if(regionList != null){
                    for(LocationRegion region : regionList){
                        if(region.type != null){
                            String type = region.type;
                            if(type.equals("freedom") || type.equals("boundary") || type.equals("lock")){
                            }else{
                                arr.add(region);
                            }
                        }else{
                            arr.add(region);
                        }
                    }
                }
            }
        }
        return arr;
    }

    /**
     * Runs only once the engine has floors; it loads the project's floor if one is set, applies
     * its zoom and rotation angle, then sets up routing.
     */
    private void applyMapSettings() {

        if (!sailsEngine.getFloorNameList().isEmpty()) {

            if (project.getFloorName() != null) {
                mapView.loadFloorMap(project.getFloorName());
            }

            mapView.setNavigationModeYOffsetHeightRatio(0.22);
            L.e("zoomlevel1",project.getZoom() + "");
            // The zoom value is turned into a float by way of its string form.
            mapView.getMapViewPosition().setZoomLevel(Float.parseFloat(project.getZoom() + ""));
            mapView.setAnimatingToRotationAngle((float) project.getAngle());
            navigationZoom = project.getNavigationZoom();
            float xx = mapView.getMapViewPosition().getZoomLevel();

            L.e("zoomlevel2",xx + "");
            setupRouting();
        }
    }

    /**
     * Queries the app's projects in the background and loads the building of the one whose object
     * id equals projectId. The SDK's static app must be set first; otherwise a short message is
     * shown and nothing loads.
     */
    private void loadProjectMap() {
        loading = true;
        if (EpathLocationSDK.app != null) {

            app = EpathLocationSDK.app;
            ParseQuery<Project> query = (ParseQuery<Project>) EpathLocationSDK.app.getProjects().getQuery();
            // Outside debug mode, debug projects are filtered out, so a debug project id then
            // matches nothing and is reported as code 1.
            if (!EpathLocationSDK.debug) {
                query.whereEqualTo("isDebug", false);
            }
            // CACHE_THEN_NETWORK can call the callback twice, once from cache and once from
            // network; the loading flag lets only the first successful result through.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

            query.findInBackground((list, e) -> {

                if (e != null) {
                    e.printStackTrace();
                    // Error code 120 is skipped; other errors are reported as code 1, but only
                    // while still loading.
                    if (e.getCode() != 120) {
                        if (loading) {
                            InitNavErrorException exception = new InitNavErrorException(1,"没有读取地图的权限");
                            if(listener != null){
                                listener.onError(exception);
                            }
                        }
                    }
                    return;
                }

                // Also drops results arriving after stopNavigation has cleared the engine.
                if (!loading || sailsEngine == null) {
                    return;
                }
                loading = false;

                for (int i = 0; i < list.size(); i++) {
                    Project item = list.get(i);
                    if (item.getObjectId().equals(projectId)) {
                        project = item;
                        L.e("dddd map name :  ",item.getName());
                        break;
                    }
                }
                if(project == null){
                    InitNavErrorException exception = new InitNavErrorException(1,"没有读取地图的权限");
                    if(listener != null){
                        listener.onError(exception);
                    }
                    return;
                }
                // Both a token and a building id are needed to load the cloud building; an empty
                // one reports code 2.
                if ((project.getBuildingId().isEmpty() || project.getToken().isEmpty())) {

                    InitNavErrorException exception = new InitNavErrorException(2,"地图信息不完整");
                    if(listener != null){
                        listener.onError(exception);
                    }

                } else {
                    // After a cache load or successful network progress, map settings are applied
                    // and locating starts; mapCached stops the network path from repeating this.
                    sailsEngine.loadCloudBuilding(project.getToken(), project.getBuildingId(), new SAILS.OnLoadStatusCallback() {
                        @Override
                        public void onCacheLoaded() {
                            if (sailsEngine == null || mapView == null) {
                                return;
                            }
                            mapCached = true;
                                // The GPS floor layer is passed as a string.
                                sailsEngine.setGPSFloorLayer(project.getGpsFloorlayer() + "");
                                applyMapSettings();
                                toggleLocation();
                        }

                        @Override
                        public void onNetworkLoadingProgress(boolean successfully, int progress) {
                            loadProgress = progress;
                            if (successfully && !mapCached && sailsEngine != null && mapView != null) {
                                    sailsEngine.setGPSFloorLayer(project.getGpsFloorlayer() + "");
                                    L.e("dddd", "load NetworkLoading ");
                                    applyMapSettings();
                                    toggleLocation();
                                    mapCached = true;
                            }
                        }

                        @Override
                        public void onNetworkLoadingFailed(String projectId) {
                            L.e("dddd", "load map fail");
                            InitNavErrorException exception = new InitNavErrorException(3,"网络异常 加载地图失败");
                            if(listener != null){
                                listener.onError(exception);
                            }
                        }

                    });
                }
            });
        } else {
            T.showShort(R.string.ips_location_init_ipsmap_fail);
        }
    }

    /**
     * Toggles locating: a running engine is stopped and the map returns to general mode; otherwise
     * the project's thresholds are applied and locating starts. A second call would stop locating
     * again, which is why the network callback checks mapCached.
     */
    private void toggleLocation() {
        if (sailsEngine != null) {
            if (sailsEngine.isLocationEngineStarted()) {
                mapView.setLocatorMarkerVisible(false);
                mapView.invalidate();
                sailsEngine.stopLocatingEngine();
                mapView.setMode(SAILSMapView.GENERAL);
            } else {

                sailsEngine.setGPSThresholdParameter(project.getInToOut(), project.getOutToIn(), project.getPowerThreshold());
                sailsEngine.setEnvironmentIsHighBeaconDensity(true);
                applyLocationMode();
                sailsEngine.startLocatingEngine();
                L.e("dddd","start location");
            }
        }
    }


    /**
     * Searches every floor in turn for a region with this uuid, skipping types freedom, boundary
     * and lock; regions with an empty uuid never match, and null means not found.
     */
    private LocationRegion findRegionByUuid(String uuid){
        ArrayList<LocationRegion> regions = new ArrayList<LocationRegion>();
        List<String> floors = sailsEngine.getFloorNameList();
        if(floors != null){
            for(String floorName : floors){
                List<LocationRegion> regionList = sailsEngine.getLocationRegionList(floorName);
                if(regionList != null){
                    for(LocationRegion region : regionList){
                        if(region.type != null){
                            String type = region.type;
                            if(type.equals("freedom") || type.equals("boundary") || type.equals("lock")){
                                continue;
                            }
                        }
                        if (!TextUtils.isEmpty(region.uuid) && region.uuid.equals(uuid)) {
                            return region;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Routes start from the user's location and may cross location regions; the manager comes from
     * the map view, so this runs once the building has been applied.
     */
    private void setupRouting() {

        routingManager = mapView.getRoutingManager();
        routingManager.setRouteMode(6);

        routingManager.locationRegionCrossable(true);
        routingManager.setStartRegion(PathRoutingManager.MY_LOCATION);
    }

    /**
     * locationMode is set to 1 just before the switch, so case 1 is the branch taken.
     */
    private void applyLocationMode() {
        locationMode = 1;
        if (sailsEngine == null || mapView == null) {
            return;
        }

        switch (locationMode) {
            case 0:
                sailsEngine.setMode(10240);
                break;
            case 1:
                sailsEngine.setMode(2592);
                sailsEngine.setMode(2080);
                break;
            case 2:
                sailsEngine.setMode(2050);
                break;
            default:
                break;
        }


        // Inside the building the map locks on the user and turns with the phone's heading;
        // outside it uses general mode.
        if (sailsEngine.isInThisBuilding()) {
            mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
        } else
            mapView.setMode(SAILSMapView.GENERAL);
    }

    /**
     * Stops locating if it is running and drops the context, listener, engine and view. Afterwards
     * load callbacks return early, isUserInMap is false, and startRouting reports code 6 for each
     * target.
     */
    public void stopNavigation(){
        activity = null;
        context = null;
        listener = null;
        if(sailsEngine != null && sailsEngine.isLocationEngineStarted()){
            sailsEngine.stopLocatingEngine();
        }
        sailsEngine = null;
        mapView = null;
    }
}
