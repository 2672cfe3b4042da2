package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListOverlay implements Overlay{

	/** The overlayItems should only be accessed in a synchronized way. */
	private final List<OverlayItem> overlayItems = Collections.synchronizedList(new ArrayList<OverlayItem>());

	@Override
	public synchronized void draw(final BoundingBox boundingBox, final float zoomLevel, final Canvas canvas, final float mMapScale, int centerX, int centerY, float mDegree) {
		// With a 1000-pixel wide canvas and mMapScale 2, the left edge below moves 1000*0.5*1/2 =
		// 250 pixels; at mMapScale 1 nothing moves.
		double canvasPixelLeft = MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
		double canvasPixelTop = MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);

		/*
		 * Shift the top-left canvas position so that the overlays stay aligned
		 * when the map is scaled around the canvas center.
		 */
		Point canvasPosition = new Point(canvasPixelLeft - canvas.getWidth() * 0.5 * (mMapScale - 1) / mMapScale, canvasPixelTop
				- canvas.getHeight() * 0.5 * (mMapScale - 1) / mMapScale);
		// The list's own lock is held for the whole loop, so callers that also lock it cannot add
		// or remove items between the size read and the last get.
		synchronized (this.overlayItems) {
			int numberOfOverlayItems = this.overlayItems.size();
			for (int i = 0; i < numberOfOverlayItems; i++) {
				OverlayItem overlayItem = this.overlayItems.get(i);
				overlayItem.draw(boundingBox, zoomLevel, canvas, canvasPosition, centerX, centerY, mDegree);
			}
		}
	}

	/**
	 * Calling this method is thread safe.
	 * 
	 * @return a reference to the list with the OverlayItems (no defensive copy). The returned reference is never null.
	 */
	public List<OverlayItem> getOverlayItems() {
		// This returns the live list, not a copy. Code that iterates it must lock on the list, as
		// draw does.
		synchronized (this.overlayItems) {
			return this.overlayItems;
		}
	}
	
	
}
