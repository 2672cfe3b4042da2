/*
 * Stores a map region's point list and display data, and derives an anchor position from the
 * points when setPoints is called. An open line is anchored at its last point. A closed ring is
 * anchored at its area centroid, which is computed on pixel coordinates at zoom 22 after shifting
 * every point by the first one. Regions sort by their order field and styles sort by their name.
 */
package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * A map region: a ring of points with a style, display flags and texts, and
 * an anchor point computed from the ring.
 */
class Region implements Comparable {

    byte kind = 0;
    int order = 0;

    private double latitude;
    private double longitude;
    byte level = 0;
    private List<GeoPoint> points = new ArrayList<GeoPoint>();
    List<Integer> indices = new ArrayList<Integer>();
    String name;
    private Style style = new Style();
    private boolean closed = true;

    boolean visible = false;
    boolean highlighted = false;
    boolean enabled = true;
    boolean expanded = false;

    double rotation = 0.0;
    boolean flagged = false;
    Drawable drawable = null;

    String labelText = null;
    String subtitle = null;
    String category = null;
    String color = null;
    String tag = null;
    String sourceUrl = null;
    String iconUrl = null;
    String iconName = null;

    int minZoom = Integer.MAX_VALUE;

    public String getName() {
        // Returns a new String built from name, so name must be set before this is called.
        return new String(name);
    }

    public boolean isClosed() {
        return closed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int compareTo(Object o) {
        return compareByOrder((Region) o);
    }

    /**
     * Returns the style of this region.
     * 
     * @return The style.
     */
    Style getStyle() {
        return style;
    }

    void setStyle(Style style) {
        this.style = style;
    }

    /**
     * @return the style type
     */
    int getStyleType() {
        // The style type is the style's alignment byte.
        return style.alignment;
    }

    /**
     * @return the region's points
     */
    List<GeoPoint> getPoints() {
        return points;
    }

    /**
     * The points must have been stored before the anchor is derived, because getPoints returns
     * this same list.
     */
    void setPoints(List<GeoPoint> points) {
        this.points = points;
        // A list with fewer than two points skips the open-line test and goes straight to the
        // centroid path, with closed left unchanged.
        if (points != null && points.size() > 1) {
            GeoPoint last, first;
            first = points.get(0);
            last = points.get(points.size() - 1);
            // an open line is anchored at its last point
            if (first.compareTo(last) != 0) {
                closed = false;
                this.longitude = last.longitude;
                this.latitude = last.latitude;
                return;
            }
            closed = true;
        }

        // The array has one slot more than the point list. The last slot repeats the first point,
        // so the edge loops over i and i + 1 also cover the closing edge.
        PixelPoint coords[] = new PixelPoint[points.size() + 1];
        PixelPoint winding;

        // compute the offsets from the first coordinate and shift
        double dX, dY;
        PixelPoint offset = null;
        int index = 0;
        for (GeoPoint point : points) {
            // Every point is projected at zoom 22 and then shifted by the first point's pixel
            // position. This keeps the values in the cross products small, and the shift is added
            // back after the centroid is found.
            dX = MercatorProjection.longitudeToPixelX(point.longitude, 22);
            dY = MercatorProjection.latitudeToPixelY(point.latitude, 22);
            if (index == 0) {
                offset = new PixelPoint(dX, dY);
            }
            winding = new PixelPoint(dX - offset.pixelX, dY - offset.pixelY);
            if (index == 0) {
                coords[points.size()] = winding;
            }
            coords[index] = winding;
            index++;
        }
        // centroid of the shifted ring, moved back to map pixels

        PixelPoint mapPoint = computeCentroid(coords);
        // When converting the centroid back to degrees throws IllegalArgumentException, the region
        // falls back to its last point.
        try {
            double longitude = MercatorProjection.pixelXToLongitude(mapPoint.pixelX + offset.pixelX, 22);
            this.latitude = MercatorProjection.pixelYToLatitude(mapPoint.pixelY + offset.pixelY, 22);
            this.longitude = longitude;
        } catch (IllegalArgumentException e) {
            GeoPoint point = points.get(points.size() - 1);
            this.longitude = point.longitude;
            this.latitude = point.latitude;
        }
    }

    /**
     * Returns 1 only when this region's order is greater. Equal and smaller orders both return -1,
     * so the method never reports two regions as equal.
     */
    public int compareByOrder(Region r1) {
        if (this.order > r1.order) {
            return 1;
        } else {
            return -1;
        }
    }

    class PixelPoint {
        PixelPoint(double x, double y) {
            this.pixelX = x;
            this.pixelY = y;
        }

        final double pixelX;
        final double pixelY;
    }

    /**
     * Shoelace formula; the path must repeat its first point at the end, as setPoints builds it.
     * For the square (0,0),(2,0),(2,2),(0,2),(0,0) the terms are 0, 4, 4 and 0, which gives 8 *
     * 0.5 = 4.
     */
    public double computeSignedArea(PixelPoint[] path) {
        double area = 0;

        for (int i = 0; i < path.length - 1; i++) {
            final int addX = i;
            final int addY = i + 1;
            area += path[addX].pixelX * path[addY].pixelY - path[addY].pixelX
                    * path[addX].pixelY;
        }
        return area * 0.5;
    }

    public PixelPoint computeCentroid(PixelPoint[] path) {
        double cx = 0, cy = 0;
        double signedArea = 0;

        for (int i = 0; i < path.length - 1; i++) {
            final int addX = i;
            final int addY = i + 1;
            // a1 is the cross product xi*y(i+1) - x(i+1)*yi. The sum of a1 is twice the signed
            // area, so dividing by 3 * signedArea equals the usual division by 6A.
            double a1 = -(path[addX].pixelY * path[addY].pixelX - path[addX].pixelX
                    * path[addY].pixelY);
            cx += (path[addX].pixelX + path[addY].pixelX) * a1;
            cy += (path[addX].pixelY + path[addY].pixelY) * a1;
            signedArea += a1;
        }

        // For the same square a1 is 0, 4, 4 and 0, so cx = 24 / 24 = 1 and cy = 24 / 24 = 1, which
        // gives the centre (1,1). When every point lies on one line, signedArea is 0 and the
        // division gives NaN or infinity.
        return new PixelPoint(cx / (3 * signedArea), cy / (3 * signedArea));
    }

    /**
     * Spherical Mercator in metres, scaled by half the circumference: longitude 180 maps to x =
     * halfCircumference, and latitude 0 maps to y = 0.
     */
    static double[] toMercator(double longitude, double latitude) {
        double halfCircumference = 2.003750834E07;
        double x = longitude * halfCircumference / 180.0;
        double RPD = (Math.PI / 180.0);
        double y = Math.log(Math.tan((90.0 + latitude) * Math.PI / 360.0))
                / RPD * halfCircumference / 180.0;
        return new double[] { x, y };
    }

    /**
     * Inverse of toMercator: x is scaled back to degrees, and y goes through exp and atan to give
     * latitude, so (0, 0) returns (0, 0).
     */
    static double[] fromMercator(double x, double y) {
        double halfCircumference = 2.003750834E07;
        double DPR = (180.0 / Math.PI);
        double longitude = x / halfCircumference * 180.0;
        double latitude = DPR * (2.0 * Math.atan(Math.exp(y / halfCircumference
                * 180.0 * Math.PI / 180.0)) - Math.PI / 2.0);
        return new double[] { longitude, latitude };
    }

    /**
     * Paints and name of a region style.
     */
    static class Style implements Comparable {
        byte alignment = 0;
        byte weight = 0;
        String styleName;

        Paint strokePaint;
        Paint outlinePaint;
        Paint fillPaint;
        Paint textPaint;

        /**
         * Both styles need a non-null styleName.
         */
        public int compareByName(Style t1) {
            return this.styleName.compareTo(t1.styleName);
        }

        @Override
        public int compareTo(Object o) {
            return compareByName((Style) o);
        }
    }

};
