/*
 * Stores a map shape's points, style and display flags, and derives a center when the points are
 * set. setPoints projects the points to pixel coordinates at zoom 22 and takes the polygon
 * centroid for closed rings, or the last point for open lines. Shapes sort by rank and styles by
 * label. toMercator and fromMercator convert statically between degrees and Mercator coordinates.
 */
package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for shapes drawn on the map, holding their geometry, styling and display flags.
 */
class MapShape implements Comparable {

    String id; // identifier of this shape
    byte order = 0;
    int rank = 0; // sort key used by compareTo
    int flags = 0;
    private List<GeoPoint> points = new ArrayList<>();
    List<Integer> pointIndices = new ArrayList<>();
    private Style style = new Style();
    /**
     * setPoints leaves this unchanged for lists of fewer than two points.
     */
    private boolean closed = true; // true when the first and last points coincide

    boolean visible = false;

    /**
     * Indicate this is the selected shape
     */
    boolean selected = false;

    /**
     * Indicate this shape is clickable
     */
    boolean clickable = false;

    /**
     * Indicate this shape is enabled
     */
    boolean enabled = true;

    boolean dirty = false;

    Drawable icon = null;

    String title;

    double scale = 0;

    boolean animated = false;

    int level;

    String tagOne = null;
    String tagTwo = null;
    String tagThree = null;
    String tagFour = null;
    String tagFive = null;
    String tagSix = null;
    String tagSeven = null;
    String tagEight = null;
    String tagNine = null;
    String tagTen = null;
    String tagEleven = null;
    String tagTwelve = null;

    double weight = 0;

    int minZoom = Integer.MAX_VALUE;
    private double centerLat;
    private double centerLng;

    /**
     * Longitude scales linearly, so ±180 maps to ±2.003750834E07. Latitude goes through ln(tan(45°
     * + lat/2)), is turned back into degrees and takes the same scale. Example: (90, 0) gives
     * (1.001875417E07, 0), because tan 45° = 1 and ln 1 = 0.
     */
    static double[] toMercator(double longitude, double latitude) {
        double mercatorX = longitude * 2.003750834E07 / 180;
        double mercatorY = Math.log(Math.tan((90 + latitude) * Math.PI / 360)) / (Math.PI / 180);
        mercatorY = mercatorY * 2.003750834E07 / 180;
        return new double[] { mercatorX, mercatorY };
    }

    /**
     * Inverse of toMercator: y is rescaled to degrees and passed through 2·atan(e^y) − 90°, so (0,
     * 0) maps back to (0, 0).
     */
    static double[] fromMercator(double mercatorX, double mercatorY) {
        double longitude = mercatorX / 2.003750834E07 * 180;
        double latitude = mercatorY / 2.003750834E07 * 180;
        latitude = 180 / Math.PI * (2 * Math.atan(Math.exp(latitude * Math.PI / 180)) - Math.PI / 2);
        return new double[] { longitude, latitude };
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isClosed() {
        return closed;
    }

    public double getCenterLat() {
        return centerLat;
    }

    public double getCenterLng() {
        return centerLng;
    }

    Style getStyle() {
        return style;
    }

    void setStyle(Style value) {
        style = value;
    }

    float getMinWidth() {
        return style.minWidth;
    }

    float getMaxWidth() {
        return style.maxWidth;
    }

    List<GeoPoint> getPoints() {
        return points;
    }

    /**
     * Keeps the caller's list itself, not a copy, and recomputes the center on every call.
     */
    void setPoints(List<GeoPoint> pointList) {
        points = pointList;
        if (pointList != null && pointList.size() > 1) {

            // With at least two points and different ends the shape is an open line: its center is
            // the last point and no centroid is computed.
            if (pointList.get(0).compareTo(pointList.get(pointList.size() - 1)) != 0) {
                this.closed = false;
                GeoPoint p = pointList.get(pointList.size() - 1);
                centerLng = p.longitude;
                centerLat = p.latitude;
                return;
            } else {
                this.closed = true;
            }
        }

        // One extra slot repeats the first point so the ring closes; for an already closed list
        // that extra edge has zero length and adds nothing.
        PixelPoint[] p = new PixelPoint[pointList.size() + 1];
        int i = 0;
        PixelPoint origin = null;
        for (GeoPoint point : pointList) {
            // Projected at zoom 22 and shifted so the first point is (0, 0), which keeps the
            // products summed in centroid small.
            double x = MercatorProjection.longitudeToPixelX(point.longitude, 22);
            double y = MercatorProjection.latitudeToPixelY(point.latitude, 22);
            double[] r = new double[] { x, y };
            if (i == 0) {
                origin = new PixelPoint(r[0], r[1]);
            }
            PixelPoint diff = new PixelPoint(r[0] - origin.x, r[1] - origin.y);
            if (i == 0) {
                p[pointList.size()] = diff;
            }
            p[i++] = diff;
        }
        // A single point or an all-collinear ring gives zero weights, so the centroid is 0/0 =
        // NaN; the NaN check and the exception branch then fall back to the last point.
        PixelPoint centroidPoint = centroid(p);
        try {
            // The origin offset removed earlier is added back before converting to degrees.
            double longitude = MercatorProjection.pixelXToLongitude(centroidPoint.x + origin.x, 22);
            double latitude = MercatorProjection.pixelYToLatitude(centroidPoint.y + origin.y, 22);
            if (Double.isNaN(longitude) || Double.isNaN(latitude)) {
                GeoPoint p2 = pointList.get(pointList.size() - 1);
                centerLng = p2.longitude;
                centerLat = p2.latitude;
                return;
            }

            centerLat = latitude;
            centerLng = longitude;
        } catch (IllegalArgumentException e) {
            GeoPoint p2 = pointList.get(pointList.size() - 1);
            centerLng = p2.longitude;
            centerLat = p2.latitude;
        }
    }

    /**
     * Returns only 1 or -1; equal ranks give -1 whichever shape is asked first.
     */
    public int compareRank(MapShape other) {
        return this.rank > other.rank ? 1 : -1;
    }

    static class Style implements Comparable {

        float minWidth = 0;
        float maxWidth = 23;
        float minHeight = 0;
        float maxHeight = 23;

        Paint strokePaint;
        Paint textPaint;
        Paint fillPaint;
        Paint backgroundPaint;
        String label;

        /**
         * Orders styles by label text with String.compareTo, so labels must be set before styles
         * are sorted.
         */
        public int compareLabel(Style other) {
            return this.label.compareTo(other.label);
        }

        @Override
        public int compareTo(Object o) {
            return this.compareLabel((Style) o);
        }
    }

    class PixelPoint {

        final double x;

        final double y;

        PixelPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Shoelace formula over consecutive pairs, expecting the last point to repeat the first. The
     * unit square (0,0),(1,0),(1,1),(0,1),(0,0) gives 2 × 0.5 = 1; clockwise order gives a
     * negative result.
     */
    public double signedArea(PixelPoint[] p) {
        double area = 0;
        for (int i = 0; i < p.length - 1; i++) {
            area += p[i].x * p[i + 1].y - p[i].y * p[i + 1].x;
        }
        return area * .5f;
    }

    /**
     * Each edge weight w is the cross product of its end points, and the sums of (xi + xi+1)·w are
     * divided by 3·Σw, where Σw is twice the signed area. For the unit square, Σw = 2 and both
     * sums are 3, giving (0.5, 0.5).
     */
    public PixelPoint centroid(PixelPoint[] p) {
        double x = 0;
        double y = 0;
        double A = 0;
        for (int i = 0; i < p.length - 1; i++) {
            double w = -(p[i].y * p[i + 1].x - p[i].x * p[i + 1].y);
            x += (p[i].x + p[i + 1].x) * w;
            y += (p[i].y + p[i + 1].y) * w;
            A += w;
        }
        return new PixelPoint(x / (3 * A), y / (3 * A));
    }

    @Override
    public int compareTo(Object o) {
        return this.compareRank((MapShape) o);
    }

}
