package com.alveno.location.xunjimap;

import com.quarovia.location.ipsmap.IpsLocation;

import java.util.ArrayList;

/**
 * 定位结果（同 IpsLocation），另有建筑名称与当前所在区域
 */
public class XJLocation extends IpsLocation {

    private String buildingName;
    private ArrayList<String> currentRegions;

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public ArrayList<String> getCurrentRegions() {
        return currentRegions;
    }

    public void setCurrentRegions(ArrayList<String> currentRegions) {
        this.currentRegions = currentRegions;
    }
}
