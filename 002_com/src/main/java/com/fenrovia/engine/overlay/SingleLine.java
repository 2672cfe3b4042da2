/*
 * Draws a single straight segment between two geo points. Each end is projected to map pixels
 * relative to canvasTopLeft and then passed through toScreenCoordinates(). The paint is used as
 * given rather than copied, so outside changes to it show on the next draw. The accessors share
 * one lock with draw().
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

public class SingleLine implements OverlayItem {

	/**
	 * @param start
	 *            the start point of the line
	 * @param end
	 *            the end point of the line
	 * @param paintStroke
	 *            the paint with which the line is to be stroked
	 */
	public SingleLine(GeoPoint start, GeoPoint end, Paint paintStroke) {
		this.start = start;
		this.end = end;
		this.paintStroke = paintStroke;
	}

	/**
	 * Scales the offset from the center by ScreenDensity.density and rotates it by rotate degrees,
	 * then truncates to int. Example: density 1, rotate 90, point 10 px right of center (scaledX
	 * 10, scaledY 0) gives rotatedX 0 and rotatedY 10, so the point lands 10 px below the center.
	 */
	protected int[] toScreenCoordinates(float x, float y, int center_x, int center_y, float rotate) {
		int[] coords = new int[2];
		float scale = ScreenDensity.density;

		// scale around the center, then rotate by the map rotation
		double scaledX = (x - center_x) * scale;
		double scaledY = (y - center_y) * scale;

		double angle = rotate / 180.0 * Math.PI;
		double rotatedX = scaledX * Math.cos(angle) - scaledY * Math.sin(angle);
		double rotatedY = scaledY * Math.cos(angle) + scaledX * Math.sin(angle);

		coords[0] = (int) (center_x + rotatedX);
		coords[1] = (int) (center_y + rotatedY);
		return coords;
	}

	private GeoPoint start;
	private GeoPoint end;

	private Paint paintStroke;

	@Override
	public synchronized boolean draw(BoundingBox boundingBox,
			float zoomLevel, Canvas canvas, Point canvasTopLeft,
			int center_x, int center_y, float rotate) {

		// The method returns false, without drawing, if either end or the paint is missing.
		if (this.start == null || this.end == null
				|| this.paintStroke == null) {
			return false;
		}

		float x = (float) (MercatorProjection.longitudeToPixelX(start.longitude,
				zoomLevel) - canvasTopLeft.x);
		float y = (float) (MercatorProjection.latitudeToPixelY(start.latitude,
				zoomLevel) - canvasTopLeft.y);
		int coords[] = this.toScreenCoordinates(x, y, center_x, center_y, rotate);

		x = (float) (MercatorProjection.longitudeToPixelX(end.longitude,
				zoomLevel) - canvasTopLeft.x);
		y = (float) (MercatorProjection.latitudeToPixelY(end.latitude,
				zoomLevel) - canvasTopLeft.y);
		int endCoords[] = this.toScreenCoordinates(x, y, center_x, center_y, rotate);
		// The coordinates were truncated to whole pixels before the line is drawn.
		canvas.drawLine(coords[0], coords[1], endCoords[0], endCoords[1], this.paintStroke);
		return true;
	}

	public synchronized Paint getPaintStroke() {
		return paintStroke;
	}

	public synchronized GeoPoint getStart() {
		return start;
	}

	public synchronized GeoPoint getEnd() {
		return end;
	}

	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	/**
	 * Both ends change under one lock, so a draw never sees a new start paired with an old end.
	 */
	public synchronized void setStartEnd(GeoPoint start, GeoPoint end) {
		this.start = start;
		this.end = end;
	}

}
