package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.core.util.MercatorProjection;

/**
 * Converts between geographical coordinates and pixel coordinates of a {@link MapView}. Screen pixels here are
 * the unrotated, unscaled coordinates the map view works in (those of {@code MapView.getRotateXY}): the view
 * center shows the map center, one pixel is one map pixel at the current zoom level. A view that is not laid
 * out (0 x 0, e.g. one a client library keeps for routing and centering) has its center at pixel 0,0: the
 * callers (SAILSMapView's refresh handler, pin and click handling) use the points without checks.
 */
public class MapViewProjection implements Projection {
	private final MapView mapView;

	public MapViewProjection(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public GeoPoint fromPixels(int x, int y) {
		MapPosition mapPosition = this.mapView.getMapViewPosition().getMapPosition();
		float zoomLevel = mapPosition.zoomLevel;
		double pixelX = MercatorProjection.longitudeToPixelX(mapPosition.geoPoint.longitude, zoomLevel)
				- this.mapView.getWidth() / 2 + x;
		double pixelY = MercatorProjection.latitudeToPixelY(mapPosition.geoPoint.latitude, zoomLevel)
				- this.mapView.getHeight() / 2 + y;
		return new GeoPoint(MercatorProjection.pixelYToLatitude(pixelY, zoomLevel),
				MercatorProjection.pixelXToLongitude(pixelX, zoomLevel));
	}

	@Override
	public double getLatitudeSpan() {
		if (this.mapView.getWidth() > 0 && this.mapView.getHeight() > 0) {
			BoundingBox boundingBox = this.mapView.getMapViewPosition().getBoundingBox();
			return boundingBox.maxLatitude - boundingBox.minLatitude;
		}
		throw new IllegalStateException("the MapView has no valid dimensions");
	}

	@Override
	public double getLongitudeSpan() {
		if (this.mapView.getWidth() > 0 && this.mapView.getHeight() > 0) {
			BoundingBox boundingBox = this.mapView.getMapViewPosition().getBoundingBox();
			return boundingBox.maxLongitude - boundingBox.minLongitude;
		}
		throw new IllegalStateException("the MapView has no valid dimensions");
	}

	@Override
	public float metersToPixels(float latitude, float meters) {
		float zoomLevel = this.mapView.getMapViewPosition().getZoomLevel();
		double groundResolution = MercatorProjection.calculateGroundResolution(latitude, zoomLevel);
		return (float) (meters * (1 / groundResolution));
	}

	@Override
	public Point toPixels(GeoPoint in, Point out) {
		if (in == null) {
			return null;
		}
		MapPosition mapPosition = this.mapView.getMapViewPosition().getMapPosition();
		float zoomLevel = mapPosition.zoomLevel;
		double centerX = MercatorProjection.longitudeToPixelX(mapPosition.geoPoint.longitude, zoomLevel);
		double centerY = MercatorProjection.latitudeToPixelY(mapPosition.geoPoint.latitude, zoomLevel);
		int x = (int) Math.round(MercatorProjection.longitudeToPixelX(in.longitude, zoomLevel) - centerX
				+ this.mapView.getWidth() / 2);
		int y = (int) Math.round(MercatorProjection.latitudeToPixelY(in.latitude, zoomLevel) - centerY
				+ this.mapView.getHeight() / 2);
		if (out == null) {
			return new Point(x, y);
		}
		out.x = x;
		out.y = y;
		return out;
	}

	/**
	 * @return the absolute map pixel coordinates of the point at the given zoom level.
	 */
	@Override
	public Point toPoint(GeoPoint in, Point out, float zoomLevel) {
		if (in == null) {
			return null;
		}
		int x = (int) MercatorProjection.longitudeToPixelX(in.longitude, zoomLevel);
		int y = (int) MercatorProjection.latitudeToPixelY(in.latitude, zoomLevel);
		if (out == null) {
			return new Point(x, y);
		}
		out.x = x;
		out.y = y;
		return out;
	}
}
