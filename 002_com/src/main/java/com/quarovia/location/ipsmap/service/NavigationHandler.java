/*
 * Turns an indoor route, given as an ordered list of SAILS.GeoNode points that may span several
 * floors, into NavigationData prompt entries, and on each position update picks the entry and the
 * text and voice prompt to show. Building a route prunes near-duplicate points and splits the rest
 * into runs of consecutive same-floor points. It then adds a turn entry wherever the angle between
 * two legs falls in a band around 45, 90, 270 or 315 degrees, a floor-change entry at the end of
 * every run but the last, and a closing entry at the final point. Each rebuild carries over voice
 * point state from earlier entries at the same coordinates, so prompts already armed or played
 * keep their status. getNavigationData repeats that build, drops leading entries off the user's
 * floor, then tests in a fixed order for turning round, leaving the route, nearing the
 * destination, changing floor, turning and going straight, marking the matching voice point READY.
 */
package com.quarovia.location.ipsmap.service;

import android.content.Context;
import android.text.TextUtils;

import com.quarovia.location.R;
import com.quarovia.location.ipsmap.IpsLocationSDK;
import com.quarovia.location.ipsmap.utils.L;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationHandler {
    /**
     * Log tag passed to L by the route builders and the prompt selection.
     */
    private static String TAG = "com.quarovia.location.ipsmap.service.NavigationHandler";
    /**
     * Half-width of each turn band in degrees: a turn angle counts as code 2 from 67.5 to 112.5,
     * code 1 from 247.5 to 292.5, code 4 from 22.5 to 67.5 and code 3 from 292.5 to 337.5.
     */
    private static double ONE_PEACE = 22.5; //判断转向时允许的角度偏差

    /**
     * Prompt entries in route order; index 0 is the next waypoint the user walks to. The list is
     * rebuilt on every getNavigationData call and then trimmed at the front to the user's floor.
     */
    private List<NavigationData> navigationDatas = new ArrayList<>();
    /**
     * Runs of consecutive route points sharing one floor number, in route order; the first node of
     * each run is where the route enters that floor.
     */
    private List<List<SAILS.GeoNode>> onPathAllPointsByFloorNumber = new ArrayList<>();
    /**
     * Last distance that getMapDistanceByLngLat returned without throwing; getDistance falls back
     * to it, and it is 0.0 until the first successful call.
     */
    private double mapDistanceByLngLat;
    /**
     * Head entry remembered by removePreFirstPoint from one call to the next; null until that
     * method first finds a non-empty list.
     */
    private NavigationData preFirstNavigationData;

    /**
     * True when the previous getNavigationData call saw the user heading more than 90 degrees away
     * from the route direction; read before being overwritten so a turn-round prompt needs two
     * readings in a row.
     */
    private boolean isNegativeDirectionStart = false;
    /**
     * Cache returned by getCurrentFloorLastSelf when no entry on the floor has a nonzero self; the
     * constructor sets it to 0 and clear leaves it as it is.
     */
    private int currentFloorLastSelf = 0;

    public NavigationHandler(SAILS mSails, List<SAILS.GeoNode> bearPointsAtFloor) {
        // Reset so a new handler does not report a self value before any entry supplies one.
        currentFloorLastSelf = 0;
        // Pruning must run before the build because both work on the same list, which the caller
        // owns and which is changed in place.
        removeSimilarPoints(mSails,bearPointsAtFloor);
        navigationHandlersForMultiFloor(bearPointsAtFloor);
    }

    /**
     * 获取某层各路段的第一个点
     *
     * @param atFloor
     * @return
     */
    private List<SAILS.GeoNode> getFirstGeoNodesByFloorNumber(int atFloor) {
        // A route can visit a floor more than once, so several run starts may match; floors
        // 1,1,2,1 with atFloor 1 give two nodes, the first point and the last.
        List<SAILS.GeoNode> twoGeoNodes = new ArrayList<>();
        for (int i = 0; i < onPathAllPointsByFloorNumber.size(); i++) {
            // Runs are never empty, because classifyByFloorNumber adds a node to every run it
            // opens, so get(0) always has an element.
            SAILS.GeoNode geoNode = onPathAllPointsByFloorNumber.get(i).get(0);
            if (atFloor == geoNode.floornumber) {
                twoGeoNodes.add(geoNode);
            }
        }
        return twoGeoNodes;
    }

    /**
     * 如果在同一楼层，不同建筑同一楼层，则返回null
     *
     * @param mSails
     * @param currentGeoNode
     * @param atFloor
     * @return
     */
    private SAILS.GeoNode getFirstGeoNodeByFloorNumber(SAILS mSails,SAILS.GeoNode currentGeoNode,int atFloor) {
        // The building containing the user decides whether a run start must also lie in that same
        // building.
        LocationRegion inBuilding = mSails.getInBuildingName(currentGeoNode.longitude, currentGeoNode.latitude);
        String inBuildingName = null;
        if (inBuilding != null) {
            inBuildingName = inBuilding.label;
        }
        for (int i = 0; i < onPathAllPointsByFloorNumber.size(); i++) {
            SAILS.GeoNode twoGeoNode = onPathAllPointsByFloorNumber.get(i).get(0);
            // Without a building name (no region, or an empty label) the floor number alone
            // decides, and the first run on that floor in route order wins.
            if (!TextUtils.isEmpty(inBuildingName)) {
                LocationRegion twoBuildingName = mSails.getInBuildingName(twoGeoNode.longitude, twoGeoNode.latitude);
                // When the user is in a named building, a candidate whose building lookup is null
                // or unnamed never matches.
                if (twoBuildingName != null && twoBuildingName.label != null && twoBuildingName.label.equals(inBuildingName) && atFloor == twoGeoNode.floornumber) {
                    return twoGeoNode;
                }
            } else {
                if (atFloor == twoGeoNode.floornumber){
                    return twoGeoNode;
                }
            }
        }
        // Null when no run starts on atFloor (in that building); getNavigationData still passes
        // the result to getDistance, which then falls back to the last good distance.
        return null;
    }

    /**
     * 这个算法是基于：同一建筑同一楼层情况
     * 获取本楼层内间隔几个点的点
     */
    private NavigationData getIndexNavigationDataByFloor(SAILS mSails,SAILS.GeoNode geoNode,int offset,int atFloor){
        // Result of the last pairing tried; returned once the break fires.
        NavigationData indexNavigationData = null;
        LocationRegion inBuilding = mSails.getInBuildingName(geoNode.longitude, geoNode.latitude);
        String inBuildingName = null;
        if (inBuilding != null) {
            inBuildingName = inBuilding.label;
        }
        // The field is never set to null in this class, so the loop ends only through the bounds
        // return or a break.
        for (int i = 0; navigationDatas != null; i++){
            // Running past the list end means no pair of entries on atFloor exists at this offset.
            if (i + offset >= navigationDatas.size()){
                return null;
            }
            NavigationData sourceNavigationData = navigationDatas.get(i);
            // Pairs entry i with the entry offset places later; with floors 1,1,2,2,2, atFloor 2
            // and offset 1, i=2 is the first pair with both on floor 2, so entry 3 is returned.
            indexNavigationData = navigationDatas.get(i + offset);
            SAILS.GeoNode geoNode1 = sourceNavigationData.getGeoNode();
            SAILS.GeoNode geoNode2 = indexNavigationData.getGeoNode();
            // With a building name, the later entry must also lie in that building; only its
            // building is looked up, while both entries must be on atFloor.
            if (!TextUtils.isEmpty(inBuildingName)){
                LocationRegion nextInBuilding = mSails.getInBuildingName(geoNode2.longitude, geoNode2.latitude);
                if (nextInBuilding != null && nextInBuilding.label != null && nextInBuilding.label.equals(inBuildingName) && atFloor == geoNode1.floornumber && atFloor == geoNode2.floornumber){
                    break;
                }
            } else {
                if (atFloor == geoNode1.floornumber && atFloor == geoNode2.floornumber){
                    break;
                }
            }
        }
        return indexNavigationData;
    }

    /**
     * 统计某楼层的导航数据个数
     *
     * @param atFloor
     * @return
     */
    private int getCurrentFloorNavigationDataSize(int atFloor) {
        // Counts every entry on the floor, including entries from later visits to the same floor.
        int dataSize = 0;
        for (int i = 0; i < navigationDatas.size(); i++) {
            NavigationData navigationData = navigationDatas.get(i);
            SAILS.GeoNode geoNode = navigationData.getGeoNode();
            if (atFloor == geoNode.floornumber) {
                dataSize++;
            }
        }
        return dataSize;
    }

    /**
     * 获取某楼层的最后一个导航数据
     *
     * @param atFloor
     * @return
     */
    private NavigationData getFloorLastNavigationData(int atFloor) {
        // Stops one short of the end so i+1 is valid; the list's last entry is never returned, so
        // the floor holding the route end gives null.
        for (int i = 0; i < navigationDatas.size() - 1; i++) {
            NavigationData currentFloorLastNavigationData = navigationDatas.get(i);
            NavigationData currentFloorNextNavigationData = navigationDatas.get(i + 1);
            // Returns the first entry on atFloor whose successor is on another floor; with floors
            // 3,3,4,4, atFloor 3 gives entry 1 and atFloor 4 gives null.
            if (atFloor == currentFloorLastNavigationData.getGeoNode().floornumber && atFloor != currentFloorNextNavigationData.getGeoNode().floornumber) {
                return currentFloorLastNavigationData;
            }
        }
        return null;
    }

    /**
     * 类型(1:楼梯;2:电梯;3:扶梯)，默认为1
     *
     * @return
     */
    private int getChangeFloorMode(SAILS.GeoNode geoNode) {
        // Starts at 1, so a null node, region or subtype, or an unknown subtype, all yield 1.
        int result = 1;
        if (geoNode != null) {
            // Callers pass the first node of the next run, so the mode follows the region where
            // the user arrives.
            LocationRegion belongsRegion = geoNode.BelongsRegion;
            if (belongsRegion != null) {
                String str = belongsRegion.subtype;
                if (str != null) {
                    switch (str) {
                        case "elevator":
                            result = 2;
                            break;
                        case "escalator":
                            result = 3;
                            break;
                        case "stair":
                            result = 1;
                            break;
                    }
                }
            }
        }
        return result;
    }

    private NavigationData getGoStraightData(double currentFloorDis,NavigationData currentNavigationData) {
        List<NavigationData.VoicePoint> voicePoints = currentNavigationData.getVoicePoints();
        // Shown text is the go-straight phrase, the whole distance (at least 1, see
        // getDistanceShow) and the unit; the voice text is the bare phrase.
        String currentFloorText = IpsLocationSDK.context.getString(R.string.ipsmap_go_straight) + getDistanceShow(currentFloorDis) + IpsLocationSDK.context.getString(R.string.ipsmap_mile_3);
        String currentFloorVoiceText = IpsLocationSDK.context.getString(R.string.ipsmap_go_straight);
        currentNavigationData.setNavigationText(currentFloorText);
        currentNavigationData.setNavigationVoiceText(currentFloorVoiceText);
        // Code 0 is the straight direction in getDirection.
        currentNavigationData.setNaviDirection(0);
        currentNavigationData.setVoicePointIndex(NavigationData.INDEX_STRAIGHT);
        // OFF or FAILED may be re-armed, READY or PLAYED are left alone; with a milestone of 20
        // and a floor offset of 2 it arms once the distance is 18 or more.
        if (voicePoints.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_OFF || voicePoints.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_FAILED) {
            if (currentFloorDis >= voicePoints.get(NavigationData.INDEX_STRAIGHT).getMilestone() - voicePoints.get(NavigationData.INDEX_STRAIGHT).getFloorOffset()) {
                voicePoints.get(NavigationData.INDEX_STRAIGHT).setPlayStatus(NavigationData.STATUS_READY);
            }
        }
        return currentNavigationData;
    }

    private NavigationData getContinueGoStraightData(double currentFloorDis,NavigationData currentNavigationData,int naviInex) {
        List<NavigationData.VoicePoint> voicePoints = currentNavigationData.getVoicePoints();
        String currentFloorText = IpsLocationSDK.context.getString(R.string.ipsmap_go_straight) + getDistanceShow(currentFloorDis) + IpsLocationSDK.context.getString(R.string.ipsmap_mile_3);
        // Voice uses the continue-straight phrase, while the shown text has the same form as in
        // getGoStraightData.
        String currentFloorVoiceText = IpsLocationSDK.context.getString(R.string.ipsmap_go_stright_continue);
        currentNavigationData.setNavigationText(currentFloorText);
        currentNavigationData.setNavigationVoiceText(currentFloorVoiceText);
        currentNavigationData.setNaviDirection(0);
        // The tier index passed in selects which straight voice point this prompt owns.
        currentNavigationData.setVoicePointIndex(naviInex);
        // Only OFF re-arms here; unlike getGoStraightData, a FAILED tier stays as it is.
        if (voicePoints.get(currentNavigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
            if (currentFloorDis >= voicePoints.get(naviInex).getMilestone() - voicePoints.get(naviInex).getFloorOffset()) {
                voicePoints.get(naviInex).setPlayStatus(NavigationData.STATUS_READY);
            }
        }
        return currentNavigationData;
    }

    /**
     * 移除连续的点
     */
    private synchronized void removeSimilarPoints(SAILS mSails,List<SAILS.GeoNode> pointsAtFloor) {
        // Null means there is nothing to prune.
        if (pointsAtFloor == null) {
            return;
        }
        for (int i = 0; i < pointsAtFloor.size() - 1; i++) {
            SAILS.GeoNode firstGeoNode = pointsAtFloor.get(i);
            SAILS.GeoNode twoGeoNode = pointsAtFloor.get(i + 1);
            // The later point of a pair is dropped only when it is under 0.5 from the earlier one,
            // on the same floor, and has no region or a region whose self is 0; the earlier point
            // is always kept.
            if (getDistance(mSails,firstGeoNode, twoGeoNode) < 0.5 && firstGeoNode.floornumber == twoGeoNode.floornumber && (twoGeoNode.BelongsRegion == null || twoGeoNode.BelongsRegion.self == 0)) {
                pointsAtFloor.remove(i + 1);
                // Setting i to -1 makes the loop restart at index 0 after the increment; with A,
                // B, C each 0.3 apart, B is removed, then C is compared with A at 0.6 and kept.
                i = -1;
            }
        }
    }

    private double getDegreeDiff(SAILS.GeoNode firstGeoNode, SAILS.GeoNode twoGeoNode, SAILS.GeoNode threeGeoNode) {
        // Bearing of the leg entering the corner (first to second node); degree2 is the leg
        // leaving it.
        double degree = SAILS.GetBearDegree(firstGeoNode.longitude, firstGeoNode.latitude, twoGeoNode.longitude, twoGeoNode.latitude);
        double degree2 = SAILS.GetBearDegree(twoGeoNode.longitude, twoGeoNode.latitude, threeGeoNode.longitude, threeGeoNode.latitude);
        // Negative differences get 360 added; legs at 350 then 80 give -270 and so 90, which lands
        // in the code 2 band.
        double degreeDiff = degree2 - degree;
        if (degreeDiff < 0) {
            degreeDiff += 360;
        }
        return degreeDiff;
    }

    private void removePreFirstPoint(double currentFloorDistance) {
        //首次计算且距离小于3米时，移除第一个值
        if (navigationDatas.size() > 0 && preFirstNavigationData == null && currentFloorDistance < 3) {
            navigationDatas.remove(0);
        }
        // Drops the head when the previously remembered head is now second in the list at the same
        // floor and coordinates and the floor distance is at most 6.
        if (navigationDatas.size() > 1 && preFirstNavigationData != null && preFirstNavigationData.getGeoNode().floornumber == navigationDatas.get(1).getGeoNode().floornumber &&
                preFirstNavigationData.getGeoNode().latitude == navigationDatas.get(1).getGeoNode().latitude &&
                preFirstNavigationData.getGeoNode().longitude == navigationDatas.get(1).getGeoNode().longitude && currentFloorDistance <= 6) {
            navigationDatas.remove(0);
        }
        if (navigationDatas.size() > 0) {
            // Remembered for the next call; an empty list keeps the older value.
            preFirstNavigationData = navigationDatas.get(0);
        }
    }

    private String getDirection(int direct) {
        // Codes: 0 straight, 1 left, 2 right, 3 and 4 the 315 and 45 degree bands, 8 and 9 the
        // doubled left and right turns, 6 up and 7 down; any other code, including 5 and 10, gives
        // the go-along text.
        String result = "";
        switch (direct) {
            case 0:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_go_straight);
                break;
            case 1:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_go_left);
                break;
            case 2:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_go_right);
                break;
            case 3:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_go_left_header);
                break;
            case 4:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_go_right_header);
                break;
            case 8:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_go_left_back);
                break;
            case 9:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_go_right_back);
                break;
            case 6:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_please_upstairs);
                break;
            case 7:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_please_downstairs);
                break;
            default:
                result = IpsLocationSDK.context.getString(R.string.ipsmap_go_along);
                break;
        }
        return result;
    }

    private int getDistanceShow(double distance) {
        int result = 1;
        // Whole metres rounded down with a minimum of 1: 12.9 gives 12, 0.7 gives 1, and a
        // negative or NaN distance also gives 1, since (int) of NaN is 0.
        if ((int) Math.floor(distance) > 0) {
            result = (int) Math.floor(distance);
        }
        return result;
    }

    /**
     * 如果发生异常，则返回上一次计算的距离
     *
     * @param currentGeoNode
     * @param nextGeoNode
     * @return
     */
    private double getDistance(SAILS mSails,SAILS.GeoNode currentGeoNode, SAILS.GeoNode nextGeoNode) {
        // Preloaded with the last good distance so a failure returns it; a null node also fails
        // inside the try, since its fields are read there.
        double result = mapDistanceByLngLat;
        try {
            result = mSails.getMapDistanceByLngLat(currentGeoNode.longitude, currentGeoNode.latitude, nextGeoNode.longitude, nextGeoNode.latitude);
            // Only a successful call updates the fallback.
            mapDistanceByLngLat = result;
        } catch (Exception e) {

        }
        return result;
    }


    public void clear() {
        // Empties both lists only; the remembered head, direction flag, last distance and self
        // cache keep their values.
        if (navigationDatas != null) {
            navigationDatas.clear();
        }
        if (onPathAllPointsByFloorNumber != null) {
            onPathAllPointsByFloorNumber.clear();
        }
    }

    public boolean isNaN(double v) {
        // NaN is the only double that does not equal itself.
        return v != v;
    }

    /**
     * 按楼层的不同，对点进行分类
     *
     * @param pointsList
     */
    public synchronized void classifyByFloorNumber(List<SAILS.GeoNode> pointsList) {
        if (pointsList == null) {
            return;
        }
        // Runs are rebuilt from scratch on each call.
        onPathAllPointsByFloorNumber.clear();
        // Sentinel that differs from a real floor number, so the first point opens a run.
        int currentFloor = -1000;
        List<SAILS.GeoNode> floorGeoNodes = null;
        boolean isChangeFloor = false;
        for (int i = 0; i < pointsList.size(); i++) {
            // Each point is compared with the previous one only; floors 1,1,2,1 give runs [1,1],
            // [2] and [1].
            if (currentFloor != pointsList.get(i).floornumber) {
                isChangeFloor = true;
            }

            if (isChangeFloor) {
                currentFloor = pointsList.get(i).floornumber;
                // Null only before the first run opens, so nothing empty is ever added.
                if (floorGeoNodes != null) {
                    onPathAllPointsByFloorNumber.add(floorGeoNodes);
                }
                floorGeoNodes = new ArrayList<>();
                isChangeFloor = false;
            }
            if (floorGeoNodes != null) {
                floorGeoNodes.add(pointsList.get(i));
            }
        }
        // Flushes the last open run; an empty input leaves no runs at all.
        if (floorGeoNodes != null) {
            onPathAllPointsByFloorNumber.add(floorGeoNodes);
        }
    }


    /**
     * 多楼层导航数据初始化
     *
     * @param pointsList
     * @return
     */
    public synchronized void navigationHandlersForMultiFloor(List<SAILS.GeoNode> pointsList) {
        //按楼层分类节点
        classifyByFloorNumber(pointsList);

        //处理节点数据
        List<NavigationData> navigationDataList = new ArrayList<>();
        // Every run except the last gets a floor-change entry at its end; the last run goes
        // through navigationHandlersForSingleFloor instead.
        for (int i = 0; i < onPathAllPointsByFloorNumber.size() - 1; i++) {
            List<SAILS.GeoNode> floorGeoNodes = onPathAllPointsByFloorNumber.get(i);
            if (floorGeoNodes == null) {
                return;
            }
            int floorGeoNodesLength = floorGeoNodes.size();
            // A single-point run has no legs to measure, so it yields just a floor-change entry
            // without self or subtype.
            if (floorGeoNodesLength == 1) {
                SAILS.GeoNode lastGeoNode = floorGeoNodes.get(floorGeoNodesLength - 1);
                SAILS.GeoNode nextFloorFirstGeoNode = onPathAllPointsByFloorNumber.get(i + 1).get(0);
                // Code 6 (up) when the next run's floor number is higher, otherwise code 7 (down).
                if (nextFloorFirstGeoNode.floornumber > lastGeoNode.floornumber) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(lastGeoNode);
                    navigationData.setNaviDirection(6);
                    // Stored as a decimal string; getNavigationData parses it back with
                    // Integer.parseInt.
                    navigationData.setToFloor(nextFloorFirstGeoNode.floornumber + "");
                    // Mode is taken from the first node on the arrival floor.
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextFloorFirstGeoNode));
                    navigationDataList.add(navigationData);
                } else {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(lastGeoNode);
                    navigationData.setNaviDirection(7);
                    navigationData.setToFloor(nextFloorFirstGeoNode.floornumber + "");
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextFloorFirstGeoNode));
                    navigationDataList.add(navigationData);
                }
                continue;
            }
            // Slides over every three consecutive points; the middle node j+1 is the corner that
            // gets the entry.
            for (int j = 0; j < floorGeoNodesLength - 2; j++) {
                double degree = getDegreeDiff(floorGeoNodes.get(j), floorGeoNodes.get(j + 1), floorGeoNodes.get(j + 2));
                // Tested in this order, so a boundary angle of 67.5 matches code 2 before code 4;
                // angles from 0 to 22.5, 112.5 to 247.5 or 337.5 to 360 add no entry.
                if (degree >= (90 - ONE_PEACE) && degree <= (90 + ONE_PEACE)) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(floorGeoNodes.get(j + 1));
                    navigationData.setNaviDirection(2);
                    navigationDataList.add(navigationData);
                } else if (degree >= (270 - ONE_PEACE) && degree <= (270 + ONE_PEACE)) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(floorGeoNodes.get(j + 1));
                    navigationData.setNaviDirection(1);
                    navigationDataList.add(navigationData);
                } else if (degree >= (45 - ONE_PEACE) && degree <= (45 + ONE_PEACE)) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(floorGeoNodes.get(j + 1));
                    navigationData.setNaviDirection(4);
                    navigationDataList.add(navigationData);
                } else if (degree >= (315 - ONE_PEACE) && degree <= (315 + ONE_PEACE)) {
                    NavigationData navigationData = new NavigationData();
                    navigationData.setGeoNode(floorGeoNodes.get(j + 1));
                    navigationData.setNaviDirection(3);
                    navigationDataList.add(navigationData);
                }
            }
            LocationRegion locationRegion = floorGeoNodes.get(floorGeoNodes.size() - 1).BelongsRegion;
            NavigationData navigationData = new NavigationData();
            SAILS.GeoNode lastGeoNode = floorGeoNodes.get(floorGeoNodesLength - 1);
            SAILS.GeoNode nextFloorFirstGeoNode = onPathAllPointsByFloorNumber.get(i + 1).get(0);
            // Adjacent runs always differ in floor, so exactly one of this branch and the next one
            // runs.
            if (nextFloorFirstGeoNode.floornumber > lastGeoNode.floornumber) {
                navigationData.setNaviDirection(6);
                navigationData.setToFloor(nextFloorFirstGeoNode.floornumber + "");
                navigationData.setChangeFloorMode(getChangeFloorMode(nextFloorFirstGeoNode));
                // self and subtype come from the last point's region, or the one before it when
                // the last has none; this run has at least two points, so index length-2 exists.
                if (floorGeoNodes.get(floorGeoNodes.size() - 1).BelongsRegion != null) {
                    navigationData.setSelf(floorGeoNodes.get(floorGeoNodes.size() - 1).BelongsRegion.self);
                    navigationData.setSubtype(floorGeoNodes.get(floorGeoNodes.size() - 1).BelongsRegion.subtype);
                } else if (floorGeoNodes.get(floorGeoNodesLength - 2).BelongsRegion != null) {
                    navigationData.setSelf(floorGeoNodes.get(floorGeoNodesLength - 2).BelongsRegion.self);
                    navigationData.setSubtype(floorGeoNodes.get(floorGeoNodesLength - 2).BelongsRegion.subtype);
                } else {
                    // Neither of the last two points has a region, so self and subtype stay unset.
                    L.e(TAG, "last has pointer");
                }
            }
            if (lastGeoNode.floornumber > nextFloorFirstGeoNode.floornumber) {
                navigationData.setNaviDirection(7);
                navigationData.setToFloor(nextFloorFirstGeoNode.floornumber + "");
                navigationData.setChangeFloorMode(getChangeFloorMode(nextFloorFirstGeoNode));
                if (floorGeoNodes.get(floorGeoNodes.size() - 1).BelongsRegion != null) {
                    navigationData.setSelf(floorGeoNodes.get(floorGeoNodes.size() - 1).BelongsRegion.self);
                    navigationData.setSubtype(floorGeoNodes.get(floorGeoNodes.size() - 1).BelongsRegion.subtype);
                } else if (floorGeoNodes.get(floorGeoNodesLength - 2).BelongsRegion != null) {
                    navigationData.setSelf(floorGeoNodes.get(floorGeoNodesLength - 2).BelongsRegion.self);
                    navigationData.setSubtype(floorGeoNodes.get(floorGeoNodesLength - 2).BelongsRegion.subtype);
                } else {
                    L.e(TAG, "last has pointer");
                }
            }
            // Appended after this run's turn entries, which keeps the list in route order.
            navigationData.setGeoNode(lastGeoNode);
            navigationDataList.add(navigationData);
        }
        // The last run gets its turn entries and the closing entry; with no runs the list stays
        // empty.
        if (onPathAllPointsByFloorNumber.size() > 0) {
            List<SAILS.GeoNode> floorGeoNodes = onPathAllPointsByFloorNumber.get(onPathAllPointsByFloorNumber.size() - 1);
            navigationHandlersForSingleFloor(floorGeoNodes, navigationDataList);
        }

        // Walks backward so each entry is compared with its predecessor; preFloor is set on the
        // first entry after every floor change, and index 0 never gets one.
        for (int i = navigationDataList.size() - 1; i > 0; i--) {
            NavigationData navigationData = navigationDataList.get(i);
            NavigationData preNavigationData = navigationDataList.get(i - 1);
            if (navigationData.getGeoNode().floornumber != preNavigationData.getGeoNode().floornumber) {
                navigationData.setPreFloor(preNavigationData.getGeoNode().floornumber + "");
            }
        }

        // Merges voice state from the current entries before replacing them.
        setNavigationDatas(navigationDataList);
    }

    public synchronized void setNavigationDatas(List<NavigationData> navigationDataList) {
        // A null or empty new list leaves the current entries in place.
        if (navigationDataList != null && navigationDataList.size() > 0) {
            if (navigationDatas != null && navigationDatas.size() > 0) {
                for (int i = 0; i < navigationDataList.size(); i++) {
                    // Every old entry is checked with no break, so when several sit at the same
                    // point the last one's voice state wins.
                    for (int j = 0; j < navigationDatas.size(); j++) {
                        SAILS.GeoNode geoNode1 = navigationDatas.get(j).getGeoNode();
                        SAILS.GeoNode geoNode2 = navigationDataList.get(i).getGeoNode();
                        // Positions must match exactly as doubles, including floor number.
                        if (geoNode1.latitude == geoNode2.latitude && geoNode1.longitude == geoNode2.longitude && geoNode1.floornumber == geoNode2.floornumber) {
                            navigationDataList.get(i).setVoicePoints(navigationDatas.get(j).getVoicePoints());
                            navigationDataList.get(i).setVoicePointIndex(navigationDatas.get(j).getVoicePointIndex());
                        }
                    }
                }
            }
            // Cleared and refilled in place rather than swapped for the new list.
            navigationDatas.clear();
            navigationDatas.addAll(navigationDataList);
        }
    }

    public void setNavigationData(NavigationData navigationData) {
        // Copies voice points into the first stored entry at the same exact coordinates and floor,
        // then stops; no match changes nothing.
        if (navigationDatas != null && navigationDatas.size() > 0) {
            for (int j = 0; j < navigationDatas.size(); j++) {
                SAILS.GeoNode geoNode1 = navigationDatas.get(j).getGeoNode();
                SAILS.GeoNode geoNode2 = navigationData.getGeoNode();
                if (geoNode1.latitude == geoNode2.latitude && geoNode1.longitude == geoNode2.longitude && geoNode1.floornumber == geoNode2.floornumber) {
                    navigationDatas.get(j).setVoicePoints(navigationData.getVoicePoints());
                    return;
                }
            }
        }
    }

    public List<NavigationData> getCurrentFloorFirstData(SAILS mSails,int atFloor) {
        List<NavigationData> firstDatas = new ArrayList<>();
        // Starts of runs on the floor; each is paired with every entry that qualifies below.
        List<SAILS.GeoNode> firstGeoNodesByFloorNumber = getFirstGeoNodesByFloorNumber(atFloor);
        for (int i = 0; i < firstGeoNodesByFloorNumber.size(); i++) {
            SAILS.GeoNode currentFloorFirstGeoNode = firstGeoNodesByFloorNumber.get(i);
            for (int j = 0; j < navigationDatas.size(); j++) {
                NavigationData navigationData = navigationDatas.get(j);
                if (currentFloorFirstGeoNode != null) {
                    // Only entries on atFloor with preFloor set qualify, i.e. the first entry
                    // after a floor change; two such entries give two results for one run start.
                    if (navigationData.getGeoNode().floornumber == atFloor && navigationData.getPreFloor() != null) {
                        LocationRegion inBuilding = mSails.getInBuildingName(currentFloorFirstGeoNode.longitude, currentFloorFirstGeoNode.latitude);
                        LocationRegion navigationDataInBuilding = mSails.getInBuildingName(navigationData.getGeoNode().longitude, navigationData.getGeoNode().latitude);
                        // Added when both lookups name the same building.
                        if (inBuilding != null && navigationDataInBuilding != null &&
                                inBuilding.label != null && navigationDataInBuilding.label != null && inBuilding.label.equals(navigationDataInBuilding.label)) {
                            // The new entry carries only the run-start node and the preFloor of
                            // the matched entry.
                            NavigationData navigationData1 = new NavigationData();
                            navigationData1.setGeoNode(currentFloorFirstGeoNode);
                            navigationData1.setPreFloor(navigationData.getPreFloor());
                            firstDatas.add(navigationData1);
                        }
                        // Also added when either lookup finds no building; when both are found but
                        // a label is null, nothing is added.
                        if (inBuilding == null || navigationDataInBuilding == null) {
                            NavigationData navigationData1 = new NavigationData();
                            navigationData1.setGeoNode(currentFloorFirstGeoNode);
                            navigationData1.setPreFloor(navigationData.getPreFloor());
                            firstDatas.add(navigationData1);
                        }
                    }
                }
            }
        }
        return firstDatas;
    }

    /**
     * 当前楼层需要换层的导航数据，用于显示
     *
     * @param atFloor
     * @return
     */
    public List<NavigationData> getCurrentFloorLastData(int atFloor) {
        List<NavigationData> firstDatas = new ArrayList<>();
        for (int j = 0; j < navigationDatas.size(); j++) {
            NavigationData navigationData = navigationDatas.get(j);
            // toFloor is set only on floor-change entries, so this yields the ends of runs on that
            // floor; the list holds the stored entries themselves.
            if (navigationData.getGeoNode().floornumber == atFloor && navigationData.getToFloor() != null) {
                NavigationData navigationData1 = navigationData;
                firstDatas.add(navigationData1);
            }
        }
        return firstDatas;
    }

    /**
     * 单楼层导航数据初始化
     *
     * @param pointsList
     * @return
     */
    public synchronized void navigationHandlersForSingleFloor(List<SAILS.GeoNode> pointsList, List<NavigationData> navigationDataList) {
        // Null means no points, so nothing is appended.
        if (pointsList == null) {
            return;
        }
        //组装节点数据
        int pointsLength = pointsList.size();
        // Same turn bands and order as the multi-floor loop; fewer than three points add no turn
        // entries.
        for (int i = 0; i < pointsLength - 2; i++) {
            double degree = getDegreeDiff(pointsList.get(i), pointsList.get(i + 1), pointsList.get(i + 2));
            if (degree >= (90 - ONE_PEACE) && degree <= (90 + ONE_PEACE)) {
                NavigationData navigationData = new NavigationData();
                navigationData.setGeoNode(pointsList.get(i + 1));
                navigationData.setNaviDirection(2);
                navigationDataList.add(navigationData);
            } else if (degree >= (270 - ONE_PEACE) && degree <= (270 + ONE_PEACE)) {
                NavigationData navigationData = new NavigationData();
                navigationData.setGeoNode(pointsList.get(i + 1));
                navigationData.setNaviDirection(1);
                navigationDataList.add(navigationData);
            } else if (degree >= (45 - ONE_PEACE) && degree <= (45 + ONE_PEACE)) {
                NavigationData navigationData = new NavigationData();
                navigationData.setGeoNode(pointsList.get(i + 1));
                navigationData.setNaviDirection(4);
                navigationDataList.add(navigationData);
            } else if (degree >= (315 - ONE_PEACE) && degree <= (315 + ONE_PEACE)) {
                NavigationData navigationData = new NavigationData();
                navigationData.setGeoNode(pointsList.get(i + 1));
                navigationData.setNaviDirection(3);
                navigationDataList.add(navigationData);
            }
        }
        // Closing entry at the last route point with code 5, which getDirection shows as the
        // go-along text.
        NavigationData navigationData = new NavigationData();
        navigationData.setGeoNode(pointsList.get(pointsLength - 1));
        navigationData.setNaviDirection(5);
        navigationDataList.add(navigationData);
        // Logs every entry in the list handed in, including entries from earlier floors.
        for (int j = 0; j < navigationDataList.size(); j++) {
            L.d(TAG, navigationDataList.get(j).getNavigationText() + IpsLocationSDK.context.getString(R.string.ipsmap_floor3) + navigationDataList.get(j).getGeoNode().floornumber);
        }
    }

    /**
     * 根据当前位置计算导航提示数据
     *
     * @param currentFloorGeoNode
     * @param phoneDirection
     * @return
     */
    public synchronized NavigationData getNavigationData(SAILS.GeoNode currentFloorGeoNode, SAILS mSails, List<SAILS.GeoNode> bearPointsAtFloor, List<OverlayItem> overlayItems, ListOverlay foreArchLineOverlayAtFloor, SAILSMapView mapView, Context context, int phoneDirection) {
        //移除连续的点
        removeSimilarPoints(mSails,bearPointsAtFloor);
        //组装导航数据
        navigationHandlersForMultiFloor(bearPointsAtFloor);

        //移除不在当前楼层的前置数据
        while (currentFloorGeoNode != null && navigationDatas.size() > 0 && navigationDatas.get(0).getGeoNode().floornumber != currentFloorGeoNode.floornumber) {
            // Drops leading entries for floors the user is not on; with entry floors 1,1,2,2 and
            // the user on 2, the first two go, and if the floor never appears the list empties.
            navigationDatas.remove(0);
        }
        NavigationData currentNavigationData = new NavigationData();
        // Pruning and rebuilding have already run; a missing or NaN position only swaps the prompt
        // for the location message.
        if (currentFloorGeoNode == null || isNaN(currentFloorGeoNode.longitude) || isNaN(currentFloorGeoNode.latitude)) {
            currentNavigationData.setNavigationText(context.getString(R.string.ipsmap_location_msg));
            currentNavigationData.setNavigationVoiceText(context.getString(R.string.ipsmap_location_msg));
            return currentNavigationData;
        }
        // Returns a fresh entry with nothing set when no entries remain or the route is empty.
        if (navigationDatas.isEmpty() || bearPointsAtFloor == null || bearPointsAtFloor.isEmpty()) {
            return currentNavigationData;
        }
        // The head entry is the stored object, so prompts set on it below stay there until the
        // next rebuild replaces it.
        currentNavigationData = navigationDatas.get(0);
        SAILS.GeoNode nextGeoNode = currentNavigationData.getGeoNode();

        //以航点为标记点,判断是否到达航点
        double currentFloorNextGeoNodeDistance = getDistance(mSails,currentFloorGeoNode, nextGeoNode);
        // Distance to the head plus the legs between entries on this floor, used as the remaining
        // walk before a floor change or the end.
        double currentFloorDistance = getCurrentFloorDistance(mSails,currentFloorGeoNode);
        List<NavigationData.VoicePoint> voicePoints = currentNavigationData.getVoicePoints();
        // First point of the (already pruned) route list, used as the route's reference start.
        SAILS.GeoNode bearNextGeoNode = bearPointsAtFloor.get(0);
        double bearDistance = getDistance(mSails,currentFloorGeoNode, bearNextGeoNode);
        // User-to-waypoint distance minus route-start-to-waypoint distance; 12 and 10 give 2,
        // meaning the user is 2 farther from the waypoint than the route start is.
        double nextBearDistance = getDistance(mSails,currentFloorGeoNode, nextGeoNode) - getDistance(mSails,bearNextGeoNode, nextGeoNode);
        double degree = SAILS.GetBearDegree(bearNextGeoNode.longitude, bearNextGeoNode.latitude, nextGeoNode.longitude, nextGeoNode.latitude);
        // Angle between the user's heading and the route-start-to-waypoint direction; a heading of
        // 10 against a bearing of 190 gives -180 and so 180.
        degree = mSails.getUserHeading() - degree;
        if (degree < 0) {
            degree = degree + 360;
        }

        //回头路，记录上一次是否已经在反方向
        boolean wasNegativeDirection = false;
        // Strictly between 90 and 270 counts as facing away; wasNegativeDirection copies the
        // previous flag before it is overwritten, so it is true only on the second such reading in
        // a row.
        if (degree < 270 && degree > 90) {
            wasNegativeDirection = isNegativeDirectionStart;
            isNegativeDirectionStart = true;
        } else {
            isNegativeDirectionStart = false;
        }

        //判断是否走过头，倒退，请向后转
        if (nextBearDistance > voicePoints.get(NavigationData.INDEX_TURN_ROUND).getMilestone() && wasNegativeDirection && phoneDirection != 0 && currentFloorDistance > voicePoints.get(NavigationData.INDEX_TURN_ROUND).getMilestone() + voicePoints.get(NavigationData.INDEX_TURN_ROUND).getCeilOffset()) {
            String currentFloorText = IpsLocationSDK.context.getString(R.string.ipsmap_go_round);
            String currentFloorVoiceText = IpsLocationSDK.context.getString(R.string.ipsmap_go_round);
            currentNavigationData.setNavigationText(currentFloorText);
            currentNavigationData.setNavigationVoiceText(currentFloorVoiceText);
            // Forced play marks this prompt as one that should be spoken even if another is
            // pending.
            currentNavigationData.setForcePlay(true);
            currentNavigationData.setVoicePointIndex(NavigationData.INDEX_TURN_ROUND);
            if (voicePoints.get(currentNavigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                voicePoints.get(NavigationData.INDEX_TURN_ROUND).setPlayStatus(NavigationData.STATUS_READY);
            }
            return currentNavigationData;
        }

        //判断是否向后转
        if (isNegativeDirectionStart && phoneDirection != 0 && currentFloorDistance > voicePoints.get(NavigationData.INDEX_TURN_ROUND).getMilestone() + voicePoints.get(NavigationData.INDEX_TURN_ROUND).getCeilOffset()) {
            currentNavigationData.setNavigationText(IpsLocationSDK.context.getString(R.string.ipsmap_go_round));
            return currentNavigationData;
        }

        //距离路线起点较远时，提示沿路线行走
        if (bearDistance > 3.0 && currentFloorDistance > voicePoints.get(NavigationData.INDEX_UPDOWN).getMilestone() + voicePoints.get(NavigationData.INDEX_UPDOWN).getCeilOffset()) {
            String currentFloorText = IpsLocationSDK.context.getString(R.string.ipsmap_go_along);
            String currentFloorVoiceText = currentFloorText;
            currentNavigationData.setNavigationText(currentFloorText);
            currentNavigationData.setNavigationVoiceText(currentFloorVoiceText);
            currentNavigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE_FRONT);
            currentNavigationData.setNaviDirection(5);
            if (voicePoints.get(currentNavigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).setPlayStatus(NavigationData.STATUS_READY);
            }
            return currentNavigationData;
        }

        //即将到达终点
        if (navigationDatas.size() == 1 && currentFloorGeoNode.floornumber == navigationDatas.get(navigationDatas.size() - 1).getGeoNode().floornumber && currentFloorGeoNode.floornumber == bearPointsAtFloor.get(bearPointsAtFloor.size() - 1).floornumber && currentFloorDistance <= 21) {
            String currentFloorText = getDistanceShow(currentFloorDistance) + context.getString(R.string.ipsmap_mile_after) + IpsLocationSDK.context.getString(R.string.ipsmap_nav_reach);
            String currentFloorVoiceText = currentFloorText;
            currentNavigationData.setNavigationText(currentFloorText);
            currentNavigationData.setNavigationVoiceText(currentFloorVoiceText);
            currentNavigationData.setNaviDirection(10);
            currentNavigationData.setForcePlay(true);
            currentNavigationData.setVoicePointIndex(NavigationData.INDEX_NEAR_DESTINATION);
            // Re-read from the same head entry, which holds the near-destination voice point.
            voicePoints = currentNavigationData.getVoicePoints();
            if (voicePoints.get(NavigationData.INDEX_NEAR_DESTINATION).getPlayStatus() == NavigationData.STATUS_OFF) {
                voicePoints.get(NavigationData.INDEX_NEAR_DESTINATION).setPlayStatus(NavigationData.STATUS_READY);
            }
            return currentNavigationData;
        }
        // Two entries left on the user's floor with the second close behind the head (closer than
        // the pre-turn milestone), so the arrival prompt goes on the second entry instead.
        if (navigationDatas.size() == 2 && currentFloorGeoNode.floornumber == navigationDatas.get(navigationDatas.size() - 1).getGeoNode().floornumber && currentFloorGeoNode.floornumber == bearPointsAtFloor.get(bearPointsAtFloor.size() - 1).floornumber && currentFloorDistance <= 21 && getDistance(mSails,nextGeoNode, navigationDatas.get(1).getGeoNode()) < voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
            String currentFloorText = getDistanceShow(currentFloorDistance) + context.getString(R.string.ipsmap_mile_after) + IpsLocationSDK.context.getString(R.string.ipsmap_nav_reach);
            String currentFloorVoiceText = currentFloorText;
            navigationDatas.get(1).setNavigationText(currentFloorText);
            navigationDatas.get(1).setNavigationVoiceText(currentFloorVoiceText);
            navigationDatas.get(1).setNaviDirection(10);
            navigationDatas.get(1).setForcePlay(true);
            navigationDatas.get(1).setVoicePointIndex(NavigationData.INDEX_NEAR_DESTINATION);
            List<NavigationData.VoicePoint> voicePoints1 = navigationDatas.get(1).getVoicePoints();
            if (voicePoints1.get(NavigationData.INDEX_NEAR_DESTINATION).getPlayStatus() == NavigationData.STATUS_OFF) {
                voicePoints1.get(NavigationData.INDEX_NEAR_DESTINATION).setPlayStatus(NavigationData.STATUS_READY);
            }
            // Returns the second entry rather than the head, so its arrival prompt is shown.
            return navigationDatas.get(1);
        }

        //根据到下一个航点的距离生成转弯或换层提示
        if (navigationDatas.size() > 1) {
            // twoDistance is the gap between the head and the entry after it; the branches below
            // use it to tell a lone turn from a pair of close turns.
            SAILS.GeoNode twoGeoNode = navigationDatas.get(1).getGeoNode();
            double twoDistance = getDistance(mSails,nextGeoNode, twoGeoNode);
            L.d("ddd", "currentGeoNode:" + currentFloorGeoNode.latitude + "," + currentFloorGeoNode.longitude + "," + currentFloorGeoNode.floornumber);
            L.d("ddd", "nextGeoNode:" + nextGeoNode.latitude + "," + nextGeoNode.longitude + "," + nextGeoNode.floornumber);
            L.d("ddd", "secondGeoNode:" + twoGeoNode.latitude + "," + twoGeoNode.longitude + "," + twoGeoNode.floornumber);
            L.d("ddd", "distanceX:" + currentFloorNextGeoNodeDistance + ", distanceY:" + twoDistance);
            L.d("ddd", "currentFloorDistance:" + currentFloorDistance + "");

            // End of this floor's entries before a floor change, null when this floor holds the
            // route end.
            NavigationData upOrDownNavigationData = getFloorLastNavigationData(currentFloorGeoNode.floornumber);
            //如果行走到当前楼层最后一个点，且可以到达指定楼层，则提示前往哪一层
            if (upOrDownNavigationData != null && upOrDownNavigationData.getToFloor() != null && currentFloorDistance <= voicePoints.get(NavigationData.INDEX_UPDOWN).getMilestone() + voicePoints.get(NavigationData.INDEX_UPDOWN).getCeilOffset()) {
                // From here on this branch reads thresholds and status from the floor-change
                // entry's voice points, not the head's.
                voicePoints = upOrDownNavigationData.getVoicePoints();
                // Text is the please phrase, the up or down direction (code 6 or 7), the target
                // floor and 楼.
                String currentFloorText = context.getString(R.string.ipsmap_please) + getDirection(upOrDownNavigationData.getNaviDirection()) + upOrDownNavigationData.getToFloor() + "楼";
                String currentFloorVoiceText = currentFloorText;
                String subtype = upOrDownNavigationData.getSubtype();
                // Voice text names the escalator, elevator or stairs for those subtypes; any other
                // or null subtype keeps the shown text.
                if (subtype != null) {
                    switch (subtype) {
                        case "escalator":
                            currentFloorVoiceText = context.getString(R.string.ipsmap_take_escalator) + getDirection(upOrDownNavigationData.getNaviDirection()) + upOrDownNavigationData.getToFloor() + "楼";
                            break;
                        case "elevator":
                            currentFloorVoiceText = context.getString(R.string.ipsmap_take_elevator) + getDirection(upOrDownNavigationData.getNaviDirection()) + upOrDownNavigationData.getToFloor() + "楼";
                            break;
                        case "stair":
                            currentFloorVoiceText = context.getString(R.string.ipsmap_take_stairs) + getDirection(upOrDownNavigationData.getNaviDirection()) + upOrDownNavigationData.getToFloor() + "楼";
                            break;
                    }
                }
                // toFloor was written as an int plus an empty string, so it parses back to the
                // same number.
                int upOrDownFloor = Integer.parseInt(upOrDownNavigationData.getToFloor());
                // First three entries on the arrival floor in the user's building, each null when
                // it does not exist.
                NavigationData nextFloorNavigationData = getIndexNavigationDataByFloor(mSails,currentFloorGeoNode,0,upOrDownFloor);  //第一个点
                NavigationData nextFloorNavigationData2 = getIndexNavigationDataByFloor(mSails,currentFloorGeoNode,1,upOrDownFloor); //第二个点
                NavigationData nextFloorNavigationData3 = getIndexNavigationDataByFloor(mSails,currentFloorGeoNode,2,upOrDownFloor); //第三个点
                if (nextFloorNavigationData != null) {
                    SAILS.GeoNode nextFloorGeoNode = nextFloorNavigationData.getGeoNode();
                    // Route point where the user arrives, null when none matches; getDistance then
                    // falls back to the last good distance.
                    SAILS.GeoNode upAndDownFirstGeoNode = getFirstGeoNodeByFloorNumber(mSails,currentFloorGeoNode,upOrDownFloor); //上下楼后，在该层第一个点
                    //判断上下楼后，在该层第一个点到导航第一个点的距离
                    double nextFloorAndNextPointDistance = getDistance(mSails,upAndDownFirstGeoNode, nextFloorGeoNode);
                    if (nextFloorAndNextPointDistance > 1.0) { //距离1米
                        // Distances between the arrival floor's first three entries, left at 0
                        // when the second or third entry is missing.
                        double nextFloorFirstDirectName = 0;
                        double nextFloorSecondDirectName = 0;
                        int nextFloorDirectNext = nextFloorNavigationData.getNaviDirection();
                        if (nextFloorNavigationData2 != null && nextFloorNavigationData3 != null) {
                            SAILS.GeoNode geoNode2 = nextFloorNavigationData2.getGeoNode();    //第2个点
                            SAILS.GeoNode geoNode3 = nextFloorNavigationData3.getGeoNode();    //第3个点
                            nextFloorFirstDirectName = getDistance(mSails,nextFloorGeoNode, geoNode2);
                            nextFloorSecondDirectName = getDistance(mSails,geoNode2, geoNode3);
                            // Two turns the same way, closer than the pre-turn milestone, followed
                            // by a long leg, become one doubled turn: left 1 becomes 8, right 2
                            // becomes 9, other codes stay.
                            if (nextFloorFirstDirectName < voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() && nextFloorNavigationData.getNaviDirection() == nextFloorNavigationData2.getNaviDirection()
                                    && nextFloorSecondDirectName >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) { //连续同向拐弯
                                if (nextFloorNavigationData.getNaviDirection() == 1) {
                                    nextFloorDirectNext = 8;
                                } else if (nextFloorNavigationData.getNaviDirection() == 2) {
                                    nextFloorDirectNext = 9;
                                }
                            }
                        }
                        // When the first entry on the arrival floor is farther than the pre-turn
                        // milestone, the follow-up is straight (code 0), overriding any doubled
                        // turn.
                        if (nextFloorAndNextPointDistance > voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                            nextFloorDirectNext = 0;
                        }
                        L.d("ddd", "nextFloor:" + nextFloorAndNextPointDistance + "," + nextFloorFirstDirectName + "," + nextFloorSecondDirectName + ",direction:" + nextFloorDirectNext);
                        // The follow-up direction is appended to both the shown text and the voice
                        // text.
                        String afterFloorText = context.getString(R.string.ipsmap_atfer_a) + getDirection(nextFloorDirectNext);
                        String afterFloorVoiceText = context.getString(R.string.ipsmap_after_b) + getDirection(nextFloorDirectNext);
                        currentFloorText += afterFloorText;
                        currentFloorVoiceText += afterFloorVoiceText;
                    }
                }
                upOrDownNavigationData.setNavigationText(currentFloorText);
                upOrDownNavigationData.setNavigationVoiceText(currentFloorVoiceText);
                // Forced, and the up/down voice point is armed only from OFF, so a played prompt
                // is not repeated.
                upOrDownNavigationData.setForcePlay(true);
                upOrDownNavigationData.setVoicePointIndex(NavigationData.INDEX_UPDOWN);
                if (voicePoints.get(upOrDownNavigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                    voicePoints.get(NavigationData.INDEX_UPDOWN).setPlayStatus(NavigationData.STATUS_READY);
                }
                return upOrDownNavigationData;
            } else if (currentFloorNextGeoNodeDistance >= 1.0
                    && currentFloorNextGeoNodeDistance <= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() - voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getFloorOffset()
                    && twoDistance > voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                //距离下一个航点较近时，提示该航点的转弯方向
                int currentGeoNodeDirection = currentNavigationData.getNaviDirection();
                String currentFloorText = getDistanceShow(currentFloorNextGeoNodeDistance) + context.getString(R.string.ipmsap_mile_after_1) + getDirection(currentGeoNodeDirection);
                // Code 5 is the route's closing entry, which has no turn to announce, so the
                // go-along text is shown.
                if (currentGeoNodeDirection == 5) {
                    currentFloorText = IpsLocationSDK.context.getString(R.string.ipsmap_go_along);
                }
                currentNavigationData.setNavigationText(currentFloorText);
                // Voice is set only inside the turn window (milestone minus floor offset to
                // milestone plus ceiling offset), when the turn prompt is still OFF and the
                // pre-turn prompt has not PLAYED.
                if (currentFloorNextGeoNodeDistance > voicePoints.get(NavigationData.INDEX_SWERVE).getMilestone() - voicePoints.get(NavigationData.INDEX_SWERVE).getFloorOffset()
                        && currentFloorNextGeoNodeDistance <= voicePoints.get(NavigationData.INDEX_SWERVE).getMilestone() + voicePoints.get(NavigationData.INDEX_SWERVE).getCeilOffset()
                        && voicePoints.get(NavigationData.INDEX_SWERVE).getPlayStatus() == NavigationData.STATUS_OFF && voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getPlayStatus() != NavigationData.STATUS_PLAYED) {
                    String currentFloorVoiceText = getDirection(currentGeoNodeDirection);
                    currentNavigationData.setNavigationVoiceText(currentFloorVoiceText);
                    currentNavigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE);
                    voicePoints.get(NavigationData.INDEX_SWERVE).setPlayStatus(NavigationData.STATUS_READY);
                }
                return currentNavigationData;
            } else if (currentFloorNextGeoNodeDistance >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() - voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getFloorOffset()
                    && currentFloorNextGeoNodeDistance <= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() + voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getCeilOffset()
                    && twoDistance >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                // Pre-turn prompt, taken when the head is inside the pre-turn window and the next
                // entry is at least a milestone beyond; an exact lower-bound distance is already
                // taken by the branch above.
                String currentFloorText = getDistanceShow(currentFloorNextGeoNodeDistance) + context.getString(R.string.ipmsap_mile_after_1) + getDirection(currentNavigationData.getNaviDirection());
                String currentFloorVoiceText = context.getString(R.string.ipsmap_forward) + getDirection(currentNavigationData.getNaviDirection());
                // Codes 3 and 4 are spoken without the forward prefix.
                if (currentNavigationData.getNaviDirection() == 3 || currentNavigationData.getNaviDirection() == 4) {
                    currentFloorVoiceText = getDirection(currentNavigationData.getNaviDirection());
                }
                currentNavigationData.setNavigationText(currentFloorText);
                currentNavigationData.setNavigationVoiceText(currentFloorVoiceText);
                currentNavigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE_FRONT);
                if (voicePoints.get(currentNavigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                    voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).setPlayStatus(NavigationData.STATUS_READY);
                }
                return currentNavigationData;
            } else if (currentFloorNextGeoNodeDistance >= 1.0
                    && currentFloorNextGeoNodeDistance <= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() - voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getFloorOffset()
                    && twoDistance < voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() && twoDistance > 0) {
                // The head is near and the entry after it is also near (closer than a milestone,
                // but not at the same point), so the default is to follow the route with code 5.
                String currentFloorText = IpsLocationSDK.context.getString(R.string.ipsmap_go_along);
                String currentFloorVoiceText = currentFloorText;
                int currentNavigationDataDirection = 5;
                if (navigationDatas.size() > 2) {
                    SAILS.GeoNode threeGeoNode = navigationDatas.get(2).getGeoNode();    //第3个点
                    //判断第二、三个点的方向
                    double threeDistance = getDistance(mSails,twoGeoNode, threeGeoNode);   //两个点的距离
                    // Head and second entry both left (or both right, below) with a long third leg
                    // become a doubled turn, code 8 or 9, with its own text.
                    if (currentNavigationData.getNaviDirection() == navigationDatas.get(1).getNaviDirection() && currentNavigationData.getNaviDirection() == 1
                            && threeDistance >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {    //连续两次左转
                        currentFloorText = getDistanceShow(currentFloorNextGeoNodeDistance) + context.getString(R.string.ipmsap_mile_after_1) + IpsLocationSDK.context.getString(R.string.ipsmap_go_left_back);
                        currentFloorVoiceText = currentFloorText;
                        currentNavigationDataDirection = 8;
                    } else if (currentNavigationData.getNaviDirection() == navigationDatas.get(1).getNaviDirection() && currentNavigationData.getNaviDirection() == 2
                            && threeDistance >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) { //连续两次右转
                        currentFloorText = getDistanceShow(currentFloorNextGeoNodeDistance) + context.getString(R.string.ipmsap_mile_after_1) + IpsLocationSDK.context.getString(R.string.ipsmap_go_right_back);
                        currentFloorVoiceText = currentFloorText;
                        currentNavigationDataDirection = 9;
                    }
                }
                currentNavigationData.setNavigationText(currentFloorText);
                currentNavigationData.setNavigationVoiceText(currentFloorVoiceText);
                currentNavigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE_FRONT);
                // The stored direction is overwritten: 5 unless a doubled turn was found.
                currentNavigationData.setNaviDirection(currentNavigationDataDirection);
                if (voicePoints.get(currentNavigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                    voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).setPlayStatus(NavigationData.STATUS_READY);
                }
                return currentNavigationData;
            }
        }

        //同一楼层内按到下一个航点的距离提示直行
        if (currentFloorGeoNode.floornumber == nextGeoNode.floornumber) {
            // Same floor as the head: the straight prompt arms from OFF or FAILED once the
            // distance reaches its milestone minus floor offset.
            if ((voicePoints.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_OFF || voicePoints.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_FAILED)
                    && currentFloorNextGeoNodeDistance >= voicePoints.get(NavigationData.INDEX_STRAIGHT).getMilestone() - voicePoints.get(NavigationData.INDEX_STRAIGHT).getFloorOffset()) {
                return getGoStraightData(currentFloorNextGeoNodeDistance, currentNavigationData);
            }
            // Continue-straight tiers are bands bounded by consecutive milestones plus ceiling
            // offsets, checked from farthest (STRAIGHT5) to nearest (STRAIGHT1); the first band
            // that holds the distance wins, so a shared boundary goes to the farther tier.
            if (currentFloorNextGeoNodeDistance >= voicePoints.get(NavigationData.INDEX_STRAIGHT4).getMilestone() + voicePoints.get(NavigationData.INDEX_STRAIGHT4).getCeilOffset() &&
                    currentFloorNextGeoNodeDistance <= voicePoints.get(NavigationData.INDEX_STRAIGHT5).getMilestone() + voicePoints.get(NavigationData.INDEX_STRAIGHT5).getCeilOffset()) {
                return getContinueGoStraightData(currentFloorNextGeoNodeDistance,currentNavigationData,NavigationData.INDEX_STRAIGHT5);
            } else if (currentFloorNextGeoNodeDistance >= voicePoints.get(NavigationData.INDEX_STRAIGHT3).getMilestone() + voicePoints.get(NavigationData.INDEX_STRAIGHT3).getCeilOffset() &&
                    currentFloorNextGeoNodeDistance <= voicePoints.get(NavigationData.INDEX_STRAIGHT4).getMilestone() + voicePoints.get(NavigationData.INDEX_STRAIGHT4).getCeilOffset()) {
                return getContinueGoStraightData(currentFloorNextGeoNodeDistance,currentNavigationData,NavigationData.INDEX_STRAIGHT4);
            } else if (currentFloorNextGeoNodeDistance >= voicePoints.get(NavigationData.INDEX_STRAIGHT2).getMilestone() + voicePoints.get(NavigationData.INDEX_STRAIGHT2).getCeilOffset() &&
                    currentFloorNextGeoNodeDistance <= voicePoints.get(NavigationData.INDEX_STRAIGHT3).getMilestone() + voicePoints.get(NavigationData.INDEX_STRAIGHT3).getCeilOffset()) {
                return getContinueGoStraightData(currentFloorNextGeoNodeDistance,currentNavigationData,NavigationData.INDEX_STRAIGHT3);
            } else if (currentFloorNextGeoNodeDistance >= voicePoints.get(NavigationData.INDEX_STRAIGHT1).getMilestone() + voicePoints.get(NavigationData.INDEX_STRAIGHT1).getCeilOffset() &&
                    currentFloorNextGeoNodeDistance <= voicePoints.get(NavigationData.INDEX_STRAIGHT2).getMilestone() + voicePoints.get(NavigationData.INDEX_STRAIGHT2).getCeilOffset()) {
                return getContinueGoStraightData(currentFloorNextGeoNodeDistance,currentNavigationData,NavigationData.INDEX_STRAIGHT2);
            } else if (currentFloorNextGeoNodeDistance >= voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() + voicePoints.get(NavigationData.INDEX_SWERVE_FRONT).getCeilOffset() &&
                    currentFloorNextGeoNodeDistance <= voicePoints.get(NavigationData.INDEX_STRAIGHT1).getMilestone() + voicePoints.get(NavigationData.INDEX_STRAIGHT1).getCeilOffset()) {
                return getContinueGoStraightData(currentFloorNextGeoNodeDistance,currentNavigationData,NavigationData.INDEX_STRAIGHT1);
            }
        }
        // No case matched, so the head entry is returned without new text being set here.
        return currentNavigationData;
    }

    /**
     * 获取当前楼层的导航距离
     *
     * @param currentNaviNode
     * @return
     */
    public double getCurrentFloorDistance(SAILS mSails,SAILS.GeoNode currentNaviNode) {
        // Starts with the user's distance to the head entry, skipped when there are no entries or
        // no position.
        double dis = 0;
        if (navigationDatas.size() > 0 && currentNaviNode != null) {
            dis += getDistance(mSails,currentNaviNode, navigationDatas.get(0).getGeoNode());
        }
        // Adds legs between consecutive entries while they share a floor and stops at the first
        // change; user 4 from the head, head to next 10, next on another floor gives 14.
        for (int i = 0; i < navigationDatas.size() - 1; i++) {
            SAILS.GeoNode firstGeoNode = navigationDatas.get(i).getGeoNode();
            SAILS.GeoNode twoGeoNode = navigationDatas.get(i + 1).getGeoNode();
            if (firstGeoNode.floornumber == twoGeoNode.floornumber) {
                dis += getDistance(mSails,firstGeoNode, twoGeoNode);
            } else {
                break;
            }
        }
        return dis;
    }

    /**
     * 获取当前楼层第一个不为0的self值，没有则返回上一次的值
     *
     * @param currentFloorLabel
     * @return
     */
    public int getCurrentFloorLastSelf(int currentFloorLabel) {
        // Scans in route order and keeps the first nonzero self on that floor; when none is found
        // the cached value from an earlier call, or 0, is returned.
        for (int i = 0; i < navigationDatas.size(); i++) {
            NavigationData navigationData = navigationDatas.get(i);
            if (navigationData.getGeoNode().floornumber == currentFloorLabel && navigationData.getSelf() != 0) {
                currentFloorLastSelf = navigationData.getSelf();
                break;
            }
        }
        return currentFloorLastSelf;
    }
}
