package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

/**
 * A circle around a geographical point with a radius in metres, filled and/or outlined (either paint may be
 * null).
 */
public class Circle implements OverlayItem {
	private GeoPoint geoPoint;
	private final Paint paintFill;
	private final Paint paintStroke;
	private float radius;

	public Circle(GeoPoint geoPoint, float radius, Paint paintFill, Paint paintStroke) {
		this.geoPoint = geoPoint;
		this.radius = radius;
		this.paintFill = paintFill;
		this.paintStroke = paintStroke;
	}

	@Override
	public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition,
			int rotationX, int rotationY, float rotation) {
		if (this.geoPoint == null || this.radius < 0 || (this.paintStroke == null && this.paintFill == null)) {
			return false;
		}

		float[] xy = OverlayUtils.toScreen(this.geoPoint, zoomLevel, canvasPosition, rotationX, rotationY, rotation);
		double groundResolution = MercatorProjection.calculateGroundResolution(this.geoPoint.latitude, zoomLevel);
		float radiusInPixel = (float) (this.radius / groundResolution * ScreenDensity.density);

		if (this.paintFill != null) {
			canvas.drawCircle(xy[0], xy[1], radiusInPixel, this.paintFill);
		}
		if (this.paintStroke != null) {
			canvas.drawCircle(xy[0], xy[1], radiusInPixel, this.paintStroke);
		}
		return true;
	}

	public synchronized void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	/**
	 * @param radius the radius in metres.
	 */
	public synchronized void setRadius(float radius) {
		this.radius = radius;
	}
}
