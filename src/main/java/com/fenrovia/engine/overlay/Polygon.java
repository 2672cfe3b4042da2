package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * An area bounded by one or more closed {@link PolygonalChain}s (outer ring and holes, even-odd rule), filled
 * with one paint and outlined with another. Either paint may be null.
 */
public class Polygon implements OverlayItem {
	private final Paint paintFill;
	private final Paint paintStroke;
	private final List<PolygonalChain> polygonalChains;

	public Polygon(List<PolygonalChain> polygonalChains, Paint paintFill, Paint paintStroke) {
		this.polygonalChains = polygonalChains == null ? new ArrayList<PolygonalChain>() : polygonalChains;
		this.paintFill = paintFill;
		this.paintStroke = paintStroke;
	}

	@Override
	public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition,
			int rotationX, int rotationY, float rotation) {
		if (this.polygonalChains.isEmpty() || (this.paintStroke == null && this.paintFill == null)) {
			return false;
		}

		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		boolean empty = true;
		for (PolygonalChain polygonalChain : this.polygonalChains) {
			if (polygonalChain == null) {
				continue;
			}
			Path chainPath = polygonalChain.draw(zoomLevel, canvasPosition, true, rotationX, rotationY, rotation);
			if (chainPath != null) {
				path.addPath(chainPath);
				empty = false;
			}
		}
		if (empty) {
			return false;
		}

		if (this.paintFill != null) {
			canvas.drawPath(path, this.paintFill);
		}
		if (this.paintStroke != null) {
			canvas.drawPath(path, this.paintStroke);
		}
		return true;
	}
}
