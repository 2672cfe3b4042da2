package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.MapPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the overlays of a {@link MapView} (the JPG floor image, the map overlays and the user overlays) on
 * a background thread into an off-screen bitmap. {@link #draw(Canvas)} puts the latest bitmap on the view;
 * until the next rendering is done, moves, scales and rotations of the map are applied to that bitmap through
 * a matrix so the picture follows the gesture.
 */
public class OverlayController extends Thread {
	private static final String THREAD_NAME = "OverlayController";

	private final MapView mapView;
	private final Matrix matrix = new Matrix();
	private Bitmap bitmapFront;
	private Bitmap bitmapBack;
	private Canvas overlayCanvas;
	private boolean redrawNeeded;
	private boolean sizeChanged;
	private boolean stopRequested;
	private float rotation;
	private float matrixRotation;

	public OverlayController(MapView mapView) {
		super(THREAD_NAME);
		this.mapView = mapView;
		setDaemon(true);
	}

	/**
	 * Draws the last rendered overlays on the given canvas.
	 */
	public void draw(Canvas canvas) {
		synchronized (this.matrix) {
			if (this.bitmapFront != null && !this.bitmapFront.isRecycled()) {
				canvas.drawBitmap(this.bitmapFront, this.matrix, null);
			}
		}
	}

	@Override
	public void interrupt() {
		synchronized (this) {
			this.stopRequested = true;
			notifyAll();
		}
		super.interrupt();
	}

	/**
	 * Must be called when the size of the MapView has changed: the bitmaps are recreated at the next rendering.
	 */
	public void onSizeChanged() {
		synchronized (this) {
			this.sizeChanged = true;
		}
		redrawOverlays();
	}

	/**
	 * Rotates the map to the given angle (degrees, clockwise) and requests a rendering with it.
	 */
	public void postRotate(float degrees) {
		synchronized (this.matrix) {
			this.matrix.postRotate(degrees - this.matrixRotation, this.mapView.getWidth() / 2f,
					this.mapView.getHeight() / 2f);
			this.matrixRotation = degrees;
		}
		synchronized (this) {
			this.rotation = degrees;
		}
		redrawOverlays();
	}

	/**
	 * Scales the current picture around the pivot until the next rendering.
	 */
	public void postScale(float sx, float sy, float pivotX, float pivotY) {
		synchronized (this.matrix) {
			this.matrix.postScale(sx, sy, pivotX, pivotY);
		}
	}

	/**
	 * Moves the current picture by the given pixels until the next rendering.
	 */
	public void postTranslate(float dx, float dy) {
		synchronized (this.matrix) {
			this.matrix.postTranslate(dx * ScreenDensity.density, dy * ScreenDensity.density);
		}
	}

	/**
	 * Requests a new rendering of all overlays.
	 */
	public void redrawOverlays() {
		synchronized (this) {
			this.redrawNeeded = true;
			notifyAll();
		}
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				while (!this.stopRequested && !this.redrawNeeded) {
					try {
						wait();
					} catch (InterruptedException e) {
						if (this.stopRequested) {
							break;
						}
					}
				}
				if (this.stopRequested) {
					break;
				}
				this.redrawNeeded = false;
			}
			renderOverlays();
		}

		synchronized (this.matrix) {
			if (this.bitmapFront != null) {
				this.bitmapFront.recycle();
				this.bitmapFront = null;
			}
			if (this.bitmapBack != null) {
				this.bitmapBack.recycle();
				this.bitmapBack = null;
			}
		}
	}

	private void renderOverlays() {
		int width = this.mapView.getWidth();
		int height = this.mapView.getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}

		boolean newSize;
		float angle;
		synchronized (this) {
			newSize = this.sizeChanged || this.bitmapBack == null;
			this.sizeChanged = false;
			angle = this.rotation;
		}
		if (newSize) {
			if (this.bitmapBack != null) {
				this.bitmapBack.recycle();
			}
			this.bitmapBack = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			this.overlayCanvas = new Canvas(this.bitmapBack);
		}
		this.bitmapBack.eraseColor(Color.TRANSPARENT);

		MapPosition mapPosition = this.mapView.getMapViewPosition().getMapPosition();
		BoundingBox boundingBox = this.mapView.getMapViewPosition().getBoundingBox();
		float zoomLevel = mapPosition.zoomLevel;
		int centerX = width / 2;
		int centerY = height / 2;

		List<Overlay> layers = new ArrayList<Overlay>();
		Overlay jpgOverlay = this.mapView.getJPGOverlay();
		if (jpgOverlay != null) {
			layers.add(jpgOverlay);
		}
		synchronized (this.mapView.getMapOverlays()) {
			layers.addAll(this.mapView.getMapOverlays());
		}
		synchronized (this.mapView.getOverlays()) {
			layers.addAll(this.mapView.getOverlays());
		}
		for (Overlay overlay : layers) {
			if (isInterrupted()) {
				return;
			}
			overlay.draw(boundingBox, zoomLevel, this.overlayCanvas, 1.0f, centerX, centerY, angle);
		}

		synchronized (this.matrix) {
			Bitmap bitmapTemp = this.bitmapFront;
			this.bitmapFront = this.bitmapBack;
			this.bitmapBack = bitmapTemp;
			if (this.bitmapBack == null || this.bitmapBack.getWidth() != width
					|| this.bitmapBack.getHeight() != height) {
				this.bitmapBack = null;
			} else {
				this.overlayCanvas = new Canvas(this.bitmapBack);
			}
			this.matrix.reset();
			// the picture just rendered already shows 'angle'; later rotations are applied relative to it
			this.matrix.postRotate(this.matrixRotation - angle, width / 2f, height / 2f);
		}
		this.mapView.postInvalidate();
	}
}
