/*
 * Decides which floor of a building a Wi-Fi scan was taken on, and whether the scan was taken
 * inside the building at all. GetFloor first checks presence with isInThisBuilding and honours a
 * locked floor. It then has GetFloorMatchCountAndScore count AP matches per floor and score the
 * floors pairwise through TwoFloorsWiFiAPCompare, and ranks them. The chosen floor and its
 * possiblity persist in static state (FDI, lastTimeStamp) between calls, so a new floor only
 * replaces the current one after its confidence decays. RESULT holds a readable trace of the
 * latest pass.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 建筑层判定
 * Use two level logic:
 * the first level only checks how many MACs of each floor were scanned
 */
public class WiFiFloorDetermine {

    /**
     * Minimum number of qualifying APs for presence in the building, and the single-floor
     * acceptance limit used by GetFloor.
     */
    static int WIFI_AP_INBUILDING_THRESHOLD = 1;
    static int WIFI_AP_INFLOOR_THRESHOLD = 1;
    static int WIFI_AP_TWO_FLOOR_DIFF_THRESHOLD = 5;
    /**
     * Weakest signal, in dBm, counted for presence and match counts; the second level is the floor
     * of the 10 dB bands used in pairwise comparison.
     */
    static int MIN_POWER_LEVEL_1 = -95;
    static int MIN_POWER_LEVEL_2 = -70;
    public static String RESULT = null;
    private static FloorDetermineInfo lastFloor = null;
    /**
     * Milliseconds over which possiblity decays by a full 1.0; for example a 3500 ms gap removes
     * 0.5.
     */
    private static int STANDARD_TIME_DIFF = 7000;
    private static final double SCORE_THRESHOLD = 0.5;
    private static final int DISTANCE_MAX_ERROR = 5;
    private static long lastTimeStamp = 0;
    private static FloorDetermineInfo FDI;
    private static int confirmCount = 0;
    private final static int ConfirmCount = 4;
    private static MapDataBase switchFloor = null;
    /**
     * 将楼层内部编号翻译为楼层显示名
     *
     * @param floorNum 楼层内部编号
     * @return 楼层显示名
     */
    private static String FloorNumToString(int floorNum) {
        String Stemp = null;
        // Examples: -12 gives "B12", -3 gives "B03", 0 gives "Lobby", 5 gives "F05" and 12 gives
        // "F12"; every int falls into exactly one branch.
        if (floorNum <= -10) {
            Stemp = "B" + Integer.toString(-floorNum);
        } else if (floorNum > -10 && floorNum < 0) {
            Stemp = "B0" + Integer.toString(-floorNum);
        } else if (floorNum == 0) {
            Stemp = "Lobby";
        } else if (floorNum < 10 && floorNum > 0) {
            Stemp = "F0" + Integer.toString(floorNum);
        } else if (floorNum >= 10) {
            Stemp = "F" + Integer.toString(floorNum);
        }
        return Stemp;
    }

    /**
     * Per-floor working record for one pass; index is the floor's position in bdb.floorLists, and
     * score is written by TwoFloorsWiFiAPCompare.
     */
    private static class FloorSaveInfo {

        public final MapDataBase floor;
        public final int index;
        public int matchCount = 0;
        public double score = 0;

        FloorSaveInfo(int index, MapDataBase floor) {
            this.index = index;
            this.floor = floor;
        }
    }

    /**
     * 建筑层信息
     */
    public static class FloorDetermineInfo {

        public final MapDataBase floor;
        public final int index;
        public final boolean inThisBuilding;
        /**
         * Set to 1 for a single-floor building, to the chosen floor's matchCount when there are
         * several floors, and to 0 when the floor is locked or the device is outside the building.
         */
        public final float confidentLevel;
        public MapDataBase secondPossibleFloor = null;
        /**
         * Confidence in the current choice, which GetFloor decays and reinforces from call to
         * call; a floor switch happens only when it falls to 0.2 or below.
         */
        private float possiblity = 0;

        FloorDetermineInfo(int index, MapDataBase floor, float confidentLevel, boolean inThisBuilding) {
            this.index = index;
            this.floor = floor;
            this.inThisBuilding = inThisBuilding;
            this.confidentLevel = confidentLevel;
        }
    }

    private static class CompareFSIbyMatchCountThenScore implements Comparator<FloorSaveInfo> {

        @Override
        public int compare(FloorSaveInfo f1, FloorSaveInfo f2) {
            if (f1.matchCount > f2.matchCount) {
                return -1;
            }
            if (f1.matchCount < f2.matchCount) {
                return 1;
            }
            return (int) (f2.score * 100) - (int) (f1.score * 100);
        }
    }

    /**
     * Orders floors by descending score, and by descending match count when scores are equal, so
     * the best candidate sorts first.
     */
    private static class CompareFSIbyScoreThenMatchCount implements Comparator<FloorSaveInfo> {

        @Override
        public int compare(FloorSaveInfo f1, FloorSaveInfo f2) {
            if (f1.score > f2.score) {
                return -1;
            }
            if (f1.score == f2.score) {
                return f2.matchCount - f1.matchCount;
            }
            return 1;
        }
    }

    /**
     * Binary searches assume both floors' wifiapLists are sorted in WiFiAP order. Each strong AP
     * is credited to whichever floor alone holds it at each band it reaches. The count is then
     * normalised by the floor's match count, and the floor with more credits is returned, with f1
     * winning ties.
     */
    private static FloorSaveInfo TwoFloorsWiFiAPCompare(FloorSaveInfo f1, FloorSaveInfo f2, List<ScanResult> scanResult) {
        int f1count = 0, f2count = 0;
        for (ScanResult mS : scanResult) {
            // Only APs at -70 dBm or stronger take part.
            if (mS.level < MIN_POWER_LEVEL_2) {
                continue;
            }
            WiFiAP mW = new WiFiAP(WiFiAP.BSSIDStringToLongInt(mS.BSSID), mS.SSID);
            int f1index = Collections.binarySearch(f1.floor.wifiapLists, mW);
            int f2index = Collections.binarySearch(f2.floor.wifiapLists, mW);
            // Bands run from -20 down to -70 in 10 dB steps. A scan at -45 reaches the -50, -60
            // and -70 bands, so it can give a floor up to three credits.
            for (int j = 50; j >= 0; j -= 10) {
                if (mS.level >= (MIN_POWER_LEVEL_2 + j)) {
                    int f1i = f1index, f2i = f2index;
                    if (f1index >= 0) {
                        // A floor only holds the AP at this band if it was recorded there at least
                        // this strong; for example, a stored maximum of -55 drops out at -50 but
                        // counts at -60 and -70.
                        if (f1.floor.wifiapLists.get(f1index).maxholdpower < (MIN_POWER_LEVEL_2 + j)) {
                            f1i = -1;
                        }
                    }
                    if (f2index >= 0) {
                        if (f2.floor.wifiapLists.get(f2index).maxholdpower < (MIN_POWER_LEVEL_2 + j)) {
                            f2i = -1;
                        }
                    }
                    // An AP that both floors hold, or that neither holds, gives no credit;
                    // otherwise the floor whose index is non-negative is credited.
                    if ((f1i >= 0 && f2i >= 0) || (f1i < 0 && f2i < 0)) {
                    } else {
                        if (f1i > f2i) {
                            f1count++;
                        } else {
                            f2count++;
                        }
                    }
                }
            }
        }
        // A floor with no matches scores 0 instead of dividing by zero.
        int f1mc = f1.matchCount, f2mc = f2.matchCount;
        if (f1mc == 0) {
            f1mc = 1;
            f1count = 0;
        }
        if (f2mc == 0) {
            f2mc = 1;
            f2count = 0;
        }
        f1.score = ((double) f1count) / f1mc;
        f2.score = ((double) f2count) / f2mc;
        if (f1count < f2count) {
            return f2;
        } else {
            return f1;
        }
    }

    /**
     * 判断所处的楼层, 算法包括两部分,第一级判断比较楼层的MAC匹配数量,第二级将楼层依次两两比对WiFi信号强度得出分数,确定其中的归属性强弱
     *
     * @param bdb        {@code BuildingDataBase} 建筑数据库
     * @param scanResult WiFi信号
     * @return 建筑层信息
     */
    static FloorDetermineInfo GetFloor(BuildingDataBase bdb, List<ScanResult> scanResult) {
        // The gap is taken before the timestamp is updated. On the first call it spans the whole
        // epoch, but it is only used once FDI already exists.
        long timeDiff = System.currentTimeMillis() - lastTimeStamp;
        lastTimeStamp = System.currentTimeMillis();
        RESULT = "NOT IN THIS BUILDING";
        boolean isInBuilding = isInThisBuilding(bdb, scanResult);
        if (!isInBuilding) {

            Log.d("WiFi Not found", Boolean.toString(isInBuilding));
            return new FloorDetermineInfo(0, null, 0, false);

        }
        // Finds the locked floor's list position; if that floor is not in floorLists, i ends equal
        // to the list size.
        if (bdb.getLockFloor() != null) {
            int i = 0;
            for (MapDataBase mapDataBase : bdb.floorLists) {
                if (mapDataBase == bdb.getLockFloor()) {
                    break;
                }
                i++;
            }
            return new FloorDetermineInfo(i, bdb.getLockFloor(), 0, true);
        }
        List<FloorSaveInfo> mFSI = GetFloorMatchCountAndScore(bdb, scanResult);
        // After sorting, the first entry is the highest-scoring floor and the second is its
        // nearest rival.
        Collections.sort(mFSI, new CompareFSIbyScoreThenMatchCount());
        // Appends the previous choice to the trace that GetFloorMatchCountAndScore has just
        // written.
        if (FDI != null) {
            RESULT += "Choose:" + FloorNumToString(FDI.floor.floorNumber) + "\r\n";
            RESULT += "possiblity:" + Float.toString(Math.round(FDI.possiblity * 100) / 100f);
        }
        if (mFSI.size() == 0) {
            return new FloorDetermineInfo(0, null, 0, false);
        }
        if (mFSI.size() == 1) {
            // In a single-floor building, one matched AP or none is treated as being outside the
            // building, unless the floor has no APs at all.
            if ((mFSI.get(0).matchCount <= WIFI_AP_INFLOOR_THRESHOLD) && (mFSI.get(0).floor.wifiapLists.size() >= WIFI_AP_INFLOOR_THRESHOLD)) {
                return new FloorDetermineInfo(0, null, 0, false);
            } else {
                if (!mFSI.get(0).floor.isLoadGeoFingerPrint()) {
                    try {
                        mFSI.get(0).floor.loadGeoFingerPrint(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                FDI = new FloorDetermineInfo(mFSI.get(0).index, mFSI.get(0).floor, 1, true);
                FDI.possiblity = 1;
                return FDI;
            }
        }
        // The geo fingerprint of the top-ranked floor is loaded lazily before it may be returned;
        // a load failure is only logged.
        if (!mFSI.get(0).floor.isLoadGeoFingerPrint()) {

            try {
                mFSI.get(0).floor.loadGeoFingerPrint(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On the first decision the top floor is taken directly, with confidence lowered to 0.3
        // when its score leads the runner-up by less than 0.3.
        if (FDI == null) {
            FDI = new FloorDetermineInfo(mFSI.get(0).index, mFSI.get(0).floor, mFSI.get(0).matchCount, true);
            FDI.possiblity = 1;
            if (mFSI.get(0).score - mFSI.get(1).score < 0.3) {
                FDI.possiblity = 0.3f;
            }
            return FDI;
        }
        // confidence in the current floor decays with the time since the last scan
        FDI.possiblity -= (float) timeDiff / STANDARD_TIME_DIFF;
        int matchcountsav = 0;
        double scoresav = 0;
        // Picks out the current floor's score from this pass, so it can be compared against the
        // leader.
        for (FloorSaveInfo mF : mFSI) {
            if (mF.floor == FDI.floor) {
                matchcountsav = mF.matchCount;
                scoresav = mF.score;
            }
        }
        //分数接近
        // scores too close (or match counts too far apart): keep the current floor and restore its confidence;
        // otherwise reinforce the current floor if it is still the best, and switch once its confidence drops too low

        if ((Math.abs(mFSI.get(0).score - mFSI.get(1).score) < 0.06) || (mFSI.get(1).matchCount - mFSI.get(0).matchCount > 3)) {
            // Adds back exactly what was decayed, so ambiguous scans leave the confidence
            // unchanged.
            FDI.possiblity += (float) timeDiff / STANDARD_TIME_DIFF;
            return FDI;

        } else {

            // When the current floor still leads, the net change is plus one decay step. For
            // example, at 0.5 with a 3500 ms gap it goes 0.5, then 0, then 1.0.
            if ((mFSI.get(0).floor == FDI.floor) || (scoresav >= mFSI.get(0).score)) {

                FDI.possiblity += 2 * (float) timeDiff / STANDARD_TIME_DIFF;
            }
            if (FDI.possiblity > 1) {
                FDI.possiblity = 1;
            }
            // Without reinforcement, the same 0.5 and 3500 ms would end at 0, which is at or below
            // 0.2, so the leader takes over.
            if (FDI.possiblity > 0.2) {
                return FDI;
            } else {
                Collections.sort(mFSI, new CompareFSIbyScoreThenMatchCount());
                // The new floor starts at full confidence, and its match count is stored as
                // confidentLevel.
                FDI = new FloorDetermineInfo(mFSI.get(0).index, mFSI.get(0).floor, mFSI.get(0).matchCount, true);
                FDI.possiblity = 1;
                return FDI;

            }
        }
    }

    /**
     * Returns true as soon as one scanned AP is found in the building list with both its recorded
     * maximum and its current level above -95 dBm. The binary search needs wifiBuildingAPLists
     * sorted in WiFiAP order.
     */
    static boolean isInThisBuilding(BuildingDataBase bdb, List<ScanResult> scanResult) {
        int count = 0;
        for (ScanResult mS : scanResult) {
            int index = Collections.binarySearch(bdb.wifiBuildingAPLists, new WiFiAP(WiFiAP.BSSIDStringToLongInt(mS.BSSID), mS.SSID));
            if (index < 0) {
                continue;
            }
            if (bdb.wifiBuildingAPLists.get(index).maxholdpower > MIN_POWER_LEVEL_1) {
                if (mS.level > MIN_POWER_LEVEL_1) {
                    count++;
                }
            }
            if (count >= WIFI_AP_INBUILDING_THRESHOLD) {
                break;
            }
        }
        if (count < WIFI_AP_INBUILDING_THRESHOLD) {
            return false;
        }
        return true;
    }

    /**
     * Same presence test, but made against the beacon list. It matches on Wi-Fi id through
     * Beacon.ComparatorBeaconWiFiById, which must match the list's sort order, and compares the
     * beacon's stored wifiPower.
     */
    static boolean isInThisBuildingTrilateration(BuildingDataBase bdb, List<ScanResult> scanResult) {
        int count = 0;
        for (ScanResult mS : scanResult) {
            Beacon mB = new Beacon();
            mB.id_wifi = WiFiAP.BSSIDStringToLongInt(mS.BSSID);
            mB.ssid = mS.SSID;
            mB.wifiPower = mS.level;
            int index = Collections.binarySearch(bdb.wifiBeaconList, mB, new Beacon.ComparatorBeaconWiFiById());
            if (index < 0) {
                continue;
            }
            if (bdb.wifiBeaconList.get(index).wifiPower > MIN_POWER_LEVEL_1) {

                if (mS.level > MIN_POWER_LEVEL_1) {
                    count++;
                }

            }
            if (count >= WIFI_AP_INBUILDING_THRESHOLD) {
                break;
            }
        }
        if (count < WIFI_AP_INBUILDING_THRESHOLD) {
            return false;
        }
        return true;
    }

    /**
     * 获取楼层的匹配数量和匹配分数
     */
    static List<FloorSaveInfo> GetFloorMatchCountAndScore(BuildingDataBase bdb, List<ScanResult> scanResult) {
        List<FloorSaveInfo> mFSI = new ArrayList<FloorSaveInfo>();
        int i = 0;
        // A floor's match count is the number of scanned APs at -95 dBm or stronger that the floor
        // records with a maximum above -95 dBm.
        for (MapDataBase floor : bdb.floorLists) {
            int matchCount = 0;
            for (ScanResult mS : scanResult) {
                if (mS.level < MIN_POWER_LEVEL_1) {
                    continue;
                }
                int index = Collections.binarySearch(floor.wifiapLists, new WiFiAP(WiFiAP.BSSIDStringToLongInt(mS.BSSID), mS.SSID));
                if (index < 0) {
                } else {
                    if (floor.wifiapLists.get(index).maxholdpower > MIN_POWER_LEVEL_1) {
                        matchCount++;
                    }
                }
            }
            FloorSaveInfo mF = new FloorSaveInfo(i++, floor);
            mF.matchCount = matchCount;
            mFSI.add(mF);
        }

        // Runs a running-winner tournament: the current best meets each following floor in turn.
        // Scores are overwritten at every meeting, so each floor keeps only the score from its
        // last comparison, and a lone floor keeps a score of 0.
        int index = 0;
        FloorSaveInfo mFMax = mFSI.isEmpty() ? null : mFSI.get(0);
        for (FloorSaveInfo mF : mFSI) {
            if (index == mFSI.size() - 1) {
                break;
            }
            index++;

            mFMax = TwoFloorsWiFiAPCompare(mFMax, mFSI.get(index), scanResult);
        }
        // Replaces any earlier trace with one line per floor, giving its match count and score
        // rounded to two decimals.
        RESULT = "LEVEL2 MATCHED" + "\r\n";
        for (i = 0; i < mFSI.size(); i++) {
            RESULT += FloorNumToString(mFSI.get(i).floor.floorNumber) + " mc:" + Integer.toString(mFSI.get(i).matchCount) + " score:" + Double.toString(Math.round(mFSI.get(i).score * 100) / 100d) + "\r\n";

        }
        return mFSI;
    }
}
