/*
 * Holds one navigation point: the route node it sits on, a direction code, floor-change details
 * and voice-prompt state. Each instance builds its own list of VoicePoint entries in the
 * constructor, and entries 0–10 are named by the INDEX_ constants, so their order must stay
 * aligned. Each VoicePoint keeps a milestone, two offsets and a play status that starts from
 * defaultPlayStatus. NavigationBuilder fills these fields and may swap in an earlier point's
 * VoicePoint list so that play status carries over to a rebuilt route.
 */
package com.alveno.location.xunjimap.navigation;

import com.fenrovia.engine.SAILS;

import java.util.ArrayList;
import java.util.List;

public class NavigationData {
    private SAILS.GeoNode geoNode;

    private String navigationText;//文字描述

    private String navigationVoiceText;//语音描述

    /**
     * NavigationBuilder also sets 1–4 for turns, by angle window: 2 around 90°, 1 around 270°, 4
     * around 45° and 3 around 315°.
     */
    private int naviDirection;//5终点6往上7往下

    /**
     * Set from the subtype of the next floor's first node's region; see getTransportType in
     * NavigationBuilder.
     */
    private int changeFloorMode;//1楼梯2电梯3扶梯

    private String preFloor;//上一个导航点所在楼层，仅在楼层变化时设置

    /**
     * Floor number of the next floor group, stored as text. It is only set on floor-change points.
     */
    private String toFloor;

    /**
     * Copied from the region's self value at a floor-change point; 0 when never set.
     */
    private int self;

    private String subtype;

    public SAILS.GeoNode getGeoNode() {
        return geoNode;
    }

    public void setGeoNode(SAILS.GeoNode node) {
        this.geoNode = node;
    }

    public String getNavigationText() {
        return navigationText;
    }

    public void setNavigationText(String navigationText) {
        this.navigationText = navigationText;
    }

    public void setNavigationVoiceText(String navigationVoiceText) {
        this.navigationVoiceText = navigationVoiceText;
    }

    public String getPreFloor() {
        return preFloor;
    }

    public String getToFloor() {
        return toFloor;
    }

    public int getSelf() {
        return self;
    }

    public int getNaviDirection() {
        return naviDirection;
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     * Only stored; toString is the one reader of isForcePlay here.
     */
    public void setForcePlay(boolean forcePlay) {
        this.isForcePlay = forcePlay;
    }


    public void setPreFloor(String preFloor) {
        this.preFloor = preFloor;
    }

    public void setToFloor(String toFloor) {
        this.toFloor = toFloor;
    }

    public void setSelf(int selfness) {
        this.self = selfness;
    }

    public void setNaviDirection(int naviDirection) {
        this.naviDirection = naviDirection;
    }


    public void setChangeFloorMode(int changeFloorMode) {
        this.changeFloorMode = changeFloorMode;
    }

    private boolean isForcePlay = false;

    /**
     * Copied along with voicePoints when NavigationBuilder merges an earlier point at the same
     * location.
     */
    private int voicePointIndex;

    private List<VoicePoint> voicePoints;

    /**
     * Static and mutable: changing it affects the playStatus of every VoicePoint built afterward
     * in any instance, but not existing ones.
     */
    public static int defaultPlayStatus = 0;

    // play status of a voice point
    public static final int STATUS_OFF = 0;
    public static final int STATUS_READY = 1;
    public static final int STATUS_PLAYED = 2;
    public static final int STATUS_FAILED = 3;

    // indexes of the voice points built by initVoicePoints()
    public static final int INDEX_SWERVE = 0;
    public static final int INDEX_SWERVE_FRONT = 1;
    public static final int INDEX_TURN_ROUND = 2;
    public static final int INDEX_NEAR_DESTINATION = 3;
    public static final int INDEX_STRAIGHT = 4;
    public static final int INDEX_STRAIGHT1 = 5;
    public static final int INDEX_STRAIGHT2 = 6;
    public static final int INDEX_STRAIGHT3 = 7;
    public static final int INDEX_STRAIGHT4 = 8;
    public static final int INDEX_STRAIGHT5 = 9;
    public static final int INDEX_UPDOWN = 10;

    public int getVoicePointIndex() {
        return voicePointIndex;
    }

    public void setVoicePointIndex(int voicePointIndex) {
        this.voicePointIndex = voicePointIndex;
    }

    public List<VoicePoint> getVoicePoints() {
        return voicePoints;
    }

    public void setVoicePoints(List<VoicePoint> voicePoints) {
        this.voicePoints = voicePoints;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }


    /**
     * Every new point starts with a fresh, independent list of voice points.
     */
    public NavigationData() {
        initVoicePoints();
    }


    /**
     * Builds 12 entries, one more than the INDEX_ constants name; index 11 has no constant.
     * Calling it again replaces the list and discards any play status.
     */
    public void initVoicePoints() {
        voicePoints = new ArrayList<>();
        voicePoints.add(new VoicePoint(3, 0, 1));
        voicePoints.add(new VoicePoint(5, 0, 1));
        voicePoints.add(new VoicePoint(5, 0, 1));
        voicePoints.add(new VoicePoint(5, 0, 0));
        voicePoints.add(new VoicePoint(10, 0, 10000));
        voicePoints.add(new VoicePoint(20, 5, 1));
        voicePoints.add(new VoicePoint(40, 5, 1));
        voicePoints.add(new VoicePoint(60, 5, 1));
        voicePoints.add(new VoicePoint(80, 5, 1));
        voicePoints.add(new VoicePoint(100, 0, 1000));
        voicePoints.add(new VoicePoint(3, 0, 12));
        voicePoints.add(new VoicePoint(0, 0, 10000));


    }


    /**
     * Inner non-static class, so each entry is tied to a NavigationData instance and must be
     * created through one.
     */
    public class VoicePoint {
        private double milestone;
        private double floorOffset;
        private double ceilOffset;
        private int playStatus;

        public VoicePoint(double milestone, double floorOffset, double ceilOffset) {
            this.milestone = milestone;
            this.floorOffset = floorOffset;
            this.ceilOffset = ceilOffset;
            // Reads defaultPlayStatus at construction time, not when the status is later queried.
            this.playStatus = defaultPlayStatus;
        }

        public double getMilestone() {
            return milestone;
        }

        public double getFloorOffset() {
            return floorOffset;
        }

        public double getCeilOffset() {
            return ceilOffset;
        }

        public int getPlayStatus() {
            return playStatus;
        }

        public void setPlayStatus(int playStatus) {
            this.playStatus = playStatus;
        }

        @Override
        public String toString() {
            return "VoicePoint{" +
                    "milestone=" + milestone +
                    ", floorOffset=" + floorOffset +
                    ", ceilOffset=" + ceilOffset +
                    ", playStatus=" + playStatus +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "NavigationData{" +
                "geoNode=" + geoNode +
                ", navigationText='" + navigationText + '\'' +
                ", navigationVoiceText='" + navigationVoiceText + '\'' +
                ", naviDirection=" + naviDirection +
                ", changeFloorMode=" + changeFloorMode +
                ", preFloor='" + preFloor + '\'' +
                ", toFloor='" + toFloor + '\'' +
                ", self=" + self +
                ", subtype='" + subtype + '\'' +
                ", isForcePlay=" + isForcePlay +
                ", voicePointIndex=" + voicePointIndex +
                ", voicePoints=" + voicePoints +
                '}';
    }
}
