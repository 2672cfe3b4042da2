package com.quarovia.location.ipsmap.utils;

import android.content.Context;

public class Constants {

    /**
     * 应用名称（应用标签）
     */
    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
