/*
 * Pairs a Beacon with its map position and a smoothed signal strength. The constructor projects
 * the beacon's latitude and longitude to pixel coordinates at zoom 22. checkinRssi stores the
 * latest reading as a target and stamps the time. refreshRSSI moves the current value toward that
 * target by exponential smoothing with a factor shared by all instances. The comparators order
 * satellites by RSSI or by beacon id, and BSSIDStringToLongInt turns a MAC string into a numeric
 * id.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.Comparator;

public class Satellite {

    public Beacon mBeacon;
    double avgPower;
    double x,y; // absolute coordinates on current map in pixel
    /**
     * A value of 0.0 means nothing has been measured yet, and the next refreshRSSI seeds it from
     * the target.
     */
    private double rssi = 0.0;
    private double rssiTarget = 0.0;
    private long lastTimeStamp;
    /**
     * Weight of the previous value in smoothing. It is static, so setKfactor changes it for every
     * satellite.
     */
    private static double K_FACTOR = 0.9;

    @Override
    public Satellite clone() {
        // The copy shares the same Beacon reference. The constructor's projected x and y are then
        // overwritten with this object's values.
        Satellite satellite = new Satellite(mBeacon );
        satellite.x = x;
        satellite.y = y;
        satellite.avgPower = avgPower;
        satellite.rssi = rssi;
        satellite.rssiTarget = rssiTarget;
        satellite.lastTimeStamp = lastTimeStamp;
        return satellite;
    }

    public Satellite(Beacon beacon){
        mBeacon = beacon;
        x = MercatorProjection.longitudeToPixelX(beacon.lon, 22);
        y = MercatorProjection.latitudeToPixelY(beacon.lat, 22);
    }

    public double getRSSI() { return this.rssi; }

    public void clearRSSI() {
        // Only the target is zeroed. Later refreshes pull rssi toward 0, and the timestamp is
        // kept.
        rssiTarget = 0.0;
    }

    public void refreshRSSI() {
        // With rssi 0 and target -70, rssi is first seeded to -70 and stays at -70. A next target
        // of -80 gives 0.9*-70 + 0.1*-80 = -71.
        if (rssi == 0.0) rssi = rssiTarget;
        rssi = K_FACTOR*rssi + (1.0-K_FACTOR)*rssiTarget;
    }

    public void checkinRssi(double rssi){
        rssiTarget = rssi;
        lastTimeStamp = System.currentTimeMillis();
    }

    public static void setKfactor(double value) { K_FACTOR = value; }
    public static double getKfactor() { return K_FACTOR; }
    public long getLastTimeStamp() { return lastTimeStamp; }

    /**
     * Expects the "xx:xx:xx:xx:xx:xx" form. The method takes the hex pairs at offsets 0, 3, 6, 9,
     * 12 and 15. For example, "00:11:22:33:44:55" gives 0x001122334455 = 73588229205. A shorter
     * string throws StringIndexOutOfBoundsException, and non-hex digits throw
     * NumberFormatException.
     */
    static long BSSIDStringToLongInt(String BSSID) {
        String mac =
                BSSID.substring(0,2) +
                        BSSID.substring(3,5) +
                        BSSID.substring(6,8) +
                        BSSID.substring(9,11) +
                        BSSID.substring(12,14) +
                        BSSID.substring(15,17);
        long id;
        id = Long.valueOf(mac, 16).longValue();
        return id;
    }

    /**
     * Sorts the strongest (largest) RSSI first.
     */
    public static class ComparatorSatelliteBTLEByRSSI implements Comparator<Satellite> {
        @Override
        public int compare(Satellite lhs, Satellite rhs) {

            if ( lhs.getRSSI() > rhs.getRSSI()){
                return -1;
            }
            else if ( lhs.getRSSI() == rhs.getRSSI()){
                return 0;
            }
            else {
                return 1;
            }
        }
    }

    /**
     * Sorts by ascending Wi-Fi id, then by ssid text for equal ids.
     */
    public static class ComparatorSatelliteWiFiById implements Comparator<Satellite> {
        @Override
        public int compare(Satellite lhs, Satellite rhs) {

            if ( lhs.mBeacon.id_wifi > rhs.mBeacon.id_wifi){
                return 1;
            }
            else if ( lhs.mBeacon.id_wifi == rhs.mBeacon.id_wifi){
                return lhs.mBeacon.ssid.compareTo(rhs.mBeacon.ssid);
            }
            else {
                return -1;
            }
        }
    }


    /**
     * Sorts by ascending BLE id, and equal ids compare as 0.
     */
    public static class ComparatorSatelliteBTLEById implements Comparator<Satellite> {
        @Override
        public int compare(Satellite lhs, Satellite rhs) {

            if ( lhs.mBeacon.id_btle > rhs.mBeacon.id_btle){
                return 1;
            }
            else if ( lhs.mBeacon.id_btle == rhs.mBeacon.id_btle){
                return 0;
            }
            else {
                return -1;
            }
        }
    }
}
