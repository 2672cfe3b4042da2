/*
 * String constants that name remote data classes, one per kind of record the app handles
 * (buildings, photos, POIs, feedback, parking, users and others). Code elsewhere passes these
 * values on instead of repeating the literals.
 */
package com.calvaza.location.epathmap.utils;

/**
 * The values are the exact strings other code receives, so a constant's name and value need not
 * match (CarCheck holds "CarCheck2"). IpsUser and User carry the same comment but hold different
 * values. Editing a value changes the name used everywhere the constant is read.
 */
public class ParseClass {

    /** 楼宇 */
    public final static String Project = "MappingProject";
    /** 合作单位 */
    public final static String Partner = "Partner";
    /** 导航照片 */
    public final static String Photo = "NavigationPhoto";
    /** 安卓导航建图版本管理 */
    public final static String AndroidLSR = "AndroidLSR";
    /** 用户信息 */
    public final static String IpsUser = "IpsUser";
    /** 场景标注 */
    public final static String POI = "POI";
    /** POI类型 */
    public final static String POIGenre = "POIGenre";
    /** 地图数据纠错 */
    public final static String FeedBack = "FeedBack";
    /** 共享位置 */
    public final static String LocationShare = "LocationShare";
    /** 百度key */
    public final static String BaiduKey = "BaiduKey";
    /** 背景 */
    public final static String Background = "Background";
    /** 信标 */
    public final static String BeaconMap = "BeaconMap";
    /** 停车 */
    public static final String CarCheck = "CarCheck2";
    /** App管理 */
    public static final String App = "App";
    /** 签到 */
    public static final String Punch = "Punch";
    /** 区域 */
    public static final String District = "District";
    /** 别名 */
    public static final String Synonym = "Synonym";
    /** 用户信息 */
    public static final String User = "User";
}
