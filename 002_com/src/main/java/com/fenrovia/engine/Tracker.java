/*
 * Groups position estimates into density-based clusters and returns the biggest one. loadPoints
 * turns each estimate into a TrackPoint with x as latitude, y as longitude and index as the list
 * position. updateRadius can derive the neighbor radius from the estimates, and getLargestCluster
 * runs clusterAll and keeps the points with the most common label. clusterAll never resets visited
 * or cluster, so a second run over the same points changes no label.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Tracker {

	/**
	 * A point needs at least minNeighbors points within radius, itself included, to count as a
	 * core point.
	 */
	private float radius = 1;
	private int minNeighbors = 3;

	List<TrackPoint> points = new ArrayList<TrackPoint>();

	private SAILSLocationManager locationManager;
	Tracker(SAILSLocationManager locationManager) {
		this.locationManager = locationManager;
	}
	
	class TrackPoint implements Comparable<TrackPoint> {

		double x;
		double y;
		int index;
		boolean visited = false;
		int cluster = 0;
		List<GeoFingerprint> fingerprints;

		TrackPoint(double x, double y, int index) {
			this.x = x;
			this.y = y;
			this.index = index;
		}

		void setCluster(int cluster) {
			this.cluster = cluster;
		}
		/**
		 * Never returns 0, so binarySearch in neighborsOf never finds a match and always gives an
		 * insertion point.
		 */
		public int compareByIndex(TrackPoint t){
			if(this.index > t.index){
				return 1;
			}
			else{
				return -1;
			}
		}
		@Override
		public int compareTo(TrackPoint o) {
			return compareByIndex((TrackPoint)o);
		}
	}

	private List<TrackPoint> neighborsOf(TrackPoint p) {
		List<TrackPoint> neighbors = new ArrayList<TrackPoint>();
		for (TrackPoint q : points) {
			if (locationManager.getDistance(p.x, p.y, q.x, q.y) <= radius) { // Note: distance(p, p) == 0
				
				// Keep the list sorted by index and free of duplicates
				int index = Collections.binarySearch(neighbors, q);
				if(index < 0){
					neighbors.add(-index-1, q);
				}
			}
		}
		return neighbors;
	}

	/**
	 * Labels p and its neighbors; an unvisited neighbor that is itself a core point also passes
	 * the label to its own unlabeled neighbors, noise (-1) included. Those are not marked visited,
	 * so clusterAll can later extend the same label from them if they are core points.
	 */
	private void assignCluster(TrackPoint p, List<TrackPoint> neighbors, int cluster) {
		p.setCluster(cluster);
		for (TrackPoint q : neighbors) {
			if (!q.visited) {
				q.visited = true;
				List<TrackPoint> sub = neighborsOf(q);
				if (sub.size() >= minNeighbors) {
					for (TrackPoint s : sub) {
						if (s.cluster <= 0) { // non-positive value means it is not assigned to cluster
							s.setCluster(cluster);
						}
					}
				}
			}
			if (q.cluster <= 0) {
				q.setCluster(cluster);
			}
		}
	}

	void loadPoints(List<GeoFingerprint.Estimate> estimates) {
		points.clear();
		int i = 0;
		for (GeoFingerprint.Estimate e : estimates) {
			TrackPoint p = new TrackPoint(e.lat, e.lng, i);
			p.fingerprints = e.neighbors;
			points.add(p);
			++i;
		}
	}

	void updateRadius(List<GeoFingerprint.Estimate> estimates) {
		// Find the most frequent neighbor set
		int max = -Integer.MAX_VALUE;
		List<GeoFingerprint> best = null;
		for (GeoFingerprint.Estimate e : estimates) {
			int count = 0;
			for (GeoFingerprint.Estimate f : estimates) {
				// Ties keep the first list found; with no estimates best stays null and radius is
				// unchanged.
				if (e.neighbors == f.neighbors) { // The object address is the same, so it is definitely the same
					++count;
				}
			}
			if (count > max) {
				max = count;
				best = e.neighbors;
			}
		}
		
		if (best != null) {
			// Average spacing between the first and the last fingerprint of the set
			double minDistance = locationManager.getDistance(best.get(0).latitude, best.get(0).longitude, best.get(best.size() - 1).latitude, best.get(best.size() - 1).longitude);			
			
			// The chosen list must be non-empty. Radius is (minNeighbors + 1) times the mean
			// spacing, rounded: a span of 6 over 3 fingerprints gives round(4 * 2) = 8.
			minDistance /= best.size();
			radius = Math.round((minNeighbors + 1) * minDistance);
		}
	}

	float getRadius() {
		return radius;
	}

	List<TrackPoint> getLargestCluster() {
		List<TrackPoint> result = new ArrayList<TrackPoint>();
		clusterAll();
		int bestNumber = 0;
		int bestSize = 0;
		Map<Integer, Integer> sizes = new HashMap<Integer, Integer>();
		for (TrackPoint p : getPoints()) {
			if (p.cluster > 0) {
				Integer size = sizes.get(p.cluster);
				int n = size == null ? 1 : size + 1;
				sizes.put(p.cluster, n);
				// Ties keep the label that reached that size first; with no positive label
				// bestNumber stays 0.
				if (n > bestSize) {
					bestSize = n;
					bestNumber = p.cluster;
				}
			}
		}
		for (TrackPoint p : getPoints()) {
			if (p.cluster == bestNumber) {
				result.add(p);
			}
		}
		return result;
	}

	List<TrackPoint> getPoints() {
		return points;
	}

	/**
	 * 
	 * @return the largest cluster number (clusters are labeled from 1 to {@code clusterNumber})
	 */
	int clusterAll() {
		int clusterNumber = 0;
		// An empty list returns Integer.MAX_VALUE, not 0.
		if (points.isEmpty()) {
			return Integer.MAX_VALUE;
		}

		// The loop body runs once: a single pass in list order over the points not already visited
		// inside assignCluster.
		boolean complete = false;
		while (complete == false) {
			for (TrackPoint p : points) {
				if (!p.visited) {
					p.visited = true;
					List<TrackPoint> neighbors = neighborsOf(p);
					// Sparse points become noise (-1), but a later core neighbor can still claim
					// them.
					if (neighbors.size() < minNeighbors) {
						if (p.cluster <= 0) { // Note: this is not necessary; but we don't know; so check it
							p.setCluster(-1);
						}
					} else {
						if (p.cluster <= 0) {
							++clusterNumber;
							assignCluster(p, neighbors, clusterNumber);
						} else {
							assignCluster(p, neighbors, p.cluster);
						}
					}
				}
			}
			complete = true;
		}
		return clusterNumber;
	}
}
