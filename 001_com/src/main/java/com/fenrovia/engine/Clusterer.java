package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// DBSCAN-style clustering of guide nodes
class Clusterer {

	private SAILSLocationManager locationManager;

	private float threshold = 1;
	private int minPoints = 3;
	List<ClusterNode> nodes = new ArrayList<ClusterNode>();

	Clusterer(SAILSLocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Every node within threshold is returned, including the node itself at distance 0, so
	 * minPoints counts the centre point. Nodes are scanned in index order and the list is ordered
	 * by index, so each insert lands at the end.
	 */
	private List<ClusterNode> neighbors(ClusterNode node) { // linear scan over all nodes, result kept sorted by index
		List<ClusterNode> neighbors = new ArrayList<ClusterNode>();
		ClusterNode p = null;
		for (int i = 0; i < nodes.size(); i++) {
			p = nodes.get(i);
			if (locationManager.getDistance(node.lat, node.lng, p.lat, p.lng) > threshold) {
				continue;
			}
			int index = Collections.binarySearch(neighbors, p);
			if (index < 0) {
				index = -index - 1;
				neighbors.add(index, p);
			}
		}

		return neighbors;
	}

	private void expandCluster(ClusterNode node, List<ClusterNode> neighbors, int clusterId) {
		node.setCluster(clusterId);
		ClusterNode neighbor;
		int i = 0;
		// Only the neighbours passed in are walked. Points reached through a core neighbour get
		// this cluster id but are not expanded further here.
		while (i < neighbors.size()) {
			neighbor = neighbors.get(i);
			if (!neighbor.visited) {
				neighbor.visited = true;
				List<ClusterNode> neighborPoints = neighbors(neighbor);
				if (neighborPoints.size() >= minPoints) {
					for (ClusterNode p : neighborPoints) {
						// <= UNCLASSIFIED matches both NOISE (-1) and UNCLASSIFIED (0). Real
						// cluster ids start at 1, so noise can later be absorbed into a cluster.
						if (p.cluster <= ClusterNode.UNCLASSIFIED) { // add to this cluster (i.e., connect it if previously
																	// it is unclassified or noise)
							p.setCluster(clusterId);
						}
					}
				}
			}
			// even when it is previously visited, we still need to set the
			// cluster number if it has no cluster yet
			if (neighbor.cluster <= ClusterNode.UNCLASSIFIED) {
				neighbor.setCluster(clusterId);
			}
			i++;
		}
	}

	void loadNodes(List<Candidate.GuideNode> guideNodes) {
		nodes.clear();

		int index = 0;
		ClusterNode clusterNode;
		for (Candidate.GuideNode guideNode : guideNodes) {
			clusterNode = new ClusterNode(guideNode.lat, guideNode.lng, index);
			clusterNode.members = guideNode.candidates;
			nodes.add(clusterNode);
			index++;
		}
	}

	/**
	 * Needs each candidate list to be non-empty, since get(0) is read. Example: the first and last
	 * candidates are 20 apart and there are 10 candidates, so the step is 2 and threshold =
	 * round(2 * 4) = 8.
	 */
	void updateThreshold(List<Candidate.GuideNode> guideNodes) {
		// get the candidate list shared by the most guide nodes
		int maxCount = -2147483647;
		List<Candidate> mostOccurredGuideNode = null;
		for (Candidate.GuideNode guideNode : guideNodes) {
			int count = 0;
			for (Candidate.GuideNode gn : guideNodes) {
				// Lists are compared by reference, so only guide nodes sharing the same list
				// object are counted together.
				if (guideNode.candidates == gn.candidates) {
					count++;
				}
			}
			if (count > maxCount) {
				maxCount = count;
				mostOccurredGuideNode = guideNode.candidates;
			}
		}

		if (mostOccurredGuideNode != null) {
			double startLat = mostOccurredGuideNode.get(0).lat;
			double startLng = mostOccurredGuideNode.get(0).lng;
			double endLat = mostOccurredGuideNode.get(mostOccurredGuideNode.size() - 1).lat;
			double endLng = mostOccurredGuideNode.get(mostOccurredGuideNode.size() - 1).lng;
			double distanceWithMostConsequencePoints = locationManager.getDistance(startLat, startLng, endLat, endLng);
			double distance = distanceWithMostConsequencePoints / mostOccurredGuideNode.size();

			// neighbourhood radius: average step length times (minPoints + 1)
			threshold = Math.round(distance * (minPoints + 1));
		}
	}

	float getThreshold() {
		return threshold;
	}

	List<ClusterNode> getLastClusterNodes() { // the nodes that are in the last cluster
		List<ClusterNode> lastClusterNodes = new ArrayList<ClusterNode>();
		// Ids only increase from 1, so the returned id is the last and largest cluster. When there
		// are no nodes, MAX_VALUE matches nothing and the result is empty.
		int clusterId = runClustering();
		for (ClusterNode n : getNodes()) {
			if (n.cluster == clusterId) {
				lastClusterNodes.add(n);
			}
		}
		return lastClusterNodes;
	}

	List<ClusterNode> getNodes() {
		return nodes;
	}

	/**
	 * Relies on fresh visited and cluster fields, which only loadNodes provides by building new
	 * nodes.
	 */
	int runClustering() {
		if (nodes.isEmpty()) {
			return Integer.MAX_VALUE; // AKA last cluster. To designate the last cluster has the largest index
		}

		int clusterId = 0;
		boolean done = false;
		while (!done) {
			done = true;
			for (ClusterNode n : nodes) {
				if (!n.visited) {
					n.visited = true;
					List<ClusterNode> neighbors = neighbors(n);
					if (neighbors.size() < minPoints) {
						if (n.cluster <= ClusterNode.UNCLASSIFIED) {
							n.setCluster(ClusterNode.NOISE);
						}
					} else {
						if (n.cluster <= ClusterNode.UNCLASSIFIED) {
							expandCluster(n, neighbors, ++clusterId);
						} else { // expand cluster with an existing cluster id
							// A node already labelled by an earlier expansion keeps its id and
							// extends that cluster instead of starting a new one.
							expandCluster(n, neighbors, n.cluster);
						}
					}
					done = true;
				}
			}
		}

		return clusterId;
	}

	class ClusterNode implements Comparable<ClusterNode> {
		final static int NOISE = -1;
		final static int UNCLASSIFIED = 0;
		double lat;
		double lng;
		int index;
		boolean visited = false;
		int cluster = UNCLASSIFIED;

		List<Candidate> members; // candidates belonging to this guide node

		ClusterNode(double lat, double lng, int index) {
			this.lat = lat;
			this.lng = lng;
			this.index = index;
		}

		void setCluster(int cluster) {
			this.cluster = cluster;
		}

		public int compareByIndex(ClusterNode n) {
			if (index > n.index) {
				return 1;
			} else {
				return -1;
			}
		}

		@Override
		public int compareTo(ClusterNode o) {
			return compareByIndex(o);
		}
	}
}
