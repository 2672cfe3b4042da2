/*
 * Groups position estimates into density-based clusters and returns the members of one cluster.
 * setPoints turns each estimate into a ClusterPoint numbered by its list position, and
 * estimateRadius can derive the neighbourhood radius from the same estimates. getClusterMembers
 * then runs clusterAll and keeps the points carrying the id it returns. clusterAll, expandCluster
 * and findNeighbors share the points list and change each point's visited flag and cluster id, so
 * only setPoints gives a new run fresh points.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * rules #1 neighbourhood: radius #2 type: core, border, outliers (ignored) 
 */
class DensityClusterer {
	private float radius = 1f;
	/**
	 * A point needs this many points within radius, itself included, to seed or grow a cluster.
	 */
	private int minPoints = 3;
	List<ClusterPoint> points = new ArrayList<ClusterPoint>();
	private SAILSLocationManager locationManager;

	DensityClusterer(SAILSLocationManager m) {
		locationManager = m;
	}
	
	/**
	 * Takes the sources list shared by the most estimates, compared by reference, then divides its
	 * first-to-last distance by its size and multiplies by minPoints + 1, rounded. Example: a
	 * distance of 12 over 6 sources gives 2, so radius = round(4 * 2) = 8. An empty result leaves
	 * radius as it was.
	 */
	void estimateRadius(List<LocationEstimator2.Estimate> result) {
		int max = -Integer.MAX_VALUE;
		List<LocationEstimator2> currentLongestTrack = null;
		for (LocationEstimator2.Estimate e : result) {
			int occurrence = 0;
			for (LocationEstimator2.Estimate e2 : result) {
				if (e.sources == e2.sources) {
					occurrence++;
				}
			}
			if (occurrence > max) {
				max = occurrence;
				currentLongestTrack = e.sources;
			}
		}

		if (currentLongestTrack != null) {
			double lat1 = currentLongestTrack.get(0).latitude;
			double lon1 = currentLongestTrack.get(0).longitude;
			double lat2 = currentLongestTrack.get(currentLongestTrack.size() - 1).latitude;
			double lon2 = currentLongestTrack.get(currentLongestTrack.size() - 1).longitude;

			double averageDistance = locationManager.getDistance(lat1, lon1,
						lat2, lon2)
						/ currentLongestTrack.size();
			radius = Math.round( ((double) minPoints + 1) * averageDistance);

		}
	}

	float getRadius() {
		return radius;
	}

	/**
	 * clusterAll returns the highest id it handed out, so this collects the last cluster opened.
	 * With no points it returns Integer.MAX_VALUE and the list comes back empty.
	 */
	List<ClusterPoint> getClusterMembers() {
		List<ClusterPoint> members = new ArrayList<ClusterPoint>();
		int max = clusterAll();
		for (ClusterPoint c : getPoints()) {
			if (c.clusterId == max) {
				members.add(c);
			}
		}
		return members;
	}

	List<ClusterPoint> getPoints() {
		return points;
	}

	/**
	 * Each unvisited point is marked visited and becomes an outlier (-1) when fewer than minPoints
	 * points lie within radius and it has no cluster yet. Otherwise it opens a new id or extends
	 * the one it already has. The while body runs once. Returns the last id opened, or 0 if none.
	 */
	int clusterAll() {
		if (points.isEmpty()) {
			return Integer.MAX_VALUE;
		}
		int clusterId = 0;
		boolean outerLoop = false;
		while (!outerLoop) {
			for (ClusterPoint p : points) {
				if (!p.visited) {
					boolean innerLoop = false;
					p.visited = true;
					List<ClusterPoint> neighbors = findNeighbors(p);

					if (neighbors.size() < minPoints) {
						if (p.clusterId <= 0) {
							p.setClusterId( -1); // outliers
						}
					} else {
						if (p.clusterId <= 0) {
							clusterId++;
							expandCluster(p, neighbors, clusterId);
						} else {
							expandCluster(p, neighbors, p.clusterId);
						}
					}
					outerLoop = true;
				}

			}
			outerLoop = true;

		}
		return clusterId;
	}

	private List<ClusterPoint> findNeighbors(ClusterPoint p) {
		List<ClusterPoint> output = new ArrayList<ClusterPoint>();
		for (ClusterPoint p1 : points) {
			if (locationManager
					.getDistance(p.lat, p.lon,
							p1.lat, p1.lon) <= radius) {
				int index = Collections.binarySearch(output, p1);
				if (index < 0) {
					output.add( -index - 1, p1);
				}
			}
		}
		return output;
	}

	/**
	 * Labels p and each unassigned neighbour. A not-yet-visited neighbour with at least minPoints
	 * neighbours of its own also labels those, but they are not walked here; clusterAll's loop
	 * expands them later.
	 */
	private void expandCluster(ClusterPoint p, List<ClusterPoint> neighbors,
			int clusterId) {
		p.setClusterId(clusterId);
		for (ClusterPoint pn : neighbors) {
			if (!pn.visited) {
				pn.visited = true;
				List<ClusterPoint> neighbors2 = findNeighbors(pn);
				if (neighbors2.size() >= minPoints) {
					for (ClusterPoint pn2 : neighbors2) {
						if (pn2.clusterId <= 0) {
							pn2.setClusterId(clusterId);
						}
					}
				}
			}

			if (pn.clusterId <= 0) {
				pn.setClusterId(clusterId);
			}
		}
	}

	
	class ClusterPoint implements Comparable<ClusterPoint> {
		double lat;
		double lon;
		boolean visited = false;
		int index;
		int clusterId = 0;
		List<LocationEstimator2> neighbors;

		void setClusterId(int id) {
			clusterId = id;
		}
		
		ClusterPoint(double lat, double lon, int index) {
			this.lat = lat;
			this.lon = lon;
			this.index = index;
		}

		public int compareByIndex(ClusterPoint o) {
			if (this.index > o.index) {
				return 1;
			} else {
				return -1;
			}
		}

		@Override
		public int compareTo(ClusterPoint another) {
			return compareByIndex(another);
		}

	}

	/**
	 * Fresh points start unvisited with id 0 and are numbered 0, 1, 2 in list order, which is the
	 * order findNeighbors keeps.
	 */
	void setPoints(List<LocationEstimator2.Estimate> result) {
		points.clear();
		int index = 0;
		for (LocationEstimator2.Estimate e : result) {
			ClusterPoint p = new ClusterPoint(e.latitude, e.longitude, index);
			p.neighbors = e.sources;
			points.add(p);
			index++;
		}
	}
}
