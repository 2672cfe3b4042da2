/*
 * Computes an indoor route between a start and a target LocationRegion through the SAILS instance
 * it registers itself with, keeps that route current, and holds the paints and markers used to
 * draw it. enableHandler checks that both ends are set and starts a background thread that calls
 * updateRoute every 100 ms while holding this object's lock; disableHandler takes the same lock to
 * stop the loop and clear the route state. When the start is the live MY_LOCATION, each round
 * follows the saved path, re-plans when the position strays too far, reports arrival, and updates
 * the floor-switch status and heading in SAILS's location manager. A fixed start is routed again
 * only after the mode, an end or the browsed floor changes. Results and listener callbacks are
 * posted to the main looper, and helpers turn path corners into arcs and group floor changes into
 * SwitchFloorInfo entries.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The route-mode constants below are the values accepted by setRouteMode. They are copied
 * unchanged into PathRoutingManager's static mode fields.
 */
public class PurePathRoutingManager {
    /**
     * normal routing
     */
    public final static int NORMAL_ROUTING = 0;

    /**
     * only allow using stair
     */
    public final static int STAIR_ONLY = 1;

    /**
     * only allow using escalator
     */
    public final static int ESCALATOR_ONLY = 2;

    /**
     * only allow using elevator
     */
    public final static int ELEVATOR_ONLY = 3;

    /**
     * only allow using elevator and escalator
     */
    public final static int ELEVATOR_AND_ESCALATOR = 4;

    /**
     * wheelchair routing
     */
    public final static int WHEEL = 5;

    /**
     * elevator first
     */
    public final static int ELEVATOR_FIRST = 6;

    /**
     * escalator first
     */
    public final static int ESCALATOR_FIRST = 7;

    /**
     * escalator and stair first
     */
    public final static int ESCALATOR_AND_STAIR_FIRST = 8;

    /**
     * stair first
     */
    public final static int STAIR_FIRST = 9;

    /**
     * automatic determination
     */
    public final static int SMART_MODE = 10;

    private static final int ROUTE_LIMIT = 10;

    /**
     * Step threshold for routing. A remaining distance below twice this value (6) switches on
     * short-route mode, and an offset above it (3) triggers the building-crossing check in
     * updateRoute.
     */
    private static final int ROUTE_STEPS = 3;

    /**
     * Default off-path distance that triggers re-routing when the path lock range is set.
     */
    static double lockRangeOffset = 25;

    /**
     * Static, so every instance shares one mode. It starts at NORMAL_ROUTING.
     */
    static int routeMode = NORMAL_ROUTING;

    /**
     * current location
     */
    public static LocationRegion MY_LOCATION = new LocationRegion();

    boolean autoRefresh = true;

    /**
     * Off-path distance that triggers re-routing inside a building.
     */
    double normalOffsetLimit = 5.0;

    /**
     * Off-path distance that triggers re-routing outside buildings.
     */
    double outOfBuildingOffsetLimit = 15.0;

    /**
     * Off-path distance that triggers re-routing when the path lock range is set.
     */
    double lockRangeOffsetLimit = lockRangeOffset;

    /**
     * Cleared by disableHandler. The routing thread checks it both before and after taking the
     * lock, so clearing it ends the loop after the current round at most.
     */
    boolean routingRunning = false;

    PathRoutingManager.OnRoutingUpdateListener routingUpdateListener = null;

    WeakReference<Context> contextRef;

    Context appContext;

    public SAILS mSails;

    /**
     * Both ends are compared by reference everywhere in this class. The shared MY_LOCATION object
     * marks live tracking.
     */
    LocationRegion targetRegion = null, startRegion = null;

    ListOverlay overlay = new ListOverlay();

    Paint pathHighlightPaint = new Paint();

    Paint pathPaint = new Paint();

    Paint dashedLinePaint = new Paint();

    Paint markerPaint = new Paint();

    Paint pathStrokePaint = new Paint();

    Drawable startMarkerDrawable = null;

    Drawable targetMarkerDrawable = null;

    /**
     * pathDistance is reset to 0 whenever either end changes or routing is disabled.
     */
    int pathDistance = 0, cachedIndex = -1;

    List<SAILS.GeoNode> currentPathNodes = null;

    List<SAILS.GeoNode> routeNodes = null;

    List<SAILS.GeoNode> currentRoundNodes = null;

    boolean routingSuccess = false, arriveTarget = false;

    public List<List<GeoPoint>> currentFloorRoutingGeoPointList = new ArrayList<>();

    /**
     * Last published floor-change list. buildSwitchFloorInfos replaces it only when the new list
     * differs or a rebuild is forced.
     */
    List<SwitchFloorInfo> switchFloorInfos = null;

    /**
     * Registers this instance on the given SAILS object, so SAILS sees the most recently built
     * manager. The paints read ScreenDensity.density here, so the density must already be set.
     */
    public PurePathRoutingManager(SAILS iSails) {
        mSails = iSails;
        mSails.purePathRoutingManager = this;
        contextRef = new WeakReference<>(mSails.getAppContext());
        appContext = mSails.getAppContext();
        initPaints();
        initStrokePaint();
    }

    boolean routeOnlyOnce = false;

    boolean needRefresh = false;

    boolean pathNeedsRebuild = false;

    ArrayList<List<GeoPoint>> floorRoutingPoints = new ArrayList<>();

    /**
     * Stays at Integer.MAX_VALUE until the first live-tracking round. Only the MY_LOCATION branch
     * of updateRoute updates it.
     */
    private int remainingDistance = Integer.MAX_VALUE;

    int grayColor;

    private int whiteColor;

    long lastRoutingTime = 0;

    /**
     * Name of the floor currently being browsed.
     */
    String browseFloorName = null;

    List<SAILS.GeoNode> originalPathList = null;

    /**
     * True while the remaining distance is under 6. In that mode the saved path is re-routed
     * together with currentPathNodes, and updateFloorStatus derives the floor-switch status from
     * the path.
     */
    private boolean shortRoute = false;

    /**
     * Refreshed on every short-route round. updateFloorStatus resets the switch status only after
     * 2000 ms have passed without such a refresh.
     */
    private long floorChangeTime = 0;

    /**
     * When set, lockRangeOffsetLimit replaces both the in-building and the out-of-building
     * off-path limits.
     */
    public boolean isSetPathLockRange = false;

    public void setCurrentBrowseFloorName(String name) {
        browseFloorName = name;
    }

    public int getCurrentFloorRemainingDistance() {
        return remainingDistance;
    }

    public void setOnRoutingUpdateListener(PathRoutingManager.OnRoutingUpdateListener listener) {
        routingUpdateListener = listener;
    }

    /**
     * The route cache in SAILS is cleared only when the mode actually changes. The value is then
     * written to this class's static field and to both static mode fields of PathRoutingManager,
     * so either class reads the same mode.
     */
    public void setRouteMode(int mode) {
        if (routeMode != mode) {
            mSails.clearRouteCache();
        }
        PathRoutingManager.routeMode = mode;
        routeMode = mode;
        PathRoutingManager.routingMode = mode;
    }

    public int getRouteMode() {
        return routeMode;
    }

    void initPaints() {
        pathPaint.setColor(0xff4990e2);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setAlpha(255);
        pathPaint.setStrokeWidth(8f * ScreenDensity.density);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setFilterBitmap(true);
        pathPaint.setAntiAlias(true);
        whiteColor = Color.rgb(0xff, 0xff, 0xff);
        // The copy is made after pathPaint is fully configured, so the highlight paint keeps the
        // same width, joins, caps and anti-aliasing and differs only in color. It also replaces
        // the Paint created in the field initializer.
        pathHighlightPaint = new Paint(pathPaint);
        pathHighlightPaint.setColor(0xffc6c6c6);
        grayColor = Color.rgb(0xe5, 0xe5, 0xe5);
        dashedLinePaint.setColor(Color.GRAY);
        dashedLinePaint.setStyle(Paint.Style.STROKE);
        dashedLinePaint.setPathEffect(
                new DashPathEffect(new float[]{20, 20}, 0)); // 设置虚线的间隔和点的长度
        dashedLinePaint.setStrokeJoin(Paint.Join.ROUND);
        dashedLinePaint.setStrokeCap(Paint.Cap.ROUND);
        dashedLinePaint.setFilterBitmap(true);
        dashedLinePaint.setAntiAlias(true);
        dashedLinePaint.setStrokeWidth(3f * ScreenDensity.density);
    }

    /**
     * Builds a stroke that is 5 × density wider than the path stroke (13 against 8), with the same
     * round joins and caps.
     */
    void initStrokePaint() {
        pathStrokePaint.setColor(0x00ffffff);
        pathStrokePaint.setStyle(Paint.Style.STROKE);
        // setAlpha after setColor replaces the zero alpha byte of the color with 200 and keeps its
        // RGB.
        pathStrokePaint.setAlpha(200);
        pathStrokePaint.setStrokeWidth(13f * ScreenDensity.density);
        pathStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        pathStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        pathStrokePaint.setFilterBitmap(true);
        pathStrokePaint.setAntiAlias(true);
    }

    public void setStartMakerDrawable(Drawable drawable) {
        startMarkerDrawable = drawable;
    }

    public void setTargetMakerDrawable(Drawable drawable) {
        targetMarkerDrawable = drawable;
    }

    /**
     * Does nothing when the same object is passed again. Otherwise it drops the saved route and
     * clears the success, arrival, distance and short-route state, so the next round plans from
     * scratch.
     */
    public void setStartRegion(LocationRegion region) {
        if (startRegion == region) return;
        startRegion = region;
        pathNeedsRebuild = false;
        routeNodes = null;
        // The current path is kept when the new start is the live location, and cleared for any
        // other start.
        if (region != MY_LOCATION) currentPathNodes = null;
        routingSuccess = false;
        arriveTarget = false;
        pathDistance = 0;
        shortRoute = false;
    }

    /**
     * Same reset as setStartRegion, except that the current path is cleared in every case, because
     * a new target makes it invalid.
     */
    public void setTargetRegion(LocationRegion region) {
        if (targetRegion == region) return;
        targetRegion = region;
        pathNeedsRebuild = false;
        routeNodes = null;
        currentPathNodes = null;
        routingSuccess = false;
        arriveTarget = false;
        pathDistance = 0;
        shortRoute = false;
    }

    public Paint getPathPaint() {
        return pathPaint;
    }

    public Paint getPathStrokePaint() {
        return pathStrokePaint;
    }

    public LocationRegion getTargetRegion() {
        return targetRegion;
    }

    public LocationRegion getStartRegion() {
        return startRegion;
    }

    public int getPathDistance() {
        return pathDistance;
    }

    public PurePathRoutingManager routingOnlyOnce(boolean result) {
        routeOnlyOnce = result;
        return this;
    }

    /**
     * Writes a static flag on DijkstraAlgorithm3D, so the setting applies to every routing done
     * after this call, not only to this manager. It returns this so calls can be chained.
     */
    public PurePathRoutingManager locationRegionCrossable(boolean state) {
        DijkstraAlgorithm3D.crossable = state;
        return this;
    }

    /**
     * Also a static flag on DijkstraAlgorithm3D, shared by all routing. It is chainable like the
     * other builder-style setters.
     */
    public PurePathRoutingManager avoidUpDownFloor(boolean state) {
        DijkstraAlgorithm3D.avoidUpDownFloor = state;
        return this;
    }

    /**
     * Delay before the first loop round. sleep sets it only when a new thread is about to be
     * started.
     */
    long sleepInterval = 0;

    /**
     * Body of the background routing thread. It waits sleepInterval once, then runs one
     * updateRoute per 100 ms until routingRunning is cleared.
     */
    Runnable routingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            PurePathRoutingManager t = PurePathRoutingManager.this;
            // loopActive tells sleep that a thread is still alive, so no second thread is started.
            t.loopActive = true;
            while (t.routingRunning) {
                try {
                    Thread.sleep(100);
                    synchronized (t) {
                        // The flag is checked again inside the lock, because disableHandler may
                        // have run during the 100 ms wait. Holding the same monitor as
                        // disableHandler means a round never sees half-cleared state.
                        if (t.routingRunning) updateRoute();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            t.loopActive = false;
        }
    };

    /**
     * True from the first loop round until the routing thread leaves its loop.
     */
    boolean loopActive = false;

    /**
     * Starts routing after the given delay. A call while routing is already on does nothing.
     */
    public void sleep(long millis) {
        if (routingRunning) return;
        routingRunning = true;
        // If the previous thread has not yet seen the flag go false, setting it true keeps that
        // thread looping, so it is reused instead of starting a second one.
        if (loopActive) return;
        sleepInterval = millis;
        new Thread(routingRunnable).start();
    }

    /**
     * Resetting the last-route snapshot makes isRouteUnchanged report a change, so the first round
     * after enabling always routes. Toast.makeText needs a thread with a Looper, so this is meant
     * for the UI thread.
     */
    public boolean enableHandler() {
        lastRouteMode = Integer.MAX_VALUE;
        lastStartRegion = null;
        lastTargetRegion = null;
        needRefresh = false;
        pathNeedsRebuild = false;
        if (targetRegion == null) {
            Toast.makeText(appContext, "Unset Target Point", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (startRegion == null) {
            Toast.makeText(appContext, "Unset Start Point", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The 200 ms delay is passed to sleep as the first wait of the routing thread.
        routingSuccess = false;
        arriveTarget = false;
        sleep(200);
        return true;
    }

    /**
     * Synchronized on the same monitor as the loop body, so it never runs in the middle of a
     * round. It stops the loop, forgets both ends and the current path, and clears the overlay and
     * the node list held in SAILS.
     */
    public synchronized void disableHandler() {
        routingRunning = false;
        routingSuccess = false;
        arriveTarget = false;
        pathDistance = 0;
        startRegion = null;
        mSails.setProjectedPoint(0.0, 0.0);
        targetRegion = null;
        currentPathNodes = null;
        overlay.getOverlayItems().clear();
        mSails.setPathRoutingNodeList(null);
    }

    public boolean isRoutingEnable() {
        return routingRunning;
    }

    public boolean isRoutingSuccess() {
        return routingSuccess;
    }

    public boolean isArriveTarget() {
        return arriveTarget;
    }

    public List<SAILS.GeoNode> getCurrentAllPathNodes() {
        return currentPathNodes;
    }

    public List<SAILS.GeoNode> getCurrentAllPathRoundNodes() {
        return currentRoundNodes;
    }

    public List<SAILS.GeoNode> getOriginalPathList() {
        return originalPathList;
    }

    /**
     * Flattens the per-floor point lists, in order, into a new list on each call. It returns an
     * empty list when no floor lists are present.
     */
    public List<GeoPoint> getCurrentFloorRoutingPathNodes() {
        List<GeoPoint> list = new ArrayList<>();
        for (List<GeoPoint> floorPoints : currentFloorRoutingGeoPointList) {
            for (GeoPoint point : floorPoints) {
                list.add(point);
            }
        }
        return list;
    }

    public void routingOnceRefresh() {
        needRefresh = false;
    }

    long lastArrangeTime = 0;
    LocationRegion lastStartRegion = null;
    LocationRegion lastTargetRegion = null;
    String lastFloorName = null;
    int lastRouteMode = Integer.MAX_VALUE;
    /**
     * Compares by reference for the mode and both regions, and by equals for the floor name, where
     * two nulls count as equal. On any difference it stores the new values and returns false, so
     * only the first call after a change returns false. For example, a mode change from 0 to 3
     * gives false once, and the next call gives true.
     */
    private boolean isRouteUnchanged() {
        if (routeMode == lastRouteMode &&
                startRegion == lastStartRegion &&
                lastTargetRegion == targetRegion &&
                (browseFloorName == null ? lastFloorName == null : browseFloorName.equals(lastFloorName))) {
            return true;
        }
        lastRouteMode = routeMode;
        lastStartRegion = startRegion;
        lastTargetRegion = targetRegion;
        lastFloorName = browseFloorName;
        return false;
    }

    /**
     * One routing step, run periodically by the routing thread.
     */
    private void updateRoute() {
        SAILS.RoutingInfo ri;
        // Live-tracking branch. It uses the processed position and floor from SAILS.
        if (startRegion == MY_LOCATION) {
            // Arrival needs the position inside the target region and on the target's floor. The
            // listener is told once, on the main thread.
            if (targetRegion != null && targetRegion.isInRegion(mSails.getProcessLongitude(), mSails.getProcessLatitude())
                    && targetRegion.getFloorNumber() == mSails.getFloorNumber()) {
                if (!arriveTarget) {
                    if (routingUpdateListener != null) {
                        final LocationRegion arrivedRegion = targetRegion;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                routingUpdateListener.onArrived(arrivedRegion);
                            }
                        });
                    }
                    disableHandler();
                    // Set after disableHandler, because disableHandler clears arriveTarget. The
                    // cleared routingRunning ends the loop after this round.
                    arriveTarget = true;
                }
                return;
            }
            // A round is skipped when the position is outside this building and GPS is off, or
            // when there is no location fix.
            if (!mSails.isInThisBuilding() && !mSails.isUseGPS()) return;
            if (!mSails.isLocationFix()) return;

            updateFloorStatus();

            SAILSLocationManager.SwitchFloorStatus status = mSails.locationManager.switchfloorstatus;
            // In GPS mode without mode flag 8192, routing pauses while the location manager
            // reports an elevator ride up or down.
            if (mSails.isUseGPS() && !mSails.checkMode(8192)){
                if ( status == SAILSLocationManager.SwitchFloorStatus.ON_ELEVATOR_DOWN || status == SAILSLocationManager.SwitchFloorStatus.ON_ELEVATOR_UP){
                    return;
                }
            }

            // In short-route mode the saved route is re-routed together with the current path
            // nodes.
            if (shortRoute) {
                ri = mSails.route3DwithSavedRoutedPath(routeNodes, currentPathNodes, targetRegion);
            } else ri = mSails.route3DwithSavedRoutedPath(routeNodes, targetRegion);
            // Worked case: with a remaining distance of 5 and ROUTE_STEPS of 3, 5 < 6, so
            // short-route mode turns on for the next round.
            if (ri.remainingDistance < ROUTE_STEPS * 2) {
                shortRoute = true;
            } else {
                shortRoute = false;
            }

            // The off-path limit is 5 inside a building and 15 outside one. The lock-range limit
            // overrides both when it is set.
            double normalOffset = normalOffsetLimit;
            if (isSetPathLockRange) {
                normalOffset = lockRangeOffsetLimit;
            } else {
                LocationRegion inBuildName = mSails.getInBuildingName(mSails.getProcessLongitude(), mSails.getProcessLatitude());
                if (inBuildName == null) {
                    normalOffset = outOfBuildingOffsetLimit;
                }
            }
            // Near the target, without GPS, the limit becomes 12.
            if (shortRoute){
                if (!mSails.isUseGPS()){
                    normalOffset = 12;
                }
            }
            // If the offset exceeds the limit, the whole route is planned again from the live
            // position and the listener gets onPathRearranged.
            if (ri.offset > normalOffset) {
                ri = mSails.route3D(targetRegion);
                pathNeedsRebuild = false;
                if (routingUpdateListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            routingUpdateListener.onPathRearranged();
                        }
                    });
                }
            } else if (!shortRoute && ri.offset > ROUTE_STEPS) {
                // re-route when the next path node lies in another building than the current position
                SAILS.GeoNode targetNode = ri.getPathNodes().get(1);
                // Node 1 is the next node after the position, so the path must hold at least two
                // nodes. Buildings are compared by reference, and a null result counts as outside
                // any building.
                if (targetNode != null && !mSails.isUseGPS()) {
                    LocationRegion fromName = mSails.getInBuildingName(mSails.getProcessLongitude(), mSails.getProcessLatitude());
                    LocationRegion toName = mSails.getInBuildingName(targetNode.longitude, targetNode.latitude);
                    if (fromName != toName) {
                        ri = mSails.route3D(targetRegion);
                        pathNeedsRebuild = false;
                        if (routingUpdateListener != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    routingUpdateListener.onPathRearranged();
                                }
                            });
                        }
                    }
                }
            }

            // Comes from whichever RoutingInfo this round ended with, the follow-up result or the
            // full re-plan.
            remainingDistance = ri.remainingDistance;
        } else {
            // Fixed-start branch. It routes only when the mode, an end or the browsed floor has
            // changed since the last round.
            if (isRouteUnchanged()) return;
            ri = mSails.route3D(startRegion, targetRegion);
        }

        // Takes the path held before this round's result is applied, not the nodes in ri.
        updateDirection(currentPathNodes);

        if (ri.success) {
            // The result is applied on the main thread by RoutingResultTask. On failure only the
            // success flag is cleared here, and the listener gets onRouteFail.
            new Handler(Looper.getMainLooper()).post(new RoutingResultTask(this, ri));
        } else {
            routingSuccess = false;
            if (routingUpdateListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        routingUpdateListener.onRouteFail();
                    }
                });
            }
        }
    }

    /**
     * Stores the heading of the path in the location manager, at most once per second.
     */
    private void updateDirection(List<SAILS.GeoNode> currentPathNodes) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastArrangeTime < 1000) return;
        lastArrangeTime = System.currentTimeMillis();

        // Starts from the bearing of the first segment and replaces it with the bearing of the
        // first segment longer than 2.5 map units. For example, with segments of 1.0 and 3.0 the
        // second one is used. Short first steps therefore do not set the heading.
        if (null != currentPathNodes && currentPathNodes.size() >= 2) {
            double bearDegree = SAILS.GetBearDegree(currentPathNodes.get(0).longitude, currentPathNodes.get(0).latitude, currentPathNodes.get(1).longitude, currentPathNodes.get(1).latitude);
            for (int i = 0; i < currentPathNodes.size() - 1; i++) {
                int nextIndex = i + 1;
                if (nextIndex >= currentPathNodes.size()) break;
                double distance = mSails.getMapDistanceByLngLat(currentPathNodes.get(i).longitude, currentPathNodes.get(i).latitude, currentPathNodes.get(nextIndex).longitude, currentPathNodes.get(nextIndex).latitude);
                if (distance > 2.5) {
                    bearDegree = SAILS.GetBearDegree(currentPathNodes.get(i).longitude, currentPathNodes.get(i).latitude, currentPathNodes.get(nextIndex).longitude, currentPathNodes.get(nextIndex).latitude);
                    break;
                }
            }
            mSails.locationManager.currentTraceAngle = (float) bearDegree;
        } else {
            // Float.MAX_VALUE is stored when the path has fewer than two nodes.
            mSails.locationManager.currentTraceAngle = Float.MAX_VALUE;
        }

    }

    /**
     * Keeps the location manager's floor-switch status in line with the route. It returns at once
     * when there is no path or no current floor.
     */
    private void updateFloorStatus() {
        if (currentPathNodes == null || mSails.locationManager.currentFloor == null) return;

        if (shortRoute) {
            // While near the target, the status is derived from the path itself. It is set from
            // the first floor change that follows a node belonging to a region with a subtype.
            floorChangeTime = System.currentTimeMillis();
            int oldFloor = currentPathNodes.get(0).floornumber;
            LocationRegion lastRegion = null;
            SAILSLocationManager.SwitchFloorStatus status = SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE;
            for (SAILS.GeoNode geoNode : currentPathNodes) {
                if (geoNode.BelongsRegion != null) {
                    lastRegion = geoNode.BelongsRegion;
                }
                // oldFloor stays at the first node's floor. A floor change before any region with
                // a subtype is seen does not stop the scan.
                if (oldFloor != geoNode.floornumber) {
                    if (lastRegion != null && lastRegion.subtype != null) {
                        if (lastRegion.subtype.contains("stair")) {
                            if (geoNode.floornumber > oldFloor) {
                                status = SAILSLocationManager.SwitchFloorStatus.ON_STAIR_UP;
                            } else if (geoNode.floornumber < oldFloor) {
                                status = SAILSLocationManager.SwitchFloorStatus.ON_STAIR_DOWN;
                            }
                        } else if (lastRegion.subtype.contains("escalator")) {
                            if (geoNode.floornumber > oldFloor) {
                                status = SAILSLocationManager.SwitchFloorStatus.ON_ESCALATOR_UP;
                            } else if (geoNode.floornumber < oldFloor) {
                                status = SAILSLocationManager.SwitchFloorStatus.ON_ESCALATOR_DOWN;
                            }
                        } else if (lastRegion.subtype.contains("elevator")) {
                            // An elevator transfer also lowers the floor locator's strongRssi to
                            // -100. It is restored to the default when the status is reset below.
                            FloorLocator2.strongRssi = -100;
                            if (geoNode.floornumber > oldFloor) {
                                status = SAILSLocationManager.SwitchFloorStatus.ON_ELEVATOR_UP;
                            } else if (geoNode.floornumber < oldFloor) {
                                status = SAILSLocationManager.SwitchFloorStatus.ON_ELEVATOR_DOWN;
                            }
                        }
                        // The status is written, and logged, only when it differs from the current
                        // one. The scan stops at this first transfer either way.
                        if (status != mSails.locationManager.switchfloorstatus) {
                            Log.e("SAILS", String.format("status:%s", status.toString()));
                            mSails.locationManager.switchfloorstatus = status;
                        }
                        break;
                    }
                }
            }

            int currentFloor = currentPathNodes.get(0).floornumber;
            // On an elevator ride where the located floor already differs from the path's first
            // floor, the leading nodes on that first floor are given the located floor's index,
            // label and name. This changes the shared path nodes in place.
            if (currentFloor != mSails.locationManager.currentFloor.index) {
                if (status == SAILSLocationManager.SwitchFloorStatus.ON_ELEVATOR_UP ||
                        status == SAILSLocationManager.SwitchFloorStatus.ON_ELEVATOR_DOWN) {
                    List<SAILS.GeoNode> transferGeoNodeList = new ArrayList<>();
                    for (SAILS.GeoNode geoNode : currentPathNodes) {
                        if (currentFloor != geoNode.floornumber) break;
                        geoNode.floornumber = mSails.locationManager.currentFloor.index;
                        geoNode.floorDesc = mSails.locationManager.currentFloor.label;
                        geoNode.floorname = mSails.locationManager.currentFloor.name;
                    }
                    Log.e("SAILS", "previous transfer node changed");
                }
            }
            return;
        }

        // Outside short-route mode, a status other than NO_FLOOR_CHANGE is reset once 2000 ms have
        // passed since the last short-route round, and strongRssi goes back to its default.
        SAILSLocationManager.SwitchFloorStatus status = mSails.locationManager.switchfloorstatus;
        if (status != SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE){
            long currentTime = System.currentTimeMillis();
            if (currentTime - floorChangeTime > 2000){
                FloorLocator2.strongRssi = FloorLocator2.defaultStrongRssi;
                mSails.locationManager.switchfloorstatus = SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE;
                Log.e("SAILS", String.format("status:%s", mSails.locationManager.switchfloorstatus.toString()));
            }
        }
    }

    /**
     * Replaces sharp corners of the path by arcs of at most the given radius.
     */
    List<SAILS.GeoNode> smoothPath(List<SAILS.GeoNode> geoNodeList, double smoothFactor) {
        // Lists of 0 or 1 node are returned unchanged. removeRedundantNodes needs at least one
        // node.
        if (geoNodeList.size() < 2) return geoNodeList;
        int i = 0;
        List<SAILS.GeoNode> smoothPathList = new ArrayList<>();
        geoNodeList = removeRedundantNodes(geoNodeList);
        smoothPathList.add(geoNodeList.get(i));
        // Each pass looks at the triple i, i+1, i+2 of the reduced list. The middle node is either
        // kept or replaced by arc points, and the first and last nodes are added outside the loop.
        while (i < geoNodeList.size() - 2) {
            SAILS.GeoNode geoNode1 = geoNodeList.get(i);
            SAILS.GeoNode geoNode2 = geoNodeList.get(++i);
            SAILS.GeoNode geoNode3 = geoNodeList.get(i + 1);
            // A corner that spans floors is kept as is, because an arc would mix floors.
            if (geoNode1.floornumber != geoNode2.floornumber
                    || geoNode2.floornumber != geoNode3.floornumber) {
                smoothPathList.add(geoNode2);
                continue;
            }
            // Coordinates are projected to Mercator pixels at zoom 22, so smoothFactor and the
            // radius below are in those pixel units.
            double x1 = MercatorProjection.longitudeToPixelX(geoNode1.longitude, 22);
            double y1 = MercatorProjection.latitudeToPixelY(geoNode1.latitude, 22);
            double x2 = MercatorProjection.longitudeToPixelX(geoNode2.longitude, 22);
            double y2 = MercatorProjection.latitudeToPixelY(geoNode2.latitude, 22);
            double x3 = MercatorProjection.longitudeToPixelX(geoNode3.longitude, 22);
            double y3 = MercatorProjection.latitudeToPixelY(geoNode3.latitude, 22);
            double a = distance(x1, y1, x2, y2);
            double b = distance(x2, y2, x3, y3);
            double c = distance(x1, y1, x3, y3);
            // The law of cosines gives the cosine of the angle at the middle node. A magnitude
            // above 0.9 means the legs nearly continue straight on or nearly fold back. Such nodes
            // are kept, which also avoids a near-zero det for almost parallel legs.
            double angle = Math.abs((a * a + b * b - c * c) / (2.0d * a * b));
            if (angle > 0.9) {
                smoothPathList.add(geoNode2);
                continue;
            }
            double radius = smoothFactor;
            // The radius is capped at a/2.1 and b/2.1, so the arcs of two neighbouring corners
            // cannot overlap on a shared leg. For example, with smoothFactor 10, a = 15 and b =
            // 40, the radius becomes 15/2.1 ≈ 7.14.
            if (radius > a / 2.1) radius = a / 2.1;
            if (radius > b / 2.1) radius = b / 2.1;
            boolean isArcAsLine = radius < 2;// if R of arc too small, regard it as a straight line
            // p1 and p2 are the tangent points, each at the radius distance back along its leg
            // from the corner. Each also carries its leg direction.
            double[] p1 = tangentLine(new double[]{x1, y1}, new double[]{x2, y2}, radius);
            double[] p2 = tangentLine(new double[]{x3, y3}, new double[]{x2, y2}, radius);
            // Solves p·d1 = p1·d1 and p·d2 = p2·d2 by Cramer's rule, where d1 and d2 are the leg
            // directions. This intersects the normals at the two tangent points, and since both
            // points lie the same distance from the corner, the result (k, b_) is the arc centre.
            double det = p1[2] * p2[3] - p1[3] * p2[2];
            double k = ((p1[0] * p1[2] + p1[1] * p1[3]) * p2[3] - (p2[0] * p2[2] + p2[1] * p2[3]) * p1[3]) / det;
            double b_ = (p1[2] * (p2[0] * p2[2] + p2[1] * p2[3]) - p2[2] * (p1[0] * p1[2] + p1[1] * p1[3])) / det;
            List<double[]> arcList = arcPoints(p1, p2, new double[]{k, b_}, 8, isArcAsLine);
            for (double[] p : arcList) {

                double longitude = MercatorProjection.pixelXToLongitude(p[0], 22);
                double latitude = MercatorProjection.pixelYToLatitude(p[1], 22);
                // New nodes take the floor fields of geoNode1. The check above ensures all three
                // nodes share that floor.
                SAILS.GeoNode gn = new SAILS.GeoNode(longitude, latitude);
                gn.floorname = geoNode1.floorname;
                gn.floorDesc = geoNode1.floorDesc;
                gn.floornumber = geoNode1.floornumber;
                smoothPathList.add(gn);
            }
        }
        smoothPathList.add(geoNodeList.get(geoNodeList.size() - 1));
        return smoothPathList;
    }

    /**
     * Returns count + 1 points, running from start to end around the centre. That is 9 points for
     * the 8 used by smoothPath, or just the two ends when isLine is set or count is at most 2.
     */
    private List<double[]> arcPoints(double[] start, double[] end, double[] center, int count, boolean isLine) {
        List<double[]> list = new ArrayList<>();
        if (isLine || count <= 2) {
            list.add(start);
            list.add(end);
            return list;
        }
        double radius = distance(center[0], center[1], start[0], start[1]);
        double angle1 = Math.atan2(start[1] - center[1], start[0] - center[0]);
        double angle2 = Math.atan2(end[1] - center[1], end[0] - center[0]);
        // Normalising the angle difference to [-π, π] makes the arc take the shorter way round the
        // centre.
        double delta = angle1 - angle2;
        if (delta < -Math.PI) delta += Math.PI * 2;
        if (delta > Math.PI) delta -= Math.PI * 2;
        double angleBetween = -delta;
        list.add(new double[]{start[0], start[1]});
        for (int i = 1; i < count; i++) {
            double angle = angle1 + angleBetween * i / count;
            double x = center[0] + radius * Math.cos(angle);
            double y = center[1] + radius * Math.sin(angle);
            list.add(new double[]{x, y});
        }
        list.add(new double[]{end[0], end[1]});
        return list;
    }

    /**
     * Drops nodes lying on a nearly straight line. A node is kept when it is the first, when the
     * floor changes next to it, when it is the second-to-last node of the list or of its floor
     * run, or when the heading turns enough. Example: A(0,0), B(1,0), C(2,0), D(2,1) reduces to A,
     * C, D.
     */
    private List<SAILS.GeoNode> removeRedundantNodes(List<SAILS.GeoNode> geoNodeList) {
        List<SAILS.GeoNode> retList = new ArrayList<>();
        SAILS.GeoNode lastNode = geoNodeList.get(0);
        double angle1 = Double.MAX_VALUE;
        for (int i = 1; i < geoNodeList.size(); i++) {
            SAILS.GeoNode node = geoNodeList.get(i);
            double angle2;
            // A floor change keeps the node before it. The sentinel heading then forces the first
            // node on the new floor to be kept in the next pass.
            if (lastNode.floornumber != node.floornumber) {
                retList.add(lastNode);
                angle2 = Double.MAX_VALUE;
            } else {
                // Headings are taken from raw longitude and latitude differences, without
                // projection.
                angle2 = Math.atan2(node.latitude - lastNode.latitude, node.longitude - lastNode.longitude);
                if (i + 1 == geoNodeList.size() || node.floornumber != geoNodeList.get(i + 1 < geoNodeList.size() ? i + 1 : i).floornumber) {
                    retList.add(lastNode);
                } else {
                    // A node is kept when the cosine of the turn is below 0.993. When it is
                    // skipped, the older heading is carried forward, so a slow bend keeps being
                    // measured against the last kept direction until it crosses the threshold.
                    if (angle1 == Double.MAX_VALUE || Math.cos(angle1 - angle2) < 0.993) {
                        retList.add(lastNode);
                    } else {
                        // nearly straight: skip the node and keep the previous direction
                        angle2 = angle1;
                    }
                }
            }
            lastNode = node;
            angle1 = angle2;
        }
        // The final node is always kept.
        retList.add(geoNodeList.get(geoNodeList.size() - 1));
        return retList;
    }

    /**
     * Point at distance lamda from p2 towards p1, with the direction of the leg from p1 to p2.
     */
    private double[] tangentLine(double[] p1, double[] p2, double lamda) {
        // p1 and p2 must differ, because the offset is scaled by 1/len.
        double len = distance(p1[0], p1[1], p2[0], p2[1]);
        double p2x = p2[0] + (p1[0] - p2[0]) * lamda / len;
        double p2y = p2[1] + (p1[1] - p2[1]) * lamda / len;
        // Layout: the point's x and y, then the unnormalised direction vector from p1 to p2.
        return new double[]{p2x, p2y, p2[0] - p1[0], p2[1] - p1[1]};
    }

    /**
     * Plain Euclidean distance in whatever units the coordinates use. smoothPath passes zoom-22
     * pixels.
     */
    private double distance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Builds one SwitchFloorInfo per floor-changing hop through stair, escalator or elevator
     * transfer regions, then adds one entry for the target. A null list leaves the previous infos
     * in place, and a non-null list must hold at least one node.
     */
    void buildSwitchFloorInfos(List<SAILS.GeoNode> geoNodeList, boolean force) {
        List<SwitchFloorInfo> switchFloorInfoList = new ArrayList<>();
        if (geoNodeList == null) return;
        int i = -1;
        LocationRegion lastRegion = null;
        SwitchFloorInfo lastSwitchFloorInfo = null;
        for (SAILS.GeoNode node : geoNodeList) {
            i++;
            // Each node is paired with the next one, so the final node is only used for the target
            // entry.
            if (i == geoNodeList.size() - 1) break;
            // A pair counts only when the floor changes and both nodes belong to regions of type
            // "transfer" with subtype escalator, stair or elevator. Any other pair breaks an
            // elevator chain.
            if (node.floornumber == geoNodeList.get(i + 1).floornumber
                    || node.BelongsRegion == null || geoNodeList.get(i + 1).BelongsRegion == null
                    || node.BelongsRegion.type == null || geoNodeList.get(i + 1).BelongsRegion.type == null
                    || !node.BelongsRegion.type.equals("transfer") || !geoNodeList.get(i + 1).BelongsRegion.type.equals("transfer")
                    || node.BelongsRegion.subtype == null || geoNodeList.get(i + 1).BelongsRegion.subtype == null
                    || (!node.BelongsRegion.subtype.equals("escalator") && !node.BelongsRegion.subtype.equals("stair") && !node.BelongsRegion.subtype.equals("elevator"))
                    || (!geoNodeList.get(i + 1).BelongsRegion.subtype.equals("escalator") && !geoNodeList.get(i + 1).BelongsRegion.subtype.equals("stair") && !geoNodeList.get(i + 1).BelongsRegion.subtype.equals("elevator"))
            ) {
                lastRegion = null;
                lastSwitchFloorInfo = null;
                continue;
            }
            // change type: 1 up, 2 down; transfer type: 5 stair, 6 escalator, 7 elevator
            int type = 0, changeType = 0;
            String toFloorName = geoNodeList.get(i + 1).BelongsRegion.getFloorName();
            // Change type 0 would mean no floor difference, but the filter above already excludes
            // that case.
            if (geoNodeList.get(i + 1).floornumber > node.floornumber) {
                changeType = 1;
            } else if (geoNodeList.get(i + 1).floornumber < node.floornumber) {
                changeType = 2;
            }
            if (node.BelongsRegion.subtype.equals("escalator"))
                type = 6;
            else if (node.BelongsRegion.subtype.equals("stair"))
                type = 5;
            else if (node.BelongsRegion.subtype.equals("elevator"))
                type = 7;
            SwitchFloorInfo switchFloorInfo = new SwitchFloorInfo(node, type, changeType, toFloorName);

            // Consecutive elevator hops are merged. If this node's region (self) is in the
            // previous elevator region's goToList, the chain's first entry takes this hop's
            // destination floor and moves to the end of the list, and no new entry is added.
            if (lastRegion != null && lastRegion.subtype.equals(node.BelongsRegion.subtype)) {
                boolean containsCurrent = false;
                for (Integer floorNum : lastRegion.goToList) {
                    if (floorNum.intValue() != node.BelongsRegion.self) continue;
                    lastSwitchFloorInfo.toFloorname = switchFloorInfo.toFloorname;
                    switchFloorInfoList.remove(lastSwitchFloorInfo);
                    switchFloorInfoList.add(lastSwitchFloorInfo);
                    containsCurrent = true;
                    break;
                }
                if (!containsCurrent) switchFloorInfoList.add(switchFloorInfo);
            } else {
                switchFloorInfoList.add(switchFloorInfo);
            }

            if (node.BelongsRegion.subtype.equals("elevator")) {
                // lastSwitchFloorInfo stays on the first entry of an elevator chain. Stair and
                // escalator hops never chain.
                if (lastSwitchFloorInfo == null && lastRegion == null) lastSwitchFloorInfo = switchFloorInfo;
                lastRegion = node.BelongsRegion;
            } else {
                lastRegion = null;
                lastSwitchFloorInfo = null;
            }
        }
        // target entry: transfer type 8, change type 3
        SAILS.GeoNode lastNode = geoNodeList.get(geoNodeList.size() - 1);
        // The target entry uses the last node's region name, or an empty string when the node has
        // no region.
        SwitchFloorInfo switchFloorInfo = new SwitchFloorInfo(lastNode, 8, 3
                , lastNode.BelongsRegion == null ? "" : lastNode.BelongsRegion.getName());
        switchFloorInfoList.add(switchFloorInfo);
        if (switchFloorInfos == null) {
            if (switchFloorInfoList.isEmpty()) return;
        } else {
            // Entries are compared position by position on fromBelongsRegion, by reference. Equal
            // lengths with matching regions keep the old list unless force is set.
            boolean same = !force && switchFloorInfoList.size() == switchFloorInfos.size();
            for (int k = 0; same && k < switchFloorInfoList.size(); k++)
                same = switchFloorInfoList.get(k).fromBelongsRegion == switchFloorInfos.get(k).fromBelongsRegion;
            if (same)
                return;
        }
        // The new list replaces the old one as a whole, so the old list is never modified.
        switchFloorInfos = switchFloorInfoList;
    }

}
