package com.quarovia.location.ipsmap.model.bean;

import java.util.List;

/**
 * 离线地图的 POI：楼层号及该楼层的点位
 */
public class PoiLineBean {

    private String floor;
    private List<DataBean> data;

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        public double lon;
        public double lat;
        public String link;
    }
}
