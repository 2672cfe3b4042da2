package com.fenrovia.engine.overlay;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

/**
 * Shared placement of a geographical point on the screen: map pixels relative to the canvas, scaled by the
 * screen density around the rotation center and rotated by the map rotation (as the overlay items do).
 */
final class OverlayUtils {
	private OverlayUtils() {
	}

	/**
	 * @return the unrotated offset {x, y} of the point from the rotation center, in map pixels.
	 */
	static double[] offsetFromCenter(GeoPoint geoPoint, float zoomLevel, Point canvasPosition, int rotationX,
			int rotationY) {
		double pixelX = MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - canvasPosition.x;
		double pixelY = MercatorProjection.latitudeToPixelY(geoPoint.latitude, zoomLevel) - canvasPosition.y;
		return new double[] { pixelX - rotationX, pixelY - rotationY };
	}

	/**
	 * @return the screen coordinates {x, y} of the point.
	 */
	static float[] toScreen(GeoPoint geoPoint, float zoomLevel, Point canvasPosition, int rotationX, int rotationY,
			float rotation) {
		double[] d = offsetFromCenter(geoPoint, zoomLevel, canvasPosition, rotationX, rotationY);
		return rotate(d[0], d[1], rotationX, rotationY, rotation);
	}

	/**
	 * Scales the offset (dx, dy) from the center by the screen density and rotates it by the given degrees.
	 */
	static float[] rotate(double dx, double dy, int rotationX, int rotationY, float rotation) {
		double xTemp = dx * ScreenDensity.density;
		double yTemp = dy * ScreenDensity.density;
		double rad = rotation / 180.0 * Math.PI;
		double xPrime = xTemp * Math.cos(rad) - yTemp * Math.sin(rad);
		double yPrime = yTemp * Math.cos(rad) + xTemp * Math.sin(rad);
		return new float[] { (float) (rotationX + xPrime), (float) (rotationY + yPrime) };
	}
}
