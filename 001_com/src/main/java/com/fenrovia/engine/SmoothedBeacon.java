/*
 * Wraps one Beacon with its projected map position and an exponentially smoothed reading, plus
 * comparators for ordering such wrappers. setRawValue records the latest reading and its time, and
 * smooth folds it into the running average with a factor shared by every instance.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.Comparator;

class SmoothedBeacon {

    public Beacon beacon;
    double x;
    double y;
    double distance;
    private double smoothedValue = 0;
    private double rawValue = 0;
    private long timestamp;

    /**
     * Weight kept from the previous average; 0.9 means each new reading contributes 10 %.
     */
    private static double smoothingFactor = 0.9;

    SmoothedBeacon(Beacon beacon) {
        this.beacon = beacon;
        // Pixel coordinates at zoom 22, the same scale MapShape uses for its centers.
        x = MercatorProjection.longitudeToPixelX(beacon.longitude, 22);
        y = MercatorProjection.latitudeToPixelY(beacon.latitude, 22);
    }

    public static void setSmoothingFactor(double factor) {
        smoothingFactor = factor;
    }

    public static double getSmoothingFactor() {
        return smoothingFactor;
    }

    /**
     * Expects 17 characters with a separator after every two hex digits and joins the six pairs,
     * so "01:23:45:67:89:AB" becomes 0x0123456789AB. Shorter strings throw
     * StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
     */
    static long parseAddress(String address) {
        String shortHash = address.substring(0, 2) +
                address.substring(3, 5) +
                address.substring(6, 8) +
                address.substring(9, 11) +
                address.substring(12, 14) +
                address.substring(15, 17);

        long longHash = Long.valueOf(shortHash, 16);
        return longHash;
    }

    public SmoothedBeacon copy() {
        // The copy shares the same Beacon object; the constructor recomputes the position, which
        // is then overwritten with this one's.
        SmoothedBeacon sb = new SmoothedBeacon(this.beacon);
        sb.x = this.x;
        sb.y = this.y;
        sb.distance = this.distance;
        sb.smoothedValue = this.smoothedValue;
        sb.rawValue = this.rawValue;
        sb.timestamp = this.timestamp;
        return sb;
    }

    public double getSmoothedValue() {
        return smoothedValue;
    }

    public void setSmoothedValue(double value) {
        this.smoothedValue = value;
    }

    public void resetRawValue() {
        this.rawValue = 0;
    }

    /**
     * Zero also means no average yet, so an average that lands exactly on 0 is reseeded from the
     * next raw value. With factor 0.9, a raw -70 seeds -70 and stays -70; a next raw of -60 gives
     * 0.9·(-70) + 0.1·(-60) = -69.
     */
    public void smooth() {
        // Seed the average with the raw value when it is still zero
        if (smoothedValue == 0) {
            smoothedValue = rawValue;
        }
        smoothedValue = smoothingFactor * smoothedValue + (1 - smoothingFactor) * rawValue;
    }

    void setRawValue(double rawValue) {
        this.rawValue = rawValue;
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

     @Override
     public Object clone() {
         return copy();
     }

    static class BeaconKeyComparator implements Comparator {

        /**
         * Orders by btleId and breaks ties with the beacon id string.
         */
        public int compareByKeyThenId(SmoothedBeacon v1, SmoothedBeacon v2) {
            long k1 = v1.beacon.btleId;
            long k2 = v2.beacon.btleId;
            if (k1 > k2) {
                return 1;
            } else if (k1 == k2) {
                return v1.beacon.id.compareTo(v2.beacon.id);
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object v1, Object v2) {
            return compareByKeyThenId((SmoothedBeacon) v1, (SmoothedBeacon) v2);
        }
    }

    // order of the trilateration readings (TrilaterationSolver.entries): by the beacon's Wi-Fi id
    static class KeyComparator implements Comparator<SmoothedBeacon> {
        @Override
        public int compare(SmoothedBeacon v1, SmoothedBeacon v2) {
            return Long.compare(v1.beacon.wifiId, v2.beacon.wifiId);
        }
    }

    static class SmoothedDescComparator implements Comparator {

        /**
         * Highest smoothed value comes first.
         */
        public int compareByValueDesc(SmoothedBeacon v1, SmoothedBeacon v2) {
            double k1 = v1.getSmoothedValue();
            double k2 = v2.getSmoothedValue();
            if (k1 > k2) {
                return -1;
            } else if (k1 == k2) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(Object v1, Object v2) {
            return compareByValueDesc((SmoothedBeacon) v1, (SmoothedBeacon) v2);
        }
    }

    static class TimestampComparator implements Comparator {

        /**
         * Uses the Beacon's lastSeen, not the timestamp recorded by setRawValue, and puts the
         * oldest first.
         */
        public int compareByTimestamp(SmoothedBeacon v1, SmoothedBeacon v2) {
            long k1 = v1.beacon.lastSeen;
            long k2 = v2.beacon.lastSeen;
            if (k1 > k2) {
                return 1;
            } else if (k1 == k2) {
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object v1, Object v2) {
            return compareByTimestamp((SmoothedBeacon) v1, (SmoothedBeacon) v2);
        }
    }
}
