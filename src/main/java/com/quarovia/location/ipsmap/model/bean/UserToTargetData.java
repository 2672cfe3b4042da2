package com.quarovia.location.ipsmap.model.bean;

/**
 * 用户到目的地的结果
 */
public class UserToTargetData {

    private boolean success;
    private int errorCode;
    private String errorMessage;
    private String targetId;
    private String target;
    private int targetFloor;
    private float toTargetDistance;
    private int locationFloor;
    private double latitude;
    private double longitude;
    private String nearLocationRegionUUid;
    private String nearLocationRegionName;
    private String buildingName;
    private String linkId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getTargetFloor() {
        return targetFloor;
    }

    public void setTargetFloor(int targetFloor) {
        this.targetFloor = targetFloor;
    }

    public float getToTargetDistance() {
        return toTargetDistance;
    }

    public void setToTargetDistance(float toTargetDistance) {
        this.toTargetDistance = toTargetDistance;
    }

    public int getLocationFloor() {
        return locationFloor;
    }

    public void setLocationFloor(int locationFloor) {
        this.locationFloor = locationFloor;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getNearLocationRegionUUid() {
        return nearLocationRegionUUid;
    }

    public void setNearLocationRegionUUid(String nearLocationRegionUUid) {
        this.nearLocationRegionUUid = nearLocationRegionUUid;
    }

    public String getNearLocationRegionName() {
        return nearLocationRegionName;
    }

    public void setNearLocationRegionName(String nearLocationRegionName) {
        this.nearLocationRegionName = nearLocationRegionName;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }
}
