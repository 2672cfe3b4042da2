package com.quarovia.location.ipsmap.utils;

import android.content.Context;

/**
 * 同 com.calvaza.location.epathmap.utils.PreferenceUtils
 */
public class PreferenceUtils {

    public static String getString(String key, String defValue, Context cxt) {
        return com.calvaza.location.epathmap.utils.PreferenceUtils.getString(key, defValue, cxt);
    }

    public static int getInt(String key, int defValue, Context cxt) {
        return com.calvaza.location.epathmap.utils.PreferenceUtils.getInt(key, defValue, cxt);
    }

    public static void putString(String key, String value, Context cxt) {
        com.calvaza.location.epathmap.utils.PreferenceUtils.putString(key, value, cxt);
    }

    public static void putInt(String key, int value, Context cxt) {
        com.calvaza.location.epathmap.utils.PreferenceUtils.putInt(key, value, cxt);
    }
}
