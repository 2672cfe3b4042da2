/*
 * Static helpers that read and write single preference entries through PreferenceUtils, with keys
 * from PreferenceContract. Search history and background JSON pass through IpsUtils.encodeString
 * on write and IpsUtils.decodeString on read, so they must be set and read through these paired
 * methods. The mobile, guide whitelist, notification time and search data values are stored as
 * given. Car check data uses the caller's projectId as the key itself.
 */
package com.quarovia.location.ipsmap.utils;

import android.content.Context;

public class SpUtils {

    /**
     * Reads the text setSearchHistory saved and decodes it. Reading KEY_SEARCH_HISTORY directly
     * through PreferenceUtils would return the encoded form.
     */
    public static String getSearchHistoryJson(Context context) {
        String content = PreferenceUtils.getString(
                PreferenceContract.KEY_SEARCH_HISTORY, "", context);
        return IpsUtils.decodeString(content);
    }

    public static void setSearchHistory(Context context,
                                        String searchHistoryJson) {
        PreferenceUtils.putString(PreferenceContract.KEY_SEARCH_HISTORY,
                IpsUtils.encodeString(searchHistoryJson), context);
    }

    /**
     * Overwrites the entry with an empty string, written without encodeString.
     */
    public static void clearSearchHistory(Context context) {
        PreferenceUtils.putString(PreferenceContract.KEY_SEARCH_HISTORY, "",
                context);
    }

    public static void setBackGroundJson(Context context,
                                         String backGroundJson) {
        PreferenceUtils.putString(PreferenceContract.KEY_BACKGROUND,
                IpsUtils.encodeString(backGroundJson), context);
    }

    public static String getBackGroundJson(Context context) {
        return IpsUtils.decodeString(PreferenceUtils.getString(PreferenceContract.KEY_BACKGROUND, "", context));
    }

    public static String getUserMobile(Context context) {
        return PreferenceUtils.getString(PreferenceContract.USER_MOBILE, "",
                context);
    }

    public static void setUserMobile(Context context, String mobile) {
        PreferenceUtils.putString(PreferenceContract.USER_MOBILE, mobile,
                context);
    }

    /**
     * Passes 0 as the default value to PreferenceUtils.getInt; setGuideWhiteList writes the same
     * key.
     */
    public static int getGuideWhiteList(Context context) {
        return PreferenceUtils.getInt(PreferenceContract.HAS_GUIDE_WHITELIST, 0,
                context);
    }

    public static void setGuideWhiteList(Context context, int time) {
        PreferenceUtils.putInt(PreferenceContract.HAS_GUIDE_WHITELIST, time,
                context);
    }


    public static int getNotificationTime(Context context) {
        return PreferenceUtils.getInt(PreferenceContract.NOTIFICATIONTIME, 0,
                context);
    }

    public static void setNotificationTime(Context context, int time) {
        PreferenceUtils.putInt(PreferenceContract.NOTIFICATIONTIME, time,
                context);
    }

    public static String getSearch_data(Context context) {
        return PreferenceUtils.getString(PreferenceContract.SEARCH_DATA,
                "", context);
    }

    public static void setSearch_data(Context context, String data) {
        PreferenceUtils.putString(PreferenceContract.SEARCH_DATA,
                data, context);
    }

    /**
     * The projectId string itself is the key, so this method and setCarCheckDatas must receive the
     * same id, and each distinct id reads and writes its own entry.
     */
    public static String getCarCheckDatas(Context context,String projectId) {
        return PreferenceUtils.getString(projectId,
                "", context);
    }

    public static void setCarCheckDatas(Context context, String carCheckData, String projectId) {
        PreferenceUtils.putString(projectId,
                carCheckData, context);
    }

}
