/*
 * Runs the same Dijkstra search as IndoorRouter over MercatorNode graphs, but with no
 * transfer-region rules: every edge costs the Manhattan distance between the two nodes' projected
 * pixel coordinates. findPath resets per-node state, settles the cheapest reached node from a
 * working list and relaxes its neighbors. Results stay on the nodes as cost and previous links.
 * Nodes store only pixel coordinates and convert to and from longitude and latitude through
 * MercatorProjection at one fixed level.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

class MercatorRouter {

    /**
     * True only when onepath is set and dest gets settled; otherwise it returns false after
     * settling all reachable nodes, and dest.cost stays -1 if dest was never reached.
     */
    static boolean findPath(List<MercatorNode> graph, MercatorNode src, MercatorNode dest, boolean onepath) {
        if (graph == null || src == null || dest == null)
            return false;

        boolean srcQueued = false, destQueued = false;
        for (MercatorNode node : graph) {
            if (node == src) {
                srcQueued = true;
                node.cost = 0;
            } else if (node == dest) {
                destQueued = true;
                node.cost = -1;
            } else {
                node.cost = -1;
            }

            node.queued = false;
            node.visited = false;
            node.previous = null;
        }

        // verify if source or destination are not on the graph
        if (!srcQueued || !destQueued)
            return false;

        // The settled count bounds the loop at graph.size() steps; a null minNode ends it early
        // once nothing reachable is left.
        int queued = 0;
        List<MercatorNode> working = new ArrayList<>();
        working.add(src);

        while (queued < graph.size()) {
            int minCost = Integer.MAX_VALUE;
            MercatorNode minNode = null;
            for (MercatorNode w : working) {
                if (w.cost < minCost && w.cost != -1 && !w.visited) {
                    minCost = w.cost;
                    minNode = w;
                }
            }
            if (minCost == -1 || minNode == null)
                break;

            // Settled means dest.cost is minimal and the previous links back to src form the path.
            if (minNode == dest && onepath)
                return true;

            for (int i = 0; i < minNode.neighbors.size(); i++) {
                if (!minNode.neighbors.get(i).visited) {
                    // Costs are ints, and each edge's pixel distance is truncated before it is
                    // added, so a path's cost can fall below the sum of its exact distances.
                    int tentCost = minNode.cost + manhattanDistance(minNode, minNode.neighbors.get(i));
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

            queued++;
            minNode.visited = true;
        }

        return false;
    }

    /**
     * E.g. (100.5, 40) to (103, 44.2) gives 2.5 + 4.2 = 6.7, truncated to 6.
     */
    static int manhattanDistance(MercatorNode n1, MercatorNode n2) {
        return (int) (Math.abs(n1.pixelX - n2.pixelX) + Math.abs(n1.pixelY - n2.pixelY));
    }

    static class MercatorNode {
        static final double unitCost = 1;
        public final int nodeId;
        public final double pixelX, pixelY;
        int cost = -1;
        LocationRegion region = null;
        MercatorNode previous = null;
        public List<MercatorNode> neighbors = new ArrayList<>();
        boolean visited = false, queued = false;

        /**
         * Converts longitude and latitude to pixels once at level 22; the getters invert with the
         * same level, so round trips agree up to floating-point error.
         */
        public MercatorNode(int id, double lon, double lat) {
            this.nodeId = id;
            this.pixelY = MercatorProjection.latitudeToPixelY(lat, (byte) 22);
            this.pixelX = MercatorProjection.longitudeToPixelX(lon, (byte) 22);
        }

        public double getLongitude() {
            return MercatorProjection.pixelXToLongitude(pixelX, (byte) 22);
        }

        public double getLatitude() {
            return MercatorProjection.pixelYToLatitude(pixelY, (byte) 22);
        }
    }
}
