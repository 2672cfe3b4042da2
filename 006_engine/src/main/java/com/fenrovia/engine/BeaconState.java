/*
 * Holds the tracking state for one beacon: its position, projected once to Mercator pixel
 * coordinates at zoom level 22, the latest raw reading with the time it was set, and an
 * exponentially smoothed value built from those readings. Callers store a reading with setRaw and
 * fold it in with smooth. The two comparators sort states by smoothed value from highest down, or
 * by beacon btleId from lowest up.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.Comparator;

final class BeaconState {
	double pixelX;
	double pixelY;
	private double velocity;
	private double smoothed = 0;
	private double raw = 0;
	private long timestamp;
	public Beacon beacon;
	/**
	 * Each smooth call keeps this share of the previous smoothed value, and the new raw value adds
	 * the remaining 0.02.
	 */
	private static double smoothingFactor = 0.98;
	
	BeaconState(Beacon beacon) {
		this.beacon = beacon;
		this.pixelX = MercatorProjection.longitudeToPixelX(beacon.lon, (byte)22);
		this.pixelY = MercatorProjection.latitudeToPixelY(beacon.lat, (byte)22);
	}
	
	public final double getSmoothed() {
		return smoothed;
	}

	static final class SmoothedComparator implements Comparator {
	    public final int compare(Object left, Object obj) {
	    	BeaconState _first = (BeaconState) left;
	    	BeaconState _second = (BeaconState) obj;
	        if (_first.getSmoothed() > _second.getSmoothed()) {
	            return -1;
	        }
	        if (_first.getSmoothed() == _second.getSmoothed()) {
	        	return 0;
	        }
	        return 1;
	    }

	    public SmoothedComparator() {
	    }
	}
	
	static final class BeaconComparator implements Comparator {
	    public final int compare(Object left, Object obj) {
	    	BeaconState _first = (BeaconState) left;
	    	BeaconState _second = (BeaconState) obj;
	        if (_first.beacon.btleId > _second.beacon.btleId) {
	            return 1;
	        }
	        if (_first.beacon.btleId == _second.beacon.btleId) {
	        	return 0;
	        }
	        return -1;
	    }

	    public BeaconComparator() {
	    }
	}

	public final void clearRaw() {
		raw = 0;
	}

	public final void smooth() {
	   // A smoothed value of exactly 0 counts as unset, so the first call seeds it with raw. For
	   // example, raw -70 gives -70, and a later raw of -60 moves it to 0.98*-70 + 0.02*-60 =
	   // -69.8.
	   if (smoothed == 0) {
		   smoothed = raw;
	   }
	   smoothed = smoothingFactor * smoothed + (1-smoothingFactor) * raw;
   }

	final void setRaw(double raw) {
		this.raw = raw;
		timestamp = System.currentTimeMillis();
   }

	public final long getTimestamp() {
		return timestamp;
	}

	@Override
    public final Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

	/**
	 * The copy gets new primitive fields but refers to the same Beacon object.
	 */
	public final BeaconState copy() {
		BeaconState copy = new BeaconState(beacon);
		copy.pixelX = pixelX;
		copy.pixelY = pixelY;
		copy.velocity = velocity;
		copy.smoothed = smoothed;
		copy.raw = raw;
		copy.timestamp = timestamp;
		return copy;
	}
}
