/*
 * Wraps an indoor positioning engine and its map view: it loads a building project from Parse,
 * runs positioning, delivers fixes to an XJLocationListener, and draws a route to a target region.
 * start() or startNavigation() calls loadCloudBuilding, which finds the project whose objectId
 * equals mapId, installs a location-change listener and loads the building. A successful load
 * posts MSG_START_ENGINE, and ClientHandler then calls startLocation and arms a timeout. A fix
 * arriving before the timeout schedules MSG_SEND_LOCATION, and sendLocation builds the XJLocation.
 * Navigation needs the building loaded first, so isNavigationPending holds a request until
 * MSG_START_ENGINE runs it. All three message codes are handled on the looper of the thread that
 * built the client.
 */
package com.alveno.location.xunjimap;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alveno.location.R;
import com.alveno.location.uploadlocation.BackgroundDataUploader;
import com.alveno.location.uploadlocation.UserAllBackgroundDataListener;
import com.alveno.location.xunjimap.model.bean.InitNavErrorException;
import com.alveno.location.xunjimap.model.parse.App;
import com.alveno.location.xunjimap.model.parse.Project;
import com.alveno.location.xunjimap.model.parse.Punch;
import com.alveno.location.xunjimap.navigation.NavigationBuilder;
import com.alveno.location.xunjimap.utils.Constants;
import com.alveno.location.xunjimap.utils.DensityUtils;
import com.alveno.location.xunjimap.utils.IpsUtils;
import com.alveno.location.xunjimap.utils.L;
import com.alveno.location.xunjimap.utils.T;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.MarkerManager;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.SwitchFloorInfo;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XJClient {

    /**
     * Codes for ClientHandler: START_ENGINE follows a building load, LOCATION_WAIT is the fix
     * timeout, and SEND_LOCATION delivers a fix.
     */
    private static final int MSG_START_ENGINE = 0x00;

    private static final int MSG_LOCATION_WAIT = 0x01;

    private static final int MSG_SEND_LOCATION = 0x02;

    private SAILS sails;

    private SAILSMapView sailsMapView;

    private String mapId;

    private String userId;

    private Project project;

    private App app;

    private XJLocationListener xjLocationListener;

    private ClientHandler handler;

    /**
     * Delay in milliseconds for MSG_LOCATION_WAIT, 10000 ms = 10 s by default. The field is
     * static, so setCallBackTimeOut on one instance changes it for every instance.
     */
    private static int TIME_OUT = 10000;

    /**
     * CACHE_THEN_NETWORK can call the find callback twice, once from cache and once from the
     * network. This flag makes only the first successful result be used, and it also suppresses
     * the error toast after that.
     */
    private boolean isFirstQueryMap = true;

    /**
     * Ensures the floor map is loaded only on the first fix, and stops the change listener from
     * scheduling a second send for that fix.
     */
    private boolean isFirstLocationFix = true;

//  ---- navigation initiation ----
    private Timer timerNav;
    private long countTime;
    private Context context;
    private boolean isRouteSuccess;
    private PathRoutingManager pathRoutingManager;
    /**
     * Last total route distance reported by onTotalDistanceRefresh while navStatus is 4 or 5.
     */
    private int currentDistance;
    private MarkerManager markerManager;
    private List<SAILS.GeoNode> navGeoNodes;
    private NavigationBuilder navigationHandler;

    private List<OverlayItem> overlayItems;
    /**
     * runNavigation sets navStatus to 4. It becomes 0 when a path is too long, and the value 6 or
     * 0 stops the navigation timer.
     */
    private int navMode;
    private int navStatus;
    private ListOverlay listOverlay;

    private String targetId = null;
    private UserToTargetLocationListener userToTargetLocationListener;
    /**
     * True when startNavigation ran before the building was loaded. MSG_START_ENGINE consumes it,
     * and a failed building load clears it.
     */
    private boolean isNavigationPending;
    //  ---- navigation initiation ----

    public static UserAllBackgroundDataListener userAllBackgroundDataListener;

    /**
     * ClientHandler uses the no-argument Handler constructor, which binds it to the calling
     * thread's Looper, so a client must be built on a thread that has one, such as the main
     * thread.
     */
    public XJClient(Context context, String mapId, String userId) {
        this.userId = userId;
        this.mapId = mapId;
        this.context = context;
        handler = new ClientHandler();
        this.sails = new SAILS(context);
        this.sails.setServerURL("https://c.navservice.example");
        this.sailsMapView = new SAILSMapView(context);
        this.sailsMapView.setSAILSEngine(sails);
    }

    /**
     * With no userId, uploadPunch leaves the userId field off the saved record.
     */
    public XJClient(Context context, String mapId) {
        this.mapId = mapId;
        this.context = context;
        handler = new ClientHandler();
        this.sails = new SAILS(context);
        this.sails.setServerURL("https://c.navservice.example");
        this.sailsMapView = new SAILSMapView(context);
        this.sailsMapView.setSAILSEngine(sails);
    }


    /**
     * Queries the app's visible projects from Parse and keeps the one whose objectId equals mapId.
     * Debug projects are excluded unless XJLocationSDK.debug is set. If XJLocationSDK.app is null,
     * it only shows a toast.
     */
    private void loadCloudBuilding() {
        isFirstQueryMap = true;
        if (XJLocationSDK.app != null) {
            app = XJLocationSDK.app;
            ParseQuery<Project> projectParseQuery = app.getProjects().getQuery();
            projectParseQuery.whereEqualTo("visible", true);
            if(!XJLocationSDK.debug) {
                projectParseQuery.whereEqualTo("isDebug", false);
            }
            projectParseQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            projectParseQuery.findInBackground((FindCallback<Project>) (objects, e) -> {
                if (e != null) {
                    e.printStackTrace();
                    // A cache miss is expected with CACHE_THEN_NETWORK, because the network result
                    // follows it, so no toast is shown for it.
                    if (e.getCode() != ParseException.CACHE_MISS) {
                        if (isFirstQueryMap) {
                            T.showShort(R.string.ips_location_no_permission_read_this_map);
                        }
                    }
                } else {
                    if (!isFirstQueryMap) return;
                    isFirstQueryMap = false;
                    for (int i = 0; i< objects.size(); i++) {
                        Project tempPro = objects.get(i);
                        // The first matching project wins. If none matches, project keeps whatever
                        // value it held before.
                        if (tempPro.getObjectId().equals(mapId)) {
                            project = tempPro;
                            break;
                        }
                    }
                    if (project == null) {
                        T.showShort(R.string.ips_location_no_permission_read_this_map);
                        return;
                    }
                    if (project.getBuildingId().isEmpty() || project.getToken().isEmpty()) {
                        T.showShort(R.string.ips_lcoation_info_lack);
                        return;
                    } else {
                        // Runs on every location change. If a fix arrives while the timeout is
                        // still pending, it cancels the timeout and sends the location 500 ms
                        // later. The second block covers a first fix that arrives with no timeout
                        // pending. Because the first block already clears isFirstLocationFix, a
                        // single fix never schedules two sends.
                        sails.setOnLocationChangeEventListener(() -> {
                            if (sails.isLocationFix()) {
                                if (handler.hasMessages(MSG_LOCATION_WAIT)) {
                                    if (xjLocationListener != null) {
                                        handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
                                        handler.removeMessages(MSG_LOCATION_WAIT);
                                        if (isFirstLocationFix) {
                                            isFirstLocationFix = false;
                                            sailsMapView.loadFloorMap(project.getGpsFloorlayer()+"");
                                        }
                                    }
                                }
                            }
                            if (sails.isLocationFix() && isFirstLocationFix) {
                                isFirstLocationFix = false;
                                sailsMapView.loadFloorMap(project.getGpsFloorlayer()+"");
                                if (xjLocationListener != null) {
                                    handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
                                }
                            }
                        });
                        sails.loadCloudBuilding(project.getToken(), project.getBuildingId(), new SAILS.OnFinishCallback() {
                            @Override
                            public void onSuccess(String s) {
                                // Posting the message, rather than calling directly, makes
                                // startLocation and any pending navigation run on the handler's
                                // thread.
                                handler.sendEmptyMessage(MSG_START_ENGINE);
                            }

                            @Override
                            public void onFailed(String errMsg) {
                                // A failed load is reported as a null location on the handler
                                // thread, and any pending navigation is dropped.
                                handler.post(() -> {
                                    isNavigationPending = false;
                                    if (xjLocationListener != null) {
                                        xjLocationListener.onReceiveLocation(null);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        } else {
            T.showShort(R.string.ips_location_init_ipsmap_fail);
        }
    }

    /**
     * Requires project to be set, because the floor layer and GPS thresholds are read from it. It
     * arms the MSG_LOCATION_WAIT timeout so that a missing fix is reported after TIME_OUT.
     */
    private void startLocation() {
        if (sails != null) {
            sails.setGPSFloorLayer(project.getGpsFloorlayer()+"");
            sails.setGPSThresholdParameter(project.getInToOut(), project.getOutToIn(), project.getPowerThreshold());
            sails.setEnvironmentIsHighBeaconDensity(true);
            // Uses the same mode value that updateNavMode applies for navMode 1.
            sails.setMode(2080);
            sails.startLocatingEngine();
            handler.sendEmptyMessageDelayed(MSG_LOCATION_WAIT, TIME_OUT);
        }
    }

    private void stopLocation() {
        if (sails != null) {
            if (sails.isLocationEngineStarted()) {
                sails.stopLocatingEngine();
            }
        }
    }

    /**
     * Dispatches the three message codes on the looper that created the client.
     */
    private class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_ENGINE:
                    startLocation();
                    // Navigation requested before the load runs here, only after the engine has
                    // started.
                    if (isNavigationPending) {
                        isNavigationPending = false;
                        runNavigation();
                    }
                    break;

                case MSG_LOCATION_WAIT:
                    if (xjLocationListener != null) {
                        // At timeout, a null location is reported only if there is still no fix,
                        // so a late fix that the listener already handled is not overridden.
                        if (!sails.isLocationFix()) {
                            xjLocationListener.onReceiveLocation(null);
                        }
                    }
                    break;

                case MSG_SEND_LOCATION:
                    sendLocation();
                    break;
            }
        }
    }

    /**
     * Takes milliseconds. It affects every instance because TIME_OUT is static, and it applies
     * only to timeouts armed after the call.
     */
    public void setCallBackTimeOut(int timeOut) {
        TIME_OUT = timeOut;
    }

    public void registerLocationListener(XJLocationListener xjLocationListener) {
        this.xjLocationListener = xjLocationListener;
    }

    public void registerUserAllLocationDataListener(UserAllBackgroundDataListener mUserAllBackgroundDataListener) {
        userAllBackgroundDataListener = mUserAllBackgroundDataListener;
    }

    /**
     * Must be called before startNavigation. mTargetId is matched against region uuid in
     * getTargetRegion.
     */
    public void registerUserToTargetLocationListener(String mTargetId, UserToTargetLocationListener mUserToTargetLocationListener) {
        targetId = mTargetId;
        userToTargetLocationListener = mUserToTargetLocationListener;
    }

    /**
     * Requires both an engine fix and a position that falls inside the map's bounds.
     */
    public boolean isLocationFix() {
        return sails != null && sails.isLocationFix() && sailsMapView.isInMap(new GeoPoint(sails.getLatitude(), sails.getLongitude()));
    }

    /**
     * Reads the loaded state before loadCloudBuilding re-runs the project query. If already
     * loaded, navigation runs at once. Otherwise it waits for MSG_START_ENGINE.
     */
    public void startNavigation() {
        boolean loaded = project != null && sails.getBuildingName() != null;
        isNavigationPending = !loaded;
        loadCloudBuilding();
        if (loaded) {
            runNavigation();
        }
    }

    private void runNavigation() {
        // Must come first, because showPathRoute uses pathRoutingManager and overlayItems, which
        // are created here.
        initRoutingManger();
        showPathRoute();
        navMode = 1;
        navStatus = 4;
        updateNavMode();
        initNavigation();
        startNavTimerTask();
    }

    /**
     * An empty or null uploadUrl falls back to a fixed value. Each call starts a new uploader
     * keyed by the device ID.
     */
    public void getUserAllLocationData(final String userId, int backGroundSpaceTime,String uploadUrl) {
        String url;
        if (TextUtils.isEmpty(uploadUrl)) {
             url = "05rQwjfdSO";
        }else {
            url = uploadUrl;
        }
        BackgroundDataUploader uploader = new BackgroundDataUploader();
        uploader.setSpaceTime(backGroundSpaceTime);
        uploader.startUpload(url, IpsUtils.getDeviceID());
    }


    public void start() {
        // A timeout or send is already queued, so a repeated start() adds no duplicates.
        if (handler.hasMessages(MSG_LOCATION_WAIT) || handler.hasMessages(MSG_SEND_LOCATION)) {
            return;
        }
        // The project is known but the engine is stopped, for example after stop(), so it restarts
        // without querying Parse again.
        if (sails != null && project != null && !sails.isLocationEngineStarted()) {
            startLocation();
            return;
        }
        // Already fixed: deliver after the usual 500 ms. If not fixed, only the timeout is
        // re-armed. With no project or no listener, everything is reloaded.
        if (sails != null && project != null && sails.isLocationFix() && xjLocationListener != null) {
            handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
        } else if (sails != null && project != null && !sails.isLocationFix() && xjLocationListener != null) {
            handler.sendEmptyMessageDelayed(MSG_LOCATION_WAIT, TIME_OUT);
        } else {
            loadCloudBuilding();
        }
    }

    /**
     * A MSG_SEND_LOCATION already in the queue is not removed and still fires after stop().
     */
    public void stop() {
        stopLocation();
        handler.removeMessages(MSG_START_ENGINE);
        handler.removeMessages(MSG_LOCATION_WAIT);
    }

    /**
     * Saves a Punch record only when needUpload is true and both project and app are set. The
     * floor, position, optional region and userId come from the engine's current state, and the
     * save result is only logged.
     */
    private void uploadPunch(String regionName, boolean needUpload) {
        if (needUpload && project != null && app != null) {
            ParseObject punch = new Punch();
            punch.put("floor", sails.getFloor());
            if (!TextUtils.isEmpty(regionName)) {
                punch.put("locationRegion", regionName);
            }
            punch.put("lonlat", new ParseGeoPoint(sails.getLatitude(), sails.getLongitude()));
            if (userId != null) {
                punch.put("userId", userId);
            }
            punch.put("project", project);
            punch.put("app", app);
            punch.put("appName", Constants.getAppName(XJLocationSDK.context));
            punch.saveInBackground((SaveCallback) e -> {
                if (e != null) {
                    L.e(context.getString(R.string.ipsmap_update_car_fail), e.getCause() + "  " + e.getMessage());
                } else {
                    L.e("eeee", context.getString(R.string.ipsmap_update_car_sucess));
                }
            });
        }
    }

    private void sendLocation() {
        double lat = sails.getLatitude();
        double lon = sails.getLongitude();
        // The (int) cast truncates, so any latitude and longitude both within (-1, 1) count as no
        // position. For example, lat 0.7 and lon -0.3 both become 0, and nothing is sent.
        if ((int) lat == 0 && (int) lon == 0) {
            return;
        }
        XJLocation xjLocation = new XJLocation();
        xjLocation.setFloor(sails.getFloor());
        xjLocation.setLatitude(lat);
        xjLocation.setLongitude(lon);
        xjLocation.setFloorDescription(sails.getFloorDescription(sails.getFloor()));
        xjLocation.setInThisMap(sailsMapView.isInMap(new GeoPoint(sails.getLatitude(), sails.getLongitude())));
        xjLocation.setBuildingName(sails.getBuildingName());
        // Collects the labels of every region the engine reports the user is inside. A null or
        // empty region list gives an empty list.
        List<LocationRegion> region = sails.getCurrentInRegions();
        final ArrayList<String> regionStr = new ArrayList<>();
        if (region != null && region.size() > 0) {
            for (LocationRegion oneRegion : region) {
                regionStr.add(oneRegion.label);
            }
        }
        xjLocation.setCurrentRegions(regionStr);
        // Runs on the handler thread. Callers schedule this only after checking that
        // xjLocationListener is not null.
        xjLocationListener.onReceiveLocation(xjLocation);
    }

    /**
     * Returns the label of the region with the shortest path from the user, drawn from
     * getAllRegionList. It returns an empty string when the user is outside the building or no
     * region is sorted.
     */
    private String getNearestLocationRegionFromAll() {
        String nearestRegion = "";
        List<LocationRegion> regionsList = getAllRegionList();
        if (sails.isInThisBuilding()) {
            if (regionsList != null) {
                List<LocationRegion> sortedLocationRegions =
                        sails.sortLocationRegionsByPathLength(regionsList);
                if (sortedLocationRegions != null && sortedLocationRegions.size() > 0) {
                    nearestRegion = sortedLocationRegions.get(0).label;
                }
            }
        }
        return nearestRegion;
    }

    /**
     * Gathers regions from every floor and skips those of type freedom, boundary or lock. Regions
     * with a null type are kept.
     */
    private ArrayList<LocationRegion> getAllRegionList() {
        ArrayList<LocationRegion> regionsList = new ArrayList<>();
        List<String> floorList = sails.getFloorNameList();
        if (floorList != null) {
            for (String floor : floorList) {
                List<LocationRegion> locationRegions = sails.getLocationRegionList(floor);
                if (locationRegions != null) {
                    for (LocationRegion locationRegion : locationRegions) {
                        String regionStr = locationRegion.type;
                        if (regionStr != null) {
                            if (regionStr.equals("freedom") ||
                                    regionStr.equals("boundary") ||
                                    regionStr.equals("lock")) {
                                continue;
                            }
                        }
                        regionsList.add(locationRegion);
                    }
                }
            }

        }
        return regionsList;
    }

    /**
     * Only the first current region is examined. If its type is excluded, or there is no current
     * region, the result falls back to the nearest region by path length.
     */
    public String getNearestLocationRegion() {
        String nearestRegion;
        List<LocationRegion> region = sails.getCurrentInRegions();
        if (region != null) {
            if (region.size() > 0) {
                LocationRegion firstRegion = region.get(0);

                String regionStr = firstRegion.type;
                if (regionStr != null) {
                    if (regionStr.equals("freedom") ||
                            regionStr.equals("boundary") ||
                            regionStr.equals("lock")) {
                        nearestRegion = getNearestLocationRegionFromAll();
                    }else {
                        nearestRegion = firstRegion.label;
                    }
                }else {
                    nearestRegion = firstRegion.label;
                }
            }else {
                nearestRegion = getNearestLocationRegionFromAll();
            }
        }else {
            nearestRegion = getNearestLocationRegionFromAll();
        }
        return nearestRegion;
    }

    /**
     * Cancels any earlier timer so that repeated navigations never run two timers. The new timer
     * ticks once per second after a 1 s delay, on the Timer's own thread.
     */
    private void startNavTimerTask() {
        countTime = 0;
        if (timerNav != null) {
            timerNav.cancel();
        }
        timerNav = new Timer();
        timerNav.schedule(new NavTimerTask(), 1000, 1000);
    }

    private void showPathRoute() {
        overlayItems.clear();
        sails.clearRouteCache();
        // route from the user to the target registered by registerUserToTargetLocationListener
        LocationRegion target = getTargetRegion(targetId);
        if (target == null) {
            if (userToTargetLocationListener != null)
                userToTargetLocationListener.onError(new InitNavErrorException(4, "没有找到目的地,请检查id是否正确!"));
            return;
        }
        pathRoutingManager.setStartRegion(PathRoutingManager.MY_LOCATION);
        pathRoutingManager.setTargetRegion(target);
        pathRoutingManager.enableHandler();
    }

    /**
     * Linear search by uuid. A null uuid returns null without searching.
     */
    private LocationRegion getTargetRegion(String uuid) {
        if (uuid == null) return null;
        for (LocationRegion region : getAllRegionList()) {
            if (uuid.equals(region.uuid)) {
                return region;
            }
        }
        return null;
    }

    private void initRoutingManger() {
        pathRoutingManager = sailsMapView.getRoutingManager();
        pathRoutingManager.getPathPaint().setColor(0xff4990e2);
        pathRoutingManager.getPathPaint().setStyle(Paint.Style.STROKE);
        pathRoutingManager.getPathPaint().setAlpha(255);
        // Widths are scaled by screen density. At density 3.0, the path is 8 * 3 = 24 px and the
        // outline is 13 * 3 = 39 px, so the outline shows 7.5 px on each side.
        pathRoutingManager.getPathPaint().setStrokeWidth(8 * ScreenDensity.density);
        pathRoutingManager.getPathPaint().setStrokeJoin(Paint.Join.ROUND);
        pathRoutingManager.getPathPaint().setStrokeCap(Paint.Cap.ROUND);
        pathRoutingManager.getPathPaint().setFilterBitmap(true);
        pathRoutingManager.getPathPaint().setAntiAlias(true);
        // setAlpha replaces only the alpha byte, so this fully transparent white ends up as white
        // at alpha 200.
        pathRoutingManager.getPathStrokePaint().setColor(0x00ffffff);
        pathRoutingManager.getPathStrokePaint().setStyle(Paint.Style.STROKE);
        pathRoutingManager.getPathStrokePaint().setAlpha(200);
        pathRoutingManager.getPathStrokePaint().setStrokeWidth(13 * ScreenDensity.density);
        pathRoutingManager.getPathStrokePaint().setStrokeJoin(Paint.Join.ROUND);
        pathRoutingManager.getPathStrokePaint().setStrokeCap(Paint.Cap.ROUND);
        pathRoutingManager.getPathStrokePaint().setFilterBitmap(true);
        pathRoutingManager.getPathStrokePaint().setAntiAlias(true);
        pathRoutingManager.setRouteMode(6);
        pathRoutingManager.locationRegionCrossable(true);
        markerManager = sailsMapView.getMarkerManager();
        listOverlay = new ListOverlay();
        overlayItems = listOverlay.getOverlayItems();
        pathRoutingManager.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener() {
            @Override
            public void onArrived(LocationRegion arrivalRegion) {

            }

            @Override
            public void onRouteSuccess() {
                isRouteSuccess = true;
                // Binds to the looper of the thread that calls onRouteSuccess and waits 100 ms
                // before fitting the map. The fit uses the screen width minus 160 dp as padding,
                // then rotates the map to the project's angle.
                new Handler().postDelayed(() -> {
                    sailsMapView.setMode(SAILSMapView.GENERAL);

                    int padding = DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 160);
                    sailsMapView.autoSetMapZoomAndView(pathRoutingManager.getCurrentFloorRoutingPathNodes(), padding);
                    sailsMapView.setAnimatingToRotationAngle((float) project.getAngle());

                    if (navigationHandler != null) {
                        navigationHandler.clear();
                    }
                    List<SAILS.GeoNode> allOfPath = pathRoutingManager.getCurrentAllPathNodes();
                    if (allOfPath == null) return;
                    // A path under 10000 nodes gets a new NavigationBuilder. A longer one sets
                    // navStatus to 0, which cancels the nav timer on its next tick.
                    if (allOfPath.size() < 10000) {
                        navigationHandler = new NavigationBuilder(sails, allOfPath);
                    } else {
                        T.showShort(context.getString(R.string.ipsmap_loction_error2));
                        navStatus = 0;
                    }
                }, 100);
            }

            @Override
            public void onRouteFail() {
                isRouteSuccess = false;
            }

            @Override
            public void onPathRearranged() {
                // When navMode is not 0, re-enables the routing handler so the rearranged path is
                // followed, and shows a toast.
                if (navMode != 0) {
                    pathRoutingManager.enableHandler();
                    T.showShort("路径重新规划");
                }
            }

            @Override
            public void onPathDrawFinish() {

            }

            @Override
            public void onTotalDistanceRefresh(int i) {
                if (navStatus == 4 || navStatus == 5) {
                    currentDistance = i;
                    // Distances above 10000 are still stored in currentDistance but are not
                    // logged.
                    if (i > 10000) {
                        return;
                    }
                    if (navStatus == 4) {
                        String stance = context.getString(R.string.ipsmap_left) + i + context.getString(R.string.ipsmap_left2) + IpsUtils.getDistanceTime(i);
                        L.e("ddddd", "stance" + stance);
                    }
                }
            }

            @Override
            public void onReachNearestTransferDistanceRefresh(int distance, int floorChange) {
            }

            @Override
            public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> list, int currentFloorIndex) {
            }
        });
    }

    private void initNavigation() {
        // Starts the engine again, on top of the start already made by startLocation.
        sails.startLocatingEngine();
    }

    private void updateNavMode() {
        // navMode is forced to 1 just before the switch, so only case 1 runs. The map view follows
        // the user and the phone heading only when the user is inside the building.
        navMode = 1;
        if (sails == null || sailsMapView == null) return;
        switch (navMode) {
            case 0:
                sails.setMode(10240);
                break;
            case 1:
                sails.setMode(2080);
                break;
            case 2:
                sails.setMode(2050);
                break;
        }
        sailsMapView.setLocatorMarkerVisible(true);
        if (sails.isInThisBuilding()) {
            sailsMapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
        } else {
            sailsMapView.setMode(SAILSMapView.GENERAL);
        }
    }

    /**
     * Runs on the Timer thread and counts elapsed seconds in countTime. It stops the timer once
     * navStatus is 6 or 0.
     */
    private class NavTimerTask extends TimerTask {
        @Override
        public void run() {
            countTime++;
            if (navStatus == 6 || navStatus == 0) {
                timerNav.cancel();
            }
        }
    }

}
