package com.calvaza.location.epathmap.utils;

/**手机厂商名称*/
public class Manufacturer {
    /**
     * 小米
     */
    public static final String XIAOMI = "Xiaomi";
    /**
     * 魅族
     */
    public static final String MEIZU = "Meizu";
}
