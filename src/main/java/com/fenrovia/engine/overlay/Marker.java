package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;

/**
 * A drawable (icon) placed at a geographical point. The drawable bounds are relative to the point (see
 * {@link #boundCenter} and {@link #boundCenterBottom}); the icon keeps its upright orientation when the map
 * rotates.
 */
public class Marker implements OverlayItem {
	/**
	 * Sets the bounds of the drawable so that its center lies on the marker point.
	 *
	 * @return the same drawable.
	 */
	public static Drawable boundCenter(Drawable drawable) {
		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		drawable.setBounds(intrinsicWidth / -2, intrinsicHeight / -2, intrinsicWidth / 2, intrinsicHeight / 2);
		return drawable;
	}

	/**
	 * Sets the bounds of the drawable so that the middle of its bottom edge lies on the marker point.
	 *
	 * @return the same drawable.
	 */
	public static Drawable boundCenterBottom(Drawable drawable) {
		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		drawable.setBounds(intrinsicWidth / -2, -intrinsicHeight, intrinsicWidth / 2, 0);
		return drawable;
	}

	private Drawable drawable;
	private GeoPoint geoPoint;
	private int transparency = 255;
	/** Where the upright drawable was drawn last, in screen pixels relative to the rotation center. */
	private final Rect lastBounds = new Rect();
	private boolean drawn = false;

	public Marker(GeoPoint geoPoint, Drawable drawable) {
		this.geoPoint = geoPoint;
		this.drawable = drawable;
	}

	@Override
	public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition,
			int rotationX, int rotationY, float rotation) {
		if (this.geoPoint == null || this.drawable == null) {
			this.drawn = false;
			return false;
		}

		double[] offset = OverlayUtils.offsetFromCenter(this.geoPoint, zoomLevel, canvasPosition, rotationX,
				rotationY);
		float[] xy = OverlayUtils.rotate(offset[0], offset[1], rotationX, rotationY, rotation);
		int pixelX = Math.round(xy[0]);
		int pixelY = Math.round(xy[1]);

		Rect drawableBounds = this.drawable.copyBounds();
		int left = pixelX + drawableBounds.left;
		int top = pixelY + drawableBounds.top;
		int right = pixelX + drawableBounds.right;
		int bottom = pixelY + drawableBounds.bottom;

		this.lastBounds.set(left - rotationX, top - rotationY, right - rotationX, bottom - rotationY);
		this.drawn = true;

		if (right < 0 || bottom < 0 || left > canvas.getWidth() || top > canvas.getHeight()) {
			return false;
		}

		this.drawable.setBounds(left, top, right, bottom);
		this.drawable.setAlpha(this.transparency);
		this.drawable.draw(canvas);
		this.drawable.setBounds(drawableBounds);
		return true;
	}

	/**
	 * Hit test against the place the marker was drawn last.
	 *
	 * @param x x relative to the view center in screen pixels (the tap x minus half the view width).
	 * @param y y likewise.
	 * @return true if the point lies on the marker's drawable.
	 */
	public synchronized boolean isInMarker(int x, int y) {
		return this.drawn && this.lastBounds.contains(x, y);
	}

	public synchronized void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public synchronized void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	/**
	 * @param transparency the alpha (0 = invisible, 255 = opaque) the drawable is drawn with.
	 */
	public synchronized void setTransparency(int transparency) {
		this.transparency = transparency;
	}
}
