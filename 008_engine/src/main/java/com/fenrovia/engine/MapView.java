/*
 * An Android map view that reads map shapes from OSM-style XML or GeoJSON files and paint styles
 * from an XML render theme, then draws them with touch panning, pinch zoom, rotation and tap
 * handling. The loaders add parsed regions to the sorted regionList and styles to the sorted
 * renderList, and each point they read widens mapBoundary. redrawMapItems then rebuilds the shape,
 * label and marker overlay items for the current zoom level, and redraw hands them to the overlay
 * controller and invalidates the view. Three Handler-based animators step the pinch scale, the
 * rotation angle and the centre on timed messages, and they hold the view only weakly. A render
 * theme has to be loaded before the map, because each region looks up its style by name when it is
 * parsed.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenrovia.engine.MapRegion.RenderStyle;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.Overlay;
import com.fenrovia.engine.overlay.OverlayController;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.Polygon;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.ScreenDensity;
import com.fenrovia.engine.overlay.TextListOverlay;
import com.fenrovia.engine.overlay.TextOverlay;
import com.fenrovia.engine.patterns.IconPatterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends ViewGroup so it can host the zoom controls as a child; onMeasure and onLayout only size
 * and place those controls, and all map content is painted in onDraw.
 */
public class MapView extends ViewGroup {

    /**
     * Animates one zoom step by moving the view's scale toward 2 (zoom in) or 0.5 (zoom out) on
     * each tick, then commits the level change, resets scale to 1 and chains any steps queued in
     * pendingZoom. The weak reference lets a queued message find the view gone and stop instead of
     * keeping it alive.
     */
    static class ZoomAnimator extends Handler {
        private float targetScale;
        /**
         * Delay in milliseconds between ticks once an animation is running.
         */
        public int step = 10;

        private boolean zoomingIn;
        private WeakReference<MapView> viewRef;

        ZoomAnimator(MapView v) {
            viewRef = new WeakReference<MapView>(v);
        }

        /**
         * Setting animating makes zoomIn and zoomOut queue further requests in pendingZoom instead
         * of restarting this animation from the middle.
         */
        void animateZoom(boolean zoomIn) {
            {
                if ((MapView) viewRef.get() != null)
                    ((MapView) viewRef.get()).animating = true;
                zoomingIn = zoomIn;
                if (zoomIn)
                    targetScale = 2;
                else
                    targetScale = .5f;
            }
            // The first tick runs at once, and scheduleTick drops any tick already queued, so only
            // one chain of messages runs.
            scheduleTick(0);
        }

        @Override
        public void handleMessage(Message m) {
            if (viewRef.get() == null)
                return;
            MapView v = viewRef.get();

            MapViewPosition position = ((MapView) viewRef.get())
                    .getMapViewPosition();

            // The sign of the gap before this tick's step is kept so the step can detect
            // overshoot. For example, zooming in from scale 1 adds 0.08 per tick: after 12 ticks
            // scale is 1.96 (gap +0.04), after 13 it is 2.04 (gap -0.04), the sign has flipped and
            // the step ends.
            float preScale = targetScale - v.scale;
            if (targetScale > v.scale)
                v.scale += .08f;
            else
                v.scale -= .05f;

            if (preScale > 0 && targetScale - v.scale < 0
                    || preScale < 0 && targetScale - v.scale > 0) {
                // The new zoom level already shows the map doubled or halved, so the temporary
                // canvas scale goes back to neutral.
                v.scale = 1;

                if (zoomingIn) {
                    position.setZoomLevel((byte) (position.getZoomLevel() + 1));
                } else {
                    position.setZoomLevel((byte) (position.getZoomLevel() - 1));
                }
                // Shapes, labels and icons are filtered by zoom level, so the items are rebuilt
                // after every committed level change.
                v.redrawMapItems();

                // pendingZoom counts queued steps, positive for zoom-ins and negative for
                // zoom-outs; each chained step uses up one unit, and the animation ends only when
                // the count is zero.
                if (v.pendingZoom == 0) {
                    v.animating = false;
                    return;
                } else if (v.pendingZoom > 0) {
                    targetScale = 2;
                    zoomingIn = true;
                    v.pendingZoom--;
                } else {
                    targetScale = 0.5f;
                    zoomingIn = false;
                    v.pendingZoom++;
                }
                // The next step starts from scale 1 toward its new target on the following tick.
                scheduleTick(step);

            } else {
                scheduleTick(step);
            }
            v.redraw();

        }

        public void scheduleTick(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    /**
     * Eases rotationAngle toward targetAngle by a tenth of the remaining gap on each tick and
     * snaps to the target once it is within 0.2 degrees. The constructor marks the view as
     * rotation-animating and posts a tick, which returns at once because running is still false.
     */
    static class RotationAnimator extends Handler {
        public int step = 10;

        public boolean running = false;
        private float targetAngle = 0;
        private WeakReference<MapView> viewRef;

        RotationAnimator(MapView v) {
            {
                v.rotationAnimating = true;
            }
            viewRef = new WeakReference<MapView>(v);
            scheduleTick(0);
        }

        /**
         * Restarts the easing toward the new angle from wherever rotationAngle is now;
         * setRotationAngle clears running to cancel it.
         */
        public void setTargetAngle(float angle) {
            targetAngle = angle;
            running = true;
            scheduleTick(0);
        }

        @Override
        public void handleMessage(Message m) {
            if (!running)
                return;

            if (viewRef.get() == null)
                return;
            MapView v = viewRef.get();
            // The gap shrinks by a factor of 0.9 per tick. From 0 toward 90 the angle is 9 after
            // one tick and 17.1 after two, and it takes about 58 ticks to get within 0.2 degrees.
            v.rotationAngle = v.rotationAngle * 0.9f + targetAngle * .1f;
            // The overlay controller receives the new angle on every tick, and the callback lets
            // listeners follow the turn as it happens.
            v.getOverlayController().postRotate(v.rotationAngle);
            if (v.callback != null)
                v.callback.OnRotationAngleChanged();

            // The final step posts the exact target so repeated easing does not leave a small
            // residue in rotationAngle.
            if (Math.abs(v.rotationAngle - targetAngle) < 0.2) {
                v.rotationAngle = targetAngle;
                v.getOverlayController().postRotate(v.rotationAngle);
                running = false;
                return;
            } else
                scheduleTick(step);

            v.redraw();

        }

        public void scheduleTick(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    /**
     * Moves the map centre toward a target by exponential easing: each tick the new centre is
     * current*easing + target*(1-easing). It stops once the squared distance to the target falls
     * below one millionth of startDistance, that is, below 0.1% of the starting distance.
     */
    private static class CenterAnimator extends Handler {

        private GeoPoint target;
        public boolean running = false;
        int counter = 0;

        private int frame = 0;
        static final int EASE_SLOW = 0;
        static final int EASE_NORMAL = 1;
        static final int EASE_FAST = 2;

        /**
         * Share of the current centre kept on each tick; a larger value approaches the target more
         * slowly.
         */
        private double easing = 0.9;

        private WeakReference<MapView> viewRef;
        /**
         * Squared distance in degrees between the centre and the target when moveTo(GeoPoint) was
         * called; the stop test divides by it.
         */
        private double startDistance = 0;

        CenterAnimator(MapView v) {
            viewRef = new WeakReference<MapView>(v);
        }

        /**
         * When the view is already at p the squared distance is 0, so the method returns without
         * starting an animation, which also keeps the stop test from dividing by zero.
         */
        public void moveTo(GeoPoint p) {
            if (viewRef.get() != null) {
                GeoPoint currentCenter = ((MapView) viewRef.get())
                        .getMapViewPosition().getCenter();
                startDistance = Math.pow(currentCenter.latitude - p.latitude,
                        2)
                        + Math.pow(currentCenter.longitude - p.longitude, 2);

            }
            if (startDistance == 0)
                return;

            target = new GeoPoint(p.latitude, p.longitude);
            counter = 0;
            setEasing(EASE_NORMAL);
            start();
        }

        /**
         * This overload does not recompute startDistance, so its stop test uses the value left by
         * the last moveTo(GeoPoint) call.
         */
        public void moveTo(GeoPoint p, int easing) {
            target = new GeoPoint(p.latitude, p.longitude);
            counter = 0;
            setEasing(easing);
            start();
        }

        /**
         * Values other than the three constants leave the previous easing in place.
         */
        private void setEasing(int easing) {
            switch (easing) {
                case EASE_SLOW:
                    this.easing = 0.95;
                    break;
                case EASE_NORMAL:
                    this.easing = 0.9;
                    break;
                case EASE_FAST:
                    this.easing = 0.99;
                    break;
            }
        }

        public void start() {
            running = true;
            scheduleTick(0);
        }

        public void stop() {
            running = false;
        }

        @Override
        public void handleMessage(Message m) {

            MapView v = viewRef.get();
            if (!running || v == null)
                return;
            GeoPoint currentCenter = v.getMapViewPosition().getCenter();

            // With easing 0.9, a latitude of 10 moving toward 11 becomes 10.1, then 10.19. The
            // squared ratio shrinks by 0.81 per tick and drops under 1e-6 after 66 ticks; easing
            // 0.95 takes 135 ticks and 0.99 takes 688.
            GeoPoint newPoint = new GeoPoint(currentCenter.latitude * easing
                    + target.latitude * (1 - easing), currentCenter.longitude
                    * easing + target.longitude * (1 - easing));
            v.getMapViewPosition().setCenter(newPoint);
            running = true;

            if (((Math.pow((newPoint.latitude - target.latitude), 2) + Math
                    .pow((newPoint.longitude - target.longitude), 2)) / startDistance) < 0.000001) {
                running = false;
                // Snapping to the exact target removes the last tiny remaining offset.
                v.getMapViewPosition().setCenter(target);
            } else {
                scheduleTick(10);
            }

        }

        public void scheduleTick(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    /**
     * Parses a render theme whose root element must be <rendertheme>. Parse and read errors are
     * only logged, so any styles added before the failure stay in renderList. The stream is not
     * closed here.
     */
    private void loadRenderTheme(InputStream inputStream) {
        InputStreamReader BufferedReader = null;
        BufferedReader = new InputStreamReader(inputStream);

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(BufferedReader);
            parser.nextTag();
            this.parseRenderTheme(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the whole stream into a buffer sized by available() with a single read call, decodes
     * it as UTF-8, and turns each element of the "features" array into a region. A JSONException
     * at any feature ends the loop, and regions added before it stay.
     */
    private void loadGeoJson(InputStream inputStream) {
        String jsonString = "";

        try {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            jsonString = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        JSONArray jsonArray = null;
        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(jsonString);
            jsonArray = jsonObject.getJSONArray("features");
            if (jsonArray == null)
                return;
            for (int i = 0; i < jsonArray.length(); i++) {
                MapRegion region = parseFeature(jsonArray.getJSONObject(i));
                addRegion(region);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds one region from a GeoJSON feature. It copies the known properties, takes points from
     * a LineString geometry while widening mapBoundary, looks up the icon in iconCache or on the
     * classpath, and attaches the render style with the matching name, creating a default-styled
     * one if none exists.
     */
    private MapRegion parseFeature(JSONObject f) throws JSONException {
        MapRegion region = new MapRegion();
        List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

        region.label = "";
        String iconName = null;
        String renderName = "default";

        // getJSONObject throws when "properties" or "geometry" is missing, and that exception ends
        // the whole load in loadGeoJson's catch.
        JSONObject properties = f.getJSONObject("properties");
        if (properties != null) {
            if (!properties.isNull("label"))
                region.label = properties.getString("label");
            if (!properties.isNull("chinese_t"))
                region.chineseTraditional = properties.getString("chinese_t");
            if (!properties.isNull("chinese_s"))
                region.chineseSimplified = properties.getString("chinese_s");
            if (!properties.isNull("english"))
                region.english = properties.getString("english");
            if (!properties.isNull("japanese"))
                region.japanese = properties.getString("japanese");
            if (!properties.isNull("type"))
                region.type = properties.getString("type");
            if (!properties.isNull("subtype"))
                region.subtype = properties.getString("subtype");
            if (!properties.isNull("icon_sails"))
                iconName = properties.getString("icon_sails");
            // Numeric properties arrive as strings; a value that is not a number throws
            // NumberFormatException, which is not caught in this file's loaders.
            if (!properties.isNull("stack"))
                region.stack = Integer.parseInt(properties.getString("stack"));
            // The cast keeps only the low byte, so a level of "300" becomes 44.
            if (!properties.isNull("level"))
                region.level = (byte) Integer.parseInt(properties
                        .getString("level"));
            if (!properties.isNull("show_label"))
                region.showLabel = Boolean.parseBoolean(properties
                        .getString("show_label"));
            if (!properties.isNull("show_region"))
                region.showRegion = Boolean.parseBoolean(properties
                        .getString("show_region"));
            if (!properties.isNull("navi"))
                region.navi = Boolean.parseBoolean(properties.getString("navi"));
            if (!properties.isNull("errordistance"))
                region.errorDistance = Double.parseDouble(properties
                        .getString("errordistance"));
            if (!properties.isNull("trilateration"))
                region.trilateration = Boolean.parseBoolean(properties
                        .getString("trilateration"));
            if (!properties.isNull("render"))
                renderName = properties.getString("render");
            // Parses a comma-separated list of integers: "1, 2,,3" loses its spaces, splits into
            // "1","2","","3", skips the empty piece and adds 1, 2 and 3.
            if (!properties.isNull("goto")) {
                String gotoList = properties.getString("goto");
                gotoList = gotoList.replaceAll("\\s", ""); // removing any white spaces
                String[] nList = gotoList.split(",");
                for (String nElement : nList) {
                    nElement = nElement.replace(" ", "");
                    if (nElement.isEmpty()) continue;
                    region.gotoList.add(Integer.parseInt(nElement));
                }
            }
        }

        JSONObject geometry = f.getJSONObject("geometry");
        if (geometry != null) {
            if (geometry.get("type") != null
                    && geometry.getString("type").equals("LineString")) {
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                if (coordinates != null) {
                    for (int i = 0; i < coordinates.length(); i++) {
                        JSONArray point = coordinates.getJSONArray(i);
                        // Coordinates are [longitude, latitude], and entries with any other
                        // length, such as ones with an altitude, are skipped.
                        if (point != null && point.length() == 2) {
                            double longitude = point.getDouble(0);
                            double latitude = point.getDouble(1);
                            // set boundary for the whole map
                            if (mapBoundary != null) {
                                double mMinLatitude = mapBoundary.minLatitude;
                                double mMaxLatitude = mapBoundary.maxLatitude;
                                double mMinLongitude = mapBoundary.minLongitude;
                                double mMaxLongitude = mapBoundary.maxLongitude;
                                if (latitude < mapBoundary.minLatitude)
                                    mMinLatitude = latitude;
                                if (latitude > mapBoundary.maxLatitude)
                                    mMaxLatitude = latitude;
                                if (longitude < mapBoundary.minLongitude)
                                    mMinLongitude = longitude;
                                if (longitude > mapBoundary.maxLongitude)
                                    mMaxLongitude = longitude;
                                mapBoundary = new BoundingBox(mMinLatitude,
                                        mMinLongitude, mMaxLatitude,
                                        mMaxLongitude);
                            } else
                                mapBoundary = new BoundingBox(latitude,
                                        longitude, latitude, longitude);
                            geoPoints.add(new GeoPoint(latitude, longitude));
                        }
                    }
                }
            }
        }

        if (iconName != null) {

            // iconCache is kept sorted by lower-cased name, so a probe entry with a null drawable
            // is enough for binarySearch. A miss returns -(insertion point)-1, which -position-1
            // turns back into the insertion index.
            int position = Collections.binarySearch(iconCache, new IconEntry(
                    iconName.toLowerCase(), null));
            if (position >= 0) {
                region.icon = iconCache.get(position).getIcon();
            } else {
                ClassLoader loader = IconPatterns.class.getClassLoader();
                // The icon is looked up on the classpath as "<name>.png" relative to IconPatterns;
                // if it is not found, the region gets no icon and nothing is cached, so later
                // regions try again.
                InputStream in = IconPatterns.class
                        .getResourceAsStream(iconName.toLowerCase() + ".png");

                if (in != null) {
                    Drawable d = Drawable.createFromStream(in, null);
                    IconEntry e = new IconEntry(iconName.toLowerCase(), d);
                    iconCache.add(-position - 1, e);
                    region.icon = e.getIcon();
                }
            }

        }
        // A probe style carrying only the name is used to find an existing style; the search
        // relies on renderList being kept in RenderStyle's own order.
        MapRegion.RenderStyle r = new MapRegion.RenderStyle();
        r.name = renderName;

        int rPosition = Collections.binarySearch(renderList, r);

        if (rPosition < 0) {
            // An unknown style name gets the defaults from createRenderStyle under that name, and
            // caching it lets later regions with the same name share one instance.
            r = this.createRenderStyle(renderName);
            renderList.add(-rPosition - 1, r);
        } else {
            r = renderList.get(rPosition);
        }

        region.setRenderStyle(r);

        region.setPoints(geoPoints);

        return region;
    }

    /**
     * When no base map is loaded, mapBoundary is cleared so it is rebuilt from this file alone and
     * the view is fitted to it afterwards; with a base map loaded, the boundary keeps growing from
     * the base map's extent and the view is left where it is.
     */
    private void loadOsmMap(InputStream inputStream) {

        if (isBaseMapLoaded == false) {
            mapBoundary = null;
        }
        InputStreamReader BufferedReader = null;
        BufferedReader = new InputStreamReader(inputStream);

        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(BufferedReader);
            parser.nextTag();

            this.parseOsm(parser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        // A parse error returns early, so a partly read file never triggers the automatic fit.
        if (isBaseMapLoaded == false) {
            autoSetMapZoomAndView();
        }
    }

    /**
     * Rotation in degrees, changed freely by gestures and animation without wrapping;
     * getRotationAngle folds it into the range -180..180.
     */
    private float rotationAngle = 0;

    /**
     * Scans zoom levels from 21 downward for the first whose viewport box strictly contains
     * mapBoundary, then sets the maximum zoom one level below that. If level 17 is the first that
     * fits, the maximum becomes 16. If none fits, the loop leaves i at -1, and the result is
     * clamped to 0.
     */
    private void updateZoomLimit() {
        if (mapBoundary == null || this.getWidth() == 0
                || this.getHeight() == 0)
            return;

        byte i;
        for (i = 21; i >= 0; i--) {
            // getBoundingBox(i) is the box that MapViewPosition reports for zoom level i; a higher
            // level gives a smaller box.
            BoundingBox bb = this.getMapViewPosition().getBoundingBox(i);
            if (mapBoundary.minLatitude > bb.minLatitude
                    && mapBoundary.maxLatitude < bb.maxLatitude
                    && mapBoundary.minLongitude > bb.minLongitude
                    && mapBoundary.maxLongitude < bb.maxLongitude) {
                break;
            }
        }
        i--;
        if (i < 0)
            i = 0;
        this.getMapZoomControls().setMaxZoomLevel(i);

    }

    /**
     * Centres the view on mapBoundary and chooses the zoom the same way as updateZoomLimit. It
     * does nothing before layout, while width or height is still 0, and onSizeChanged does not
     * call it.
     */
    protected void autoSetMapZoomAndView() {
        if (mapBoundary == null || this.getWidth() == 0
                || this.getHeight() == 0)
            return;

        GeoPoint center = mapBoundary.getCenterPoint();
        this.getMapViewPosition().setCenter(center);

        byte i;
        for (i = 21; i >= 0; i--) {
            BoundingBox bb = this.getMapViewPosition().getBoundingBox(i);
            if (mapBoundary.minLatitude > bb.minLatitude
                    && mapBoundary.maxLatitude < bb.maxLatitude
                    && mapBoundary.minLongitude > bb.minLongitude
                    && mapBoundary.maxLongitude < bb.maxLongitude) {
                break;
            }
        }
        i--;
        if (i < 0)
            i = 0;
        this.getMapZoomControls().setMaxZoomLevel(i);
        // The zoom is set one above the new maximum, back at the fitting level: if level 17 fits,
        // the maximum becomes 16 and the zoom 17.
        this.getMapViewPosition().setZoomLevel((byte) (i + 1));

    }

    /**
     * Computes the bounding box of the points, animates the centre to its middle, and animates to
     * the highest level, from 21 down, whose box around that middle strictly contains all points.
     * An empty list, or a view not yet laid out, does nothing.
     */
    protected void autoSetMapZoomAndView(List<GeoPoint> points) {
        if (this.getWidth() == 0 || this.getHeight() == 0 || points.size() == 0)
            return;

        double mMinLatitude = points.get(0).latitude;
        double mMaxLatitude = points.get(0).latitude;
        double mMinLongitude = points.get(0).longitude;
        double mMaxLongitude = points.get(0).longitude;
        for (GeoPoint gp : points) {
            if (gp.latitude > mMaxLatitude)
                mMaxLatitude = gp.latitude;
            if (gp.latitude < mMinLatitude)
                mMinLatitude = gp.latitude;
            if (gp.longitude > mMaxLongitude)
                mMaxLongitude = gp.longitude;
            if (gp.longitude < mMinLongitude)
                mMinLongitude = gp.longitude;
        }
        BoundingBox bb = new BoundingBox(mMinLatitude, mMinLongitude,
                mMaxLatitude, mMaxLongitude);
        GeoPoint center = bb.getCenterPoint();

        // The centre animation starts before the level is chosen, so each level's box is computed
        // around the target centre, not the centre the animation is moving from.
        this.setAnimationMoveMapTo(center);
        byte i;
        for (i = 21; i >= 0; i--) {
            BoundingBox bbtmp = this.getMapViewPosition().getBoundingBox(
                    bb.getCenterPoint().latitude, bb.getCenterPoint().longitude,
                    i);
            if (bb.minLatitude > bbtmp.minLatitude
                    && bb.maxLatitude < bbtmp.maxLatitude
                    && bb.minLongitude > bbtmp.minLongitude
                    && bb.maxLongitude < bbtmp.maxLongitude) {
                break;
            }
        }
        if (i < 0)
            i = 0;

        // setAnimationToZoom also clamps the level to the zoom controls' range.
        this.setAnimationToZoom(i);

    }

    /**
     * Rescales an icon to a 24dp square, with the +0.5 rounding to whole pixels: at density 2 it
     * becomes 48 by 48 pixels. The aspect ratio is not kept, and a drawable that is not a
     * BitmapDrawable fails the cast.
     */
    private Drawable scaleDrawable(Drawable d) {
        int size = (int) (24 * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
        Bitmap mybitmap = ((BitmapDrawable) d).getBitmap();
        Bitmap resBitmap = Bitmap
                .createScaledBitmap(mybitmap, size, size, true);

        Drawable res = new BitmapDrawable(getResources(), resBitmap);
        return res;
    }

    /**
     * Same as scaleDrawable with a chosen size in dp: 30dp at density 1.5 gives (int) 45.5 = 45
     * pixels.
     */
    private Drawable scaleDrawableTo(Drawable d, int s_size) {
        int size = (int) (s_size * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
        Bitmap mybitmap = ((BitmapDrawable) d).getBitmap();
        Bitmap resBitmap = Bitmap
                .createScaledBitmap(mybitmap, size, size, true);

        Drawable res = new BitmapDrawable(getResources(), resBitmap);
        return res;
    }

    /**
     * Regions of the current map, kept in MapRegion's order by addRegion; loadBaseMap moves a
     * freshly loaded list into baseRegionList.
     */
    public List<MapRegion> regionList = new ArrayList<MapRegion>();
    public List<MapRegion> baseRegionList = new ArrayList<MapRegion>();

    /**
     * Styles from render themes plus those created on demand, kept sorted so parsers can find them
     * by name with binary search; the current map and the base map share it.
     */
    public List<MapRegion.RenderStyle> renderList = new ArrayList<MapRegion.RenderStyle>();
    /**
     * Cached icons, sorted by lower-cased name so binarySearch can find them.
     */
    private List<IconEntry> iconCache = new ArrayList<MapView.IconEntry>();

    /**
     * Decides whether loadOsmMap resets the boundary and fits the view, and whether redrawMapItems
     * draws the base map regions under the current map.
     */
    protected boolean isBaseMapLoaded = false;
    /**
     * Half of the 12dp text size computed in the constructor; it sets contentTop and
     * contentBottom.
     */
    private int margin = 10;

    /**
     * Icon cache entry that scales its drawable when created and compares by name only, so probe
     * entries with a null drawable can be used in searches.
     */
    class IconEntry implements Comparable<IconEntry> {
        final String name;
        private Drawable icon = null;

        public IconEntry(String name, Drawable icon) {
            this.name = name;
            // Names containing "ips_" get 30dp icons, all others 24dp; a null drawable leaves icon
            // null, as in search probes.
            if (icon != null && name.contains("ips_"))
                this.icon = scaleDrawableTo(icon, 30);
            else if (icon != null)
                this.icon = scaleDrawable(icon);
        }

        public IconEntry(String name, Drawable icon, int scaleSize) {
            this.name = name;
            if (icon != null)
                this.icon = scaleDrawableTo(icon, scaleSize);
        }

        Drawable getIcon() {
            return this.icon;
        }

        public int compareName(IconEntry another) {
            return this.name.compareTo(another.name);
        }

        @Override
        public int compareTo(IconEntry another) {
            return compareName(another);
        }
    }

    private File outsourcingDir = null;

    /**
     * Sets the directory parseWay searches for "<name>.png" icons as a last resort; a path that is
     * not an existing directory clears it.
     */
    public void setOutsourcingPath(String path) {
        outsourcingDir = new File(path);
        if (!outsourcingDir.isDirectory())
            outsourcingDir = null;
    }

    /**
     * Removes the fraction pct of a channel value and clamps at 0: 200 with pct 0.2 gives 160.
     */
    private static int dimChannel(int channel, double pct) {
        double res = channel - channel * pct;
        return (int) Math.max(res, 0);

    }

    /**
     * Darkens red, green and blue by the same fraction and keeps alpha; with 0.2, channels 128, 64
     * and 192 become 102, 51 and 153.
     */
    static int dimColor(int color, double pct) {

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        r = dimChannel(r, pct);
        g = dimChannel(g, pct);
        b = dimChannel(b, pct);

        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Rebuilds every overlay item from scratch. Shapes go into listOverlay, base map first and
     * then the current map; labels and icons go into textOverlay as current labels, current icons,
     * base labels, then base icons. Shapes and icons appear only when the zoom level is at least
     * their style's level, and labels only when it is at least the style's textLevel.
     */
    protected void redrawMapItems() {

        overlayItems.clear();

        if (isBaseMapLoaded) {
            for (MapRegion e : baseRegionList) {

                // A style with level 18 is hidden at zoom 17 and shown at 18 and above.
                if (e.getRenderStyle().level > getMapViewPosition()
                        .getZoomLevel())
                    continue;

                if (e.showRegion == false)
                    continue;
                PolygonalChain p = new PolygonalChain(e.getPoints());

                List<PolygonalChain> pc = new ArrayList<PolygonalChain>();
                pc.add(p);

                // Closed regions become filled polygons with an outline; open ones become lines
                // drawn with the stroke only.
                if (e.isClosed()) {
                    // The paints are copied so the mask changes only these items and not the style
                    // shared through renderList.
                    Paint fill = new Paint(e.getRenderStyle().fill);
                    Paint stroke = new Paint(e.getRenderStyle().stroke);
                    if (baseMapMaskEnabled) {
                        // The mask darkens by 20% and cuts alpha to a third, so an opaque paint at
                        // 255 ends at 85.
                        fill.setColor(dimColor(fill.getColor(), 0.2));
                        stroke.setColor(dimColor(stroke.getColor(), 0.2));
                        fill.setAlpha(fill.getAlpha() / 3);
                        stroke.setAlpha(stroke.getAlpha() / 3);
                    }

                    overlayItems.add(new Polygon(pc, fill, stroke));
                } else {
                    Paint stroke = new Paint(e.getRenderStyle().stroke);
                    if (baseMapMaskEnabled) {
                        stroke.setColor(dimColor(stroke.getColor(), 0.2));
                        stroke.setAlpha(stroke.getAlpha() / 3);
                    }
                    overlayItems.add(new Polyline(p, stroke));
                }

            }
        }

        for (MapRegion e : regionList) {

            if (e.getRenderStyle().level > getMapViewPosition().getZoomLevel())
                continue;

            if (e.showRegion == false)
                continue;
            PolygonalChain p = new PolygonalChain(e.getPoints());

            List<PolygonalChain> pc = new ArrayList<PolygonalChain>();
            pc.add(p);

            if (e.isClosed()) {
                // Regions of the current map use the shared style paints directly, so a style
                // change applies to every region that uses it.
                overlayItems.add(new Polygon(pc, e.getRenderStyle().fill, e
                        .getRenderStyle().stroke));
            } else {
                overlayItems.add(new Polyline(p, e.getRenderStyle().stroke));
            }

        }
        textOverlay.getOverlayItems().clear();

        for (MapRegion e : regionList) {
            if (e.getRenderStyle().textLevel > getMapViewPosition()
                    .getZoomLevel())
                continue;

            if (e.showLabel == false)
                continue;

            if (e.label == null || e.label.length() == 0)
                continue;

            // Labels are placed at the region's own getLatitude/getLongitude point and drawn with
            // the style's text fill and text outline paints.
            TextOverlay t = new TextOverlay(new GeoPoint(e.getLatitude(),
                    e.getLongitude()), e.label, e.getRenderStyle().text,
                    e.getRenderStyle().textStroke);

            textOverlay.getOverlayItems().add(t);
        }

        for (MapRegion e : regionList) {
            if (e.icon == null)
                continue;
            if (e.getRenderStyle().level > getMapViewPosition().getZoomLevel())
                continue;

            Marker m;
            // By default the icon is anchored at its bottom centre, like a pin; iconCenter anchors
            // it at its middle.
            if (!e.iconCenter)
                m = new Marker(new GeoPoint(e.getLatitude(), e.getLongitude()),
                        Marker.boundCenterBottom(e.icon));
            else {
                m = new Marker(new GeoPoint(e.getLatitude(), e.getLongitude()),
                        Marker.boundCenter(e.icon));
            }
            textOverlay.getOverlayItems().add(m);
        }

        if (isBaseMapLoaded) {
            for (MapRegion e : baseRegionList) {
                if (e.getRenderStyle().textLevel > getMapViewPosition()
                        .getZoomLevel())
                    continue;

                if (e.showLabel == false)
                    continue;

                if (e.label == null || e.label.length() == 0)
                    continue;

                Paint text = new Paint(e.getRenderStyle().text);
                Paint textStroke = new Paint(e.getRenderStyle().textStroke);
                if (baseMapMaskEnabled) {
                    // Masked base labels keep two thirds of their alpha, so 255 becomes 170.
                    text.setAlpha(text.getAlpha() * 2 / 3);
                    textStroke.setAlpha(textStroke.getAlpha() * 2 / 3);
                }
                TextOverlay t = new TextOverlay(new GeoPoint(e.getLatitude(),
                        e.getLongitude()), e.label, text, textStroke);

                textOverlay.getOverlayItems().add(t);
            }

            for (MapRegion e : baseRegionList) {
                if (e.icon == null)
                    continue;
                if (e.getRenderStyle().level > getMapViewPosition()
                        .getZoomLevel())
                    continue;

                Marker m;
                if (!e.iconCenter) {
                    m = new Marker(new GeoPoint(e.getLatitude(), e
                            .getLongitude()), Marker.boundCenterBottom(e.icon));
                    if (baseMapMaskEnabled)
                        m.setTransparency(128);
                } else {
                    m = new Marker(new GeoPoint(e.getLatitude(), e
                            .getLongitude()), Marker.boundCenter(e.icon));
                    if (baseMapMaskEnabled)
                        m.setTransparency(128);
                }
                textOverlay.getOverlayItems().add(m);
            }
        }

        this.redraw();
    }

    /**
     * Builds the fallback style used for names not found in a theme: a blue fill at alpha 20, a
     * stroke width of 5 with round joins, and 14dp dark grey centred text with a white 5-pixel
     * outline. level and textLevel keep RenderStyle's defaults.
     */
    private RenderStyle createRenderStyle(String name) {

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Style.FILL);
        fill.setColor(Color.BLUE);
        fill.setAlpha(20);
        fill.setStrokeWidth(5);
        fill.setStrokeJoin(Join.ROUND);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Style.STROKE);
        stroke.setColor(Color.green(255));
        stroke.setAlpha(20);
        stroke.setStrokeWidth(5);
        stroke.setStrokeJoin(Join.ROUND);

        // 14dp converted to pixels with rounding: at density 3 it is 42.
        int TextSize = (int) (14 * this.getContext().getResources()
                .getDisplayMetrics().density + 0.5f);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.DKGRAY);
        text.setStyle(Style.FILL);
        text.setTextSize(TextSize);
        text.setTextAlign(Align.CENTER);
        text.setAlpha(255);
        text.setStrokeWidth(1);

        Paint textStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        textStroke.setColor(Color.WHITE);
        textStroke.setTextSize(TextSize);
        textStroke.setTextAlign(Align.CENTER);
        textStroke.setStyle(Style.STROKE);
        textStroke.setAlpha(255);
        textStroke.setStrokeWidth(5);

        text.setStrokeJoin(Join.ROUND);

        RenderStyle r = new RenderStyle();
        r.stroke = stroke;
        r.fill = fill;
        r.text = text;
        r.textStroke = textStroke;
        r.name = name;
        return r;
    }

    /**
     * The "default" style created by the constructor; renderList holds the same instance until
     * renderList is cleared.
     */
    private RenderStyle defaultRender;

    /**
     * Puts the "default" style into renderList. clearMap, setMapAndRenderFile(File, File) and
     * loadBaseMap clear renderList, and after that the parsers rebuild a "default" style on demand
     * from createRenderStyle.
     */
    private void initDefaultRender() {

        this.defaultRender = this.createRenderStyle("default");

        this.renderList.add(this.defaultRender);

    }

    /**
     * OSM nodes sorted by id; parseOsm fills it before ways are read, and findNode resolves each
     * way's references by binary search.
     */
    protected List<Node> nodeList;

    /**
     * OSM node with an id and a position, ordered by id only so a probe with dummy coordinates can
     * be used to search.
     */
    public static class Node implements Comparable<Node> {
        public final int id;
        public final double longitude;
        public final double latitude;

        Node(int id, double lon, double lat) {
            this.id = id;
            this.longitude = lon;
            this.latitude = lat;
        }

        @Override
        public int compareTo(Node another) {
            // Comparing explicitly, not subtracting ids, keeps the order right even when the
            // difference of two ids would overflow an int.
            if (this.id > another.id)
                return 1;
            if (this.id == another.id)
                return 0;
            return -1;
        }
    }

    /**
     * Reads an <osm> document with no namespace. Nodes go into nodeList, where a later node with
     * the same id is dropped. Each <way> becomes a region as soon as it is read, so a way can only
     * use nodes that come before it in the file. Other elements are skipped with their children.
     */
    private List<Node> parseOsm(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        nodeList = new ArrayList<Node>();
        parser.require(XmlPullParser.START_TAG, "", "osm");
        // Each child element is read up to its own end tag by readNode, parseWay or skip, so the
        // first END_TAG seen here belongs to the root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the node tag
            if (name.equals("node")) {
                Node n = readNode(parser);
                if (n != null) {
                    int p = Collections.binarySearch(nodeList, n);
                    if (p < 0)
                        nodeList.add(-p - 1, n);
                }
            } else if (name.equals("way")) {
                MapRegion r = parseWay(parser);
                addRegion(r);
            } else {
                skip(parser);

            }
        }
        return nodeList;
    }

    /**
     * Reads a <rendertheme> document and adds each <render> element as a style; when a style that
     * compares equal is already present, the one in the list is kept. It also starts nodeList as a
     * fresh empty list.
     */
    private void parseRenderTheme(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        nodeList = new ArrayList<Node>();
        parser.require(XmlPullParser.START_TAG, "", "rendertheme");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("render")) {
                RenderStyle r = parseRenderStyle(parser);
                int p = Collections.binarySearch(renderList, r);
                if (p < 0)
                    renderList.add(-p - 1, r);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Inserts at the binary-search position to keep regionList sorted; a region that compares
     * equal to one already there is dropped.
     */
    private void addRegion(MapRegion r) {

        int p = Collections.binarySearch(regionList, r);
        if (p < 0)
            regionList.add(-p - 1, r);
    }

    /**
     * Consumes the current element and all of its children by counting depth. For <a><b/></a>,
     * starting on a: depth 1, start of b 2, end of b 1, end of a 0. It must be called on a
     * START_TAG.
     */
    protected void skip(XmlPullParser p) throws XmlPullParserException,
            IOException {
        if (p.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (p.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Builds a region from an OSM <way>. <tag> children are read by position, with attribute 0 as
     * the key and attribute 1 as the value. <nd ref> children become points while mapBoundary is
     * widened. The icon is then looked for in the cache, on the classpath, among the app's
     * drawable resources, and in the outsourcing directory.
     */
    @SuppressWarnings("unused")
    private MapRegion parseWay(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        MapRegion region = new MapRegion();

        List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

        region.label = "";
        String iconName = null;
        // Size in dp for icons from app resources or the outsourcing directory; classpath icons
        // use IconEntry's 24 or 30dp instead.
        int iconSize = 40;
        String renderName = "default";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("tag")) {

                // Keys match without regard to case; unknown keys are ignored.
                if (parser.getAttributeValue(0).equalsIgnoreCase("label")) {
                    region.label = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("url")) {
                    region.url = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "chinese_t")) {
                    region.chineseTraditional = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "chinese_s")) {
                    region.chineseSimplified = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "english")) {
                    region.english = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "japanese")) {
                    region.japanese = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
                    region.type = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0)
                        .equalsIgnoreCase("subtype")) {
                    region.subtype = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("stack")) {
                    region.stack = Integer
                            .parseInt(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("level")) {
                    // Byte.parseByte throws for values outside -128..127, whereas the GeoJSON path
                    // wraps them with a cast.
                    region.level = Byte.parseByte(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "show_label")) {
                    region.showLabel = Boolean.parseBoolean(parser
                            .getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "show_region")) {
                    region.showRegion = Boolean.parseBoolean(parser
                            .getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("navi")) {
                    region.navi = Boolean.parseBoolean(parser
                            .getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "errordistance")) {
                    region.errorDistance = Double.parseDouble(parser
                            .getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "trilateration")) {
                    region.trilateration = Boolean.parseBoolean(parser
                            .getAttributeValue(1));
                } else if (parser.getAttributeValue(0)
                        .equalsIgnoreCase("render")) {
                    renderName = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "icon_sails")) {
                    iconName = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "icon_center")) {
                    region.iconCenter = Boolean.parseBoolean(parser
                            .getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase(
                        "icon_size")) {
                    iconSize = Integer
                            .parseInt(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("self")) {
                    region.selfId = Integer
                            .parseInt(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("goto")) {
                    // Here empty or non-numeric pieces are logged and skipped: "1,,2" splits into
                    // "1","","2", the empty piece throws, and 1 and 2 are added.
                    String gotolist = parser.getAttributeValue(1);
                    gotolist = gotolist.replaceAll("\\s", ""); // removing any white spaces
                    String[] nList = gotolist.split(",");
                    for (String nElement : nList) {
                        try {
                            region.gotoList.add(Integer.parseInt(nElement));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }

                }
                // Moves to the end tag of <tag>, so the loop's next() continues with the next
                // sibling; this holds only when <tag> has no content.
                parser.nextTag();

            } else if (name.equals("nd")) {
                // References that do not match a node in nodeList are skipped silently.
                int id;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeName(i).equals("ref")) {
                        id = Integer.parseInt(parser.getAttributeValue(i));
                        Node n = findNode(id);
                        if (n != null) {
                            // set boundary for the whole map
                            if (mapBoundary != null) {
                                double mMinLatitude = mapBoundary.minLatitude;
                                double mMaxLatitude = mapBoundary.maxLatitude;
                                double mMinLongitude = mapBoundary.minLongitude;
                                double mMaxLongitude = mapBoundary.maxLongitude;
                                if (n.latitude < mapBoundary.minLatitude)
                                    mMinLatitude = n.latitude;
                                if (n.latitude > mapBoundary.maxLatitude)
                                    mMaxLatitude = n.latitude;
                                if (n.longitude < mapBoundary.minLongitude)
                                    mMinLongitude = n.longitude;
                                if (n.longitude > mapBoundary.maxLongitude)
                                    mMaxLongitude = n.longitude;
                                mapBoundary = new BoundingBox(mMinLatitude,
                                        mMinLongitude, mMaxLatitude,
                                        mMaxLongitude);
                            } else
                                mapBoundary = new BoundingBox(n.latitude,
                                        n.longitude, n.latitude, n.longitude);
                            geoPoints.add(new GeoPoint(n.latitude, n.longitude));

                        }
                    }
                }
                // As with <tag>, <nd> is expected to be an empty element.
                parser.nextTag();
            } else {
                skip(parser);
            }
        }

        if (iconName != null) {

            int position = Collections.binarySearch(iconCache, new IconEntry(
                    iconName.toLowerCase(), null));
            if (position >= 0) {
                region.icon = iconCache.get(position).getIcon();
            } else {
                ClassLoader loader = IconPatterns.class.getClassLoader();
                InputStream in = IconPatterns.class
                        .getResourceAsStream(iconName.toLowerCase() + ".png");

                if (in != null) {
                    Drawable d = Drawable.createFromStream(in, null);
                    IconEntry e = new IconEntry(iconName.toLowerCase(), d);
                    iconCache.add(-position - 1, e);
                    region.icon = e.getIcon();
                    // Classpath icons always use bottom-centre anchoring and override any
                    // icon_center tag.
                    region.iconCenter = false;
                } else {
                    // The resource lookup uses the name in its original case; an id of 0 means no
                    // such drawable exists.
                    int id = this
                            .getContext()
                            .getResources()
                            .getIdentifier("drawable/" + iconName,
                                    "drawable", getContext().getPackageName());

                    if (id > 0) {
                        Drawable d = this.getContext().getResources()
                                .getDrawable(id);
                        IconEntry e = new IconEntry(iconName.toLowerCase(), d,
                                iconSize);

                        iconCache.add(-position - 1, e);
                        region.icon = e.getIcon();
                    } else {

                        // Last source: "<lower-cased name>.png" in the directory set by
                        // setOutsourcingPath, decoded from the file and scaled to iconSize.
                        if (outsourcingDir != null)// load add-on icon files,
                            // if they are placed
                            // properly.
                        {

                            File image = new File(outsourcingDir,
                                    iconName.toLowerCase() + ".png");
                            if (image.exists()) {
                                Bitmap bmp = BitmapFactory.decodeFile(image
                                        .toString());
                                BitmapDrawable inner_layer_1 = new BitmapDrawable(
                                        getResources(), bmp);

                                IconEntry e = new IconEntry(
                                        iconName.toLowerCase(), inner_layer_1,
                                        iconSize);

                                iconCache.add(-position - 1, e);
                                region.icon = e.getIcon();
                            }

                        }

                    }

                }

            }

        }

        MapRegion.RenderStyle r = new MapRegion.RenderStyle();
        r.name = renderName;

        int rPosition = Collections.binarySearch(renderList, r);

        if (rPosition < 0) {
            r = this.createRenderStyle(renderName);
            renderList.add(-rPosition - 1, r);
        } else {
            r = renderList.get(rPosition);
        }

        region.setRenderStyle(r);

        region.setPoints(geoPoints);

        return region;

    }

    /**
     * Builds a style from the attributes of a <render> element. Colours go through
     * Color.parseColor, alpha fractions from 0 to 1 are scaled to 0..255, and stroke widths are
     * multiplied by ScreenDensity.density. Child elements are consumed. A missing colour stays 0,
     * and applying the default alpha of 1 afterwards makes it opaque black.
     */
    private RenderStyle parseRenderStyle(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Style.FILL);
        int fillColor = 0;
        double fillAlpha = 1;

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Style.STROKE);
        int strokeColor = 0;
        double strokeWidth = 0;
        double strokeAlpha = 1;

        int textFillColor = 0;
        double textSize = 14;
        double textAlpha = 1;

        Paint textStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        textStroke.setStyle(Style.STROKE);
        int textStrokeColor = 0;
        double textStrokeWidth = 0;

        RenderStyle style = new RenderStyle();

        for (int i = 0; i < parser.getAttributeCount(); i++)
            if (parser.getAttributeName(i).equals("name")) {
                style.name = parser.getAttributeValue(i);

            } else if (parser.getAttributeName(i).equals("level")) {
                style.level = Byte.parseByte(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-level")) {
                style.textLevel = Byte.parseByte(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-size")) {
                textSize = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-stroke-width")) {
                // text-stroke-width is parsed as an integer, so "1.5" throws; stroke-width accepts
                // decimals.
                textStrokeWidth = Integer.parseInt(parser.getAttributeValue(i))
                        * ScreenDensity.density;
            } else if (parser.getAttributeName(i).equals("fill")) {
                fillColor = Color.parseColor(parser.getAttributeValue(i));

            } else if (parser.getAttributeName(i).equals("fill-alpha")) {
                fillAlpha = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("stroke")) {
                strokeColor = Color.parseColor(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-fill")) {
                textFillColor = Color.parseColor(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-stroke")) {
                textStrokeColor = Color.parseColor(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("stroke-alpha")) {
                strokeAlpha = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("text-alpha")) {
                textAlpha = Double.parseDouble(parser.getAttributeValue(i));

            } else if (parser.getAttributeName(i).equals("stroke-width")) {
                strokeWidth = Double.parseDouble(parser.getAttributeValue(i))
                        * ScreenDensity.density;
            }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("tag")) {
                parser.nextTag();

            } else {
                skip(parser);
            }

        }
        fill.setColor(fillColor);
        // A fill-alpha of 0.4 gives (int) 102.0 = 102.
        fill.setAlpha((int) (fillAlpha * 255));
        fill.setStrokeWidth(5);
        fill.setStrokeJoin(Join.MITER);

        stroke.setColor(strokeColor);
        stroke.setAlpha((int) (strokeAlpha * 255));
        stroke.setStrokeWidth((float) strokeWidth);
        stroke.setStrokeCap(Cap.SQUARE);
        stroke.setStrokeJoin(Join.MITER);

        // The text size is cut to whole dp before scaling: 13.7 becomes 13, and at density 2 that
        // is 26.5, stored as 26 by the casts below.
        textSize = ((int) textSize)
                * this.getContext().getResources().getDisplayMetrics().density
                + 0.5f;

        textStroke.setColor(textStrokeColor);
        textStroke.setTextSize((int) textSize);
        textStroke.setAlpha((int) (textAlpha * 255));
        textStroke.setStrokeWidth((float) textStrokeWidth);
        textStroke.setTextAlign(Align.CENTER);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setStyle(Style.FILL);
        text.setTextSize((int) textSize);
        text.setColor(textFillColor);
        text.setAlpha((int) (textAlpha * 255));
        text.setStrokeWidth((float) 1);
        text.setTextAlign(Align.CENTER);

        style.fill = fill;
        style.stroke = stroke;
        style.textStroke = textStroke;
        style.text = text;

        return style;

    }

    /**
     * Reads the id, lon and lat attributes of an OSM <node>; missing ones default to 0. Children
     * are consumed so the parser ends on the node's end tag.
     */
    @SuppressWarnings("unused")
    protected Node readNode(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        int id = 0;
        double longitude = 0, latitude = 0;

        for (int i = 0; i < parser.getAttributeCount(); i++)
            if (parser.getAttributeName(i).equals("id")) {
                id = Integer.parseInt(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("lon")) {
                longitude = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("lat")) {
                latitude = Double.parseDouble(parser.getAttributeValue(i));
            }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("tag")) {
                parser.nextTag();
            } else {
                skip(parser);
            }
        }

        Node n = new Node(id, longitude, latitude);
        return n;
    }

    /**
     * Returns null when no OSM file has been parsed yet or when the id is not in nodeList.
     */
    private Node findNode(int id) {
        if (nodeList == null)
            return null;
        int p = Collections.binarySearch(nodeList, new Node(id, 0, 0));
        if (p >= 0) {
            return nodeList.get(p);
        }
        return null;
    }

    /**
     * Union box of every point parsed so far; null means there is no limit. It clamps panning,
     * answers isInMap and sets the zoom range.
     */
    private BoundingBox mapBoundary;

    /**
     * Removes every style and current region, then rebuilds the items; base map regions and
     * mapBoundary are left as they are.
     */
    public void clearMap() {
        renderList.clear();
        regionList.clear();
        this.redrawMapItems();
    }

    /**
     * Items already built from the base map stay visible until the next redrawMapItems call.
     */
    public void clearBaseMap() {
        this.baseRegionList.clear();
        this.isBaseMapLoaded = false;
    }

    /**
     * The theme is loaded before the map so each way finds its named style; the previous styles,
     * including "default", are cleared first by clearMap.
     */
    public void setMapAndRenderFile(int mapid, int renderid) {
        clearMap();
        this.loadRenderTheme(this.getContext().getResources()
                .openRawResource(renderid));
        this.loadOsmMap(this.getContext().getResources().openRawResource(mapid));
        this.redrawMapItems();

        // The callback fires only when the map is already rotated.
        if (this.rotationAngle != 0 && this.callback != null)
            this.callback.OnRotationAngleChanged();
    }

    /**
     * Replaces the current regions and keeps the styles. The GeoJSON parser is chosen when the
     * file name contains ".json" anywhere, so "map.json.osm" is also read as JSON.
     */
    public void setMapFile(File mapLocation) {

        try {
            regionList.clear();
            InputStream myMapStream = new FileInputStream(mapLocation);
            if (mapLocation.getName().contains(".json"))
                this.loadGeoJson(myMapStream);
            else
                this.loadOsmMap(myMapStream);
            this.redrawMapItems();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * renderList is cleared even when renderLocation is null, and then every style comes from
     * createRenderStyle. Missing files are only logged.
     */
    public void setMapAndRenderFile(File mapLocation, File renderLocation) {
        try {
            renderList.clear();
            if (renderLocation != null) {
                InputStream myRenderStream = new FileInputStream(
                        renderLocation);
                this.loadRenderTheme(myRenderStream);

            }

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        try {
            regionList.clear();
            InputStream myMapStream = new FileInputStream(mapLocation);
            if (mapLocation.getName().contains(".json"))
                this.loadGeoJson(myMapStream);
            else
                this.loadOsmMap(myMapStream);
            this.redrawMapItems();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }

        if (this.rotationAngle != 0 && this.callback != null)
            this.callback.OnRotationAngleChanged();
    }

    /**
     * Loads into regionList, then moves that list to baseRegionList and leaves an empty
     * regionList. It also clears renderList, so it has to run before the overlay map and its theme
     * are loaded. It does not redraw.
     */
    void loadBaseMap(File mapLocation, File renderLocation) {
        try {
            renderList.clear();
            if (renderLocation == null)
                ;
            else {
                InputStream myRenderStream = new FileInputStream(
                        renderLocation);
                this.loadRenderTheme(myRenderStream);

            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        try {
            regionList.clear();
            InputStream myMapStream = new FileInputStream(mapLocation);
            if (mapLocation.getName().contains(".json"))
                this.loadGeoJson(myMapStream);
            else
                this.loadOsmMap(myMapStream);
            // The list itself is handed over, not copied, and the new empty list keeps it from
            // being filled by the next map load.
            this.baseRegionList = this.regionList;
            this.regionList = new ArrayList<MapRegion>();

            this.isBaseMapLoaded = true;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Temporary canvas scale applied around the view centre in onDraw during pinch and zoom
     * animation; 1 means the zoom level is shown unscaled.
     */
    public float scale = 1;

    private boolean animating = false;

    private boolean rotationAnimating = false;

    /**
     * Zoom steps queued while an animation runs: positive for zoom-ins, negative for zoom-outs.
     */
    private int pendingZoom = 0;

    public void onZoomLevelChange(byte newZoomLevel) {

    }

    /**
     * Receives raw screen coordinates for a confirmed single tap; returning true suppresses
     * onClick.
     */
    protected boolean onClickWithoutConvert(int rawX, int rawY) {
        return false;

    }

    protected void onMove(int rawX, int rawY) {

    }

    protected void onRotate() {

    }

    /**
     * Called with coordinates from getRotateXY, that is, unscaled and unrotated about the view
     * centre.
     */
    protected void onClick(int x, int y) {

    }

    protected void onLongClick(int x, int y) {

    }

    boolean rotateEnabled = true;
    boolean zoomEnabled = true;

    /**
     * Set once a two-finger turn passes the 20-degree threshold and kept until the last finger
     * lifts.
     */
    private boolean rotating;

    /**
     * Taps counted for double-tap detection and reset when more than 350 ms pass between taps.
     */
    private int clickCount;
    private long lastTapTime;

    /**
     * Notified after the rotation angle changes through gestures, animation or setters.
     */
    public interface ViewChangedCallback {
        public void OnRotationAngleChanged();
    }

    /**
     * Clamps each coordinate separately into mapBoundary: with latitudes 10..20, a latitude of 25
     * becomes 20.
     */
    public GeoPoint withInMapBoundary(GeoPoint p) {
        if (mapBoundary == null)
            return p;
        double latitude = p.latitude;
        double longitude = p.longitude;
        if (latitude < mapBoundary.minLatitude)
            latitude = mapBoundary.minLatitude;
        if (latitude > mapBoundary.maxLatitude)
            latitude = mapBoundary.maxLatitude;

        if (longitude < mapBoundary.minLongitude)
            longitude = mapBoundary.minLongitude;
        if (longitude > mapBoundary.maxLongitude)
            longitude = mapBoundary.maxLongitude;

        return new GeoPoint(latitude, longitude);
    }

    /**
     * Points on the edge count as outside because the tests are strict; with no boundary every
     * point is inside.
     */
    public boolean isInMap(GeoPoint geo) {

        if (mapBoundary == null)
            return true;

        if (geo.latitude > mapBoundary.minLatitude
                && geo.latitude < mapBoundary.maxLatitude
                && geo.longitude > mapBoundary.minLongitude
                && geo.longitude < mapBoundary.maxLongitude)
            return true;

        return false;
    }

    private int[] downXY = new int[2];
    private int[] lastTapXY = new int[2];
    /**
     * Finger distance in pixels at the previous two-finger move; 0 means no pinch has set it yet.
     */
    private double startDistance;
    /**
     * Set when a finger lifts so the next two-finger move takes new reference values for distance
     * and angle instead of jumping.
     */
    private boolean resetGesture = false;
    private boolean pinching;
    private double lastAngle;

    public void getRidOfMapBoundary() {
        this.mapBoundary = null;
    }

    protected boolean baseMapMaskEnabled = true;

    /**
     * Sorts events by masked action into tap, double tap, long press, pinch zoom, rotation and
     * pan. Tap and pan positions go through getRotateXY, while pinch distance and angle use raw
     * pixels. Every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int[] xy = getRotateXY(e.getX(), e.getY());
        final int rawX;
        final int rawY;
        rawX = (int) e.getX();
        rawY = (int) e.getY();

        int[] xy2 = new int[2];

        // The press time and position are kept for tap and long-press detection, and lastX/lastY
        // give the pan reference.
        if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            downTime = e.getEventTime();

            lastX = xy[0];
            lastY = xy[1];

            downXY[0] = xy[0];
            downXY[1] = xy[1];

        }
        if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            if (e.getPointerCount() > 1) {
                xy2 = getRotateXY(e.getX(1), e.getY(1));

            }
        }
        if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            long tapTime = e.getEventTime() - downTime;
            // A tap is a release within 200 ms that moved less than 20 units on each axis.
            if (tapTime < 200 && Math.abs(xy[0] - downXY[0]) < 20
                    && Math.abs(xy[1] - downXY[1]) < 20) {

                if (!animating) {
                    if (e.getEventTime() - lastTapTime > 350)
                        clickCount = 0;
                    clickCount++;
                    lastTapTime = e.getEventTime();
                    // The second tap has to land within 20 units of the first for a double tap; it
                    // zooms in at once.
                    if (clickCount >= 2
                            && Math.abs(xy[0] - lastTapXY[0]) < 20
                            && Math.abs(xy[1] - lastTapXY[1]) < 20) {
                        this.zoomIn();

                        clickCount = 0;
                    }
                    lastTapXY[0] = xy[0];
                    lastTapXY[1] = xy[1];

                    final int final_x = xy[0];
                    final int final_y = xy[1];

                    // a single tap is reported only if no second tap follows shortly
                    Handler handler = new Handler();
                    // Runs 195 ms later: if a second tap came in meanwhile, clickCount is 2 or was
                    // reset to 0, so no single click is reported.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (clickCount == 1) {
                                clickCount = 0;
                                if (!onClickWithoutConvert(rawX, rawY)) {
                                    onClick(final_x, final_y);
                                }
                            }

                        }
                    }, 195);
                }
            }
            // A long press is reported on release after more than 500 ms without moving; releases
            // between 200 and 500 ms count as neither a tap nor a long press.
            if (tapTime > 500 && Math.abs(xy[0] - downXY[0]) < 20
                    && Math.abs(xy[1] - downXY[1]) < 20) {

                onLongClick(xy[0], xy[1]);
            }

            // At the end of a pinch a scale beyond 1.2 or below 0.8 commits one zoom step, and
            // anything in between snaps back. The zoom animation continues from the current scale:
            // from 1.3 it needs 9 ticks of 0.08 to pass 2.
            if (pinching) {
                pinching = false;
                if (scale > 1.2)
                    zoomIn();
                else if (scale < 0.8)
                    zoomOut();
                else
                    scale = 1.0f;
            }
            rotating = false;
        }
        if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {

            resetGesture = true;

        }

        if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

            // With two or more pointers, distance and angle are measured between pointer 0 and
            // pointer 1 in raw pixels.
            if (e.getPointerCount() != 1) {
                pinching = true;
                xy2[0] = (int) e.getX(1);
                xy2[1] = (int) e.getY(1);
                double distance = Math.pow((rawX - xy2[0]) * (rawX - xy2[0])
                        + (rawY - xy2[1]) * (rawY - xy2[1]), 0.5);
                double angle = Math.atan2(rawY - xy2[1], rawX - xy2[0]);

                // The first move of a pinch, or the first after a finger lifted, only sets the
                // reference values.
                if (resetGesture || startDistance == 0) {
                    startDistance = distance;
                    lastAngle = angle;
                    resetGesture = false;
                }

                // Rotation starts only once the angle between the fingers has changed by more than
                // 20 degrees, so a plain pinch does not turn the map. Resetting lastAngle at that
                // moment keeps the threshold itself from being applied as a jump.
                if (Math.abs(Math.toDegrees(angle - lastAngle)) > 20) {
                    if (rotateEnabled)
                        rotating = true;
                    lastAngle = angle;
                }

                if (rotating) {
                    rotationAngle += Math.toDegrees(angle - lastAngle);
                    this.getOverlayController().postRotate(rotationAngle);
                    if (this.callback != null) {
                        this.callback.OnRotationAngleChanged();
                        // onRotate is only called when a callback is set.
                        this.onRotate();
                    }

                    lastAngle = angle;
                }

                // Scale follows the ratio of the current to the previous finger distance, 300
                // after 250 multiplying it by 1.2. It is frozen when spreading past the maximum
                // level or pinching in past the minimum.
                if (!(this.getMapViewPosition().getZoomLevel() == this
                        .getZoomLevelMax()
                        && distance / startDistance >= 1 && scale > 1)
                        && !(this.getMapViewPosition().getZoomLevel() == this
                        .getMapZoomControls().getMinZoomLevel()
                        && distance / startDistance <= 1 && scale < 1)
                        && zoomEnabled)
                    scale *= (float) (distance / startDistance);

                // At a limit level, any scale beyond that limit is reset to 1.
                if (this.getMapViewPosition().getZoomLevel() == this
                        .getZoomLevelMax()
                        && scale > 1
                        || this.getMapViewPosition().getZoomLevel() == this
                        .getMapZoomControls().getMinZoomLevel()
                        && scale < 1)
                    scale = 1;

                // Crossing 0.5 or 2 while pinching commits the level at once without animation: a
                // scale of 2.1 becomes zoom +1 at scale 1.
                if (scale < 0.5f) {
                    scale = 1;
                    this.getMapViewPosition().setZoomLevel(
                            (byte) (this.getMapViewPosition().getZoomLevel() - 1));
                    this.redrawMapItems();
                    startDistance = distance;
                    return true;
                } else if (scale > 2) {
                    scale = 1;
                    this.getMapViewPosition().setZoomLevel(
                            (byte) (this.getMapViewPosition().getZoomLevel() + 1));
                    this.redrawMapItems();
                    startDistance = distance;
                    return true;
                }

                startDistance = distance;
                this.redraw();
                return true;
            }

            // Panning applies only when no pinch happened during this touch. The point that
            // becomes the new centre is the view centre minus the finger's movement: with a width
            // of 1000 and a move of +30, dx is 470, so the content follows the finger. It is
            // clamped to mapBoundary, and any running centre animation is stopped.
            if (!pinching) {
                int dx = getWidth() / 2 - (xy[0] - lastX);
                int dy = getHeight() / 2 - (xy[1] - lastY);
                centerAnimator.stop();

                this.getMapViewPosition().setCenter(
                        withInMapBoundary(this.getProjection().fromPixels(dx,
                                dy)));

                lastX = xy[0];
                lastY = xy[1];
                onMove(xy[0], xy[1]);
            }

        }

        return true;

    }

    /**
     * Does nothing at the maximum level; while an animation runs, the request is queued in
     * pendingZoom.
     */
    protected void zoomIn() {
        if (!this.zoomEnabled)
            return;
        if (this.getMapViewPosition().getZoomLevel() == this.getMapZoomControls()
                .getMaxZoomLevel()) {
            return;
        }
        if (!animating) {
            zoomAnimator.animateZoom(true);
        } else {
            pendingZoom++;
        }
    }

    /**
     * Mirror of zoomIn toward the minimum level.
     */
    protected void zoomOut() {
        if (!this.zoomEnabled)
            return;
        if (this.getMapViewPosition().getZoomLevel() == this.getMapZoomControls()
                .getMinZoomLevel()) {
            return;
        }
        if (!animating) {
            zoomAnimator.animateZoom(false);
        } else {
            pendingZoom--;
        }
    }

    private static final float defaultScale = 1;

    private int lastX;
    private int lastY;

    private long downTime;

    private Paint textPaint;
    private int contentTop;

    private int contentBottom;

    private final MapViewPosition position;

    private final MapZoomControls zoomControls;

    ZoomAnimator zoomAnimator;

    RotationAnimator rotationAnimator;

    private CenterAnimator centerAnimator;

    private OverlayController overlayController = null;

    private final List<Overlay> mapOverlays;

    /**
     * listOverlay holds region shapes and textOverlay holds labels and markers; overlayItems is
     * the same list listOverlay exposes, so clearing it empties that overlay.
     */
    ListOverlay listOverlay = new ListOverlay();

    TextListOverlay textOverlay = new TextListOverlay();

    List<OverlayItem> overlayItems = listOverlay.getOverlayItems();

    private final List<Overlay> dynamicOverlays;

    private final List<Overlay> overlays;

    /**
     * Optional overlay holding a single item, managed by setJPGOverlay.
     */
    private ListOverlay jpgOverlay = null;

    private final Projection projection;

    public MapView(Context context) {
        this(context, null);
    }

    /**
     * Builds the animators, position, zoom controls, overlay lists, projection and overlay
     * controller, then adds the "default" style and registers the two map overlays.
     */
    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        int TextSize = (int) (12 * this.getContext().getResources()
                .getDisplayMetrics().density + 0.5f);

        // At density 2 the text size is 24 pixels and the margin 12.
        margin = TextSize / 2;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Style.FILL);
        textPaint.setTextSize(TextSize);
        textPaint.setColor(Color.rgb(128, 128, 128));
        textPaint.setAlpha(255);
        textPaint.setStrokeWidth(1);

        // decode the key text from the character table
        for (int i = 0; i < CharTable.codes.length; i++) {
            keyText = keyText + Character.toString((char) (CharTable.codes[i] - CharTable.shifts[i]));
        }
        this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // ViewGroups skip onDraw unless willNotDraw is cleared, and all map content is painted in
        // onDraw.
        this.setWillNotDraw(false);
        zoomAnimator = new ZoomAnimator(this);
        centerAnimator = new CenterAnimator(this);
        rotationAnimator = new RotationAnimator(this);

        this.position = new MapViewPosition(this);
        this.zoomControls = new MapZoomControls(context, this);
        // The overlay lists are wrapped with Collections.synchronizedList.
        this.overlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.mapOverlays = Collections
                .synchronizedList(new ArrayList<Overlay>());
        this.dynamicOverlays = Collections
                .synchronizedList(new ArrayList<Overlay>());
        this.projection = new MapViewProjection(this);
        this.overlayController = new OverlayController(this);
        this.initDefaultRender();

        this.addMapOverlay();
    }

    boolean detached = false;

    public boolean isDetached() {
        return detached;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // destroy interrupts the overlay controller, so reattaching needs a new one.
        this.destroy();
        detached = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached) {
            // The new controller gets the current size through onSizeChanged() before it is
            // started.
            overlayController = new OverlayController(this);
            overlayController.onSizeChanged();
        }
        overlayController.start();
        detached = false;
    }

    /**
     * @return the position of this MapView.
     */
    public MapViewPosition getMapViewPosition() {
        return this.position;
    }

    /**
     * @return the zoom level controls for this MapView.
     */
    public MapZoomControls getMapZoomControls() {
        return this.zoomControls;
    }

    /**
     * @return the overlay controller for this MapView.
     */
    public OverlayController getOverlayController() {
        return this.overlayController;
    }

    /**
     * @return the modifiable list of overlays contained in the MapView.
     */
    public List<Overlay> getOverlays() {
        return this.overlays;
    }

    public List<Overlay> getMapOverlays() {
        return this.mapOverlays;
    }

    public Overlay getJPGOverlay() {
        return this.jpgOverlay;
    }

    /**
     * Replaces the overlay's single item; null removes the overlay.
     */
    public void setJPGOverlay(OverlayItem item) {
        if (item != null) {
            if (this.jpgOverlay == null) {
                this.jpgOverlay = new ListOverlay();
            }
            this.jpgOverlay.getOverlayItems().clear();
            this.jpgOverlay.getOverlayItems().add(item);
        } else
            this.jpgOverlay = null;

    }

    /**
     * @return the list of dynamic overlays of this MapView.
     */
    public List<Overlay> getDynamicOverlays() {
        return this.dynamicOverlays;
    }

    public Projection getProjection() {
        return this.projection;
    }

    /**
     * invalidate is used on the UI thread and postInvalidate from other threads.
     */
    public void invalidateOnUiThread() {
        if (AndroidUtils.currentThreadIsUiThread()) {
            this.invalidate();
        } else {
            this.postInvalidate();
        }
    }

    /**
     * Redraws the MapView.
     */
    public void redraw() {
        // Before layout there is nothing to draw into, so the call is ignored.
        if (this.getWidth() <= 0 || this.getHeight() <= 0) {
            return;
        }
        this.overlayController.redrawOverlays();

        invalidateOnUiThread();
    }

    /**
     * Enables or disables the built-in zoom controls.
     *
     * @param enabled whether the zoom controls are enabled.
     */
    public void setBuiltInZoomControls(boolean enabled) {
        this.zoomControls.setEnabled(enabled);
    }

    /**
     * Folds the stored angle into -180..180 through atan2 of its sine and cosine: 370 gives 10,
     * 190 gives -170.
     */
    public float getRotationAngle() {
        return (float) Math.toDegrees(Math.atan2(
                Math.sin(Math.toRadians(rotationAngle)),
                Math.cos(Math.toRadians(rotationAngle))));
    }

    public void setRotationAngle(float angle) {
        this.rotationAngle = (float) Math.toDegrees(Math.atan2(
                Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle))));
        // Clearing running cancels a rotation animation in progress so it does not overwrite the
        // new angle.
        this.rotationAnimator.running = false;
        this.getOverlayController().postRotate(rotationAngle);
        this.redraw();

        if (callback != null)
            callback.OnRotationAngleChanged();
    }

    protected void setAnimatingToRotationAngle(float angle) {

        // Shifts the current angle by 360 so the animation takes the shorter way: from 170 toward
        // -170 the gap of 340 turns 170 into -190, and the turn is 20 degrees.
        if ((rotationAngle - angle) > 180)
            rotationAngle -= 360;
        else if ((rotationAngle - angle) < -180)
            rotationAngle += 360;

        this.rotationAnimator.setTargetAngle(angle);
    }

    protected void setAnimationToZoom(byte zoomLevel) {
        if (zoomLevel > this.getZoomLevelMax())
            zoomLevel = (byte) this.getZoomLevelMax();
        else if (zoomLevel < this.getMapZoomControls().getMinZoomLevel())
            zoomLevel = this.getMapZoomControls().getMinZoomLevel();

        // Levels already queued are counted, and zoomIn/zoomOut are called once per step; the
        // first starts the animation and the rest go into pendingZoom. From zoom 15 with nothing
        // queued, a target of 18 makes three zoomIn calls.
        int delta = zoomLevel
                - (this.getMapViewPosition().getZoomLevel() + pendingZoom);
        while (delta != 0)
            if (delta > 0) {
                this.zoomIn();
                delta--;
            } else {
                this.zoomOut();
                delta++;
            }
    }

    protected void setAnimationMoveMapTo(GeoPoint center) {
        centerAnimator.moveTo(center);

    }

    protected boolean isInMoveAnimimation() {
        return centerAnimator.running;
    }

    public void stopAnimation() {
        this.centerAnimator.stop();
    }

    /**
     * Each key falls back to the current value when absent; the rotation is applied first, then
     * the centre and the zoom level.
     */
    public void loadSavedInstanceState(Bundle mapViewSaveState) {
        // get the saved map position
        double ml = mapViewSaveState.getDouble("sailsmap_lon", this
                .getMapViewPosition().getCenter().longitude);
        double mlt = mapViewSaveState.getDouble("sailsmap_lat", this
                .getMapViewPosition().getCenter().latitude);

        int ml2 = mapViewSaveState.getInt("sailsmap_level", this
                .getMapViewPosition().getZoomLevel());

        double mr = mapViewSaveState.getDouble("sailsmap_rot", this
                .getRotationAngle());
        this.setRotationAngle((float) mr);

        this.getMapViewPosition().setCenter(new GeoPoint(mlt, ml));
        this.getMapViewPosition().setZoomLevel((byte) ml2);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("sailsmap_lon", this.getMapViewPosition()
                .getCenter().longitude);
        outState.putDouble("sailsmap_lat", this.getMapViewPosition()
                .getCenter().latitude);

        // The angle is stored already folded into -180..180.
        outState.putDouble("sailsmap_rot", this.getRotationAngle());
        outState.putInt("sailsmap_level", this.getMapViewPosition()
                .getZoomLevel());
    }

    /**
     * Scales the canvas around the view centre by the current pinch or animation scale. The
     * overlay controller draws the map overlays, then each dynamic overlay gets the bounding box,
     * zoom level, centre offset and rotation angle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale, this.getWidth() / 2, this.getHeight() / 2);

        this.getOverlayController().draw(canvas);
        if (this.dynamicOverlays != null) {
            MapPosition mapPosition = this.getMapViewPosition().getMapPosition();
            BoundingBox boundingBox = this.getMapViewPosition().getBoundingBox();
            int dx = getWidth() / 2;
            int dy = getHeight() / 2;
            for (Overlay o : dynamicOverlays) {
                o.draw(boundingBox, mapPosition.zoomLevel, canvas, 1, dx, dy,
                        this.rotationAngle);
            }
        }
        canvas.restore();
        canvas.scale(scale, scale, this.getWidth() / 2, this.getHeight() / 2);
    }

    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int right,
                            int bottom) {

        zoomControls.layout(arg0, arg1, arg2, right, bottom);

    }

    /**
     * The zoom controls are measured at most as large as the view, and the view takes the full
     * specified size but never less than the controls' minimum.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // call measure to re-measure the zoom controls
        this.zoomControls.measure(MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec),
                MeasureSpec.AT_MOST));

        this.setMeasuredDimension(
                Math.max(MeasureSpec.getSize(widthMeasureSpec),
                        this.zoomControls.getMinWidth()),
                Math.max(MeasureSpec.getSize(heightMeasureSpec),
                        this.zoomControls.getMinHeight()));
    }

    @Override
    protected synchronized void onSizeChanged(int width, int height,
                                              int oldWidth, int oldHeight) {
        // Sizes of zero, as while hidden, are ignored.
        if (width <= 0 || height <= 0) {
            return;
        }

        this.contentTop = this.margin;
        this.contentBottom = height - this.margin;

        this.overlayController.onSizeChanged();

        this.redraw();

    }

    /**
     * Interrupts the overlay controller of this MapView.
     */
    public void destroy() {
        this.overlayController.interrupt();
    }

    private String keyText = "";

    private MapView.ViewChangedCallback callback = null;

    public void setViewChangedCallback(ViewChangedCallback callback) {
        this.callback = callback;
    }

    byte getZoomLevelMax() {
        return this.zoomControls.getMaxZoomLevel();
    }

    // maps screen coordinates into the unscaled, unrotated map frame
    protected int[] getRotateXY(float x, float y) {
        int[] xy = new int[2];

        {
            int dx = getWidth() / 2;
            int dy = getHeight() / 2;
            // Removes the canvas scale and screen density, then rotates about the view centre by
            // rotationAngle. At 90 degrees, scale 1 and density 1, a point 100 right of centre
            // maps to 100 above it, since rotatedX = 0 and rotatedY = -100.
            double x_ = (x - dx) / scale / ScreenDensity.density;
            double y_ = (y - dy) / scale / ScreenDensity.density;

            double rotatedX = x_
                    * Math.cos(this.rotationAngle / 180.0 * Math.PI)
                    + y_
                    * Math.sin(this.rotationAngle / 180.0 * Math.PI);
            double rotatedY = y_
                    * Math.cos(this.rotationAngle / 180.0 * Math.PI)
                    - x_
                    * Math.sin(this.rotationAngle / 180.0 * Math.PI);

            rotatedX += dx;
            rotatedY += dy;

            xy[0] = (int) rotatedX;
            xy[1] = (int) rotatedY;
            return xy;
        }
    }

    public void addMapOverlay() {
        // Clearing first keeps repeated calls from adding the overlays twice; listOverlay is added
        // before textOverlay.
        this.getMapOverlays().clear();
        this.getMapOverlays().add(listOverlay);
        this.getMapOverlays().add(textOverlay);
    }
}
