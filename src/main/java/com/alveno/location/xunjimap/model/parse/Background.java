package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.Date;
import java.util.List;

/**
 * 后台定位记录
 */
@ParseClassName("Background")
public class Background extends ParseObject {

    public Background() {

    }

    public String getLocationRegion() {
        return getString("locationRegion");
    }

    public List<String> getLocationRegions() {
        return getList("locationRegions");
    }

    public String getFloorName() {
        return getString("floorName");
    }

    public Date getEnterAt() {
        return getDate("enterAt");
    }

    public Date getLeaveAt() {
        return getDate("leaveAt");
    }

    public ParseGeoPoint getLonLat() {
        return getParseGeoPoint("lonLat");
    }

    public long getDurationTime() {
        return getLong("durationTime");
    }

    public String getUserDescription() {
        return getString("userDescription");
    }

    public String getPhoneNumber() {
        return getString("phoneNumber");
    }

    public String getDeviceId() {
        return getString("deviceId");
    }
}
