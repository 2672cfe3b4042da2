/*
 * One sensor reading, made into a step count, heading, beacon scan or GPS fix by calling the
 * matching builder method. Each builder method sets type, stamps the current wall-clock time in
 * milliseconds and returns this for chaining. Fields of the other kinds are not reset, so a reused
 * object keeps their old values.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * sensor data
 */
public class SensorElement {

    /**
     * type holds one of these and stays 0 until a builder method runs.
     */
    public final static int TYPE_STEP = 1;
    public final static int TYPE_HEADING = 2;
    public final static int TYPE_BEACON = 3;
    public final static int TYPE_GPS = 4;


    public int type;
    public int step = 0;
    public double heading = 0;
    public List<Beacon> scanResult;
    public double longitude;
    public double latitude;
    public double accuracy;
    public double speed;
    public long timestamp = 0;

    public int getType() {
        return type;
    }

    public static class Beacon {
        public long id_btle;
        public double rssi;
    }

    public SensorElement step(int step) {
        this.type = TYPE_STEP;
        this.step = step;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    public SensorElement heading(double w) {
        this.type = TYPE_HEADING;
        this.heading = w;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * Copies each tracked beacon's id, and its smoothed value as rssi, in scan order; an empty
     * list gives an empty scan result.
     */
    public SensorElement beacon(List<TrackedBeacon> scanResults) {
        this.type = TYPE_BEACON;
        List<Beacon> beacons = new ArrayList<>();
        for (TrackedBeacon scanResult : scanResults) {
            Beacon beacon = new Beacon();
            beacon.id_btle = scanResult.beacon.btleId;
            beacon.rssi = scanResult.getSmoothedValue();
            beacons.add(beacon);
        }
        this.scanResult = beacons;
        this.timestamp = System.currentTimeMillis();
        return this;
    }

    public SensorElement gps(Location location) {
        this.type = TYPE_GPS;
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        // accuracy and speed are widened from the floats Location returns.
        this.accuracy = location.getAccuracy();
        this.speed = location.getSpeed();
        this.timestamp = System.currentTimeMillis();
        return this;
    }
}
