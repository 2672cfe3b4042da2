/*
 * Draws its overlay items in list order and keeps text labels from overlapping within one pass. It
 * derives the canvas's top-left map pixel from the bounding box and zoom scale, then hands the
 * same point to every item. Each TextOverlay receives the shared list of labels already drawn in
 * the pass and is added to it only if it reports being drawn, so earlier items win any overlap.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An {@link Overlay} that draws a list of overlay items. Text overlays that
 * would intersect text overlays already drawn in the same pass are skipped.
 */
public class TextListOverlay implements Overlay {
	/**
	 * overlay items managed by this Overlay.
	 */
	private final List<OverlayItem> overlayItems;
	/**
	 * Labels placed during the current pass; each label tests its own bounds against this list.
	 */
	private List<TextOverlay> drawnTextOverlays;

	/**
	 * Default constructor.
	 */
	public TextListOverlay() {
		super();
		this.overlayItems = Collections
				.synchronizedList(new ArrayList<OverlayItem>());
		this.drawnTextOverlays = Collections
				.synchronizedList(new ArrayList<TextOverlay>());
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox,
			float zoomLevel, Canvas canvas, float zoomScale, int center_x,
			int center_y, float rotate) {
		double mapViewPositionX = MercatorProjection.longitudeToPixelX(
				boundingBox.minLongitude, zoomLevel);
		double mapViewPositionY = MercatorProjection.latitudeToPixelY(
				boundingBox.maxLatitude, zoomLevel);

		// This corrects the origin for the zoom scale. Example: width 800 and zoomScale 2 shift it
		// by 800 × 0.5 × 1 / 2 = 200 px; zoomScale 1 gives no shift.
		double x = mapViewPositionX - canvas.getWidth() * 0.5
				* (zoomScale - 1f) / zoomScale;
		double y = mapViewPositionY - canvas.getHeight() * 0.5
				* (zoomScale - 1f) / zoomScale;
		Point point = new Point(x, y);

		// The list is cleared so that labels from the previous frame cannot block this one.
		this.drawnTextOverlays.clear();
		// The list stays locked while iterating, so adds and removes made through the synchronized
		// wrapper wait until the pass ends.
		synchronized (this.overlayItems) {
			for (int index = 0, countPoint = this.overlayItems.size(); index < countPoint; ++index) {
				OverlayItem overlayItem = this.overlayItems.get(index);

				// 如果是文本
				if (overlayItem instanceof TextOverlay) {
					TextOverlay textOverlay = (TextOverlay) overlayItem;
					// The label gets the live list, not a copy, so it sees every label added
					// earlier in this loop.
					textOverlay.textOverlayList = this.drawnTextOverlays;
					overlayItem.draw(boundingBox, zoomLevel, canvas, point,
							center_x, center_y, rotate);
					if (textOverlay.isDrawed()) {
						this.drawnTextOverlays.add(textOverlay);
					}
				}
				// 如果不是文本
				else {
					overlayItem.draw(boundingBox, zoomLevel, canvas, point,
							center_x, center_y, rotate);
				}
			}
		}
	}

	/**
	 * @return the overlay items of this overlay.
	 */
	public List<OverlayItem> getOverlayItems() {
		synchronized (this.overlayItems) {
			// This returns the live synchronized list; callers that iterate it must lock it
			// themselves.
			return this.overlayItems;
		}
	}
}
