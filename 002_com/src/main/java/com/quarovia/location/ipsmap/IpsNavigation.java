/*
 * Wraps an indoor positioning engine (SAILS) and its map view to load a building map, either from
 * the cloud or from a local file, run the locating engine, and report where the user is relative
 * to chosen destinations. The cloud path looks up the Parse project whose id equals mapId, loads
 * its building, applies the project's view settings and starts locating; the offline path loads a
 * file and starts locating directly. Destinations come either as location-region uuids
 * (setTargetId, then startRouting) or as POI link ids (setTargetLinkId or getProjectAllpoi, then
 * startTargetLinkRouting). Results are returned as UserToTargetData objects with numeric error
 * codes, while load outcomes go to the registered UserToTargetLocationListener. Fields such as
 * targetLinkIdRegin and poi are shared between methods, so the order of calls decides what each
 * one sees, and stopNavigation ends the instance by nulling the engine.
 */
package com.quarovia.location.ipsmap;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.quarovia.location.R;
import com.quarovia.location.ipsmap.model.bean.InitNavErrorException;
import com.quarovia.location.ipsmap.model.bean.PoiLineBean;
import com.quarovia.location.ipsmap.model.bean.UserToTargetData;
import com.quarovia.location.ipsmap.model.parse.App;
import com.quarovia.location.ipsmap.model.parse.POI;
import com.quarovia.location.ipsmap.model.parse.Project;
import com.quarovia.location.ipsmap.utils.L;
import com.quarovia.location.ipsmap.utils.T;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.MapView;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each instance owns one engine and one map view for its lifetime; the three constructors differ
 * only in how the map is loaded and whether a destination list is given at start.
 */
public class IpsNavigation {

    /**
     * Created in initSail and set to null by stopNavigation; methods that check it for null keep
     * working after that, the rest need it.
     */
    private SAILS sails;
    /**
     * Bound to sails in initSail; also the source of the routing manager.
     */
    private SAILSMapView sailsMapView;
    private Context context;
    private String mapId;
    /**
     * Cloud project whose objectId equals mapId; stays null in offline mode and until the project
     * query returns, and setTargetLinkId refuses to run while it is null.
     */
    private Project project;
    private App app;
    /**
     * Lets only the first successful project query result be processed, because the
     * cache-then-network policy can deliver results more than once.
     */
    private boolean isFirstQueryMap = true;
    private boolean isFirstLocationFix = true;
    private IpsLocationListener ipsLocationListener;
    /**
     * Receives load success (code 12) and error reports; each report is skipped while this is
     * null.
     */
    private UserToTargetLocationListener userToTargetLocationListener;
    private PathRoutingManager pathRoutingManager;
    /**
     * Regions resolved by setTargetId, kept index-aligned with targetIdList so startRouting can
     * read both lists at the same index.
     */
    private ArrayList<LocationRegion> targetRegionList;
    private ArrayList<String> targetIdList = null;
    private ParseQuery<Project> query;
    private String targetRegionString;
    private double userNavigatingZoom;
    /**
     * Destination POI for link routing, set by getProjectAllpoi or setTargetLinkId and set to null
     * on their errors.
     */
    private POI poi;
    /**
     * Shared result object: replaced by getProjectAllpoi, setTargetLinkId, both nearest-POI
     * methods and startTargetLinkRouting, and read back by startTargetLinkRouting for the target
     * coordinates.
     */
    private UserToTargetData targetLinkIdRegin;
    private ListOverlay listOverlay;
    private Activity activity;
    /**
     * Becomes true once a map load succeeds; until then setTargetId reports every id as still
     * loading.
     */
    private boolean hasCached;
    /**
     * Time of the last throttled log in startTargetLinkRouting, used to keep those logs at least
     * 10000 ms apart.
     */
    private long lastTime = new Date().getTime();
    private long newDate;
    private int progress = -100;
    //导航模式
    private int navMode;
    private int navStatus;

    /**
     * Online POIs fetched by getProjectAllpoi and searched by getCurrentFloorNearPoi; null until
     * the first successful fetch.
     */
    private ArrayList<POI> allPoi = null;
    /**
     * Offline POIs grouped by floor, copied from the constructor argument and searched by
     * getOfflineCurrentFloorNearPoi.
     */
    private ArrayList<PoiLineBean> allOffLinePoi = null;
    /**
     * Local map path read by initSail, so it has to be assigned before initSail runs.
     */
    private String offlineMapPath;

    /**
     * 云端地图,并设置目的地列表
     */
    public IpsNavigation(Context context, String mapId, ArrayList<String> targetIdList) {
        this.allOffLinePoi = new ArrayList<PoiLineBean>();
        this.mapId = mapId;
        this.context = context;
        // The field is still null this early in construction, so the first branch runs and the
        // field takes the caller's list; setTargetId below then replaces it with a new list.
        if (this.targetIdList == null) {
            this.targetIdList = targetIdList;
        } else {
            this.targetIdList.clear();
            this.targetIdList = targetIdList;
        }
        navMode = 1;
        navStatus = 4;
        // Must run before either load step, because both use sails and sailsMapView.
        initSail();
        // Only starts the background project query; the building itself loads later in its
        // callback.
        loadCloudBuilding();
        // Called right after the load is started, so while hasCached is still false each id is
        // only recorded as loading and no region is resolved; the returned list is dropped here,
        // and region lookup needs setTargetId to be called again once the map has loaded.
        setTargetId(targetIdList);
    }

    /**
     * 仅提供定位的值
     */
    public IpsNavigation(Context context, String mapId) {
        // Location-only instance: no destination list is set, so startRouting answers with code 8
        // until setTargetId is called.
        this.allOffLinePoi = new ArrayList<PoiLineBean>();
        this.mapId = mapId;
        this.context = context;
        navMode = 1;
        navStatus = 4;
        initSail();
        loadCloudBuilding();
    }


    /**
     * 离线地图
     */
    public IpsNavigation(Context context, File file, String offlineMapPath, ArrayList<PoiLineBean> poiData) {
        // Offline instance: mapId is never set and no project is fetched, so project stays null
        // for its whole life.
        this.allOffLinePoi = new ArrayList<PoiLineBean>();
        this.context = context;
        navMode = 1;
        navStatus = 4;
        // Assigned before initSail so the engine picks up the local map path.
        this.offlineMapPath = offlineMapPath;
        allOffLinePoi.clear();
        // Copies the caller's POI groups; a null list makes addAll throw.
        allOffLinePoi.addAll(poiData);
        initSail();
        // The map file and path go straight to the engine, without the cloud project query.
        loadOfflineMapBuilding(file, offlineMapPath);
    }

    /**
     * Builds a new instance on each call; nothing is cached or shared between calls.
     */
    public static IpsNavigation getInstanceIpsNavigation(Context context, String mapId, ArrayList<String> targetIdList) {
        return new IpsNavigation(context, mapId, targetIdList);
    }

    public static IpsNavigation getInstanceIpsNavigation(Context context, String mapId) {
        return new IpsNavigation(context, mapId);
    }

    /**
     * Creates the engine and map view and attaches every engine and view callback; both
     * constructors that load a map rely on this having run first.
     */
    private void initSail() {

        sails = new SAILS(context);
        // Only the offline constructor has set offlineMapPath by now; the cloud constructors leave
        // it null, so no local path is applied.
        if (offlineMapPath != null) {
            sails.setMapFilePath(offlineMapPath);
        }
        sails.setServerURL("https://cloud.indoormap.example");// 设置服务器地址
        // A static setting, so it affects region labels for every LocationRegion in the process,
        // not just this instance.
        LocationRegion.FONT_LANGUAGE = 0;  //设置区域名称的字体语言

        //设置显示控件#mapView
        sailsMapView = new SAILSMapView(context);
        // Links the view to the engine so it can draw the engine's floors and location.
        sailsMapView.setSAILSEngine(sails);
        ((MapView) sailsMapView).setOutsourcingPath(new File(Environment.getExternalStorageDirectory(), "ecsgroup").toString()); // 内部预设路径
        // Calibration events are accepted but ignored.
        sails.setMagneticCalibrationCallback(new SAILS.NeedMagneticCalibrationCallback() {
            @Override
            public void onNeedCalibration(int signalStatus) {
            }

            @Override
            public void onFinishCalibration() {
            }

            @Override
            public void onCalibrationTiltAngleUpdated(float angle, float angleEx, List<Integer> rawValues, int type) {

            }
        });


        // A BLE scan failure is forwarded as error code 11; the engine's own errorCode is not
        // passed on.
        sails.setBLEScanFailCallback(new SAILS.BLEScanFailCallback() {
            @Override
            public void onScanFailCallback(int errorCode) {

                InitNavErrorException initNavErrorException = new InitNavErrorException(11,"蓝牙需要重启");
                if (userToTargetLocationListener != null) {
                    userToTargetLocationListener.onError(initNavErrorException);
                }
            }
        });
        // When the engine detects a floor change, the view switches to the floor where the user
        // now is.
        sails.setOnFloorChangeListener(new SAILS.OnFloorChangeListener() {
            @Override
            public void onFloorChanged(String floorName) {
                sailsMapView.loadCurrentLocationFloorMap();
            }
        });

        sails.setOnLocationChangeEventListener(new SAILS.OnLocationChangeEventListener() {
            @Override
            public void OnLocationChange() {
                // The fix state is computed here only for logging; no listener is told about
                // location changes.
                boolean locationFix = isLocationFix();
                L.e("dddd", "locationChange    ----->" + locationFix);
            }
        });


        sails.setOnFloorChangeListener(new SAILS.OnFloorChangeListener() {
            @Override
            public void onFloorChanged(String s) {
                sailsMapView.loadCurrentLocationFloorMap();
            }
        });

        // Mode and view floor-change events are accepted but ignored.
        sailsMapView.setOnModeChangedListener(new SAILSMapView.OnModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
            }
        });

        sailsMapView.setOnFloorChangedListener(new SAILSMapView.OnFloorChangedListener() {
            @Override
            public void onFloorChangedBefore(String s) {

            }

            @Override
            public void onFloorChangedAfter(String s) {

            }
        });
    }

    //如果跌落不是自由区域 ，就返回距离最近的点的名字
    //如果跌落的不是复合图层那么就返回自己的名字
    private String getNearestLocationRegion() {
        // Returns the first current region's label, unless the engine reports no current region or
        // the first one is of type freedom, boundary or lock; in those cases it falls back to the
        // nearest region overall. The result can be an empty string when nothing qualifies.
        String nearestName = "";
        //list < LocationRegion > getCurrentInRegions ：获取当前所在的定位区域列表。
        List<LocationRegion> currentInRegionList = sails.getCurrentInRegions();
        if (currentInRegionList != null && currentInRegionList.size() > 0) {
            String currentLocationType = currentInRegionList.get(0).type;
            // Only the first current region is checked, even when the user is in several at once.
            if (currentLocationType != null && (currentLocationType.equals("freedom") || currentLocationType.equals("boundary") || currentLocationType.equals("lock"))) {
                nearestName = getNearestLocationRegionFromAll();
            } else {
                nearestName = currentInRegionList.get(0).label;
            }
        } else {
            nearestName = getNearestLocationRegionFromAll();
        }
        return nearestName;
    }

    //getNearestLocationRegionFromAll  : 获取所有定位区域中，距离用户位置最近的定位区域名称。
    //sortLocationRegionsByPathLength  : 将定位区域排序，从距离输入的用户位置的区域最短路径距离最短排到最大。
    private String getNearestLocationRegionFromAll() {

        // Stays empty when the user is outside the building or no region qualifies.
        String nearestName = "";
        ArrayList<LocationRegion> allRegionList = getAllRegionList();

        // Sorting by path length needs the user's position inside this building.
        if (sails.isInThisBuilding() && allRegionList != null) {
            List<LocationRegion> sortedLocationRegions = sails.sortLocationRegionsByPathLength(allRegionList);
            if (sortedLocationRegions != null && sortedLocationRegions.size() > 0) {
                // The list is sorted shortest path first, so index 0 is the nearest region.
                nearestName = sortedLocationRegions.get(0).label;
            }
        }
        return nearestName;
    }


    /**
     * Gathers the regions of every floor except those of type freedom, boundary or lock, the same
     * filter used by getTargetRegion and startTargetLinkRouting; the result is never null but may
     * be empty.
     */
    private ArrayList<LocationRegion> getAllRegionList() {
        ArrayList<LocationRegion> allLocationRegionList = new ArrayList<>();
        List<String> floorNameList = sails.getFloorNameList();//获取所有楼层名字
        if (floorNameList != null) {
            for (String f : floorNameList) {
                List<LocationRegion> locationRegions = sails.getLocationRegionList(f);
                if (locationRegions != null) {
                    for (LocationRegion l : locationRegions) {
                        String currentInRegionType = l.type;
                        if (currentInRegionType != null && (currentInRegionType.equals("freedom") || currentInRegionType.equals("boundary") || currentInRegionType.equals("lock"))) {
                            continue;
                        }
                        allLocationRegionList.add(l);
                    }
                }
            }
        }
        return allLocationRegionList;
    }


    /**
     * 地图初始化完毕
     */
    private void mapViewInitial() {
        // Needs project to be set and the building loaded; with no floors nothing is applied and
        // pathRoutingManager stays null.
        if (!sails.getFloorNameList().isEmpty()) {//若楼层列表大于零
            // Without a configured floor name, the view keeps whatever floor it loaded by default.
            if (this.project.getFloorName() != null) {
                sailsMapView.loadFloorMap(project.getFloorName());//加载项目设置的楼层
            }
            sailsMapView.setNavigationModeYOffsetHeightRatio(0.22);//设置第一人称视角偏移量
            // The project zoom is turned into a float through its string form before it is
            // applied.
            sailsMapView.getMapViewPosition().setZoomLevel(Float.parseFloat(project.getZoom() + ""));//设置地图缩放倍数
            sailsMapView.setAnimatingToRotationAngle((float) project.getAngle());//设置一般状态地图旋转角度
            // Kept as the zoom level for first-person navigation, separate from the normal zoom
            // set above.
            userNavigatingZoom = project.getNavigationZoom();//第一人称缩放倍数
            //导航寻路
            initRoutingManger();
        }
    }

    //  离线地图开启引擎
    private void loadOfflineMapBuilding(File file, final String currentMapIDPth) {
        // Does nothing when the engine is missing.
        if (this.sails != null) {
            sails.loadLocalMapInBackground(file, currentMapIDPth, new SAILS.OnFinishCallback() {
                //加载地图成功之后采取的动作
                @Override
                public void onSuccess(String message) {

                    // Success is reported with code 12 before the engine is started or stopped.
                    InitNavErrorException initNavErrorException = new InitNavErrorException(12,"加载地图完成!!");
                    if (userToTargetLocationListener != null) {
                        userToTargetLocationListener.onSuccess(initNavErrorException);
                    }
                    // Lets setTargetId resolve regions from now on.
                    hasCached = true;

                    if (sails != null) {
                        L.e("dddd", " loadOfflineMapBuilding  " + sails.getFloorNumber() + ",  project = " + project);
                        // Toggles the engine like engineLocationProcedure, but without GPS
                        // thresholds, because those come from the project and offline mode has
                        // none.
                        if (sails.isLocationEngineStarted()) {
                            L.e("dddd", " loadOfflineMapBuilding ...end");

                            sailsMapView.setLocatorMarkerVisible(false);
                            ((ViewGroup) sailsMapView).invalidate();
                            sails.stopLocatingEngine();
                            sailsMapView.setMode(SAILSMapView.GENERAL);
                        } else {

                            // The navigation mode has to be set before the engine starts.
                            updateNavMode();
                            Looper.prepare();
                            sails.startLocatingEngine();
                            L.e("dddd", " loadOfflineMapBuilding ...start");
                        }
                    }
                }

                //加载地图失败之后采取的动作
                @Override
                public void onFailed(String message) {
                    // Failure is reported as code 1 with the engine's message.
                    InitNavErrorException initNavErrorException = new InitNavErrorException(1,message);
                    if (userToTargetLocationListener != null) {
                        userToTargetLocationListener.onError(initNavErrorException);
                    }
                }
            });

        }

    }

    //读取地图云数据
    private void loadCloudBuilding() {
        // Reset so the first result of this query is processed.
        isFirstQueryMap = true;

        // IpsLocationSDK.app must be set before construction; otherwise only a short toast is
        // shown and no listener is told.
        if (IpsLocationSDK.app != null) {
            app = IpsLocationSDK.app;
            query = app.getProjects().getQuery(); // 查询地图
            // Outside debug mode, projects flagged as debug are excluded.
            if (!IpsLocationSDK.debug) {
                query.whereEqualTo("isDebug", false);
            }

            // With this Parse policy the callback can run twice, once from cache and once from the
            // network, which is why isFirstQueryMap guards processing.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK); //CACHE_THEN_NETWORK:如果当前的Query有缓存，就执行该Query的缓存到网络策略！

            //查询地图
            query.findInBackground(new FindCallback<Project>() {


                @Override
                public void done(List<Project> projects, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        // Errors with code 120 are never reported, and other errors are reported
                        // only while no result has been processed yet.
                        if (e.getCode() != 120 && isFirstQueryMap) {
                            InitNavErrorException initNavErrorException = new InitNavErrorException(1,"没有读取地图的权限");
                            if (userToTargetLocationListener != null) {
                                userToTargetLocationListener.onError(initNavErrorException);
                            }

                        }
                    } else {
                        // Later deliveries, such as the network answer after a cached one, are
                        // ignored.
                        if (!isFirstQueryMap) {
                            return;
                        }
                        isFirstQueryMap = false;
                        // Linear scan for the first project whose objectId equals mapId; a null
                        // mapId matches none and ends in the code 1 error below.
                        for (int i = 0; i < projects.size(); i++) {
                            Project tempProject = projects.get(i);

                            if (tempProject.getObjectId().equals(mapId)) {
                                project = tempProject;
                                L.e("dddd map name :  ", tempProject.getName());
                                break;
                            }
                        }
                        // No matching project is reported as code 1.
                        if (project == null) {
                            InitNavErrorException initNavErrorException = new InitNavErrorException(1,"没有读取地图的权限");
                            if (userToTargetLocationListener != null) {
                                userToTargetLocationListener.onError(initNavErrorException);
                            }
                            return;
                        }
                        // A building can only be loaded with both a building id and a token;
                        // otherwise code 2 is reported.
                        if (!project.getBuildingId().isEmpty() && !project.getToken().isEmpty()) {
                            sails.loadCloudBuilding(project.getToken(), project.getBuildingId(), true,
                                    new SAILS.OnFinishCallback() {
                                        @Override
                                        public void onSuccess(String message) {
                                            L.e("dddd", "load map progress " + message + " " + "hasCached  success!! ");
                                            InitNavErrorException initNavErrorException = new InitNavErrorException(12,"加载地图完成!!");
                                            if (userToTargetLocationListener != null) {
                                                userToTargetLocationListener.onSuccess(initNavErrorException);
                                            }
                                            // Order matters here: the GPS floor layer is set, then
                                            // view settings and the routing manager, then the
                                            // engine starts.
                                            hasCached = true;
                                            //设置GPS楼层
                                            if (sails != null) {
                                                sails.setGPSFloorLayer(project.getGpsFloorlayer() + "");
                                                mapViewInitial();
                                                engineLocationProcedure();//开启引擎
                                            }

                                        }

                                        @Override
                                        public void onFailed(String message) {
                                            L.e("dddd", "load map fail");
                                            // A failed building load is reported as code 3.
                                            InitNavErrorException initNavErrorException = new InitNavErrorException(3,"网络异常 加载地图失败");
                                            if (userToTargetLocationListener != null) {
                                                userToTargetLocationListener.onError(initNavErrorException);
                                            }
                                        }
                                    }
                            );
                        } else {
                            InitNavErrorException initNavErrorException = new InitNavErrorException(2,"地图信息不完整");
                            if (userToTargetLocationListener != null) {
                                userToTargetLocationListener.onError(initNavErrorException);
                            }
                        }
                    }
                }
            });
        } else {
            T.showShort(R.string.ips_location_init_ipsmap_fail);
        }

    }

    //加载地图之后开启引擎
    private void engineLocationProcedure() {
        // Works as a toggle: if the engine is running it is stopped and the view returns to
        // general mode, otherwise it is configured and started.
        if (sails != null) {
            if (sails.isLocationEngineStarted()) {

                sailsMapView.setLocatorMarkerVisible(false); //显示隐藏定位时的蓝色标记
                ((ViewGroup) sailsMapView).invalidate();
                sails.stopLocatingEngine();
                sailsMapView.setMode(SAILSMapView.GENERAL);

            } else {

                // GPS thresholds come from the project, so this branch needs a non-null project.
                sails.setGPSThresholdParameter(project.getInToOut(), project.getOutToIn(), project.getPowerThreshold());// 设定GPS门槛值
                sails.setEnvironmentIsHighBeaconDensity(true);  //设置环境信标密度高
                // The mode has to be set before startLocatingEngine.
                updateNavMode();//设置导航模式
                sails.startLocatingEngine();
                L.e("dddd", "start location");
            }
        }
    }

    /**
     * 停止定位引擎
     */
    private void stopLocation() {
        // Safe to call repeatedly; it only stops an engine that is running.
        if (sails != null) {
            if (sails.isLocationEngineStarted()) {
                sails.stopLocatingEngine();
            }
        }
    }

    /**
     * Returns the first region, in floor order, whose uuid equals targetId, skipping types
     * freedom, boundary and lock and regions without a uuid; returns null when nothing matches or
     * no floors are known.
     */
    private LocationRegion getTargetRegion(String targetId) {
        ArrayList<LocationRegion> targetLocationRegionList = new ArrayList<LocationRegion>();
        List<String> floorNameList = sails.getFloorNameList();// 取得所有楼层名字列表
        if (floorNameList != null) {

            for (String f : floorNameList) { //每个楼层
                List<LocationRegion> locationRegions = sails.getLocationRegionList(f);

                if (locationRegions != null) {
                    for (LocationRegion l : locationRegions) {
                        String currentInRegionType = l.type;
                        if (currentInRegionType != null && (currentInRegionType.equals("freedom") || currentInRegionType.equals("boundary") || currentInRegionType.equals("lock"))) {
                            continue;
                        }
                        if (!TextUtils.isEmpty(l.uuid)) {
                            if (l.uuid.equals(targetId)) {
                                return l;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    //寻路管理器,导航
    private void initRoutingManger() {

        // The view's routing manager is used, so routes are drawn on this map view.
        pathRoutingManager = sailsMapView.getRoutingManager();
        pathRoutingManager.setRouteMode(6);
        pathRoutingManager.locationRegionCrossable(true);//可路过定位区域
        // Routes start at the user's live position instead of a fixed region.
        pathRoutingManager.setStartRegion(PathRoutingManager.MY_LOCATION);//将定位位置设为起点

    }


    //设置 导航模式
    private void updateNavMode() {
        // navMode is set to 1 right before the switch, so the case 1 branch runs and 2080 is the
        // last mode given to the engine.
        navMode = 1;
        if (sails != null && sailsMapView != null) {
            switch (navMode) {
                case 0:
                    sails.setMode(10240);
                    break;
                case 1:
                    sails.setMode(2592);
                    sails.setMode(2080);
                    break;
                case 2:
                    sails.setMode(2050);
                    break;
            }
            // Locking the view on the user and following the phone heading only happens inside the
            // building; outside it the view stays general.
            if (sails.isInThisBuilding()) {
                sailsMapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
            } else {
                sailsMapView.setMode(SAILSMapView.GENERAL);
            }
        }
    }

    /**
     * 初始化导航
     */
    private void initNavigation() {
        sails.startLocatingEngine();
    }

    /**
     * Asynchronous: the listener gets exactly one UserToTargetData from the query callback, and
     * the first POI found becomes the link-routing target.
     */
    public void getProjectAllpoi(final IpsTargetLinkIdListener ipsTargetLinkIdListener) {
        // A pointer to the project row built from mapId without fetching it, used only as a query
        // filter.
        ParseObject map = ParseObject.createWithoutData("MappingProject", mapId);
        // Matches POIs of this project of type poi that have a link, with at most 1000 results.
        ParseQuery.getQuery(POI.class).whereExists("link").setLimit(1000).whereEqualTo("type", "poi").whereEqualTo("project", map).findInBackground(new FindCallback<POI>() {

            @Override
            public void done(List<POI> pois, ParseException e) {
                if (e == null) {
                    if (allPoi == null) {
                        allPoi = new ArrayList<>();
                    }
                    // Replaces any earlier list, so getCurrentFloorNearPoi always searches the
                    // latest result.
                    allPoi.clear();
                    allPoi.addAll(pois);
                    if (pois.isEmpty()) {
                        targetLinkIdRegin = new UserToTargetData();
                        targetLinkIdRegin.setErrorCode(4);
                        targetLinkIdRegin.setErrorMessage("没有找到目的地,请检查id是否正确!");
                        poi = null;
                        ipsTargetLinkIdListener.setUserToTargetData(targetLinkIdRegin);
                        return;
                    }
                    // The first result becomes poi, so startTargetLinkRouting will measure to it.
                    poi = pois.get(0);
                    targetLinkIdRegin = new UserToTargetData();
                    targetLinkIdRegin.setLatitude(poi.getLatitude());
                    targetLinkIdRegin.setLongitude(poi.getLongitude());
                    targetLinkIdRegin.setNearLocationRegionName(poi.getName());
                    targetLinkIdRegin.setSuccess(true);
                    // Floor names must be integer strings; otherwise parseInt throws inside the
                    // callback.
                    targetLinkIdRegin.setTargetFloor(Integer.parseInt(poi.getFloorName()));
                    ipsTargetLinkIdListener.setUserToTargetData(targetLinkIdRegin);
                } else {
                    e.printStackTrace();
                    targetLinkIdRegin = new UserToTargetData();
                    targetLinkIdRegin.setErrorCode(4);
                    targetLinkIdRegin.setErrorMessage("没有找到目的地,请检查id是否正确!");
                    poi = null;
                    ipsTargetLinkIdListener.setUserToTargetData(targetLinkIdRegin);
                }
            }
        });
    }

    /**
     * 当前楼层最近的点位
     */
    public UserToTargetData getCurrentFloorNearPoi() {
        // Replaces the shared targetLinkIdRegin, so a later startTargetLinkRouting reads this
        // object, which carries at most a link id.
        targetLinkIdRegin = new UserToTargetData();//收索的结果
        String linkId = null;
        // Points farther than 1000 are never chosen; for example, with points at 12 and 30 on the
        // user's floor the search picks 12, and with only one at 1500 no link id is set.
        double distance = 1000;
        //判断是否可以搜索
        boolean ibola = isLocationFix() && sails.getFloorNumber() != Integer.MAX_VALUE && allPoi != null && allPoi.size() > 0;
        // Searches only with a fix, a floor number other than Integer.MAX_VALUE and a non-empty
        // POI list.
        if (ibola) {
            //判断主区域点
            for (int i = 0; i < allPoi.size(); i++) {
                POI poi = allPoi.get(i);
                if (sails.getFloorNumber() == Integer.parseInt(poi.getFloorName())) {
                    //如果楼层相同,直接计算距离
                    double value = sails.getMapDistanceByLngLat(sails.getLongitude(), sails.getLatitude(), poi.getLongitude(), poi.getLatitude());
                    // The comparison is strict, so between equally distant points the earlier one
                    // in the list wins.
                    if (value < distance) {
                        distance = value;
                        linkId = poi.getLink();
                    }
                }
            }
        }
        // With no point found, the returned object carries no link id.
        if (linkId != null) {
            targetLinkIdRegin.setLinkId(linkId);
        }
        return targetLinkIdRegin;
    }

    /**
     * 当前楼层最近的点位
     */
    public UserToTargetData getOfflineCurrentFloorNearPoi() {
        // Offline version of getCurrentFloorNearPoi: it searches allOffLinePoi and also returns
        // floor, coordinates and distance.
        targetLinkIdRegin = new UserToTargetData();//收索的结果
        boolean locationFix = isLocationFix();
        String linkId = null;
        double distance = 1000;
        int floor = 0;
        double longitude = 0;
        double latitude = 0;
        Log.i("TAG", "getOfflineCurrentFloorNearPoi allOffLinePoi = " + allOffLinePoi.size() + ", sails.getFloorNumber() = " + sails.getFloorNumber() + ", Integer.MAX_VALUE = " + Integer.MAX_VALUE + ", locationFix =" + locationFix + " , sails.getLongitude() =" + sails.getLongitude());
        //判断是否可以搜索
        boolean ibola = locationFix && sails.getFloorNumber() != Integer.MAX_VALUE && allOffLinePoi != null && allOffLinePoi.size() > 0;
        if (ibola) {
            //判断主区域点
            for (int i = 0; i < allOffLinePoi.size(); i++) {
                PoiLineBean poi = allOffLinePoi.get(i);
                Log.i("TAG", "getOfflineCurrentFloorNearPoi sails.getFloorNumber() = " + sails.getFloorNumber() + ", poi.getFloor() = " + poi.getFloor());
                // The floor number is compared as text; floor 3 becomes "3", which must equal
                // poi.getFloor() exactly.
                if (((sails.getFloorNumber() + "")).equals(poi.getFloor())) {
                    for (int j = 0; j < poi.getData().size(); j++) {
                        //如果楼层相同,直接计算距离
                        double value = sails.getMapDistanceByLngLat(sails.getLongitude(), sails.getLatitude(), poi.getData().get(j).lon, poi.getData().get(j).lat);
                        // For each closer point, it records the user's own floor and position, not
                        // the point's, along with the link and distance.
                        if (value < distance) {
                            distance = value;
                            linkId = poi.getData().get(j).link + "";
                            floor = sails.getFloorNumber();
                            longitude = sails.getLongitude();
                            latitude = sails.getLatitude();
                        }
                    }
                }
            }
        }
        // Floor, coordinates and distance are filled in only when a point was found within 1000.
        if (linkId != null) {
            targetLinkIdRegin.setLinkId(linkId);
            targetLinkIdRegin.setTargetFloor(floor);
            targetLinkIdRegin.setLongitude(longitude);
            targetLinkIdRegin.setLatitude(latitude);
            if (distance != 1000) {
                targetLinkIdRegin.setToTargetDistance((float) distance);
            }
        }
        return targetLinkIdRegin;
    }


    /**
     * 通过linkid 来设置目的地
     */
    public void setTargetLinkId(String linkId, final IpsTargetLinkIdListener ipsTargetLinkIdListener) {
        L.e("ddd", "mapid " + mapId);
        targetLinkIdRegin = new UserToTargetData();//收索的结果
        // Needs a link id and a loaded cloud project; in offline mode project is always null, so
        // this always answers with code 10.
        if (linkId == null || project == null) {
            targetLinkIdRegin = new UserToTargetData();
            targetLinkIdRegin.setErrorCode(10);
            targetLinkIdRegin.setErrorMessage("没有传递地图 id和poilinkid!");
            ipsTargetLinkIdListener.setUserToTargetData(targetLinkIdRegin);
            return;
        }
        // A pointer to the project row built from mapId, used only as a filter.
        final ParseObject targetBackendObjectProject = ParseObject.createWithoutData("MappingProject", mapId);
        // Looks up POIs of this project whose link equals linkId; the result arrives in the
        // callback.
        ParseQuery.getQuery(POI.class).whereEqualTo("link", linkId).whereEqualTo("project", targetBackendObjectProject).findInBackground(new FindCallback<POI>() {
            @Override
            public void done(List<POI> poiList, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    targetLinkIdRegin = new UserToTargetData();
                    targetLinkIdRegin.setErrorCode(4);
                    targetLinkIdRegin.setErrorMessage("没有找到目的地,请检查id是否正确!");
                    poi = null;
                } else {
										// The first match becomes the target; no match, like a
										// query error, gives code 4 and clears poi.
										if (poiList.size() > 0) {
											poi = poiList.get(0);
                    	targetLinkIdRegin = new UserToTargetData();
                    	targetLinkIdRegin.setLatitude(poi.getLatitude());
                    	targetLinkIdRegin.setLongitude(poi.getLongitude());
                    	targetLinkIdRegin.setNearLocationRegionName(poi.getName());
                    	targetLinkIdRegin.setTargetFloor(Integer.parseInt(poi.getFloorName()));
										} else {
												targetLinkIdRegin = new UserToTargetData();
                        targetLinkIdRegin.setErrorCode(4);
                        targetLinkIdRegin.setErrorMessage("没有找到目的地,请检查id是否正确!");
                        poi = null;
										}
                }
                // The listener is called exactly once for every outcome of the query.
                ipsTargetLinkIdListener.setUserToTargetData(targetLinkIdRegin);
            }
        });
    }


    /**
     * 设置目的地列表
     * 地图加载完毕之后返回目的地信息
     */
    public ArrayList<UserToTargetData> setTargetId(ArrayList<String> targetIdList) {

        // Builds one result per requested id, or a single code 8 entry when the list is null.
        ArrayList<UserToTargetData> userToTargetDataList = new ArrayList<>();
        if (targetIdList != null) {
            // Fresh lists each call, so any earlier targets are dropped.
            this.targetIdList = new ArrayList<>();
            this.targetRegionList = new ArrayList<LocationRegion>();
            for (int i = 0; i < targetIdList.size(); i++) {
                String targetId = targetIdList.get(i);
                L.e("dddd", "hasCached" + hasCached);
                // Before any map load succeeds, each id is recorded without a region and reported
                // as loading; startRouting then finds an empty region list and returns an empty
                // result.
                if (!hasCached && progress < 100) {//如果并没有缓存完成
                    //地图正在缓存
                    UserToTargetData userToTargetData = new UserToTargetData();
                    userToTargetData.setSuccess(false);
                    userToTargetData.setTargetId(targetId);
                    userToTargetData.setErrorCode(4);
                    // The later call wins, so a loading entry carries code 7.
                    userToTargetData.setErrorCode(7);
                    userToTargetData.setErrorMessage("正在加载地图!");
                    userToTargetDataList.add(userToTargetData);
                    this.targetIdList.add(targetId);
                } else {
                    LocationRegion target = getTargetRegion(targetId);//  返回一个locationregion
                    // Unresolved ids get code 4 and are kept out of both lists; for ids [a, b, c]
                    // with b missing, targetIdList is [a, c] and targetRegionList holds the
                    // regions of a and c.
                    if (target == null) {
                        UserToTargetData missingData = new UserToTargetData();
                        missingData.setSuccess(false);
                        missingData.setTargetId(targetId);
                        missingData.setErrorCode(4);
                        missingData.setErrorMessage("没有找到目的地,请检查id是否正确!");
                        userToTargetDataList.add(missingData);
                        continue;
                    }
                    UserToTargetData userToTargetData = new UserToTargetData();
                    userToTargetData.setSuccess(true);
                    userToTargetData.setTargetId(targetId);
                    userToTargetData.setTarget(target.getName());
                    userToTargetData.setTargetFloor(target.getFloorNumber());
                    this.targetIdList.add(targetId);
                    userToTargetDataList.add(userToTargetData);
                    this.targetRegionList.add(target);
                }
            }

        } else {
            UserToTargetData userToTargetData = new UserToTargetData();
            userToTargetData.setSuccess(false);
            userToTargetData.setErrorCode(8);
            userToTargetData.setErrorMessage("没有设置目的地列表!");
            userToTargetDataList.add(userToTargetData);
        }

        return userToTargetDataList;
    }

    //注册定位结果监听
    public void registerUserToTargetLocationListener(UserToTargetLocationListener userToTargetLocationListener) {
        // Replaces any earlier listener; load callbacks read this field when they fire, so a
        // listener registered before a load finishes still gets its result.
        this.userToTargetLocationListener = userToTargetLocationListener;
    }

    /**
     * 判断是否定位
     */
    public boolean isLocationFix() {
        // Returns false once stopNavigation has set sails to null.
        if (sails != null) {
            // A fix only counts when the engine reports one and its point lies inside the map; a
            // fix outside the map area counts as no fix.
            if (sails.isLocationFix() && ((MapView) sailsMapView).isInMap(new GeoPoint(sails.getLatitude(), sails.getLongitude()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 延时多次执行Link 点位寻路,出错时记录错误结果
     */
    public UserToTargetData startTargetLinkRouting(int autoReferalmax, int timers) {
        // A one-element array lets the Runnables store a result in a variable the method can read.
        final UserToTargetData[] resultHolder = new UserToTargetData[1];
        resultHolder[0] = null;
        // Bound to the calling thread's Looper, so this method has to be called on a thread that
        // has one.
        Handler mHandler = new Handler();
        // For example, with autoReferalmax 3 and timers 500, attempts run at once, after 500 ms
        // and after 1000 ms.
        for (int i = 0; i < autoReferalmax; i++) {
            Runnable attempt = new Runnable() {
                @Override
                public void run() {
                    UserToTargetData targetLinkIdRegin = startTargetLinkRouting();
                    if (targetLinkIdRegin.getErrorCode() != 0) {
                        resultHolder[0] = targetLinkIdRegin;
                    }
                }
            };
            // Only the first attempt runs before the method returns.
            if (i == 0) {
                attempt.run();
            } else {
                mHandler.postDelayed(attempt, (long) timers * i);
            }
        }
        // Reflects only the first attempt: null if it ended with code 0, otherwise its error data;
        // delayed attempts write later and are not returned. With autoReferalmax 0 the result is
        // null.
        return resultHolder[0];
    }


    /**
     * 开始Link 点位寻路
     */
    public UserToTargetData startTargetLinkRouting() {
        // Needs a target from setTargetLinkId or getProjectAllpoi; otherwise it answers with code
        // 8.
        if (targetLinkIdRegin == null || poi == null) {
            targetLinkIdRegin = new UserToTargetData();
            targetLinkIdRegin.setErrorCode(8);
            targetLinkIdRegin.setErrorMessage("没有设置目的地列表!");
            return targetLinkIdRegin;
        }
        // The product is zero when either coordinate is zero; for example, latitude 25.0 with
        // longitude 0 gives 0 and code 4.
        if (targetLinkIdRegin.getLatitude() * targetLinkIdRegin.getLongitude() == 0) {
            targetLinkIdRegin = new UserToTargetData();
            targetLinkIdRegin.setErrorCode(4);
            targetLinkIdRegin.setErrorMessage("没有找到目的地,请检查id是否正确!");
            return targetLinkIdRegin;
        }
        // Needs a fix and a floor number other than Integer.MAX_VALUE; otherwise code 6.
        if (isLocationFix() && sails.getFloorNumber() != Integer.MAX_VALUE) {
            L.e("dddd", " locationfloor " + sails.getFloorNumber() + "  targetLinkIdRegin =" + poi.getFloorName());

            // The distance is only computed when the user is on the POI's floor; on another floor
            // it answers with code 9.
            if (sails.getFloorNumber() == Integer.parseInt(poi.getFloorName())) {
                //如果楼层相同,直接计算距离
                targetLinkIdRegin = new UserToTargetData();
                // Straight map distance between the user and the POI, not a routed path length.
                double value = sails.getMapDistanceByLngLat(sails.getLongitude(), sails.getLatitude(), poi.getLongitude(), poi.getLatitude());
                targetLinkIdRegin.setToTargetDistance((float) value);
                targetLinkIdRegin.setSuccess(true);//寻路成功
                targetLinkIdRegin.setErrorCode(0);
                targetLinkIdRegin.setLatitude(poi.getLatitude());
                targetLinkIdRegin.setLongitude(poi.getLongitude());
                targetLinkIdRegin.setNearLocationRegionName(poi.getName());
                targetLinkIdRegin.setTargetFloor(Integer.parseInt(poi.getFloorName()));
                targetLinkIdRegin.setLocationFloor(sails.getFloorNumber());//返回当前定位楼层
                targetLinkIdRegin.setBuildingName(sails.getBuildingName());//返回当前的建筑名字
                // The near-region name starts as the POI's name and is replaced by the first
                // current region that passes the filter below.
                List<LocationRegion> currentInRegionList = sails.getCurrentInRegions();// 返回当前的多个locationregion
                for (int index = 0; index < currentInRegionList.size(); index++) {
                    LocationRegion tempLocationRegion = currentInRegionList.get(index);
                    String currentLocationType = tempLocationRegion.type;
                    // Since && binds tighter than ||, the type test passes for a null type or for
                    // any type other than freedom, boundary and lock; the name must also not
                    // contain 外框.
                    if ((currentLocationType == null || !currentLocationType.equals("freedom") && !currentLocationType.equals("boundary") && !currentLocationType.equals("lock"))
                            && (tempLocationRegion.getName() == null || !tempLocationRegion.getName().contains("外框"))) {
                        targetLinkIdRegin.setNearLocationRegionName(tempLocationRegion.getName());//返回附近的locationregion名字
                        break;
                    }
                }
            } else {
                // Each failed attempt replaces targetLinkIdRegin with an object whose coordinates
                // are never set.
                targetLinkIdRegin = new UserToTargetData();
                targetLinkIdRegin.setErrorCode(9);
                targetLinkIdRegin.setErrorMessage("目的地和当前定位楼层不一致,请导航前往!");
            }
        } else {
            targetLinkIdRegin = new UserToTargetData();
            targetLinkIdRegin.setErrorCode(6);
            targetLinkIdRegin.setErrorMessage("定位失败!");
            long nowDate = new Date().getTime();
            newDate = nowDate;
            // Throttles the log: with lastTime at t, a call at t+4 s logs nothing, while one at
            // t+12 s logs and moves lastTime forward.
            if (nowDate - lastTime > 10000) {
                lastTime = new Date().getTime();
                L.e("ddd", " 后台重启蓝牙中!!");
            }
        }
        return targetLinkIdRegin;
    }


    /**
     * 开始寻路,返回到每个目的地的信息
     */

    public ArrayList<UserToTargetData> startRouting() {

        ArrayList<UserToTargetData> dataList = new ArrayList<>();

        // Null until setTargetId is called with a non-null list; then it answers with one code 8
        // entry.
        if (targetRegionList == null) {
            UserToTargetData userToTargetData = new UserToTargetData();
            userToTargetData.setSuccess(false);
            userToTargetData.setErrorCode(8);
            userToTargetData.setErrorMessage("没有设置目的地列表!");
            dataList.add(userToTargetData);
            return dataList;
        }
        // One result per resolved region; ids recorded while the map was loading have no region
        // and produce nothing.
        for (int i = 0; i < targetRegionList.size(); i++) {
            LocationRegion targetRegion = targetRegionList.get(i);
            // Relies on setTargetId adding to both lists together, so index i names the same
            // target in each.
            final String targetId = targetIdList.get(i);
            // The fix is checked again for each target, so results in one list can differ if the
            // fix changes during the loop.
            if (isLocationFix()) { //判断定位是否成功,成功回来之后执行
                SAILS.RoutingInfo routingInfo = sails.route3D(targetRegion); //寻路距离信息
                // A failed route gives code 5 for that target while the rest are still tried.
                if (routingInfo.success) {  //判断寻路是否成功
                    int distance = routingInfo.getDistance();
                    L.e("dddd distance", distance + "");
                    // Ends up holding the name of the last target that routed successfully.
                    targetRegionString = targetRegion.getName();
                    UserToTargetData userToTargetData = new UserToTargetData();
                    userToTargetData.setSuccess(true);
                    userToTargetData.setTargetId(targetId);
                    userToTargetData.setTargetFloor(targetRegion.getFloorNumber());
                    userToTargetData.setTarget(targetRegionString);
                    userToTargetData.setToTargetDistance(distance);
                    userToTargetData.setLocationFloor(sails.getFloorNumber());
                    // The user's current position, not the target's, is stored in the coordinates.
                    double latitude = sails.getLatitude();
                    double longitude = sails.getLongitude();
                    //获取当前的uuid
                    userToTargetData.setNearLocationRegionUUid(targetRegion.uuid);
                    userToTargetData.setLongitude(longitude);
                    userToTargetData.setLatitude(latitude);
                    //当前位置最近的区域
                    String nearestName = getNearestLocationRegion();
                    userToTargetData.setNearLocationRegionName(nearestName);
                    String buildingName = sails.getBuildingName();
                    if (buildingName != null) {
                        userToTargetData.setBuildingName(buildingName);
                    }
                    dataList.add(userToTargetData);
                } else { //寻路不成功
                    UserToTargetData userToTargetData = new UserToTargetData();
                    userToTargetData.setSuccess(false);
                    userToTargetData.setTargetId(targetId);
                    userToTargetData.setTargetFloor(targetRegion.getFloorNumber());
                    userToTargetData.setErrorCode(5);
                    userToTargetData.setErrorMessage("路径规划失败!");
                    dataList.add(userToTargetData);
                }
            } else {
                // Without a fix, each target gets code 6 and no route is attempted.
                UserToTargetData userToTargetData = new UserToTargetData();
                userToTargetData.setSuccess(false);
                userToTargetData.setTargetId(targetId);
                userToTargetData.setTargetFloor(targetRegion.getFloorNumber());
                userToTargetData.setErrorCode(6);
                userToTargetData.setErrorMessage("定位失败!");
                dataList.add(userToTargetData);
            }
        }

        return dataList;
    }


    /**
     * 销毁 IPS对象
     */
    public void stopNavigation() {
        // The listener is dropped first, so no load callback can report to it once teardown
        // starts.
        activity = null;
        this.context = null;
        this.userToTargetLocationListener = null;
        // The engine is stopped before its callbacks are removed.
        stopLocation();
        if (sails != null) {
            // Cancels any building load still running, so its success handler does not start the
            // engine afterwards.
            sails.cancelLoadingBuilding();
            sails.setOnLocationChangeEventListener(null);
            sails.setOnFloorChangeListener(null);
            sails.setBLEScanFailCallback(null);
            sails.setMagneticCalibrationCallback(null);
            sails.setSignalStatusChangeCallback(null);
        }
        if (sailsMapView != null) {
            sailsMapView.setOnMoveListener(null);
            sailsMapView.setOnFloorChangedListener(null);
            sailsMapView.setOnZoomChangedListener(null);
            sailsMapView.setOnModeChangedListener(null);
            sailsMapView.setOnRegionClickListener(null);
            sailsMapView.setOnClickNothingListener(null);
            sailsMapView.setOnMapClickListener(null);
            ((MapView) sailsMapView).setViewChangedCallback(null);
        }
        if (pathRoutingManager != null) {
            pathRoutingManager.setOnRoutingUpdateListener(null);
        }
        // Cancels the project query if it has not finished.
        if (query != null) {
            query.cancel();
        }
        // After this, isLocationFix returns false and methods that use sails without a null check
        // can no longer be called on this instance.
        sails = null;
        sailsMapView = null;

    }
}
