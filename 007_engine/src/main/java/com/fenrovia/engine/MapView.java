/*
 * Custom ViewGroup that loads map data and render styles, draws them as overlay items, and turns
 * touch input into panning, zooming, rotation and tap callbacks. XML node-and-way files or JSON
 * feature files are parsed into Region objects, each linked to a Region.Render style found by name
 * in renderList. Parsing also widens mapBoundingBox, which later limits panning and sets the
 * fitted zoom. redrawMapItems turns the base and current region lists into shapes, labels and
 * icons in two ListOverlays, skipping the work while the integer zoom is unchanged. onTouchEvent
 * maps screen pixels through getRotateXY and hands subclasses the results through empty protected
 * hooks. Three Handler subclasses animate zoom, centre and rotation by rescheduling one message
 * every 10 ms until each value settles on its target.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapView extends ViewGroup {
    /**
     * Directory searched last when readWayForRegion resolves an icon, as the lowercased name plus
     * ".png"; null turns that fallback off.
     */
    private File outsourcingPath = null;

    /**
     * Only an existing directory is kept; any other path, including one that does not exist, sets
     * the field to null and so also discards a directory set earlier.
     */
    public void setOutsourcingPath(String s){
        outsourcingPath = new File(s);
        if(!outsourcingPath.isDirectory()){
            outsourcingPath = null;
        }
    }

    /**
     * The constructor fills logo and its paint and sets padding to half of 12 dp in pixels;
     * onSizeChanged then puts logo_x and logo_y that many pixels in from the bottom-left corner.
     */
    private String logo = "";
    private Paint logo_stroke;
    private int logo_x, logo_y, padding = 10;

    /**
     * Render named "default" made by renderInitialize; clearMap empties renderList but this field
     * keeps its object.
     */
    private Region.Render defaultRender;
    private final MapViewPosition mapViewPosition;
    private final MapZoomControls mapZoomControls;
    private OverlayController overlayController = null;
    /**
     * addMapOverlay fills this list with mapOverlay followed by textListOverlay, so shapes are
     * registered before labels and icons.
     */
    private final List<Overlay> mapOverlays;
    /**
     * Receives the Polygon and Polyline items that redrawMapItems rebuilds from the region lists.
     */
    ListOverlay mapOverlay = new ListOverlay();
    private final List<Overlay> dynamicOverlays;
    private final List<Overlay> overlays;
    /**
     * Receives the TextOverlay labels and Marker icons, also rebuilt by redrawMapItems.
     */
    TextListOverlay textListOverlay = new TextListOverlay();
    /**
     * Alias of mapOverlay's item list: clearing or filling mapItems changes mapOverlay itself. It
     * has to stay declared after mapOverlay, because field initialisers run in textual order and
     * an earlier position would dereference null.
     */
    List<OverlayItem> mapItems = mapOverlay.getOverlayItems();
    private final Projection projection;

    /**
     * enableRotate gates pinch rotation. enableZoomInOut gates pinch scaling and the 0.7-level
     * zoomIn and zoomOut steps.
     */
    boolean enableRotate = true;
    boolean enableZoomInOut = true;

    /**
     * Nodes of the XML map being read, kept sorted by id so getNodeById can binary-search them
     * while ways are parsed.
     */
    protected List<Node> nodeList;
    /**
     * startRotate is set once a pinch baseline has been captured and cleared on the final
     * ACTION_UP. zooming marks a two-finger gesture, so its end reports the new zoom and
     * single-finger moves do not pan in the meantime.
     */
    private boolean startRotate, zooming;

    /**
     * Zoom at the moment the pinch baseline was taken; pinch scaling is applied relative to this
     * value, not added up step by step.
     */
    private float initZoom;

    /**
     * Tap counter and event time of the last short tap, used to tell single taps from double taps.
     */
    private int pressCount;
    private long pressTime;
    /**
     * isZoomAnimating is true while ZoomRefreshHandler is stepping toward its target. It also
     * blocks tap detection and makes zoomIn and zoomOut build on the pending target.
     */
    private boolean isZoomAnimating = false, isRotationAnimating = false;
    private float zoomCount = 0;
    /**
     * xydown holds the rotated position of the last ACTION_DOWN. xyPressSave holds the previous
     * short tap, and a second tap must land within 20 pixels of it on each axis to count as a
     * double tap.
     */
    private int xydown[] = new int[2], xyPressSave[] = new int[2];

    /**
     * Event time of ACTION_DOWN, used for the tap and long-press duration checks.
     */
    private long startTime;
    /**
     * Pinch baselines: initAng is the finger-line angle in radians minus the current rotation, and
     * initScaleLen is the finger distance in pixels, where zero means no baseline has been taken
     * yet.
     */
    private double initAng, initScaleLen;
    /**
     * Last rotated touch position; pan steps move the map by the difference from it and then
     * update it.
     */
    private int startPosX, startPosY;

    /**
     * Set on ACTION_POINTER_UP so the next two-finger move takes fresh pinch baselines instead of
     * continuing from stale ones.
     */
    private boolean firstPressed = false;

    /**
     * Hook called with the new zoom when a pinch gesture ends and when ZoomRefreshHandler reaches
     * its target; empty here.
     */
    public void onZoomLevelChange(float zoomLevelNew) {
    }

    /**
     * destroy interrupts the overlay controller before detached is set, so onAttachedToWindow
     * knows the controller has to be replaced.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroy();

        detached = true;
    }

    /**
     * On the first attach, the controller built in the constructor is started. After a detach, a
     * new controller is created and told the size first, because the old one was interrupted.
     * start runs in both cases.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(detached){
            overlayController = new OverlayController(this);
            overlayController.onSizeChanged();
        }

        overlayController.start();

        detached = false;
    }

    /**
     * Rotation in degrees. The setters store a normalised value, but setAnimatingToRotationAngle
     * and pinch rotation can leave it outside -180 to 180, so getRotationAngle normalises on every
     * read.
     */
    private float rotationAngle = 0;
    /**
     * When true, base-map shapes are darkened by 20 percent with a third of their alpha, and
     * base-map icons get transparency 128, which sets them apart from the current map.
     */
    protected boolean baseMapMaskEnabled = true;
    /**
     * Union of every vertex read by readWayForRegion or parseJSONFeatureElement. It limits panning
     * and drives the zoom fitting; null means no limit.
     */
    private BoundingBox mapBoundingBox;

    /**
     * Regions of the current map, kept in the sorted order used by addRegion.
     */
    public List<Region> regionList = new ArrayList<Region>();
    /**
     * Regions handed over by setBaseMapAndRenderFile; drawn under the current map only while
     * isBaseMapLoaded is true.
     */
    public List<Region> baseRegionList = new ArrayList<>();
    /**
     * Render styles. readRenderList, parseJSONFeatureElement and readWayForRegion insert at the
     * position binarySearch reports, which keeps the list in the order that search needs.
     */
    public ArrayList<Region.Render> renderList = new ArrayList<Region.Render>();
    /**
     * Cache of decoded, resized icons sorted by lowercased name, so each icon source is loaded
     * once per view.
     */
    private List<IconMarker> iconMarkerList = new ArrayList<IconMarker>();

    protected boolean isBaseMapLoaded = false;

    /**
     * Notified when rotationAngle changes through setRotationAngle, pinch rotation or the rotation
     * animation, and after a map load while the rotation is not zero.
     */
    public interface ViewChangedCallback{
        void OnRotationAngleChanged();
    }
    private ViewChangedCallback viewChangedCallback = null;
    public void setViewChangedCallback(ViewChangedCallback vcc){
        viewChangedCallback = vcc;
    }

    public MapViewPosition getMapViewPosition() {
        return this.mapViewPosition;
    }
    public MapZoomControls getMapZoomControls() {
        return this.mapZoomControls;
    }
    public OverlayController getOverlayController() {
        return this.overlayController;
    }
    public List<Overlay> getOverlays() {
        return this.overlays;
    }
    public List<Overlay> getMapOverlays() {
        return this.mapOverlays;
    }

    /**
     * Optional overlay with at most one item, managed by setJPGOverlay.
     */
    private ListOverlay jpgOverlay = null;
    public Overlay getJPGOverlay(){
        return jpgOverlay;
    }
    /**
     * A non-null item replaces whatever item the list held, reusing the same ListOverlay; null
     * discards the overlay entirely.
     */
    public void setJPGOverlay(OverlayItem overlay){
        if(overlay!=null) {
            if(jpgOverlay == null) jpgOverlay = new ListOverlay();
            jpgOverlay.getOverlayItems().clear();
            jpgOverlay.getOverlayItems().add(overlay);
        }else{
            jpgOverlay = null;
        }
    }

    /**
     * Returns the dynamic Overlays of this MapView.
     * @return the dynamic Overlays of this MapView.
     */
    public List<Overlay> getDynamicOverlays() {
        return this.dynamicOverlays;
    }

    /**
     * Returns the Projection of this MapView.
     * @return the Projection of this MapView.
     */
    public Projection getProjection() {
        return this.projection;
    }

    /**
     * invalidate may only be called on the UI thread, so calls from other threads go through
     * postInvalidate.
     */
    public void invalidateOnUiThread() {
        if (AndroidUtils.currentThreadIsUiThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Does nothing until the view has a non-zero size, so calls before layout are dropped.
     * Otherwise the controller re-renders its overlays and the view is invalidated from whatever
     * thread made the call.
     */
    public void redraw() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        this.overlayController.redrawOverlays();
        invalidateOnUiThread();
    }

    public void setBuiltInZoomControls(boolean showZoomControls) {
        this.mapZoomControls.setShowMapZoomControls(showZoomControls);
    }

    /**
     * atan2 of the sine and cosine folds any stored angle into roughly -180 to 180 degrees; a
     * stored 270, for example, reads back as -90 and 370 as 10.
     */
    public float getRotationAngle(){
        return (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(rotationAngle)), Math.cos(Math.toRadians(rotationAngle))));
    }

    /**
     * Jumps straight to the normalised angle and clears inAnim, so a running rotation animation
     * returns on its next tick instead of overwriting this value.
     */
    public void setRotationAngle(float angle) {
        this.rotationAngle = (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle))));

        rotationHandler.inAnim = false;
        getOverlayController().postRotate(this.rotationAngle);
        redraw();

        if(viewChangedCallback!=null)
            viewChangedCallback.OnRotationAngleChanged();
    }

    /**
     * Shifts the current angle by 360 so the animation takes the short way round. Example: current
     * 170, target -170. The difference 340 exceeds 180, so the current becomes -190 and the
     * handler eases across 20 degrees instead of 340.
     */
    protected void setAnimatingToRotationAngle(float angle){
        if (rotationAngle - angle > 180) {
            rotationAngle -=360;
        } else if (rotationAngle - angle < -180) {
            rotationAngle +=360;
        }
        rotationHandler.setToRotationAngle(angle);
    }

    /**
     * Clamps the level into the zoom controls' range before starting the eased zoom animation.
     */
    protected void setAnimationToZoom(float level){
        if(level>getZoomLevelMax()) level = getZoomLevelMax();
        else if(level< this.getMapZoomControls().getZoomLevelMin()) level= this.getMapZoomControls().getZoomLevelMin();
        zoomRefreshHandler.start(level);
    }

    /**
     * Handles every touch event in one pass. ACTION_DOWN records the start point, ACTION_UP sorts
     * out taps, double taps and long presses, and ACTION_MOVE pans with one finger or pinches with
     * two. The method returns true in every case, so the view keeps receiving the rest of each
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent meo) {

        // xy is the touch point with rotation and screen density removed, used for taps and
        // panning. xyo keeps the raw screen pixels, which pinch measurement and
        // onClickWithoutConvert use.
        int xy[] = getRotateXY(meo.getX(), meo.getY());
        int xyo[] = new int[]{(int)meo.getX(), (int)meo.getY()};
        int[] xy2 = new int[2];

        if ((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            startTime = meo.getEventTime();
            startPosX = xy[0];
            startPosY = xy[1];
            xydown[0] = xy[0];
            xydown[1] = xy[1];
        }
        if((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN){
            if (meo.getPointerCount() > 1){
                xy2 = getRotateXY(meo.getX(1), meo.getY(1));
            }
        }
        // On release, the time since ACTION_DOWN and the distance from that point decide between
        // tap, long press or neither.
        if ((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            long timeElapsed = meo.getEventTime() - startTime;
            // A tap is released within 200 ms and within 20 pixels of the press on each axis. Taps
            // are ignored while a zoom animation runs.
            if (timeElapsed < 200 && Math.abs(xy[0] - xydown[0]) < 20 && Math.abs(xy[1] - xydown[1]) < 20
                    && isZoomAnimating==false) {
                // A tap more than 350 ms after the previous one starts a new count, so two taps
                // 400 ms apart count as two single taps.
                if (meo.getEventTime() - pressTime > 350) pressCount = 0;
                pressCount++;
                pressTime = meo.getEventTime();
                // A second quick tap near the first zooms in one step and resets the count, so the
                // first tap's delayed runnable finds pressCount at 0 and reports nothing. In
                // practice the second release has to come within 195 ms of the first; after that,
                // the first runnable has already reported a single tap and reset the count.
                if (pressCount >= 2 && Math.abs(xy[0] - xyPressSave[0]) < 20 && Math.abs(xy[1] - xyPressSave[1]) < 20) {
                    zoomIn();
                    pressCount = 0;
                }
                xyPressSave[0] = xy[0];
                xyPressSave[1] = xy[1];

                // Copies of both coordinate forms for the delayed runnable, because xy and xyo
                // belong to this call.
                final int xsave = xy[0], ysave = xy[1], xsave1=xyo[0], ysave1=xyo[1];

                // a single tap is reported only if no second tap follows shortly
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only a tap still unpaired after 195 ms is reported.
                        // onClickWithoutConvert gets raw screen pixels, and returning true from it
                        // stops onClick from receiving the rotated coordinates.
                        if (pressCount == 1) {
                            pressCount = 0;
                            if(onClickWithoutConvert(xsave1, ysave1))
                                return;

                            onClick(xsave, ysave);
                        }
                    }
                }, 195);
            }
            // A press held longer than 500 ms without moving 20 pixels is reported on release, not
            // while the finger is still down. A release between 200 and 500 ms is neither a tap
            // nor a long press.
            if(timeElapsed > 500 && Math.abs(xy[0] - xydown[0]) < 20 && Math.abs(xy[1] - xydown[1]) < 20){
                onLongClick(xy[0], xy[1]);
            }

            // End of a pinch: the final zoom is reported once and the flag is cleared, so
            // one-finger panning works again on the next gesture.
            if (zooming) {
                zooming = false;
                onZoomLevelChange(getMapViewPosition().getZoomLevel());
            }
            startRotate = false;
        }


        if((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
            firstPressed = true;
        if ((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE){
            // Any move with two or more pointers is treated as a pinch; only the first two
            // pointers are measured.
            if (meo.getPointerCount() != 1) {
                zooming = true;
                xy2[0] = (int)meo.getX(1);
                xy2[1] = (int)meo.getY(1);
                // Distance and angle come from raw screen coordinates, so the measurement does not
                // depend on the current map rotation.
                double len = Math.pow(((xyo[0]-xy2[0])*(xyo[0]-xy2[0])+(xyo[1]-xy2[1])*(xyo[1]-xy2[1])),0.5);
                double ang = Math.atan2(xyo[1] - xy2[1], xyo[0]-xy2[0]);

                // A new baseline is taken after a pointer was lifted or before the first pinch.
                // initAng has the current rotation in radians subtracted, so on the first move ang
                // - initAng equals the existing rotation and the map does not jump.
                if (firstPressed || initScaleLen==0) {
                    initScaleLen = len;
                    initZoom = this.getMapViewPosition().getZoomLevel();
                    initAng = (ang - (this.rotationAngle/180f*Math.PI));
                    firstPressed = false;
                    startRotate = true;
                }

                if (startRotate){
                    if(enableRotate) {
                        rotationHandler.inAnim = false;
                        // The new angle is absolute: the current finger-line angle minus the
                        // baseline. Example: with rotation 30 degrees at the baseline, turning the
                        // fingers a further 15 degrees gives 45. The redraw comes from the zoom
                        // step below.
                        double rot = Math.toDegrees(ang - initAng);
                        rotationAngle = (float) rot;
                        getOverlayController().postRotate(rotationAngle);

                        if(viewChangedCallback!=null){
                            viewChangedCallback.OnRotationAngleChanged();
                            onRotate();
                        }
                    }
                }

                {
                    // The scale factor stays 1 while the current zoom lies outside the controls'
                    // range, which puts the zoom back to initZoom. Inside the range it is the
                    // ratio of the current finger distance to the baseline distance.
                    double s = 1f;
                    if (this.getMapViewPosition().getZoomLevel() > getZoomLevelMax() || this.getMapViewPosition().getZoomLevel() < this.getMapZoomControls().getZoomLevelMin()) {
                    } else {
                        if (enableZoomInOut) {
                            s = (float) (len / initScaleLen);
                        }
                        isZoomAnimating = false;
                    }

                    // The ratio is turned into zoom levels with a base-2 log. Spreading the
                    // fingers from 200 to 400 pixels gives s 2 and adds exactly one level to
                    // initZoom; pinching to 100 pixels takes one level off.
                    float z = (float) (Math.log(s) / Math.log(2));
                    this.getMapViewPosition().setZoomLevel(initZoom + z);

                    redraw();
                }

                // A pinch returns here, so it never also pans.
                return true;
            }

            // One-finger pan, held back until the pinch that set zooming ends with ACTION_UP.
            if(!zooming){
                // The new centre is the view centre moved opposite to the finger's motion since
                // the last event, in unrotated pixels. Example: on a 400-pixel-wide view, dragging
                // 30 pixels right gives centerX 170, so the content follows the finger.
                int centerX = getWidth() / 2 - (xy[0] - startPosX),
                        centerY = getHeight() / 2 - (xy[1] - startPosY);

                // A manual pan cancels any running centre animation, so the two do not pull the
                // centre in different directions.
                moveMapAnimationHandler.stop();

                // The projection turns the pixel into a geographic point, which is then clamped
                // into the map bounds, so panning stops at the edge of the loaded map.
                this.getMapViewPosition().setCenter(withInMapBoundary(this.getProjection().fromPixels(centerX, centerY)));

                startPosX = xy[0];
                startPosY = xy[1];

                onMove(xy[0], xy[1]);
            }

        }
        return true;
    }

    /**
     * Hooks for subclasses, empty here. onMove gets rotated pixels after each pan step. onRotate
     * is called from pinch rotation only while a ViewChangedCallback is set. onClick and
     * onLongClick get rotated pixels.
     */
    protected void onMove(int x, int y){

    }

    protected void onRotate(){

    }

    /**
     * Receives the raw screen pixels of a confirmed single tap; returning true uses up the tap
     * before onClick sees it.
     */
    protected boolean onClickWithoutConvert(int x, int y){
        return false;
    }

    protected void onClick(int x, int y){

    }

    protected void onLongClick(int x, int y){

    }

    /**
     * Clears the bounds, so panning is unlimited and isInMap accepts any point until the next map
     * load builds new bounds.
     */
    public void getRidOfMapBoundary(){
        mapBoundingBox = null;
    }

    /**
     * Clamps latitude and longitude separately into the bounds. Example: with latitude 10 to 20
     * and longitude 100 to 110, the point (25, 105) becomes (20, 105). Without bounds the argument
     * itself is returned.
     */
    public GeoPoint withInMapBoundary(GeoPoint gp) {
        if(mapBoundingBox == null) {
            return gp;
        }

        double lon = gp.longitude;
        double lat = gp.latitude;
        if (lat < mapBoundingBox.minLatitude) lat = mapBoundingBox.minLatitude;
        if (lat > mapBoundingBox.maxLatitude) lat = mapBoundingBox.maxLatitude;
        if (lon < mapBoundingBox.minLongitude) lon = mapBoundingBox.minLongitude;
        if (lon > mapBoundingBox.maxLongitude) lon = mapBoundingBox.maxLongitude;

        return new GeoPoint(lat, lon);
    }

    /**
     * Uses strict comparisons, so a point exactly on the bounding box edge counts as outside.
     */
    public boolean isInMap(GeoPoint gp) {
        if(mapBoundingBox == null) {
            return true;
        }

        if (gp.latitude > mapBoundingBox.minLatitude && gp.latitude < mapBoundingBox.maxLatitude
                && gp.longitude > mapBoundingBox.minLongitude && gp.longitude < mapBoundingBox.maxLongitude) {
            return true;
        }

        return false;
    }

    /**
     * The one zoom animator for this view. zoomFinishCallback is called by start when the
     * requested zoom already equals the current one.
     */
    ZoomRefreshHandler zoomRefreshHandler = new ZoomRefreshHandler(this);
    ZoomFinishCallback zoomFinishCallback;

    /**
     * Steps by 0.7 levels. While an animation runs, the step builds on its target: animating from
     * 15 to 15.7, another zoomIn aims at 16.4 instead of the current zoom plus 0.7.
     */
    protected void zoomIn(){
        if(!enableZoomInOut) return;

        if(isZoomAnimating)
            zoomRefreshHandler.start(zoomRefreshHandler.getTargetZoom() + 0.7f);
        else
            zoomRefreshHandler.start(this.getMapViewPosition().getZoomLevel() + 0.7f);
    }

    protected void zoomOut(){
        if(!enableZoomInOut) return;

        if(isZoomAnimating)
            zoomRefreshHandler.start(zoomRefreshHandler.getTargetZoom() - 0.7f);
        else
            zoomRefreshHandler.start(this.getMapViewPosition().getZoomLevel() - 0.7f);
    }

    interface ZoomFinishCallback{
        public void onZoomFinish();
    }

    /**
     * Eases the zoom toward targetZoom with one self-rescheduling message. It reaches the view
     * through a WeakReference, so a queued message does not keep a discarded view reachable.
     */
    static class ZoomRefreshHandler extends Handler {

        private WeakReference<MapView> mIMap;

        /**
         * Milliseconds between animation steps.
         */
        public int period = 10;

        private float targetZoom;
        float getTargetZoom(){return targetZoom;}

        ZoomRefreshHandler(MapView im){
            mIMap = new WeakReference<>(im);
        }

        /**
         * Clamps the request into the zoom controls' range. A target equal to the current zoom
         * finishes at once and fires zoomFinishCallback without animating. Otherwise the animating
         * flag is raised and the first step is posted immediately.
         */
        void start(float zoom){
            if (mIMap.get() != null) {

                float max = mIMap.get().getMapZoomControls().getZoomLevelMax();
                float min = mIMap.get().getMapZoomControls().getZoomLevelMin();
                zoom = zoom > max ? max : zoom;
                zoom = zoom < min ? min : zoom;

                if(zoom == mIMap.get().getMapViewPosition().getZoomLevel()) {
                    targetZoom = zoom;
                    if(mIMap.get().zoomFinishCallback!=null)
                        mIMap.get().zoomFinishCallback.onZoomFinish();
                    return;
                }
                mIMap.get().isZoomAnimating = true;
                targetZoom = zoom;
            }

            sleep(0);
        }

        /**
         * Each step closes part of the gap and schedules the next one. Once the step becomes
         * negligible, the zoom snaps exactly to the target and is reported through
         * onZoomLevelChange. Clearing isZoomAnimating from outside stops the animation at the next
         * tick.
         */
        public void handleMessage(Message msg) {
            if (mIMap.get() != null) {
                final MapView mI = mIMap.get();
                if (!mI.isZoomAnimating)
                    return;

                float diffOrig = targetZoom - mI.getMapViewPosition().getZoomLevel();

                float diff = diffOrig;
                // The step is 7 percent of the remaining gap, capped at 0.05 either way, then
                // turned into levels by log2(1 + delta). Example: a gap of 0.7 gives delta 0.049
                // and a step of about 0.069 levels; a gap of -0.7 gives about -0.0725.
                float delta = 0.07f * diff;
                if (delta > 0.05f) delta = 0.05f;
                if (delta < -0.05f) delta = -0.05f;

                float z = (float) (Math.log(1 + delta) / Math.log(2));

                // Stopping once |delta| is under 0.002 means the gap is under about 0.029 levels
                // when the final snap happens.
                if (Math.abs(delta) < 0.002f) {
                    mI.isZoomAnimating = false;
                    mI.getMapViewPosition().setZoomLevel(targetZoom);
                    mI.redraw();
                    mI.onZoomLevelChange(targetZoom);
                    return;
                }

                mI.getMapViewPosition().setZoomLevel(mI.getMapViewPosition().getZoomLevel() + z);
                mI.redraw();

                sleep(period);
            }
        }

        /**
         * Any pending message is removed first, so at most one tick is queued and repeated start
         * calls restart the timing instead of speeding up the animation.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }


    //map move in map animation
    protected void setAnimationMoveMapTo(GeoPoint target){
        // Glides the centre toward target with FAST easing.
        moveMapAnimationHandler.to(target);
    }
    protected boolean isInMoveAnimimation(){ return moveMapAnimationHandler.isAnimating;}
    public void stopAnimation(){
        moveMapAnimationHandler.stop();
    }

    private MoveMapAnimationHandler moveMapAnimationHandler = new MoveMapAnimationHandler(this);

    /**
     * Eases the map centre toward a target, moving a fixed fraction of the remaining distance
     * every 10 ms.
     */
    private static class MoveMapAnimationHandler extends Handler {
        public boolean isAnimating = false;

        private GeoPoint target;

        int count = 0;
        private int speed = NORMAL;
        static final int NORMAL = 0;
        static final int FAST = 1;
        static final int SLOW = 2;
        /**
         * Share of the old centre kept each step: 0.9 for FAST, 0.95 for NORMAL and 0.99 for SLOW,
         * so a smaller k moves faster.
         */
        private double k = 0.9;

        /**
         * Squared distance in degrees from the starting centre to the target; handleMessage
         * compares the remaining squared distance against it.
         */
        private double totalLength = 0;

        private WeakReference<MapView> mNavi;

        MoveMapAnimationHandler(MapView nd){
            mNavi = new WeakReference<>(nd);
        }

        /**
         * A target equal to the current centre has zero length and is ignored. The target's
         * coordinates are copied into a new GeoPoint, so later changes to the caller's point do
         * not move the goal.
         */
        public void to(GeoPoint target){
            final MapView mapView = mNavi.get();
            if(mapView!=null) {
                GeoPoint gp = mNavi.get().getMapViewPosition().getCenter();
                this.totalLength = Math.pow((gp.latitude - target.latitude), 2) + Math.pow((gp.longitude - target.longitude), 2);
            }
            if(this.totalLength == 0) return;

            this.target = new GeoPoint(target.latitude, target.longitude);
            count = 0;
            setSpeed(FAST);
            start();
        }
        public void to(GeoPoint target, int speed){
            this.target = new GeoPoint(target.latitude, target.longitude);
            count = 0;
            setSpeed(speed);
            start();
        }

        /**
         * An unknown speed value leaves k as it was.
         */
        private void setSpeed(int speed){
            switch(speed)
            {
                case NORMAL:k = 0.95;break;
                case FAST:k = 0.9;break;
                case SLOW:k = 0.99;break;
            }
        }

        public void start(){
            isAnimating = true;
            sleep(0);
        }

        public void stop(){
            isAnimating = false;
        }

        /**
         * Each tick moves the centre by linear interpolation toward the target; with k 0.9 it
         * covers 10 percent of the remaining gap.
         */
        public void handleMessage(Message msg) {
            final MapView mapView = mNavi.get();
            if(!isAnimating || mapView==null) return;
            GeoPoint a = mapView.getMapViewPosition().getCenter();
            GeoPoint b = target;
            GeoPoint c = new GeoPoint(a.latitude*k+(1-k)*b.latitude,
                    a.longitude*k + (1-k)*b.longitude);
            mapView.getMapViewPosition().setCenter(c);

            isAnimating = true;
            double len = Math.pow((c.latitude - target.latitude), 2) + Math.pow((c.longitude - target.longitude), 2);
            // Both lengths are squared, so the animation stops once the remaining distance drops
            // below 0.1 percent of the original. At k 0.9 that takes 66 ticks, about 0.66 s plus
            // scheduling delay, and then the centre snaps onto the target.
            if (len/totalLength < 0.000001) {
                isAnimating = false;
                mapView.getMapViewPosition().setCenter(target);
            } else {
                sleep(10);
            }
        }

        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    /**
     * Created along with the view. Its constructor posts one message, which returns at once
     * because no rotation has been requested yet.
     */
    RotationHandler rotationHandler = new RotationHandler(this);

    /**
     * Eases rotationAngle toward a target with the same single-message scheme as the zoom
     * animator.
     */
    static class RotationHandler extends Handler {

        private WeakReference<MapView> mIMap;

        public int period = 10;

        public boolean inAnim = false;

        private float targetRotationAngle = 0;

        RotationHandler(MapView im){
            im.isRotationAnimating = true;
            mIMap = new WeakReference<>(im);
            sleep(0);
        }

        /**
         * Sets the target and starts stepping at once; setRotationAngle and pinch rotation clear
         * inAnim to abandon the animation.
         */
        public void setToRotationAngle(float targetRotationAngle){
            this.targetRotationAngle = targetRotationAngle;
            inAnim = true;
            sleep(0);
        }

        public void handleMessage(Message msg) {
            if(!inAnim)
                return;

            if (mIMap.get() != null) {
                final MapView mI = mIMap.get();

                // Each 10 ms tick keeps 90 percent of the current angle and takes 10 percent of
                // the target. Example: a 20-degree gap shrinks to 18, then 16.2, and falls under
                // the 0.2-degree snap after 44 ticks.
                mI.rotationAngle = 0.9f * mI.rotationAngle + 0.1f * targetRotationAngle;
                mI.getOverlayController().postRotate(mI.rotationAngle);

                if(mI.viewChangedCallback!=null)
                    mI.viewChangedCallback.OnRotationAngleChanged();

                // Within 0.2 degrees the angle snaps exactly onto the target, goes to the overlay
                // controller once more, and the animation ends.
                if (Math.abs(mI.rotationAngle - targetRotationAngle) < 0.2) {
                    mI.rotationAngle = targetRotationAngle;
                    mI.getOverlayController().postRotate(mI.rotationAngle);
                    inAnim = false;
                    return;
                }
                sleep(period);
                mI.redraw();
            }
        }

        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    /**
     * Constructs a new MapView.
     *
     * @param context the context.
     */
    public MapView(final Context context) {
        this(context, null);
    }

    /**
     * Constructs a new MapView.
     *
     * @param context      the context.
     * @param attributeSet the attributes.
     */
    public MapView(final Context context, final AttributeSet attributeSet) {
        // Builds the logo paint, then the position, zoom controls, overlay lists, projection and
        // overlay controller, and finally registers the default render and the two built-in map
        // overlays.
        super(context, attributeSet);

        float scale = getContext().getResources().getDisplayMetrics().density;
        int dps = 12;
        // Standard dp-to-pixel rounding: at density 2.0, 12 dp gives (int)24.5 = 24 pixels, so the
        // logo text is 24 px high and padding is 12 px.
        int pixels = (int) (dps * scale + 0.5f);
        padding = pixels / 2;
        logo_stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        logo_stroke.setStyle(Paint.Style.FILL);
        logo_stroke.setTextSize(pixels);
        logo_stroke.setColor(Color.rgb(128, 128, 128));
        logo_stroke.setAlpha(255);
        logo_stroke.setStrokeWidth(1.0f);

        // The logo text is built one character at a time from the difference of matching entries
        // in two arrays of MREMapView; scramble needs at least as many entries as lg.
        for (int i = 0; i < MREMapView.lg.length; i++) {
            logo += Character.toString((char) (MREMapView.lg[i] - MREMapView.scramble[i]));
        }

        // Child views such as the zoom controls never take focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // A ViewGroup skips onDraw by default; this turns drawing on so the overlay controller and
        // dynamic overlays get painted.
        setWillNotDraw(false);
        this.mapViewPosition = new MapViewPosition(this);
        this.mapZoomControls = new MapZoomControls(context, this);
        // Each overlay list is wrapped with Collections.synchronizedList, which locks each single
        // method call.
        this.overlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.mapOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.dynamicOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.projection = new MapViewProjection(this);

        overlayController = new OverlayController(this);

        // The default render has to exist before any map file is parsed, and the two built-in
        // overlays are registered so redrawMapItems has somewhere to put its items.
        renderInitialize();

        addMapOverlay();
    }





    float getZoomLevelMax() {
        return this.mapZoomControls.getZoomLevelMax();
    }

    // screen pixel -> unrotated map view pixel (rotation and density undone around the view center)
    protected int[] getRotateXY(float x, float y) {
        int[] point = new int[2];
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // Worked example with rotation 0 and ScreenDensity.density 2 on a 400 by 800 view: x 300
        // gives dx 50 and point[0] 250. At rotation 90, dx 50 and dy 0 give tx 0 and ty -50, so
        // the point lands 50 pixels above the centre.
        double dx = (x - cx) / ScreenDensity.density;
        double dy = (y - cy) / ScreenDensity.density;
        double tx = dx * Math.cos(rotationAngle / 180.0 * Math.PI) + dy * Math.sin(rotationAngle / 180.0 * Math.PI);
        double ty = dy * Math.cos(rotationAngle / 180.0 * Math.PI) - dx * Math.sin(rotationAngle / 180.0 * Math.PI);
        point[0] = (int) (cx + tx);
        point[1] = (int) (cy + ty);
        return point;
    }




    /**
     * Cache entry pairing a lowercased icon name with its resized drawable. Ordering uses the name
     * only, so an entry with a null drawable works as a binarySearch probe.
     */
    class IconMarker implements Comparable<IconMarker>{
        final String assetsName;
        private Drawable drawable = null;

        /**
         * Names containing "ips_" are scaled to 30 dp and all others to 24 dp; a null drawable
         * stays null.
         */
        public IconMarker(String iconName, Drawable drawable){
            this.assetsName = iconName;

            if(drawable!=null && iconName.contains("ips_")){
                this.drawable = resize(drawable, 30);
            }else if(drawable != null){
                this.drawable = resize(drawable);
            }
        }

        /**
         * Scales to spx dp instead of the size picked by name.
         */
        public IconMarker(String iconName, Drawable drawable, int spx){
            this.assetsName = iconName;

            if(drawable!=null){
                this.drawable = resize(drawable, spx);
            }
        }

        Drawable getDrawable(){
            return drawable;
        }

        @Override
        public int compareTo(IconMarker another) {
            return assetsName.compareTo(another.assetsName);
        }
    }

    /**
     * Scales to a 24 dp square without keeping the aspect ratio. The drawable has to be a
     * BitmapDrawable, or the cast throws ClassCastException.
     */
    private Drawable resize(Drawable image) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        int pixels = (int) (24 * scale + 0.5f);

        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, pixels, pixels, true);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Same as above with the size given in dp; at density 3.0, 30 dp becomes 90 pixels.
     */
    private Drawable resize(Drawable image, int size_dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        int pixels = (int) (size_dp * scale + 0.5f);

        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, pixels, pixels, true);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Parses a render theme. Parse and read errors are only printed, and any renders read before
     * the error stay in renderList.
     */
    private void loadRenderFile(InputStream is)  {
        InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(isr);
            parser.nextTag();

            readRenderList(parser);

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer zoom last used by redrawMapItems. Loaders reset it to 0 and clearMap to -1; a
     * rebuild happens whenever the integer zoom differs from it, and -1 differs from every
     * non-negative zoom.
     */
    int saveZoom = 0;

    /**
     * Reads a feature collection whose "features" array holds one object per region, adding each
     * parsed region at its sorted position. A read error returns before any parsing; a
     * JSONException ends the loop but keeps the regions already added.
     */
    private void loadJSONMapFile(InputStream is){
        saveZoom = 0;

        String json=null;
        try {
            // The whole stream is read in one call into a buffer sized by available(), then closed
            // and decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        try {
            JSONObject obj = new JSONObject(json);
            // getJSONArray throws JSONException when "features" is missing, and the catch below
            // takes it.
            JSONArray array = obj.getJSONArray("features");

            if(array == null) return;

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                addRegion(parseJSONFeatureElement(jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one Region from a feature. Properties fill its names, flags and numbers; LineString
     * coordinates become vertices and widen mapBoundingBox; icon_sails picks a cached or bundled
     * icon; and render picks or creates a style.
     */
    private Region parseJSONFeatureElement(JSONObject obj) throws JSONException {
        Region mlr = new Region();
        String icon_sails = null;

        List<GeoPoint> vertexList = new ArrayList<GeoPoint>();

        mlr.label = "";
        String render = "default";
        JSONObject jsonObject;

        // getJSONObject throws JSONException when "properties" or "geometry" is missing, so a
        // feature without them ends the whole load.
        jsonObject = obj.getJSONObject("properties");
        if(jsonObject!=null){
            if(!jsonObject.isNull("label")) mlr.label = jsonObject.getString("label");
            if(!jsonObject.isNull("chinese_t")) mlr.chinese_t = jsonObject.getString("chinese_t");
            if(!jsonObject.isNull("chinese_s")) mlr.chinese_s = jsonObject.getString("chinese_s");
            if(!jsonObject.isNull("english")) mlr.english = jsonObject.getString("english");
            if(!jsonObject.isNull("japanese")) mlr.japanese = jsonObject.getString("japanese");
            if(!jsonObject.isNull("type")) mlr.type = jsonObject.getString("type");
            if(!jsonObject.isNull("subtype")) mlr.subtype = jsonObject.getString("subtype");
            if(!jsonObject.isNull("icon_sails")) icon_sails = jsonObject.getString("icon_sails");
            // Numbers arrive as strings. level is cast to byte, so 300 would wrap to 44. A
            // non-numeric value throws NumberFormatException, which the JSONException handler in
            // loadJSONMapFile does not catch.
            if(!jsonObject.isNull("stack")) mlr.stack = Integer.parseInt(jsonObject.getString("stack"));
            if(!jsonObject.isNull("level")) mlr.level = (byte)Integer.parseInt(jsonObject.getString("level"));
            if(!jsonObject.isNull("show_label")) mlr.showLabel = Boolean.parseBoolean(jsonObject.getString("show_label"));
            if(!jsonObject.isNull("showRegion"))  mlr.showRegion = Boolean.parseBoolean(jsonObject.getString("showRegion"));

            if(!jsonObject.isNull("navi")) mlr.navi = Boolean.parseBoolean(jsonObject.getString("navi"));
            if(!jsonObject.isNull("show_3D")) mlr.show3D = Boolean.parseBoolean(jsonObject.getString("show_3D"));
            if(!jsonObject.isNull("fill_extrusion_base")) mlr.fillExtrusionBase = jsonObject.getString("fill_extrusion_base");
            if(!jsonObject.isNull("fill_extrusion_height")) mlr.fillExtrusionHeight = jsonObject.getString("fill_extrusion_height");
            if(!jsonObject.isNull("region_func")) mlr.region_func = jsonObject.getString("region_func");
            if(!jsonObject.isNull("wall")) mlr.wall = Boolean.parseBoolean(jsonObject.getString("wall"));

            if(!jsonObject.isNull("errordistance")) mlr.fusionCoefficient = Double.parseDouble(jsonObject.getString("errordistance"));
            if(!jsonObject.isNull("trilateration")) mlr.isUseTriLocating = Boolean.parseBoolean(jsonObject.getString("trilateration"));

            if(!jsonObject.isNull("render")) render = jsonObject.getString("render");
            // Comma-separated integers with all whitespace removed and empty entries skipped, so
            // "1, 2,,3" gives 1, 2 and 3.
            if(!jsonObject.isNull("goto")){
                String s = jsonObject.getString("goto");
                s = s.replaceAll("\\s","");
                String [] sarray = s.split(",");
                for(String mS:sarray){
                    mS = mS.replace(" ","");
                    if(TextUtils.isEmpty(mS)) continue;
                    mlr.goToList.add(Integer.parseInt(mS));
                }
            }

        }

        // Only LineString geometry adds vertices; any other type gives a region with no vertices.
        // Coordinates are [longitude, latitude] pairs, and an entry without exactly two values is
        // skipped.
        jsonObject = obj.getJSONObject("geometry");
        if(jsonObject!=null && jsonObject.get("type")!=null && "LineString".equals(jsonObject.getString("type"))) {

            JSONArray jsonArray = jsonObject.getJSONArray("coordinates");
            if(jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray cor = jsonArray.getJSONArray(i);
                    if(cor!=null && cor.length()==2){
                        double lon = cor.getDouble(0);
                        double lat = cor.getDouble(1);

                        // Grows the bounds to take in the point. The first vertex of a load that
                        // starts with no bounds gives a zero-size box at that point.
                        if(mapBoundingBox != null) {
                            double minLatitude = mapBoundingBox.minLatitude;
                            double maxLatitude = mapBoundingBox.maxLatitude;
                            double minLongitude = mapBoundingBox.minLongitude;
                            double maxLongitude = mapBoundingBox.maxLongitude;

                            if (lat < mapBoundingBox.minLatitude) {
                                minLatitude = lat;
                            }

                            if (lat > mapBoundingBox.maxLatitude) {
                                maxLatitude = lat;
                            }

                            if (lon < mapBoundingBox.minLongitude) {
                                minLongitude = lon;
                            }

                            if (lon > mapBoundingBox.maxLongitude) {
                                maxLongitude = lon;
                            }

                            mapBoundingBox = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
                        } else {
                            mapBoundingBox = new BoundingBox(lat, lon, lat, lon);
                        }
                        vertexList.add(new GeoPoint(lat, lon));
                    }
                }
            }
        }

        // The lowercased name is used both for the cache lookup and for the PNG next to
        // IconPatterns; if neither has it, the region stays without an icon.
        if(icon_sails != null){
            int index = Collections.binarySearch(iconMarkerList, new IconMarker(icon_sails.toLowerCase(), null));

            if(index >= 0){
                mlr.icon = iconMarkerList.get(index).getDrawable();
            }else{

                InputStream is;
                IconPatterns.class.getClassLoader();
                is = IconPatterns.class.getResourceAsStream(icon_sails.toLowerCase()+".png");

                if (is != null) {
                    Drawable drawable = Drawable.createFromStream(is, null);
                    IconMarker im = new IconMarker(icon_sails.toLowerCase(), drawable);
                    iconMarkerList.add(-index-1, im);
                    mlr.icon = im.getDrawable();
                }
            }
        }

        // The render is found by name. An unknown name gets a default-styled render stored under
        // that name, so later regions that name it share the same object.
        Region.Render r = new Region.Render();
        r.name = render;
        int index = Collections.binarySearch(renderList, r);
        if(index < 0){
            r = createDefaultRender(render);
            renderList.add(-index - 1, r);
        }else{
            r = renderList.get(index);
        }
        mlr.setRender(r);

        mlr.setVertexList(vertexList);
        return mlr;
    }

    /**
     * Parses an XML map. With no base map loaded, the bounds are reset first so they cover only
     * this file, and the view is fitted to them afterwards. With a base map, the bounds keep
     * growing from the base map's and the view is left as it is.
     */
    private void loadMapFile(InputStream is) {
        saveZoom = 0;
        if (!isBaseMapLoaded) {
            mapBoundingBox = null;
        }
        InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(isr);
            parser.nextTag();

            nodeList = readOSMFeed(parser);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return;
        }

        if (!isBaseMapLoaded) {
            autoSetMapZoomAndView();
        }
    }

    /**
     * Same parse as loadMapFile but without fitting the view; errors are only printed.
     */
    private void loadMapFileWithoutRedraw(InputStream is) {
        saveZoom = 0;
        if (!isBaseMapLoaded) {
            mapBoundingBox = null;
        }
        InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(isr);
            parser.nextTag();
            nodeList = readOSMFeed(parser);

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the largest whole zoom, counting down from 21, at which the visible box strictly
     * contains the map, then allows one level further out. Example: if 17 is the first level that
     * fits, the minimum becomes 16. If nothing fits down to 0, the loop ends at -1 and the result
     * is clamped to 0.
     */
    private void setMinZoom(){
        if(mapBoundingBox == null || getWidth() == 0 || getHeight() == 0) return;
        float zoomLevel = 21;
        for ( ; zoomLevel >= 0; zoomLevel -= 1) {
            BoundingBox bb = getMapViewPosition().getBoundingBox(zoomLevel);
            if (mapBoundingBox.minLatitude > bb.minLatitude
                    && mapBoundingBox.maxLatitude < bb.maxLatitude
                    && mapBoundingBox.minLongitude > bb.minLongitude
                    && mapBoundingBox.maxLongitude < bb.maxLongitude) break;
        }
        zoomLevel -= 1;
        if (zoomLevel < 0) zoomLevel = 0;

        getMapZoomControls().setZoomLevelMin(zoomLevel);
    }

    /**
     * Centres on the map bounds and searches from zoom 21 downward in 0.1 steps for the first
     * level whose visible box strictly contains them. The minimum zoom is set a quarter level
     * below that, and the view is set to the fitting level: if 16.3 fits, the minimum is 16.05 and
     * the zoom 16.3.
     */
    protected void autoSetMapZoomAndView() {
        if(mapBoundingBox == null || getWidth() == 0 || getHeight() == 0) return;

        getMapViewPosition().setCenter(mapBoundingBox.getCenterPoint());

        float zoomLevel = 21;
        for ( ; zoomLevel >= 0; zoomLevel -= 0.1) {
            BoundingBox bb = getMapViewPosition().getBoundingBox(zoomLevel);
            if (mapBoundingBox.minLatitude > bb.minLatitude
                    && mapBoundingBox.maxLatitude < bb.maxLatitude
                    && mapBoundingBox.minLongitude > bb.minLongitude
                    && mapBoundingBox.maxLongitude < bb.maxLongitude) break;
        }
        zoomLevel -= 0.25;
        if (zoomLevel < 0) zoomLevel = 0;

        getMapZoomControls().setZoomLevelMin(zoomLevel);
        getMapViewPosition().setZoomLevel(zoomLevel + 0.25f);
    }

    // fit the points into a square of the given pixel length
    protected void autoSetMapZoomAndView(List<GeoPoint> geoPointList, int squareLength) {
        // Works out the points' bounding box, starts a glide to its centre, and searches from 22
        // downward in 0.1 steps for the first zoom at which a square of squareLength pixels around
        // that centre strictly contains the box. setAnimationToZoom clamps the result, so centre
        // and zoom animate at the same time.
        if(getWidth() == 0 || getHeight() == 0 || geoPointList.size() == 0) return;

        GeoPoint gp = geoPointList.get(0);
        double minLat = gp.latitude, maxLat = gp.latitude, minLon = gp.longitude, maxLon = gp.longitude;
        for (GeoPoint gp1:geoPointList){
            if (gp1.latitude > maxLat) maxLat = gp1.latitude;
            if (gp1.latitude < minLat) minLat = gp1.latitude;
            if (gp1.longitude > maxLon) maxLon = gp1.longitude;
            if (gp1.longitude < minLon) minLon = gp1.longitude;
        }
        BoundingBox bb1 = new BoundingBox(minLat, minLon, maxLat, maxLon);
        setAnimationMoveMapTo(bb1.getCenterPoint());

        float zoomLevel = 22;
        for ( ; zoomLevel >= 0; zoomLevel -= 0.1) {
            BoundingBox bb = getMapViewPosition().getBoundingBox(bb1.getCenterPoint().latitude, bb1.getCenterPoint().longitude, squareLength, zoomLevel);
            if (bb1.minLatitude > bb.minLatitude
                    && bb1.maxLatitude < bb.maxLatitude
                    && bb1.minLongitude > bb.minLongitude
                    && bb1.maxLongitude < bb.maxLongitude) break;
        }

        if (zoomLevel < 0) zoomLevel = 0;
        setAnimationToZoom(zoomLevel);
    }


    //GeoPoint to Map
    protected void autoSetMapZoomAndView(List<GeoPoint> geoPointList) {
        // Same as the square variant, except that each zoom is tested with getBoundingBox for the
        // centre and zoom alone, with no square size.
        if(getWidth() == 0 || getHeight() == 0 || geoPointList.size() == 0) return;

        GeoPoint gp = geoPointList.get(0);
        double minLat = gp.latitude, maxLat = gp.latitude, minLon = gp.longitude, maxLon = gp.longitude;
        for (GeoPoint gp1:geoPointList){
            if (gp1.latitude > maxLat) maxLat = gp1.latitude;
            if (gp1.latitude < minLat) minLat = gp1.latitude;
            if (gp1.longitude > maxLon) maxLon = gp1.longitude;
            if (gp1.longitude < minLon) minLon = gp1.longitude;

        }
        BoundingBox bb1 = new BoundingBox(minLat, minLon, maxLat, maxLon);
        setAnimationMoveMapTo(bb1.getCenterPoint());

        float zoomLevel = 22;
        for ( ; zoomLevel >= 0; zoomLevel -= 0.1) {
            BoundingBox bb = getMapViewPosition().getBoundingBox(bb1.getCenterPoint().latitude, bb1.getCenterPoint().longitude, zoomLevel);
            if (bb1.minLatitude > bb.minLatitude
                    && bb1.maxLatitude < bb.maxLatitude
                    && bb1.minLongitude > bb.minLongitude
                    && bb1.maxLongitude < bb.maxLongitude) break;
        }
        if (zoomLevel < 0) zoomLevel = 0;

        setAnimationToZoom(zoomLevel);
    }

    /**
     * Drops renders and regions, including the default render from renderInitialize, and forces
     * redrawMapItems to rebuild, which leaves only base-map items if a base map is loaded.
     */
    public void clearMap(){
        renderList.clear();
        regionList.clear();
        saveZoom = -1;
        redrawMapItems();
    }

    /**
     * With the flag cleared, the next XML load resets the bounds and fits the view again.
     */
    public void clearBaseMap(){
        baseRegionList.clear();
        isBaseMapLoaded = false;
    }

    /**
     * Loads from raw resources, render theme first so the map's regions can find their styles by
     * name.
     */
    public void setMapAndRenderFile(int mapFileXml, int renderFileXml){
        clearMap();

        InputStream is = getContext().getResources().openRawResource(renderFileXml);
        loadRenderFile(is);
        is = getContext().getResources().openRawResource(mapFileXml);
        loadMapFile(is);
        redrawMapItems();

        if(rotationAngle!=0)
            if(viewChangedCallback!=null) viewChangedCallback.OnRotationAngleChanged();
    }

    /**
     * Replaces only the regions and keeps the current renders. A file name containing ".json"
     * selects the JSON parser; any other name uses the XML one.
     */
    public void setMapFile(File mapFile){
        try {
            regionList.clear();
            InputStream is = new FileInputStream(mapFile);
            if(mapFile.getName().contains(".json")){
                loadJSONMapFile(is);
            }else {
                loadMapFile(is);
            }
            redrawMapItems();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a map as the base layer. Renders are replaced, the parsed regions move to
     * baseRegionList, and regionList starts empty for the next map. If no base map was loaded
     * before, the bounds are reset and the view is fitted to this map. Nothing is redrawn here.
     */
    public void setBaseMapAndRenderFile(File mapFile, File renderFile){
        try {
            renderList.clear();
            if(renderFile != null) {
                InputStream is = new FileInputStream(renderFile);
                loadRenderFile(is);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            regionList.clear();
            InputStream is = new FileInputStream(mapFile);
            if(mapFile.getName().contains(".json")){
                loadJSONMapFile(is);
            }else {
                loadMapFile(is);
            }
            // The list object itself is handed over and then replaced, so the two fields no longer
            // share a list.
            baseRegionList = regionList;
            regionList = new ArrayList<Region>();
            isBaseMapLoaded = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces renders and regions from files and redraws. With a null renderFile the render list
     * stays empty, so every region gets a default-styled render under its render name.
     */
    public void setMapAndRenderFile(File mapFile, File renderFile){
        try {
            renderList.clear();
            if(renderFile != null) {
                InputStream is = new FileInputStream(renderFile);
                loadRenderFile(is);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            regionList.clear();
            InputStream is = new FileInputStream(mapFile);
            if(mapFile.getName().contains(".json")){
                loadJSONMapFile(is);
            }else {
                loadMapFile(is);
            }
            redrawMapItems();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Listeners are told about a non-zero rotation after the load; a rotation of exactly 0
        // gives no call.
        if(rotationAngle!=0)
            if(viewChangedCallback!=null) viewChangedCallback.OnRotationAngleChanged();
    }

    /**
     * XML-only variant that neither fits the view nor rebuilds map items, so the new regions show
     * only after a later redrawMapItems call.
     */
    public void setMapAndRenderFileWithoutRedraw(File mapFile, File renderFile){
        try {
            renderList.clear();
            if(renderFile != null) {
                InputStream is = new FileInputStream(renderFile);
                loadRenderFile(is);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            regionList.clear();
            InputStream is = new FileInputStream(mapFile);
            loadMapFileWithoutRedraw(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(rotationAngle!=0)
            if(viewChangedCallback!=null) viewChangedCallback.OnRotationAngleChanged();
    }
    /**
     * Scales each RGB channel by 1 - fraction and keeps alpha; with fraction 0.2, a channel of 200
     * becomes 160 and 10 becomes 8.
     */
    static int darken(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = darkenColor(red, fraction);
        green = darkenColor(green, fraction);
        blue = darkenColor(blue, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }

    private static int darkenColor(int color, double fraction) {
        return (int)Math.max(color - (color * fraction), 0);
    }

    /**
     * Rebuilds both built-in overlays from the region lists when the integer zoom differs from
     * saveZoom. Shapes go to mapItems, base layer first. Labels and icons go to textListOverlay,
     * current map first. Shapes and labels are skipped when the render's levelShow or
     * textLevelShow exceeds the zoom, or when showRegion or showLabel is false; icons check only
     * levelShow.
     */
    protected void redrawMapItems(){
        float zoom = this.getMapViewPosition().getZoomLevel();
        if((int)zoom - saveZoom==0) return;
        saveZoom = (int)zoom;

        mapItems.clear();

        //base level map
        if(isBaseMapLoaded){
            for(Region region:baseRegionList){
                if(region.getRender().levelShow>getMapViewPosition().getZoomLevel()  || !region.showRegion) continue;
                PolygonalChain pc = new PolygonalChain(region.getVertexList());
                List pclist = new ArrayList();
                pclist.add(pc);

                if(region.isClosed()){
                    Paint fill = new Paint(region.getRender().fill);
                    Paint stroke = new Paint(region.getRender().stroke);
                    // Copies of the shared render paints are dimmed, which leaves the render
                    // objects used by current-map regions untouched. Example: a fill with alpha
                    // 255 and red 200 becomes alpha 85 and red 160.
                    if(baseMapMaskEnabled) {
                        fill.setColor(darken(fill.getColor(), 0.2));
                        stroke.setColor(darken(stroke.getColor(), 0.2));
                        fill.setAlpha(fill.getAlpha() / 3);
                        stroke.setAlpha(stroke.getAlpha() / 3);
                    }

                    Polygon polygon = new Polygon(pclist, fill, stroke);
                    mapItems.add(polygon);
                }else {
                    Paint stroke = new Paint(region.getRender().stroke);
                    if(baseMapMaskEnabled) {
                        stroke.setColor(darken(stroke.getColor(), 0.2));
                        stroke.setAlpha(stroke.getAlpha() / 3);
                    }
                    Polyline pl = new Polyline(pc, stroke);

                    mapItems.add(pl);
                }
            }
        }

        //current level map
        for(Region region:regionList){
            if(region.getRender().levelShow>getMapViewPosition().getZoomLevel() || !region.showRegion) continue;

            PolygonalChain pc = new PolygonalChain(region.getVertexList());
            List pclist = new ArrayList();
            pclist.add(pc);

            // Region.isClosed chooses a filled Polygon; other regions become a stroked Polyline.
            // Current-map items use the render paints directly.
            if(region.isClosed()){
                Polygon polygon = new Polygon(pclist, region.getRender().fill, region.getRender().stroke);
                mapItems.add(polygon);
            }else {
                Polyline pl = new Polyline(pc, region.getRender().stroke);
                mapItems.add(pl);
            }
        }

        //text overlay
        textListOverlay.getOverlayItems().clear();

        //current level text
        for(Region region:regionList){
            if(region.getRender().textLevelShow > getMapViewPosition().getZoomLevel() || !region.showLabel) continue;

            if (region.label == null || region.label.length() == 0) continue;
            TextOverlay textOverlay = new TextOverlay(new GeoPoint(region.getCenterLat(), region.getCenterLon()),
                    region.label, region.getRender().textFill, region.getRender().textStroke);

            textListOverlay.getOverlayItems().add(textOverlay);
        }

        //current level icon
        for(Region region:regionList){
            if(region.icon == null || region.getRender().levelShow>getMapViewPosition().getZoomLevel()) continue;

            Marker marker;
            // By default the icon's bottom centre sits on the region centre; iconCenter centres
            // the icon on it instead.
            if(!region.iconCenter) {
                marker = new Marker(new GeoPoint(region.getCenterLat(), region.getCenterLon()),
                        Marker.boundCenterBottom(region.icon));
            }else{
                marker = new Marker(new GeoPoint(region.getCenterLat(), region.getCenterLon()),
                        Marker.boundCenter(region.icon));
            }

            textListOverlay.getOverlayItems().add(marker);
        }

        //base level
        if(isBaseMapLoaded) {
            //text
            for (Region region : baseRegionList) {
                if (region.getRender().textLevelShow > getMapViewPosition().getZoomLevel() || !region.showLabel) continue;

                if (region.label == null || region.label.length() == 0) continue;

                Paint fill=new Paint(region.getRender().textFill);
                Paint stroke=new Paint(region.getRender().textStroke);

                TextOverlay textOverlay = new TextOverlay(new GeoPoint(region.getCenterLat(), region.getCenterLon()),
                        region.label, fill, stroke);

                textListOverlay.getOverlayItems().add(textOverlay);
            }

            //base level
            //icon
            for (Region region : baseRegionList) {
                if (region.icon == null || region.getRender().levelShow > getMapViewPosition().getZoomLevel()) continue;

                Marker marker;
                if(!region.iconCenter) {
                    marker = new Marker(new GeoPoint(region.getCenterLat(), region.getCenterLon()),
                            Marker.boundCenterBottom(region.icon));

                    // Base-map icons are drawn half transparent while the mask is on.
                    if(baseMapMaskEnabled) marker.setTransparency(128);
                }else{
                    marker = new Marker(new GeoPoint(region.getCenterLat(), region.getCenterLon()),
                            Marker.boundCenter(region.icon));

                    if(baseMapMaskEnabled) marker.setTransparency(128);
                }

                textListOverlay.getOverlayItems().add(marker);
            }
        }
        //end of base level
        redraw();
    }

    /**
     * Registers the two built-in overlays again and removes anything else from mapOverlays.
     */
    public void addMapOverlay(){
        getMapOverlays().clear();
        getMapOverlays().add(mapOverlay);
        getMapOverlays().add(textListOverlay);
    }

    private void renderInitialize(){
        defaultRender = createDefaultRender("default");
        renderList.add(defaultRender);
    }

    /**
     * Style for render names that are used by map data but missing from renderList: faint fill and
     * stroke at alpha 20 with 5-pixel round joins, and dark grey 14 dp centred labels with a
     * 5-pixel white outline.
     */
    private Region.Render createDefaultRender(String name){
        Paint defaultFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultFill.setStyle(Paint.Style.FILL);
        defaultFill.setColor(Color.BLUE);
        defaultFill.setAlpha(20);
        defaultFill.setStrokeWidth(5f);
        defaultFill.setStrokeJoin(Paint.Join.ROUND);

        Paint defaultStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultStroke.setStyle(Paint.Style.STROKE);
        defaultStroke.setColor(Color.green(255));
        defaultStroke.setAlpha(20);
        defaultStroke.setStrokeWidth(5f);
        defaultStroke.setStrokeJoin(Paint.Join.ROUND);

        float scale = getContext().getResources().getDisplayMetrics().density;
        int dps = 14;
        int pixels = (int) (dps * scale + 0.5f);

        Paint defaultTextFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultTextFill.setColor(Color.DKGRAY);
        defaultTextFill.setStyle(Paint.Style.FILL);
        defaultTextFill.setTextSize(pixels);
        defaultTextFill.setTextAlign(Paint.Align.CENTER);
        defaultTextFill.setAlpha(255);
        defaultTextFill.setStrokeWidth(1);

        Paint defaultTextStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultTextStroke.setColor(Color.WHITE);
        defaultTextStroke.setTextSize(pixels);
        defaultTextStroke.setTextAlign(Paint.Align.CENTER);
        defaultTextStroke.setStyle(Paint.Style.STROKE);
        defaultTextStroke.setAlpha(255);
        defaultTextStroke.setStrokeWidth(5);

        defaultTextFill.setStrokeJoin(Paint.Join.ROUND);

        Region.Render render = new Region.Render();

        render.stroke = defaultStroke;
        render.fill = defaultFill;
        render.textFill = defaultTextFill;
        render.textStroke = defaultTextStroke;
        render.name = name;

        return render;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.mapZoomControls.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Uses the spec sizes whatever their mode, enlarged only if the zoom controls measure bigger;
     * the controls are measured with AT_MOST those sizes.
     */
    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        this.mapZoomControls.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));

        setMeasuredDimension(
                Math.max(MeasureSpec.getSize(widthMeasureSpec), this.mapZoomControls.getMeasuredWidth()),
                Math.max(MeasureSpec.getSize(heightMeasureSpec), this.mapZoomControls.getMeasuredHeight()));
    }

    /**
     * Zero sizes are ignored. Otherwise the logo is placed and the controller adapts to the new
     * size before the redraw.
     */
    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            logo_x = padding;
            logo_y = h - padding;

            overlayController.onSizeChanged();
            redraw();
        }
    }

    /**
     * The controller paints its content first; dynamic overlays are then drawn over it in list
     * order with the current box, zoom, view centre and rotation, at scale 1.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        MapPosition mapPosition = this.getMapViewPosition().getMapPosition();
        BoundingBox boundingBox = this.getMapViewPosition().getBoundingBox();

        overlayController.draw(canvas);

        float angle = this.rotationAngle;
        float zoomLevel = mapPosition.zoomLevel;

        // draw overlays bottom-up
        if (dynamicOverlays != null && dynamicOverlays.isEmpty() == false) {
            int centerX = getWidth() / 2, centerY = getHeight() / 2;
            for(Overlay overlay : this.dynamicOverlays) {
                overlay.draw(boundingBox, zoomLevel, canvas, 1.0f, centerX, centerY, angle);
            }
        }

        canvas.restore();
    }

    /**
     * True from onDetachedFromWindow until the next onAttachedToWindow.
     */
    boolean detached = false;
    public boolean isDetached(){
        return detached;
    }

    /**
     * Clean up and detach all resources. This should be called when this MapView is destroyed.
     */
    public void destroy() {
        this.overlayController.interrupt();
    }

    // parse map file with pull parser
    public static class Node implements Comparable<Node>{
        /**
         * Point of an XML map, referenced by ways through its id.
         */
        public final double longitude;
        public final double latitude;
        public final int id;

        Node(int id, double longitude, double latitude){
            this.id = id;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        /**
         * Orders by id alone, so a probe node with zero coordinates finds the real node in
         * getNodeById.
         */
        @Override
        public int compareTo(Node another) {
            if(id>another.id) {
                return 1;
            }else if(id == another.id){
                return 0;
            }else{
                return -1;
            }
        }
    }

    /**
     * Parses the osm root. Nodes go into nodeList in id order, and for a duplicate id the first
     * one is kept. Each way becomes a Region, and other elements are skipped. Nodes have to come
     * before the ways that use them, because refs are resolved while each way is read.
     */
    private List<Node> readOSMFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        nodeList = new ArrayList<Node>();

        String ns = "";
        // Throws XmlPullParserException unless the parser sits on an osm start tag.
        parser.require(XmlPullParser.START_TAG, ns, "osm");

        // Each child reader consumes its element through its end tag, so the first END_TAG seen
        // here is the root's.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the node tag
            if ("node".equals(name)) {
                Node node = readNode(parser);
                if(node!=null) {
                    int index = Collections.binarySearch(nodeList, node);
                    if(index<0) nodeList.add(-index - 1, node);
                }
            } else if("way".equals(name)){
                addRegion(readWayForRegion(parser));
            } else {
                skip(parser);
            }

        }

        return nodeList;
    }

    /**
     * Reads render elements under rendertheme and inserts each at its sorted position; a render
     * that compares equal to one already present is dropped, so the first one stays.
     */
    private void readRenderList(XmlPullParser parser) throws XmlPullParserException, IOException {
        nodeList = new ArrayList<Node>();

        String ns = "";
        parser.require(XmlPullParser.START_TAG, ns, "rendertheme");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the render tag
            if ("render".equals(name)) {
                Region.Render r = readRender(parser);
                int index = Collections.binarySearch(renderList, r);
                if(index < 0) renderList.add(-index - 1, r);
            } else {
                skip(parser);
            }

        }

    }

    /**
     * Collects the self values of current-map regions, leaving out those that equal
     * Integer.MAX_VALUE.
     */
    public ArrayList<Integer> getAllSelf(){
        ArrayList<Integer> selfs = new ArrayList<>();
        if(renderList!=null){
            for(int i=0;i<regionList.size();i++){
                if(regionList.get(i).self !=Integer.MAX_VALUE)
                    selfs.add(regionList.get(i).self);
            }
        }else{
            Log.e("ddd", " regionList.size ==0  ");
        }
        return  selfs;
    }

    /**
     * Sorted insert; a region that compares equal to one already in the list is discarded.
     */
    private void addRegion(Region r){
        int index = Collections.binarySearch(regionList, r);
        if(index<0) regionList.add(-index - 1, r);
    }

    /**
     * Skips the current element and everything nested in it by counting depth. It has to start on
     * a START_TAG and leaves the parser on the matching END_TAG.
     */
    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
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
     * Reads one way. tag children set region fields or local settings, nd children add vertices
     * from nodeList and widen mapBoundingBox, and then the icon and the render are resolved.
     */
    private Region readWayForRegion(XmlPullParser parser) throws XmlPullParserException, IOException {
        Region region = new Region();
        String icon_sails = null;

        List<GeoPoint> vertexList = new ArrayList<GeoPoint>();

        region.label = "";
        int icon_size = 30;
        String render = "default";

        // Only the first id attribute is read; without one the Region keeps its default id.
        for(int i=0; i<parser.getAttributeCount(); i++) {
            if ("id".equals(parser.getAttributeName(i))) {
                region.id = Long.parseLong(parser.getAttributeValue(i));
                break;
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("tag".equals(name)) {
                // Each tag is read by position: attribute 0 is the key and attribute 1 the value,
                // so the key has to be written first. Keys match without regard to case, and
                // unknown keys are ignored.
                if("isFrame".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.isFrame =Boolean.parseBoolean(parser.getAttributeValue(1));
                }else if("isWall".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.isWall =Boolean.parseBoolean(parser.getAttributeValue(1));
                }else if("gateway".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.gateway =Boolean.parseBoolean(parser.getAttributeValue(1));
                }else if("label".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.label = parser.getAttributeValue(1);
                }else if("title".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.title = parser.getAttributeValue(1);
                }else if("url".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.url = parser.getAttributeValue(1);
                }else if("uuid".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.uuid = parser.getAttributeValue(1);
                }else if("chinese_t".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.chinese_t = parser.getAttributeValue(1);
                }else if("chinese_s".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.chinese_s = parser.getAttributeValue(1);
                }else if("english".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.english = parser.getAttributeValue(1);
                }else if("japanese".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.japanese = parser.getAttributeValue(1);
                }else if("type".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.type = parser.getAttributeValue(1);
                }else if("subtype".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.subtype = parser.getAttributeValue(1);
                }else if("stack".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.stack =Integer.parseInt(parser.getAttributeValue(1));
                }else if("level".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.level =Byte.parseByte(parser.getAttributeValue(1));
                }else if("show_label".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.showLabel =Boolean.parseBoolean(parser.getAttributeValue(1));
                }else if("show_region".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.showRegion =Boolean.parseBoolean(parser.getAttributeValue(1));
                }else if("navi".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.navi =Boolean.parseBoolean(parser.getAttributeValue(1));
                }
                else if("errordistance".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.fusionCoefficient =Double.parseDouble(parser.getAttributeValue(1));
                }
                else if("trilateration".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.isUseTriLocating =Boolean.parseBoolean(parser.getAttributeValue(1));
                }
                else if("render".equalsIgnoreCase(parser.getAttributeValue(0))){
                    render = parser.getAttributeValue(1);
                }else if("icon_sails".equalsIgnoreCase(parser.getAttributeValue(0))){
                    icon_sails = parser.getAttributeValue(1);
                    region.icon_sails=parser.getAttributeValue(1);
                }else if("iconCenter".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.iconCenter = Boolean.parseBoolean(parser.getAttributeValue(1));
                }else if("icon_size".equalsIgnoreCase(parser.getAttributeValue(0))){
                    icon_size = Integer.parseInt(parser.getAttributeValue(1));
                }else if("fill_extrusion_base".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.fillExtrusionBase = parser.getAttributeValue(1);
                }else if("fill_extrusion_height".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.fillExtrusionHeight = parser.getAttributeValue(1);
                }else if("show_3D".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.show3D = Boolean.parseBoolean(parser.getAttributeValue(1));
                }else if("wall".equalsIgnoreCase(parser.getAttributeValue(0))){
                    region.wall =Boolean.parseBoolean(parser.getAttributeValue(1));
                }else if("self".equalsIgnoreCase(parser.getAttributeValue(0))){
                    // An empty self value leaves the field unchanged.
                    String self = parser.getAttributeValue(1);
                    if(!TextUtils.isEmpty(self)){
                        region.self = Integer.parseInt(self);
                    }
                }
                else if("goto".equalsIgnoreCase(parser.getAttributeValue(0))){
                    // Unlike the JSON reader, each bad entry is printed and skipped here, so
                    // "1,x,3" gives 1 and 3.
                    String s = parser.getAttributeValue(1);
                    s = s.replaceAll("\\s","");
                    String [] sarray = s.split(",");

                    for(String mS:sarray){
                        if(!TextUtils.isEmpty(mS))
                            try {
                                region.goToList.add(Integer.parseInt(mS));
                            } catch (NumberFormatException ignored) {
                                ignored.printStackTrace();
                            }
                    }

                }
                // tag and nd elements are expected to be empty; nextTag moves onto their end tag
                // so the loop goes on with the next sibling.
                parser.nextTag();
            } else if("nd".equals(name)) {
                for(int i=0; i<parser.getAttributeCount(); i++) {
                    if ("ref".equals(parser.getAttributeName(i))) {
                        // A ref to a node that is not in nodeList adds nothing to the outline.
                        Node n = getNodeById(Integer.parseInt(parser.getAttributeValue(i)));

                        if(n!=null) {
                            if(mapBoundingBox != null) {
                                double minLatitude = mapBoundingBox.minLatitude;
                                double maxLatitude = mapBoundingBox.maxLatitude;
                                double minLongitude = mapBoundingBox.minLongitude;
                                double maxLongitude = mapBoundingBox.maxLongitude;

                                if (n.latitude < mapBoundingBox.minLatitude) {
                                    minLatitude = n.latitude;
                                }

                                if (n.latitude > mapBoundingBox.maxLatitude) {
                                    maxLatitude = n.latitude;
                                }

                                if (n.longitude < mapBoundingBox.minLongitude) {
                                    minLongitude = n.longitude;
                                }

                                if (n.longitude > mapBoundingBox.maxLongitude) {
                                    maxLongitude = n.longitude;
                                }

                                mapBoundingBox = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
                            } else {
                                mapBoundingBox = new BoundingBox(n.latitude, n.longitude, n.latitude, n.longitude);
                            }

                            vertexList.add(new GeoPoint(n.latitude, n.longitude));
                        }
                    }
                }
                parser.nextTag();
            } else {
                skip(parser);
            }
        }

        // Icon lookup order: the cache, then a PNG next to IconPatterns at 30 dp, then an app
        // drawable named exactly as written (not lowercased) at icon_size dp, then
        // outsourcingPath. A cached drawable is reused whatever icon_size a later region asks for.
        if(icon_sails != null){
            int index = Collections.binarySearch(iconMarkerList, new IconMarker(icon_sails.toLowerCase(), null));

            if(index >= 0){
                region.icon = iconMarkerList.get(index).getDrawable();
            }else{

                InputStream is;
                IconPatterns.class.getClassLoader();
                is = IconPatterns.class.getResourceAsStream(icon_sails.toLowerCase()+".png");

                if (is != null) {
                    Drawable drawable = Drawable.createFromStream(is, null);
                    IconMarker im = new IconMarker(icon_sails.toLowerCase(), drawable, 30);
                    iconMarkerList.add(-index-1, im);
                    region.icon = im.getDrawable();
                    // A freshly loaded bundled icon forces bottom anchoring and overrides any
                    // iconCenter tag read earlier.
                    region.iconCenter = false;
                }
                else {
                    // getIdentifier returns 0 when no matching drawable exists, which moves the
                    // lookup on to the outsourcing directory.
                    int id = getContext().getResources().getIdentifier("drawable/" + icon_sails, "drawable",
                            getContext().getPackageName());
                    if (id > 0) {
                        Drawable drawable = getContext().getResources().getDrawable(id);
                        IconMarker im = new IconMarker(icon_sails.toLowerCase(), drawable, icon_size);
                        iconMarkerList.add(-index - 1, im);
                        region.icon = im.getDrawable();
                    }else if(outsourcingPath != null){
                        File imgFile = new  File(outsourcingPath, icon_sails.toLowerCase() + ".png");
                        if(imgFile.exists()){
                            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.toString());
                            Drawable drawable =  new BitmapDrawable(getResources(), bitmap);
                            IconMarker im = new IconMarker(icon_sails.toLowerCase(), drawable, icon_size);
                            iconMarkerList.add(-index - 1, im);
                            region.icon = im.getDrawable();
                        }
                    }
                }
            }
        }

        // Same name-based render lookup as in the JSON reader.
        Region.Render r = new Region.Render();
        r.name = render;
        int index = Collections.binarySearch(renderList, r);
        if(index < 0){
            r = createDefaultRender(render);
            renderList.add(-index - 1, r);
        }else{
            r = renderList.get(index);
        }
        region.setRender(r);

        region.setVertexList(vertexList);
        return region;
    }

    /**
     * Builds one Render from attributes. Colours go through Color.parseColor, alphas are fractions
     * multiplied by 255, widths are multiplied by ScreenDensity.density, and text size is in dp.
     * Child elements are read and ignored.
     */
    private Region.Render readRender(XmlPullParser parser) throws XmlPullParserException, IOException {
        Region.Render render = new Region.Render();

        int fill_color = 0, stroke_color = 0, text_fill_color = 0, text_stroke_color = 0;
        // Defaults: colours 0, which is transparent, widths 0, text size 14 dp, and fully opaque
        // alphas.
        double stroke_width = 0, text_stroke_width = 0, text_size = 14, fill_alpha = 1, stroke_alpha = 1, text_alpha = 1;

        for(int i=0; i<parser.getAttributeCount(); i++){
            if( "name".equals(parser.getAttributeName(i)) ){
                render.name = parser.getAttributeValue(i);
            }else if( "level".equals(parser.getAttributeName(i)) ){
                render.levelShow = Byte.parseByte(parser.getAttributeValue(i));
            }else if( "text-level".equals(parser.getAttributeName(i)) ){
                render.textLevelShow = Byte.parseByte(parser.getAttributeValue(i));
            }else if( "text-size".equals(parser.getAttributeName(i)) ){
                text_size = Double.parseDouble(parser.getAttributeValue(i));
            }else if( "text-stroke-width".equals(parser.getAttributeName(i)) ){
                // Unlike stroke-width, this accepts only whole numbers; "1.5" throws
                // NumberFormatException.
                text_stroke_width = (int)Integer.parseInt(parser.getAttributeValue(i))*ScreenDensity.density;
            }else if( "fill".equals(parser.getAttributeName(i)) ){
                fill_color = Color.parseColor(parser.getAttributeValue(i));
            }else if( "fill3D".equals(parser.getAttributeName(i)) ){
                render.fill3D = Color.parseColor(parser.getAttributeValue(i));
            }else if( "fill-alpha".equals(parser.getAttributeName(i)) ){
                fill_alpha = Double.parseDouble(parser.getAttributeValue(i));
            }else if( "stroke".equals(parser.getAttributeName(i)) ){
                stroke_color = Color.parseColor(parser.getAttributeValue(i));
            }else if( "text-fill".equals(parser.getAttributeName(i)) ){
                text_fill_color = Color.parseColor(parser.getAttributeValue(i));
            }else if( "text-stroke".equals(parser.getAttributeName(i)) ){
                text_stroke_color = Color.parseColor(parser.getAttributeValue(i));
            }else if( "stroke-alpha".equals(parser.getAttributeName(i)) ){
                stroke_alpha = Double.parseDouble(parser.getAttributeValue(i));
            }else if( "text-alpha".equals(parser.getAttributeName(i)) ){
                text_alpha = Double.parseDouble(parser.getAttributeValue(i));
            }else if( "stroke-width".equals(parser.getAttributeName(i)) ){
                stroke_width = Double.parseDouble(parser.getAttributeValue(i))*ScreenDensity.density;
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the tag tag
            if ("tag".equals(name)) {
                parser.nextTag();
            } else {
                skip(parser);
            }
        }

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(fill_color);
        // The fraction replaces any alpha from the colour string: fill-alpha 0.5 gives (int)127.5
        // = 127.
        fill.setAlpha((int)((double)fill_alpha*255));
        fill.setStrokeWidth(5f);

        fill.setStrokeJoin(Paint.Join.MITER);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(stroke_color);
        stroke.setAlpha((int) ((double) stroke_alpha * 255));
        stroke.setStrokeWidth((float)stroke_width);
        stroke.setStrokeCap(Paint.Cap.SQUARE);
        stroke.setStrokeJoin(Paint.Join.MITER);

        // The text size is cut to whole dp before conversion, so 14.7 is treated as 14.
        float scale = getContext().getResources().getDisplayMetrics().density;
        int dps = (int)text_size;
        int pixels = (int) (dps * scale + 0.5f);

        Paint text_stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        text_stroke.setStyle(Paint.Style.STROKE);
        text_stroke.setTextSize(pixels);
        text_stroke.setColor(text_stroke_color);
        text_stroke.setAlpha((int) ((double) text_alpha * 255));
        text_stroke.setStrokeWidth((float)text_stroke_width);
        text_stroke.setTextAlign(Paint.Align.CENTER);

        Paint text_fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        text_fill.setStyle(Paint.Style.FILL);
        text_fill.setTextSize(pixels);
        text_fill.setColor(text_fill_color);
        text_fill.setAlpha((int) ((double) text_alpha * 255));
        text_fill.setStrokeWidth(1);
        text_fill.setTextAlign(Paint.Align.CENTER);

        render.fill = fill;
        render.stroke = stroke;
        render.textStroke = text_stroke;
        render.textFill = text_fill;

        return render;
    }

    /**
     * Reads id, lon and lat, with 0 for any missing attribute; child elements are skipped.
     */
    protected Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        int id = 0;
        double longitude = 0, latitude = 0;

        for(int i=0; i<parser.getAttributeCount(); i++){
            if( "id".equals(parser.getAttributeName(i)) ){
                id = Integer.parseInt(parser.getAttributeValue(i));
            }else if( "lon".equals(parser.getAttributeName(i)) ){
                longitude = Double.parseDouble(parser.getAttributeValue(i));
            }else if( "lat".equals(parser.getAttributeName(i)) ){
                latitude = Double.parseDouble(parser.getAttributeValue(i));
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the tag tag
            if ("tag".equals(name)) {
                parser.nextTag();
            } else {
                skip(parser);
            }
        }

        return new Node(id, longitude, latitude);
    }

    /**
     * Binary search over nodeList's id order; returns null when no list exists or no id matches.
     */
    private Node getNodeById(int id){
        if(nodeList == null) return null;

        int index = Collections.binarySearch(nodeList, new Node(id, 0.0, 0.0));
        if(index >= 0) {
            return nodeList.get(index);
        }
        return null;
    }

    /**
     * Restores the state written by onSaveInstanceState, using the current value for any missing
     * key. Rotation is applied first through setRotationAngle, which also redraws; centre and zoom
     * are then set directly.
     */
    public void loadSavedInstanceState(Bundle savedInstanceState) {
        double lon = savedInstanceState.getDouble("sailsmap_lon", this.getMapViewPosition().getCenter().longitude);
        double lat = savedInstanceState.getDouble("sailsmap_lat", this.getMapViewPosition().getCenter().latitude);

        float level = savedInstanceState.getFloat("sailsmap_level", this.getMapViewPosition().getZoomLevel());
        float rot = (float)savedInstanceState.getDouble("sailsmap_rot", this.getRotationAngle());
        this.setRotationAngle(rot);

        this.getMapViewPosition().setCenter(new GeoPoint(lat, lon));
        this.getMapViewPosition().setZoomLevel(level);
    }

    /**
     * Rotation is stored as a double and zoom as a float; loadSavedInstanceState reads them back
     * with the matching getters.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("sailsmap_lon", this.getMapViewPosition().getCenter().longitude);
        outState.putDouble("sailsmap_lat", this.getMapViewPosition().getCenter().latitude);
        outState.putDouble("sailsmap_rot", this.getRotationAngle());
        outState.putFloat("sailsmap_level", this.getMapViewPosition().getZoomLevel());
    }

}
