/*
 * Groups points by density in the DBSCAN manner. loadPoints turns grouped geo points into
 * ClusterPoints indexed by list position, and estimateEpsilon can derive the neighborhood radius
 * from the most shared group. cluster then labels each point with a cluster number, or -1 for
 * noise. regionQuery and expandCluster share the points list and its visited and clusterId fields,
 * which are only fresh right after loading, so loadPoints must come before each clustering run.
 * getLastCluster runs cluster itself and returns the points carrying the highest id it assigned.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DbscanClusterer {
    /**
     * Replaced by loadPoints; regionQuery scans this whole list on every query, so one clustering
     * run makes O(n²) distance calls.
     */
    List<ClusterPoint> points = new ArrayList<>();
    private float epsilon = 1;
    private int minPoints = 3;
    private DistanceMetric distanceMetric;

    DbscanClusterer(DistanceMetric d) {
        distanceMetric = d;
    }

    /**
     * Clears earlier points so the new ClusterPoints start unvisited with clusterId 0; each keeps
     * its source group list as neighbors.
     */
    void loadPoints(List<GeoPoint2.GroupedGeoPoint> geoPointsTypes) {
        points.clear();
        int index = 0;
        for (GeoPoint2.GroupedGeoPoint gp : geoPointsTypes) {
            ClusterPoint cp = new ClusterPoint(gp.latitude, gp.longitude, index);
            cp.neighbors = gp.group;
            points.add(cp);
            index++;
        }
    }

    void estimateEpsilon(List<GeoPoint2.GroupedGeoPoint> geoPointsTypes) {
        List<GeoPoint2> nbors = null;
        // Starts below any count, so for a non-empty list the first point's group is taken and
        // only a strictly larger count replaces it; groups are compared by reference, so two
        // points share a group only when they hold the same list object.
        int gsize = -Integer.MAX_VALUE;
        for (GeoPoint2.GroupedGeoPoint gp : geoPointsTypes) {
            int i = 0;
            for (GeoPoint2.GroupedGeoPoint gp2 : geoPointsTypes) {
                if (gp.group == gp2.group) {
                    i++;
                }
            }
            if (i > gsize) {
                nbors = gp.group;
                gsize = i;
            }
        }
        if (nbors != null) {
            // Only the first and last members of the group are measured, e.g. a span of 30 over 4
            // members with minPoints 3 gives 30/4*4 = 30, rounded to 30.0.
            double lat = nbors.get(0).latitude, lng = nbors.get(0).longitude, lat2 = nbors.get(nbors.size()-1).latitude, lng2 = nbors.get(nbors.size()-1).longitude;
            // epsilon is (minPoints + 1) times the average distance between points of the largest group
            epsilon = (float)Math.round(distanceMetric.distance(lat, lng, lat2, lng2)/nbors.size()*(minPoints+1));
        }
    }

    float getEpsilon() {
        return epsilon;
    }

    List<ClusterPoint> getLastCluster() {
        List<ClusterPoint> clPoints = new ArrayList<>();
        // Clustering runs here, so this should follow loadPoints; visited flags left by a previous
        // run stop a second run from assigning new ids.
        int last =  cluster();
        for (ClusterPoint cp : getPoints()) {
            if (cp.clusterId == last)
                clPoints.add(cp);
        }
        return clPoints;
    }

    List<ClusterPoint> getPoints() {
        return points;
    }

    int cluster() {
        // For an empty set this value is returned, so getLastCluster matches nothing.
        if (points.isEmpty())
            return Integer.MAX_VALUE;

        int c = 0, clusterId = 0;
        while (c == 0) {
            c = 1;
            for (ClusterPoint p1 : points) {
                if (p1.visited)
                    continue;

                p1.visited = true;
                List<ClusterPoint> neighborPts = regionQuery(p1);

                // Fewer than minPoints points within epsilon makes p1 noise, unless an earlier
                // expansion already labeled it as a border point of a cluster.
                if (neighborPts.size() < minPoints) {
                    if (p1.clusterId <= 0)
                        p1.setClusterId(-1); // node is a noise, mark it as not part of any cluster
                } else { // create a new cluster and put point
                    // A dense point with no label starts a new id; one already labeled by
                    // expandCluster but not yet visited grows its existing cluster instead.
                    if (p1.clusterId <= 0) {
                        clusterId++;
                        expandCluster(p1, neighborPts, clusterId);
                    } else
                        expandCluster(p1, neighborPts, p1.clusterId);
                }
                c = 1;
            }
        }

        // Highest id assigned, which equals the number of clusters started in this run.
        return clusterId;
    }

    /**
     * Returns every point within epsilon of p, kept in ascending index order by inserting each at
     * its binary-search position.
     */
    private List<ClusterPoint> regionQuery(ClusterPoint p) {
        List<ClusterPoint> nbrs = new ArrayList<>();
        for (ClusterPoint pn : points) {
            double distance = distanceMetric.distance(p.latitude, p.longitude, pn.latitude, pn.longitude);
            if (distance <= epsilon) {
                final int insPoint = Collections.binarySearch(nbrs, pn);
                if (insPoint < 0) {
                    nbrs.add((-insPoint) - 1, pn);
                }
            }
        }
        return nbrs;
    }

    /**
     * Labels p and its neighbors with clId; each unvisited neighbor that is itself dense also
     * labels its own unlabeled or noise neighbors, so growth reaches two hops here and cluster's
     * main loop carries it further when it reaches those labeled points.
     */
    private void expandCluster(ClusterPoint p, List<ClusterPoint> nbrs, int clId) {
        p.setClusterId(clId);
        for (ClusterPoint pn : nbrs) {
            if (!pn.visited) {
                pn.visited = true;
                List<ClusterPoint> nbrsn = regionQuery(pn);
                if (nbrsn.size() >= minPoints) {
                    for (ClusterPoint nbn : nbrsn) {
                        // The <= 0 test covers both unlabeled (0) and noise (-1), so points
                        // earlier marked noise are reclaimed as border points.
                        if (nbn.clusterId <= 0)
                            nbn.setClusterId(clId);
                    }
                }
            }
            if (pn.clusterId <= 0) {
                pn.setClusterId(clId);
            }
        }
    }
    
    class ClusterPoint implements Comparable<ClusterPoint> {
        double latitude, longitude;
        int index, clusterId = 0;
        boolean visited = false;
        List<GeoPoint2> neighbors;

        ClusterPoint(double lat, double lng, int index) {
            this.latitude = lat;
            this.longitude = lng;
            this.index = index;
        }

        /**
         * Orders by list index and never returns 0, so no two points compare equal.
         */
        public int compareIndex(ClusterPoint p) {
            return this.index > p.index ? 1 : - 1;
        }

        @Override
        public int compareTo(ClusterPoint o) {
            return compareIndex((ClusterPoint) o);
        }

        void setClusterId(int clusterId) {
            this.clusterId = clusterId;
        }
    }
}
