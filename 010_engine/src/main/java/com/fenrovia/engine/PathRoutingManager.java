/*
 * Keeps a route between a start region and a target region up to date by recomputing it on a
 * repeating Handler tick and drawing it on the map. enableHandler checks both regions, attaches
 * the overlay and schedules the first tick. Each tick, handleMessage calls refreshRoute and
 * reschedules itself 500 ms later while routingEnabled holds; disableHandler ends the loop by
 * clearing that flag and the drawn state. refreshRoute asks the SAILS engine for a path, rebuilds
 * the floor-transfer list and the distance to the nearest transfer, reports to the listener, then
 * rounds the path's corners and draws the parts on the browsed floor. The route mode is static, so
 * it is shared by every instance.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenrovia.engine.SAILS.GeoNode;
import com.fenrovia.engine.SAILS.RoutingInfo;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.PolylineWithSmallArrow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor is package-private, and the implicit Handler() super call binds ticks to the
 * Looper of the thread that creates the manager.
 */
public class PathRoutingManager extends Handler {


	SAILSMapView mapView;
	
	SAILS sails;
	
	Context context;
	
	WeakReference<Context> contextRef;
	
	ListOverlay overlay = new ListOverlay();
	
	Paint pathPaint = new Paint();
	
	Paint dashedPaint = new Paint();
	
	Paint pathStrokePaint = new Paint();
	
	Drawable startMarkerDrawable = null;
	
	Drawable targetMarkerDrawable = null;
	
	boolean routingEnabled = false;
	
	LocationRegion targetRegion = null;
	
	LocationRegion startRegion = null;
	
	int pathDistance = 0;
	
	/**
	 * Set to the summed path length up to the nearest transfer on each refresh that has a location
	 * fix, and -1 before any such refresh.
	 */
	int nearestTransferDistance = -1;
	
	/**
	 * The path that refreshRoute draws and passes to the engine; with routingOnce set it keeps the
	 * first successful path until routingOnceRefresh clears pathSaved.
	 */
	List<GeoNode> currentAllPathNodes = null;
	
	List<GeoNode> currentAllPathRoundNodes = null;
	
	boolean routingSuccess = false;
	
	boolean arriveTarget = false;
	
	/**
	 * Holds the per-floor segments added to the overlay on the last redraw;
	 * getCurrentFloorRoutingPathNodes flattens it.
	 */
	List<List<GeoPoint>> floorRoutingPaths = new ArrayList<List<GeoPoint>>();
	
	 /**
	  * Ordered transfers along the path, always ending with a destination entry once set; replaced
	  * only when updateSwitchFloorInfos sees a different list.
	  */
	 List<SwitchFloorInfo> switchFloorInfos = null;
	 
	/**
	 * A sentinel compared by identity (==), so only this exact instance passed to setStartRegion
	 * turns on location-following routing.
	 */
	public static LocationRegion MY_LOCATION = new LocationRegion();
	
	OnRoutingUpdateListener listener = null;
	
	boolean routingOnce = false;
	
	boolean pathSaved = false;
	
	ArrayList<List<GeoPoint>> newFloorPaths = new ArrayList<List<GeoPoint>>();

	// first routed path (drawn under the current one by RouteUpdateTask / RouteRefreshTask)
	List<GeoNode> firstPathRoutingNodes = null;

	boolean firstPathNodesAssigned = false;

	long lastRedrawTime = 0;

	Paint gpsPathPaint = new Paint();

	int gpsPathArrowStyle = Color.rgb(0xe5, 0xe5, 0xe5);

	boolean myLocationLineDisabled = false;
		
	static int routeMode = PathRoutingManager.NORMAL_ROUTING;

	static int routingMode = PathRoutingManager.NORMAL_ROUTING;

	static double DEFAULT_GPS_OUTSIDE_LOCK_RANGE = 25;

	/**
	 * Used in place of MAJOR_OFFSET as the reroute threshold only when isSetPathLockRange is true.
	 */
	double pathLockRange = DEFAULT_GPS_OUTSIDE_LOCK_RANGE;

	public boolean isSetPathLockRange = false;

	public static final int NORMAL_ROUTING = 0 ;
	public static final int STAIR_ONLY = 1;
	public static final int ESCALATOR_ONLY = 2;
	public static final int ELEVATOR_ONLY = 3;
	public static final int ELEVATOR_AND_ESCALATOR = 4;
	public static final int WHEEL = 5;
	public static final int ELEVATOR_FIRST = 6;

	public static final int ESCALATOR_FIRST = 7;

	public static final int ESCALATOR_AND_STAIR_FIRST = 8;
	
	/**
	 * Offset thresholds for the saved path: above MAJOR_OFFSET it is always rerouted, between
	 * MINOR_OFFSET and MAJOR_OFFSET only when the next node lies in another building.
	 */
	private static final int MAJOR_OFFSET = 10;
	private static final int MINOR_OFFSET = 3;

	public int getCurrentFloorRemainingDistance() {
		return currentFloorRemainingDistance;
	}
	
	/**
	 * Stays at Integer.MAX_VALUE until a refresh starting from MY_LOCATION gets past the location
	 * checks.
	 */
	private int currentFloorRemainingDistance = Integer.MAX_VALUE;
	
	public void setOnRoutingUpdateListener(OnRoutingUpdateListener listener) {
		this.listener = listener;
	}
	
	public interface OnRoutingUpdateListener {
		void onArrived(LocationRegion target);
		
		void onRouteSuccess();
		
		void onRouteFail();
		
		void onPathDrawFinish();
		
		void onTotalDistanceRefresh(int dis);
		
		void onReachNearestTransferDistanceRefresh(int dis,int type);
				
		void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> switchFloorInfos, int nearestTransferIndex);
		
		void onPathRearranged();
		
	}
	
	PathRoutingManager(SAILSMapView mapView) {		
		this.sails = mapView.engine;
		this.mapView = mapView;
		this.contextRef = new WeakReference<Context> (this.sails.getAppContext());
		this.context = sails.getAppContext();	
		initPathPaints();
		initPathStrokePaint();
	}
	
	@Override
	public void handleMessage(Message msg) {
		// When routing is disabled nothing is rescheduled, so one pending message is the most that
		// still arrives after disableHandler.
		if(routingEnabled) {
			if(contextRef.get() != null) {
				refreshRoute();
			}
			sleep(500);
		}
	}

	public void setRouteMode(int mMode){
		// The engine's route cache is dropped only on a real mode change; both static mode fields
		// are then set to the new value.
		if(routeMode != mMode){
			sails.clearRouteCache();
		}
		routeMode = mMode;
		routingMode = mMode;
	}
	
	public int getRouteMode(){
		return routeMode;
	}

	public void sleep(long delayMillis) {
		// Removing pending what=0 messages first keeps at most one tick queued, so repeated calls
		// postpone the tick and never run it twice.
		this.removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delayMillis);
	}
	
	void initPathPaints(){
		pathPaint.setColor(0xFF85B038);
		pathPaint.setStyle(Style.STROKE);
		pathPaint.setAlpha(255);
		pathPaint.setStrokeWidth(2*com.fenrovia.engine.overlay.ScreenDensity.density);
		pathPaint.setStrokeJoin(Join.ROUND);
		pathPaint.setStrokeCap(Cap.ROUND);
		pathPaint.setFilterBitmap(true);
		pathPaint.setAntiAlias(true);
		
		// gpsPathPaint copies every pathPaint setting and differs only in color.
		gpsPathPaint.set(pathPaint);
		gpsPathPaint.setColor(0xFFC6C6C6);

		dashedPaint.setColor(Color.GRAY);
		dashedPaint.setStyle(Style.STROKE);
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{20, 20},0));
		dashedPaint.setStrokeJoin(Join.ROUND);
		dashedPaint.setStrokeCap(Cap.ROUND);
		dashedPaint.setFilterBitmap(true);
		dashedPaint.setAntiAlias(true);
		dashedPaint.setStrokeWidth(3*com.fenrovia.engine.overlay.ScreenDensity.density);

	}
	
	void initPathStrokePaint() {
		// setColor with this value sets alpha to zero, so setAlpha(200) must follow it to make the
		// stroke visible.
		pathStrokePaint.setColor(0x333333);
		pathStrokePaint.setStyle(Style.STROKE);
		pathStrokePaint.setAlpha(200);
		// At 5 density units against 2 for pathPaint, this paint is wider than the path line it
		// outlines.
		pathStrokePaint.setStrokeWidth(5*com.fenrovia.engine.overlay.ScreenDensity.density);
		pathStrokePaint.setStrokeJoin(Join.ROUND);
		pathStrokePaint.setStrokeCap(Cap.ROUND);
		pathStrokePaint.setFilterBitmap(true);
		pathStrokePaint.setAntiAlias(true);
	}
	
	public void setStartMakerDrawable(Drawable makerDrawable) {
		this.startMarkerDrawable = makerDrawable;
	}
	
	public void setTargetMakerDrawable(Drawable makerDrawable) {
		this.targetMarkerDrawable = makerDrawable;
	}
	
	public void setStartRegion(LocationRegion start) {
		this.startRegion = start;
	}

	public void setTargetRegion(LocationRegion target) {
		this.targetRegion = target;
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
	
	public PathRoutingManager routingOnlyOnce(boolean flag) {
		this.routingOnce = flag;
        return this;
    }

	public PathRoutingManager locationRegionCrossable(boolean flag) {
		// These set static fields of DijkstraAlgorithm3D, so they change routing for every
		// manager, not just this one.
		DijkstraAlgorithm3D.crossable = flag;
        return this;
    }
	public PathRoutingManager avoidUpDownFloor(boolean avoidUpDown) {
		DijkstraAlgorithm3D.avoidUpDownFloor = avoidUpDown;
        return this;
    }
	
	public boolean enableHandler() {
		// Every overlay already on the map view is removed, leaving only this manager's overlay.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(overlay);
		pathSaved = false;
		if(targetRegion == null) {
			Toast.makeText(context, "Unset Target Point", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if(startRegion == null) {
			Toast.makeText(context, "Unset Start Point", Toast.LENGTH_SHORT).show();
			return false;
		}
		// The first tick is only queued here; when this runs on the handler's own thread, the
		// flags below are set before handleMessage can run.
		sleep(200);		
		routingEnabled  = true;
		routingSuccess = false;
		arriveTarget = false;
		// When following the user's position, the view locks on the location, turns with the phone
		// heading, and switches to the floor the user is on.
		if(startRegion == MY_LOCATION) {
			if(!mapView.isCenterLock()) {
				mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
				mapView.setMode(mapView.getMode() | SAILSMapView.FOLLOW_PHONE_HEADING);	
			} else {
				mapView.setMode(mapView.getMode() | SAILSMapView.FOLLOW_PHONE_HEADING);	
			}
			if(!mapView.isInLocationFloor()) {
				mapView.loadCurrentLocationFloorMap();
			}
		} else {
			// With a fixed start, the view moves to the start's floor and zooms to level 20 unless
			// that floor is already shown.
			if(!startRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
				mapView.loadFloorMap(startRegion.getFloorName());
				mapView.setAnimationToZoom((byte)20);
			}
		}
		return true;
	}
	
	public void disableHandler() {
		// Clearing routingEnabled stops the tick loop; the engine's path list is cleared as well,
		// but switchFloorInfos and floorRoutingPaths are kept.
		routingEnabled = false;
		routingSuccess = false;
		arriveTarget = false;
		pathDistance = 0;
		targetRegion = null;
		startRegion = null;
		currentAllPathNodes = null;
		overlay.getOverlayItems().clear();
		mapView.getOverlays().clear();
		mapView.getMarkerManager().clear();
		mapView.redraw();
		sails.setPathRoutingNodeList(null);
	}

	public boolean isRoutingEnable() {
		return routingEnabled;
	}
	
	public boolean isRoutingSuccess() {
		return routingSuccess;
	}
	
	public boolean isArriveTarget() {
		return arriveTarget;
	}
	
	public List<GeoNode> getCurrentAllPathNodes() {
		return currentAllPathNodes;
	}
	
	public List<GeoNode> getCurrentAllPathRoundNodes() {
		return currentAllPathRoundNodes;
	}
	
	public List<GeoPoint> getCurrentFloorRoutingPathNodes() {
		List<GeoPoint> nodes = new ArrayList<GeoPoint>();
		for(List<GeoPoint> ls : floorRoutingPaths) {
			for(GeoPoint node : ls) {
				nodes.add(node);
			}
		}
		return nodes;
	}
	
	public void routingOnceRefresh() {
		// Lets the next successful route replace the path kept by routingOnlyOnce.
		pathSaved = false;
	}
	
	private void refreshRoute() {
		RoutingInfo ri = null;
		if(startRegion == MY_LOCATION) {
			// Arrival needs both the position inside the target region and the same floor number;
			// arriveTarget is set after disableHandler because disableHandler resets it to false.
			if(targetRegion.isInRegion(sails.getLongitude(), sails.getLatitude())
					&& targetRegion.getFloorNumber() == sails.getFloorNumber()) {
				if(!arriveTarget) {
					if(listener != null) {
						listener.onArrived(targetRegion);
					}
					disableHandler();
					arriveTarget = true;
				}
				return;
			}
			mapView.getMarkerManager().clear();
			
			// An early return leaves the drawn path in place, and the tick still reschedules, so
			// routing resumes when position data returns.
			if(!sails.isInThisBuilding() && !sails.isUseGPS()) {
				return;
			}
			
			if(!sails.isLocationFix()) {
				return;
			}		
			// The engine first measures the user against the saved path; only a large offset, or a
			// mid-range offset with the next node in another building, costs a full reroute.
			ri = sails.route3DwithSavedRoutedPath(currentAllPathNodes, targetRegion);
			if(ri.offset > (isSetPathLockRange ? pathLockRange : MAJOR_OFFSET)) {
				ri = sails.route3D(targetRegion);
				if(listener != null) {
					listener.onPathRearranged();
				}
			} else if(ri.offset > MINOR_OFFSET) {
				// Index 1 is the second node of the routed path, so this needs at least two nodes
				// when the offset is in the middle band.
				GeoNode gnNextNNextFloor = ri.getPathNodes().get(1);
				if(gnNextNNextFloor != null && sails.getInBuildingName(sails.getLongitude(), sails.getLatitude()) != sails.getInBuildingName(gnNextNNextFloor.longitude, gnNextNNextFloor.latitude)) {
					ri = sails.route3D(targetRegion);
					if(listener != null) {
						listener.onPathRearranged();
					}
				}
			}
			currentFloorRemainingDistance = ri.floorRemainingDistance;
		} else {
			mapView.getMarkerManager().clear();
			// With a fixed start the route is computed from scratch on every tick.
			ri = sails.route3D(startRegion, targetRegion);
		}
		
		if(ri.success) {
			pathDistance = ri.getDistance();
			List<GeoNode> gns = ri.getPathNodes();	
			if(gns == null) {
				return;
			}
			if(listener != null) {
				listener.onTotalDistanceRefresh(pathDistance);
			}
			// Transfer infos come from the newest result gns even when routingOnce keeps an older
			// currentAllPathNodes.
			updateSwitchFloorInfos(gns, false);
			// Example: with routingOnce true, the first success saves gns and sets pathSaved;
			// later ticks skip this until routingOnceRefresh clears pathSaved.
			if(!routingOnce || !pathSaved)  {
				currentAllPathNodes = gns;
				pathSaved = true;
			} 

			// onRouteSuccess fires once per run of successes; a failure clears routingSuccess so
			// the next success reports again.
			if(!routingSuccess) {	
				if(listener != null) {
					listener.onRouteSuccess();
				}	
				routingSuccess = true;
			}
			
			if(currentAllPathNodes==null) return;

			sails.setPathRoutingNodeList(currentAllPathNodes);

			if(sails.isLocationFix()) { 
				// Picks the transfer closest to the user among entries leaving from the user's
				// current floor; if none match, the index stays 0, which is safe because the
				// destination entry is always present.
				double minDis = Double.MAX_VALUE;
				int iNearestTransfer = 0;
				int i = 0;
				for(SwitchFloorInfo sf: switchFloorInfos) {
					if(sails.getFloor().equals(sf.fromFloorname)) {
						double dis = (double)sails.getMapDistanceByLngLat(sails.getLongitude(), sails.getLatitude(), sf.lon, sf.lat);
						if(dis < minDis) {
							minDis = dis;
							iNearestTransfer = i;
						}
					}
					i++;	
				}

	
				if(listener != null) {
					listener.onSwitchFloorInfoRefresh(switchFloorInfos, iNearestTransfer);
				}
			
				// Sums segment lengths from the first path node up to the node whose region is the
				// nearest transfer's region, or to the last node. Example: for nodes A, B, C with
				// C in that region, the result is |AB| + |BC|.
				if(currentAllPathNodes.size()>=2) {
					nearestTransferDistance = 0;
					i = 0;
					double toNextTransferDis = 0;
					for(GeoNode gn : currentAllPathNodes) {
						if(gn.BelongsRegion == switchFloorInfos.get(iNearestTransfer).fromBelongsRegion
								|| i + 1 >= currentAllPathNodes.size()) {
							break;
						} else {
							toNextTransferDis += sails.getMapDistanceByLngLat(gn.longitude, gn.latitude, currentAllPathNodes.get(i + 1).longitude, currentAllPathNodes.get(i + 1).latitude);
						}
						i++;
					}	
					nearestTransferDistance = Math.round((float)toNextTransferDis);
				} else {
					nearestTransferDistance = 0;
				}
				
				if(listener != null) 
				listener.onReachNearestTransferDistanceRefresh(nearestTransferDistance,switchFloorInfos.get(iNearestTransfer).nodeType);				
			} else {

				if(listener != null) 
					listener.onSwitchFloorInfoRefresh(switchFloorInfos, -1);
			
			}
			
			if(startRegion == MY_LOCATION) {			
				// Only the target gets a marker when starting from MY_LOCATION; the user's
				// position marks the start.
				mapView.getMarkerManager().setLocationRegionMarker(targetRegion, this.targetMarkerDrawable);
			} else {
				mapView.getMarkerManager().setLocationRegionMarker(startRegion, this.startMarkerDrawable);
				mapView.getMarkerManager().setLocationRegionMarker(targetRegion, this.targetMarkerDrawable);
			}

			// Splits the rounded path into runs on the browsed floor. Example: floors F1, F1, F2,
			// F2, F1 while browsing F1 give [[p0, p1], [p4]]; needNewFloorPath starts true so a
			// path that begins off the floor does not leave an empty first run.
			newFloorPaths = new ArrayList<List<GeoPoint>>();
			List<GeoPoint> newestFloorPath = new ArrayList<GeoPoint>();
			newFloorPaths.add(newestFloorPath);
			floorRoutingPaths.clear();
			int floorPathIndex = 0;
			boolean needNewFloorPath = true;
			List<GeoNode>copylist = new ArrayList<GeoNode>(currentAllPathNodes);
			// Built from the current location for the dashed connector below.
			GeoNode currentNode = new GeoNode(sails.getLongitude(), sails.getLatitude());
			currentNode.floornumber = sails.getFloorNumber();
			currentNode.floorname = sails.getFloor();
			currentNode.floorDesc = sails.getFloor();
			// The connector ends at the first node of the saved path, not of the rounded one.
			GeoNode n = copylist.get(0);
			// The radius is 50 pixels at zoom 22, the scale roundCorners works in.
			currentAllPathRoundNodes = roundCorners(currentAllPathNodes, 50);
			// split the rounded path into segments lying on the currently browsed floor
			for(GeoNode geoNode : currentAllPathRoundNodes) {
				// Nodes with out-of-range coordinates or no floor name are skipped without
				// starting a new run.
				if(Math.abs(geoNode.latitude) > 90 || Math.abs(geoNode.longitude) > 180) {
					continue;
				}
				if(mapView.getCurrentBrowseFloorName() ==null){
					continue;
				}
				if(geoNode.floorname ==null){
					continue;
				}
				if(geoNode.floorname.equals(mapView.getCurrentBrowseFloorName())) {
					newFloorPaths.get(floorPathIndex).add(new GeoPoint(geoNode.latitude, geoNode.longitude));
					needNewFloorPath = false;
				} else {
					if (!needNewFloorPath) {
						floorPathIndex++;
						List<GeoPoint> newPath = new ArrayList<GeoPoint>();
						newFloorPaths.add(newPath);
						needNewFloorPath = true;
					}
				}
			}

			boolean sameRoute = false;
			if(newFloorPaths.size() == floorRoutingPaths.size()) {
				int i = 0;
				sameRoute = true;
				for(List<GeoPoint> p : newFloorPaths) {
					if(p.size() != floorRoutingPaths.get(i).size()) {
						sameRoute = false;
						break;
					} else {
						int j = 0;
						for(GeoPoint gp : p) {
							if(gp.latitude != floorRoutingPaths.get(i).get(j).latitude 
									|| gp.longitude != floorRoutingPaths.get(i).get(j).longitude) {
								sameRoute = false;
								break;
							}
							j++;
						}
					}
					i++;
				}
			}
			if(sameRoute) {
				return;
			}
			this.overlay.getOverlayItems().clear();
			// Each run gets two lines on the same PolygonalChain, the wide stroke added before the
			// thinner path line; runs left empty are added as well.
			for (List<GeoPoint> list : newFloorPaths) {
				PolygonalChain pc = new PolygonalChain(list);
				floorRoutingPaths.add(list);					
				PolylineWithSmallArrow polylineWithSmallArrow = new PolylineWithSmallArrow(new PolygonalChain(null), pathPaint, 10);
				PolylineWithSmallArrow polylineWithStroke = new PolylineWithSmallArrow(new PolygonalChain(null), pathStrokePaint, 10);
				polylineWithSmallArrow.setPolygonalChain(pc);
				polylineWithStroke.setPolygonalChain(pc);	
				overlay.getOverlayItems().add(polylineWithStroke);
				overlay.getOverlayItems().add(polylineWithSmallArrow);
			}
					
			
			// dashed line from the current location to the first path node
			if(startRegion == MY_LOCATION  && !sails.hideStartConnector&& currentNode.floorname.equals(mapView.getCurrentBrowseFloorName())){
				List<GeoPoint> px = new ArrayList<GeoPoint>();
				px.add(new GeoPoint(currentNode.latitude, currentNode.longitude));
				px.add(new GeoPoint(n.latitude, n.longitude));
				PolygonalChain currentForUse = new PolygonalChain(px);  
				Polyline polyline = new Polyline(currentForUse, dashedPaint);					
				this.overlay.getOverlayItems().add(polyline);					
			}
			mapView.redraw();

			if(listener != null) {
				// new Handler() posts to the calling thread's Looper, so onPathDrawFinish runs 200
				// ms after the redraw request on that thread.
				new Handler().postDelayed(new Runnable() {
				
					@Override
					public void run() {
						listener.onPathDrawFinish();						
					}
				}, 200);
			} 
		} else {
			routingSuccess = false;
			if(listener != null) {
				listener.onRouteFail();
			}
		}
	}

	
	// replaces sharp corners on the same floor by short arcs computed in pixel space at zoom 22
	List<GeoNode> roundCorners(List<GeoNode> polyLines, double radius){
		// With fewer than two nodes there is no corner, and the list is returned unchanged.
		if( polyLines.size()<2 )
			return polyLines;

		polyLines = dropCollinearNodes(polyLines);
		List<GeoNode> newRoute = new ArrayList<GeoNode>();

		// The first and last nodes are always kept; each interior node p1 is replaced by an arc or
		// kept as is.
		newRoute.add(polyLines.get(0));		
		for(int i=0; i< polyLines.size()-2; i++){
			GeoNode p0 = polyLines.get(i);
			GeoNode p1 = polyLines.get(i+1);
			GeoNode p2 = polyLines.get(i+2);
			// A corner touching a floor change is kept sharp, since the arc would mix floors.
			if( p0.floornumber != p1.floornumber || p1.floornumber != p2.floornumber){
				newRoute.add(p1);
				continue;
			}

			// Projecting to pixels at zoom 22 makes radius and leg lengths comparable in one
			// planar unit.
			double x0 = MercatorProjection.longitudeToPixelX(p0.longitude, (byte) 22);
			double y0 = MercatorProjection.latitudeToPixelY(p0.latitude , (byte) 22);
			double x1 = MercatorProjection.longitudeToPixelX(p1.longitude, (byte) 22);
			double y1 = MercatorProjection.latitudeToPixelY(p1.latitude , (byte) 22);
			double x2 = MercatorProjection.longitudeToPixelX(p2.longitude, (byte) 22);
			double y2 = MercatorProjection.latitudeToPixelY(p2.latitude , (byte) 22);

			double d1 = radius;
			double d01 = pixelDistance(x0, y0, x1, y1);
			double d12 = pixelDistance(x1, y1, x2, y2);
			double d02 = pixelDistance(x0, y0, x2, y2);
			// Law of cosines: this is the cosine of the angle at p1. Example: a right angle gives
			// 0 and is rounded, while a nearly straight run (cos near -1) or a hairpin (cos near
			// 1) is kept sharp.
			double testDistance = (d01*d01 + d12*d12 - d02*d02)/(2*d01*d12);
			if( !(Math.abs(testDistance)<=0.9) ){	// also a zero-length leg (NaN): no corner
				newRoute.add(p1);
				continue;
			}
			// Capping d1 below half of each leg stops the cut points of neighbouring corners from
			// crossing. Example: legs of 60 and 200 px with radius 50 give d1 = 60/2.1, about
			// 28.6.
			if(d1>d01/2.1)
				d1 = d01/2.1;
			if(d1>d12/2.1)
				d1 = d12/2.1;

			boolean leftTurn = false;
			// This flag is true only when d1 is under 5 px, meaning a leg under 10.5 px; arcPoints
			// then returns just A and B.
			if(d1<5)
				leftTurn = true;

			// A lies d1 from p1 towards p0 and B lies d1 from p1 towards p2, each with the
			// direction perpendicular to its leg.
			double[] A = pointAlongLine(new double[]{x0, y0}, new double[]{x1, y1}, d1);
			double[] B = pointAlongLine(new double[]{x2, y2}, new double[]{x1, y1}, d1);	
			// t solves A + t·perpA = B + s·perpB by Cramer's rule, so K is where the two
			// perpendiculars cross: the centre of the circle touching both legs at A and B.
			double t = ((B[0]-A[0])*B[3]-(B[1]-A[1])*B[2])/(A[2]*B[3]-A[3]*B[2]);
			double[] K = new double[]{A[0]+t*A[2], A[1]+t*A[3]};
			List<double[]> arcPoints = arcPoints(A,B,K, 5, leftTurn);

			// Arc points take p0's floor fields, which equal p1's because same-floor corners are
			// the only ones rounded.
			for(double[] ap:arcPoints){
				double lng = MercatorProjection.pixelXToLongitude(ap[0], (byte) 22);
				double lat = MercatorProjection.pixelYToLatitude(ap[1], (byte) 22);

				GeoNode apNode = new GeoNode(lng,lat);
				apNode.floorname = p0.floorname;
				apNode.floorDesc = p0.floorDesc;
				apNode.floornumber = p0.floornumber;
				newRoute.add(apNode);

			}

		}
		newRoute.add(polyLines.get(polyLines.size()-1));

		return newRoute;
	}
	// points on the arc around K from A to B; only A and B when no arc is wanted
	private List<double[]> arcPoints(double[] A, double[] B,
			double[] K,int nPoints, boolean boost) {
		List<double[]> arcPoints = new ArrayList<double[]>();
		// The boost flag or fewer than three points means a straight chord from A to B.
		if(boost || nPoints<=2){
			arcPoints.add(A);
			arcPoints.add(B);
			return arcPoints;
		}
		double r = pixelDistance(K[0], K[1], A[0], A[1]);
		double a1= Math.atan2(A[1]-K[1], A[0]-K[0]);
		double b1= Math.atan2(B[1]-K[1], B[0]-K[0]);
		// Normalising the angle difference to at most π in size makes the arc take the short way
		// round K.
		double alpha = a1-b1;
		if(alpha<-Math.PI) alpha += 2*Math.PI;
		if(alpha>Math.PI) alpha -= 2*Math.PI;

		double apha = -alpha;
		double x,y;
		arcPoints.add(new double[]{A[0],A[1]});
		// Example: with nPoints 5, interior points sit at 1/5 to 4/5 of the sweep, giving 6 points
		// in all with A and B.
		for(int i=1; i<nPoints; i++){
			x = K[0]+ r*Math.cos(a1+apha*i/nPoints);
			y = K[1] + r*Math.sin(a1+apha*i/nPoints);
			arcPoints.add(new double[]{x,y});
		}
		arcPoints.add(new double[]{B[0],B[1]});
		return arcPoints;
	}

	// drops nodes that keep nearly the same direction as the previous segment on the same floor
	private List<GeoNode> dropCollinearNodes(List<GeoNode> polyLines){
		// Angles are taken in raw longitude and latitude degrees, not in projected pixels.
		List<GeoNode> newRoute = new ArrayList<GeoNode>();
		double lastAngle = Double.MAX_VALUE;
		GeoNode n0 = polyLines.get(0);
		GeoNode n1;
		for(int i = 1; i<polyLines.size();i++){
			n1 = polyLines.get(i);
			if(n0.floornumber == n1.floornumber){				
				double angle = Math.atan2(n1.latitude-n0.latitude, n1.longitude-n0.longitude);
				// A node is dropped when its outgoing direction is within about 6.8 degrees (cos
				// at least 0.993) of lastAngle; lastAngle changes only when a node is kept, so
				// slow drift is measured against the last kept direction.
				if(i+1!=polyLines.size() && n1.floornumber == polyLines.get(i+1==polyLines.size()?i:i+1).floornumber && lastAngle!=Double.MAX_VALUE){			
					if(Math.cos(lastAngle-angle)>=0.993){
						n0=n1;
						continue;
					}
				}else{
					newRoute.add(n0);
					lastAngle = angle;
					n0=n1; 
					continue;
				}

				newRoute.add(n0);
				lastAngle = angle;
			}else{
				// At a floor change both sides are kept and the direction reference is reset.
				newRoute.add(n0);
				newRoute.add(n1);
				lastAngle = Double.MAX_VALUE;
			}
			n0 = n1;

		}
		// The final node is always appended.
		newRoute.add(polyLines.get(polyLines.size()-1));
		return newRoute;
	}

	// point at distance d from B towards A, with the direction of the perpendicular through it
	private double[] pointAlongLine(double[] A, double[] B, double d) {
		// Returns x, y and the unit perpendicular (-u1, u0) of the line; A and B must differ, or
		// the division yields NaN.
		double len = pixelDistance(A[0], A[1], B[0], B[1]);
		double u0 = (A[0]-B[0])/len;
		double u1 = (A[1]-B[1])/len;
		return new double[]{B[0]+d*u0, B[1]+d*u1, -u1, u0};
	}

	private double pixelDistance(double x1, double y1, double x2, double y2){
		return Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
	}
	
	void updateSwitchFloorInfos(List<GeoNode> gns, boolean change) {		
	
		// gns == null leaves switchFloorInfos untouched; otherwise at least the destination entry
		// is built.
		List<SwitchFloorInfo> switchFloorInfos_t = new ArrayList<SwitchFloorInfo>();
		int i = -1;
		LocationRegion lastTransferPoint = null;
		SwitchFloorInfo lastSF = null;

		if(gns == null) {
			return;
		}

		for(GeoNode gn : gns) {
			i++;
			// The last node has no successor, so pairs stop one node early.
			if(i == gns.size() -1) {

				break;
			}	
			
			// Any pair that is not a floor change between two transfer regions of subtype
			// escalator, stair or elevator resets the merge state, so merging applies only to
			// back-to-back floor changes.
			if(gn.floornumber == gns.get(i + 1).floornumber) {
				lastTransferPoint = null;
				lastSF = null;
			} else {


				if(gn.BelongsRegion == null || gns.get(i + 1).BelongsRegion == null) {

					lastTransferPoint = null;
					lastSF = null;

					continue;
				}

				if(gn.BelongsRegion.type ==null ||gns.get(i + 1).BelongsRegion.type==null){
					lastTransferPoint = null;
					lastSF = null;
					continue;
				}

				if(!gn.BelongsRegion.type.equals("transfer")||!gns.get(i + 1).BelongsRegion.type.equals("transfer")){
					lastTransferPoint = null;
					lastSF = null;
					continue;

				}
				if (gn.BelongsRegion.subtype == null
						|| gns.get(i + 1).BelongsRegion.subtype == null) {
					lastTransferPoint = null;
					lastSF = null;
					continue;

				} else {
					if (!gn.BelongsRegion.subtype.equals("escalator")
							&& !gn.BelongsRegion.subtype.equals("stair")
							&& !gn.BelongsRegion.subtype.equals("elevator")) {
						lastTransferPoint = null;
						lastSF = null;
						continue;

					} else {
						if (!gns.get(i + 1).BelongsRegion.subtype.equals("escalator")
								&& !gns.get(i + 1).BelongsRegion.subtype.equals("stair")
								&& !gns.get(i + 1).BelongsRegion.subtype.equals("elevator")) {
							lastTransferPoint = null;
							lastSF = null;
							continue;

						}
					}

				}

						
			
	
					// Direction comes from comparing floor numbers and type from gn's subtype;
					// equal floor numbers leave direction 0, though this branch needs them to
					// differ.
					int nodeType = 0;
					int direction = 0;
					String nextFloorName = gns.get(i + 1).BelongsRegion.getFloorName();					
					if(gns.get(i + 1).floornumber > gn.floornumber) {
						direction = SwitchFloorInfo.UP;
					} else if(gns.get(i + 1).floornumber < gn.floornumber) {
						direction = SwitchFloorInfo.DOWN;
					}
					if(gn.BelongsRegion.subtype.equals("escalator")) {
						nodeType = SwitchFloorInfo.ESCALATOR;
					} else if(gn.BelongsRegion.subtype.equals("stair")){
						nodeType = SwitchFloorInfo.STAIR;
					} else if(gn.BelongsRegion.subtype.equals("elevator")) {
						nodeType = SwitchFloorInfo.ELEVATOR;
					}
					SwitchFloorInfo sf = new SwitchFloorInfo(gn,
							nodeType,
							direction,
							nextFloorName);																														
					
					
					
					// consecutive rides in the same elevator shaft are merged into one entry
					if(lastTransferPoint != null && lastTransferPoint.subtype.equals(gn.BelongsRegion.subtype)) {
						boolean same = false;
						for(int len: lastTransferPoint.goToList) {
					
							if(len == gn.BelongsRegion.self) {
								same = true;
								lastSF.toFloorname = sf.toFloorname;
								switchFloorInfos_t.remove(lastSF);
								switchFloorInfos_t.add(lastSF);
								break;
							}
						}

							
						if(!same) {
						
							switchFloorInfos_t.add(sf);
						}
					} else {

						switchFloorInfos_t.add(sf);
					}
					
					// Only elevators carry merge state forward; lastSF stays the first entry of
					// the chain while lastTransferPoint moves along it.
					if(gn.BelongsRegion.subtype.equals("elevator")) {				
						if(lastSF == null && lastTransferPoint == null) {

							lastSF = sf;
						}
						lastTransferPoint = gn.BelongsRegion;
					} else {

						lastTransferPoint = null;
						lastSF = null;
					}


					
			}
		}

	
		GeoNode last = gns.get(gns.size() - 1);	
		// The destination entry is named after the last node's region, or "" when it has none.
		switchFloorInfos_t.add(new SwitchFloorInfo(last, 
				SwitchFloorInfo.DESTINATION,
				SwitchFloorInfo.GO_TARGET,
				last.BelongsRegion == null ? "" : last.BelongsRegion.getName()));
		
		if(switchFloorInfos == null) {
			if(switchFloorInfos_t.isEmpty()) {
				return;
			} else {
				switchFloorInfos = switchFloorInfos_t;
			}
		} else {
			if(change) {
				switchFloorInfos = switchFloorInfos_t;
			} else {
				// With change false the list is replaced only if its size or any entry's region
				// identity differs, so listeners keep getting the same list object while the
				// transfers stay the same.
				boolean same = switchFloorInfos_t.size() == switchFloorInfos.size();
				for(int k = 0; same && k < switchFloorInfos_t.size(); k++) {
					same = switchFloorInfos_t.get(k).fromBelongsRegion == switchFloorInfos.get(k).fromBelongsRegion;
				}
				if(same) {
					return;
				} else {
					switchFloorInfos = switchFloorInfos_t;
				}
			}
		}

	}

}
