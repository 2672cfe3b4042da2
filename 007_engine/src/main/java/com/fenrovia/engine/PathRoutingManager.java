/*
 * Plans a route from a fixed start region, or from the live position (MY_LOCATION), to a target
 * region, and keeps it drawn on the map as the position changes. enableHandler checks that both
 * ends are set, attaches the overlay and calls sleep, which starts a background thread that runs
 * routingProcess about every 100 ms under the instance lock while enable stays true.
 * routingProcess asks SAILS for a route, reusing the first saved path while the user stays within
 * a lock range and rerouting when they stray. It then posts the result to the main thread, which
 * updates the distances and floor-transfer entries, rebuilds the polylines from a corner-rounded
 * copy of the path (convertToRoundPath) and fires the listener callbacks. disableHandler stops the
 * loop at its next check and clears the route state, the markers and the overlay.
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

import com.fenrovia.engine.SAILS.RoutingInfo;
import com.fenrovia.engine.SAILSLocationManager.SwitchFloorStatus;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.PolylineWithSmallArrow;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PathRoutingManager {

  /**
   * Route mode codes accepted by setRouteMode; this class only compares the stored mode, to detect
   * a change in setRouteMode and in isRepeat.
   */
  public final static int NORMAL_ROUTING = 0;
  public final static int STAIR_ONLY = 1;
  public final static int ESCALATOR_ONLY = 2;
  public final static int ELEVATOR_ONLY = 3;
  public final static int ELEVATOR_AND_ESCALATOR = 4;
  public final static int WHEEL = 5;
  public final static int ELEVATOR_FIRST = 6;
  public final static int ESCALATOR_FIRST = 7;
  public final static int ESCALATOR_AND_STAIR_FIRST = 8;
  public final static int STAIR_FIRST = 9;
  public final static int SMART_MODE = 10;

  private final static int OFFSET_MAX = 10;
  /**
   * When not locked to the last stretch, an offset above this but within the lock range makes
   * routingProcess check whether the user and the next path node lie in different regions, and
   * reroute if they do.
   */
  private final static int OFFSET_NOT_IN_SAME_REGION_MAX = 3;

  /**
   * While true, no dashed connector is drawn from the live position to the first route node; see
   * the end of the draw block in routingProcess.
   */
  boolean lockPath = true;
  /**
   * Offset thresholds before a live route is rebuilt: insideLockRange applies inside a building,
   * outsideLockRange where getInBuildingName returns null, and pathLockRange replaces both once
   * isSetPathLockRange is set.
   */
  double insideLockRange = 5;
  double outsideLockRange = 15;
  static double DEFAULT_GPS_OUTSIDE_LOCK_RANGE = 25;
  double pathLockRange = DEFAULT_GPS_OUTSIDE_LOCK_RANGE;
  public boolean isSetPathLockRange = false;

  /**
   * Static, so the mode is shared by every manager instance.
   */
  static int routeMode = 0;
  /**
   * Volatile because the loop thread reads it while main-thread callers such as disableHandler
   * change it.
   */
  volatile boolean enable = false;
  WeakReference<Context> pointer;
  Context context;
  SAILS sails;
  SAILSMapView mSailsMapView;
  ListOverlay listOverlay = new ListOverlay();
  LocationRegion mLocationRegion = null;// setting target
  LocationRegion start = null;// setting start
  int totalDistance = 0;
  /**
   * Rounded distance from the start of resultGNlist to the nearest floor transfer; -1 until a
   * fixed-location pass computes it.
   */
  int currentDistance = -1;
  /**
   * The route being followed and handed to SAILS; when routingOnce is set it is replaced only on
   * the first success after routed is reset.
   */
  List<SAILS.GeoNode> resultGNlist = null;
  /**
   * Baseline route from the first success after a reset, passed back to route3DwithSavedRoutedPath
   * so small position changes keep the same path.
   */
  List<SAILS.GeoNode> resultFirstGNlist = null;
  /**
   * Corner-rounded version of resultGNlist, rebuilt only when a redraw passes the 250 ms throttle.
   */
  List<SAILS.GeoNode> roundGNList = null;
  Paint routeFirstPaint = new Paint();
  Paint routePaint = new Paint();
  Paint dashPaint = new Paint();
  Paint routeFirstStrokePaint = new Paint();
  Paint routeStrokePaint = new Paint();
  Drawable startMakerDrawable = null;
  Drawable targetMakerDrawable = null;
  boolean isSuccess = false;
  boolean isArrive = false;
  /**
   * Segments of the smoothed route that lie on the browsed floor, refilled on each redraw and
   * flattened by getCurrentFloorRoutingPathNodes.
   */
  List<List<GeoPoint>> currentFloorRoutingGeoPointList = new ArrayList();
  List<SwitchFloorInfo> switchfloorList = null;
  /**
   * Sentinel start meaning the device's own position; every check against it compares identity,
   * not contents.
   */
  public static LocationRegion MY_LOCATION = new LocationRegion();

  private ArrayList<List<GeoPoint>> pathRoutingGeoPointlist = new ArrayList<>();

  public int getCurrentFloorRemainingDistance() {
    return remainingDistance;
  }

  OnRoutingUpdateListener onRoutingUpdateListener = null;

  public void setOnRoutingUpdateListener(
      OnRoutingUpdateListener onRoutingUpdateListener) {
    this.onRoutingUpdateListener = onRoutingUpdateListener;
  }

  /**
   * Package-private; it takes the SAILS instance and app context from the map view and prepares
   * the default paints before any route is drawn.
   */
  PathRoutingManager(SAILSMapView mSailsMapView) {
    sails = mSailsMapView.sails;
    this.mSailsMapView = mSailsMapView;
    pointer = new WeakReference<>(sails.getAppContext());
    context = sails.getAppContext();
    loadDefaultPathPaint();
    loadDefaultPathStrokePaint();
  }

  /**
   * Clears the SAILS route cache only when the mode actually changes, so cached routes planned for
   * the old mode are not reused.
   */
  public void setRouteMode(int mode) {
    if(routeMode != mode)
      sails.clearRouteCache();
    routeMode = mode;
  }

  public int getRouteMode() {
    return routeMode;
  }

  private int routeFirstArrowColor, routeArrowColor;

  /**
   * Builds the blue route fill (8 density-scaled pixels, round joins and caps), a gray copy for
   * the earlier route and a 3-pixel gray dashed line for the connector to the live position.
   */
  void loadDefaultPathPaint() {

    routePaint.setColor(0xff4990E2);
    routePaint.setStyle(Paint.Style.STROKE);
    routePaint.setAlpha(255);
    routePaint.setStrokeWidth(8 * ScreenDensity.density);
    routePaint.setStrokeJoin(Paint.Join.ROUND);
    routePaint.setStrokeCap(Paint.Cap.ROUND);
    routePaint.setFilterBitmap(true);
    routePaint.setAntiAlias(true);

    routeArrowColor = Color.rgb(255, 255, 255);

    // Copied only after routePaint is fully configured, so the gray paint inherits the width,
    // joins and caps and changes only the colour.
    routeFirstPaint = new Paint(routePaint);
    routeFirstPaint.setColor(0xFFC6C6C6); //ANDROID_GRAY
    routeFirstArrowColor = Color.rgb(229, 229, 229);

    dashPaint.setColor(Color.GRAY);
    dashPaint.setStyle(Paint.Style.STROKE);
    // Dashes of 20 pixels separated by gaps of 20 pixels, starting at phase 0.
    dashPaint.setPathEffect(new DashPathEffect(new float[] {20, 20}, 0));
    dashPaint.setStrokeJoin(Paint.Join.ROUND);
    dashPaint.setStrokeCap(Paint.Cap.ROUND);
    dashPaint.setFilterBitmap(true);
    dashPaint.setAntiAlias(true);
    dashPaint.setStrokeWidth(3 * ScreenDensity.density);
  }

  void loadDefaultPathStrokePaint() {
    // The colour starts fully transparent, and setAlpha(200) below then makes it a mostly opaque
    // white. Drawn under the 8-pixel fill at width 13, it leaves a (13 - 8) / 2 = 2.5
    // density-pixel outline on each side.
    routeStrokePaint.setColor(0x00ffffff);
    routeStrokePaint.setStyle(Paint.Style.STROKE);
    routeStrokePaint.setAlpha(200);
    routeStrokePaint.setStrokeWidth(13 * ScreenDensity.density);
    routeStrokePaint.setStrokeJoin(Paint.Join.ROUND);
    routeStrokePaint.setStrokeCap(Paint.Cap.ROUND);
    routeStrokePaint.setFilterBitmap(true);
    routeStrokePaint.setAntiAlias(true);
  }

  public void setStartMakerDrawable(Drawable drawable) {
    startMakerDrawable = drawable;
  }

  public void setTargetMakerDrawable(Drawable drawable) {
    targetMakerDrawable = drawable;
  }

  /**
   * A repeat call with the same object does nothing. Otherwise the baseline route and the success
   * and arrival flags are reset. The followed path survives only when the new start is
   * MY_LOCATION, so a live route keeps its drawing until the next result.
   */
  public void setStartRegion(LocationRegion start) {

    if (this.start == start) {
      return;
    }
    this.start = start;


    firstRouted = false;
    resultFirstGNlist = null;

    if (start != MY_LOCATION) {
      resultGNlist = null;
    }

    isSuccess = false;
    isArrive = false;
    totalDistance = 0;
    lockLast = false;
  }

  /**
   * A new target always invalidates both the followed and the baseline route, whatever the start
   * is.
   */
  public void setTargetRegion(LocationRegion target) {
    if (mLocationRegion == target) {
      return;
    }

    mLocationRegion = target;
    firstRouted = false;
    resultFirstGNlist = null;
    resultGNlist = null;

    isSuccess = false;
    isArrive = false;
    totalDistance = 0;
    lockLast = false;
  }

  public Paint getPathPaint() {
    return routePaint;
  }

  public Paint getPathStrokePaint() {
    return routeStrokePaint;
  }

  public LocationRegion getTargetRegion() {
    return mLocationRegion;
  }

  public LocationRegion getStartRegion() {
    return start;
  }

  public int getPathDistance() {
    return totalDistance;
  }

  private boolean routingOnce = false;

  /**
   * Fluent setter; with routingOnce true the followed path is frozen after its first success until
   * enableHandler or routingOnceRefresh clears routed.
   */
  public PathRoutingManager routingOnlyOnce(boolean routingOnce) {
    this.routingOnce = routingOnce;
    return this;
  }

  // 是否可以穿区域
  public PathRoutingManager locationRegionCrossable(boolean crossable) {
    // Writes a static flag of DijkstraAlgorithm3D, so it affects routing for every manager, not
    // only this one.
    DijkstraAlgorithm3D.crossable = crossable;
    return this;
  }

  // 躲开非同楼层传送门
  public PathRoutingManager avoidUpDownFloor(boolean avoid) {
    // Also a static flag on DijkstraAlgorithm3D, shared by all instances.
    DijkstraAlgorithm3D.avoidUpDownFloor = avoid;
    return this;
  }

  boolean inLoop = false;
  long milli = 0;
  /**
   * Body of the routing thread. After an initial delay of milli it loops: it checks enable under
   * the instance lock, sleeps 100 ms, then runs routingProcess under the same lock. A disable
   * therefore takes effect at the next check, and disableHandler, being synchronized, never runs
   * in the middle of a routing pass.
   */
  Runnable loopHandler = new Runnable() {
    @Override
    public void run() {
      try {
        Thread.sleep(milli);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      while (true) {
        inLoop = true;
        synchronized (PathRoutingManager.this) {
          if (!enable) {
            // inLoop is cleared only on this exit path, which lets sleep start a fresh thread
            // later.
            inLoop = false;
            return;
          }
        }
        try {
          Thread.sleep(100);
          synchronized (PathRoutingManager.this) {
            if (enable) routingProcess();
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  };

  /**
   * Starts the loop unless routing is already enabled. If an old thread is still looping (inLoop),
   * setting enable again keeps it going instead of starting a second thread; milli then has no
   * effect, because only a new thread sleeps it first.
   */
  public synchronized void sleep(long milli) {
    if (enable) {
      return;
    }
    enable = true;
    this.milli = milli;
    if (inLoop) {
      return;
    }
    inLoop = true;
    new Thread(loopHandler).start();
  }

  private boolean routed = false;
  private boolean firstRouted = false;

  /**
   * Enable the path routing handler.
   * 开启寻路模块
   * <p></p>
   * Set the target and start regions before calling this method, otherwise it returns false.
   * 调用此方法前，请先设置起点与终点，否则返回false。
   * @return whether the routing handler is being setted to the engine or not.
   * 是否已经将路径规划模块添加到引擎内。
   */
  public boolean enableHandler() {
    // Clearing the saved mode, start and target makes the first isRepeat call return false, so a
    // fixed-start route is always computed once after enabling.
    saveMode = Integer.MAX_VALUE;
    saveStart = null;
    saveTarget = null;

    // The overlay is added only once; disableHandler removes it again.
    if (!mSailsMapView.getOverlays().contains(listOverlay)) {
      mSailsMapView.getOverlays().add(listOverlay);
    }

    routed = false;
    firstRouted = false;
    // Both ends must be set. Returning false here leaves enable unchanged and starts no thread.
    if (mLocationRegion == null) {
      Toast.makeText(context, "Unset Target Point", Toast.LENGTH_SHORT).show();
      return false;
    }
    if (start == null) {
      Toast.makeText(context, "Unset Start Point", Toast.LENGTH_SHORT).show();
      return false;
    }
    isSuccess = false;
    isArrive = false;

    // Following the live position: centre lock is added only when it is off, and phone-heading
    // follow is added in both cases by OR-ing it into the current mode.
    if (start == MY_LOCATION) {
      if (!mSailsMapView.isCenterLock()) {
        mSailsMapView.setMode(mSailsMapView.getMode()
            | SAILSMapView.LOCATION_CENTER_LOCK);
        mSailsMapView.setMode(mSailsMapView.getMode()
            | SAILSMapView.FOLLOW_PHONE_HEADING);

      } else {
        mSailsMapView.setMode(mSailsMapView.getMode()
            | SAILSMapView.FOLLOW_PHONE_HEADING);
      }
      if (!mSailsMapView.isInLocationFloor()) {
        mSailsMapView.loadCurrentLocationFloorMap();
      }
    } else {
      // A fixed start on another floor switches the map to that floor and zooms to level 20 so the
      // route's beginning is visible.
      if (!start.getFloorName().equals(
          mSailsMapView.getCurrentBrowseFloorName())) {
        mSailsMapView.loadFloorMap(start.getFloorName());
        mSailsMapView.setAnimationToZoom(20);
      }
    }
    // Starts the routing loop after a 200 ms delay.
    sleep(200);
    return true;
  }

  /**
   * Disable the navigating handler.
   * 关闭制导处理器。关闭后寻路会停止运算
   */
  public synchronized void disableHandler() {

    // Clearing enable makes the loop thread exit at its next check. The rest resets the route, the
    // SAILS target and the path node list, and removes the overlay and markers, so enableHandler
    // needs a new start and target before it can run again.
    enable = false;
    isSuccess = false;
    isArrive = false;
    totalDistance = 0;

    start = null;
    sails.setProcessTargetLonLat(0, 0);
    mLocationRegion = null;
    resultGNlist = null;
    listOverlay.getOverlayItems().clear();

    mSailsMapView.getOverlays().remove(listOverlay);

    mSailsMapView.getMarkerManager().clear();
    mSailsMapView.redraw();

    sails.setPathRoutingNodeList(null);
  }

  /**
   * 制导处理器是否被激活
   * @return
   */
  public boolean isRoutingEnable() {
    return enable;
  }

  /**
   * 寻路是否成功
   * @return
   */
  public boolean isRoutingSuccess() {
    return isSuccess;
  }

  /**
   * 是否到达目的地
   * @return
   */
  public boolean isArriveTarget() {
    return isArrive;
  }

  /**
   * Fetch current routed path of all floors.
   * 获取当前的路线
   * This method would return the list of all sorts of latitude/longitude coordinate of every turning point of routing path
   * no matter which floor those points belong to.
   * 此函数会返回所有包含跨楼层的路径的节点
   * <br>Comparatively, see {@link com.fenrovia.engine.PathRoutingManager#getCurrentFloorRoutingPathNodes()} ,
   * which would return only the coordinate of current floor routing path.
   * <br><br>相对地，查看 {@link com.fenrovia.engine.PathRoutingManager#getCurrentFloorRoutingPathNodes()} ，
   * 这个函数只会返回当前楼层的寻路路径点。
   * @return List contains SAILS.GeoNode, which are the non-interpolated turning points of routed path.
   * 返回值中，SAILS.GeoNode的位置为原始的路径转折点，即没有进行过平滑过的点。
   */
  public List<SAILS.GeoNode> getCurrentAllPathNodes() {
    return resultGNlist;
  }

  /**
   * Fetch smoothed current routed path of all floors.
   * 获取当前的路线
   * This method would return the same list as {@link com.fenrovia.engine.PathRoutingManager#getCurrentAllPathNodes()} ,
   * which return the smoothed path.
   * 此函数会返回和 {@link com.fenrovia.engine.PathRoutingManager#getCurrentAllPathNodes()} 一样的点集，
   * 但进行过平滑保护处理。
   * @return List contains SAILS.GeoNode, which are the smoothed, interpolated points of routed path.
   * 返回值中，SAILS.GeoNode的位置为平滑、插值过的路径转折点。
   */
  public List<SAILS.GeoNode> getCurrentAllPathRoundNodes() {
    return roundGNList;
  }

  /**
   * Fetch current routed path points of current floor.
   * 获取当前的路线点
   * <br>Comparatively, see {@link com.fenrovia.engine.PathRoutingManager#getCurrentAllPathNodes()} ,
   * this function only contains the points the belong to current floor.
   * 相对的，{@link com.fenrovia.engine.PathRoutingManager#getCurrentAllPathNodes()}
   * 获取的是包含所有楼层点。
   *
   * @return List contains GeoPoints, with double value latitude/longitude
   */
  public List<GeoPoint> getCurrentFloorRoutingPathNodes() {
    // Flattens the per-segment lists into one list, so the boundaries between separate stretches
    // on this floor are lost.
    List<GeoPoint> result = new ArrayList<>();
    for (List<GeoPoint> mL : currentFloorRoutingGeoPointList) {
      for (GeoPoint mG : mL) {
        result.add(mG);
      }
    }
    return result;
  }

  public void routingOnceRefresh(){
    routed = false;
  }

  /**
   * Remaining distance on the current floor from the last live-location route; it stays
   * Integer.MAX_VALUE until such a route exists and is not updated for fixed starts.
   */
  private int remainingDistance = Integer.MAX_VALUE;

  /**
   * Runs on the loop thread while holding the instance lock. With a live start it handles arrival,
   * positioning preconditions and rerouting; with a fixed start it routes only when the inputs
   * changed. The shared tail then posts the result to the main thread for the state updates, the
   * listener calls and the drawing.
   */
  private void routingProcess() {

    RoutingInfo ri;
    // Arrival means the processed position is inside the target region and on the same floor
    // number as the target.
    if (start == MY_LOCATION) {
      if (mLocationRegion.isInRegion(sails.getProcessLongitude(),
          sails.getProcessLatitude())
          && mLocationRegion.getFloorNumber() == sails.getFloorNumber()) {

        // isArrive makes sure only one arrival is posted. disableHandler resets isArrive to false,
        // so the runnable sets it true again afterwards, and it hands the captured target to
        // onArrived because disableHandler has already nulled mLocationRegion.
        if (!isArrive) {
          isArrive = true;
          final LocationRegion target = mLocationRegion;
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              disableHandler();
              isArrive = true;
              if (onRoutingUpdateListener != null) {
                onRoutingUpdateListener.onArrived(target);
              }
            }
          });

        }
        return;
      }
      // Markers are cleared on every live pass; the draw block re-adds them at most once per 250
      // ms.
      new Handler(Looper.getMainLooper()).post(new Runnable() {

        @Override
        public void run() {
          mSailsMapView.getMarkerManager().clear();
        }
      });

      // No route is attempted when the device is outside this building without GPS, or when it has
      // no location fix.
      if (!sails.isInThisBuilding() && !sails.isUseGPS()) {
        return;
      }

      if (!sails.isLocationFix()) {
        return;
      }
      setSwitchFloorStatusProcedure();
      // Under GPS, routing pauses while the switch-floor status says the user is riding an
      // elevator, unless sails.checkMode(8192) is true.
      if(sails.isUseGPS() && !sails.checkMode(8192) &&
          (sails.mSailsLocManager.currentSwitchFloorStatus
              == SwitchFloorStatus.ON_ELEVATOR_DOWN || sails.mSailsLocManager.currentSwitchFloorStatus
              == SwitchFloorStatus.ON_ELEVATOR_UP)) {
        return;
      }

      // lockLast carries over from the previous pass; once near the end of the current floor the
      // followed path is passed in as well.
      if (lockLast) {
        ri = sails.route3DwithSavedRoutedPath(resultFirstGNlist, resultGNlist,
            mLocationRegion);
      } else {
        ri = sails.route3DwithSavedRoutedPath(resultFirstGNlist, mLocationRegion);
      }

      // Within 6 units of the end of the current floor's stretch the route is treated as locked to
      // its last part.
      lockLast = ri.currentFloorRemainDistance < 6;

      // Chooses the allowed offset. For example, inside a building with no custom range it is 5;
      // outside any building it is 15; with isSetPathLockRange it is pathLockRange (25 by
      // default). When locked to the last part without GPS, 12 overrides all of these.
      double range = insideLockRange;
      if (isSetPathLockRange) {
        range = pathLockRange;
      } else if (sails.getInBuildingName(sails.getProcessLongitude(),
          sails.getProcessLatitude()) == null) {
        range = outsideLockRange;
      }
      if (lockLast && !sails.isUseGPS()) {
        range = 12;
      }

      // Drifting beyond the range triggers a full reroute from the current position. firstRouted
      // is reset so the new result becomes the next baseline, and the listener learns of it on the
      // main thread.
      if (ri.offset > range) {
        ri = sails.route3D(mLocationRegion);
        firstRouted = false;
        if (onRoutingUpdateListener != null) {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              onRoutingUpdateListener.onPathRearranged();
            }
          });
        }
      } else if (!lockLast && ri.offset > OFFSET_NOT_IN_SAME_REGION_MAX) {
        // Moderate drift: the route is rebuilt when the user's region differs from that of the
        // node at index 1 (the first node after the start). Regions are compared by identity, so
        // two null lookups count as the same region.
        SAILS.GeoNode first = (SAILS.GeoNode) ri.getPathNodes().get(1);
        if (first != null && !sails.isUseGPS()) {
          LocationRegion lr1 = sails.getInBuildingName(sails.getProcessLongitude(), sails.getProcessLatitude());
          LocationRegion lr2 = sails.getInBuildingName(first.longitude, first.latitude);
          if (lr1 != lr2) {
            ri = sails.route3D(mLocationRegion);
            firstRouted = false;
            if (onRoutingUpdateListener != null) {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  onRoutingUpdateListener.onPathRearranged();
                }
              });
            }
          }
        }
      }

      // Only live-location routing updates the value returned by getCurrentFloorRemainingDistance.
      remainingDistance = ri.currentFloorRemainDistance;
    } else {
      // Fixed starts are recomputed only when the mode, start, target or browsed floor changed,
      // because the drawing depends on the browsed floor.
      if (isRepeat()) {
        return;
      }
      new Handler(Looper.getMainLooper()).post(new Runnable() {

        @Override
        public void run() {
          mSailsMapView.getMarkerManager().clear();
        }
      });
      ri = sails.route3D(start, mLocationRegion);
    }
    // Uses the route kept from earlier passes, not ri, to update the heading hint.
    processTraceAngle(resultGNlist);
    final RoutingInfo routingInfo = ri;
    if (routingInfo.success) {

      // All result handling runs on the main thread, so the listener callbacks and the overlay
      // changes happen there.
      new Handler(Looper.getMainLooper()).post(new Runnable() {

        @Override
        public void run() {
          totalDistance = routingInfo.getDistance();
          List<SAILS.GeoNode> resultGNlist_loc = routingInfo.getPathNodes();


          if (resultGNlist_loc != null) {
            if (resultGNlist_loc.size() > 0) {
              // The first node of the new route becomes the SAILS process target.
              sails.setProcessTargetLonLat(resultGNlist_loc.get(0).longitude,
                  resultGNlist_loc.get(0).latitude);
            }
            if (onRoutingUpdateListener != null) {
              onRoutingUpdateListener.onTotalDistanceRefresh(totalDistance);
            }
            // Refreshes the floor-transfer entries first, because the nearest-transfer search
            // below reads switchfloorList.
            updateSwitchFloorInfo(resultGNlist_loc, false);
            // Without routingOnce every success replaces the followed path; with it, only the
            // first success after routed is cleared does.
            if (routingOnce == false || routed == false) {
              resultGNlist = resultGNlist_loc;
              routed = true;
            }
            // The first success after a reset becomes the baseline that later passes send back to
            // route3DwithSavedRoutedPath.
            if (firstRouted == false) {
              resultFirstGNlist = resultGNlist_loc;
              firstRouted = true;
            }
            // isSuccess is set only after the success notice, so onRouteSuccess fires once per run
            // of successes and again after a failure resets it.
            if (isSuccess == false) {
              if (onRoutingUpdateListener != null) {
                onRoutingUpdateListener.onRouteSuccess();
              }
              isSuccess = true;
            }
            // resultGNlist can still be null when routingOnce holds the path and setStartRegion or
            // setTargetRegion has since cleared it; nothing is drawn then.
            if (resultGNlist == null) {
              return;
            }
            sails.setPathRoutingNodeList(resultGNlist);

            if(sails.isLocationFix()) {

              // Picks the transfer entry on the user's current floor that lies nearest to the
              // position. For example, among three entries where only entries 1 and 2 start on
              // this floor, at distances 40 and 12, indexTemp becomes 2; with no match it stays 0.
              double disTemp = Double.MAX_VALUE;
              double dis;
              int indexTemp = 0;
              int i = 0;
              for (SwitchFloorInfo mS : switchfloorList) {
                if (sails.getFloor().equals(mS.fromFloorname)) {
                  dis = sails.getMapDistanceByLngLat(sails.getLongitude(),
                      sails.getLatitude(), mS.lon, mS.lat);
                  if (dis < disTemp) {
                    disTemp = dis;
                    indexTemp = i;
                  }
                }
                i++;
              }

              if (onRoutingUpdateListener != null) {
                onRoutingUpdateListener.onSwitchFloorInfoRefresh(
                        switchfloorList, indexTemp);
              }
              // Sums the segment lengths from the first node up to the first node in the chosen
              // entry's starting region. For nodes A, B, C, D with C in that region, A-B and B-C
              // are added and the loop stops at C.
              if (resultGNlist.size() >= 2) {
                i = 0;
                currentDistance = 0;
                double distance = 0;
                for (SAILS.GeoNode mG : resultGNlist) {
                  if (mG.BelongsRegion == switchfloorList.get(indexTemp).fromBelongsRegion || i + 1 >= resultGNlist.size() - 1) {
                    break;
                  }
                  distance += sails.getMapDistanceByLngLat(mG.longitude, mG.latitude, resultGNlist.get(i + 1).longitude, resultGNlist.get(i + 1).latitude);
                  i++;
                }
                currentDistance = Math.round((float) distance);
              } else {
                currentDistance = 0;
              }
              if (onRoutingUpdateListener != null) {
                onRoutingUpdateListener
                        .onReachNearestTransferDistanceRefresh(currentDistance,
                                switchfloorList.get(indexTemp).nodeType);
              }
            }else {
              if (onRoutingUpdateListener != null) {
                onRoutingUpdateListener.onSwitchFloorInfoRefresh(switchfloorList, -1);
              }
            }

            // Redraws at most once every 250 ms; the distance and transfer callbacks above still
            // run on every pass.
            if (System.currentTimeMillis() - redrawTimestamp < 250) {
              return;
            }
            redrawTimestamp = System.currentTimeMillis();
            if (start == MY_LOCATION) {
              mSailsMapView.getMarkerManager().setLocationRegionMarker(
                  mLocationRegion, targetMakerDrawable);
            } else {
              mSailsMapView.getMarkerManager().setLocationRegionMarker(start,
                  startMakerDrawable);
              mSailsMapView.getMarkerManager().setLocationRegionMarker(
                  mLocationRegion, targetMakerDrawable);
            }

            // The route from before the last rearrangement is drawn in gray, smoothed the same way
            // with a 50-pixel corner distance.
            List<SAILS.GeoNode> oldGNList = new ArrayList<>();
            if (routingInfo.oldPathList != null && routingInfo.oldPathList.size() > 1) {
              oldGNList = convertToRoundPath(routingInfo.oldPathList, 50);
            }
            ArrayList<List<GeoPoint>> firstPathGeoNodeList = new ArrayList<>();
            List<GeoPoint> list = new ArrayList<>();
            firstPathGeoNodeList.add(list);
            // Splits nodes on the browsed floor into runs, starting a new list when the path
            // leaves the floor after a run. For floors F, F, G, F the result is [[n1, n2], [n4]];
            // a path ending off the floor leaves a trailing empty list.
            boolean changeline = true;
            int index = 0;
            for (SAILS.GeoNode mGN : oldGNList) {
              // Coordinates outside the latitude and longitude ranges are skipped rather than
              // drawn.
              if (Math.abs(mGN.latitude) > 90
                  || Math.abs(mGN.longitude) > 180)
                continue;
              if (mSailsMapView.getCurrentBrowseFloorName() == null
                  || mGN.floorname == null) {
                continue;
              }

              if (mGN.floorname.equals(mSailsMapView
                  .getCurrentBrowseFloorName())) {
                firstPathGeoNodeList.get(index).add(new GeoPoint(mGN.latitude,
                    mGN.longitude));
                changeline = false;

              } else {

                if (!changeline) {
                  index += 1;
                  list = new ArrayList<>();
                  firstPathGeoNodeList.add(list);
                  changeline = true;
                }
              }
            }

            List<PolylineWithSmallArrow> firstPath = new ArrayList<>();
            for (List<GeoPoint> mL : firstPathGeoNodeList) {
              PolygonalChain mPCWay = new PolygonalChain(mL);
              PolylineWithSmallArrow pathDraw = new PolylineWithSmallArrow(
                  new PolygonalChain(null), routeFirstPaint, 10, routeFirstArrowColor);
              pathDraw.setPolygonalChain(mPCWay);

              firstPath.add(pathDraw);
            }

            // d0Node is the live position and d1Node the first route node; together they form the
            // optional dashed connector drawn after the route.
            List<SAILS.GeoNode> copyNodes = new ArrayList<>(resultGNlist);

            SAILS.GeoNode d0Node = new SAILS.GeoNode(sails.getLongitude(),
                sails.getLatitude());
            d0Node.floornumber = sails.getFloorNumber();
            d0Node.floorname = sails.getFloor();
            d0Node.floorDesc = sails.getFloor();


            SAILS.GeoNode d1Node = copyNodes.get(0);

            pathRoutingGeoPointlist = new ArrayList<>();
            list = new ArrayList<>();
            pathRoutingGeoPointlist.add(list);
            currentFloorRoutingGeoPointList.clear();

            changeline = true;
            index = 0;
            // Smoothing uses a corner distance of 50 pixels at Mercator zoom 22 (see
            // convertToRoundPath).
            roundGNList = convertToRoundPath(resultGNlist, 50);
            for (SAILS.GeoNode mGN : roundGNList) {
              if (Math.abs(mGN.latitude) > 90
                  || Math.abs(mGN.longitude) > 180)
                continue;
              if (mSailsMapView.getCurrentBrowseFloorName() == null
                  || mGN.floorname == null) {
                continue;
              }

              if (mGN.floorname.equals(mSailsMapView
                  .getCurrentBrowseFloorName())) {
                pathRoutingGeoPointlist.get(index).add(new GeoPoint(mGN.latitude,
                    mGN.longitude));
                changeline = false;

              } else {

                if (!changeline) {
                  index += 1;
                  list = new ArrayList<>();
                  pathRoutingGeoPointlist.add(list);
                  changeline = true;
                }
              }
            }

            if (pathRoutingGeoPointlist.size() == currentFloorRoutingGeoPointList
                .size()) {
              boolean noChanged = true;
              int j = 0;
              for (List<GeoPoint> mL : pathRoutingGeoPointlist) {
                if (mL.size() == currentFloorRoutingGeoPointList.get(j).size()) {
                  int i = 0;
                  for (GeoPoint gp : mL) {
                    if (gp.latitude != currentFloorRoutingGeoPointList.get(j)
                        .get(i).latitude
                        || gp.longitude != currentFloorRoutingGeoPointList
                        .get(j).get(i).longitude) {
                      noChanged = false;
                      break;
                    }
                    i++;
                  }
                  if (!noChanged) {
                    break;
                  }
                }
                j++;
              }
              if (noChanged) {
                return;
              }
            }

            // Items are drawn in list order: the gray old route first, then each segment's white
            // outline before its blue fill, so the fill sits on top of the outline.
            listOverlay.getOverlayItems().clear();
            listOverlay.getOverlayItems().addAll(firstPath);

            for (List<GeoPoint> mL : pathRoutingGeoPointlist) {
              PolygonalChain mPCWay = new PolygonalChain(mL);
              currentFloorRoutingGeoPointList.add(mL);
              PolylineWithSmallArrow pathDraw = new PolylineWithSmallArrow(
                  new PolygonalChain(null), routePaint, 10);

              PolylineWithSmallArrow pathDrawStroke = new PolylineWithSmallArrow(
                  new PolygonalChain(null), routeStrokePaint, 10);
              pathDraw.setPolygonalChain(mPCWay);
              pathDrawStroke.setPolygonalChain(mPCWay);

              listOverlay.getOverlayItems().add(pathDrawStroke);
              listOverlay.getOverlayItems().add(pathDraw);
            }

            // The dashed connector appears only for live routes when SAILS is not using the
            // processed position, lockPath is off, and the user is on the browsed floor.
            if (start == MY_LOCATION
                && !sails.isProcessLonLat
                && !lockPath
                && d0Node.floorname.equals(mSailsMapView
                .getCurrentBrowseFloorName())) {
              List<GeoPoint> path = new ArrayList<>();
              path.add(new GeoPoint(d0Node.latitude, d0Node.longitude));
              path.add(new GeoPoint(d1Node.latitude, d1Node.longitude));
              PolygonalChain chain = new PolygonalChain(path);
              Polyline line = new Polyline(chain, dashPaint);

              listOverlay.getOverlayItems().add(line);
            }

            // onPathDrawFinish is delayed 200 ms after the redraw request.
            mSailsMapView.redraw();
            if (onRoutingUpdateListener != null) {
              new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                  onRoutingUpdateListener.onPathDrawFinish();
                }
              }, 200);
            }
          }
        }
      });

    } else {
      // Clearing isSuccess makes the next successful pass fire onRouteSuccess again.
      isSuccess = false;

      if (onRoutingUpdateListener != null) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            onRoutingUpdateListener.onRouteFail();
          }
        });

      }
    }
  }

  /**
   * True while the last live route had less than 6 left on its current floor; it also drives
   * setSwitchFloorStatusProcedure.
   */
  private boolean lockLast = false;

  private long redrawTimestamp = 0;
  /**
   * Refreshed on every locked pass; the switch status is reset only 2 s after the last one.
   */
  private long switchFloorTimestamp = 0;

  long processTraceAngleTimestamp = 0;

  /**
   * At most once a second, sets the locator's trace angle to the bearing of the first route
   * segment longer than 2.5, falling back to the first segment. For segments of 1.0 and 3.0 the
   * second one's bearing is used. Fewer than two nodes set Float.MAX_VALUE.
   */
  private void processTraceAngle(List<SAILS.GeoNode> pathNodes) {
    if(System.currentTimeMillis() - processTraceAngleTimestamp < 1000)
      return;
    processTraceAngleTimestamp = System.currentTimeMillis();
    if(pathNodes != null && pathNodes.size() >= 2) {
      double traceAngle = sails.GetBearDegree(pathNodes.get(0).longitude, pathNodes.get(0).latitude, pathNodes.get(1).longitude, pathNodes.get(1).latitude);
      for(int i = 0; i < pathNodes.size() - 1; i++) {
        if(i + 1 >= pathNodes.size() )
          break;
        double distance = sails.getMapDistanceByLngLat(pathNodes.get(i).longitude, pathNodes.get(i).latitude, pathNodes.get(i+1).longitude, pathNodes.get(i+1).latitude);
        if(distance > 2.5) {
          traceAngle = sails.GetBearDegree(pathNodes.get(i).longitude, pathNodes.get(i).latitude, pathNodes.get(i+1).longitude, pathNodes.get(i+1).latitude);
          break;
        }
      }
      sails.mSailsLocManager.currentTraceAngle = (float)traceAngle;
    }else {
      sails.mSailsLocManager.currentTraceAngle = Float.MAX_VALUE;
    }
  }

  /**
   * Keeps the locator's floor-switch status in step with the route. While locked to the last
   * stretch it scans the route for the first floor change. Once unlocked, it returns the status to
   * NO_FLOOR_CHANGE after 2 s.
   */
  private void setSwitchFloorStatusProcedure() {
    if(resultGNlist == null || sails.mSailsLocManager.locatingMDB == null) {
      return;
    }



    if(lockLast) {

      switchFloorTimestamp = System.currentTimeMillis();
      // The scan looks for the first node whose floor number differs from the route's first node,
      // judging it by the latest non-null region seen so far, the changed node's own region
      // included.
      int currentFloor = resultGNlist.get(0).floornumber;
      LocationRegion switchRegion = null;
      SwitchFloorStatus status = SwitchFloorStatus.NO_FLOOR_CHANGE;
      for(SAILS.GeoNode node : resultGNlist)
      {
        if(node.BelongsRegion != null)
          switchRegion = node.BelongsRegion;

        if(currentFloor == node.floornumber)
          continue;

        // Floor changes with no known region subtype are passed over; the loop ends at the first
        // change that has one, even if the subtype matches none of the three kinds.
        if( switchRegion == null || switchRegion.subtype == null)
          continue;

        if(switchRegion.subtype.contains("stair")) {
          if(node.floornumber > currentFloor) {
            status = SwitchFloorStatus.ON_STAIR_UP;
          }else if(node.floornumber < currentFloor) {
            status = SwitchFloorStatus.ON_STAIR_DOWN;
          }
        }else if(switchRegion.subtype.contains("escalator")) {
          if(node.floornumber > currentFloor) {
            status = SwitchFloorStatus.ON_ESCALATOR_UP;
          }else if(node.floornumber < currentFloor) {
            status = SwitchFloorStatus.ON_ESCALATOR_DOWN;
          }
        }else if(switchRegion.subtype.contains("elevator")) {
          // Riding an elevator lowers the GPS power threshold to -100; the reset branch below
          // restores the default.
          BTLEFloorDetermine.MIN_POWER_LEVEL_FOR_GPS = -100;
          if(node.floornumber > currentFloor) {
            status = SwitchFloorStatus.ON_ELEVATOR_UP;
          }else if(node.floornumber < currentFloor) {
            status = SwitchFloorStatus.ON_ELEVATOR_DOWN;
          }
        }

        if(status != sails.mSailsLocManager.currentSwitchFloorStatus) {
          Log.e("SAILS", String.format("status:%s", status.toString()));
          sails.mSailsLocManager.currentSwitchFloorStatus = status;
        }
        break;
      }

      // When the locator already reports a floor other than the route's start floor and the user
      // is on an elevator, the leading nodes of the start floor are relabelled in place with the
      // located floor. The nodes are shared with resultGNlist and the list given to SAILS.
      int saveFloorNum = resultGNlist.get(0).floornumber;
      if(saveFloorNum == sails.mSailsLocManager.locatingMDB.floorNumber) {
        return;
      }

      if(status == SwitchFloorStatus.ON_ELEVATOR_UP || status == SwitchFloorStatus.ON_ELEVATOR_DOWN) {
        List<SAILS.GeoNode> newNodeList = new ArrayList<>();

        for(SAILS.GeoNode node : resultGNlist)
        {
          if(saveFloorNum == node.floornumber) {
            node.floornumber = sails.mSailsLocManager.locatingMDB.floorNumber;
            node.floorDesc = sails.mSailsLocManager.locatingMDB.floorDesc;
            node.floorname = sails.mSailsLocManager.locatingMDB.floorName;
          } else {
            break;
          }
        }
        Log.e("SAILS", "previous transfer node changed");
      }

    }else if(sails.mSailsLocManager.currentSwitchFloorStatus != SwitchFloorStatus.NO_FLOOR_CHANGE) {
      // switchFloorTimestamp advances on every locked pass, so this fires 2 s after the route
      // stopped being locked to its last part.
      if(System.currentTimeMillis() - switchFloorTimestamp > 2000) {
        BTLEFloorDetermine.MIN_POWER_LEVEL_FOR_GPS = BTLEFloorDetermine.DEFAULT_MIN_POWER_LEVEL_FOR_GPS;
        sails.mSailsLocManager.currentSwitchFloorStatus = SwitchFloorStatus.NO_FLOOR_CHANGE;
        Log.e("SAILS", String.format("status:%s", sails.mSailsLocManager.currentSwitchFloorStatus.toString()));
      }
    }
  }

  /**
   * Inputs of the last fixed-start route, used by isRepeat; enableHandler clears them.
   */
  LocationRegion saveStart = null;
  LocationRegion saveTarget = null;
  String saveFloor = null;
  int saveMode = Integer.MAX_VALUE;

  /**
   * Compares the mode, the start and target identities and the browsed floor name with the saved
   * values, and records the new values when any differs, so each change triggers exactly one
   * route.
   */
  private boolean isRepeat() {
    if (routeMode == saveMode && start == saveStart
        && saveTarget == mLocationRegion
        && mSailsMapView.getCurrentBrowseFloorName().equals(saveFloor)) {
      return true;
    }
    saveMode = routeMode;
    saveStart = start;
    saveTarget = mLocationRegion;
    saveFloor = mSailsMapView.getCurrentBrowseFloorName();
    return false;

  }


  /**
   * Rounds corners of a route in Mercator pixels at zoom 22. Nearly collinear points are removed
   * first. Each interior corner whose neighbours share its floor is replaced by an arc that starts
   * and ends at points up to radius pixels from the corner. Floor-change corners and both
   * endpoints are kept unchanged.
   */
  private List<SAILS.GeoNode> convertToRoundPath(List<SAILS.GeoNode> path,
                                                 double radius) {
    if (path.size() < 2) {
      return path;
    }
    path = reducePathPoints(path);



    List<SAILS.GeoNode> result = new ArrayList<>();
    result.add(path.get(0));
    for (int i = 0; i < path.size() - 2; i++) {
      SAILS.GeoNode result1 = path.get(i);
      SAILS.GeoNode result2 = path.get(i + 1);
      SAILS.GeoNode result3 = path.get(i + 2);

      if (result1.floornumber != result2.floornumber || result2.floornumber != result3.floornumber) {
        result.add(result2);
        continue;
      }
      double lon1 = MercatorProjection.longitudeToPixelX(result1.longitude,
          22);
      double lat1 = MercatorProjection.latitudeToPixelY(result1.latitude, 22);
      double lon2 = MercatorProjection.longitudeToPixelX(result2.longitude,
          22);
      double lat2 = MercatorProjection.latitudeToPixelY(result2.latitude, 22);
      double lon3 = MercatorProjection.longitudeToPixelX(result3.longitude,
          22);
      double lat3 = MercatorProjection.latitudeToPixelY(result3.latitude, 22);

      double r = radius;
      double len12 = getLength(lon1, lat1, lon2, lat2);
      double len23 = getLength(lon2, lat2, lon3, lat3);
      double len13 = getLength(lon1, lat1, lon3, lat3);

      // Law of cosines gives the cosine of the angle at the middle point. Above 0.9 in magnitude
      // (angles under about 26 or over about 154 degrees) the corner is kept unrounded.
      double tmp = (len12 * len12 + len23 * len23 - len13 * len13)
          / (2 * len12 * len23);
      if (Math.abs(tmp) > 0.9) {
        result.add(result2);
        continue;
      }
      // The distance is capped at each segment's length / 2.1 so neighbouring arcs never meet. For
      // segments of 300 and 80 pixels, 50 becomes 80 / 2.1 = 38.1.
      if (r > len12 / 2.1) {
        r = len12 / 2.1;
      }
      if (r > len23 / 2.1) {
        r = len23 / 2.1;
      }
      boolean onlyTwoPoint = false;
      // Below 5 pixels the corner becomes just its two cut points, with no arc between them.
      if (r < 5) {
        onlyTwoPoint = true;
      }

      double[] s1 = getBackwardPoint(new double[] {lon1, lat1}, new double[] {
          lon2, lat2}, r);
      double[] s2 = getBackwardPoint(new double[] {lon3, lat3}, new double[] {
          lon2, lat2}, r);
      // The arc centre is where the two perpendiculars through the cut points cross: x = (b2 - b1)
      // / (m1 - m2), found from their slopes and intercepts.
      double xr = (s2[3] - s1[3]) / (s1[2] - s2[2]);
      double yr = s1[2] * xr + s1[3];
      List<double[]> inter = arcInterpolate(s1, s2, new double[] {xr, yr}, 5,
          onlyTwoPoint);
      // Interpolated points go back to latitude and longitude and take the floor fields of the
      // segment's first node.
      for (double[] xy : inter) {
        double lon = MercatorProjection.pixelXToLongitude(xy[0], 22);
        double lat = MercatorProjection.pixelYToLatitude(xy[1], 22);
        SAILS.GeoNode node = new SAILS.GeoNode(lon, lat);
        node.floorname = result1.floorname;
        node.floorDesc = result1.floorDesc;
        node.floornumber = result1.floornumber;
        result.add(node);
      }

    }
    result.add(path.get(path.size() - 1));

    return result;
  }

  /**
   * interpolation arc from a to b, with turning point c
   *
   * @param a
   *            point a
   * @param b
   *            point b
   * @param c
   *            point c
   * @return list containing {x,y} pair
   */
  private List<double[]> arcInterpolate(double[] a, double[] b, double[] c,
                                        int n, boolean onlyTwoPoint) {
    // The short path returns the two cut points themselves; otherwise copies are added, with n - 1
    // arc points between them, so n = 5 gives 6 points.
    List<double[]> result = new ArrayList<>();
    if (onlyTwoPoint || n <= 2){
      result.add(a);
      result.add(b);
      return result;
    }

    // The arc radius is the distance from the centre c to the first cut point a.
    double r = getLength(c[0], c[1], a[0], a[1]);
    double theta1 = Math.atan2((a[1] - c[1]), (a[0] - c[0]));
    double theta2 = Math.atan2((b[1] - c[1]), (b[0] - c[0]));

    // The sweep is wrapped into the range minus pi to pi and negated, giving the signed shorter
    // turn from a's angle to b's angle. The steps are then spread evenly over it.
    double p = theta1 - theta2;
    if (p<-Math.PI)
      p += (2 * Math.PI);
    if (p>Math.PI)
      p -= (2 * Math.PI);
    p = -p;

    result.add(new double[] {a[0], a[1]});
    double x, y;
    for (int i = 1; i < n; i++) {
      x = c[0] + r * Math.cos(theta1 + i * p / n);
      y = c[1] + r * Math.sin(theta1 + i * p / n);
      result.add(new double[] {x, y});

    }
    result.add(new double[] {b[0], b[1]});

    return result;
  }

  /**
   * Drops nodes along nearly straight stretches. A node is kept when the direction turns by more
   * than about 6.8 degrees (cosine below 0.993) from the direction at the last kept node, or when
   * it borders a floor change. Because the reference direction changes only when a node is kept,
   * slow curving adds up until it crosses the threshold.
   */
  private List<SAILS.GeoNode> reducePathPoints(List<SAILS.GeoNode> path) {
    List<SAILS.GeoNode> result = new ArrayList<>();
    double saveAngle = Double.MAX_VALUE;
    SAILS.GeoNode saveNode = path.get(0);

    for (int i = 1; i < path.size(); i++) {
      SAILS.GeoNode node = path.get(i);

      // On a floor change the previous node is kept and the direction is reset, so the first
      // segment on the new floor always keeps its starting node.
      if (saveNode.floornumber != node.floornumber) {
        result.add(saveNode);
        saveAngle = Double.MAX_VALUE;
        saveNode = node;
        continue;
      }
      // Angles are taken in raw longitude and latitude degrees, not in projected pixels.
      double angle = Math.atan2(node.latitude - saveNode.latitude, node.longitude - saveNode.longitude);
      if ((i + 1 == path.size() || node.floornumber != path.get(i + 1 == path.size() ? i : i + 1).floornumber) || saveAngle == Double.MAX_VALUE || Math.cos(saveAngle - angle) < 0.993) {
        result.add(saveNode);
        saveAngle = angle;
      }
      saveNode = node;
    }
    // The last node is always kept.
    result.add(path.get(path.size() - 1));

    return result;
  }

  /**
   * Returns the point at distance len from p2 along the line toward p1, plus the slope and
   * intercept of the perpendicular through it. For p1 = (0,0), p2 = (100,100) and len = 14.14, it
   * returns (90, 90, -1, 180).
   */
  private double[] getBackwardPoint(double[] p1, double[] p2, double len) {
    double m = (p2[1] - p1[1]) / (p2[0] - p1[0]);
    double b = p2[1] - m * p2[0];
    double i1 = Math.sqrt(len * len / (1 + m * m));
    double i2 = -Math.sqrt(len * len / (1 + m * m));

    double i = i1;
    // Chooses the sign of the x step so that the new point moves from p2 toward p1 rather than
    // away from it.
    if (p2[0] - i1 < p1[0]) {
      i = i2;
    }
    double k = p2[1] - m * (p2[0] - i) - b;
    double newx = p2[0] - i;
    double newy = p2[1] - k;

    double newm = -1 / m;
    double newb = newy - newm * newx;
    return new double[] {newx, newy, newm, newb};
  }

  private double getLength(double lon1, double lat1, double lon2, double lat2) {
    return Math.sqrt((lon1 - lon2) * (lon1 - lon2) + (lat1 - lat2)
        * (lat1 - lat2));
  }

  /**
   * One floor-transfer step, or the final destination, from the route. nodeType holds STAIR,
   * ESCALATOR, ELEVATOR or DESTINATION, and direction holds UP, DOWN or GO_TARGET; a transfer with
   * no floor change keeps direction 0.
   */
  public class SwitchFloorInfo {
    public final static int UP = 1;
    public final static int DOWN = 2;
    public final static int GO_TARGET = 3;
    private final static int INTERPOLATE = 4;
    public final static int STAIR = 5;
    public final static int ESCALATOR = 6;
    public final static int ELEVATOR = 7;
    public final static int DESTINATION = 8;

    public int nodeType;
    public double lon;
    public double lat;
    public int direction;
    public String fromFloorname;
    public String toFloorname;
    public LocationRegion fromBelongsRegion;
    /**
     * The source floor and region come from the node's own region; fromFloorname is the empty
     * string when the node has no region.
     */
    SwitchFloorInfo(SAILS.GeoNode gn, int nodeType, int direction, String toFloorname) {
      this.nodeType = nodeType;
      lon = gn.longitude;
      lat = gn.latitude;
      this.direction = direction;
      fromFloorname = gn.BelongsRegion == null ? "" : gn.BelongsRegion.getFloorName();
      this.toFloorname = toFloorname;
      fromBelongsRegion = gn.BelongsRegion;
    }
  }

  /**
   * Every callback here is invoked on the main looper, either inside a posted runnable or from the
   * main-thread result block of routingProcess.
   */
  public static interface OnRoutingUpdateListener {
    void onArrived(LocationRegion target);
    void onRouteSuccess();
    void onRouteFail();
    void onPathDrawFinish();
    void onTotalDistanceRefresh(int distance);
    void onReachNearestTransferDistanceRefresh(int distance, int type);
    void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> switchInfoList, int l);
    void onPathRearranged();
  };

  /**
   * Builds the transfer list by walking consecutive node pairs. A pair gets an entry when its
   * floor changes and both nodes lie in transfer regions whose subtype is escalator, stair or
   * elevator. A destination entry always closes the list. The stored list is replaced only on
   * first use, when onlyInterpolate is true, or when the sequence of starting regions changed.
   */
  private void updateSwitchFloorInfo(List<SAILS.GeoNode> gnlist, boolean onlyInterpolate) {
    List<SwitchFloorInfo> newInfoList = new ArrayList<>();
    int type;
    if (gnlist == null)
      return;
    int i = -1;

    boolean find;

    LocationRegion elevator_temp_region = null;
    SwitchFloorInfo elevator_temp_item = null;
    for (SAILS.GeoNode mG : gnlist) {
      i++;
      if (i == gnlist.size() - 1)
        break;
      // Any non-transfer pair breaks an elevator chain, so only directly consecutive elevator hops
      // can be merged.
      if (mG.floornumber == gnlist.get(i + 1).floornumber) {
        elevator_temp_region = null;
        elevator_temp_item = null;
        continue;
      }
      if (mG.BelongsRegion == null
          || gnlist.get(i + 1).BelongsRegion == null
          || mG.BelongsRegion.type == null
          || gnlist.get(i + 1).BelongsRegion.type == null
          || !mG.BelongsRegion.type.equals("transfer")
          || !gnlist.get(i + 1).BelongsRegion.type.equals("transfer") ||
          mG.BelongsRegion.subtype == null || gnlist.get(i + 1).BelongsRegion.subtype == null) {
        elevator_temp_region = null;
        elevator_temp_item = null;
        continue;
      }
      if ((mG.BelongsRegion.subtype.equals("escalator") ||
          mG.BelongsRegion.subtype.equals("stair") ||
          mG.BelongsRegion.subtype.equals("elevator")) && (gnlist.get(i + 1).BelongsRegion.subtype.equals("escalator") ||
          gnlist.get(i + 1).BelongsRegion.subtype.equals("stair") ||
          gnlist.get(i + 1).BelongsRegion.subtype.equals("elevator"))) {
        int direction = 0;

        type = 0;
        String toFloorname = gnlist.get(i + 1).BelongsRegion
            .getFloorName();
        // Direction comes from comparing floor numbers; the type comes from the subtype of the
        // first node of the pair.
        if (gnlist.get(i + 1).floornumber > mG.floornumber) {
          direction = SwitchFloorInfo.UP;
        } else if (gnlist.get(i + 1).floornumber < mG.floornumber) {
          direction = SwitchFloorInfo.DOWN;
        }

        if (mG.BelongsRegion.subtype.equals("escalator")) {
          type = SwitchFloorInfo.ESCALATOR;
        }else if (mG.BelongsRegion.subtype.equals("stair")) {
          type = SwitchFloorInfo.STAIR;
        }else if (mG.BelongsRegion.subtype.equals("elevator")) {
          type = SwitchFloorInfo.ELEVATOR;
        }

        SwitchFloorInfo item = new SwitchFloorInfo(mG, type,
            direction, toFloorname);
        // Chains elevator hops. With elevator regions E1, E2, E3 on consecutive nodes, when E1's
        // goToList contains E2's self, the E1 entry's destination floor becomes E3's floor. That
        // entry moves to the end of the list and no new entry is added for E2.
        if (elevator_temp_region != null && elevator_temp_region.subtype.equals(mG.BelongsRegion.subtype)) {
          find = false;
          for (Integer mI : elevator_temp_region.goToList) {
            if (mI == mG.BelongsRegion.self) {
              elevator_temp_item.toFloorname = item.toFloorname;
              newInfoList.remove(elevator_temp_item);
              newInfoList.add(elevator_temp_item);
              find = true;
              break;
            }
          }
          if (!find) {
            newInfoList.add(item);
          }
        } else {
          newInfoList.add(item);
        }
        // The chain anchor item is set only at the start of a chain, while the region advances on
        // every elevator hop.
        if (mG.BelongsRegion.subtype.equals("elevator")) {
          if (elevator_temp_item == null && elevator_temp_region == null)
            elevator_temp_item = item;
          elevator_temp_region = mG.BelongsRegion;
        } else {
          elevator_temp_region = null;
          elevator_temp_item = null;
        }
      } else {
        elevator_temp_region = null;
        elevator_temp_item = null;
      }
    }

    // The destination entry uses the last node's region name as its toFloorname, or the empty
    // string when that node has no region.
    SAILS.GeoNode gn = gnlist.get(gnlist.size() - 1);
    SwitchFloorInfo item = new SwitchFloorInfo(gn,
        SwitchFloorInfo.DESTINATION, SwitchFloorInfo.GO_TARGET,
        gn.BelongsRegion == null ? "" : gn.BelongsRegion.getName());

    newInfoList.add(item);
    if (switchfloorList == null) {
      if (newInfoList.isEmpty())
        return;
      switchfloorList = newInfoList;
    } else if (onlyInterpolate) {
      switchfloorList = newInfoList;
    } else {
      // Compares only the starting regions by identity, so a list with the same regions but
      // different destination floors keeps the stored entries.
      boolean same = newInfoList.size() == switchfloorList.size();
      for (int k = 0; same && k < newInfoList.size(); k++)
        same = newInfoList.get(k).fromBelongsRegion == switchfloorList.get(k).fromBelongsRegion;
      if (!same) {
        switchfloorList = newInfoList;
      } else {
        return;
      }
    }
  }
}
