/*
 * Turns a route's ordered map nodes into a list of NavigationData points: turns, floor changes and
 * the destination. The constructor first prunes same-floor nodes that sit too close together,
 * removing them from the caller's list in place. It then splits the nodes into runs of consecutive
 * same-floor nodes and classifies the turn angle at each middle node of a run. Each run except the
 * last ends with an up or down floor-change point, and the last run ends with the destination.
 * Finally, points where the floor changes record the previous floor, and voice state is carried
 * over from earlier points at the same place.
 */
package com.alveno.location.xunjimap.navigation;

import com.alveno.location.R;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.location.xunjimap.utils.L;
import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILS.GeoNode;

import java.util.ArrayList;
import java.util.List;

public class NavigationBuilder {
    private static String TAG = "com.alveno.location.xunjimap.a.b";

    /**
     * Half-width of each turn window: ±22.5° around 90, 270, 45 and 315, so for example
     * 67.5°–112.5° yields code 2. Checks run in that order, so a boundary shared by two windows,
     * such as 67.5, takes the first match. Angles from 112.5 to 247.5, or within 22.5 of 0/360,
     * make no point.
     */
    private static double bearingTolerance = 22.5;

    /**
     * Result list. mergeWithExisting refills it with clear and addAll, so the same list instance
     * is kept.
     */
    private List<NavigationData> navigationPoints;
    /**
     * Runs of consecutive same-floor nodes, rebuilt by groupByFloor. Holds a single null entry
     * after an empty route.
     */
    private List<List<SAILS.GeoNode>> floorGroups;

    /**
     * Pruning must run before building so that near-duplicate nodes do not produce spurious turn
     * angles. navigationPoints is still empty here, so the merge step inherits no voice state.
     */
    public NavigationBuilder(SAILS sails, List<SAILS.GeoNode> routeNodes) {
        navigationPoints = new ArrayList<>();
        floorGroups = new ArrayList<>();
        removeRedundantNodes(sails, routeNodes);
        buildNavigationData(routeNodes);
    }

    /**
     * 判断楼层切换方式
     *
     * @param destinationNode 导航路线的下一个node
     * @return 楼层切换的类型(1步梯(默认)，2直梯，3扶梯)
     */
    private int getTransportType(SAILS.GeoNode destinationNode) {
        // Defaults to 1 (stairs) for a null node, a null region, a null subtype or an unrecognized
        // subtype.
        int type = 1;
        LocationRegion region;
        if (destinationNode != null && (region = destinationNode.BelongsRegion) != null && region.subtype != null) {
            switch (region.subtype) {
                case "elevator":
                    type = 2;
                    break;
                case "escalator":
                    type = 3;
                    break;
                case "stair":
                    type = 1;
                    break;
            }
        }
        return type;

    }

    /**
     * 去除同层距离太近的点
     *
     * @param sails
     * @param routeNodes :路径节点
     */
    private synchronized void removeRedundantNodes(SAILS sails, List<SAILS.GeoNode> routeNodes) {
        // Deletes the later node of any adjacent pair closer than 0.5 map units, keeping the
        // earlier one. A node is kept if it is on another floor or belongs to a region whose self
        // is non-zero.
        if (routeNodes == null) {
            return;
        }
        GeoNode currentNode, nextNode;
        for (int i = 0; i < routeNodes.size() - 1; i++) {
            currentNode = routeNodes.get(i);
            nextNode = routeNodes.get(i + 1);
            double d = measureDistance(sails, currentNode, nextNode);
            if (d < 0.5) {
                if (currentNode.floornumber == nextNode.floornumber) {//同层才移除
                    if (nextNode.BelongsRegion == null || nextNode.BelongsRegion.self == 0) {
                        routeNodes.remove(i + 1);
                        // Restarts the scan at index 0 after each removal (the loop increment
                        // turns -1 into 0), so newly adjacent pairs are rechecked.
                        i = -1;
                    }
                }
            }
        }
    }

    /**
     * 计算转向角
     *
     * @return 转向角
     */
    private double getTurnAngle(GeoNode a, GeoNode b, GeoNode c) {
        double ab = SAILS.GetBearDegree(a.longitude, a.latitude, b.longitude, b.latitude);
        double bc = SAILS.GetBearDegree(b.longitude, b.latitude, c.longitude, c.latitude);
        // Bearing change from leg a→b to leg b→c. For example, ab=350 and bc=10 give -340, which
        // becomes 20, while ab=10 and bc=350 give 340.
        double angle = bc - ab;
        //负角换算到0-360
        if (angle < 0) {
            angle = 360.0 + angle;
        }
        return angle;
    }

    /**
     * Last successfully measured distance, returned when a measurement throws. It is 0.0 before
     * any measurement succeeds.
     */
    private double lastDistance;

    private double measureDistance(SAILS sails, GeoNode node1, GeoNode node2) {

        try {

            double d = sails.getMapDistanceByLngLat(node1.longitude, node1.latitude,
                    node2.longitude, node2.latitude);
            lastDistance = d;
            return d;
        } catch (Exception e) {
            return lastDistance;
        }


    }

    /**
     * Empties both lists but keeps their instances.
     */
    public void clear() {
        if (navigationPoints != null) {
            navigationPoints.clear();
        }
        if (floorGroups != null) {
            floorGroups.clear();
        }
    }

    /**
     * 按楼层分组
     *
     * @param routeNode :路径节点
     */
    public synchronized void groupByFloor(List<SAILS.GeoNode> routeNode) {
        if (routeNode == null) {
            return;
        }
        floorGroups.clear();
        // Sentinel floor value, so the first node always opens a new group unless its floor number
        // is exactly -1000.
        int curFloor = -1000;
        boolean reset = false;
        List<GeoNode> tmp = null;
        // Opens a new group whenever the floor differs from the previous node's floor. For floors
        // 1,1,2,2,1 this gives [[n0,n1],[n2,n3],[n4]], and a floor visited twice yields two
        // separate groups.
        for (int i = 0; i < routeNode.size(); i++) {

            if (curFloor != routeNode.get(i).floornumber) {
                reset = true;
            }

            if (reset) {
                curFloor = routeNode.get(i).floornumber;
                if (tmp != null) {
                    floorGroups.add(tmp);
                }
                tmp = new ArrayList<>();
                reset = false;
            }
            if (tmp != null) {
                tmp.add(routeNode.get(i));
            }
        }
        // Adds the last open group. For an empty route tmp is still null, so floorGroups becomes
        // [null].
        floorGroups.add(tmp);
    }

    /**
     * 构建 有用导航点的list
     *
     * @param routeNode :路径节点
     */
    public synchronized void buildNavigationData(List<SAILS.GeoNode> routeNode) {
        groupByFloor(routeNode);
        List<NavigationData> rawNavigationPoints = new ArrayList<>();


        // Handles every group except the last. Each one ends in a floor-change point toward the
        // next group, and consecutive groups always differ in floor.
        for (int i = 0; i < floorGroups.size() - 1; i++) {
            List<SAILS.GeoNode> floorGroup = floorGroups.get(i);
            if (floorGroup == null) {
                return;
            }
            int len = floorGroup.size();
            // A lone node on a floor only gets a floor-change point: code 6 if the next floor is
            // higher, otherwise 7. Unlike longer groups, it gets no self or subtype.
            if (len == 1) {
                GeoNode current = floorGroup.get(len - 1);
                GeoNode next = floorGroups.get(i + 1).get(0);
                if (next.floornumber > current.floornumber) {
                    NavigationData data = new NavigationData();
                    data.setGeoNode(current);
                    data.setNaviDirection(6);
                    data.setToFloor(next.floornumber + "");
                    data.setChangeFloorMode(getTransportType(next));
                    rawNavigationPoints.add(data);
                } else {
                    NavigationData data = new NavigationData();
                    data.setGeoNode(current);
                    data.setNaviDirection(7);
                    data.setToFloor(next.floornumber + "");
                    data.setChangeFloorMode(getTransportType(next));
                    rawNavigationPoints.add(data);
                }
                continue;
            }

            // Each triple (j, j+1, j+2) yields at most one turn point placed at the middle node. A
            // group of two nodes has no triple.
            for (int j = 0; j < len - 2; j++) {
                double turnAngle = getTurnAngle(floorGroup.get(j), floorGroup.get(j + 1), floorGroup.get(j + 2));
                //构建转向数据
                if (turnAngle >= (90 - bearingTolerance) && turnAngle <= (90 + bearingTolerance)) {
                    NavigationData data = new NavigationData();
                    data.setGeoNode(floorGroup.get(j + 1));
                    data.setNaviDirection(2);
                    rawNavigationPoints.add(data);
                } else if (turnAngle >= (270 - bearingTolerance) && turnAngle <= (270 + bearingTolerance)) {
                    NavigationData data = new NavigationData();
                    data.setGeoNode(floorGroup.get(j + 1));
                    data.setNaviDirection(1);
                    rawNavigationPoints.add(data);
                } else if (turnAngle >= (45 - bearingTolerance) && turnAngle <= (45 + bearingTolerance)) {
                    NavigationData data = new NavigationData();
                    data.setGeoNode(floorGroup.get(j + 1));
                    data.setNaviDirection(4);
                    rawNavigationPoints.add(data);
                } else if (turnAngle >= (315 - bearingTolerance) && turnAngle <= (315 + bearingTolerance)) {
                    NavigationData data = new NavigationData();
                    data.setGeoNode(floorGroup.get(j + 1));
                    data.setNaviDirection(3);
                    rawNavigationPoints.add(data);
                }
            }
            LocationRegion lastPointRegion = floorGroup.get(floorGroup.size() - 1).BelongsRegion;


            NavigationData data = new NavigationData();
            GeoNode current = floorGroup.get(len - 1);
            GeoNode next = floorGroups.get(i + 1).get(0);
            //当前层<下一层
            if (next.floornumber > current.floornumber) {
                data.setNaviDirection(6);
                data.setToFloor(next.floornumber + "");
                data.setChangeFloorMode(getTransportType(next));
                LocationRegion region;
                if ((region = floorGroup.get(floorGroup.size() - 1).BelongsRegion) != null) {
                    data.setSelf(region.self);
                    data.setSubtype(region.subtype);
                } else {
                    int size = floorGroup.size();
                    GeoNode geoNode = floorGroup.get(size - 2);
                    if ((region = geoNode.BelongsRegion) != null) {
                        data.setSelf(region.self);
                        data.setSubtype(region.subtype);
                    } else {
                        L.e(TAG, "last has pointer");
                    }
                }

            }
            //当前层>下一层
            if (current.floornumber > next.floornumber) {
                data.setNaviDirection(7);
                data.setToFloor(next.floornumber + "");
                data.setChangeFloorMode(getTransportType(next));
                LocationRegion region;
                if ((region = floorGroup.get(floorGroup.size() - 1).BelongsRegion) != null) {
                    data.setSelf(region.self);
                    data.setSubtype(region.subtype);
                } else {
                    int size = floorGroup.size();
                    GeoNode geoNode = floorGroup.get(size - 2);
                    if ((region = geoNode.BelongsRegion) != null) {
                        data.setSelf(region.self);
                        data.setSubtype(region.subtype);
                    } else {
                        L.e(TAG, "last has pointer");
                    }
                }
            }


            //切换楼层的导航点为本层最后一个点
            data.setGeoNode(current);
            rawNavigationPoints.add(data);

        }

        //最后一层的转向点和终点
        if (floorGroups.size() > 0) {
            // The last group gets its turn points plus the destination point.
            addTurnPoints(floorGroups.get(floorGroups.size() - 1), rawNavigationPoints);
        }


        // Walks backward from the end to index 1. A point whose predecessor is on another floor
        // records that floor as preFloor; for example, a turn on floor 2 after the up point on
        // floor 1 gets "1".
        for (int i = rawNavigationPoints.size() - 1; i > 0; i--) {
            NavigationData young = rawNavigationPoints.get(i);
            NavigationData older = rawNavigationPoints.get(i - 1);
            if (young.getGeoNode().floornumber != older.getGeoNode().floornumber) {
                young.setPreFloor(older.getGeoNode().floornumber + "");
            }

        }


        mergeWithExisting(rawNavigationPoints);


    }

    /**
     * For each new point, copies the voice points and index of any old point with exactly equal
     * latitude, longitude and floor. If several old points match, the last one wins, and the
     * VoicePoint list object becomes shared between the two points. A null or empty input leaves
     * navigationPoints unchanged.
     */
    public synchronized void mergeWithExisting(List<NavigationData> rawNavigationPoints) {
        //相同的点沿用原有导航中的语音播放状态
        if (rawNavigationPoints != null && rawNavigationPoints.size() > 0) {
            if (navigationPoints != null && navigationPoints.size() > 0) {
                for (int i = 0; i < rawNavigationPoints.size(); i++) {
                    for (int j = 0; j < navigationPoints.size(); j++) {
                        GeoNode A = navigationPoints.get(j).getGeoNode();
                        GeoNode B = rawNavigationPoints.get(i).getGeoNode();
                        if (A.latitude == B.latitude && A.longitude == B.longitude && A.floornumber == B.floornumber) {
                            rawNavigationPoints.get(i).setVoicePoints(navigationPoints.get(j).getVoicePoints());
                            rawNavigationPoints.get(i).setVoicePointIndex(navigationPoints.get(j).getVoicePointIndex());
                        }
                    }

                }

            }
            navigationPoints.clear();
            navigationPoints.addAll(rawNavigationPoints);
        }
    }

    /**
     * Same angle classification as buildNavigationData, followed by a code 5 point at the group's
     * last node. groupByFloor never produces an empty group, only a null entry, which returns
     * early here.
     */
    public synchronized void addTurnPoints(List<SAILS.GeoNode> floorGroup, List<NavigationData> rawNavigationPoints) {
        if (floorGroup == null) {
            return;
        }
        int len = floorGroup.size();
        for (int i = 0; i < len - 2; i++) {
            double turnAngle = getTurnAngle(floorGroup.get(i), floorGroup.get(i + 1), floorGroup.get(i + 2));
            //构建转向数据
            if (turnAngle >= (90 - bearingTolerance) && turnAngle <= (90 + bearingTolerance)) {
                NavigationData data = new NavigationData();
                data.setGeoNode(floorGroup.get(i + 1));
                data.setNaviDirection(2);
                rawNavigationPoints.add(data);
            } else if (turnAngle >= (270 - bearingTolerance) && turnAngle <= (270 + bearingTolerance)) {
                NavigationData data = new NavigationData();
                data.setGeoNode(floorGroup.get(i + 1));
                data.setNaviDirection(1);
                rawNavigationPoints.add(data);
            } else if (turnAngle >= (45 - bearingTolerance) && turnAngle <= (45 + bearingTolerance)) {
                NavigationData data = new NavigationData();
                data.setGeoNode(floorGroup.get(i + 1));
                data.setNaviDirection(4);
                rawNavigationPoints.add(data);
            } else if (turnAngle >= (315 - bearingTolerance) && turnAngle <= (315 + bearingTolerance)) {
                NavigationData data = new NavigationData();
                data.setGeoNode(floorGroup.get(i + 1));
                data.setNaviDirection(3);
                rawNavigationPoints.add(data);
            }
        }
        NavigationData data = new NavigationData();
        data.setGeoNode(floorGroup.get(len - 1));
        data.setNaviDirection(5);
        rawNavigationPoints.add(data);


        // Logs every point collected so far, including floor-change points from earlier groups.
        // navigationText has not been set by this class, so it may print as null.
        for (int i = 0; i < rawNavigationPoints.size(); i++) {
            L.d(TAG, rawNavigationPoints.get(i).getNavigationText() + XJLocationSDK.context.getString(R.string.ipsmap_floor3) + rawNavigationPoints.get(i).getGeoNode().floornumber);
        }

    }
}
