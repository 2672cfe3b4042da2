/*
 * Estimates an indoor position by matching a radio scan against the fingerprint groups of the
 * manager's active floor. Among the top matches it picks the one with the smallest summed squared
 * distance to the others. estimateByRssi gives a stateless fix, while estimateAdaptive (beacons)
 * and estimateByCells (network ids) share a step counter: it first waits for a tight cluster, then
 * accepts only matches within searchRadius of the manager's current position and widens that
 * radius after each miss. The spread field those calls leave behind is read by nearestNode and
 * nearestNodeByDistance, so their results depend on the last estimate call. intersectPair
 * separately crosses two bearing lines from beacon nodes.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class LocationEstimator2 {
    private static final String determineTag = "RSSLocationDetermine";
    private static int unusedFive = 5;
    /**
     * Last step of the warm-up phase: while stepCount is at or below this value every inspected
     * match is accepted, and above it only matches near the current position are.
     */
    static int stableLevel = 3;
    /**
     * Number of consecutive tracking misses tolerated; the miss that takes counter above it (the
     * sixth with the value 5) restarts warm-up.
     */
    static int maxSkipCount = 5;
    private static int defaultLimit = 10;
    /**
     * Search radius in metres used when the trace engine is not settled, or when heading sensors
     * are missing or still on their first run.
     */
    static int outdoorRadius = 5;
    /**
     * Starting search radius in metres, and the radius restored after a fix when both heading
     * sensors are usable and the trace is settled.
     */
    static int defaultRadius = 10;
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    static final int MODE_THREE = 3;
    /**
     * Accuracy value estimateAdaptive reports for an accepted tracking fix once the trace engine
     * is ready and stable; estimateByCells uses the literal 40 instead, so changing this field
     * does not affect it.
     */
    static double highAccuracy = 40.0d;
    /**
     * Accuracy value estimateAdaptive reports while the trace engine is not ready or not stable;
     * estimateByCells uses the literal 3.
     */
    static double lowAccuracy = 3.0d;
    SAILSLocationManager manager;
    /**
     * Phase counter of the tracking estimators: 0 is the first fix, 1 to stableLevel is warm-up
     * and anything above is tracking. Each call ends by incrementing it, so setting it to -1
     * restarts at 0 on the next call.
     */
    private int stepCount = 0;
    private double searchRadius = (double) defaultRadius;
    /**
     * Consecutive tracking misses; reset to 0 on the next accepted fix or when it passes
     * maxSkipCount.
     */
    private int counter = 0;
    private double headingRef;
    /**
     * Set when a warm-up step accepts a tight cluster. The stableLevel check in the same call
     * consumes it to choose between entering tracking and restarting.
     */
    private boolean lockedFlag = false;
    /**
     * True after a first fix at step 0, and false whenever warm-up or tracking restarts.
     */
    private boolean hasNodes = false;
    /**
     * Set by a tracking miss, so that the next accepted fix restores searchRadius after misses
     * have widened it.
     */
    private boolean pendingReset = false;
    private List<GeoFingerprint> candidates = null;
    /**
     * Spread of the winning cluster from the last estimate: sqrt(minimum summed squared distance /
     * (n - 1)), 0 for a single match and 10000 when nothing was selected; nearestNode and
     * nearestNodeByDistance filter by it.
     */
    private double spread;
    /**
     * Consumed by the next tracking call, which jumps stepCount to 5 and so skips warm-up.
     */
    private boolean resetRequested = false;
    /**
     * Fingerprint group that held the node of the last accepted fix.
     */
    List<GeoFingerprint> matchList = null;
    Tracker sensorData;

    /**
     * Orders LinkCandidate objects by ascending maxError; it never returns 0, so equal errors
     * return 1.
     */
    class DistanceAscComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if (((LinkCandidate) obj1).maxError < ((LinkCandidate) obj2).maxError) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Result of one estimate: latitude and longitude of the fix, the chosen fingerprint node and
     * an accuracy value; fields not set keep the defaults 0, false or null.
     */
    static class Estimate {
        static final int MODE_DUAL = 2;
        static final int MODE_IDLE = 0;
        static final int MODE_SINGLE = 1;
        static final int MODE_TRIPLE = 3;
        static final int STATE_BUSY = -7;
        static final int STATE_CLOSED = -5;
        static final int STATE_ERROR = -8;
        static final int STATE_EXPIRED = -3;
        static final int STATE_LOST = -1;
        static final int STATE_OPEN = -6;
        static final int STATE_STALE = -2;
        static final int STATE_UNKNOWN = -4;
        double accuracy = 0.0d;
        List<SignalEstimator> anchors = null;
        boolean hasFallback = false;
        double latitude = 0.0d;
        double longitude = 0.0d;
        GeoFingerprint node = null;
        LocationRegion region = null;
        boolean reliable = false;
        int sampleCount = 0;
        double spread = 0.0d;

        Estimate() {
        }
    }

    /**
     * Crossing point of two beacon bearings with its error size and combined weight; intersectPair
     * passes the crossing's Y coordinate as bearing and its X coordinate as angleOffset.
     */
    private class LinkCandidate {
        final double angleOffset;
        final double bearing;
        final double maxError;
        final LocationEstimator2 owner;
        final SignalEstimator first;
        final SignalEstimator second;
        final double weight;

        LinkCandidate(SignalEstimator e1, SignalEstimator e2, double brg, double offset, double err, double wgt) {
            this.owner = LocationEstimator2.this;
            this.bearing = brg;
            this.angleOffset = offset;
            this.maxError = err;
            this.weight = wgt;
            this.first = e1;
            this.second = e2;
        }
    }

    /**
     * Orders LinkCandidate objects by descending weight; equal weights return 1 rather than 0.
     */
    class ScoreDescComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if (((LinkCandidate) obj1).weight > ((LinkCandidate) obj2).weight) {
                return -1;
            }
            return 1;
        }
    }

    LocationEstimator2(SAILSLocationManager mgr) {
        this.manager = mgr;
    }

    /**
     * Moves the phase counter back to the first-fix step; searchRadius, counter and the flags are
     * left as they are.
     */
    void reset() {
        this.stepCount = 0;
    }

    /**
     * Only flags the request; the next estimateAdaptive or estimateByCells call applies it.
     */
    void requestReset() {
        this.resetRequested = true;
    }

    double getSearchRadius() {
        return this.searchRadius;
    }

    double getSpread() {
        return this.spread;
    }

    int getStepCount() {
        return this.stepCount;
    }

    /**
     * Intersects the bearing lines from two beacon nodes and measures how large the crossing
     * region gets when each bearing is shifted by its own tolerance, offset1 or offset2, in
     * degrees.
     */
    LinkCandidate intersectPair(SignalEstimator est1, double offset1, SignalEstimator est2, double offset2) {
        BeaconInfo bi = est1.node;
        BeaconInfo bj = est2.node;
        // Each line runs through the node's (posY, posX) at the angle 90 - radius - position
        // degrees and is written as x = a + slope * y. The tangent turns that angle into the
        // slope, after dividing by 180 and multiplying by pi to get radians.
        double slope1 = Math.tan(((90.0f - bi.radius - est1.position) / 180.0d) * 3.141592653589793d);
        double slope2 = Math.tan(((90.0f - bj.radius - est2.position) / 180.0d) * 3.141592653589793d);
        double a = bi.posX - (slope1 * bi.posY);
        double b = bj.posX - (slope2 * bj.posY);
        // Solves a + slope1 * y = b + slope2 * y for y. Example: a = 0, slope1 = 1, b = 4, slope2
        // = -1 gives y = 4 / 2 = 2 and x = 2. Equal slopes make the divisor 0, so the coordinates
        // come out infinite or NaN.
        double intersectY = (b - a) / (slope1 - slope2);
        double intersectX = a + (slope1 * intersectY);

        // Corners of the area spanned by both angular tolerances
        slope1 = Math.tan(((90.0f - bi.radius - offset1 - est1.position) / 180.0d) * 3.141592653589793d);
        slope2 = Math.tan(((90.0f - bj.radius + offset2 - est2.position) / 180.0d) * 3.141592653589793d);
        a = bi.posX - (slope1 * bi.posY);
        b = bj.posX - (slope2 * bj.posY);
        double corner1Y = (b - a) / (slope1 - slope2);
        double corner1X = a + (slope1 * corner1Y);

        slope1 = Math.tan(((90.0f - bi.radius + offset1 - est1.position) / 180.0d) * 3.141592653589793d);
        slope2 = Math.tan(((90.0f - bj.radius + offset2 - est2.position) / 180.0d) * 3.141592653589793d);
        a = bi.posX - (slope1 * bi.posY);
        b = bj.posX - (slope2 * bj.posY);
        double corner2Y = (b - a) / (slope1 - slope2);
        double corner2X = a + (slope1 * corner2Y);

        slope1 = Math.tan(((90.0f - bi.radius + offset1 - est1.position) / 180.0d) * 3.141592653589793d);
        slope2 = Math.tan(((90.0f - bj.radius - offset2 - est2.position) / 180.0d) * 3.141592653589793d);
        a = bi.posX - (slope1 * bi.posY);
        b = bj.posX - (slope2 * bj.posY);
        double corner3Y = (b - a) / (slope1 - slope2);
        double corner3X = a + (slope1 * corner3Y);

        slope1 = Math.tan(((90.0f - bi.radius - offset1 - est1.position) / 180.0d) * 3.141592653589793d);
        slope2 = Math.tan(((90.0f - bj.radius - offset2 - est2.position) / 180.0d) * 3.141592653589793d);
        a = bi.posX - (slope1 * bi.posY);
        b = bj.posX - (slope2 * bj.posY);
        double corner4Y = (b - a) / (slope1 - slope2);
        double corner4X = a + (slope1 * corner4Y);

        // The error is the longer diagonal of the quadrilateral. Corner 1 turns the first bearing
        // by -offset1 and the second by +offset2, corner 3 uses the opposite signs, and corners 2
        // and 4 use the equal-sign pairs, so each distance spans opposite corners.
        double maxErr = Math.max(this.manager.distanceInMeters(corner1Y, corner1X, corner3Y, corner3X), this.manager.distanceInMeters(corner2Y, corner2X, corner4Y, corner4X));
        // The weight multiplies the two errorPercent values and divides by 10000, so 80 and 50
        // give 0.4.
        return new LinkCandidate(est1, est2, intersectY, intersectX, maxErr, est1.errorPercent * est2.errorPercent / 10000.0d);
    }

    // Single-shot fix from beacon fingerprints: picks the candidate closest to all others
    Estimate estimateByRssi(List<Beacon> scan, List<Double> levels) {
        // Starts from accuracy 3000 and coordinates 0, 0; only a chosen match changes them.
        Estimate result = new Estimate();

        ArrayList<GeoFingerprint.Estimate> evaluated = new ArrayList<>();
        // Only groups whose first fingerprint has sampleCount 1 are scored here, while
        // estimateByCells takes sampleCount 0. Each group must be non-empty, because get(0) is
        // read before anything else.
        for (List<GeoFingerprint> group : this.manager.activeFloor.fingerprintGroups) {
            if (((GeoFingerprint) group.get(0)).sampleCount == 1) {
                List<GeoFingerprint> neighbors = group;
                for (GeoFingerprint node : neighbors) {
                    // A match whose error is Double.MAX_VALUE counts as no match and is skipped.
                    GeoFingerprint.Estimate s = node.estimateByBeacon(scan, levels);
                    if (s.error != Double.MAX_VALUE) {
                        s.neighbors = neighbors;
                        s.parent = node;
                        // Binary-search insertion keeps evaluated sorted by the Estimate's own
                        // ordering. A match that compares equal to one already present is found
                        // (insertPos >= 0) and dropped. A miss returns -(insertion point) - 1,
                        // which the next step turns back into an index.
                        int insertPos = Collections.binarySearch(evaluated, s);
                        if (insertPos < 0) {
                            evaluated.add((-insertPos) - 1, s);
                        }
                    }
                }
            }
        }

        // Keeps the first 10 matches in that order, or all of them if there are fewer.
        int topN = 0;
        ArrayList<GeoFingerprint.Estimate> topCandidates = new ArrayList<>();
        Iterator<GeoFingerprint.Estimate> it = evaluated.iterator();
        while (it.hasNext()) {
            topCandidates.add(it.next());
            topN++;
            if (topN == 10) {
                break;
            }
        }

        double outLat = 0.0d;
        double outLon = 0.0d;
        result.accuracy = 3000.0d;
        this.spread = 10000.0d;
        boolean foundFix = false;

        if (!topCandidates.isEmpty()) {
            if (topCandidates.size() >= 2) {
                int bestIdx = 0;
                double sumSq = 0.0d;
                double minSpread = 10000.0d;
                // For each match, sums the squared distances to every match in the list, itself
                // included; the smallest sum marks the most central match. Sums of 10000 or more
                // never win, so if every sum reaches it, index 0 is kept and minSpread stays
                // 10000.
                for (int i = 0; i < topCandidates.size(); i++) {
                    double latI = ((GeoFingerprint.Estimate) topCandidates.get(i)).lat;
                    double lonI = ((GeoFingerprint.Estimate) topCandidates.get(i)).lng;
                    sumSq = 0.0d;
                    Iterator<GeoFingerprint.Estimate> innerIt = topCandidates.iterator();
                    while (innerIt.hasNext()) {
                        GeoFingerprint.Estimate other = innerIt.next();
                        sumSq += Math.pow(this.manager.distanceInMeters(latI, lonI, other.lat, other.lng), 2.0d);
                    }
                    if (sumSq < minSpread) {
                        minSpread = sumSq;
                        bestIdx = i;
                    }
                }
                // Example: three matches whose best sum is 200 square metres give sqrt(200 / 2) =
                // 10.
                this.spread = Math.sqrt(minSpread / ((double) (topCandidates.size() - 1)));
                // A central match with apCount 0 yields no fix, leaving accuracy 3000 and
                // coordinates 0, 0 even though spread was computed.
                if (((GeoFingerprint.Estimate) topCandidates.get(bestIdx)).apCount != 0) {
                    outLat = ((GeoFingerprint.Estimate) topCandidates.get(bestIdx)).lat;
                    outLon = ((GeoFingerprint.Estimate) topCandidates.get(bestIdx)).lng;
                    foundFix = true;
                }
            } else if (topCandidates.size() == 1) {
                outLat = ((GeoFingerprint.Estimate) topCandidates.get(0)).lat;
                outLon = ((GeoFingerprint.Estimate) topCandidates.get(0)).lng;
                foundFix = true;
            }
        }

        // Any fix reports accuracy 0.5, whatever the spread.
        if (foundFix) {
            result.accuracy = 0.5d;
        }
        result.latitude = outLat;
        result.longitude = outLon;
        return result;
    }

    // Beacon tracking: once settled, only candidates near the current position are accepted
    Estimate estimateAdaptive(List<Beacon> beaconScan, List<Double> signalLevels) {
        Estimate result = new Estimate();

        ArrayList<GeoFingerprint.Estimate> evaluated = new ArrayList<>();
        // Scoring and sorting work as in estimateByRssi: groups with sampleCount 1, beacon
        // scoring, and duplicates dropped.
        for (List<GeoFingerprint> group : this.manager.activeFloor.fingerprintGroups) {
            if (((GeoFingerprint) group.get(0)).sampleCount == 1) {
                List<GeoFingerprint> neighbors = group;
                for (GeoFingerprint node : neighbors) {
                    GeoFingerprint.Estimate s = node.estimateByBeacon(beaconScan, signalLevels);
                    if (s.error != Double.MAX_VALUE) {
                        s.neighbors = neighbors;
                        s.parent = node;
                        int insertPos = Collections.binarySearch(evaluated, s);
                        if (insertPos < 0) {
                            evaluated.add((-insertPos) - 1, s);
                        }
                    }
                }
            }
        }

        int topN = 0;
        // The manager's geoNodeList is rebuilt on each call from the matches accepted below.
        this.manager.geoNodeList.clear();
        ArrayList<GeoFingerprint.Estimate> selected = new ArrayList<>();

        // A requested reset, and also a usable Wi-Fi or GPS state with a known current X, puts the
        // counter at 5 with the default 10 m radius. That skips warm-up and the heading-filter
        // reset and lands directly on the canProceed check.
        if (this.resetRequested) {
            this.stepCount = 5;
            this.searchRadius = (double) defaultRadius;
            this.resetRequested = false;
        }

        if (this.manager.wifiAvailable || this.manager.gpsAvailable) {
            if (!Double.isNaN(this.manager.getCurrentX())) {
                this.stepCount = 5;
                this.searchRadius = (double) defaultRadius;
            }
        }

        for (GeoFingerprint.Estimate est : evaluated) {
            double fov_half = 180.0d;
            this.headingRef = fov_half;
            // A half-angle of 180 degrees gives a tolerance of cos(pi) = -1. The heading test
            // therefore passes any finite bearing difference and fails only a NaN, so the distance
            // bounds do the real filtering.
            double headingTolerance = Math.cos((fov_half / 180.0d) * 3.141592653589793d);

            double bearingDiff = SAILSLocationManager.bearing(this.manager.getCurrentX(), this.manager.getCurrentY(), est.lat, est.lng);
            // Bearing from the current position to the match, minus the manager's getFilterParamA
            // value, in degrees.
            double diff = bearingDiff - this.manager.getFilterParamA();
            double cosAngle = Math.cos((diff / 180.0d) * 3.141592653589793d);

            double distFromCurrent = this.manager.distanceInMeters(this.manager.getCurrentX(), this.manager.getCurrentY(), est.lat, est.lng);

            // During warm-up every inspected match is accepted. In tracking a match must lie more
            // than 0.1 m and at most searchRadius metres from the current position, and flag 512
            // drops the heading part of that test.
            if (this.stepCount <= stableLevel) {
                this.manager.geoNodeList.add(new SAILS.GeoNode(est.lat, est.lng));
                selected.add(est);
            } else if (this.stepCount > stableLevel) {
                if ((cosAngle >= headingTolerance && distFromCurrent > 0.1d && distFromCurrent <= this.searchRadius) || (this.manager.hasFlag(512) && distFromCurrent > 0.1d && distFromCurrent <= this.searchRadius)) {
                    this.manager.geoNodeList.add(new SAILS.GeoNode(est.lat, est.lng));
                    selected.add(est);
                }
            }

            // The count covers inspected matches, not accepted ones. Only the first 10 sorted
            // matches (with flag 512) or the first 5 are looked at, even if most of them are
            // rejected.
            topN++;
            if (this.manager.hasFlag(512)) {
                if (topN != 10) {
                    continue;
                } else {
                    break;
                }
            } else if (topN != 5) {
                continue;
            } else {
                break;
            }
        }

        double outLat = 0.0d;
        double outLon = 0.0d;
        result.accuracy = 3000.0d;
        this.spread = 10000.0d;
        GeoFingerprint fixNode = null;
        List<GeoFingerprint> bestNeighbors = null;
        boolean foundGoodFix = false;

        if (!selected.isEmpty()) {
            if (selected.size() >= 2) {
                int bestIdx = 0;
                double sumSq = 0.0d;
                double minSpread = 10000.0d;
                double secondMin = 10000.0d;
                for (int i = 0; i < selected.size(); i++) {
                    double latI = ((GeoFingerprint.Estimate) selected.get(i)).lat;
                    double lonI = ((GeoFingerprint.Estimate) selected.get(i)).lng;
                    sumSq = 0.0d;
                    Iterator<GeoFingerprint.Estimate> innerIt = selected.iterator();
                    while (innerIt.hasNext()) {
                        GeoFingerprint.Estimate other = innerIt.next();
                        sumSq += Math.pow(this.manager.distanceInMeters(latI, lonI, other.lat, other.lng), 2.0d);
                    }
                    if (sumSq < minSpread) {
                        bestIdx = i;
                        secondMin = minSpread;
                        minSpread = sumSq;
                    } else if (sumSq < secondMin) {
                        secondMin = sumSq;
                    }
                }

                this.spread = Math.sqrt(minSpread / ((double) (selected.size() - 1)));

                double sumLat = 0.0d;
                double sumLon = 0.0d;
                sumSq = 0.0d;
                for (GeoFingerprint.Estimate s : selected) {
                    sumLat += s.lat;
                    sumLon += s.lng;
                }
                sumLat /= (double) selected.size();
                sumLon /= (double) selected.size();

                Iterator<GeoFingerprint.Estimate> sumIt = selected.iterator();
                while (sumIt.hasNext()) {
                    GeoFingerprint.Estimate other = sumIt.next();
                    sumSq += Math.pow(this.manager.distanceInMeters(sumLat, sumLon, other.lat, other.lng), 2.0d);
                }
                double spreadVal = Math.sqrt(sumSq / ((double) selected.size()));

                if (((GeoFingerprint.Estimate) selected.get(bestIdx)).apCount != 0) {
                    outLat = ((GeoFingerprint.Estimate) selected.get(bestIdx)).lat;
                    outLon = ((GeoFingerprint.Estimate) selected.get(bestIdx)).lng;
                    // The chosen match is written to the manager's offsetX and offsetY before any
                    // acceptance test below, so they change even when this call then rejects the
                    // fix.
                    this.manager.offsetX = outLat;
                    this.manager.offsetY = outLon;
                    fixNode = ((GeoFingerprint.Estimate) selected.get(bestIdx)).parent;
                    bestNeighbors = ((GeoFingerprint.Estimate) selected.get(bestIdx)).neighbors;
                    foundGoodFix = true;
                }
            } else if (selected.size() == 1) {
                outLat = ((GeoFingerprint.Estimate) selected.get(0)).lat;
                outLon = ((GeoFingerprint.Estimate) selected.get(0)).lng;
                this.manager.offsetX = outLat;
                this.manager.offsetY = outLon;
                fixNode = ((GeoFingerprint.Estimate) selected.get(0)).parent;
                bestNeighbors = ((GeoFingerprint.Estimate) selected.get(0)).neighbors;
                // A lone match sets spread to 0, so it passes every spread threshold below.
                this.spread = 0.0d;
                foundGoodFix = true;
            }
        }

        long elapsed = System.currentTimeMillis();
        elapsed -= this.manager.traceEngine.lastTimestamp;
        // minSpread never exceeds 10000, so spread is at most 100 once two or more matches are
        // selected. The 1000 threshold at step 0 therefore rejects only the empty case. Step 0
        // advances to 1 even without a first fix.
        if (this.stepCount <= stableLevel) {
            if (this.stepCount == 0) {
                if (this.spread < 1000.0d) {
                    result.accuracy = 0.5d;
                    result.latitude = outLat;
                    result.longitude = outLon;
                    result.node = fixNode;
                    this.matchList = bestNeighbors;
                    this.manager.locationFilter.reset();
                    this.manager.headingFilter.reset();
                    this.hasNodes = true;
                }
            } else {
                // Steps 1 to stableLevel accept a cluster under 10 m, or anything when flag 512 is
                // set, and jump the counter to stableLevel. Example: a fix at step 1 sets
                // stepCount to 3, the check below sets the radius, and the final increment makes
                // the next call step 4.
                if (this.spread < 10.0d || this.manager.hasFlag(512)) {
                    result.accuracy = 1.0d;
                    result.latitude = outLat;
                    result.longitude = outLon;
                    result.node = fixNode;
                    this.matchList = bestNeighbors;
                    // The heading filter is reset only when neither Wi-Fi nor GPS is available,
                    // and the location filter only when the lock happens on the first warm-up
                    // step.
                    if (!(this.manager.wifiAvailable || this.manager.gpsAvailable)) {
                        this.manager.headingFilter.reset();
                    }
                    if (this.stepCount == 1) {
                        this.manager.locationFilter.reset();
                    }
                    this.lockedFlag = true;
                    this.stepCount = stableLevel;
                } else if (!this.lockedFlag) {
                    this.manager.headingFilter.reset();
                }
            }

            // Reaching stableLevel without a lock restarts: -1 plus the final increment gives step
            // 0 on the next call. Example: spreads of 15 m at steps 1, 2 and 3 lead to a restart
            // after step 3.
            if (this.stepCount == stableLevel) {
                if (this.lockedFlag) {
                    // A locked warm-up enters tracking with the 10 m radius, or with 5 m when the
                    // trace engine is not settled.
                    this.searchRadius = (double) defaultRadius;
                    if (!this.manager.traceEngine.isSettled()) {
                        this.searchRadius = (double) outdoorRadius;
                    }
                    this.lockedFlag = false;
                } else {
                    this.stepCount = -1;
                    this.hasNodes = false;
                }
            }
        }

        if (this.stepCount > stableLevel) {
            // Step stableLevel + 1 resets the heading filter once. At stableLevel + 2 the counter
            // is held in place (set back to stableLevel + 1, then incremented) until
            // headingFilter.canProceed() returns true.
            if (this.stepCount == stableLevel + 1) {
                this.manager.headingFilter.reset();
            }
            if (this.stepCount == stableLevel + 2 && !this.manager.headingFilter.canProceed()) {
                this.stepCount = stableLevel + 1;
            }
            boolean headingReliable = this.manager.hasGyroscope && this.manager.hasMagnetometer;

            // With both gyroscope and magnetometer, a fix passes when spread is below twice
            // searchRadius (20 at a 10 m radius). With a sensor missing, or while the heading
            // filter is on its first run, spread below 10 also passes. A found fix failing both
            // tests takes neither branch: the result keeps accuracy 3000 and coordinates 0, 0, and
            // the miss counter is not touched.
            if (foundGoodFix && (
                (headingReliable && this.spread < this.searchRadius * 2.0d) ||
                ((!this.manager.hasGyroscope || !this.manager.hasMagnetometer || this.manager.headingFilter.firstRun) && this.spread < 10.0d))) {

                if (this.manager.hasMagnetometer && this.manager.hasGyroscope && !this.manager.headingFilter.firstRun) {
                    if (!this.manager.traceEngine.ready || !this.manager.traceEngine.stable) {
                        result.accuracy = lowAccuracy;
                    } else {
                        result.accuracy = highAccuracy;
                    }
                    // The first zone region on the current floor that contains the current
                    // position decides: a nonzero fusionCoefficient replaces the accuracy, zero
                    // keeps it, and later regions are not checked.
                    for (LocationRegion reg : this.manager.currentFloor.zoneRegions) {
                        if (reg.isInRegion(this.manager.getCurrentX(), this.manager.getCurrentY())) {
                            if (reg.fusionCoefficient != 0.0d) {
                                result.accuracy = reg.fusionCoefficient;
                            }
                            break;
                        }
                    }
                } else {
                    result.accuracy = highAccuracy;
                }

                result.latitude = outLat;
                result.longitude = outLon;
                result.node = fixNode;
                this.matchList = bestNeighbors;

                // The first accepted fix after misses restores the radius. It is 10 m only with
                // both sensors, no flag 512, a settled trace and the first run over; otherwise it
                // is 5 m.
                if (this.pendingReset) {
                    if (this.manager.hasMagnetometer && this.manager.hasGyroscope && !this.manager.hasFlag(512) && this.manager.traceEngine.isSettled() && !this.manager.headingFilter.firstRun) {
                        this.searchRadius = (double) defaultRadius;
                    } else {
                        this.searchRadius = (double) outdoorRadius;
                    }
                    this.counter = 0;
                    this.pendingReset = false;
                }
            } else if (!foundGoodFix) {
                this.pendingReset = true;
                this.counter++;
                this.searchRadius += 1.0d;
                if (this.counter > maxSkipCount) {
                    this.counter = 0;
                    if (this.manager.hasMagnetometer && this.manager.hasGyroscope && !this.manager.hasFlag(512) && !this.manager.headingFilter.firstRun) {
                        this.searchRadius = (double) defaultRadius;
                    } else {
                        this.searchRadius = (double) outdoorRadius;
                    }
                    this.pendingReset = false;
                    this.stepCount = -1;
                    this.hasNodes = false;
                }
                // Misses report accuracy 3000 at the manager's current position rather than at 0,
                // 0.
                result.accuracy = 3000.0d;
                result.latitude = this.manager.getCurrentX();
                result.longitude = this.manager.getCurrentY();
            }
        }

        // Every path ends here, so a restart value of -1 becomes 0 and a held value of stableLevel
        // + 1 becomes stableLevel + 2.
        this.stepCount++;
        return result;
    }

    // Network-based tracking with the same settling steps as the beacon variant
    Estimate estimateByCells(List<NetworkId> networkIds, List<Double> signalStrengths) {
        // Follows estimateAdaptive with these differences: groups with sampleCount 0 scored by
        // estimateWeighted, and no reset from Wi-Fi or GPS. Flag 512 does not bypass the warm-up
        // spread test. The first fix needs spread under 10, and accuracy comes from the literals 3
        // and 40.
        Estimate result = new Estimate();

        ArrayList<GeoFingerprint.Estimate> evaluated = new ArrayList<>();
        for (List<GeoFingerprint> group : this.manager.activeFloor.fingerprintGroups) {
            if (((GeoFingerprint) group.get(0)).sampleCount == 0) {
                List<GeoFingerprint> neighbors = group;
                for (GeoFingerprint node : neighbors) {
                    GeoFingerprint.Estimate s = node.estimateWeighted(networkIds, signalStrengths);
                    if (s.error != Double.MAX_VALUE) {
                        s.neighbors = neighbors;
                        s.parent = node;
                        int insertPos = Collections.binarySearch(evaluated, s);
                        if (insertPos < 0) {
                            evaluated.add((-insertPos) - 1, s);
                        }
                    }
                }
            }
        }

        int topN = 0;
        this.manager.geoNodeList.clear();
        ArrayList<GeoFingerprint.Estimate> selected = new ArrayList<>();

        // A requested reset jumps to step 5 but, unlike the beacon variant, keeps the current
        // searchRadius.
        if (this.resetRequested) {
            this.stepCount = 5;
            this.resetRequested = false;
        }

        for (GeoFingerprint.Estimate est : evaluated) {
            double fov_half = 180.0d;
            this.headingRef = fov_half;
            double headingTolerance = Math.cos((fov_half / 180.0d) * 3.141592653589793d);

            double bearingDiff = SAILSLocationManager.bearing(this.manager.getCurrentX(), this.manager.getCurrentY(), est.lat, est.lng);
            double diff = bearingDiff - this.manager.getFilterParamA();
            double cosAngle = Math.cos((diff / 180.0d) * 3.141592653589793d);

            double distFromCurrent = this.manager.distanceInMeters(this.manager.getCurrentX(), this.manager.getCurrentY(), est.lat, est.lng);

            if (this.stepCount <= stableLevel) {
                this.manager.geoNodeList.add(new SAILS.GeoNode(est.lat, est.lng));
                selected.add(est);
            } else if (this.stepCount > stableLevel && cosAngle >= headingTolerance && distFromCurrent > 0.1d && distFromCurrent <= this.searchRadius) {
                this.manager.geoNodeList.add(new SAILS.GeoNode(est.lat, est.lng));
                selected.add(est);
            }

            topN++;
            if (this.manager.hasFlag(512)) {
                if (topN != 10) {
                    continue;
                } else {
                    break;
                }
            } else if (topN != 5) {
                continue;
            } else {
                break;
            }
        }

        double outLat = 0.0d;
        double outLon = 0.0d;
        result.accuracy = 3000.0d;
        this.spread = 10000.0d;
        GeoFingerprint fixNode = null;
        List<GeoFingerprint> bestNeighbors = null;
        boolean foundGoodFix = false;

        if (!selected.isEmpty()) {
            if (selected.size() >= 2) {
                int bestIdx = 0;
                double sumSq = 0.0d;
                double minSpread = 10000.0d;
                double secondMin = 10000.0d;
                for (int i = 0; i < selected.size(); i++) {
                    double latI = ((GeoFingerprint.Estimate) selected.get(i)).lat;
                    double lonI = ((GeoFingerprint.Estimate) selected.get(i)).lng;
                    sumSq = 0.0d;
                    Iterator<GeoFingerprint.Estimate> innerIt = selected.iterator();
                    while (innerIt.hasNext()) {
                        GeoFingerprint.Estimate other = innerIt.next();
                        sumSq += Math.pow(this.manager.distanceInMeters(latI, lonI, other.lat, other.lng), 2.0d);
                    }
                    if (sumSq < minSpread) {
                        bestIdx = i;
                        secondMin = minSpread;
                        minSpread = sumSq;
                    } else if (sumSq < secondMin) {
                        secondMin = sumSq;
                    }
                }

                this.spread = Math.sqrt(minSpread / ((double) (selected.size() - 1)));

                double sumLat = 0.0d;
                double sumLon = 0.0d;
                sumSq = 0.0d;
                for (GeoFingerprint.Estimate s : selected) {
                    sumLat += s.lat;
                    sumLon += s.lng;
                }
                sumLat /= (double) selected.size();
                sumLon /= (double) selected.size();

                Iterator<GeoFingerprint.Estimate> sumIt = selected.iterator();
                while (sumIt.hasNext()) {
                    GeoFingerprint.Estimate other = sumIt.next();
                    sumSq += Math.pow(this.manager.distanceInMeters(sumLat, sumLon, other.lat, other.lng), 2.0d);
                }
                double spreadVal = Math.sqrt(sumSq / ((double) selected.size()));

                if (((GeoFingerprint.Estimate) selected.get(bestIdx)).apCount != 0) {
                    outLat = ((GeoFingerprint.Estimate) selected.get(bestIdx)).lat;
                    outLon = ((GeoFingerprint.Estimate) selected.get(bestIdx)).lng;
                    this.manager.offsetX = outLat;
                    this.manager.offsetY = outLon;
                    fixNode = ((GeoFingerprint.Estimate) selected.get(bestIdx)).parent;
                    bestNeighbors = ((GeoFingerprint.Estimate) selected.get(bestIdx)).neighbors;
                    foundGoodFix = true;
                }
            } else if (selected.size() == 1) {
                outLat = ((GeoFingerprint.Estimate) selected.get(0)).lat;
                outLon = ((GeoFingerprint.Estimate) selected.get(0)).lng;
                this.manager.offsetX = outLat;
                this.manager.offsetY = outLon;
                fixNode = ((GeoFingerprint.Estimate) selected.get(0)).parent;
                bestNeighbors = ((GeoFingerprint.Estimate) selected.get(0)).neighbors;
                this.spread = 0.0d;
                foundGoodFix = true;
            }
        }

        long elapsed = System.currentTimeMillis();
        elapsed -= this.manager.traceEngine.lastTimestamp;
        if (this.stepCount <= stableLevel) {
            if (this.stepCount == 0) {
                // Step 0 here demands spread under 10, so a first fix needs a single match or a
                // central match whose summed squares stay under 100 * (n - 1), for example under
                // 400 with five matches.
                if (this.spread < 10.0d) {
                    result.accuracy = 0.5d;
                    result.latitude = outLat;
                    result.longitude = outLon;
                    result.node = fixNode;
                    this.matchList = bestNeighbors;
                    this.manager.locationFilter.reset();
                    this.manager.headingFilter.reset();
                    this.hasNodes = true;
                }
            } else if (this.spread < 10.0d) {
                result.accuracy = 1.0d;
                result.latitude = outLat;
                result.longitude = outLon;
                result.node = fixNode;
                this.matchList = bestNeighbors;
                this.manager.headingFilter.reset();
                if (this.stepCount == 1) {
                    this.manager.locationFilter.reset();
                }
                this.lockedFlag = true;
                this.stepCount = stableLevel;
            } else if (!this.lockedFlag) {
                this.manager.headingFilter.reset();
            }

            if (this.stepCount == stableLevel) {
                if (this.lockedFlag) {
                    this.searchRadius = (double) defaultRadius;
                    if (!this.manager.traceEngine.isSettled()) {
                        this.searchRadius = (double) outdoorRadius;
                    }
                    this.lockedFlag = false;
                } else {
                    this.stepCount = -1;
                    this.hasNodes = false;
                }
            }
        }

        if (this.stepCount > stableLevel) {
            if (this.stepCount == stableLevel + 1) {
                this.manager.headingFilter.reset();
            }
            if (this.stepCount == stableLevel + 2 && !this.manager.headingFilter.canProceed()) {
                this.stepCount = stableLevel + 1;
            }
            boolean headingReliable = this.manager.hasGyroscope && this.manager.hasMagnetometer;

            if (foundGoodFix && (
                (headingReliable && this.spread < this.searchRadius * 2.0d) ||
                ((!this.manager.hasGyroscope || !this.manager.hasMagnetometer || this.manager.headingFilter.firstRun) && this.spread < 10.0d))) {

                if (this.manager.hasMagnetometer && this.manager.hasGyroscope && !this.manager.headingFilter.firstRun) {
                    if (!this.manager.traceEngine.ready || !this.manager.traceEngine.stable) {
                        result.accuracy = 3.0d;
                    } else {
                        result.accuracy = 40.0d;
                    }
                    for (LocationRegion reg : this.manager.currentFloor.zoneRegions) {
                        if (reg.isInRegion(this.manager.getCurrentX(), this.manager.getCurrentY())) {
                            if (reg.fusionCoefficient != 0.0d) {
                                result.accuracy = reg.fusionCoefficient;
                            }
                            break;
                        }
                    }
                } else {
                    result.accuracy = 40.0d;
                }

                result.latitude = outLat;
                result.longitude = outLon;
                result.node = fixNode;
                this.matchList = bestNeighbors;

                if (this.pendingReset) {
                    if (this.manager.hasMagnetometer && this.manager.hasGyroscope && !this.manager.headingFilter.firstRun && !this.manager.hasFlag(512) && this.manager.traceEngine.isSettled()) {
                        this.searchRadius = (double) defaultRadius;
                    } else {
                        this.searchRadius = (double) outdoorRadius;
                    }
                    this.counter = 0;
                    this.pendingReset = false;
                }
            } else if (!foundGoodFix) {
                this.pendingReset = true;
                this.counter++;
                this.searchRadius += 1.0d;
                if (this.counter > maxSkipCount) {
                    this.counter = 0;
                    // After the sixth miss the radius resets to 10 m with both sensors past their
                    // first run and to 5 m otherwise; flag 512 is not consulted here.
                    if (this.manager.hasMagnetometer && this.manager.hasGyroscope && !this.manager.headingFilter.firstRun) {
                        this.searchRadius = (double) defaultRadius;
                    } else {
                        this.searchRadius = (double) outdoorRadius;
                    }
                    this.pendingReset = false;
                    this.stepCount = -1;
                    this.hasNodes = false;
                }
                result.accuracy = 3000.0d;
                result.latitude = this.manager.getCurrentX();
                result.longitude = this.manager.getCurrentY();
            }
        }

        this.stepCount++;
        return result;
    }

    /**
     * Picks, from the current floor's match results, the candidate nearest the target by its
     * distanceTo. Candidates with radius under spread - 2 are skipped (under 8 when spread is 10).
     * The winner is stored in the manager's traceHolder and its x and y are returned. If no
     * candidate qualifies, whatever traceHolder already held is returned.
     */
    SAILS.GeoNode nearestNode(double targetX, double targetY, double targetZ) {
        double minDist = Double.MAX_VALUE;
        for (GeoFingerprint.Candidate candidate : this.manager.currentFloor.matchResults) {
            if (candidate.radius < this.spread - 2.0d) {
                continue;
            }
            double d = candidate.distanceTo(targetX, targetY, targetZ);
            if (d < minDist) {
                minDist = d;
                this.manager.traceHolder = candidate;
            }
        }
        return new SAILS.GeoNode(this.manager.traceHolder.x, this.manager.traceHolder.y);
    }

    /**
     * Two-stage pick: candidates passing the same radius filter as nearestNode are sorted after
     * updateSqDist refreshes each one with the target's x and y, then the one among the first 10
     * whose height is closest to targetZ wins. updateSqDist changes the shared match-result
     * objects.
     */
    SAILS.GeoNode nearestNodeByDistance(double targetX, double targetY, double targetZ) {
        double minDist = Double.MAX_VALUE;
        ArrayList<GeoFingerprint.Candidate> sorted = new ArrayList();
        Iterator it = this.manager.currentFloor.matchResults.iterator();
        while (it.hasNext()) {
            GeoFingerprint.Candidate candidate = (GeoFingerprint.Candidate) it.next();
            if (candidate.radius < this.spread - 2.0d) {
                continue;
            }
            candidate.updateSqDist(targetX, targetY);
            // Same insertion pattern as the fingerprint sort: candidates comparing equal to one
            // already placed are dropped, and a negative result encodes the slot as -(slot) - 1.
            int i = Collections.binarySearch(sorted, candidate);
            if (i < 0) {
                sorted.add((-i) - 1, candidate);
            }
        }
        Iterator<GeoFingerprint.Candidate> it2 = sorted.iterator();
        int k = 0;
        while (it2.hasNext()) {
            GeoFingerprint.Candidate candidate2 = it2.next();
            // Height difference alone decides among the sorted candidates, and the loop stops
            // after the tenth one.
            double heightDiff = Math.abs(candidate2.height - targetZ);
            if (heightDiff < minDist) {
                minDist = heightDiff;
                this.manager.traceHolder = candidate2;
            }
            k++;
            if (k == 10) {
                break;
            }
        }
        return new SAILS.GeoNode(this.manager.traceHolder.x, this.manager.traceHolder.y);
    }
}
