/*
 * Applies one routing result to PurePathRoutingManager by reading and writing its fields directly.
 * It records the distance, centres the map on the first path node and rebuilds the switch-floor
 * infos. It updates the path fields guarded by the manager's flags and tells the listener how far
 * away the nearest upcoming floor change is. At most once per 250 ms it then smooths the route and
 * splits it into runs of points on the floor being browsed. It replaces the overlay with one
 * arrowed polyline per run and posts onPathDrawFinish to the main thread.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Looper;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.PolylineWithSmallArrow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RoutingResultTask implements Runnable {
    final PurePathRoutingManager manager;
    final SAILS.RoutingInfo routeInfo;

    RoutingResultTask(PurePathRoutingManager manager, SAILS.RoutingInfo routeInfo) {
        this.manager = manager;
        this.routeInfo = routeInfo;
    }

    @Override
    public void run() {
        this.manager.pathDistance = this.routeInfo.getDistance();
        List<SAILS.GeoNode> pathRoutingNodesByGroup = this.routeInfo.getPathNodes();
        if (pathRoutingNodesByGroup != null) {
            if (pathRoutingNodesByGroup.size() > 0) {
                this.manager.mSails.setCenter(pathRoutingNodesByGroup.get(0).longitude, pathRoutingNodesByGroup.get(0).latitude);
            }
            this.manager.buildSwitchFloorInfos(pathRoutingNodesByGroup, false);
            // With routeOnlyOnce set, a result is adopted only while needRefresh is false. Later
            // results leave currentPathNodes unchanged until needRefresh is false again.
            if (!this.manager.routeOnlyOnce || !this.manager.needRefresh) {
                this.manager.currentPathNodes = pathRoutingNodesByGroup;
                this.manager.needRefresh = true;
            }
            // routeNodes is taken only while pathNeedsRebuild is false, and the flag is then
            // raised, so later results skip this until it is lowered.
            if (!this.manager.pathNeedsRebuild) {
                this.manager.routeNodes = pathRoutingNodesByGroup;
                this.manager.pathNeedsRebuild = true;
            }
            // onRouteSuccess fires only while routingSuccess is false; after that, further results
            // do not repeat it.
            if (!this.manager.routingSuccess) {
                if (this.manager.routingUpdateListener != null) {
                    this.manager.routingUpdateListener.onRouteSuccess();
                }
                this.manager.routingSuccess = true;
            }
            if (this.manager.currentPathNodes != null) {
                int upComingSwitchFloorIndex = 0;
                this.manager.mSails.setPathRoutingNodeList(this.manager.currentPathNodes);
                if (this.manager.mSails.isLocationFix()) {
                    int i = 0;
                    double minDist = Double.MAX_VALUE;
                    // Among the switch-floor entries that leave the current floor, picks the one
                    // nearest the current position. The index stays 0 when no entry leaves this
                    // floor.
                    for (SwitchFloorInfo sw : this.manager.switchFloorInfos) {
                        if (this.manager.mSails.getFloor().equals(sw.fromFloorname)) {
                            double tDist = this.manager.mSails.getMapDistanceByLngLat(this.manager.mSails.getLongitude(), this.manager.mSails.getLatitude(), sw.lon, sw.lat);
                            if (tDist < minDist) {
                                minDist = tDist;
                                upComingSwitchFloorIndex = i;
                            }
                        }
                        i++;
                    }
                    if (this.manager.routingUpdateListener != null) {
                        this.manager.routingUpdateListener.onSwitchFloorInfoRefresh(this.manager.switchFloorInfos, upComingSwitchFloorIndex);
                    }
                    // cachedIndex is the rounded path length from the first node up to the first
                    // node whose region is the upcoming switch's source region, compared by
                    // reference.
                    if (this.manager.currentPathNodes.size() < 2) {
                        this.manager.cachedIndex = 0;
                    } else {
                        double sum = 0.0d;
                        int i2 = 0;
                        this.manager.cachedIndex = 0;
                        // sum the path length until the node in the region of the upcoming switch floor node
                        for (SAILS.GeoNode n : this.manager.currentPathNodes) {
                            // Example: for nodes A, B, C, D where only C is in that region, A adds
                            // d(A,B), B adds d(B,C) and C ends the loop, giving
                            // round(d(A,B)+d(B,C)). The walk also stops once i2 reaches the last
                            // index, before adding the segment into the last node.
                            if (n.BelongsRegion != this.manager.switchFloorInfos.get(upComingSwitchFloorIndex).fromBelongsRegion) {
                                i2++;
                                if (i2 >= this.manager.currentPathNodes.size() - 1) {
                                    break;
                                }
                                sum += this.manager.mSails.getMapDistanceByLngLat(n.longitude, n.latitude, this.manager.currentPathNodes.get(i2).longitude, this.manager.currentPathNodes.get(i2).latitude);
                            } else {
                                break;
                            }
                        }
                        this.manager.cachedIndex = Math.round((float) sum);
                    }
                    if (this.manager.routingUpdateListener != null) {
                        this.manager.routingUpdateListener.onReachNearestTransferDistanceRefresh(this.manager.cachedIndex, this.manager.switchFloorInfos.get(upComingSwitchFloorIndex).nodeType);
                    }
                } else if (this.manager.routingUpdateListener != null) {
                    // Without a location fix no switch is singled out, which is signalled by index
                    // -1.
                    this.manager.routingUpdateListener.onSwitchFloorInfoRefresh(this.manager.switchFloorInfos, -1);
                }
                // The listener updates above happen for every result, but redrawing is skipped
                // within 250 ms of the last redraw. The timestamp advances only when a redraw goes
                // ahead.
                if (System.currentTimeMillis() - this.manager.lastRoutingTime < 250) {
                    return;
                }
                this.manager.lastRoutingTime = System.currentTimeMillis();
                List<SAILS.GeoNode> pathList = new ArrayList();
                // Only routes with at least two points are smoothed. Otherwise pathList stays
                // empty and produces a single empty polyline.
                if (this.routeInfo.routePoints != null && this.routeInfo.routePoints.size() > 1) {
                    pathList = this.manager.smoothPath(this.routeInfo.routePoints, 50.0);
                    this.manager.originalPathList = pathList;
                }
                ArrayList<ArrayList<GeoPoint>> check = new ArrayList();
                check.add(new ArrayList());
                int currentRoutePointGroupCount = 0;
                boolean shouldCreate = true;
                // Points with out-of-range coordinates or a null floor name are skipped. An
                // off-floor point closes the current run once it has points, and the next on-floor
                // point starts a new run. Example: floors F,F,G,G,F give [p1,p2] and [p5], and a
                // route ending off-floor leaves an empty last run.
                for (SAILS.GeoNode point : pathList) {
                    if (Math.abs(point.latitude) <= 90.0d && Math.abs(point.longitude) <= 180.0d && this.manager.browseFloorName != null && point.floorname != null) {
                        if (point.floorname.equals(this.manager.browseFloorName)) {
                            ((ArrayList) check.get(currentRoutePointGroupCount)).add(new GeoPoint(point.latitude, point.longitude));
                            shouldCreate = false;
                        } else if (!shouldCreate) {
                            currentRoutePointGroupCount++;
                            shouldCreate = true;
                            check.add(new ArrayList());
                        }
                    }
                }
                List<PolylineWithSmallArrow> newFloorRoutingPolyList = new ArrayList();
                Iterator it = check.iterator();
                while (it.hasNext()) {
                    // Each run gets its own polyline, so the drawn line breaks where the route
                    // leaves the browsed floor.
                    PolygonalChain chain = new PolygonalChain((List) it.next());
                    PolylineWithSmallArrow plr = new PolylineWithSmallArrow(new PolygonalChain(null), this.manager.pathHighlightPaint, 10, this.manager.grayColor);
                    plr.setPolygonalChain(chain);
                    newFloorRoutingPolyList.add(plr);
                }
                List<SAILS.GeoNode> routePathROPoints = new ArrayList(this.manager.currentPathNodes);
                SAILS.GeoNode mapCenterPoint = new SAILS.GeoNode(this.manager.mSails.getLongitude(), this.manager.mSails.getLatitude());
                mapCenterPoint.floornumber = this.manager.mSails.getFloorNumber();
                mapCenterPoint.floorname = this.manager.mSails.getFloor();
                mapCenterPoint.floorDesc = this.manager.mSails.getFloor();
                SAILS.GeoNode firstRouteNode = routePathROPoints.get(0);
                this.manager.floorRoutingPoints = new ArrayList();
                this.manager.floorRoutingPoints.add(new ArrayList());
                this.manager.currentFloorRoutingGeoPointList.clear();
                shouldCreate = true;
                int currentFloorGroupCount = 0;
                // floorRoutingPoints repeats the same grouping, but on the smoothed
                // currentPathNodes rather than on the route points; currentRoundNodes keeps that
                // smoothed path.
                this.manager.currentRoundNodes = this.manager.smoothPath(this.manager.currentPathNodes, 50.0);
                for (SAILS.GeoNode point2 : this.manager.currentRoundNodes) {
                    if (Math.abs(point2.latitude) <= 90.0d && Math.abs(point2.longitude) <= 180.0d && this.manager.browseFloorName != null && point2.floorname != null) {
                        if (point2.floorname.equals(this.manager.browseFloorName)) {
                            ((ArrayList) this.manager.floorRoutingPoints.get(currentFloorGroupCount)).add(new GeoPoint(point2.latitude, point2.longitude));
                            shouldCreate = false;
                        } else if (!shouldCreate) {
                            currentFloorGroupCount++;
                            shouldCreate = true;
                            this.manager.floorRoutingPoints.add(new ArrayList());
                        }
                    }
                }
                if (this.manager.routingUpdateListener != null) {
                    this.manager.routingUpdateListener.onTotalDistanceRefresh(this.manager.pathDistance);
                }
                if (this.manager.floorRoutingPoints.size() == this.manager.currentFloorRoutingGeoPointList.size()) {
                    boolean pointsEqual = true;
                    int floorIndex = 0;
                    for (List<GeoPoint> floorGeoPointList : this.manager.floorRoutingPoints) {
                        int j = 0;
                        if (floorGeoPointList.size() == this.manager.currentFloorRoutingGeoPointList.get(floorIndex).size()) {
                            for (GeoPoint pointList : floorGeoPointList) {
                                if (pointList.latitude != this.manager.currentFloorRoutingGeoPointList.get(floorIndex).get(j).latitude || pointList.longitude != this.manager.currentFloorRoutingGeoPointList.get(floorIndex).get(j).longitude) {
                                    pointsEqual = false;
                                    break;
                                }
                                j++;
                            }
                        }
                        floorIndex++;
                    }
                    if (pointsEqual) {
                        return;
                    }
                }
                // The overlay items are replaced wholesale by the new polylines. The new runs are
                // appended to currentFloorRoutingGeoPointList, which was cleared earlier in this
                // pass.
                this.manager.overlay.getOverlayItems().clear();
                this.manager.overlay.getOverlayItems().addAll(newFloorRoutingPolyList);
                for (List<GeoPoint> cache : this.manager.floorRoutingPoints) {
                    new PolygonalChain(cache);
                    this.manager.currentFloorRoutingGeoPointList.add(cache);
                }
                if (this.manager.routingUpdateListener != null) {
                    // The finish notice is posted to the main looper with a 10 ms delay, so the
                    // listener receives it on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            manager.routingUpdateListener.onPathDrawFinish();
                        }
                    }, 10);
                }
            }
        }
    }
}
