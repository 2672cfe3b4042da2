/*
 * Finds shortest paths over a graph of DijkstraNode objects, whose edges are each node's
 * mNeighborList. The cost of an edge is the Manhattan distance between projected pixel
 * coordinates. ExecuteDijkstraAlgorithm first resets every node in the list. It then repeatedly
 * settles the unvisited queued node with the smallest known distance and relaxes its neighbours,
 * recording mPrevious. The path is read back by following mPrevious from the end node to the
 * start. Distances are ints, with -1 meaning not yet reached.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

public class DijkstraAlgorithm {

    /**
     * Start and end must both be in mNodeList by reference, otherwise false is returned. With exit
     * true the search stops as soon as the end node is the nearest unsettled node; otherwise it
     * settles every reachable node. The result tells whether the end node got a distance.
     */
    static boolean ExecuteDijkstraAlgorithm(List<DijkstraNode> mNodeList, DijkstraNode startNode, DijkstraNode endNode, boolean exit) {
        if (mNodeList == null) return false;
        if (startNode == null) return false;
        if (endNode == null) return false;

        boolean foundStart = false;
        boolean foundEnd = false;

        for (DijkstraNode m : mNodeList) {
            if (m == startNode) {
                foundStart = true;
                m.distance = 0;
            } else if (m == endNode) {
                foundEnd = true;
                m.distance = -1;
            } else {
                m.distance = -1;
            }
            m.inQList = false;
            m.visited = false;
            m.mPrevious=null;
        }

        if (foundStart && foundEnd) {

            int visitedNodeCounter = 0;

            List<DijkstraNode> mQList = new ArrayList<>();

            mQList.add(startNode);

            // The queue is a plain list scanned in full each round, so a round costs time in
            // proportion to the nodes queued so far. The counter caps the number of rounds at the
            // node count.
            while (visitedNodeCounter < mNodeList.size()) {

                int shrDisSav = Integer.MAX_VALUE;
                DijkstraNode shrtNodeSav = null;
                for (DijkstraNode mDijkstraNode : mQList) {
                    if (mDijkstraNode.distance < shrDisSav && mDijkstraNode.distance != -1 && !mDijkstraNode.visited) {
                        shrDisSav = mDijkstraNode.distance;
                        shrtNodeSav = mDijkstraNode;
                    }
                }
                // No unsettled node with a known distance remains, so every node not yet settled
                // is unreachable from the start.
                if (shrDisSav == -1 || shrtNodeSav == null) {
                    break;
                } else if (shrtNodeSav == endNode && exit) {
                    return true;
                }
                for (int i = 0; i < shrtNodeSav.mNeighborList.size(); i++) {
                    if (!shrtNodeSav.mNeighborList.get(i).visited) {
                        int alt = shrtNodeSav.distance + Distance(shrtNodeSav, shrtNodeSav.mNeighborList.get(i));
                        // The -1 test must come before the comparison, since -1 marks an unreached
                        // node and not a short distance.
                        if (shrtNodeSav.mNeighborList.get(i).distance == -1 || alt < shrtNodeSav.mNeighborList.get(i).distance) {
                            shrtNodeSav.mNeighborList.get(i).distance = alt;
                            shrtNodeSav.mNeighborList.get(i).mPrevious = shrtNodeSav;
                            if (!shrtNodeSav.mNeighborList.get(i).inQList) {
                                shrtNodeSav.mNeighborList.get(i).inQList = true;
                                mQList.add(shrtNodeSav.mNeighborList.get(i));
                            }
                        }
                    }
                }
                visitedNodeCounter++;
                shrtNodeSav.visited = true;
            }
            return endNode.distance != -1;
        }
        return false;
    }


    /**
     * The two axis differences are summed and then truncated to int; A at (10, 20) and B at (13,
     * 16) give 3 + 4 = 7.
     */
    static int Distance(DijkstraNode A, DijkstraNode B) {

        return (int) (Math.abs(A.x - B.x) + Math.abs(A.y - B.y));
    }

    public static class DijkstraNode {
        public String panorama="";
        public double angle=0d;
        public final int id;
        public final double x;
        public final double y;

        static final double E7 = 1;

        int distance = -1;
        LocationRegion BelongsRegion = null;

        DijkstraNode mPrevious = null;

        public List<DijkstraNode> mNeighborList = new ArrayList<>();
        boolean visited = false;
        boolean inQList = false;

        /**
         * Stores the position as Mercator pixel coordinates at zoom 22, the units Distance works
         * in; the getters convert back to degrees.
         */
        public DijkstraNode(int id, double longitude, double latitude) {
            this.id = id;
            this.y = MercatorProjection.latitudeToPixelY(latitude, 22.0f);
            this.x = MercatorProjection.longitudeToPixelX(longitude, 22.0f);
        }

        public double getLongitude() {
            return MercatorProjection.pixelXToLongitude(x, 22.0f);
        }

        public double getLatitude() {
            return MercatorProjection.pixelYToLatitude(y, 22.0f);
        }
    }
}
