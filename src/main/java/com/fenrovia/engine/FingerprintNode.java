package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * One RSS fingerprint point of the 001 engine's {@link MapDatabase} (a &lt;node&gt; of an RSSFingerPrintList way):
 * its position, the APs (type 0, WIFI) or BLE beacons (type 1, BTLE) heard there sorted by descending
 * average power, and the magnetometer calibration recorded with it.
 * The matching follows the fingerprint comparison of the other generations (GeoFingerprint / GeoFingerPrint):
 * the strongest stored signal has to be among the first scanned ones, then the differences of the signals
 * relative to the strongest matched pair are averaged (root mean square).
 */
class FingerprintNode {
	private static final int MAX_MISSES = 5;           // stored APs searched before the strongest scanned one is found
	private static final int MAX_BEACON_MISSES = 12;

	final double lng;
	final double lat;
	int type;                       // 0 = WIFI, 1 = BTLE
	List<ApKey> apKeys = new ArrayList<ApKey>();
	List<Double> apRssi = new ArrayList<Double>();
	List<Beacon> beacons = new ArrayList<Beacon>();
	List<Double> beaconRssi = new ArrayList<Double>();
	double magnetCorrection;        // MAGC
	double magnetDeviation;         // MAGD
	boolean magnetCalibrated;       // MAGB
	long timestamp;                 // RSSFingerPrintList id
	long scanTime;                  // RSSFingerPrintList time
	boolean remove;                 // RSSFingerPrintList remove

	FingerprintNode(double lng, double lat) {
		this.lng = lng;
		this.lat = lat;
	}

	/** Compares a Wi-Fi scan (APs sorted by descending power, with their powers) with this fingerprint. */
	Candidate matchWifi(List<ApKey> scanAps, List<Double> scanRssi) {
		if (apKeys.size() == 0)
			return new Candidate(0, 0, Double.MAX_VALUE);
		int k = 0;
		for (ApKey a : scanAps) {
			if (a.id == apKeys.get(0).id && a.name.equals(apKeys.get(0).name))
				break;
			if (++k == 3)
				return new Candidate(0, 0, Double.MAX_VALUE);
		}
		double refScan = -Double.MAX_VALUE, refLocal = -Double.MAX_VALUE, sum = 0;
		int count = 0, i = 0;
		for (ApKey a : scanAps) {
			int j = 0;
			for (ApKey b : apKeys) {
				if (a.id == b.id && a.name.equals(b.name)) {
					if (refScan == -Double.MAX_VALUE) {
						refScan = scanRssi.get(i);
						refLocal = apRssi.get(j);
					} else {
						sum += Math.pow(refScan - scanRssi.get(i) - (refLocal - apRssi.get(j)), 2);
						count++;
					}
					break;
				}
				if (++j > MAX_MISSES && refScan == -Double.MAX_VALUE)
					break;
			}
			i++;
			if (refScan == -Double.MAX_VALUE)
				break;
		}
		return new Candidate(lng, lat, count == 0 ? Double.MAX_VALUE : Math.sqrt(sum / count));
	}

	/** Compares a BLE scan (beacons sorted by descending power, with their powers) with this fingerprint. */
	Candidate matchBeacon(List<Beacon> scanBeacons, List<Double> scanRssi) {
		if (beacons.size() == 0)
			return new Candidate(0, 0, Double.MAX_VALUE);
		int k = 0;
		for (Beacon a : scanBeacons) {
			if (a.btleId == beacons.get(0).btleId)
				break;
			if (++k == MAX_BEACON_MISSES)
				return new Candidate(0, 0, Double.MAX_VALUE);
		}
		double refScan = -Double.MAX_VALUE, refLocal = -Double.MAX_VALUE, sum = 0;
		int count = 0, i = 0;
		for (Beacon a : scanBeacons) {
			int j = 0;
			for (Beacon b : beacons) {
				if (a.btleId == b.btleId) {
					if (refScan == -Double.MAX_VALUE) {
						refScan = scanRssi.get(i);
						refLocal = beaconRssi.get(j);
					} else {
						sum += Math.pow(refScan - scanRssi.get(i) - (refLocal - beaconRssi.get(j)), 2);
						count++;
					}
					break;
				}
				if (++j > MAX_BEACON_MISSES && refScan == -Double.MAX_VALUE)
					break;
			}
			i++;
			if (refScan == -Double.MAX_VALUE)
				break;
		}
		return new Candidate(lng, lat, count == 0 ? Double.MAX_VALUE : Math.sqrt(sum / count));
	}

	/** A fingerprint position matched by a scan; ordered by ascending signal distance. */
	static class Candidate implements Comparable<Candidate> {
		final double lng;
		final double lat;
		final double dist;
		MapDatabase owner = null;

		Candidate(double lng, double lat, double dist) {
			this.lng = lng;
			this.lat = lat;
			this.dist = dist;
		}

		@Override
		public int compareTo(Candidate o) {
			return dist > o.dist ? 1 : (dist == o.dist ? 0 : -1);
		}
	}

	/**
	 * A fingerprint position with the best matches of its own signals ({@link MapDatabase#buildWifiClusters()}):
	 * their center, the RMS distance of the matches from the best match and from the center.
	 */
	static class Cluster {
		final double lng, lat;
		final double centerLng, centerLat;
		final double rmse;
		final double spread;
		final List<Candidate> candidates;

		Cluster(double lng, double lat, double centerLng, double centerLat, double rmse, double spread, List<Candidate> candidates) {
			this.lng = lng;
			this.lat = lat;
			this.centerLng = centerLng;
			this.centerLat = centerLat;
			this.rmse = rmse;
			this.spread = spread;
			this.candidates = candidates;
		}
	}
}
