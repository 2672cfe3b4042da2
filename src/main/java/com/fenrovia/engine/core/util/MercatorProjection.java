package com.fenrovia.engine.core.util;

/**
 * Spherical Mercator projection (EPSG:3857) on 256-pixel tiles. The zoom level is a float: the map is
 * 256 * 2^zoom pixels wide and high.
 */
public final class MercatorProjection {
	/** Equatorial circumference of the earth (WGS84) in metres. */
	private static final double EARTH_CIRCUMFERENCE = 40075016.686;

	/** Width and height of a map tile in pixels. */
	private static final int TILE_SIZE = 256;

	private MercatorProjection() {
		throw new IllegalStateException();
	}

	/**
	 * @return the width and height of the whole map in pixels at the given zoom level.
	 */
	public static long getMapSize(float zoomLevel) {
		return (long) (TILE_SIZE * Math.pow(2, zoomLevel));
	}

	private static double mapSize(float zoomLevel) {
		return TILE_SIZE * Math.pow(2, zoomLevel);
	}

	/**
	 * @return the distance on the ground in metres that one pixel covers at the given latitude and zoom level.
	 */
	public static double calculateGroundResolution(double latitude, float zoomLevel) {
		return Math.cos(latitude * (Math.PI / 180)) * EARTH_CIRCUMFERENCE / mapSize(zoomLevel);
	}

	/**
	 * @return the pixel x coordinate of the longitude at the given zoom level.
	 */
	public static double longitudeToPixelX(double longitude, float zoomLevel) {
		return (longitude + 180) / 360 * mapSize(zoomLevel);
	}

	/**
	 * @return the pixel y coordinate of the latitude at the given zoom level.
	 */
	public static double latitudeToPixelY(double latitude, float zoomLevel) {
		double sinLatitude = Math.sin(latitude * (Math.PI / 180));
		return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize(zoomLevel);
	}

	/**
	 * @return the longitude of the pixel x coordinate at the given zoom level.
	 */
	public static double pixelXToLongitude(double pixelX, float zoomLevel) {
		return 360 * ((pixelX / mapSize(zoomLevel)) - 0.5);
	}

	/**
	 * @return the latitude of the pixel y coordinate at the given zoom level.
	 */
	public static double pixelYToLatitude(double pixelY, float zoomLevel) {
		double y = 0.5 - (pixelY / mapSize(zoomLevel));
		return 90 - 360 * Math.atan(Math.exp(-y * (2 * Math.PI))) / Math.PI;
	}
}
