package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Position filter of the locating engine ({@code SAILSLocationManager.positionFilter}): fuses the
 * fingerprint / trilateration fixes with the pedestrian steps and smooths the reported position.
 * <p>
 * Fingerprint nodes (LocationEstimator2) and the fixes of LocationDeterminer keep the longitude in
 * their {@code latitude} field and the latitude in {@code longitude} (x = lon, y = lat), as the
 * engine's other classes read them; the fixes are turned back here before fusing.
 */
class LocationFilter {
    float sigmaX = 0;     // heading (degrees) used for steps
    float sigmaY = 0;     // path direction (degrees) used for steps along a path
    float sigmaZ = 0;     // smoothed heading
    double prevLon = Double.NaN;
    double prevLat = Double.NaN;
    double lat = Double.NaN;
    double lon = Double.NaN;
    double uncertainty = Double.NaN;
    double lastLatitude = Double.NaN, lastLongitude = Double.NaN;
    private static double walkStep = 0.5;
    private static double stepLength = 0.6;

    final SAILSLocationManager locationManager;
    private double blendFactor = 0;
    private double smoothing = 0.3;
    long lastUpdateTime = 0;

    UpdateHandler updateTimer = new UpdateHandler(this);

    LocationFilter(SAILSLocationManager manager) {
        locationManager = manager;
    }

    void reset() {
        uncertainty = Double.NaN;
        prevLat = prevLon = lat = lon = Double.NaN;
    }

    double getUncertainty() {
        return uncertainty;
    }

    void setPosition(double latitude, double longitude) {
        this.prevLat = latitude;
        this.prevLon = longitude;
        this.lat = latitude;
        this.lon = longitude;
    }

    void setBlendFactor(double blendFactor) {
        if (blendFactor > 1)
            blendFactor = 1;
        if (blendFactor < 0)
            blendFactor = 0;
        this.blendFactor = blendFactor;
    }

    /** One tick of the position output: moves the reported position towards the estimate and reports it. */
    void update() {
        if (Double.isNaN(lat) || Double.isNaN(lon))
            return;
        if (Double.isNaN(prevLat) || Double.isNaN(prevLon)) {
            prevLat = lat;
            prevLon = lon;
        } else {
            prevLat = blendFactor * prevLat + (1 - blendFactor) * lat;
            prevLon = blendFactor * prevLon + (1 - blendFactor) * lon;
        }
        if (locationManager.locationChangeListener != null)
            locationManager.locationChangeListener.OnLocationChange();
    }

    /** Fingerprint fix from a BLE scan (strongest first after sorting). */
    void onBeaconScan(List<TrackedBeacon> samples) {
        List<Beacon> sortedBeacons = new ArrayList<Beacon>();
        List<Double> rssiList = new ArrayList<Double>();
        for (TrackedBeacon p : samples) {
            int index = Collections.binarySearch(rssiList, p.getFilteredValue(), new LocationEstimator2.DescendingDoubleComparator());
            if (index < 0)
                index = -index - 1;
            rssiList.add(index, p.getFilteredValue());
            sortedBeacons.add(index, p.beacon);
        }
        locationManager.updateNearestPoint();
        if (locationManager.currentFloor == null)
            return;
        LocationDeterminer.LocationResult result = sortedBeacons.isEmpty() ? null
                : locationManager.wifiLocator.locateBeaconsTracked(sortedBeacons, rssiList);

        if (locationManager.deadnocking || locationManager.gpsEnabled) {
            // GPS fusion (mode 2048): out of the building (too few strong beacons, FloorLocator2) the fix is the
            // GPS position on the GPS floor layer (the floor kept while no beacon places the user); else the BLE fix
            if (locationManager.hasMode(2048) && FloorLocator2.isOutside()) {
                if (result == null) {
                    result = new LocationDeterminer.LocationResult();
                    result.longitude = locationManager.getFilteredY();
                    result.latitude = locationManager.getFilteredX();
                }
                if (!locationManager.keepLastFloor)
                    return;
                if (locationManager.gpsLocation != null) {
                    result.latitude = locationManager.gpsLocation.getLongitude();
                    result.longitude = locationManager.gpsLocation.getLatitude();
                    result.accuracy = 100;
                }
            } else {
                if (result == null || result.latitude == 0 || result.longitude == 0 || result.accuracy > 1000)
                    return;
                result.accuracy = 100;
            }
        }
        if (result == null)
            return;
        acceptResult(result, 1500);
    }

    /** Fingerprint fix from Wi-Fi scans: the average level of every known AP, strongest first. */
    void onWifiScan(List<List<ScanResult>> scans) {
        List<AccessPoint> sortedAps = new ArrayList<AccessPoint>();
        List<Double> aveRssiList = new ArrayList<Double>();
        List<AccessPoint> seen = new ArrayList<AccessPoint>();
        for (List<ScanResult> scanResults : scans) {
            for (ScanResult result : scanResults) {
                AccessPoint ap = new AccessPoint(AccessPoint.packAddress(result.BSSID), result.SSID);
                if (Collections.binarySearch(seen, ap) < 0)
                    seen.add(-Collections.binarySearch(seen, ap) - 1, ap);
            }
        }
        for (AccessPoint ap : seen) {
            int index = Collections.binarySearch(locationManager.currentFloor.wifiAps, ap);
            if (index < 0)
                continue;
            double sum = 0;
            int count = 0;
            for (List<ScanResult> scanResults : scans) {
                for (ScanResult result : scanResults) {
                    if (result.SSID.equals(ap.address) && AccessPoint.packAddress(result.BSSID) == ap.packedAddress) {
                        sum += result.level;
                        count++;
                        break;
                    }
                }
            }
            if (count == 0)
                continue;
            double ave = sum / count;
            int i = Collections.binarySearch(aveRssiList, ave, new LocationEstimator2.DescendingDoubleComparator());
            if (i < 0)
                i = -i - 1;
            aveRssiList.add(i, ave);
            sortedAps.add(i, locationManager.currentFloor.wifiAps.get(index));
        }
        locationManager.updateNearestPoint();
        if (sortedAps.isEmpty())
            return;
        LocationDeterminer.LocationResult result = locationManager.wifiLocator.locateAccessPoints(sortedAps, aveRssiList);
        acceptResult(result, 700);
    }

    private void acceptResult(LocationDeterminer.LocationResult result, long delayMs) {
        locationManager.positionResult = result;
        if (result == null || result.accuracy > 1000)
            return;
        if (Double.isNaN(result.latitude) || Double.isNaN(result.longitude) || result.latitude == 0 || result.longitude == 0)
            return;
        // x (longitude) is kept in result.latitude, y (latitude) in result.longitude
        lastLongitude = result.latitude;
        lastLatitude = result.longitude;
        fuseLocation(System.currentTimeMillis() - delayMs, lastLatitude, lastLongitude, result.accuracy);
    }

    /** Fuses a fix of the given accuracy (metres) into the estimate. */
    void fuseLocation(long timestamp, double lat, double lon, double accuracy) {
        if (Double.isNaN(lat) || Double.isNaN(lon))
            return;
        lastUpdateTime = timestamp;
        if (Double.isNaN(uncertainty) || Double.isNaN(this.lat) || Double.isNaN(this.lon)) {
            this.lat = lat;
            this.lon = lon;
            this.prevLat = lat;
            this.prevLon = lon;
            uncertainty = accuracy;
            return;
        }
        if (!locationManager.isTraceReady()) {
            this.lat = (1 - smoothing) * lat + smoothing * this.lat;
            this.lon = (1 - smoothing) * lon + smoothing * this.lon;
            uncertainty = locationManager.getDistance(prevLon, prevLat, this.lon, this.lat);
            return;
        }
        this.lat = (accuracy / (uncertainty + accuracy)) * this.lat + (uncertainty / (uncertainty + accuracy)) * lat;
        this.lon = (accuracy / (uncertainty + accuracy)) * this.lon + (uncertainty / (uncertainty + accuracy)) * lon;
        uncertainty = (uncertainty * accuracy) / (uncertainty + accuracy);
    }

    /** A step of the given length factor along the user's heading. */
    void stepForward(float length) {
        moveAlong(locationManager.getFilterNoise(), length);
    }

    /** A step along the direction of the path the user is on. */
    void stepAlongPath(float length) {
        moveAlong(locationManager.getStepSize(), length);
    }

    /** A step with no usable heading: only the uncertainty grows. */
    void stepWithoutHeading() {
        if (!Double.isNaN(uncertainty))
            uncertainty += walkStep;
    }

    /** A step that keeps the position (relaxed step logic, mode 512). */
    void stepInPlace() {
        lastUpdateTime = System.currentTimeMillis();
    }

    private void moveAlong(double bearingDegrees, float length) {
        if (Double.isNaN(uncertainty) || Double.isNaN(lat) || Double.isNaN(lon))
            return;
        lastUpdateTime = System.currentTimeMillis();
        double R = 6378137D;
        double distance = Math.abs(length) * stepLength * locationManager.getFloorScaleFactor();
        double brng = Math.toRadians(length < 0 ? bearingDegrees + 180 : bearingDegrees);
        double lat1 = Math.toRadians(lat);
        double lon1 = Math.toRadians(lon);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance / R) + Math.cos(lat1) * Math.cos(brng) * Math.sin(distance / R));
        double lon2 = lon1 + Math.atan2(Math.cos(lat1) * Math.sin(brng) * Math.sin(distance / R),
                Math.cos(distance / R) - Math.sin(lat1) * Math.sin(lat2));
        lat = Math.toDegrees(lat2);
        lon = Math.toDegrees(lon2);
        uncertainty += walkStep;
    }

    /** Periodic output of the filter when no step tracker drives it (Wi-Fi/BLE off modes). */
    static class UpdateHandler extends Handler {
        final WeakReference<LocationFilter> owner;
        private boolean running = false;
        private long delay;

        UpdateHandler(LocationFilter filter) {
            owner = new WeakReference<LocationFilter>(filter);
        }

        void start(long delayMs) {
            running = true;
            delay = delayMs;
            scheduleNext(0);
        }

        void stop() {
            running = false;
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message m) {
            LocationFilter filter = owner.get();
            if (filter == null || !running)
                return;
            filter.update();
            filter.locationManager.updateNearestPoint();
            scheduleNext(delay);
        }

        void scheduleNext(long delayMs) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMs);
        }
    }
}
