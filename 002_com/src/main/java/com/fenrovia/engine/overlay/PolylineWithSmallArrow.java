/*
 * Draws a polygonal chain as a stroked line and then adds small V-shaped arrow heads along it,
 * spaced by screen distance. draw() strokes the chain's own path with a rounded-corner copy of the
 * paint and then calls drawArrows(). drawArrows() re-projects each geo point, scales it around the
 * center by ScreenDensity.density and rotates it by the map rotation. It then walks every segment
 * in 500 equal steps and drops an arrow node each time the travelled distance passes
 * distanceTolerance. The getters, setters and draw() share one lock, so a replacement waits for a
 * pass in progress.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a polygonal chain as a stroked line with small arrow heads placed along it in the direction of travel.
 */
public class PolylineWithSmallArrow implements OverlayItem {
	public static double DegreeTolerance = 0d;
	/**
	 * Pixel spacing between arrows; initialize() overwrites this default, so the value that
	 * applies is the one derived from arrowSize.
	 */
	public double distanceTolerance = 5d;
	/**
	 * Colour of the arrow heads only; the line itself keeps the colour of paintStroke.
	 */
	int color;

	/**
	 * @param polygonalChain
	 *            the polygonal chain to be added
	 * @param paintStroke
	 *            the paint with which the polygonal chain is to be stroked
	 */
	public PolylineWithSmallArrow(PolygonalChain polygonalChain,
			Paint paintStroke, int arrowSize, int color) {
		this.color = color;
		initialize(polygonalChain, paintStroke, arrowSize);
	}

	public PolylineWithSmallArrow(PolygonalChain polygonalChain,
			Paint paintStroke, int arrowSize) {
		// Without an explicit colour the arrow heads are white.
		color = Color.WHITE;
		initialize(polygonalChain, paintStroke, arrowSize);
	}

	private int arrowSize;

	private void initialize(PolygonalChain polygonalChain, Paint paintStroke,
			int arrowSize) {
		this.polygonalChain = polygonalChain;
		this.paintStroke = paintStroke;
		this.arrowSize = arrowSize;
		// Example: arrowSize 10 at density 2 gives 10 × 1.5 × 2 = 30 px between arrows.
		distanceTolerance = arrowSize * 1.5 * ScreenDensity.density;
	}

	private void drawArrows(float zoomLevel, Canvas canvas, Point canvasTopLeft,
			int center_x, int center_y, float rotate) {

		List<GeoPoint> geoPoints = polygonalChain.getGeoPoints();
		int geoPointsCount = geoPoints.size();

		// A segment needs two points; with fewer, no arrows are drawn, although draw() still
		// strokes the line.
		if (geoPointsCount < 2)
			return;

		ArrayList<PixelNode> nodes = new ArrayList<PixelNode>();

		PixelNode lastNode = null;
		// Distance is carried over from one segment to the next, so arrow spacing runs on across
		// vertices instead of restarting at each one.
		double lastNodeDist = 0;
		for (int geoPointIndex = 0; geoPointIndex < geoPointsCount; ++geoPointIndex) {
			GeoPoint geoPoint = geoPoints.get(geoPointIndex);
			double latitude = geoPoint.latitude;
			float x = (float) (MercatorProjection.longitudeToPixelX(geoPoint.longitude,
					zoomLevel) - canvasTopLeft.x);
			float y = (float) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel)
					- canvasTopLeft.y);
			float scale = ScreenDensity.density;

			// scale around the center, then rotate by the map rotation
			double x1 = (x - center_x) * scale;
			double y1 = (y - center_y) * scale;

			// The angle is minus rotate in radians. Example: rotate 90 and a point 10 px right of
			// center (x1 10, y1 0) give rotatedX 0 and rotatedY 10.
			double angle = -rotate / 180.0 * Math.PI;
			double rotatedX = x1 * Math.cos(angle) + y1 * Math.sin(angle);
			double rotatedY = y1 * Math.cos(angle) - x1 * Math.sin(angle);

			PixelNode node = new PixelNode(center_x + rotatedX, center_y + rotatedY, 0);

			if (geoPointIndex != 0) {
				lastNode.angle = Math.atan2(node.y - lastNode.y, node.x
						- lastNode.x);

				// walk the segment in small steps and drop an arrow whenever the tolerance is exceeded
				for (double i = 0, count = 500; i < count; i++) {
					// The check comes before the distance is added. Example: on a 1000 px segment
					// each step adds 2 px, so with a tolerance of 30 an arrow falls about every 16
					// steps, roughly 32 px apart.
					if (lastNodeDist > distanceTolerance) {

						double arrowX = lastNode.x + (node.x - lastNode.x) * i
								/ count;
						double arrowY = lastNode.y + (node.y - lastNode.y) * i
								/ count;
						double arrowAngle = Math.atan2(node.y - lastNode.y,
								node.x - lastNode.x);

						nodes.add(new PixelNode(arrowX, arrowY, arrowAngle));

						// The counter resets to zero rather than subtracting the tolerance, so any
						// overshoot past the tolerance is dropped.
						lastNodeDist = 0;
					}
					lastNodeDist += Math.pow(Math.pow((node.y - lastNode.y)
							/ count, 2)
							+ Math.pow((node.x - lastNode.x) / count, 2), 0.5);
				}
			}

			lastNode = node;

		}
		// The arrow size grows with both arrowSize and screen density.
		double arrowWidth = arrowSize * 0.23566666666666666 * ScreenDensity.density;

		// The arrows use a copy so that the caller's paint keeps its colour and width; the stroke
		// style draws an outline, not a filled shape.
		Paint paintStroke = new Paint(this.paintStroke);
		paintStroke.setColor(color);
		paintStroke.setStrokeWidth(3f);
		paintStroke.setStyle(Paint.Style.STROKE);

		if (nodes.size() > 0) {

			for (PixelNode node : nodes) {

				Path path = new Path();
				path.setFillType(Path.FillType.EVEN_ODD);
				// The path runs from one wing at +60° to a tip 1.5 × arrowWidth ahead and back to
				// a wing at −60°, and it is left open. Example: angle 0 and width 10 give (5,
				// 8.66) → (15, 0) → (5, −8.66).
				path.moveTo(
						(float) (node.x + (arrowWidth * Math.cos(node.angle
								+ Math.PI * 1 / 3))),
						(float) (node.y + (arrowWidth * Math.sin(node.angle
								+ Math.PI * 1 / 3))));
				path.lineTo(
						(float) (node.x + (arrowWidth * 1.5 * Math
								.cos(node.angle))),
						(float) (node.y + (arrowWidth * 1.5 * Math
								.sin(node.angle))));
				path.lineTo(
						(float) (node.x + (arrowWidth * Math.cos(node.angle
								- Math.PI * 1 / 3))),
						(float) (node.y + (arrowWidth * Math.sin(node.angle
								- Math.PI * 1 / 3))));

				canvas.drawPath(path, paintStroke);
			}
		}
	}

	/**
	 * A screen position in pixels with a heading in radians, measured by atan2 in canvas axes.
	 */
	static class PixelNode {
		double x;
		double y;
		double angle;

		PixelNode(double x, double y, double angle) {
			super();
			this.x = x;
			this.y = y;
			this.angle = angle;
		}
	}

	private PolygonalChain polygonalChain;

	private Paint paintStroke;

	@Override
	public synchronized boolean draw(BoundingBox boundingBox,
			float zoomLevel, Canvas canvas, Point canvasTopLeft,
			int center_x, int center_y, float rotate) {
		// With no chain or no paint there is nothing to draw, so draw() reports false.
		if (this.polygonalChain == null || this.paintStroke == null) {
			return false;
		}

		Path path = this.polygonalChain.getPath(zoomLevel, canvasTopLeft, false,
				center_x, center_y, rotate);

		if (path == null) {
			return false;
		}

		Paint paintStroke = new Paint(this.paintStroke);
		// The copy rounds line joins with a 15 px radius and leaves the shared paint untouched.
		paintStroke.setPathEffect(new CornerPathEffect(15f));
		paintStroke.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paintStroke);
		// Arrows are drawn after the line so that they sit on top of it.
		drawArrows(zoomLevel, canvas, canvasTopLeft, center_x, center_y, rotate);
		return true;
	}

	/**
	 * @return the stroke paint used for the way.
	 */
	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	public synchronized PolygonalChain getPolygonalChain() {
		return this.polygonalChain;
	}

	/**
	 * Sets the stroke paint to be used for this way.
	 * 
	 * @param paintStroke
	 *            the stroke paint
	 */
	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	/**
	 * Replaces the current polygonal chain.
	 * 
	 * @param polygonalChain
	 *            the new polygonal chain.
	 */
	public synchronized void setPolygonalChain(PolygonalChain polygonalChain) {
		this.polygonalChain = polygonalChain;
	}
}
