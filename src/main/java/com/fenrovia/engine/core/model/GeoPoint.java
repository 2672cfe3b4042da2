package com.fenrovia.engine.core.model;

import java.io.Serializable;

/**
 * A geographical coordinate in degrees (WGS84): latitude first, then longitude.
 */
public class GeoPoint implements Comparable<GeoPoint>, Serializable {
	private static final long serialVersionUID = 1L;

	/** The latitude of this point in degrees. */
	public final double latitude;

	/** The longitude of this point in degrees. */
	public final double longitude;

	/**
	 * @param latitude  the latitude in degrees.
	 * @param longitude the longitude in degrees.
	 */
	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** Orders by longitude, then by latitude. */
	@Override
	public int compareTo(GeoPoint geoPoint) {
		if (this.longitude > geoPoint.longitude) {
			return 1;
		} else if (this.longitude < geoPoint.longitude) {
			return -1;
		} else if (this.latitude > geoPoint.latitude) {
			return 1;
		} else if (this.latitude < geoPoint.latitude) {
			return -1;
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) obj;
		return Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public int hashCode() {
		long lat = Double.doubleToLongBits(this.latitude);
		long lon = Double.doubleToLongBits(this.longitude);
		int result = 7;
		result = 31 * result + (int) (lat ^ (lat >>> 32));
		result = 31 * result + (int) (lon ^ (lon >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "latitude=" + this.latitude + ", longitude=" + this.longitude;
	}
}
