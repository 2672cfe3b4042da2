/*
 * Extends the base map view with indoor positioning. It loads a floor's map, either as vector data
 * or as a down-sampled JPG, from files the SAILS engine supplies. It draws the user's position, an
 * accuracy circle, a goal marker and a route path as overlays, and passes taps and long presses on
 * to region listeners. An integer bit mask in mode decides whether the map follows the user's
 * position and heading, switches floors by itself, or keeps those behaviours when the user drags
 * or rotates. A MapRefreshHandler loop polls the engine, moves the locator and recenters or
 * rotates the map; it holds the view only through a weak reference. setSAILSEngine supplies the
 * engine that nearly every method reads, and until it is called loadFloorMap returns false and the
 * refresh loop draws nothing.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.Circle;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.MapJPGOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OrientationMarker;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class SAILSMapView extends MapView implements Serializable {

    /**
     * Mode flags are powers of two so they can be combined in one int; GENERAL keeps the int
     * default of 0, meaning no flag. For example, LOCATION_CENTER_LOCK | FOLLOW_PHONE_HEADING
     * gives 3, a map that is centered on the user and rotated to the user's heading.
     */
    public static int GENERAL;
    public static int LOCATION_CENTER_LOCK = 1;
    public static int FOLLOW_PHONE_HEADING = 2;
    public static int AUTO_FLOOR_SWITCH = 4;
    public static int ALWAYS_LOCK_MAP = 8;
    final Context context;
    private MarkerManager markerManager = new MarkerManager(this);
    private PathRoutingManager routingManager = null;
    private PinMarkerManager pinMarkerManager = new PinMarkerManager(this);
    SAILS engine = null;
    private Marker goalMarker;
    private OrientationMarker locatorMarker = new OrientationMarker(new GeoPoint(0.0, 0.0), null);
    private Bitmap locatorBitmap = null;
    private Bitmap headingLocatorBitmap = null;
    private Circle accuracyCircle;
    private Paint locationPaint;
    private Polyline pathPolyline;
    private ListOverlay locatorOverlay = new ListOverlay();
    private ListOverlay goalOverlay = new ListOverlay();
    private ListOverlay pathOverlay = new ListOverlay();
    private List<SAILS.GeoNode> pathNodes = new ArrayList();
    /**
     * The flag value 1 passed to Paint is the anti-alias flag; stroke style and colour are set
     * later in setFeedPathListCallBack.
     */
    private Paint pathPaint = new Paint(1);
    /**
     * Bit mask built from the static flags above; onMove and onRotate clear bits in it directly,
     * and the refresh handler reads it on every tick.
     */
    private int mode;
    private boolean lockMapRotation = false;
    /**
     * The base-map mask is switched off only while the browsed floor equals this name; see
     * loadFloorMap.
     */
    private String baseMapFloorName = "1";
    /**
     * Fraction used by offsetPointForHeading to push the map center ahead of the user in
     * follow-heading mode.
     */
    private double navigationYOffsetRatio = 0.28D;
    SAILSMapView.OnMoveListener moveListener = null;
    SAILSMapView.OnModeChangedListener modeChangedListener = null;
    SAILSMapView.OnZoomChangedListener zoomChangedListener = null;
    SAILSMapView.OnRegionClickListener regionClickListener = null;
    SAILSMapView.OnRegionLongClickListener regionLongClickListener = null;
    SAILSMapView.OnClickNothingListener clickNothingListener = null;
    SAILSMapView.OnFloorChangedListener floorChangedListener = null;
    SAILSMapView.OnMapClickListener mapClickListener = null;
    MapJPGOverlay jpgOverlay2 = new MapJPGOverlay(null);
    /**
     * Empty until the first successful floor change; getCurrentBrowseFloorName reports the empty
     * value as null.
     */
    private String browseFloorName = "";
    private int upperBound = 2147483647;
    /**
     * Set by zoomToBoundary so that the next loadFloorMap uses the JPG path whatever format the
     * engine reports.
     */
    private boolean forceJpgFormat = false;
    SAILSMapView.OnFeedPathListCallBack feedPathListCallBack = null;
    private SAILSMapView.MapRefreshHandler modeHandler = new SAILSMapView.MapRefreshHandler(this);
    /**
     * Recorded in onPause from the engine's running state, and read back in onResume and
     * onSaveInstanceState.
     */
    private boolean engineWasStarted = false;
    /**
     * True only when routing was enabled at the last onPause, which also means routingManager was
     * non-null then.
     */
    private boolean resumeRoutingPending = false;

    /**
     * Links the view and engine both ways, but leaves an engine that already has a view alone. It
     * creates the routing manager only on the first call. It also stores the display density in
     * the static ScreenDensity.density, which the pixel-to-dp distance in the refresh loop and
     * offsetPointForHeading divide by.
     */
    public void setSAILSEngine(SAILS sai) {
        this.engine = sai;
        if(this.engine.mapView == null) {
            this.engine.mapView = this;
        }

        if(this.routingManager == null) {
            this.routingManager = new PathRoutingManager(this);
        }

        ScreenDensity.density = this.getResources().getDisplayMetrics().density;
    }

    public void setBaseMapFloorName(@NonNull String baseMapFloorName) {
        this.baseMapFloorName = baseMapFloorName;
    }

    public void setNavigationModeYOffsetHeightRatio(double ratio) {
        this.navigationYOffsetRatio = ratio;
    }

    public SAILSMapView(Context context) {
        this(context, (AttributeSet)null);
    }

    /**
     * The path overlay joins the static overlays, while the locator and goal overlays are dynamic
     * ones that the refresh loop can add and remove. The accuracy-circle paint is a light blue
     * fill with alpha 40 of 255, so the map stays visible through it.
     */
    public SAILSMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.getOverlays().add(this.pathOverlay);
        this.getDynamicOverlays().add(this.locatorOverlay);
        this.getDynamicOverlays().add(this.goalOverlay);
        this.setJPGOverlay(this.jpgOverlay2);
        this.jpgOverlay2.mMapView = this;
        this.locationPaint = new Paint(1);
        this.locationPaint.setStyle(Paint.Style.FILL);
        this.locationPaint.setColor(Color.rgb(53, 179, 229));
        this.locationPaint.setAlpha(40);
        this.locationPaint.setStrokeWidth(5.0F);
        this.locationPaint.setStrokeJoin(Paint.Join.ROUND);
        // The two literals are equal, so every view starts with lockMapRotation true until
        // lockMapRotationOnTraceAngle changes it.
        if("ipsmap".equals("ipsmap")) {
            this.lockMapRotation = true;
        }

        // After each zoom finishes, the next refresh tick is forced to recenter and re-rotate,
        // because the pixel offset of the desired center depends on the new scale.
        this.zoomFinishCallback = new ZoomFinishCallback() {
            public void onZoomFinish() {
                SAILSMapView.this.forceLocatorRefresh();
            }
        };
    }

    public boolean isCenterLock() {
        return (this.mode & LOCATION_CENTER_LOCK) != 0;
    }

    /**
     * Unlike setMode, this notifies the listener on every call, even when the bit was already in
     * the requested state, and it does not force a refresh.
     */
    public void setCenterLock(boolean centerLock) {
        if(centerLock) {
            this.mode |= LOCATION_CENTER_LOCK;
            if(this.modeChangedListener != null) {
                this.modeChangedListener.onModeChanged(this.mode);
            }
        } else {
            this.mode &= ~LOCATION_CENTER_LOCK;
            if(this.modeChangedListener != null) {
                this.modeChangedListener.onModeChanged(this.mode);
            }
        }

    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Does nothing if the mask is unchanged. Turning center lock on without heading-follow rotates
     * the map back to 0 degrees. forceRefresh makes the next handler tick recenter at once instead
     * of waiting for the drift or frame-count threshold.
     */
    public void setMode(int mode) {
        if(this.mode != mode) {
            this.mode = mode;
            if((mode & LOCATION_CENTER_LOCK) == LOCATION_CENTER_LOCK && (mode & FOLLOW_PHONE_HEADING) != FOLLOW_PHONE_HEADING) {
                this.setAnimatingToRotationAngle(0.0F);
            }

            this.modeHandler.forceRefresh();
            if(this.modeChangedListener != null) {
                this.modeChangedListener.onModeChanged(mode);
            }
        }

    }

    public String getCurrentBrowseFloorName() {
        return !this.browseFloorName.equals("")?this.browseFloorName:null;
    }

    public MapViewPosition getMapViewPosition() {
        return super.getMapViewPosition();
    }

    public PinMarkerManager getPinMarkerManager() {
        return this.pinMarkerManager;
    }

    public MarkerManager getMarkerManager() {
        return this.markerManager;
    }

    public PathRoutingManager getRoutingManager() {
        return this.routingManager;
    }

    /**
     * True only when an engine is set and its floor name equals the browsed one; before any floor
     * is loaded the browsed name is empty.
     */
    public boolean isInLocationFloor() {
        if(this.engine == null) {
            return false;
        } else {
            String floor = this.engine.getFloor();
            return floor.equals(this.browseFloorName);
        }
    }

    /**
     * An icon id of 0 keeps the previously loaded bitmap. Each icon is decoded at full size and
     * then scaled to dp density-independent pixels square. A non-null paint replaces
     * locationPaint, which the accuracy circle takes only when setLocatorMarkerVisible next
     * creates it.
     */
    public void setLocationMarker(int iconId, int headingIconId, Paint paint, int dp) {
        if(iconId != 0) {
            this.locatorBitmap = this.scaleBitmapToDensity(this.loadRawBitmap(this.context, iconId), dp);
        }

        if(headingIconId != 0) {
            this.headingLocatorBitmap = this.scaleBitmapToDensity(this.loadRawBitmap(this.context, headingIconId), dp);
        }

        if(paint != null) {
            this.locationPaint = paint;
        }

        this.setLocatorMarkerVisible(true);
    }

    /**
     * Keeps a single goal marker: the first call creates it and adds it to the goal overlay, and
     * later calls only swap its drawable and move it, so markers never stack up.
     */
    void setGoalMarker(int drawable, SAILS.GeoNode geoNode) {
        Drawable draw = this.context.getResources().getDrawable(drawable);
        if(this.goalMarker == null) {
            this.goalMarker = new Marker(new GeoPoint(geoNode.latitude, geoNode.longitude), Marker.boundCenterBottom(draw));
            this.goalOverlay.getOverlayItems().add(this.goalMarker);
        } else {
            this.goalMarker.setDrawable(Marker.boundCenterBottom(draw));
            this.goalMarker.setGeoPoint(new GeoPoint(geoNode.latitude, geoNode.longitude));
        }

    }

    /**
     * Hiding stops the refresh loop and removes both the marker and its circle. Showing adds the
     * locator overlay back if the refresh loop had removed it for another floor. It then adds a
     * fresh zero-radius circle and the marker with no bitmap, so nothing appears until a tick with
     * a valid fix sets the bitmap, and finally restarts the loop.
     */
    public void setLocatorMarkerVisible(boolean visible) {
        Object geo;
        if(!visible) {
            this.modeHandler.stopRefreshing();
            geo = this.locatorOverlay.getOverlayItems();
            if(((List)geo).indexOf(this.locatorMarker) >= 0) {
                ((List)geo).remove(this.locatorMarker);
                ((List)geo).remove(this.accuracyCircle);
            }
        } else {
            if(this.locatorMarker != null) {
                if(!this.getDynamicOverlays().contains(this.locatorOverlay)) {
                    this.getDynamicOverlays().add(this.locatorOverlay);
                }

                geo = this.locatorOverlay.getOverlayItems();
                if(((List)geo).indexOf(this.locatorMarker) < 0) {
                    this.locatorMarker.setBitmap((Bitmap)null);
                    GeoPoint geoPoint = new GeoPoint(0.0D, 0.0D);
                    this.accuracyCircle = new Circle(geoPoint, 0.0F, this.locationPaint, null);
                    this.accuracyCircle.setRadius(0.0F);
                    ((List)geo).add(this.accuracyCircle);
                    ((List)geo).add(this.locatorMarker);
                }
            }

            this.modeHandler.startRefreshing();
        }
    }

    /**
     * Both branches check membership first, so repeated calls never add the goal marker twice or
     * fail on removal; showing does nothing until setGoalMarker has created the marker.
     */
    void setGoalMarkerVisible(boolean visible) {
        if(!visible) {
            List geoPoint = this.goalOverlay.getOverlayItems();
            if(geoPoint.indexOf(this.goalMarker) >= 0) {
                geoPoint.remove(this.goalMarker);
            }
        } else if(this.goalMarker != null) {
            List list = this.goalOverlay.getOverlayItems();
            if(list.indexOf(this.goalMarker) < 0) {
                list.add(this.goalMarker);
            }
        }

    }

    /**
     * Toggles the polyline created by setFeedPathListCallBack in the path overlay, adding it at
     * most once.
     */
    void setPathVisible(boolean visible) {
        if(!visible) {
            List geoPoint = this.pathOverlay.getOverlayItems();
            if(geoPoint.indexOf(this.pathPolyline) >= 0) {
                geoPoint.remove(this.pathPolyline);
            }
        } else {
            List list = this.pathOverlay.getOverlayItems();
            if(list.indexOf(this.pathPolyline) < 0) {
                list.add(this.pathPolyline);
            }
        }

    }

    /**
     * Only disabling has an effect, by detaching the engine's location listener; passing true
     * leaves everything as it is.
     */
    void setAutoRefreshLocation(boolean enabled) {
        if(!enabled) {
            this.engine.setOnLocationChangeEventListener(null);
        }

    }

    public void lockMapRotationOnTraceAngle(boolean enabled) {
        this.lockMapRotation = enabled;
    }

    public void clear() {
        this.clearMap();
    }

    public void enableRotate(boolean enabled) {
        super.enableRotate = enabled;
    }

    public void enableZoomInOut(boolean enabled) {
        super.enableZoomInOut = enabled;
    }

    public void setOnRegionClickListener(SAILSMapView.OnRegionClickListener listener) {
        this.regionClickListener = listener;
    }

    public void setOnRegionLongClickListener(SAILSMapView.OnRegionLongClickListener listener) {
        this.regionLongClickListener = listener;
    }

    public void setOnMapClickListener(SAILSMapView.OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnFloorChangedListener(SAILSMapView.OnFloorChangedListener onFloorChangedListener) {
        this.floorChangedListener = onFloorChangedListener;
    }

    public void setOnClickNothingListener(SAILSMapView.OnClickNothingListener onClickNothingListener) {
        this.clickNothingListener = onClickNothingListener;
    }

    public void setOnModeChangedListener(SAILSMapView.OnModeChangedListener onModeChangedListener) {
        this.modeChangedListener = onModeChangedListener;
    }

    public void setOnMoveListener(SAILSMapView.OnMoveListener onMoveListener) {
        this.moveListener = onMoveListener;
    }

    public void setOnZoomChangedListener(SAILSMapView.OnZoomChangedListener onZoomChangedListener) {
        this.zoomChangedListener = onZoomChangedListener;
    }

    /**
     * Skips the reload and reports success when the engine's floor is already the one on screen;
     * otherwise it behaves as loadFloorMap does with the engine's floor.
     */
    public boolean loadCurrentLocationFloorMap() {
        return this.browseFloorName.equals(this.engine.getFloor())?true:this.loadFloorMap(this.engine.getFloor());
    }

    /**
     * Only sets the flag; the next loadFloorMap takes the JPG branch and clears the flag again.
     */
    void zoomToBoundary() {
        this.forceJpgFormat = true;
    }

    /**
     * Returns false without changing anything if there is no engine or the format is VOID. Past
     * that point the browsed floor name, markers and cleared map are already updated, so the later
     * false returns (missing map file, missing render.xml, missing JPG) leave the view on the new
     * floor name with no map drawn. onFloorChangedAfter is called only on the two successful
     * paths.
     */
    public boolean loadFloorMap(String floor) {
        Bitmap bitmap = null;
        if(this.engine == null) {
            return false;
        } else {
            this.loadBaseMapIfNeeded();
            SAILSMapView.SAILSMapFormat format;
            if(this.forceJpgFormat) {
                format = SAILSMapView.SAILSMapFormat.JPG;
            } else {
                format = this.engine.getMapFormat(floor);
            }

            if(format == SAILSMapView.SAILSMapFormat.VOID) {
                return false;
            } else {
                // Pending pan, zoom or rotation animations belong to the old floor and are dropped
                // before switching.
                if(!this.browseFloorName.equals(floor)) {
                    this.stopAnimation();
                }

                // The before-callback is skipped on the very first load, when there is no previous
                // floor name to report.
                if(this.floorChangedListener != null && !this.browseFloorName.equals("")) {
                    this.floorChangedListener.onFloorChangedBefore(this.browseFloorName);
                }

                this.browseFloorName = floor;
                this.baseMapMaskEnabled = !this.browseFloorName.equals(this.baseMapFloorName);
                this.markerManager.refreshMarkers();
                this.pinMarkerManager.refreshMarker();
                // On the user's own floor the locator overlay is ensured; on any other floor
                // center lock is turned off, because following the user there would move the map
                // to a point not on this floor.
                if(this.engine.getFloor().equals(this.browseFloorName)) {
                    if(!this.getDynamicOverlays().contains(this.locatorOverlay)) {
                        this.getDynamicOverlays().add(this.locatorOverlay);
                    }
                } else {
                    this.setCenterLock(false);
                }

                this.clearMap();
                this.setJPGOverlay(null);
                this.redraw();
                if(format == SAILSMapView.SAILSMapFormat.Vector) {
                    File mapFile = this.engine.getMapFile(floor);
                    if(mapFile == null) {
                        return false;
                    } else {
                        // A vector map needs a render.xml file in the same directory as the map
                        // file, or the floor is not loaded.
                        File renderFile = new File(mapFile.getParentFile(), "render.xml");
                        if(!renderFile.exists()) {
                            return false;
                        } else {
                            this.setMapAndRenderFile(mapFile, renderFile);
                            this.setJPGOverlay(null);
                            if(this.floorChangedListener != null) {
                                this.floorChangedListener.onFloorChangedAfter(this.browseFloorName);
                            }

                            return true;
                        }
                    }
                } else if(format == SAILSMapView.SAILSMapFormat.JPG) {
                    // The forced-JPG request is used up here even if no JPG file turns out to
                    // exist.
                    this.forceJpgFormat = false;
                    File file = this.engine.getJpgMapFile(floor);
                    if(file == null) {
                        return false;
                    } else {
                        if(this.jpgOverlay2.isLoadMap()) {
                            this.jpgOverlay2.clear();
                        }

                        // Decodes at a reduced, power-of-two sample size, large enough that both
                        // sides stay at least 384 by 512 where the source allows, to limit memory
                        // use.
                        bitmap = decodeSampledBitmap(file, 384, 512);
                        this.jpgOverlay2.loadJPGMap(bitmap);
                        this.setJPGOverlay(this.jpgOverlay2);
                        this.getRidOfMapBoundary();
                        // JPG floors get a fixed zoom range of 14 to 22 and open at zoom 15,
                        // centered on the bitmap with north up.
                        this.getMapZoomControls().setZoomLevelMin(14.0F);
                        this.getMapZoomControls().setZoomLevelMax(22.0F);
                        this.clearMap();
                        this.redrawMapItems();
                        this.getMapViewPosition().setMapPosition(new MapPosition(this.jpgOverlay2.getBMPCenter(), 15.0F));
                        this.setRotationAngle(0.0F);
                        if(this.floorChangedListener != null) {
                            this.floorChangedListener.onFloorChangedAfter(this.browseFloorName);
                        }

                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Loaded once, when the base class flag isBaseMapLoaded is still false. If the engine has no
     * file for that floor key, or there is no render.xml beside it, it returns quietly and the
     * floor load carries on without a base map.
     */
    private void loadBaseMapIfNeeded() {
        if(!this.isBaseMapLoaded) {
            File baseMap = this.engine.getMapFile("-20");
            if(baseMap == null) {
                return;
            }

            File renderFile = new File(baseMap.getParentFile(), "render.xml");
            if(!renderFile.exists()) {
                return;
            }

            this.setBaseMapAndRenderFile(baseMap, renderFile);
        }

    }

    /**
     * Two passes: the first reads only the image bounds into options, and the second decodes
     * pixels at the sample size worked out from those bounds.
     */
    static Bitmap decodeSampledBitmap(File f, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(f.getPath(), options);
    }

    /**
     * Doubles the sample size while half of each side, divided by it, still exceeds the requested
     * size. For example, a 1536 by 2048 image with a request of 384 by 512 has halves 768 and
     * 1024: at 1 both exceed the request, so the size becomes 2, and 1024 / 2 = 512 is no longer
     * greater, so it returns 2 and yields a 768 by 1024 bitmap. Images already within the request
     * return 1.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if(height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;

            for(int halfWidth = width / 2; halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth; inSampleSize *= 2) {
                ;
            }
        }

        return inSampleSize;
    }

    /**
     * Saves the browsed floor and the mode. The engine-started flag is the value recorded at the
     * last onPause, and it is written only when an engine is attached.
     */
    public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);
        data.putString("sailsmap_floor", this.browseFloorName);
        data.putInt("sailsmap_mode", this.mode);
        if(this.engine != null) {
            data.putBoolean("sailsmap_sailsengine_started", this.engineWasStarted);
        }

    }

    /**
     * Reloads the saved floor first, then restarts the engine if it was running, and shows the
     * locator 100 ms later through a Handler on the calling thread. The mode is restored last and
     * directly, without notifying the mode listener or forcing a refresh, and falls back to
     * GENERAL when it is absent.
     */
    public void loadSavedInstanceState(Bundle data) {
        super.loadSavedInstanceState(data);
        this.loadFloorMap(data.getString("sailsmap_floor"));
        if(data.getBoolean("sailsmap_sailsengine_started", false) && this.engine != null) {
            this.engine.startLocatingEngine();
            Runnable handler = new Runnable() {
                public void run() {
                    SAILSMapView.this.setLocatorMarkerVisible(true);
                }
            };
            (new Handler()).postDelayed(handler, 100L);
        }

        this.mode = data.getInt("sailsmap_mode", GENERAL);
    }

    public void autoSetMapZoomAndView() {
        super.autoSetMapZoomAndView();
    }

    public void autoSetMapZoomAndView(List<GeoPoint> geoPoints) {
        super.autoSetMapZoomAndView(geoPoints);
    }

    public void autoSetMapZoomAndView(List<GeoPoint> geoPoints, int duration) {
        super.autoSetMapZoomAndView(geoPoints, duration);
    }

    public float getRotationAngle() {
        return super.getRotationAngle();
    }

    public void redraw() {
        super.redraw();
    }

    public void setAnimatingToRotationAngle(float destRotationAngleInDeg) {
        super.setAnimatingToRotationAngle(destRotationAngleInDeg);
    }

    public void setAnimationToZoom(float zoomlevel) {
        super.setAnimationToZoom(zoomlevel);
    }

    public void setRotationAngle(float rotationAngle) {
        super.setRotationAngle(rotationAngle);
    }

    public void setAnimationMoveMapTo(GeoPoint destinationLatLong) {
        super.setAnimationMoveMapTo(destinationLatLong);
    }

    /**
     * A position is built only when an engine is set and at least one coordinate is a number;
     * otherwise null is passed on as the destination.
     */
    public void setAnimationMoveMapToMyLocation() {
        Object latLong = null;
        if(this.engine != null && (!Double.isNaN(this.engine.getLatitude()) || !Double.isNaN(this.engine.getLongitude()))) {
            latLong = new GeoPoint(this.engine.getLatitude(), this.engine.getLongitude());
        }

        this.setAnimationMoveMapTo((GeoPoint)latLong);
    }

    /**
     * 300 ms after zooming in, the next refresh tick is forced to recenter for the new scale;
     * zoomOut does the same.
     */
    public void zoomIn() {
        super.zoomIn();
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                SAILSMapView.this.modeHandler.forceRefresh();
            }
        }, 300L);
    }

    public void zoomOut() {
        super.zoomOut();
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                SAILSMapView.this.modeHandler.forceRefresh();
            }
        }, 300L);
    }

    /**
     * Restarts location only if onPause saw the engine running. Routing is re-enabled only if
     * onPause disabled it, which also guarantees routingManager is not null here.
     */
    public void onResume() {
        if(this.engine != null && this.engineWasStarted) {
            this.engine.startLocatingEngine();
            this.setLocatorMarkerVisible(true);
        }

        if(this.resumeRoutingPending) {
            this.routingManager.routingEnabled = true;
            this.routingManager.sleep(2000L);
        }

    }

    /**
     * Stops the engine whatever its state, after recording whether it was running. Routing is
     * switched off while paused, and resumeRoutingPending is reset first so that a stale value
     * from an earlier pause cannot re-enable routing.
     */
    public void onPause() {
        if(this.engine != null) {
            this.engineWasStarted = this.engine.isLocationEngineStarted();
            this.engine.stopLocatingEngine();
        }

        this.resumeRoutingPending = false;
        if(this.routingManager != null && this.routingManager.routingEnabled) {
            this.resumeRoutingPending = true;
            this.routingManager.routingEnabled = false;
        }

    }

    public void setZoomLevelMin(byte zoomLevelMin) {
        this.getMapZoomControls().setZoomLevelMin((float)zoomLevelMin);
    }

    /**
     * A map click listener takes priority and its return value is passed back. Otherwise any pin
     * marker at the tapped pixel is reported to the pin click listener, and the method returns
     * false.
     */
    protected boolean onClickWithoutConvert(int x, int y) {
        if(this.mapClickListener != null) {
            return this.mapClickListener.onClick(x, y);
        } else {
            if(this.getPinMarkerManager().markerClickListener != null) {
                MarkerManager.LocationRegionMarker regionMarker = this.getPinMarkerManager().findMarkerAt(x, y);
                if(regionMarker != null) {
                    this.getPinMarkerManager().markerClickListener.OnClick(regionMarker);
                }
            }

            return false;
        }
    }

    /**
     * Unlike onClick, no region types are filtered out here. Every region containing the touched
     * point is reported, ordered by the level comparator, and the listener is not called when none
     * match.
     */
    protected void onLongClick(int x, int y) {
        super.onLongClick(x, y);
        if(this.engine != null && this.regionLongClickListener != null) {
            List regions = this.engine.getLocationRegionList(this.browseFloorName);
            ArrayList clickResults = new ArrayList();
            if(regions == null) {
                return;
            }

            GeoPoint geoPoint = this.getProjection().fromPixels(x, y);
            Iterator floor = regions.iterator();

            while(floor.hasNext()) {
                LocationRegion r = (LocationRegion)floor.next();
                if(r.isInRegion(geoPoint.longitude, geoPoint.latitude)) {
                    clickResults.add(r);
                }
            }

            if(clickResults.size() > 0) {
                Collections.sort(clickResults, new LocationRegion.RegionByLevelComparator());
                this.regionLongClickListener.onLongClick(clickResults);
            }

        }
    }

    /**
     * The pin marker manager always sees the tap first. Regions are then looked up only if a
     * region or click-nothing listener exists, and nothing further happens when the engine has no
     * region list for the floor. The results are sorted only when there is a region listener to
     * receive them.
     */
    protected void onClick(int x, int y) {
        if(this.engine != null) {
            this.getPinMarkerManager().handleClick(x, y, this.engine);
            if(this.regionClickListener != null || this.clickNothingListener != null) {
                List regions = this.engine.getLocationRegionList(this.browseFloorName);
                ArrayList clickResults = new ArrayList();
                if(regions == null) {
                    return;
                }

                GeoPoint p = this.getProjection().fromPixels(x, y);
                Iterator floor = regions.iterator();

                while(floor.hasNext()) {
                    LocationRegion r = (LocationRegion)floor.next();
                    // isInRegion takes longitude before latitude, the reverse of the GeoPoint
                    // constructor's order.
                    if(r.isInRegion(p.longitude, p.latitude)) {
                        // Background regions such as boundaries, plazas and parking areas are not clickable
                        if(r.type == null || !r.type.equals("boundary") && !r.type.equals("freedom") && !r.type.equals("plaza") && !r.type.equals("lock") && !r.type.equals("parking")) {
                            clickResults.add(r);
                        }
                    }
                }

                if(clickResults.size() > 0) {
                    if(this.regionClickListener != null) {
                        Collections.sort(clickResults, new LocationRegion.RegionByLevelComparator());
                        this.regionClickListener.onClick(clickResults);
                    }
                } else if(this.clickNothingListener != null) {
                    this.clickNothingListener.onClick();
                }

            }
        }
    }

    /**
     * A drag cancels center lock and heading-follow unless ALWAYS_LOCK_MAP is set; for example,
     * mode 7 (1 | 2 | 4) becomes 4, and auto floor switching stays on. The mode listener is called
     * on every move in that case, even when the bits were already clear.
     */
    protected void onMove(int x, int y) {
        super.onMove(x, y);
        if((this.mode & ALWAYS_LOCK_MAP) != ALWAYS_LOCK_MAP) {
            this.mode &= ~LOCATION_CENTER_LOCK;
            this.mode &= ~FOLLOW_PHONE_HEADING;
            if(this.modeChangedListener != null) {
                this.modeChangedListener.onModeChanged(this.mode);
            }
        }

        if(this.moveListener != null) {
            this.moveListener.onMove(x, y);
        }

    }

    /**
     * A manual rotation drops only heading-follow, so mode 3 becomes 1 and the map stays centered
     * on the user with north kept at its current angle.
     */
    protected void onRotate() {
        if((this.mode & ALWAYS_LOCK_MAP) != ALWAYS_LOCK_MAP) {
            this.mode &= ~FOLLOW_PHONE_HEADING;
            if(this.modeChangedListener != null) {
                this.modeChangedListener.onModeChanged(this.mode);
            }
        }

    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    /**
     * Besides storing the callback, this rebuilds the route line as a red, semi-transparent,
     * 5-pixel round-joined stroke and replaces everything in the path overlay with it, so
     * setPathVisible has a polyline to toggle only after this call.
     */
    void setFeedPathListCallBack(SAILSMapView.OnFeedPathListCallBack feedPathListCallBack) {
        this.feedPathListCallBack = feedPathListCallBack;
        this.pathPaint.setStyle(Paint.Style.STROKE);
        this.pathPaint.setColor(Color.RED);
        this.pathPaint.setAlpha(100);
        this.pathPaint.setStrokeWidth(5.0F);
        this.pathPaint.setStrokeJoin(Paint.Join.ROUND);
        this.pathPolyline = new Polyline(new PolygonalChain(null), this.pathPaint);
        this.pathOverlay.getOverlayItems().clear();
        this.pathOverlay.getOverlayItems().add(this.pathPolyline);
    }

    /**
     * A sample size of 1 decodes the raw resource at full resolution; scaleBitmapToDensity sizes
     * it afterwards.
     */
    private Bitmap loadRawBitmap(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);
        BitmapFactory.Options options = this.makeSampleOptions(1);
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    private BitmapFactory.Options makeSampleOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }

    /**
     * Converts dp to pixels with rounding and always returns a square bitmap; for example, 40 dp
     * at density 2.75 gives (int)(110 + 0.5) = 110 pixels per side.
     */
    private Bitmap scaleBitmapToDensity(Bitmap input, int pixel) {
        float density = 1.0F;
        if(this.getResources() != null) {
            density = this.getResources().getDisplayMetrics().density;
        }

        int density_int = (int)((float)pixel * density + 0.5F);
        return Bitmap.createScaledBitmap(input, density_int, density_int, true);
    }

    void addDefaultRender() {
        this.modeHandler.startRefreshing();
    }

    void stopLocatorUpdates() {
        this.modeHandler.stopRefreshing();
    }

    void forceLocatorRefresh() {
        this.modeHandler.forceRefresh();
    }

    /**
     * Only when both center lock and heading-follow are set, the engine has a fix, and the
     * processed position is a number inside the map does this recenter with the heading offset and
     * rotate to the negated map-view rotation. In every other case only the zoom listener runs.
     */
    public void onZoomLevelChange(float zoomLevel) {
        super.onZoomLevelChange(zoomLevel);
        if(this.zoomChangedListener != null) {
            this.zoomChangedListener.onZoomChanged(zoomLevel);
        }

        if((this.mode & LOCATION_CENTER_LOCK) == LOCATION_CENTER_LOCK && (this.mode & FOLLOW_PHONE_HEADING) == FOLLOW_PHONE_HEADING) {
            if(this.engine == null) {
                return;
            }

            if(this.engine.isLocationFix()) {
                double longitude = this.engine.getProcessLongitude();
                double latitude = this.engine.getProcessLatitude();
                if(!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                    if(!this.isInMap(new GeoPoint(latitude, longitude))) {
                        return;
                    }

                    double userHeading = this.engine.getMapViewRotation();
                    GeoPoint dest = this.offsetPointForHeading(new GeoPoint(latitude, longitude), userHeading);
                    this.setAnimationMoveMapTo(dest);
                    this.setAnimatingToRotationAngle((float)(-userHeading));
                    return;
                }
            }
        } else {
            return;
        }

    }

    // In follow-heading mode, shifts the point ahead along the heading so the user sits below the screen center
    private GeoPoint offsetPointForHeading(GeoPoint center, double heading) {
        // Example: with a view 1600 pixels high, density 2 and ratio 0.28 the offset length is
        // 1600 / 2 * 0.28 = 224. At heading 0, cos gives 1 and sin gives 0, so the target moves
        // 224 pixels up the screen. At heading 90, cos(-90) is 0 and sin(-90) is -1, so it moves
        // 224 pixels right. Outside that combined mode the point is returned unchanged.
        if((this.mode & LOCATION_CENTER_LOCK) == LOCATION_CENTER_LOCK && (this.mode & FOLLOW_PHONE_HEADING) == FOLLOW_PHONE_HEADING) {
            Point centerPoint = this.getProjection().toPixels(center, (Point)null);
            centerPoint.y = (int)((double)centerPoint.y + (double)(-this.getHeight()) / (double)ScreenDensity.density * this.navigationYOffsetRatio * Math.cos(Math.toRadians(-heading)));
            centerPoint.x = (int)((double)centerPoint.x + (double)(-this.getHeight()) / (double)ScreenDensity.density * this.navigationYOffsetRatio * Math.sin(Math.toRadians(-heading)));
            return this.getProjection().fromPixels(centerPoint.x, centerPoint.y);
        } else {
            return center;
        }
    }

    /**
     * VOID means the engine has no map for the floor, and loadFloorMap then returns false before
     * changing any state.
     */
    public enum SAILSMapFormat {
        Vector,
        JPG,
        VOID;

    }

    /**
     * Its return value becomes the result of onClickWithoutConvert; while this listener is set,
     * pin marker taps are not looked up there.
     */
    public interface OnMapClickListener {
        boolean onClick(int x, int y);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float zoomLevel);
    }

    public interface OnMoveListener {
        void onMove(int x, int y);
    }

    public interface OnClickNothingListener {
        void onClick();
    }

    public interface OnRegionClickListener {
        void onClick(List<LocationRegion> regions);
    }

    public interface OnRegionLongClickListener {
        void onLongClick(List<LocationRegion> regions);
    }

    public interface OnModeChangedListener {
        void onModeChanged(int mode);
    }

    /**
     * onFloorChangedBefore receives the previously browsed floor and is skipped on the first load;
     * onFloorChangedAfter receives the new floor and runs only when loading succeeds.
     */
    public interface OnFloorChangedListener {
        void onFloorChangedBefore(String floorName);

        void onFloorChangedAfter(String floorName);
    }

    // Periodically moves the locator marker to the engine's position and keeps the map centered and rotated
    static class MapRefreshHandler extends Handler {
        /**
         * Counts ticks since the last recenter; once it exceeds 150, a centered map is moved back
         * even if it has drifted less than 10 dp.
         */
        int frameCounter = 0;
        /**
         * When true, the next tick in heading-follow mode re-rotates the map even if the heading
         * has barely changed.
         */
        boolean needsHeadingReset = true;
        /**
         * A weak reference, so a pending message does not keep a discarded view alive; once the
         * view is collected, the loop stops rescheduling.
         */
        private WeakReference<SAILSMapView> viewRef;
        private float lastHeading = 0.0F;
        private int headingStableCount = 0;
        private float r = 0.0F;
        public boolean autoRefresh = true;
        /**
         * Milliseconds between ticks, raised to 100 in the constructor on devices that report a
         * single CPU core.
         */
        public int refreshDelay = 20;

        /**
         * Setting the counter to 1000 makes the next centered tick exceed the 150 threshold, so
         * the map recenters and re-rotates at once.
         */
        void forceRefresh() {
            this.needsHeadingReset = true;
            this.frameCounter = 1000;
        }

        /**
         * Counts entries named cpu followed by digits under the sysfs CPU directory. Any
         * exception, including a null listing from an unreadable directory, counts as one core.
         */
        private int countCpuCores() {
            try {
                class CpuFilter implements FileFilter {
                    CpuFilter() {
                    }

                    public boolean accept(File pathname) {
                        return Pattern.matches("cpu[0-9]+", pathname.getName());
                    }
                }

                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new CpuFilter());
                return files.length;
            } catch (Exception e) {
                return 1;
            }
        }

        MapRefreshHandler(SAILSMapView view) {
            this.viewRef = new WeakReference(view);
            if(this.countCpuCores() == 1) {
                this.refreshDelay = 100;
            }

        }

        public void onRefreshDone() {
        }

        /**
         * Each tick does nothing while the view is gone, no engine is set or the engine is
         * stopped, but it still reschedules while autoRefresh is on and the view exists. A fix is
         * used only if the raw coordinates and accuracy are numbers and, when GPS is in use, the
         * point lies inside the map. The marker itself is placed at the processed coordinates.
         */
        public void handleMessage(Message msg) {
            boolean needInvalidate = false;
            SAILSMapView mapView = (SAILSMapView)this.viewRef.get();
            if(mapView != null && mapView.engine != null && mapView.engine.isLocationEngineStarted()) {
                double longitude = mapView.engine.getLongitude();
                double latitude = mapView.engine.getLatitude();
                double processLongitude = mapView.engine.getProcessLongitude();
                double processLatitude = mapView.engine.getProcessLatitude();
                double radius = mapView.engine.getAccuracy();
                // The NaN-to-zero substitutions inside this test never take effect, because
                // earlier clauses have already rejected NaN values.
                if(!Double.isNaN(longitude) && !Double.isNaN(latitude) && !Double.isNaN(radius) && (!mapView.engine.isUseGPS() || mapView.isInMap(new GeoPoint(Double.isNaN(latitude)?0.0D:latitude, Double.isNaN(longitude)?0.0D:longitude)))) {
                    // On the browsed floor the locator is shown and updated; on any other floor
                    // its overlay is removed until the user's floor is browsed again.
                    if(mapView.engine.getFloor().equals(mapView.browseFloorName)) {
                        if(!mapView.getDynamicOverlays().contains(mapView.locatorOverlay)) {
                            mapView.getDynamicOverlays().add(mapView.locatorOverlay);
                        }

                        GeoPoint point = new GeoPoint(processLatitude, processLongitude);
                        mapView.locatorMarker.setGeoPoint(point);
                        if(mapView.accuracyCircle != null) {
                            mapView.accuracyCircle.setGeoPoint(point);
                            radius = mapView.engine.getAccuracy();
                            // Smooth the accuracy circle radius over successive updates
                            float smoothedRadius = (float)(0.98D * (double)this.r + 0.02D * radius * mapView.engine.getMapScale());
                            this.r = smoothedRadius;
                            mapView.accuracyCircle.setRadius(smoothedRadius);
                        }

                        // The marker always turns with the user heading, while the map rotation
                        // below may use the engine's map-view rotation when lockMapRotation is
                        // set.
                        float heading = (float)mapView.engine.getUserHeading();
                        if(mapView.engine.isHeadingAvailable()) {
                            mapView.locatorMarker.setBitmap(mapView.headingLocatorBitmap);
                            mapView.locatorMarker.setRotation(heading);
                        } else {
                            mapView.locatorMarker.setBitmap(mapView.locatorBitmap);
                            mapView.locatorMarker.setRotation(heading);
                        }

                        if(mapView.lockMapRotation) {
                            heading = (float)mapView.engine.getMapViewRotation();
                        }

                        if((mapView.mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK) {
                            boolean centerUserNeedsReset = false;
                            boolean headingUserNeedsReset = false;
                            GeoPoint dest = mapView.offsetPointForHeading(point, (double)heading);
                            Point pixelDest = mapView.getProjection().toPixels(dest, (Point)null);
                            Point pixelCenter = mapView.getProjection().toPixels(mapView.getMapViewPosition().getCenter(), (Point)null);
                            // Distance in dp between where the center should be and where it is; a
                            // gap of more than 10 dp, or more than 150 ticks since the last move,
                            // triggers recentering.
                            double dis = Math.pow(Math.pow((double)(pixelDest.x - pixelCenter.x), 2.0D) + Math.pow((double)(pixelDest.y - pixelCenter.y), 2.0D), 0.5D) / (double)ScreenDensity.density;
                            if(dis > 10.0D || this.frameCounter > 150) {
                                centerUserNeedsReset = true;
                                this.frameCounter = 0;
                            }

                            if((mapView.mode & SAILSMapView.FOLLOW_PHONE_HEADING) == SAILSMapView.FOLLOW_PHONE_HEADING && mapView.engine.isHeadingAvailable()) {
                                // A cosine below 0.995 means the heading moved more than about 5.7
                                // degrees since the last applied value, which rotates and
                                // recenters the map at once. A cosine between that and 0.999
                                // (about 2.6 degrees) counts as drift. More than 20 drifting ticks
                                // in a row set needsHeadingReset, so the next tick snaps to the
                                // current heading.
                                boolean headingChanged = Math.cos(Math.toRadians((double)(this.lastHeading - heading))) < 0.995D;
                                if(!headingChanged && !this.needsHeadingReset) {
                                    boolean headingDrifting = Math.cos(Math.toRadians((double)(this.lastHeading - heading))) < 0.999D;
                                    if(headingDrifting) {
                                        ++this.headingStableCount;
                                    } else {
                                        this.headingStableCount = 0;
                                    }
                                } else {
                                    this.lastHeading = heading;
                                    headingUserNeedsReset = true;
                                    centerUserNeedsReset = true;
                                    this.frameCounter = 0;
                                    this.headingStableCount = 0;
                                }

                                if(this.headingStableCount > 20) {
                                    this.headingStableCount = 0;
                                    this.needsHeadingReset = true;
                                } else {
                                    this.needsHeadingReset = false;
                                }
                            }

                            if(centerUserNeedsReset) {
                                mapView.setAnimationMoveMapTo(mapView.offsetPointForHeading(point, (double)heading));
                            }

                            if(headingUserNeedsReset) {
                                mapView.setAnimatingToRotationAngle(-heading);
                            }
                        } else {
                            // Without center lock the heading state is reset, so that turning
                            // center lock back on re-rotates the map on its first tick.
                            this.needsHeadingReset = true;
                        }
                    } else if(mapView.getDynamicOverlays().contains(mapView.locatorOverlay)) {
                        mapView.getDynamicOverlays().remove(mapView.locatorOverlay);
                    }

                    needInvalidate = true;
                } else {
                    // With no valid fix the marker bitmap is removed and the circle shrinks to
                    // zero. frameCounter is set to 100, so once a fix returns the map is
                    // recentered after about 50 more ticks even without drift.
                    if(mapView.locatorMarker != null) {
                        mapView.locatorMarker.setBitmap((Bitmap)null);
                    }

                    if(mapView.accuracyCircle != null) {
                        mapView.accuracyCircle.setRadius(0.0F);
                    }

                    this.frameCounter = 100;
                    needInvalidate = true;
                }

                // Auto floor switching needs the flag, a non-empty engine floor different from the
                // browsed one, and numeric raw coordinates; it runs after the locator update,
                // whether or not the fix passed the earlier checks.
                if(!mapView.engine.getFloor().equals(mapView.browseFloorName) && (mapView.mode & SAILSMapView.AUTO_FLOOR_SWITCH) == SAILSMapView.AUTO_FLOOR_SWITCH && !mapView.engine.getFloor().equals("") && !Double.isNaN(longitude) && !Double.isNaN(latitude)) {
                    mapView.loadCurrentLocationFloorMap();
                }

                ++this.frameCounter;
                if(needInvalidate) {
                    mapView.invalidate();
                }
            }

            if(this.autoRefresh && mapView != null) {
                this.scheduleRefresh((long)this.refreshDelay);
            }

        }

        /**
         * Only clears the flag; a message already queued still runs once but then does not
         * schedule another.
         */
        public void stopRefreshing() {
            this.autoRefresh = false;
        }

        public void startRefreshing() {
            this.autoRefresh = true;
            this.scheduleRefresh(0L);
        }

        /**
         * Pending tick messages are removed before queuing a new one, so repeated start or refresh
         * calls never run parallel loops.
         */
        public void scheduleRefresh(long delay) {
            this.removeMessages(0);
            Message msg = this.obtainMessage(0);
            this.sendMessageDelayed(msg, delay);
        }
    }

    interface OnFeedPathListCallBack {
        void onFeed();
    }
}
