/*
 * Stores a radio fingerprint for one geographic point and scores how well a live scan matches it.
 * The fingerprint holds network identifiers (BSSID and SSID), BLE beacons and their signal
 * strengths. initFromScans fills the beacon lists. mergeFrom fills a target fingerprint with
 * averaged APs from several reference fingerprints, then uses deriveVirtualAps to add per-element
 * entries and build a merged list. Each estimate method picks a reference among the matched
 * entries, compares signal drops relative to that reference, and returns an Estimate with this
 * point's coordinates, a strong-match count and an RMS error; the error is Double.MAX_VALUE when
 * there is no usable match. The static locationManager is shared by all instances and must be set
 * before merging, deriving or measuring candidate distances.
 */
package com.fenrovia.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GeoFingerprint {
    /**
     * Shared by every instance. mergeFrom, deriveVirtualAps and Candidate's distance methods read
     * it, so it must be assigned before those calls or they throw NullPointerException.
     */
    static SAILSLocationManager locationManager;
    /**
     * How many stored APs estimateByAp and estimateWeighted may pass over while looking for the
     * first scanned AP. The search gives up once the miss count exceeds this value, so after six
     * misses, and the limit applies only until a reference is found.
     */
    private static int maxMisses = 5;
    /**
     * Beacon counterpart of maxMisses, used by estimateByBeacon: the search gives up after
     * thirteen misses while no reference beacon has been found.
     */
    private static int maxBeaconMisses = 12;
    final static int STATE_IDLE = 0;
    final static int STATE_ACTIVE = 1;

    /**
     * Copied into every Estimate that passes the gating checks; rejected scans get 0, 0 instead.
     */
    double latitude;
    double longitude;
    /**
     * Parallel with apRssis: entry i of one belongs to entry i of the other. Position 0 is what
     * the gate in estimateByAp and estimateWeighted looks for in the scan, and mergeFrom appends
     * entries in descending mean RSSI so that position 0 is the strongest.
     */
    List<NetworkId> aps = new ArrayList<>();
    List<Double> apRssis = new ArrayList<>();
    /**
     * Parallel with beaconRssis and filled strongest first by initFromScans. estimateByBeacon
     * requires beacons.get(0) among the first twelve scanned beacons.
     */
    List<Beacon> beacons = new ArrayList<>();
    List<Double> beaconRssis = new ArrayList<>();
    /**
     * Filled by deriveVirtualAps. Each entry carries an estimator's BSSID and, as its SSID, a
     * one-based element number; derivedRssis holds that element's power at the same index. Entries
     * are only ever appended, so repeated calls accumulate.
     */
    List<NetworkId> derivedAps = new ArrayList<>();
    List<Double> derivedRssis = new ArrayList<>();
    /**
     * This fingerprint's APs minus those whose BSSID belongs to a known node, followed by the
     * derived entries. mergeFrom builds it and estimateFromMerged reads it.
     */
    List<NetworkId> mergedAps = new ArrayList<>();
    List<Double> mergedRssis = new ArrayList<>();
    int scanCount;
    int sampleCount;
    /**
     * initFromScans and mergeFrom store the given offset minus the scale here; for example, offset
     * 40 and scale 5 give 35.
     */
    double magneticOffset;
    double magneticScale;
    boolean magneticEnabled;

    /**
     * All lists start empty. The gated estimators therefore return the 0, 0 sentinel, and the
     * other two return Double.MAX_VALUE error, until initFromScans or mergeFrom fills the lists
     * they read.
     */
    public GeoFingerprint(double lat, double lng) {
        latitude = lat;
        longitude = lng;
    }

    /**
     * Scores a scan against aps by relative drops. The first scanned AP becomes the reference. For
     * every later scanned AP found in aps, the squared difference between its drop from the
     * reference in the scan and its drop in the stored fingerprint is summed, and the error is the
     * root mean of those squares. scanAps and rssis must be index-aligned.
     */
    Estimate estimateByAp(List<NetworkId> scanAps, List<Double> rssis) {
        int index = 0;
        double topApPower = -Double.MAX_VALUE;
        // -Double.MAX_VALUE marks that no reference has been fixed yet; the checks below compare
        // against it exactly.
        double topAgentPower = -Double.MAX_VALUE;
        double errorSum = 0.0D;
        int matchCount = 0;
        int strongMatchCount = 0;
        // Stays true until the reference pair is fixed; while true, the inner search is cut off by
        // maxMisses.
        boolean lostStrongest = true;
        // Exponent for the squares and, inverted, for the final root.
        int maxVal = 2;
        int matchNumber = 0;
        // With no stored APs, returns a sentinel at 0, 0 with maximal error and zero matches.
        if (this.aps.size() == 0) {
            Estimate estimate = new GeoFingerprint.Estimate(0.0D, 0.0D, 0, Double.MAX_VALUE);
            estimate.matchCount = matchCount;
            return estimate;
        }

        // the strongest stored AP has to be among the first three scanned APs
        for (NetworkId agent : scanAps) {
            // The count stops at three, so a scan with fewer than three APs that lacks the stored
            // top AP is not rejected. For example, two scanned APs, neither matching, leave
            // matchNumber at 2.
            if (agent.bssid == this.aps.get(0).bssid && agent.ssid.equals(this.aps.get(0).ssid)) {
                break;
            }

            ++matchNumber;
            if (matchNumber == 3) {
                break;
            }
        }

        // Rejected by the gate: same sentinel as for empty aps.
        if (matchNumber == 3) {
            Estimate estimate = new GeoFingerprint.Estimate(0.0D, 0.0D, 0, Double.MAX_VALUE);
            estimate.matchCount = matchCount;
            return estimate;
        }

        // matchNumber is reused as the position in aps, so it indexes apRssis in step with the
        // inner loop.
        for (NetworkId agent : scanAps) {
            matchNumber = 0;
            for (NetworkId ap : this.aps) {
                if (agent.bssid == ap.bssid && agent.ssid.equals(ap.ssid)) {
                    // The first match only fixes the reference pair and adds nothing to errorSum
                    // or matchCount. At least two matched APs are therefore needed for a finite
                    // error.
                    if (topAgentPower == -Double.MAX_VALUE) {
                        topAgentPower = rssis.get(index);
                        topApPower = this.apRssis.get(matchNumber);
                        lostStrongest = false;
                    } else {
                        // Example: reference scanned -50 and stored -55, and this AP scanned -60
                        // and stored -62. The drops are 10 and 7, so 3 squared, 9, is added.
                        errorSum += Math.pow(topAgentPower - rssis.get(index) - (topApPower - this.apRssis.get(matchNumber)), (double) maxVal);
                        ++matchCount;
                        // Only non-reference matches where both values exceed -100 count here; the
                        // total becomes the Estimate's apCount.
                        if (rssis.get(index) > -100.0D && this.apRssis.get(matchNumber) > -100.0D) {
                            ++strongMatchCount;
                        }
                    }
                    break;
                }

                ++matchNumber;
                // The cut-off applies only before the reference exists. After that, every stored
                // AP is searched for each later scanned AP.
                if (matchNumber > maxMisses && lostStrongest) {
                    break;
                }
            }

            // The outer loop stops after its first pass when no reference was set, so the
            // reference is always the first scanned AP. If that AP is not within the first six
            // stored APs, the result keeps this point's coordinates but has error
            // Double.MAX_VALUE.
            ++index;
            // no reference AP found for the first scanned AP
            if (topAgentPower == -Double.MAX_VALUE) {
                break;
            }
        }

        double error;
        // With no non-reference matches, the error is the same maximal literal the sentinels use.
        if (matchCount == 0) {
            error = 1.7976931348623157E308D;
        } else {
            // Root mean square, since maxVal is 2: two matches with differences 3 and 5 give
            // sqrt((9 + 25) / 2), about 4.12.
            error = Math.pow(errorSum / (double) matchCount, 1.0D / (double) maxVal);
        }

        Estimate estimate = new GeoFingerprint.Estimate(this.latitude, this.longitude, strongMatchCount, error);
        estimate.matchCount = matchCount;
        return estimate;
    }

    /**
     * Beacon counterpart of estimateByAp. Beacons are matched by btleId alone, the gate covers
     * twelve scanned beacons, the search limit is thirteen misses, and each squared difference is
     * weighted by rssiToWeight of the stored value plus 15. The error is the weighted root mean
     * square.
     */
    public Estimate estimateByBeacon(List<Beacon> scanBeacons, List<Double> rssis) {
        double errorSum = 0.0D;
        int whySum = 0;
        int strongMatchCount = 0;
        boolean lostStrongest = true;
        int maxVal = 2;
        int index = 0;
        double topBeaconPower = -Double.MAX_VALUE;
        double topAgentPower = -Double.MAX_VALUE;
        int matchCount = 0;
        // With no stored beacons, returns the 0, 0 sentinel with maximal error; its matchCount is
        // 0.
        if (this.beacons.size() == 0) {
            Estimate estimate = new GeoFingerprint.Estimate(0.0D, 0.0D, 0, Double.MAX_VALUE);
            estimate.matchCount = whySum;
            return estimate;
        }

        // Same gate as estimateByAp, widened to twelve scanned beacons. Here matchCount is first
        // the gate counter, then is reset per scanned beacon to index beaconRssis.
        for (Beacon agent : scanBeacons) {
            if (agent.btleId == this.beacons.get(0).btleId) {
                break;
            }

            ++matchCount;
            if (matchCount == 12) {
                break;
            }
        }

        if (matchCount == 12) {
            Estimate estimate = new GeoFingerprint.Estimate(0.0D, 0.0D, 0, Double.MAX_VALUE);
            estimate.matchCount = whySum;
            return estimate;
        }

        for (Beacon agent : scanBeacons) {
            matchCount = 0;
            for (Beacon beacon : this.beacons) {
                if (agent.btleId == beacon.btleId) {
                    // As with APs, the first matched beacon only fixes the reference and adds no
                    // weight.
                    if (topAgentPower == -Double.MAX_VALUE) {
                        topAgentPower = rssis.get(index);
                        topBeaconPower = this.beaconRssis.get(matchCount);
                        lostStrongest = false;
                    } else {
                        // Example: a stored -80 gives rssiToWeight(-65), which lies in (-65.625,
                        // -65] and yields 98.75. Stronger stored beacons therefore weigh more.
                        double weight = this.rssiToWeight(this.beaconRssis.get(matchCount) + 15.0D);
                        errorSum += weight * Math.pow(topAgentPower - rssis.get(index) - (topBeaconPower - this.beaconRssis.get(matchCount)), (double) maxVal);
                        // the weight sum is kept as an integer
                        whySum = (int) (whySum + weight);
                        // The strong threshold for beacons is -110, not the -100 used for APs.
                        if (rssis.get(index) > -110.0D && this.beaconRssis.get(matchCount) > -110.0D) {
                            ++strongMatchCount;
                        }
                    }
                    break;
                }

                ++matchCount;
                if (matchCount > maxBeaconMisses && lostStrongest) {
                    break;
                }
            }

            ++index;
            if (topAgentPower == -Double.MAX_VALUE) {
                break;
            }
        }

        double error;
        // whySum is also what the Estimate reports as matchCount, so callers see a weight total
        // rather than a match count.
        if (whySum == 0) {
            error = 1.7976931348623157E308D;
        } else {
            error = Math.pow(errorSum / whySum, 1.0D / (double) maxVal);
            // A perfect match is floored to 1e-4, which keeps 1 / error finite in
            // compareByQuality.
            if (error == 0.0D) {
                error = 1.0E-4D;
            }
        }

        Estimate estimate = new GeoFingerprint.Estimate(this.latitude, this.longitude, strongMatchCount, error);
        estimate.matchCount = whySum;
        return estimate;
    }

    /**
     * Maps a value to a weight in 0.625-wide bands, each 1.25 higher than the one below. The band
     * from -110 through -109.375 gives 10, (-109.375, -108.75] gives 11.25, and so on up to 208.75
     * for (-10.625, -10]. Each band includes its upper edge, so -65 gives 98.75 and -64.9 gives
     * 100.
     */
    double rssiToWeight(double val) {
        double weight;
        if (val >= -110.0D && val <= -109.375D) {
            weight = 10.0D;
        } else if (val > -109.375D && val <= -108.75D) {
            weight = 11.25D;
        } else if (val > -108.75D && val <= -108.125D) {
            weight = 12.5D;
        } else if (val > -108.125D && val <= -107.5D) {
            weight = 13.75D;
        } else if (val > -107.5D && val <= -106.875D) {
            weight = 15.0D;
        } else if (val > -106.875D && val <= -106.25D) {
            weight = 16.25D;
        } else if (val > -106.25D && val <= -105.625D) {
            weight = 17.5D;
        } else if (val > -105.625D && val <= -105.0D) {
            weight = 18.75D;
        } else if (val > -105.0D && val <= -104.375D) {
            weight = 20.0D;
        } else if (val > -104.375D && val <= -103.75D) {
            weight = 21.25D;
        } else if (val > -103.75D && val <= -103.125D) {
            weight = 22.5D;
        } else if (val > -103.125D && val <= -102.5D) {
            weight = 23.75D;
        } else if (val > -102.5D && val <= -101.875D) {
            weight = 25.0D;
        } else if (val > -101.875D && val <= -101.25D) {
            weight = 26.25D;
        } else if (val > -101.25D && val <= -100.625D) {
            weight = 27.5D;
        } else if (val > -100.625D && val <= -100.0D) {
            weight = 28.75D;
        } else if (val > -100.0D && val <= -99.375D) {
            weight = 30.0D;
        } else if (val > -99.375D && val <= -98.75D) {
            weight = 31.25D;
        } else if (val > -98.75D && val <= -98.125D) {
            weight = 32.5D;
        } else if (val > -98.125D && val <= -97.5D) {
            weight = 33.75D;
        } else if (val > -97.5D && val <= -96.875D) {
            weight = 35.0D;
        } else if (val > -96.875D && val <= -96.25D) {
            weight = 36.25D;
        } else if (val > -96.25D && val <= -95.625D) {
            weight = 37.5D;
        } else if (val > -95.625D && val <= -95.0D) {
            weight = 38.75D;
        } else if (val > -95.0D && val <= -94.375D) {
            weight = 40.0D;
        } else if (val > -94.375D && val <= -93.75D) {
            weight = 41.25D;
        } else if (val > -93.75D && val <= -93.125D) {
            weight = 42.5D;
        } else if (val > -93.125D && val <= -92.5D) {
            weight = 43.75D;
        } else if (val > -92.5D && val <= -91.875D) {
            weight = 45.0D;
        } else if (val > -91.875D && val <= -91.25D) {
            weight = 46.25D;
        } else if (val > -91.25D && val <= -90.625D) {
            weight = 47.5D;
        } else if (val > -90.625D && val <= -90.0D) {
            weight = 48.75D;
        } else if (val > -90.0D && val <= -89.375D) {
            weight = 50.0D;
        } else if (val > -89.375D && val <= -88.75D) {
            weight = 51.25D;
        } else if (val > -88.75D && val <= -88.125D) {
            weight = 52.5D;
        } else if (val > -88.125D && val <= -87.5D) {
            weight = 53.75D;
        } else if (val > -87.5D && val <= -86.875D) {
            weight = 55.0D;
        } else if (val > -86.875D && val <= -86.25D) {
            weight = 56.25D;
        } else if (val > -86.25D && val <= -85.625D) {
            weight = 57.5D;
        } else if (val > -85.625D && val <= -85.0D) {
            weight = 58.75D;
        } else if (val > -85.0D && val <= -84.375D) {
            weight = 60.0D;
        } else if (val > -84.375D && val <= -83.75D) {
            weight = 61.25D;
        } else if (val > -83.75D && val <= -83.125D) {
            weight = 62.5D;
        } else if (val > -83.125D && val <= -82.5D) {
            weight = 63.75D;
        } else if (val > -82.5D && val <= -81.875D) {
            weight = 65.0D;
        } else if (val > -81.875D && val <= -81.25D) {
            weight = 66.25D;
        } else if (val > -81.25D && val <= -80.625D) {
            weight = 67.5D;
        } else if (val > -80.625D && val <= -80.0D) {
            weight = 68.75D;
        } else if (val > -80.0D && val <= -79.375D) {
            weight = 70.0D;
        } else if (val > -79.375D && val <= -78.75D) {
            weight = 71.25D;
        } else if (val > -78.75D && val <= -78.125D) {
            weight = 72.5D;
        } else if (val > -78.125D && val <= -77.5D) {
            weight = 73.75D;
        } else if (val > -77.5D && val <= -76.875D) {
            weight = 75.0D;
        } else if (val > -76.875D && val <= -76.25D) {
            weight = 76.25D;
        } else if (val > -76.25D && val <= -75.625D) {
            weight = 77.5D;
        } else if (val > -75.625D && val <= -75.0D) {
            weight = 78.75D;
        } else if (val > -75.0D && val <= -74.375D) {
            weight = 80.0D;
        } else if (val > -74.375D && val <= -73.75D) {
            weight = 81.25D;
        } else if (val > -73.75D && val <= -73.125D) {
            weight = 82.5D;
        } else if (val > -73.125D && val <= -72.5D) {
            weight = 83.75D;
        } else if (val > -72.5D && val <= -71.875D) {
            weight = 85.0D;
        } else if (val > -71.875D && val <= -71.25D) {
            weight = 86.25D;
        } else if (val > -71.25D && val <= -70.625D) {
            weight = 87.5D;
        } else if (val > -70.625D && val <= -70.0D) {
            weight = 88.75D;
        } else if (val > -70.0D && val <= -69.375D) {
            weight = 90.0D;
        } else if (val > -69.375D && val <= -68.75D) {
            weight = 91.25D;
        } else if (val > -68.75D && val <= -68.125D) {
            weight = 92.5D;
        } else if (val > -68.125D && val <= -67.5D) {
            weight = 93.75D;
        } else if (val > -67.5D && val <= -66.875D) {
            weight = 95.0D;
        } else if (val > -66.875D && val <= -66.25D) {
            weight = 96.25D;
        } else if (val > -66.25D && val <= -65.625D) {
            weight = 97.5D;
        } else if (val > -65.625D && val <= -65.0D) {
            weight = 98.75D;
        } else if (val > -65.0D && val <= -64.375D) {
            weight = 100.0D;
        } else if (val > -64.375D && val <= -63.75D) {
            weight = 101.25D;
        } else if (val > -63.75D && val <= -63.125D) {
            weight = 102.5D;
        } else if (val > -63.125D && val <= -62.5D) {
            weight = 103.75D;
        } else if (val > -62.5D && val <= -61.875D) {
            weight = 105.0D;
        } else if (val > -61.875D && val <= -61.25D) {
            weight = 106.25D;
        } else if (val > -61.25D && val <= -60.625D) {
            weight = 107.5D;
        } else if (val > -60.625D && val <= -60.0D) {
            weight = 108.75D;
        } else if (val > -60.0D && val <= -59.375D) {
            weight = 110.0D;
        } else if (val > -59.375D && val <= -58.75D) {
            weight = 111.25D;
        } else if (val > -58.75D && val <= -58.125D) {
            weight = 112.5D;
        } else if (val > -58.125D && val <= -57.5D) {
            weight = 113.75D;
        } else if (val > -57.5D && val <= -56.875D) {
            weight = 115.0D;
        } else if (val > -56.875D && val <= -56.25D) {
            weight = 116.25D;
        } else if (val > -56.25D && val <= -55.625D) {
            weight = 117.5D;
        } else if (val > -55.625D && val <= -55.0D) {
            weight = 118.75D;
        } else if (val > -55.0D && val <= -54.375D) {
            weight = 120.0D;
        } else if (val > -54.375D && val <= -53.75D) {
            weight = 121.25D;
        } else if (val > -53.75D && val <= -53.125D) {
            weight = 122.5D;
        } else if (val > -53.125D && val <= -52.5D) {
            weight = 123.75D;
        } else if (val > -52.5D && val <= -51.875D) {
            weight = 125.0D;
        } else if (val > -51.875D && val <= -51.25D) {
            weight = 126.25D;
        } else if (val > -51.25D && val <= -50.625D) {
            weight = 127.5D;
        } else if (val > -50.625D && val <= -50.0D) {
            weight = 128.75D;
        } else if (val > -50.0D && val <= -49.375D) {
            weight = 130.0D;
        } else if (val > -49.375D && val <= -48.75D) {
            weight = 131.25D;
        } else if (val > -48.75D && val <= -48.125D) {
            weight = 132.5D;
        } else if (val > -48.125D && val <= -47.5D) {
            weight = 133.75D;
        } else if (val > -47.5D && val <= -46.875D) {
            weight = 135.0D;
        } else if (val > -46.875D && val <= -46.25D) {
            weight = 136.25D;
        } else if (val > -46.25D && val <= -45.625D) {
            weight = 137.5D;
        } else if (val > -45.625D && val <= -45.0D) {
            weight = 138.75D;
        } else if (val > -45.0D && val <= -44.375D) {
            weight = 140.0D;
        } else if (val > -44.375D && val <= -43.75D) {
            weight = 141.25D;
        } else if (val > -43.75D && val <= -43.125D) {
            weight = 142.5D;
        } else if (val > -43.125D && val <= -42.5D) {
            weight = 143.75D;
        } else if (val > -42.5D && val <= -41.875D) {
            weight = 145.0D;
        } else if (val > -41.875D && val <= -41.25D) {
            weight = 146.25D;
        } else if (val > -41.25D && val <= -40.625D) {
            weight = 147.5D;
        } else if (val > -40.625D && val <= -40.0D) {
            weight = 148.75D;
        } else if (val > -40.0D && val <= -39.375D) {
            weight = 150.0D;
        } else if (val > -39.375D && val <= -38.75D) {
            weight = 151.25D;
        } else if (val > -38.75D && val <= -38.125D) {
            weight = 152.5D;
        } else if (val > -38.125D && val <= -37.5D) {
            weight = 153.75D;
        } else if (val > -37.5D && val <= -36.875D) {
            weight = 155.0D;
        } else if (val > -36.875D && val <= -36.25D) {
            weight = 156.25D;
        } else if (val > -36.25D && val <= -35.625D) {
            weight = 157.5D;
        } else if (val > -35.625D && val <= -35.0D) {
            weight = 158.75D;
        } else if (val > -35.0D && val <= -34.375D) {
            weight = 160.0D;
        } else if (val > -34.375D && val <= -33.75D) {
            weight = 161.25D;
        } else if (val > -33.75D && val <= -33.125D) {
            weight = 162.5D;
        } else if (val > -33.125D && val <= -32.5D) {
            weight = 163.75D;
        } else if (val > -32.5D && val <= -31.875D) {
            weight = 165.0D;
        } else if (val > -31.875D && val <= -31.25D) {
            weight = 166.25D;
        } else if (val > -31.25D && val <= -30.625D) {
            weight = 167.5D;
        } else if (val > -30.625D && val <= -30.0D) {
            weight = 168.75D;
        } else if (val > -30.0D && val <= -29.375D) {
            weight = 170.0D;
        } else if (val > -29.375D && val <= -28.75D) {
            weight = 171.25D;
        } else if (val > -28.75D && val <= -28.125D) {
            weight = 172.5D;
        } else if (val > -28.125D && val <= -27.5D) {
            weight = 173.75D;
        } else if (val > -27.5D && val <= -26.875D) {
            weight = 175.0D;
        } else if (val > -26.875D && val <= -26.25D) {
            weight = 176.25D;
        } else if (val > -26.25D && val <= -25.625D) {
            weight = 177.5D;
        } else if (val > -25.625D && val <= -25.0D) {
            weight = 178.75D;
        } else if (val > -25.0D && val <= -24.375D) {
            weight = 180.0D;
        } else if (val > -24.375D && val <= -23.75D) {
            weight = 181.25D;
        } else if (val > -23.75D && val <= -23.125D) {
            weight = 182.5D;
        } else if (val > -23.125D && val <= -22.5D) {
            weight = 183.75D;
        } else if (val > -22.5D && val <= -21.875D) {
            weight = 185.0D;
        } else if (val > -21.875D && val <= -21.25D) {
            weight = 186.25D;
        } else if (val > -21.25D && val <= -20.625D) {
            weight = 187.5D;
        } else if (val > -20.625D && val <= -20.0D) {
            weight = 188.75D;
        } else if (val > -20.0D && val <= -19.375D) {
            weight = 190.0D;
        } else if (val > -19.375D && val <= -18.75D) {
            weight = 191.25D;
        } else if (val > -18.75D && val <= -18.125D) {
            weight = 192.5D;
        } else if (val > -18.125D && val <= -17.5D) {
            weight = 193.75D;
        } else if (val > -17.5D && val <= -16.875D) {
            weight = 195.0D;
        } else if (val > -16.875D && val <= -16.25D) {
            weight = 196.25D;
        } else if (val > -16.25D && val <= -15.625D) {
            weight = 197.5D;
        } else if (val > -15.625D && val <= -15.0D) {
            weight = 198.75D;
        } else if (val > -15.0D && val <= -14.375D) {
            weight = 200.0D;
        } else if (val > -14.375D && val <= -13.75D) {
            weight = 201.25D;
        } else if (val > -13.75D && val <= -13.125D) {
            weight = 202.5D;
        } else if (val > -13.125D && val <= -12.5D) {
            weight = 203.75D;
        } else if (val > -12.5D && val <= -11.875D) {
            weight = 205.0D;
        } else if (val > -11.875D && val <= -11.25D) {
            weight = 206.25D;
        } else if (val > -11.25D && val <= -10.625D) {
            weight = 207.5D;
        } else if (val > -10.625D && val <= -10.0D) {
            weight = 208.75D;
        } else {
            // Reached only outside the banded range. Values above -10 get 210; values below -110,
            // and NaN, keep Double.MAX_VALUE.
            weight = 1.7976931348623157E308D;
            if (val > -10.0D) {
                weight = 210.0D;
            }
        }

        return weight;
    }

    /**
     * Same gate, reference rule and search limits as estimateByAp, but each squared difference is
     * multiplied by a weight chosen from the stored RSSI rounded to an integer. The sum of weights
     * replaces the match count, both as the divisor and as the reported matchCount.
     */
    public Estimate estimateWeighted(List<NetworkId> scanAps, List<Double> rssis) {
        double errSum = 0.0D;
        int matchCount = 0;
        int strongMatchCount = 0;
        int maxVal = 2;
        // keeps its last value when the stored signal is outside all ranges
        int mod = 1;
        boolean lostStrongest = true;
        double topAgentPower = -Double.MAX_VALUE;
        double topApPower = -Double.MAX_VALUE;
        int matchNumber = 0;
        if (this.aps.size() == 0) {
            Estimate estimate = new GeoFingerprint.Estimate(0.0D, 0.0D, 0, Double.MAX_VALUE);
            estimate.matchCount = matchCount;
            return estimate;
        }

        for (NetworkId agent : scanAps) {
            if (agent.bssid == this.aps.get(0).bssid && agent.ssid.equals(this.aps.get(0).ssid)) {
                break;
            }
            ++matchNumber;
            if (matchNumber == 3) {
                break;
            }
        }

        if (matchNumber == 3) {
            Estimate estimate = new GeoFingerprint.Estimate(0.0D, 0.0D, 0, Double.MAX_VALUE);
            estimate.matchCount = matchCount;
            return estimate;
        }

        int index = 0;
        for (NetworkId agent : scanAps) {
            // matchNumber is again the position in aps and indexes apRssis.
            matchNumber = 0;
            for (NetworkId ap : this.aps) {
                if (agent.bssid == ap.bssid && agent.ssid.equals(ap.ssid)) {
                    // The reference match contributes no weight, so a scan with one matched AP
                    // ends with matchCount 0.
                    if (topAgentPower == -Double.MAX_VALUE) {
                        topAgentPower = rssis.get(index);
                        topApPower = this.apRssis.get(matchNumber);
                        lostStrongest = false;
                    } else {
                        // Rounding picks the band: a stored -72.4 rounds to -72 and gets 20, and
                        // -80.6 rounds to -81 and gets 10. A stored -95 as the first non-reference
                        // match gets 1.
                        int filterval = (int) Math.round(this.apRssis.get(matchNumber));
                        if (filterval >= -90 && filterval <= -80) {
                            mod = 10;
                        } else if (filterval > -80 && filterval <= -70) {
                            mod = 20;
                        } else if (filterval > -70 && filterval <= -60) {
                            mod = 30;
                        } else if (filterval > -60 && filterval <= -50) {
                            mod = 40;
                        } else if (filterval > -50 && filterval <= -40) {
                            mod = 50;
                        } else if (filterval > -40 && filterval <= -30) {
                            mod = 60;
                        } else if (filterval > -30 && filterval <= -20) {
                            mod = 70;
                        } else if (filterval > -20 && filterval <= -10) {
                            mod = 80;
                        } else if (filterval > -10 && filterval <= 0) {
                            mod = 90;
                        }

                        // Example: a difference of 4 with weight 20 adds 320 to errSum and 20 to
                        // matchCount.
                        errSum += (double) mod * Math.pow(topAgentPower - rssis.get(index) - (topApPower - this.apRssis.get(matchNumber)), (double) maxVal);
                        matchCount += mod;
                        // apCount still counts matches, one per AP, whatever their weight.
                        if (rssis.get(index) > -100.0D && this.apRssis.get(matchNumber) > -100.0D) {
                            ++strongMatchCount;
                        }
                    }
                    break;
                }

                ++matchNumber;
                // As in estimateByAp, the cut-off only limits the search before the reference is
                // found.
                if (matchNumber > maxMisses && lostStrongest) {
                    break;
                }
            }

            ++index;
            if (topAgentPower == -Double.MAX_VALUE) {
                break;
            }
        }

        double error2;
        if (matchCount == 0) {
            error2 = 1.7976931348623157E308D;
        } else {
            // Weighted root mean square: differences 4 at weight 20 and 2 at weight 10 give
            // sqrt((320 + 40) / 30), about 3.46.
            error2 = Math.pow(errSum / (double) matchCount, 1.0D / (double) maxVal);
            // As in estimateByBeacon, a zero error becomes 1e-4 so 1 / error stays finite when
            // estimates are sorted.
            if (error2 == 0.0D) {
                error2 = 1.0E-4D;
            }
        }

        Estimate estimate = new GeoFingerprint.Estimate(this.latitude, this.longitude, strongMatchCount, error2);
        estimate.matchCount = matchCount;
        return estimate;
    }

    /**
     * Unweighted RMS of relative drops against derivedAps, with no gate and no miss limit: every
     * stored entry is searched for every scanned AP. The reference is the first scanned AP found
     * anywhere in the list, not necessarily the first scanned one. Strong matches use a -90
     * threshold.
     */
    Estimate estimateFromDerived(List<NetworkId> scanAps, List<Double> rssis) {
        int index = 0;
        double topApPower = -Double.MAX_VALUE;
        double topAgentPower = -Double.MAX_VALUE;
        double errorSum = 0.0D;
        int matchCount = 0;
        int strongMatchCount = 0;
        int maxVal = 2;

        for (NetworkId agent : scanAps) {
            int matchNumber = 0;
            for (NetworkId ap : this.derivedAps) {
                // The SSID must match too. Derived entries carry a one-based element number as
                // SSID, so a scanned AP matches one only when its BSSID is the estimator's and its
                // ssid equals that number string.
                if (agent.bssid != ap.bssid || !agent.ssid.equals(ap.ssid)) {
                    ++matchNumber;
                    continue;
                }

                // Scanned APs before the first match contribute nothing; the first one found
                // becomes the reference and adds no error.
                if (topAgentPower == -Double.MAX_VALUE) {
                    topAgentPower = rssis.get(index);
                    topApPower = this.derivedRssis.get(matchNumber);
                } else {
                    errorSum += Math.pow(topAgentPower - rssis.get(index) - (topApPower - this.derivedRssis.get(matchNumber)), (double) maxVal);
                    ++matchCount;
                    if (rssis.get(index) > -90.0D && this.derivedRssis.get(matchNumber) > -90.0D) {
                        ++strongMatchCount;
                    }
                }
                break;
            }
            ++index;
        }

        double error;
        // An empty derivedAps ends here with error Double.MAX_VALUE but with this point's
        // coordinates. This happens, for example, when deriveVirtualAps has never added entries.
        if (matchCount == 0) {
            error = 1.7976931348623157E308D;
        } else {
            error = Math.pow(errorSum / (double) matchCount, 1.0D / (double) maxVal);
        }

        Estimate estimate = new GeoFingerprint.Estimate(this.latitude, this.longitude, strongMatchCount, error);
        estimate.matchCount = matchCount;
        return estimate;
    }

    /**
     * Same computation as estimateFromDerived, run against mergedAps and mergedRssis. Stored real
     * APs and derived element entries therefore share one reference and one error sum.
     */
    Estimate estimateFromMerged(List<NetworkId> scanAps, List<Double> rssis) {
        int index = 0;
        double topApPower = -Double.MAX_VALUE;
        double topAgentPower = -Double.MAX_VALUE;
        double errorSum = 0.0D;
        int matchCount = 0;
        int strongMatchCount = 0;
        int maxVal = 2;

        for (NetworkId agent : scanAps) {
            int matchNumber = 0;
            for (NetworkId ap : this.mergedAps) {
                if (agent.bssid != ap.bssid || !agent.ssid.equals(ap.ssid)) {
                    ++matchNumber;
                    continue;
                }

                if (topAgentPower == -Double.MAX_VALUE) {
                    topAgentPower = rssis.get(index);
                    topApPower = this.mergedRssis.get(matchNumber);
                } else {
                    errorSum += Math.pow(topAgentPower - rssis.get(index) - (topApPower - this.mergedRssis.get(matchNumber)), (double) maxVal);
                    ++matchCount;
                    if (rssis.get(index) > -90.0D && this.mergedRssis.get(matchNumber) > -90.0D) {
                        ++strongMatchCount;
                    }
                }
                break;
            }
            ++index;
        }

        double error;
        if (matchCount == 0) {
            error = 1.7976931348623157E308D;
        } else {
            error = Math.pow(errorSum / (double) matchCount, 1.0D / (double) maxVal);
        }

        Estimate estimate = new GeoFingerprint.Estimate(this.latitude, this.longitude, strongMatchCount, error);
        estimate.matchCount = matchCount;
        return estimate;
    }

    /**
     * Builds the beacon part of this fingerprint. Each sample's smoothed value becomes its RSSI,
     * the list is sorted strongest first through RankedBeacon, and the kept beacons are appended
     * without clearing what beacons and beaconRssis already hold. Returns this so calls can be
     * chained.
     */
    public GeoFingerprint initFromScans(List<BeaconSample> scans, double magneticOffset, float magneticScale, boolean magneticEnabled) {
        List<GeoFingerprint.RankedBeacon> ranks = new ArrayList<>();

        for (BeaconSample bs : scans) {
            ranks.add(new GeoFingerprint.RankedBeacon(bs.beacon, bs.getSmoothedValue()));
        }

        // Descending order puts the strongest beacon at index 0, which estimateByBeacon's gate
        // relies on.
        Collections.sort(ranks);
        int index = 0;
        double maxPower = -1023.0D;

        // keep beacons within 20 of the strongest one, and at least 50 beacons
        for (GeoFingerprint.RankedBeacon ranked : ranks) {
            if (index == 0) {
                this.beacons.add(ranked.beacon);
                this.beaconRssis.add(ranked.rssi);
                maxPower = ranked.rssi;
            } else if (maxPower - ranked.rssi < 20.0D || this.beaconRssis.size() < 50) {
                this.beacons.add(ranked.beacon);
                this.beaconRssis.add(ranked.rssi);
            }
            ++index;
        }

        // Stores offset minus scale and keeps the scale beside it, widened from float to double.
        this.magneticOffset = magneticOffset - (double) magneticScale;
        this.magneticScale = (double) magneticScale;
        this.magneticEnabled = magneticEnabled;
        Log.d("GeoFingerPrint", "MAGC:" + this.magneticOffset + "\tMAGD:" + this.magneticScale + "\tMAGB:" + this.magneticEnabled);
        return this;
    }

    /**
     * Fills gfp with the APs of the reference fingerprints in rfps, each at its mean RSSI and
     * sorted strongest first, and copies the magnetic settings into gfp. Then, on this instance,
     * it derives element entries from gfp's lists and builds mergedAps. Returns gfp.
     */
    public GeoFingerprint mergeFrom(GeoFingerprint gfp, List<GeoFingerprint> rfps, double magneticOffset, float magneticScale, boolean magneticEnabled) {
        List<GeoFingerprint.RankedAp> rankedAps = new ArrayList<>();
        // Union of all APs across rfps; duplicates collapse according to NetworkId's equals and
        // hashCode.
        Set<NetworkId> apSet = new HashSet<>();

        for (GeoFingerprint fp : rfps) {
            apSet.addAll(fp.aps);
        }

        List<NetworkId> apList = new ArrayList<>(apSet);
        int s = apList.size();

        int index;
        // average the RSSI of every AP over all fingerprints that contain it
        for (int i = 0; i < s; ++i) {
            double rssiSum = 0.0D;
            index = 0;

            for (GeoFingerprint fp : rfps) {
                // tag is the position within fp.aps and reads the matching fp.apRssis entry. Only
                // the first match in each fingerprint counts.
                int tag = 0;
                for (NetworkId ap2 : fp.aps) {
                    if (apList.get(i).ssid.equals(ap2.ssid) && apList.get(i).bssid == ap2.bssid) {
                        rssiSum += fp.apRssis.get(tag);
                        ++index;
                        break;
                    }

                    ++tag;
                }
            }

            // index counts the fingerprints that hold the AP, so fingerprints without it don't
            // pull the mean down: -60 and -70 in two of three fingerprints give -65. An AP with no
            // match is skipped.
            if (index != 0) {
                rankedAps.add(new GeoFingerprint.RankedAp(apList.get(i), rssiSum / (double) index));
            }
        }

        // RankedAp sorts by mean descending. The new entries are appended after any APs gfp
        // already holds, so gfp.aps.get(0) is the strongest only when gfp started empty.
        Collections.sort(rankedAps);

        for (GeoFingerprint.RankedAp ar : rankedAps) {
            gfp.aps.add(ar.outer);
            gfp.apRssis.add(ar.weight);
        }

        gfp.magneticOffset = magneticOffset - (double) magneticScale;
        gfp.magneticScale = (double) magneticScale;
        gfp.magneticEnabled = magneticEnabled;
        // Runs on this instance, so its entries land in this.derivedAps. It must finish before the
        // merge below copies them.
        boolean derived = this.deriveVirtualAps(gfp.aps, gfp.apRssis);
        index = 0;

        // Reads this.aps, not gfp.aps; index tracks the position for apRssis. An AP whose BSSID
        // equals any node's BSSID is left out of mergedAps.
        for (NetworkId ap : this.aps) {
            boolean apin = false;

            for (MagicNode homd : locationManager.magicNodeList) {
                if (ap.bssid == NetworkId.bssidToLong(homd.obtainBSSID())) {
                    apin = true;
                }
            }

            if (!apin) {
                this.mergedAps.add(ap);
                this.mergedRssis.add(this.apRssis.get(index));
            }

            ++index;
        }

        // Derived entries are copied only when this call's deriveVirtualAps returned true. All of
        // derivedAps is copied then, including entries from earlier calls.
        if (derived) {
            for (int i = 0; i < this.derivedAps.size(); ++i) {
                this.mergedAps.add(this.derivedAps.get(i));
                this.mergedRssis.add(this.derivedRssis.get(i));
            }
        }

        return gfp;
    }

    /**
     * Feeds each AP in rssAps whose BSSID belongs to a node in locationManager.magicNodeList into
     * one SignalEstimator per node, created on first sight from that node's stored data. With at
     * least two estimators, it takes the two with the highest totalPower and the strongest of
     * seven elements in each, then appends three neighbouring elements per estimator to derivedAps
     * and derivedRssis. homes is local, so estimators and their samples exist only for this call.
     */
    boolean deriveVirtualAps(List<NetworkId> rssAps, List<Double> rss) {
        List<SignalEstimator> homes = new ArrayList<>();
        SignalEstimator home = null;

        SignalEstimator temp;
        for (SignalEstimator itr : homes) {
            temp = itr;
            temp.reset();
        }

        int index = 0;
        boolean con;

        for (NetworkId network : rssAps) {
            boolean found = false;

            for (SignalEstimator candidate : homes) {
                if (candidate == null) {
                    break;
                }
                // The estimator's MAC is converted by NetworkId.bssidToLong so BSSIDs compare as
                // longs.
                if (network.bssid == NetworkId.bssidToLong(candidate.getMac())) {
                    home = candidate;
                    found = true;
                    break;
                }
            }

            if (!found) {
                // The first node with a matching BSSID wins; later nodes with the same BSSID are
                // never used.
                for (MagicNode home1 : locationManager.magicNodeList) {
                    if (network.bssid == NetworkId.bssidToLong(home1.obtainBSSID())) {
                        SignalEstimator home2 = new SignalEstimator(new BeaconInfo(home1.MNDB.Type, home1.MNDB.longitude, home1.MNDB.latitude, home1.MNDB.BSSID, home1.MNDB.angle, (float) home1.MNDB.height));
                        homes.add(home2);
                        home = home2;
                        found = true;
                        break;
                    }
                }
            }

            // APs not tied to any node are skipped. index still advances below, keeping rss
            // aligned with rssAps.
            if (found) {
                home.addSample(rss.get(index), network.ssid);
                home.locked = true;
            }
            ++index;
        }

        if (homes.size() > 1) {
            // pick the homes with the highest total power
            int most1 = 0, most2 = 0;
            // Example: totalPower [5, 9, 7]. At i = 1, index 0 moves to most2 and 1 becomes most1.
            // At i = 2, 7 > 5 replaces most2, giving most1 = 1 and most2 = 2. The most2 == most1
            // test lets the first other index take the second slot: [9, 5] gives 0 and 1.
            for (int i = 0; i < homes.size(); i++) {
                if (homes.get(i).totalPower > homes.get(most1).totalPower) {
                    most2 = most1;
                    most1 = i;
                } else if (i != most1 && (most2 == most1 || homes.get(i).totalPower > homes.get(most2).totalPower)) {
                    most2 = i;
                }
            }

            // strongest element of each chosen home
            int most1ele = 0, most2ele = 0;
            // Assumes elementPowers has at least seven entries. Ties keep the lower index because
            // only a strictly greater value moves the choice.
            for (int i = 0; i < 7; i++) {
                if (homes.get(most1).elementPowers[i] > homes.get(most1).elementPowers[most1ele]) {
                    most1ele = i;
                }
                if (homes.get(most2).elementPowers[i] > homes.get(most2).elementPowers[most2ele]) {
                    most2ele = i;
                }
            }

            // keep the three neighbouring elements inside the seven elements
            most1ele = Math.max(1, Math.min(5, most1ele));
            most2ele = Math.max(1, Math.min(5, most2ele));

            // Example: a strongest element at index 6 is clamped to 5, so elements 4, 5 and 6 are
            // added under SSIDs "5", "6" and "7", their one-based element numbers. The first
            // estimator's three entries always precede the second's.
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    long bssid = NetworkId.bssidToLong(homes.get(most1).getMac());

                    derivedAps.add(new NetworkId(bssid, Integer.toString(most1ele)));
                    derivedRssis.add(homes.get(most1).elementPowers[most1ele - 1]);
                    derivedAps.add(new NetworkId(bssid, Integer.toString(most1ele + 1)));
                    derivedRssis.add(homes.get(most1).elementPowers[most1ele]);
                    derivedAps.add(new NetworkId(bssid, Integer.toString(most1ele + 2)));
                    derivedRssis.add(homes.get(most1).elementPowers[most1ele + 1]);
                }
                if (i == 1) {
                    long bssid = NetworkId.bssidToLong(homes.get(most2).getMac());
                    derivedAps.add(new NetworkId(bssid, Integer.toString(most2ele)));
                    derivedRssis.add(homes.get(most2).elementPowers[most2ele - 1]);
                    derivedAps.add(new NetworkId(bssid, Integer.toString(most2ele + 1)));
                    derivedRssis.add(homes.get(most2).elementPowers[most2ele]);
                    derivedAps.add(new NetworkId(bssid, Integer.toString(most2ele + 2)));
                    derivedRssis.add(homes.get(most2).elementPowers[most2ele + 1]);
                }
            }
            // true only when the entries were appended; with one or no estimator, derivedAps is
            // left untouched.
            con = true;
        } else {
            con = false;
        }

        return con;
    }

    /**
     * A position candidate with its own x and y, a center, a radius, a height and the estimates
     * behind it. Sorting reads sqDist, so updateSqDist must be called for the current point before
     * candidates are sorted.
     */
    static class Candidate implements Comparable {
        public double x;
        public double y;
        public double centerX;
        public double centerY;
        public double radius;
        public double height;
        public double sqDist;
        public List<GeoFingerprint.Estimate> estimates;

        public Candidate(double x, double y, double centerX, double centerY, double radius, double height, List<GeoFingerprint.Estimate> nb) {
            this.x = x;
            this.y = y;
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.height = height;
            this.estimates = nb;
        }

        /**
         * Combines the planar distance from locationManager.getDistance to the center with the
         * height difference: planar 3 and height difference 4 give 5. Uses centerX and centerY,
         * not x and y.
         */
        public double distanceTo(double lat, double lng, double h) {
            double planarDist = GeoFingerprint.locationManager.getDistance(lat, lng, this.centerX, this.centerY);
            double heightDist = h - this.height;
            return Math.sqrt(Math.pow(planarDist, 2.0D) + Math.pow(heightDist, 2.0D));
        }

        /**
         * Caches the squared planar distance to the center; unlike distanceTo, height is ignored.
         */
        public void updateSqDist(double nlat, double nlng) {
            this.sqDist = Math.pow(GeoFingerprint.locationManager.getDistance(nlat, nlng, this.centerX, this.centerY), 2.0D);
        }

        /**
         * Orders nearest first. Equal sqDist values return -1.
         */
        public int compareByDistance(GeoFingerprint.Candidate that) {
            int retval;
            if (this.sqDist > that.sqDist) {
                retval = 1;
            } else {
                retval = -1;
            }

            return retval;
        }

        @Override
        public int compareTo(Object o) {
            return this.compareByDistance((GeoFingerprint.Candidate) o);
        }
    }

    /**
     * Pairs an AP with its mean RSSI, held in weight, for mergeFrom. Orders higher weight first
     * and returns 0 for equal weights.
     */
    class RankedAp implements Comparable {
        final NetworkId outer;
        final double weight;
        final GeoFingerprint outer2;

        RankedAp(NetworkId outer, double weight) {
            this.outer2 = GeoFingerprint.this;
            this.outer = outer;
            this.weight = weight;
        }

        public int compareByWeight(GeoFingerprint.RankedAp that) {
            int retval;
            if (this.weight > that.weight) {
                retval = -1;
            } else if (this.weight == that.weight) {
                retval = 0;
            } else {
                retval = 1;
            }

            return retval;
        }

        @Override
        public int compareTo(Object o) {
            return this.compareByWeight((GeoFingerprint.RankedAp) o);
        }
    }

    /**
     * Pairs a beacon with its smoothed RSSI for initFromScans. Orders higher RSSI first and
     * returns 0 for equal values.
     */
    class RankedBeacon implements Comparable {
        final Beacon beacon;
        final double rssi;
        final GeoFingerprint outer;

        RankedBeacon(Beacon beacon, double rssi) {
            this.outer = GeoFingerprint.this;
            this.beacon = beacon;
            this.rssi = rssi;
        }

        public int compareByRssi(GeoFingerprint.RankedBeacon that) {
            int retval;
            if (this.rssi > that.rssi) {
                retval = -1;
            } else if (this.rssi == that.rssi) {
                retval = 0;
            } else {
                retval = 1;
            }

            return retval;
        }

        @Override
        public int compareTo(Object o) {
            return this.compareByRssi((GeoFingerprint.RankedBeacon) o);
        }
    }

    /**
     * Result of one estimate method: this point's coordinates (0, 0 for a rejected scan), apCount
     * from the method's strong-match count, and the error. Each method sets matchCount afterwards.
     * It is a match count in estimateByAp and the two list estimators, but a weight total in
     * estimateByBeacon and estimateWeighted. parent, model and neighbors are not set in this
     * class.
     */
    class Estimate implements Comparable {
        static final double zero = 0.0D;
        public final double lat;
        public final double lng;
        final int apCount;
        public final double error;
        GeoFingerprint parent;
        MapDataBase model;
        List<GeoFingerprint> neighbors;
        int matchCount;
        final GeoFingerprint outer;

        Estimate(double lat, double lng, int apCount, double error) {
            this.outer = GeoFingerprint.this;
            this.lat = lat;
            this.lng = lng;
            this.apCount = apCount;
            this.error = error;
        }

        /**
         * apCount raised to the power 0 is always 1 in Java, even for 0, so only 1 / error decides
         * the order. Error 2 (quality 0.5) sorts before error 4 (quality 0.25), a zero error from
         * estimateByAp gives Infinity and sorts first, and equal quality returns -1.
         */
        public int compareByQuality(GeoFingerprint.Estimate that) {
            int retval;
            if (Math.pow((double) this.apCount, 0.0D) / this.error < Math.pow((double) that.apCount, 0.0D) / that.error) {
                retval = 1;
            } else {
                retval = -1;
            }

            return retval;
        }

        @Override
        public int compareTo(Object o) {
            return this.compareByQuality((GeoFingerprint.Estimate) o);
        }
    }
}
