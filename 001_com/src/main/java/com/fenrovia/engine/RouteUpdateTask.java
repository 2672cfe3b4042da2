/*
 * Applies one routing result to the shared PathRoutingManager: it stores the distance and path and
 * reports the total distance and the first success to the listener. Once a path is stored, it also
 * reports switch-floor info and the distance to the nearest transfer. Drawing is throttled to at
 * most once per 250 ms; it splits the rounded GPS path and the rounded route path into runs on the
 * browsed floor and rebuilds the route overlay from them, plus an optional dashed line from the
 * current location. After a redraw it posts a RouteDrawFinishTask to the main thread.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Looper;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.PolylineWithSmallArrow;

import java.util.ArrayList;
import java.util.List;

/**
 * 依路徑資訊更新路徑圖層，並通知路徑更新的listener
 */
class RouteUpdateTask implements Runnable {
    final SAILS.RoutingInfo routeInfo;
    /**
     * The shared manager whose fields this task both reads and writes; it also supplies sails,
     * mapView, the listener and the paints.
     */
    final PathRoutingManager routingManager;

    RouteUpdateTask(PathRoutingManager pathRoutingManager, SAILS.RoutingInfo routeInfo) {
        this.routingManager = pathRoutingManager;
        this.routeInfo = routeInfo;
    }

    @Override
    public void run() {
        // The distance is stored even when the node list is null, and in that case nothing else
        // happens.
        routingManager.pathDistance = routeInfo.getDistance();
        List<SAILS.GeoNode> geoNodeList = routeInfo.getPathNodes(); // 取得計算路徑的導航點
        if (geoNodeList != null) {
            if (geoNodeList.size() > 0) {//將起始point的經緯度存入
                routingManager.sails.setRouteStartLngLat(geoNodeList.get(0).longitude, geoNodeList.get(0).latitude);
            }
            if (routingManager.listener != null) { // listener已設定
                routingManager.listener.onTotalDistanceRefresh(routingManager.pathDistance); // 呼叫listener的onTotalDistanceRefresh，重新更新路徑長
            }

            routingManager.updateSwitchFloorInfos(geoNodeList, false);

            // With routingOnce set, only the first path received is kept; otherwise each update
            // replaces currentAllPathNodes.
            if (!routingManager.routingOnce || !routingManager.pathSaved) {
                routingManager.currentAllPathNodes = geoNodeList;
                routingManager.pathSaved = true;
            }
            // firstPathRoutingNodes keeps the path from the first update the manager sees, and
            // this task does not overwrite it later.
            if (!routingManager.firstPathNodesAssigned) {
                routingManager.firstPathRoutingNodes = geoNodeList;
                routingManager.firstPathNodesAssigned = true;
            }
            // onRouteSuccess fires once, on the first update while routingSuccess is false.
            if (!routingManager.routingSuccess) {
                if (routingManager.listener != null) { // listener已設定
                    routingManager.listener.onRouteSuccess();
                }
                routingManager.routingSuccess = true;
            }

            // Without a stored path, the switch-floor reports, the transfer distance and the
            // drawing are all skipped.
            if (routingManager.currentAllPathNodes == null) return;

            routingManager.sails.setPathRoutingNodeList(routingManager.currentAllPathNodes);


            if (!routingManager.sails.isLocationFix()) {//尚未定位
                if (routingManager.listener != null) {
                    // Without a location fix no nearest entry can be chosen, so -1 is passed as
                    // the index.
                    routingManager.listener.onSwitchFloorInfoRefresh(routingManager.switchFloorInfos, -1);
                }
            } else {//已定位

                //查找目前樓層中，哪個SwitchFloorInfo離我最近
                int nearest = 0;

                double minDistance = Double.MAX_VALUE;
                int i = 0;
                // Only entries leaving from the user's current floor compete; if none does,
                // nearest stays 0 and that entry is reported even though it starts on another
                // floor.
                for (SwitchFloorInfo sfi : routingManager.switchFloorInfos) {
                    double distance;
                    if (routingManager.sails.getFloor().equals(sfi.fromFloorname)) {
                        distance = routingManager.sails.getMapDistanceByLngLat(
                                routingManager.sails.getLongitude(),
                                routingManager.sails.getLatitude(),
                                sfi.lon, sfi.lat);
                        if (distance < minDistance) {
                            nearest = i;
                            minDistance = distance;
                        }
                    }
                    i++;
                }
                if (routingManager.listener != null) {//每次路徑更新，都會回報離我最近的 SwitchFloorInfo
                    routingManager.listener.onSwitchFloorInfoRefresh(routingManager.switchFloorInfos, nearest);
                }

                // A path of fewer than two nodes has no segments, so the distance is 0.
                if(routingManager.currentAllPathNodes.size() < 2){
                    routingManager.nearestTransferDistance = 0;
                }else{
                    routingManager.nearestTransferDistance = 0;
                    double transferDistance = 0.0;
                    i=0;
                    // 累加到最近轉乘點所在區域前的路徑長，不含最後一段
                    for (SAILS.GeoNode geoNode : routingManager.currentAllPathNodes) {
                        // The walk stops at the first node whose BelongsRegion is the same object
                        // as the nearest entry's fromBelongsRegion, so only segments before that
                        // node are summed.
                        if (geoNode.BelongsRegion == routingManager.switchFloorInfos.get(nearest).fromBelongsRegion)
                            break;
                        ++i;

                        // For example, nodes A, B, C and D with no match add A-B at A and B-C at
                        // B; then at C, i reaches 3 and the loop ends, so the final segment C-D is
                        // never counted.
                        if (i >= (routingManager.currentAllPathNodes.size() -1 )) break;

                        transferDistance += routingManager.sails.getMapDistanceByLngLat(geoNode.longitude, geoNode.latitude,
                                routingManager.currentAllPathNodes.get(i).longitude, routingManager.currentAllPathNodes.get(i).latitude);
                    }
                    // Rounded to the nearest whole unit of the distance returned by
                    // getMapDistanceByLngLat.
                    routingManager.nearestTransferDistance = Math.round((float) transferDistance);
                }

                if(routingManager.listener != null){
                    // Uses switchFloorInfos.get(nearest), so this branch expects at least one
                    // switch-floor entry.
                    routingManager.listener.onReachNearestTransferDistanceRefresh(routingManager.nearestTransferDistance , routingManager.switchFloorInfos.get(nearest).nodeType);
                }
            }
            // Updates inside the window are dropped rather than delayed; everything reported above
            // still reaches the listener.
            if (System.currentTimeMillis() - routingManager.lastRedrawTime < 250) {
                return;//防呼叫太頻繁
            }
            routingManager.lastRedrawTime = System.currentTimeMillis();

            // Compared by reference with the MY_LOCATION constant, so the start marker is placed
            // only when a real start region is set; setLocationRegionMarker replaces per region,
            // so repeated updates do not stack markers.
            if (routingManager.startRegion == PathRoutingManager.MY_LOCATION) {//起點為我的位置
                routingManager.mapView.getMarkerManager().setLocationRegionMarker(routingManager.targetRegion, routingManager.targetMarkerDrawable);
            } else {//有設起點
                routingManager.mapView.getMarkerManager().setLocationRegionMarker(routingManager.startRegion, routingManager.startMarkerDrawable);//起點
                routingManager.mapView.getMarkerManager().setLocationRegionMarker(routingManager.targetRegion, routingManager.targetMarkerDrawable);//終點
            }
            List<SAILS.GeoNode> gpsList = new ArrayList<>();//routeInfo的GPS陣列
            // With fewer than two GPS nodes, gpsList stays empty and only a line with an empty
            // chain is added for it.
            if (routeInfo.gpsPathNodes != null && routeInfo.gpsPathNodes.size() > 1) {
                gpsList = routingManager.roundCorners(routeInfo.gpsPathNodes, 50.0);
            }
            ArrayList<List<GeoPoint>> gpsListListA = new ArrayList<>();
            gpsListListA.add(new ArrayList<>());//new無名物件
            int mapFloorNumber = 0;
            boolean lastGPSIsNotOnThisFloor = true;
            // Splits the nodes into runs on the browsed floor, where the first off-floor node
            // after a run opens a new list; for example, browsing F1 with floors F1, F1, F2, F2,
            // F1 gives [n0, n1] and [n4], so no line jumps across the other floor.
            for (SAILS.GeoNode geoNode : gpsList) {
                if (Math.abs(geoNode.latitude) > 90 || Math.abs(geoNode.longitude) > 180) {
                    continue;
                }

                // With no browsed floor every node is skipped and only the initial empty list
                // remains.
                if (routingManager.mapView.getCurrentBrowseFloorName() == null) {
                    continue;
                }

                // Nodes with no floor name are ignored and do not end a run.
                if (geoNode.floorname != null) {
                    if (geoNode.floorname.equals(routingManager.mapView.getCurrentBrowseFloorName())) {//選到樓層與我存的樓層相同，會加入顯示
                        gpsListListA.get(mapFloorNumber).add(new GeoPoint(geoNode.latitude, geoNode.longitude));
                        lastGPSIsNotOnThisFloor = false;
                    } else {//選到樓層與我存的樓層不同
                        if (!lastGPSIsNotOnThisFloor) {
                            mapFloorNumber++;
                            gpsListListA.add(new ArrayList<>());
                            lastGPSIsNotOnThisFloor = true;
                        }
                    }
                }
            }


            List<OverlayItem> list = new ArrayList<>();
            for (List<GeoPoint> areas : gpsListListA) {
                PolygonalChain chain = new PolygonalChain(areas);
                // The GPS lines use gpsPathPaint and gpsPathArrowStyle, which keeps them apart
                // from the route lines built below.
                PolylineWithSmallArrow pc = new PolylineWithSmallArrow(new PolygonalChain(null), routingManager.gpsPathPaint, 10, routingManager.gpsPathArrowStyle);
                pc.setPolygonalChain(chain);
                list.add(pc);
            }

            //建立一條線：MyLocation -> 路徑第一個點

            List<SAILS.GeoNode> effectNodes = new ArrayList<>(routingManager.currentAllPathNodes);
            // The current location from sails, used as the start of the dashed line drawn below.
            SAILS.GeoNode lastNode = new SAILS.GeoNode(routingManager.sails.getLongitude(), routingManager.sails.getLatitude());
            lastNode.floornumber = routingManager.sails.getFloorNumber();
            lastNode.floorname = routingManager.sails.getFloor();
            lastNode.floorDesc = routingManager.sails.getFloor();

            // effectNodes is a copy of the stored path, and get(0) expects that path to be
            // non-empty.
            SAILS.GeoNode firstEffectNode =  effectNodes.get(0);

            // A fresh list is made on each run, so segments from the previous update are not
            // reused; floorRoutingPaths is emptied and refilled below.
            routingManager.newFloorPaths = new ArrayList<>();//新建effectNodeSMall

            ArrayList<GeoPoint> tempGeoPoints = new ArrayList<>();
            routingManager.newFloorPaths.add(tempGeoPoints);
            routingManager.floorRoutingPaths.clear();//清空effectNodes

            boolean mLastNodeIsNotOnThisFloor = true;
            int effectNodeSmallOrderInTheEffectNodesFloor = 0;
            // The rounded path is also kept on the manager in currentAllPathRoundNodes, and the
            // same floor splitting as for the GPS nodes follows.
            routingManager.currentAllPathRoundNodes = routingManager.roundCorners(routingManager.currentAllPathNodes, 50.0);
            for (SAILS.GeoNode geoNode : routingManager.currentAllPathRoundNodes) {
                if (Math.abs(geoNode.latitude) > 90 || Math.abs(geoNode.longitude) > 180) {
                    continue;
                }

                if (routingManager.mapView.getCurrentBrowseFloorName() == null) {
                    continue;
                }

                if (geoNode.floorname != null) {
                    if (geoNode.floorname.equals(routingManager.mapView.getCurrentBrowseFloorName())) {//選到樓層與我存的樓層相同，會加入顯示
                        routingManager.newFloorPaths.get(effectNodeSmallOrderInTheEffectNodesFloor).add(new GeoPoint(geoNode.latitude, geoNode.longitude));
                        mLastNodeIsNotOnThisFloor = false;
                    } else {//選到樓層與我存的樓層不同
                        if (!mLastNodeIsNotOnThisFloor) {
                            effectNodeSmallOrderInTheEffectNodesFloor++;
                            routingManager.newFloorPaths.add(new ArrayList<>());
                            mLastNodeIsNotOnThisFloor = true;
                        }
                    }
                }
            }

            boolean isChange = false;
            if (routingManager.newFloorPaths.size() == routingManager.floorRoutingPaths.size()) {
                int effectNodeSmallOrderInTheEffectNodesFloorNumber = 0;
                for (List<GeoPoint> effectNodeSmall : routingManager.newFloorPaths) {
                    if (effectNodeSmall.size() == routingManager.floorRoutingPaths.get(effectNodeSmallOrderInTheEffectNodesFloorNumber).size()) {
                        int effectNodeOrderInTheEffectNodeSmallFloor = 0;
                        for (GeoPoint geoPoint : effectNodeSmall) {
                            if (geoPoint.latitude != routingManager.floorRoutingPaths.get(effectNodeSmallOrderInTheEffectNodesFloorNumber)
                                    .get(effectNodeOrderInTheEffectNodeSmallFloor).latitude || geoPoint.longitude != routingManager.floorRoutingPaths.get(effectNodeSmallOrderInTheEffectNodesFloorNumber)
                                    .get(effectNodeOrderInTheEffectNodeSmallFloor).longitude)
                            {
                                isChange = true;
                                break;
                            }
                            effectNodeOrderInTheEffectNodeSmallFloor++;
                        }
                    }
                    effectNodeSmallOrderInTheEffectNodesFloorNumber++;
                }
            } else {
                isChange = true;
            }

            // Without a change, the overlay keeps its previous content and neither the redraw nor
            // the finish notification happens.
            if (!isChange){
                return;
            }


            routingManager.overlay.getOverlayItems().clear();
            routingManager.overlay.getOverlayItems().addAll(list);


            for (List<GeoPoint> aGPSList : routingManager.newFloorPaths) {
                PolygonalChain chain = new PolygonalChain(aGPSList);
                routingManager.floorRoutingPaths.add(aGPSList);
                PolylineWithSmallArrow pc = new PolylineWithSmallArrow(new PolygonalChain(null), routingManager.pathPaint, 10);
                PolylineWithSmallArrow pc2 = new PolylineWithSmallArrow(new PolygonalChain(null), routingManager.pathStrokePaint, 10);
                pc.setPolygonalChain(chain);
                pc2.setPolygonalChain(chain);
                // For each segment the stroke line pc2 goes into the list before pc, and both
                // share the same chain.
                routingManager.overlay.getOverlayItems().add(pc2);
                routingManager.overlay.getOverlayItems().add(pc);
            }

            // The dashed line from the current location to the first path node is drawn only when
            // routing starts from MY_LOCATION, neither hide flag is set and the user is on the
            // browsed floor.
            if (routingManager.startRegion == PathRoutingManager.MY_LOCATION && !routingManager.sails.hideLocationLine && !routingManager.myLocationLineDisabled) {
                if (lastNode.floorname.equals(routingManager.mapView.getCurrentBrowseFloorName())) {
                    List<GeoPoint> points = new ArrayList<>();
                    points.add(new GeoPoint(lastNode.latitude, lastNode.longitude));
                    points.add(new GeoPoint(firstEffectNode.latitude,firstEffectNode.longitude));
                    PolygonalChain chain = new PolygonalChain(points);
                    Polyline p = new Polyline(chain, routingManager.dashedPaint);
                    routingManager.overlay.getOverlayItems().add(p);
                }
            }

            routingManager.mapView.redraw();//每次路經更新都會做
            // Posting through a Handler on the main looper runs the finish report on the UI thread
            // about 200 ms later; the listener is checked only here, at posting time.
            if (routingManager.listener != null)
                new Handler(Looper.getMainLooper()).postDelayed(new RouteDrawFinishTask(this), 200);
        }
    }
}
