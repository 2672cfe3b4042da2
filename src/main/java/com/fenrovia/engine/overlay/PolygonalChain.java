package com.fenrovia.engine.overlay;

import android.graphics.Path;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An ordered chain of geographical points, drawn as a line or (closed) as a polygon ring.
 */
public class PolygonalChain {
	private final List<GeoPoint> geoPoints;

	/**
	 * @param geoPoints the points of this chain (may be null for an empty chain). The points are copied.
	 */
	public PolygonalChain(Collection<GeoPoint> geoPoints) {
		if (geoPoints == null) {
			this.geoPoints = Collections.synchronizedList(new ArrayList<GeoPoint>());
		} else {
			this.geoPoints = Collections.synchronizedList(new ArrayList<GeoPoint>(geoPoints));
		}
	}

	/**
	 * @return a thread safe, live list of the points of this chain.
	 */
	public List<GeoPoint> getGeoPoints() {
		return this.geoPoints;
	}

	/**
	 * Builds the screen path of this chain.
	 *
	 * @param zoomLevel          the zoom level of the map.
	 * @param canvasPosition     the map pixel coordinates of the top-left canvas corner.
	 * @param closeAutomatically whether the path is closed back to the first point.
	 * @param rotationX          x of the rotation center.
	 * @param rotationY          y of the rotation center.
	 * @param rotation           the map rotation in degrees.
	 * @return the path, or null if the chain has fewer than two points.
	 */
	public Path draw(float zoomLevel, Point canvasPosition, boolean closeAutomatically, int rotationX, int rotationY,
			float rotation) {
		synchronized (this.geoPoints) {
			int numberOfGeoPoints = this.geoPoints.size();
			if (numberOfGeoPoints < 2) {
				return null;
			}

			Path path = new Path();
			for (int i = 0; i < numberOfGeoPoints; ++i) {
				float[] xy = OverlayUtils.toScreen(this.geoPoints.get(i), zoomLevel, canvasPosition, rotationX,
						rotationY, rotation);
				if (i == 0) {
					path.moveTo(xy[0], xy[1]);
				} else {
					path.lineTo(xy[0], xy[1]);
				}
			}

			if (closeAutomatically) {
				path.close();
			}
			return path;
		}
	}
}
