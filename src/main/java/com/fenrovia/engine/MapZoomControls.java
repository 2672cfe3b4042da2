package com.fenrovia.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The zoom-in / zoom-out buttons of a {@link MapView} and the zoom level range the map may take.
 */
public class MapZoomControls {
	/** Default maximum zoom level. */
	private static final float DEFAULT_ZOOM_LEVEL_MAX = 22;
	/** Default minimum zoom level. */
	private static final float DEFAULT_ZOOM_LEVEL_MIN = 0;
	private static final int ZOOM_CONTROLS_GRAVITY = Gravity.BOTTOM | Gravity.RIGHT;

	private final MapView mapView;
	private final android.widget.ZoomControls zoomControls;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean showMapZoomControls;
	private float zoomLevelMax = DEFAULT_ZOOM_LEVEL_MAX;
	private float zoomLevelMin = DEFAULT_ZOOM_LEVEL_MIN;

	public MapZoomControls(Context context, final MapView mapView) {
		this.mapView = mapView;
		this.zoomControls = new android.widget.ZoomControls(context);
		this.showMapZoomControls = false;
		this.zoomControls.setVisibility(View.GONE);
		this.zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapView.zoomIn();
			}
		});
		this.zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapView.zoomOut();
			}
		});
		mapView.addView(this.zoomControls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public int getMeasuredHeight() {
		return this.zoomControls.getMeasuredHeight();
	}

	public int getMeasuredWidth() {
		return this.zoomControls.getMeasuredWidth();
	}

	public float getZoomLevelMax() {
		return this.zoomLevelMax;
	}

	public float getZoomLevelMin() {
		return this.zoomLevelMin;
	}

	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		this.zoomControls.measure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Places the buttons inside the map view (coordinates of the map view in its parent).
	 */
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (!changed) {
			return;
		}
		int zoomControlsWidth = this.zoomControls.getMeasuredWidth();
		int zoomControlsHeight = this.zoomControls.getMeasuredHeight();
		int width = right - left;
		int height = bottom - top;

		int positionLeft;
		switch (ZOOM_CONTROLS_GRAVITY & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.LEFT:
				positionLeft = 0;
				break;
			case Gravity.CENTER_HORIZONTAL:
				positionLeft = (width - zoomControlsWidth) / 2;
				break;
			default:
				positionLeft = width - zoomControlsWidth;
				break;
		}

		int positionTop;
		switch (ZOOM_CONTROLS_GRAVITY & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				positionTop = 0;
				break;
			case Gravity.CENTER_VERTICAL:
				positionTop = (height - zoomControlsHeight) / 2;
				break;
			default:
				positionTop = height - zoomControlsHeight;
				break;
		}

		this.zoomControls.layout(positionLeft, positionTop, positionLeft + zoomControlsWidth,
				positionTop + zoomControlsHeight);
	}

	public void setShowMapZoomControls(boolean showMapZoomControls) {
		this.showMapZoomControls = showMapZoomControls;
		this.zoomControls.setVisibility(showMapZoomControls ? View.VISIBLE : View.GONE);
	}

	/**
	 * @param zoomLevelMax the highest zoom level the map may take; not below the minimum.
	 */
	public void setZoomLevelMax(float zoomLevelMax) {
		if (zoomLevelMax < this.zoomLevelMin) {
			throw new IllegalArgumentException("zoomLevelMax " + zoomLevelMax + " < zoomLevelMin " + this.zoomLevelMin);
		}
		this.zoomLevelMax = zoomLevelMax;
	}

	/**
	 * @param zoomLevelMin the lowest zoom level the map may take; not above the maximum.
	 */
	public void setZoomLevelMin(float zoomLevelMin) {
		if (zoomLevelMin > this.zoomLevelMax) {
			throw new IllegalArgumentException("zoomLevelMin " + zoomLevelMin + " > zoomLevelMax " + this.zoomLevelMax);
		}
		this.zoomLevelMin = zoomLevelMin;
	}

	/**
	 * Enables or disables the buttons for the new zoom level (zoom-in off at the maximum, zoom-out off at the
	 * minimum).
	 */
	public void updateZoomLevel(final float zoomLevel) {
		Runnable update = new Runnable() {
			@Override
			public void run() {
				MapZoomControls.this.zoomControls.setIsZoomInEnabled(zoomLevel < MapZoomControls.this.zoomLevelMax);
				MapZoomControls.this.zoomControls.setIsZoomOutEnabled(zoomLevel > MapZoomControls.this.zoomLevelMin);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			update.run();
		} else {
			this.handler.post(update);
		}
	}
}
