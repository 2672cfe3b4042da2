/*
 * Connects an indoor positioning engine to a map project stored through Parse: it finds the
 * project for the given map id, loads that building into the engine, starts locating and reports
 * positions to an IpsLocationListener. Control passes from start() to the Parse query, then to the
 * engine's building load, and on to MyHandler, where MSG_START_ENGINE starts locating and arms a
 * TIME_OUT wait. The engine's location listener either cancels that wait and queues
 * MSG_SEND_LOCATION, or the wait fires and reports null. Pending handler messages act as shared
 * state, since start() and the location listener test hasMessages to tell whether a request is in
 * flight. startNavigation reuses the same load path and defers runNavigation through
 * isNavigationPending until the engine has started; runNavigation then sets up routing from the
 * user's location to the region registered with registerUserToTargetLocationListener.
 */
package com.quarovia.location.ipsmap;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quarovia.location.R;
import com.quarovia.location.ipsmap.model.bean.InitNavErrorException;
import com.quarovia.location.ipsmap.model.parse.App;
import com.quarovia.location.ipsmap.model.parse.Project;
import com.quarovia.location.ipsmap.model.parse.Punch;
import com.quarovia.location.ipsmap.service.NavigationHandler;
import com.quarovia.location.ipsmap.utils.Constants;
import com.quarovia.location.ipsmap.utils.DensityUtils;
import com.quarovia.location.ipsmap.utils.IpsUtils;
import com.quarovia.location.ipsmap.utils.L;
import com.quarovia.location.ipsmap.utils.LogFileUtils;
import com.quarovia.location.ipsmap.utils.T;
import com.quarovia.location.uploadlocation.IpsGetUserBackGroundDatas;
import com.quarovia.location.uploadlocation.UserAllBackgroundDataListener;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.MapView;
import com.fenrovia.engine.MarkerManager;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SDK功能类
 * 包括自动定位
 *
 */
public class IpsClient {

    /**
     * Message codes for MyHandler; a queued MSG_LOCATION_WAIT also serves as the "waiting for the
     * first fix" flag that the location listener and start() check.
     */
    private static final int MSG_START_ENGINE = 0;
    private static final int MSG_LOCATION_WAIT = 1;
    private static final int MSG_SEND_LOCATION = 2;

    private Context context;
    private Project project;
    private App app;
    private String userId;
    private String mapId;
    private SAILS sails;
    private SAILSMapView sailsMapView;
    private IpsLocationListener ipsLocationListener;
    /**
     * Created with the constructing thread's Looper, so startLocation, the timeout check and
     * sendLocation all run on that thread.
     */
    private MyHandler handler;

    // 位置时间--如果超出此时间未定位成功，则回调空位置
    private static int TIME_OUT = 10 * 1000;
    /**
     * Static, so registerUserAllLocationDataListener on any instance replaces it for every
     * IpsClient.
     */
    public static UserAllBackgroundDataListener userAllBackgroundDataListener;
    private UserToTargetLocationListener userToTargetLocationListener;
    /**
     * Holds one of the NAV_MODE_* values; onPathRearranged skips rerouting when it is
     * NAV_MODE_NONE.
     */
    private int navMode;
    // 路径规划
    private PathRoutingManager pathRoutingManager;
    private ListOverlay listOverlay;
    private MarkerManager markerManager;
    private List<OverlayItem> overlayItems;
    /**
     * runNavigation sets 4; onTotalDistanceRefresh acts only on 4 or 5, NavTimerTask stops at 6 or
     * 0, and a path of 10000 or more nodes resets it to 0.
     */
    private int navStatus;
    /**
     * Elapsed seconds since startNavTimerTask, incremented on the Timer's thread.
     */
    private long countTime;
    private Timer timerNav;
    /**
     * Set by startNavigation while the building is not loaded yet, so the MSG_START_ENGINE case
     * runs runNavigation once; cleared if the building load fails.
     */
    private boolean isNavigationPending;
    private boolean isRouteSuccess;
    private NavigationHandler navigationHandler;
    /**
     * The project query uses CACHE_THEN_NETWORK, so its callback can fire twice; this flag lets
     * only the first successful result set up the building.
     */
    private boolean isFirstQueryMap = true;
    private List<SAILS.GeoNode> navGeoNodes;
    /**
     * uuid of the destination region; if it is null or matches no region, showPathRoute reports
     * error code 4.
     */
    private String targetId = null;
    /**
     * Ensures the GPS floor layer map is loaded on the first fix only; it is not reset when the
     * building is reloaded.
     */
    private boolean isFirstLocationFix = true;
    /**
     * Last total route distance, stored only while navStatus is 4 or 5.
     */
    private int currentDistance;
    /**
     * @param context
     * @param mapId      地图ID
     */
    public IpsClient(Context context, String mapId) {
        this.mapId = mapId;
        this.context = context;
        // Only this constructor starts the real-time log files; the three-argument constructor
        // skips this step.
        LogFileUtils.initLogs(context);//实时日志记录
        handler = new MyHandler();
        // The engine and map view are created and linked here, so later calls such as loadFloorMap
        // and isInMap act on this pair.
        sails = new SAILS(context);
        sails.setServerURL("https://cloud.indoormaps.example");
        sailsMapView = new SAILSMapView(context);
        sailsMapView.setSAILSEngine(sails);
    }
    /**
     * Same setup as above, plus a userId that uploadPunch attaches to punch records.
     */
    public IpsClient(Context context, String mapId, String userId) {
        this.userId = userId;
        this.mapId = mapId;
        this.context = context;
        handler = new MyHandler();
        sails = new SAILS(context);
        sails.setServerURL("https://cloud.indoormaps.example");
        sailsMapView = new SAILSMapView(context);
        sailsMapView.setSAILSEngine(sails);
    }

    /**
     * Writes the static TIME_OUT in milliseconds, so it applies to every instance from the next
     * scheduled MSG_LOCATION_WAIT; the default is 10 * 1000, i.e. 10 s.
     */
    public void setCallBackTimeOut(int timeout) {
        TIME_OUT = timeout;
    }

    //获取当前大楼信息
    private void loadCloudBuilding() {
        // Reset before each query so that the new query's first successful callback is processed.
        isFirstQueryMap = true;
        // Uses the app set on IpsLocationSDK; when it is null, a toast reports the init failure
        // and nothing is loaded.
        App app = IpsLocationSDK.app;
        if (app != null) {
            this.app = app;
            ParseQuery<Project> query = app.getProjects().getQuery();
            query.whereEqualTo("visible", true);
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground((objects, e) -> {

                if (e == null) {
                    // Drops the second delivery (network after cache) once one result has been
                    // handled.
                    if (!isFirstQueryMap) {
                        return;
                    }
                    isFirstQueryMap = false;
                    // The query was successful.
                    for (int i = 0; i < objects.size(); i++) {
                        Project proj = objects.get(i);
                        if (proj.getObjectId().equals(mapId)) {
                            project = proj;
                            break;
                        }
                    }
                    // project is a field, so a project found by an earlier query stays set even
                    // when this list has no match.
                    if (project == null) {
                        T.showShort(R.string.ips_location_no_permission_read_this_map);
                        return;
                    }
                    // 查询到大楼
                    String token = project.getToken();
                    String buildingId = project.getBuildingId();

                    // Both the token and the building id must be non-empty before the engine can
                    // load the building.
                    if (buildingId.isEmpty() || token.isEmpty()) {
                        T.showShort(R.string.ips_lcoation_info_lack);
                        return;
                    }
                    // Attached before the building loads so that fixes after the engine starts are
                    // caught; a fix that arrives while a wait is pending queues the position
                    // callback 500 ms later and cancels the timeout.
                    sails.setOnLocationChangeEventListener(() -> {
                        if (sails.isLocationFix() && handler.hasMessages(MSG_LOCATION_WAIT) && ipsLocationListener != null) {
                            // 定位成功，取消超时等待并回调位置
                            handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
                            handler.removeMessages(MSG_LOCATION_WAIT);
                            if (isFirstLocationFix) {
                                isFirstLocationFix = false;
                                sailsMapView.loadFloorMap(project.getGpsFloorlayer() + "");
                            }
                        }
                        // Covers a first fix that arrives with no pending wait (the block above
                        // already cleared the flag otherwise), so the floor map still loads once
                        // and a registered listener still gets a position.
                        if (sails.isLocationFix() && isFirstLocationFix) {
                            isFirstLocationFix = false;
                            // 首次定位成功时加载 GPS 楼层地图
                            sailsMapView.loadFloorMap(project.getGpsFloorlayer() + "");
                            if (ipsLocationListener != null) {
                                handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
                            }
                        }
                    });
                    // Asynchronous; success and failure are both routed through the handler so
                    // that follow-up steps run on its thread.
                    sails.loadCloudBuilding(token, buildingId, true, new SAILS.OnFinishCallback() {
                        @Override
                        public void onSuccess(String message) {
                            // MSG_START_ENGINE configures and starts locating, then runs
                            // navigation if startNavigation queued it.
                            handler.sendEmptyMessage(MSG_START_ENGINE);
                        }

                        @Override
                        public void onFailed(String reason) {
                            // Drops any queued navigation and sends MSG_LOCATION_WAIT at once, so
                            // a registered listener gets null right away instead of after
                            // TIME_OUT.
                            isNavigationPending = false;
                            handler.sendEmptyMessage(MSG_LOCATION_WAIT);
                        }
                    });

                } else {
                    // Something went wrong.
                    e.printStackTrace();
                    // With CACHE_THEN_NETWORK a cache miss is expected when nothing is cached and
                    // the network result still follows, so no toast is shown for it.
                    if (e.getCode() != ParseException.CACHE_MISS) {
                        if (isFirstQueryMap) {
                            T.showShort(R.string.ips_location_no_permission_read_this_map);
                        }
                    }
                }
            });
        } else {
            T.showShort(R.string.ips_location_init_ipsmap_fail);
        }
    }

    /**
     * Reads project without a null check; it is reached only through MSG_START_ENGINE, which is
     * sent after the query has assigned project.
     */
    private void startLocation() {
        if (sails != null) {
            // 设置楼层
            sails.setGPSFloorLayer(project.getGpsFloorlayer() + "");
            // The in-to-out, out-to-in and power thresholds from the project record set how the
            // engine switches between indoor and GPS positioning.
            float overlapInThres = project.getInToOut();
            float overlapOutThres = project.getOutToIn();
            float power = project.getPowerThreshold();
            sails.setGPSThresholdParameter(overlapInThres, overlapOutThres, power);
            sails.setEnvironmentIsHighBeaconDensity(true);
            // Same mode value that updateNavMode applies for NAV_MODE_FOLLOW.
            sails.setMode(2080);
            sails.startLocatingEngine();
            // Arms the timeout: if no fix arrives within TIME_OUT ms, MSG_LOCATION_WAIT passes
            // null to the listener; the location listener removes it on a fix.
            handler.sendEmptyMessageDelayed(MSG_LOCATION_WAIT, TIME_OUT);
        }
    }

    private void stopLocation() {
        // Stops only a running engine, so calling stop() more than once does not stop it twice.
        if (sails != null && sails.isLocationEngineStarted()) {
            sails.stopLocatingEngine();
        }
    }

    /**
     * Returns the label of the region nearest by path length among all non-marker regions on every
     * floor; returns "" outside the building, or when no region is available.
     */
    private String getNearestLocationRegionFromAll() {
        String nearestLocationRegion = "";
        ArrayList<LocationRegion> allLocationRegionList = getAllRegionList();

        if (sails.isInThisBuilding() && allLocationRegionList != null) {
            List<LocationRegion> nearLocationRegions;
            // Index 0 of the sorted result is taken as the nearest region.
            nearLocationRegions = sails.sortLocationRegionsByPathLength(allLocationRegionList);
            if (nearLocationRegions != null && nearLocationRegions.size() > 0)
                nearestLocationRegion = nearLocationRegions.get(0).label;
        }
        return nearestLocationRegion;
    }

    /**
     * 获得所有region
     */
    private ArrayList<LocationRegion> getAllRegionList() {
        // Never returns null; if the floor list is missing, the result is an empty list.
        ArrayList<LocationRegion> allLocationRegionList = new ArrayList<>();

        List<String> floorNameList = sails.getFloorNameList();
        if (floorNameList != null) {
            for (String floorName : floorNameList) {
                List<LocationRegion> locationRegionList = sails.getLocationRegionList(floorName);
                if (locationRegionList != null) {
                    for (LocationRegion locationRegion : locationRegionList) {
                        String type = locationRegion.type;
                        // 标识点不写入临近列表
                        if (type != null && (type.equals("freedom") || type.equals("boundary") || type.equals("lock"))) {
                            continue;
                        }
                        allLocationRegionList.add(locationRegion);
                    }
                }
            }
        }
        return allLocationRegionList;
    }

    /**
     * 导航计时器，每秒累加计时
     */
    private void startNavTimerTask() {
        // Restarts the count at 0, and cancels any earlier timer so that only one NavTimerTask is
        // counting.
        countTime = 0;

        if (timerNav != null)
            timerNav.cancel();
        timerNav = new Timer();
        NavTimerTask timerTask = new NavTimerTask();
        // First tick after 1 s, then one every second; each tick adds 1, so 90 ticks means a
        // minute and a half.
        timerNav.schedule(timerTask, 1000, 1000);// 毫秒
    }

    private void showPathRoute() {
        // overlayItems is created in initRoutingManger, so this must run after it, as
        // runNavigation does.
        overlayItems.clear(); // 只保留最新结果
        sails.clearRouteCache();
        // route from the user to the target registered by registerUserToTargetLocationListener
        LocationRegion target = getTargetRegion(targetId);
        // When the target region is missing, routing is not started and the listener, if any,
        // receives error code 4.
        if (target == null) {
            if (userToTargetLocationListener != null)
                userToTargetLocationListener.onError(new InitNavErrorException(4, "没有找到目的地,请检查id是否正确!"));
            return;
        }
        // Routes from the user's current location; enableHandler starts routing, and results
        // arrive through OnRoutingUpdateListener.
        pathRoutingManager.setStartRegion(PathRoutingManager.MY_LOCATION);
        pathRoutingManager.setTargetRegion(target);
        pathRoutingManager.enableHandler();
    }

    /**
     * Linear scan over getAllRegionList; a null uuid or no match returns null, and with duplicate
     * uuids the first one in floor order wins.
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

    /**
     * Called on every runNavigation, so the listener and the overlay list are re-created each
     * time.
     */
    private void initRoutingManger() {
        pathRoutingManager = sailsMapView.getRoutingManager();

        // 设置路径的样式///////
        pathRoutingManager.getPathPaint().setColor(0xff4990e2); // 主路径颜色，蓝色
        pathRoutingManager.getPathPaint().setStyle(Paint.Style.STROKE);
        pathRoutingManager.getPathPaint().setAlpha(255);
        // Widths are in pixels scaled by density, e.g. at density 2.0 the path is 16 px and its
        // outline 26 px.
        pathRoutingManager.getPathPaint().setStrokeWidth(8 * ScreenDensity.density);
        pathRoutingManager.getPathPaint().setStrokeJoin(Paint.Join.ROUND);
        pathRoutingManager.getPathPaint().setStrokeCap(Paint.Cap.ROUND);
        pathRoutingManager.getPathPaint().setFilterBitmap(true);
        pathRoutingManager.getPathPaint().setAntiAlias(true); // 抗锯齿

        // setAlpha(200) below replaces the zero alpha of this color, so the outline is drawn white
        // at 200/255 opacity.
        pathRoutingManager.getPathStrokePaint().setColor(0x00FFFFFF); // 路径轮廓颜色，白色
        pathRoutingManager.getPathStrokePaint().setStyle(Paint.Style.STROKE);
        pathRoutingManager.getPathStrokePaint().setAlpha(200);
        pathRoutingManager.getPathStrokePaint().setStrokeWidth(13 * ScreenDensity.density);
        pathRoutingManager.getPathStrokePaint().setStrokeJoin(Paint.Join.ROUND);
        pathRoutingManager.getPathStrokePaint().setStrokeCap(Paint.Cap.ROUND);
        pathRoutingManager.getPathStrokePaint().setFilterBitmap(true);
        pathRoutingManager.getPathStrokePaint().setAntiAlias(true); // 抗锯齿
        //
        pathRoutingManager.setRouteMode(6);
        pathRoutingManager.locationRegionCrossable(true); // 可路过地点要用此语句
        ///////////////////////////
        markerManager = sailsMapView.getMarkerManager();
        listOverlay = new ListOverlay();
        overlayItems = listOverlay.getOverlayItems();

        pathRoutingManager.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener() {
            @Override
            public void onRouteSuccess() {
                isRouteSuccess = true;
                // The new Handler is bound to the thread that delivers onRouteSuccess; the view
                // changes wait 100 ms.
                new Handler().postDelayed(() -> {
                    sailsMapView.setMode(SAILSMapView.GENERAL);

                    // Width left for the route, e.g. a 1080 px screen at density 3 leaves 1080 -
                    // 480 = 600 px.
                    int leftSpacePx = DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 160);
                    sailsMapView.autoSetMapZoomAndView(pathRoutingManager.getCurrentFloorRoutingPathNodes(), leftSpacePx);
                    sailsMapView.setAnimatingToRotationAngle((float)project.getAngle());

                    // 确保navigationHandler中曾经有的要素清除
                    if (navigationHandler != null)
                        navigationHandler.clear();
                    List<SAILS.GeoNode> allPathGeoNodes = null;
                    allPathGeoNodes = pathRoutingManager.getCurrentAllPathNodes();
                    if (allPathGeoNodes == null)
                        return;
                    // Paths of 10000 or more nodes get no NavigationHandler; navStatus 0 then
                    // stops the timer at its next tick and disables distance updates.
                    if (allPathGeoNodes.size() < 10000) {
                        navigationHandler = new NavigationHandler(sails, allPathGeoNodes);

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
            public void onArrived(LocationRegion vtLocation) {
            }

            @Override
            public void onTotalDistanceRefresh(int totalDistance) {
                if (navStatus != 0) {

                    if (navStatus != 4 && navStatus != 5) { // 循迹的时候不处理
                        return;
                    }
                    // Stored before the 10 km cutoff, so e.g. 12000 still updates currentDistance
                    // but builds no text.
                    currentDistance = totalDistance;
                    if (totalDistance > 10000) { // 超过 10 公里不再提示
                        return;
                    }
                    if (navStatus == 4) {
                        // Text is prefix + distance + suffix + estimated time from
                        // IpsUtils.getDistanceTime, and it is only logged.
                        String str = context.getString(R.string.ipsmap_left) + totalDistance + context.getString(R.string.ipsmap_left2)
                                + IpsUtils.getDistanceTime(totalDistance);
                        L.e("ddddd", "stance" + str);
                    }

                }
            }

            @Override
            public void onReachNearestTransferDistanceRefresh(int type, int distance) {

            }

            @Override
            public void onPathDrawFinish() {

            }

            @Override
            public void onSwitchFloorInfoRefresh(List<com.fenrovia.engine.SwitchFloorInfo> switchFloorInfo, int unknownFloor) {

            }

            @Override
            public void onPathRearranged() {
                // With navigation off the rearranged path is ignored; otherwise enableHandler runs
                // routing again.
                if (navMode == NAV_MODE_NONE)
                    return;
                pathRoutingManager.enableHandler();
                T.showShort("路径重新规划");
            }
        });
    }

    /**
     * Does nothing without a fix, project or app; saves asynchronously, and the outcome is only
     * logged.
     */
    private void uploadPunch(String locationRegion, boolean locationFixed) {
        if (!locationFixed || project == null || app == null)
            return;
        ParseObject parsePoint = new Punch();

        // 设置打卡位置对象处的楼层
        parsePoint.put("floor", sails.getFloor());

        // 设置打卡距离最近的邻近点的名称
        if (!TextUtils.isEmpty(locationRegion))
            parsePoint.put("locationRegion", locationRegion);
        // 添加打卡经纬度
        parsePoint.put("lonlat", new ParseGeoPoint(sails.getLatitude(), sails.getLongitude()));

        if (userId != null) // 添加userId
            parsePoint.put("userId", userId);

        parsePoint.put("project", project); // 打卡项目关联

        parsePoint.put("app", app); // app关联
        String appName = Constants.getAppName(IpsLocationSDK.context);
        parsePoint.put("appName", appName); // 添加appName

        parsePoint.saveInBackground(e -> {
            if (e != null) {
                L.e(context.getString(R.string.ipsmap_update_car_fail),
                        e.getCause() + "  " + e.getMessage());
            } else {
                L.e("eeee", context.getString(R.string.ipsmap_update_car_sucess));
            }
        });
    }

    /**
     * Inner class, so it reads and writes the client's fields directly on the handler's thread.
     */
    private  class MyHandler extends Handler {
        public MyHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_START_ENGINE:
                    // Locating starts before any queued navigation runs.
                    startLocation();
                    if (isNavigationPending) {
                        isNavigationPending = false;
                        runNavigation();
                    }
                    break;
                case MSG_LOCATION_WAIT:
                    // 如果超时没有收到位置变化的消息，将回调
                    if (ipsLocationListener != null && !sails.isLocationFix()) {
                        ipsLocationListener.onReceiveLocation(null);
                    }
                    break;
                case MSG_SEND_LOCATION:
                    sendLocation();//回调经纬度
                    break;
            }
        }
    }

    /**
     * Each path that queues MSG_SEND_LOCATION, and the timeout case, checks that this listener is
     * non-null.
     */
    public void registerLocationListener(IpsLocationListener listener) {
        ipsLocationListener = listener;
    }

    /**
     * 回调当前位置
     */
    private void sendLocation() {
        // Fills the location from the engine's current floor and coordinates, and returns with no
        // callback when both truncate to 0, e.g. 0.7 and -0.3.
        IpsLocation location = new IpsLocation();
        location.setFloor(sails.getFloor());
        double latitude = sails.getLatitude();
        double longitude = sails.getLongitude();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if ((int) latitude == 0 && (int) longitude == 0)
            return;

        location.setFloorDescription(sails.getFloorDescription(sails.getFloor()));
        GeoPoint geoPoint = new GeoPoint(sails.getLatitude(), sails.getLongitude());
        MapView mapView = sailsMapView;
        // Tells the listener whether the fix lies inside the loaded map view.
        boolean inMap = mapView.isInMap(geoPoint);
        location.setInThisMap(inMap);

        ipsLocationListener.onReceiveLocation(location);
    }

    /**
     * True only when the engine has a fix and its current coordinates fall inside the map view.
     */
    public boolean isLocationFix() {
        if (sails != null && sails.isLocationFix() && sailsMapView.isInMap(new GeoPoint(sails.getLatitude(), sails.getLongitude())))
            return true;
        else
            return false;
    }


    /**
     * Navigation modes, each mapped to an engine mode value in updateNavMode.
     */
    private static final int NAV_MODE_NONE = 0; // 导航关闭
    private static final int NAV_MODE_FOLLOW = 1; // 导航打开跟随
    private static final int NAV_MODE_FREE = 2; // 导航自由

    /**
     * 更新导航模式的时候刷新相应的模式状态
     */
    private void updateNavMode() {
        // Assigned before the switch, so only the FOLLOW branch runs, with the same mode value as
        // startLocation.
        navMode = NAV_MODE_FOLLOW;
        if (sails != null && sailsMapView != null) {
            switch (navMode) {
                case (NAV_MODE_NONE):
                    sails.setMode(10240);
                    break;
                case (NAV_MODE_FOLLOW):
                    sails.setMode(2080);
                    break;
                case (NAV_MODE_FREE):
                    sails.setMode(2050);
                    break;
            }

            sailsMapView.setLocatorMarkerVisible(true);
            // Inside the building the view locks on the user and follows the phone's heading;
            // outside it, the general mode applies.
            if (sails.isInThisBuilding()) {
                sailsMapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
            } else {
                sailsMapView.setMode(SAILSMapView.GENERAL);
            }

        }
    }
    ////////////////////////////////////////////////to导航////////////////////////////////////////////////////////////////


    private void initNavigation() {
        // Starts locating for navigation; when the building was loaded first, startLocation has
        // already started the engine.
        sails.startLocatingEngine();//开启定位
    }

    //接受后台回传的数据 
    public void getUserAllLocationData(String userId, int requestpage, String IpsUserID) {

        // A null or empty id falls back to a fixed default id.
        if (TextUtils.isEmpty(IpsUserID)) {
            IpsUserID = "05rQwjfdSO";
        }

        IpsGetUserBackGroundDatas ipsGetUserBackGroundDatas = new IpsGetUserBackGroundDatas();
        ipsGetUserBackGroundDatas.setPage(requestpage);
        ipsGetUserBackGroundDatas.queryBackgroundData(IpsUserID, IpsUtils.getDeviceID());
    }

    /**
     * 导航计时任务
     */
    private class NavTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread, not the handler's.
            countTime++;

            // The timer cancels itself once navStatus is 6 or 0, so countTime stops advancing.
            if (navStatus == 6 || navStatus == 0) {
                timerNav.cancel();
            }
        }
    }

    /**
     * 根据当前用户位置设置导航
     */
    public void startNavigation() {
        // Loaded means the project is known and the engine has a building name; otherwise
        // navigation waits for MSG_START_ENGINE.
        boolean loaded = project != null && sails.getBuildingName() != null;
        isNavigationPending = !loaded;
        loadCloudBuilding();//1.加载地图
        if (loaded)
            runNavigation();
    }

    /**
     * The order matters: the routing manager must exist before showPathRoute, and navStatus 4
     * activates distance updates and the timer.
     */
    private void runNavigation() {
        initRoutingManger();//2.加载导航图层
        showPathRoute();//3.清除导航路线缓存
        // 1 equals NAV_MODE_FOLLOW.
        navMode = 1;
        navStatus = 4;
        updateNavMode();//跟随模式
        initNavigation();//开启定位 路径导航
        startNavTimerTask();//每秒计时

    }

    public void start() {
        // A pending wait or send means a request is already in progress, so a repeated call
        // returns.
        if (handler.hasMessages(MSG_LOCATION_WAIT) || handler.hasMessages(MSG_SEND_LOCATION))
            return;
        if (sails != null && project != null && !sails.isLocationEngineStarted())
            sails.startLocatingEngine();
        // When loaded with a listener, a fix is delivered after 500 ms; without a fix, the
        // TIME_OUT wait is armed.
        if (sails != null && project != null && sails.isLocationFix() && ipsLocationListener != null) {// 如果已经定位好了，则直接回调
            handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
        } else if (sails != null && project != null && !sails.isLocationFix() && ipsLocationListener != null) {
            handler.sendEmptyMessageDelayed(MSG_LOCATION_WAIT, TIME_OUT);
        } else {
            // Reached when nothing is loaded yet or no listener is registered, e.g. a loaded
            // project with a null listener reloads the building.
            loadCloudBuilding();
        }
    }

    /**
     * Removes the start and timeout messages but not a queued MSG_SEND_LOCATION, which can still
     * call back after stop.
     */
    public void stop() {
        stopLocation();
        handler.removeMessages(MSG_START_ENGINE);
        handler.removeMessages(MSG_LOCATION_WAIT);
    }

    /**
     * Prefers the first region the user is in; if that is a marker type, or there is none, it
     * falls back to the nearest region by path length, possibly "".
     */
    public String getNearestLocationRegion() {
        String nearestLocationRegion = "";
        List<LocationRegion> currentInRegions = sails.getCurrentInRegions();
        if (currentInRegions != null && currentInRegions.size() > 0) {

            String type = currentInRegions.get(0).type;
            if (type != null && (type.equals("freedom") || type.equals("boundary") || type.equals("lock"))) {
                nearestLocationRegion = getNearestLocationRegionFromAll();
            } else {
                nearestLocationRegion = currentInRegions.get(0).label;
            }

        } else {
            nearestLocationRegion = getNearestLocationRegionFromAll();
        }
        return nearestLocationRegion;
    }

    public void registerUserAllLocationDataListener(UserAllBackgroundDataListener userAllBackgroundDataListener) {
        // Writes the static field, so it affects every instance.
        IpsClient.userAllBackgroundDataListener = userAllBackgroundDataListener;
    }

    /**
     * Both values are read by showPathRoute during runNavigation, so set them before
     * startNavigation.
     */
    public void registerUserToTargetLocationListener(String targetId, UserToTargetLocationListener userToTargetLocationListener) {
        this.targetId = targetId;
        this.userToTargetLocationListener = userToTargetLocationListener;
    }

}
