/*
 * Draws one bitmap on the map canvas, scaled so its width matches the projected horizontal span
 * from mGP to mGP1 and rotated with the map about the view center. The bitmap can be swapped,
 * cleared or saved as JPEG. loadJPGMap, clear and draw are synchronized on the instance, so a
 * bitmap is not recycled during a draw on the same object.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.widget.ImageButton;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;

public class MapJPGOverlay implements OverlayItem {

	public MapView mMapView = null;
	public static int LOGLEVEL = 0;
	public static boolean WARN = LOGLEVEL > 1;
	public static boolean DEBUG = LOGLEVEL > 0;
	/**
	 * Default refresh period.
	 */
	public static final int DefaultRefreshPeriod = 100;
	private final Paint paint;
	private Bitmap mMap = null;
	private Point mP = new Point();
	private Point mP1 = new Point();
	GeoPoint mGP = new GeoPoint(0, 0);
	GeoPoint mGP1 = new GeoPoint(0.010, 0.010);

	public ImageButton mLockButton = null;

	public MapJPGOverlay(Bitmap bmp) {
		mMap = bmp;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
	}

	public boolean isLoadMap() {
		return mMap != null;
	}

	/**
	 * Recycles the previously held bitmap before taking the new one, so callers must not use the
	 * old bitmap after this call.
	 */
	public synchronized void loadJPGMap(Bitmap mB) {
		if (mMap != null)
			mMap.recycle();
		mMap = mB;
	}

	/**
	 * Returns false when no bitmap is loaded or when opening or compressing fails;
	 * try-with-resources closes the stream in every case.
	 */
	public boolean toSaveBMP(File fileName) {
		if (mMap == null)
			return false;
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			mMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取地图中心点
	 * 
	 * @return 地图中心点
	 */
	public GeoPoint getBMPCenter() {
		if (mMap == null)
			return new GeoPoint(0, 0);
		// Example: with the default 0.010 and a 200x100 bitmap, the first argument is
		// -0.010/200*100/2 = -0.0025 and the second is 0.010/2 = 0.005.
		return new GeoPoint(-mGP1.longitude / mMap.getWidth() * mMap.getHeight()
				/ 2, mGP1.longitude / 2);
	}

	public synchronized void clear() {

		if (mMap != null)
			mMap.recycle();
		mMap = null;
	}

	@Override
	public synchronized boolean draw(final BoundingBox boundingBox,
			final float zoomLevel, final Canvas canvas,
			final com.fenrovia.engine.core.model.Point canvasPosition, int centerX, int centerY,
			float mDegree) {
		if (mMap == null)
			return true;
		
		// mMapView must be assigned before the first draw with a loaded bitmap, since its
		// projection places both anchors.
		mMapView.getProjection().toPixels(mGP, mP);
		mMapView.getProjection().toPixels(mGP1, mP1);
		double deltaX = (mP.x - centerX) * ScreenDensity.density;
		double deltaY = (mP.y - centerY) * ScreenDensity.density;
		Point pt = new Point();
		// For example, a 300 px span with density 2 and a 600 px wide bitmap gives a scale of 1.0.
		float scale = (mP1.x - mP.x) * ScreenDensity.density / mMap.getWidth();
		Matrix mP = new Matrix();
		mP.postScale(scale, scale);
		mP.postTranslate((int) deltaX + centerX + 1465 * canvas.getWidth()
				/ 10000 * ScreenDensity.density,
				(int) deltaY + centerY + 1465 * canvas.getHeight() / 10000
						* ScreenDensity.density);
		// Rotation comes last and is about the view center, so the scaled, placed image turns with
		// the map.
		mP.postRotate(mDegree, centerX, centerY);
		canvas.drawBitmap(mMap, mP, paint);

		return true;
	}

}
