package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dead-reckoning position, advanced per step and corrected by Wi-Fi, beacon or GPS fixes. NaN
 * uncertainty means no fix yet; steps are ignored until fuseEstimate seeds a position.
 */
class LocationEstimator {

    private static final String TAG = "FinalLocationDetermine";
    private static double smallStep = 0.5;
    private static double largeStep = 2.0;
    private static double maxStep = 10.0;

    public static void setLargeStep(double value) {
        largeStep = value;
    }

    public static void setSmallStep(double value) {
        smallStep = value;
    }

    private static int minRssi = -70;

    float headingOffset = 0;
    float stepOffset = 0;
    float jitter = 0;

    double prevLongitude = Double.NaN, prevLatitude = Double.NaN;
    double latitude = Double.NaN, longitude = Double.NaN;
    double uncertainty = Double.NaN;

    SAILSLocationManager locationManager;

    private double mixingRatio;
    private double blendWeight = 0.3;

    /**
     * 檢查是否有穿牆
     */
    private Intersection intersectWalls(double x1, double y1, double x2, double y2) {
        // Tests the segment from (x1,y1) to (x2,y2) against every wall. With no crossing, found
        // stays false and the point is the end (x2,y2). Otherwise it is the crossing nearest the
        // start, by |dx|+|dy|, pulled slightly back toward the start.
        Intersection intersection = new Intersection();
        double y_max = y1 > y2 ? y1 : y2;
        double y_min = y1 > y2 ? y2 : y1;

        double x_max = x1 > x2 ? x1 : x2;
        double x_min = x1 > x2 ? x2 : x1;

        double minDistance = Double.MAX_VALUE;

        intersection.found = false;
        intersection.x = x2;
        intersection.y = y2;

        if (locationManager.listeners != null)
            for (SAILS.WallSegment wall : locationManager.listeners) {
                // Bounding-box rejection: walls lying wholly beside the segment's box are skipped
                // before any slope math.
                if ((wall.startY < y_min && wall.endY < y_min) || (wall.startY > y_max && wall.endY > y_max))
                    continue;

                if ((wall.startX < x_min && wall.endX < x_min) || (wall.startX > x_max && wall.endX > x_max))
                    continue;

                double m1 = (y2 - y1) / (x2 - x1);
                double m2 = (wall.endY - wall.startY) / (wall.endX - wall.startX);

                double intersect_x = ((wall.startY - y1 - (m2 * wall.startX) + (m1 * x1)) / (m1 - m2));
                double intersect_y = m1 * (intersect_x - x1) + y1;


                // Only crossings strictly inside the segment's box count, so a hit exactly on an
                // endpoint's coordinate is ignored.
                if (intersect_x > x_min && intersect_x < x_max &&
                        intersect_y > y_min && intersect_y < y_max) {
                    intersection.found = true;
                    double distance = Math.abs(intersect_x - x1) + Math.abs(intersect_y - y1);
                    if (distance < minDistance) {
                        minDistance = Math.abs(intersect_x - x1) + Math.abs(intersect_y - y1);

                        // Back-off of 0.0001 divided by the map scale, applied along the unit
                        // direction from the start, so the result stays on the start's side of the
                        // wall.
                        double dx = 0.0001;
                        double dy = dx;
                        dx /= locationManager.getMapScale();
                        dy /= locationManager.getMapScale();
                        intersection.x = intersect_x - dx * (intersect_x - x1) / Math.sqrt(Math.pow(intersect_y - y1, 2) + Math.pow(intersect_x - x1, 2));
                        intersection.y = intersect_y - dy * (intersect_y - y1) / Math.sqrt(Math.pow(intersect_y - y1, 2) + Math.pow(intersect_x - x1, 2));
                    }
                }
            }
        return intersection;
    }

    class Intersection {
        boolean found = false;
        double x, y;
    }

    /**
     * NO_FLOOR_CHANGE records the active floor and reports stable. While on stairs, the floor is
     * stable only if the active floor is still the one recorded. Any other status counts as
     * stable.
     */
    private boolean isFloorStable() {
        if (locationManager.floorSwitchStatus == SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE) {
            floorMap = locationManager.activeFloor;
            return true;
        } else if (locationManager.floorSwitchStatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_DOWN ||
                locationManager.floorSwitchStatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_UP) {
            return (floorMap == locationManager.activeFloor);
        }
        return true;
    }

    /**
     * Replays one step from a stored sample. The altitude field holds the heading captured when
     * the sample was taken, in degrees.
     */
    private SAILS.GeoNode projectSample(SamplePoint point) {
        double d = point.stepLength * locationManager.getMapScale();
        double r = 6378137.0; // earth radius in meters
        double brng = Math.toRadians(point.altitude);

        double lat1 = Math.toRadians(point.latitude);
        double lon1 = Math.toRadians(point.longitude);

        // Spherical destination-point formula on a 6378137 m sphere. Example: d = 0.7 m due north
        // raises latitude by 0.7/6378137 rad, about 6.3e-6 degrees.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d / r) +
                Math.cos(lat1) * Math.sin(d / r) * Math.cos(brng));

        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d / r) * Math.cos(lat1),
                Math.cos(d / r) - Math.sin(lat1) * Math.sin(lat2));

        lat2 = Math.toDegrees(lat2);
        lon2 = Math.toDegrees(lon2);

        return new SAILS.GeoNode(lon2, lat2);
    }

    /**
     * Returns null when there are no samples. On equal time gaps the earlier sample wins.
     */
    private SamplePoint findNearestSample(long t) {
        SamplePoint nearestPoint = null;
        long nearestDiff = Long.MAX_VALUE;
        for (SamplePoint point : samples) {
            long diff = Math.abs(t - point.time);
            if (diff < nearestDiff) {
                nearestDiff = diff;
                nearestPoint = point;
            }
        }
        return nearestPoint;
    }

    /**
     * For rssi 0 the result is 1/(c·0.001), about 502.9. A negative input with this non-integer
     * exponent gives NaN, which casts to 0.
     */
    static double rssiToDistance(double rssi) {
        double a = 2.430997;
        double b = 3.026522;
        double c = 1.988558;
        return 1.0 / (Math.pow(10, -3) * c + Math.pow(10, -3) * b * Math.pow(rssi, Math.pow(10, 0) * a));
    }

    /**
     * With uncertainty NaN, both step methods return early until fuseEstimate sets a new first
     * fix.
     */
    void reset() {
        uncertainty = prevLongitude = prevLatitude = longitude = latitude = Double.NaN;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public double getUncertainty() {
        return uncertainty;
    }

    /**
     * The floor check comes first, so steps taken while the floor is changing are dropped
     * entirely.
     */
    void stepForward(float stepLength) {

        if (!isFloorStable())
            return;

        // Any Wi-Fi or GPS availability snaps an initialized uncertainty back to 3 before the step
        // adds to it.
        if ((locationManager.wifiAvailable || locationManager.gpsAvailable) && !Double.isNaN(uncertainty))
            uncertainty = 3;

        if (Double.isNaN(uncertainty))
            return;

        // The sample stores the position before this step. fuseEstimate can then correct it and
        // replay the step from there.
        lastUpdateTime = System.currentTimeMillis();
        samples.add(new SamplePoint(lastUpdateTime, longitude, latitude,
                locationManager.getFilterParamA(), stepLength, uncertainty));

        // Keeps at most maxSamples, dropping the oldest first.
        if (samples.size() > maxSamples)
            samples.remove(0);

        double d = (float) (stepLength * locationManager.getMapScale());
        double r = 6378137.0; // earth radius in meters
        double brng = Math.toRadians(locationManager.getFilterParamA());

        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d / r) +
                Math.cos(lat1) * Math.sin(d / r) * Math.cos(brng));

        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d / r) * Math.cos(lat1),
                Math.cos(d / r) - Math.sin(lat1) * Math.sin(lat2));

        latitude = Math.toDegrees(lat2);
        longitude = Math.toDegrees(lon2);

        // Each step grows uncertainty by smallStep: 3 → 3.5 → 4.0 with the default 0.5.
        uncertainty += smallStep;
    }


    /**
     * Same as stepForward but uses the second filter's heading. Here the reset to 3 runs before
     * the floor check, so it applies even when the step is then dropped.
     */
    void stepWithSecondSensor(float stepLength) {

        if ((locationManager.wifiAvailable || locationManager.gpsAvailable) && !Double.isNaN(uncertainty))
            uncertainty = 3;

        if (!isFloorStable())
            return;

        if (Double.isNaN(uncertainty))
            return;

        lastUpdateTime = System.currentTimeMillis();
        samples.add(new SamplePoint(lastUpdateTime, longitude, latitude,
                locationManager.getFilterParamB(), stepLength, uncertainty));

        if (samples.size() > maxSamples) {
            samples.remove(0);
        }

        // Project the position along the second filter's heading
        double d = (float) (stepLength * locationManager.getMapScale());
        double r = 6378137.0; // earth radius in meters
        double brng = Math.toRadians(locationManager.getFilterParamB());

        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d / r) +
                Math.cos(lat1) * Math.sin(d / r) * Math.cos(brng));

        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d / r) * Math.cos(lat1),
                Math.cos(d / r) - Math.sin(lat1) * Math.sin(lat2));

        latitude = Math.toDegrees(lat2);
        longitude = Math.toDegrees(lon2);

        uncertainty += smallStep;
    }

    void addLargeStepUncertainty() {
        uncertainty += largeStep;
    }

    void addMaxStepUncertainty() {
        uncertainty += maxStep;
    }


    /**
     * Merges several scans. Each AP, keyed by BSSID and SSID, is looked up in the active floor's
     * sorted apList; unknown APs are skipped.
     */
    void updateFromWifiScans(List<List<ScanResult>> allScanResults) {
        List<NetworkId> accessPoints = new ArrayList<NetworkId>();
        List<Double> values = new ArrayList<Double>();

        // 一個ap可能會被掃到多次
        ArrayList<NetworkId> allSortedScanResults = new ArrayList<NetworkId>();
        // Builds the distinct (bssid, ssid) set across all scans, in first-seen order.
        for (List<ScanResult> scanResults : allScanResults) {
            for (ScanResult obj : scanResults) {
                ScanResult scanResult = (ScanResult) obj;
                long bssid = NetworkId.bssidToLong(scanResult.BSSID);
                boolean found = false;
                for (NetworkId n : allSortedScanResults) {
                    if (n.bssid == bssid && n.ssid.equals(scanResult.SSID)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    allSortedScanResults.add(new NetworkId(bssid, scanResult.SSID));
                }
            }
        }

        int nloops = allSortedScanResults.size();
        for (int i = 0; i < nloops; i++) {

            int searchIndex = Collections.binarySearch(locationManager.activeFloor.apList, new NetworkId(allSortedScanResults.get(i).bssid, allSortedScanResults.get(i).ssid));
            if (searchIndex < 0) {
                continue;
            }
            int foundCount = 0;
            double sum = 0;
            for (List<ScanResult> scanResults : allScanResults) {
                for (Object obj : scanResults) {
                    ScanResult scanResult = (ScanResult) obj;
                    long bssid = NetworkId.bssidToLong(scanResult.BSSID);
                    if (!allSortedScanResults.get(i).ssid.equals(scanResult.SSID) || allSortedScanResults.get(i).bssid != bssid)
                        continue;
                    //if This AP appears more than one time, we would use the mean of them.
                    sum += scanResult.level;
                    foundCount++;
                    // Only the first reading of an AP per scan counts, so rssi is the mean over
                    // scans. Example: -60 and -70 give -65.
                    break;
                }
            }
            if (foundCount == 0)
                continue;

            double rssi = sum / foundCount;

            int searchIndex2 = Collections.binarySearch(values, rssi, new DescendingDoubleComparator());
            // Inserts at the binary-search position so values stay strongest-first and
            // accessPoints stay index-aligned with them.
            int insertionPoint = searchIndex2 < 0 ? -searchIndex2 - 1 : searchIndex2;
            values.add(insertionPoint, rssi);
            accessPoints.add(insertionPoint, locationManager.activeFloor.apList.get(searchIndex));

        }

        locationManager.updateTraceMagCal();
        PositionEngine.LocationResult estimate = locationManager.positionEngine.estimateByCells(accessPoints, values);
        locationManager.errorResult = estimate;

        // Rejects estimates with covariance above 1000, NaN coordinates or a zero coordinate.
        if (estimate.covariance > 1000 || Double.isNaN(estimate.x) || Double.isNaN(estimate.y) || estimate.x == 0 || estimate.y == 0)
            return;

        locationManager.prevLatitude = estimate.x;
        locationManager.prevLongitude = estimate.y;

        // Dated 700 ms before now, so fuseEstimate corrects the step sample nearest that moment.
        fuseEstimate(System.currentTimeMillis() - 700, locationManager.prevLongitude, locationManager.prevLatitude, estimate.covariance);
    }

    /**
     * Returns null for an empty list or when every group is empty. The first group whose first
     * beacon is stronger than minRssi (-70) wins at once and also sets the previous position.
     * Otherwise the group with the highest mean RSSI wins.
     */
    MapDataBase selectFloorMap(List<List<TrackedBeacon>> observedBeacons) {
        if (observedBeacons.size() == 0)
            return null;

        MapDataBase itfloorMap = null;
        double best = -Double.MAX_VALUE;
        for (int i = 0; i < observedBeacons.size(); i++) {
            if (observedBeacons.get(i).size() < 1) {
                continue;
            }
             if (observedBeacons.get(i).get(0).getRssi() > minRssi) {
                 itfloorMap = observedBeacons.get(i).get(0).beacon.floor;
                 locationManager.prevLatitude = observedBeacons.get(i).get(0).beacon.x;
                 locationManager.prevLongitude = observedBeacons.get(i).get(0).beacon.y;
                 break;
             }
            double avg = 0;
            for (TrackedBeacon pbeacon : observedBeacons.get(i)) {
                avg += pbeacon.getRssi();
            }
            avg /= observedBeacons.get(i).size();
            if (avg > best) {
                best = avg;
                itfloorMap = observedBeacons.get(i).get(0).beacon.floor;
            }
        }

        return itfloorMap;
    }

    /**
     * Orders larger values first. NaN compares equal to everything.
     */
    static class DescendingDoubleComparator implements Comparator<Double> {

        /**
         * Compares two supplied {@code Double} objects for descending order.
         *
         * @param x The first {@code Double} to compare
         * @param y The second {@code Double} to compare
         * @return Works like {@code compare(T o1, T o2)} when descending,
         * return values are inverted.
         */
        public int compareDescending(Double x, Double y) {
            if (x > y)
                return -1;

            else if (x < y)
                return 1;

            else
                return 0;
        }

        public int compare(Double x, Double y) {
            return compareDescending(x, y);
        }
    }

    /**
     * Sorts beacons strongest-first. The distances list holds RSSI values, not distances. Both
     * lists are kept in fields after the estimate.
     */
    void updateFromSignals(List<TrackedBeacon> observedBeacons) {
        List<TrackedBeacon> beacons = new ArrayList<TrackedBeacon>(observedBeacons);
        List<Beacon> sortedBeacons = new ArrayList<Beacon>();
        List<Double> distances = new ArrayList<Double>();

        for (TrackedBeacon pbeacon : beacons) {
            int searchIndex;
            double distance = pbeacon.getRssi();
            searchIndex = Collections.binarySearch(distances, distance, new DescendingDoubleComparator());
            int insertionPoint = searchIndex < 0 ? -searchIndex - 1 : searchIndex;
            distances.add(insertionPoint, pbeacon.getRssi());
            sortedBeacons.add(insertionPoint, pbeacon.beacon);
        }

        locationManager.updateTraceMagCal();
        PositionEngine.LocationResult estimate = locationManager.positionEngine.estimateAdaptive(sortedBeacons, distances);

        this.beacons = sortedBeacons;
        this.distances = distances;

        // With Wi-Fi or GPS available, a beacon estimate is accepted only when nonzero with
        // covariance at most 1000, and its covariance is then forced to 100.
        if (locationManager.wifiAvailable || locationManager.gpsAvailable) {
            // A null estimate is seeded from the current position. When useLastFloor is set, an
            // available GPS fix replaces it.
            if (locationManager.hasFlag(2048) && FloorLocator.isOutOfBuilding()) {
                if (estimate == null) {
                    estimate = new PositionEngine.LocationResult();
                    estimate.y = locationManager.getCurrentY();
                    estimate.x = locationManager.getCurrentX();
                }
                if (!locationManager.useLastFloor)
                    return;
                if (locationManager.gpsLocation != null) {
                    double accuracy = locationManager.gpsLocation.getAccuracy();
                    estimate.x = locationManager.gpsLocation.getLongitude();
                    estimate.y = locationManager.gpsLocation.getLatitude();
                    // Covariance 100000 still passes the useLastFloor check below, which rejects
                    // only values above 100000.
                    if (accuracy <= locationManager.gpsLocation.accuracyThreshold)
                        estimate.covariance = radius;
                    else
                        estimate.covariance = 100000;
                    Log.e("sails", "deadnocking gps requirement:" + locationManager.gpsLocation.accuracyThreshold);
                    Log.e("sails", "gps cov:" + estimate.covariance);
                }
            } else if (estimate != null) {
                if (estimate.x == 0 || estimate.y == 0 || estimate.covariance > 1000)
                    return;
                estimate.covariance = 100;
            } else
                return;
        }

        if (estimate == null)
            return;
        locationManager.errorResult = estimate;
        // useLastFloor allows covariance up to 100000; otherwise the limit is 1000.
        if (locationManager.useLastFloor &&
                (estimate.covariance > 100000 || Double.isNaN(estimate.x) || Double.isNaN(estimate.y) || estimate.x == 0 || estimate.y == 0)) {
            return;
        }
        if (!locationManager.useLastFloor &&
                (estimate.covariance > 1000 || Double.isNaN(estimate.x) || Double.isNaN(estimate.y) || estimate.x == 0 || estimate.y == 0)) {
            return;
        }

        locationManager.prevLatitude = estimate.x;
        locationManager.prevLongitude = estimate.y;
        // Dated 1500 ms before now for sample matching in fuseEstimate.
        fuseEstimate(System.currentTimeMillis() - 1500, locationManager.prevLongitude, locationManager.prevLatitude, estimate.covariance);
    }


    //layoutDetermine
    List<SamplePoint> samples = new ArrayList<SamplePoint>();
    /**
     * Length of step history available for retroactive correction.
     */
    private final int maxSamples = 20;
    long lastUpdateTime = 0;
    boolean initialized = false;

    List<Beacon> beacons = null;
    List<Double> distances = null;

    LocationEstimator(SAILSLocationManager manager) {
        locationManager = manager;
    }

    /**
     * The first fix seeds position and uncertainty directly. Until the trace is ready, positions
     * are blended 30% old / 70% new. After that the fix corrects the matching step sample.
     */
    void fuseEstimate(long estimateTime, double latitude, double longitude, double accuracy) {
        if (Double.isNaN(uncertainty)) {
            this.latitude = latitude;
            this.longitude = longitude;

            this.prevLatitude = latitude;
            this.prevLongitude = longitude;

            uncertainty = accuracy;
            Log.d("checkInLocation", "Double.isNaN");
            return;
        }

        if (!locationManager.isTraceReady()) {
            this.latitude = blendWeight * this.latitude + (1 - blendWeight) * latitude;
            this.longitude = blendWeight * this.longitude + (1 - blendWeight) * longitude;
            // Uncertainty becomes the distance from the previous to the blended position, and it
            // also sets the handler's tick delay.
            uncertainty = locationManager.distanceInMeters(prevLongitude, prevLatitude, this.longitude, this.latitude);

            long delay = (long) rssiToDistance(uncertainty);
            if (delay > 0)
                handler.setLastDelay(delay);
            Log.d("checkInLocation", "mSAILSLocationManager.isIMUEnable");
            return;
        }
        SamplePoint matchingPoint = findNearestSample(estimateTime);

        // A fix newer than the last step has no history to replay, so it is fused into the current
        // position.
        boolean outdated = (samples.size() > 0 && estimateTime > samples.get(samples.size() - 1).time);

        if (matchingPoint == null ||
                outdated) {
            fuse(latitude, longitude, accuracy);
            return;
        }

        SAILS.GeoNode newPoint = null;
        boolean recalculated = false;

        SamplePoint prevPoint = null;
        // From the matching sample on, each later sample is moved to the projection of the one
        // before it, adding smallStep per step.
        for (SamplePoint point : samples) {
            if (recalculated) {
                point.longitude = newPoint.longitude;
                point.latitude = newPoint.latitude;

                point.pathUncertainty =
                        prevPoint.pathUncertainty + smallStep;
                newPoint = projectSample(point);
                prevPoint = point;
            }
            if (point == matchingPoint || recalculated) {
                if (point == matchingPoint) {
                    recalculated = true;

                    double remainUncertainty = point.pathUncertainty;

                    // The weight on the fix is pathUncertainty/(pathUncertainty+accuracy).
                    // Example: 4 and 4 give the midpoint and new uncertainty 2.
                    point.latitude = (accuracy) / (point.pathUncertainty + accuracy) * point.latitude + (point.pathUncertainty) / (point.pathUncertainty + accuracy) * latitude;
                    point.longitude = (accuracy) / (point.pathUncertainty + accuracy) * point.longitude + (point.pathUncertainty) / (point.pathUncertainty + accuracy) * longitude;

                    point.pathUncertainty = remainUncertainty * accuracy / (remainUncertainty + accuracy);

                    newPoint = projectSample(point);
                    prevPoint = point;
                }
            }
        }
        if (newPoint != null) {
            this.latitude = newPoint.latitude;
            this.longitude = newPoint.longitude;
            this.uncertainty = prevPoint.pathUncertainty;
        }
    }

    /**
     * With all times at 0, any later fix counts as outdated and goes through fuse instead of
     * replay.
     */
    void expireSamples() {
        for (SamplePoint point : samples)
            point.time = 0;
    }

    /**
     * Example: uncertainty 6, accuracy 3 puts 1/3 weight on the current position and 2/3 on the
     * fix; new uncertainty is 18/9 = 2.
     */
    void fuse(double latitude, double longitude, double accuracy) {
        this.latitude = (accuracy) / (uncertainty + accuracy) * this.latitude + (uncertainty) / (uncertainty + accuracy) * latitude;
        this.longitude = (accuracy) / (uncertainty + accuracy) * this.longitude + (uncertainty) / (uncertainty + accuracy) * longitude;
        this.uncertainty = uncertainty * accuracy / (uncertainty + accuracy);
    }

    void setPosition(double latitude, double longitude) {
        prevLatitude = latitude;
        prevLongitude = longitude;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Clamped to [0,1]. 1 freezes the shown position; 0 jumps straight to the estimate.
     */
    void setMixingRatio(double ratio) {
        if (ratio > 1) ratio = 1;
        if (ratio < 0) ratio = 0;
        mixingRatio = ratio;
    }

    /**
     * The prev fields are the shown position, moved toward the estimate each tick by 1 -
     * mixingRatio.
     */
    void applyMixing() {
        prevLatitude = mixingRatio * prevLatitude + (1 - mixingRatio) * this.latitude;
        prevLongitude = mixingRatio * prevLongitude + (1 - mixingRatio) * this.longitude;
        if (locationManager.locationChangeListener != null)
            locationManager.locationChangeListener.OnLocationChange();
    }

    static double defaultRadius = 30;

    SAILS.SignalStatus signalStatus = SAILS.SignalStatus.STATUS_UNAVAILABLE;

    private MapDataBase floorMap;

    double radius = defaultRadius;

    class SamplePoint {

        long time;
        final double altitude;
        final double stepLength;
        double longitude;
        double latitude;
        double pathUncertainty;

        SamplePoint(long time, double longitude, double latitude, double altitude, double stepLength, double pathUncertainty) {
            this.time = time;
            this.altitude = altitude;
            this.stepLength = stepLength;
            this.longitude = longitude;
            this.latitude = latitude;
            this.pathUncertainty = pathUncertainty;
        }
    }

    EstimatorHandler handler = new EstimatorHandler(this);

    /**
     * Holds the estimator weakly so queued messages do not keep it alive.
     */
    static class EstimatorHandler extends Handler {
        WeakReference<LocationEstimator> estimator;
        /**
         * Static, so setLastDelay changes the interval for every handler.
         */
        static long lastDelay;
        private boolean running = false;

        EstimatorHandler(LocationEstimator estimator) {
            this.estimator = new WeakReference<LocationEstimator>(estimator);
        }

        /**
         * After stop, a queued tick still arrives but does nothing and does not reschedule.
         */
        @Override
        public void handleMessage(Message msg) {
            LocationEstimator estimator = this.estimator.get();
            if (estimator != null && running) {
                estimator.applyMixing();
                estimator.locationManager.updateTraceMagCal();
                scheduleDelayed(lastDelay);
            }
        }

        public void setLastDelay(long lastDelay) {
            EstimatorHandler.lastDelay = lastDelay;
        }

        /**
         * First tick is immediate; later ticks wait lastDelay.
         */
        public void start(long delayMillis) {
            running = true;
            lastDelay = delayMillis;
            scheduleDelayed(0);
        }

        public void stop() {
            running = false;
        }

        /**
         * Clears any pending tick first, so at most one is queued.
         */
        public void scheduleDelayed(long delayMillis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }

    }
}
