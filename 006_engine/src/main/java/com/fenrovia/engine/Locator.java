/*
 * Scores how well a live radio scan matches the signal fingerprint stored at one fixed point
 * (posX, posY), for either beacons or tags. Each locate method takes a scan list and a parallel
 * list of measured signal values and picks a reference pair. It then sums weighted squared
 * differences between signal levels measured relative to that reference and the same relative
 * levels stored in the parallel pairs beaconList/beaconRssi or tagList/tagRssi. The result is an
 * Estimate carrying this point's coordinates, the number of usable matches and a weighted
 * root-mean-square error, where Double.MAX_VALUE means no usable comparison. Estimates order
 * themselves so that a lower error sorts first.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Locator {
    /**
     * Before a reference pair is found, the inner tag search stops once its miss count exceeds
     * this value, so at most maxTagScan + 1 stored tags (6) are checked for each scan entry.
     */
    private static int maxTagScan = 5;
    /**
     * Same pre-reference limit for the beacon search, allowing up to 13 stored beacons per scan
     * entry.
     */
    private static int maxBeaconScan = 12;
    /**
     * Coordinates of the stored point; every Estimate that comes from a full comparison reports
     * these unchanged.
     */
    double posX;
    double posY;
    int sampleCount;
    static PositioningEngine positioningEngine;
    /**
     * Stored tag keys. tagRssi holds the stored signal for each key at the same index, and element
     * 0 is the key the scan pre-check looks for.
     */
    ArrayList tagList = new ArrayList();
    ArrayList tagRssi = new ArrayList();
    /**
     * Stored beacons, paired by index with beaconRssi; element 0 is the beacon the scan pre-check
     * looks for.
     */
    ArrayList beaconList = new ArrayList();
    ArrayList beaconRssi = new ArrayList();
    private ArrayList beaconBuffer = new ArrayList();
    private ArrayList tagBuffer = new ArrayList();
    private ArrayList beaconSamples = new ArrayList();
    private ArrayList tagSamples = new ArrayList();

    double weightSum;
    double lastValue;
    boolean ready;

    Locator(double x, double y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Result of one comparison. As an inner class, each instance belongs to the Locator that
     * created it. The locate methods set weightSum after construction to the integer sum of
     * weights, and error holds the weighted RMS difference or Double.MAX_VALUE.
     */
    final class Estimate implements Comparable {
        public final double posX;
        public final double posY;
        public final double error;
        final int matchCount;
        int weightSum;
        List<Locator> candidates;
        Locator best;
        private Locator owner;

        Estimate(double x, double y, int matches, double error) {
            owner = Locator.this;
            this.posX = x;
            this.posY = y;
            matchCount = matches;
            this.error = error;
        }

        @Override
        public final int compareTo(Object other) {
            Estimate est = (Estimate) other;
            // Math.pow(x, 0.0) is 1.0 for every x, including 0, so each score reduces to 1 / error
            // and matchCount does not change the order. An error of 0.0001 scores 10000, while
            // Double.MAX_VALUE scores almost zero.
            double score = Math.pow(matchCount, 0.0) / error;
            double otherScore = Math.pow(est.matchCount, 0.0) / est.error;
            // The arguments are reversed, so a higher score (a lower error) compares as smaller
            // and sorts first. For example, an error of 2.0 (score 0.5) comes before an error of
            // 4.0 (score 0.25).
            return Double.compare(otherScore, score);
        }
    }

    static final class Ordering implements Comparable {
        @Override
        public final int compareTo(Object other) {
            Ordering ordering = (Ordering) other;
            return -1;
        }
    }

    /**
     * Compares a beacon scan with this point's stored beacons. scan and rssiValues are read in
     * step by the same index. The error is sqrt(sum(w * (dSensed - dKnown)^2) / sum(w)), where
     * each d is the reference level minus the entry's level.
     */
    public final Estimate locateByBeacons(List<Beacon> scan, List<Double> rssiValues) {
        double result = 0.0;
        int weightTotal = 0;
        int matchCount = 0;
        boolean first = true;
        // This sentinel means no reference pair has been found yet; later checks compare against
        // it exactly, and first tracks the same state.
        double firstSensed = -1.7976931348623157E308;
        double firstKnown = -1.7976931348623157E308;
        int idx = 0;
        // With no stored beacons there is nothing to compare, so the method returns an Estimate at
        // (0, 0) with no matches and error Double.MAX_VALUE.
        if (beaconList.size() == 0) {
            Estimate e = new Estimate(0.0, 0.0, 0, Double.MAX_VALUE);
            e.weightSum = 0;
            return e;
        }
        Iterator it = scan.iterator();

        // Look for the first stored beacon among the leading scan entries
        Beacon b;
        // idx counts leading scan entries that differ from stored beacon 0. The loop ends on a
        // match, leaving idx at that entry's position. It also ends at the end of the scan, or
        // after 12 misses in a row, which leaves idx at 12.
        while (it.hasNext() && (b = (Beacon) it.next()).btleId != ((Beacon) this.beaconList.get(0)).btleId &&
               ++idx != 12) {
        }

        // Only the 12-miss case rejects the scan; a shorter scan that lacks stored beacon 0 falls
        // through. For example, a 20-entry scan with stored beacon 0 at position 15 is rejected,
        // while one at position 3 continues.
        if (idx == 12) {
            Estimate e = new Estimate(0.0, 0.0, 0, Double.MAX_VALUE);
            e.weightSum = 0;
            return e;
        }

        int sIdx = 0;
        Iterator sIter = scan.iterator();
        // The outer loop walks the scan with sIdx as the index into rssiValues. The inner loop
        // walks stored beacons with kIdx as the index into beaconRssi.
        while (sIter.hasNext()) {
            Beacon sensed = (Beacon) sIter.next();
            int kIdx = 0;
            Iterator kIter = beaconList.iterator();

            while (kIter.hasNext()) {
                // The first stored beacon with the same btleId is the match. The break after
                // handling it means a duplicate later in beaconList is never used.
                if (sensed.btleId == ((Beacon) kIter.next()).btleId) {
                    // The first matched pair becomes the reference. Its sensed and stored levels
                    // are saved and it adds nothing to the sum, because every later term measures
                    // signals relative to it.
                    if (firstSensed == -1.7976931348623157E308) {
                        firstSensed = ((Double) rssiValues.get(sIdx)).doubleValue();
                        firstKnown = ((Double) this.beaconRssi.get(kIdx)).doubleValue();
                        first = false;
                        break;
                    }

                    // Stronger stored signals get a higher weight
                    double rssi = ((Double) this.beaconRssi.get(kIdx)).doubleValue();
                    // The weight stays Double.MAX_VALUE when the stored level lies outside -110 to
                    // -10. Inside that range, the bands are 0.625 dB wide, each open below and
                    // closed above, except the first, which is closed at both ends. The weight
                    // rises by 1.25 per band from 10.0, so -72.0 falls in (-72.5, -71.875] and
                    // gets 85.0, and -10.0 gets 208.75.
                    double weight = Double.MAX_VALUE;
                    if (rssi >= -110.0 && rssi <= -109.375) weight = 10.0;
                    else if (rssi > -109.375 && rssi <= -108.75) weight = 11.25;
                    else if (rssi > -108.75 && rssi <= -108.125) weight = 12.5;
                    else if (rssi > -108.125 && rssi <= -107.5) weight = 13.75;
                    else if (rssi > -107.5 && rssi <= -106.875) weight = 15.0;
                    else if (rssi > -106.875 && rssi <= -106.25) weight = 16.25;
                    else if (rssi > -106.25 && rssi <= -105.625) weight = 17.5;
                    else if (rssi > -105.625 && rssi <= -105.0) weight = 18.75;
                    else if (rssi > -105.0 && rssi <= -104.375) weight = 20.0;
                    else if (rssi > -104.375 && rssi <= -103.75) weight = 21.25;
                    else if (rssi > -103.75 && rssi <= -103.125) weight = 22.5;
                    else if (rssi > -103.125 && rssi <= -102.5) weight = 23.75;
                    else if (rssi > -102.5 && rssi <= -101.875) weight = 25.0;
                    else if (rssi > -101.875 && rssi <= -101.25) weight = 26.25;
                    else if (rssi > -101.25 && rssi <= -100.625) weight = 27.5;
                    else if (rssi > -100.625 && rssi <= -100.0) weight = 28.75;
                    else if (rssi > -100.0 && rssi <= -99.375) weight = 30.0;
                    else if (rssi > -99.375 && rssi <= -98.75) weight = 31.25;
                    else if (rssi > -98.75 && rssi <= -98.125) weight = 32.5;
                    else if (rssi > -98.125 && rssi <= -97.5) weight = 33.75;
                    else if (rssi > -97.5 && rssi <= -96.875) weight = 35.0;
                    else if (rssi > -96.875 && rssi <= -96.25) weight = 36.25;
                    else if (rssi > -96.25 && rssi <= -95.625) weight = 37.5;
                    else if (rssi > -95.625 && rssi <= -95.0) weight = 38.75;
                    else if (rssi > -95.0 && rssi <= -94.375) weight = 40.0;
                    else if (rssi > -94.375 && rssi <= -93.75) weight = 41.25;
                    else if (rssi > -93.75 && rssi <= -93.125) weight = 42.5;
                    else if (rssi > -93.125 && rssi <= -92.5) weight = 43.75;
                    else if (rssi > -92.5 && rssi <= -91.875) weight = 45.0;
                    else if (rssi > -91.875 && rssi <= -91.25) weight = 46.25;
                    else if (rssi > -91.25 && rssi <= -90.625) weight = 47.5;
                    else if (rssi > -90.625 && rssi <= -90.0) weight = 48.75;
                    else if (rssi > -90.0 && rssi <= -89.375) weight = 50.0;
                    else if (rssi > -89.375 && rssi <= -88.75) weight = 51.25;
                    else if (rssi > -88.75 && rssi <= -88.125) weight = 52.5;
                    else if (rssi > -88.125 && rssi <= -87.5) weight = 53.75;
                    else if (rssi > -87.5 && rssi <= -86.875) weight = 55.0;
                    else if (rssi > -86.875 && rssi <= -86.25) weight = 56.25;
                    else if (rssi > -86.25 && rssi <= -85.625) weight = 57.5;
                    else if (rssi > -85.625 && rssi <= -85.0) weight = 58.75;
                    else if (rssi > -85.0 && rssi <= -84.375) weight = 60.0;
                    else if (rssi > -84.375 && rssi <= -83.75) weight = 61.25;
                    else if (rssi > -83.75 && rssi <= -83.125) weight = 62.5;
                    else if (rssi > -83.125 && rssi <= -82.5) weight = 63.75;
                    else if (rssi > -82.5 && rssi <= -81.875) weight = 65.0;
                    else if (rssi > -81.875 && rssi <= -81.25) weight = 66.25;
                    else if (rssi > -81.25 && rssi <= -80.625) weight = 67.5;
                    else if (rssi > -80.625 && rssi <= -80.0) weight = 68.75;
                    else if (rssi > -80.0 && rssi <= -79.375) weight = 70.0;
                    else if (rssi > -79.375 && rssi <= -78.75) weight = 71.25;
                    else if (rssi > -78.75 && rssi <= -78.125) weight = 72.5;
                    else if (rssi > -78.125 && rssi <= -77.5) weight = 73.75;
                    else if (rssi > -77.5 && rssi <= -76.875) weight = 75.0;
                    else if (rssi > -76.875 && rssi <= -76.25) weight = 76.25;
                    else if (rssi > -76.25 && rssi <= -75.625) weight = 77.5;
                    else if (rssi > -75.625 && rssi <= -75.0) weight = 78.75;
                    else if (rssi > -75.0 && rssi <= -74.375) weight = 80.0;
                    else if (rssi > -74.375 && rssi <= -73.75) weight = 81.25;
                    else if (rssi > -73.75 && rssi <= -73.125) weight = 82.5;
                    else if (rssi > -73.125 && rssi <= -72.5) weight = 83.75;
                    else if (rssi > -72.5 && rssi <= -71.875) weight = 85.0;
                    else if (rssi > -71.875 && rssi <= -71.25) weight = 86.25;
                    else if (rssi > -71.25 && rssi <= -70.625) weight = 87.5;
                    else if (rssi > -70.625 && rssi <= -70.0) weight = 88.75;
                    else if (rssi > -70.0 && rssi <= -69.375) weight = 90.0;
                    else if (rssi > -69.375 && rssi <= -68.75) weight = 91.25;
                    else if (rssi > -68.75 && rssi <= -68.125) weight = 92.5;
                    else if (rssi > -68.125 && rssi <= -67.5) weight = 93.75;
                    else if (rssi > -67.5 && rssi <= -66.875) weight = 95.0;
                    else if (rssi > -66.875 && rssi <= -66.25) weight = 96.25;
                    else if (rssi > -66.25 && rssi <= -65.625) weight = 97.5;
                    else if (rssi > -65.625 && rssi <= -65.0) weight = 98.75;
                    else if (rssi > -65.0 && rssi <= -64.375) weight = 100.0;
                    else if (rssi > -64.375 && rssi <= -63.75) weight = 101.25;
                    else if (rssi > -63.75 && rssi <= -63.125) weight = 102.5;
                    else if (rssi > -63.125 && rssi <= -62.5) weight = 103.75;
                    else if (rssi > -62.5 && rssi <= -61.875) weight = 105.0;
                    else if (rssi > -61.875 && rssi <= -61.25) weight = 106.25;
                    else if (rssi > -61.25 && rssi <= -60.625) weight = 107.5;
                    else if (rssi > -60.625 && rssi <= -60.0) weight = 108.75;
                    else if (rssi > -60.0 && rssi <= -59.375) weight = 110.0;
                    else if (rssi > -59.375 && rssi <= -58.75) weight = 111.25;
                    else if (rssi > -58.75 && rssi <= -58.125) weight = 112.5;
                    else if (rssi > -58.125 && rssi <= -57.5) weight = 113.75;
                    else if (rssi > -57.5 && rssi <= -56.875) weight = 115.0;
                    else if (rssi > -56.875 && rssi <= -56.25) weight = 116.25;
                    else if (rssi > -56.25 && rssi <= -55.625) weight = 117.5;
                    else if (rssi > -55.625 && rssi <= -55.0) weight = 118.75;
                    else if (rssi > -55.0 && rssi <= -54.375) weight = 120.0;
                    else if (rssi > -54.375 && rssi <= -53.75) weight = 121.25;
                    else if (rssi > -53.75 && rssi <= -53.125) weight = 122.5;
                    else if (rssi > -53.125 && rssi <= -52.5) weight = 123.75;
                    else if (rssi > -52.5 && rssi <= -51.875) weight = 125.0;
                    else if (rssi > -51.875 && rssi <= -51.25) weight = 126.25;
                    else if (rssi > -51.25 && rssi <= -50.625) weight = 127.5;
                    else if (rssi > -50.625 && rssi <= -50.0) weight = 128.75;
                    else if (rssi > -50.0 && rssi <= -49.375) weight = 130.0;
                    else if (rssi > -49.375 && rssi <= -48.75) weight = 131.25;
                    else if (rssi > -48.75 && rssi <= -48.125) weight = 132.5;
                    else if (rssi > -48.125 && rssi <= -47.5) weight = 133.75;
                    else if (rssi > -47.5 && rssi <= -46.875) weight = 135.0;
                    else if (rssi > -46.875 && rssi <= -46.25) weight = 136.25;
                    else if (rssi > -46.25 && rssi <= -45.625) weight = 137.5;
                    else if (rssi > -45.625 && rssi <= -45.0) weight = 138.75;
                    else if (rssi > -45.0 && rssi <= -44.375) weight = 140.0;
                    else if (rssi > -44.375 && rssi <= -43.75) weight = 141.25;
                    else if (rssi > -43.75 && rssi <= -43.125) weight = 142.5;
                    else if (rssi > -43.125 && rssi <= -42.5) weight = 143.75;
                    else if (rssi > -42.5 && rssi <= -41.875) weight = 145.0;
                    else if (rssi > -41.875 && rssi <= -41.25) weight = 146.25;
                    else if (rssi > -41.25 && rssi <= -40.625) weight = 147.5;
                    else if (rssi > -40.625 && rssi <= -40.0) weight = 148.75;
                    else if (rssi > -40.0 && rssi <= -39.375) weight = 150.0;
                    else if (rssi > -39.375 && rssi <= -38.75) weight = 151.25;
                    else if (rssi > -38.75 && rssi <= -38.125) weight = 152.5;
                    else if (rssi > -38.125 && rssi <= -37.5) weight = 153.75;
                    else if (rssi > -37.5 && rssi <= -36.875) weight = 155.0;
                    else if (rssi > -36.875 && rssi <= -36.25) weight = 156.25;
                    else if (rssi > -36.25 && rssi <= -35.625) weight = 157.5;
                    else if (rssi > -35.625 && rssi <= -35.0) weight = 158.75;
                    else if (rssi > -35.0 && rssi <= -34.375) weight = 160.0;
                    else if (rssi > -34.375 && rssi <= -33.75) weight = 161.25;
                    else if (rssi > -33.75 && rssi <= -33.125) weight = 162.5;
                    else if (rssi > -33.125 && rssi <= -32.5) weight = 163.75;
                    else if (rssi > -32.5 && rssi <= -31.875) weight = 165.0;
                    else if (rssi > -31.875 && rssi <= -31.25) weight = 166.25;
                    else if (rssi > -31.25 && rssi <= -30.625) weight = 167.5;
                    else if (rssi > -30.625 && rssi <= -30.0) weight = 168.75;
                    else if (rssi > -30.0 && rssi <= -29.375) weight = 170.0;
                    else if (rssi > -29.375 && rssi <= -28.75) weight = 171.25;
                    else if (rssi > -28.75 && rssi <= -28.125) weight = 172.5;
                    else if (rssi > -28.125 && rssi <= -27.5) weight = 173.75;
                    else if (rssi > -27.5 && rssi <= -26.875) weight = 175.0;
                    else if (rssi > -26.875 && rssi <= -26.25) weight = 176.25;
                    else if (rssi > -26.25 && rssi <= -25.625) weight = 177.5;
                    else if (rssi > -25.625 && rssi <= -25.0) weight = 178.75;
                    else if (rssi > -25.0 && rssi <= -24.375) weight = 180.0;
                    else if (rssi > -24.375 && rssi <= -23.75) weight = 181.25;
                    else if (rssi > -23.75 && rssi <= -23.125) weight = 182.5;
                    else if (rssi > -23.125 && rssi <= -22.5) weight = 183.75;
                    else if (rssi > -22.5 && rssi <= -21.875) weight = 185.0;
                    else if (rssi > -21.875 && rssi <= -21.25) weight = 186.25;
                    else if (rssi > -21.25 && rssi <= -20.625) weight = 187.5;
                    else if (rssi > -20.625 && rssi <= -20.0) weight = 188.75;
                    else if (rssi > -20.0 && rssi <= -19.375) weight = 190.0;
                    else if (rssi > -19.375 && rssi <= -18.75) weight = 191.25;
                    else if (rssi > -18.75 && rssi <= -18.125) weight = 192.5;
                    else if (rssi > -18.125 && rssi <= -17.5) weight = 193.75;
                    else if (rssi > -17.5 && rssi <= -16.875) weight = 195.0;
                    else if (rssi > -16.875 && rssi <= -16.25) weight = 196.25;
                    else if (rssi > -16.25 && rssi <= -15.625) weight = 197.5;
                    else if (rssi > -15.625 && rssi <= -15.0) weight = 198.75;
                    else if (rssi > -15.0 && rssi <= -14.375) weight = 200.0;
                    else if (rssi > -14.375 && rssi <= -13.75) weight = 201.25;
                    else if (rssi > -13.75 && rssi <= -13.125) weight = 202.5;
                    else if (rssi > -13.125 && rssi <= -12.5) weight = 203.75;
                    else if (rssi > -12.5 && rssi <= -11.875) weight = 205.0;
                    else if (rssi > -11.875 && rssi <= -11.25) weight = 206.25;
                    else if (rssi > -11.25 && rssi <= -10.625) weight = 207.5;
                    else if (rssi > -10.625 && rssi <= -10.0) weight = 208.75;

                    // Using relative levels removes a common offset between live and stored
                    // readings. Example: the reference is sensed -60 and stored -65, and this
                    // entry is sensed -70 and stored -72. Then diffSensed is 10 and diffKnown is
                    // 7, and with weight 85.0 this adds 85 * 9 = 765 to result.
                    double diffSensed = firstSensed - ((Double) rssiValues.get(sIdx)).doubleValue();
                    double diffKnown = firstKnown - ((Double) this.beaconRssi.get(kIdx)).doubleValue();
                    result += weight * Math.pow(diffSensed - diffKnown, 2.0);
                    // The sum is cast back to int at every step, so fractional weights are
                    // truncated as they accumulate: adding 11.25 and then 12.5 to 0 gives 11 and
                    // then 23.
                    weightTotal = (int) (weightTotal + weight);
                    // A pair counts toward matchCount only when both levels are strictly above
                    // -110. A stored level of exactly -110 is still weighted and summed but not
                    // counted.
                    if (((Double) rssiValues.get(sIdx)).doubleValue() > -110.0 && ((Double) this.beaconRssi.get(kIdx)).doubleValue() > -110.0) {
                        matchCount++;
                    }
                    break;
                }
                kIdx++;
                // kIdx grows only on misses. Until a reference exists, at most 13 stored beacons
                // are searched for each scan entry; after that the whole list is searched.
                if (kIdx > maxBeaconScan && first) {
                    break;
                }
            }

            sIdx++;
            // The outer loop stops after any scan entry that leaves the reference unset, so only
            // the first scan entry can become the reference. If it has no stored match within the
            // window, the result carries weightTotal 0.
            if (firstSensed == -1.7976931348623157E308) {
                break;
            }
        }

        double rmse;
        // No weighted pairs, for example when only the reference matched, gives error
        // Double.MAX_VALUE.
        if (weightTotal == 0) {
            rmse = Double.MAX_VALUE;
        } else if ((rmse = Math.pow(result / weightTotal, 0.5)) == 0.0) {
            rmse = 0.0001;
        }
        // weightSum receives the truncated integer total, not the exact double sum of the weights.
        Estimate est = new Estimate(this.posX, this.posY, matchCount, rmse);
        est.weightSum = weightTotal;
        return est;
    }

    /**
     * Same scheme as locateByBeacons, applied to tags. Keys match only when both bssidValue and
     * bssid agree, and the pre-check allows 3 leading misses. Weights come from 10 dB bands of the
     * rounded stored level, and matchCount uses a -100 threshold.
     */
    public final Estimate locateByTags(List<BssidKey> scan, List<Double> rssiValues) {
        double result = 0.0;
        int weightTotal = 0;
        int matchCount = 0;
        // maxWeight starts at 1 and is reassigned only when the rounded stored level lies within
        // -90 to 0. A level outside that range reuses the weight of the previous weighted pair, or
        // 1 if there was none.
        int maxWeight = 1;
        boolean first = true;
        double firstSensed = -1.7976931348623157E308;
        double firstKnown = -1.7976931348623157E308;
        int idx = 0;
        if (tagList.size() == 0) {
            Estimate e = new Estimate(0.0, 0.0, 0, Double.MAX_VALUE);
            e.weightSum = 0;
            return e;
        }
        Iterator it = scan.iterator();

        // Look for the first stored tag among the leading scan entries
        BssidKey key;
        // A scan entry matches stored tag 0 only when bssidValue and bssid both agree. idx ends at
        // the match position, at the scan length, or at 3 after three leading misses.
        while (it.hasNext()
               && ((key = (BssidKey) it.next()).bssidValue != ((BssidKey) this.tagList.get(0)).bssidValue
                   || !key.bssid.equals(((BssidKey) this.tagList.get(0)).bssid))
               && ++idx != 3) {
        }

        // The scan is rejected only after three misses: stored tag 0 at scan position 2 passes,
        // while at position 3 it is rejected.
        if (idx == 3) {
            Estimate e = new Estimate(0.0, 0.0, 0, Double.MAX_VALUE);
            e.weightSum = 0;
            return e;
        }

        int sIdx = 0;
        Iterator sIter = scan.iterator();
        while (sIter.hasNext()) {
            BssidKey key2 = (BssidKey) sIter.next();
            int kIdx = 0;
            Iterator kIter = tagList.iterator();

            while (kIter.hasNext()) {
                BssidKey key3 = (BssidKey) kIter.next();
                // Same two-part key test as the pre-check; the first equal stored key wins and
                // later duplicates are ignored.
                if (key2.bssidValue == key3.bssidValue && key2.bssid.equals(key3.bssid)) {
                    // The first matched pair becomes the reference and contributes no term; later
                    // pairs are measured against its sensed and stored levels.
                    if (firstSensed == -1.7976931348623157E308) {
                        firstSensed = ((Double) rssiValues.get(sIdx)).doubleValue();
                        firstKnown = ((Double) this.tagRssi.get(kIdx)).doubleValue();
                        first = false;
                        break;
                    }

                    // Stronger stored signals get a higher weight; out of range keeps the previous one
                    int rssi = (int) Math.round(((Double) this.tagRssi.get(kIdx)).doubleValue());
                    // The stored level is rounded first, so -74.6 becomes -75, lands in (-80, -70]
                    // and gets weight 20. By the same rule, -80.4 rounds to -80 and gets 10, while
                    // -91 matches no band.
                    if (rssi >= -90 && rssi <= -80) {
                        maxWeight = 10;
                    } else if (rssi > -80 && rssi <= -70) {
                        maxWeight = 20;
                    } else if (rssi > -70 && rssi <= -60) {
                        maxWeight = 30;
                    } else if (rssi > -60 && rssi <= -50) {
                        maxWeight = 40;
                    } else if (rssi > -50 && rssi <= -40) {
                        maxWeight = 50;
                    } else if (rssi > -40 && rssi <= -30) {
                        maxWeight = 60;
                    } else if (rssi > -30 && rssi <= -20) {
                        maxWeight = 70;
                    } else if (rssi > -20 && rssi <= -10) {
                        maxWeight = 80;
                    } else if (rssi > -10 && rssi <= 0) {
                        maxWeight = 90;
                    }

                    // The differences use the unrounded stored value. Example: the reference is
                    // sensed -50 and stored -55, and this pair is sensed -62 and stored -64.6 with
                    // weight 20. That gives diffSensed 12 and diffKnown 9.6, so result grows by 20
                    // * 2.4^2 = 115.2.
                    double diffSensed = firstSensed - ((Double) rssiValues.get(sIdx)).doubleValue();
                    double diffKnown = firstKnown - ((Double) this.tagRssi.get(kIdx)).doubleValue();
                    result += maxWeight * Math.pow(diffSensed - diffKnown, 2.0);
                    // Every tag weight is a whole number, so this integer sum loses nothing.
                    weightTotal += maxWeight;
                    // A pair counts toward matchCount only when both levels are strictly above
                    // -100.
                    if (((Double) rssiValues.get(sIdx)).doubleValue() > -100.0 && ((Double) this.tagRssi.get(kIdx)).doubleValue() > -100.0) {
                        matchCount++;
                    }
                    break;
                }
                kIdx++;
                // Until a reference exists, each scan entry is compared with at most 6 stored
                // tags; afterwards the whole list is searched.
                if (kIdx > maxTagScan && first) {
                    break;
                }
            }

            sIdx++;
            // As with beacons, only the first scan entry can become the reference; without it the
            // loop ends and weightTotal stays 0.
            if (firstSensed == -1.7976931348623157E308) {
                break;
            }
        }

        double rms;
        // No weighted pairs gives Double.MAX_VALUE, and an exact zero below becomes 0.0001 to keep
        // the compareTo score finite.
        if (weightTotal == 0) {
            rms = Double.MAX_VALUE;
        } else if ((rms = Math.pow(result / weightTotal, 0.5)) == 0.0) {
            rms = 0.0001;
        }
        // A compared result carries this point's coordinates, while the early returns above report
        // (0, 0).
        Estimate est = new Estimate(this.posX, this.posY, matchCount, rms);
        est.weightSum = weightTotal;
        return est;
    }
}
