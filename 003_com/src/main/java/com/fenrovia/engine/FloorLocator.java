package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Determines which floor of a building the device is currently on,
 * based on WiFi scan results.
 * <p>
 * The visible WiFi APs are compared against per-floor fingerprints
 * stored in the BuildingData. Each floor gets a match count and a score
 * from pairwise signal-strength comparisons; candidates are ranked by score.
 */
class FloorLocator {

    // ── Debug / diagnostics ──────────────────────────────────────────────

    static String debugInfo;

    // ── Unused settings ─────────────────────────────────────────────────

    private static LocationResult cachedResult = null;
    private static final double RATIO = 0.5;
    private static final int COUNT = 5;
    private static int counter = 0;
    private static final int LIMIT = 4;
    private static Floor lastFloor = null;

    // ── Matching thresholds ─────────────────────────────────────────────

    // Minimum number of matched APs required to consider a scan valid.
    static int minMatchedAps = 1;
    // A single candidate floor needs more matched APs than this.
    static int minCandidates = 1;
    static int SCAN_LIMIT = 5;
    // Minimum RSSI (dBm) for an AP to be included in matching.
    static int WEAK_LEVEL = -95;
    // Strong signal threshold — used to compare floors.
    static int STRONG_LEVEL = -70;

    // ── Temporal smoothing ──────────────────────────────────────────────

    // Time (ms) over which the confidence changes by 1.
    private static int CHANGE_TIME_MS = 7000;
    private static long lastTime = 0;
    static LocationResult lastChoice;

    /** Returns a readable floor label such as B01, Lobby or F02. */
    private static String floorLabel(int floor) {
        String label = null;
        // Every int falls into exactly one branch, so the label is never null: -3 gives B03, -12
        // gives B12, 7 gives F07 and 12 gives F12.
        if (floor <= -10)
            label = "B" + Integer.toString(-floor);
        else if (floor > -10 && floor < 0)
            label = "B0" + Integer.toString(-floor);
        else if (floor == 0)
            label = "Lobby";
        else if (floor < 10 && floor > 0)
            label = "F0" + Integer.toString(floor);
        else if (floor >= 10)
            label = "F" + Integer.toString(floor);
        return label;
    }

    /**
     * Main entry point — determines which floor the user is on.
     * Returns a LocationResult containing the floor index, Floor,
     * confidence score, and a boolean "found" flag.
     */
    static LocationResult locate(final BuildingData building, List<ScanResult> wifiResult) {

        // lastTime advances on every call, early returns included, so delta is the gap since the
        // previous call, whatever its outcome.
        long delta = System.currentTimeMillis() - lastTime;
        lastTime = System.currentTimeMillis();
        // buildCandidates replaces this text, so it only remains when the building check fails or
        // a floor is locked.
        debugInfo = "NOT IN THIS BUILDING";

        // ── User in this building? ──────────────────────────────────────

        boolean hasBuilding = hasMinimumMatches(building, wifiResult);
        if (!hasBuilding) {
            Log.i("WiFi Not in this building", Boolean.toString(hasBuilding));
            return new LocationResult(0, null, 0, false);
        }

        // ── Floor locked? ────────────────────────────────────────────────

        if (building.getLockedFloor() != null) {
            // The locked floor is found by identity; if it is absent from building.floors, the
            // index ends at floors.size().
            int floorIndex = 0;
            for (Floor mapDatabase : building.floors) {
                if (mapDatabase == building.getLockedFloor())
                    break;
                floorIndex++;
            }

            return new LocationResult(floorIndex, building.getLockedFloor(), (float) 0, true);
        }

        // ── Rank candidate floors ───────────────────────────────────────

        List<FloorCandidate> floors = buildCandidates(building, wifiResult);
        // Highest score comes first, and equal scores put the floor with more matches first.
        Collections.sort(floors, new ScoreComparator());

        if (lastChoice != null) {
            debugInfo += "Choose:" + floorLabel(lastChoice.floor.index) + "\r\n";
            // Rounds to two decimals, so 0.456 becomes 0.46.
            debugInfo += "possiblity:" + Float.toString((float) Math.round(lastChoice.score * 100) / 100);
        }

        // ── No candidates at all ────────────────────────────────────────

        if (floors.size() == 0) {
            return new LocationResult(0, null, 0, false);
        }

        // ── Only one candidate — directly return ────────────────────────

        else if (floors.size() == 1) {
            // The floor is rejected with one or fewer matches, but a floor whose wifiAps list is
            // empty is never rejected here.
            if (floors.get(0).matchCount <= minCandidates
                && floors.get(0).floor.wifiAps.size() >= minCandidates)
                return new LocationResult(0, null, 0, false);
            else {
                // Load failures are only printed; the floor is still returned.
                if (!floors.get(0).floor.isLoaded()) {
                    try {
                        floors.get(0).floor.loadFingerprints((Handler) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                lastChoice = new LocationResult(floors.get(0).index, floors.get(0).floor, 1, true);
                lastChoice.score = 1;
                return lastChoice;
            }
        }

        // ── Multiple candidates — check top two ─────────────────────────

        else {
            if (!floors.get(0).floor.isLoaded()) {
                try {
                    floors.get(0).floor.loadFingerprints((Handler) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // First time — no history to smooth against
            if (lastChoice == null) {
                // Here and on a switch below, confidence carries the top floor's match count,
                // while score holds the 0 to 1 confidence.
                lastChoice = new LocationResult(floors.get(0).index, floors.get(0).floor, (float) floors.get(0).matchCount, true);
                lastChoice.score = 1;
                // If the top two scores are within 0.3 of each other, the choice starts at a low
                // confidence of 0.3.
                if (floors.get(0).score - floors.get(1).score < 0.3)
                    lastChoice.score = 0.3f;
                // Return the best candidate immediately
                return lastChoice;
            } else {

                // ── Temporal smoothing: decay or boost confidence ────────

                lastChoice.score = lastChoice.score - (float) delta / CHANGE_TIME_MS;
                int countLast = 0;
                double lastChoiceScore = 0;
                // If the previous floor is not among the candidates, lastChoiceScore stays 0.
                for (FloorCandidate floorCandidate : floors) {
                    if (floorCandidate.floor == lastChoice.floor) {
                        countLast = floorCandidate.matchCount;
                        lastChoiceScore = floorCandidate.score;
                    }
                }
                // The top two scores differ clearly and the match counts are close
                if (!(Math.abs(floors.get(0).score - floors.get(1).score) < 0.06)
                    && (floors.get(1).matchCount - floors.get(0).matchCount <= 3)) {
                    // Boost confidence of the previous choice
                    if (floors.get(0).floor == lastChoice.floor || lastChoiceScore >= floors.get(0).score)
                        lastChoice.score = lastChoice.score + (float) 2 * delta / CHANGE_TIME_MS;
                    // Decay followed by the boost nets +delta/CHANGE_TIME_MS: 3500 ms since the
                    // last call takes off 0.5 and adds back 1.0.
                    if (lastChoice.score > 1)
                        lastChoice.score = 1;
                    // Without a boost, a choice at full score survives about 5.6 s of decay before
                    // dropping to 0.2 or below and switching to the current top floor.
                    if (lastChoice.score > 0.2)
                        return lastChoice;
                    else {
                        Collections.sort(floors, new ScoreComparator());
                        lastChoice = new LocationResult(floors.get(0).index, floors.get(0).floor, (float) floors.get(0).matchCount, true);
                        lastChoice.score = 1;
                        return lastChoice;
                    }
                } else {
                    // No clear change — restore the last choice's confidence
                    lastChoice.score = lastChoice.score + (float) delta / CHANGE_TIME_MS;
                    // Decay and restore cancel, so the score is unchanged. This branch is taken
                    // when the top two scores are within 0.06, or when the runner-up has more than
                    // 3 matches beyond the top.
                    return lastChoice;
                }
            }
        }
    }

    /** Check if a scan result contains at least minMatchedAps APs that match link APs above the weak threshold. */
    static boolean hasMinimumMatches(BuildingData building, List<ScanResult> rawScanResult) {
        int matchedCount = 0;
        for (ScanResult ap : rawScanResult) {
            AccessPoint f = new AccessPoint(AccessPoint.packAddress(ap.BSSID), ap.SSID);
            int i = Collections.binarySearch(building.links, f);
            if (i < 0) continue;           // no matching AP in fingerprint
            // Both the stored and the live signal must be strictly above WEAK_LEVEL, and
            // building.links must be sorted for binarySearch.
            if (building.links.get(i).rssi > WEAK_LEVEL && ap.level > WEAK_LEVEL)
                ++matchedCount;
            if (matchedCount >= minMatchedAps) break; // enough matches, stop early
        }
        return matchedCount >= minMatchedAps;
    }

    /** Same as hasMinimumMatches but checks against the building's beacon list instead of WiFi APs. */
    static boolean hasNearbyBeacons(BuildingData building, List<ScanResult> rawScanResult) {
        int matchedCount = 0;
        for (ScanResult ap : rawScanResult) {
            Beacon f = new Beacon();
            f.wifiId = AccessPoint.packAddress(ap.BSSID);
            f.ssid = ap.SSID;
            f.rssi = ap.level;
            // nearbyBeacons must be sorted with BeaconKeyComparator for this search to be valid.
            int i = Collections.binarySearch(building.nearbyBeacons, f, new Beacon.BeaconKeyComparator());
            if (i < 0) continue;
            if (building.nearbyBeacons.get(i).rssi > WEAK_LEVEL && ap.level > WEAK_LEVEL)
                ++matchedCount;
            if (matchedCount >= minMatchedAps) break;
        }
        return matchedCount >= minMatchedAps;
    }

    /**
     * Build the list of floor candidates.
     * For each floor, match the visible APs against the floor's fingerprint,
     * then compare neighbouring candidates pairwise to set their scores.
     */
    static List<FloorCandidate> buildCandidates(BuildingData building, List<ScanResult> rawScanResult) {
        List<FloorCandidate> candidates = new ArrayList<FloorCandidate>();
        int index = 0;

        // Step 1 — Count matches per floor
        for (Floor mapDatabase : building.floors) {
            int matchCount = 0;
            for (ScanResult ap : rawScanResult) {
                // A level of exactly WEAK_LEVEL passes here, while hasMinimumMatches needs it
                // strictly above.
                if (ap.level < WEAK_LEVEL) continue; // skip too-weak signals
                AccessPoint f = new AccessPoint(AccessPoint.packAddress(ap.BSSID), ap.SSID);
                // binarySearch is only valid if each floor's wifiAps is sorted by AccessPoint's
                // natural order.
                int i = Collections.binarySearch(mapDatabase.wifiAps, f);
                if (i < 0) continue;
                if (mapDatabase.wifiAps.get(i).rssi > WEAK_LEVEL)
                    ++matchCount;
            }
            // index is the floor's position in building.floors and keeps that meaning after
            // sorting.
            FloorCandidate candiate = new FloorCandidate(index++, mapDatabase);
            candiate.matchCount = matchCount;
            candidates.add(candiate);
        }

        // Step 2 — Pairwise comparison, which sets each candidate's score
        int i = 0;
        // Requires building.floors to be non-empty.
        FloorCandidate best = candidates.get(0);
        // Floors are compared as a chain: floor 0 against 1, then the winner against 2, and so on.
        // Each call overwrites both candidates' scores, so a floor compared twice keeps the score
        // from its later comparison. The list is returned, not best, so these scores are the
        // result.
        for (FloorCandidate candidate : candidates) {
            if (i == candidates.size() - 1)
                break;
            i++;
            best = pickBetterFloor(best, candidates.get(i), rawScanResult);
        }

        // Log candidate ranking for debugging
        debugInfo = "LEVEL2 MATCHED\r\n";
        for (int k = 0; k < candidates.size(); k++)
            debugInfo += floorLabel(candidates.get(k).floor.index) + " mc:" + Integer.toString(candidates.get(k).matchCount) + " score:" + Double.toString((double) Math.round(candidates.get(k).score * 100) / 100) + "\r\n";
        return candidates;
    }

    /**
     * Head-to-head comparison of two floor candidates.
     * For each strong AP in the scan and each signal band it reaches,
     * a floor wins a point when only its fingerprint has the AP at that strength.
     * The floor with more "wins" is the better candidate.
     */
    static private FloorCandidate pickBetterFloor(FloorCandidate candidate1, FloorCandidate candidate2, List<ScanResult> rawScanResult) {
        int score1 = 0, score2 = 0;

        for (ScanResult ap : rawScanResult) {
            if (ap.level < STRONG_LEVEL) continue;
            AccessPoint f = new AccessPoint(AccessPoint.packAddress(ap.BSSID), ap.SSID);
            int i = Collections.binarySearch(candidate1.floor.wifiAps, f);
            int i2 = Collections.binarySearch(candidate2.floor.wifiAps, f);
            // Band thresholds run from STRONG_LEVEL+50 down to STRONG_LEVEL, which is -20 to -70
            // dBm with the defaults. An AP heard at -45 reaches the -50, -60 and -70 bands, so it
            // can earn up to three points.
            for (int level = 50; level >= 0; level -= 10) {
                if (ap.level >= STRONG_LEVEL + level) {
                    int x = i;
                    int x2 = i2;
                    // A fingerprint entry weaker than the band threshold counts as absent for this
                    // band.
                    if (i >= 0 && candidate1.floor.wifiAps.get(i).rssi < STRONG_LEVEL + level)
                        x = -1;
                    if (i2 >= 0 && candidate2.floor.wifiAps.get(i2).rssi < STRONG_LEVEL + level)
                        x2 = -1;
                    // Only count an AP that exactly one floor has at this level
                    if ((x < 0 || x2 < 0) && (x >= 0 || x2 >= 0)) {
                        // Exactly one of x and x2 is non-negative here, so x > x2 means only floor
                        // 1 holds the AP at this band.
                        if (x > x2)
                            ++score1;       // floor2 is missing the AP
                        else
                            ++score2;       // floor1 is missing the AP
                    }
                }
            }
        }

        // Normalize head-to-head scores by match count
        int c1 = candidate1.matchCount;
        int c2 = candidate2.matchCount;
        // A floor with no matched APs scores 0 even if it won bands.
        if (c1==0) { c1 = 1; score1=0; }
        if (c2==0) { c2= 1; score2=0; }
        // Wins are divided by match count, so 6 wins over 4 matches gives 1.5 and scores can
        // exceed 1.
        candidate1.score = (double) score1 / c1;
        candidate2.score = (double) score2 / c2;
        // The winner is decided on raw wins, not on normalized scores, and a tie keeps candidate1.
        if (score1 < score2)
            return candidate2;
        else
            return candidate1;
    }

    // ── Helper classes ───────────────────────────────────────────────────

    /**
     * Represents the result of a floor location query.
     */
    static class LocationResult {
        final Floor floor;        // matched floor, or null
        final int floorIndex;           // index of the floor
        final boolean found;           // true if a location was determined
        /**
         * Holds 0 when nothing is found or the floor is locked, 1 for a single candidate, and the
         * top match count when chosen among several.
         */
        final float confidence;        // value given at creation
        Floor alternative = null;
        private float score = 0;

        LocationResult(int floorIndex, Floor floor, float confidence, boolean found) {
            this.floorIndex = floorIndex;
            this.floor = floor;
            this.found = found;
            this.confidence = confidence;
        }
    }

    /** Internal candidate wrapper used during floor selection. */
    private static class FloorCandidate {
        final Floor floor;
        final int index;
        int matchCount = 0;
        double score = 0;

        FloorCandidate(int i, Floor floor) {
            this.index = i;
            this.floor = floor;
        }
    }

    /** Sorts floor candidates by matchCount descending. */
    static private class MatchCountComparator implements Comparator<FloorCandidate> {
        public int compare(FloorCandidate candidate1, FloorCandidate candidate2) {
            if (candidate1.matchCount > candidate2.matchCount)
                return -1;
            else if (candidate1.matchCount < candidate2.matchCount)
                return 1;
            else
                return (int) (candidate2.score * 100) - (int) (candidate1.score * 100);
        }
    }

    /** Sorts floor candidates by score descending (ties broken by matchCount). */
    static private class ScoreComparator implements Comparator<FloorCandidate> {
        public int compare(FloorCandidate candidate1, FloorCandidate candidate2) {
            if (candidate1.score > candidate2.score)
                return -1;
            else if (candidate1.score == candidate2.score)
                return candidate2.matchCount - candidate1.matchCount;
            else
                return 1;
        }
    }

}
