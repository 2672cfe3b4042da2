/*
 * Runs a polling route loop on an Android Handler and draws the resulting path on a map view.
 * enableHandler checks that both regions are set, installs the route overlay and schedules the
 * first tick. Each tick in handleMessage computes a route through the shared SAILS instance,
 * derives floor-transfer steps, draws the part of the path on the browsed floor and reports to the
 * registered listener. The tick then reschedules itself through sleep. disableHandler clears the
 * flag, the regions and the drawing, and the next tick stops the loop.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.PolylineWithArrow;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler that periodically recalculates the route between the start and target regions
 * and refreshes the path drawn on the map.
 */
public class PathRoutingManager extends Handler {

	/**
	 * Route mode values stored in routeMode; nothing in this class reads them beyond the getter
	 * and setter.
	 */
	public static final int NORMAL_ROUTING = 0;
	public static final int STAIR_ONLY = 1;
	public static final int ESCALATOR_ONLY = 2;
	public static final int ELEVATOR_ONLY = 3;
	public static final int ELEVATOR_AND_ESCALATOR = 4;
	/**
	 * Static, so every PathRoutingManager instance shares one route mode.
	 */
	static int routeMode = NORMAL_ROUTING;

	public void setOnRoutingUpdateListener(OnRoutingUpdateListener listener) {
		this.routingUpdateListener = listener;
	}
	/**
	 * Gate checked at the top of every tick; when false the tick does nothing and does not
	 * reschedule, which ends the loop.
	 */
	boolean routingEnabled = false;
	
	private Context context;


	/**
	 * When the referenced context has been cleared, a tick skips all routing work but still
	 * reschedules itself.
	 */
	private WeakReference<Context> contextRef;

	private ListOverlay routeOverlay = new ListOverlay(); // add this overlay to mapView
	private SAILSMapView mapView;
	private SAILS sails;
	private Paint pathPaint = new Paint(); // used for making a path polyline
	private Paint pathStrokePaint = new Paint(); // used for making a path polyline
	private Drawable startMarkerDrawable = null;
	private Drawable targetMarkerDrawable = null;
	private LocationRegion targetRegion = null;
	private LocationRegion startRegion = null;
	/**
	 * Total distance of the current path.
	 */
	private int pathDistance = 0;
	/**
	 * Distance from the current location to the nearest transfer. It is -1 until it has been calculated.
	 */
	private int nearestTransferDistance = -1;
	/**
	 * Nodes of the last successful route in path order, possibly spanning several floors; nulled
	 * by disableHandler.
	 */
	private List<SAILS.GeoNode> pathNodes = null;
	/** This indicates whether the last calculation has found a path from start to target. */
	private boolean routeSuccess = false;
	/**
	 * Makes onArrived fire only once per enableHandler call.
	 */
	private boolean arrivedTarget = false;
	/** Points of the drawn path segments on the current browsed floor. */
	private ArrayList<List<GeoPoint>> floorPathPoints = new ArrayList<List<GeoPoint>>();
	/**
	 * Null until the first successful route; after that it is replaced only when the sequence of
	 * transfer regions changes.
	 */
	private ArrayList<SwitchFloorInfo> switchFloorInfos = null;

	/**
	 * If startRegion is set to MY_LOCATION, the calculated path will be from current Location to targetRegion.
	 */
	public static LocationRegion MY_LOCATION = new LocationRegion();

	/**
	 * Every callback below is invoked from handleMessage on this handler's thread.
	 */
	OnRoutingUpdateListener routingUpdateListener = null;

	/**
	 * Package-private; the SAILS instance comes from the map view, and paint widths scale with
	 * screen density (density 2 gives 4 px and 10 px).
	 */
	PathRoutingManager(SAILSMapView mapView) {

		this.sails = mapView.sails;
		this.mapView = mapView;

		this.contextRef = new WeakReference<Context>(sails.getAppContext());

		// initialize the pathPaint
		this.context = this.sails.getAppContext();
		// Colour is a packed ARGB int, and setAlpha afterwards forces full opacity.
		pathPaint.setColor(-8015816);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setAlpha(255);
		pathPaint.setStrokeWidth(2 * ScreenDensity.density);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setFilterBitmap(true);

		// This colour has a zero alpha byte, so the setAlpha(200) that follows is what makes the
		// stroke visible.
		pathStrokePaint.setColor(0x333333);
		pathStrokePaint.setStyle(Paint.Style.STROKE);
		pathStrokePaint.setAlpha(200);
		pathStrokePaint.setStrokeWidth(5 * ScreenDensity.density);
		pathStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		pathStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		pathStrokePaint.setFilterBitmap(true);

	}

	/**
	 * One routing tick, triggered by the message posted by sleep.
	 */
	@Override
	public void handleMessage(Message msg) {

		if (routingEnabled) {

			// Breaking out of this labelled block skips the rest of the calculation but still
			// reaches the sleep(500) reschedule.
			routing:
			if (this.contextRef.get() != null) {

				SAILS.RoutingInfo routingInfo;
				if (startRegion == MY_LOCATION) {

					// Arrival means inside the target region and on the same floor number.
					if (targetRegion.isInRegion(
							sails.getLongitude(),
							sails.getLatitude())
							&& targetRegion.getFloorNumber() == sails.getFloorNumber()
							) {

						if (!arrivedTarget) {
							if (routingUpdateListener != null) {
								routingUpdateListener.onArrived(targetRegion);
							}
							// disableHandler resets arrivedTarget and nulls targetRegion, which is
							// why the listener is called first and the flag is set to true after
							// the reset.
							disableHandler();
							arrivedTarget = true;
						}

						break routing;
					}

					mapView.getMarkerManager().clear();
					mapView.getMarkerManager().setLocationRegionMarker(targetRegion,
							targetMarkerDrawable);

					// Without a fix inside the building the markers stay drawn, but no route is
					// computed for this tick.
					if (!sails.isInThisBuilding() || !sails.isLocationFix()) {
						break routing;
					}

					routingInfo = sails.calculateRouteFromLocation(targetRegion, false);

				} else {

					mapView.getMarkerManager().clear();
					mapView.getMarkerManager().setLocationRegionMarker(startRegion, startMarkerDrawable);
					mapView.getMarkerManager().setLocationRegionMarker(targetRegion, targetMarkerDrawable);

					routingInfo = sails.calculateRoute(startRegion, targetRegion, false);

				}


				if (routingInfo.success) {

					pathDistance = routingInfo.getDistance();
					pathNodes = routingInfo.getPathNodes();

					if (pathNodes != null) {

						// onRouteSuccess fires only on the change from failed to found, while
						// onTotalDistanceRefresh fires on every successful tick.
						if (!routeSuccess) { //change it from fail to success
							if (routingUpdateListener != null) {
								routingUpdateListener.onRouteSuccess();
							}

							routeSuccess = true;
						}

						if (routingUpdateListener != null) {
							routingUpdateListener.onTotalDistanceRefresh(pathDistance);
						}

						//*** calculate switch Floor information *** 
						List<SAILS.GeoNode> floorPath = pathNodes;
						ArrayList<SwitchFloorInfo> pathSwitchFloorInfos = new ArrayList<SwitchFloorInfo>(); 
						if (floorPath != null) {
							// Holds the index of node; it is incremented first, so it equals the
							// current position.
							int now = -1;

							//initialize a info
							SwitchFloorInfo tranInfo = null;
							// tranRegion and tranInfo track the elevator region and info of the
							// transfer in progress; every rejected pair resets both.
							LocationRegion tranRegion = null;

							for (SAILS.GeoNode node : floorPath) {

								now++;

								// The last node has no successor to compare with.
								if (now == floorPath.size() - 1) {
									break;
								}


								// A transfer step is a consecutive pair on different floor numbers
								// whose regions both have type "transfer" and subtype escalator,
								// stair or elevator.
								if (node.floornumber == floorPath.get(now + 1).floornumber) {
									tranRegion = null;
									tranInfo = null;
									continue;
								}

								//same floornumber means the recorded transfer is finished. 
								if (node.BelongsRegion == null || floorPath.get(now + 1).BelongsRegion == null) {
									tranRegion = null;
									tranInfo = null;
									continue;
								}

								if (node.BelongsRegion.type == null || floorPath.get(now + 1).BelongsRegion.type == null) {
									tranRegion = null;
									tranInfo = null;
									continue;
								}

								if (!node.BelongsRegion.type.equals("transfer")
										||
										!floorPath.get(now + 1).BelongsRegion.type.equals("transfer")) {
									tranRegion = null;
									tranInfo = null;
									continue;
								}
								if (node.BelongsRegion.subtype == null || floorPath.get(now + 1).BelongsRegion.subtype == null) {
									tranRegion = null;
									tranInfo = null;
									continue;
								}
								if (!node.BelongsRegion.subtype.equals("escalator")
										&&
										!node.BelongsRegion.subtype.equals("stair")
										&&
										!node.BelongsRegion.subtype.equals("elevator")) {
									tranRegion = null;
									tranInfo = null;
									continue;
								}
								if (!floorPath.get(now + 1).BelongsRegion.subtype.equals("escalator")
										&&
										!floorPath.get(now + 1).BelongsRegion.subtype.equals("stair")
										&&
										!floorPath.get(now + 1).BelongsRegion.subtype.equals("elevator")) {
									tranRegion = null;
									tranInfo = null;
									continue;
								}

								//***establish a SwitchFloorInfo Object***
								int nodeType = 0;
								int direction = 0;
								String toFloorname = floorPath.get(now+1).BelongsRegion.getFloorName();

								// Floor numbers differ here, so the direction is always UP or
								// DOWN.
								if (floorPath.get(now+1).floornumber >  node.floornumber) {
									direction = SwitchFloorInfo.UP;					
								} else if (floorPath.get(now+1).floornumber <  node.floornumber){
									direction = SwitchFloorInfo.DOWN;
								}

								if (node.BelongsRegion.subtype.equals("escalator"))
									nodeType = SwitchFloorInfo.ESCALATOR;
								else if (node.BelongsRegion.subtype.equals("stair"))
									nodeType = SwitchFloorInfo.STAIR;
								else if (node.BelongsRegion.subtype.equals("elevator"))
									nodeType = SwitchFloorInfo.ELEVATOR;
								
								// The step's position, source floor and source region come from
								// the node before the floor change.
								SwitchFloorInfo info = new SwitchFloorInfo(node, nodeType, direction, toFloorname);

								// In the same transfer, two or more nodes may be added into the switch floor infos.
								// The duplicated ones are merged into the first info of that transfer.
								if (tranRegion == null || !tranRegion.subtype.equals(node.BelongsRegion.subtype) ) {		
									// Example: an elevator ride over floors 1, 2 and 3 gives pairs
									// (1,2) and (2,3). The first adds info A and stores it as
									// tranInfo. If the floor 1 region's goToList holds the floor 2
									// region's self id, the second pair rewrites A's toFloorname
									// to floor 3 and moves A to the end instead of adding a new
									// info.
									pathSwitchFloorInfos.add(info);
								} else { 
									boolean duplicated = false;
									for (Integer targetId : tranRegion.goToList) {
										if (targetId.intValue() == node.BelongsRegion.self) {
											tranInfo.toFloorname = info.toFloorname;
											pathSwitchFloorInfos.remove(tranInfo);
											pathSwitchFloorInfos.add(tranInfo);

											duplicated = true;
											break;
										}
									}
									if (!duplicated) {
										pathSwitchFloorInfos.add(info);
									}
								}

								// Only elevators chain across pairs, and tranInfo stays on the
								// first info of the ride while tranRegion advances to the latest
								// region; stairs and escalators end tracking, so each flight gets
								// its own info.
								if (node.BelongsRegion.subtype.equals("elevator")) {
									if (tranInfo == null && tranRegion == null) {
										tranInfo = info; 
									}
									tranRegion = node.BelongsRegion;							 
								} else {
									tranRegion = null;
									tranInfo = null;	
								}
							}

							//add a info to record destination
							SAILS.GeoNode node = floorPath.get(floorPath.size() - 1);
							// The constructor reads the node's BelongsRegion, which is used here
							// for both the floor and the region name.
							SwitchFloorInfo info = new SwitchFloorInfo(node, SwitchFloorInfo.DESTINATION, SwitchFloorInfo.GO_TARGET, node.BelongsRegion.getName());
							pathSwitchFloorInfos.add(info);


							if (switchFloorInfos == null) {
								if (!pathSwitchFloorInfos.isEmpty()) {
									switchFloorInfos = pathSwitchFloorInfos;

								}
							} else {
								// Comparison is by region identity per position, so a recomputed
								// list with the same transfer regions leaves the existing list
								// object in place.
								if (!sameTransferRegions(pathSwitchFloorInfos, switchFloorInfos)) {
									switchFloorInfos = pathSwitchFloorInfos;
								}
							}

						}

						//*** calculate switch Floor information*** 



						int nearestSwitchFloorInfoIndex = 0;
						if (sails.isLocationFix()) {

							double nearestDistance = Double.MAX_VALUE;

							// find which transfer is closest to the user's location.
							int index = 0;
							// Only infos starting on the user's floor compete, and the smallest
							// straight-line distance wins.
							for (SwitchFloorInfo SfInfo : switchFloorInfos) {
								if (sails.getFloor().equals(SfInfo.fromFloorname)){
									double distance = 0;
									distance = sails.sailsLocation.distance(sails.getLongitude(), sails.getLatitude(),SfInfo.lon , SfInfo.lat);
									if (  distance < nearestDistance ) {
										nearestDistance = distance;
										nearestSwitchFloorInfoIndex = index;
									}
								}

								index++;
							}


							if (routingUpdateListener != null) {
								routingUpdateListener.onSwitchFloorInfoRefresh(switchFloorInfos, nearestSwitchFloorInfoIndex);
							}

							if (pathNodes.size() < 2) {
								//user is close enough to the target.
								nearestTransferDistance = 0;
							} else {
								// Sums segment lengths along the path up to the first node in the
								// nearest info's source region; for example, nodes 0, 1 and 2,
								// with node 2 in that region, give d(0,1)+d(1,2).
								int j = 0;
								nearestTransferDistance = 0;
								double tranDis = 0;
								for (SAILS.GeoNode node: pathNodes) {
									if (node.BelongsRegion == switchFloorInfos.get(nearestSwitchFloorInfoIndex).fromBelongsRegion) {
										break;
									}

									tranDis += sails.sailsLocation.distance(node.longitude, node.latitude, pathNodes.get(j + 1).longitude, pathNodes.get(j + 1).latitude);
									j++;
								}
								// Rounded to whole units before reporting.
								nearestTransferDistance = Math.round((float)tranDis);
							}

							if (routingUpdateListener != null) {
								routingUpdateListener.onReachNearestTransferDistanceRefresh(nearestTransferDistance, switchFloorInfos.get(nearestSwitchFloorInfoIndex).nodeType);
							}
						} else {
							if (routingUpdateListener != null) {
								// Without a location fix the nearest index is reported as -1 and
								// no transfer distance is sent.
								routingUpdateListener.onSwitchFloorInfoRefresh(switchFloorInfos, -1);
							}
						}

						// decide which part of path is to draw


						List<List<GeoPoint>> oneFloorPathPoints = new ArrayList<List<GeoPoint>>();
						// Splits the path into runs of consecutive nodes on the browsed floor; a
						// node on another floor closes the current run. Browsing F1 over floors
						// F1, F1, F2, F1 gives [[p0,p1],[p3]]. A path ending off-floor leaves a
						// trailing empty run.
						oneFloorPathPoints.add(new ArrayList<GeoPoint>());

						floorPathPoints.clear();

						boolean notStarted = true;
						int index = 0;
						for (SAILS.GeoNode node : pathNodes) {
							// Nodes with out-of-range coordinates or no floor name are skipped
							// without closing the current run.
							if (Math.abs(node.latitude) > 90 || Math.abs(node.longitude) > 180) {
								// skip nodes with invalid coordinates
								continue;
							}

							if (mapView.getCurrentBrowseFloorName() == null || node.floorname == null) {
								continue;
							}

							if (node.floorname.equals(mapView.getCurrentBrowseFloorName())) {
								oneFloorPathPoints.get(index).add(new GeoPoint(node.latitude, node.longitude));
								notStarted = false;
							} else {
								if (notStarted == false) {
									index++;
									oneFloorPathPoints.add(new ArrayList<GeoPoint>());
									notStarted = true;
								}
							}
						}

						// Compares the new runs with floorPathPoints by run count and point
						// coordinates; any difference triggers a redraw.
						boolean same = true;
						if (oneFloorPathPoints.size() == floorPathPoints.size()) {
							int i1 = 0;
							for (List<GeoPoint> arrays : oneFloorPathPoints) {
								int i2 = 0;
								if (arrays.size() == ((List<GeoPoint>) floorPathPoints.get(i1)).size()) {
									for (GeoPoint point : arrays) {
										if (point.latitude != ((List<GeoPoint>) floorPathPoints.get(i1)).get(i2).latitude
												|| 
												point.longitude != ((List<GeoPoint>) floorPathPoints.get(i1)).get(i2).longitude
												) {
											same = false;
											break;
										}
										i2++;
									}
								}
								i1++;
							}
						} else {
							same = false;
						}

						if (!same) {

							// Each run becomes two polylines on one shared chain: the wider,
							// translucent stroke paint is added before the main path paint.
							routeOverlay.getOverlayItems().clear();

							for (List<GeoPoint> arrays : oneFloorPathPoints) {

								PolygonalChain chain;
								chain = new PolygonalChain(arrays);	
								floorPathPoints.add(arrays);

								PolylineWithArrow polylineWithArrow = new PolylineWithArrow(new PolygonalChain(null), pathPaint, 30);
								PolylineWithArrow polylineWithDottedArrow = new PolylineWithArrow(new PolygonalChain(null), pathStrokePaint, 30);
								polylineWithArrow.setPolygonalChain(chain);
								polylineWithDottedArrow.setPolygonalChain(chain);
								routeOverlay.getOverlayItems().add(polylineWithDottedArrow);
								routeOverlay.getOverlayItems().add(polylineWithArrow);

							}

							mapView.redraw(); //reset the canvas.
							if (routingUpdateListener != null) {
								(new Handler()).postDelayed(new Runnable() {
									@Override
									public void run() 
									{
										routingUpdateListener.onPathDrawFinish();
									}
								}, 200);
							}
						}



					}
				} else {
					// Resetting the flag lets the next successful route fire onRouteSuccess again;
					// onRouteFail fires on every failed tick.
					routeSuccess = false;
					if (routingUpdateListener != null) {
						routingUpdateListener.onRouteFail();
					}
				}



			}

			sleep(500);
		}

	}

	/**
	 * Writes the shared static field through the instance.
	 */
	public void setRouteMode(int routeMode) {
		this.routeMode = routeMode;
	}

	public int getRouteMode() {
		return this.routeMode;
	}

	/**
	 * True only when both lists have equal length and, at each position, the same region object as
	 * source.
	 */
	private boolean sameTransferRegions(List<SwitchFloorInfo> a, List<SwitchFloorInfo> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i).fromBelongsRegion != b.get(i).fromBelongsRegion) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Generate a message to the PathRoutingManager and waits for being handled. 
	 * @param millis
	 */
	public void sleep(long millis) {
		// Removing pending ticks first keeps at most one tick queued, so repeated calls never run
		// parallel loops.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), millis);
	}

	/**
	 * Set Start Point Marker drawable.
	 * @param startMarkerDrawable
	 */
	public void setStartMakerDrawable(Drawable startMarkerDrawable){
		this.startMarkerDrawable = startMarkerDrawable;
	}
	/**
	 * Set Target Point Marker drawable.
	 * @param targetMarkerDrawable
	 */
	public void setTargetMakerDrawable(Drawable targetMarkerDrawable){
		this.targetMarkerDrawable = targetMarkerDrawable;
	}
	/**
	 * Set the start point of the routing
	 * @param region
	 */
	public void setStartRegion(LocationRegion region) {
		this.startRegion = region;
	}
	/**
	 * Set the target point of the routing
	 * @param region
	 */
	public void setTargetRegion(LocationRegion region) {
		this.targetRegion = region;
	}

	public Paint getPathPaint() {
		return pathPaint;
	}

	public Paint getPathStrokePaint() {
		return pathStrokePaint;
	}

	/**
	 * @return the target region of the routing
	 */
	public LocationRegion getTargetRegion() {
		return targetRegion;
	}

	public LocationRegion getStartRegion() {
		return startRegion;
	}

	public int getPathDistance() {
		return pathDistance;
	}

	/**
	 * The start point and target point must be non-null. 
	 * Adds the route overlay to mapView and starts routing.
	 * @return whether routing was enabled
	 */
	public boolean enableHandler() {

		// The overlays are replaced before the null checks, so a failed call still leaves only the
		// route overlay installed.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(routeOverlay);


		if (null == targetRegion) {
			Toast.makeText(context, "Unset Target Point", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (null == startRegion) {
			Toast.makeText(context, "Unset Start Point", Toast.LENGTH_SHORT).show();
			return false;
		}

		// The first tick comes 200 ms later; after that each tick reschedules itself 500 ms apart.
		sleep(200);
		routingEnabled = true;



		//initial state
		routeSuccess = false;
		arrivedTarget = false;

		// For MY_LOCATION the centre-lock and heading-follow bits are ORed into the map mode,
		// keeping any other mode bits.
		if (this.startRegion == MY_LOCATION) {

			if (!mapView.isCenterLock()) {
				mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
			}
			mapView.setMode(mapView.getMode() | SAILSMapView.FOLLOW_PHONE_HEADING);

			if (!mapView.isInLocationFloor()) {
				mapView.loadCurrentLocationFloorMap();
			}
		} else {
			// A fixed start region shows its floor, zooming to level 19, when a different floor is
			// being browsed.
			if (!startRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
				mapView.loadFloorMap(startRegion.getFloorName());
				mapView.setAnimationToZoom((byte) 19);
			}
		} 




		return true;
	}

	/**
	 * Stop routing by setting routingEnabled = false;
	 * 
	 */
	public void disableHandler() {

		// Pending ticks are not removed; the next tick sees the cleared flag and stops
		// rescheduling.
		routingEnabled = false;
		routeSuccess = false;
		arrivedTarget = false;
		pathDistance = 0;

		// Both regions are nulled, so they must be set again before enableHandler can succeed.
		startRegion = null;
		targetRegion = null;
		pathNodes = null;

		routeOverlay.getOverlayItems().clear();
		mapView.getOverlays().clear();
		mapView.getMarkerManager().clear();
		mapView.redraw();

	}

	public boolean isRoutingEnable() {
		return routingEnabled;
	}

	/**
	 * @return Whether there is a path
	 */
	public boolean isRoutingSuccess() {
		return routeSuccess;
	}
	/**
	 * @return
	 * whether it has arrived the target 
	 */
	public boolean isArriveTarget() {
		return arrivedTarget;
	}

	public List<GeoPoint> getCurrentFloorRoutingPathNodes() {
		// Returns a new flat list of every run's points on the browsed floor, in path order.
		List<GeoPoint> result  = new ArrayList<GeoPoint>();
		for (List<GeoPoint> arrays : floorPathPoints) {
			for (GeoPoint point : arrays) {
				result.add(point);
			}
		}
		return result;
	}

	/** when routing is finished, collect all the necessary transfer node info that in the path */
	public class SwitchFloorInfo {
		/**
		 * Set to the enclosing manager in the constructor.
		 */
		private PathRoutingManager owner;

		/**
		 * Values for direction: UP and DOWN for transfers, GO_TARGET only for the destination
		 * entry.
		 */
		public static final int UP = 1;
		public static final int DOWN = 2;
		public static final int GO_TARGET = 3;

		/**
		 * Values for nodeType, taken from the source region's subtype, with DESTINATION for the
		 * final entry.
		 */
		public static final int STAIR = 5;
		public static final int ESCALATOR = 6;
		public static final int ELEVATOR = 7;
		public static final int DESTINATION = 8;

		public int nodeType;
		public double lon;
		public double lat;
		public int direction;
		public String fromFloorname;
		public String toFloorname;
		/**
		 * Compared by identity in sameTransferRegions and in the transfer-distance walk.
		 */
		public LocationRegion fromBelongsRegion;

		SwitchFloorInfo(SAILS.GeoNode gn, int nodeType, int direction, String toFloorname) {
			owner = PathRoutingManager.this;
			this.nodeType = nodeType;
			lon = gn.longitude;
			lat = gn.latitude;
			this.direction = direction;
			fromFloorname = gn.BelongsRegion.getFloorName();
			this.toFloorname = toFloorname;
			fromBelongsRegion = gn.BelongsRegion;
		}
	}


	/**
	 * Register this interface to get the callbacks of succeeding or failing the routing. 
	 * 
	 */
	public interface OnRoutingUpdateListener {
		/**
		 * Fired once per enableHandler call, when the user's location enters the target region on
		 * its floor.
		 */
		public void onArrived(LocationRegion targetRegion);
		public void onRouteSuccess();
		public void onRouteFail();
		public void onPathDrawFinish();
		public void onTotalDistanceRefresh(int distance);
		/**
		 * Sent only while the location is fixed; nodeType is that of the nearest transfer.
		 */
		public void onReachNearestTransferDistanceRefresh(int distance, int nodeType);
		/**
		 * The index is -1 when there is no location fix.
		 */
		public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> switchFloorInfo, int indexOfNearestTransfer);
	}
}
