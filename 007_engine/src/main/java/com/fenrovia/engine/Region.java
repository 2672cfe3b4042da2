/*
 * Holds one map region: its vertices, drawing style, labels in several languages, type data and 3D
 * extrusion settings, mostly as public fields with plain accessors. setVertexList is the setter
 * with logic: it decides whether the outline is closed and derives the center, using centroid over
 * Mercator pixel coordinates at zoom 22. isInRegion tests a longitude/latitude against the
 * vertices, and compareTo orders regions by stack. Two static helpers convert between degrees and
 * spherical Mercator meters.
 */
package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

public class Region implements Comparable<Region> {
    
    public byte advertisingLevel = 0;
    public int stack = 0;
    public byte level = 0;
    public List<GeoPoint> vertexList = new ArrayList<GeoPoint>();
    public List<Integer> goToList = new ArrayList<Integer>();
    public String label;
    public Render render = new Render();
    public boolean closed = true;
    public boolean iconCenter = false;
    public Drawable icon = null;
    public boolean showLabel = false;
    public boolean showRegion = true;
    public boolean navi = false;
    public boolean gateway = false;
    public boolean isWall = false;
    public boolean isFrame = false;
    public double fusionCoefficient = 0;
    public boolean isUseTriLocating = false;
    public String chinese_t = null;
    public String chinese_s = null;
    public String english = null;
    public String japanese = null;
    public String type = null;
    public String subtype = null;
    public String url = null;
    public String uuid = null;
    public long id = 0;
    public String title = null;
    public String icon_sails = null;
    public int self = Integer.MAX_VALUE;
    /**
     * Derived by setVertexList; for an open outline this is the last vertex, not a centroid.
     */
    public double centerLat;
    public double centerLon;
    // set up 3D info
    public boolean show3D = false;
    public String fill3dColor = null;//"#FF0000"
    public String fillExtrusionBase = null;//"0"
    public String fillExtrusionHeight = null;//"1.5"
    public String lineColor = null;//e.g. "#00ff2d"
    public String region_func = null;
    public boolean wall = false;

    public boolean isWall() {
        return wall;
    }

    public void setWall(boolean wall) {
        this.wall = wall;
    }

    public String getRegion_func() {
        return region_func;
    }

    public void setRegion_func(String region_func) {
        this.region_func = region_func;
    }

    public boolean isShow3D() {
        return show3D;
    }

    public void setShow3D(boolean show3D) {
        this.show3D = show3D;
    }

    public String getFill3dColor() {
        return fill3dColor;
    }

    public void setFill3dColor(String fill3dColor) {
        this.fill3dColor = fill3dColor;
    }

    public String getFillExtrusionBase() {
        return fillExtrusionBase;
    }

    public void setFillExtrusionBase(String fillExtrusionBase) {
        this.fillExtrusionBase = fillExtrusionBase;
    }

    public String getFillExtrusionHeight() {
        return fillExtrusionHeight;
    }

    public void setFillExtrusionHeight(String fillExtrusionHeight) {
        this.fillExtrusionHeight = fillExtrusionHeight;
    }

    public String getLineColor() {
        return lineColor;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public String getLabel() {
        return this.label;
    }

    public long getId() {
        return this.id;
    }

    public String getIconSails() {
        return this.icon_sails;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isClosed() {
        return closed;
    }

    public double getCenterLat() {
        return centerLat;
    }

    public double getCenterLon() {
        return centerLon;
    }

    public Render getRender() {
        return render;
    }

    public void setRender(Render rength) {
        this.render = rength;
    }

    public int getShowLevel() {
        return render.levelShow;
    }

    public List<GeoPoint> getVertexList() {
        return vertexList;
    }

    /**
     * A null list is stored as is and leaves the center unchanged. With more than one vertex the
     * outline is closed only when the first and last points compare equal; an open one takes its
     * last vertex as center and stops here. A single vertex leaves closed untouched.
     */
    public void setVertexList(List<GeoPoint> vlist) {
        this.vertexList = vlist;
        if (vlist == null)
            return;
        if (vlist.size() > 1) {
            GeoPoint gp1 = this.vertexList.get(0);
            GeoPoint gp2 = this.vertexList.get(this.vertexList.size() - 1);
            if (gp1.compareTo(gp2) == 0) {
                closed = true;
            } else {
                closed = false;
                this.centerLon = gp2.longitude;
                this.centerLat = gp2.latitude;
                return;
            }
        }

        // points relative to the first vertex, closed by repeating it at the end
        Point[] plist = new Point[vlist.size() + 1];
        int i = 0;
        Point initial = null;
        for (GeoPoint gp : vlist) {
            // Vertices become Mercator pixels at zoom 22 taken relative to the first one, which
            // keeps the numbers in centroid's products small; initial is added back afterwards.
            double x = (double) MercatorProjection.longitudeToPixelX(gp.longitude, 22f);
            double y = (double) MercatorProjection.latitudeToPixelY(gp.latitude, 22f);
            double[] xy = {x, y};

            if (i == 0) {
                initial = new Point(xy[0], xy[1]);
            }
            Point p = new Point(xy[0] - initial.x, xy[1] - initial.y);

            if (i == 0) {
                // The first point is also written to the extra last slot, so the array ends by
                // repeating its start, as centroid expects.
                plist[vlist.size()] = p;
            }
            plist[i] = p;
            i++;
        }
        // A single vertex or a zero-area outline gives 0/0 in centroid and a NaN center; the NaN
        // check and the catch both fall back to the last vertex.
        Point center = this.centroid(plist);
        try {
            double lon = (double) MercatorProjection.pixelXToLongitude(center.x + initial.x, 22f);
            double lat = (double) MercatorProjection.pixelYToLatitude(center.y + initial.y, 22f);
            if (Double.isNaN(lon) || Double.isNaN(lat)) {
                GeoPoint gp2 = this.vertexList.get(this.vertexList.size() - 1);
                this.centerLon = gp2.longitude;
                this.centerLat = gp2.latitude;
            } else {
                this.centerLat = lat;
                this.centerLon = lon;
            }
        } catch (Exception e) {
            e.printStackTrace();
            GeoPoint gp2 = this.vertexList.get(this.vertexList.size() - 1);
            this.centerLon = gp2.longitude;
            this.centerLat = gp2.latitude;
        }

    }


    /**
     * Even-odd ray test with testx as longitude and testy as latitude: each edge that straddles
     * testy and crosses it to the right of testx flips the result. For the square
     * (0,0),(1,0),(1,1),(0,1) and point (0.5,0.5) only the edge at longitude 1 counts, so the
     * result is true. Fewer than three vertices give false.
     */
    public boolean isInRegion(double testx, double testy) {
        if (vertexList.size() < 3) {
            return false;
        }
        boolean c = false;
        for (int i = 0, j = this.vertexList.size() - 1; i < this.vertexList.size(); j = i++) {
            // The straddle check comes first, so the division only runs when the two latitudes
            // differ.
            if (((this.vertexList.get(i).latitude > testy) != (this.vertexList.get(j).latitude > testy)) &&
                    (testx < (this.vertexList.get(j).longitude - this.vertexList.get(i).longitude) *
                            (testy - this.vertexList.get(i).latitude) /
                            (this.vertexList.get(j).latitude - this.vertexList.get(i).latitude) +
                            this.vertexList.get(i).longitude)) {
                c = !c;
            }
        }
        return c;
    }

    @Override
    public int compareTo(Region another) {
        if (this.stack > another.stack) {
            return 1;
        } else {
            return -1;
        }

    }

    public class Point {
        final double x, y;

        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Shared style: paints for outline, fill and text, plus the levels at which region and text
     * show.
     */
    public static class Render implements Comparable<Render> {
        public int fill3D;
        public String name;
        public byte levelShow = 0;
        public byte textLevelShow = 0;

        public Paint stroke;
        public Paint fill;
        public Paint textStroke;
        public Paint textFill;

        @Override
        public int compareTo(Render another) {
            // Orders by name, which must be non-null on both sides.
            return this.name.compareTo(another.name);
        }
    }

    /**
     * Shoelace sum over consecutive pairs; expects the last point to repeat the first, as
     * setVertexList's array does.
     */
    public double signedArea(Point[] pts) {
        double sum = 0;
        for (int i = 0; i < pts.length - 1; i++) {
            sum += pts[i].x * pts[i + 1].y - pts[i].y * pts[i + 1].x;
        }
        return 0.5 * sum;
    }

    /**
     * Polygon centroid over a ring whose last point repeats the first: factor is each edge's cross
     * product, A sums to twice the area, and tripling it gives the 6-area divisor. For
     * (0,0),(2,0),(0,2),(0,0) the factors are 0, 4, 0, so A becomes 12 and the center is (8/12,
     * 8/12) = (0.667, 0.667).
     */
    public Point centroid(Point[] pts) {
        double cx = 0, cy = 0;
        double A = 0;
        for (int i = 0; i < pts.length - 1; i++) {
            double factor = -(pts[i].y * pts[i + 1].x - pts[i].x * pts[i + 1].y);
            cx += (pts[i].x + pts[i + 1].x) * factor;
            cy += (pts[i].y + pts[i + 1].y) * factor;
            A += factor;
        }
        A *= 3;

        cx /= A;
        cy /= A;
        return new Point(cx, cy);
    }

    /**
     * Degrees to spherical Mercator: longitude 180 gives x = 20037508.34, and latitude 0 gives
     * tan(45°) = 1 and log 1 = 0, so y = 0.
     */
    public static double[] WGS84toGoogleBing(double lon, double lat) {
        double x = lon * 20037508.34 / 180;
        double y = Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180);
        y = y * 20037508.34 / 180;
        return new double[]{x, y};
    }

    /**
     * Inverse of WGS84toGoogleBing, returning {longitude, latitude}; my = 0 gives 2·atan(1) − π/2
     * = 0 degrees.
     */
    public static double[] GoogleBingtoWGS84Mercator(double mx, double my) {
        double x, y;
        x = mx / 20037508.34 * 180.0;
        y = my / 20037508.34 * 180.0;
        y = 180 / Math.PI * (2 * Math.atan(Math.exp(y * Math.PI / 180)) - Math.PI / 2);
        return new double[]{x, y};
    }
}
