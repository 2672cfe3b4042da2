/*
 * Typed accessors for specific preference entries, built on PreferenceUtils and the keys in
 * PreferenceContract. Search history and background JSON pass through IpsUtils.encodeString when
 * saved and IpsUtils.decodeString when read. Mobile number, guide whitelist, notification time,
 * search data and car-check data are stored as given.
 */
package com.calvaza.location.epathmap.utils;

import static com.calvaza.location.epathmap.utils.PreferenceContract.HAS_GUIDE_WHITELIST;
import static com.calvaza.location.epathmap.utils.PreferenceContract.KEY_BACKGROUND;
import static com.calvaza.location.epathmap.utils.PreferenceContract.KEY_SEARCH_HISTORY;
import static com.calvaza.location.epathmap.utils.PreferenceContract.NOTIFICATIONTIME;
import static com.calvaza.location.epathmap.utils.PreferenceContract.SEARCH_DATA;
import static com.calvaza.location.epathmap.utils.PreferenceContract.USER_MOBILE;

import android.content.Context;

public class SpUtils {

	/** 获取搜索历史 */
	public static String getSearchHistoryJson(Context context) {
		// Reads the encoded form written by setSearchHistory. Values written straight through
		// PreferenceUtils are still passed to decodeString here.
		return IpsUtils.decodeString(PreferenceUtils.getString(KEY_SEARCH_HISTORY, "", context));
	}

	/** 保存搜索历史 */
	public static void setSearchHistory(Context context, String json) {
		PreferenceUtils.putString(KEY_SEARCH_HISTORY, IpsUtils.encodeString(json), context);
	}

	/** 清空搜索历史 */
	public static void clearSearchHistory(Context context) {
		// Stores an unencoded empty string instead of removing the key, so the next read passes ""
		// to decodeString.
		PreferenceUtils.putString(KEY_SEARCH_HISTORY, "", context);
	}

	/** 保存背景图json */
	public static void setBackGroundJson(Context context, String json) {
		PreferenceUtils.putString(KEY_BACKGROUND, IpsUtils.encodeString(json), context);
	}

	public static String getBackGroundJson(Context context) {
		return IpsUtils.decodeString(PreferenceUtils.getString(KEY_BACKGROUND, "", context));
	}

	/** 用户手机号 */
	public static String getUserMobile(Context context) {
		return PreferenceUtils.getString(USER_MOBILE, "", context);
	}

	public static void setUserMobile(Context context, String mobile) {
		PreferenceUtils.putString(USER_MOBILE, mobile, context);
	}

	// 是否有引导白名单，默认无
	public static int getGuideWhiteList(Context context) {
		// Returns 0 when nothing has been saved yet.
		return PreferenceUtils.getInt(HAS_GUIDE_WHITELIST, 0, context);
	}

	public static void setGuideWhiteList(Context context, int whiteList) {
		PreferenceUtils.putInt(HAS_GUIDE_WHITELIST, whiteList, context);
	}

	public static int getNotificationTime(Context context) {
		return PreferenceUtils.getInt(NOTIFICATIONTIME, 0, context);
	}

	public static void setNotificationTime(Context context, int time) {
		PreferenceUtils.putInt(NOTIFICATIONTIME, time, context);
	}

	/**
	 * Stored without encoding, unlike getSearchHistoryJson.
	 */
	public static String getSearch_data(Context context) {
		return PreferenceUtils.getString(SEARCH_DATA, "", context);
	}

	public static void setSearch_data(Context context, String data) {
		PreferenceUtils.putString(SEARCH_DATA, data, context);
	}
	
	/**
	 * The mapId itself is the key, so each map gets its own entry in the default file. A mapId
	 * equal to another key, such as "user_mobile", would overwrite that entry.
	 */
	public static String getCarCheckDatas(Context context, String mapId) {
		return PreferenceUtils.getString(mapId, "", context);
	}

	public static void setCarCheckDatas(Context context, String data, String mapId) {
		PreferenceUtils.putString(mapId, data, context);
	}
}
