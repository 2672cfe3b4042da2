/*
 * Applies one routing result to a PathRoutingManager. It records the distance and path nodes,
 * fires listener callbacks for distance, success, switch-floor info and distance to the nearest
 * transfer, then redraws the route overlay. Drawing is throttled to once per 250 ms and covers
 * only nodes on the floor being browsed, split into separate chains where the path leaves that
 * floor. All state lives on the shared routingManager, which this task reads and changes. After a
 * redraw it posts a RouteRefreshCallback to the main thread.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Looper;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.PolylineWithSmallArrow;

import java.util.ArrayList;
import java.util.List;

class RouteRefreshTask implements Runnable {

    final PathRoutingManager routingManager;
    final SAILS.RoutingInfo routingInfo;

    RouteRefreshTask(PathRoutingManager routingManager, SAILS.RoutingInfo routingInfo) {
        this.routingManager = routingManager;
        this.routingInfo = routingInfo;
    }

    @Override
    public void run() {

        routingManager.pathDistance = routingInfo.getDistance();
        List<SAILS.GeoNode> result = routingInfo.getPathNodes();
        if (result != null) {
            if (result.size() > 0) {
                // The first path node becomes the routing start in SAILS.
                routingManager.sails.setRoutingStart(result.get(0).longitude, result.get(0).latitude);
            }

            if (routingManager.listener != null)
                routingManager.listener.onTotalDistanceRefresh(routingManager.pathDistance);
            routingManager.updateSwitchFloorInfos(result, false);
            // With routingOnce set, only the first result is stored as the current path, and later
            // results leave it unchanged.
            if (!routingManager.routingOnce || !routingManager.pathSaved) {
                routingManager.currentAllPathNodes = result;
                routingManager.pathSaved = true;
            }
            // The first path ever received is kept separately, and this task never overwrites it.
            if (!routingManager.firstPathNodesAssigned) {
                routingManager.firstPathRoutingNodes = result;
                routingManager.firstPathNodesAssigned = true;
            }
            // onRouteSuccess fires only for the first successful result.
            if (!routingManager.routingSuccess) {
                if (routingManager.listener != null)
                    routingManager.listener.onRouteSuccess();
                routingManager.routingSuccess = true;
            }
            if (routingManager.currentAllPathNodes == null)
                return;

            routingManager.sails.setPathRoutingNodeList(routingManager.currentAllPathNodes);

            // The nearest-transfer search runs only with a location fix, since it measures from
            // the current position.
            if (routingManager.sails.isLocationFix()) {
                // Scans the switch-floor points that leave the user's current floor and keeps the
                // index of the closest by map distance. If none is on this floor, nearestIdx stays
                // 0.
                int nearestIdx = 0;
                int i = 0;
                double minDis = Double.MAX_VALUE;
                for (SwitchFloorInfo fi : routingManager.switchFloorInfos) {
                    SAILS sails = routingManager.sails;
                    if (sails.getFloor().equals(fi.fromFloorname)) {
                        double distance
                                = sails.getMapDistanceByLngLat(sails.getLongitude(), sails.getLatitude(),
                                fi.lon, fi.lat);
                        if (distance < minDis) {
                            nearestIdx = i;
                            minDis = distance;
                        }
                    }
                    // i counts every entry, not only matches, so nearestIdx indexes
                    // switchFloorInfos directly.
                    i++;
                }

                if (routingManager.listener != null)
                    routingManager.listener.onSwitchFloorInfoRefresh(routingManager.switchFloorInfos, nearestIdx);

                if (routingManager.currentAllPathNodes.size() < 2)
                    routingManager.nearestTransferDistance = 0;
                else {
                    // distance along the path up to the nearest transfer node
                    routingManager.nearestTransferDistance = 0;
                    i = 0;
                    double distance = 0;
                    // Adds up segment lengths from the start until it reaches a node whose
                    // BelongsRegion matches the nearest transfer's fromBelongsRegion. For nodes A,
                    // B, C, D with the transfer at C: A adds A-B, B adds B-C and C breaks, giving
                    // A to C. With no match, the loop stops once i reaches size-1, so the last
                    // segment is never added.
                    for (SAILS.GeoNode rn : routingManager.currentAllPathNodes) {
                        if (rn.BelongsRegion == routingManager.switchFloorInfos.get(nearestIdx)
                                .fromBelongsRegion) {
                            break;
                        } else {
                            i++;
                            if (i >= routingManager.currentAllPathNodes.size() - 1)
                                break;
                        }
                        distance += routingManager.sails.getMapDistanceByLngLat(rn.longitude, rn.latitude,
                                routingManager.currentAllPathNodes.get(i).longitude, routingManager.currentAllPathNodes.get(i).latitude);
                    }
                    // Rounded to a whole number; for example, 12.6 becomes 13.
                    routingManager.nearestTransferDistance = Math.round((float) distance);
                }

                if (routingManager.listener != null) {
                    routingManager.listener.onReachNearestTransferDistanceRefresh(routingManager.nearestTransferDistance,
                            routingManager.switchFloorInfos.get(nearestIdx).nodeType);
                }

            } else {
                // -1 tells the listener that no nearest transfer was worked out.
                if (routingManager.listener != null)
                    routingManager.listener.onSwitchFloorInfoRefresh(routingManager.switchFloorInfos, -1);
            }

            // limit refreshing frequency
            if (System.currentTimeMillis() - routingManager.lastRedrawTime
                    < 250L) {
                // Everything above still runs on each refresh. Only the marker and path drawing
                // below is skipped when the last redraw was under 250 ms ago.
                return;
            } else {
                routingManager.lastRedrawTime = System.currentTimeMillis();
            }

            // When routing starts from my location, only the target gets a marker; otherwise both
            // start and target get one.
            if (routingManager.startRegion == PathRoutingManager.MY_LOCATION) {
                MarkerManager markerManager = routingManager.mapView.getMarkerManager();
                markerManager.setLocationRegionMarker(routingManager.targetRegion, routingManager.targetMarkerDrawable);
            } else {
                MarkerManager markerManager = routingManager.mapView.getMarkerManager();
                markerManager.setLocationRegionMarker(routingManager.startRegion, routingManager.startMarkerDrawable);
                markerManager = routingManager.mapView.getMarkerManager();
                markerManager.setLocationRegionMarker(routingManager.targetRegion, routingManager.targetMarkerDrawable);
            }

            // build background arrow chains on the current floor
            List<SAILS.GeoNode> list_d;
            // A full path of zero or one node gives no background chain points.
            if (routingInfo.fullPathNodes == null || routingInfo.fullPathNodes.size() <= 1) {
                list_d = new ArrayList<>();
            } else
                list_d = routingManager.roundCorners(routingInfo.fullPathNodes, 50.0);

            ArrayList<List<GeoPoint>> chainsList = new ArrayList<List<GeoPoint>>();
            int listIndex = 0;
            chainsList.add(new ArrayList<GeoPoint>());
            boolean separatedByFloor = true;
            // Splits points into runs on the browsed floor, and each return to the floor after
            // leaving it starts a new list. Because separatedByFloor starts true, leading nodes
            // off the floor do not open an empty list. With floors 1,1,2,2,1 while browsing floor
            // 1, this gives [n0,n1] and [n4]. A path that ends off the floor leaves an empty final
            // list.
            for (SAILS.GeoNode nd1 : list_d) {
                // Coordinates out of range, and nodes without a floor name, are skipped without
                // breaking a run.
                if (Math.abs(nd1.latitude) > 90.0 || Math.abs(nd1.longitude) > 180.0)
                    continue;

                if (routingManager.mapView.getCurrentBrowseFloorName() == null
                        || nd1.floorname == null)
                    continue;
                if (nd1.floorname.equals(routingManager.mapView.getCurrentBrowseFloorName())) {
                    separatedByFloor = false;
                    chainsList.get(listIndex).add(new GeoPoint(nd1.latitude, nd1.longitude));
                } else if (!separatedByFloor) {
                    listIndex++;
                    chainsList.add(new ArrayList<GeoPoint>());
                    separatedByFloor = true;
                }
            }

            ArrayList<Polyline> polylineList = new ArrayList<Polyline>();
            // Each run becomes a small-arrow polyline drawn with the GPS path paint and arrow
            // style.
            for (List<GeoPoint> pl : chainsList) {
                PolygonalChain polygonalChain = new PolygonalChain(pl);
                Polyline polyline = new PolylineWithSmallArrow(new PolygonalChain(null), routingManager.gpsPathPaint, 10,
                        routingManager.gpsPathArrowStyle);
                ((PolylineWithSmallArrow) polyline).setPolygonalChain(polygonalChain);
                polylineList.add(polyline);
            }

            // create myLocation to first node chain

            List<SAILS.GeoNode> list = new ArrayList<SAILS.GeoNode>(routingManager.currentAllPathNodes);

            // Current position as a node, used as the start of the dashed link to the first path
            // node.
            SAILS.GeoNode nodeLoc = new SAILS.GeoNode(routingManager.sails.getLongitude(), routingManager.sails.getLatitude());
            nodeLoc.floornumber = routingManager.sails.getFloorNumber();
            nodeLoc.floorname = routingManager.sails.getFloor();
            nodeLoc.floorDesc = routingManager.sails.getFloor();
            SAILS.GeoNode nodeDest = list.get(0);

            ArrayList<GeoPoint> geoPointList;
            routingManager.newFloorPaths = new ArrayList<List<GeoPoint>>();
            geoPointList = new ArrayList<GeoPoint>();
            routingManager.newFloorPaths.add(geoPointList);
            routingManager.floorRoutingPaths.clear();
            listIndex = 0;
            separatedByFloor = true;
            // The current path is rounded and split into runs for each floor in the same way as
            // the background chains, and the result goes into newFloorPaths.
            routingManager.currentAllPathRoundNodes = routingManager.roundCorners(routingManager.currentAllPathNodes, 50.0);
            for (SAILS.GeoNode n : routingManager.currentAllPathRoundNodes) {
                if (Math.abs(n.latitude) > 90.0 || Math.abs(n.longitude) > 180.0)
                    continue;

                if (routingManager.mapView.getCurrentBrowseFloorName() == null
                        || n.floorname == null)
                    continue;
                if (n.floorname.equals(routingManager.mapView.getCurrentBrowseFloorName())) {
                    separatedByFloor = false;
                    routingManager.newFloorPaths.get(listIndex).add(new GeoPoint(n.latitude, n.longitude));
                } else if (!separatedByFloor) {
                    listIndex++;
                    geoPointList = new ArrayList<GeoPoint>();
                    routingManager.newFloorPaths.add(geoPointList);
                    separatedByFloor = true;
                }
            }

            boolean identicalChain = false;
            if (routingManager.newFloorPaths.size() == routingManager.floorRoutingPaths.size()) {
                identicalChain = true;
                listIndex = 0;
                for (List<GeoPoint> chain : routingManager.newFloorPaths) {
                    if (chain.size() == routingManager.floorRoutingPaths.get(listIndex).size()) {
                        int i = 0;
                        for (GeoPoint gp : chain) {
                            if (gp.latitude != routingManager.floorRoutingPaths.get(listIndex).get(i).latitude
                                    || gp.longitude != routingManager.floorRoutingPaths.get(listIndex).get(i).longitude) {
                                identicalChain = false;
                                break;
                            }
                            i++;
                        }
                    }
                    listIndex++;
                }
            }

            if (identicalChain)
                return; // no need to draw red path if pendingChains and renderedChains are identical

            // clear red path
            routingManager.overlay.getOverlayItems().clear();
            // append to background arrows
            routingManager.overlay.getOverlayItems().addAll(polylineList);

            // For each run, after the background arrows, a stroke polyline is added before the
            // fill polyline that shares its chain. floorRoutingPaths records each run that is
            // drawn.
            for (List<GeoPoint> chain : routingManager.newFloorPaths) {
                PolygonalChain polygonalChain = new PolygonalChain(chain);
                routingManager.floorRoutingPaths.add(chain);
                Polyline polyline = new PolylineWithSmallArrow(new PolygonalChain(null), routingManager.pathPaint, 10);
                Polyline polyline1 = new PolylineWithSmallArrow(new PolygonalChain(null), routingManager.pathStrokePaint, 10);
                ((PolylineWithSmallArrow) polyline).setPolygonalChain(polygonalChain);
                ((PolylineWithSmallArrow) polyline1).setPolygonalChain(polygonalChain);
                routingManager.overlay.getOverlayItems().add(polyline1);
                routingManager.overlay.getOverlayItems().add(polyline);
            }

            // append to red path locationNode -- firstNode if any
            if (routingManager.startRegion == PathRoutingManager.MY_LOCATION
                    && !routingManager.sails.skipLocationLink && !routingManager.myLocationLineDisabled
                    && nodeLoc.floorname.equals(routingManager.mapView.getCurrentBrowseFloorName())) {
                // Dashed two-point link from the user's position to the first path node. It is
                // drawn only when routing starts from my location, the link is neither skipped nor
                // disabled, and the user is on the browsed floor.
                geoPointList = new ArrayList<GeoPoint>();
                geoPointList.add(new GeoPoint(nodeLoc.latitude, nodeLoc.longitude));
                geoPointList.add(new GeoPoint(nodeDest.latitude, nodeDest.longitude));
                PolygonalChain polygonalChain = new PolygonalChain(geoPointList);
                Polyline polyline = new Polyline(polygonalChain, routingManager.dashedPaint);
                routingManager.overlay.getOverlayItems().add(polyline);
            }


            routingManager.mapView.redraw();

            if (routingManager.listener != null) {
                // Posted to the main looper 200 ms after the redraw, where it calls
                // onPathDrawFinish. It is scheduled only when a listener exists.
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new RouteRefreshCallback(this), 200);
            }
        }

    }
}
