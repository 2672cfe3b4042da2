/*
 * Process-wide singleton that shares the current location-region list and map-data list between
 * callers. Both lists are stored by reference and are null until set.
 */
package com.quarovia.location.ipsmap.model.bean;

import com.quarovia.location.ipsmap.model.parse.MapData;

import java.util.ArrayList;
import java.util.List;

public class DataHolder {
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final DataHolder holder = new DataHolder();
    private ArrayList<LocationRegionData> locationRegionDatas;
    private List<MapData> mapDataList;

    public static DataHolder getInstance() {
        return holder;
    }

    public ArrayList<LocationRegionData> getLocationRegions() {
        return locationRegionDatas;
    }

    public void setLocationRegions(ArrayList<LocationRegionData> locationRegionDatas) {
        this.locationRegionDatas = locationRegionDatas;
    }

    public List<MapData> getMapDataList() {
        return mapDataList;
    }

    public void setMapDataList(List<MapData> mapDataList) {
        this.mapDataList = mapDataList;
    }

    /**
     * Empties the list in place, so other holders of the same list see it empty; nothing happens
     * while it is null.
     */
    public void clearLocationRegions() {
        if (locationRegionDatas != null) locationRegionDatas.clear();
    }


}
