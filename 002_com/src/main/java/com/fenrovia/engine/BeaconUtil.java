/*
 * Finds least-cost routes over a graph of RouteNode objects with a Dijkstra-style search whose
 * rules depend on PathRoutingManager.routingMode and the static switches below. findPath resets
 * the search state of every node, then repeatedly settles the cheapest reached node and relaxes
 * its neighbors. It prices each step as edgeCost (distance on one floor, transitionCost between
 * floors) plus angleCost (a turn penalty). Results live in the nodes themselves: a route is read
 * by following next from the end back to the start, and transitionCost and subtypeRun read that
 * chain while it is being built.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class BeaconUtil {

	static int turnPenalty = 50;
	/**
	 * When false, a same-floor step touching any region whose type is not "cross" costs 100000;
	 * when true, only regions of type "not_cross" cost 100000.
	 */
	static boolean avoidCross = false;
	/**
	 * Default floor-change cost in transitionCost: 100000 when true, 500 when false.
	 */
	static boolean strictMode = true;

	static class RouteNode {
		final int id;
		private final double x;
		private final double y;
		private final double lng;
		private final double lat;
		final MapDataBase floor;

		public RouteNode(DijkstraAlgorithm.DijkstraNode dn, MapDataBase map) {
			this.id = dn.id;
			this.y = dn.y;
			this.x = dn.x;
			this.lng = dn.getLongitude();
			this.lat = dn.getLatitude();
			this.floor = map;
			this.region = dn.BelongsRegion;
		}

		public double getLon() {
			return lng;
		}

		public double getLat() {
			return lat;
		}

		/**
		 * Set by findPath: cost -1 means unreached, next is the predecessor on the best route
		 * found so far, queued means already in the open list, and visited means settled.
		 */
		int cost = -1;
		LocationRegion region = null;
		RouteNode next = null;
		public List<RouteNode> neighbors = new ArrayList<RouteNode>();
		boolean visited = false;
		boolean queued = false;
		static final double unitWeight = 1.00;
	}

	static boolean findPath(List<RouteNode> nodes, RouteNode startNode, RouteNode endNode, boolean callBack) {
		if (nodes == null || startNode == null || endNode == null) {
			return false;
		}

		// Nodes are matched by reference; if start and end are the same object, the end branch is
		// never taken and false is returned.
		boolean foundStart = false;
		boolean foundEnd = false;
		for (RouteNode cN : nodes) {
			if (cN == startNode) {
				foundStart = true;
				cN.cost = 0;
			} else if (cN == endNode) {
				foundEnd = true;
				cN.cost = -1;
			} else {
				cN.cost = -1;
			}
			cN.queued = false;
			cN.visited = false;
			cN.next = null;
		}
		if (!foundStart || !foundEnd) {
			return false;
		}

		int i = 0;
		
		ArrayList<RouteNode> list = new ArrayList<RouteNode>();
		list.add(startNode);
		// Each pass settles one node, so at most nodes.size() passes run; settled nodes stay in
		// list and are skipped by the visited check.
		while (i < nodes.size()) {
			RouteNode currentN = null;
			int j = Integer.MAX_VALUE;

			// Select node with min cost
			for (RouteNode cN : list) {
				if (cN.cost < j && cN.cost != -1 && !cN.visited) {
					j = cN.cost;
					currentN = cN;
				}
			}

			if (j == -1 || currentN == null) {
				break;
			} else if (currentN == endNode && callBack) {
				return true;
			}

			/**********************************************************************
			 * Relax unvisited neighbors; a transfer region whose subtype is not  *
			 * allowed by the routing mode is treated as an obstacle              *
			 **********************************************************************/
			for (int k = 0; k < currentN.neighbors.size(); k++) {
				if (currentN.neighbors.get(k).visited) {
					continue;
				}
				
				// Only a "transfer" region with a subtype can block: "through" always passes; mode
				// 0 blocks "wheel-elevator"; mode 1 allows subtypes containing "stair" or
				// "non-wheel"; modes 2 and 3 allow "escalator" or "elevator" respectively, plus
				// "non-wheel"; mode 4 blocks stair subtypes and "wheel-elevator"; mode 5 allows
				// only "elevator" and "wheel-elevator"; modes 6 to 10 block "wheel-elevator"; any
				// other mode blocks all.
				boolean isObstacle = true;
				if(currentN.neighbors.get(k).region != null && currentN.neighbors.get(k).region.type != null && currentN.neighbors.get(k).region.type.equals("transfer")) { // transfer region; select the subtype based on condition
					if(currentN.neighbors.get(k).region.subtype != null) {
						isObstacle = false;
						if(currentN.neighbors.get(k).region.subtype.equals("through")) {
							;
						} else if(PathRoutingManager.routingMode == 0 && !currentN.neighbors.get(k).region.subtype.equals("wheel-elevator")) {
							;
						} else if(PathRoutingManager.routingMode == 1) {
							if(!currentN.neighbors.get(k).region.subtype.contains("stair") && !currentN.neighbors.get(k).region.subtype.contains("non-wheel")) {
								isObstacle = true;
							}
						} else if(PathRoutingManager.routingMode == 2) {
							if(!currentN.neighbors.get(k).region.subtype.equals("escalator") && !currentN.neighbors.get(k).region.subtype.equals("non-wheel")) {
								isObstacle = true;
							}
						} else if(PathRoutingManager.routingMode == 3) {
							if(!currentN.neighbors.get(k).region.subtype.equals("elevator") && !currentN.neighbors.get(k).region.subtype.equals("non-wheel")) {
								isObstacle = true;
							}
						} else if(PathRoutingManager.routingMode == 4) {
							if(currentN.neighbors.get(k).region.subtype.contains("stair") && !currentN.neighbors.get(k).region.subtype.equals("non-wheel")) {
								isObstacle = true;
							} else if(currentN.neighbors.get(k).region.subtype.equals("wheel-elevator")) {
								isObstacle = true;
							}
	
						} else if(PathRoutingManager.routingMode == 5) {
							if(!currentN.neighbors.get(k).region.subtype.equals("elevator") && !currentN.neighbors.get(k).region.subtype.equals("wheel-elevator")) {
								isObstacle = true;
							}
						} else if(PathRoutingManager.routingMode == 7 || PathRoutingManager.routingMode == 6 || PathRoutingManager.routingMode == 9 || PathRoutingManager.routingMode == 8 || PathRoutingManager.routingMode == 10) {
							if(currentN.neighbors.get(k).region.subtype.equals("wheel-elevator")) {
								isObstacle = true;
							}
						} else {
							isObstacle = true;
						}
						
						if(isObstacle == false) {
							if(currentN.region != null && currentN.region.type != null && (currentN.region.type.equals("transfer"))) {
								;
							}
						}
					} else {
						isObstacle = false;
					}
				} else {
					isObstacle = false;
				}
				
				
				if (isObstacle == false) {
					// currentN.next is the node before currentN, so the turn is judged from that
					// predecessor through currentN to the neighbor.
					int k1 = currentN.cost + edgeCost(currentN, currentN.neighbors.get(k)) + angleCost(currentN.next, currentN, currentN.neighbors.get(k));
					if (currentN.neighbors.get(k).cost == -1 || k1 < currentN.neighbors.get(k).cost) {
						currentN.neighbors.get(k).cost = k1;
						currentN.neighbors.get(k).next = currentN;
						if (!currentN.neighbors.get(k).queued) {
							currentN.neighbors.get(k).queued = true;
							list.add(currentN.neighbors.get(k));
						}
					}
				}
			}

			i++;
			currentN.visited = true;
		}
		// Without callBack the whole reachable graph is settled and false is returned; the results
		// stay in each node's cost and next.
		if (callBack) {
			return endNode.cost != -1;
		}
		return false;
	}

	// Penalty for a sharp turn at the middle node
	private static int angleCost(RouteNode prev, RouteNode current, RouteNode next) {
		if (prev == null || current == null || next == null) {
			return 0;
		}

		// These are the squared lengths prev-current, prev-next and next-current, so by the law of
		// cosines x4 is minus the cosine of the angle at current: 1 for a straight line, 0 for a
		// right angle. A value below 0.7 means a bend of more than about 46 degrees. If prev or
		// next coincides with current, x4 is NaN and no penalty applies.
		double x1 = (prev.x - current.x) * (prev.x - current.x) + (prev.y - current.y)
				* (prev.y - current.y);
		double x2 = (prev.x - next.x) * (prev.x - next.x) + (prev.y - next.y)
				* (prev.y - next.y);
		double x3 = (next.x - current.x) * (next.x - current.x) + (next.y - current.y)
				* (next.y - current.y);
		double x4 = -(x1 + x3 - x2) / (2.0D * Math.sqrt(x1 * x3));

		if (x4 < 0.7D) {
			return turnPenalty;
		} else {
			return 0;
		}
	}

	// set cost of edge
	static int edgeCost(RouteNode routeNode, RouteNode routeNode2) {
		// On one floor the region rules below cost 100000; otherwise the Manhattan distance is
		// truncated to int, so (0,0) to (3,4) costs 7.
		if (routeNode.floor.floorNumber != routeNode2.floor.floorNumber) {
			return transitionCost(routeNode, routeNode2, PathRoutingManager.routingMode);
		} else if (!avoidCross && ((routeNode.region != null && !"cross".equals(routeNode.region.type)) || (routeNode2.region != null && !"cross".equals(routeNode2.region.type)))) {
			return 100000;
		} else if (avoidCross && ((routeNode.region != null && "not_cross".equals(routeNode.region.type)) || (routeNode2.region != null && "not_cross".equals(routeNode2.region.type)))) {
			return 100000;
		}
		return (int) (Math.abs(routeNode.x - routeNode2.x) + Math.abs(routeNode.y - routeNode2.y));
	}
	
	/**
	 * Follows next back to the search start and counts every adjacent pair whose regions share a
	 * non-null subtype; an unequal pair does not stop the walk. For a chain stair, stair, hall it
	 * returns 1.
	 */
	static int subtypeRun(RouteNode routeNode) {
		int count = 0;
		if (routeNode.next == null) {
			return 0;
		} else {
			if(routeNode.region != null && routeNode.next.region != null) {

				String subtype = routeNode.region.subtype;
				String subtypePrev = routeNode.next.region.subtype;
				if(subtype != null && subtypePrev != null && subtype.equals(subtypePrev)) {
					count = subtypeRun(routeNode.next) + 1;
				} else {
					count = subtypeRun(routeNode.next);
				}
			} else {
				count = subtypeRun(routeNode.next);
			}
		}

		return count;
	}

	/**
	 * Only the subtype of routeNode, the node being left, and that of its predecessor are read;
	 * modes outside 6 to 10 keep the default cost.
	 */
	static int transitionCost(RouteNode routeNode, RouteNode routeNode2, int accLvl) {
		
		// strict mode
		// true if in high cost mode
		int wallCost;
		if(strictMode == true) {
			wallCost = 100000;
		} else {
			wallCost = 500;
		}
		String subtype = "";
		String subtype_prev = "";
		
		if(routeNode.region != null && routeNode.region.subtype != null) {
			subtype = routeNode.region.subtype;
		}
		if(routeNode.next != null && routeNode.next.region != null) {
			subtype_prev = routeNode.next.region.subtype;
		}
		
		switch(accLvl) {
		case 6:
			if("stair".equals(subtype) || "stairs".equals(subtype)) {
				// Stairs cost 20% more for each matching pair already on the route: a count of 2
				// gives 6000 * 1.44 = 8640.
				wallCost = (int) ((double)6000 * Math.pow(1.2, (double)BeaconUtil.subtypeRun(routeNode)));
			} else if("escalator".equals(subtype)) {
				wallCost = 3000;
			} else if("elevator".equals(subtype)) {
				wallCost = 10;
			}
			break;
		case 7:
			if("stair".equals(subtype) || "stairs".equals(subtype)) {
				wallCost = (int) ((double)6000 * Math.pow(1.2, (double)BeaconUtil.subtypeRun(routeNode)));
			} else if("escalator".equals(subtype)) {
				wallCost = 10;
			} else if("elevator".equals(subtype)) {
				// Continuing from an elevator predecessor costs 150 instead of 15000, so one ride
				// over several floors is cheaper than boarding again.
				if("elevator".equals(subtype_prev)) {
					wallCost = 150;
				} else {
					wallCost = 15000;
				}
			}
			break;
		case 8:
			if("stair".equals(subtype) || "stairs".equals(subtype) || "escalator".equals(subtype)) {
				wallCost = 500;
			} else if("elevator".equals(subtype)) {
				wallCost = 10000000;
			}
			break;
		case 9:
			if("stair".equals(subtype) || "stairs".equals(subtype)) {
				wallCost = 10;
			} else if("escalator".equals(subtype)) {
				wallCost = 3000;
			} else if("elevator".equals(subtype)) {
				if("elevator".equals(subtype_prev)) {
					wallCost = 150;
				} else {
					wallCost = 15000;
				}
			}
			break;
		case 10:
			if("stair".equals(subtype) || "stairs".equals(subtype)) {
				wallCost = (int) ((double)6000 * Math.pow(1.2, (double)BeaconUtil.subtypeRun(routeNode)));
			} else if("escalator".equals(subtype)) {
				wallCost = 3000;
			} else if("elevator".equals(subtype)) {
				if("elevator".equals(subtype_prev)) {
					wallCost = 150;
				} else {
					wallCost = 15000;
				}
			}
			break;
		}
		return wallCost;
	}
}
