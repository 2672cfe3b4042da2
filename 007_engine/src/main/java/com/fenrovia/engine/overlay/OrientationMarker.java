/*
 * Draws a bitmap marker at a geographic position, turning both its position and its image with the
 * map. draw projects the GeoPoint to canvas pixels relative to canvasPosition, rotates its offset
 * from (centerX, centerY) and stores a hit rectangle. isInMarker reads that rectangle, so it
 * reflects only the most recent draw. The image's own rotation is rot plus the map degree.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

public class OrientationMarker implements OverlayItem {
	/**
	 * The position of this marker.
	 */
	public GeoPoint geoPoint;

	private Bitmap mBitmap = null;
	private final Paint paint;
	private Rect rect = new Rect();
	private float rot;

	public OrientationMarker(GeoPoint gP, Bitmap bmp) {
		this.geoPoint = gP;
		mBitmap = bmp;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
	}

	public void setTransparency(int alpha) {
		paint.setAlpha(alpha);
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	public boolean draw(final BoundingBox boundingBox, final float zoomLevel,
			final Canvas canvas, final Point canvasPosition, int centerX,
			int centerY, float mDegree) {
		if (mBitmap == null)
			return true;
		int canvasMarkerX = (int) (MercatorProjection.longitudeToPixelX(
				geoPoint.longitude, zoomLevel) - canvasPosition.x);
		int canvasMarkerY = (int) (MercatorProjection.latitudeToPixelY(
				geoPoint.latitude, zoomLevel) - canvasPosition.y);
		double deltaX = (canvasMarkerX - centerX) * ScreenDensity.density;
		double deltaY = (canvasMarkerY - centerY) * ScreenDensity.density;

		// Rotates the density-scaled offset by -mDegree: with mDegree 90 and offset (10, 0), cos
		// is 0 and sin is -1, giving (0, 10).
		double newDeltaX = deltaX * Math.cos(-mDegree / 180.0 * Math.PI) + deltaY
				* Math.sin(-mDegree / 180.0 * Math.PI);
		double newDeltaY = deltaY * Math.cos(-mDegree / 180.0 * Math.PI) - deltaX
				* Math.sin(-mDegree / 180.0 * Math.PI);
		double x = centerX + newDeltaX;
		double y = centerY + newDeltaY;
		canvasMarkerX = (int) x;
		canvasMarkerY = (int) y;
		// The rectangle is centered on the rotated offset, not the absolute canvas point, so
		// isInMarker expects coordinates relative to the center; it is updated even when the
		// marker is off screen.
		rect.left = (int) newDeltaX - this.mBitmap.getWidth() / 2;
		rect.top = (int) newDeltaY - this.mBitmap.getHeight() / 2;
		rect.right = (int) newDeltaX + this.mBitmap.getWidth() / 2;
		rect.bottom = (int) newDeltaY + this.mBitmap.getHeight() / 2;
		// Right and bottom checks use half the bitmap size, while left and top use the full size.
		if (canvasMarkerX + this.mBitmap.getWidth() > 0
				&& canvasMarkerX - this.mBitmap.getWidth() / 2 < canvas
						.getWidth()
				&& canvasMarkerY + this.mBitmap.getHeight() > 0
				&& canvasMarkerY - this.mBitmap.getHeight() / 2 < canvas
						.getHeight()) {
			Matrix mP = new Matrix();
			// Spins the image about its own center, then moves that center onto the marker point.
			mP.setRotate(rot + mDegree, mBitmap.getWidth() / 2,
					mBitmap.getHeight() / 2);
			mP.postTranslate(canvasMarkerX - this.mBitmap.getWidth() / 2,
					canvasMarkerY - this.mBitmap.getHeight() / 2);
			canvas.drawBitmap(mBitmap, mP, paint);
		}

		return true;
	}

	public boolean isInMarker(int x, int y) {
		return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
	}

	public void setRotation(float r) {
		rot = r;
	}

	public float getRotation() {
		return rot;
	}

	/**
	 * @param geoPoint
	 *            the new geoPoint of this OrientationMarker.
	 */
	public synchronized void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	/**
	 * @return the position of this OrientationMarker. The GeoPoint is not copied and should therefore not be changed.
	 */
	public synchronized GeoPoint getGeoPoint() {
		return geoPoint;
	}
}
