/*
 * Holds one map shape's display attributes and GeoPoint list, and derives a center position from
 * the points. setPoints treats a list whose first and last points differ as an open line centered
 * on its last point. Otherwise it projects the points to Mercator pixels at zoom 22, computes the
 * area-weighted centroid, and converts that back to latitude and longitude. Overlays sort by rank,
 * and paint sets sort by name.
 */
package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class PolygonOverlay implements Comparable {
    private byte layer = (byte) 0;
    int rank = 0;
    byte style = (byte) 0;
    String title;
    String snippet;
    String description;
    String url;
    
    String label;
    String category;
    String group;

    boolean selected = false;
    boolean highlighted = false;
    boolean clickable = true;
    int minZoom = Integer.MAX_VALUE;

    Drawable icon = null;
    private List<GeoPoint> points = new ArrayList<GeoPoint>();
    ArrayList markers = new ArrayList();
    private PaintSet paintSet;
    private boolean closed;
    private double centerLatitude;
    private double centerLongitude;
    double scale = 0;
    boolean dirty = false;

    PolygonOverlay() {
        this.snippet = null;
        this.description = null;
        this.url = null;
        
        this.label = null;
        this.category = null;
        this.group = null;
        
        this.paintSet = new PaintSet();
        this.closed = true;
        this.icon = null;
    }

    final PaintSet getPaintSet() {
        return this.paintSet;
    }

    final void setPaintSet(PaintSet paintSet) {
        this.paintSet = paintSet;
    }

    final List<GeoPoint> getPoints() {
        return this.points;
    }

    /**
     * The list is stored as given. With more than one point, GeoPoint.compareTo between the first
     * and last points decides whether the ring is closed.
     */
    final void setPoints(ArrayList arrObj) {
        this.points = arrObj;
        if (arrObj.size() > 1) {
            GeoPoint firstPoint = (GeoPoint) arrObj.get(0);
            GeoPoint lastPoint = (GeoPoint) arrObj.get(arrObj.size() - 1);
            if (firstPoint.compareTo(lastPoint) != 0) {
                closed = false;
                centerLongitude = lastPoint.longitude;
                centerLatitude = lastPoint.latitude;
                return;
            }
            this.closed = true;
        }

        PixelPoint relindex = null;
        // The extra slot repeats the first vertex so that the loop below can always pair i with
        // i+1. When the caller has already closed the ring, that extra edge runs from the first
        // point to itself and adds nothing.
        PixelPoint[] pointsArray = new PixelPoint[(arrObj.size() + 1)];

        int i = 0;
        double[] xy;
        PixelPoint rel_point = null;
        Iterator it=arrObj.iterator();
        while (it.hasNext()) {
        	GeoPoint point = (GeoPoint) it.next();
        	xy = new double[] {MercatorProjection.longitudeToPixelX(point.longitude, (byte) 22), MercatorProjection.latitudeToPixelY(point.latitude, (byte) 22)};
            if (i == 0) {
        		relindex = new PixelPoint(xy[0], xy[1]);
        	}
        		
            //polygon vertices in pixels relative to the first point; the first point also closes the ring
            rel_point = new PixelPoint(xy[0] - relindex.x, xy[1] - relindex.y);
            if (i == 0) {
                pointsArray[arrObj.size()] = rel_point;
            }
            pointsArray[i] = rel_point;
            i++;
        }

        double cx = 0.0d;
        double cy = 0.0d;
        double a = 0.0d;
        for (i = 0; i < pointsArray.length - 1; i++) {
            // These are shoelace sums: each term is x_i*y_(i+1) - x_(i+1)*y_i, a totals twice the
            // signed area, and each centroid sum is divided by 3a. For example, the ring
            // (0,0),(6,0),(0,6) gives a = 36 and sums of 216, so the centroid is (2,2). The
            // orientation sign cancels in the division.
            double common_area = (-pointsArray[i].y * pointsArray[i + 1].x) - (-pointsArray[i].x * pointsArray[i + 1].y);
            cx += (pointsArray[i].x + pointsArray[i + 1].x) * common_area;
            cy += (pointsArray[i].y + pointsArray[i + 1].y) * common_area;
            a += common_area;
        }
        //center in pixels relative to relindex
        PixelPoint centroid = new PixelPoint(cx / (a * 3), cy / (a * 3));
        try {
            //calculate absolute pixel coordinates (relindex + centroid), and transform them to lon/lat
            double longitude = MercatorProjection.pixelXToLongitude(relindex.x + centroid.x, (byte) 22);
            centerLatitude = MercatorProjection.pixelYToLatitude(relindex.y + centroid.y, (byte) 22);
            centerLongitude = longitude;
        } catch (IllegalArgumentException e) {
            // If the pixel position cannot be converted back, the last point is used as the
            // center.
            GeoPoint lp = (GeoPoint) arrObj.get(arrObj.size() - 1);
            centerLongitude = lp.longitude;
            centerLatitude = lp.latitude;
        }
    }

    /**
     * Orders by ascending rank; equal ranks return -1, never 0.
     */
    public final int compareTo(Object obj) {
    	PolygonOverlay t = (PolygonOverlay) obj;
        if (this.rank > t.rank) {
            return 1;
        }
        return -1;
    }

    final class PixelPoint {
        final double x;
        final double y;
        private PolygonOverlay owner;

        PixelPoint(double x, double y) {
            this.owner = PolygonOverlay.this;
            this.x = x;
            this.y = y;
        }
    }

    static final class PaintSet implements Comparable {
        String name;
        Paint text;
        Paint stroke;
        Paint fill;
        Paint shadow;
        byte alignment;
        byte anchor;

        public PaintSet() {
            this.alignment = (byte) 0;
            this.anchor = (byte) 0;
        }

        public final int compareTo(Object obj) {
            // name must be set on both paint sets before they are compared.
            return this.name.compareTo(((PaintSet) obj).name);
        }
    }

	public final boolean isClosed() {
		return closed;
	}

	public final double getCenterLatitude() {
		return centerLatitude;
	}

	public final double getCenterLongitude() {
		return centerLongitude;
	}
}
