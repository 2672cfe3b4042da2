/*
 * Finds a weighted shortest path over floor-aware navigation nodes using Dijkstra's algorithm.
 * ExecuteDijkstraAlgorithm3D resets every node, then repeatedly settles the closest reached node
 * and relaxes its neighbors. Edge cost is Distance plus TurnWeight. Distance uses a Manhattan
 * metric on one floor and getTransferWeightWith between floors. The result is left in the nodes
 * themselves: distance holds the cost and mPrevious chains lead back to the start. The static
 * flags and PathRoutingManager.routeMode are read during the run, so changing them between runs
 * changes which edges are allowed and what they cost.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class DijkstraAlgorithm3D
{
    /**
     * When false, any same-floor step touching a region whose type is not "cross" costs 100000.
     * When true, only "not_cross" regions are penalised.
     */
    static boolean crossable = false;
    /**
     * Chooses the default floor-change weight in getTransferWeightWith: 100000 when true and 500
     * when false. A mode-specific subtype rule replaces it.
     */
    static boolean avoidUpDownFloor = true;

    /**
     * Extra cost added when the path bends at a node; see TurnWeight.
     */
    static int TURN_WEIGHT = 50;

    /**
     * Returns true only when findTargetThenExit is set and endNode is settled. Otherwise it
     * returns false, even if every reachable node, endNode included, got a final distance and
     * mPrevious. Callers then read the route by walking mPrevious back from endNode.
     */
    static boolean ExecuteDijkstraAlgorithm3D(List<Dijkstra3DNode> nodeList, Dijkstra3DNode startNode,
                                              Dijkstra3DNode endNode, boolean findTargetThenExit)
    {
        // Null arguments end the search before any node state is touched.
        if (nodeList == null || startNode == null || endNode == null)
            return false;

        boolean startNodeInList = false;
        boolean endNodeInList = false;

        // Every node is reset so results from an earlier run cannot leak in. A distance of -1
        // means "not reached yet".
        for (Dijkstra3DNode mN : nodeList) {
            if (mN == startNode) {
                startNodeInList = true;
                mN.distance = 0;
            } else if (mN == endNode) {
                endNodeInList = true;
                mN.distance = -1;
            } else {
                mN.distance = -1;
            }

            mN.inQList = false;
            mN.visited = false;
            mN.mPrevious = null;
        }

        // Both endpoints must be the same objects as entries in nodeList, since the loop compares
        // references, not ids.
        if (startNodeInList == false || endNodeInList == false)
            return false;

        int visitedNodeCounter = 0;

        // The open set is a plain list scanned linearly, so each step costs O(size). Settled nodes
        // stay in it and are skipped through their visited flag.
        List<Dijkstra3DNode> mQList = new ArrayList<Dijkstra3DNode>();
        mQList.add(startNode);

        // At most one node is settled per pass, so the loop cannot run more than nodeList.size()
        // times.
        while (visitedNodeCounter < nodeList.size()) {
            int shrDisSav = Integer.MAX_VALUE;
            Dijkstra3DNode shrtNodeSav = null;

            // Picks the unvisited reached node with the smallest distance. Nodes still at -1 are
            // never candidates.
            for (Dijkstra3DNode mN : mQList) {
                if (mN.distance < shrDisSav && mN.distance != -1 && mN.visited == false) {
                    shrDisSav = mN.distance;
                    shrtNodeSav = mN;
                }
            }

            // No candidate means every node that can be reached is settled, so the search stops.
            if (shrDisSav == -1 || shrtNodeSav == null)
                break;

            if (shrtNodeSav == endNode && findTargetThenExit == true) {
                return true;
            }

            // Only unvisited neighbors are relaxed; a settled node's distance is final.
            for (int i = 0; i < shrtNodeSav.mNeighborList.size(); i++) {
                if (shrtNodeSav.mNeighborList.get(i).visited == false) {
                    boolean illegal = true;

                    // A neighbor is filtered only when it sits in a "transfer" region with a
                    // non-null subtype. Any other neighbor goes to the else branch and is always
                    // allowed.
                    if (shrtNodeSav.mNeighborList.get(i).BelongsRegion != null &&
                            shrtNodeSav.mNeighborList.get(i).BelongsRegion.type != null &&
                            shrtNodeSav.mNeighborList.get(i).BelongsRegion.type.equals("transfer") &&
                            shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype != null) {

                        boolean pass = false;

                        // A "through" transfer is allowed in every route mode. Otherwise routeMode
                        // picks the accepted subtypes. Mode 0 accepts all but "wheel-elevator".
                        // Mode 1 accepts subtypes containing "stair" or "non-wheel". Mode 2
                        // accepts "escalator" or "non-wheel", and mode 3 accepts "elevator" or
                        // "non-wheel". A routeMode not listed leaves pass false, so the neighbor
                        // is skipped.
                        if (shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("through")) {
                            pass = true;
                        } else if (PathRoutingManager.routeMode == 0 &&
                                !shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("wheel-elevator")) {
                            pass = true;
                        } else if (PathRoutingManager.routeMode == 1) {
                            if (shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.contains("stair") ||
                                    shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.contains("non-wheel")) {
                                pass = true;
                            }
                        } else if (PathRoutingManager.routeMode == 2) {
                            if (shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("escalator") ||
                                    shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("non-wheel")) {
                                pass = true;
                            }
                        } else if (PathRoutingManager.routeMode == 3) {
                            if (shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("elevator") ||
                                    shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("non-wheel")) {
                                pass = true;
                            }
                        } else if (PathRoutingManager.routeMode == 4) {
                            // Mode 4 accepts subtypes that do not contain "stair" or that equal
                            // "non-wheel", excluding "wheel-elevator". For example, "escalator"
                            // passes, "stairs" fails and "wheel-elevator" fails.
                            if ((!shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.contains("stair") ||
                                    shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("non-wheel")) &&
                                    (!shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("wheel-elevator"))) {
                                pass = true;
                            }
                        } else if (PathRoutingManager.routeMode == 5) {
                            if (shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("elevator") ||
                                    shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("wheel-elevator")) {
                                pass = true;
                            }
                        } else if (PathRoutingManager.routeMode == 7 ||
                                PathRoutingManager.routeMode == 6 ||
                                PathRoutingManager.routeMode == 9 ||
                                PathRoutingManager.routeMode == 8 ||
                                PathRoutingManager.routeMode == 10) {
                            // Modes 6 to 10 admit everything except "wheel-elevator" here. Their
                            // preferences are expressed as costs in getTransferWeightWith.
                            if (!shrtNodeSav.mNeighborList.get(i).BelongsRegion.subtype.equals("wheel-elevator")) {
                                pass = true;
                            }
                        }

                        // Once the subtype passes, the neighbor is accepted whatever region the
                        // current node is in.
                        if (pass) {
                            if (shrtNodeSav.BelongsRegion == null) {
                                illegal = false;
                            } else if (shrtNodeSav.BelongsRegion.type == null) {
                                illegal = false;
                            } else if (!shrtNodeSav.BelongsRegion.type.equals("transfer")) {
                                illegal = false;
                            } else {
                                illegal = false;
                            }
                        }
                    } else {
                        illegal = false;
                    }

                    if (!illegal) {
                        // The turn penalty uses the current node's mPrevious as fixed when that
                        // node was settled. So the bend is judged along the path already chosen to
                        // reach it.
                        int alt = shrtNodeSav.distance + Distance(shrtNodeSav, shrtNodeSav.mNeighborList.get(i)) +
                                TurnWeight(shrtNodeSav.mPrevious, shrtNodeSav, shrtNodeSav.mNeighborList.get(i));

                        // A -1 distance is treated as infinity. The first path found always wins,
                        // and later paths must be strictly cheaper.
                        if (shrtNodeSav.mNeighborList.get(i).distance == -1 || alt < shrtNodeSav.mNeighborList.get(i).distance) {
                            shrtNodeSav.mNeighborList.get(i).distance = alt;
                            shrtNodeSav.mNeighborList.get(i).mPrevious = shrtNodeSav;

                            // inQList stops a node from being added to the open list twice when
                            // its distance improves more than once.
                            if (shrtNodeSav.mNeighborList.get(i).inQList == false) {
                                shrtNodeSav.mNeighborList.get(i).inQList = true;
                                mQList.add(shrtNodeSav.mNeighborList.get(i));
                            }
                        }
                    }
                }
            }

            visitedNodeCounter++;
            shrtNodeSav.visited = true;
        }

        return false;
    }

    /**
     * Computes the angle at cur from the law of cosines on the squared side lengths in the x/y
     * plane. A straight line gives an angle of 180°, cos = -1 and -cos = 1, so no penalty. A
     * right-angle turn gives cos = 0 and -cos = 0 < 0.7, so TURN_WEIGHT is added. The first step
     * from the start has no prev and costs no turn.
     */
    private static int TurnWeight(Dijkstra3DNode prev, Dijkstra3DNode cur, Dijkstra3DNode next) {
        if (prev == null || cur == null || next == null)
            return 0;

        double sqDistPrevNext = (prev.x - next.x) * (prev.x - next.x) + (prev.y - next.y) * (prev.y - next.y);
        double sqDistPrevCur = (prev.x - cur.x) * (prev.x - cur.x) + (prev.y - cur.y) * (prev.y - cur.y);
        double sqDistCurNext = (cur.x - next.x) * (cur.x - next.x) + (cur.y - next.y) * (cur.y - next.y);

        // If prev equals cur or cur equals next, both numerator and denominator are 0. The result
        // is NaN, the comparison below is false and no weight is added.
        double cosAngle = (sqDistPrevCur + sqDistCurNext - sqDistPrevNext) / (2 * Math.sqrt(sqDistPrevCur * sqDistCurNext));

        if (-cosAngle < 0.7/*45 deg*/)
            return TURN_WEIGHT;
        return 0;
    }

    /**
     * Returns an int cost between two adjacent nodes. A floor change uses the transfer weight for
     * the current route mode. On the same floor the cost is the truncated Manhattan distance, for
     * example (0,0) to (3,4) costs 7, unless a region rule applies the 100000 penalty.
     */
    static int Distance(Dijkstra3DNode n1, Dijkstra3DNode n2) {
        if (n1.floor.floorNumber != n2.floor.floorNumber) {   /*跨层*/
            return getTransferWeightWith(n1, n2, PathRoutingManager.routeMode);
        } else {
            if (crossable == false) {
                // A node with no region never triggers the penalty. With crossable false, a step
                // is penalised if either end lies in a region typed anything but "cross".
                if (n1.BelongsRegion != null && !"cross".equals(n1.BelongsRegion.type) ||
                        n2.BelongsRegion != null && !"cross".equals(n2.BelongsRegion.type))
                    return 100000;
            }  else {
                if ((n1.BelongsRegion != null && "not_cross".equals(n1.BelongsRegion.type)) ||
                        (n2.BelongsRegion != null && "not_cross".equals(n2.BelongsRegion.type)))
                    return 100000;
            }

            return (int) (Math.abs(n1.x - n2.x) + Math.abs(n1.y - n2.y));
        }
    }

    /**
     * Walks the whole mPrevious chain back to the start. It counts each link where a node and its
     * predecessor both have regions with the same non-null subtype, anywhere on the chain.
     * Recursion depth equals the chain length.
     */
    static int getContinuouslyTransferWithNode(Dijkstra3DNode n1) {
        if (n1.mPrevious == null) {
            return 0;
        }

        if (n1.BelongsRegion != null && n1.mPrevious.BelongsRegion != null) {
            String subType = n1.BelongsRegion.subtype;
            String preType = n1.mPrevious.BelongsRegion.subtype;

            if (subType != null && preType != null && subType.equals(preType)) {
                return 1 + getContinuouslyTransferWithNode(n1.mPrevious);
            }
        }

        return getContinuouslyTransferWithNode(n1.mPrevious);
    }

    /**
     * Only n1's region subtype, the node being left, and its predecessor's subtype decide the
     * cost. Modes 0 to 5, and subtypes a mode does not mention, keep the default weight.
     */
    static int getTransferWeightWith(Dijkstra3DNode n1, Dijkstra3DNode n2, int mode) {
        int weight = avoidUpDownFloor ? 100000 : 500;
        // The empty-string defaults mean a node without a subtype matches none of the named cases
        // below.
        String subtype = "";
        String preSubtype = "";

        if (n1.BelongsRegion != null && n1.BelongsRegion.subtype != null) {
            subtype = n1.BelongsRegion.subtype;
        }

        // preSubtype can still become null when the predecessor's region has no subtype. The
        // "elevator".equals(preSubtype) checks then simply fail.
        if (n1.mPrevious != null && n1.mPrevious.BelongsRegion != null) {
            preSubtype = n1.mPrevious.BelongsRegion.subtype;
        }

        switch (mode) {
            case 6: {
                if ("stair".equals(subtype) || "stairs".equals(subtype)) {
                    {
                        /* Count stair floor transfer and decide weight*/
                        int floorCount = getContinuouslyTransferWithNode(n1);
                        // Stair cost grows 20% per matching link already on the chain. For
                        // example, 2 links give 6000 × 1.44 = 8640, truncated to int.
                        weight = (int) (6000 * Math.pow(1.2, floorCount));
                    }
                } else if ("escalator".equals(subtype)) {
                    weight = 3000;
                } else if ("elevator".equals(subtype)) {
                    weight = 10;
                }
                break;
            }

            case 7: {
                if ("stair".equals(subtype) || "stairs".equals(subtype)) {
                    {
                        /* Count stair floor transfer and decide weight*/
                        int floorCount = getContinuouslyTransferWithNode(n1);
                        weight = (int) (6000 * Math.pow(1.2, floorCount));
                    }
                } else if ("escalator".equals(subtype)) {
                    weight = 10;
                } else if ("elevator".equals(subtype)) {
                    // Staying in an elevator across floors costs 150, while first boarding one
                    // costs 15000. This makes multi-floor elevator rides cheaper than repeated
                    // boarding.
                    if ("elevator".equals(preSubtype)) {
                        weight = 150;
                    } else {
                        weight = 15000;
                    }
                }

                break;
            }

            case 8: {
                if ("stair".equals(subtype) || "stairs".equals(subtype)) {
                    weight = 500;
                } else if ("escalator".equals(subtype)) {
                    weight = 500;
                } else if ("elevator".equals(subtype)) {
                    // In mode 8, elevator transfers are priced far above stairs and escalators.
                    weight = 10000000;
                }
                break;
            }

            case 9: {
                if ("stair".equals(subtype) || "stairs".equals(subtype)) {
                    weight = 10;
                } else if ("escalator".equals(subtype)) {
                    weight = 3000;
                } else if ("elevator".equals(subtype)) {
                    if ("elevator".equals(preSubtype)) {
                        weight = 150;
                    } else {
                        weight = 15000;
                    }
                }

                break;
            }

            case 10: {
                if ("stair".equals(subtype) || "stairs".equals(subtype)) {
                    {
                        /* Count stair floor transfer and decide weight*/
                        int floorCount = getContinuouslyTransferWithNode(n1);
                        weight = (int) (6000 * Math.pow(1.2, floorCount));
                    }
                } else if ("escalator".equals(subtype)) {
                    weight = 3000;
                } else if ("elevator".equals(subtype)) {
                    if ("elevator".equals(preSubtype)) {
                        weight = 150;
                    } else {
                        weight = 15000;
                    }
                }

                break;
            }

            default:
                break;
        }

        return weight;
    }

    /**
     * Graph vertex combining fixed position data copied from a DijkstraNode with the mutable
     * per-run search state that ExecuteDijkstraAlgorithm3D resets.
     */
    static class Dijkstra3DNode
    {
        final int id;
        private final double x;
        private final double y;
        private final double lon;
        private final double lat;
        final MapDataBase floor;

        static final double E7 = 1E0;
        /**
         * -1 means unreached. Otherwise it holds the accumulated int path cost from the start
         * node.
         */
        int distance = -1;
        LocationRegion BelongsRegion = null;
        Dijkstra3DNode mPrevious = null;
        /**
         * Outgoing edges. The search follows only this list, so an edge is one-way unless both
         * nodes list each other.
         */
        public List<Dijkstra3DNode> mNeighborList = new ArrayList<Dijkstra3DNode>();
        boolean visited = false;
        boolean inQList = false;

        /**
         * Copies id, planar x/y and lon/lat from the source node. The region reference is shared
         * with the source node, not copied.
         */
        public Dijkstra3DNode(DijkstraAlgorithm.DijkstraNode djNode, MapDataBase floor) {
            this.id = djNode.id;
            this.x = djNode.x;
            this.y = djNode.y;
            this.lon = djNode.getLongitude();
            this.lat = djNode.getLatitude();
            this.floor = floor;
            this.BelongsRegion = djNode.BelongsRegion;
        }

        public double getLongitude() {
            return this.lon;
        }

        public double getLatitude() {
            return this.lat;
        }
    }
}
