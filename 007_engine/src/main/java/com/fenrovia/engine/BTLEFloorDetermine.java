/*
 * Picks which floor of a building a device is on from a Bluetooth beacon scan, and decides whether
 * the device is inside the building at all. GetFloor(bdb, scan, lockList) is the entry point: it
 * runs one of two floor scorers, then lets the simulation mode, label regions, lock-floor regions
 * and a GPS position inside the map override the floor the scorer found. The newer scorer sums
 * per-floor beacon power into a decaying ScoreBoard kept on the BuildingDataBase. The older scorer
 * plays floors off against each other and keeps a falling "possiblity" in the shared FDI field.
 * All tuning values are static and shared, so label regions change them for every caller until
 * SetToDefaultParameters restores them.
 */
package com.fenrovia.engine;

import android.app.Activity;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.widget.TextView;

import com.fenrovia.engine.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * for beacon trigger floor change
 * */
public class BTLEFloorDetermine {

    /**
     * A scanned beacon louder than this (dBm) counts as proof of being inside in isInThisBuilding,
     * which then also clears the GPS suggestion.
     */
    private static final int DEFAULT_STRONG_POWER_LEVEL_FOR_BEACON = -70;
    /**
     * Working copy of the strong level: label field 6 can override it, and SetToDefaultParameters
     * puts it back to the constant.
     */
    private static int STRONG_POWER_LEVEL_FOR_BEACON = DEFAULT_STRONG_POWER_LEVEL_FOR_BEACON;

    /**
     * Minimum gap in milliseconds between two GPS floor-layer switches made from lock-floor
     * regions, measured against toggle_timestamp.
     */
    private static final long LOCK_FLOOR_TOGGLE_DURATION = 2000;

    //<<GPS
    //the number of beacons that minimum required to be found
    static int BTLE_AP_INBUILDING_THRESHOLD = 1;
    //thresholds for switching between beacons and GPS
    static int DEFAULT_BTLE_AP_IN_TO_OUT_GPS = 2;
    static int DEFAULT_BTLE_AP_OUT_TO_IN_GPS = 3;
    static int DEFAULT_MIN_POWER_LEVEL_FOR_GPS = -98;
    /**
     * Live hysteresis thresholds used by isInThisBuilding; label fields 4 and 5 override them, and
     * SetToDefaultParameters copies the DEFAULT_ values back in.
     */
    static int BTLE_AP_INBUILDING_IN_TO_OUT_GPS_THRESHOLD = DEFAULT_BTLE_AP_IN_TO_OUT_GPS;
    static int BTLE_AP_INBUILDING_OUT_TO_IN_GPS_THRESHOLD = DEFAULT_BTLE_AP_OUT_TO_IN_GPS;
    //<<GPS

    //<< beacon rule
    static int BTLE_AP_INFLOOR_THRESHOLD = 1;// number of beacon  for same floor
    //>> beacon rule
    static int BTLE_AP_TWO_FLOOR_DIFF_THRESHOLD = 5;
    /**
     * Both floors are -100 dBm: level 1 filters scan readings and floor max-hold power in match
     * counting, and level 2 is the base of the 5 dB ladder in TwoFloorsWiFiAPCompare.
     */
    static int MIN_POWER_LEVEL_1 = -100;
    static int MIN_POWER_LEVEL_2 = -100;
    /**
     * Only beacons heard above this RSSI count toward the GPS switching counter in
     * isInThisBuilding.
     */
    static int MIN_POWER_LEVEL_FOR_GPS =DEFAULT_MIN_POWER_LEVEL_FOR_GPS ;

    private static final double SCORE_THRESHOLD = .5;

    /**
     * Debug text built up by the older scorer and shown in tvFloorDetermine on the UI thread of
     * activity when both are set.
     */
    public static String RESULT;
    public static TextView tvFloorDetermine =null;
    public static Activity activity=null;

    /**
     * Per-floor working record for the older scorer: index is the floor's position in floorLists,
     * matchCount is filled by GetFloorMatchCountAndScore, and score is overwritten by every
     * TwoFloorsWiFiAPCompare round the floor takes part in.
     */
    static class FloorSaveInfo {
        public final int index;
        public final MapDataBase floor;
        public int matchCount = 0;
        public double score = 0; //ratio of beacon votes to scan size

        FloorSaveInfo(int i, MapDataBase floor) {
            index = i;
            this.floor = floor;
        }
    }
    /**
     * Result handed back to callers. index is the floor's position in floorLists, floor may be
     * null when not in the building, and possiblity is only used by the older scorer to decide
     * when FDI may change.
     */
    public static class FloorDetermineInfo {
        public final int index;
        public MapDataBase floor;
        public final boolean inThisBuilding;
        public  final float  confidentLevel;
        public MapDataBase secondPossibleFloor=null;
        /**
         * Starts at 1 when FDI is chosen and falls with the time between scans unless the same
         * floor keeps winning; at 0.2 or below the older scorer switches floors.
         */
        private float possiblity =0;

        FloorDetermineInfo(int i, MapDataBase floor, float cl, boolean inbuilding) {
            index = i;
            this.floor = floor;
            inThisBuilding = inbuilding;
            confidentLevel =cl;
        }
    }
    static  private  final int DISTANCE_MAX_ERROR=5;
    private static SAILS sails = null;
    static MapDataBase SIMULATION_FLOOR;
    /**
     * FDI survives between calls and is the floor the older scorer currently holds to.
     */
    private static FloorDetermineInfo lastFloor = null,
            FDI; //main floor determine
	private  static int confirmCount =0 ,ConfirmCount= 4;
    /**
     * Time of the previous older-scorer call; it starts at 0, so the first timeDiff is very large.
     */
    private static long lastTimeStamp = 0;
    private static MapDataBase switchFloor = null;
    private static int STANDARD_TIME_DIFF = 3500;//milisecond , about confidentlevel change from 0.0 to 1

    /**
     * Orders by more matched beacons first, then by higher score. Scores are compared as whole
     * hundredths, so 0.514 and 0.519 count as equal.
     */
    private static class CompareFSIbyMatchCountThenScore implements Comparator<FloorSaveInfo> {

        @Override
        public int compare(FloorSaveInfo f1, FloorSaveInfo f2) {
            if( f1.matchCount > f2.matchCount)
                return -1;
            else if(f1.matchCount < f2.matchCount)
                return 1;
            else
                return (int)(f2.score*100)-(int)(f1.score*100);
        }
    }
    /**
     * Orders by higher score first, and on equal scores by higher matchCount; GetFloor uses it so
     * that mFSI.get(0) is the best floor.
     */
    private static class CompareFSIbyScoreThenMatchCount implements Comparator<FloorSaveInfo> {

        @Override
        public int compare(FloorSaveInfo f1, FloorSaveInfo f2) {
            if( f1.score > f2.score)
                return -1;
            else if(f1.score == f2.score)
                return f2.matchCount-f1.matchCount;
            else
                return 1;
        }
    }

    /**
     * Forces the beacon-to-floor table to be rebuilt on the next getScore, gives the newer scorer
     * an empty ScoreBoard, and restarts its decay clock at now.
     */
    static void clearFloorDetermineData(SAILS sails) {
        sails.mSailsLocManager.currentBDB.FloorDetermineDatabase = null;
        sails.mSailsLocManager.currentBDB.ScoreBoard = new SparseArray<Double>();
        sails.mSailsLocManager.currentBDB.FloorLastTimeStamp = System.currentTimeMillis();
    }

    /**
     * Builds a map from beacon id to the max hold power of that beacon on each floor.
     * */
    private static void ProcessFloorData(BuildingDataBase bdb) {
        // The table is built once and cached on the building; only clearFloorDetermineData nulls
        // it so that it is rebuilt.
        if (bdb.FloorDetermineDatabase != null)
            return;
        // Key is the beacon id; the value maps floorNumber to that beacon's max-hold power on the
        // floor. A beacon listed on three floors ends up with three entries.
        bdb.FloorDetermineDatabase = new LongSparseArray<SparseArray<Double>>();
        for (MapDataBase mdb : bdb.floorLists) {
            for (Beacon b : mdb.btapLists) {
                SparseArray<Double> maxPowerMap = bdb.FloorDetermineDatabase.get(b.id_btle);
                if (maxPowerMap == null) {
                    maxPowerMap = new SparseArray<Double>();
                    bdb.FloorDetermineDatabase.put(b.id_btle, maxPowerMap);
                }
                // If the same beacon appears twice on one floor, the later list entry replaces the
                // earlier one.
                maxPowerMap.put(mdb.floorNumber, b.btlemaxholdpower);
            }
        }
    }

    /**
     * Formats a floor number for the debug text: -3 gives "B03", -12 gives "B12", 0 gives "Lobby",
     * 7 gives "F07" and 12 gives "F12".
     */
    private static String FloorNumToString(int FloorNum){
        String Stemp = null;
        if(FloorNum <= -10)
            Stemp = "B"+ (-FloorNum);
        else if(FloorNum >-10 && FloorNum< 0)
            Stemp = "B0"+ (-FloorNum);
        else if(FloorNum == 0)
            Stemp = "Lobby";
        else if(FloorNum<10 && FloorNum>0)
            Stemp = "F0"+ FloorNum;
        else if (FloorNum >=10)
            Stemp = "F"+ FloorNum;
        return Stemp;

    }

    /**
     * The static SAILS instance is read by GetFloor and SetToDefaultParameters, so it has to be
     * set before either runs.
     */
    static void setSAILS(SAILS sails) {
        BTLEFloorDetermine.sails = sails;
    }


    /**
     * Sets the live GPS thresholds and the beacon RSSI floor for GPS counting.
     */
    static void setGPSThresholdParameter(int in_to_out_count,int out_to_in_count,int beacon_min_power){
        BTLE_AP_INBUILDING_IN_TO_OUT_GPS_THRESHOLD = in_to_out_count;
        BTLE_AP_INBUILDING_OUT_TO_IN_GPS_THRESHOLD = out_to_in_count;
        MIN_POWER_LEVEL_FOR_GPS = beacon_min_power;

        // The defaults are overwritten as well, so a later SetToDefaultParameters returns to these
        // values rather than to the starting 2, 3 and -98.
        DEFAULT_BTLE_AP_IN_TO_OUT_GPS = in_to_out_count;
        DEFAULT_BTLE_AP_OUT_TO_IN_GPS = out_to_in_count;
        DEFAULT_MIN_POWER_LEVEL_FOR_GPS = beacon_min_power;
    }

    /**
     * Compares two floors against one scan and returns the likelier one, writing a fresh score
     * into both. Ties go to f1, which keeps the current leader in GetFloorMatchCountAndScore.
     */
    private static FloorSaveInfo TwoFloorsWiFiAPCompare(FloorSaveInfo f1, FloorSaveInfo f2, List<Satellite> scanResult) {
        int f1count = 0, f2count = 0;
        for (Satellite mS : scanResult) {
            // RSSI_OFFSET (15) raises every reading, so a -110 dBm beacon becomes -95 and passes
            // the -100 floor.
            if (mS.getRSSI() + RSSI_OFFSET < MIN_POWER_LEVEL_2 )
                continue;
            if("sailstech".equals("ipsmap")) {
                if (mS.mBeacon.mac_btle == null || mS.mBeacon.mac_btle.length() != 17 || mS.mBeacon.mac_btle.toUpperCase().contains("B4:AB:2C:F") && !"0".equals(mS.mBeacon.mac_btle.substring(16, 17)) && !"1".equals(mS.mBeacon.mac_btle.substring(16, 17)) && !"2".equals(mS.mBeacon.mac_btle.substring(16, 17)))
                    continue;
            }
            // Binary search needs btapLists sorted by beacon id with the same comparator; a
            // negative index means the beacon is not listed on that floor.
            int f1index = Collections.binarySearch(f1.floor.btapLists, mS.mBeacon, new Beacon.ComparatorBeaconBTLEById()); // at floor 1
            int f2index = Collections.binarySearch(f2.floor.btapLists, mS.mBeacon, new Beacon.ComparatorBeaconBTLEById()); // at floor 2
            // Walks eleven thresholds from -50 down to -100 dBm in 5 dB steps. A reading of -80
            // becomes -65 after the offset and takes part at j=35 down to 0, which is 8 levels;
            // the louder a beacon, the more levels it votes at.
            for (int j = 50; j >= 0; j -= 5)
            {
                if (mS.getRSSI() + RSSI_OFFSET < MIN_POWER_LEVEL_2 + j)
                    continue;
                // Per-level copies, so a floor whose max-hold power is under this level is treated
                // as lacking the beacon only here, not at lower levels.
                int f1i = f1index, f2i = f2index;

                if (f1index >= 0) {
                    if (f1.floor.btapLists.get(f1index).btlemaxholdpower < MIN_POWER_LEVEL_2 + j)
                        f1i = -1;
                    else
                        f1count++;
                }

                if (f2index >= 0) {
                    if (f2.floor.btapLists.get(f2index).btlemaxholdpower < MIN_POWER_LEVEL_2 + j)
                        f2i = -1;
                    else
                        f2count++;
                }
                // When exactly one floor both lists the beacon and has max-hold power at this
                // level, that floor gets a second point. f1i > f2i picks the one whose index is
                // not -1.
                if (f1i < 0 || f2i < 0) {
                    if (f1i >= 0 || f2i >= 0) {
                        if (f1i > f2i)
                            f1count++;
                        else
                            f2count++;
                    }
                }
            }
        }
        // A floor with no matched beacons from GetFloorMatchCountAndScore gets its ladder count
        // dropped to zero, so it cannot win on ladder points alone.
        int f1mc = f1.matchCount, f2mc = f2.matchCount;
        if (f1mc == 0) {
            f1mc = 1;
            f1count = 0;
        }
        if (f2mc == 0) {
            f2mc = 1;
            f2count = 0;
        }

        // The score is the count divided by the total scan size, including beacons skipped above.
        // For example, 16 points from a 10-beacon scan gives 1.6.
        f1.score = (double) f1count / scanResult.size();
        f2.score = (double) f2count / scanResult.size();

        if (f1count < f2count)
            return f2;
        else {
            return f1;
        }
    }
    /**
     * Time of the last GPS floor-layer switch, used with LOCK_FLOOR_TOGGLE_DURATION to keep layers
     * from flipping back and forth.
     */
    private static long toggle_timestamp= System.currentTimeMillis();

    /**
     * Step-speed FACTOR saved before a label region replaced it; a non-zero value means there is
     * something to restore on leaving.
     */
    private static double mSSP_FACTOR =0;
    /**
     * Chooses between the ScoreBoard scorer (GetFloorNew) and the possiblity scorer (the
     * two-argument GetFloor).
     */
    static  boolean useNewAlgorithm = true;
    static boolean isLockFloor() { return  LOCK_FLOOR; }
    /**
     * Overrides are checked in a fixed order, and each one that fires returns early: simulation
     * floor, label region, lock-floor list, then a GPS position inside the map. The
     * threshold-region step only sets the trace angle and does not return.
     */
    static FloorDetermineInfo GetFloor(BuildingDataBase bdb , List<Satellite> scanResult,List<LocationRegion> lockFloorList) {
        FloorDetermineInfo fdi;
        if(useNewAlgorithm)
            fdi = GetFloorNew(bdb,scanResult);
        else
            fdi = GetFloor(bdb,scanResult);
        //simulation floor
        if(sails.checkMode(8192)){
            // In simulation mode the scorer's result keeps its flags, but its floor is replaced by
            // SIMULATION_FLOOR.
            fdi.floor = SIMULATION_FLOOR;
            return fdi;
        }
        // traceBoundAngle ends at 0.5 if any threshold region on the current floor contains the
        // position, and at 45 otherwise, because the loop stops at the first match.
        if(sails != null && sails.mSailsLocManager.thresholdRegions.size() != 0
                && !Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude())) {
            for (LocationRegion lr : sails.mSailsLocManager.thresholdRegions) {
                if (sails.getFloorNumber() == lr.floor.floorNumber && lr.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                    sails.mSailsLocManager.mSSP.traceBoundAngle = 0.5f;
                    break;
                }
                else
                    sails.mSailsLocManager.mSSP.traceBoundAngle = 45;
            }
        }

        // Label regions carry a comma-separated parameter list. While the position is inside one,
        // its values replace the defaults and dead reckoning is switched on; outside all of them,
        // the defaults come back.
        if(sails != null && sails.mSailsLocManager.labelRegions.size() != 0) {
            {
                try {
                    float step_speed = 0,gps_accuracy = 0,gps_lockrange = 0,beacon_rssi_threashold = 0,inToOut = 0,outToIn = 0,beacon_strong = 0,gps_cov = 0,offset_angle = 0;
                    boolean lock_floor = false;
                    // Only a region on the current floor that contains a valid (non-NaN) position
                    // applies, and the first such region wins.
                    for (LocationRegion lr : sails.mSailsLocManager.labelRegions) {
                        if (sails.getFloorNumber() == lr.floor.floorNumber
                                && !Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude())
                                && lr.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                            if (lr.label.length() != 0) {
                                try {
                                    // Spaces are removed before splitting. For example, "1.2, 20"
                                    // becomes fields "1.2" and "20". Empty fields are skipped, and
                                    // a zero in a numeric field later means leaving that value at
                                    // its default.
                                    String label = lr.label.replaceAll("\\s", "");
                                    String sarray[] = label.split(",");
                                    int i = 0;
                                    for (String mS : sarray) {
                                        // Field 0 is applied on every call, not only when the
                                        // region changes. The current FACTOR is saved only when
                                        // dead reckoning is off, so mSSP_FACTOR keeps the value
                                        // from before the region.
                                        if (i == 0) {
                                            if (mS.length() > 0 && !" ".equals(mS)) {
                                                //foot stepping speed
                                                if (!sails.mSailsLocManager.deadnocking && !sails.mSailsLocManager.forceDeanocking)
                                                    mSSP_FACTOR = sails.mSailsLocManager.mSSP.FACTOR;
                                                sails.mSailsLocManager.mSSP.FACTOR = Float.parseFloat(mS);
                                            }
                                        } else if (i == 1) {
                                            if (mS.length() > 0 && !" ".equals(mS)) {
                                                //accuracy value
                                                gps_accuracy = Float.parseFloat(mS);
                                            }
                                        } else if (i == 2) {
                                            if (mS.length() > 0 && !" ".equals(mS)) {
                                                //lock range
                                                gps_lockrange = Float.parseFloat(mS);
                                            }
                                        } else if (i == 3) {
                                            if (mS.length() > 0 && !" ".equals(mS)) {
                                                beacon_rssi_threashold = Float.parseFloat(mS);
                                            }
                                        } else if (i == 4) {
                                            if (mS.length() > 0 && !" ".equals(mS)) {
                                                inToOut = Float.parseFloat(mS);
                                            }
                                        } else if (i == 5) {
                                            if (mS.length() > 0 && !" ".equals(mS)) {
                                                outToIn = Float.parseFloat(mS);
                                            }
                                        } else if (i == 6) {
                                            if (mS.length() > 0 && !" ".equals(mS)) {
                                                beacon_strong = Float.parseFloat(mS);
                                            }
                                        } else if (i == 7) {
                                            if (mS.length() > 0 && !" ".equals(mS)) {
                                                gps_cov = Float.parseFloat(mS);
                                            }
                                        } else if (i == 8) {
                                            // Field 8 turns the floor lock on for any non-empty
                                            // value other than "0".
                                            if (mS.length() > 0 && !" ".equals(mS) && !"0".equals(mS)) {
                                                lock_floor = true;
                                            }
                                        } else if (i == 9) {
                                            if (mS.length() > 0 && !" ".equals(mS)) {
                                                //magnetic offset angle
                                                offset_angle = Float.parseFloat(mS);
                                            }
                                        }
                                        // i is the field position; a field that fails to parse
                                        // ends the loop through the catch below, and fields
                                        // already read are still used.
                                        i++;
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The other parameters are applied only on entering a new region.
                            // SetToDefaultParameters clears saveFreedom, so it must run before
                            // saveFreedom is set to lr.
                            if (saveFreedom != lr) {
                                SetToDefaultParameters();
                                saveFreedom = lr;
                                Log.e("SAILS", "set freedom parameters");
                                //parameter 2
                                if (sails.mSailsLocManager.gpsLocation != null && gps_accuracy != 0)
                                    sails.mSailsLocManager.gpsLocation.gpsAccuracyReq = gps_accuracy;

                                //parameter 3
                                if (sails.mapView != null && sails.mapView.getRoutingManager() != null && gps_lockrange != 0) {
                                    sails.mapView.getRoutingManager().isSetPathLockRange = true;
                                    sails.mapView.getRoutingManager().pathLockRange = gps_lockrange;
                                }
                                //parameter 4,5,6
                                if (inToOut != 0)
                                    BTLE_AP_INBUILDING_IN_TO_OUT_GPS_THRESHOLD = (int) inToOut;
                                if (outToIn != 0)
                                    BTLE_AP_INBUILDING_OUT_TO_IN_GPS_THRESHOLD = (int) outToIn;
                                if (beacon_rssi_threashold != 0)
                                    MIN_POWER_LEVEL_FOR_GPS = (int) beacon_rssi_threashold;
                                if (beacon_strong != 0)
                                    STRONG_POWER_LEVEL_FOR_BEACON = (int) beacon_strong;
                                if (gps_cov != 0)
                                    sails.mSailsLocManager.mFLD.gpsCovariance = gps_cov;
                                if (lock_floor)
                                    LOCK_FLOOR = true;
                                if(offset_angle != 0)
                                    sails.mSailsLocManager.mHeading.magOffsetAngle = offset_angle;
                                // Moves the fused position to the current coordinates and drops
                                // buffered steps, so steps taken under the old parameters are not
                                // replayed.
                                sails.mSailsLocManager.mFLD.directAssignLatLon(sails.getLatitude(),sails.getLongitude());
                                sails.mSailsLocManager.mFLD.clearSaveSteps();


                            }
                            // Inside a label region, the lock-floor and GPS checks below are
                            // skipped. The scorer's floor is used when it says in-building;
                            // otherwise the region's own floor is returned with confidence 1.
                            sails.mSailsLocManager.deadnocking = true;
                            Log.e("sails", "deadnocking true");
                            if (fdi != null && fdi.inThisBuilding) {
                                Log.e("sails", "floor:" + fdi.floor.floorDesc);
                                return fdi;
                            }
                            return new FloorDetermineInfo(0, lr.floor, 1, true);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when no label region applied. The saved step FACTOR is restored and the
            // position is re-anchored before defaults are reapplied.
            if((sails.mSailsLocManager.deadnocking || sails.mSailsLocManager.forceDeanocking) && mSSP_FACTOR !=0)
            {
                sails.mSailsLocManager.mSSP.FACTOR =mSSP_FACTOR;
                sails.mSailsLocManager.mFLD.directAssignLatLon(sails.getLatitude(),sails.getLongitude());
                sails.mSailsLocManager.mFLD.clearSaveSteps();
            }
            SetToDefaultParameters();
            sails.mSailsLocManager.deadnocking = false;
            Log.e("sails", "deadnocking false");
        }
        boolean inFloorLock= false;
        // A non-empty lock list ends the override chain here: fdi is returned whether or not a
        // region matched, so the GPS-in-map check below does not run.
        if(sails != null && lockFloorList!=null && lockFloorList.size()!= 0){
            String ts = sails.getFloor();
            if(!Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude()) && sails.mSailsLocManager.gpsMapDatabase != null) {
                for (LocationRegion lr : lockFloorList) {
                    // First, a GPS-area region can switch the GPS floor layer to its floor, but at
                    // most once every 2000 ms, and only when checkMode(2048) holds and the layer
                    // differs.
                    if (lr.gpsArea && sails.checkMode(2048) && lr.isInRegion(sails.getLongitude(), sails.getLatitude())
                            && !sails.mSailsLocManager.gpsMapDatabase.floorName.equals(lr.floor.floorName) && (System.currentTimeMillis() - toggle_timestamp) > LOCK_FLOOR_TOGGLE_DURATION) {
                        sails.setGPSFloorLayerInternal(lr.floor.floorName);
                        toggle_timestamp = System.currentTimeMillis();
                        inFloorLock = true;
                        break;
                    }
                }
                // Otherwise, a region on the currently shown floor that contains the position pins
                // the result to that floor, but only when the scorer found a floor.
                if (!inFloorLock) {
                    for (LocationRegion lr : lockFloorList) {
                        if (lr.floor.floorName.equals(ts) && lr.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                            if (fdi.floor != null)
                                fdi.floor = lr.floor;
                            inFloorLock = true;
                            break;
                        }
                    }
                }
            }
            // With no lock in effect, the GPS layer is returned to sails.gpsFloorLayer, under the
            // same 2000 ms throttle.
            if(!inFloorLock&& sails.gpsFloorLayer.length()!=0 && sails.mSailsLocManager.gpsMapDatabase != null && sails.checkMode(2048)
                    && !sails.mSailsLocManager.gpsMapDatabase.floorName.equals(sails.gpsFloorLayer) && (System.currentTimeMillis() - toggle_timestamp) > LOCK_FLOOR_TOGGLE_DURATION){
                sails.setGPSFloorLayerInternal(sails.gpsFloorLayer);
                toggle_timestamp = System.currentTimeMillis();
            }
            return fdi;
        }
        // With GPS in use and the position inside the map, the GPS floor wins with confidence 1
        // over the beacon result.
        if (sails.isUseGPS()) {
            double lon = sails.getLongitude(), lat = sails.getLatitude();
            if (sails.mSailsLocManager.gpsMapDatabase != null && !Double.isNaN(lon) && !Double.isNaN(lat)) {
                if (sails.mapView != null && sails.mapView.isInMap(new GeoPoint(lat, lon)))
                    return new FloorDetermineInfo(0, sails.mSailsLocManager.gpsMapDatabase, 1, true);
            }
        }
        return fdi;
    }
    /**
     * Undoes every label-region override: GPS accuracy back to 35, the path lock range back to the
     * routing default, thresholds back to the DEFAULT_ fields, GPS covariance and magnetic offset
     * reset, and the floor lock released.
     */
    static void SetToDefaultParameters(){

        Log.e("SAILS", "set to default parameters");
        // Clearing saveFreedom means the next label region entered, even the same one, applies its
        // parameters again.
        saveFreedom = null;
        //parameter 2
        if (sails.mSailsLocManager.gpsLocation != null)
            sails.mSailsLocManager.gpsLocation.gpsAccuracyReq = 35.0f;

        //parameter 3
        if (sails.mapView != null && sails.mapView.getRoutingManager() != null) {
            sails.mapView.getRoutingManager().isSetPathLockRange = false;
            sails.mapView.getRoutingManager().pathLockRange =PathRoutingManager.DEFAULT_GPS_OUTSIDE_LOCK_RANGE;
        }
        //parameter 4,5,6
        BTLE_AP_INBUILDING_IN_TO_OUT_GPS_THRESHOLD = DEFAULT_BTLE_AP_IN_TO_OUT_GPS;
        BTLE_AP_INBUILDING_OUT_TO_IN_GPS_THRESHOLD = DEFAULT_BTLE_AP_OUT_TO_IN_GPS;
        MIN_POWER_LEVEL_FOR_GPS = DEFAULT_MIN_POWER_LEVEL_FOR_GPS;
        STRONG_POWER_LEVEL_FOR_BEACON = DEFAULT_STRONG_POWER_LEVEL_FOR_BEACON;
        //parameter 8
        if(sails.mSailsLocManager.mFLD != null)
        sails.mSailsLocManager.mFLD.gpsCovariance= FinalLocationDetermine.DEFAULT_DEADNOCKING_GPS_COVARIANCE;
        //parameter 9
        sails.mSailsLocManager.mHeading.magOffsetAngle = 0;
        //lock floor
        LOCK_FLOOR = false;
    }
    /**
     * Returns a floorNumber-to-score map built from the first nine scan entries. Each beacon adds
     * (maxHoldPower + 100) × (8 − position) to every floor that lists it.
     */
    public static SparseArray<Double> getScore(BuildingDataBase bdb, List<Satellite> scanResult) {
        if (bdb.FloorDetermineDatabase == null)
            ProcessFloorData(bdb);
        SparseArray<Double> score = new SparseArray<Double>();
        int i = 0;
        // Earlier entries weigh more. A beacon at position 0 with max-hold -70 adds 30 × 8 = 240;
        // one at position 3 with max-hold -80 adds 20 × 5 = 100. Beacons missing from the table
        // still use up a position.
        for (Satellite beacon : scanResult) {
            SparseArray<Double> map = bdb.FloorDetermineDatabase.get(beacon.mBeacon.id_btle);
            if (map != null) {
                for (int j = 0; j < map.size(); j++) {
                    int key = map.keyAt(j);
                    // Power below -100 gives a negative value, which the clamp below turns into 0
                    // instead of subtracting from the floor.
                    double val = map.valueAt(j) + 100;
                    val *= 8 - i;
                    Double s = score.get(key);
                    if(val < 0)
                        val = 0;
                    if (s == null)
                        score.put(key, val);
                    else
                        score.put(key, s + val);
                }
            }
            i++;
            // Stops after position 8, whose weight is 0, so at most eight entries change the
            // scores.
            if (i > 8)
                break;
        }
        return score;
    }

    /**
     * Newer scorer: picks this scan's best floor from getScore, then smooths it through the
     * building's ScoreBoard, so one noisy scan cannot move the floor. Needs ScoreBoard to be
     * non-null, as set by clearFloorDetermineData.
     */
    static FloorDetermineInfo GetFloorNew(BuildingDataBase bdb, List<Satellite> scanResult) {
       boolean isInbuilding =  isInThisBuilding(bdb, scanResult);
       if (!isInbuilding) {
           Log.i("Not in this building", Boolean.toString(isInbuilding));
           return new FloorDetermineInfo(0, null, 0.0f, false);
       }
        SparseArray<Double> score = getScore(bdb, scanResult);


        if (score.size() == 0)
            return new FloorDetermineInfo(0, null, 0.0f, false);

        // SparseArray keys are sorted, so on equal scores the lowest floor number is kept. If
        // every score is 0, the first key stays chosen, because 0 never exceeds Double.MIN_VALUE.
        int floorNumber = score.keyAt(0);
        double save = Double.MIN_VALUE;

        for (int k = 0; k < score.size(); k++) {
            double s = score.valueAt(k);
            if( s> save)
            {
                floorNumber = score.keyAt(k);
                save = s;
            }
        }
        boolean added = false;
        double timestamp = System.currentTimeMillis()/1000.0;

        // The winning floor gains 1.5, up to a cap of 9; every other floor loses one point per
        // second since the last call, down to 0. For example, {1:5, 2:0} with floor 2 winning 1.2
        // s later becomes {1:3.8, 2:1.5}, so floor 1 is still reported.
        for (int l=0; l< bdb.ScoreBoard.size(); l++) {
            double val = bdb.ScoreBoard.valueAt(l);
            if (bdb.ScoreBoard.keyAt(l) == floorNumber)//same score with different floor will choose the first
            {
                added = true;
                val += 1.5;

                if( val > 9)
                    val = 9;
            }
            else{
                val = val - (timestamp-bdb.FloorLastTimeStamp/1000.0);
                if( val < 0)
                    val = 0;
            }
            bdb.ScoreBoard.setValueAt(l,val);
        }
        // A floor seen for the first time enters with 2.0, and its geo fingerprint is loaded once;
        // a load failure is only printed.
        if(!added)
        {
            bdb.ScoreBoard.put(floorNumber,2.0);
            //load the fingerprint of the newly seen floor
            for(MapDataBase mdb: bdb.floorLists){
                if(mdb.floorNumber==floorNumber&&!mdb.isLoadGeoFingerPrint()){
                    try {
                        mdb.loadGeoFingerPrint(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The highest ScoreBoard value wins; ties go to the lower floor number because the
        // comparison is strict.
        int finalFloorNumber = bdb.ScoreBoard.keyAt(0);
        double finalScore = bdb.ScoreBoard.valueAt(0);
        for (int l=0; l< bdb.ScoreBoard.size(); l++) {
            if (finalScore < bdb.ScoreBoard.valueAt(l))
            {
                finalFloorNumber = bdb.ScoreBoard.keyAt(l);
                finalScore = bdb.ScoreBoard.valueAt(l);
            }
        }

        // index is the floor's position in floorLists. If no floor has finalFloorNumber, mdb stays
        // null and index equals the list size.
        MapDataBase mdb = null;
        int index = 0;
        for(MapDataBase floor : bdb.floorLists){
            if(floor.floorNumber == finalFloorNumber)
            {
                mdb = floor;
                break;
            }
            index++;
        }
        // Stamped after the decay step, so the next call's decay covers exactly the time between
        // the two calls.
        bdb.FloorLastTimeStamp = System.currentTimeMillis();
        return new FloorDetermineInfo(index, mdb, 1, true);
    }

    /**
     * Older scorer: ranks floors by score, then holds on to FDI while its possiblity stays above
     * 0.2, switching only after the top-ranked floor has differed long enough.
     */
    static FloorDetermineInfo GetFloor(BuildingDataBase bdb, List<Satellite> scanResult) {

        // timeDiff is measured from the previous call, so the possiblity changes below scale with
        // how often scans arrive.
        long timeDiff = System.currentTimeMillis() - lastTimeStamp;
        lastTimeStamp = System.currentTimeMillis();
        RESULT = "NOT IN THIS BUILDING";
        int index = 0;

        boolean isInbuilding =  isInThisBuilding(bdb, scanResult);
        if (!isInbuilding) {
            Log.i("Not in this building", Boolean.toString(isInbuilding));
            return new FloorDetermineInfo(0, null, 0.0f, false);
        }

        // A building lock floor bypasses scoring; it is returned with its position in floorLists
        // and confidence 0.
        if( bdb.getLockFloor()!= null){
            for (MapDataBase floor : bdb.floorLists) {
                if(floor == bdb.getLockFloor())
                    break;
                index++;
            }

            return new FloorDetermineInfo(index, bdb.getLockFloor(), 0, true);
        }
        // Sorting by score first means mFSI.get(0) is the floor with the best ladder score.
        List<FloorSaveInfo> mFSI = GetFloorMatchCountAndScore(bdb, scanResult);
        Collections.sort(mFSI, new CompareFSIbyScoreThenMatchCount());

        // Debug text reflects the previous decision, because FDI has not been updated yet.
        if (FDI != null) {
            RESULT += "Choose:" + FloorNumToString(FDI.floor.floorNumber) + "\r\n";
            RESULT += "possiblity:" + (Math.round(FDI.possiblity * 100) / 100.0f);
            if(activity != null && tvFloorDetermine != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvFloorDetermine.setText(RESULT);
                    }
                });
            }
        }

        // An empty list means the building has no floors.
        if (mFSI.size() == 0 )
            return new FloorDetermineInfo(0, null, 0, false);
        if (mFSI.size() == 1) {
            // A single floor is accepted when more than one beacon matched, or when its
            // wifiapLists is empty.
            if (mFSI.get(0).matchCount > BTLE_AP_INFLOOR_THRESHOLD || mFSI.get(0).floor.wifiapLists.size() < BTLE_AP_INFLOOR_THRESHOLD) {
                if(!mFSI.get(0).floor.isLoadGeoFingerPrint()) {
                    try {
                        mFSI.get(0).floor.loadGeoFingerPrint(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                FDI =  new FloorDetermineInfo(mFSI.get(0).index, mFSI.get(0).floor, 1, true);
                FDI.possiblity = 1;
                return FDI;
            }
            else
                return new FloorDetermineInfo(0, null, 0, false);
        }
        if(!mFSI.get(0).floor.isLoadGeoFingerPrint()) {
            try {
                mFSI.get(0).floor.loadGeoFingerPrint(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On the first decision there is nothing to hold to, so the top floor is taken at once
        // with possiblity 1.
        if (FDI == null) {
            FDI = new FloorDetermineInfo(mFSI.get(0).index, mFSI.get(0).floor, mFSI.get(0).matchCount, true);
            FDI.possiblity = 1;
            return FDI;
        }
        // With timeDiff 1750 ms the ratio is 0.5. Possiblity loses 0.5, regains 1.0 if FDI's floor
        // still ranks first, and regains 0.3 if the top two match counts tie or are reversed. Two
        // straight 1750 ms scans led clearly by another floor take it from 1 to 0 and cause a
        // switch.
        FDI.possiblity -= (float) (timeDiff) / (STANDARD_TIME_DIFF);



        int matchcountsav = 0;
        double scoresav = 0;
        for (FloorSaveInfo mF : mFSI) {
            if (mF.floor == FDI.floor) {
                matchcountsav = mF.matchCount;
                scoresav = mF.score;
            }
        }

        if ((mFSI.get(0).matchCount - mFSI.get(1).matchCount) <= 0) {

            FDI.possiblity += (0.6) * (float) (timeDiff) / (STANDARD_TIME_DIFF);
        }

        // The current floor ranking first more than cancels the decay, so a steady floor stays at
        // the cap of 1.
        if (mFSI.get(0).floor == FDI.floor) {
            FDI.possiblity += 2.0f * (timeDiff) / (STANDARD_TIME_DIFF);
        }

        if (FDI.possiblity > 1)
            FDI.possiblity = 1;
        // Values above 0.2 keep FDI unchanged; values at or below 0.2 replace it with the
        // top-ranked floor, starting again at 1.
        if (FDI.possiblity > 0.2)
        {
            //end of determine
        } else {
            // for floor change
            Collections.sort(mFSI, new CompareFSIbyScoreThenMatchCount());
            FDI = new FloorDetermineInfo(mFSI.get(0).index, mFSI.get(0).floor, mFSI.get(0).matchCount, true);
            FDI.possiblity = 1;
        }
        return FDI;
    }

    /**
     * Label region whose parameters are currently applied, or null when the defaults are in
     * effect.
     */
    private static LocationRegion saveFreedom =null;
    /**
     * Set by label field 8 and cleared by SetToDefaultParameters; read by callers through
     * isLockFloor.
     */
    private static boolean LOCK_FLOOR =false;

    /**
     * Added to raw RSSI in TwoFloorsWiFiAPCompare only; the other threshold checks use raw values.
     */
    private static double  RSSI_OFFSET=15;
    ///////////////////////////////////
    /* suggestSwitchToGPS */
    //////////////////////////////////
    static boolean suggestSwitchToGPS = false;
    /**
     * Current GPS suggestion, which flips in isInThisBuilding only after five agreeing
     * once-per-second checks.
     */
    static boolean suggestSwitchToGPS() {
        return suggestSwitchToGPS;
    }
    private static long lastSuggestTimestamp = 0;

    /**
     * Counts consecutive one-second checks that favour flipping the suggestion, and resets to 0
     * when a check disagrees.
     */
    static int switch_count = 0; //filter for switching

    /**
     * Decides whether the scan comes from inside this building and updates the GPS suggestion as a
     * side effect. Needs btleFPBeaconList sorted by beacon id.
     */
    static boolean isInThisBuilding(BuildingDataBase bdb, List<Satellite> scanResult)
    {
        int count = 0, count_gps = 0;
        boolean beacon_strong=false;

        for (Satellite satellite : scanResult) {
            // Beacons not in the building's fingerprint list are ignored by all three counters.
            int index = Collections.binarySearch(bdb.btleFPBeaconList, satellite.mBeacon, new Beacon.ComparatorBeaconBTLEById());

            if (index < 0)
                continue;
            // count only matters for the early stop below; the result depends on count_gps and
            // beacon_strong.
            if(bdb.btleFPBeaconList.get(index).btlemaxholdpower> MIN_POWER_LEVEL_1 && satellite.getRSSI() > MIN_POWER_LEVEL_1)
                count++;

            if(satellite.getRSSI() > STRONG_POWER_LEVEL_FOR_BEACON)
                beacon_strong = true;

            if (satellite.getRSSI() > MIN_POWER_LEVEL_FOR_GPS)
                count_gps++;

            //stop counting once enough beacons are found
            if (count > BTLE_AP_INBUILDING_THRESHOLD && count_gps>=BTLE_AP_INBUILDING_OUT_TO_IN_GPS_THRESHOLD)
                break;
        }

        // The suggestion is updated at most once per second, however often scans arrive, so five
        // checks take about five seconds.
        if(System.currentTimeMillis() - lastSuggestTimestamp > 1000){
            lastSuggestTimestamp = System.currentTimeMillis();
            // Hysteresis: while suggesting GPS, 3 or more usable beacons (the default) pull back
            // toward beacons; otherwise, 2 or fewer push toward GPS. With both defaults, a count
            // of exactly 2 or 3 keeps the current state.
            if(suggestSwitchToGPS) {
                if (count_gps >= BTLE_AP_INBUILDING_OUT_TO_IN_GPS_THRESHOLD) {
                    switch_count++;
                } else {
                    switch_count = 0;
                }
            }else{
                if (count_gps <= BTLE_AP_INBUILDING_IN_TO_OUT_GPS_THRESHOLD) {
                    switch_count++;
                } else {
                    switch_count = 0;
                }
            }
            // Five agreeing checks in a row flip the suggestion and restart the count.
            if(switch_count >= 5) {
                suggestSwitchToGPS = !suggestSwitchToGPS; //switch->suggest to switch
                switch_count = 0;
            }
        }
        // One strong beacon cancels any GPS suggestion and counts as inside, even when the count
        // below would say otherwise.
        if(beacon_strong) {
            switch_count = 0;
            suggestSwitchToGPS = false;
            return true;
        }
        // Otherwise, being inside needs at least the out-to-in number of beacons above
        // MIN_POWER_LEVEL_FOR_GPS; the default is 3.
        return count_gps >= BTLE_AP_INBUILDING_OUT_TO_IN_GPS_THRESHOLD;
    }

    /**
     * Builds one FloorSaveInfo per floor in floorLists order, counts its matched beacons, then
     * fills in scores through a knockout of pairwise comparisons. Expects at least one floor.
     */
    static List<FloorSaveInfo> GetFloorMatchCountAndScore(BuildingDataBase bdb, List<Satellite> scanResult) {
        List<FloorSaveInfo> floorSaveInfos = new ArrayList<FloorSaveInfo>();
        int i = 0;

        // matchCount counts scan beacons at or above -100 dBm that the floor lists with max-hold
        // power above -100.
        for (MapDataBase floor : bdb.floorLists) {
            int matchCount = 0;
            for (Satellite satellite : scanResult) {
                if (satellite.getRSSI() < MIN_POWER_LEVEL_1)
                    continue;
                int index = Collections.binarySearch(floor.btapLists, satellite.mBeacon, new Beacon.ComparatorBeaconBTLEById());

                if (index >= 0 && floor.btapLists.get(index).btlemaxholdpower > MIN_POWER_LEVEL_1)
                    matchCount++;
            }
            FloorSaveInfo floorSaveInfo = new FloorSaveInfo(i, floor);
            floorSaveInfo.matchCount = matchCount;
            floorSaveInfos.add(floorSaveInfo);
            i++;
        }
        // The running winner meets each later floor in turn: floor 0 against 1, the winner against
        // 2, and so on, which makes size − 1 comparisons.
        i= 0;
        // 檢查兩兩對上有沒有差異大的樓層
        FloorSaveInfo mFMax = floorSaveInfos.get(0);

        for (FloorSaveInfo mF : floorSaveInfos) {

            if(i == floorSaveInfos.size()-1)
                break;
            // Each comparison rewrites both floors' scores, so a floor's final score is the one
            // from its last match and depends on the opponent it faced.
            mFMax = TwoFloorsWiFiAPCompare(mFMax, floorSaveInfos.get(++i), scanResult); // 選出可能性比較高的樓層

        }
        // The margin in the debug text is the winner's score minus the best score of any other
        // floor.
        double maxscore = mFMax.score;
        double maxscore2 = 0;
        RESULT =  "LEVEL2 MATCHED\r\n";
        for(i=0;i<floorSaveInfos.size();i++){
            if(floorSaveInfos.get(i).score > maxscore2 && mFMax.floor != floorSaveInfos.get(i).floor)
                maxscore2 = floorSaveInfos.get(i).score;
            RESULT +=FloorNumToString(floorSaveInfos.get(i).floor.floorNumber) + " mc:" + floorSaveInfos.get(i).matchCount+ " score:"+ Math.round(floorSaveInfos.get(i).score*100)/100.0+"\r\n";
        }
        RESULT += "Difference:" + Math.round((maxscore-maxscore2)*100)/100.0+"\r\n";

        return floorSaveInfos;
    }

}
