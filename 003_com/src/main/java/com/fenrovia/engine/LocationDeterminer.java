/*
 * Turns per-estimator position estimates from beacon or Wi-Fi scans into one position fix, driven
 * by a small state machine kept on the instance. Each locate method asks every estimator in the
 * current floor's matching groups for an estimate and keeps them in one sorted list. The tracked
 * and access-point paths then gate those estimates against the filtered position and the search
 * radius. The estimate whose summed squared distance to the others is smallest becomes the fix,
 * and that spread becomes the dispersion. The state counter, search radius, miss count and lock
 * flags persist between calls and are shared by both gated paths: states 0 to 3 lock in, states
 * above 3 track, and -1 restarts. Bearing intersection and nearest-node lookups reuse the same
 * manager and the last dispersion.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Per-instance state means two paths calling the same object share one lock-in and tracking
 * sequence.
 */
class LocationDeterminer {
    private static final String TAG = "RSSLocationDetermine";
    /**
     * Phase counter that every gated locate call increments once at its end: 0 looks for a first
     * fix, 1 to 3 try to lock, above 3 tracks, and -1 becomes 0 on the same call's increment.
     */
    private int state =0 ;
    private static int initialCount = 5;
    SAILSLocationManager locationManager;

    /**
     * Highest lock-in state; each check of the form state > settledState selects the tracking
     * phase.
     */
    static int settledState = 3;
    /**
     * A restart happens only when missCount exceeds this value, so with 5 it is the sixth
     * consecutive miss in tracking.
     */
    static int resetLimit = 5;
    /**
     * Distance gate for candidates while tracking, in the units getDistance returns.
     */
    private static int baseRadius = 10; //search radius
    static int fallbackRadius = 5;
    /**
     * Copies baseRadius once at class initialisation, so it starts at 10; fallbackRadius (5)
     * replaces it when the sensor or path-tracker conditions below are not met.
     */
    static int defaultRadius = baseRadius;
    /**
     * Widened by 1 on each tracking miss and set back to default or fallback after a lock or a
     * recovered fix.
     */
    private double searchRadius = defaultRadius;
    /**
     * Consecutive tracking calls with no fix; cleared on recovery and on restart.
     */
    private int missCount = 0;
    /**
     * Reassigned to 180 before every gate test; cos(180°) is -1, so the angular condition accepts
     * any bearing that is not NaN and only the distance bounds filter.
     */
    private double angleLimit;
    DensityClusterer geometry;
    /**
     * Set when a lock-in state (1 to 3) gets a tight fix, and cleared once state 3 has applied the
     * new search radius.
     */
    private boolean locked = false;
    private boolean active = false;
    /**
     * Marks that tracking missed at least once, so the next accepted fix resets the radius and
     * miss count.
     */
    private boolean lostFix = false;
    private List<LocationEstimator2> candidateGroups = null;
    static final int MODE_PRIMARY = 1;
    static final int MODE_SECONDARY = 2;
    static final int MODE_TERTIARY = 3;
    /**
     * Accuracy reported for a tracked fix when the path tracker has a track or the sensors are
     * incomplete.
     */
    static double weakAccuracy = 40.0;
    /**
     * Accuracy reported for a tracked fix with both sensors ready but no path-tracker candidate or
     * track.
     */
    static double strongAccuracy = 3.0;

    /**
     * Spread of the last chosen estimate: 10000 when nothing was chosen, 0 for a single candidate.
     * findNearestNode and findNearestNodeByAngle read it to skip low-weight nodes.
     */
    private double dispersion;

    /**
     * Read and cleared by the next gated locate call, not by requestReset itself.
     */
    private boolean resetRequested = false;

    /**
     * Only the counter changes; the radius, miss count and lock flags keep their values, so the
     * next gated call starts from a first-fix attempt with them.
     */
    void reset(){
        state = 0;
    }

    /**
     * Deferred: the next locateBeaconsTracked or locateAccessPoints call jumps to state 5,
     * skipping lock-in.
     */
    void requestReset(){
        resetRequested = true;
    }

    LocationDeterminer(SAILSLocationManager sailsLocationManager) {

        locationManager = sailsLocationManager;
    }


    double getSearchRadius(){
        return searchRadius;
    }


    double getDispersion() { return dispersion; }
    int getState(){
        return state;
    }

    // Crossing point of the two bearing lines; the error is the larger diagonal of the
    // area enclosed by both bearings widened by their spreads.
    Intersection intersect(AccessPoint2 first, double firstSpread, AccessPoint2 second, double secondSpread) {
        // Headings are converted to slopes with 90 - heading. Example: first at (0,0) heading 45
        // gives slope 1, and second at (10,0) heading 315 gives tan(-225°) = -1.
        double firstSlope = Math.tan((90.0f - first.location.heading - first.headingOffset) / 180.0 * Math.PI);
        double secondSlope = Math.tan((90.0f - second.location.heading - second.headingOffset) / 180.0 * Math.PI);
        // Line through the first point; the second line's intercept is written inline on the next
        // line.
        double firstIntercept = first.location.y - firstSlope * first.location.x;
        // Solves firstSlope·x + b1 = secondSlope·x + b2. With the example, b1 = 0 and b2 = 10, so
        // x = 10 / 2 = 5 and y = 5. Equal slopes make the denominator zero, giving an infinite or
        // NaN x.
        double x = (second.location.y - secondSlope * second.location.x - firstIntercept) / (firstSlope - secondSlope);
        double y = x * firstSlope + firstIntercept;

        // Corners pair opposite spread signs: corner 1 (first -spread, second +spread) faces
        // corner 3 (first +, second -), and corner 2 (both +) faces corner 4 (both -).
        double corner1FirstSlope = Math.tan((90.0f - first.location.heading - firstSpread - first.headingOffset) / 180.0 * Math.PI);
        double corner1SecondSlope = Math.tan((90.0f - second.location.heading + secondSpread - second.headingOffset) / 180.0 * Math.PI);
        double corner1Intercept = first.location.y - corner1FirstSlope * first.location.x;
        double corner1X = (second.location.y - corner1SecondSlope * second.location.x - corner1Intercept) / (corner1FirstSlope - corner1SecondSlope);
        double corner1Y = corner1X * corner1FirstSlope + corner1Intercept;

        double corner2FirstSlope = Math.tan((90.0f - first.location.heading + firstSpread - first.headingOffset) / 180.0 * Math.PI);
        double corner2SecondSlope = Math.tan((90.0f - second.location.heading + secondSpread - second.headingOffset) / 180.0 * Math.PI);
        double corner2Intercept = first.location.y - corner2FirstSlope * first.location.x;
        double corner2X = (second.location.y - corner2SecondSlope * second.location.x - corner2Intercept) / (corner2FirstSlope - corner2SecondSlope);
        double corner2Y = corner2X * corner2FirstSlope + corner2Intercept;

        double corner3FirstSlope = Math.tan((90.0f - first.location.heading + firstSpread - first.headingOffset) / 180.0 * Math.PI);
        double corner3SecondSlope = Math.tan((90.0f - second.location.heading - secondSpread - second.headingOffset) / 180.0 * Math.PI);
        double corner3Intercept = first.location.y - corner3FirstSlope * first.location.x;
        double corner3X = (second.location.y - corner3SecondSlope * second.location.x - corner3Intercept) / (corner3FirstSlope - corner3SecondSlope);
        double corner3Y = corner3X * corner3FirstSlope + corner3Intercept;

        double corner4FirstSlope = Math.tan((90.0f - first.location.heading - firstSpread - first.headingOffset) / 180.0 * Math.PI);
        double corner4SecondSlope = Math.tan((90.0f - second.location.heading - secondSpread - second.headingOffset) / 180.0 * Math.PI);
        double corner4Intercept = first.location.y - corner4FirstSlope * first.location.x;
        double corner4X = (second.location.y - corner4SecondSlope * second.location.x - corner4Intercept) / (corner4FirstSlope - corner4SecondSlope);

        // Corner 4's y is evaluated inline rather than stored.
        double error = Math.max(locationManager.getDistance(corner1X, corner1Y, corner3X, corner3Y),
                locationManager.getDistance(corner2X, corner2Y, corner4X, corner4X * corner4FirstSlope + corner4Intercept));
        // Weight is the product of both confidences over 10000, for example 100 and 100 give 1.0.
        return new Intersection(first, second, x, y, error, first.confidence * second.confidence / 10000.0);
    }

    /**
     * Sources group of the estimate behind the last accepted fix in the gated paths.
     */
    List<LocationEstimator2> lastGroup = null;

    /**
     * Orders intersections by ascending error. Equal errors return 1, so the first argument is
     * placed after the second.
     */
    class ErrorComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            if (((Intersection) object1).error < ((Intersection) object2).error)
                return -1;
            else
                return 1;
        }
    }
    /**
     * Orders intersections by descending weight. Equal weights return 1.
     */
    class FieldComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            if (((Intersection) object1).weight > ((Intersection) object2).weight)
                return -1;
            else
                return 1;
        }
    }

    /**
     * Crossing point of two bearings with its error span and combined confidence weight.
     */
    private class Intersection{
        final double x,y,error,weight;
        final AccessPoint2 first,second;
        Intersection(AccessPoint2 first, AccessPoint2 second, double x, double y, double error, double weight){
            this.x = x;
            this.y = y;
            this.error = error;
            this.weight = weight;
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Result of one locate call. The locate methods set accuracy to 3000 to mean no fix and use
     * smaller values for the fix phases: 0.5, 1, 3, 40 or a region coefficient.
     */
    static class LocationResult{
        static final int STATUS_INIT      = 0;
        static final int STATUS_SEARCHING = 1;
        static final int STATUS_LOCKED    = 2;
        static final int STATUS_SETTLED   = 3;
        static final int STATUS_LOST      = -1;
        static final int STATUS_TIMEOUT   = -2;
        static final int STATUS_CANCELLED = -3;
        static final int STATUS_FAILED    = -4;
        static final int STATUS_STALE     = -5;
        static final int STATUS_PENDING   = -6;
        static final int STATUS_ERROR     = -7;
        static final int STATUS_NONE      = -8;
        double latitude = 0,longitude = 0;
        LocationRegion region = null;
        List<AccessPoint2> nodes = null;
        LocationEstimator2 group = null;
        double score = 0;
        double accuracy = 0;
        boolean fused = false;
        boolean confident = false;
        int count = 0;
    }

    /**
     * Untracked beacon fix: it uses no state counter or gate, and only the dispersion field
     * persists afterwards.
     */
    LocationResult locateBeacons(List<Beacon> beacons, List<Double> beaconWeights){
        boolean foundFix = false;

        List<LocationEstimator2.Estimate> estimates = new ArrayList<>();
        for(List<LocationEstimator2> group: locationManager.currentFloor.estimatorGroups){
            if(group.get(0).mode != 1) // mode 1 for beacons
                continue;
            for(LocationEstimator2 mp: group) {
                // An estimate whose error is Double.MAX_VALUE counts as no estimate from this
                // estimator and is skipped.
                LocationEstimator2.Estimate estimate = mp.estimateFromBeacons(beacons,beaconWeights);

                if (estimate.error == Double.MAX_VALUE)
                    continue;
                estimate.sources = group;
                estimate.owner = mp;

                // Keeps the list sorted by Estimate's own ordering. A non-negative index means an
                // equal estimate is already present, so that duplicate is dropped.
                int insertionIndex = Collections.binarySearch(estimates, estimate);
                if (insertionIndex < 0)
                    estimates.add(-insertionIndex - 1, estimate);
            }
        }

        int i = 0;
        // Only the first ten estimates in sorted order take part.
        List<LocationEstimator2.Estimate> field = new ArrayList<>();
        for (LocationEstimator2.Estimate estimate :estimates){
            field.add(estimate);
            if(++i == 10)
                break;
        }

        LocationResult locationResult = new LocationResult();
        locationResult.accuracy  = 3000;
        double latitude = 0, longitude = 0;



        dispersion = 10000;

        if(!field.isEmpty()){
            if(field.size() >= 2) {

                double m = 0, d = 0,compoundDispersion = 0,minDispersion = 10000;
                int minIndex = 0;
                // Picks the estimate with the smallest sum of squared distances to all the others,
                // counting itself as 0. Example with pairwise distances A-B 3, A-C 4 and B-C 5:
                // the sums are A 25, B 34, C 41, so A wins.
                for(int fi = 0;fi<field.size();fi++){
                    m = field.get(fi).latitude;
                    d = field.get(fi).longitude;
                    for (LocationEstimator2.Estimate estimate : field) {

                        compoundDispersion = compoundDispersion + Math.pow(locationManager.getDistance(
                                m, d,
                                estimate.latitude, estimate.longitude), 2);

                    }

                    // Sums of 10000 or more never replace the starting value, so index 0 is kept
                    // when every sum is that large.
                    if(compoundDispersion < minDispersion) {
                        minDispersion = compoundDispersion;
                        minIndex = fi;
                    }

                    compoundDispersion = 0;
                }

                compoundDispersion = minDispersion;

                // Divides by n - 1. With the example, sqrt(25 / 2) ≈ 3.54 becomes the dispersion.
                compoundDispersion = compoundDispersion/(field.size() - 1);
                compoundDispersion = Math.sqrt(compoundDispersion);
                dispersion = compoundDispersion;

                // A chosen estimate with no contributing beacons gives no fix, even though
                // dispersion was already updated.
                if(field.get(minIndex).beaconCount != 0) {

                    latitude = field.get(minIndex).latitude;
                    longitude = field.get(minIndex).longitude;
                    foundFix = true;



                }

            }else if(field.size() == 1){
                // A single estimate is taken as the fix and leaves dispersion at 10000.
                latitude = field.get(0).latitude;
                longitude = field.get(0).longitude;
                foundFix = true;




            }

        }

        // Without a fix the result keeps accuracy 3000 and coordinates (0, 0).
        if(foundFix)
            locationResult.accuracy = 0.5;
        locationResult.latitude = latitude;
        locationResult.longitude = longitude;

        return locationResult;
    }

    /**
     * Gated beacon fix that advances the shared state machine once per call and writes the chosen
     * position into the manager's bias fields.
     */
    LocationResult locateBeaconsTracked(List<Beacon> beacons, List<Double> beaconWeights){
        int estimateMode = 3;
        List<LocationEstimator2.Estimate> estimates = new ArrayList<>();
        for(List<LocationEstimator2> group: locationManager.currentFloor.estimatorGroups){
            if(group.get(0).mode != 1) // mode 1 for beacons
                continue;
            for(LocationEstimator2 mp: group) {
                LocationEstimator2.Estimate estimate = mp.estimateFromBeacons(beacons,beaconWeights);

                if (estimate.error == Double.MAX_VALUE)
                    continue;
                estimate.sources = group;
                estimate.owner = mp;

                int insertionIndex = Collections.binarySearch(estimates, estimate);
                if (insertionIndex < 0)
                    estimates.add(-insertionIndex - 1, estimate);
            }
        }

        int i = 0;
        // Rebuilt on each call with the candidates that pass the gate.
        locationManager.geoNodeCandidates.clear();
        List<LocationEstimator2.Estimate> field = new ArrayList<>();

        if(resetRequested){
            state = 5;
            searchRadius = defaultRadius;
            resetRequested = false;
        }

        // While either flag is set and a filtered position exists, each call is forced into
        // tracking, so lock-in never runs.
        if((locationManager.deadnocking || locationManager.gpsEnabled) && !Double.isNaN(locationManager.getFilteredX())){
            state = 5;
            searchRadius = defaultRadius;
        }

        // Candidates are examined in sorted order, and i counts every examined estimate, accepted
        // or not.
        for (LocationEstimator2.Estimate estimate :estimates){
            angleLimit = 180;

            double candidateAngle = SAILSLocationManager.bearingBetween(
                    locationManager.getFilteredX(),locationManager.getFilteredY(),
                    estimate.latitude, estimate.longitude);

            double cosDistance = Math.cos((candidateAngle - locationManager.getFilterNoise()) / 180.0 * Math.PI);
            double cosDispersion = Math.cos(angleLimit / 180.0 * Math.PI);
            double feetDistance = locationManager.getDistance(locationManager.getFilteredX(),locationManager.getFilteredY(),
                    estimate.latitude,estimate.longitude);
            // During lock-in every examined estimate is accepted without a gate.
            if(state <= settledState) {
                locationManager.geoNodeCandidates.add(new SAILS.GeoNode(estimate.latitude,estimate.longitude));
                field.add(estimate);
            }
            else if((state > settledState) && ((cosDistance >= cosDispersion) && feetDistance > 0.1 && feetDistance <= searchRadius)){
                locationManager.geoNodeCandidates.add(new SAILS.GeoNode(estimate.latitude,estimate.longitude));
                field.add(estimate);
            }else if((state > settledState) && locationManager.hasMode(512) && (feetDistance > 0.1 && feetDistance <= searchRadius)) {
                locationManager.geoNodeCandidates.add(new SAILS.GeoNode(estimate.latitude, estimate.longitude));
                field.add(estimate);
            }
            // Stops after 5 examined estimates, or 10 with mode 512.
            if(locationManager.hasMode(512) ? ++i == 10 : ++i == 5)
                break;
        }

        LocationResult locationResult = new LocationResult();
        locationResult.accuracy  = 3000;
        double latitude = 0, longitude = 0;



        dispersion = 10000;
        LocationEstimator2 owner = null;
        List<LocationEstimator2> group = null;

        boolean foundFix = false;

        if(!field.isEmpty()){
            if(field.size() >= 2) {

                double m = 0, d = 0,compoundDispersion = 0,minDispersion = 10000,minImmediateDispersion = 10000;
                int minIndex = 0,minImmediateIndex = 0;
                double totalX = 0, totalY = 0;
                for(int fi = 0;fi<field.size();fi++){
                    m = field.get(fi).latitude;
                    d = field.get(fi).longitude;
                    for (LocationEstimator2.Estimate estimate : field) {

                        compoundDispersion = compoundDispersion + Math.pow(locationManager.getDistance(
                                m, d,
                                estimate.latitude, estimate.longitude), 2);

                    }

                    if(compoundDispersion < minDispersion) {
                        minImmediateDispersion = minDispersion;
                        minImmediateIndex = minIndex;
                        minDispersion = compoundDispersion;
                        minIndex = fi;
                    }else if(compoundDispersion < minImmediateDispersion){
                        minImmediateDispersion = compoundDispersion;
                        minImmediateIndex = fi;
                    }

                    compoundDispersion = 0;
                }

                // Same medoid choice as locateBeacons; the runner-up index and the mean spread are
                // also computed here.
                dispersion = Math.sqrt(minDispersion/(field.size() - 1));

                for(LocationEstimator2.Estimate estimate: field){

                    totalX = totalX + estimate.latitude;
                    totalY = totalY + estimate.longitude;
                }

                double meanX = totalX/field.size();
                double meanY = totalY/field.size();

                double meanDispersion = 0;
                for(LocationEstimator2.Estimate estimate: field){
                    meanDispersion = meanDispersion + Math.pow(locationManager.getDistance(
                            meanX, meanY,
                            estimate.latitude, estimate.longitude), 2);
                }

                meanDispersion = Math.sqrt(meanDispersion/(field.size()));

                if(field.get(minIndex).beaconCount != 0) {

                    latitude = field.get(minIndex).latitude;
                    longitude = field.get(minIndex).longitude;

                    // Bias is written for the chosen estimate before the phase logic decides
                    // whether to accept it.
                    locationManager.biasX = latitude;
                    locationManager.biasY = longitude;



                    owner = field.get(minIndex).owner;
                    group = field.get(minIndex).sources;
                    foundFix = true;
                }
            }else if(field.size() == 1){
                latitude = field.get(0).latitude;
                longitude = field.get(0).longitude;

                locationManager.biasX = latitude;
                locationManager.biasY = longitude;

                owner = field.get(0).owner;
                group = field.get(0).sources;
                // A lone candidate counts as perfectly tight, which passes every dispersion test
                // below.
                dispersion = 0;
                foundFix = true;

            }

        }

        long lastUpdate = System.currentTimeMillis() - locationManager.pathTracker.lastUpdateTime;
        if(state <= settledState) {
            // First-fix attempt: any spread under 1000 is accepted, with both filters reset. With
            // no candidates, dispersion is 10000, so nothing is accepted and the state still
            // advances.
            if(state == 0){
                if(dispersion < 1000) {
                    locationResult.accuracy = 0.5;
                    locationResult.latitude = latitude;
                    locationResult.longitude = longitude;
                    locationResult.group = owner;
                    lastGroup = group;

                    locationManager.positionFilter.reset();
                    locationManager.orientationFilter.reset();

                    active = true;

                }
            }else if(dispersion < 10 || locationManager.hasMode(512)){
                locationResult.accuracy  = 1;
                locationResult.latitude = latitude;
                locationResult.longitude = longitude;
                locationResult.group = owner;
                lastGroup = group;

                if(!locationManager.deadnocking && !locationManager.gpsEnabled)
                    locationManager.orientationFilter.reset();


                if(state == 1)
                    locationManager.positionFilter.reset();


                locked = true;

                state = settledState;
            }else if(!locked) {
                locationManager.orientationFilter.reset();
            }

            // At state 3 a lock moves on to tracking on the next increment, with the radius set to
            // default (fallback if the path tracker is idle). Without a lock the state is set to
            // -1, and the increment below returns it to 0. Example: failures at states 1, 2 and 3
            // restart the first-fix attempt.
            if(state == settledState ){
                if(locked){
                    searchRadius = defaultRadius;
                    if(!locationManager.pathTracker.isRunning())
                        searchRadius = fallbackRadius;
                    locked = false;
                }else {

                    state = -1;
                    active = false;
                }
            }
        }

        if(state > settledState){

            // Entering tracking (state 4) restarts the orientation filter.
            if(state == settledState + 1){
                locationManager.orientationFilter.reset();
            }

            // At state 5 with the orientation filter not ready, the state drops to 4 and the final
            // increment brings it back to 5, holding it there until the filter is ready.
            if(state == settledState +2 && !locationManager.orientationFilter.isReady())
                state = settledState+1;

            // With both sensors and the orientation filter past its initial phase, the spread must
            // be under twice the radius, for example under 20 at radius 10. Otherwise it must be
            // under 10.
            if(foundFix &&
                    ((locationManager.hasGyroSensor && locationManager.hasCompassSensor && dispersion < searchRadius*2) ||
                            (((!locationManager.hasGyroSensor || !locationManager.hasCompassSensor) || locationManager.orientationFilter.initialPhase) && dispersion < 10))
                    ) {

                // Accuracy is 3 without a path-tracker candidate or track and 40 once there is a
                // track; both portSide branches give 40.
                if(locationManager.hasCompassSensor && locationManager.hasGyroSensor && !locationManager.orientationFilter.initialPhase) {

                    if(!locationManager.pathTracker.hasCandidate){
                        locationResult.accuracy = strongAccuracy;
                    }
                    else if(!locationManager.pathTracker.hasTrack){
                        locationResult.accuracy = strongAccuracy;
                    }
                    else if(!locationManager.pathTracker.portSide){
                        locationResult.accuracy = weakAccuracy;
                    }else{
                        locationResult.accuracy = weakAccuracy;
                    }

                    // the first region holding the filtered position decides
                    for (LocationRegion region : locationManager.currentFloorData.regions) {
                        if (region.isInRegion(locationManager.getFilteredX(), locationManager.getFilteredY())) {
                            if (region.fusionCoefficient != 0) {
                                locationResult.accuracy = region.fusionCoefficient;
                            }
                            break;
                        }
                    }

                }else {

                    locationResult.accuracy = weakAccuracy;
                }

                locationResult.latitude = latitude;
                locationResult.longitude = longitude;
                locationResult.group = owner;
                lastGroup = group;

                if(lostFix) {
                    // After misses, the default radius comes back only when both sensors are
                    // present, the orientation filter is past its initial phase, mode 512 is off
                    // and the path tracker is running.
                    if(locationManager.hasCompassSensor && locationManager.hasGyroSensor && !locationManager.orientationFilter.initialPhase && !locationManager.hasMode(512) && locationManager.pathTracker.isRunning())
                        searchRadius = defaultRadius;
                    else
                        searchRadius = fallbackRadius;
                    missCount = 0;
                    lostFix = false;
                }

            }else if(!foundFix) {
                lostFix = true;
                missCount++;
                // Each miss widens the gate by 1, so radius 10 becomes 13 after three misses.
                searchRadius += 1;

                if(missCount > resetLimit) {
                    missCount = 0;
                    if (locationManager.hasCompassSensor && locationManager.hasGyroSensor && !locationManager.hasMode(512) && !locationManager.orientationFilter.initialPhase)
                        searchRadius = defaultRadius;
                    else
                            searchRadius = fallbackRadius;
                    lostFix = false;
                    // Set to -1 so the increment below makes this call's end state 0 and the next
                    // call starts a fresh first-fix attempt.
                    state = -1;
                    active = false;

                }
                locationResult.accuracy = 3000;
                // A miss reports the filtered position with accuracy 3000.
                locationResult.latitude = locationManager.getFilteredX();
                locationResult.longitude = locationManager.getFilteredY();
            }
        }

        // Runs on every call, after all branches, so each branch sets the state one below the
        // state it wants next.
        state++;

        return locationResult;
    }

    // Wi-Fi fix for FinalLocationDetermine (007), whose AP lists hold WiFiAP: the same BSSID / SSID key as AccessPoint
    LocationResult wifiFingerPrintSectorAverageCalculate(List<WiFiAP> aps, List<Double> rssiValues){
        // Keys are built in the same order as aps, and rssiValues is passed on unchanged.
        List<AccessPoint> keys = new ArrayList<>();
        for (WiFiAP ap : aps) {
            AccessPoint key = new AccessPoint(ap.id, ap.ssid);
            key.rssi = ap.maxholdpower;
            keys.add(key);
        }
        return locateAccessPoints(keys, rssiValues);
    }

    // the locator as the 001 engine (FinalLocationDeterminer) calls it: Wi-Fi APs under their ApKey (the same
    // BSSID / SSID key as AccessPoint), fixes as an Estimate with the longitude in longitude and the accuracy as covariance
    static class Estimate {
        /**
         * NaN defaults are replaced by toEstimate, which copies both coordinates from the result.
         */
        double latitude = Double.NaN, longitude = Double.NaN;
        double covariance;
    }

    /**
     * Advances the same state machine and search radius as estimateFromBeacons, so alternating the
     * two shares one lock-in and tracking sequence.
     */
    Estimate estimateFromWifi(List<ApKey> aps, List<Double> rssiValues){
        List<AccessPoint> keys = new ArrayList<>();
        for (ApKey ap : aps)
            keys.add(new AccessPoint(ap.id, ap.name));
        return toEstimate(locateAccessPoints(keys, rssiValues));
    }

    Estimate estimateFromBeacons(List<Beacon> beacons, List<Double> rssiValues){
        return toEstimate(locateBeaconsTracked(beacons, rssiValues));
    }

    // a LocationResult keeps x (longitude) in latitude and y (latitude) in longitude
    private static Estimate toEstimate(LocationResult result){
        Estimate estimate = new Estimate();
        estimate.longitude = result.latitude;
        estimate.latitude = result.longitude;
        // The accuracy code becomes the covariance, so no fix shows as 3000.
        estimate.covariance = result.accuracy;
        return estimate;
    }

    /**
     * Gated access-point fix. It follows locateBeaconsTracked but uses mode-0 groups, ignores the
     * deadnocking/GPS override, has no mode-512 gate branch and requires a spread under 10 even
     * for the first fix.
     */
    LocationResult locateAccessPoints(List<AccessPoint> beacons, List<Double> rssiValues){
        int estimateMode = 3;
        List<LocationEstimator2.Estimate> estimates = new ArrayList<>();
        for(List<LocationEstimator2> group: locationManager.currentFloor.estimatorGroups){
            if(group.get(0).mode != 0) // mode 0 for access points
                continue;
            for(LocationEstimator2 mp: group) {
                // The weighted estimate also decides whether this estimator contributes at all.
                LocationEstimator2.Estimate estimate = mp.estimateWithRssiWeights(beacons,rssiValues);

                if (estimate.error == Double.MAX_VALUE)
                    continue;

                LocationEstimator2.Estimate selected = null;
                // estimateMode is 3 here, so the weighted estimate itself is the one stored.
                if(estimateMode == MODE_PRIMARY) {
                    selected = mp.estimateFromExtendedModel(beacons, rssiValues);
                }else if(estimateMode == MODE_SECONDARY) {
                    selected = mp.estimateFromModel(beacons, rssiValues);
                }else if(estimateMode == MODE_TERTIARY) {
                    selected = estimate;
                }

                selected.sources = group;
                selected.owner = mp;

                int insertionIndex = Collections.binarySearch(estimates, selected);
                if (insertionIndex < 0)
                    estimates.add(-insertionIndex - 1, selected);
            }
        }

        int i = 0;
        locationManager.geoNodeCandidates.clear();
        List<LocationEstimator2.Estimate> field = new ArrayList<>();

        if(resetRequested){
            // Unlike the beacon path, a requested reset leaves the search radius as it is.
            state = 5;
            resetRequested = false;
        }

        for (LocationEstimator2.Estimate estimate :estimates){
            angleLimit = 180;

            double candidateAngle = SAILSLocationManager.bearingBetween(
                    locationManager.getFilteredX(),locationManager.getFilteredY(),
                    estimate.latitude, estimate.longitude);

            double cosDistance = Math.cos((candidateAngle - locationManager.getFilterNoise()) / 180.0 * Math.PI);
            double cosDispersion = Math.cos(angleLimit / 180.0 * Math.PI);
            double feetDistance = locationManager.getDistance(locationManager.getFilteredX(),locationManager.getFilteredY(),
                    estimate.latitude,estimate.longitude);
            if(state <= settledState) {
                locationManager.geoNodeCandidates.add(new SAILS.GeoNode(estimate.latitude,estimate.longitude));
                field.add(estimate);
            }
            else if((state > settledState) && ((cosDistance >= cosDispersion) && feetDistance > 0.1 && feetDistance <= searchRadius)){
                locationManager.geoNodeCandidates.add(new SAILS.GeoNode(estimate.latitude,estimate.longitude));
                field.add(estimate);
            }
            if(locationManager.hasMode(512) ? ++i == 10 : ++i == 5)
                break;
        }

        LocationResult locationResult = new LocationResult();
        locationResult.accuracy  = 3000;
        double latitude = 0, longitude = 0;



        dispersion = 10000;
        LocationEstimator2 owner = null;
        List<LocationEstimator2> group = null;

        boolean foundFix = false;

        if(!field.isEmpty()){
            if(field.size() >= 2) {

                double m = 0, d = 0,compoundDispersion = 0,minDispersion = 10000,minImmediateDispersion = 10000;
                int minIndex = 0,minImmediateIndex = 0;
                double totalX = 0, totalY = 0;
                for(int fi = 0;fi<field.size();fi++){
                    m = field.get(fi).latitude;
                    d = field.get(fi).longitude;
                    for (LocationEstimator2.Estimate estimate : field) {

                        compoundDispersion = compoundDispersion + Math.pow(locationManager.getDistance(
                                m, d,
                                estimate.latitude, estimate.longitude), 2);

                    }

                    if(compoundDispersion < minDispersion) {
                        minImmediateDispersion = minDispersion;
                        minImmediateIndex = minIndex;
                        minDispersion = compoundDispersion;
                        minIndex = fi;
                    }else if(compoundDispersion < minImmediateDispersion){
                        minImmediateDispersion = compoundDispersion;
                        minImmediateIndex = fi;
                    }

                    compoundDispersion = 0;
                }

                dispersion = Math.sqrt(minDispersion/(field.size() - 1));

                for(LocationEstimator2.Estimate estimate: field){

                    totalX = totalX + estimate.latitude;
                    totalY = totalY + estimate.longitude;
                }

                double meanX = totalX/field.size();
                double meanY = totalY/field.size();

                double meanDispersion = 0;
                for(LocationEstimator2.Estimate estimate: field){
                    meanDispersion = meanDispersion + Math.pow(locationManager.getDistance(
                            meanX, meanY,
                            estimate.latitude, estimate.longitude), 2);
                }

                meanDispersion = Math.sqrt(meanDispersion/(field.size()));

                if(field.get(minIndex).beaconCount != 0) {

                    latitude = field.get(minIndex).latitude;
                    longitude = field.get(minIndex).longitude;

                    locationManager.biasX = latitude;
                    locationManager.biasY = longitude;



                    owner = field.get(minIndex).owner;
                    group = field.get(minIndex).sources;
                    foundFix = true;
                }
            }else if(field.size() == 1){
                latitude = field.get(0).latitude;
                longitude = field.get(0).longitude;

                locationManager.biasX = latitude;
                locationManager.biasY = longitude;

                owner = field.get(0).owner;
                group = field.get(0).sources;
                dispersion = 0;
                foundFix = true;

            }

        }

        long lastUpdate = System.currentTimeMillis() - locationManager.pathTracker.lastUpdateTime;
        if(state <= settledState) {
            if(state == 0){
                // First fix needs a spread under 10 here, against 1000 on the beacon path.
                if(dispersion < 10) {
                    locationResult.accuracy = 0.5;
                    locationResult.latitude = latitude;
                    locationResult.longitude = longitude;
                    locationResult.group = owner;
                    lastGroup = group;

                    locationManager.positionFilter.reset();
                    locationManager.orientationFilter.reset();

                    active = true;

                }
            }else if(dispersion < 10){
                locationResult.accuracy  = 1;
                locationResult.latitude = latitude;
                locationResult.longitude = longitude;
                locationResult.group = owner;
                lastGroup = group;

                locationManager.orientationFilter.reset();


                if(state == 1)
                    locationManager.positionFilter.reset();


                locked = true;

                state = settledState;
            }else if(!locked) {
                locationManager.orientationFilter.reset();
            }

            if(state == settledState ){
                if(locked){
                    searchRadius = defaultRadius;
                    if(!locationManager.pathTracker.isRunning())
                        searchRadius = fallbackRadius;
                    locked = false;
                }else {

                    state = -1;
                    active = false;
                }
            }
        }

        if(state > settledState){

            if(state == settledState + 1){
                locationManager.orientationFilter.reset();
            }

            if(state == settledState +2 && !locationManager.orientationFilter.isReady())
                state = settledState+1;

            if(foundFix &&
                    ((locationManager.hasGyroSensor && locationManager.hasCompassSensor && dispersion < searchRadius*2) ||
                            (((!locationManager.hasGyroSensor || !locationManager.hasCompassSensor) || locationManager.orientationFilter.initialPhase) && dispersion < 10))
                    ) {

                if(locationManager.hasCompassSensor && locationManager.hasGyroSensor && !locationManager.orientationFilter.initialPhase) {

                    if(!locationManager.pathTracker.hasCandidate){
                        // Same values as strongAccuracy (3.0) and weakAccuracy (40.0), written as
                        // literals.
                        locationResult.accuracy = 3.0;
                    }
                    else if(!locationManager.pathTracker.hasTrack){
                        locationResult.accuracy = 3.0;
                    }
                    else if(!locationManager.pathTracker.portSide){
                        locationResult.accuracy = 40.0;
                    }else{
                        locationResult.accuracy = 40.0;
                    }

                    // the first region holding the filtered position decides
                    for (LocationRegion region : locationManager.currentFloorData.regions) {
                        if (region.isInRegion(locationManager.getFilteredX(), locationManager.getFilteredY())) {
                            if (region.fusionCoefficient != 0) {
                                locationResult.accuracy = region.fusionCoefficient;
                            }
                            break;
                        }
                    }

                }else {

                    locationResult.accuracy = 40.0;
                }

                locationResult.latitude = latitude;
                locationResult.longitude = longitude;
                locationResult.group = owner;
                lastGroup = group;

                if(lostFix) {
                    if(locationManager.hasCompassSensor && locationManager.hasGyroSensor && !locationManager.orientationFilter.initialPhase && !locationManager.hasMode(512) && locationManager.pathTracker.isRunning())
                        searchRadius = defaultRadius;
                    else
                        searchRadius = fallbackRadius;
                    missCount = 0;
                    lostFix = false;
                }

            }else if(!foundFix) {
                lostFix = true;
                missCount++;
                searchRadius += 1;

                if(missCount > resetLimit) {
                    missCount = 0;
                    // Unlike the beacon path, mode 512 does not affect which radius a restart
                    // restores.
                    if (locationManager.hasCompassSensor && locationManager.hasGyroSensor && !locationManager.orientationFilter.initialPhase)
                        searchRadius = defaultRadius;
                    else
                            searchRadius = fallbackRadius;
                    lostFix = false;
                    state = -1;
                    active = false;

                }
                locationResult.accuracy = 3000;
                locationResult.latitude = locationManager.getFilteredX();
                locationResult.longitude = locationManager.getFilteredY();
            }
        }

        state++;

        return locationResult;
    }

    /**
     * Nearest spatial node by distanceTo, skipping nodes whose weight is below dispersion - 2.
     * Example: dispersion 5 skips weights under 3. The winner is stored in locationCallback.
     */
    SAILS.GeoNode findNearestNode(double x, double y, double theta){
        double weight = Double.MAX_VALUE;
        for(LocationEstimator2.SpatialNode node: locationManager.currentFloorData.spatialNodes) {
            if(node.weight < dispersion-2)
                continue;
            double distance = node.distanceTo(x, y, theta);
            if (distance < weight) {
                weight = distance;
                locationManager.locationCallback = node;

            }
        }

        // When no node qualifies, the coordinates come from whatever locationCallback already
        // held.
        return new SAILS.GeoNode(locationManager.locationCallback.x,locationManager.locationCallback.y);
    }

    SAILS.GeoNode findNearestNodeByAngle(double x, double y, double heading){
        // Qualifying nodes are kept sorted by SpatialNode's own ordering after updateDistance(x,
        // y); a node comparing equal to one already listed is dropped.
        List<LocationEstimator2.SpatialNode> estimates = new ArrayList<>();
        for(LocationEstimator2.SpatialNode node: locationManager.currentFloorData.spatialNodes) {

            if(node.weight < dispersion-2)
                continue;
            node.updateDistance(x,y);
            int insertionIndex = Collections.binarySearch(estimates, node);
            if (insertionIndex < 0)
                estimates.add(-insertionIndex - 1, node);

        }

        int i =0;
        double weight = Double.MAX_VALUE;
        for(LocationEstimator2.SpatialNode estimate : estimates){
            // Wraps the heading difference into -180..180 before taking its size. Example: z 350
            // and heading 10 give (340 + 540) % 360 - 180 = -20, so the distance is 20.
            double distance = Math.abs(((estimate.z - heading) % 360 + 540) % 360 - 180);
            if(distance < weight) {
                weight = distance;
                locationManager.locationCallback = estimate;

            }

            // Only the first ten nodes in sorted order compete on angle.
            if(++i == 10)
                break;

        }

        // With no qualifying node, the previously stored locationCallback supplies the result.
        return new SAILS.GeoNode(locationManager.locationCallback.x,locationManager.locationCallback.y);
    }

}
