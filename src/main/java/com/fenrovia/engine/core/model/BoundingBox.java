package com.fenrovia.engine.core.model;

import java.io.Serializable;

/**
 * A rectangular area in degrees, given by its minimum and maximum latitude and longitude.
 */
public class BoundingBox implements Serializable {
	private static final long serialVersionUID = 1L;

	public final double minLatitude;
	public final double minLongitude;
	public final double maxLatitude;
	public final double maxLongitude;

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}

	/**
	 * @return the center of this box.
	 */
	public GeoPoint getCenterPoint() {
		double latitudeOffset = (this.maxLatitude - this.minLatitude) / 2;
		double longitudeOffset = (this.maxLongitude - this.minLongitude) / 2;
		return new GeoPoint(this.minLatitude + latitudeOffset, this.minLongitude + longitudeOffset);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof BoundingBox)) {
			return false;
		}
		BoundingBox other = (BoundingBox) obj;
		return this.minLatitude == other.minLatitude && this.minLongitude == other.minLongitude
				&& this.maxLatitude == other.maxLatitude && this.maxLongitude == other.maxLongitude;
	}

	@Override
	public int hashCode() {
		int result = 7;
		for (double d : new double[] { minLatitude, minLongitude, maxLatitude, maxLongitude }) {
			long bits = Double.doubleToLongBits(d);
			result = 31 * result + (int) (bits ^ (bits >>> 32));
		}
		return result;
	}

	@Override
	public String toString() {
		return "minLatitude=" + this.minLatitude + ", minLongitude=" + this.minLongitude + ", maxLatitude="
				+ this.maxLatitude + ", maxLongitude=" + this.maxLongitude;
	}
}
