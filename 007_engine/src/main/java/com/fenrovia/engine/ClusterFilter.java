/*
 * Groups fingerprint positions with a DBSCAN-style density clustering and returns the members of
 * one cluster. checkInDataSet must run first, because it replaces the node set with fresh nodes
 * that are unvisited and unclustered and numbered by input order, and dbscan never resets visited
 * or clusterID. setEps can then derive the neighbourhood radius from the trace that most
 * candidates share. getClusterList runs dbscan and keeps only the nodes whose cluster id equals
 * the highest id assigned. Every distance comes from the location manager's getDistance, so eps is
 * in its units.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ClusterFilter {

    private float eps = 1; //默认1公尺eps半径
    private int MinPts = 3; // 預設最小領域內至少要有3個點


    private SAILSLocationManager msails;


    List<Node> dataSetList = new ArrayList<Node>();

    /**
     * Ordered by id so that getNeighbors can keep its result sorted with a binary-search insert.
     */
    class Node implements Comparable<Node> {
        double lon;
        double lat;
        int id;
        boolean visited = false;
        /**
         * 0 means unassigned, -1 means noise, and a positive value is a cluster id.
         */
        int clusterID = 0;
        List<GeoFingerPrint> belongtrace;

        void setClusterID(int cluster_ID) {
            clusterID = cluster_ID;
        }

        Node(double lon, double lat, int id) {
            this.lon = lon;
            this.lat = lat;
            this.id = id;
        }

        @Override
        public int compareTo(Node another) {
            if (this.id > another.id) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    ClusterFilter(SAILSLocationManager sails) {
        msails = sails;
    }

    void checkInDataSet(List<GeoFingerPrint.FingerPrintInfo> dataSet_before) {
        dataSetList.clear();
        int ccount = 0;
        for (GeoFingerPrint.FingerPrintInfo fpi : dataSet_before) {
            Node node = new Node(fpi.lon, fpi.lat, ccount);
            node.belongtrace = fpi.belongtrace;
            dataSetList.add(node);
            ccount++;
        }
    }

    /**
     * Picks the trace list shared, by reference, by the most entries, keeping the first one on a
     * tie. It sets eps to the mean spacing between that trace's first and last points, times
     * MinPts + 1, rounded. Example: end points 10 apart over 20 points give 0.5 × 4 = 2. An empty
     * list leaves eps unchanged, and the chosen trace must hold at least one point.
     */
    void setEps(List<GeoFingerPrint.FingerPrintInfo> consideList) {

        int consident_max = -Integer.MAX_VALUE;
        List<GeoFingerPrint> consident_max_gfp_set = null;
        for (GeoFingerPrint.FingerPrintInfo fpi : consideList) {
            int consident_count = 0;
            for (GeoFingerPrint.FingerPrintInfo fpi2 : consideList) {
                if (fpi.belongtrace == fpi2.belongtrace) {
                    consident_count++;
                }
            }
            if (consident_count > consident_max) {
                consident_max = consident_count;
                consident_max_gfp_set = fpi.belongtrace;
            }

        }


        if (consident_max_gfp_set != null) {

            double startp_lon = consident_max_gfp_set.get(0).longitude;
            double startp_lat = consident_max_gfp_set.get(0).latitude;
            double endp_lon = consident_max_gfp_set.get(consident_max_gfp_set.size() - 1).longitude;
            double endp_lat = consident_max_gfp_set.get(consident_max_gfp_set.size() - 1).latitude;
            double route_length = msails.getDistance(startp_lon, startp_lat, endp_lon, endp_lat);
            double avg_distance = route_length / consident_max_gfp_set.size();
            this.eps = Math.round(avg_distance * (MinPts + 1));
        }


    }

    float getEps() {
        return eps;
    }

    List<Node> getClusterList() {
        List<Node> returnClusterlist = new ArrayList<Node>();
        // dbscan returns the highest cluster id, or Integer.MAX_VALUE on an empty set; that value
        // matches no node, so the list comes back empty.
        int maxCluster = dbscan();
        for (Node n : getDataSet()) {
            if (n.clusterID == maxCluster) {
                returnClusterlist.add(n);
            }

        }
        return returnClusterlist;
    }

    List<Node> getDataSet() {
        return dataSetList;
    }


    /**
     * Visits nodes in list order and marks each unvisited one as visited. If its neighbourhood
     * holds at least MinPts nodes, it starts a new cluster when unassigned or grows the cluster it
     * already belongs to. A node below MinPts becomes noise only if no cluster has claimed it yet.
     */
    int dbscan() {

        if (dataSetList.isEmpty()) return Integer.MAX_VALUE;
        int clusterID = 0;
        boolean allVisited = false;
        while (!allVisited) {
            allVisited = true;
            Iterator dataSetIterator = dataSetList.iterator();
            while (dataSetIterator.hasNext()) {
                Node p = (Node) dataSetIterator.next();
                if (p.visited == true) continue;//走訪過的點不會再走
                allVisited = false;//只要有找到沒走訪過的點及能繼續分群
                p.visited = true;
                List<Node> pNeighbors = getNeighbors(p);//找鄰居
                if (pNeighbors.size() < MinPts) {
                    //does not meet the restrictions of the minimum point into the cluster
                    if (p.clusterID <= 0) {
                        p.setClusterID(-1);//訂為噪點
                    }
                } else {
                    if (p.clusterID <= 0) {
                        clusterID++;
                        //if the point not join cluster join cluster
                        expandCluster(p, pNeighbors, clusterID);

                    } else {
                        int cID = p.clusterID;
                        expandCluster(p, pNeighbors, cID);
                    }
                }
                allVisited = true;
            }
        }
        return clusterID;//因為有編跳過所以會=分群數量
    }

    private List<Node> getNeighbors(Node p) {
        List<Node> neighbors = new ArrayList<Node>();
        for (Node n : this.dataSetList) {
            // A node is within eps of itself, so it always counts toward its own MinPts.
            if (msails.getDistance(p.lon, p.lat, n.lon, n.lat) <= this.eps) {
                int index = Collections.binarySearch(neighbors, n);
                if (index < 0) {
                    neighbors.add((-index) - 1, n);//新增鄰居清單
                }
            }
        }
        return neighbors;
    }


    /**
     * Growth reaches p's neighbours and, for each unvisited neighbour that is itself dense, that
     * neighbour's neighbours too. Nodes already in another cluster keep their id, while noise (-1)
     * is taken over.
     */
    private void expandCluster(Node p, List<Node> pNeighbors, int pointer) {
        p.setClusterID(pointer);
        for (Node m : pNeighbors) {
            if (!m.visited) {
                m.visited = true;
                List<Node> mNeighbors = getNeighbors(m);
                if (mNeighbors.size() >= MinPts) {
                    for (Node n : mNeighbors) {
                        if (n.clusterID <= 0) {
                            n.setClusterID(pointer);
                        }
                    }
                }
            }
            if (m.clusterID <= 0) m.setClusterID(pointer);
        }
    }


}
