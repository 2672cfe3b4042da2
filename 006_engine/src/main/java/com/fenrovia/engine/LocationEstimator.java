/*
 * Keeps one position estimate with an uncertainty value. Each step moves it by dead reckoning, and
 * Wi-Fi or beacon fixes from the engine's route tracker correct it. Before moving, each step
 * stores a TrackPoint snapshot in a bounded history. This lets fuse apply a delayed fix to the
 * snapshot nearest in time and replay the later steps from it with projectSample. When the step
 * detector is idle, fixes are blended with fixed weights instead. UpdateHandler runs a repeating
 * loop on its Handler's looper that exponentially smooths the estimate and notifies the engine's
 * listener.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class LocationEstimator {

    PositioningEngine engine;
    /**
     * The engine supplies scale, the heading sources, the current floor's access point list, the
     * route tracker and the step detector used below.
     */
    LocationEstimator(PositioningEngine s) {
        engine = s;
    }

    /**
     * NaN in the estimate and confidence makes the step methods no-ops and makes the next fuse
     * call start over from that fix; history and lastTime are left as they are.
     */
    void reset() {
        smoothedLongitude = latitude = longitude = smoothedLatitude = confidence = Double.NaN;
    }



    /**
     * Acts as an uncertainty: steps raise it, fused fixes lower it, and a larger value gives an
     * incoming fix more weight. NaN means no fix has been taken yet.
     */
    private double confidence = Double.NaN;
    /**
     * Stays 0 until setSmoothing runs, and with 0 the smoothed position simply copies the current
     * estimate on each tick.
     */
    private double decay;
    private boolean ready = false;

    double getConfidence() {
        return confidence;
    }

    float latBias  = 0.f;
    float lonBias  = 0.f;
    float scale    = 0.f;

    //
    // Location estimates
    double smoothedLongitude = Double.NaN;
    double smoothedLatitude  = Double.NaN;
    double latitude  = Double.NaN;
    double longitude = Double.NaN;
    /**
     * Share of the old estimate kept when fusing without the step detector; with 0.3, an estimate
     * at 0 and a fix at 10 give 0.3*0 + 0.7*10 = 7.
     */
    private double blend = 0.3;
    //
    // Filter parameters
    //
    private static double confidenceStep  = 0.5;
    /**
     * Added by boostConfidence; confidenceStep is added once per step, both to the live estimate
     * and when replaying history.
     */
    private static double confidenceBoost = 2.0;

    /**
     * Moves the estimate one step along the bearing taken from engine.positionFilter.latBias, with
     * the length scaled by engine.scale, on a sphere of radius 6378137 m.
     */
    void advanceAlongHeading(float distMeters){

        // No fix yet, so there is no position to move from.
        if(Double.isNaN(confidence))
            return;

        lastTime = System.currentTimeMillis();

        // The snapshot holds the position before this step plus the step's heading and distance,
        // which is exactly what projectSample needs to rebuild the position after it.
        TrackPoint trackPoint = new TrackPoint(lastTime,
                longitude,
                latitude,
                engine.positionFilter.latBias,
                distMeters,
                confidence);

        history.add(trackPoint);
        int N = history.size();
        // Adding then trimming keeps at most maxHistory (20) points, dropping the oldest.
        if(N > maxHistory)
        {
            history.remove(0);
        }

        double R = 6378137;
        float d = (float) (distMeters*engine.scale);
        double bearing = Math.toRadians(engine.positionFilter.latBias);  // direction

        double latRad = Math.toRadians(latitude);
        double lonRad = Math.toRadians(longitude);

        // Great-circle destination point: angular distance d/R from the start along a bearing
        // measured from north gives the new latitude, then atan2 gives the longitude offset.
        double latPrime = Math.asin(Math.sin(latRad) * Math.cos(d/R) +
                Math.cos(latRad) * Math.cos(bearing) * Math.sin(d/R));

        double lonPrime = lonRad + Math.atan2(
                Math.cos(latRad) * Math.sin(bearing) * Math.sin(d/R),
                Math.cos(d/R) - Math.sin(latRad) * Math.sin(latPrime)
        );

        latitude  = Math.toDegrees(latPrime);
        longitude = Math.toDegrees(lonPrime);

        // Each step adds 0.5, so after four steps from 1.0 the uncertainty is 3.0 and the next fix
        // weighs more.
        confidence += confidenceStep;

    }

    /**
     * Same step as advanceAlongHeading, except that the bearing comes from
     * engine.positionFilter.lonBias.
     */
    void advanceAlongHeadingB(float distMeters){

        if(Double.isNaN(confidence))
            return;

        lastTime = System.currentTimeMillis();

        TrackPoint trackPoint = new TrackPoint(lastTime,
                longitude,
                latitude,
                engine.positionFilter.lonBias,
                distMeters,
                confidence);

        history.add(trackPoint);
        int N = history.size();
        if(N > maxHistory)
        {
            history.remove(0);
        }

        double R = 6378137;
        float d = (float) (distMeters*engine.scale);
        double bearing = Math.toRadians(engine.positionFilter.lonBias);  // direction

        double latRad = Math.toRadians(latitude);
        double lonRad = Math.toRadians(longitude);

        double latPrime = Math.asin(Math.sin(latRad) * Math.cos(d/R) +
                Math.cos(latRad) * Math.cos(bearing) * Math.sin(d/R));

        double lonPrime = lonRad + Math.atan2(
                Math.cos(latRad) * Math.sin(bearing) * Math.sin(d/R),
                Math.cos(d/R) - Math.sin(latRad) * Math.sin(latPrime)
        );

        latitude  = Math.toDegrees(latPrime);
        longitude = Math.toDegrees(lonPrime);

        confidence += confidenceStep;
    }

    /**
     * Raising the uncertainty by 2.0 makes the next fused fix pull the estimate harder.
     */
    void boostConfidence(){
        confidence += confidenceBoost;
    }


    private final int maxHistory = 20;
    private ArrayList history = new ArrayList<>();

    /**
     * Time, heading and distance are fixed when the point is recorded; fuse rewrites position and
     * accuracy when it corrects an earlier point.
     */
    final class TrackPoint {

        final double heading;
        final double distance;
        final long time;

        double latitude;
        double longitude;
        double accuracy;

        /**
         * Argument order is longitude before latitude, unlike the field order below.
         */
        TrackPoint(long t, double aLon, double aLat, double azimuth, double dist, double acc) {
            time = t;
            heading  = azimuth;
            distance = dist;

            longitude = aLon;
            latitude = aLat;
            accuracy = acc;
        }

    }

    private long lastTime = 0;

    /**
     * Recomputes where a recorded step ended from that point's current position, heading and
     * distance, using the same formula as the step methods; the GeoNode takes longitude first.
     */
    private SAILS.GeoNode projectSample(TrackPoint last) {

        double elapsed = last.distance;

        double R = 6378137;
        // engine.scale is read at replay time, so a scale change since the step alters the
        // replayed distance.
        double d = elapsed*engine.scale;
        double bearing = Math.toRadians(last.heading);

        double latRad = Math.toRadians(last.latitude);
        double lonRad = Math.toRadians(last.longitude);

        double latPrime = Math.asin(Math.sin(latRad) * Math.cos(d/R) +
                Math.cos(latRad) * Math.cos(bearing) * Math.sin(d/R));

        double lonPrime = lonRad + Math.atan2(
                Math.cos(latRad) * Math.sin(bearing) * Math.sin(d/R),
                Math.cos(d/R) - Math.sin(latRad) * Math.sin(latPrime)
        );

        double lat = Math.toDegrees(latPrime);
        double lon = Math.toDegrees(lonPrime);


        return new SAILS.GeoNode(lon,lat);
    }

    /**
     * Turns a batch of Wi-Fi scans into current-floor access points with averaged levels,
     * strongest first. It then asks the route tracker for a position and fuses it if it passes the
     * validity check.
     */
    void updateFromScans(ArrayList allScans) {

        // Keys are unique by parsed BSSID value and SSID together, so one BSSID seen under two
        // SSIDs yields two keys.
        ArrayList<BssidKey> ssids = new ArrayList<>();

        // Collect all unique BSSIDs from all scans
        for (Object scansObj : allScans) {
            // Each element of allScans must be a List of ScanResult; anything else throws
            // ClassCastException here or while iterating.
            List<ScanResult> scanResults = (List<ScanResult>) scansObj;
            for (ScanResult ap : scanResults) {
                long bssidValue = BssidKey.parseBssid(ap.BSSID);

                boolean exists = false;
                for (BssidKey bssidKey : ssids) {
                    if (bssidKey.bssidValue == bssidValue &&
                            bssidKey.bssid.equals(ap.SSID)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    ssids.add(new BssidKey(bssidValue, ap.SSID));
                }
            }
        }

        // --------------------------------------------------------------------
        // Compute average signal strengths
        // --------------------------------------------------------------------

        int nSSIDs = ssids.size();

        ArrayList matchedAps = new ArrayList<>();
        ArrayList strengths  = new ArrayList<Double>();

        for(int j  = 0; j  < nSSIDs; j++)
        {	// The index of the AP in the current floor's list, if it exists
            // binarySearch needs wifiAps sorted in BssidKey's comparison order; a negative index
            // means the access point is not on this floor, and it is skipped.
            int index = Collections.binarySearch(engine.currentFloor.wifiAps,
                    new BssidKey(ssids.get(j).bssidValue, ssids.get(j).bssid));

            if(index >= 0)
            {
                // Compute the average signal level of the AP from all scans in which it occurs
                double strengthSum = 0;
                int count = 0;

                // Collect scan results from the ap
                for (Object scansObj : allScans) {
                    List<ScanResult> scanResults = (List<ScanResult>) scansObj;
                    for (ScanResult ap : scanResults) {

                        long bssidValue = BssidKey.parseBssid(ap.BSSID);

                        if (!ssids.get(j).bssid.equals(ap.SSID)) continue;
                        if (ssids.get(j).bssidValue != bssidValue) continue;

                        strengthSum += ap.level;
                        count += 1;

                        // Stops at the first match in a scan, so each scan adds at most one
                        // reading and count is the number of scans that contain the access point.
                        break;
                    }
                }
                if (count != 0) {
                    // Compute average and insert both strength and ap in
                    // descending order by signal strength
                    double strength = strengthSum / count;

                    // With strengths [-50, -70] and a new -60, the descending search returns -2,
                    // insPos becomes 1 and the list becomes [-50, -60, -70].
                    int insPos = Collections.binarySearch(strengths, strength, new DescendingComparator());

                    if (insPos < 0)
                        insPos = -insPos - 1;
                    strengths.add(insPos, strength);
                    // Inserting at the same position keeps matchedAps and strengths parallel for
                    // the route tracker.
                    matchedAps.add(insPos, engine.currentFloor.wifiAps.get(index));
                }
            }
        }

        engine.updateNearest();
        engine.routeHolder = engine.routeTracker.estimateFromWifi(matchedAps, strengths);

        // Ignore this without reference points
        if(engine.routeHolder.accuracy > 1000 || Double.isNaN(engine.routeHolder.longitude)
                || Double.isNaN(engine.routeHolder.latitude) || engine.routeHolder.longitude == 0 || engine.routeHolder.latitude == 0) return;

        // mapX and mapY change only when the estimate passes the check above; otherwise the
        // previous map position stays.
        engine.mapX = engine.routeHolder.longitude;
        engine.mapY = engine.routeHolder.latitude;

        // The Wi-Fi fix is stamped 700 ms in the past, so with step history fuse usually applies
        // it to an earlier track point instead of treating it as the latest.
        long now = System.currentTimeMillis() - 700;

        // fuse takes latitude before longitude, so mapY goes first.
        fuse(now, engine.mapY, engine.mapX, engine.routeHolder.accuracy);

    }

    /**
     * Same pipeline as updateFromScans for beacons: readings are ranked by each state's smoothed
     * value, and the fix is stamped with the current time.
     */
    void updateFromReadings(List<BeaconState> beacons){

        // Iterating a copy keeps later changes to the caller's list from disturbing the loop.
        List<BeaconState> beaconsCopy = new ArrayList<>(beacons);

        ArrayList lookupBeacons = new ArrayList<>();
        ArrayList strengths     = new ArrayList<Double>();

        for (BeaconState state : beaconsCopy) {
            int insPos = Collections.binarySearch(strengths, state.getSmoothed(), new DescendingComparator());
            if (insPos < 0)
                insPos = -insPos - 1;
            strengths.add(insPos, state.getSmoothed());
            lookupBeacons.add(insPos, state.beacon);
        }

        engine.updateNearest();
        engine.routeHolder = engine.routeTracker.estimateFromBeacons(lookupBeacons, strengths);

        // Ignore this as there are no reference points
        if(engine.routeHolder.accuracy > 1000 || Double.isNaN(engine.routeHolder.longitude)
                || Double.isNaN(engine.routeHolder.latitude) || engine.routeHolder.longitude == 0 || engine.routeHolder.latitude == 0) return;

        engine.mapX = engine.routeHolder.longitude;
        engine.mapY = engine.routeHolder.latitude;

        long now = System.currentTimeMillis();

        fuse(now, engine.mapY, engine.mapX, engine.routeHolder.accuracy);
    }

    /**
     * Merges a fix taken at time t with uncertainty acc; the first fix after construction or reset
     * simply becomes the estimate, and acc becomes the starting uncertainty.
     */
    void fuse(long t, double lat, double lon, double acc)
    {
        if(Double.isNaN(confidence)) {

            latitude = lat;
            longitude = lon;

            smoothedLatitude = latitude;
            smoothedLongitude = longitude;

            confidence = acc;
            return;
        }

        // While steps are being detected, fixes are weighted by uncertainty and may be applied to
        // past track points; otherwise the fixed-blend branch at the end runs.
        if(engine.stepDetector.isRunning())
        {
            TrackPoint trackPoint = null;
            long nearest = Long.MAX_VALUE;

            // find the track point closest in time to t
            for(Object p: history) {
                long dt = Math.abs(t - ((TrackPoint) p).time);
                // The strict comparison keeps the earliest point when two are equally far from t.
                if(dt < nearest) {
                    nearest = dt;
                    trackPoint = (TrackPoint) p;
                }
            }

            boolean latest = false;
            // A fix newer than the last step, or one arriving with an empty history, applies
            // directly to the current estimate.
            if(history.size() > 0 && t > ((TrackPoint)history.get(history.size() -1)).time)
                latest = true;

            if(trackPoint == null)
                latest = true;

            if(latest){

                // Weights are inverse to uncertainty: with confidence 2 and acc 6, the old
                // position keeps 6/8 = 0.75 and the fix gets 2/8 = 0.25.
                latitude = acc/(confidence + acc) * latitude
                         + confidence/(confidence + acc) * lat;

                longitude = acc/(confidence + acc) * longitude
                         + confidence/(confidence + acc) * lon;

                // For that example the combined uncertainty is 2*6/8 = 1.5, smaller than either
                // input.
                confidence = confidence * acc / (confidence + acc);

                return;
            }
            else {

                // Otherwise the fix corrects the past point nearest in time, and every later step
                // is replayed from it.
                SAILS.GeoNode now = null;
                TrackPoint last = null;
                boolean shift   = false;
                for (Object p : history) {

                    // This block runs before the match test, so it only touches points after the
                    // matched one. Each takes the position projected from its predecessor and that
                    // predecessor's accuracy plus 0.5.
                    if (shift) {
                        // Re-project the following track points from the updated one

                        // Update accuracy
                        ((TrackPoint) p).longitude = now.longitude;
                        ((TrackPoint) p).latitude = now.latitude;
                        ((TrackPoint) p).accuracy = last.accuracy + confidenceStep;



                        now  = projectSample(((TrackPoint)p));
                        last = (TrackPoint)p;


                    }

                    if (p == trackPoint) {

                        // The matched point is blended with the same weighting as the live case,
                        // then projected to find where its step ended.
                        shift = true;

                        // Blend the new fix into the matching track point
                        ((TrackPoint) p).latitude = acc/(((TrackPoint) p).accuracy + acc) * ((TrackPoint) p).latitude
                            + ((TrackPoint) p).accuracy/(((TrackPoint) p).accuracy + acc) * lat;

                        ((TrackPoint) p).longitude = acc/(((TrackPoint) p).accuracy + acc) * ((TrackPoint) p).longitude
                            + ((TrackPoint) p).accuracy/(((TrackPoint) p).accuracy + acc) * lon;

                        ((TrackPoint) p).accuracy    = ((TrackPoint) p).accuracy * acc / (((TrackPoint) p).accuracy + acc);
                        now = projectSample(((TrackPoint)p));

                        last = (TrackPoint)p;



                    }

                }

                // The newest point's projection is the position after the latest step, so it
                // replaces the live estimate, together with that point's accuracy.
                if (shift && now != null) {
                    this.latitude = now.latitude;
                    this.longitude = now.longitude;
                    this.confidence = last.accuracy;
                }
            }

            return;
        }

        //----------------------------------------------------------------------------------------------------
        // This is a 2D version where we ignore the Z coordinate
        //----------------------------------------------------------------------------------------------------
        latitude  = blend*latitude  + (1 - blend)*lat;
        longitude = blend*longitude + (1 - blend)*lon;
        // Here confidence becomes the distance from the smoothed position to the new estimate,
        // divided by engine.scale, rather than anything derived from acc.
        confidence = PositioningEngine.distanceMeters(smoothedLongitude, smoothedLatitude, longitude, latitude)/ engine.scale;

        // delayMs is static, so this sets the tick interval of every UpdateHandler.
        UpdateHandler.delayMs = 10;


    }

    void setSmoothing(double d) {
        // the argument is ignored; a fixed decay is used
        decay = 0.98;
    }

    /**
     * Runs on each handler tick: with decay 0.98, a smoothed latitude of 10 and an estimate of 11
     * give 10.02. A NaN on either side keeps the result NaN until fuse sets both.
     */
    void smoothAndNotify()
    {
        // Average against previous estimate, decaying the importance of previous
        smoothedLatitude  = decay*smoothedLatitude  + (1 - decay)*latitude;
        smoothedLongitude = decay*smoothedLongitude + (1 - decay)*longitude;

        if(engine.locationListener != null)
            engine.locationListener.OnLocationChange();
    }

    /**
     * Puts larger values first, so binarySearch on a descending list reports the right insertion
     * point.
     */
    static final class DescendingComparator implements Comparator<Double> {
        @Override
        public final int compare(Double left, Double right)
        {
            if(left > right)
                return -1;
            else if (left < right)
                return 1;
            return 0;
        }
    }

    static final class UpdateHandler extends Handler {
        /**
         * The weak reference lets the estimator be collected while messages are queued; the loop
         * then ends at the next message.
         */
        private WeakReference<LocationEstimator> ownerRef;

        private boolean running = false;

        static long delayMs;

        public final void start(long delay) {

            running = true;
            // the argument is ignored; the first message is sent immediately
            delayMs = 10;

            // Removing pending messages first keeps a repeated start from running two loops at
            // once.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), 0);
        }

        public final void stop() {
            // Only clears the flag; a queued message still arrives but neither smooths nor
            // reschedules, which ends the loop.
            running = false;
        }

        UpdateHandler(LocationEstimator s) {
            ownerRef = new WeakReference<LocationEstimator>(s);
        }

        public final void handleMessage(Message m) {

            LocationEstimator filter = ownerRef.get();
            // Rescheduling happens only here, so a collected owner or a stopped handler ends the
            // loop.
            if(filter != null && running) {
                filter.smoothAndNotify();
                filter.engine.updateNearest();

                removeMessages(0);
                sendMessageDelayed(obtainMessage(0), delayMs);
            }
        }
    }

    /**
     * Created together with the estimator; nothing ticks until start is called.
     */
    UpdateHandler handler = new UpdateHandler(this);
}
