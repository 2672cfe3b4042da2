package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.List;

/**
 * A text overlay draws a text at a geographical point, one line per part of the text separated by " - ", with
 * optional {@link Paint} objects for the outline and filling. It is not drawn if it would intersect another text
 * overlay in {@link #textOverlayList}.
 */
public class TextOverlay implements OverlayItem {

	private static void checkRadius(float radius) {
		if (radius < 0) {
			throw new IllegalArgumentException("radius must not be negative: " + radius);
		}
	}

	private static double metersToPixels(double latitude, float meters, float zoomLevel) {
		return meters / MercatorProjection.calculateGroundResolution(latitude, zoomLevel);
	}

	/**
	 * Default constructor.
	 */
	public TextOverlay(GeoPoint point, String text, Paint paintFill, Paint paintStroke) {
		this.geoPoint = point;
		this.text = text;
		this.paintFill = paintFill;
		this.paintStroke = paintStroke;
	}

	private GeoPoint geoPoint;
	private String text;
	private Paint paintFill;
	private float radius;
	private Paint paintStroke;

	private static boolean isInsideCanvas(Canvas canvas, float left, float top, float right, float bottom) {
		return right >= 0 && left <= canvas.getWidth() && bottom >= 0 && top <= canvas.getHeight();
	}

	private String[] lines;
	private Rect drawnBounds = new Rect();
	private Rect textBounds = new Rect();
	private double lineSpacing = 5;

	private boolean drawed = false;
	/**
	 * Set by TextListOverlay before each draw. When it is null, the overlap test is skipped.
	 */
	public List<TextOverlay> textOverlayList = null;

	private boolean needsLayout = true;

	@Override
	public synchronized boolean draw(BoundingBox boundingBox,
			float zoomLevel, Canvas canvas, Point canvasTopLeft,
			int center_x, int center_y, float rotate) {
		// && binds tighter than ||, so this returns when the point is missing or both paints are
		// missing.
		if (this.geoPoint == null || this.paintStroke == null && this.paintFill == null) {
			return false;
		}

		double latitude = this.geoPoint.latitude;
		double longitude = this.geoPoint.longitude;

		float pixelX = (float) (MercatorProjection.longitudeToPixelX(longitude, zoomLevel) - canvasTopLeft.x);
		float pixelY = (float) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - canvasTopLeft.y);

		// 坐标调转
		float scale = ScreenDensity.density;
		double scaledX = (pixelX - center_x) * scale;
		double scaledY = (pixelY - center_y) * scale;

		double angle = -rotate / 180.0 * Math.PI;
		double rotatedX = scaledX * Math.cos(angle) + scaledY * Math.sin(angle);
		double rotatedY = scaledY * Math.cos(angle) - scaledX * Math.sin(angle);

		float x = (int) (center_x + rotatedX);
		float y = (int) (center_y + rotatedY);

		// Layout is cached until setText. Changing a paint does not re-measure the bounds.
		if (this.needsLayout) {
			// For example, "A - B" becomes two lines.
			this.lines = this.text.split(" - ");
			String maxString = "";
			for (String line : this.lines) {
				maxString = line.length() > maxString.length() ? line : maxString;
			}

			// Measured with the stroke paint when present, otherwise with the fill paint.
			if (this.paintStroke != null) {
				this.paintStroke.getTextBounds(maxString, 0, maxString.length(), this.textBounds);
			} else if (this.paintFill != null) {
				this.paintFill.getTextBounds(maxString, 0, maxString.length(), this.textBounds);
			}

			int lineH = this.textBounds.height();

			// Each side grows by (lineH + lineSpacing/2) * lines / 2. For example, lineH 20 with
			// two lines adds 22.5, truncated by the int field.
			this.textBounds.bottom += ((lineH + this.lineSpacing / 2.0) * this.lines.length / 2.0);
			this.textBounds.top -= ((lineH + this.lineSpacing / 2.0) * this.lines.length / 2.0);
			// Adds 20 pixels of width on the right.
			this.textBounds.right += 20;

			this.needsLayout = false;
		}

		// A fresh copy each time, so the cached layout bounds are never shifted.
		this.drawnBounds = new Rect(this.textBounds);
		// Centered horizontally on x, with the vertical offset measured from y.
		this.drawnBounds.offset((int) x - this.textBounds.width() / 2, (int) (y + this.textBounds.height() / 2));

		if (!isInsideCanvas(canvas, this.drawnBounds.left, this.drawnBounds.top,
				this.drawnBounds.right, this.drawnBounds.bottom)) {
			return false;
		}

		// Rect.intersect modifies its receiver, hence the copy.
		this.drawed = true;
		if (this.textOverlayList != null) {
			for (TextOverlay overlay : this.textOverlayList) {
				if (new Rect(this.drawnBounds).intersect(overlay.drawnBounds)) {
					this.drawed = false;
					break;
				}
			}
		}

		if (this.drawed) {
			// The outline is drawn before the fill so that the fill sits on top of it.
			if (this.paintStroke != null) {
				// First baseline, placed so the block is centered on y. Each line below is lower
				// by descent - ascent + lineSpacing. For example, ascent -15, descent 5 and three
				// lines give y - 7.5.
				double top = y - (this.paintStroke.descent() + this.paintStroke.ascent()) / 2
						- (this.lines.length - 1) * (this.paintStroke.descent() - this.paintStroke.ascent() + this.lineSpacing) / 2.0 / 2.0;
				for (int index = 0; index < this.lines.length; index++) {
					canvas.drawText(this.lines[index], x, (float) (top + index
							* (this.paintStroke.descent() - this.paintStroke.ascent() + this.lineSpacing)),
							this.paintStroke);
				}
			}

			if (this.paintFill != null) {
				double top = y - (this.paintFill.descent() + this.paintFill.ascent()) / 2
						- (this.lines.length - 1) * (this.paintFill.descent() - this.paintFill.ascent() + this.lineSpacing) / 2.0 / 2.0;
				for (int index = 0; index < this.lines.length; index++) {
					canvas.drawText(this.lines[index], x, (float) (top + index
							* (this.paintFill.descent() - this.paintFill.ascent() + this.lineSpacing)),
							this.paintFill);
				}
			}
		}

		// Also returns true when the text was skipped for overlap. isDrawed() tells the two cases
		// apart.
		return true;
	}

	/**
	 * @return the point at which the text is drawn.
	 */
	public synchronized GeoPoint getGeoPoint() {
		return this.geoPoint;
	}

	/**
	 * @return the paint with which the filling is drawn.
	 */
	public synchronized Paint getPaintFill() {
		return this.paintFill;
	}

	/**
	 * @return the paint with which the outline is drawn.
	 */
	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	public synchronized float getRadius() {
		return this.radius;
	}

	/**
	 * Sets the point at which the text is drawn.
	 * 
	 * @param geoPoint
	 *            the new point
	 */
	public synchronized void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	/**
	 * Sets the paint object used for filling the text.
	 * 
	 * @param paintFill
	 *            the {@code Paint} object for filling the text.
	 */
	public synchronized void setPaintFill(Paint paintFill) {
		this.paintFill = paintFill;
	}

	/**
	 * Sets the paint object used for stroking the text outline.
	 * 
	 * @param paintStroke
	 *            the {@code Paint} object for stroking the text outline.
	 */
	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	public synchronized void setText(String text) {
		this.text = text;
		this.needsLayout = true;
	}

	public boolean isDrawed() {
		return this.drawed;
	}
}
