package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

/**
 * A line through the points of a {@link PolygonalChain}, drawn with a stroke paint.
 */
public class Polyline implements OverlayItem {
	private final PolygonalChain polygonalChain;
	private final Paint paintStroke;

	public Polyline(PolygonalChain polygonalChain, Paint paintStroke) {
		this.polygonalChain = polygonalChain;
		this.paintStroke = paintStroke;
	}

	@Override
	public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition,
			int rotationX, int rotationY, float rotation) {
		if (this.polygonalChain == null || this.paintStroke == null) {
			return false;
		}

		Path path = this.polygonalChain.draw(zoomLevel, canvasPosition, false, rotationX, rotationY, rotation);
		if (path == null) {
			return false;
		}

		canvas.drawPath(path, this.paintStroke);
		return true;
	}
}
