/*
 * Runs indoor positioning for one map project and reports each result to an EpathLocationListener.
 * start() reads the handler's pending messages and the engine state to pick the next step: start
 * the engine, wait for a fix, send a location, or first load the project and its building through
 * a Parse query. MessageHandler carries out the steps in order: MSG_START_ENGINE starts the
 * locating engine and schedules a timeout, MSG_LOCATION_WAIT reports null if there is still no
 * fix, and MSG_SEND_LOCATION builds an EpathLocation, hands it to the listener and uploads a Punch
 * record. The project field, filled by loadCloudBuilding, must be set before the engine paths can
 * run. startCheckLocationRange separately compares the current position with a stored POI.
 */
package com.calvaza.location.epathmap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.calvaza.location.R;
import com.calvaza.location.epathmap.model.parse.App;
import com.calvaza.location.epathmap.model.parse.POI;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.model.parse.Punch;
import com.calvaza.location.epathmap.utils.Constants;
import com.calvaza.location.epathmap.utils.IpsUtils;
import com.calvaza.location.epathmap.utils.L;
import com.calvaza.location.epathmap.utils.T;
import com.calvaza.location.uploadlocation.UserAllBackgroundDataListener;
import com.calvaza.location.uploadlocation.UserLocationUploader;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位类
 */

public class EpathClient {
    /**
     * Delay in milliseconds before MSG_LOCATION_WAIT is handled, so the listener gets null after
     * 10 s without a fix.
     */
    private static final int TIME_OUT = 10000;

    private SAILS sails;
    private EpathLocationListener epathLocationListener;
    private MessageHandler handler;

    /**
     * Whether these codes sit in the handler queue also serves as state: start() reads it to avoid
     * scheduling a second wait or send.
     */
    private static final int MSG_START_ENGINE = 0;
    private static final int MSG_LOCATION_WAIT = 1;
    private static final int MSG_SEND_LOCATION = 2;

    private Project project;
    private App app;
    private Context context;
    private String userId;
    private String mapId;
    private SAILSMapView sailsMapView;

    /**
     * CACHE_THEN_NETWORK can run the query callback twice, first from cache and then from the
     * network; this flag lets only the first successful result set up the engine.
     */
    private boolean isFirstQueryMap = true;
    public static UserAllBackgroundDataListener userAllBackgroundDataListener;
    /**
     * 第一次定位成功
     */
    private boolean isFirstLocationFix = true;


    /**
     * project id 必填
     *
     * @param context
     * @param mapid   mappingproject id
     */
    public EpathClient(Context context, String mapid) {
        // The map view is bound to the same engine, so isInMap and loadFloorMap work on the
        // building that the engine loads.
        this.mapId = mapid;
        this.context = context;
        handler = new MessageHandler();
        sails = new SAILS(context);
        sails.setServerURL("https://cloud.mapservice.example");
        sailsMapView = new SAILSMapView(context);
        sailsMapView.setSAILSEngine(sails);
    }

    /**
     * project id 必填
     *
     * @param context context
     * @param mapid   mappingproject id
     * @param userId  user id
     */
    public EpathClient(Context context, String mapid, String userId) {
        this.userId = userId;
        this.mapId = mapid;
        handler = new MessageHandler();
        sails = new SAILS(context);
        sails.setServerURL("https://cloud.mapservice.example");
        sailsMapView = new SAILSMapView(context);
        sailsMapView.setSAILSEngine(sails);
    }


    /**
     * 注册需要接收的位置信息
     * register listener for location
     *
     * @param epathLocationListener location result
     */
    public void registerLocationListener(EpathLocationListener epathLocationListener) {
        this.epathLocationListener = epathLocationListener;
    }

    /**
     * 获取所有用户的轨迹
     *
     * @param userAllBackgroundDataListener
     */
    public void registerUserAllLocationDataListener(UserAllBackgroundDataListener userAllBackgroundDataListener) {
        this.userAllBackgroundDataListener = userAllBackgroundDataListener;
    }

    /**
     * 获取用户的轨迹
     *
     * @param map_id        地图id
     * @param userId        用户id
     * @param locationCount 返回的轨迹点个数
     */
    public void getUserAllLocationData(String map_id, int locationCount, String userId) {
        // An empty or null userId falls back to a fixed id before loading; the loader also
        // receives the device id.
        if (TextUtils.isEmpty(userId)) {
            userId = "05rQwjfdSO";
        }
        UserLocationUploader userLocationUploader = new UserLocationUploader();
        userLocationUploader.setLocationCount(locationCount);
        userLocationUploader.loadUserLocations(userId, IpsUtils.getDeviceID());
    }

    /**
     * 启动引擎
     * start location
     */
    public void start() {

        // The checks run in order: a pending wait or send returns at once; an engine that has not
        // started is started; with a fix a send is posted in 500 ms; without one a 10 s timeout is
        // posted; anything else, including a null project or listener, reloads the building. For
        // example, a second call within 500 ms of a send stops at this first check.
        if (handler.hasMessages(MSG_LOCATION_WAIT) || handler.hasMessages(MSG_SEND_LOCATION)) {
            return;
        } else if (sails != null && project != null && !sails.isLocationEngineStarted() && epathLocationListener != null) {
            handler.sendEmptyMessage(MSG_START_ENGINE);
        } else if (sails != null && project != null && sails.isLocationFix() && epathLocationListener != null) {
            handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
        } else if (sails != null && project != null && !sails.isLocationFix() && epathLocationListener != null) {
            handler.sendEmptyMessageDelayed(MSG_LOCATION_WAIT, TIME_OUT);
        } else {
            loadCloudBuilding();
        }

    }

    /**
     * 关闭引擎
     * stop location geting
     */
    public void stop() {
        // The engine is stopped first, then pending start and timeout messages are dropped so the
        // handler cannot restart it or report a timeout.
        stopLocation();
        handler.removeMessages(MSG_START_ENGINE);
        handler.removeMessages(MSG_LOCATION_WAIT);
    }


    /**
     * 获取建筑物信息
     * get building info
     */
    private void loadCloudBuilding() {

        // Reset so that the first callback of the coming query is accepted.
        isFirstQueryMap = true;//默认第一次加载

        // The SDK's App must already be initialised; otherwise only the init-failure toast is
        // shown.
        if (EpathLocationSDK.app != null) {
            app = EpathLocationSDK.app;
            ParseQuery<Project> query = EpathLocationSDK.app.getProjects().getQuery();
            query.whereEqualTo("visible", true);
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground((objects, e) -> {
                if (e != null) {
                    e.printStackTrace();
                    // Errors other than code 120 show the no-permission toast, but only while no
                    // result has been accepted yet; every error ends the callback.
                    if (e.getCode() != 120 && isFirstQueryMap) {
                        T.showShort(R.string.ips_location_no_permission_read_this_map);
                        return;
                    }
                    return;
                }

                // Only the first successful delivery goes on; a later network result after a
                // cached one is ignored.
                if (isFirstQueryMap) {
                    isFirstQueryMap = false;
                } else {
                    return;
                }

                // Takes the first project whose objectId equals mapId and stores it in the field.
                // After the loop, project refers to the field again.
                for (int i = 0; i < objects.size(); i++) {
                    Project project = objects.get(i);
                    if (project.getObjectId().equals(mapId)) {
                        EpathClient.this.project = project;
                        break;
                    }
                }

                if (project == null) {
                    T.showShort(R.string.ips_location_no_permission_read_this_map);
                    return;
                }

                // loadCloudBuilding needs both the token and the building id, so an empty value in
                // either stops setup with a toast.
                if (project.getBuildingId().isEmpty() || project.getToken().isEmpty()) {
                    T.showShort(R.string.ips_lcoation_info_lack);
                    return;
                }
                // Runs on every location change. If a timeout wait is pending and a fix arrives,
                // the wait is replaced by a send in 500 ms. The first fix also loads the GPS floor
                // map. The second block handles a first fix with no wait pending, and because the
                // first block clears isFirstLocationFix, the floor map is loaded only once.
                sails.setOnLocationChangeEventListener(() -> {
                    if (sails.isLocationFix() && handler.hasMessages(MSG_LOCATION_WAIT) && null != epathLocationListener) {
                        handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
                        handler.removeMessages(MSG_LOCATION_WAIT);
                        if (isFirstLocationFix) {
                            isFirstLocationFix = false;
                            sailsMapView.loadFloorMap(project.getGpsFloorlayer() + "");
                        }

                    }
                    if (sails.isLocationFix() && isFirstLocationFix) {
                        isFirstLocationFix = false;
                        //楼层
                        sailsMapView.loadFloorMap(project.getGpsFloorlayer() + "");
                        if (null != epathLocationListener) {
                            handler.sendEmptyMessageDelayed(MSG_SEND_LOCATION, 500);
                        }
                    }

                });

                // On success the engine starts. On failure project is cleared so the next start()
                // reloads, and MSG_LOCATION_WAIT is handled at once, sending null if there is no
                // fix.
                sails.loadCloudBuilding(project.getToken(), project.getBuildingId(), new SAILS.OnFinishCallback() {

                    @Override
                    public void onSuccess(String s) {
                        handler.sendEmptyMessage(MSG_START_ENGINE);
                    }

                    @Override
                    public void onFailed(String s) {
                        EpathClient.this.project = null;
                        handler.sendEmptyMessage(MSG_LOCATION_WAIT);
                    }

                });
            });

        } else {
            T.showShort(R.string.ips_location_init_ipsmap_fail);
        }
    }

    //启动地图
    private void startLocation() {
        if (sails != null) {
            // Requires project to be non-null; MSG_START_ENGINE is only posted after it is set.
            // The GPS floor and the indoor/outdoor thresholds come from the project, and the
            // timeout is posted after the engine starts.
            sails.setGPSFloorLayer(project.getGpsFloorlayer() + "");
            sails.setGPSThresholdParameter(project.getInToOut(), project.getOutToIn(), project.getPowerThreshold());
            sails.setEnvironmentIsHighBeaconDensity(true);
            sails.setMode(2080);
            sails.startLocatingEngine();
            handler.sendEmptyMessageDelayed(MSG_LOCATION_WAIT, TIME_OUT);
        }
    }

    /**
     * 检查告警范围
     * 比较当前位置和预定告警位置距离，并返回
     * warning location
     *
     * @param storeId    门店id
     * @param ruleNumber 规则编号
     */
    public void startCheckLocationRange(String storeId, String ruleNumber) {
        // Uses a default range of 12 m.
        startCheckLocationRange(storeId, ruleNumber, 12);
    }

    /**
     * 检查告警范围
     * 比较当前位置和预定告警位置距离，并返回
     * warning location
     *
     * @param storeId    门店id
     * @param ruleNumber 规则编号
     * @param range      距离 单位是m
     *                   比较当前位置和预定告警位置范围,并返回
     */
    public void startCheckLocationRange(String storeId, String ruleNumber, int range) {
        // Finds the POI in the given project whose link equals ruleNumber; when several match, the
        // one ordered first by floor is used.
        ParseObject pars = ParseObject.createWithoutData("MappingProject", storeId);
        ParseQuery.getQuery(POI.class)
                .whereEqualTo("project", pars).whereEqualTo("link", ruleNumber)
                .orderByAscending("floor")
                .getFirstInBackground((object, e) -> {
                    POI poi = (POI) object;
                    // A null result reports false. A listener must already be registered here and
                    // below.
                    if (poi == null) {
                        epathLocationListener.onReceiveRange(false);
                        return;
                    }
                    double latitude = poi.getLatitude();
                    double longitude = poi.getLongitude();
                    String storeFloor = poi.getFloorName();
                    String currentFloor = sails.getFloor();
                    boolean isRange = false;
                    // Distance is only compared when both floors are known and equal, and it is
                    // truncated to an int before the strict test. For example, 11.9 m becomes 11,
                    // which is less than 12, so the result is in range; 12.4 m becomes 12, which
                    // is not.
                    if (storeFloor != null && currentFloor != null && storeFloor.equals(currentFloor)) {
                        int distance = (int) sails.getMapDistanceByLngLat(longitude, latitude, sails.getLongitude(), sails.getLatitude());
                        isRange = distance < range;
                    }
                    epathLocationListener.onReceiveRange(isRange);
                });

    }


    //停止位置获取
    private void stopLocation() {
        // Only stops an engine that has started.
        if (sails != null && sails.isLocationEngineStarted()) {
            sails.stopLocatingEngine();
        }
    }


    /**
     * Uses the label of the first current region unless that region is of type freedom, boundary
     * or lock, or there are no regions at all; in those cases it uses the nearest region by path
     * over all floors. Returns "" when nothing is found.
     */
    private String getNearestLocationRegion() {
        String locationName = "";
        List<LocationRegion> listLocationRegions = sails.getCurrentInRegions();
        if (listLocationRegions != null && listLocationRegions.size() > 0) {
            if (listLocationRegions.get(0).type != null && (listLocationRegions.get(0).type.equals("freedom") || listLocationRegions.get(0).type.equals("boundary") || listLocationRegions.get(0).type.equals("lock"))) {
                locationName = getNearestLocationRegionFromAll();
            } else {
                locationName = listLocationRegions.get(0).label;
            }
        } else {
            locationName = getNearestLocationRegionFromAll();
        }
        return locationName;
    }

    private String getNearestLocationRegionFromAll() {
        String locationName = "";
        ArrayList<LocationRegion> locations = getAllRegionList();
        // Only inside the building: regions are sorted by path length from the current position
        // and the nearest label is taken.
        if (sails.isInThisBuilding() && locations != null) {
            List<LocationRegion> listLocationRegions = sails.sortLocationRegionsByPathLength(locations);
            if (listLocationRegions != null && listLocationRegions.size() > 0) {
                locationName = listLocationRegions.get(0).label;
            }
        }
        return locationName;
    }

    /**
     * Gathers the regions of every floor, skipping the freedom, boundary and lock types. The
     * result is never null but may be empty.
     */
    private ArrayList<LocationRegion> getAllRegionList() {
        ArrayList<LocationRegion> locations = new ArrayList<LocationRegion>();
        List<String> floorNameList = sails.getFloorNameList();
        if (null != floorNameList) {
            for (String floorName : floorNameList) {
                List<LocationRegion> listLocationRegions = sails.getLocationRegionList(floorName);
                if (null != listLocationRegions) {
                    for (LocationRegion node : listLocationRegions) {//过滤不必要的标签
                        if (node.type != null && (node.type.equals("freedom") || node.type.equals("boundary") || node.type.equals("lock")))
                            continue;
                        locations.add(node);

                    }
                }
            }
        }
        return locations;
    }


    private void uploadPunch(String localname, boolean inMap) {
        // Uploads only when the position is inside the map and both project and app have been set
        // by loadCloudBuilding.
        if (!inMap || project == null || app == null) {
            return;
        }
        // Records the floor, the optional region label, the position, the optional user id, the
        // project and app pointers and the app name. The save runs asynchronously and its result
        // is only logged.
        Punch punch = new Punch();
        punch.put("floor", sails.getFloor());
        if (!TextUtils.isEmpty(localname)) {
            punch.put("locationRegion", localname);
        }
        ParseGeoPoint parseGeoPoint = new ParseGeoPoint(sails.getLatitude(), sails.getLongitude());
        punch.put("lonlat", parseGeoPoint);
        if (userId != null) {
            punch.put("userId", userId);
        }
        punch.put("project", project);
        punch.put("app", app);
        punch.put("appName", Constants.getAppName(EpathLocationSDK.context));
        punch.saveInBackground(e -> {
            if (e != null) {
                L.e("上传打卡数据失败", e.getCause() + "  " + e.getMessage());
                return;
            } else {
                L.e("上传打卡数据成功", "上传打卡数据成功");
                return;
            }

        });
    }

    /**
     * Runs on the handler thread; every path that posts MSG_SEND_LOCATION has already checked the
     * listener. nearLocationRegion stays null when no region label was found.
     */
    private void sendLocation() {
        EpathLocation epathLocation = new EpathLocation();
        epathLocation.setFloor(sails.getFloor());
        epathLocation.setFloorDescription(sails.getFloorDescription(sails.getFloor()));
        boolean inThisMap = sailsMapView.isInMap(new GeoPoint(sails.getLatitude(), sails.getLongitude()));
        epathLocation.setInThisMap(inThisMap);
        String localname = getNearestLocationRegion();

        if (!TextUtils.isEmpty(localname)) {
            epathLocation.setNearLocationRegion(localname);
        }
        //收到位置 receive location
        epathLocationListener.onReceiveLocation(epathLocation);
        //上传打卡
        uploadPunch(localname, inThisMap);
    }


    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates it, so
     * EpathClient must be constructed on a thread that has a Looper.
     */
    private class MessageHandler extends Handler {

        public MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_ENGINE://启动引擎
                    startLocation();
                    break;
                case MSG_LOCATION_WAIT:
                    // Null is sent only if there is still no fix when the timeout fires; if a fix
                    // has arrived, this message does nothing.
                    if (epathLocationListener != null && !sails.isLocationFix()) {
                        //超时发送null
                        epathLocationListener.onReceiveLocation(null);
                    }
                    break;
                case MSG_SEND_LOCATION:
                    sendLocation();
                    break;
            }
        }
    }

}
