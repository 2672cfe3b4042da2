/*
 * Holds one map shape, a list of GeoPoints with style, display flags and text fields, plus an
 * anchor location derived from those points. setPoints decides whether the shape is an open line
 * or a closed ring. It sets latitude and longitude to the line's last point or to the ring's area
 * centroid, computed in pixel space at zoom 22 by centroid. containsPoint hit-tests a
 * longitude/latitude pair against the ring, and regions sort by order through compareTo.
 * toMercator and fromMercator are separate conversions between degrees and projected x/y.
 */
package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

class Region implements Comparable {
    public byte kind = 0;
    /**
     * Sort key for compareOrder; a larger order sorts later.
     */
    public int order = 0;
    public byte level = 0;

    public String name;
    public List<GeoPoint> points = new ArrayList();
    public List<Integer> indices = new ArrayList();

    public Style style = new Style();

    public boolean closed = true;
    Drawable icon = null;
    public boolean dashed = false;
    public boolean highlighted = false;
    public boolean clickable = true;
    public boolean expanded = false;
    public boolean loaded = false;
    public boolean edited = false;
    public boolean locked = false;

    public double area = 0;

    public boolean pressed = false;

    public String label = null;

    public String code = null;
    public String note = null;
    public String category = null;
    public String type = null;
    public String ref = null;
    public String subtitle = null;
    public String alias = null;
    public String url = null;
    public String imageUrl = null;

    public int minZoom = Integer.MAX_VALUE;

    /**
     * Set by setPoints: the last point of an open line or the ring's centroid, with both set to 0
     * when the centroid comes out NaN.
     */
    public double latitude, longitude;

    /**
     * Longitude scales linearly and latitude goes through ln(tan((90 + lat) * pi / 360)).
     * Longitude 180 gives x = 20037508.34, and latitude 0 gives y = 0 because tan(pi/4) is 1 and
     * ln 1 is 0. Returns {x, y}.
     */
    public static double[] toMercator(double longitude, double latitude) {
        double x = 20037508.34 * longitude / 180f;
        double y = Math.log(Math.tan((90f + latitude) * Math.PI
                / 360f));
        y = y / (Math.PI / 180f);
        y = 20037508.34 * y / 180f;
        return new double[]{x, y};
    }

    /**
     * Inverse of toMercator: x = 20037508.34 gives longitude 180, and y = 0 gives latitude 0 since
     * atan(e^0) * 2 - pi/2 = 0; the last factor turns radians into degrees. Returns {longitude,
     * latitude}.
     */
    public static double[] fromMercator(double x, double y) {
        double longitude = x / 20037508.34 * 180f;
        double latitude = (Math.atan(Math
                .exp(y / 20037508.34 * 180f * Math.PI / 180f)) * 2f - Math.PI / 2f)
                * 57.29577951308232;
        return new double[]{longitude, latitude};
    }


    public boolean filled = false;

    public String hint = null;
    public String prefix = null;
    public String suffix = null;
    public String tag = null;
    public String description = null;

    public boolean selected = false;

    public String address = null;
    public String city = null;
    public String province = null;
    public String country = null;
    public String postcode = null;
    public String snippet = null;
    public boolean visible = false;
    public long timestamp =0;

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {

        this.city = city;
    }

    public String getProvince() {

        return province;
    }

    public void setProvince(String province) {

        this.province = province;

    }

    public String getCountry() {

        return country;
    }

    public void setCountry(String country) {

        this.country = country;
    }

    public String getPostcode() {

        return postcode;
    }

    public void setPostcode(String postcode) {

        this.postcode = postcode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return this.name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public String getDescription() {
        return this.description;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return this.hint;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getUrl() {
        return this.url;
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

    public class Point {
        final double x;
        final double y;

        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Styles order by label text; align is what getStyleKind reports.
     */
    static class Style implements Comparable {
        byte align = 0;
        byte layer = 0;
        String label;
        int zIndex;
        Paint textPaint;
        Paint fillPaint;
        Paint strokePaint;
        Paint shadowPaint;

        public int compareLabel(Style style) {
            return this.label.compareTo(style.label);
        }

        @Override
        public int compareTo(Object obj) {
            return compareLabel((Style) obj);
        }
    }

    public Style getStyle() {
        return this.style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public int getStyleKind() {
        return this.style.align;
    }

    public List<GeoPoint> getPoints() {
        return this.points;
    }

    public void setPoints(List<GeoPoint> points) {
        this.points = points;
        if (points!=null &&points.size() > 1) {
            GeoPoint p1 = points.get(0);
            GeoPoint p2 = points.get( points.size() - 1);
            // Two or more points whose first and last differ form an open line: its location is
            // the last point and no centroid is computed.
            if (p1.compareTo(p2) != 0) {
                this.closed = false;
                this.longitude = p2.longitude;
                this.latitude = p2.latitude;
                return;

            } else {
                this.closed = true;
            }
        }
        // pixel coordinates relative to the first point; the extra last slot closes the ring
        Point[] pts = new Point[(points.size() + 1)];
        int n = 0;
        Point offset = null;
        // Points are projected at zoom 22 and shifted so the first point sits at (0, 0), keeping
        // the products in centroid small; the offset is added back before converting to degrees.
        for (GeoPoint p : points) {
            double x = MercatorProjection.longitudeToPixelX(p.longitude, 22.0F);
            double y = MercatorProjection.latitudeToPixelY(p.latitude, 22.0F);
            double[] pm = new double[]{x, y};
            if (n == 0) {
                offset = new Point(pm[0], pm[1]);
            }
            pm = new double[]{pm[0] - offset.x,pm[1] - offset.y};
            if (n == 0) pts[points.size()] = new Point(pm[0], pm[1]);
            pts[n] = new Point(pm[0], pm[1]);
            n++;
        }
        // With a single point both slots hold (0, 0), centroid falls back to their mean, and the
        // location becomes that point.
        Point pt = centroid(pts);

        try {
            double lon = MercatorProjection.pixelXToLongitude(pt.x + offset.x,22.0F);
            double lat = MercatorProjection.pixelYToLatitude(pt.y + offset.y,22.0F);
            // A NaN from the projection leaves the location at 0, 0 rather than storing NaN.
            if(Double.isNaN(lon)==true || Double.isNaN(lat)==true){
                latitude = 0;
                longitude = 0 ;
            }else{
                this.latitude = lat;
                this.longitude = lon;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If the conversion throws, the last point becomes the location, as for an open line.
            GeoPoint p = points.get(points.size()-1);
            this.longitude = p.longitude;
            this.latitude = p.latitude;
        }

    }

    /**
     * Even-odd ray casting with clickX tested against longitudes and clickY against latitudes;
     * fewer than three points never contain anything.
     */
    public boolean containsPoint(double clickX, double clickY) {
        if(points.size()<3){
            return false;
        }
        boolean has = false;

        // ray casting: toggle on every edge crossed
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            // An edge counts only if it straddles clickY; horizontal edges fail this test, so the
            // division below never divides by zero.
            if ((points.get(i).latitude > clickY) != (points.get(j).latitude > clickY)) {
                // Compares clickX with the x where the edge meets the line through clickY; a
                // crossing to the right of the click flips the result.
                if (clickX < (((points.get(j).longitude - points.get(i).longitude)
                        * (clickY - points.get(i).latitude)) / (points.get(j).latitude - points
                        .get(i).latitude)) + points.get(i).longitude) {
                    has = !has;
                }
            }
        }
        return has;
    }

    public int compareOrder(Region r) {
        if (this.order > r.order) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Area-weighted centroid of a ring whose last point repeats the first, as setPoints builds it.
     * Each edge adds k = x_i*y_j - y_i*x_j, and cx and cy sum (x_i + x_j)*k and (y_i + y_j)*k
     * before dividing by 3 times the summed k. For (0,0),(2,0),(2,2),(0,2),(0,0) the k values are
     * 0, 4, 4, 0, so cx = cy = 24, the divisor is 24 and the result is (1, 1).
     */
    public Point centroid(Point[] pts) {
        double cx = 0;
        double cy = 0;
        double denom = 0;
        for (int i = 0, j = 0; i < pts.length - 1; j = 0) {
            j = i + 1;
            double k = -(pts[i].y * pts[j].x - pts[i].x * pts[j].y);
            cx += (pts[i].x + pts[j].x) * k;
            cy += (pts[i].y + pts[j].y) * k;
            denom += k;
            i++;
        }
        denom *= 3;
        // Zero area, as with one point or collinear points, falls back to the mean of the vertices
        // without the closing copy.
        if (denom == 0) {
            cx = 0;
            cy = 0;
            for (int i = 0; i < pts.length - 1; i++) {
                cx += pts[i].x;
                cy += pts[i].y;
            }
            return new Point(cx / (pts.length - 1), cy / (pts.length - 1));
        }
        return new Point(cx / denom, cy / denom);
    }

    /**
     * Half the shoelace sum over the same closed ring; counter-clockwise order in a y-up frame is
     * positive, so the square above gives 4.
     */
    public double signedArea(Point[] pts) {
        double sum = 0;
        for (int i = 0, j = 0; i < pts.length - 1; j = 0) {
            j = i + 1;
            sum = sum + pts[i].x * pts[j].y - pts[i].y * pts[j].x;
            i++;
        }
        return 0.5 * sum;
    }

    @Override
    public int compareTo(Object obj) {
        return compareOrder((Region) obj);
    }
}
