/*
 * Converts between geographic points and screen pixels for the map, and also gives the
 * meter-to-pixel scale, the visible spans and a rotation-aware point conversion.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.GeoPoint;

public interface Projection {
	public Point toPixels(GeoPoint in, Point out);
	
	public GeoPoint fromPixels(int x, int y);
	
	public float metersToPixels(float latitude, float meters);
	
	public double getLongitudeSpan();
	
	public double getLatitudeSpan();
	
	public Point toPoint(GeoPoint in, Point out, float rotation);
	
}
