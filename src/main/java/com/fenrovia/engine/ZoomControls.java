package com.fenrovia.engine;

import android.content.Context;

/**
 * The name the 002 generation uses for {@link MapZoomControls}: the same component.
 */
public class ZoomControls extends MapZoomControls {
	public ZoomControls(Context context, MapView mapView) {
		super(context, mapView);
	}
}
