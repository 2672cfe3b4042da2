package com.quarovia.location.ipsmap.utils;

import android.provider.Settings;
import android.util.Base64;

import com.quarovia.location.ipsmap.IpsLocationSDK;

import java.nio.charset.StandardCharsets;

public class IpsUtils {

    /**
     * 步行速度约 1 米/秒
     */
    private static final int WALK_METERS_PER_MINUTE = 60;

    /**
     * 设备标识（ANDROID_ID）
     */
    public static String getDeviceID() {
        return Settings.Secure.getString(IpsLocationSDK.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 步行所需时间
     */
    public static String getDistanceTime(int distance) {
        int minutes = (distance + WALK_METERS_PER_MINUTE - 1) / WALK_METERS_PER_MINUTE;
        return Math.max(minutes, 1) + "分钟";
    }

    /**
     * 本地存储的编码
     */
    public static String encodeString(String content) {
        return Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeString(String content) {
        return new String(Base64.decode(content, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
