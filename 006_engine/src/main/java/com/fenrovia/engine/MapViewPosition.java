package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.ScreenDensity;

/**
 * Center and zoom of a MapView. Fields are read and written under this object's monitor, and
 * redraw calls are made outside the synchronized blocks.
 */
public class MapViewPosition {


	private double latitude;
	private double longitude;
	private final MapView mapView;
	private float zoomLevel;

	MapViewPosition(MapView mapView) {
		this.mapView = mapView;
		this.latitude = 0;
		this.longitude = 0;
		this.zoomLevel = 0;
	}

	/**
	 * Half the view size in raw pixels around the center, clamped to [0, mapSize]. Pixel Y grows
	 * southward, so the largest pixel Y gives the minimum latitude.
	 */
	public synchronized BoundingBox getBoundingBox() {
		double pixelX = MercatorProjection.longitudeToPixelX(this.longitude, this.zoomLevel);
		double pixelY = MercatorProjection.latitudeToPixelY(this.latitude, this.zoomLevel);

		int screenWidth = this.mapView.getWidth() / 2;
		int screenHeight = this.mapView.getHeight() / 2;
		long mapSize = MercatorProjection.getMapSize(this.zoomLevel);

		double pixelXMin = Math.max(0, pixelX - screenWidth);
		double pixelYMin = Math.max(0, pixelY - screenHeight);
		double pixelXMax = Math.min(mapSize, pixelX + screenWidth);
		double pixelYMax = Math.min(mapSize, pixelY + screenHeight);

		double minLatitude = MercatorProjection.pixelYToLatitude(pixelYMax, this.zoomLevel);
		double minLongitude = MercatorProjection.pixelXToLongitude(pixelXMin, this.zoomLevel);
		double maxLatitude = MercatorProjection.pixelYToLatitude(pixelYMin, this.zoomLevel);
		double maxLongitude = MercatorProjection.pixelXToLongitude(pixelXMax, this.zoomLevel);
		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}

	/**
	 * Unlike the no-argument form, the half sizes are divided by ScreenDensity.density: a
	 * 1080-pixel-wide view at density 3 spans 180 map pixels on each side.
	 */
	public synchronized BoundingBox getBoundingBox(float zoomLevel) {
		double pixelX = MercatorProjection.longitudeToPixelX(this.longitude, zoomLevel);
		double pixelY = MercatorProjection.latitudeToPixelY(this.latitude, zoomLevel);

		int screenWidth = this.mapView.getWidth() / 2;
		int screenHeight = this.mapView.getHeight() / 2;
		long mapSize = MercatorProjection.getMapSize(zoomLevel);

		double pixelXMin = Math.max(0, pixelX - (double) screenWidth / ScreenDensity.density);
		double pixelYMin = Math.max(0, pixelY - (double) screenHeight / ScreenDensity.density);
		double pixelXMax = Math.min(mapSize, pixelX + (double) screenWidth / ScreenDensity.density);
		double pixelYMax = Math.min(mapSize, pixelY + (double) screenHeight / ScreenDensity.density);

		double minLatitude = MercatorProjection.pixelYToLatitude(pixelYMax, zoomLevel);
		double minLongitude = MercatorProjection.pixelXToLongitude(pixelXMin, zoomLevel);
		double maxLatitude = MercatorProjection.pixelYToLatitude(pixelYMin, zoomLevel);
		double maxLongitude = MercatorProjection.pixelXToLongitude(pixelXMax, zoomLevel);
		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}

	/**
	 * Same as the form above, but around the given point instead of the current center.
	 */
	public synchronized BoundingBox getBoundingBox(double lat, double lon, float zoomLevel) {
		double pixelX = MercatorProjection.longitudeToPixelX(lon, zoomLevel);
		double pixelY = MercatorProjection.latitudeToPixelY(lat, zoomLevel);

		int screenWidth = this.mapView.getWidth() / 2;
		int screenHeight = this.mapView.getHeight() / 2;
		long mapSize = MercatorProjection.getMapSize(zoomLevel);

		double pixelXMin = Math.max(0, pixelX - (double) screenWidth / ScreenDensity.density);
		double pixelYMin = Math.max(0, pixelY - (double) screenHeight / ScreenDensity.density);
		double pixelXMax = Math.min(mapSize, pixelX + (double) screenWidth / ScreenDensity.density);
		double pixelYMax = Math.min(mapSize, pixelY + (double) screenHeight / ScreenDensity.density);

		double minLatitude = MercatorProjection.pixelYToLatitude(pixelYMax, zoomLevel);
		double minLongitude = MercatorProjection.pixelXToLongitude(pixelXMin, zoomLevel);
		double maxLatitude = MercatorProjection.pixelYToLatitude(pixelYMin, zoomLevel);
		double maxLongitude = MercatorProjection.pixelXToLongitude(pixelXMax, zoomLevel);
		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}

	/**
	 * @return the area of a square of squareLength screen pixels around the given point at the given zoom level.
	 */
	public synchronized BoundingBox getBoundingBox(double lat, double lon, int squareLength, float zoomLevel) {
		double pixelX = MercatorProjection.longitudeToPixelX(lon, zoomLevel);
		double pixelY = MercatorProjection.latitudeToPixelY(lat, zoomLevel);

		// With squareLength 100 and density 2, halfLength is 25 map pixels.
		double halfLength = (double) squareLength / 2 / ScreenDensity.density;
		long mapSize = MercatorProjection.getMapSize(zoomLevel);

		double pixelXMin = Math.max(0, pixelX - halfLength);
		double pixelYMin = Math.max(0, pixelY - halfLength);
		double pixelXMax = Math.min(mapSize, pixelX + halfLength);
		double pixelYMax = Math.min(mapSize, pixelY + halfLength);

		double minLatitude = MercatorProjection.pixelYToLatitude(pixelYMax, zoomLevel);
		double minLongitude = MercatorProjection.pixelXToLongitude(pixelXMin, zoomLevel);
		double maxLatitude = MercatorProjection.pixelYToLatitude(pixelYMin, zoomLevel);
		double maxLongitude = MercatorProjection.pixelXToLongitude(pixelXMax, zoomLevel);
		return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
	}

	public synchronized GeoPoint getCenter() {
		return new GeoPoint(this.latitude, this.longitude);
	}

	public synchronized MapPosition getMapPosition() {
		return new MapPosition(getCenter(), this.zoomLevel);
	}

	public synchronized float getZoomLevel() {
		return this.zoomLevel;
	}

	/**
	 * Moves the center position of the map by the given pixel offsets.
	 * 
	 * @param moveHorizontal
	 *            the move on the x-axis.
	 * @param moveVertical
	 *            the move on the y-axis.
	 */
	public void moveCenter(float moveHorizontal, float moveVertical) {

		// The offsets are subtracted: dragging the content right by 10 pixels moves the center 10
		// pixels left. Clamping keeps the center within the map's pixel range.
		synchronized (this) {
			// get the current position as pixel
			double pixelX = MercatorProjection.longitudeToPixelX(this.longitude, zoomLevel) - moveHorizontal;
			double pixelY = MercatorProjection.latitudeToPixelY(this.latitude, zoomLevel) - moveVertical;
			long mapSize = MercatorProjection.getMapSize(zoomLevel);

			// limit the new position to the map boundaries
			pixelX = Math.min(Math.max(0, pixelX), mapSize);
			pixelY = Math.min(Math.max(0, pixelY), mapSize);

			// calculate and set the new map position
			double latitude = MercatorProjection.pixelYToLatitude(pixelY, zoomLevel);
			double longitude = MercatorProjection.pixelXToLongitude(pixelX, zoomLevel);
			setCenterInternal(new GeoPoint(latitude, longitude));
		}

		// The redraw runs after the monitor is released.
		this.mapView.redraw();
	}

	/**
	 * Sets the center position of the map.
	 * 
	 * @param geoPoint
	 *            the new center position of the map.
	 */
	public void setCenter(GeoPoint geoPoint) {
		setCenterInternal(geoPoint);
		this.mapView.redraw();
	}

	/**
	 * Sets the map position, consisting of the center position and the zoom level, of this MapView.
	 * 
	 * @param mapPosition
	 *            the new map position.
	 */
	public void setMapPosition(MapPosition mapPosition) {
		// Center before zoom: setCenterInternal translates the overlay at the old zoom, and the
		// scale is then applied around the view center.
		synchronized (this) {
			setCenterInternal(mapPosition.geoPoint);
			applyZoomScale(mapPosition.zoomLevel);
		}

		this.mapView.redrawMapItems();
	}

	/**
	 * Scales the map overlay around the center of the view.
	 * 
	 * @param mapScale
	 *            the scale factor.
	 */
	public void setMapScale(float mapScale) {
		synchronized (this) {
			int screenWidth = this.mapView.getWidth() / 2;
			int screenHeight = this.mapView.getHeight() / 2;
			// Only the overlay transform is scaled; zoomLevel and the bounding boxes keep their
			// values.
			this.mapView.getOverlayController().postScale(mapScale, mapScale, screenWidth, screenHeight);
		}
		this.mapView.redraw();
	}

	/**
	 * @param zoomLevel
	 *            the new zoom level, limited to the range allowed by the zoom controls and the map view.
	 */
	public void setZoomLevel(float zoomLevel) {
		applyZoomScale(zoomLevel);
		this.mapView.redrawMapItems();
	}

	/**
	 * Changes the zoom level by the given amount.
	 * 
	 * @param zoomLevelDiff
	 *            the difference to the current zoom level.
	 * @param scaleFactorStart
	 *            the scale factor at the start of the zoom.
	 */
	public void zoom(float zoomLevelDiff, float scaleFactorStart) {
		// zoomByDiff returns 1 when clamping leaves the level unchanged, so this postScale then
		// has no effect.
		float scaleFactor = zoomByDiff(zoomLevelDiff);
		int screenWidth = this.mapView.getWidth() / 2;
		int screenHeight = this.mapView.getHeight() / 2;
		this.mapView.getOverlayController().postScale(scaleFactor, scaleFactor, screenWidth, screenHeight);
		this.mapView.redrawMapItems();
	}

	/**
	 * Zooms in on the center of the map.
	 */
	public void zoomIn() {
		// +1 doubles the scale unless it is clamped at the maximum.
		zoom(1, 1.0f);
	}

	/**
	 * Zooms out on the center of the map.
	 */
	public void zoomOut() {
		zoom(-1, 1.0f);
	}

	private void setCenterInternal(GeoPoint geoPoint) {
		// Captured before the fields change. The overlay is then shifted by the pixel difference
		// between the old and new center, both taken at the old zoom, so it follows the move until
		// the next redraw.
		MapPosition oldMapPosition = getMapPosition();
		synchronized (this) {
			this.latitude = geoPoint.latitude;
			this.longitude = geoPoint.longitude;
		}

		Projection projection = this.mapView.getProjection();
		Point oldPoint = projection.toPoint(oldMapPosition.geoPoint, null, oldMapPosition.zoomLevel);
		Point newPoint = projection.toPoint(getCenter(), null, oldMapPosition.zoomLevel);
		this.mapView.getOverlayController().postTranslate(oldPoint.x - newPoint.x, oldPoint.y - newPoint.y);
	}

	private synchronized float zoomByDiff(float zoomLevelDiff) {
		float newZoomLevel = this.zoomLevel + zoomLevelDiff;
		float scaleFactor = setZoomLevelClamped(newZoomLevel);
		return scaleFactor;
	}

	private void applyZoomScale(float zoomLevel) {
		float scaleFactor = setZoomLevelClamped(zoomLevel);

		// scale around the center of the view
		int screenWidth = this.mapView.getWidth() / 2;
		int screenHeight = this.mapView.getHeight() / 2;
		this.mapView.getOverlayController().postScale(scaleFactor, scaleFactor, screenWidth, screenHeight);
	}

	private synchronized float setZoomLevelClamped(final float zoomLevel) {
		float newZoomLevel = zoomLevel;
		float oldZoomLevel = this.zoomLevel;
		float minZoom = this.mapView.getMapZoomControls().getZoomLevelMin();

		// bound the new zoom level to valid values
		newZoomLevel = Math.max(Math.min(newZoomLevel, this.mapView.getZoomLevelMax()), minZoom);
		// The clamp applies the max first and then the min, so the min wins if the two cross. An
		// unchanged level returns 1 and skips updateZoomLevel.
		if (newZoomLevel == oldZoomLevel) {
			return 1;
		}

		this.zoomLevel = newZoomLevel;
		this.mapView.getMapZoomControls().updateZoomLevel(newZoomLevel);
		// calculate the scale factor for the new zoom level
		double diff = (newZoomLevel - oldZoomLevel);
		// Each zoom level doubles the scale: going from 14 to 16 gives 4, and from 15 to 14.5
		// gives about 0.707.
		float zoomFactor = (float) Math.pow(2, diff);

		return zoomFactor;
	}
}
