package com.quarovia.location.uploadlocation.engine.model;

/**
 * 信标及其平滑后的 RSSI，同 com.fenrovia.engine.Satellite
 */
public class Satellite {

    public Beacon mBeacon;
    private double rssi = 0.0;
    private double rssiTarget = 0.0;
    private long lastTimeStamp;
    private static double K_FACTOR = 0.9;

    public Satellite(Beacon beacon) {
        mBeacon = beacon;
    }

    public double getRSSI() {
        return this.rssi;
    }

    public void refreshRSSI() {
        if (rssi == 0.0) rssi = rssiTarget;
        rssi = K_FACTOR * rssi + (1.0 - K_FACTOR) * rssiTarget;
    }

    public void checkInRSSI(double rssi) {
        rssiTarget = rssi;
        lastTimeStamp = System.currentTimeMillis();
    }

    public long getLastTimeStamp() {
        return lastTimeStamp;
    }
}
