/*
 * Sends the location SDK's analytics to Mixpanel. Every method fetches the MixpanelAPI instance
 * for EpathLocationSDK.context, then either registers super properties (init, setProject,
 * isInThisMap) or tracks one event, optionally with a property map keyed by MixpanelConstants.
 * Mixpanel attaches registered super properties to every later event. The property map is one
 * static field that each method replaces with a fresh LinkedHashMap before filling it, so no
 * properties carry over between calls. EpathLocationSDK.context must be set before any method
 * runs, and the timing methods work in pairs: a time call starts the clock and the matching Track
 * call sends the event with its duration.
 */
package com.calvaza.location.epathmap.utils;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.calvaza.location.R;
import com.calvaza.location.epathmap.EpathLocationSDK;
import com.calvaza.location.epathmap.model.bean.BackgroundData;
import com.calvaza.location.epathmap.model.parse.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MixpanelEvent {

    /**
     * Shared by every method below. Each method that uses it assigns a new map first, and
     * LinkedHashMap keeps the keys in insertion order.
     */
    private static LinkedHashMap<String , Object> params;
    /**
     * Registers app name, SDK version code and name, Bluetooth state and the share-listener flag
     * as super properties. It dereferences EpathLocationSDK.context for the version strings, so
     * that context must already be set.
     */
    public static void init(){
        MixpanelAPI myMixpanel = MixpanelEvent.Mixpanel();
        params = new LinkedHashMap<>();
        params.put(MixpanelConstants.APP_NAME, Constants.getAppName(EpathLocationSDK.context));
        params.put(MixpanelConstants.SDK_VERSION_CODE, EpathLocationSDK.context.getString(R.string.ips_location_sdk_version_code));
        params.put(MixpanelConstants.SDK_VERSION_NAME, EpathLocationSDK.context.getString(R.string.ips_location_sdk_version_name));
        // 设备可能没有蓝牙
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth. The null check makes
        // Bluetooth Open false there instead of throwing.
        boolean isEnable = adapter != null && adapter.isEnabled();
        params.put(MixpanelConstants.BLUETOOTH_OPEN, isEnable);
        params.put(MixpanelConstants.INTEGRATION_SHARE_MODULE, EpathLocationSDK.hasShareListener);
        // registerSuperPropertiesMap merges these keys into the stored super properties: existing
        // keys are overwritten and others are kept. Later setProject and isInThisMap calls
        // therefore add to this set rather than replacing it.
        myMixpanel.registerSuperPropertiesMap(params);
    }


    public static void setProject(Project project){
        MixpanelAPI myMixpanel = MixpanelEvent.Mixpanel();
        params = new LinkedHashMap<>();
        // With a null project the map stays empty, and registering an empty map leaves any earlier
        // Building Id and Building Name in place, so they are not cleared.
        if (project != null) {
            params.put(MixpanelConstants.BUILDING_ID, project.getBuildingId());
            params.put(MixpanelConstants.BUILDING_NAME, project.getName());
        }
        myMixpanel.registerSuperPropertiesMap(params);
    }
    public static  void isInThisMap(boolean isInThisMap){
        MixpanelAPI myMixpanel = MixpanelEvent.Mixpanel();
        params = new LinkedHashMap<>();
        // Each call overwrites the single In This Map super property with the latest boolean.
        params.put(MixpanelConstants.IN_THIS_MAP, isInThisMap);
        myMixpanel.registerSuperPropertiesMap(params);
    }

    /**
     * getInstance returns the library's shared instance for this context and token, so calling it
     * in every method reuses one client instead of creating new ones.
     */
    public static MixpanelAPI Mixpanel() {
        MixpanelAPI api = MixpanelAPI.getInstance(EpathLocationSDK.context, "YOUR_MIXPANEL_TOKEN");
        return api;
    }



    // 初始化SDK
    public static void initSDK(){
        MixpanelAPI mixpanel = Mixpanel();
        mixpanel.track(MixpanelConstants.EVENT_SDK_INIT);
        // flush asks the library to upload queued events now rather than on its own schedule. Only
        // the SDK Init event gets this immediate push.
        mixpanel.flush();
    }

    // 进入SDK
    public static void enterSDKMode(String mode,String targetLocation,String targetLocationId){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        params.put(MixpanelConstants.ENTER_SDK_MODE, mode);
        params.put(MixpanelConstants.ENTER_SDK_TARGET_LOCATION, targetLocation);
        params.put(MixpanelConstants.ENTER_SDK_TARGET_LOCATION_ID, targetLocationId);
        // The three strings are sent as given, with no check against the ENTER_SDK_MODE_ values.
        mixpanel.trackMap(MixpanelConstants.EVENT_ENTER_SDK_MODE, params);
    }

    /**
     * Builds one Feedback event: star and distance as ints, the comments list as given, and two
     * booleans turned into labels. For example, isSimulation false and exit true give Navigation
     * Mode Real and Click Button Exit Button.
     */
    public static void updateFeedBack(int star, ArrayList<String> comments, String content,
                                      boolean isSimulation, String navigationStartLocation,  String navigationTargetLocation,
                                      int navigationDistance, String navigationTime, boolean exit) {
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        params.put(MixpanelConstants.FEEDBACK_STAR, star);
        params.put(MixpanelConstants.FEEDBACK_COMMENTS, comments);
        params.put(MixpanelConstants.FEEDBACK_CONTENT, content);
        if(isSimulation){
            // Pairs the FEEDBACK_ key with the NAVIGATION_MODE_ values, which hold the same text
            // as the FEEDBACK_ variants.
            params.put(MixpanelConstants.FEEDBACK_NAVIGATION_MODE, MixpanelConstants.NAVIGATION_MODE_SIMULATION);
        }else{
            params.put(MixpanelConstants.FEEDBACK_NAVIGATION_MODE, MixpanelConstants.NAVIGATION_MODE_REAL);
        }
        params.put(MixpanelConstants.FEEDBACK_NAVIGATION_START_LOCATION, navigationStartLocation);
        params.put(MixpanelConstants.FEEDBACK_NAVIGATION_TARGET_LOCATION, navigationTargetLocation);
        params.put(MixpanelConstants.FEEDBACK_NAVIGATION_DISTANCE, navigationDistance);
        params.put(MixpanelConstants.FEEDBACK_NAVIGATION_TIME, navigationTime);
        if (exit) {
            params.put(MixpanelConstants.FEEDBACK_CLICK, MixpanelConstants.FEEDBACK_CLICK_EXIT);
        } else {
            params.put(MixpanelConstants.FEEDBACK_CLICK, MixpanelConstants.FEEDBACK_CLICK_SUBMIT);
        }
        mixpanel.trackMap(MixpanelConstants.EVENT_FEEDBACK, params);
    }


    // keep SDK time
    public static  void timeKeepSDK(){
        MixpanelAPI mixpanel = Mixpanel();
        // Starts the Timing Keep SDK clock. Nothing is sent until timeKeepSDKTrack tracks the same
        // event name, which then carries the elapsed time.
        mixpanel.timeEvent(MixpanelConstants.EVENT_TIMING_KEEP_SDK);
    }

    public static void timeKeepSDKTrack(){
        MixpanelAPI mixpanel = Mixpanel();
        // If timeKeepSDK was not called first, the event is still sent, just without a duration.
        mixpanel.track(MixpanelConstants.EVENT_TIMING_KEEP_SDK);
    }

    // 定位时间
    public static void timeLocationFix() {
        MixpanelAPI mixpanel = Mixpanel();
        // Starts the clock that timeLocationFixTrack reads when it sends Timing Location Fix.
        mixpanel.timeEvent(MixpanelConstants.EVENT_TIMING_LOCATION_FIX);
    }

    public static void timeLocationFixTrack(){
        MixpanelAPI mixpanel = Mixpanel();
        mixpanel.track(MixpanelConstants.EVENT_TIMING_LOCATION_FIX);
    }

    // 加载地图时间
    public static void timeLoadMap() {
        MixpanelAPI mixpanel = Mixpanel();
        mixpanel.timeEvent(MixpanelConstants.EVENT_TIMING_LOAD_MAP);
    }

    /**
     * Ends the Timing Load Map clock started by timeLoadMap and tags the outcome: true sends
     * Result Success, false sends Result Fail.
     */
    public static void timeLoadMapTrack(boolean result){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        if(result) {
            params.put(MixpanelConstants.RESULT, MixpanelConstants.SUCCESS);
        } else {
            params.put(MixpanelConstants.RESULT, MixpanelConstants.FAIL);
        }
        mixpanel.trackMap(MixpanelConstants.EVENT_TIMING_LOAD_MAP, params);
    }


    // 区域点击
    public static void clickRegion(String regionName, String pageStatus){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        params.put(MixpanelConstants.REGION_NAME, regionName);
        params.put(MixpanelConstants.REGION_PAGE_STATUS, pageStatus);
        mixpanel.trackMap(MixpanelConstants.EVENT_CLICK_REGION, params);
    }

    // navigation
    public static void navigation(boolean isSimulation, String navigationStartLocation, String navigationTargetLocation,
                                    int navigationDistance, String navigationTime, double navigationPercent, String from){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        // isSimulation picks Simulation or Real. The other arguments pass through unchanged, with
        // distance as an int and percent as a double.
        if(isSimulation){
            params.put(MixpanelConstants.NAVIGATION_MODE, MixpanelConstants.NAVIGATION_MODE_SIMULATION);
        }else{
            params.put(MixpanelConstants.NAVIGATION_MODE, MixpanelConstants.NAVIGATION_MODE_REAL);
        }
        params.put(MixpanelConstants.NAVIGATION_START_LOCATION, navigationStartLocation);
        params.put(MixpanelConstants.NAVIGATION_TARGET_LOCATION, navigationTargetLocation);
        params.put(MixpanelConstants.NAVIGATION_DISTANCE, navigationDistance);
        params.put(MixpanelConstants.NAVIGATION_TIME, navigationTime);
        params.put(MixpanelConstants.NAVIGATION_PERCENT, navigationPercent);
        params.put(MixpanelConstants.NAVIGATION_TARGET_FROM, from);
        mixpanel.trackMap(MixpanelConstants.EVENT_NAVIGATION, params);
    }


    // 背景数据
    public static void backGroudUploadData(BackgroundData backgroundData){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        // The list is read without a null check, so a null list throws NullPointerException here
        // before anything is tracked.
        ArrayList<String> locationRegionIds = backgroundData.getLocationRegions();
        // Joins the ids into one string, each wrapped in single quotes with no separator. For
        // example, ids a and b give {'a''b'}, and an empty list gives {}.
        String locationRegionStr = "{";
        for(int i = 0; i < locationRegionIds.size(); i++) {
            String locationRegionId = locationRegionIds.get(i);
            locationRegionStr += "'" + locationRegionId + "'";
        }
        locationRegionStr += "}";
        params.put(MixpanelConstants.LOCATIONREGIONS, locationRegionStr);
        params.put(MixpanelConstants.LOCATIONREGION, backgroundData.getLocationRegion());
        params.put(MixpanelConstants.DEVICEID, backgroundData.getDeviceId());
        params.put(MixpanelConstants.PHONENUMBER, backgroundData.getPhoneNumber());
        params.put(MixpanelConstants.FLOORNAME, backgroundData.getFloorName());
        params.put(MixpanelConstants.DURATIONTME, backgroundData.getDurationTime());
        mixpanel.trackMap(MixpanelConstants.EVENT_BACKGROUND_DATA, params);
    }


    // 搜索
    public static void search(String content, int size, String from){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        params.put(MixpanelConstants.SEARCH_CONTENT, content);
        // size goes in as an int, so the Result Size property keeps a numeric type.
        params.put(MixpanelConstants.SEARCH_RESULT_SIZE, size);
        params.put(MixpanelConstants.SEARCH_FROM, from);
        mixpanel.trackMap(MixpanelConstants.EVENT_SEARCH, params);
    }

    // location share
    public static void locShareClick(){
        MixpanelAPI mixpanel = Mixpanel();
        mixpanel.track(MixpanelConstants.EVENT_LOC_SHARE_CLICK);
    }


    public static void locShareCreate(String result, String failPage){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        params.put(MixpanelConstants.LOC_SHARE_CREATE_RESULT, result);
        // TextUtils.isEmpty treats null and "" alike, so Fail Page is sent only when a non-empty
        // page name is given.
        if (!TextUtils.isEmpty(failPage)) {
            params.put(MixpanelConstants.LOC_SHARE_CREATE_RESULT_FAIL_PAGE, failPage);
        }
        mixpanel.trackMap(MixpanelConstants.EVENT_LOC_SHARE_CREATE, params);
    }

    public static void locShare(String click, String type){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        params.put(MixpanelConstants.LOC_SHARE_CLICK, click);
        params.put(MixpanelConstants.LOC_SHARE_TYPE, type);
        mixpanel.trackMap(MixpanelConstants.EVENT_LOC_SHARE, params);
    }

    public static void locShareJoin(String from, String type){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        params.put(MixpanelConstants.LOC_SHARE_JOIN_FROM, from);
        // LOC_SHARE_TYPE and LOC_SHARE_JOIN_TYPE both hold "Type", so the join event's type key is
        // the same whichever constant is used.
        params.put(MixpanelConstants.LOC_SHARE_TYPE, type);
        mixpanel.trackMap(MixpanelConstants.EVENT_LOC_SHARE_JOIN, params);
    }


    public static void locShareJoinDialog(String click){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        params.put(MixpanelConstants.LOC_SHARE_JOIN_DIALOG_CLICK, click);
        mixpanel.trackMap(MixpanelConstants.EVENT_LOC_SHARE_JOIN_DIALOG, params);
    }


    public static void locShareMyLocation(){
        MixpanelAPI mixpanel = Mixpanel();
        // Sent with no event properties; only the registered super properties go with it.
        mixpanel.track(MixpanelConstants.EVENT_LOC_SHARE_MY_LOCATION);
    }

    public static void locShareLocRegion(String name){
        MixpanelAPI mixpanel = Mixpanel();
        params = new LinkedHashMap<>();
        // name is stored under the Name key exactly as given.
        params.put(MixpanelConstants.LOC_SHARE_NAME, name);
        mixpanel.trackMap(MixpanelConstants.EVENT_LOC_SHARE_LOCATION_REGION, params);
    }



}
