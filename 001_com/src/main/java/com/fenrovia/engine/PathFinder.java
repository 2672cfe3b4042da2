/*
 * Shortest-path search over PixelNode graphs, where each edge costs the truncated Manhattan
 * distance between pixel positions at zoom 22. The search state (dist, prev, queued, closed) lives
 * in the nodes and is reset at each call, so the nodes hold one search at a time and the path is
 * read back through prev from the goal.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

// uniform cost search, edge weight is the Manhattan distance in pixels
class PathFinder {

	/**
	 * Returns true only when stopAtDestination is set and the goal is reached; otherwise it
	 * returns false and is called for the dist and prev it leaves on reachable nodes. Edges run
	 * only from a node to its own neighbours list.
	 */
	static boolean findPath(List<PixelNode> nodes, PixelNode start, PixelNode goal, boolean stopAtDestination) {
		if (nodes == null || start == null || goal == null) {
			return false;
		}

		boolean hasStart = false;
		boolean hasGoal = false;
		for (PixelNode n : nodes) {
			if (n == start) {
				hasStart = true;
				n.dist = 0;
			} else if (n == goal) {
				hasGoal = true;
				n.dist = -1;
			} else {
				n.dist = -1;
			}

			n.queued = false;
			n.closed = false;
			n.prev = null;
		}
		if (!hasStart || !hasGoal) {
			return false;
		}

		int index = 0;
		List<PixelNode> cachedNodes = new ArrayList<PixelNode>();
		cachedNodes.add(start);
		while (index < nodes.size()) {
			int bestDist = Integer.MAX_VALUE;
			PixelNode u = null;
			for (PixelNode n : cachedNodes) {
				if (n.dist < bestDist && n.dist != -1 && !n.closed) {
					bestDist = n.dist;
					u = n;
				}
			}
			if (bestDist == -1 || u == null) {
				break;
			}
			// The goal is tested when picked, not when first reached, so its dist is already
			// minimal here.
			if (u == goal && stopAtDestination) {
				return true;
			}

			for (int i = 0; i < u.neighbors.size(); i++) {
				if (!u.neighbors.get(i).closed) {
					final int dist = u.dist + PathFinder.manhattanDistance(u, u.neighbors.get(i));// distance from start to v via u
					if (u.neighbors.get(i).dist == -1 || dist < u.neighbors.get(i).dist) {
						u.neighbors.get(i).dist = dist;
						u.neighbors.get(i).prev = u;
						if (!u.neighbors.get(i).queued) {
							u.neighbors.get(i).queued = true;
							cachedNodes.add(u.neighbors.get(i));
						}
					}
				}
			}
			index++;
			u.closed = true; // also, u is automatically excluded from the Q
		}
		if (stopAtDestination) {
			return goal.dist != -1;
		}

		return false;
	}

	static int manhattanDistance(PixelNode n1, PixelNode n2) {
		// The sum is cast to int, dropping the fraction: offsets 3.7 and 1.5 give 5.
		return (int) (Math.abs(n1.x - n2.x) + Math.abs(n1.y - n2.y));
	}

	static class PixelNode {
		static final double unitWeight = 1.0d;

		public final int id;
		public final double x; // pixel locations!
		public final double y;

		int dist = -1;

		LocationRegion region = null;
		PixelNode prev = null; // the predecessor
		public List<PixelNode> neighbors = new ArrayList<PixelNode>();
		boolean closed = false;
		boolean queued = false;

		/**
		 * Takes longitude before latitude and stores pixel coordinates at zoom 22; getX and getY
		 * project back, returning longitude and latitude rather than pixels.
		 */
		public PixelNode(int id, double lng, double lat) {
			this.id = id;
			y = MercatorProjection.latitudeToPixelY(lat, 22.0f);
			x = MercatorProjection.longitudeToPixelX(lng, 22.0f);
		}

		public double getX() {
			return MercatorProjection.pixelXToLongitude(x, 22.0f);
		}

		public double getY() {
			return MercatorProjection.pixelYToLatitude(y, 22.0f);
		}
	}
}
