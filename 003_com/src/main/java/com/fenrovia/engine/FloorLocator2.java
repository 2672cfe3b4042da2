/*
 * Estimates which floor of a building the device is on from a scanned beacon list, keeping all
 * state in static fields between calls. locate is the entry point: it takes a base estimate from
 * locateByScore or locateByHistory, chosen by useScoreMode, then lets regions held by sails
 * override or adjust it. Score mode adds per-floor signal weights from a lazily built cache and
 * keeps a decaying vote per floor in bd.distances. History mode ranks floors with rankFloors and
 * compareFloors and keeps currentEstimate until its probability decays. Both first call
 * isInBuilding, which also updates a debounced outside flag; setSails must run before locate,
 * which dereferences sails.
 */
package com.fenrovia.engine;

import android.app.Activity;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FloorLocator2 {

    /**
     * isInBuilding answers true when at least this many known beacons pass the minBeaconRssi test,
     * and stops scanning early once more than this many have.
     */
    static int minStrongBeacons = 1;
    /**
     * While inside, a once-a-second check that sees this many strong beacons or fewer counts
     * toward flipping outsideState to outside.
     */
    static int lowCountLimit = 2;
    /**
     * While outside, a check that sees at least this many strong beacons counts toward flipping
     * back inside.
     */
    static int requiredCount = 3;
    /**
     * Consecutive qualifying checks needed to flip outsideState; checks are at least a second
     * apart, so a flip takes about five seconds.
     */
    private static final int toggleLimit = 5;
    private static final double halfThreshold = 0.5;
    /**
     * Minimum gap between two GPS-driven floor layer switches in locate.
     */
    private static final long floorSwitchDelayMs = 2 * 1000;
    /**
     * Any known beacon scanned louder than this makes isInBuilding answer true at once.
     */
    private static final int weakRssiThreshold = -75;
    private static final int maxLevels = 4;
    /**
     * A lone candidate floor is accepted only if its hits exceed this or it has fewer Wi-Fi access
     * points than this.
     */
    static int minFloorHits = 1;
    /**
     * Floor reported whenever sails has mode 0x2000 set.
     */
    static Floor defaultFloor;
    static int levelThreshold = 5;
    /**
     * Floor for both the scanned and the stored RSSI when counting a beacon as a hit.
     */
    static int minBeaconRssi = -100;
    static int baseRssi = -100;
    static int strongRssi = -98;
    static int defaultStrongRssi = strongRssi;   // strongRssi outside an elevator ride (PurePathRoutingManager lowers it meanwhile)
    /**
     * Time of the previous locateByHistory call, used to size the probability decay.
     */
    private static long lastScanTime = 0;
    static String debugLog;
    static TextView debugView = null;
    static Activity activity = null;
    private static Estimate lastEstimate = null;
    /**
     * History-mode answer carried between calls; replaced only when its probability falls to 0.2
     * or below.
     */
    private static Estimate currentEstimate = null;
    /**
     * Probability falls by elapsed / decayMs, so a 3500 ms gap removes a full 1.0.
     */
    private static int decayMs = (3500);
    private static int scanCounter = 0;
    private static Floor lastFloor = null;
    private static boolean outsideState = false;
    private static long lastToggleCheck = 0;
    private static int toggleCount = 0;
    /**
     * Added to each scanned RSSI before compareFloors tests it against baseRssi thresholds.
     */
    private static double signalOffset = 15;
    /**
     * Starts at class load, so no GPS switch happens in the first two seconds.
     */
    private static long lastRegionSwitch = System.currentTimeMillis();
    /**
     * labelValue saved on entering a label region and written back after leaving one.
     */
    private static double savedFloorValue = 0;
    private static SAILS sails = null;

    /**
     * Chooses locateByScore when true, locateByHistory when false.
     */
    static boolean useScoreMode = true;

    /**
     * Dropping distanceCache forces computeFloorScores to rebuild it, clearing distances discards
     * all floor votes, and createdTime restarts the vote decay clock.
     */
    static void resetScanState(SAILS sails) {
        sails.engine.buildingData.distanceCache = null;
        sails.engine.buildingData.distances = new SparseArray<Double>();
        sails.engine.buildingData.createdTime = System.currentTimeMillis();
    }

    /**
     * Builds a map from beacon btleId to floor index to stored RSSI, so one lookup per scanned
     * beacon reaches every floor it is stored on; a repeated id on one floor keeps the last value.
     */
    private static void fillFloorSignals(BuildingData bd) {
        if (bd.distanceCache != null)
            return;

        bd.distanceCache = new LongSparseArray<SparseArray<Double>>();

        for (Floor floor : bd.floors) {
            for (Beacon b : floor.beacons) {
                SparseArray<Double> rssiCache = bd.distanceCache.get(b.btleId);

                if (rssiCache == null) {
                    rssiCache = new SparseArray<Double>();
                    bd.distanceCache.put(b.btleId, rssiCache);
                }
                rssiCache.put(floor.index, b.rssi);
            }
        }
    }

    /**
     * Formats a floor index for debug text: -3 gives "B03", -12 gives "B12", 0 gives "Lobby", 7
     * gives "F07" and 12 gives "F12"; every int hits one branch.
     */
    private static String floorLabel(int index) {
        String floorLabel = null;
        if (index <= -10)
            floorLabel = "B" + Integer.toString((-index));
        else if (index > -10 && index < 0)
            floorLabel = "B0" + Integer.toString((-index));
        else if (index == 0)
            floorLabel = "Lobby";
        else if (index < 10 && index > 0)
            floorLabel = "F0" + Integer.toString(index);
        else if (index >= 10)
            floorLabel = "F" + Integer.toString(index);
        return floorLabel;
    }

    static void setSails(SAILS sails_parameter) {
        sails = sails_parameter;
    }

    /**
     * defaultStrongRssi is set too, so the value restored later matches the new threshold.
     */
    static void setThresholds(int value, int value2, int value3) {
        lowCountLimit = value;
        requiredCount = value2;
        strongRssi = value3;
        defaultStrongRssi = value3;
    }

    /**
     * Plays two floors against each other over thresholds from baseRssi+50 down to baseRssi,
     * giving points where a scanned beacon is stored strongly enough on a floor, and returns the
     * winner. Example with baseRssi -100: a beacon scanned at -70 becomes -55 and takes part at
     * offsets 45 to 0, ten rounds; if floor 1 stores it at -80 and floor 2 lacks it, floor 1
     * scores 2 points at each of offsets 20 to 0, so 10.
     */
    private static Candidate compareFloors(Candidate cd1, Candidate cd2, List<TrackedBeacon> scanSignals) {
        int floor1Count = 0;
        int floor2Count = 0;

        for (TrackedBeacon searchBeacon : scanSignals) {
            // Beacons too weak even for the loosest threshold are skipped entirely.
            if (searchBeacon.getRssi() + signalOffset < baseRssi)
                continue;
            if ("ipsmap".equals("sailstech")) {
                if (searchBeacon.beacon.mac == null || searchBeacon.beacon.mac.length() != 17 ||
                        (searchBeacon.beacon.mac.toUpperCase().contains("B4:AB:2C:F") && !(searchBeacon.beacon.mac.substring(16, 17).equals("0") || searchBeacon.beacon.mac.substring(16, 17).equals("1") || searchBeacon.beacon.mac.substring(16, 17).equals("2")))) {
                    continue;
                }
            }

            // binarySearch needs floor.beacons sorted by AddressComparator; a negative result
            // means the floor does not store this beacon.
            int pos1 = Collections.binarySearch(cd1.floor.beacons, searchBeacon.beacon, new Beacon.AddressComparator());
            int pos2 = Collections.binarySearch(cd2.floor.beacons, searchBeacon.beacon, new Beacon.AddressComparator());

            // Compare both floors at each threshold, from the strictest to the loosest
            for (int offset = 50; offset >= 0; offset = offset - 5) {
                // A round runs only when the adjusted scanned strength reaches its threshold, so
                // louder beacons join more rounds.
                if (searchBeacon.getRssi() + signalOffset < baseRssi + offset)
                    continue;
                // i1 and i2 say whether each floor counts in this round; a stored RSSI below the
                // threshold is treated like an absent beacon.
                int i1 = pos1;
                int i2 = pos2;
                if (pos1 >= 0) {
                    if (cd1.floor.beacons.get(pos1).rssi < baseRssi + offset)
                        i1 = -1;
                    else
                        floor1Count = floor1Count + 1;
                }
                if (pos2 >= 0) {
                    if (cd2.floor.beacons.get(pos2).rssi < baseRssi + offset)
                        i2 = -1;
                    else
                        floor2Count = floor2Count + 1;
                }

                if (i1 < 0 && i2 < 0)
                    continue;
                // When only one floor counts, that floor gets a second point; its index is
                // non-negative and the other's negative, so i1 > i2 picks it.
                if (i1 < 0 || i2 < 0) {
                    if (i1 > i2)
                        floor1Count = floor1Count + 1;
                    else
                        floor2Count = floor2Count + 1;
                }

            }
        }

        // A floor with no beacon hits from rankFloors scores zero whatever the thresholds gave.
        int cd1HitCount = cd1.beaconHits;
        int cd2HitCount = cd2.beaconHits;
        if (cd1HitCount == 0)
            floor1Count = 0;
        if (cd2HitCount == 0)
            floor2Count = 0;
        // Score is points per scanned signal, so one beacon can add up to 22 and a score can
        // exceed 1.
        cd1.score = (double) floor1Count / scanSignals.size();
        cd2.score = (double) floor2Count / scanSignals.size();
        // Ties go to cd1, which in rankFloors is the running winner.
        if (floor1Count < floor2Count)
            return cd2;
        else
            return cd1;
    }

    /**
     * Takes the base estimate, then applies in order the 0x2000 override, threshold regions, label
     * regions that may return early, and finally GPS areas and regions on the previous floor.
     */
    static Estimate locate(BuildingData bd, List<TrackedBeacon> scanSignals, List<LocationRegion> regions) {
        Estimate estimate;
        if (useScoreMode) {
            estimate = locateByScore(bd, scanSignals);
        } else {
            estimate = locateByHistory(bd, scanSignals);
        }


        if (sails.checkMode(0x2000)) {
            estimate.floor = defaultFloor;
            return estimate;
        }

        // Each miss sets 55 and a hit sets 0.5 and stops, so the result is 0.5 if any threshold
        // region on the current floor contains the position, else 55.
        if (sails != null && sails.engine.thresholdRegions.size() != 0 &&
                !Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude())) {
            for (LocationRegion ll : sails.engine.thresholdRegions) {
                if (sails.getFloorNumber() == ll.floorNumber && ll.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                    sails.engine.settings.regionThreshold = 0.5f;
                    break;
                } else {
                    sails.engine.settings.regionThreshold = 55.0f;
                }
            }
        }

        // Entering a label region parses its label into labelValue and returns at once, using the
        // base estimate if found, else the region's floor.
        if (sails != null && sails.engine.labelRegions.size() != 0 &&
                !Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude())) {
            for (LocationRegion ll : sails.engine.labelRegions) {
                if (sails.getFloorNumber() == ll.floorNumber && ll.isInRegion(sails.getLongitude(), sails.getLatitude())) {

                    if (ll.label.length() != 0) {
                        try {

                            ll.label.replaceAll("\\s", "");
                            // Only the first comma-separated entry is parsed; later entries only
                            // advance count.
                            String[] labels = ll.label.split(",");
                            int count = 0;
                            for (String s : labels) {
                                if (count == 0) {
                                    // ** Save local value
                                    if (!(sails.engine.deadnocking || sails.engine.forceDeanocking)) {
                                        // Saving only when neither flag is set keeps the value
                                        // from before entry rather than one a region wrote on an
                                        // earlier call.
                                        savedFloorValue = sails.engine.settings.labelValue;
                                    }

                                    sails.engine.settings.labelValue = Float.parseFloat(s);
                                }
                                count++;
                            }
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }

                    // Marks the label region state so later calls skip the save and the exit
                    // branch restores.
                    sails.engine.deadnocking = true;

                    if (estimate != null && estimate.found) {
                        return estimate;
                    } else {
                        // Falls back to the region's floor with floorIndex 0 and confidence 1.
                        return new Estimate(0, sails.engine.buildingData.findFloor(ll.getFloorName()), 1, true);
                    }

                }
            }

            // ** Restore saved floor value
            if ((sails.engine.deadnocking || sails.engine.forceDeanocking) && savedFloorValue != 0) {
                sails.engine.settings.labelValue = savedFloorValue;
            }

            sails.engine.deadnocking = false;
        }

        // GPS-area regions under mode 0x0800 may switch the floor layer; otherwise a region on the
        // previous floor that contains the position pins the estimate to that floor.
        if (sails != null && regions != null && regions.size() != 0) {
            boolean found = false;
            String previousFloor = sails.getFloor();

            if (!Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude()) &&
                    sails.engine.currentFloor != null) {
                for (LocationRegion ll : regions) {
                    if (ll.gpsArea && sails.checkMode(0x0800) &&
                            ll.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                        if (!sails.engine.currentFloor.name.equals(ll.getFloorName()) &&
                                System.currentTimeMillis() - lastRegionSwitch > floorSwitchDelayMs) {
                            sails.setGPSFloorLayerInternal(ll.getFloorName());
                            lastRegionSwitch = System.currentTimeMillis();
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    for (LocationRegion ll : regions) {
                        if ((ll.getFloorName()).equals(previousFloor)) {
                            if (ll.isInRegion(sails.getLongitude(), sails.getLatitude())) {
                                // Only a non-null floor is replaced, so a floorless estimate stays
                                // floorless.
                                if (estimate.floor != null)
                                    estimate.floor = sails.engine.buildingData.findFloor(ll.getFloorName());
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }


            // With no region match, the GPS floor name can still switch the layer under mode
            // 0x0800, held to the same delay.
            if (!found && sails.gpsFloorName.length() != 0 && sails.engine.currentFloor != null && sails.checkMode(0x0800)) {
                if (!sails.engine.currentFloor.name.equals(sails.gpsFloorName) &&
                        System.currentTimeMillis() - lastRegionSwitch > floorSwitchDelayMs) {
                    sails.setGPSFloorLayerInternal(sails.gpsFloorName);
                    lastRegionSwitch = System.currentTimeMillis();
                }
            }
        }

        return estimate;
    }

    /**
     * Sums per-floor weights over at most the first nine scanned signals. Example: the first
     * signal, stored at -70 on floor 2, adds (100-70)*8 = 240; the third, stored at -70, adds 30*6
     * = 180; the ninth adds 0. Unknown ids still use up a slot.
     */
    static SparseArray<Double> computeFloorScores(BuildingData bd, List<TrackedBeacon> scanSignals) {
        if (bd.distanceCache == null)
            fillFloorSignals(bd);
        SparseArray<Double> floorScores = new SparseArray<Double>();
        int older = 0;

        for (TrackedBeacon searchBeacon : scanSignals) {
            SparseArray<Double> rssiCache = bd.distanceCache.get(searchBeacon.beacon.btleId);
            if (rssiCache != null) {
                for (int i = 0; i < rssiCache.size(); i++) {
                    int fIndex = rssiCache.keyAt(i);
                    double rssiFloat = (double) rssiCache.valueAt(i);
                    // Earlier signals in the list weigh more
                    rssiFloat = (100 + rssiFloat) * (8 - older);

                    Double floorScore = floorScores.get(fIndex);
                    // Stored RSSI below -100 would give a negative weight, so it is clamped to 0.
                    if (rssiFloat < 0)
                        rssiFloat = 0;
                    if (floorScore == null)
                        floorScores.put(fIndex, rssiFloat);
                    else
                        floorScores.put(fIndex, floorScores.get(fIndex) + rssiFloat);
                }
            }
            older++;
            if (older > 8)
                break;
        }
        return floorScores;
    }


    /**
     * Picks this scan's top floor, adds 1.5 to its vote in bd.distances (capped at 9) and lowers
     * every other vote by seconds elapsed, then reports the floor with the largest vote. Example:
     * floor 1 at 6 and floor 2 at 2; floor 2 wins a scan one second later, so it rises to 3.5 and
     * floor 1 falls to 5, and floor 1 is still reported.
     */
    static Estimate locateByScore(BuildingData bd, List<TrackedBeacon> scanSignals) {

        boolean builingFound = isInBuilding(bd, scanSignals);
        if (!builingFound) {
            Log.i("Not in this building", Boolean.toString(builingFound));
            return new Estimate(0, null, 0, false);
        }

        SparseArray<Double> floorScores = computeFloorScores(bd, scanSignals);
        if (floorScores.size() == 0)
            return new Estimate(0, null, 0, false);

        int newIndex = floorScores.keyAt(0);
        // Double.MIN_VALUE is the smallest positive double, so if every score is 0 the first key
        // is kept.
        double newValue = Double.MIN_VALUE;

        for (int i = 0; i < floorScores.size(); i++) {
            double newFloatValue = floorScores.valueAt(i);
            if (newFloatValue > newValue) {
                newIndex = floorScores.keyAt(i);
                newValue = newFloatValue;
            }
        }

        boolean found = false;
        double time = System.currentTimeMillis() / (double) 1000;
        for (int i = 0; i < bd.distances.size(); i++) {
            double value = bd.distances.valueAt(i);
            if (bd.distances.keyAt(i) == newIndex) {
                found = true;
                value = value + 1.5;
                if (value > 9)
                    value = 9;
            } else {
                // createdTime is reset at the end of each call, so this is seconds since the
                // previous call or since resetScanState.
                value = value - (time - bd.createdTime / (double) 1000);
                if (value < 0)
                    value = 0;
            }
            bd.distances.setValueAt(i, value);
        }

        // A floor's first vote starts at 2, and its fingerprints are loaded the first time it
        // wins.
        if (!found) {
            bd.distances.put(newIndex, (double) 2);
            for (Floor floor : bd.floors) {
                if (floor.index == newIndex) {
                    if (!floor.isLoaded())
                        try {
                            floor.loadFingerprints(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }
        }

        // distances is non-empty here, since newIndex was just found or added.
        int bestIndex = bd.distances.keyAt(0);
        double bestDist = bd.distances.valueAt(0);
        for (int i = 0; i < bd.distances.size(); i++) {
            if (bestDist < bd.distances.valueAt(i)) {
                bestIndex = bd.distances.keyAt(i);
                bestDist = bd.distances.valueAt(i);
            }
        }

        // pos is the floor's position in bd.floors; if no floor has bestIndex, mapFloor stays null
        // and pos equals the floor count.
        Floor mapFloor = null;
        int pos = 0;
        for (Floor d : bd.floors) {
            if (d.index == bestIndex) {
                mapFloor = d;
                break;
            }
            pos++;
        }

        bd.createdTime = System.currentTimeMillis();
        return new Estimate(pos, mapFloor, 1, true);
    }


    /**
     * Keeps the previous answer while its probability, lowered by time and raised by supporting
     * scans, stays above 0.2.
     */
    static Estimate locateByHistory(BuildingData bd, List<TrackedBeacon> scanSignals) {
        long elapsed = System.currentTimeMillis() - lastScanTime;
        lastScanTime = System.currentTimeMillis();

        debugLog = "NOT IN THIS BUILDING";
        boolean builingFound = isInBuilding(bd, scanSignals);
        if (!builingFound) {
            Log.i("Not in this building", Boolean.toString(builingFound));
            return new Estimate(0, null, 0, false);
        }


        // A locked floor bypasses ranking; index is its position in bd.floors.
        if (bd.getLockedFloor() != null) {
            int index = 0;
            for (Floor floor : bd.floors) {
                if (floor == bd.getLockedFloor())
                    break;
                index++;
            }
            return new Estimate(index, bd.getLockedFloor(), 0, true);
        }

        // Orders candidates by score, highest first, ties by more hits.
        List<Candidate> floorRanks = rankFloors(bd, scanSignals);
        Collections.sort(floorRanks, new ScoreComparator());

        if (currentEstimate != null) {
            debugLog = debugLog + "Choose:" + floorLabel(currentEstimate.floor.index) + "\r\n";
            debugLog = debugLog + "possiblity:" + Float.toString(Math.round(currentEstimate.probability * 100) / (float) 100);

            // The TextView is updated on the UI thread via runOnUiThread, because this may run on
            // a scan thread.
            if (activity != null && debugView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        debugView.setText(debugLog);
                    }
                });
            }
        }


        if (floorRanks.size() == 0)
            return new Estimate(0, null, 0, false);

        if (floorRanks.size() == 1) {
            // A lone floor is accepted with full probability when it has enough hits or few access
            // points.
            if (floorRanks.get(0).beaconHits > minFloorHits || floorRanks.get(0).floor.wifiAps.size() < minFloorHits) {
                if (!floorRanks.get(0).floor.isLoaded())
                    try {
                        floorRanks.get(0).floor.loadFingerprints(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                currentEstimate = new Estimate(floorRanks.get(0).index, floorRanks.get(0).floor, 1, true);
                currentEstimate.probability = 1;
                return currentEstimate;
            }
            else
                return new Estimate(0, null, 0, false);
        }


        if (!floorRanks.get(0).floor.isLoaded()) {
            try {
                floorRanks.get(0).floor.loadFingerprints(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The first ranked result becomes the estimate with full probability.
        if (currentEstimate == null) {
            currentEstimate = new Estimate(floorRanks.get(0).index, floorRanks.get(0).floor, floorRanks.get(0).beaconHits, true);
            currentEstimate.probability = 1;
            return currentEstimate;
        }


        // The current estimate loses confidence over time
        currentEstimate.probability = currentEstimate.probability - ((float) elapsed / decayMs);

        int maxMatchCount = 0;
        double bestScore = 0;

        for (Candidate cd : floorRanks) {
            if (cd.floor == currentEstimate.floor) {
                int matchCount = cd.beaconHits;
                double score = cd.score;
            }
        }

        // Example per one-second call: 1.0 loses 0.286 each time when a different floor leads with
        // more hits, reaching 0.143 after three calls and triggering a switch; a lead by the
        // current floor adds 0.571.
        int diff = (floorRanks.get(0).beaconHits - floorRanks.get(1).beaconHits);

        // After sorting by score, a difference of zero or less means the runner-up has as many or
        // more hits, which slows the decay.
        if (diff <= 0) {
            currentEstimate.probability = (float) (currentEstimate.probability + 0.6 * (float) elapsed / decayMs);
        }

        if (floorRanks.get(0).floor == currentEstimate.floor) {
            currentEstimate.probability = currentEstimate.probability + (2F * elapsed / decayMs);
        }

        if (currentEstimate.probability > 1) {
            currentEstimate.probability = 1;
        }


        // Above 0.2 the held estimate stands even if another floor ranks first.
        if (currentEstimate.probability > 0.2) {
            return currentEstimate;
        }
        else
        {
            Collections.sort(floorRanks, new ScoreComparator());

            // The top-ranked floor replaces the estimate with probability reset to 1.
            currentEstimate = new Estimate(floorRanks.get(0).index, floorRanks.get(0).floor, floorRanks.get(0).beaconHits, true);
            currentEstimate.probability = 1;
            return currentEstimate;
        }
    }


    /**
     * Orders by beacon hits, most first, then by score, highest first, with scores cut to
     * hundredths.
     */
    private static class CountComparator implements Comparator {
        @Override
        public int compare(Object base, Object algo) {
            return compareCount((Candidate) base, (Candidate) algo);
        }

        public int compareCount(Candidate cdBase, Candidate cdAlgo) {
            if (cdBase.beaconHits > cdAlgo.beaconHits)
                return -1;
            else if (cdBase.beaconHits < cdAlgo.beaconHits)
                return 1;
            return (int) ((cdAlgo.score * 100)) - (int) (cdBase.score * 100);
        }
    }

    /**
     * Orders by score, highest first; equal scores put the candidate with more hits first.
     */
    private static class ScoreComparator implements Comparator {
        @Override
        public int compare(Object base, Object algo) {
            return compareScore((Candidate) base, (Candidate) algo);
        }

        public int compareScore(Candidate cdBase, Candidate cdAlgo) {
            if (cdBase.score > cdAlgo.score)
                return -1;
            else if (cdBase.score == cdAlgo.score)
                return cdAlgo.beaconHits - cdBase.beaconHits;
            return 1;
        }
    }


    static boolean isOutside() {
        return outsideState;
    }

    /**
     * Counts known beacons in the scan, updates the debounced outside flag at most once a second,
     * and answers whether the device is in this building.
     */
    static boolean isInBuilding(BuildingData bd, List<TrackedBeacon> scanSignals) {
        int beaconCount = 0;
        int strongBeacons = 0;
        boolean anyStrong = false;
        for (TrackedBeacon b : scanSignals) {
            // bd.beacons must be sorted by AddressComparator for binarySearch.
            int pos = Collections.binarySearch(bd.beacons, b.beacon, new Beacon.AddressComparator());
            if (pos < 0)
                continue;
            if (bd.beacons.get(pos).rssi > minBeaconRssi && b.getRssi() > minBeaconRssi)
                beaconCount++;
            if (b.getRssi() > weakRssiThreshold)
                anyStrong = true;
            if (b.getRssi() > strongRssi)
                strongBeacons++;
            // Stopping early keeps strongBeacons at requiredCount or more, which is all the toggle
            // logic needs.
            if (beaconCount > minStrongBeacons && strongBeacons >= requiredCount)
                break;
        }

        // Flip the state once the same condition has held for several checks in a row
        if (System.currentTimeMillis() - lastToggleCheck > 1000) {
            lastToggleCheck = System.currentTimeMillis();

            // With the defaults, inside needs five checks of two or fewer strong beacons to turn
            // outside, and outside needs five checks of three or more to turn inside; any other
            // check resets the run.
            if (outsideState) {
                if (strongBeacons >= requiredCount)
                    toggleCount++;
                else
                    toggleCount = 0;
            } else {
                if (strongBeacons <= lowCountLimit)
                    toggleCount++;
                else
                    toggleCount = 0;
            }

            if (toggleCount >= toggleLimit) {
                outsideState = !outsideState;
                toggleCount = 0;
            }
        }


        // One strong known beacon forces the inside state at once, overriding the debounce.
        if (anyStrong) {
            outsideState = false;
            toggleCount = 0;
            return true;
        }

        return beaconCount >= minStrongBeacons;
    }


    /**
     * floorIndex is a position in bd.floors, not Floor.index; probability is used only by history
     * mode.
     */
    static class Estimate {
        Floor floor;
        Floor alternateFloor = null;
        final int floorIndex;
        final boolean found;
        final float confidence;
        private float probability = 0.0f;

        Estimate(int floorIndex, Floor floor, float confidence, boolean found) {
            this.floorIndex = floorIndex;
            this.floor = floor;
            this.found = found;
            this.confidence = confidence;
        }
    }

    /**
     * Pairs a floor with its position in bd.floors, its hit count and the score set by
     * compareFloors.
     */
    static class Candidate {
        final Floor floor;
        final int index;
        int beaconHits = 0;
        double score = 0;

        Candidate(int index, Floor floor) {
            this.index = index;
            this.floor = floor;
        }
    }

    /**
     * Counts each floor's hits, then runs compareFloors left to right, carrying the winner
     * forward, so each candidate's score is from its last comparison. Returns the list in building
     * order and rebuilds debugLog.
     */
    static List<Candidate> rankFloors(BuildingData bd, List<TrackedBeacon> scanSignals) {
        List<Candidate> floorRanks = new ArrayList<Candidate>();

        int index = 0;
        for (Floor floor : bd.floors) {
            int beaconHits = 0;

            for (TrackedBeacon scanBeacon : scanSignals) {
                if (scanBeacon.getRssi() < minBeaconRssi)
                    continue;

                int position = Collections.binarySearch(floor.beacons, scanBeacon.beacon, new Beacon.AddressComparator());
                if (position >= 0 && floor.beacons.get(position).rssi > minBeaconRssi) {
                    beaconHits++;
                }
            }

            Candidate candidate = new Candidate(index, floor);
            candidate.beaconHits = beaconHits;
            floorRanks.add(candidate);

            index++;
        }

        int cp = 0;
        // get(0) requires bd.floors to hold at least one floor.
        Candidate st = floorRanks.get(0);
        for (Candidate clevel : floorRanks) {
            if (cp == floorRanks.size() - 1)
                break;
            cp++;
            st = compareFloors(st, floorRanks.get(cp), scanSignals);
        }
        double floorOneScore = st.score;
        double floorTwoScore = 0;

        debugLog = "LEVEL2 MATCHED\r\n";
        for (int i = 0; i < floorRanks.size(); i++) {
            // floorTwoScore is the best score of any floor other than the overall winner, used for
            // the Difference line.
            if (floorRanks.get(i).score > floorTwoScore && st.floor != floorRanks.get(i).floor)
                floorTwoScore = floorRanks.get(i).score;

            debugLog = debugLog + floorLabel(floorRanks.get(i).floor.index) + " mc:" + Integer.toString(floorRanks.get(i).beaconHits) + " score:" + Double.toString(Math.round(floorRanks.get(i).score * 100) / (double) 100) + "\r\n";
        }

        debugLog = debugLog + "Difference:" + Double.toString(Math.round((floorOneScore - floorTwoScore) * 100) / (double) 100) + "\r\n";

        return floorRanks;
    }
}
