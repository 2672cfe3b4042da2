/*
 * Holds one detected radio beacon: its coordinates, Wi-Fi or Bluetooth LE identifiers, optional
 * iBeacon data, floor, signal readings and link text. Package code fills most fields directly.
 * Public getters expose them, and the iBeacon getters return null or -1 when no IBeaconInfo is
 * attached. The nested comparators order beacons by Wi-Fi id, by Bluetooth LE id, or by signal
 * with the strongest first. macToLong turns a colon-separated MAC string into the numeric id form.
 */
package com.fenrovia.engine;

import java.util.Comparator;

public class Beacon {
	public static final int WIFI_BEACON = 1;
	public static final int BTLE_BEACON = 2;
	/**
	 * Equals WIFI_BEACON | BTLE_BEACON, so the type can be read as a bit set.
	 */
	public static final int WIFI_BTLE_BEACON = 3;

	static final class IBeaconInfo {
		private String uuidSource = null;
		public String proxUUID = null, major = null, minor = null;
		public int txPower1M = 0; // Txpower@1M for iBeacon
		
		public IBeaconInfo(String s, String u, String ma, String mi, int tx) {
			uuidSource = s;
			proxUUID = u;
			major = ma;
			minor = mi;
			txPower1M = tx;
		}
	}

	double lon, lat;
	long firstSeen, lastSeen;
	private int extraValue, extraCode;
	public int beaconType = 0; // WIFI_BEACON, BTLE_BEACON or WIFI_BTLE_BEACON
	// Optional link information in Beacon
	public String push_link = null, store_link = null, push_name = null;

	long wiFiId = 0, btleId = 0;

	String extraText = null, extraLabel = null, extraInfo = null, extraNote = null;

	FloorMap floorInfo;
	/**
	 * Starting at -Double.MAX_VALUE means any real reading compares greater.
	 */
	double maxSignal = -Double.MAX_VALUE, signal = 0;
	int extraCount = 0;
	IBeaconInfo ibeaconInfo = null;
	private double maxSignalCopy = -Double.MAX_VALUE;

	@Override
	public Beacon clone() {
		Beacon b = new Beacon();
		b.extraValue = extraValue;
		b.extraCode = extraCode;
		b.beaconType = beaconType;
		b.push_link = push_link;
		b.store_link = store_link;
		b.push_name = push_name;
		b.lon = lon;
		b.lat = lat;
		b.wiFiId = wiFiId;
		b.btleId = btleId;
		b.extraText = extraText;
		b.extraLabel = extraLabel;
		b.extraInfo = extraInfo;
		b.extraNote = extraNote;
		b.signal = signal;
		b.extraCount = extraCount;
		b.floorInfo = floorInfo;
		b.ibeaconInfo = ibeaconInfo;
		b.firstSeen = firstSeen;
		b.lastSeen = lastSeen;
		b.maxSignal = maxSignal;
		b.maxSignalCopy = maxSignalCopy;
		return b;
	}

	public double getLon() {
		return lon;
	}

	public double getLat() {
		return lat;
	}

	public long getWiFiId() {
		return wiFiId;
	}

	public long getBTLEId() {
		return btleId;
	}

	/**
	 * Needs floorInfo to be set; these three floor getters throw NullPointerException otherwise.
	 */
	public int getFloorNumber() {
		return floorInfo.floorNumber;
	}
	
	public String getFloorName() {
		return floorInfo.folderName;
	}

	public String getFloorDesc() {
		return floorInfo.floorLabel;
	}

	public String getProxUUID() {
		return (ibeaconInfo == null ? null : ibeaconInfo.proxUUID);
	}

	public String getMajor() {
		return (ibeaconInfo == null ? null : ibeaconInfo.major);
	}

	public String getMinor() {
		return (ibeaconInfo == null ? null : ibeaconInfo.minor);
	}

	public int get1MTxPower() {
		// A return of -1 marks a beacon with no iBeacon data.
		return (ibeaconInfo == null ? -1 : ibeaconInfo.txPower1M);
	}

	static final class WiFiIdComparator implements Comparator {
		@Override
		public final int compare(final Object leftObject,
				final Object rightObject) {
			final Beacon leftKey = (Beacon) leftObject;
			final Beacon rightKey = (Beacon) rightObject;

			// Orders by wiFiId ascending; equal ids compare as 0.
			if (leftKey.wiFiId > rightKey.wiFiId) {
				return 1;
			} else if (leftKey.wiFiId == rightKey.wiFiId) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	static final class BTLEIdComparator implements Comparator {
		@Override
		public final int compare(final Object leftObject,
				final Object rightObject) {
			final Beacon leftKey = (Beacon) leftObject;
			final Beacon rightKey = (Beacon) rightObject;

			if (leftKey.btleId > rightKey.btleId) {
				return 1;
			} else if (leftKey.btleId == rightKey.btleId) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	public boolean isIbeacon() {
		return (ibeaconInfo == null ? false : true);
	}

	static final class SignalDescComparator implements Comparator {
		@Override
		public final int compare(final Object leftObject,
				final Object rightObject) {
			final Beacon leftKey = (Beacon) leftObject;
			final Beacon rightKey = (Beacon) rightObject;

			// The signs are reversed from the id comparators, giving descending order so the
			// strongest signal sorts first.
			if (leftKey.signal > rightKey.signal) {
				return -1;
			} else if (leftKey.signal == rightKey.signal) {
				return 0;
			} else {
				return 1;
			}
		}
	}

	static long macToLong(String str) {
		// Expects two hex digits per byte with one separator between, as in "00:00:00:00:01:0A".
		// The substrings skip positions 2, 5, 8, 11 and 14, giving "00000000010A", which parses in
		// base 16 to 266.
		return Long.valueOf(
				str.substring(0, 2) + str.substring(3, 5)
						+ str.substring(6, 8) + str.substring(9, 11)
						+ str.substring(12, 14) + str.substring(15, 17), 16);
	}
}
