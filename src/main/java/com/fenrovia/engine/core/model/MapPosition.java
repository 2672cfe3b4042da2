package com.fenrovia.engine.core.model;

/**
 * The center of a map together with its (fractional) zoom level.
 */
public class MapPosition {
	/** The geographical coordinates of the map center. */
	public final GeoPoint geoPoint;

	/** The zoom level of the map. */
	public final float zoomLevel;

	public MapPosition(GeoPoint geoPoint, float zoomLevel) {
		this.geoPoint = geoPoint;
		this.zoomLevel = zoomLevel;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof MapPosition)) {
			return false;
		}
		MapPosition other = (MapPosition) obj;
		return this.zoomLevel == other.zoomLevel
				&& (this.geoPoint == null ? other.geoPoint == null : this.geoPoint.equals(other.geoPoint));
	}

	@Override
	public int hashCode() {
		return 31 * (this.geoPoint == null ? 0 : this.geoPoint.hashCode()) + Float.floatToIntBits(this.zoomLevel);
	}

	@Override
	public String toString() {
		return "geoPoint=" + this.geoPoint + ", zoomLevel=" + this.zoomLevel;
	}
}
