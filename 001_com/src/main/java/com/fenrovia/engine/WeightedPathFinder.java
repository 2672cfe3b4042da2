/*
 * Route search over RouteNode graphs with the same open-list scan as PathFinder, but with costs
 * that add turn penalties, block regions by type, and price moves between graphs of different
 * priority by transfer subtype and PathRoutingManager.routingMode. For each neighbour, findRoute
 * first drops transfer nodes the routing mode forbids, then relaxes the rest with edgeCost plus
 * cornerPenalty. The static fields are configuration shared by every search, while the per-node
 * state is reset at each call.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/*
 * Uniform cost search with weighted edges: distance, turn penalties and floor transfer costs.
 */
class WeightedPathFinder {

	/**
	 * Only nodes with a non-null region can be blocked; edgeCost charges 100000 for them on
	 * same-priority edges.
	 */
	static boolean crossMode = false; // if true, only "not_cross" regions are blocked
	static boolean strictMode = true; // selects the default transfer cost (100000 if true, 500 otherwise)
	static int turnPenalty = 50; // cost added for a sharp turn

	/**
	 * Returns true only when stopAtDestination is set and the goal gets a distance; the route is
	 * read back through prev from the goal.
	 */
	static boolean findRoute(List<RouteNode> nodes, RouteNode start, RouteNode goal, boolean stopAtDestination) {
		if (nodes == null || start == null || goal == null) {
			return false;
		}

		boolean hasStart = false;
		boolean hasGoal = false;
		for (RouteNode node : nodes) {
			if (node == start) {
				hasStart = true;
				node.dist = 0;
			} else if (node == goal) {
				hasGoal = true;
				node.dist = -1;
			} else {
				node.dist = -1;
			}

			node.queued = false;
			node.closed = false;
			node.prev = null;
		}
		if (!hasStart || !hasGoal) {
			return false;
		}

		int index = 0;
		List<RouteNode> cachedNodes = new ArrayList<RouteNode>();
		cachedNodes.add(start);
		while (index < nodes.size()) {
			int bestDist = Integer.MAX_VALUE;
			RouteNode u = null;
			for (RouteNode node : cachedNodes) {
				if (node.dist < bestDist && node.dist != -1
						&& !node.closed) {
					bestDist = node.dist;
					u = node;
				}
			}
			if (bestDist == -1 || u == null) {
				break;
			}
			if (u == goal && stopAtDestination) {
				return true;
			}

			for (int i = 0; i < u.neighbors.size(); i++) {

				if (!u.neighbors.get(i).closed) {
					// **Abandon transition edge (based on mode) **
					boolean abandon = false;
					// Only neighbours whose region type is "transfer" and whose subtype is
					// non-null can be abandoned; a null subtype leaves the edge usable.
					if (u.neighbors.get(i).region != null &&
							u.neighbors.get(i).region.type != null && u.neighbors.get(i).region.type.equals("transfer")) {
						if (u.neighbors.get(i).region.subtype != null) {
							boolean allowUse = false;
							if (u.neighbors.get(i).region.subtype.equals("through")) {// through passages are always usable
								allowUse = true;
							} else if ((PathRoutingManager.routingMode == 0)
									&& !u.neighbors.get(i).region.subtype.equals("wheel-elevator")) {
								allowUse = true;
							} else {
								// Routing modes outside 0 to 10 match no case, so allowUse stays
								// false and every transfer subtype except "through" is abandoned.
								switch (PathRoutingManager.routingMode) {
								case 0: {
									// do nothing
									break;
								}
								case 1: {
									allowUse = u.neighbors.get(i).region.subtype.contains("stair") ||
											u.neighbors.get(i).region.subtype.contains("non-wheel");
									break;
								}
								case 2: {
									allowUse = u.neighbors.get(i).region.subtype.equals("escalator") ||
											u.neighbors.get(i).region.subtype.equals("non-wheel");
									break;
								}
								case 3: {
									allowUse = u.neighbors.get(i).region.subtype.equals("elevator")
											|| u.neighbors.get(i).region.subtype.equals("non-wheel");
									break;
								}
								// Allows subtypes without "stair" in them, or exactly "non-wheel",
								// but never "wheel-elevator": "escalator" passes, while "stairs"
								// and "wheel-elevator" do not.
								case 4: {
									allowUse =
											(!u.neighbors.get(i).region.subtype.contains("stair") || u.neighbors.get(i).region.subtype.equals("non-wheel"))
													&& !u.neighbors.get(i).region.subtype.equals("wheel-elevator");
									break;
								}
								case 5: {
									allowUse = u.neighbors.get(i).region.subtype.equals("elevator") ||
											u.neighbors.get(i).region.subtype.equals("wheel-elevator");
									break;
								}
								case 6:
								case 7:
								case 8:
								case 9:
								case 10: {

									allowUse = !u.neighbors.get(i).region.subtype.equals("wheel-elevator");
									break;
								}
								}
							}
							if (allowUse) {
								if (u.region != null && u.region.type != null) {
									u.region.type.equals("transfer"); // result is not used
								}
							}
							abandon = !allowUse;
						}
					}

					if (!abandon) { // if allowed to be searched then continue:
						// The turn penalty uses the predecessor u has at this point; the start
						// node has none, so edges leaving it carry no penalty.
						final int cost = edgeCost(u, u.neighbors.get(i))
								+ WeightedPathFinder.cornerPenalty(u.prev, u, u.neighbors.get(i));
						final int dist = u.dist + cost;// distance from start to v via u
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
			}
			index++;
			u.closed = true; // also, u is automatically excluded from the Q
		}
		if (stopAtDestination) {
			return goal.dist != -1;
		}

		return false;
	}

	// turnPenalty when the path bends at mid by more than about 45 degrees (law of cosines)
	private static int cornerPenalty(RouteNode prev, RouteNode mid, RouteNode next) {

		if (prev == null || mid == null || next == null) {
			return 0;
		}
		double aLength = (prev.x - next.x) * (prev.x - next.x) + (prev.y - next.y) * (prev.y - next.y);
		double bLength = (prev.x - mid.x) * (prev.x - mid.x) + (prev.y - mid.y) * (prev.y - mid.y);
		double cLength = (mid.x - next.x) * (mid.x - next.x) + (mid.y - next.y) * (mid.y - next.y);

		// result is minus the cosine of the angle at mid, so a straight line gives 1 and no
		// penalty. A right angle, prev (0,0), mid (1,0), next (1,1), gives a=2, b=c=1, result 0,
		// below 0.7, so the penalty applies. If mid coincides with prev or next the ratio is NaN,
		// the test is false and nothing is added.
		double result = -((bLength + cLength - aLength) / (Math.sqrt(bLength * cLength) * 2.0));
		if (result < 0.7) {
			return turnPenalty;
		}
		return 0;
	}

	static int edgeCost(RouteNode u, RouteNode v) {

		// Different priorities mark a move between graphs, priced by transferCost with the current
		// routing mode instead of by distance.
		if (u.graph.priority != v.graph.priority) {
			return transferCost(u, v, PathRoutingManager.routingMode);
		} else {
			if (!crossMode && ((u.region != null && !"cross".equals(u.region.type)) ||
					(v.region != null && !"cross".equals(v.region.type)))) {
				// not allowed
				return 100000;
			} else if (crossMode && ((u.region != null && "not_cross".equals(u.region.type)) ||
					(v.region != null && "not_cross".equals(v.region.type)))) {
				// not allowed
				return 100000;
			} else {
				return (int) (Math.abs(u.x - v.x) + Math.abs(u.y - v.y));
			}
		}
	}

	/**
	 * Each node whose region and predecessor's region are both "elevator" adds one, a "stair" or
	 * "stairs" node passes through without adding, and anything else ends the count; three
	 * consecutive elevator nodes give 2.
	 */
	static synchronized int floorChangeCount(RouteNode node) { // counts consecutive elevator hops back along prev
		if (node == null || node.prev == null) {
			return 0;
		}

		LocationRegion region; // region of this node
		LocationRegion prevRegion;
		if ((region = node.region) != null && (prevRegion = node.prev.region) != null) {
			String subtype = region.subtype;
			String prevSubtype = prevRegion.subtype;
			if (subtype != null && prevSubtype != null &&
					subtype.equals(prevSubtype) && "elevator".equals(subtype)) {
				return floorChangeCount(node.prev) + 1;
			}
			if ("stair".equals(subtype) || "stairs".equals(subtype)) {
				return floorChangeCount(node.prev);
			}
		}
		return 0;
	}

	// cost of an edge between graphs of different priority, by routing mode and transfer subtype
	static int transferCost(RouteNode u, RouteNode v, int mode) {

		int edgeCost = 100000; // default
		if (!strictMode) {
			edgeCost = 500;
		}
		int[] methodCosts = {100, 500, 200};

		// The subtype comes from u, the node being left, not v; a missing region or subtype leaves
		// it empty, which matches no named subtype and so pays 10000 in mode 1 and the default
		// elsewhere.
		String subtype = "";
		LocationRegion region; // region of this node
		if ((region = u.region) != null && region.subtype != null) {
			subtype = region.subtype;
		}
		String prevSubtype = "";
		RouteNode prev;
		LocationRegion prevRegion;
		if ((prev = u.prev) != null && (prevRegion = prev.region) != null) {
			prevSubtype = prevRegion.subtype;
		}

		// A break falls through to the flat 100 at the end, while a return replaces it; modes 0
		// and 2 to 5 take the default.
		switch (mode) {
		case 1: {
			if ("stair".equals(subtype) || "stairs".equals(subtype) || "through".equals(subtype)) {
				break;
			}
			return 10000;
		}
		case 6: {
			if ("stair".equals(subtype) || "stairs".equals(subtype)) {
				// Stair cost grows by a factor of 1.2 per elevator hop counted behind u: a count
				// of 2 gives 2000 × 1.44 = 2880.
				return (int) (Math.pow(1.2, floorChangeCount(u)) * 2000.0);
			}
			if ("escalator".equals(subtype)) {
				return 1000;
			}
			if ("elevator".equals(subtype) || "through".equals(subtype)) {
				break;
			}
			return edgeCost;
		}
		case 7: {
			if ("stair".equals(subtype) || "stairs".equals(subtype)) {
				return (int) (Math.pow(1.2, floorChangeCount(u)) * 2000.0);
			}
			if ("escalator".equals(subtype)) {
				break;
			}
			if ("elevator".equals(subtype)) {
				return 5000;
			}
			if ("through".equals(subtype)) {
				break;
			}
			return edgeCost;
		}
		// Mode 8 does not list "through", so it pays the default, whereas modes 1, 6, 7, 9 and 10
		// charge it 100.
		case 8: {
			if ("stair".equals(subtype) || "stairs".equals(subtype) || "escalator".equals(subtype)) {
				return 500;
			}
			if ("elevator".equals(subtype)) {
				return 10000000;
			}
			return edgeCost;
		}
		case 9: {
			if (!"stair".equals(subtype) && !"stairs".equals(subtype)) {
				if ("escalator".equals(subtype)) {
					return 1000;
				}
				if ("elevator".equals(subtype)) {
					return 5000;
				}
				if (!"through".equals(subtype)) {
					return edgeCost;
				}
			}
			break;
		}
		case 10: {
			if ("stair".equals(subtype) || "stairs".equals(subtype)) {
				int floorChangeCount = floorChangeCount(u);
				return (int) (methodCosts[2] * (Math.pow(1.2, floorChangeCount)));
			} else if ("escalator".equals(subtype)) {
				return methodCosts[0];
			} else if ("elevator".equals(subtype)) {
				// A count above zero means u and its predecessor are both elevator nodes, so
				// staying in the elevator costs 500 / 100 = 5 instead of 500.
				if (floorChangeCount(u) > 0) {
					return methodCosts[1] / 100;
				}
				return methodCosts[1];
			} else if ("through".equals(subtype)) {
				break;
			}
			return edgeCost;
		}
		default:
			return edgeCost;
		}
		// flat cost for the transfers permitted above
		return 100;
	}

	static class RouteNode {
		static final double unitWeight = 1.0d;

		final int id;
		private final double x; // pixel locations
		private final double y;
		private final double lng;
		private final double lat;
		final MapDatabase graph;

		int dist = -1;

		LocationRegion region;
		RouteNode prev = null; // the predecessor
		public List<RouteNode> neighbors = new ArrayList<RouteNode>();
		boolean closed = false;
		boolean queued = false;

		/**
		 * Copies id, pixel position and region from a PixelNode and projects back to longitude and
		 * latitude; graph supplies the priority that edgeCost compares.
		 */
		public RouteNode(PathFinder.PixelNode node, MapDatabase graph) {
			id = node.id;
			y = node.y;
			x = node.x;
			lng = node.getX();
			lat = node.getY();
			this.graph = graph;
			region = node.region;
		}

		public double getLng() {
			return lng;
		}

		public double getLat() {
			return lat;
		}
	}
}
