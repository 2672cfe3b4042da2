package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;

import java.util.List;

/**
 * A layer of {@link OverlayItem}s drawn on top of the map.
 */
public interface Overlay {
	/**
	 * Draws all items of this overlay.
	 *
	 * @param boundingBox the geographical area of the canvas.
	 * @param zoomLevel   the current zoom level of the map.
	 * @param canvas      the canvas to draw on.
	 * @param mapScale    the scale applied around the canvas center (1 when none).
	 * @param centerX     x of the rotation center (the view center) in pixels.
	 * @param centerY     y of the rotation center (the view center) in pixels.
	 * @param degree      the rotation of the map in degrees.
	 */
	void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, float mapScale, int centerX, int centerY,
			float degree);

	/**
	 * @return the live list of the items of this overlay.
	 */
	List<OverlayItem> getOverlayItems();
}
