/*
 * Finds least-cost routes across an indoor node graph with Dijkstra's method. Edges into
 * 'transfer' regions are allowed or blocked by subtype, according to the global
 * PathRoutingManager.routingMode. findPath resets cost, visited, queued and previous on every
 * node, then repeatedly settles the cheapest reached node and relaxes its neighbors with edgeCost.
 * Results live on the nodes: a caller reads dest.cost and follows the previous links back to src.
 * The two static flags change edgeCost for every call in the process.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class IndoorRouter {
    static boolean strictCrossing = false; // when set only 'not_cross' regions are penalized, otherwise every region that is not 'cross'
    static boolean penalizeLevelChange = true; // a floor level change costs 100000 instead of 5

    /**
     * Returns true only when onepath is set and dest gets settled; otherwise it settles every
     * reachable node and returns false, so the caller must check dest.cost (-1 means unreached)
     * rather than the return value.
     */
    static boolean findPath(List<IndoorNode> graph, IndoorNode src, IndoorNode dest, boolean onepath) {
        if (graph == null || src == null || dest == null)
            return false;

        // src gets cost 0 and every other node -1 (unreached); membership is tested by reference,
        // so src or dest must be the very objects in graph.
        boolean srcQueued = false, destQueued = false;
        for (IndoorNode node : graph) {
            if (node == src) {
                srcQueued = true;
                node.cost = 0;
            } else if (node == dest) {
                destQueued = true;
                node.cost = -1;
            } else {
                node.cost = -1;
            }

            node.visited = false;
            node.queued = false;
            node.previous = null;
        }

        // verify if source or destination are not on the graph
        if (!srcQueued || !destQueued)
            return false;

        // Counts settled nodes; the loop ends once every node is settled or when no reached node
        // remains.
        int queued = 0;
        List<IndoorNode> working = new ArrayList<>();
        working.add(src);

        while (queued < graph.size()) {
            int minCost = Integer.MAX_VALUE;
            IndoorNode minNode = null;
            // Linear scan for the cheapest unsettled node; settled nodes stay in working, so each
            // step costs time proportional to everything ever queued.
            for (IndoorNode w : working) {
                if (w.cost < minCost && w.cost != -1 && !w.visited) {
                    minCost = w.cost;
                    minNode = w;
                }
            }
            if (minCost == -1 || minNode == null)
                break;

            // Once dest is the cheapest unsettled node its cost is final and its previous chain
            // back to src is complete.
            if (minNode == dest && onepath)
                return true;

            for (int i = 0; i < minNode.neighbors.size(); i++) {
                if (!minNode.neighbors.get(i).visited) {
                    boolean transferCheck = false;
                    // transferCheck true means the edge is skipped; entering a transfer region
                    // needs a subtype the routing mode allows and, when coming from another
                    // transfer region, a goToList entry naming that region.
                    if (minNode.neighbors.get(i).region != null && minNode.neighbors.get(i).region.type != null
                            && minNode.neighbors.get(i).region.type.equals("transfer")) {
                        // a transfer neighbor is blocked unless the checks below allow it
                        transferCheck = true;
                        boolean transfCond = false;
                        // A null subtype leaves transfCond false, so such a neighbor is blocked in
                        // every mode.
                        if (minNode.neighbors.get(i).region.subtype != null) {
                            // 'through' passes in any mode.
                            if (minNode.neighbors.get(i).region.subtype.equals("through")) {
                                transfCond = true;
                            } else if (PathRoutingManager.routingMode == 0
                                    && !minNode.neighbors.get(i).region.subtype.equals("wheel-elevator")) {
                                // Mode 0 admits any subtype but 'wheel-elevator'; a
                                // 'wheel-elevator' in mode 0 falls through the later mode branches
                                // and stays blocked.
                                transfCond = true;
                            } else if (PathRoutingManager.routingMode == 1) {
                                // Mode 1 matches substrings, so 'stair' and 'stairs' both pass, as
                                // does anything containing 'non-wheel'.
                                if (minNode.neighbors.get(i).region.subtype.contains("stair")
                                        || minNode.neighbors.get(i).region.subtype.contains("non-wheel"))
                                    transfCond = true;
                            } else if (PathRoutingManager.routingMode == 2) {
                                // Mode 2 needs exactly 'escalator' or 'non-wheel'.
                                if (minNode.neighbors.get(i).region.subtype.equals("escalator")
                                        || minNode.neighbors.get(i).region.subtype.equals("non-wheel"))
                                    transfCond = true;
                            } else if (PathRoutingManager.routingMode == 3) {
                                // Mode 3 needs exactly 'elevator' or 'non-wheel'.
                                if (minNode.neighbors.get(i).region.subtype.equals("elevator")
                                        || minNode.neighbors.get(i).region.subtype.equals("non-wheel"))
                                    transfCond = true;
                            } else if (PathRoutingManager.routingMode == 4) {
                                // Mode 4 admits anything without 'stair', plus exactly
                                // 'non-wheel', except 'wheel-elevator'; e.g. 'escalator' passes
                                // and 'stairs' is blocked.
                                if ((!minNode.neighbors.get(i).region.subtype.contains("stair")
                                        || minNode.neighbors.get(i).region.subtype.equals("non-wheel")) &&
                                        !minNode.neighbors.get(i).region.subtype.equals("wheel-elevator"))
                                    transfCond = true;
                            } else if (PathRoutingManager.routingMode == 5) {
                                // Mode 5 needs exactly 'elevator' or 'wheel-elevator'.
                                if (minNode.neighbors.get(i).region.subtype.equals("elevator")
                                        || minNode.neighbors.get(i).region.subtype.equals("wheel-elevator"))
                                    transfCond = true;
                            } else if ((PathRoutingManager.routingMode == 7) || (PathRoutingManager.routingMode == 6)
                                    || (PathRoutingManager.routingMode == 8)) {
                                // Modes 6 to 8 admit all but 'wheel-elevator' and steer floor
                                // changes through edgeCost instead; any other mode value blocks
                                // every subtype except 'through'.
                                if (!minNode.neighbors.get(i).region.subtype.equals("wheel-elevator"))
                                    transfCond = true;
                            }
                        }

                        // check if current node can reach ongoing neighbor
                        if (transfCond) {
                            // A node outside any transfer region may enter an allowed transfer
                            // region directly; from inside one, the target's goToList must hold
                            // this region's self id, or the edge stays blocked.
                            if (minNode.region == null)
                                transferCheck = false;
                            else if (minNode.region.type == null)
                                transferCheck = false;
                            else if (!minNode.region.type.equals("transfer"))
                                transferCheck = false;
                            else
                                for (Integer i2 : minNode.neighbors.get(i).region.goToList)
                                    if (i2.intValue() == minNode.region.self) {
                                        transferCheck = false;
                                        break;
                                    }
                        }
                    }

                    if (!transferCheck) {
                        // Relaxation: a neighbor still at -1, or now reachable more cheaply, takes
                        // the new cost and minNode as previous; it joins working only once,
                        // guarded by queued.
                        int tentCost = minNode.cost + edgeCost(minNode, minNode.neighbors.get(i));
                        if (minNode.neighbors.get(i).cost == -1 || tentCost < minNode.neighbors.get(i).cost) {
                            minNode.neighbors.get(i).cost = tentCost;
                            minNode.neighbors.get(i).previous = minNode;
                            if (!minNode.neighbors.get(i).queued) {
                                minNode.neighbors.get(i).queued = true;
                                working.add(minNode.neighbors.get(i));
                            }
                        }
                    }
                }
            }

            // Marking visited after relaxing fixes minNode's cost, and later steps skip it as a
            // neighbor.
            queued++;
            minNode.visited = true;
        }

        return false;
    }

    /**
     * Cost of stepping from i1 to i2. Across floors, compared by floorNumber, modes 6, 7 and 8
     * charge 5 only when i1's region subtype is the wanted kind and 10000000 otherwise, while
     * other modes charge a flat 100000 or 5. On one floor, region penalties are checked first,
     * then Manhattan pixel distance.
     */
    static int edgeCost(IndoorNode i1, IndoorNode i2) {
        if (i1.floor.floorNumber != i2.floor.floorNumber) {
            if (PathRoutingManager.routingMode == 6) {
                if (i1.region != null && i1.region.subtype != null && "elevator".equals(i1.region.subtype))
                    return 5; // prefer going through an elevator
                else
                    return 10000000; // sufficiently higher cost does not consider
            } else if (PathRoutingManager.routingMode == 7) {
                if (i1.region != null && i1.region.subtype != null && "escalator".equals(i1.region.subtype))
                    return 5; // prefer going through an escalator
                else
                    return 10000000; // sufficiently higher cost does not consider
            } else if (PathRoutingManager.routingMode == 8) {
                if (i1.region != null && i1.region.subtype != null && ("escalator".equals(i1.region.subtype)
                        || "stair".equals(i1.region.subtype) || "stairs".equals(i1.region.subtype)))
                    return 5; // prefer going through an escalator or stairs
                else
                    return 10000000; // sufficiently higher cost does not consider
            } else {
                return penalizeLevelChange ? 100000 : 5;
            }
        } else { // it is the same floor
            // When not strict, any endpoint with a region whose type is not 'cross' costs 100000;
            // when strict, only a 'not_cross' type does. Endpoints without a region add no penalty
            // in either case.
            if (!strictCrossing && ((i1.region != null && !"cross".equals(i1.region.type)) || (i2.region != null && !"cross".equals(i2.region.type)))) {
                return 100000; // cost for regions other than 'cross'
            } else if (strictCrossing && ((i1.region != null && "not_cross".equals(i1.region.type)) || (i2.region != null && "not_cross".equals(i2.region.type)))) {
                return 100000; // cost for 'not_cross' special regions
            } else { // manhattan distance
                // E.g. pixels (10,20) to (13,16) give 3 + 4 = 7; fractions are truncated after
                // summing.
                return (int) (Math.abs(i1.pixelX - i2.pixelX) + Math.abs(i1.pixelY - i2.pixelY));
            }
        }
    }

    /**
     * Routing copy of a MercatorNode tied to one floor; cost, previous, visited and queued are
     * rewritten by each findPath call, and neighbors, empty at first, defines the edges findPath
     * follows.
     */
    static class IndoorNode {
        static final double unitCost = 1;
        final int nodeId;
        private final double pixelX, pixelY, longitude, latitude;
        final MapDataBase floor;
        int cost = -1;
        LocationRegion region = null;
        IndoorNode previous = null;
        public List<IndoorNode> neighbors = new ArrayList<>();
        boolean visited = false, queued = false;

        /**
         * Copies id, pixel coordinates, longitude, latitude and region from n; the pixel
         * coordinates feed edgeCost's distance, and floor supplies the floorNumber that detects
         * level changes.
         */
        public IndoorNode(MercatorRouter.MercatorNode n, MapDataBase floor) {
            this.nodeId = n.nodeId;
            this.pixelY = n.pixelY;
            this.pixelX = n.pixelX;
            this.longitude = n.getLongitude();
            this.latitude = n.getLatitude();
            this.floor = floor;
            this.region = n.region;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }
    }
}
