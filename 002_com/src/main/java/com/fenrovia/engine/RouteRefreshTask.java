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

        routingManager.totalDistance = routingInfo.getDistance();
        List<SAILS.GeoNode> result = routingInfo.getPathNodes();
        if (result != null) {
            if (result.size() > 0) {
                routingManager.sails.setRoutingStart(result.get(0).longitude, result.get(0).latitude);
            }

            if (routingManager.routeListener != null)
                routingManager.routeListener.onTotalDistanceRefresh(routingManager.totalDistance);
            routingManager.updateSwitchFloorInfo(result, false);
            if (!routingManager.hasRouteNodes || !routingManager.routeNodesSet) {
                routingManager.routeNodes = result;
                routingManager.routeNodesSet = true;
            }
            if (!routingManager.cachedNodesSet) {
                routingManager.cachedRouteNodes = result;
                routingManager.cachedNodesSet = true;
            }
            if (!routingManager.routeSucceeded) {
                if (routingManager.routeListener != null)
                    routingManager.routeListener.onRouteSuccess();
                routingManager.routeSucceeded = true;
            }
            if (routingManager.routeNodes == null)
                return;

            routingManager.sails.setPathRoutingNodeList(routingManager.routeNodes);

            if (routingManager.sails.isLocationFix()) {
                int nearestIdx = 0;
                int i = 0;
                double minDis = Double.MAX_VALUE;
                for (PathRoutingManager.SwitchFloorInfo fi : routingManager.switchFloorInfos) {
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
                    i++;
                }

                if (routingManager.routeListener != null)
                    routingManager.routeListener.onSwitchFloorInfoRefresh(routingManager.switchFloorInfos, nearestIdx);

                if (routingManager.routeNodes.size() < 2)
                    routingManager.transferDistance = 0;
                else {
                    // distance along the path up to the nearest transfer node
                    routingManager.transferDistance = 0;
                    i = 0;
                    double distance = 0;
                    for (SAILS.GeoNode rn : routingManager.routeNodes) {
                        if (rn.BelongsRegion == routingManager.switchFloorInfos.get(nearestIdx)
                                .fromBelongsRegion) {
                            break;
                        } else {
                            i++;
                            if (i >= routingManager.routeNodes.size() - 1)
                                break;
                        }
                        distance += routingManager.sails.getMapDistanceByLngLat(rn.longitude, rn.latitude,
                                routingManager.routeNodes.get(i).longitude, routingManager.routeNodes.get(i).latitude);
                    }
                    routingManager.transferDistance = Math.round((float) distance);
                }

                if (routingManager.routeListener != null) {
                    routingManager.routeListener.onReachNearestTransferDistanceRefresh(routingManager.transferDistance,
                            routingManager.switchFloorInfos.get(nearestIdx).nodeType);
                }

            } else {
                if (routingManager.routeListener != null)
                    routingManager.routeListener.onSwitchFloorInfoRefresh(routingManager.switchFloorInfos, -1);
            }

            // limit refreshing frequency
            if (System.currentTimeMillis() - routingManager.lastRefreshTime
                    < 250L) {
                return;
            } else {
                routingManager.lastRefreshTime = System.currentTimeMillis();
            }

            if (routingManager.destinationRegion == PathRoutingManager.MY_LOCATION) {
                MarkerManager markerManager = routingManager.mapView.getMarkerManager();
                markerManager.setLocationRegionMarker(routingManager.myLocationRegion, routingManager.myLocationMarker);
            } else {
                MarkerManager markerManager = routingManager.mapView.getMarkerManager();
                markerManager.setLocationRegionMarker(routingManager.destinationRegion, routingManager.destinationMarker);
                markerManager = routingManager.mapView.getMarkerManager();
                markerManager.setLocationRegionMarker(routingManager.myLocationRegion, routingManager.myLocationMarker);
            }

            // build background arrow chains on the current floor
            List<SAILS.GeoNode> list_d;
            if (routingInfo.fullPathNodes == null || routingInfo.fullPathNodes.size() <= 1) {
                list_d = new ArrayList<>();
            } else
                list_d = routingManager.sampleNodes(routingInfo.fullPathNodes, 50.0);

            ArrayList<List<GeoPoint>> chainsList = new ArrayList<List<GeoPoint>>();
            int listIndex = 0;
            chainsList.add(new ArrayList<GeoPoint>());
            boolean separatedByFloor = true;
            for (SAILS.GeoNode nd1 : list_d) {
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
            for (List<GeoPoint> pl : chainsList) {
                PolygonalChain polygonalChain = new PolygonalChain(pl);
                Polyline polyline = new PolylineWithSmallArrow(new PolygonalChain(null), routingManager.arrowPaint, 10,
                        routingManager.arrowColor);
                ((PolylineWithSmallArrow) polyline).setPolygonalChain(polygonalChain);
                polylineList.add(polyline);
            }

            // create myLocation to first node chain

            List<SAILS.GeoNode> list = new ArrayList<SAILS.GeoNode>(routingManager.routeNodes);

            SAILS.GeoNode nodeLoc = new SAILS.GeoNode(routingManager.sails.getLongitude(), routingManager.sails.getLatitude());
            nodeLoc.floornumber = routingManager.sails.getFloorNumber();
            nodeLoc.floorname = routingManager.sails.getFloor();
            nodeLoc.floorDesc = routingManager.sails.getFloor();
            SAILS.GeoNode nodeDest = list.get(0);

            ArrayList<GeoPoint> geoPointList;
            routingManager.pendingChains = new ArrayList<List<GeoPoint>>();
            geoPointList = new ArrayList<GeoPoint>();
            routingManager.pendingChains.add(geoPointList);
            routingManager.renderedChains.clear();
            listIndex = 0;
            separatedByFloor = true;
            routingManager.sampledNodes = routingManager.sampleNodes(routingManager.routeNodes, 50.0);
            for (SAILS.GeoNode n : routingManager.sampledNodes) {
                if (Math.abs(n.latitude) > 90.0 || Math.abs(n.longitude) > 180.0)
                    continue;

                if (routingManager.mapView.getCurrentBrowseFloorName() == null
                        || n.floorname == null)
                    continue;
                if (n.floorname.equals(routingManager.mapView.getCurrentBrowseFloorName())) {
                    separatedByFloor = false;
                    routingManager.pendingChains.get(listIndex).add(new GeoPoint(n.latitude, n.longitude));
                } else if (!separatedByFloor) {
                    listIndex++;
                    geoPointList = new ArrayList<GeoPoint>();
                    routingManager.pendingChains.add(geoPointList);
                    separatedByFloor = true;
                }
            }

            boolean identicalChain = false;
            if (routingManager.pendingChains.size() == routingManager.renderedChains.size()) {
                identicalChain = true;
                listIndex = 0;
                for (List<GeoPoint> chain : routingManager.pendingChains) {
                    if (chain.size() == routingManager.renderedChains.get(listIndex).size()) {
                        int i = 0;
                        for (GeoPoint gp : chain) {
                            if (gp.latitude != routingManager.renderedChains.get(listIndex).get(i).latitude
                                    || gp.longitude != routingManager.renderedChains.get(listIndex).get(i).longitude) {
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
            routingManager.routeOverlay.getOverlayItems().clear();
            // append to background arrows
            routingManager.routeOverlay.getOverlayItems().addAll(polylineList);

            for (List<GeoPoint> chain : routingManager.pendingChains) {
                PolygonalChain polygonalChain = new PolygonalChain(chain);
                routingManager.renderedChains.add(chain);
                Polyline polyline = new PolylineWithSmallArrow(new PolygonalChain(null), routingManager.outlinePaint, 10);
                Polyline polyline1 = new PolylineWithSmallArrow(new PolygonalChain(null), routingManager.fillPaint, 10);
                ((PolylineWithSmallArrow) polyline).setPolygonalChain(polygonalChain);
                ((PolylineWithSmallArrow) polyline1).setPolygonalChain(polygonalChain);
                routingManager.routeOverlay.getOverlayItems().add(polyline1);
                routingManager.routeOverlay.getOverlayItems().add(polyline);
            }

            // append to red path locationNode -- firstNode if any
            if (routingManager.destinationRegion == PathRoutingManager.MY_LOCATION
                    && !routingManager.sails.skipLocationLink && !routingManager.suppressLine
                    && nodeLoc.floorname.equals(routingManager.mapView.getCurrentBrowseFloorName())) {
                geoPointList = new ArrayList<GeoPoint>();
                geoPointList.add(new GeoPoint(nodeLoc.latitude, nodeLoc.longitude));
                geoPointList.add(new GeoPoint(nodeDest.latitude, nodeDest.longitude));
                PolygonalChain polygonalChain = new PolygonalChain(geoPointList);
                Polyline polyline = new Polyline(polygonalChain, routingManager.polylinePaint);
                routingManager.routeOverlay.getOverlayItems().add(polyline);
            }


            routingManager.mapView.redraw();

            if (routingManager.routeListener != null) {
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new RouteRefreshCallback(this), 200);
            }
        }

    }
}
