/*
 * Turns a routed indoor path of SAILS geo nodes into turn and floor-change prompt entries, and on
 * each position update picks the screen text, voice text, direction code and voice slot to
 * present. A path is first thinned of near-duplicate nodes and split into runs of consecutive
 * nodes on one floor. Each run is scanned three nodes at a time to place turn entries; every run
 * but the last closes with a floor-change entry, and the last closes with an arrival entry. The
 * resulting NavigationData list is the shared state most methods read, and rebuilding it keeps the
 * voice points of entries at identical positions. getNavigationData rebuilds from the current path
 * on every call, drops entries on earlier floors, then tests turn-around, long-route, arrival,
 * floor-change, turn and straight-ahead cases in that order, returning at the first match; the
 * facing-away flag it keeps between calls makes call order matter.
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

/**
 * 根据推荐路径进行分析处理
 */
public class NavigationHandler {
    /**
     * Log tag handed to L.d and L.e; it is the fully qualified class name.
     */
    private static String TAG = NavigationHandler.class.getName();

    /**
     * Half-width, in degrees, of each turn window tested against getDegreeDiff: 90±22.5 and
     * 270±22.5 mark right-angle right and left turns, 45±22.5 and 315±22.5 slight right and left
     * ones. The 45 and 90 windows meet at 67.5, which the 90 test claims because it runs first.
     * Differences under 22.5, above 337.5 or between 112.5 and 247.5 place no entry.
     */
    static private double ONE_PEACE = 22.5;
    /**
     * Prompt entries for the remaining route in path order; setNavigationDatas refills this list
     * in place, getNavigationData trims leading entries on other floors, and nearly every query
     * method scans it.
     */
    private List<NavigationData> navigationDatas = new ArrayList<>();
    /**
     * First entry recorded by the latest removePreFirstPoint call; null until that method has run
     * with a non-empty list.
     */
    private NavigationData preFirstNavigationData;
    /**
     * Runs of consecutive path nodes sharing a floor, in path order, filled by
     * classifyByFloorNumber; a floor the path leaves and re-enters yields two runs, and no run is
     * empty.
     */
    private List<List<SAILS.GeoNode>> onPathAllPointsByFloorNumber = new ArrayList<>();
    /**
     * Set when the previous getNavigationData call found the user heading between 90 and 270
     * degrees off the path direction; the voiced turn-around prompt needs two such calls in a row.
     */
    private boolean isNegativeDirectionStart = false;
    /**
     * Cache for getCurrentFloorLastSelf, returned when no entry on the asked floor has a nonzero
     * self; starts at 0.
     */
    private int currentFloorLastSelf = 0;
    /**
     * Most recent result of getDistance, overwritten on every call; NaN after a failed lookup.
     */
    private double mapDistanceByLngLat;

    /**
     * Thins the caller's node list in place before building entries, so the list passed in is
     * shorter afterwards when near-duplicates were found. Zeroing currentFloorLastSelf here only
     * restates its initial value.
     */
    public NavigationHandler(SAILS sails, List<SAILS.GeoNode> currentAllPathNodes) {
        currentFloorLastSelf = 0;
        removeSimilarPoints(sails, currentAllPathNodes);
        navigationHandlersForMultiFloor(currentAllPathNodes);
    }

    /**
     * Empties the entry list and the floor runs; preFirstNavigationData, the facing-away flag and
     * the cached self value are left as they are.
     */
    public void clear() {
        if (navigationDatas != null) {
            navigationDatas.clear();
        }
        if (onPathAllPointsByFloorNumber != null) {
            onPathAllPointsByFloorNumber.clear();
        }
    }


    /**
     * Only NaN compares unequal to itself, so this is true exactly for NaN, the value getDistance
     * yields on failure.
     */
    public boolean isNaN(double f) {
        return f != f;
    }

    /**
     * 把点按楼层分类
     */
    public synchronized void classifyByFloorNumber(List<SAILS.GeoNode> list) {
        // The flag starts at -1000 so the first node, on any other floor, opens a run; each later
        // floor change closes the current run and opens a new one. Example: floors 1,1,2,2,1 give
        // runs [1,1], [2,2], [1]. A null list returns before clearing and leaves the previous runs
        // untouched, while an empty list leaves no runs.
        if (list == null) return;
        onPathAllPointsByFloorNumber.clear();
        List<SAILS.GeoNode> tempList = null;
        int floorNumberFlag = -1000;
        boolean isMustTocreateList = false;
        for (int i = 0; i < list.size(); i++) {
            if (floorNumberFlag != list.get(i).floornumber)
                isMustTocreateList = true;
            if (isMustTocreateList) {
                floorNumberFlag = list.get(i).floornumber;
                // The finished run is stored only when one exists, which skips the null
                // placeholder before the first node.
                if (tempList != null)
                    onPathAllPointsByFloorNumber.add(tempList);
                tempList = new ArrayList<>();
                isMustTocreateList = false;
            }
            if (tempList != null)
                tempList.add(list.get(i));
        }
        // Stores the final run, which the loop never closes because no floor change follows it.
        if (tempList != null)
            onPathAllPointsByFloorNumber.add(tempList);
    }

    /**
     * 根据楼层号获得各段路径中位于该层的开始点
     */
    private List<SAILS.GeoNode> getFirstGeoNodesByFloorNumber(int floornumber) {
        // Takes the head of every run on the given floor, so a floor entered twice returns two
        // nodes; get(0) is valid because no run is empty.
        List<SAILS.GeoNode> list = new ArrayList<>();
        SAILS.GeoNode geoNode;
        for (int i = 0; i < onPathAllPointsByFloorNumber.size(); i++) {
            geoNode = onPathAllPointsByFloorNumber.get(i).get(0);
            if (floornumber == geoNode.floornumber) {
                list.add(geoNode);
            }
        }
        return list;
    }

    /**
     * 根据楼层号获得该层路径的首个点（优先与当前点同一栋楼）
     */
    private SAILS.GeoNode getFirstGeoNodeByFloorNumber(SAILS sails, SAILS.GeoNode currentGeoNode, int floornumber) {

        // Building label at the user's position; when it is null or empty the search below matches
        // on floor number alone.
        LocationRegion locationRegion = sails.getInBuildingName(currentGeoNode.longitude, currentGeoNode.latitude);

        String labelRegionFirst = null;
        if (locationRegion != null && locationRegion.label != null) {
            labelRegionFirst = locationRegion.label;
        }

        SAILS.GeoNode geoNode;
        for (int i = 0; i < onPathAllPointsByFloorNumber.size(); i++) {
            geoNode = onPathAllPointsByFloorNumber.get(i).get(0);
            // With a label known, a run head counts only when its own region has the same label
            // and it lies on the requested floor; the first such head in path order is returned,
            // or null when none matches.
            if (!TextUtils.isEmpty(labelRegionFirst)) {
                locationRegion = sails.getInBuildingName(geoNode.longitude, geoNode.latitude);
                String labelRegionSeccond = null;
                if (locationRegion != null && locationRegion.label != null) {
                    labelRegionSeccond = locationRegion.label;
                }
                if (locationRegion != null && labelRegionSeccond != null && labelRegionSeccond.equals(labelRegionFirst)
                        && floornumber == geoNode.floornumber) {
                    return geoNode;
                }
            } else {
                if (floornumber == geoNode.floornumber) {
                    return geoNode;
                }
            }
        }
        return null;
    }

    /**
     * Returns the entry at i+index for the first i where the entries at i and i+index both lie on
     * the floor and, when the user's building label is known, the entry at i+index is in that
     * building. With index 0 this is the first matching entry on the floor; with 1 or 2 it is the
     * entry one or two places after the first qualifying start. Null when no pair qualifies.
     */
    private NavigationData getIndexNavigationDataByFloor(SAILS sails, SAILS.GeoNode currentGeoNode, int index, int floornumber) {
        LocationRegion locationRegionSeccond = sails.getInBuildingName(currentGeoNode.longitude, currentGeoNode.latitude);

        String labelRegionFirst = null;
        if (locationRegionSeccond != null && locationRegionSeccond.label != null) {
            labelRegionFirst = locationRegionSeccond.label;
        }

        SAILS.GeoNode geoNodeFirst;
        SAILS.GeoNode geoNodeSeccond;
        NavigationData thirdNavigationData = null;
        // The null check sits in the loop condition, so a null list makes the method return null
        // rather than throw.
        for (int i = 0; navigationDatas != null && i + index < navigationDatas.size(); i++) {
            NavigationData firstNavigationData = navigationDatas.get(i);
            NavigationData seccondNavigationData = navigationDatas.get(i + index);
            geoNodeFirst = firstNavigationData.getGeoNode();
            geoNodeSeccond = seccondNavigationData.getGeoNode();

            // Only the later entry of each pair is checked against the user's building label; the
            // earlier one is matched on floor alone.
            if (!TextUtils.isEmpty(labelRegionFirst)) {
                locationRegionSeccond = sails.getInBuildingName(geoNodeSeccond.longitude, geoNodeSeccond.latitude);
                String labelRegionSeccond = null;
                if (locationRegionSeccond != null && locationRegionSeccond.label != null) {
                    labelRegionSeccond = locationRegionSeccond.label;
                }
                if (locationRegionSeccond != null && labelRegionSeccond != null && labelRegionSeccond.equals(labelRegionFirst)
                        && floornumber == geoNodeFirst.floornumber
                        && floornumber == geoNodeSeccond.floornumber) {
                    thirdNavigationData = seccondNavigationData;
                    break;
                }
            } else {
                if (floornumber == geoNodeFirst.floornumber
                        && floornumber == geoNodeSeccond.floornumber) {
                    thirdNavigationData = seccondNavigationData;
                    break;
                }
            }
        }
        return thirdNavigationData;
    }

    /**
     * 根据点楼层号来获得当前导航点的数量
     */
    private int getCurrentFloorNavigationDataSize(int floornumber) {
        // Counts every entry on the floor wherever it sits in the list, including entries from
        // separate visits to that floor.
        int count = 0;
        SAILS.GeoNode geoNode;
        for (int i = 0; i < navigationDatas.size(); i++) {
            geoNode = navigationDatas.get(i).getGeoNode();
            if (floornumber == geoNode.floornumber) {
                count++;
            }
        }
        return count;
    }

    /**
     * 获得某一层的点中的最后一个点
     */
    private NavigationData getFloorLastNavigationData(int floornumber) {
        // Finds the first entry on the floor whose successor is on another floor, the point where
        // the route leaves that floor. The loop stops before the last entry, so when the floor's
        // entries run to the end of the list, as on the destination floor, the result is null.
        for (int i = 0; i < navigationDatas.size() - 1; i++) {
            NavigationData firstNavigationData = navigationDatas.get(i);
            NavigationData secondNavigationData = navigationDatas.get(i + 1);
            if (floornumber == firstNavigationData.getGeoNode().floornumber && floornumber != secondNavigationData.getGeoNode().floornumber) {
                return firstNavigationData;
            }
        }
        return null;
    }

    /**
     * 导航处理方法（多楼多栋）  最终的处理方法
     */
    public synchronized void navigationHandlersForMultiFloor(List<SAILS.GeoNode> allList) {
        // Runs are rebuilt from the given list first; every later step reads
        // onPathAllPointsByFloorNumber rather than allList.
        classifyByFloorNumber(allList);// 导航按楼层进行分类
        double degreeDiff; // 方向角度差
        // Built locally and handed to setNavigationDatas at the end, so the field keeps its old
        // entries until the new list is complete; the capital N is all that separates it from the
        // field.
        List<NavigationData> NavigationDatas = new ArrayList<>();
        SAILS.GeoNode thirdGeoNode;
        //对每个楼层内点处理
        for (int n = 0; n < onPathAllPointsByFloorNumber.size() - 1; n++) {
            // Every run except the last ends in a floor change; the last run goes to
            // navigationHandlersForSingleFloor after this loop. classifyByFloorNumber never stores
            // a null run, so the null return does not trigger after it.
            List<SAILS.GeoNode> list = onPathAllPointsByFloorNumber.get(n);
            NavigationData navigationData;
            if (list == null) return;
            int size = list.size();
            // A one-node run has no triple to test for turns, so its only node becomes the
            // floor-change entry: direction 6 when the next run's floor is higher, 7 otherwise,
            // with the target floor as a string.
            if (size == 1) {
                //该层只有一个点，直接作为换层点
                thirdGeoNode = list.get((size - 1));
                SAILS.GeoNode nextGeoNode = onPathAllPointsByFloorNumber.get(n + 1).get(0);
                if (nextGeoNode.floornumber > thirdGeoNode.floornumber) {
                    navigationData = new NavigationData();
                    navigationData.setGeoNode(thirdGeoNode);
                    navigationData.setNaviDirection(6);
                    // toFloor is stored as text and parsed back with Integer.parseInt when
                    // getNavigationData builds the floor-change prompt.
                    navigationData.setToFloor(nextGeoNode.floornumber + "");
                    // The mode comes from the region of the node where the next floor starts, not
                    // from the node being left.
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextGeoNode));
                    NavigationDatas.add(navigationData);
                } else {
                    navigationData = new NavigationData();
                    navigationData.setGeoNode(thirdGeoNode);
                    navigationData.setNaviDirection(7);
                    navigationData.setToFloor(nextGeoNode.floornumber + "");
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextGeoNode));
                    NavigationDatas.add(navigationData);
                }
            } else {
                // Slides a window of three nodes over the run; the middle node of any window whose
                // bearing change falls in a turn window becomes an entry, and a two-node run skips
                // this loop. Example: bearings 0 then 90 give 90, a right-angle right turn (2); 90
                // then 0 give -90, shifted to 270, a left turn (1).
                for (int i = 0; i < size - 2; i++) {
                    degreeDiff = getDegreeDiff(list.get(i), list.get(i + 1), list.get(i + 2));
                    // Tested first, so a difference of exactly 67.5, also inside the 45 window,
                    // counts as a right-angle turn.
                    if ((degreeDiff >= 90 - ONE_PEACE) && (degreeDiff <= (90 + ONE_PEACE))) {
                        //  直角右转
                        navigationData = new NavigationData();
                        thirdGeoNode = list.get((i + 1));
                        navigationData.setGeoNode(thirdGeoNode);
                        navigationData.setNaviDirection(2);
                        NavigationDatas.add(navigationData);
                    } else if ((degreeDiff >= (270 - ONE_PEACE)) && (degreeDiff <= (270 + ONE_PEACE))) {
                        //  直角左转
                        navigationData = new NavigationData();
                        thirdGeoNode = list.get((i + 1));
                        navigationData.setGeoNode(thirdGeoNode);
                        navigationData.setNaviDirection(1);
                        NavigationDatas.add(navigationData);
                    } else if ((degreeDiff >= (45 - ONE_PEACE)) && (degreeDiff <= (45 + ONE_PEACE))) {
                        //  前方右拐
                        navigationData = new NavigationData();
                        thirdGeoNode = list.get((i + 1));
                        navigationData.setGeoNode(thirdGeoNode);
                        navigationData.setNaviDirection(4);
                        NavigationDatas.add(navigationData);
                    } else if ((degreeDiff >= (315 - ONE_PEACE)) && (degreeDiff <= (315 + ONE_PEACE))) {
                        //  前方左拐
                        navigationData = new NavigationData();
                        thirdGeoNode = list.get((i + 1));
                        navigationData.setGeoNode(thirdGeoNode);
                        navigationData.setNaviDirection(3);
                        NavigationDatas.add(navigationData);
                    }
                }
                // Region of the run's last node; it is reread inside the branches below, which
                // need it only for the closing entry.
                SAILS.GeoNode lastGeoNode = list.get((list.size() - 1));
                LocationRegion locationRegion = lastGeoNode.BelongsRegion;

                // Consecutive runs always differ in floor, so exactly one of the two branches
                // below fills in the direction of this closing entry.
                navigationData = new NavigationData();
                thirdGeoNode = list.get((size - 1));
                // Head of the next run, the first node on the floor being changed to.
                SAILS.GeoNode nextGeoNode = onPathAllPointsByFloorNumber.get(n + 1).get(0);
                if (nextGeoNode.floornumber > thirdGeoNode.floornumber) {
                    navigationData.setNaviDirection(6);
                    navigationData.setToFloor(nextGeoNode.floornumber + "");
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextGeoNode));
                    lastGeoNode = list.get((list.size() - 1));
                    locationRegion = lastGeoNode.BelongsRegion;
                    // self and subtype come from the last node's region, or from the
                    // second-to-last node's when the last has none; this branch handles runs of at
                    // least two nodes, so size-2 is valid. subtype later picks the escalator,
                    // elevator or stairs wording in getNavigationData.
                    if (locationRegion != null) {
                        int self = locationRegion.self;
                        navigationData.setSelf(self);
                        navigationData.setSubtype(locationRegion.subtype);
                    } else {
                        lastGeoNode = list.get((size - 2));
                        locationRegion = lastGeoNode.BelongsRegion;
                        if (locationRegion != null) {
                            int self = locationRegion.self;
                            navigationData.setSelf(self);
                            navigationData.setSubtype(locationRegion.subtype);
                        } else {
                            L.e(TAG, "last has pointer");
                        }
                    }
                }

                // Mirror of the upward branch, with direction 7 for going down.
                if (thirdGeoNode.floornumber > nextGeoNode.floornumber) {
                    navigationData.setNaviDirection(7);
                    navigationData.setToFloor(nextGeoNode.floornumber + "");
                    navigationData.setChangeFloorMode(getChangeFloorMode(nextGeoNode));
                    lastGeoNode = list.get((list.size() - 1));
                    locationRegion = lastGeoNode.BelongsRegion;
                    if (locationRegion != null) {
                        int self = locationRegion.self;
                        navigationData.setSelf(self);
                        navigationData.setSubtype(locationRegion.subtype);
                    } else {
                        lastGeoNode = list.get((size - 2));
                        locationRegion = lastGeoNode.BelongsRegion;
                        if (locationRegion != null) {
                            int self = locationRegion.self;
                            navigationData.setSelf(self);
                            navigationData.setSubtype(locationRegion.subtype);
                        } else {
                            L.e(TAG, "last has pointer");
                        }
                    }
                }
                // The closing entry always sits on the run's last node, which no turn window can
                // pick since windows only mark middle nodes.
                navigationData.setGeoNode(thirdGeoNode);
                NavigationDatas.add(navigationData);
            }
        }
        //最后一层进行特殊处理
        if (onPathAllPointsByFloorNumber.size() > 0)
            navigationHandlersForSingleFloor(onPathAllPointsByFloorNumber.get(onPathAllPointsByFloorNumber.size() - 1), NavigationDatas);

        // Walks back to index 1 and marks each entry whose floor differs from its predecessor with
        // the predecessor's floor, the floor the user arrives from. Example: entry floors 1,1,3
        // give the last entry preFloor "1"; the first entry never gets one.
        for (int i = NavigationDatas.size() - 1; i > 0; i--) {
            NavigationData firstNavigationData = NavigationDatas.get(i);
            NavigationData secondNavigationData = NavigationDatas.get(i - 1);
            if (firstNavigationData.getGeoNode().floornumber != secondNavigationData.getGeoNode().floornumber) {
                firstNavigationData.setPreFloor(secondNavigationData.getGeoNode().floornumber + "");
            }
        }
        // Hands the finished list over so voice points of entries at unchanged positions carry
        // across the rebuild.
        setNavigationDatas(NavigationDatas);
    }

    /**
     * 根据切换方式来控制图标显示指令
     */
    private int getChangeFloorMode(SAILS.GeoNode thirdGeoNode) {
        // Defaults to 1, so stairs, a missing region, a null subtype and any unlisted subtype all
        // produce mode 1; elevator gives 2 and escalator 3.
        int mode = 1;
        if (thirdGeoNode != null) {
            LocationRegion locationRegion = thirdGeoNode.BelongsRegion;
            if (locationRegion != null && locationRegion.subtype != null) {
                switch (locationRegion.subtype) {
                    case "stair":
                        mode = 1;
                        break;
                    case "elevator":
                        mode = 2;
                        break;
                    case "escalator":
                        mode = 3;
                        break;
                }
            }
        }
        return mode;
    }

    /**
     * 处理最后一层的路径点，并在终点添加到达数据
     */
    public synchronized void navigationHandlersForSingleFloor(List<SAILS.GeoNode> list, List<NavigationData> NavigationDatas) {
        // Handles the final run: turn entries as for other runs, then an arrival entry with
        // direction 5 on the last node. The last node is read unconditionally, so the list must
        // not be empty; runs from classifyByFloorNumber never are.
        if (list == null) return;

        int size = list.size();
        NavigationData navigationData;
        SAILS.GeoNode thirdGeoNode;
        double degreeDiff; // 方向角度差
        // Same three-node turn scan and windows as in navigationHandlersForMultiFloor, appending
        // to the caller's list after the earlier floors' entries.
        for (int i = 0; i < size - 2; i++) {
            degreeDiff = getDegreeDiff(list.get(i), list.get(i + 1), list.get(i + 2));
            if ((degreeDiff >= 90 - ONE_PEACE) && (degreeDiff <= (90 + ONE_PEACE))) {
                //  直角右转
                navigationData = new NavigationData();
                thirdGeoNode = list.get((i + 1));
                navigationData.setGeoNode(thirdGeoNode);
                navigationData.setNaviDirection(2);
                NavigationDatas.add(navigationData);
            } else if ((degreeDiff >= (270 - ONE_PEACE)) && (degreeDiff <= (270 + ONE_PEACE))) {
                //  直角左转
                navigationData = new NavigationData();
                thirdGeoNode = list.get((i + 1));
                navigationData.setGeoNode(thirdGeoNode);
                navigationData.setNaviDirection(1);
                NavigationDatas.add(navigationData);
            } else if ((degreeDiff >= (45 - ONE_PEACE)) && (degreeDiff <= (45 + ONE_PEACE))) {
                //  前方右拐
                navigationData = new NavigationData();
                thirdGeoNode = list.get((i + 1));
                navigationData.setGeoNode(thirdGeoNode);
                navigationData.setNaviDirection(4);
                NavigationDatas.add(navigationData);
            } else if ((degreeDiff >= (315 - ONE_PEACE)) && (degreeDiff <= (315 + ONE_PEACE))) {
                //  前方左拐
                navigationData = new NavigationData();
                thirdGeoNode = list.get((i + 1));
                navigationData.setGeoNode(thirdGeoNode);
                navigationData.setNaviDirection(3);
                NavigationDatas.add(navigationData);
            }
        }
        // The last node is never a window middle, so this arrival entry is its only entry.
        navigationData = new NavigationData();
        thirdGeoNode = list.get((size - 1));
        navigationData.setGeoNode(thirdGeoNode);
        navigationData.setNaviDirection(5);
        NavigationDatas.add(navigationData);

        // Logs every entry collected so far, across all floors, with its floor number;
        // IpsLocationSDK.context must already be set or the getString call fails.
        for (int i = 0; i < NavigationDatas.size(); i++) {
            L.d(TAG, NavigationDatas.get(i).getNavigationText() + IpsLocationSDK.context.getString(R.string.ipsmap_floor3) + NavigationDatas.get(i).getGeoNode().floornumber);
        }
    }

    //替换导航数据，位置相同的点沿用原有的语音点及其状态
    public synchronized void setNavigationDatas(List<NavigationData> NavigationDatas) {
        // A null or empty new list leaves the current entries unchanged. Otherwise each new entry
        // takes the voice points and voice index of an old entry with identical latitude,
        // longitude and floor; with several matches the last one wins. This keeps play statuses
        // set by earlier getNavigationData calls across the rebuild that method performs every
        // time.
        if (NavigationDatas != null && NavigationDatas.size() > 0) {
            if (navigationDatas != null && navigationDatas.size() > 0) {
                for (int i = 0; i < NavigationDatas.size(); i++) {
                    for (int j = 0; j < navigationDatas.size(); j++) {
                        SAILS.GeoNode geoNode = navigationDatas.get(j).getGeoNode();
                        SAILS.GeoNode geoNodeNew = NavigationDatas.get(i).getGeoNode();
                        // Exact double equality: a node that moved by any amount counts as new and
                        // keeps the voice points it was created with.
                        if (geoNode.latitude == geoNodeNew.latitude && geoNode.longitude == geoNodeNew.longitude && geoNode.floornumber == geoNodeNew.floornumber) {
                            NavigationDatas.get(i).setVoicePoints(navigationDatas.get(j).getVoicePoints());
                            NavigationDatas.get(i).setVoicePointIndex(navigationDatas.get(j).getVoicePointIndex());
                        }
                    }
                }
            }
            // clear followed by addAll replaces the contents, so the field keeps referring to the
            // same list object.
            navigationDatas.clear();
            navigationDatas.addAll(NavigationDatas);
        }
    }

    //将传入数据的语音点写入位置相同的导航点
    public void setNavigationData(NavigationData selfNavigt) {
        // Unlike setNavigationDatas, only the voice points are taken, not the voice index, and
        // only the first entry at the same position is updated.
        if (navigationDatas != null && navigationDatas.size() > 0) {
            for (int i = 0; i < navigationDatas.size(); i++) {
                SAILS.GeoNode geoNode = navigationDatas.get(i).getGeoNode();
                SAILS.GeoNode geoNodeNew = selfNavigt.getGeoNode();
                if (geoNode.latitude == geoNodeNew.latitude && geoNode.longitude == geoNodeNew.longitude && geoNode.floornumber == geoNodeNew.floornumber) {
                    navigationDatas.get(i).setVoicePoints(selfNavigt.getVoicePoints());
                    break;
                }
            }
        }
    }

    /**
     * 获取某层路径的起始点及其来源楼层
     */
    public List<NavigationData> getCurrentFloorFirstData(SAILS sails, int floornumber) {
        // For each run head on the floor, one entry is produced per entry on that floor carrying a
        // preFloor, pairing the head with that preFloor. A pair is kept when both building regions
        // exist with equal labels; regions that both exist but differ, or lack a label, add
        // nothing. Several matching entries yield the same head more than once.
        List<NavigationData> navigationDataList = new ArrayList<>();
        List<SAILS.GeoNode> geoNodeLists = getFirstGeoNodesByFloorNumber(floornumber);
        for (int j = 0; j < geoNodeLists.size(); j++) {
            SAILS.GeoNode geoNodes = geoNodeLists.get(j);
            for (int i = 0; i < navigationDatas.size(); i++) {
                NavigationData navigationData = navigationDatas.get(i);
                if (geoNodes != null && navigationData.getGeoNode().floornumber == floornumber)
                    if (navigationData.getPreFloor() != null) {
                        LocationRegion locationRegionFirst = sails.getInBuildingName(geoNodes.longitude, geoNodes.latitude);
                        LocationRegion locationRegionSeccond = sails.getInBuildingName(navigationData.getGeoNode().longitude, navigationData.getGeoNode().latitude);
                        if (locationRegionFirst != null && locationRegionSeccond != null && locationRegionFirst.label != null && locationRegionSeccond.label != null
                                && locationRegionFirst.label.equals(locationRegionSeccond.label)) {
                            NavigationData navigationDatafirst = new NavigationData();
                            navigationDatafirst.setGeoNode(geoNodes);
                            navigationDatafirst.setPreFloor(navigationData.getPreFloor());
                            navigationDataList.add(navigationDatafirst);
                        }
                        // Also kept when either region lookup returns null, so a position outside
                        // every labelled region still yields the pair.
                        if (locationRegionFirst == null || locationRegionSeccond == null) {
                            NavigationData navigationDatafirst = new NavigationData();
                            navigationDatafirst.setGeoNode(geoNodes);
                            navigationDatafirst.setPreFloor(navigationData.getPreFloor());
                            navigationDataList.add(navigationDatafirst);
                        }
                    }
            }
        }
        return navigationDataList;
    }

    /**
     * 获取当前层的最后的导航数据
     */
    public List<NavigationData> getCurrentFloorLastData(int floornumber) {
        // Entries on the floor that carry a target floor, the floor-change points leaving it;
        // empty on the destination floor unless the path leaves and re-enters it.
        List<NavigationData> navigationDataList = new ArrayList<>();
        for (int i = 0; i < navigationDatas.size(); i++) {
            NavigationData navigationData = navigationDatas.get(i);
            SAILS.GeoNode geoNodes = navigationData.getGeoNode();
            if (geoNodes.floornumber == floornumber)
                if (navigationData.getToFloor() != null) {
                    navigationDataList.add(navigationData);
                }
        }
        return navigationDataList;
    }

    /**
     * 导航方法
     */
    public synchronized NavigationData getNavigationData(SAILS.GeoNode currentGeoNode, SAILS mSails, List<SAILS.GeoNode> currentAllPathNodes, List<OverlayItem> myLocationOverlayItems, ListOverlay myLocationOverlay, SAILSMapView sailsMapView, Context context, int navMode) {
        // The caller's path list is thinned in place and all entries are rebuilt before any prompt
        // is chosen.
        removeSimilarPoints(mSails, currentAllPathNodes);
        navigationHandlersForMultiFloor(currentAllPathNodes);
        //移除当前楼层之前的导航点
        for (int i = 0; i >= 0 && i < navigationDatas.size(); i++) {
            // Drops entries from the front until the first is on the user's floor; setting i to -1
            // makes the next pass test index 0 again. When no entry is on that floor the list ends
            // up empty, and a null position stops the loop at once.
            SAILS.GeoNode geoNode = navigationDatas.get(i).getGeoNode();
            if (currentGeoNode == null || geoNode.floornumber == currentGeoNode.floornumber) break;
            navigationDatas.remove(i);
            i = -1;
        }

        // Returned, with only the location message or untouched, when there is no usable position
        // or no entries or path to work from.
        NavigationData navigationData = new NavigationData();

        // Without a usable position no distances can be computed, so only the location message is
        // set.
        if (currentGeoNode == null || isNaN(currentGeoNode.longitude) || isNaN(currentGeoNode.latitude)) {
            navigationData.setNavigationText(context.getString(R.string.ipsmap_location_msg));
            navigationData.setNavigationVoiceText(context.getString(R.string.ipsmap_location_msg));
            return navigationData;
        }
        List<NavigationData.VoicePoint> voicePointList;

        if (!navigationDatas.isEmpty() && currentAllPathNodes != null && !currentAllPathNodes.isEmpty()) {
            // From here navigationData is the first remaining entry, the next prompt point on the
            // user's floor, and its voice points decide which prompts are due.
            navigationData = navigationDatas.get(0);
            SAILS.GeoNode geoNodeFirst = navigationData.getGeoNode();
            double distanceX = getDistance(mSails, currentGeoNode, geoNodeFirst);
            // currentFloorDistance is the straight distance to that entry plus the legs between
            // consecutive entries until the floor changes, the route still to cover on this floor.
            double currentFloorDistance = getCurrentFloorDistance(mSails, currentGeoNode);

            voicePointList = navigationData.getVoicePoints();
            final SAILS.GeoNode currentHeadGeoNode = currentAllPathNodes.get(0);

            //当前点距离路径起点的距离
            double distanceDash = getDistance(mSails, currentGeoNode, currentHeadGeoNode);
            //当前点与路径起点分别到第一个导航点的距离之差
            double distanceDiff = getDistance(mSails, currentGeoNode, geoNodeFirst) - getDistance(mSails, currentHeadGeoNode, geoNodeFirst);

            //判断是否调头：比较路径起点到第一个导航点的方向角与用户朝向
            //两者之差大于90度小于270度时需要调头
            double bearDegree = SAILS.GetBearDegree(currentHeadGeoNode.longitude, currentHeadGeoNode.latitude, geoNodeFirst.longitude, geoNodeFirst.latitude);
            // cha is the user's heading minus the path bearing, shifted into 0..360 when negative;
            // between 90 and 270 means facing more away than toward. Example: heading 200 with
            // bearing 10 gives 190, facing away; heading 10 with bearing 350 gives -340, shifted
            // to 20, facing along.
            double userDegress = mSails.getUserHeading();
            double cha = userDegress - bearDegree;
            if (cha < 0)
                cha += 360;

            // hasBack needs two consecutive calls facing away: the first only sets
            // isNegativeDirectionStart, the second sees it already set. Facing along resets the
            // flag.
            boolean hasBack = false;
            if (cha < 270 && cha > 90) {
                if (isNegativeDirectionStart) {
                    hasBack = true;
                }
                isNegativeDirectionStart = true;
            } else {
                isNegativeDirectionStart = false;
            }
            // The voiced turn-around also needs the user to be farther from the first entry than
            // the path head is, by more than the turn-round milestone. navMode 0 or a short
            // remaining floor route suppress it, and when this outer test passes but the inner one
            // fails, the later cases are tried rather than the branch below.
            if (distanceDiff > voicePointList.get(NavigationData.INDEX_TURN_ROUND).getMilestone() && hasBack) {
                if (navMode != 0 && currentFloorDistance > voicePointList.get(NavigationData.INDEX_TURN_ROUND).getMilestone() + voicePointList.get(NavigationData.INDEX_TURN_ROUND).getCeilOffset()) {
                    String navigationText = IpsLocationSDK.context.getString(R.string.ipsmap_go_round);
                    String navigationVoiceText = IpsLocationSDK.context.getString(R.string.ipsmap_go_round);
                    navigationData.setNavigationText(navigationText);
                    navigationData.setNavigationVoiceText(navigationVoiceText);
                    navigationData.setForcePlay(true);
                    navigationData.setVoicePointIndex(NavigationData.INDEX_TURN_ROUND);
                    if (voicePointList.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                        voicePointList.get(NavigationData.INDEX_TURN_ROUND).setPlayStatus(NavigationData.STATUS_READY);
                    }
                    return navigationData;
                }
            } else if (isNegativeDirectionStart && navMode != 0 && currentFloorDistance > voicePointList.get(NavigationData.INDEX_TURN_ROUND).getMilestone() + voicePointList.get(NavigationData.INDEX_TURN_ROUND).getCeilOffset()) {
                // Facing away, without the conditions above, still shows the go-round text when
                // navMode is nonzero and the floor route is long, but sets no voice text and
                // readies no voice slot.
                String navigationText = IpsLocationSDK.context.getString(R.string.ipsmap_go_round);
                navigationData.setNavigationText(navigationText);
                return navigationData;
            }

            // More than 3 from the path head with a floor route longer than the up-down window
            // gives only a go-along prompt, on the SWERVE_FRONT slot with direction 5.
            if (distanceDash > 3 && currentFloorDistance > voicePointList.get(NavigationData.INDEX_UPDOWN).getMilestone() + voicePointList.get(NavigationData.INDEX_UPDOWN).getCeilOffset()) {
                final String navigationText = IpsLocationSDK.context.getString(R.string.ipsmap_go_along);
                navigationData.setNavigationText(navigationText);
                navigationData.setNavigationVoiceText(navigationText);
                navigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE_FRONT);
                navigationData.setNaviDirection(5);
                if (voicePointList.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                    voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).setPlayStatus(NavigationData.STATUS_READY);
                }
                return navigationData;
            }

            //当前楼层判断
            if (navigationDatas.size() == 1 && currentGeoNode.floornumber == navigationDatas.get(navigationDatas.size() - 1).getGeoNode().floornumber && currentGeoNode.floornumber == currentAllPathNodes.get(currentAllPathNodes.size() - 1).floornumber) {
                // Arrival case: one entry left, on the user's floor, which is also the floor the
                // path ends on. Within 21 of it the text is the rounded distance plus the reach
                // wording, direction 10, forced play and the NEAR_DESTINATION slot.
                if (currentFloorDistance <= 21) {
                    String navigationText = getDistanceShow(currentFloorDistance) + context.getString(R.string.ipsmap_mile_after) + IpsLocationSDK.context.getString(R.string.ipsmap_nav_reach);
                    navigationData.setNavigationText(navigationText);
                    navigationData.setNavigationVoiceText(navigationText);
                    navigationData.setNaviDirection(10);
                    navigationData.setForcePlay(true);
                    navigationData.setVoicePointIndex(NavigationData.INDEX_NEAR_DESTINATION);
                    voicePointList = navigationData.getVoicePoints();
                    if (voicePointList.get(NavigationData.INDEX_NEAR_DESTINATION).getPlayStatus() == NavigationData.STATUS_OFF) {
                        voicePointList.get(NavigationData.INDEX_NEAR_DESTINATION).setPlayStatus(NavigationData.STATUS_READY);
                    }
                    return navigationData;
                }
            } else if (navigationDatas.size() == 2 && currentGeoNode.floornumber == navigationDatas.get(navigationDatas.size() - 1).getGeoNode().floornumber && currentGeoNode.floornumber == currentAllPathNodes.get(currentAllPathNodes.size() - 1).floornumber) {
                // Two entries left: when they lie closer together than the SWERVE_FRONT milestone,
                // the turn is skipped and the arrival prompt is given on the second entry, the
                // destination. The milestone is read from the first entry's voice points, the
                // near-destination status from the second's.
                if (currentFloorDistance <= 21) {
                    NavigationData data = navigationDatas.get(1);
                    SAILS.GeoNode geoNode2 = data.getGeoNode();
                    double distancez = getDistance(mSails, geoNodeFirst, geoNode2);

                    if (distancez < voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                        String navigationText = getDistanceShow(currentFloorDistance) + context.getString(R.string.ipsmap_mile_after) + IpsLocationSDK.context.getString(R.string.ipsmap_nav_reach);
                        navigationData = navigationDatas.get(1);
                        navigationData.setNavigationText(navigationText);
                        navigationData.setNavigationVoiceText(navigationText);
                        navigationData.setNaviDirection(10);
                        navigationData.setForcePlay(true);
                        navigationData.setVoicePointIndex(NavigationData.INDEX_NEAR_DESTINATION);
                        voicePointList = navigationData.getVoicePoints();
                        if (voicePointList.get(NavigationData.INDEX_NEAR_DESTINATION).getPlayStatus() == NavigationData.STATUS_OFF) {
                            voicePointList.get(NavigationData.INDEX_NEAR_DESTINATION).setPlayStatus(NavigationData.STATUS_READY);
                        }
                        return navigationData;
                    }
                }
            }

            // The remaining turn and floor-change cases need a second entry; distancey is the leg
            // from the next entry to the one after it.
            if (navigationDatas.size() > 1) {
                final NavigationData navigationDataSeccond = navigationDatas.get(1);//第二个位置的NavigationData
                SAILS.GeoNode geoNodeMidlle = navigationDataSeccond.getGeoNode();//第二个位置的GeoNode
                double distancey = getDistance(mSails, geoNodeFirst, geoNodeMidlle);
                L.d("ddd", "currentGeoNode:" + currentGeoNode.latitude + "," + currentGeoNode.longitude + "," + currentGeoNode.floornumber);
                L.d("ddd", "nextGeoNode:" + geoNodeFirst.latitude + "," + geoNodeFirst.longitude + "," + geoNodeFirst.floornumber);
                L.d("ddd", "secondGeoNode:" + geoNodeMidlle.latitude + "," + geoNodeMidlle.longitude + "," + geoNodeMidlle.floornumber);
                L.d("ddd", "distanceX:" + distanceX + ", distanceY:" + distancey);
                L.d("ddd", "currentFloorDistance:" + currentFloorDistance + "");
                NavigationData data;

                //当前楼层切换语音判断
                if ((data = getFloorLastNavigationData(currentGeoNode.floornumber)) != null && data.getToFloor() != null
                        && currentFloorDistance <= voicePointList.get(NavigationData.INDEX_UPDOWN).getMilestone() + voicePointList.get(NavigationData.INDEX_UPDOWN).getCeilOffset()) {
                    // Floor change ahead: this floor has an entry followed by another floor's
                    // entry, it carries a target floor, and the remaining floor route fits the
                    // up-down window. The text joins the please wording, the up or down phrase for
                    // direction 6 or 7, the target floor and the floor suffix; the voice text
                    // names the escalator, elevator or stairs when subtype is one of them.
                    navigationData = data;
                    voicePointList = navigationData.getVoicePoints();
                    String navigationText = context.getString(R.string.ipsmap_please) + getDirection(navigationData.getNaviDirection()) + navigationData.getToFloor() + "楼";
                    String navigationVoiceText = navigationText;
                    String navigationSubtype = navigationData.getSubtype();
                    if (navigationSubtype != null) {
                        if (navigationSubtype.equals("escalator")) {
                            navigationVoiceText = context.getString(R.string.ipsmap_take_escalator) + getDirection(navigationData.getNaviDirection()) + navigationData.getToFloor() + "楼";
                        } else if (navigationSubtype.equals("elevator")) {
                            navigationVoiceText = context.getString(R.string.ipsmap_take_elevator) + getDirection(navigationData.getNaviDirection()) + navigationData.getToFloor() + "楼";
                        } else if (navigationSubtype.equals("stair")) {
                            navigationVoiceText = context.getString(R.string.ipsmap_take_stairs) + getDirection(navigationData.getNaviDirection()) + navigationData.getToFloor() + "楼";
                        }
                    }
                    //此处处理切换楼层后的位置,来判断是否转弯
                    SAILS.GeoNode nextFloorThirdGeoNode;
                    SAILS.GeoNode nextFloorFourGeoNode;
                    SAILS.GeoNode nextFloorFiveGeoNode;
                    // toFloor was written as an int plus an empty string, so it parses back to the
                    // floor number.
                    int floorNumber = Integer.parseInt(navigationData.getToFloor());

                    // The first, second and third entries on the target floor, preferring the
                    // user's current building; any of them may be null.
                    NavigationData nextfirstData = getIndexNavigationDataByFloor(mSails, currentGeoNode, 0, floorNumber);
                    NavigationData nextsecondData = getIndexNavigationDataByFloor(mSails, currentGeoNode, 1, floorNumber);
                    NavigationData nextthirdData = getIndexNavigationDataByFloor(mSails, currentGeoNode, 2, floorNumber);

                    if (nextfirstData != null) {
                        nextFloorThirdGeoNode = nextfirstData.getGeoNode();
                        // dis runs from where the user arrives on the target floor, the head of
                        // its first run in this building, to the first prompt entry there; at 1 or
                        // less no follow-up phrase is added.
                        SAILS.GeoNode nextfirstGeoNode = getFirstGeoNodeByFloorNumber(mSails, currentGeoNode, floorNumber);
                        double dis = getDistance(mSails, nextfirstGeoNode, nextFloorThirdGeoNode);
                        double dis1 = 0, dis2 = 0;
                        if (dis > 1) {
                            // Starts from that first entry's own turn direction.
                            int nextFloorDirection = nextfirstData.getNaviDirection();
                            if (nextsecondData != null && nextthirdData != null) {
                                nextFloorFourGeoNode = nextsecondData.getGeoNode();
                                nextFloorFiveGeoNode = nextthirdData.getGeoNode();
                                dis1 = getDistance(mSails, nextFloorThirdGeoNode, nextFloorFourGeoNode);
                                dis2 = getDistance(mSails, nextFloorFourGeoNode, nextFloorFiveGeoNode);
                                // Two equal left (1) or right (2) turns closer together than the
                                // SWERVE_FRONT milestone, followed by a leg at least that long,
                                // are announced as one left-back (8) or right-back (9) turn.
                                if (dis1 < voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() && nextfirstData.getNaviDirection() == nextsecondData.getNaviDirection() && dis2 >= voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                                    if (nextfirstData.getNaviDirection() == 1) {
                                        nextFloorDirection = 8;
                                    } else if (nextfirstData.getNaviDirection() == 2) {
                                        nextFloorDirection = 9;
                                    }
                                }
                            }
                            // A first turn farther than the SWERVE_FRONT milestone from the
                            // arrival point is replaced by go straight (0), overriding any merged
                            // turn chosen above.
                            if (dis > voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                                nextFloorDirection = 0;
                            }
                            L.d("ddd", "nextFloor:" + dis + "," + dis1 + "," + dis2 + ",direction:" + nextFloorDirection);
                            // Screen and voice texts use different connecting phrases before the
                            // follow-up direction.
                            navigationText += context.getString(R.string.ipsmap_atfer_a) + getDirection(nextFloorDirection);
                            navigationVoiceText += context.getString(R.string.ipsmap_after_b) + getDirection(nextFloorDirection);
                        }
                    }

                    // The UPDOWN slot is made ready only from OFF, so a prompt already ready or
                    // played is not queued again.
                    navigationData.setNavigationText(navigationText);
                    navigationData.setNavigationVoiceText(navigationVoiceText);
                    navigationData.setForcePlay(true);
                    navigationData.setVoicePointIndex(NavigationData.INDEX_UPDOWN);
                    if (voicePointList.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                        voicePointList.get(NavigationData.INDEX_UPDOWN).setPlayStatus(NavigationData.STATUS_READY);
                    }
                    return navigationData;
                }
                // Turn soon with a clear leg after it: at least 1 and within the SWERVE_FRONT
                // milestone minus its floor offset from the next entry, and the following leg
                // longer than that milestone. The screen shows distance and turn, or go along for
                // direction 5.
                if (distanceX >= 1 && distanceX <= voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() - voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getFloorOffset()
                        && distancey > voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                    int Direction = navigationData.getNaviDirection();
                    String navigationText = getDistanceShow(distanceX) + context.getString(R.string.ipmsap_mile_after_1) + getDirection(Direction);
                    if (Direction == 5) {
                        navigationText = IpsLocationSDK.context.getString(R.string.ipsmap_go_along);
                    }
                    navigationData.setNavigationText(navigationText);
                    // Voice text is set only inside the SWERVE window while that slot is OFF and
                    // the SWERVE_FRONT prompt has not played; otherwise no voice text is set here
                    // and no slot is readied.
                    if (distanceX > voicePointList.get(NavigationData.INDEX_SWERVE).getMilestone() - voicePointList.get(NavigationData.INDEX_SWERVE).getFloorOffset() && distanceX <= voicePointList.get(NavigationData.INDEX_SWERVE).getMilestone() + voicePointList.get(NavigationData.INDEX_SWERVE).getCeilOffset()
                            && voicePointList.get(NavigationData.INDEX_SWERVE).getPlayStatus() == NavigationData.STATUS_OFF && voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getPlayStatus() != NavigationData.STATUS_PLAYED) {
                        navigationData.setNavigationVoiceText(getDirection(Direction));
                        navigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE);
                        voicePointList.get(NavigationData.INDEX_SWERVE).setPlayStatus(NavigationData.STATUS_READY);
                    }
                    return navigationData;
                }
                // Approaching turn: distance within the SWERVE_FRONT window around its milestone
                // and a long leg after it. The voice uses the forward wording plus the turn,
                // except for slight turns 3 and 4, whose phrase is used alone.
                if (distanceX >= voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() - voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getFloorOffset()
                        && distanceX <= voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() + voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getCeilOffset()
                        && distancey >= voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                    final String navigationText = getDistanceShow(distanceX) + context.getString(R.string.ipmsap_mile_after_1) + getDirection(navigationData.getNaviDirection());
                    String navigationVoiceText = context.getString(R.string.ipsmap_forward) + getDirection(navigationData.getNaviDirection());
                    if (navigationData.getNaviDirection() == 3 || navigationData.getNaviDirection() == 4) {
                        navigationVoiceText = getDirection(navigationData.getNaviDirection());
                    }
                    navigationData.setNavigationText(navigationText);
                    navigationData.setNavigationVoiceText(navigationVoiceText);
                    navigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE_FRONT);
                    if (voicePointList.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                        voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).setPlayStatus(NavigationData.STATUS_READY);
                    }
                    return navigationData;
                }
                // Two turns close together: next entry within SWERVE_FRONT reach and the following
                // leg shorter than the milestone but above 0; they are announced as one prompt, go
                // along by default.
                if (distanceX >= 1 && distanceX <= voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() - voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getFloorOffset() && distancey < voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() && distancey > 0) {
                    //两个转弯点距离很近时合并为一次提示
                    String navigationText = IpsLocationSDK.context.getString(R.string.ipsmap_go_along);
                    int Direction = 5;
                    // With a third entry at least a milestone beyond the second, two equal left
                    // turns become left-back (8) and two equal right turns right-back (9), with
                    // the distance in the text; other pairs keep go along (5). The entry's
                    // direction is overwritten with the merged one.
                    if (navigationDatas.size() > 2) {
                        final NavigationData navigationDataThird = navigationDatas.get(2);
                        SAILS.GeoNode geoNodeLast = navigationDataThird.getGeoNode();
                        double distanceZ = getDistance(mSails, geoNodeMidlle, geoNodeLast);
                        if (navigationData.getNaviDirection() == navigationDataSeccond.getNaviDirection() && navigationData.getNaviDirection() == 1 && distanceZ >= voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                            navigationText = getDistanceShow(distanceX) + context.getString(R.string.ipmsap_mile_after_1) + IpsLocationSDK.context.getString(R.string.ipsmap_go_left_back);
                            Direction = 8;
                        } else if (navigationData.getNaviDirection() == navigationDataSeccond.getNaviDirection() && navigationData.getNaviDirection() == 2 && distanceZ >= voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone()) {
                            navigationText = getDistanceShow(distanceX) + context.getString(R.string.ipmsap_mile_after_1) + IpsLocationSDK.context.getString(R.string.ipsmap_go_right_back);
                            Direction = 9;
                        }
                    }
                    navigationData.setNavigationText(navigationText);
                    navigationData.setNavigationVoiceText(navigationText);
                    navigationData.setVoicePointIndex(NavigationData.INDEX_SWERVE_FRONT);
                    navigationData.setNaviDirection(Direction);

                    if (voicePointList.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF) {
                        voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).setPlayStatus(NavigationData.STATUS_READY);
                    }
                    return navigationData;
                }
            }

            // Straight prompts apply only when the next entry is on the user's floor. The first is
            // given while the STRAIGHT slot is OFF or FAILED and the distance reaches its
            // milestone minus floor offset; after that the chain picks a continue slot from bands
            // bounded by successive milestone-plus-ceil values, STRAIGHT5 down to STRAIGHT1.
            // Example: if STRAIGHT2 and STRAIGHT3 give 20 and 30 that way, a distance of 25
            // selects STRAIGHT3.
            if (currentGeoNode.floornumber == geoNodeFirst.floornumber) {
                if ((voicePointList.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_OFF || voicePointList.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_FAILED) && distanceX >= voicePointList.get(NavigationData.INDEX_STRAIGHT).getMilestone() - voicePointList.get(NavigationData.INDEX_STRAIGHT).getFloorOffset()) {
                    return getGoStraightData(distanceX, navigationData);
                } else if (distanceX >= (voicePointList.get(NavigationData.INDEX_STRAIGHT4).getMilestone() + voicePointList.get(NavigationData.INDEX_STRAIGHT4).getCeilOffset()) && distanceX <= (voicePointList.get(NavigationData.INDEX_STRAIGHT5).getMilestone() + voicePointList.get(NavigationData.INDEX_STRAIGHT5).getCeilOffset())) {
                    return getContinueGoStraightData(distanceX, navigationData, NavigationData.INDEX_STRAIGHT5);
                } else if (distanceX >= (voicePointList.get(NavigationData.INDEX_STRAIGHT3).getMilestone() + voicePointList.get(NavigationData.INDEX_STRAIGHT3).getCeilOffset()) && distanceX <= (voicePointList.get(NavigationData.INDEX_STRAIGHT4).getMilestone() + voicePointList.get(NavigationData.INDEX_STRAIGHT4).getCeilOffset())) {
                    return getContinueGoStraightData(distanceX, navigationData, NavigationData.INDEX_STRAIGHT4);
                } else if (distanceX >= (voicePointList.get(NavigationData.INDEX_STRAIGHT2).getMilestone() + voicePointList.get(NavigationData.INDEX_STRAIGHT2).getCeilOffset()) && distanceX <= (voicePointList.get(NavigationData.INDEX_STRAIGHT3).getMilestone() + voicePointList.get(NavigationData.INDEX_STRAIGHT3).getCeilOffset())) {
                    return getContinueGoStraightData(distanceX, navigationData, NavigationData.INDEX_STRAIGHT3);
                } else if (distanceX >= (voicePointList.get(NavigationData.INDEX_STRAIGHT1).getMilestone() + voicePointList.get(NavigationData.INDEX_STRAIGHT1).getCeilOffset()) && distanceX <= (voicePointList.get(NavigationData.INDEX_STRAIGHT2).getMilestone() + voicePointList.get(NavigationData.INDEX_STRAIGHT2).getCeilOffset())) {
                    return getContinueGoStraightData(distanceX, navigationData, NavigationData.INDEX_STRAIGHT2);
                } else if (distanceX >= (voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getMilestone() + voicePointList.get(NavigationData.INDEX_SWERVE_FRONT).getCeilOffset()) && distanceX <= (voicePointList.get(NavigationData.INDEX_STRAIGHT1).getMilestone() + voicePointList.get(NavigationData.INDEX_STRAIGHT1).getCeilOffset())) {
                    return getContinueGoStraightData(distanceX, navigationData, NavigationData.INDEX_STRAIGHT1);
                }
            }
        }
        // Reached when no case matched: the first entry as the rebuild left it, or the fresh entry
        // when entries or path were missing.
        return navigationData;
    }


    /**
     * First straight prompt: the screen shows the rounded distance, the voice says only go
     * straight, direction 0 and slot STRAIGHT.
     */
    private NavigationData getGoStraightData(double distanceX, NavigationData navigationData) {
        List<NavigationData.VoicePoint> voicePointList;
        String navigationText = IpsLocationSDK.context.getString(R.string.ipsmap_go_straight) + getDistanceShow(distanceX) + IpsLocationSDK.context.getString(R.string.ipsmap_mile_3);
        navigationData.setNavigationText(navigationText);
        navigationData.setNavigationVoiceText(IpsLocationSDK.context.getString(R.string.ipsmap_go_straight));
        navigationData.setNaviDirection(0);
        navigationData.setVoicePointIndex(NavigationData.INDEX_STRAIGHT);
        voicePointList = navigationData.getVoicePoints();
        // The ready test repeats the caller's condition on the same voice points, so when called
        // from getNavigationData the slot is always made ready.
        if ((voicePointList.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_OFF || voicePointList.get(NavigationData.INDEX_STRAIGHT).getPlayStatus() == NavigationData.STATUS_FAILED) && distanceX >= voicePointList.get(NavigationData.INDEX_STRAIGHT).getMilestone() - voicePointList.get(NavigationData.INDEX_STRAIGHT).getFloorOffset()) {
            voicePointList.get(NavigationData.INDEX_STRAIGHT).setPlayStatus(NavigationData.STATUS_READY);
        }

        return navigationData;

    }

    /**
     * Continue-straight prompt for a given STRAIGHT slot, with the continue wording as voice text.
     */
    private NavigationData getContinueGoStraightData(double distanceX, NavigationData navigationData, int index) {
        List<NavigationData.VoicePoint> voicePointList;
        String navigationText = IpsLocationSDK.context.getString(R.string.ipsmap_go_straight) + getDistanceShow(distanceX) + IpsLocationSDK.context.getString(R.string.ipsmap_mile_3);
        navigationData.setNavigationText(navigationText);
        navigationData.setNavigationVoiceText(IpsLocationSDK.context.getString(R.string.ipsmap_go_stright_continue));
        navigationData.setNaviDirection(0);
        navigationData.setVoicePointIndex(index);
        voicePointList = navigationData.getVoicePoints();
        // Unlike the first straight prompt, a FAILED slot is not retried; only an OFF slot
        // reaching its milestone minus floor offset is made ready.
        if (voicePointList.get(navigationData.getVoicePointIndex()).getPlayStatus() == NavigationData.STATUS_OFF && distanceX >= voicePointList.get(index).getMilestone() - voicePointList.get(index).getFloorOffset()) {
            voicePointList.get(index).setPlayStatus(NavigationData.STATUS_READY);
        }

        return navigationData;
    }


    /**
     * Builds a dense node list along the runs from the latest classification. Each leg is split
     * into floor(length × 10) evenly spaced points including both ends; example: length 0.35 gives
     * 3 points, at the start, halfway and the end. Legs shorter than 0.1 give none, a count of 1
     * gives the start point only, and the end of one leg repeats as the start of the next.
     */
    public List<SAILS.GeoNode> productMockNodesForMultiFloor(SAILS mSails) {
        SAILS.GeoNode tempGeoNode;
        double lng, lat;
        List<SAILS.GeoNode> allGeoNodeList = new ArrayList<>();
        for (int n = 0; n < onPathAllPointsByFloorNumber.size(); n++) {
            List<SAILS.GeoNode> list = onPathAllPointsByFloorNumber.get(n);
            if (list == null) return null;
            int size = list.size();
            // A one-node run contributes a copy of that node with its floor number and name,
            // without interpolation.
            if (size == 1) {
                //该层只有一个点
                tempGeoNode = new SAILS.GeoNode(list.get(0).longitude, list.get(0).latitude);
                tempGeoNode.floornumber = list.get(0).floornumber;
                tempGeoNode.floorname = list.get(0).floorname;
                allGeoNodeList.add(tempGeoNode);
                continue;
            } else {
                //处理同层内：每段按距离等分插值
                for (int i = 0; i < size - 1; i++) {
                    double lng0 = list.get(i).longitude;
                    double lat0 = list.get(i).latitude;
                    double lng1 = list.get(i + 1).longitude;
                    double lat1 = list.get(i + 1).latitude;
                    double length = mSails.getMapDistanceByLngLat(
                            lng0, lat0, lng1, lat1);
                    length = length * 10;
                    int total = (int) length;//总的步数
                    for (int j = 0; j < total; j++) {
                        // Dividing by total-1 puts j = total-1 exactly on the leg's end; the total
                        // 1 case avoids a zero divisor.
                        if (total != 1) {
                            lng = ((lng1 - lng0) / (total - 1)) * j + lng0;
                            lat = ((lat1 - lat0) / (total - 1)) * j + lat0;
                        } else {
                            lng = lng0;
                            lat = lat0;
                        }
                        tempGeoNode = new SAILS.GeoNode(lng, lat);
                        // Every interpolated node takes the floor number and name of the leg's
                        // starting node.
                        tempGeoNode.floornumber = list.get(i).floornumber;
                        tempGeoNode.floorname = list.get(i).floorname;
                        allGeoNodeList.add(tempGeoNode);
                    }
                }
            }
        }
        return allGeoNodeList;
    }

    /**
     * 删除同层内距离很近的点（保留 self 不为0的区域点）
     */
    private synchronized void removeSimilarPoints(SAILS mSails, List<SAILS.GeoNode> list) {
        // Removes, in the caller's list, the second of two same-floor neighbours under 0.5 apart
        // unless its region has a nonzero self. After each removal the scan restarts at the front,
        // so a chain of close nodes collapses onto its first node: A, then B 0.3 from A, then C
        // 0.4 from A, leaves A alone. A NaN distance fails the test and keeps the node.
        if (list == null) return;
        SAILS.GeoNode geoNodeFirst;
        SAILS.GeoNode geoNodeSeccond;
        for (int i = 0; i < list.size() - 1; i++) {
            geoNodeFirst = list.get(i);
            geoNodeSeccond = list.get(i + 1);
            double distance = getDistance(mSails, geoNodeFirst, geoNodeSeccond);
            if (distance < 0.5 && geoNodeFirst.floornumber == geoNodeSeccond.floornumber) {
                LocationRegion locationRegion = geoNodeSeccond.BelongsRegion;
                if (locationRegion == null || locationRegion.self == 0) {
                    list.remove(i + 1);
                    i = -1;
                }
            }
        }
    }

    /**
     * 返回三点形成的两段连线的方向角之差（0~360）
     */
    private double getDegreeDiff(SAILS.GeoNode r0, SAILS.GeoNode r1, SAILS.GeoNode r2) {
        //点的方向角
        double bearDegree0 = SAILS.GetBearDegree(r0.longitude, r0.latitude, r1.longitude, r1.latitude);
        //点的方向角
        double bearDegree1 = SAILS.GetBearDegree(r1.longitude, r1.latitude, r2.longitude, r2.latitude);
        // Bearing of the second leg minus bearing of the first, shifted up by 360 when negative;
        // example: 350 then 20 gives -330, shifted to 30.
        double degreeDiff = bearDegree1 - bearDegree0;
        if (degreeDiff < 0) {
            degreeDiff += 360;
        }
        return degreeDiff;
    }

    /**
     * 删除第一个点
     */
    private void removePreFirstPoint(double distanceX) {
        // With no recorded first entry, drops the first entry when it is under 3 away; with one
        // recorded, drops the first entry when the recorded entry's position matches the current
        // second entry and the user is within 6. The current first entry is then recorded for the
        // next call.
        if (navigationDatas.size() > 0 && preFirstNavigationData == null && distanceX < 3) {
            navigationDatas.remove(0);
        }

        if (navigationDatas.size() > 1 && preFirstNavigationData != null) {
            if (preFirstNavigationData.getGeoNode().floornumber == navigationDatas.get(1).getGeoNode().floornumber &&
                    preFirstNavigationData.getGeoNode().latitude == navigationDatas.get(1).getGeoNode().latitude &&
                    preFirstNavigationData.getGeoNode().longitude == navigationDatas.get(1).getGeoNode().longitude &&
                    distanceX <= 6) {
                navigationDatas.remove(0);
            }
        }
        if (navigationDatas.size() > 0) {
            preFirstNavigationData = navigationDatas.get(0);
        }
    }

    /**
     * 获取同层的距离
     */
    public double getCurrentFloorDistance(SAILS mSails, SAILS.GeoNode newGeoNode) {
        // Distance from the position to the first entry, skipped for a null position, plus each
        // leg between consecutive entries until the first floor change. Example: 4 to the first
        // entry and entries on floors 1,1,2 with a leg of 10 between the first two give 14. A
        // failed lookup makes the total NaN.
        double distanceTotal = 0;
        if (navigationDatas.size() > 0 && newGeoNode != null) {
            SAILS.GeoNode geoNodeFirst = navigationDatas.get(0).getGeoNode();
            distanceTotal += getDistance(mSails, newGeoNode, geoNodeFirst);
        }

        SAILS.GeoNode geoNodeFirst;
        SAILS.GeoNode geoNodeSeccond;
        for (int k = 0; k < navigationDatas.size() - 1; k++) {
            geoNodeFirst = navigationDatas.get(k).getGeoNode();
            geoNodeSeccond = navigationDatas.get((k + 1)).getGeoNode();

            if (geoNodeFirst.floornumber != geoNodeSeccond.floornumber) {
                break;
            } else {
                distanceTotal += getDistance(mSails, geoNodeFirst, geoNodeSeccond);
            }
        }
        return distanceTotal;
    }

    /**
     * 获取某一层导航点中第一个不为0的 self 值，找不到时返回上次的结果
     */
    public int getCurrentFloorLastSelf(int floornumber) {
        // Returns the first nonzero self among entries on the floor, in list order, and caches it;
        // when none exists the previous cached value, initially 0, is returned.
        SAILS.GeoNode geoNodeFirst;
        for (int k = 0; k < navigationDatas.size(); k++) {
            geoNodeFirst = navigationDatas.get(k).getGeoNode();
            if (geoNodeFirst.floornumber == floornumber && navigationDatas.get(k).getSelf() != 0) {
                currentFloorLastSelf = navigationDatas.get(k).getSelf();
                break;
            }
        }
        return currentFloorLastSelf;
    }

    /**
     * Maps direction codes to wording: 0 straight, 1 left, 2 right, 3 and 4 the slight left and
     * right phrases, 6 upstairs, 7 downstairs, 8 left-back, 9 right-back; 5, 10 and any other code
     * give go along.
     */
    private String getDirection(int Direction) {
        String directionString = "";
        switch (Direction) { //对应角度的转向
            case 0:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_go_straight);
                break;
            case 1:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_go_left);
                break;
            case 2:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_go_right);
                break;
            case 3:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_go_left_header);
                break;
            case 4:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_go_right_header);
                break;
            case 6:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_please_upstairs);
                break;
            case 7:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_please_downstairs);
                break;
            case 8:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_go_left_back);
                break;
            case 9:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_go_right_back);
                break;
            default:
                directionString = IpsLocationSDK.context.getString(R.string.ipsmap_go_along);
                break;
        }
        return directionString;
    }

    /**
     * 目的地距离转化
     */
    private int getDistanceShow(double distance) {
        // Floors the distance for display and never shows less than 1: 7.8 shows 7, while 0.4,
        // negatives and NaN show 1, since the int cast of NaN is 0.
        int distanceShow = 1;
        if ((int) (Math.floor(distance)) > 0)
            distanceShow = (int) (Math.floor(distance));
        return distanceShow;
    }

    /**
     * Wraps the engine's map distance and keeps the result in mapDistanceByLngLat; any exception
     * becomes NaN, and because ordered comparisons with NaN are false, tests such as distance <
     * 0.5 or distanceX >= 1 then fail.
     */
    private double getDistance(SAILS mSails, SAILS.GeoNode geoNode, SAILS.GeoNode geoNodeFirst) {

        try {
            mapDistanceByLngLat = mSails.getMapDistanceByLngLat(geoNode.longitude, geoNode.latitude, geoNodeFirst.longitude, geoNodeFirst.latitude);
        } catch (Exception e) {
            mapDistanceByLngLat = Double.NaN;
        }

        return mapDistanceByLngLat;
    }
}
