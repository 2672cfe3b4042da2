/*
 * Decides from a Wi‑Fi scan whether the device is inside a building and on which floor. The first
 * locate confirms the building by matching scanned access points against the building's list and
 * counts matches per floor. It then scores floors pairwise with pickBetter, ranks them with
 * ScoreComparator, and keeps the previous choice in static lastResult until its probability drops
 * to 0.2 or below; that probability decays with the time since the previous scan. The second
 * locate only picks the floor with the most audible matches. Every lookup binary-searches a sorted
 * access-point list.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 定位引擎：WiFi算法模块
 */
final class WifiLocator {

	/**
	 * One floor under comparison: index is its position in building.floors, matchCount its audible
	 * matches, and score is written by pickBetter.
	 */
	static final class Candidate {

        final Floor floor;
        int matchCount = 0;
        double score = 0;
        final int index;

        Candidate(int order, Floor floor){
            index = order;
            this.floor = floor;
        }
    }


    @SuppressWarnings("rawtypes")
	static final class ScoreComparator implements Comparator {
        private ScoreComparator() {}

        @Override
        public final int compare(Object o1, Object o2) {
            Candidate c1 = (Candidate)o1;
            Candidate c2 = (Candidate)o2;
            if (c1.score > c2.score) {
                return -1;
            } else if (c1.score == c2.score) {
                return c2.matchCount - c1.matchCount;
            } else {
                return 1;
            }
        }
    }


    /**
     * probability is how firmly a held floor is kept across scans; confidence carries 0 for a
     * locked floor, 1 for a lone floor, or the top floor's match count otherwise.
     */
    static final class MatchResult {
        private int floorIndex = 0;
        private float confidence = 0;
        final Floor floor;
        final boolean inBuilding;
        private Floor pendingFloor = null;
        private float probability = 0;

        MatchResult(int floorIndex, Floor floor, float confidence, boolean inBuilding) {
            this.floorIndex = floorIndex;
            this.floor = floor;
            this.inBuilding = inBuilding;
            this.confidence = confidence;
        }
    }
	
	
	/**
	 * Signal floor in dBm; a scan level of exactly -95 passes the per-floor filter but fails the
	 * building test, which needs both readings above it.
	 */
	private static int weakRssi = -95;
    /**
     * Base of the strength bands in pickBetter; only readings of -70 dBm or louder are compared
     * there.
     */
    private static int strongRssi = -70;

    private static int minMatchCount = 1;
    private static int minCandidateCount = 1;
    /**
     * Time in ms for probability to fall by 1, so a 3500 ms gap costs 0.5.
     */
    private static int decayPeriodMs = 7000;
    private static String debugInfo;
    /**
     * Static, so one held decision and scan time are shared by every call, whatever building is
     * passed.
     */
    private static MatchResult lastResult;
    private static long lastScanTime = 0;
	
    static MatchResult locate(BuildingData building, List<ScanResult> list){
		// On the first call lastScanTime is 0, so elapsed is the whole clock value, but lastResult
		// is still null then and the decay is not applied.
		long elapsed = System.currentTimeMillis() - lastScanTime;
        lastScanTime = System.currentTimeMillis();
        debugInfo = "NOT IN THIS BUILDING";

        boolean inBuilding = false;
        int mc = 0;
        //判断是否在building之内
        for(ScanResult sc : list){
            // Key pairs the packed BSSID with the SSID; binarySearch needs building.links sorted
            // in AccessPoint's order.
            AccessPoint key = new AccessPoint(AccessPoint.packAddress(sc.BSSID), sc.SSID);
            int index = Collections.binarySearch(building.links,key); // assume no duplicated macs
            if (index < 0) continue;
            if (((AccessPoint) building.links.get(index)).rssi > weakRssi
                    && sc.level > weakRssi) {
                mc += 1;
            }
            // With minMatchCount 1 the loop stops at the first qualifying access point.
            if (mc >= minMatchCount) {
                break;
            }
        }
        inBuilding = (mc >= minMatchCount);
        if (!inBuilding) {
            Log.i("WiFi Not in this building", Boolean.toString(inBuilding)) ;
            // Not-in-building results leave lastResult untouched.
            return new MatchResult(0, null, 0f, false);
        }
        //在这栋楼里面，但是楼层确定,直接定位就可以了
        if (building.getLockedFloor() != null) {
            int index = 0;
            for (Floor f2 : (List<Floor>) building.floors) {
                if (f2 == building.getLockedFloor()) {
                    break;
                }
                index += 1;
            }
            return new MatchResult(index,  building.getLockedFloor(), 0f,true);
        }
        List<Candidate> candidates = new ArrayList<Candidate>();
        int index = 0;
        // Counts, per floor, scanned APs heard at weakRssi or above that the floor stores above
        // weakRssi.
        for (Floor f : (List<Floor>) building.floors) {
            int matchCount = 0;
            for (ScanResult sr : list) {
                if (sr.level < weakRssi) continue;
                AccessPoint key = new AccessPoint(AccessPoint.packAddress(sr.BSSID), sr.SSID);
                int pos = Collections.binarySearch(f.wifiAps,key);
                if (pos < 0) continue;
                if (((AccessPoint) f.wifiAps.get(pos)).rssi > weakRssi) {
                    matchCount += 1;
                }
            }
            Candidate c = new Candidate(index, f);
            c.matchCount = matchCount;
            candidates.add(c);
            index += 1;
        }


        // Running winner meets each next floor; every pickBetter call rewrites both scores, so a
        // floor's score depends on the opponent it last met.
        int k = 0;
        Candidate bestCandidate = candidates.get(0);
        for (Candidate x2 : candidates) {
            if (k == candidates.size() - 1) break;
            bestCandidate = pickBetter(bestCandidate, candidates.get(k + 1), list);
            k += 1;
        }

        debugInfo = "LEVEL2 MATCHED\r\n";
        for (int i = 0; i < candidates.size(); ++i) {
            debugInfo += floorLabel(candidates.get(i).floor.index) + " mc:" + Integer.toString(candidates.get(i).matchCount) + " score:" + Double.toString(Math.round(candidates.get(i).score * 100.0) / 100.0)+ "\r\n";
        }
        Collections.sort(candidates, new ScoreComparator());
        if (lastResult != null) {
            debugInfo += "Choose:" + floorLabel(lastResult.floor.index) + "\r\n";
            debugInfo += "possiblity:" + Float.toString(Math.round(lastResult.probability * 100.0F) / 100.0F);
        }



        if (candidates.size()==0) return new MatchResult(0, null, 0.0f,false);
        if (candidates.size()==1){
            // A lone floor is accepted with at least 2 matches (more than minCandidateCount) or
            // when it stores no APs; otherwise the scan counts as outside.
            if ((candidates.get(0).matchCount > minCandidateCount) || (candidates.get(0).floor.wifiAps.size() < minCandidateCount)){
                if (!candidates.get(0).floor.isLoaded())
                    try {
                        // Load failures are printed and ignored; the floor is still returned.
                        candidates.get(0).floor.loadFingerprints((Handler) null);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                lastResult = new MatchResult(candidates.get(0).index, candidates.get(0).floor,
                        1f, true);
                lastResult.probability = 1;
                return lastResult;
            }
            else{
                return new MatchResult(0, null, 0.0f,false);
            }
        }

        // Only the top-ranked floor gets its fingerprints loaded.
        if (!candidates.get(0).floor.isLoaded())
            try {
                candidates.get(0).floor.loadFingerprints((Handler) null);
            }catch (Exception e){e.printStackTrace();}



        // First decision takes the top floor; a score gap under 0.3 starts it at 0.3, leaving
        // little margin above the 0.2 switch threshold.
        if (lastResult == null) {



            lastResult = new MatchResult(candidates.get(0).index, candidates.get(0).floor,
                    candidates.get(0).matchCount, true);
            lastResult.probability = 1;
            if (candidates.get(0).score - candidates.get(1).score < 0.3) {
                lastResult.probability = 0.3f;
            }

            return lastResult;
        }

        // Decay: probability 1 with elapsed 3500 ms becomes 0.5.
        lastResult.probability -= (float) elapsed / decayPeriodMs;
        double lastScore = 0;
        for (Candidate x2 : candidates) {
            if (x2.floor == lastResult.floor) {
                lastScore = x2.score;
            }
        }
        // An ambiguous ranking (scores within 0.06, or a runner-up with more than 3 extra matches)
        // undoes the decay and keeps the held floor.
        if ((Math.abs(candidates.get(0).score - candidates.get(1).score) < 0.06)
                || (candidates.get(1).matchCount - candidates.get(0).matchCount > 3)) {
            lastResult.probability += (float) elapsed / decayPeriodMs;
            return lastResult;
        }
        // If the held floor is still top or scores at least as high, it gains twice the decay, a
        // net rise; 0.5 + 1.0 = 1.5, clamped to 1.
        if ((candidates.get(0).floor == lastResult.floor) || (lastScore >= candidates.get(0).score)) {
            lastResult.probability += 2 * (float) elapsed / decayPeriodMs;
        }
        if (lastResult.probability > 1) {
            lastResult.probability = 1;
        }
        // Without boosts and with 3500 ms gaps, a held floor at 1 survives one scan at 0.5 and is
        // replaced at the next, at 0.0.
        if (lastResult.probability > 0.2) {
            return lastResult;
        }
        Collections.sort(candidates, new ScoreComparator());
        // Switch: the top candidate becomes the held floor with full probability.
        lastResult = new MatchResult(candidates.get(0).index, candidates.get(0).floor,
                candidates.get(0).matchCount, true);
        lastResult.probability = 1;
        return lastResult;

    }
	
    // Wi-Fi floor of the 006 engine (PositioningEngine): the floor of its building (BuildingMap) a scan matches
    static final class WifiResult {
        final FloorMap floor;
        final boolean found;

        WifiResult(FloorMap floor, boolean found) {
            this.floor = floor;
            this.found = found;
        }
    }

    // the floor whose access points (FloorMap.wifiAps, max hold power) match most audible APs of the scan;
    // a floor chosen on the building stays
    static WifiResult locate(BuildingMap building, List<ScanResult> list) {
        FloorMap best = null;
        int bestCount = 0;
        for (Object o : building.floors) {
            FloorMap f = (FloorMap) o;
            int matchCount = 0;
            for (ScanResult sr : list) {
                if (sr.level < weakRssi) continue;
                // Lookup needs f.wifiAps sorted in BssidKey's order.
                int pos = Collections.binarySearch(f.wifiAps, new BssidKey(BssidKey.parseBssid(sr.BSSID), sr.SSID));
                if (pos >= 0 && ((BssidKey) f.wifiAps.get(pos)).maxValue > weakRssi) {
                    matchCount += 1;
                }
            }
            // Strict comparison keeps the earliest floor on ties, and a floor with no matches
            // never becomes best.
            if (matchCount > bestCount) {
                bestCount = matchCount;
                best = f;
            }
        }
        if (bestCount < minMatchCount) {
            return new WifiResult(null, false);
        }
        // A selected floor is returned only after the scan has matched some floor.
        if (building.getSelectedFloor() != null) {
            return new WifiResult(building.getSelectedFloor(), true);
        }
        return new WifiResult(best, true);
    }

    /**
     * Examples: -12 gives "B12", -3 "B03", 0 "Lobby", 5 "F05", 12 "F12"; every int reaches one
     * branch.
     */
    private static String floorLabel(int Floor){
        String s = null;
        if (Floor <= -10) {
            s = "B" + Integer.toString(-Floor);
        } else if (Floor > -10 && Floor < 0) {
            s = "B0" + Integer.toString(-Floor);
        } else if (Floor == 0) {
            s = "Lobby";
        } else if (Floor < 10 && Floor > 0) {
            s = "F0" + Integer.toString(Floor);
        } else if  (Floor >= 10) {
            s = "F" + Integer.toString(Floor);
        }
        return s;
    }

    /**
     * Compares two floors on loud readings only, scoring the floor that alone stores an AP at
     * least as strong as the scan's band, and writes normalized scores into both candidates.
     */
    private static Candidate pickBetter(Candidate c1, Candidate c2, List<ScanResult> list){

        int c1Score  = 0;
        int c2Score  = 0;

        for(ScanResult sc : list){
            if (sc.level < strongRssi) continue;

            AccessPoint key = new AccessPoint(AccessPoint.packAddress(sc.BSSID), sc.SSID);
            int c1Pos = Collections.binarySearch(c1.floor.wifiAps, key);
            int c2Pos = Collections.binarySearch(c2.floor.wifiAps, key);

            // Bands run from -20 down to -70 dBm; a scan at -55 reaches only -60 and -70. If floor
            // A stores that AP at -65 and B lacks it, the -60 band matches neither and the -70
            // band gives A a point.
            for(int comb = 50;comb>=0;comb-=10)
            {
                if(sc.level>=strongRssi + comb)
                {
                    int c1Sign = c1Pos;
                    int c2Sign = c2Pos;

                    // check in descending order
                    if(c1Pos>=0 && ((AccessPoint) c1.floor.wifiAps.get(c1Pos)).rssi <strongRssi + comb)
                        c1Sign = -1;
                    if(c2Pos>=0 && ((AccessPoint) c2.floor.wifiAps.get(c2Pos)).rssi <strongRssi + comb)
                        c2Sign = -1;


                    // Positions are non-negative only for a matching floor, so c1Sign > c2Sign
                    // means c1 is the one that matched.
                    if(c1Sign>=0 && c2Sign>=0){
                        //both match
                    }
                    else if(c1Sign<0 && c2Sign<0){
                        //both don't match
                    }else{
                        //just one don't match
                        if(c1Sign>c2Sign)
                            c1Score++;
                        else
                            c2Score++;
                    }
                }
            }
        }

        int c1MatchCount = c1.matchCount;
        int c2MatchCount = c2.matchCount;


        // A zero-match floor gets score 0 and divisor 1, avoiding division by zero.
        if(c1MatchCount==0)
        {
            c1Score = 0;
            c1MatchCount = 1;
        }

        if(c2MatchCount==0)
        {
            c2Score=0;
            c2MatchCount=1;
        }
        // Normalizes band points by matches, e.g. 3 points over 6 matches gives 0.5.
        c1.score = (double) c1Score / c1MatchCount;
        c2.score = (double) c2Score / c2MatchCount;
        // The winner is chosen on raw points, not the normalized score; ties go to c1.
        return (c1Score < c2Score)?c2:c1;
    }
	
}
