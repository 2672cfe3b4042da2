/*
 * Holds one sensor reading (a step count, a heading, a beacon scan or a GPS fix) stamped with the
 * time it was set. Each chainable setter sets the type code and a fresh timestamp and fills only
 * its own fields. Fields left over from an earlier use of the same object keep their old values,
 * so getType tells which fields are meaningful; it is 0 before any setter runs.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class SensorElement {
    public static final int TYPE_BEACON = 3;
    public static final int TYPE_GPS = 4;
    public static final int TYPE_HEADING = 2;
    public static final int TYPE_STEP = 1;
    public double accuracy;
    public double heading;
    public double latitude;
    public double longitude;
    public List<Beacon> scanResult;
    public double speed;
    public int step;
    public long timestamp;
    public int type;

    public static class Beacon {
        public long id_btle;
        public double rssi;
    }

    public int getType() {
        return this.type;
    }

    public SensorElement step(int step) {
        this.type = TYPE_STEP;
        this.step = step;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    public SensorElement heading(double heading) {
        this.type = TYPE_HEADING;
        this.heading = heading;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * Copies each beacon's id and current smoothed RSSI into a new list. Later smoothing therefore
     * does not change the stored scan.
     */
    public SensorElement beacon(List<SmoothedBeacon> results) {
        this.type = TYPE_BEACON;
        List<Beacon> sensorList = new ArrayList();
        for (SmoothedBeacon result : results) {
            Beacon b = new Beacon();
            b.id_btle = result.beacon.btleId;
            b.rssi = result.getSmoothedValue();
            sensorList.add(b);
        }
        this.scanResult = sensorList;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    public SensorElement gps(Location location) {
        this.type = TYPE_GPS;
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        // Accuracy and speed come from Location as floats and are widened to double.
        this.accuracy = location.getAccuracy();
        this.speed = location.getSpeed();
        this.timestamp = System.currentTimeMillis();
        return this;
    }
}
