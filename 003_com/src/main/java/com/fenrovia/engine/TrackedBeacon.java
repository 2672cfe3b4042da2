/*
 * Pairs a Beacon with its pixel position at zoom 22, worked out once in the constructor, and with
 * an exponentially smoothed signal value. setRawValue records the latest reading and its time, and
 * updateFilteredValue blends that reading into the filtered value using a smoothing factor shared
 * by all instances. The comparators sort tracked beacons by filtered value with the highest first,
 * by score, by Wi-Fi id, or by BLE id with the label breaking ties.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.Comparator;

/**
 * Keeps track of distances and filtered values for beacons.
 *
 */
class TrackedBeacon {
    public Beacon beacon;
    double pixelX;
    double pixelY;

    double distance;
    private double filteredValue = 0.0;
    private double rawValue = 0.0;

    private long timestamp;
    /**
     * Static, so setSmoothingFactor changes the next update of every tracked beacon.
     */
    private static double smoothingFactor = 0.9;

    /**
     * The copy refers to the same Beacon object; only this wrapper's fields are duplicated,
     * overwriting the pixel values the constructor has just recomputed.
     */
    public TrackedBeacon copy() {
        TrackedBeacon copy = new TrackedBeacon(beacon);
        copy.pixelX = pixelX;
        copy.pixelY = pixelY;
        copy.distance = distance;
        copy.filteredValue = filteredValue;
        copy.rawValue = rawValue;
        copy.timestamp = timestamp;

        return copy;
    }

    TrackedBeacon(Beacon beacon) {
        this.beacon = beacon;
        this.pixelX = MercatorProjection.longitudeToPixelX(beacon.lon, 22);
        this.pixelY = MercatorProjection.latitudeToPixelY(beacon.lat, 22);
    }

    public double getFilteredValue() {
        return filteredValue;
    }

    // the smoothed signal level, as the floor locator reads it
    double getRssi() {
        return filteredValue;
    }

    // the smoothed signal level, as the Wi-Fi trilateration of the 002 engine (WifiFloorMatcher) reads it
    double getSmoothedValue() {
        return filteredValue;
    }

    /**
     * The raw value becomes 0 but the filtered value is kept, so an update without a new
     * setRawValue pulls the filtered value toward 0.
     */
    public void resetRawValue() {
        rawValue = 0.0;
    }

    /**
     * Blends the latest raw value into the filtered value.
     */
    public void updateFilteredValue() {
        // A filtered value of exactly 0 counts as unset and is seeded from the raw value, so the
        // first update returns the raw value itself. After that, with factor 0.9, filtered -70 and
        // raw -80 give 0.9*-70 + 0.1*-80 = -71.
        if (filteredValue == 0) {
            filteredValue = rawValue;
        }
        filteredValue = smoothingFactor * filteredValue + (1 - smoothingFactor)
                * rawValue;
    }

    /**
     * Set the latest raw value from this beacon.
     *
     * @param value
     *            raw value.
     */
    void setRawValue(double value) {
        rawValue = value;
        timestamp = System.currentTimeMillis();
    }

    public static void setSmoothingFactor(double smoothingFactor) {
        TrackedBeacon.smoothingFactor = smoothingFactor;
    }

    public static double getSmoothingFactor() {
        return smoothingFactor;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Expects six two-digit hex pairs at fixed positions in a string of at least 17 characters.
     * The separator characters are skipped whatever they are, so "00:1a:2b:3c:4d:5e" parses to
     * 0x001a2b3c4d5e.
     */
    static long parseMacAddress(String mac) {
        String hex = mac.substring(0, 2) + mac.substring(3, 5)
                + mac.substring(6, 8) + mac.substring(9, 11)
                + mac.substring(12, 14) + mac.substring(15, 17);
        return Long.valueOf(hex, 16);
    }

    // name the 002 engine (WifiFloorMatcher) uses for parseMacAddress
    static long parseHexId(String mac) {
        return parseMacAddress(mac);
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Sorts by descending filtered value, so the beacon with the highest value comes first.
     */
    static class FilteredValueComparator implements Comparator {

        public int compareByFilteredValue(TrackedBeacon t1, TrackedBeacon t2) {
            if (t1.getFilteredValue() > t2.getFilteredValue()) {
                return -1;
            } else if (t1.getFilteredValue() == t2.getFilteredValue()) {
                return 0;
            } else
                return 1;
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareByFilteredValue((TrackedBeacon) o, (TrackedBeacon) o1);
        }
    }

    /**
     * Sorts by ascending beacon score, with equal scores treated as equal.
     */
    static class BeaconScoreComparator implements Comparator {
        public int compareByScore(TrackedBeacon t1, TrackedBeacon t2) {
            if (t1.beacon.score > t2.beacon.score) {
                return 1;
            } else if (t1.beacon.score == t2.beacon.score) {
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareByScore((TrackedBeacon) o, (TrackedBeacon) o1);
        }
    }

    // order of the Wi-Fi readings of the 002 engine (WifiFloorMatcher): by the beacon's Wi-Fi id
    static class PriorityComparator implements Comparator<TrackedBeacon> {
        @Override
        public int compare(TrackedBeacon t1, TrackedBeacon t2) {
            return Long.compare(t1.beacon.wifiId, t2.beacon.wifiId);
        }
    }

    // order of the scan lists: by BLE id only
    static class BeaconOrderComparator implements Comparator<TrackedBeacon> {
        @Override
        public int compare(TrackedBeacon t1, TrackedBeacon t2) {
            return Long.compare(t1.beacon.btleId, t2.beacon.btleId);
        }
    }

    /**
     * Sorts by ascending BLE id; equal ids fall back to the label, which must then be non-null.
     */
    static class BeaconIdComparator implements Comparator {
        public int compareById(TrackedBeacon t1, TrackedBeacon t2) {
            if (t1.beacon.btleId > t2.beacon.btleId) {
                return 1;
            } else if (t1.beacon.btleId == t2.beacon.btleId) {
                return t1.beacon.label.compareTo(t2.beacon.label);
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareById((TrackedBeacon) o, (TrackedBeacon) o1);
        }
    }
}
