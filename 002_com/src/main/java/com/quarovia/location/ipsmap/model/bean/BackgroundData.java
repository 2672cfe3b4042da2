/*
 * Mutable holder for one location record: device and user details, region names, floor and project
 * names, enter and leave dates, a geo point, a duration and a last-one flag. Fields start as null,
 * 0 or false and change only through their setters. Nothing here is computed or validated, so
 * callers must fill each field they later read; toString prints them all.
 */
package com.quarovia.location.ipsmap.model.bean;

import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Date;

public class BackgroundData {
    /**
     * Null until setLocationRegions is called; getLocationRegions hands back this same list
     * object, so changes made through it show up here.
     */
    private ArrayList<String> locationRegions = null;
    private String locationRegion= null;
    private String deviceId= null;
    private String userDescription= null;
    private String phoneNumber= null;
    private String floorNumber= null;
    /**
     * enterAt and leaveAt are not linked to durationTime here; callers set each one separately.
     */
    private Date enterAt= null;
    private Date leaveAt= null;
    private String floorName= null;
    private String project= null;
    /**
     * Parse geo point; it stays null until set, and toString then prints null.
     */
    private ParseGeoPoint lonLat= null;
    /**
     * Starts at 0 and is never derived from enterAt and leaveAt in this class, so it holds
     * whatever value and unit the caller stored.
     */
    private long durationTime= 0;
    /**
     * Caller-set marker, false by default.
     */
    private boolean lastOne = false;

    public ParseGeoPoint getLonLat() {
        return lonLat;
    }

    public void setLonLat(ParseGeoPoint lonLat) {
        this.lonLat = lonLat;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList getLocationRegions() {
        return locationRegions;
    }

    public void setLocationRegions(ArrayList locationRegions) {
        this.locationRegions = locationRegions;
    }

    public String getLocationRegion() {
        return locationRegion;
    }

    public void setLocationRegion(String locationRegion) {
        this.locationRegion = locationRegion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getFloorNumber() {
        return floorNumber;
    }

    public void setFloorNumber(String floorNumber) {
        this.floorNumber = floorNumber;
    }

    public Date getEnterAt() {
        return enterAt;
    }

    public void setEnterAt(Date enterAt) {
        this.enterAt = enterAt;
    }

    public Date getLeaveAt() {
        return leaveAt;
    }

    public void setLeaveAt(Date leaveAt) {
        this.leaveAt = leaveAt;
    }

    public String getFloorName() {
        return floorName;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public long getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(long durationTime) {
        this.durationTime = durationTime;
    }

    public boolean isLastOne() {
        return lastOne;
    }

    public void setLastOne(boolean lastOne) {
        this.lastOne = lastOne;
    }

    /**
     * Concatenation prints null for unset fields, so a fresh instance shows deviceId='null',
     * durationTime=0 and lastOne=false. The region list prints through its own toString, for
     * example [A, B].
     */
    @Override
    public String toString() {
        return "BackgroundData{" +
                "locationRegions=" + locationRegions +
                ", locationRegion='" + locationRegion + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", userDescription='" + userDescription + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", floorNumber='" + floorNumber + '\'' +
                ", enterAt=" + enterAt +
                ", leaveAt=" + leaveAt +
                ", floorName='" + floorName + '\'' +
                ", project='" + project + '\'' +
                ", lonLat=" + lonLat +
                ", durationTime=" + durationTime +
                ", lastOne=" + lastOne +
                '}';
    }
}
