/*
 * Records one sensor event tagged with a type. Each builder method sets the type and that type's
 * fields, stamps the current time and returns this, so calls can be chained on a new instance.
 * Only the fields of the chosen type are meaningful.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class SensorElement {
    public static final int TYPE_STEP = 1;
    public static final int TYPE_HEADING = 2;
    public static final int TYPE_BEACON = 3;
    public static final int TYPE_GPS = 4;
    public long timestamp;
    public int type;
    public int step;
    public double heading;
    public double longitude;
    public double latitude;
    public double accuracy;
    public double speed;
    public List<Beacon> scanResult;

    /**
     * Holds only the id and RSSI; it is separate from the engine's Beacon class.
     */
    public static class Beacon {
        public long id_btle;
        public double rssi;
    }

    public int getType() { return type; }

    public SensorElement step(int step) {
        type = TYPE_STEP; this.step = step;
        timestamp = System.currentTimeMillis();
        return this;
    }

    public SensorElement heading(double heading) {
        type = TYPE_HEADING; this.heading = heading;
        timestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * Snapshots each satellite's BLE id and current smoothed RSSI, so later refreshRSSI calls do
     * not change the record. An empty input gives an empty list.
     */
    public SensorElement beacon(List<Satellite> scanResult) {
        type = TYPE_BEACON;
        List<Beacon> list = new ArrayList<>();
        for (Satellite s : scanResult) {
            Beacon b = new Beacon();
            b.id_btle = s.mBeacon.id_btle;
            b.rssi = s.getRSSI();
            list.add(b);
        }
        this.scanResult = list;
        timestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * The platform's float accuracy and speed values are widened to double.
     */
    public SensorElement gps(Location location) {
        type = TYPE_GPS;
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        accuracy = location.getAccuracy();
        speed = location.getSpeed();
        timestamp = System.currentTimeMillis();
        return this;
    }
}
