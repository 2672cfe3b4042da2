/*
 * Describes a named map area on one floor: its id, level, names in several languages, type data
 * and a boundary polygon of geographic vertices. setVertexList stores the polygon and derives the
 * center returned by getCenterLatitude and getCenterLongitude; until it runs, both read 0.
 * isInRegion tests points against the same vertex list. getName picks a label by the class-wide
 * FONT_LANGUAGE setting.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocationRegion {
	final class PixelPoint {
		final double x, y;

		PixelPoint(double a, double b) {
			this.x = a;
			this.y = b;
		}
	}

	public long id;
	public int level;
	public String label;
	double centerLongitude, centerLatitude;
	FloorMap floorInfo;
	
	public Beacon beacon = null;

	public String chinese_t = null, chinese_s = null, english = null, japanese = null;

	public int self = Integer.MAX_VALUE;
	public List<Integer> goToList = new ArrayList<Integer>();

	public List<SAILS.GeoNode> mBoundaryVertexList = new ArrayList<SAILS.GeoNode>();
	
	public String getFloorName() {
		return ((floorInfo == null) ? null : floorInfo.folderName);
	}

	public String getFloorDescription() {
		// Unlike getFloorName, this method and getFloorNumber dereference floorInfo without a null
		// check.
		return floorInfo.floorLabel;
	}

	public int getFloorNumber() {
		return floorInfo.floorNumber;
	}

	// language support for this location region
	public static final int NORMAL = 0;
	public static final int ENGLISH = 1;
	public static final int CHINESE_BIG5 = 2; // Traditional Chinese
	public static final int CHINESE_SM = 3; // Simplified Chinese
	public static final int JAPANESE = 4;
	/**
	 * This field is static, so one setting governs getName for every region.
	 */
	public static int FONT_LANGUAGE = CHINESE_BIG5;

	public String getName() {
		// Returns null when the chosen translation was never set; a FONT_LANGUAGE value outside
		// the listed cases falls through to the raw label.
		switch (FONT_LANGUAGE) {
		case NORMAL: {
			return label.replace(" - ", "");
		}
		case ENGLISH: {
			return english;
		}
		case CHINESE_BIG5: {
			return chinese_t;
		}
		case CHINESE_SM: {
			return chinese_s;
		}
		case JAPANESE: {
			return japanese;
		}
		}
		return label;
	}

	// Comparator for sorting location regions list
	static final class LevelComparator implements Comparator {
		@Override
		public final int compare(final Object leftObject, final Object rightObject) {
			final LocationRegion leftKey = (LocationRegion) leftObject;
			final LocationRegion rightKey = (LocationRegion) rightObject;

			// Regions with higher levels sort first.
			if (leftKey.level < rightKey.level) {
				return 1;
			} else if (leftKey.level == rightKey.level) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	public String type = null;
	public String subtype = null;
	public double fusionCoefficient = 0;

	public boolean isInRegion(double lon, double lat) {
		// Fewer than three vertices cannot enclose an area.
		if (mBoundaryVertexList.size() < 3)
			return false;
		boolean inside = false;
		// Even-odd ray casting with longitude as x and latitude as y: each edge that straddles lat
		// and lies east of the point flips inside. The straddle test runs first, so the division
		// never gets two equal latitudes.
		for (int i = 0, j = mBoundaryVertexList.size() - 1; i < mBoundaryVertexList.size(); j = i++) {
			if (((mBoundaryVertexList.get(i).latitude > lat) != (mBoundaryVertexList.get(j).latitude > lat))
					&& (lon < (mBoundaryVertexList.get(j).longitude - mBoundaryVertexList
							.get(i).longitude)
							* (lat - mBoundaryVertexList.get(i).latitude)
							/ (mBoundaryVertexList.get(j).latitude - mBoundaryVertexList
									.get(i).latitude)
							+ mBoundaryVertexList.get(i).longitude)) {
				inside = !inside;
			}
		}
		
		return inside;
	}

	// Path related members
	boolean hasNodeFlag = false;

	ArrayList pathNodes = null;
	
	public boolean hasPathNode() {
		return (pathNodes == null || pathNodes.size() == 0 ? false : true);
	}

	public double getCenterLongitude() {
		return centerLongitude;
	}

	public double getCenterLatitude() {
		return centerLatitude;
	}

	public void setVertexList(List<SAILS.GeoNode> l) {
		// A single vertex only sets the center; the boundary list keeps its previous value, so
		// isInRegion is unaffected.
		if(l.size() == 1){
			centerLatitude = l.get(0).latitude;
			centerLongitude = l.get(0).longitude;
			return;
		}
		// Keeps a reference to the caller's list rather than a copy.
		mBoundaryVertexList = l;
		// One extra slot holds a copy of the first point, which closes the polygon for the edge
		// loop below.
		PixelPoint[] pixelPoints = new PixelPoint[l.size() + 1];
		int counter = 0;
		PixelPoint refP = null;
		for (SAILS.GeoNode g : l) {
			// Zoom level 22 projects each vertex into planar pixel coordinates, where the area
			// sums below apply.
			double x = MercatorProjection.longitudeToPixelX(g.longitude, (byte) 22);
			double y = MercatorProjection.latitudeToPixelY(g.latitude, (byte) 22);
			PixelPoint p = new PixelPoint(x, y);
			if (counter == 0) // Use the first PixelPoint as the reference point and offset all point coordinates by it, for area computation
				refP = p;
			p = new PixelPoint(p.x - refP.x, p.y - refP.y);

			// making last the same as first!
			if (counter == 0)
				pixelPoints[l.size()] = p;
			pixelPoints[counter] = p;
			counter++;

		}
		// Computing polygon center
		LocationRegion.PixelPoint[] path = pixelPoints;
		double sumX = 0, sumY = 0;
		double area = 0; // twice the signed polygon area
		// loop of (x[i])*(y[i+1])-(x[i+1])*(y[i])

		for (int i = 0; i < path.length - 1; i++) {
			// Worked example: for the square (0,0),(2,0),(2,2),(0,2) the factors are 0, 4, 4 and
			// 0. That makes area 8 and sumX 24, giving a centroid x of 24 / (3 * 8) = 1.
			double factor = -(path[i].y * path[i + 1].x - path[i].x * path[i + 1].y);
			sumX += (path[i].x + path[i + 1].x) * factor;
			sumY += (path[i].y + path[i + 1].y) * factor;
			area += factor;
		}
		// This is computed before the area check; when area is 0 the division yields NaN or
		// infinity, and the value is replaced below.
		PixelPoint centroidPoint = (new LocationRegion.PixelPoint(sumX / (3.0 * area), sumY / (3.0 * area)));
		// Zero area arises when the vertices are collinear; the fallback averages the vertices,
		// leaving out the closing duplicate.
		if (area == 0) {
			sumX = 0;
			sumY = 0;
			for (int i = 0; i < path.length - 1; i++) {
				sumX += path[i].x;
				sumY += path[i].y;
			}
			centroidPoint = new LocationRegion.PixelPoint(sumX / (path.length - 1), sumY / (path.length - 1));
		}
		// Adding refP back undoes the offset before converting to degrees.
		centerLongitude = MercatorProjection.pixelXToLongitude(centroidPoint.x + refP.x, (byte) 22);
		centerLatitude = MercatorProjection.pixelYToLatitude(centroidPoint.y + refP.y, (byte) 22);
	}
}
