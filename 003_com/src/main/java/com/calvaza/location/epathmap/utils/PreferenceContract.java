/*
 * Key names for the app's default SharedPreferences. SpUtils pairs these keys with PreferenceUtils
 * calls, so a value change makes previously saved data unreachable under the new key.
 */
package com.calvaza.location.epathmap.utils;

public class PreferenceContract {

    public final static String USER_MOBILE = "user_mobile";// 用户登录的手机号
    /** 搜索历史记录 */
    public final static String KEY_SEARCH_HISTORY = "ipsmap_search_history";
    /** 位置共享历史数据保存 */
    public final static String KEY_LOC_SHARE_MAP_ID = "ipsmap_loc_share_map_ids";

    /**
     * Holds the app version code recorded for the guide flow.
     */
    public final static String HAS_GUIDE_VERSION_CODE = "has_guide_verison_code";// 应用的版本号
    // 是否有引导白名单，默认无
    public final static String HAS_GUIDE_WHITELIST = "has_guide_whitelist";

    /** 背景图数据保存 */
    public final static String KEY_BACKGROUND = "key_background";

    public final static String NOTIFICATIONTIME = "NotificationTime";// 版本信息推送提醒时间

    /**
     * Unlike KEY_SEARCH_HISTORY, SpUtils stores this value as a plain string without IpsUtils
     * encoding.
     */
    public final static String SEARCH_DATA = "search_data";
    public final static String CAR_CHECK_DATA = "car_check_data";
}
