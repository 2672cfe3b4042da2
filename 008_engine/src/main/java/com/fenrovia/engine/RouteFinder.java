/*
 * Finds least-cost routes over a graph of floor-aware nodes using a Dijkstra-style search that
 * stores its state on the nodes. searchRoute resets each node's cost, visited and queued flags and
 * previous link, then repeatedly settles the cheapest reached node. Each edge costs edgeCost plus
 * turnPenalty, and transfer nodes such as stairs and elevators are filtered by
 * PathRoutingManager.routingMode. Afterwards, the previous links chain back from any reached node
 * to the start.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class RouteFinder
{
  /**
   * Static settings shared by every search: crossOnly and penalizeFloorChange steer edgeCost, and
   * turnCost is the penalty added by turnPenalty.
   */
  static boolean crossOnly = false, penalizeFloorChange = true;
  static int turnCost = 50;


  /**
   * Holds a graph node's planar and geographic position, its floor and its region, plus per-search
   * state that searchRoute rewrites on each call.
   */
  static class  RouteNode{
    final int id;
    private final double x;
    private final double y;
    private final double longitude;
    private final double latitude;
    static final double UNIT_SCALE = 1;
    final Floor floor;
    /**
     * -1 means not yet reached; otherwise the best cost found so far from the start.
     */
    int cost = -1;
    LocationRegion region = null;
    RouteNode previous = null;

    public RouteNode(DijkstraAlgorithm.DijkstraNode pd, Floor floor){
      id = pd.id;
      y = pd.y;
      x = pd.x;
      latitude = pd.getLatitude();
      longitude = pd.getLongitude();
      this.floor = floor;
      this.region = pd.BelongsRegion;
    }

    public List<RouteNode> neighbors = new ArrayList<>();
    boolean visited = false;
    boolean queued = false;


    public double getLatitude() {
      return latitude;
    }

    public double getLongitude() {
      return longitude;
    }
  }


  /**
   * @return true when the goal is reached and 'stopAtGoal' is set, false if the
   *          nodes are missing; after a full search the value of 'stopAtGoal'
   */
  static boolean searchRoute(List<RouteNode> rn, RouteNode start, RouteNode goal, boolean stopAtGoal)
  {
    // The result is false when any argument is null, or when start or goal is missing from rn.
    if(rn == null || start == null || goal == null) return false;
    boolean foundStart = false, foundGoal = false;
    for(RouteNode q : rn){
      if (q == start){
        foundStart = true;
        q.cost = 0;
      }
      else if(q== goal){
        foundGoal = true;
        q.cost = -1;
      }
      else q.cost = -1;

      q.queued = false;
      q.visited = false;
      q.previous = null;

    }
    if(!foundStart || !foundGoal) return false;

    int count = 0;

    List<RouteNode> sq = new ArrayList<>();// nodes discovered so far

    sq.add(start);
    // Bounded by rn.size() settled nodes; the loop also ends early once no reached, unvisited node
    // remains.
    while (count < rn.size()) {
      RouteNode cur = null;
      int cost = Integer.MAX_VALUE;
      // A linear scan picks the cheapest reached, unvisited node; on a tie the one added to sq
      // first wins.
      for(RouteNode temp : sq){
        if (temp.cost < cost && !(temp.cost == -1) && !temp.visited){
          cost = temp.cost;
          cur = temp;
        }
      }

      if (cost == -1 || cur == null) {
        break;// no reachable unvisited node left
      }
      if (cur == goal && stopAtGoal) {
        return true;
      }

      for (int i = 0; i < cur.neighbors.size(); i++){
        if(!cur.neighbors.get(i).visited) {
          boolean shouldContinue = false;
          // Applies only to neighbours in a "transfer" region with a subtype; "through" is always
          // allowed, mode 4 rejects any subtype containing "stair" as well as "wheel-elevator",
          // and a mode-0 "wheel-elevator" matches no branch and stays disallowed.
          if(cur.neighbors.get(i).region!=null && cur.neighbors.get(i).region.type!=null && cur.neighbors.get(i).region.type.equals("transfer") && cur.neighbors.get(i).region.subtype!=null){
            boolean allowed = false;
            if(cur.neighbors.get(i).region.subtype.equals("through"))
              allowed = true;
            else if(PathRoutingManager.routingMode == 0 &&!(cur.neighbors.get(i).region.subtype.equals("wheel-elevator")))
              allowed = true;
            else if(PathRoutingManager.routingMode == 1){
              if(cur.neighbors.get(i).region.subtype.contains("stair") || cur.neighbors.get(i).region.subtype.contains("non-wheel"))
                allowed = true;
            }
            else if(PathRoutingManager.routingMode == 2){
              if(cur.neighbors.get(i).region.subtype.equals("escalator") || cur.neighbors.get(i).region.subtype.equals("non-wheel"))
                allowed = true;
            }
            else if(PathRoutingManager.routingMode == 3){
              if(cur.neighbors.get(i).region.subtype.equals("elevator") ||cur.neighbors.get(i).region.subtype.equals("non-wheel"))
                allowed = true;
            }
            else if(PathRoutingManager.routingMode == 4){
              if(!(cur.neighbors.get(i).region.subtype.contains("stair") && !(cur.neighbors.get(i).region.subtype.equals("non-wheel"))) && !(cur.neighbors.get(i).region.subtype.equals("wheel-elevator")))
                allowed = true;
            }
            else if(PathRoutingManager.routingMode == 5){
              if(cur.neighbors.get(i).region.subtype.equals("elevator")||cur.neighbors.get(i).region.subtype.equals("wheel-elevator"))
                allowed = true;
            }
            else if(PathRoutingManager.routingMode == 7||PathRoutingManager.routingMode == 6||PathRoutingManager.routingMode == 8){
              if(!(cur.neighbors.get(i).region.subtype.equals("wheel-elevator")))
                allowed = true;
            }

            // a transfer node is only entered when the routing mode allows its subtype
            shouldContinue = true;
            // Every branch here clears shouldContinue, so an allowed transfer neighbour is relaxed
            // and a disallowed one is skipped.
            if(allowed){
              if(cur.region == null)
                shouldContinue = false;
              else if(cur.region.type == null)
                shouldContinue = false;
              else if(!cur.region.type.equals("transfer"))
                shouldContinue = false;
              else
                shouldContinue = false;
            }
          }
          if(shouldContinue)
            continue;

          // The turn term uses cur's current predecessor, so the cost depends on how cur was
          // reached.
          int newCost = cur.cost + edgeCost(cur, cur.neighbors.get(i)) + turnPenalty(cur.previous, cur, cur.neighbors.get(i));
          if(cur.neighbors.get(i).cost == -1 || newCost < cur.neighbors.get(i).cost){
            cur.neighbors.get(i).cost = newCost;
            cur.neighbors.get(i).previous = cur;

            // queued keeps a node from being added to sq twice; a lower cost found later only
            // updates the node in place.
            if (!cur.neighbors.get(i).queued){
              cur.neighbors.get(i).queued = true;
              sq.add(cur.neighbors.get(i));
            }
          }
        }
      }
      cur.visited = true;
      count += 1;
    }

    // After a full search with stopAtGoal set, true means the goal was reached.
    if(stopAtGoal)
      return goal.cost != -1;
    else
      return false;

  }

  /**
   * Calculate cost of turning between edges (prev, cur) and (cur, next)
   *
   * @return integer cost of turn
   */
  private static int turnPenalty(RouteNode prev, RouteNode cur, RouteNode next)
  {
    // Returns 0 at the start of a route, where there is no previous node. If prev or next
    // coincides with cur, the division yields NaN, the comparison is false, and the cost is 0.
    if (prev == null || cur == null || next == null) return 0;

    double m = (prev.x - next.x) * (prev.x - next.x) + (prev.y - next.y) * (prev.y - next.y);
    double a = (prev.x - cur.x) * (prev.x - cur.x) + (prev.y - cur.y) * (prev.y - cur.y);
    double b = (cur.x - next.x) * (cur.x - next.x) + (cur.y - next.y) * (cur.y - next.y);
    // By the law of cosines this is the negated cosine of the angle at cur, so 1 means straight
    // on; e.g. prev (0,0), cur (10,0), next (10,10) gives 0, a right angle.
    double angle = -(a + b - m) / (2 * Math.sqrt(a * b));

    // Any turn that bends more than about 45 degrees from straight (cosine below 0.7) costs
    // turnCost.
    if (angle < 0.7)
      return turnCost;

    return 0;
  }

  static int edgeCost(final RouteNode cur, final RouteNode next)
  {
    // Routing modes 6, 7 and 8 make a floor change cheap (500) only from an elevator, an
    // escalator, or an escalator or stair region respectively; any other floor change costs
    // 10000000.
    if (cur.floor.index != next.floor.index)
    {
      if(PathRoutingManager.routingMode==6){
        if(cur.region!=null&&cur.region.subtype!=null&&"elevator".equals(cur.region.subtype))
        {
          return 500;
        }
        else{
          return 10000000;
        }
      }
      if(PathRoutingManager.routingMode==7){
        if(cur.region!=null&&cur.region.subtype!=null&&"escalator".equals(cur.region.subtype))
        {
          return 500;
        }
        else{
          return 10000000;
        }
      }
      if(PathRoutingManager.routingMode == 8){

        if(cur.region!=null&&cur.region.subtype!=null&&("escalator".equals(cur.region.subtype)||
                "stair".equals(cur.region.subtype)||"stairs".equals(cur.region.subtype)))
        {
          return 500;
        }
        else{
          return 10000000;
        }
      }
      if (penalizeFloorChange)
        return 100000;
      else
        return 500;
    }

    // Because && binds tighter than ||, this costs 100000 when either endpoint has a region whose
    // type is not "cross"; nodes without a region pass.
    if (!crossOnly && (cur.region != null && !"cross".equals(cur.region.type) || next.region != null && !"cross".equals(next.region.type)))
    {
      return 100000;
    }

    if (crossOnly && (cur.region != null && "not_cross".equals(cur.region.type) || next.region != null && "not_cross".equals(next.region.type)))
    {
      return 100000;
    }

    // Manhattan distance, truncated to int; e.g. (0,0) to (3,4) costs 7.
    return (int) (Math.abs(cur.x - next.x) + Math.abs(cur.y - next.y));
  }

}
