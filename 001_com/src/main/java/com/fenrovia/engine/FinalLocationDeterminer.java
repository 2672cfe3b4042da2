/*
 * Keeps one fused position for the user and updates it from two kinds of input. Step updates move
 * the position by a step length along a heading on a sphere and log a history sample. Absolute
 * estimates from Wi-Fi scans, beacon fingerprints or GPS are blended in by fuseLocation. Step
 * updates are ignored until the first absolute estimate gives accuracy a number. When the location
 * manager reports trace readiness, a late estimate is blended into the history sample closest in
 * time and the later steps are replayed from there, while LocationHandler periodically eases the
 * smoothed prev* coordinates toward the fused ones and notifies the listener.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenrovia.engine.LocationDeterminer.Estimate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Determines the final location by fusing dead-reckoning steps with Wi-Fi, beacon and GPS estimates,
// and smooths the reported position.
class FinalLocationDeterminer {
    private static final String TAG = "FinalLocationDetermine";
    /**
     * Uncertainty added per step. It is static, so setStepIncrement changes it for every instance,
     * and fuseLocation uses it again when replaying steps.
     */
    private static double stepIncrement = 0.5;
    /**
     * Static like stepIncrement; addFastIncrement adds it, and setFastIncrement changes it for all
     * instances.
     */
    private static double fastIncrement = 2.0;
    private static double largeIncrement = 10.0;
    /**
     * Also the starting value of accuracyLimit for each new instance; changing it later does not
     * affect instances that already exist.
     */
    static double baseAccuracy = 30;
    /**
     * Compared with the smoothed value of the first beacon in each floor list in
     * selectBestFloorSet: -65 passes, while -70 itself does not.
     */
    private static int minRssi = -70;   // a strongest beacon above this RSSI selects its floor directly

    float stepDistance = 0f, stepHeading = 0f, stepSpeed = 0f;

    // smoothed locations, moved towards the current location by the LocationHandler.
    double prevLongitude = Double.NaN, prevLatitude = Double.NaN;

    // the current fused location.
    double latitude = Double.NaN, longitude = Double.NaN;
    /**
     * Acts as a variance-like weight in the blends, where a smaller value makes the current
     * position harder to move.
     */
    double accuracy = Double.NaN; // uncertainty of the current location.
    /**
     * Assigned as the covariance in updateFromFingerprints when an outdoor GPS fix meets
     * gpsAccuracyReq.
     */
    double accuracyLimit = baseAccuracy; // covariance given to GPS fixes that meet the accuracy requirement

    LocationHandler handler;

    SAILSLocationManager locationManager;
    /**
     * Clamped to 0..1 by setBlendFactor. Until it is set it is 0, so each smoothPosition call
     * copies the fused position straight into prev*.
     */
    private double blendFactor;
    // a weighting factor (0.0...1.0) on filter strength.
    private double filterWeight = 0.3;

    SAILS.SignalStatus signalStatus = SAILS.SignalStatus.STATUS_UNAVAILABLE;
    /**
     * Last beacon list passed to the estimator, sorted strongest first, with beaconRssi holding
     * the matching smoothed values at the same indices.
     */
    List<Beacon> beacons = null;
    List<Double> beaconRssi = null;
    /**
     * Map recorded by isFloorStable while no floor change is reported; null until then.
     */
    private MapDatabase lastFloorRef;

    /**
     * Caps history: adding the 21st sample drops the oldest one.
     */
    private final int maxHistory = 20;

    /**
     * Step samples, oldest first. Each holds the position and accuracy before its step plus that
     * step's heading and length, so offsetNode(sample) yields the position where the next sample
     * starts.
     */
    private List<PositionSample> history = new ArrayList<PositionSample>();
    /**
     * Wall-clock time of the last step update; absolute estimates do not change it.
     */
    private long lastUpdateTime = 0;

    /**
     * Result of snapToWall: hit tells whether the movement crosses any wall, and the snapped
     * coordinates are either the unchanged target or a point backed off from the nearest crossing.
     */
    class WallSnap {
        boolean hit = false;
        double snappedLon; // the point just before the wall.
        double snappedLat;
    }

    /**
     * heading and distance are final, while position, accuracy and timestamp are rewritten by
     * fuseLocation replays and by expireHistory.
     */
    class PositionSample {
        long timestamp;
        final double distance;
        final double heading;
        double longitude;
        double latitude;
        double accuracy;

        PositionSample(long time, double longitude, double latitude, double heading, double distance, double accuracy) {
            this.timestamp = time;
            this.heading = heading;
            this.distance = distance;
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
        }
    }

    boolean initialized = false;

    /**
     * Drives the periodic smoothing tick through message code 0 on the handler's looper. The weak
     * reference lets the determiner be collected even while a message is pending. A cleared
     * reference or a stopped handler makes the next tick return without rescheduling, which ends
     * the loop.
     */
    static class LocationHandler extends Handler {
        private boolean running = false;
        /**
         * Static, so setDelayValue on any instance changes the tick interval for all
         * LocationHandler instances.
         */
        static long delay = 0;

        WeakReference<FinalLocationDeterminer> outer;

        LocationHandler(FinalLocationDeterminer finalLocator) {
            outer = new WeakReference<FinalLocationDeterminer>(finalLocator);
        }

        public void setDelayValue(long value) {
            delay = value;
        }

        /**
         * Schedules the first tick at once rather than after delayValue.
         */
        public void start(long delayValue) {
            running = true;
            delay = delayValue;
            scheduleNext(0);
        }

        /**
         * Only clears the flag; a message already queued is still delivered, but it returns
         * without doing work or rescheduling.
         */
        public void stop() {
            running = false;
        }

        @Override
        public void handleMessage(Message msg) {
            FinalLocationDeterminer determiner = outer.get();
            if (determiner == null || !running)
                return;

            determiner.smoothPosition();

            determiner.locationManager.updateNearestPoint();
            // The static delay is read again on each tick, so a delay changed by fuseLocation
            // takes effect from the next tick.
            this.scheduleNext(delay);
        }

        public void scheduleNext(long delayMs) {
            // Dropping any pending tick first keeps at most one tick queued, so calling start
            // twice does not double the rate.
            this.removeMessages(0);
            this.sendMessageDelayed(obtainMessage(0), delayMs);
        }
    }

    /**
     * Treats coordinates as planar, with x as longitude and y as latitude, and intersects the
     * movement line from the original point to the target with each wall line. A crossing counts
     * only when it lies strictly inside the movement's bounding box. With no wall list or no
     * crossing, the target is returned unchanged with hit false.
     */
    private WallSnap snapToWall(double originalLong, double originalLat, double snappedLong, double snappedLat) {
        WallSnap wall = new WallSnap();
        double maxY, minY, minX, maxX;
        minY = originalLat > snappedLat ? snappedLat : originalLat;
        maxY = originalLat > snappedLat ? originalLat : snappedLat;
        minX = originalLong > snappedLong ? snappedLong : originalLong;
        maxX = originalLong > snappedLong ? originalLong : snappedLong;

        double snapDistance = Double.MAX_VALUE;
        wall.hit = false;
        wall.snappedLat = snappedLat;
        wall.snappedLon = snappedLong;

        if (locationManager.wallSegments != null) {
            for (SAILS.Segment wallSegment : locationManager.wallSegments) {

                // first, check if the bounding box of the movement overlaps the wall's bounding box.
                if (!((wallSegment.y1 < minY && wallSegment.y2 < minY) ||
                        (wallSegment.y1 > maxY && wallSegment.y2 > maxY) ||
                        (wallSegment.x1 < minX && wallSegment.x2 < minX) ||
                        (wallSegment.x1 > maxX && wallSegment.x2 > maxX))) {
                    // slope of user's movement line
                    double k = (originalLat - snappedLat) / (originalLong - snappedLong);
                    // slope of this wall segment
                    double wallK = (wallSegment.y2 - wallSegment.y1) / (wallSegment.x2 - wallSegment.x1);

                    // solving the intersection of two lines
                    double x = (wallSegment.y1 - originalLat - wallK * wallSegment.x1 + k * originalLong)
                            / (k - wallK);
                    double y = k * (x - originalLong) + originalLat;

                    // if the intersection is within the movement's bounding box
                    if (x > minX && x < maxX && y > minY && y < maxY) {
                        wall.hit = true;
                        // Keeps the crossing with the smallest Manhattan distance, |dx|+|dy|, from
                        // the start; a later wall replaces it only when strictly closer.
                        if (Math.abs(x - originalLong) + Math.abs(y - originalLat) < snapDistance) {
                            // find a nearest line
                            snapDistance = Math.abs(x - originalLong) + Math.abs(y - originalLat);
                            // snap correctly (to offset from the collision point a bit)
                            double offset = 0.0001 / locationManager.getFloorScaleFactor();
                            // Pulls the point back from the crossing toward the start along the
                            // movement direction by offset, which is 0.0001 divided by the floor
                            // scale factor, so the result stays on the start side of the wall; the
                            // square root normalises the direction to unit length.
                            wall.snappedLon = x - (offset) * (x - originalLong) / Math.sqrt(Math.pow(y - originalLat, 2) + Math.pow(x - originalLong, 2));
                            wall.snappedLat = y - (offset) * (y - originalLat) / Math.sqrt(Math.pow(y - originalLat, 2) + Math.pow(x - originalLong, 2));
                        }
                    }
                }
            }
        }

        return wall;
    }

    // while on stairs, steps only count on the floor last seen without a floor change.
    private boolean isFloorStable() {
        // Stair checks later compare against the map recorded here. Before any NO_FLOOR_CHANGE
        // status, lastFloorRef is null, so a stair status returns false unless currentMap is also
        // null.
        if (locationManager.switchfloorstatus == SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE) {
            lastFloorRef = locationManager.currentMap;
            return true;
        } else if (locationManager.switchfloorstatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_DOWN ||
                locationManager.switchfloorstatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_UP) {
            if (lastFloorRef == locationManager.currentMap)
                return true;
        } else {
            // Any other status counts as stable.
            return true;
        }
        return false;
    }

    /**
     * Projects a sample's step from its stored position with the spherical destination-point
     * formula. The step length times the floor scale factor, divided by the radius 6378137, gives
     * the angular distance, and the heading is in degrees clockwise from north. A 1 m step with
     * scale 1 is about 1.57e-7 rad.
     */
    private SAILS.GeoNode offsetNode(PositionSample sample) {
        double R = 6378137.0;
        double d = sample.distance * locationManager.getFloorScaleFactor();
        double angularDistance = d / R;
        double heading = Math.toRadians(sample.heading);
        double originLat = Math.toRadians(sample.latitude);
        double originLong = Math.toRadians(sample.longitude);

        double latResult = Math.asin(Math.sin(originLat) * Math.cos(angularDistance) + Math.cos(originLat) * Math.cos(heading) * Math.sin(angularDistance));
        double longResult = originLong + Math.atan2(Math.cos(originLat) * Math.sin(heading) * Math.sin(angularDistance), Math.cos(angularDistance) - Math.sin(originLat) * Math.sin(latResult));

        SAILS.GeoNode node = new SAILS.GeoNode(Math.toDegrees(longResult), Math.toDegrees(latResult));

        return node;
    }

    /**
     * Linear scan for the sample with the smallest absolute time gap. On a tie the earlier sample
     * in the list is kept, and an empty history yields null.
     */
    private PositionSample findSampleAt(long targetTime) {
        long minDifference = Long.MAX_VALUE;
        PositionSample nearest = null;

        for (PositionSample sample : history) {
            long diff = Math.abs(targetTime - sample.timestamp);
            if (diff < minDifference) {
                nearest = sample;
                minDifference = diff;
            }
        }
        return nearest;
    }

    /**
     * Inverse of a power curve in accuracy: accuracy 1 gives about 199, 3 about 21 and 10 about
     * 1.2. From about 11 upward the result drops below 1, which the caller's cast to long turns
     * into 0.
     */
    static double toDistance(double accuracy) {
        // this converts from accuracy to a delay between location refreshes.
        double result = 1.0 / (3.026522 * Math.pow(10.0, -3.0) * Math.pow(accuracy, 2.430997) * Math.pow(10.0, 0.0) + 1.988558 * Math.pow(10.0, -3.0));
        return result;
    }

    static void setFastIncrement(double newAccuracy) {
        fastIncrement = newAccuracy;
    }

    static void setStepIncrement(double newAccuracy) {
        stepIncrement = newAccuracy;
    }

    FinalLocationDeterminer(SAILSLocationManager manager) {
        handler = new LocationHandler(this);
        locationManager = manager;
    }

    /**
     * Only accuracy and the positions are cleared; history and the handler are left as they are,
     * and fuseLocation adopts the next absolute estimate outright.
     */
    void reset() {
        accuracy = Double.NaN; // indicate the first location hasn't been found.
        latitude = longitude = prevLatitude = prevLongitude = Double.NaN;
    }

    long getLastUpdateTime() {
        return lastUpdateTime;
    }

    double getAccuracy() {
        return accuracy;
    }

    /**
     * Moves the fused position one step, using locationManager.getFilterNoise() as the heading in
     * degrees. The floor check runs first here, so a step rejected for the floor leaves accuracy
     * untouched. In deadnocking mode with a known fix, accuracy is first pinned to 3 and then
     * grows by stepIncrement, for example from 3 to 3.5.
     */
    void updateFromGyro(float stepLength) {
        if (!isFloorStable())
            return;
        if ((locationManager.deadnocking || locationManager.forceDeanocking) && !Double.isNaN(accuracy))
            accuracy = 3;
        if (Double.isNaN(accuracy))
            return; // until an absolute location is known, no need to proceed with the (relative) gyro.

        lastUpdateTime = System.currentTimeMillis();

        // The sample stores the position before this step, so a later replay can reapply the same
        // step from a corrected start.
        PositionSample sample = new PositionSample(lastUpdateTime, longitude, latitude, locationManager.getFilterNoise(), stepLength, accuracy);
        history.add(sample);
        if (history.size() > maxHistory) {
            history.remove(0);
        }

        float distance = (float) (stepLength * locationManager.getFloorScaleFactor());
        // R is the Earth radius
        double R = 6378137.0;
        double angularDistance = distance / R;
        double heading = Math.toRadians(locationManager.getFilterNoise());
        double curLat = Math.toRadians(latitude);
        double curLong = Math.toRadians(longitude);

        double newLat = Math.asin(Math.sin(curLat) * Math.cos(angularDistance) + Math.cos(curLat) * Math.cos(heading) * Math.sin(angularDistance));
        double newLong = curLong + Math.atan2(Math.cos(curLat) * Math.sin(heading) * Math.sin(angularDistance), Math.cos(angularDistance) - Math.sin(curLat) * Math.sin(newLat));

        // store the result
        latitude = Math.toDegrees(newLat);
        longitude = Math.toDegrees(newLong);

        // accuracy increases with each step
        accuracy += stepIncrement;
    }

    /**
     * Same step projection as updateFromGyro, with locationManager.getStepSize() as the heading.
     * Here the deadnocking pin to accuracy 3 happens before the floor check, so it applies even
     * when the step itself is skipped.
     */
    void updateFromCompass(float stepLength) {
        if ((locationManager.deadnocking || locationManager.forceDeanocking) && !Double.isNaN(accuracy))
            accuracy = 3;
        if (!isFloorStable())
            return;
        if (Double.isNaN(accuracy))
            return; // until an absolute location is known, no need to proceed with the (relative) compass.
        lastUpdateTime = System.currentTimeMillis();

        PositionSample sample = new PositionSample(lastUpdateTime, longitude, latitude, locationManager.getStepSize(), stepLength, accuracy);
        history.add(sample);
        if (history.size() > maxHistory) {
            history.remove(0);
        }

        float distance = (float) (stepLength * locationManager.getFloorScaleFactor());
        // R is the Earth radius
        double R = 6378137.0;
        double angularDistance = distance / R;
        double heading = Math.toRadians(locationManager.getStepSize());
        double curLat = Math.toRadians(latitude);
        double curLong = Math.toRadians(longitude);

        double newLat = Math.asin(Math.sin(curLat) * Math.cos(angularDistance) + Math.cos(curLat) * Math.cos(heading) * Math.sin(angularDistance));
        double newLong = curLong + Math.atan2(Math.cos(curLat) * Math.sin(heading) * Math.sin(angularDistance), Math.cos(angularDistance) - Math.sin(curLat) * Math.sin(newLat));

        // store the result
        latitude = Math.toDegrees(newLat);
        longitude = Math.toDegrees(newLong);

        // accuracy increases with each step
        accuracy += stepIncrement;
    }

    /**
     * Raw Comparator that orders Doubles from largest to smallest, used to keep RSSI lists sorted
     * strongest first with Collections.binarySearch; a non-Double argument throws
     * ClassCastException.
     */
    static class DescendingDoubleComparator implements Comparator {

        public int compareDescending(Double o1, Double o2) {
            return o1 > o2 ? -1 : o1 < o2 ? 1 : 0;
        }

        public int compare(Object o1, Object o2) {
            return compareDescending((Double) o1, (Double) o2);
        }
    }

    /**
     * A NaN accuracy stays NaN, so these increments never create a fix.
     */
    void addFastIncrement() {
        accuracy += fastIncrement;
    }

    void addLargeIncrement() {
        accuracy += largeIncrement;
    }

    void updateFromWifiScans(List<List<ScanResult>> scanResultSet) {
        // called with a batch of Wi-Fi scans: averages the RSSI of each known AP over the scans
        // and sorts the APs by it, strongest first.

        List<ApKey> results = new ArrayList<ApKey>();
        List<Double> rssiValues = new ArrayList<Double>();

        // first collect the distinct APs seen in all scans.
        List<ApKey> uniqueAps = new ArrayList<ApKey>();
        for (List<ScanResult> list : scanResultSet)
            for (ScanResult result : list) {
                // Each AP is keyed by the parsed BSSID together with the SSID, so the same BSSID
                // under two SSIDs gives two entries.
                long bssid = ApKey.parseMac(result.BSSID);
                boolean found = false;

                for (ApKey key : uniqueAps) {
                    if (key.id == bssid && key.name.equals(result.SSID)) {
                        found = true;
                        break;
                    }
                }

                if (!found)
                    uniqueAps.add(new ApKey(bssid, result.SSID));
            }

        int uniqueApCount = uniqueAps.size();

        for (int i = 0; i < uniqueApCount; i++) {
            // binarySearch needs currentMap.wifiAps sorted by ApKey's ordering; an AP absent from
            // the map gives a negative index and is skipped.
            int id = Collections.binarySearch(locationManager.currentMap.wifiAps, new ApKey(uniqueAps.get(i).id, uniqueAps.get(i).name));
            if (id < 0)
                continue;
            int count = 0;
            double rssi = 0.0;
            for (List<ScanResult> list : scanResultSet)
                for (ScanResult result : list) {
                    long bssid = ApKey.parseMac(result.BSSID);

                    if (!(uniqueAps.get(i).name.equals(result.SSID) && uniqueAps.get(i).id == bssid))
                        continue;

                    rssi += result.level;
                    count++;
                    // The break only leaves the current scan, so each scan adds at most one
                    // reading and count is the number of scans that saw the AP. Seen at -60 and
                    // -70 in two of three scans, the average is -65.
                    break;
                }

            if (count != 0) {
                rssi /= count;
                int pos = Collections.binarySearch(rssiValues, rssi, new DescendingDoubleComparator());
                // Turns binarySearch's -(insertion point)-1 into the insertion point. Inserting
                // -55 into [-50, -60] returns -2, giving 1 and the list [-50, -55, -60]; results
                // is kept at the same indices.
                if (pos < 0)
                    pos = -pos - 1;
                rssiValues.add(pos, rssi);
                results.add(pos, locationManager.currentMap.wifiAps.get(id));
            }
        }

        locationManager.updateNearestPoint();
        Estimate wifiEstimate;

        wifiEstimate = locationManager.wifiLocator.estimateFromWifi(results, rssiValues);

        // Stored even when the checks below reject it.
        locationManager.lastEstimate = wifiEstimate;
        // get the best point from the Wi-Fi location determiner.
        if (!(wifiEstimate.covariance > 1000)) {
            if (Double.isNaN(wifiEstimate.longitude) || Double.isNaN(wifiEstimate.latitude))
                return;
            // An exact zero in either coordinate is treated as no result.
            if (wifiEstimate.longitude == 0 || wifiEstimate.latitude == 0)
                return;

            locationManager.valueO = wifiEstimate.longitude;
            locationManager.valueP = wifiEstimate.latitude;

            // The timestamp is set 700 ms in the past, so in trace mode the fix is blended into
            // the step sample nearest that time and the later steps are replayed.
            fuseLocation(System.currentTimeMillis() - 700, locationManager.valueP, locationManager.valueO, wifiEstimate.covariance);
        }
    }

    /**
     * Sorts the beacons strongest first, passes them to estimateFromBeacons and fuses the result.
     * In deadnocking mode the estimate is reshaped first: with mode 2048 while outside, a GPS fix
     * replaces its coordinates; otherwise only a usable beacon estimate goes on.
     */
    void updateFromFingerprints(List<SmoothedBeacon> beacons) {
        // Get a list so that the items in it can be sorted.
        List<SmoothedBeacon> beaconList = new ArrayList<SmoothedBeacon>(beacons);

        // Sort list so that strongest signals appear on top, and are selected over weaker signals.
        List<Beacon> results = new ArrayList<Beacon>();
        List<Double> rssiValues = new ArrayList<Double>();
        for (SmoothedBeacon beacon : beaconList) {
            int pos = Collections.binarySearch(rssiValues, beacon.getSmoothedValue(), new DescendingDoubleComparator());
            if (pos < 0)
                pos = -pos - 1;
            rssiValues.add(pos, beacon.getSmoothedValue());
            results.add(pos, beacon.beacon);
        }

        locationManager.updateNearestPoint();
        Estimate wifiEstimate = locationManager.wifiLocator.estimateFromBeacons(results, rssiValues);
        this.beacons = results;
        beaconRssi = rssiValues;

        if (locationManager.deadnocking || locationManager.forceDeanocking) {
            // If no beacon estimate exists, one is built from the manager's current position so
            // that a GPS fix can fill it in.
            if (locationManager.hasMode(2048) && FloorLocator2.isOutside()) {
                if (wifiEstimate == null) {
                    wifiEstimate = new Estimate();
                    wifiEstimate.latitude = locationManager.getPositionY();
                    wifiEstimate.longitude = locationManager.getPositionX();
                }

                // With GPS disabled, nothing from this outdoor branch is fused.
                if(!locationManager.gpsEnabled)
                    return;
                if (locationManager.gpsLocation != null) {
                    double gpsCov = locationManager.gpsLocation.getAccuracy();

                    // use lon/lat from GPS
                    wifiEstimate.longitude = locationManager.gpsLocation.getLongitude();
                    wifiEstimate.latitude = locationManager.gpsLocation.getLatitude();

                    // GPS fixes within the required accuracy get the base covariance, others a very large one
                    if (gpsCov <= locationManager.gpsLocation.gpsAccuracyReq)
                        wifiEstimate.covariance = accuracyLimit;
                    else
                        wifiEstimate.covariance = 100 * 1000;

                    Log.e("sails", "deadnocking gps requirement:"+Double.toString(locationManager.gpsLocation.gpsAccuracyReq));
                    Log.e("sails", "gps cov:"+Double.toString(wifiEstimate.covariance));
                }
            }
            else {
                if (wifiEstimate == null)
                    return;
                else if (wifiEstimate.longitude == 0 || wifiEstimate.latitude == 0)
                    return;
                else if (wifiEstimate.covariance > 1000) {
                    return;
                }
                // fixed covariance for beacon estimates in this mode
                wifiEstimate.covariance = 100;
            }
        }

        if (wifiEstimate == null)
            return;
        locationManager.lastEstimate = wifiEstimate;
        // The rejection limit depends on GPS: 100000 when it is enabled, 1000 when it is not. The
        // test is strictly greater, so a GPS fix given 100 * 1000 above still passes, but against
        // a current accuracy of 3 its weight in a merge is only 3/100003.
        if(locationManager.gpsEnabled) {
            if (wifiEstimate.covariance> 100 * 1000||Double.isNaN(wifiEstimate.longitude)||Double.isNaN(wifiEstimate.latitude)||wifiEstimate.longitude==0||wifiEstimate.latitude==0) {
                return;
            }
        }else if (!locationManager.gpsEnabled) {
            if (wifiEstimate.covariance > 1000 || Double.isNaN(wifiEstimate.longitude) || Double.isNaN(wifiEstimate.latitude)||wifiEstimate.longitude==0||wifiEstimate.latitude==0) {
                return;
            }
        }

        locationManager.valueO= wifiEstimate.longitude;
        locationManager.valueP = wifiEstimate.latitude;
        // Dated 1500 ms back, further than Wi-Fi's 700 ms, so in trace mode it lands on an older
        // step sample.
        fuseLocation(System.currentTimeMillis() - 1500, locationManager.valueP, locationManager.valueO, wifiEstimate.covariance);
    }

    /**
     * Blends an absolute estimate into the fused position, with accuracy and measurementError
     * acting as variances. The first estimate after a reset is taken as is. Outside trace mode the
     * position moves 70% of the way to the estimate. In trace mode the estimate is applied to the
     * matching history sample and the later steps are replayed.
     */
    void fuseLocation(long timestamp, double lat, double lon, double measurementError) {
        if (Double.isNaN(accuracy)) {
            // if no other location has been found, just apply the new one.
            latitude = lat;
            longitude = lon;
            prevLatitude = lat;
            prevLongitude = lon;
            accuracy = measurementError;
            return;
        }

        // If we're not in smoothing mode, just gradually move towards the current estimate.
        if (!locationManager.isTraceReady()) {
            // With filterWeight 0.3, a latitude of 10 and an estimate of 20 give 10 * 0.3 + 20 *
            // 0.7 = 17.
            latitude = latitude * filterWeight + lat * (1 - filterWeight);
            longitude = longitude * filterWeight + lon * (1 - filterWeight);
            // Accuracy is replaced here, not combined: it becomes the distance, as measured by
            // getDistance, from the smoothed prev* point to the new position.
            accuracy = locationManager.getDistance(prevLongitude, prevLatitude, longitude, latitude);
            // the refresh delay follows the new accuracy.
            long delay = (long) toDistance(accuracy);
            // A delay of 0, which comes from a large accuracy, leaves the previous tick interval
            // in place.
            if (delay > 0)
                handler.setDelayValue(delay);
            return;
        }


        PositionSample posseg = findSampleAt(timestamp);
        // A measurement newer than the latest sample needs no replay. After expireHistory all
        // timestamps are 0, so every positive timestamp takes this path.
        boolean reset = history.size() > 0 && timestamp > history.get(history.size() - 1).timestamp;

        // Null means the history is empty.
        if (posseg == null)
            reset = true;
        if (reset) {
            // No matching history sample, or the measurement is newer than all samples (no shifting required).
            // Merge and exit.
            mergeEstimate(lat, lon, measurementError);
            return;
        }

        SAILS.GeoNode result = null;
        PositionSample last = null;
        boolean points = false;

        for (PositionSample sample : history) {
            // For samples after the matched one, the position becomes the previous step's end
            // point and accuracy grows by stepIncrement per step; with the default 0.5, 2.73
            // becomes 3.23, then 3.73. This block runs before the match check, so it never
            // overwrites the matched sample itself.
            if (points) {
                sample.longitude = result.longitude;
                sample.latitude = result.latitude;
                // accuracy increases with each step
                sample.accuracy = last.accuracy + stepIncrement;
                result = offsetNode(sample);
                last = sample;
            }

            if (sample == posseg || points) {
                // this is the first dead reckoning point -- fuse this with the prev location.
                if (sample == posseg) {
                    points = true;

                    // blend in the new estimate
                    double currentAccuracy = sample.accuracy;
                    // Each side is weighted by the other side's variance. With a sample accuracy
                    // of 3 and a measurementError of 30, the sample keeps 30/33 ≈ 0.91, the
                    // estimate gets 3/33 ≈ 0.09, and accuracy drops to 90/33 ≈ 2.73.
                    sample.latitude = measurementError / (currentAccuracy + measurementError) * sample.latitude + currentAccuracy / (currentAccuracy + measurementError) * lat;
                    sample.longitude = measurementError / (currentAccuracy + measurementError) * sample.longitude + currentAccuracy / (currentAccuracy + measurementError) * lon;
                    sample.accuracy = currentAccuracy * measurementError / (currentAccuracy + measurementError);

                    // now offset to get another position.
                    result = offsetNode(sample);
                    last = sample;
                }
            }
        }
        // result stays null only when no sample matched; otherwise the fused position becomes the
        // end of the last replayed step.
        if (result != null) {
            latitude = result.latitude;
            longitude = result.longitude;
            accuracy = last.accuracy;
        }
    }

    /**
     * With every timestamp at 0, fuseLocation treats any positive measurement time as newer than
     * all samples and merges without a replay.
     */
    void expireHistory() {
        for (PositionSample sample : history)
            sample.timestamp = 0;
    }

    /**
     * Same inverse-variance blend as the matched sample in fuseLocation, applied to the current
     * position. With accuracy 5 and measurementError 100, the old point keeps 100/105 ≈ 0.95 and
     * accuracy becomes 500/105 ≈ 4.76, never above the smaller of the two. If accuracy is NaN,
     * every result is NaN.
     */
    void mergeEstimate(double lat, double lon, double measurementError) {
        double prevAcc = accuracy;

        latitude = measurementError / (prevAcc + measurementError) * latitude + prevAcc / (prevAcc + measurementError) * lat;
        longitude = measurementError / (prevAcc + measurementError) * longitude + prevAcc / (prevAcc + measurementError) * lon;
        accuracy = (prevAcc * measurementError) / (prevAcc + measurementError);
    }

    /**
     * Sets both the fused and the smoothed positions, so no easing happens. Accuracy is unchanged,
     * so if it is NaN, step updates still skip.
     */
    void setPosition(double lat, double lon) {
        prevLatitude = latitude = lat;
        prevLongitude = longitude = lon;
    }

    void setBlendFactor(double value) {
        if (value > 1.0)
            value = 1.0;
        if (value < 0.0)
            value = 0.0;
        blendFactor = value;
    }

    /**
     * Moves the smoothed point the fraction 1 - blendFactor of the way to the fused point on each
     * tick: with blendFactor 0.8, a gap of 10 shrinks to 8, then to 6.4. The listener is notified
     * on every tick, whether or not the point moved.
     */
    void smoothPosition() {
        prevLatitude = blendFactor * prevLatitude + (1 - blendFactor) * latitude;
        prevLongitude = blendFactor * prevLongitude + (1 - blendFactor) * longitude;
        if (locationManager.locationChangeListener != null)
            locationManager.locationChangeListener.OnLocationChange();
    }

    // Picks the floor whose beacons have the highest average RSSI;
    // a strongest beacon above minRssi selects its floor at once.
    MapDatabase selectBestFloorSet(List<List<SmoothedBeacon>> floors) {
        // Floors with no beacons are skipped, so if every list is empty the result is null.
        double highestRSSIAverage = -Double.MAX_VALUE;
        // if there are zero results found, do nothing
        if (floors.size() == 0) {
            return null;
        }

        // find the list with the best rssi average
        // and take the floor of its first beacon.
        MapDatabase selectedDatabase = null;
        for (int i = 0; i < floors.size(); i++) {
            double sum = 0;
            if (floors.get(i).size() < 1)
                continue;

            // Only each list's first beacon is checked. The first floor in list order that passes
            // wins at once and also copies that beacon's position into valueO and valueP,
            // overriding any floor chosen earlier by average.
            if (floors.get(i).get(0).getSmoothedValue() > minRssi) {
                selectedDatabase =  floors.get(i).get(0).beacon.owner;
                // take the location from the beacon itself
                locationManager.valueO = floors.get(i).get(0).beacon.longitude;
                locationManager.valueP = floors.get(i).get(0).beacon.latitude;
                break;
            }

            for (SmoothedBeacon b : floors.get(i)) {
                sum += b.getSmoothedValue();
            }

            // this floor has a higher average, swap to it;
            sum /= floors.get(i).size();
            // Floor A [-75, -85] averages -80 and floor B [-72, -78] averages -75, so B is chosen;
            // the strict comparison keeps the earlier floor on a tie.
            if (sum > highestRSSIAverage) {
                highestRSSIAverage = sum;
                selectedDatabase = floors.get(i).get(0).beacon.owner;
            }
        }

        return selectedDatabase;
    }
}
