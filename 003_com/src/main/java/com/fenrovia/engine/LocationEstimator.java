/*
 * Keeps a running position estimate with an uncertainty value, moved forward by step events and
 * pulled toward radio fixes. The step calls project the position along a bearing on a spherical
 * Earth, append a HistoryEntry and grow uncertainty. onWifiScan and onBeaconScan sort signals by
 * strength, ask the manager's wifiLocator for a fix and hand it to fuseLocation. fuseLocation then
 * seeds the estimate, smooths it, blends the fix in, or corrects the closest past history entry
 * and replays the later steps. UpdateHandler runs smoothPosition on a timer, easing
 * prevLat/prevLon toward lat/lon; reset returns everything to NaN so the next fix seeds it again.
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

class LocationEstimator {
	private static final String LOG_TAG = "FinalLocationDetermine";
	float sigmaX = 0;
	float sigmaY = 0;
	float sigmaZ = 0;
	/**
	 * Smoothed position. fuseLocation's first fix and setPosition set it directly; otherwise
	 * smoothPosition moves it toward lat/lon.
	 */
	double prevLon = Double.NaN;
	double prevLat = Double.NaN;
	double lat = Double.NaN;
	double lon = Double.NaN;
	/**
	 * NaN means no estimate yet: step updates are ignored and the next fix is taken as is. Once
	 * set, it weighs the estimate against a fix's accuracy in the blends below.
	 */
	double uncertainty = Double.NaN;
	/**
	 * Amounts added to uncertainty per step, per turn and per jump. They are static, so the
	 * setters change them for every instance.
	 */
	private static double walkStep = 0.5;
	private static double turnStep = 2;
	private static double jumpStep = 10;
	/**
	 * selectBestFloor accepts a floor at once when its first sample's filtered value is above
	 * this, e.g. -65.
	 */
	private static int rssiThreshold = -70;

	static void setTurnStep(double turnStep) {
		LocationEstimator.turnStep = turnStep;
	}

	static void setWalkStep(double walkStep) {
		LocationEstimator.walkStep = walkStep;
	}

	SAILSLocationManager locationManager;
	/**
	 * Clamped to [0, 1] by setBlendFactor; it is the share of the previous smoothed position kept
	 * on each smoothPosition tick.
	 */
	private double blendFactor;
	/**
	 * Weight the old position keeps while fixes arrive before isTraceReady: with 0.3, a fix moves
	 * the estimate 70% of the way.
	 */
	private double smoothing = 0.3;
	SAILS.SignalStatus signalStatus = SAILS.SignalStatus.STATUS_UNAVAILABLE;
	List<Beacon> beacons = null;
	List<Double> rssiValues = null;
	/**
	 * Floor recorded while no floor change is under way; isFloorChangeAllowed compares against it
	 * during stair states.
	 */
	private MapDatabase lastFloor;

	LocationEstimator(SAILSLocationManager manager) {
		locationManager = manager;
	}

	void reset() {
		uncertainty = Double.NaN;
		prevLat = prevLon = lat = lon = Double.NaN;
	}

	private final int maxHistory = 20;
	/**
	 * Holds at most maxHistory (20) entries in time order; the oldest is dropped on overflow.
	 */
	private List<HistoryEntry> history = new ArrayList<HistoryEntry>();
	private long lastUpdateTime = 0;

	boolean paused = false;

	UpdateHandler updateTimer = new UpdateHandler(this);

	/**
	 * Android Handler that repeats one message with what 0. Each delivery runs smoothPosition and
	 * updateNearestPoint on the owner, then reposts itself after delay. The owner is held through
	 * a WeakReference, and the loop ends once the owner is collected or stop clears running.
	 */
	static class UpdateHandler extends Handler {

		WeakReference<LocationEstimator> owner;
		private boolean running = false;

		/**
		 * Static, so setDelay on any handler changes the period for every handler instance.
		 */
		static long delay;

		public void setDelay(long d) {
			delay = d;
		}

		/**
		 * Sets the period and posts the first tick with no delay.
		 */
		public void start(long startDelay) {
			running = true;
			delay = startDelay;
			scheduleNext(0);
		}

		public void stop() {
			running = false;
		}

		UpdateHandler(LocationEstimator ps) {
			owner = new WeakReference<LocationEstimator>(ps);
		}

		@Override
		public void handleMessage(Message m) {
			final LocationEstimator instance = owner.get();
			if (instance == null || !running)
				return;

			instance.smoothPosition();

			instance.locationManager.updateNearestPoint();

			scheduleNext(delay);
		}

		/**
		 * Removing pending what-0 messages first keeps at most one tick queued, so repeated start
		 * calls do not run parallel loops.
		 */
		public void scheduleNext(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}

	}

	/**
	 * Position, heading and step length recorded before a step is applied. fuseLocation rewrites
	 * lon, lat and uncertainty while replaying, but the timestamp, heading and step stay fixed.
	 */
	class HistoryEntry {
		final long timestamp;
		final double heading, stepLength;
		double lon, lat, uncertainty;

		HistoryEntry(long t, double lon, double lat, double h, double step, double uncertainty) {
			this.timestamp = t;
			this.heading = h;
			this.stepLength = step;
			this.lon = lon;
			this.lat = lat;
			this.uncertainty = uncertainty;
		}
	}

	long getLastUpdateTime() {
		return lastUpdateTime;
	}

	double getUncertainty() {
		return uncertainty;
	}

	class WallIntersection {
		double lon;
		double lat;
		boolean intersects = false;
	}

	/**
	 * Finds the nearest wall crossed by the segment from (x1, y1) to (x2, y2)
	 */
	private WallIntersection findWallIntersection(double x1, double y1, double x2, double y2) {
		WallIntersection out = new WallIntersection();
		// The movement's bounding box lets wall segments lying wholly to one side of it be skipped
		// below.
		double minX = x1, maxX = x2, minY = y1, maxY = y2;
		if (y1 > y2) {
			maxY = y1;
			minY = y2;
		}
		if (x1 > x2) {
			maxX = x1;
			minX = x2;
		}
		double nearestDist = Double.MAX_VALUE;

		// Default result: no hit, with the end point unchanged.
		out.intersects = false;
		out.lon = x2;
		out.lat = y2;

		if (locationManager.pendingEvents != null)
			for (SAILS.Segment s : locationManager.pendingEvents) {
				if (s.lat1 < minY && s.lat2 < minY) {
					continue;
				}
				if (s.lat1 > maxY && s.lat2 > maxY) {
					continue;
				}
				if (s.lon1 < minX && s.lon2 < minX) {
					continue;
				}
				if (s.lon1 > maxX && s.lon2 > maxX) {
					continue;
				}
				double m1 = (y2 - y1) / (x2 - x1);
				// assuming line 1 is not parallel to y axis
				{
					double m2 = (s.lat2 - s.lat1) / (s.lon2 - s.lon1);

					double intersectX = (((s.lat1 - y1) - m2 * s.lon1 + m1 * x1) / (m1 - m2));
					double intersectY = m1 * (intersectX - x1) + y1;
					// Only an intersection strictly inside the movement's box counts, and the
					// nearest one by |dx| + |dy| from (x1, y1) is kept.
					if (intersectX > minX && intersectX < maxX) {
						if (intersectY > minY && intersectY < maxY) {
							out.intersects = true;
							if (Math.abs(intersectX - x1) + Math.abs(intersectY - y1) < nearestDist) {
								nearestDist = Math.abs(intersectX - x1) + Math.abs(intersectY - y1);
								// The stop point is pulled back from the wall toward (x1, y1) by
								// 0.0001 / getFloorScale() along the movement direction, so it
								// lies on the start side of the wall.
								double meterDiff = 0.0001 / locationManager.getFloorScale();
								out.lon = intersectX - meterDiff * (intersectX - x1)
										/ Math.sqrt(Math.pow((intersectY - y1), 2) + Math.pow((intersectX - x1), 2));
								out.lat = intersectY - meterDiff * (intersectY - y1)
										/ Math.sqrt(Math.pow((intersectY - y1), 2) + Math.pow((intersectX - x1), 2));
							}
						}
					}
				}
			}

		return out;
	}

	/**
	 * With no floor change in progress it records the current floor and returns true. During
	 * ON_STAIR_UP or ON_STAIR_DOWN it returns true only while the current floor is still the
	 * recorded one, so steps stop counting once the floor switches mid-stair. Other statuses
	 * return true without recording.
	 */
	private boolean isFloorChangeAllowed() {
		if (locationManager.switchFloorStatus == SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE) {
			lastFloor = locationManager.currentFloor;
			return true;
		}
		return ((locationManager.switchFloorStatus != SAILSLocationManager.SwitchFloorStatus.ON_STAIR_DOWN && locationManager.switchFloorStatus != SAILSLocationManager.SwitchFloorStatus.ON_STAIR_UP)
				|| lastFloor == locationManager.currentFloor);

	}

	/*
	 * Advance the estimate by the given step length along the current heading
	 */

	void updateByStep(float times) {

		// Steps are skipped while a stair floor switch is unresolved, and also before any fix has
		// set uncertainty.
		if (!isFloorChangeAllowed()) {
			return;
		}

		// In calibrated or GPS mode an existing uncertainty restarts from 3 at every step, before
		// walkStep is added.
		if ((locationManager.calibrationDone || locationManager.gpsEnabled) && !Double.isNaN(uncertainty)) {
			uncertainty = 3;
		}

		if (Double.isNaN(uncertainty)) {
			return;
		}

		// record history
		final long t = System.currentTimeMillis();
		lastUpdateTime = t;

		// The entry stores the position before this step together with its bearing and step count,
		// so fuseLocation can replay the step from a corrected start.
		HistoryEntry entry = new HistoryEntry(t, lon, lat, locationManager.getFilterNoise(), times, uncertainty);

		history.add(entry);
		// limit number of history entries
		if (history.size() > maxHistory) {
			history.remove(0);
		}

		// using spherical model of Earth
		double R = 6378137D;

		// times scaled by getFloorScale is the distance, in the units of R, covered along brng.
		// The destination-point formula below then travels that far from (lat1, lon1) on a sphere.
		float distance = (float) (times * locationManager.getFloorScale());

		double brng = Math.toRadians(locationManager.getFilterNoise());
		double lat1 = Math.toRadians(lat);
		double lon1 = Math.toRadians(lon);

		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance / R) + Math.cos(lat1) * Math.cos(brng)
				* Math.sin(distance / R));
		double lon2 = lon1
				+ Math.atan2(Math.cos(lat1) * Math.sin(brng) * Math.sin(distance / R), Math.cos(distance / R)
						- Math.sin(lat1) * Math.sin(lat2));

		// update position estimate
		lat = Math.toDegrees(lat2);
		lon = Math.toDegrees(lon2);

		// increase uncertainty for jitters introduced by walking
		uncertainty += walkStep;

	}

	/**
	 * Same projection as updateByStep, but the bearing comes from getStepSize. Here the reset to 3
	 * happens before the floor-change check instead of after it.
	 */
	void updateByStepAlt(float times) {

		if ((locationManager.calibrationDone || locationManager.gpsEnabled) && !Double.isNaN(uncertainty)) {
			uncertainty = 3;
		}

		if (!isFloorChangeAllowed()) {
			return;
		}

		if (Double.isNaN(uncertainty)) {
			return;
		}

		// record history
		final long t = System.currentTimeMillis();
		lastUpdateTime = t;

		HistoryEntry entry = new HistoryEntry(t, lon, lat, locationManager.getStepSize(), times, uncertainty);

		history.add(entry);
		// limit number of history entries
		if (history.size() > maxHistory) {
			history.remove(0);
		}

		// using spherical model of Earth
		double R = 6378137D;

		float distance = (float) (times * locationManager.getFloorScale());

		double brng = Math.toRadians(locationManager.getStepSize());
		double lat1 = Math.toRadians(lat);
		double lon1 = Math.toRadians(lon);

		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance / R) + Math.cos(lat1) * Math.cos(brng)
				* Math.sin(distance / R));
		double lon2 = lon1
				+ Math.atan2(Math.cos(lat1) * Math.sin(brng) * Math.sin(distance / R), Math.cos(distance / R)
						- Math.sin(lat1) * Math.sin(lat2));

		// update position estimate
		lat = Math.toDegrees(lat2);
		lon = Math.toDegrees(lon2);

		// increase uncertainty for jitters introduced by walking
		uncertainty += walkStep;

	}

	/**
	 * Turns and jumps only widen uncertainty; a NaN uncertainty stays NaN.
	 */
	void addTurnUncertainty() {
		uncertainty += turnStep;
	}

	void addJumpUncertainty() {
		uncertainty += jumpStep;
	}

	/**
	 * Gives where the entry's step ends: the same spherical projection as updateByStep, applied to
	 * the entry's stored position, heading and stepLength. Example: stepLength 2 with floor scale
	 * 0.7 moves 1.4 along the heading.
	 */
	private SAILS.GeoNode projectHistoryEntry(HistoryEntry entry) {
		// using spherical model of Earth
		double R = 6378137D;

		double distance = entry.stepLength * locationManager.getFloorScale();

		double brng = Math.toRadians(entry.heading);
		double lat1 = Math.toRadians(entry.lat);
		double lon1 = Math.toRadians(entry.lon);

		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance / R) + Math.cos(lat1) * Math.cos(brng)
				* Math.sin(distance / R));
		double lon2 = lon1
				+ Math.atan2(Math.cos(lat1) * Math.sin(brng) * Math.sin(distance / R), Math.cos(distance / R)
						- Math.sin(lat1) * Math.sin(lat2));

		double wallLat = entry.lat, wallLon = entry.lon;

		double newLat = Math.toDegrees(lat2);
		double newLon = Math.toDegrees(lon2);

		return new SAILS.GeoNode(newLon, newLat);

	}

	/**
	 * Linear scan for the entry whose timestamp is nearest t. A tie keeps the earlier entry, and
	 * an empty history gives null.
	 */
	private HistoryEntry findClosestHistory(long t) {
		long minDiff = Long.MAX_VALUE;
		HistoryEntry closest = null;
		for (HistoryEntry h : history) {

			long diff = Math.abs(t - h.timestamp);
			if (diff < minDiff) {
				minDiff = diff;
				closest = h;
			}
		}
		return closest;
	}

	/*
	 * Perform location estimate based on Wi-Fi scan result
	 */
	void onWifiScan(List<List<ScanResult>> paths) {
		/**
		 * 1. find unique APs in the given scans
		 * 
		 * 2. take average rssi for each known AP
		 */
		List<AccessPoint> sortedAps = new ArrayList<AccessPoint>();

		List<Double> aveRssiList = new ArrayList<Double>();
		// Collects each distinct (BSSID, SSID) pair across all scans, in first-seen order.
		List<AccessPoint> uniqueAps = new ArrayList<AccessPoint>();

		for (List<ScanResult> scanResults : paths) {
			for (ScanResult result : scanResults) {
				long mac = AccessPoint.parseMacAddress(result.BSSID);
				boolean exists = false;
				for (AccessPoint ap : uniqueAps) {
					if (ap.mac == mac && ap.ssid.equals(result.SSID)) {
						exists = true;
						break;
					}
				}

				if (!exists) {
					uniqueAps.add(new AccessPoint(mac, result.SSID));
				}
			}
		}

		final int initialUniqueAps = uniqueAps.size();

		// add known access points to the sorted list
		for (int i = 0; i < initialUniqueAps; i++) {

			// Only pairs found by binary search in the current floor's wifiAps are used, so that
			// list must be sorted by AccessPoint's ordering.
			int index = Collections.binarySearch(locationManager.currentFloor.wifiAps, new AccessPoint(
					uniqueAps.get(i).mac, uniqueAps.get(i).ssid));

			if (index >= 0) {
				double aveRssi = 0;
				int count = 0;
				// Averages the level of the first matching result in each scan; the break counts a
				// pair at most once per scan.
				for (List<ScanResult> scanResults : paths) {
					for (ScanResult result : scanResults) {
						long mac = AccessPoint.parseMacAddress(result.BSSID);
						if (uniqueAps.get(i).ssid.equals(result.SSID) && uniqueAps.get(i).mac == mac) {
							aveRssi += result.level;
							count++;
							break;
						}
					}
				}

				if (count != 0) {
					aveRssi /= count;

					// insert in descending rssi order
					int indexFingerprint = Collections.binarySearch(aveRssiList, aveRssi,
							new DescendingDoubleComparator());
					if (indexFingerprint < 0)
						indexFingerprint = -indexFingerprint - 1;
					aveRssiList.add(indexFingerprint, aveRssi);
					sortedAps.add(indexFingerprint, locationManager.currentFloor.wifiAps.get(index));
				}
			}
		}

		locationManager.updateNearestPoint();

		WifiLocator.LocationResult result = locationManager.wifiLocator.locateAccessPoints(sortedAps, aveRssiList);

		locationManager.positionResult = result;

		// The fix is stored as positionResult first, then dropped if its accuracy exceeds 1000 or
		// a coordinate is NaN or exactly 0.
		if (result.accuracy > 1000) {
			return;
		}

		if (Double.isNaN(result.latitude) || Double.isNaN(result.longitude) || result.latitude == 0
				|| result.longitude == 0)
			return;

		locationManager.lastLatitude = result.latitude;
		locationManager.lastLongitude = result.longitude;

		// The fix is dated 700 ms back, so fuseLocation matches it to the history entry nearest
		// that earlier moment.
		fuseLocation(System.currentTimeMillis() - 700, locationManager.lastLongitude, locationManager.lastLatitude,
				result.accuracy);
	}

	/*
	 * Perform location estimate based on Bluetooth beacon scan result
	 */

	void onBeaconScan(List<BeaconSample> paths) {
		/**
		 * sort the beacons by filtered rssi
		 */

		paths = new ArrayList<BeaconSample>(paths);

		// Builds parallel lists of beacons and their filtered values, ordered by descending
		// filtered value.
		List<Beacon> sortedBeacons = new ArrayList<Beacon>();
		List<Double> rssiList = new ArrayList<Double>();

		for (BeaconSample p : paths) {
			int index = Collections.binarySearch(rssiList, p.getFilteredValue(), new DescendingDoubleComparator());
			if (index < 0)
				index = -index - 1;
			rssiList.add(index, p.getFilteredValue());
			sortedBeacons.add(index, p.beacon);
		}
		locationManager.updateNearestPoint();

		WifiLocator.LocationResult result = locationManager.wifiLocator.locateBeaconsTracked(sortedBeacons, rssiList);

		this.beacons = sortedBeacons;
		this.rssiValues = rssiList;

		// In calibrated or GPS mode with mode 2048 while FloorLocator2.isOutside() is true, a
		// missing result is replaced by the manager's filter values. The method then ends unless
		// keepLastFloor is set, and a present GPS location overrides the fix with accuracy 100. In
		// the other branch a missing, zero or over-1000 fix ends the method, and a usable one gets
		// accuracy 100.
		if (locationManager.calibrationDone || locationManager.gpsEnabled) {
			if (locationManager.hasMode(2048) && FloorLocator2.isOutside()) {
				if (result == null) {
					result = new WifiLocator.LocationResult();
					result.longitude = locationManager.getFilterY();
					result.latitude = locationManager.getFilterX();
				}

				if (!locationManager.keepLastFloor)
					return;

				if (locationManager.gpsLocation != null) {
					locationManager.gpsLocation.getAccuracy();
					result.latitude = locationManager.gpsLocation.getLongitude();
					result.longitude = locationManager.gpsLocation.getLatitude();
					result.accuracy = 100;
				}

			} else {
				if (result == null) {
					return;
				}
				if (result.latitude == 0 || result.longitude == 0 || result.accuracy > 1000) {
					return;
				}
				result.accuracy = 100;
			}
		}

		if (result == null)
			return;

		locationManager.positionResult = result;

		if (result.accuracy > 1000)
			return;

		if (Double.isNaN(result.latitude) || Double.isNaN(result.longitude) || result.latitude == 0
				|| result.longitude == 0)
			return;

		locationManager.lastLatitude = result.latitude;
		locationManager.lastLongitude = result.longitude;

		// Beacon fixes are dated 1500 ms back, twice as far as Wi-Fi's 700 ms.
		fuseLocation(System.currentTimeMillis() - 1500, locationManager.lastLongitude, locationManager.lastLatitude,
				result.accuracy);

	}

	/**
	 * Evaluates 1 / (0.001988558 + 0.003026522 * rssi^2.430997). Example: an input of 1 gives 1 /
	 * 0.00501508, about 199.4.
	 */
	static double rssiToDistance(double rssi) {
		return 1 / (1.988558 * Math.pow(10, -3) + 3.026522 * Math.pow(10, -3)
				* Math.pow(rssi, 2.430997 * Math.pow(10, 0)));
	}

	/*
	 * Fuses a delayed position fix into the step history: the history entry
	 * closest to the timestamp is corrected and the later steps are replayed
	 * from it.
	 */

	void fuseLocation(long timestamp, double lat, double lon, double accuracy) {

		// first estimate
		if (Double.isNaN(uncertainty)) {
			// The first fix is taken as is: current and smoothed positions both jump to it, and
			// its accuracy becomes the uncertainty.
			this.lat = lat;
			this.lon = lon;
			this.prevLon = lon;
			this.prevLat = lat;
			uncertainty = accuracy;
			return;
		}

		// Before the trace is ready, the fix is smoothed in rather than fused. Uncertainty becomes
		// the manager's distance between the smoothed and current positions, and rssiToDistance of
		// that distance, when positive, becomes the timer period in milliseconds. Example: an
		// uncertainty of 1 gives a 199 ms period.
		if (!locationManager.isTraceReady()) {
			this.lat = (1 - smoothing) * lat + smoothing * this.lat;
			this.lon = (1 - smoothing) * lon + smoothing * this.lon;
			uncertainty = locationManager.getDistance(prevLon, prevLat, this.lon, this.lat);
			long newDelay = (long) LocationEstimator.rssiToDistance(uncertainty);
			if (newDelay > 0)
				updateTimer.setDelay(newDelay);
			return;
		}

		// find the closest history entry
		HistoryEntry origin = findClosestHistory(timestamp);
		// An empty history leaves origin null and also takes the blend path, so history is only
		// rewritten for a fix older than the last entry.
		boolean isOriginLatest = history.size() > 0;
		isOriginLatest = isOriginLatest && timestamp > history.get(history.size() - 1).timestamp;
		if (origin == null) {
			isOriginLatest = true;
		}

		// newer than all history: blend into the current estimate
		if (isOriginLatest) {
			blendEstimate(lat, lon, accuracy);
			return;
		}
		// correct the origin entry, then replay the later steps
		boolean foundOrigin = false;

		int forBreak = 0;
		SAILS.GeoNode curPos = null;
		HistoryEntry prev = null;
		// Entries before origin stay as they are. The origin entry is blended with the fix by the
		// same weights as blendEstimate: uncertainty 3 and accuracy 6 move it a third of the way,
		// leaving uncertainty 2. Each later entry starts where the previous corrected step ends,
		// takes that uncertainty plus walkStep, and is projected again.
		for (HistoryEntry entry : history) {
			// An entry with a NaN position, as left by clearHistoryPositions, abandons the replay
			// and blends into the current estimate instead. Entries already rewritten in this pass
			// keep their new values.
			if (Double.isNaN(entry.lon) || Double.isNaN(entry.lat)) {
				// invalid history, blend into the current estimate
				blendEstimate(lat, lon, accuracy);
				return;
			}

			// This block sits before the origin check, so replay starts at the entry after origin,
			// with curPos holding the end of the previous corrected step.
			if (foundOrigin) {
				entry.lon = curPos.longitude;
				entry.lat = curPos.latitude;
				entry.uncertainty = prev.uncertainty + walkStep;

				curPos = projectHistoryEntry(entry);
				prev = entry;

			}

			if ((entry == origin || foundOrigin) && (entry == origin)) {
				foundOrigin = true;

				entry.lat = (accuracy / (entry.uncertainty + accuracy)) * entry.lat + (entry.uncertainty / (entry.uncertainty + accuracy))
						* lat;
				entry.lon = (accuracy / (entry.uncertainty + accuracy)) * entry.lon + (entry.uncertainty / (entry.uncertainty + accuracy))
						* lon;
				entry.uncertainty = (entry.uncertainty * accuracy) / (entry.uncertainty + accuracy);

				curPos = projectHistoryEntry(entry);
				prev = entry;
			}

		}

		/** update the current position */
		if (curPos != null) {
			// Steps taken after the fix's timestamp stay on top of the correction, because the
			// estimate becomes the end of the last replayed step.
			this.lat = curPos.latitude;
			this.lon = curPos.longitude;
			uncertainty = prev.uncertainty;
		}
	}

	void clearHistoryPositions() {
		// Entries stay in place for timestamp matching, but the next delayed fix that reaches the
		// replay loop will blend into the current estimate instead of rewriting them.
		for (HistoryEntry e : this.history) {
			e.lon = e.lat = Double.NaN;
		}
	}

	void blendEstimate(double lat, double lon, double accuracy) {
		// Weighted mean in which the side with the smaller uncertainty gets the larger weight.
		// Example: uncertainty 4 and accuracy 12 keep 12/16 of the current position, take 4/16 of
		// the fix, and leave uncertainty 48/16 = 3.
		this.lat = (accuracy / (this.uncertainty + accuracy)) * this.lat + (this.uncertainty / (this.uncertainty + accuracy))
				* lat;
		this.lon = (accuracy / (this.uncertainty + accuracy)) * this.lon + (this.uncertainty / (this.uncertainty + accuracy))
				* lon;
		this.uncertainty = (this.uncertainty * accuracy) / (this.uncertainty + accuracy);

	}

	/**
	 * Orders Double values largest first. compare casts both arguments to Double, so it only suits
	 * lists of Double.
	 */
	static class DescendingDoubleComparator implements Comparator<Object> {

		public int compareDescending(Double x, Double y) {
			if (x > y) {
				return -1;
			} else if (x < y) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			return compareDescending((Double) obj1, (Double) obj2);
		}
	}

	/*
	 * Sets both the current and the smoothed position
	 */
	void setPosition(double latitude, double longitude) {
		// Sets smoothed and current position together, so smoothPosition has no gap to ease
		// across; uncertainty and history are untouched.
		this.prevLat = latitude;
		this.prevLon = longitude;
		this.lat = latitude;
		this.lon = longitude;
	}

	void setBlendFactor(double blendFactor) {
		// Values outside [0, 1] are clamped. For example, 1.5 becomes 1, and the smoothed position
		// then never moves.
		if (blendFactor > 1)
			blendFactor = 1;
		if (blendFactor < 0)
			blendFactor = 0;
		this.blendFactor = blendFactor;
	}

	/* Called periodically by updateTimer */
	void smoothPosition() {
		// Each tick moves the smoothed position (1 - blendFactor) of the way to the current one:
		// with 0.8 and a 10-unit gap, the gap shrinks to 8, then 6.4.
		this.prevLat = blendFactor * this.prevLat + (1 - blendFactor) * this.lat;
		this.prevLon = blendFactor * this.prevLon + (1 - blendFactor) * this.lon;
		if (locationManager.locationChangeListener != null) {
			locationManager.locationChangeListener.OnLocationChange();
		}
	}

	/*
	 * Select the floor with the strongest average RSSI
	 */

	MapDatabase selectBestFloor(List<List<BeaconSample>> paths) {
		// Each inner list is scored and named by its first sample's beacon floor. The first list
		// whose first sample beats rssiThreshold wins outright and also sets the manager's last
		// position to that beacon. Otherwise the highest mean filtered value wins. Empty lists are
		// skipped, and null comes back when every list is empty or none is given.
		double bestScore = -Double.MAX_VALUE;
		MapDatabase bestFloor = null;

		if (paths.size() == 0) {
			return null;
		}

		for (int i = 0; i < paths.size(); i++) {
			double scoreSum = 0;
			if (paths.get(i).size() < 1) {
				continue;
			}

			if (paths.get(i).get(0).getFilteredValue() > rssiThreshold) {
				bestFloor = paths.get(i).get(0).beacon.floor;
				locationManager.lastLatitude = paths.get(i).get(0).beacon.latitude;
				locationManager.lastLongitude = paths.get(i).get(0).beacon.longitude;
				return bestFloor;
			} else {
				for (BeaconSample p : paths.get(i)) {
					scoreSum += p.getFilteredValue();
				}
				scoreSum /= paths.get(i).size();
				if (scoreSum > bestScore) {
					bestScore = scoreSum;
					bestFloor = paths.get(i).get(0).beacon.floor;
				}
			}
		}
		return bestFloor;
	}

}
