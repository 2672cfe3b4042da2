/*
 * Scores how well a live radio scan matches the signals stored for one location, and builds those
 * stored signals. loadBeacons and combineFingerprints fill the parallel key/RSSI lists, and
 * combineFingerprints also calls expandModels to derive model entries. The derived entries come
 * from the nodes listed by the shared static locationManager. Each estimate method picks a
 * reference pair (scanned and stored signal of one common key) and measures the other matches
 * relative to it. It returns an Estimate whose error is the root-mean-square, optionally weighted,
 * of those relative differences. Estimates sort by that error, and SpatialNode and the two rank
 * classes supply the other sort orders used here.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * State of a positioning estimator
 */

class LocationEstimator2 {

    /**
     * mode starts at MODE_OFF and no method in this class changes it.
     */
    static final int MODE_OFF = 0;
    static final int MODE_ON = 1;
    /**
     * Each Estimate built after a successful match carries these coordinates, while the early
     * exits report 0.0, 0.0 instead.
     */
    double latitude;
    double longitude;
    int fingerprintCount;
    int beaconCount;

    /**
     * Shared by every instance and by SpatialNode; combineFingerprints, expandModels, distanceTo
     * and updateDistance all dereference it, so it must be assigned before any of them run.
     */
    static SAILSLocationManager locationManager;
    int mode = MODE_OFF;   // MODE_ON for a BLE fingerprint node

    // larger values first
    static class DescendingDoubleComparator implements java.util.Comparator<Double> {
        @Override
        public int compare(Double x, Double y) {
            // Swapping the arguments reverses the natural order, so 3.0 sorts ahead of 1.0.
            return Double.compare(y, x);
        }
    }

    /**
     * Parallel lists: fingerprintRssi.get(i) is the stored signal for fingerprints.get(i), and
     * every add in this class appends to both together, which the index lookups in the estimate
     * methods rely on.
     */
    List<AccessPoint> fingerprints = new ArrayList<AccessPoint>();
    List<Double> fingerprintRssi = new ArrayList<Double>();

    /**
     * Same pairing for beacons, filled strongest first by loadBeacons.
     */
    List<Beacon> beacons = new ArrayList<Beacon>();
    List<Double> beaconRssi = new ArrayList<Double>();

    /**
     * Written by loadBeacons and combineFingerprints; offset is kept with scale already
     * subtracted.
     */
    double offset, scale;
    boolean useFlag;

    /**
     * Probe limits for the phase before a reference is found: the stored-list scan stops once its
     * counter exceeds the limit, so at most 6 fingerprints or 13 beacons are tried.
     */
    private static int scanLimit = 5;
    private static int scanLimitWide = 12;
    /**
     * Three entries per chosen node, written by expandModels and read by estimateFromModel; keys
     * and values stay index-aligned.
     */
    List<AccessPoint> modelKeys = new ArrayList<>();
    List<Double> modelValues = new ArrayList<>();

    /**
     * Filled by combineFingerprints with stored fingerprints that match no node, plus the model
     * entries when expandModels succeeds; read by estimateFromExtendedModel.
     */
    List<AccessPoint> extendedKeys = new ArrayList<>();
    List<Double> extendedValues = new ArrayList<>();

    LocationEstimator2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Estimate location from fingerprints
     * @return estimate
     */
    Estimate estimateFromFingerprints(List<AccessPoint> aa, List<Double> rssi) {
        // The -Double.MAX_VALUE sentinel means no reference yet; once set, est and estFp hold the
        // scanned and stored RSSI of the first matching entry, and later matches are compared
        // against them.
        double est = -Double.MAX_VALUE;
        double estFp = -Double.MAX_VALUE;
        int count = 0;
        double sum = 0.0;
        // weight counts compared pairs, excluding the reference, and becomes sampleCount; sum2
        // counts pairs whose two signals are both above -100 and becomes the estimate's
        // beaconCount.
        int weight = 0;
        int Ndim = 2;
        int sum2 =0;
        boolean looseOrder = true;

        if (fingerprints.size() == 0) {
            // no existing fingerprint, cannot estimate error
            Estimate est0 = new Estimate(0.0,0.0,0,Double.MAX_VALUE);
            est0.sampleCount = weight;
            return est0;
        }

        count=0;
        // Checks that the first stored fingerprint is among the first three scanned entries;
        // combineFingerprints sorts that fingerprint to be the strongest average. Rejection needs
        // three misses, so a scan list with fewer than three entries keeps count below 3 and goes
        // on to matching.
        for (AccessPoint b : aa) {
            if (b.compareKey(fingerprints.get(0)) == 0) break;
            if (++count == 3) break;
        }
        if (count == 3) {
            // cannot find master
            Estimate est0 = new Estimate(0.0,0.0,0,Double.MAX_VALUE);
            est0.sampleCount = weight;
            return est0;
        }

        // a walks rssi in step with aa, so the two lists must be aligned and rssi at least as long
        // as aa.
        int a = 0;
        for (AccessPoint b : aa) {
            int fpCount = 0;
            for (AccessPoint fp : fingerprints) {
                if (b.compareKey(fp) == 0) {
                    if (est == -Double.MAX_VALUE) {
                        est = rssi.get(a);
                        estFp = fingerprintRssi.get(fpCount);
                        looseOrder = false;
                    } else {
                        // Using differences from the reference cancels a uniform gain offset.
                        // Example: reference scanned -60, stored -55; this entry scanned -70,
                        // stored -68: (-60+70)-(-55+68) = 10-13 = -3, adding 9.
                        sum += Math.pow(est-rssi.get(a)-(estFp-fingerprintRssi.get(fpCount)), Ndim);
                        ++weight;

                        if (rssi.get(a) > -100.0 && fingerprintRssi.get(fpCount) > -100.0) ++sum2;
                    }
                    // Only the first stored entry with an equal key is used for each scanned
                    // entry.
                    break;
                }

                ++fpCount;

                // until the first match, only the first few stored entries are searched
                if (fpCount > scanLimit && looseOrder) {
                    break;
                }
            }

            ++a;

            // If the first scanned entry found no match within the probe limit, the outer loop
            // ends at once, so the reference can come only from aa's first element; the result
            // then has weight 0.
            if (est == -Double.MAX_VALUE) break;
        }


        // Root-mean-square of the relative differences: two pairs adding 9 and 16 give sqrt(25/2)
        // ≈ 3.54. An exact match gives 0.0, which compareByError turns into an infinite score that
        // ranks first.
        double error;
        if (weight == 0) {
            error = Double.MAX_VALUE;
        } else {
            error = Math.pow(sum/weight, 1.0/Ndim);
        }

        Estimate est0 = new Estimate(latitude,longitude,sum2,error);
        est0.sampleCount = weight;
        return est0;
    }


    /**
     * Same scheme as estimateFromFingerprints but keyed by btleId, with the master checked among
     * the first twelve scanned beacons, a wider probe limit, per-pair weights and a -110 threshold
     * for sum2.
     */
    public Estimate estimateFromBeacons(List<Beacon> BB, List<Double> rssi) {
        double est = -Double.MAX_VALUE;
        double estBcn = -Double.MAX_VALUE;
        int count = 0;
        double sum = 0.0;
        int weight = 0;
        int Ndim = 2;
        int sum2= 0;
        double w = 1.0;
        boolean looseOrder = true;

        if (beacons.size() == 0) {
            // no stored beacons, cannot estimate error
            Estimate est0 = new Estimate(0.0,0.0,0,Double.MAX_VALUE);
            est0.sampleCount = weight;
            return est0;
        }

        count=0;
        for (Beacon b : BB) {
            if (b.btleId == beacons.get(0).btleId) break;
            if (++count == 12) break;
        }
        if (count == 12) {
            // cannot find master
            Estimate est0 = new Estimate(0.0,0.0,0,Double.MAX_VALUE);
            est0.sampleCount = weight;
            return est0;
        }


        int a = 0;
        for (Beacon b : BB) {
            int bcnCount = 0;
            for (Beacon bcn : beacons) {
                if (b.btleId == bcn.btleId) {
                    if (est == -Double.MAX_VALUE) {
                        est = rssi.get(a);
                        estBcn = beaconRssi.get(bcnCount);
                        looseOrder = false;
                    } else {

                        // The stored value is raised by 15 dB before the weightForRssi lookup, so
                        // stored -80 becomes -65 and gets weight 98.75; stronger stored beacons
                        // count more.
                        double gamma = beaconRssi.get(bcnCount);
                        // the sampling format is fixed to "ipsmap"
                        if ("ipsmap".equals("ipsmap")) gamma += 15.0;
                        w = weightForRssi(gamma);

                        sum += w*Math.pow(est-rssi.get(a)-(estBcn-beaconRssi.get(bcnCount)), Ndim);
                        // weight is an int, so the compound assignment narrows each weight to its
                        // integer part (98.75 adds 98), while sum uses the full value.
                        weight += w;

                        if (rssi.get(a) > -110.0 && beaconRssi.get(bcnCount) > -110.0) ++sum2;
                    }
                    break;
                }

                ++bcnCount;

                // until the first match, only the first few stored beacons are searched
                if (bcnCount > scanLimitWide && looseOrder) {
                    break;
                }
            }

            ++a;

            if (est == -Double.MAX_VALUE) break;
        }


        double error;
        if (weight == 0) {
            error = Double.MAX_VALUE;
        } else {
            error = Math.pow(sum / weight, 1.0 / Ndim);
            // Keeps the error nonzero, because compareByError divides by it.
            if (error == 0.0) error = 0.0001;
        }

        Estimate est0 = new Estimate(latitude,longitude,sum2,error);
        est0.sampleCount = weight;
        return est0;
    }


    /**
     * Piecewise-constant ramp: 10.0 for -110 to -109.375, then 1.25 more for each further 0.625 dB
     * band (open below, closed above), up to 208.75 at -10.0 and 210.0 above. Examples: -100 gives
     * 28.75 and -65 gives 98.75. A value below -110, or NaN, matches no branch and returns
     * Double.MAX_VALUE.
     */
    double weightForRssi(double rssi) {
        double w = Double.MAX_VALUE;
        if (rssi >= -110.0 && rssi <= -109.375) {
            w = 10.0;

        } else if (rssi > -109.375 && rssi <= -108.75) {
            w = 11.25;

        } else if (rssi > -108.75 && rssi <= -108.125) {
            w = 12.5;

        } else if (rssi > -108.125 && rssi <= -107.5) {
            w = 13.75;

        } else if (rssi > -107.5 && rssi <= -106.875) {
            w = 15.0;

        } else if (rssi > -106.875 && rssi <= -106.25) {
            w = 16.25;

        } else if (rssi > -106.25 && rssi <= -105.625) {
            w = 17.5;

        } else if (rssi > -105.625 && rssi <= -105.0) {
            w = 18.75;

        } else if (rssi > -105.0 && rssi <= -104.375) {
            w = 20.0;

        } else if (rssi > -104.375 && rssi <= -103.75) {
            w = 21.25;

        } else if (rssi > -103.75 && rssi <= -103.125) {
            w = 22.5;

        } else if (rssi > -103.125 && rssi <= -102.5) {
            w = 23.75;

        } else if (rssi > -102.5 && rssi <= -101.875) {
            w = 25.0;

        } else if (rssi > -101.875 && rssi <= -101.25) {
            w = 26.25;

        } else if (rssi > -101.25 && rssi <= -100.625) {
            w = 27.5;

        } else if (rssi > -100.625 && rssi <= -100.0) {
            w = 28.75;

        } else if (rssi > -100.0 && rssi <= -99.375) {
            w = 30.0;

        } else if (rssi > -99.375 && rssi <= -98.75) {
            w = 31.25;

        } else if (rssi > -98.75 && rssi <= -98.125) {
            w = 32.5;

        } else if (rssi > -98.125 && rssi <= -97.5) {
            w = 33.75;

        } else if (rssi > -97.5 && rssi <= -96.875) {
            w = 35.0;

        } else if (rssi > -96.875 && rssi <= -96.25) {
            w = 36.25;

        } else if (rssi > -96.25 && rssi <= -95.625) {
            w = 37.5;

        } else if (rssi > -95.625 && rssi <= -95.0) {
            w = 38.75;

        } else if (rssi > -95.0 && rssi <= -94.375) {
            w = 40.0;

        } else if (rssi > -94.375 && rssi <= -93.75) {
            w = 41.25;

        } else if (rssi > -93.75 && rssi <= -93.125) {
            w = 42.5;

        } else if (rssi > -93.125 && rssi <= -92.5) {
            w = 43.75;

        } else if (rssi > -92.5 && rssi <= -91.875) {
            w = 45.0;

        } else if (rssi > -91.875 && rssi <= -91.25) {
            w = 46.25;

        } else if (rssi > -91.25 && rssi <= -90.625) {
            w = 47.5;

        } else if (rssi > -90.625 && rssi <= -90.0) {
            w = 48.75;

        } else if (rssi > -90.0 && rssi <= -89.375) {
            w = 50.0;

        } else if (rssi > -89.375 && rssi <= -88.75) {
            w = 51.25;

        } else if (rssi > -88.75 && rssi <= -88.125) {
            w = 52.5;

        } else if (rssi > -88.125 && rssi <= -87.5) {
            w = 53.75;

        } else if (rssi > -87.5 && rssi <= -86.875) {
            w = 55.0;

        } else if (rssi > -86.875 && rssi <= -86.25) {
            w = 56.25;

        } else if (rssi > -86.25 && rssi <= -85.625) {
            w = 57.5;

        } else if (rssi > -85.625 && rssi <= -85.0) {
            w = 58.75;

        } else if (rssi > -85.0 && rssi <= -84.375) {
            w = 60.0;

        } else if (rssi > -84.375 && rssi <= -83.75) {
            w = 61.25;

        } else if (rssi > -83.75 && rssi <= -83.125) {
            w = 62.5;

        } else if (rssi > -83.125 && rssi <= -82.5) {
            w = 63.75;

        } else if (rssi > -82.5 && rssi <= -81.875) {
            w = 65.0;

        } else if (rssi > -81.875 && rssi <= -81.25) {
            w = 66.25;

        } else if (rssi > -81.25 && rssi <= -80.625) {
            w = 67.5;

        } else if (rssi > -80.625 && rssi <= -80.0) {
            w = 68.75;

        } else if (rssi > -80.0 && rssi <= -79.375) {
            w = 70.0;

        } else if (rssi > -79.375 && rssi <= -78.75) {
            w = 71.25;

        } else if (rssi > -78.75 && rssi <= -78.125) {
            w = 72.5;

        } else if (rssi > -78.125 && rssi <= -77.5) {
            w = 73.75;

        } else if (rssi > -77.5 && rssi <= -76.875) {
            w = 75.0;

        } else if (rssi > -76.875 && rssi <= -76.25) {
            w = 76.25;

        } else if (rssi > -76.25 && rssi <= -75.625) {
            w = 77.5;

        } else if (rssi > -75.625 && rssi <= -75.0) {
            w = 78.75;

        } else if (rssi > -75.0 && rssi <= -74.375) {
            w = 80.0;

        } else if (rssi > -74.375 && rssi <= -73.75) {
            w = 81.25;

        } else if (rssi > -73.75 && rssi <= -73.125) {
            w = 82.5;

        } else if (rssi > -73.125 && rssi <= -72.5) {
            w = 83.75;

        } else if (rssi > -72.5 && rssi <= -71.875) {
            w = 85.0;

        } else if (rssi > -71.875 && rssi <= -71.25) {
            w = 86.25;

        } else if (rssi > -71.25 && rssi <= -70.625) {
            w = 87.5;

        } else if (rssi > -70.625 && rssi <= -70.0) {
            w = 88.75;

        } else if (rssi > -70.0 && rssi <= -69.375) {
            w = 90.0;

        } else if (rssi > -69.375 && rssi <= -68.75) {
            w = 91.25;

        } else if (rssi > -68.75 && rssi <= -68.125) {
            w = 92.5;

        } else if (rssi > -68.125 && rssi <= -67.5) {
            w = 93.75;

        } else if (rssi > -67.5 && rssi <= -66.875) {
            w = 95.0;

        } else if (rssi > -66.875 && rssi <= -66.25) {
            w = 96.25;

        } else if (rssi > -66.25 && rssi <= -65.625) {
            w = 97.5;

        } else if (rssi > -65.625 && rssi <= -65.0) {
            w = 98.75;

        } else if (rssi > -65.0 && rssi <= -64.375) {
            w = 100.0;

        } else if (rssi > -64.375 && rssi <= -63.75) {
            w = 101.25;

        } else if (rssi > -63.75 && rssi <= -63.125) {
            w = 102.5;

        } else if (rssi > -63.125 && rssi <= -62.5) {
            w = 103.75;

        } else if (rssi > -62.5 && rssi <= -61.875) {
            w = 105.0;

        } else if (rssi > -61.875 && rssi <= -61.25) {
            w = 106.25;

        } else if (rssi > -61.25 && rssi <= -60.625) {
            w = 107.5;

        } else if (rssi > -60.625 && rssi <= -60.0) {
            w = 108.75;

        } else if (rssi > -60.0 && rssi <= -59.375) {
            w = 110.0;

        } else if (rssi > -59.375 && rssi <= -58.75) {
            w = 111.25;

        } else if (rssi > -58.75 && rssi <= -58.125) {
            w = 112.5;

        } else if (rssi > -58.125 && rssi <= -57.5) {
            w = 113.75;

        } else if (rssi > -57.5 && rssi <= -56.875) {
            w = 115.0;

        } else if (rssi > -56.875 && rssi <= -56.25) {
            w = 116.25;

        } else if (rssi > -56.25 && rssi <= -55.625) {
            w = 117.5;

        } else if (rssi > -55.625 && rssi <= -55.0) {
            w = 118.75;

        } else if (rssi > -55.0 && rssi <= -54.375) {
            w = 120.0;

        } else if (rssi > -54.375 && rssi <= -53.75) {
            w = 121.25;

        } else if (rssi > -53.75 && rssi <= -53.125) {
            w = 122.5;

        } else if (rssi > -53.125 && rssi <= -52.5) {
            w = 123.75;

        } else if (rssi > -52.5 && rssi <= -51.875) {
            w = 125.0;

        } else if (rssi > -51.875 && rssi <= -51.25) {
            w = 126.25;

        } else if (rssi > -51.25 && rssi <= -50.625) {
            w = 127.5;

        } else if (rssi > -50.625 && rssi <= -50.0) {
            w = 128.75;

        } else if (rssi > -50.0 && rssi <= -49.375) {
            w = 130.0;

        } else if (rssi > -49.375 && rssi <= -48.75) {
            w = 131.25;

        } else if (rssi > -48.75 && rssi <= -48.125) {
            w = 132.5;

        } else if (rssi > -48.125 && rssi <= -47.5) {
            w = 133.75;

        } else if (rssi > -47.5 && rssi <= -46.875) {
            w = 135.0;

        } else if (rssi > -46.875 && rssi <= -46.25) {
            w = 136.25;

        } else if (rssi > -46.25 && rssi <= -45.625) {
            w = 137.5;

        } else if (rssi > -45.625 && rssi <= -45.0) {
            w = 138.75;

        } else if (rssi > -45.0 && rssi <= -44.375) {
            w = 140.0;

        } else if (rssi > -44.375 && rssi <= -43.75) {
            w = 141.25;

        } else if (rssi > -43.75 && rssi <= -43.125) {
            w = 142.5;

        } else if (rssi > -43.125 && rssi <= -42.5) {
            w = 143.75;

        } else if (rssi > -42.5 && rssi <= -41.875) {
            w = 145.0;

        } else if (rssi > -41.875 && rssi <= -41.25) {
            w = 146.25;

        } else if (rssi > -41.25 && rssi <= -40.625) {
            w = 147.5;

        } else if (rssi > -40.625 && rssi <= -40.0) {
            w = 148.75;

        } else if (rssi > -40.0 && rssi <= -39.375) {
            w = 150.0;

        } else if (rssi > -39.375 && rssi <= -38.75) {
            w = 151.25;

        } else if (rssi > -38.75 && rssi <= -38.125) {
            w = 152.5;

        } else if (rssi > -38.125 && rssi <= -37.5) {
            w = 153.75;

        } else if (rssi > -37.5 && rssi <= -36.875) {
            w = 155.0;

        } else if (rssi > -36.875 && rssi <= -36.25) {
            w = 156.25;

        } else if (rssi > -36.25 && rssi <= -35.625) {
            w = 157.5;

        } else if (rssi > -35.625 && rssi <= -35.0) {
            w = 158.75;

        } else if (rssi > -35.0 && rssi <= -34.375) {
            w = 160.0;

        } else if (rssi > -34.375 && rssi <= -33.75) {
            w = 161.25;

        } else if (rssi > -33.75 && rssi <= -33.125) {
            w = 162.5;

        } else if (rssi > -33.125 && rssi <= -32.5) {
            w = 163.75;

        } else if (rssi > -32.5 && rssi <= -31.875) {
            w = 165.0;

        } else if (rssi > -31.875 && rssi <= -31.25) {
            w = 166.25;

        } else if (rssi > -31.25 && rssi <= -30.625) {
            w = 167.5;

        } else if (rssi > -30.625 && rssi <= -30.0) {
            w = 168.75;

        } else if (rssi > -30.0 && rssi <= -29.375) {
            w = 170.0;

        } else if (rssi > -29.375 && rssi <= -28.75) {
            w = 171.25;

        } else if (rssi > -28.75 && rssi <= -28.125) {
            w = 172.5;

        } else if (rssi > -28.125 && rssi <= -27.5) {
            w = 173.75;

        } else if (rssi > -27.5 && rssi <= -26.875) {
            w = 175.0;

        } else if (rssi > -26.875 && rssi <= -26.25) {
            w = 176.25;

        } else if (rssi > -26.25 && rssi <= -25.625) {
            w = 177.5;

        } else if (rssi > -25.625 && rssi <= -25.0) {
            w = 178.75;

        } else if (rssi > -25.0 && rssi <= -24.375) {
            w = 180.0;

        } else if (rssi > -24.375 && rssi <= -23.75) {
            w = 181.25;

        } else if (rssi > -23.75 && rssi <= -23.125) {
            w = 182.5;

        } else if (rssi > -23.125 && rssi <= -22.5) {
            w = 183.75;

        } else if (rssi > -22.5 && rssi <= -21.875) {
            w = 185.0;

        } else if (rssi > -21.875 && rssi <= -21.25) {
            w = 186.25;

        } else if (rssi > -21.25 && rssi <= -20.625) {
            w = 187.5;

        } else if (rssi > -20.625 && rssi <= -20.0) {
            w = 188.75;

        } else if (rssi > -20.0 && rssi <= -19.375) {
            w = 190.0;

        } else if (rssi > -19.375 && rssi <= -18.75) {
            w = 191.25;

        } else if (rssi > -18.75 && rssi <= -18.125) {
            w = 192.5;

        } else if (rssi > -18.125 && rssi <= -17.5) {
            w = 193.75;

        } else if (rssi > -17.5 && rssi <= -16.875) {
            w = 195.0;

        } else if (rssi > -16.875 && rssi <= -16.25) {
            w = 196.25;

        } else if (rssi > -16.25 && rssi <= -15.625) {
            w = 197.5;

        } else if (rssi > -15.625 && rssi <= -15.0) {
            w = 198.75;

        } else if (rssi > -15.0 && rssi <= -14.375) {
            w = 200.0;

        } else if (rssi > -14.375 && rssi <= -13.75) {
            w = 201.25;

        } else if (rssi > -13.75 && rssi <= -13.125) {
            w = 202.5;

        } else if (rssi > -13.125 && rssi <= -12.5) {
            w = 203.75;

        } else if (rssi > -12.5 && rssi <= -11.875) {
            w = 205.0;

        } else if (rssi > -11.875 && rssi <= -11.25) {
            w = 206.25;

        } else if (rssi > -11.25 && rssi <= -10.625) {
            w = 207.5;

        } else if (rssi > -10.625 && rssi <= -10.0) {
            w = 208.75;

        } else if (rssi > -10.0) {
            w = 210.0;
        }
        return w;
    }


    /**
     * Estimate location from RSSI-weighted fingerprints
     * @return estimate
     */
    public Estimate estimateWithRssiWeights(List<AccessPoint> aa, List<Double> rssi) {
        // Same matching as estimateFromFingerprints, but each pair is weighted by a 10 dB band of
        // its stored RSSI, and a zero error is raised to 0.0001.
        double est = -Double.MAX_VALUE;
        double estFp = -Double.MAX_VALUE;
        int count = 0;
        double sum = 0.0;
        int weight = 0;
        int Ndim = 2;
        int sum2 =0;
        // Starts at 1, which applies to pairs seen before any stored value falls inside a band.
        int w = 1;
        boolean looseOrder = true;

        if (fingerprints.size() == 0) {
            // no existing fingerprint, cannot estimate error
            Estimate est0 = new Estimate(0.0,0.0,0,Double.MAX_VALUE);
            est0.sampleCount = weight;
            return est0;
        }

        count=0;
        for (AccessPoint b : aa) {
            if (b.compareKey(fingerprints.get(0)) == 0) break;
            if (++count == 3) break;
        }
        if (count == 3) {
            // cannot find master
            Estimate est0 = new Estimate(0.0,0.0,0,Double.MAX_VALUE);
            est0.sampleCount = weight;
            return est0;
        }

        int a = 0;
        for (AccessPoint b : aa) {
            int fpCount = 0;
            for (AccessPoint fp : fingerprints) {
                if (b.compareKey(fp) == 0) {
                    if (est == -Double.MAX_VALUE) {
                        est = rssi.get(a);
                        estFp = fingerprintRssi.get(fpCount);
                        looseOrder = false;
                    } else {

                        // outside these ranges the previous weight is kept
                        int z2 = (int) Math.round(fingerprintRssi.get(fpCount));
                        if (z2 >= -90 && z2 <= -80) {
                            w = 10;

                        } else if (z2 > -80 && z2 <= -70) {
                            w = 20;

                        } else if (z2 > -70 && z2 <= -60) {
                            w = 30;

                        } else if (z2 > -60 && z2 <= -50) {
                            w = 40;

                        } else if (z2 > -50 && z2 <= -40) {
                            w = 50;

                        } else if (z2 > -40 && z2 <= -30) {
                            w = 60;

                        } else if (z2 > -30 && z2 <= -20) {
                            w = 70;

                        } else if (z2 > -20 && z2 <= -10) {
                            w = 80;

                        } else if (z2 > -10 && z2 <= 0) {
                            w = 90;
                        }

                        sum += w*Math.pow(est-rssi.get(a)-(estFp-fingerprintRssi.get(fpCount)), Ndim);
                        weight += w;

                        if (rssi.get(a) > -100.0 && fingerprintRssi.get(fpCount) > -100.0) ++sum2;
                    }
                    break;
                }

                ++fpCount;

                // until the first match, only the first few stored entries are searched
                if (fpCount > scanLimit && looseOrder) {
                    break;
                }
            }

            ++a;

            if (est == -Double.MAX_VALUE) break;
        }


        double error;
        if (weight == 0) {
            error = Double.MAX_VALUE;
        } else {
            error = Math.pow(sum/weight, 1.0/Ndim);
            // Keeps the error nonzero, because compareByError divides by it.
            if (error == 0.0) error = 0.0001;
        }

        Estimate est0 = new Estimate(latitude,longitude,sum2,error);
        est0.sampleCount = weight;
        return est0;
    }

    /**
     * Estimate location from the model fingerprints
     * @return estimate
     */
    Estimate estimateFromModel(List<AccessPoint> aa, List<Double> rssi) {
        // Unlike the fingerprint variants, this has no empty-list check, no master check and no
        // probe limit. Every scanned entry is searched across all modelKeys, and the reference is
        // the first scanned entry that matches anywhere, so entries before it are skipped rather
        // than ending the loop.
        double est = -Double.MAX_VALUE;
        double estFp = -Double.MAX_VALUE;
        double sum = 0.0;
        int weight = 0;
        int Ndim = 2;
        int sum2 =0;

        int a = 0;
        for (AccessPoint b : aa) {
            int fpCount = 0;
            for (AccessPoint fp : modelKeys) {
                if (b.compareKey(fp) == 0) {
                    if (est == -Double.MAX_VALUE) {
                        est = rssi.get(a);
                        estFp = modelValues.get(fpCount);
                    } else {
                        sum += Math.pow(est-rssi.get(a)-(estFp-modelValues.get(fpCount)), Ndim);
                        ++weight;

                        // Only pairs with both signals above -90 count here, a tighter threshold
                        // than the -100 used for fingerprints.
                        if (rssi.get(a) > -90.0 && modelValues.get(fpCount) > -90.0) ++sum2;
                    }
                    break;
                }

                ++fpCount;

            }

            ++a;

        }


        // With modelKeys empty, or only one match, weight stays 0 and error is Double.MAX_VALUE,
        // but the estimate still carries this estimator's coordinates.
        double error;
        if (weight == 0) {
            error = Double.MAX_VALUE;
        } else {
            error = Math.pow(sum/weight, 1.0/Ndim);
        }

        Estimate est0 = new Estimate(latitude,longitude,sum2,error);
        est0.sampleCount = weight;
        return est0;
    }


    /**
     * Estimate location from the extended fingerprints
     * @return estimate
     */
    Estimate estimateFromExtendedModel(List<AccessPoint> aa, List<Double> rssi) {
        // Same algorithm as estimateFromModel, run over extendedKeys and extendedValues.
        double est = -Double.MAX_VALUE;
        double estFp = -Double.MAX_VALUE;
        double sum = 0.0;
        int weight = 0;
        int Ndim = 2;
        int sum2 =0;

        int a = 0;
        for (AccessPoint b : aa) {
            int fpCount = 0;
            for (AccessPoint fp : extendedKeys) {
                if (b.compareKey(fp) == 0) {
                    if (est == -Double.MAX_VALUE) {
                        est = rssi.get(a);
                        estFp = extendedValues.get(fpCount);
                    } else {
                        sum += Math.pow(est-rssi.get(a)-(estFp-extendedValues.get(fpCount)), Ndim);
                        ++weight;

                        if (rssi.get(a) > -90.0 && extendedValues.get(fpCount) > -90.0) ++sum2;
                    }
                    break;
                }

                ++fpCount;

            }

            ++a;

        }


        double error;
        if (weight == 0) {
            error = Double.MAX_VALUE;
        } else {
            error = Math.pow(sum/weight, 1.0/Ndim);
        }

        Estimate est0 = new Estimate(latitude,longitude,sum2,error);
        est0.sampleCount = weight;
        return est0;
    }



    /**
     * Result of one matching pass. beaconCount receives the sum2 pair count, and sampleCount is
     * assigned by the estimate methods right after construction. As an inner class, each instance
     * keeps a reference to the LocationEstimator2 that created it.
     */
    class Estimate implements Comparable<Estimate> {
        public final double latitude;
        public final double longitude;
        final int beaconCount;
        int sampleCount;
        public final double error;
        static final double ZERO_VALUE = 0.0;

        List<LocationEstimator2> sources;
        LocationEstimator2 owner;
        Floor region;

        Estimate(double latitude, double longitude, int beaconCount, double error) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.beaconCount = beaconCount;
            this.error = error;
        }

        /**
         * Math.pow of any count to 0.0 is 1, so both scores reduce to 1/error and beaconCount does
         * not change the order. The higher score sorts first: errors 2.0 and 4.0 give 0.5 and
         * 0.25, so the 2.0 estimate returns -1 and comes ahead.
         */
        public int compareByError(Estimate that) {
            double a, b;
            a = Math.pow(beaconCount, ZERO_VALUE) / error;
            b = Math.pow(that.beaconCount, ZERO_VALUE) / that.error;
            return (a < b) ? 1 : -1;
        }

        @Override
        public int compareTo(Estimate o) {
            return compareByError((Estimate)(o));
        }
    }

    /**
     * Ranks the tracked beacons by filtered RSSI and appends a subset to beacons/beaconRssi,
     * without clearing earlier entries, so repeated calls accumulate.
     */
    LocationEstimator2 loadBeacons(List<TrackedBeacon> BB, double offset, float scale, boolean flagOffset) {
        List<BeaconRank> cc = new ArrayList<BeaconRank>();
        for (TrackedBeacon b2 : BB) {
            cc.add(new BeaconRank(b2.beacon, b2.getFilteredValue()));
        }

        // sort by RSSI descending
        Collections.sort(cc);


        // select subset of beacons
        int a = 0;
        // lastRssi is set only from the strongest beacon, so the 20 dB window is measured from it.
        // While fewer than 50 are kept, every beacon is taken; after that, only those within 20 dB
        // are. Example: with the strongest at -55, the first 50 are all kept, and later ones only
        // if above -75.
        double lastRssi = -1023;
        int dRssi = 20;
        int cMin = 50;
        for (BeaconRank b : cc) {
            if (a == 0) {
                beacons.add(b.beacon);
                beaconRssi.add(b.rssi);

                lastRssi = b.rssi;
            } else {
                if (lastRssi - b.rssi < dRssi || beaconRssi.size() < cMin) {
                    beacons.add(b.beacon);
                    beaconRssi.add(b.rssi);
                }
            }


            ++a;
        }

        // Example: offset 3.0 and scale 1.5 store offset 1.5; the float scale widens to double.
        this.offset = offset - scale;
        this.scale = scale;
        this.useFlag = flagOffset;

        // Returns this so the call can be chained.
        return this;
    }

    /**
     * Averages the fingerprints of all estimators in EE into E, sorted strongest first. It then
     * derives model entries and fills this estimator's extended lists.
     */
    LocationEstimator2 combineFingerprints(LocationEstimator2 E, List<LocationEstimator2> EE, double offset, float scale, boolean flagOffset) {
        List<FingerprintAverage> cc = new ArrayList<FingerprintAverage>();

        // collect fingerprints
        Set<AccessPoint> uniq = new HashSet<>();
        for (LocationEstimator2 e2 : EE) {
            uniq.addAll(e2.fingerprints);
        }

        List<AccessPoint> uList = new ArrayList<>(uniq);


        // For each unique key, takes the first compareKey match from every estimator in EE and
        // averages them. Example: -60 and -70 from two estimators give -65.
        for (int j=0; j<uList.size(); ++j) {
            double sum0 = 0.0;
            int count = 0;
            for (LocationEstimator2 e2 : EE) {
                int b = 0;
                for (AccessPoint b2 : e2.fingerprints) {
                    if (uList.get(j).compareKey(b2) == 0) {
                        sum0 += e2.fingerprintRssi.get(b);
                        ++count;
                        break;
                    }

                    ++b;
                }

            }

            // Keys with no compareKey match in any estimator produce no entry.
            if (count == 0) continue;
            cc.add(new FingerprintAverage(uList.get(j), sum0/count));
        }

        // sort by RSSI descending
        Collections.sort(cc);


        // Appended in descending average order, so E's first fingerprint is the strongest, which
        // is the entry the master checks look for.
        for (FingerprintAverage b : cc) {
            E.fingerprints.add(b.fingerprint);
            E.fingerprintRssi.add(b.average);
        }

        E.offset = offset - scale;
        E.scale = scale;
        E.useFlag = flagOffset;

        // Must run before the extended lists are built, because it fills this estimator's
        // modelKeys/modelValues, which are copied below only when it returns true.
        boolean ok = expandModels(E.fingerprints, E.fingerprintRssi);

        // collect fingerprints not in model
        int b = 0;
        // Walks this estimator's own fingerprints. An entry goes into the extended lists only when
        // its packed address equals no node BSSID in locationManager.magicNodeList, and each entry
        // scans the whole node list.
        for (AccessPoint fp : fingerprints) {

            boolean found = false;
            for (MagicNode n : locationManager.magicNodeList) {
                if (fp.packedAddress == AccessPoint.packAddress(n.obtainBSSID())) {
                    found = true;
                }
            }

            if (!found) {
                extendedKeys.add(fp);
                extendedValues.add(fingerprintRssi.get(b));
            }

            ++b;
        }

        // add models
        if (ok) {
            // Model entries follow the unmatched fingerprints in the extended lists.
            for (int k=0; k<modelKeys.size(); ++k) {
                extendedKeys.add(modelKeys.get(k));
                extendedValues.add(modelValues.get(k));
            }
        }


        return E;
    }


    /**
     * Groups scanned readings by node and, if at least two nodes were seen, adds three model
     * entries around the peak bin of each of the two strongest. It returns whether entries were
     * added.
     */
    boolean expandModels(List<AccessPoint> aa, List<Double> rssi) {
        List<AccessPoint2> models = new ArrayList<>();
        boolean found = false;
        AccessPoint2 app2 = null;

        for (AccessPoint2 n : models) {
            n.resetCounters();
        }

        int a = 0;
        // For each scanned entry it reuses the AccessPoint2 already made for the same packed MAC,
        // or else makes one from the first node with a matching BSSID. Entries matching neither
        // are ignored, and found is reset for every entry.
        for (AccessPoint b : aa) {
            for (AccessPoint2 n : models) {
                if (n == null) break;
                if (b.packedAddress == AccessPoint.packAddress(n.getMac())) {
                    app2 = n;
                    found = true;
                    break;
                }
            }

            if (!found) {
                for (MagicNode n : locationManager.magicNodeList) {
                    if (b.packedAddress == AccessPoint.packAddress(n.obtainBSSID())) {
                        app2 = new AccessPoint2(n);
                        models.add(app2);

                        found = true;
                        break;
                    }
                }
            }

            if (found == true) {
                // Records the scanned RSSI at the same index, so rssi must stay aligned with aa.
                app2.addReading(rssi.get(a), b.address);
                app2.seen = true;
            }

            found = false;
            ++a;
        }

        // With fewer than two nodes it returns false and modelKeys is left unchanged.
        if (models.size() > 1) {

            // One pass picks the highest and second-highest peak, and ties keep the earlier index.
            // Example: peaks [5, 9, 7]: at i=1 first becomes 1 and second 0; at i=2, 7 > 5 so
            // second becomes 2.
            int first = 0;
            int second = 1;
            for (int i=0; i<models.size(); ++i) {
                if (models.get(i).peak > models.get(first).peak) {
                    second = first;
                    first = i;
                } else if (i != first && models.get(i).peak > models.get(second).peak) {
                    second = i;
                }
            }

            int maxBin = 0;
            int maxBin2 = 0;
            // Argmax over the first seven bins, where ties keep the lower index, so bins needs at
            // least seven entries. The clamp to [1, length-2] keeps maxBin-1 and maxBin+1 in
            // range: with length 7, argmax 0 becomes 1 and argmax 6 becomes 5.
            for (int i = 0; i < 7; ++i) {
                if (models.get(first).bins[i] > models.get(first).bins[maxBin]) maxBin = i;
                if (models.get(second).bins[i] > models.get(second).bins[maxBin2]) maxBin2 = i;
            }
            maxBin = Math.max(1, Math.min(maxBin, models.get(first).bins.length - 2));
            maxBin2 = Math.max(1, Math.min(maxBin2, models.get(second).bins.length - 2));

            // Each model adds three keys labelled maxBin, maxBin+1 and maxBin+2, holding bins
            // maxBin-1, maxBin and maxBin+1, so each label is one above its bin index. Example:
            // maxBin 3 gives keys "3","4","5" with bins[2], bins[3], bins[4], and the first
            // model's entries precede the second's.
            for (int i=0; i<2; ++i) {
                if (i == 0) {
                    long addr = AccessPoint.packAddress(models.get(first).getMac());

                    modelKeys.add(new AccessPoint(addr, Integer.toString(maxBin)));
                    modelValues.add(models.get(first).bins[maxBin - 1]);
                    modelKeys.add(new AccessPoint(addr, Integer.toString(maxBin + 1)));
                    modelValues.add(models.get(first).bins[maxBin]);
                    modelKeys.add(new AccessPoint(addr, Integer.toString(maxBin + 2)));
                    modelValues.add(models.get(first).bins[maxBin + 1]);
                }

                if (i == 1) {
                    long addr = AccessPoint.packAddress(models.get(second).getMac());

                    modelKeys.add(new AccessPoint(addr, Integer.toString(maxBin2)));
                    modelValues.add(models.get(second).bins[maxBin2 - 1]);
                    modelKeys.add(new AccessPoint(addr, Integer.toString(maxBin2 + 1)));
                    modelValues.add(models.get(second).bins[maxBin2]);
                    modelKeys.add(new AccessPoint(addr, Integer.toString(maxBin2 + 2)));
                    modelValues.add(models.get(second).bins[maxBin2 + 1]);
                }
            }


            return true;
        }

        return false;
    }


    /**
     * Candidate point with its source position, height z, weight and the estimates it groups,
     * ordered by a cached squared distance.
     */
    static class SpatialNode implements Comparable<SpatialNode> {
        public double x, y;
        public double sourceX, sourceY;
        public double weight;

        public double z;

        public double squaredDistance;

        public List<Estimate> members;

        public SpatialNode(
                double x,
                double y,
                double sourceX,
                double sourceY,
                double weight,
                double z,
                List<Estimate> members) {
            this.x = x;
            this.y = y;
            this.sourceX = sourceX;
            this.sourceY = sourceY;
            this.weight = weight;
            this.z = z;
            this.members = members;
        }

        /**
         * Hypotenuse of the planar distance (from locationManager.getDistance to sourceX/sourceY,
         * not x/y) and the height difference; planar 3 and height difference 4 give 5.
         */
        public double distanceTo(double x, double y, double z) {
            return Math.sqrt(Math.pow(locationManager.getDistance(x, y, sourceX, sourceY), 2.0) + Math.pow(z - this.z, 2.0));
        }

        /**
         * Must be called on every node before sorting, because compareTo reads this cached value.
         */
        public void updateDistance(double lat, double lng) {
            squaredDistance = Math.pow(locationManager.getDistance(lat, lng, sourceX, sourceY), 2.0);
        }

        public int compareByDistance(SpatialNode that) {
            // Orders by ascending squared distance, nearest first.
            return (this.squaredDistance > that.squaredDistance) ? 1 : -1;
        }

        @Override
        public int compareTo(SpatialNode o) {
            return compareByDistance((SpatialNode)o);
        }
    }

    /**
     * Raw Comparable: compareTo casts its argument, so comparing against any other type throws
     * ClassCastException.
     */
    class BeaconRank implements Comparable {
        final Beacon beacon;
        final double rssi;

        BeaconRank(Beacon beacon, double rssi) {
            this.beacon = beacon;
            this.rssi = rssi;
        }

        public int compareByRssi(BeaconRank that) {
            // Higher RSSI returns -1, so Collections.sort puts the strongest beacon first.
            return (this.rssi > that.rssi) ? -1 : (this.rssi == that.rssi) ? 0 : 1;
        }

        @Override
        public int compareTo(Object o) {
            return compareByRssi((BeaconRank)o);
        }
    }

    class FingerprintAverage implements Comparable {
        final AccessPoint fingerprint;
        final double average;

        FingerprintAverage(AccessPoint fingerprint, double average) {
            this.fingerprint = fingerprint;
            this.average = average;
        }

        public int compareByValue(FingerprintAverage that) {
            // Higher average returns -1, so sorting puts the strongest fingerprint first.
            return (this.average > that.average) ? -1 : (this.average == that.average) ? 0 : 1;
        }

        @Override
        public int compareTo(Object o) {
            return compareByValue((FingerprintAverage)o);
        }
    }
}
