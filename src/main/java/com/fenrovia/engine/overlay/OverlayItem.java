package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

/**
 * A single drawable element of an {@link Overlay}.
 */
public interface OverlayItem {
	/**
	 * Draws this item.
	 *
	 * @param boundingBox    the geographical area of the canvas.
	 * @param zoomLevel      the current zoom level of the map.
	 * @param canvas         the canvas to draw on.
	 * @param canvasPosition the map pixel coordinates of the top-left canvas corner at this zoom level.
	 * @param rotationX      x of the rotation center (the view center) in pixels.
	 * @param rotationY      y of the rotation center (the view center) in pixels.
	 * @param rotation       the rotation of the map in degrees.
	 * @return true if something was drawn.
	 */
	boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition, int rotationX,
			int rotationY, float rotation);
}
