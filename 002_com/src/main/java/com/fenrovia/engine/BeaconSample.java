/*
 * Tracks one beacon's position in projected pixel coordinates, together with a raw reading and an
 * exponentially smoothed copy of that reading. Callers store a reading with setRawValue, which
 * also records the time, and then call updateSmoothedValue to fold it in. The smoothing factor is
 * one static value shared by every sample. The nested comparators order samples by beacon rank
 * then key, by descending smoothed value, or by ascending btleId.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.Comparator;

class BeaconSample {
    /**
     * Shared by all samples, so setSmoothingFactor changes every later update. At 0.9, each update
     * keeps 90% of the previous smoothed value.
     */
    private static double smoothingFactor = 0.9;
    public Beacon beacon;
    double pixelX;
    double pixelY;
    double accuracy;
    private double smoothedValue = 0.0;
    private double rawValue = 0.0;
    private long timestamp;

    public BeaconSample(Beacon beacon) {
        this.beacon = beacon;
        // Both coordinates are projected with the same fixed argument 22, so pixelX and pixelY
        // share one pixel space.
        this.pixelX = MercatorProjection.longitudeToPixelX(beacon.longitude, 22.0F);
        this.pixelY = MercatorProjection.latitudeToPixelY(beacon.latitude, 22.0F);
    }

    public static void setSmoothingFactor(double factor) {
        smoothingFactor = factor;
    }

    public static double getSmoothingFactor() {
        return (smoothingFactor);
    }

    // drops the separator characters between the six hex byte pairs and parses the rest as one number
    static long parseHexId(String btleIdHex) {
        // Needs at least 17 characters, with one separator at each of indexes 2, 5, 8, 11 and 14.
        // For example, 01:02:03:04:05:06 becomes 010203040506 and is parsed as base 16. Shorter
        // input throws StringIndexOutOfBoundsException, and non-hex digits throw
        // NumberFormatException.
        btleIdHex = btleIdHex.substring(0, 2) + btleIdHex.substring(3, 5) + btleIdHex.substring(6, 8) + btleIdHex.substring(9, 11) + btleIdHex.substring(12, 14) + btleIdHex.substring(15, 17);
        return Long.valueOf(btleIdHex, 16);

    }

    public BeaconSample copy() {
        // The constructor recomputes the pixels, and then every field is overwritten, so the copy
        // keeps this sample's exact state while sharing the same beacon reference.
        BeaconSample result = new BeaconSample(this.beacon);
        result.pixelX = pixelX;
        result.pixelY = pixelY;
        result.accuracy = accuracy;
        result.smoothedValue = smoothedValue;
        result.rawValue = rawValue;
        result.timestamp = timestamp;
        return result;
    }

    public double getSmoothedValue() {
        return smoothedValue;
    }

    public void resetRawValue() {
        rawValue = 0;
    }

    public void updateSmoothedValue() {
        // A smoothed value of exactly zero counts as unset and is seeded from the raw value, so
        // the first update yields the raw value. With factor 0.9, smoothed 10 and raw 20 give
        // 0.9*10 + 0.1*20 = 11.
        if (smoothedValue == 0.0) smoothedValue = rawValue;
        smoothedValue = smoothingFactor * smoothedValue + (1.0 - smoothingFactor) * rawValue;
    }

    public void setRawValue(double totalValue) {
        rawValue = totalValue;
        timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return (timestamp);
    }

    @Override
    public Object clone() {
        // Returns copy(), so Cloneable and CloneNotSupportedException play no part.
        return copy();
    }

    /**
     * Orders by ascending priority; equal priorities are ordered by the beacon's secondary key.
     */
    static class PriorityComparator implements Comparator {
        public int comparePriority(BeaconSample t1, BeaconSample t2) {
            // A higher rank sorts later. When ranks are equal and the first key is null, compareTo
            // throws NullPointerException.
            if (t1.beacon.rank > t2.beacon.rank) {
                return 1;
            } else if (t1.beacon.rank == t2.beacon.rank) {
                return t1.beacon.key.compareTo(t2.beacon.key);
            }
            return -1;
        }

        @Override
        public int compare(Object beaconSample, Object t1) {
            // This is a raw Comparator, so any element that is not a BeaconSample fails the cast
            // with ClassCastException.
            return (comparePriority((BeaconSample) beaconSample, (BeaconSample) t1));
        }

    }

    static class SmoothedValueComparator implements Comparator {
        public int compareSmoothed(BeaconSample t1, BeaconSample t2) {
            // Larger smoothed values sort first; for example, 5.0 against 3.0 returns -1.
            if (t1.getSmoothedValue() > t2.getSmoothedValue()) return -1;
            else if (t1.getSmoothedValue() == t2.getSmoothedValue()) return 0;
            else return 1;
        }

        @Override
        public int compare(Object beaconSample, Object t1) {
            return (compareSmoothed((BeaconSample) beaconSample, (BeaconSample) t1));
        }
    }

    static class IdComparator implements Comparator {
        public int compareId(BeaconSample t1, BeaconSample t2) {
            // Sorts by ascending btleId, and equal ids compare as a tie.
            if (t1.beacon.btleId > t2.beacon.btleId) {
                return 1;
            } else if (t1.beacon.btleId == t2.beacon.btleId) {
                return 0;
            }
            return -1;
        }

        @Override
        public int compare(Object beaconSample, Object t1) {
            return (compareId((BeaconSample) beaconSample, (BeaconSample) t1));
        }

    }
}
