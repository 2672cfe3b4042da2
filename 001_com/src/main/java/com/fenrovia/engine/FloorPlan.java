/*
 * Keeps a venue's floors, loads them from a floor-list XML file and joins every floor's path nodes
 * into one routing graph. Routes between a map point and a region are answered on that graph.
 * loadFloorList reads floorlist.xml into sorted MapDatabase entries and fills floorLabels. It then
 * calls buildGraph, which wraps each grid node in a RouteNode and adds cross-floor edges for
 * transfer regions. buildRoute and buildPath project a coordinate onto the nearest graph edge with
 * findNearestNode and run WeightedPathFinder.findRoute over graphNodes. They then follow prev
 * links into a list of SAILS.GeoNode, and lastNode and lastFloorNode let a repeated query with the
 * same origin reuse the previous search.
 */
package com.fenrovia.engine;

import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class FloorPlan {

    File dataDir = null;
    String venueId;
    String name;
    boolean isEditable = false;
    /**
     * Placeholder until addFloor selects or creates a floor.
     */
    MapDatabase currentFloor = new MapDatabase(this, "0", "initial", "initail", 0);
    /**
     * Sorted with Collections.sort after each load or editable add, and floorLabels is rebuilt in
     * that same order.
     */
    List<MapDatabase> floors = new ArrayList<MapDatabase>();
    List<LocationRegion> transferRegions = new ArrayList<LocationRegion>();
    List<ApKey> zones = new ArrayList<ApKey>();
    List<Beacon> beacons = new ArrayList<Beacon>();
    /**
     * Entry 0 is the "+ FLOOR" item; the floor entries after it follow the sorted floors list, so
     * a floor at index k in floors has its label at index k+1 once addFloor has rebuilt the list.
     */
    List<String> floorLabels = new ArrayList<String>();
    List<Beacon> nearbyBeacons = new ArrayList<Beacon>();
    List<Beacon> pendingBeacons = new ArrayList<Beacon>();
    LongSparseArray<SparseArray<Double>> signalMap = null;
    SparseArray<Double> rssiByBeacon = new SparseArray<Double>();
    long loadedAt = System.currentTimeMillis();
    /**
     * One RouteNode per grid node of every loaded floor; findGraphNode and findNearestNode scan it
     * linearly.
     */
    List<WeightedPathFinder.RouteNode> graphNodes = new ArrayList<WeightedPathFinder.RouteNode>();
    private MapDatabase pendingFloor = null;
    /**
     * getPendingFloor returns null unless setPendingFloor was called since the last
     * clearPendingFloor.
     */
    private boolean hasPendingFloor = false;

    /**
     * Origin of the last search run by buildRoute; while it matches and noTransfers is unchanged,
     * buildRoute reuses the prev links of that search instead of searching again.
     */
    WeightedPathFinder.RouteNode lastNode = null;
    /**
     * Source of the last search run by buildPath; each of the two route builders clears the
     * other's cache field, because any findRoute call rewrites the prev links both depend on.
     */
    WeightedPathFinder.RouteNode lastFloorNode = null;
    private List<SAILS.GeoNode> lastPath;
    private boolean lastPathValid;
    private boolean lastNoTransfers;
    /**
     * Filled from each loaded floor's regionsByUuid, so a key found on a later floor replaces the
     * entry from an earlier one.
     */
    HashMap<String, LocationRegion> regionsByName = new HashMap<String, LocationRegion>();

    public String getName() {
        return name;
    }

    /**
     * Builds a two-digit floor tag from a signed floor number, for example -3 gives "B03", -12
     * gives "B12", 0 gives "Lobby", 7 gives "F07" and 15 gives "F15"; the branches cover every
     * int, so the result is never null.
     */
    public static String floorLabel(int i) {
        String s = null;
        if (i <= -10)
            s = "B" + Integer.toString(-i);
        else if (i > -10 && i < 0)
            s = "B0" + Integer.toString(-i);
        else if (i == 0)
            s = "Lobby";
        else if (i < 10 && i > 0)
            s = "F0" + Integer.toString(i);
        else if (i >= 10)
            s = "F" + Integer.toString(i);
        return s;
    }

    FloorPlan(String name, String venue) {
        this.name = name;
        this.venueId = venue;
        floorLabels.add(0, "+ FLOOR");
    }

    /**
     * Sets the flag together with the value so that getPendingFloor knows a floor was chosen.
     */
    void setPendingFloor(MapDatabase pendingFloor) {
        this.pendingFloor = pendingFloor;
        hasPendingFloor = true;
    }

    MapDatabase getPendingFloor() {
        if (!hasPendingFloor) {
            return null;
        }
        return pendingFloor;
    }

    void clearPendingFloor() {
        pendingFloor = null;
        hasPendingFloor = false;
    }

    /**
     * In editable mode, creates a ready floor with id "0", makes it current and returns its index
     * in floorLabels. Otherwise it selects, resets and unloads every existing floor with this
     * priority and returns 1, or 0 when none matches (with several matches the last one stays
     * current).
     */
    int addFloor(int priority, String folderName, String mapDesc) {
        int result = 0;

        if (isEditable) {

            MapDatabase md = new MapDatabase(this, "0", folderName, mapDesc, priority);
            md.markReady();
            floors.add(md);
            currentFloor = md;

            // Sorting must come before the label rebuild so label order tracks floor order and the
            // returned index is valid; for example, if the new floor sorts second, i is 1 at its
            // match and the result is 2.
            Collections.sort(floors);
            floorLabels.clear();
            floorLabels.add(0, "+ FLOOR");
            int i = 0;
            for (MapDatabase m : floors) {
                if (m.description != "" && m.description != null) {
                    floorLabels.add(floorLabel(m.priority) + "   " + m.description);
                } else {
                    floorLabels.add(floorLabel(m.priority));
                }
                // position of the new floor in the label list (after "+ FLOOR")
                if ((m.folderName).equals(folderName)) result = i + 1;
                i++;
            }

        } else {

            for (MapDatabase m : floors) {
                if (m.priority == priority) {
                    currentFloor = m;
                    currentFloor.reset();
                    currentFloor.unload();
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Returns false when the directory is unreadable or holds no floorlist.xml. Any failure while
     * parsing or building the graph is rethrown unchecked through sneakyThrow, so callers may see
     * checked exceptions such as XmlPullParserException.
     */
    boolean loadFloorList(File dataDir) {
        if (dataDir.isDirectory() && dataDir.canRead()) {
            File floorListFile = new File(dataDir, "floorlist.xml");
            if (floorListFile.exists()) {
                FileInputStream floorListStream = null;
                try {
                    floorListStream = new FileInputStream(floorListFile);
                    InputStreamReader isr = new InputStreamReader(floorListStream);
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(isr);
                    parser.nextTag();

                    // The root element must be FloorList with no namespace, otherwise require
                    // throws and the whole load fails.
                    parser.require(XmlPullParser.START_TAG, "", "FloorList");
                    // Walks the direct children of FloorList until its end tag; text and other
                    // non-start events are passed over.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String name = parser.getName();
                        if (name.equals("floor")) {
                            MapDatabase fp = null;
                            String id = "0";
                            String folderName = null;
                            String desc = null;
                            int floorNumber = 0;
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("id")) {
                                    id = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("number")) {
                                    floorNumber = Integer.parseInt(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("desc")) {
                                    desc = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("name")) {
                                    folderName = parser.getAttributeValue(i);
                                }
                            }
                            if (!id.equals("0") && folderName != null) {
                                fp = new MapDatabase(this, id, folderName, desc, floorNumber);
                            }
                            if (fp != null) {
                                floors.add(fp);
                                regionsByName.putAll(fp.regionsByUuid);
                            }
                            // For an empty floor element this moves onto its end tag, so the
                            // loop's next() then reads the following sibling.
                            parser.nextTag();
                        } else {
                            skipElement(parser);
                        }
                    }

                    // Labels are appended after the existing entries, which after construction is
                    // just the "+ FLOOR" item.
                    Collections.sort(floors);
                    for (MapDatabase m : floors) {
                        if (m.description != "" && m.description != null) {
                            floorLabels.add(floorLabel(m.priority) + "   " + m.description);
                        } else {
                            floorLabels.add(floorLabel(m.priority));
                        }
                    }

                    // Must run after every floor is read, because transfer links point at regions
                    // on other floors.
                    buildGraph();

                    return true;
                } catch (Throwable e) {
                    // The generic target type is inferred as RuntimeException, so a checked
                    // exception passes through without a throws clause; the finally block still
                    // closes the stream.
                    throw FloorPlan.<RuntimeException>sneakyThrow(e);
                } finally {
                    if (floorListStream != null) {
                        try {
                            floorListStream.close();
                        } catch (IOException e) {
                            // nothing to do if closing fails
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the routing graph from the path nodes of all floors and links
     * transfer regions to the nodes of their destination regions.
     */
    private void buildGraph() {
        // Maps floor folder name joined with node id to its RouteNode, for example folder "L2" and
        // node 15 give the key "L215".
        HashMap<String, WeightedPathFinder.RouteNode> rewired = new HashMap<String, WeightedPathFinder.RouteNode>();

        // Every transfer region on every floor is gathered before any linking, since a goToList
        // entry may name a region on a floor processed later.
        for (MapDatabase floor : floors) {
            for (LocationRegion r : floor.regions) {
                if (r.type != null) {
                    if (r.type.equals("transfer")) {
                        transferRegions.add(r);
                    }
                }
            }
        }

        for (MapDatabase floor : floors) {
            for (PathFinder.PixelNode p : floor.gridNodes) {
                WeightedPathFinder.RouteNode n = new WeightedPathFinder.RouteNode(p, floor);
                graphNodes.add(n);
                rewired.put(floor.folderName + n.id, n);
            }
        }
        // Second pass over the same grid nodes, now translating each PixelNode neighbor into the
        // RouteNode built for it on the same floor.
        for (MapDatabase floor : floors) {
            for (PathFinder.PixelNode p : floor.gridNodes) {
                WeightedPathFinder.RouteNode n = rewired.get(floor.folderName + p.id);
                for (PathFinder.PixelNode nb : p.neighbors) {
                    WeightedPathFinder.RouteNode neighbor = rewired.get(floor.folderName + nb.id);
                    n.neighbors.add(neighbor);
                }
                // Edges added here run from each path node of a destination region to this node;
                // the opposite direction exists only if the destination region lists this one in
                // its own goToList.
                if (p.region != null && p.region.type != null && p.region.type.equals("transfer")) {
                    if (!p.region.goToList.isEmpty()) {
                        for (Integer index : p.region.goToList) {
                            LocationRegion destination = findTransferRegion(index);
                            if (destination != null) {
                                List<PathFinder.PixelNode> pathNodes = destination.pathNodes;
                                if (pathNodes != null) {
                                    for (PathFinder.PixelNode pn : pathNodes) {
                                        WeightedPathFinder.RouteNode back = rewired.get(destination.getFloorName() + pn.id);
                                        if (back != null) {
                                            back.neighbors.add(n);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns the first node with this id on the floor whose priority equals floorId, or null when
     * none matches.
     */
    private WeightedPathFinder.RouteNode findGraphNode(int targetId, int floorId) {
        WeightedPathFinder.RouteNode n = null;
        if (graphNodes == null) {
            return null;
        }
        for (WeightedPathFinder.RouteNode r : graphNodes) {
            if (r.id == targetId && r.graph.priority == floorId) {
                n = r;
                break;
            }
        }
        return n;
    }

    /**
     * Matches on the region's self field and returns null when no collected transfer region has
     * that value.
     */
    private LocationRegion findTransferRegion(int targetId) {
        LocationRegion destination = null;
        if (transferRegions == null || transferRegions.isEmpty()) {
            return null;
        }
        for (LocationRegion r : this.transferRegions) {
            if (r.self == targetId) {
                destination = r;
                break;
            }
        }
        return destination;
    }

    /**
     * Must be called on a START_TAG, otherwise IllegalStateException; it counts depth to consume
     * through the matching end tag, so for <a><b/></a> depth goes 1, 2, 1, 0 and parsing stops
     * after </a>.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 0;
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            depth += 1;
            while (depth != 0) {
                int e = parser.next();
                if (e == XmlPullParser.START_TAG) {
                    depth += 1;
                } else if (e == XmlPullParser.END_TAG) {
                    depth -= 1;
                }
            }
        } else {
            throw new IllegalStateException();
        }
    }


    /**
     * Builds a route that starts at endRegion and ends at the given point on endFloor; endRegion
     * must be non-null because it is read before any check. A null result means a lookup failed or
     * the region cannot be reached.
     */
    List<SAILS.GeoNode> buildPath(double lng, double lat, MapDatabase endFloor, LocationRegion endRegion) {
        if (endFloor == null) {
            return null;
        }
        WeightedPathFinder.RouteNode startNode;
        // A region resolved once keeps its node, so later calls skip the projection.
        if (endRegion.pathResolved) {
            startNode = endRegion.pathNode;
        } else if (endRegion.pathNodes == null || endRegion.pathNodes.size() == 0) {
            // A region without path nodes is resolved by projecting its centre; the projection's
            // prev is the nearer endpoint of the closest edge, and that real graph node is cached
            // on the region.
            if ((endRegion.pathNode = findNearestNode(endRegion.centerLon, endRegion.centerLat, endRegion.getFloorNumber())) == null) {
                return null;
            }
            endRegion.pathNode = endRegion.pathNode.prev;
            endRegion.pathResolved = true;
            startNode = endRegion.pathNode;
        } else {
            // A region with path nodes is entered through the first one.
            startNode = findGraphNode(endRegion.pathNodes.get(0).id, endRegion.getFloorNumber());
        }

        WeightedPathFinder.RouteNode endNode = findNearestNode(lng, lat, endFloor.priority);
        if (endNode == null) {
            return null;
        }
        // The projected node is not part of graphNodes, so the search runs from its nearer real
        // endpoint instead.
        WeightedPathFinder.RouteNode nearestEnd = endNode.prev;
        if (startNode == null) {
            return null;
        }

        // The search roots prev links at nearestEnd, so from any reachable node the chain leads
        // back to it; lastNode is cleared because buildRoute's cached links are now overwritten.
        if (nearestEnd != lastFloorNode) {
            WeightedPathFinder.findRoute(graphNodes, nearestEnd, startNode, false);
            lastFloorNode = nearestEnd;
            lastNode = null;
        }

        List<SAILS.GeoNode> route = new ArrayList<SAILS.GeoNode>();
        WeightedPathFinder.RouteNode e = startNode;
        while (true) {

            SAILS.GeoNode g = new SAILS.GeoNode(e.getLng(), e.getLat());
            g.floornumber = e.graph.priority;
            g.floorname = e.graph.folderName;
            g.floorDesc = e.graph.description;
            g.BelongsRegion = e.region;
            route.add(g);

            // A chain that ends anywhere other than nearestEnd means startNode was not reached,
            // and null is returned.
            if (e.prev == null) {
                if (e != nearestEnd) {
                    return null;
                } else {
                    SAILS.GeoNode eg = new SAILS.GeoNode(endNode.getLng(), endNode.getLat());
                    eg.floornumber = endNode.graph.priority;
                    eg.floorname = endNode.graph.folderName;
                    eg.floorDesc = endNode.graph.description;
                    eg.BelongsRegion = endNode.region;
                    route.add(eg);
                    break;
                }
            }
            e = e.prev;
        }
        // Drops leading points while both a point and the next one lie inside endRegion, keeping
        // the last inside point; with p0, p1 and p2 inside and p3 outside, p0 and p1 are removed
        // and the route begins at p2. Iterating over the copy keeps the indices stable while route
        // shrinks.
        List<SAILS.GeoNode> clone = new ArrayList<SAILS.GeoNode>(route);
        if (clone.size() >= 2){
            for(int i = 0; i <= clone.size()-2  && endRegion.isInRegion(clone.get(i).longitude, clone.get(i).latitude) && endRegion.isInRegion(clone.get(i+1).longitude, clone.get(i+1).latitude); i++){
                route.remove(clone.get(i));
            }
        }

        lastPath = route;
        lastPathValid = true;
        return route;
    }

    /**
     * Same as buildRoute with skipNearbyStart false, so the raw query point is always kept as the
     * first entry.
     */
    List<SAILS.GeoNode> buildRouteDefault( double lng, double lat, MapDatabase endFloor, LocationRegion endRegion, boolean noTransfers){
        return buildRoute(lng, lat, endFloor, endRegion, noTransfers, false);
    }

    /**
     * Builds a route from the given point on endFloor to endRegion, ordered from the point to the
     * region, or returns null when an argument is null, a projection fails or the region cannot be
     * reached.
     */
    public List<SAILS.GeoNode> buildRoute( double lng, double lat, MapDatabase endFloor, LocationRegion endRegion, boolean noTransfers, boolean skipNearbyStart){
        if (endFloor == null || endRegion == null) {
            return null;
        }
        WeightedPathFinder.RouteNode startNode;
        if (endRegion.pathResolved) {
            startNode = endRegion.pathNode;
        } else if (endRegion.pathNodes == null || endRegion.pathNodes.size() == 0) {
            if ((endRegion.pathNode = findNearestNode(endRegion.centerLon, endRegion.centerLat, endRegion.getFloorNumber())) == null) {
                return null;
            }
            endRegion.pathNode = endRegion.pathNode.prev;
            endRegion.pathResolved = true;
            startNode = endRegion.pathNode;
        } else {
            startNode = findGraphNode(endRegion.pathNodes.get(0).id, endRegion.getFloorNumber());
        }

        WeightedPathFinder.RouteNode endNode = findNearestNode(lng, lat, endFloor.priority);
        if(endNode == null){
            return null;
        }

        // The search is rooted at the region's node, so its prev links from any node lead toward
        // startNode; it is rerun only when that node or the transfer setting changes.
        if (startNode != lastNode || noTransfers != lastNoTransfers) {
            WeightedPathFinder.findRoute(graphNodes, startNode, endNode.prev, noTransfers);
            lastFloorNode = null;
            lastNoTransfers = noTransfers;
            // The result is cached only when the query point differs from the region centre; a
            // query exactly at the centre leaves lastNode null, so the next call searches again.
            if((endRegion.getCenterLatitude() != lat || (endRegion.getCenterLongitude() != lng))) {
                lastNode = startNode;
            } else {
                lastNode = null;
            }
        }

        List<SAILS.GeoNode> route = new ArrayList<SAILS.GeoNode>();
        SAILS.GeoNode endGeoNode = new SAILS.GeoNode(lng, lat);
        endGeoNode.floornumber = endFloor.priority;
        endGeoNode.floorname = endFloor.folderName;
        endGeoNode.floorDesc = endFloor.description;
        WeightedPathFinder.RouteNode e = endNode;

        // Skip the first graph node when the projected point can reach the next one directly
        WeightedPathFinder.RouteNode n;
        if((endNode.prev == null) || ( (n = endNode.prev.prev) == null)){
            n = null;
        }
        // If the point projects onto edge A–B with A nearer, and the search path from A continues
        // through B, prev jumps straight to B so the route does not run out to A and back.
        if(endNode.neighbors.contains(n)){
            e.prev = n;
        }

        // With skipNearbyStart the raw point is left out when it lies within 14 units of
        // distanceOnFloor of the first graph node.
        if(!skipNearbyStart || distanceOnFloor(endGeoNode.longitude, endGeoNode.latitude, e.getLng(), e.getLat(), endGeoNode.floornumber) > 14){
            route.add(endGeoNode);
        }

        while (true) {

            SAILS.GeoNode g = new SAILS.GeoNode(e.getLng(), e.getLat());
            g.floornumber = e.graph.priority;
            g.floorname = e.graph.folderName;
            g.floorDesc = e.graph.description;
            g.BelongsRegion = e.region;
            route.add(g);

            // Reaching a node with no prev that is not startNode means no path exists, so null is
            // returned.
            if (e.prev == null) {
                if (e != startNode) {
                    return null;
                } else {
                    break;
                }
            }
            e = e.prev;
        }
        // Mirror of the trimming in buildPath, walking from the tail: trailing points are removed
        // while a point and the one before it are both inside endRegion, keeping the first point
        // that enters the region.
        ArrayList<SAILS.GeoNode> clone = new ArrayList<SAILS.GeoNode>(route);
        if (clone.size() >= 2){
            for(int i = clone.size()-1; i >= 1  && endRegion.isInRegion(clone.get(i).longitude, clone.get(i).latitude) && endRegion.isInRegion(clone.get(i-1).longitude, clone.get(i-1).latitude); i--){
                route.remove(clone.get(i));
            }
        }

        // Stored with a valid flag so the latest route can be read after it is built.
        lastPath = route;
        lastPathValid = true;
        return route;
    }

    /**
     * Projects (x, y), given as longitude and latitude, onto every edge whose two ends are on the
     * given floor. It returns a new RouteNode at the closest point with id 0, which is not added
     * to graphNodes. Its prev is the nearer endpoint of that edge and its neighbors are both
     * endpoints; it returns null when the floor has no such edge.
     */
    WeightedPathFinder.RouteNode findNearestNode(double x, double y, int floor) {

        WeightedPathFinder.RouteNode e = null;
        WeightedPathFinder.RouteNode other = null;
        WeightedPathFinder.RouteNode propNode = null;

        double mindist = Double.MAX_VALUE;
        // Segments already measured, so each edge is only checked once
        HashMap<WeightedPathFinder.RouteNode, HashMap<WeightedPathFinder.RouteNode, WeightedPathFinder.RouteNode>> couple = new HashMap<>();

        for (WeightedPathFinder.RouteNode n : graphNodes) {
            if (n.graph.priority != floor) {
                continue;
            }
            for (WeightedPathFinder.RouteNode nb : n.neighbors) {
                if (nb.graph.priority != floor) {
                    continue;
                }

                // Each edge is stored as couple[n][nb] once measured, so when the same edge comes
                // up again from nb's side the lookup couple[nb][n] finds it and skips it.
                HashMap<WeightedPathFinder.RouteNode, WeightedPathFinder.RouteNode> n2Map = couple.get(nb);
                if(n2Map == null){
                    n2Map = new HashMap<>();
                    couple.put(nb, n2Map);
                }
                if(n2Map.get(n) != null){
                    continue;
                }

                double lat1 = n.getLat();
                double lat2 = nb.getLat();
                double lng1 = n.getLng();
                double lng2 = nb.getLng();

                // The projection treats longitude and latitude as plane coordinates. For segment
                // (0,0)-(2,2) and point (2,0): slope is 1, aa is 0, bb is 2, minDipY is 1 and
                // minDipX is 1, giving foot (1,1). A vertical or horizontal segment makes slope or
                // 1/slope infinite, and the cases below then replace the foot.
                double slope = (lat2 - lat1) / (lng2 - lng1);
                double aa = -slope * lng1 + lat1;
                double bb = y + 1 / slope * x;
                // Foot of the perpendicular from (x, y) onto the segment's line
                double minDipY = aa / (slope * slope + 1) + slope * slope * bb / (slope * slope + 1);

                // Horizontal and vertical segments
                if(lat2 == lat1){
                    minDipY = lat1;
                } else if(lng1 == lng2){
                    minDipY = y;
                }
                double minDipX = -(minDipY - bb) * slope;
                if(lat2 == lat1){
                    minDipX = x;
                } else if(lng1 == lng2){
                    minDipX = lng1;
                }

                // Distances are measured with haversineDistance, and by default the distance to
                // the nearer endpoint is used.
                double d1 = SAILSLocationManager.haversineDistance(x, y, lng1, lat1);
                double d2 = SAILSLocationManager.haversineDistance(x, y, lng2, lat2);
                double dist = (d1 > d2) ? d2 : d1;

                // The perpendicular distance only counts when its foot lies on the segment
                if(!((minDipX > lng1 && minDipX > lng2) || (minDipX < lng1 && minDipX < lng2) ||
                        (minDipY > lat1 && minDipY > lat2) || (minDipY < lat1 && minDipY < lat2))){
                    dist = SAILSLocationManager.haversineDistance(x, y, minDipX, minDipY);
                }

                // Only a strictly smaller distance replaces the best, so on ties the first edge
                // scanned wins.
                if(dist < mindist){
                    mindist = dist;
                    // On equal endpoint distances n counts as the nearer end.
                    if(d1 > d2){
                        e = nb;
                        other = n;
                    } else {
                        e = n;
                        other = nb;
                    }
                    PathFinder.PixelNode node = new PathFinder.PixelNode(0, minDipX, minDipY);
                    propNode = new WeightedPathFinder.RouteNode(node, n.graph);
                }

                n2Map = couple.get(n);
                if(n2Map == null){
                    n2Map = new HashMap<>();
                    couple.put(n, n2Map);
                }
                n2Map.put(nb, n);

            }
        }
        if(propNode == null){
            return null;
        }
        // prev points at the nearer endpoint, which the route builders use as the first real graph
        // node.
        propNode.prev = e;
        propNode.neighbors.add(e);
        propNode.neighbors.add(other);
        return propNode;
    }

    // Nearest graph node on the floor by direct distance to each node
    @Deprecated
    WeightedPathFinder.RouteNode findNearestNodeLegacy(double x, double y, int floor) {
        WeightedPathFinder.RouteNode nn = null;
        double mindist = Double.MAX_VALUE;
        double d;


        for (WeightedPathFinder.RouteNode n : graphNodes) {
            if (n.graph.priority != floor) {
                continue;
            }

            // Strict comparison keeps the first node on ties; the result is null when no node lies
            // on the floor.
            if ((d = SAILSLocationManager.haversineDistance(x, y, n.getLng(), n.getLat())) < mindist) {

                mindist = d;
                nn = n;
            }
        }
        return nn;
    }

    /**
     * Divides the haversine distance by the mapScale of the first floor with this priority; when
     * no floor matches, scale stays 0 and double division yields Infinity, or NaN for a zero
     * distance.
     */
    double distanceOnFloor(double lng1, double lat1, double lng2, double lat2, int floor) {
        double distInMeters = SAILSLocationManager.haversineDistance(lng1, lat1, lng2, lat2);

        double scale = 0;
        for(MapDatabase md : floors){
            if(md.priority == floor){
                scale = md.mapScale;
                break;
            }
        }
        return distInMeters/scale;
    }

    /**
     * Sums the floor distance of each consecutive pair that shares a floor number, so floor
     * changes add nothing; for three points it adds p0–p1 and p1–p2, and i reaching the last index
     * ends the loop.
     */
    double pathLength(List<SAILS.GeoNode> path){
        if(path.size() < 2){
            return 0;
        }

        int i = 0;
        double length = 0;
        for(SAILS.GeoNode line : path){
            SAILS.GeoNode current = line;
            SAILS.GeoNode next = path.get(++i);
            if(next.floornumber == current.floornumber){
                length += distanceOnFloor(current.longitude, current.latitude, next.longitude, next.latitude, current.floornumber);
            }
            if(i == path.size()-1){
                break;
            }
        }
        return length;
    }


    /**
     * Like pathLength but stops at the first pair on different floors; for points on floors 1, 1,
     * 2, 2 only the first pair is counted.
     */
    double pathLengthUntilFloorChange(List<SAILS.GeoNode> path){
        if(path.size() < 2){
            return 0;
        }

        int i = 0;
        double length = 0;
        for(SAILS.GeoNode line : path){
            SAILS.GeoNode current = line;
            SAILS.GeoNode next = path.get(++i);
            if(next.floornumber == current.floornumber){
                length += distanceOnFloor(current.longitude, current.latitude, next.longitude, next.latitude, current.floornumber);
            } else {
                break;
            }
            if(i == path.size()-1){
                break;
            }
        }
        return length;
    }

    /**
     * Expects the parser on a beacon element's start tag and reads id, lat and lon from it. Each
     * child "tag" element carries its key in attribute 0 and its value in attribute 1, matched
     * without regard to case; unknown keys are ignored and other child elements are skipped.
     * Number parse errors propagate.
     */
    Beacon parseBeacon(XmlPullParser parser) throws XmlPullParserException, IOException {
        Beacon beacon;
        String storeLink = null;
        String pushLink = null;
        String pushName = null;
        String ibeaconPrefix = null;
        String ibeaconUuid = null;
        String ibeaconMajor = null;
        String ibeaconMinor = null;
        int ibeaconTxPower = 0;
        long id = 0;
        double lng = 0;
        double lat = 0;
        String wifimac = null;
        long wifiid = 0;
        String ssid = null;
        int wifi_tx = 0;
        String btlemac = null;
        long btleid = 0;
        String btlename = null;
        int btle_tx = 0;
        int beaconType = 0;
        long time = 0;
        boolean remove = false;

        MapDatabase floor = null;

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("id")) {
                id = Long.parseLong(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("lat")) {
                lat = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("lon")) {
                lng = Double.parseDouble(parser.getAttributeValue(i));
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("tag") && parser.getAttributeCount() > 0) {
                if (parser.getAttributeValue(0).equalsIgnoreCase("BEACON_TYPE")) {
                    beaconType = Integer.parseInt(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_WIFI")) {
                    wifimac = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_WIFI")) {
                    wifiid = Long.parseLong(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("WIFI_SSID")) {
                    ssid = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_WIFI")) {
                    wifi_tx = Integer.parseInt(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_BTLE")) {
                    btlemac = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_BTLE")) {
                    btleid = Long.parseLong(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("NAME_BTLE")) {
                    btlename = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_BTLE")) {
                    btle_tx = Integer.parseInt(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("STORE_LINK")) {
                    storeLink = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("PUSH_LINK")) {
                    pushLink = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("PUSH_NAME")) {
                    pushName = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_PREFIX")) {
                    ibeaconPrefix = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_UUID")) {
                    ibeaconUuid = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MAJOR")) {
                    ibeaconMajor = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MINOR")) {
                    ibeaconMinor = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_1MTXPOWER")) {
                    ibeaconTxPower = Integer.parseInt(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("FLOOR")) {
                    // FLOOR is resolved against floors already loaded, so a priority with no
                    // matching floor leaves owner null.
                    int priority = Integer.parseInt(parser.getAttributeValue(1));
                    for (MapDatabase f : floors) {
                        if (f.priority == priority) {
                            floor = f;
                            break;
                        }
                    }
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("TIME")) {
                    time = Long.parseLong(parser.getAttributeValue(1));
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("REMOVE")) {
                    remove = Boolean.parseBoolean(parser.getAttributeValue(1));
                }
                // Moves to the tag element's end tag so the loop's next() reaches the following
                // sibling.
                parser.nextTag();
            } else {
                skipElement(parser);
            }
        }

        beacon = new Beacon();

        if(storeLink != null)
            beacon.store_link = storeLink;
        if(pushLink != null)
            beacon.push_link = pushLink;
        if(pushName != null)
            beacon.push_name = pushName;

        // iBeacon info is built only when a prefix was given, and its other fields may still be
        // null.
        if (ibeaconPrefix != null) {
            beacon.ibeaconInfo = new Beacon.IBeaconInfo(ibeaconPrefix, ibeaconUuid, ibeaconMajor, ibeaconMinor, ibeaconTxPower);
        }


        // A beacon is returned only for type 1 with a non-zero wifi id, type 2 with a non-zero BLE
        // id, or type 3 with both. Every other case returns null, and any link or iBeacon values
        // set above are then discarded.
        if (beaconType == 1 && wifiid != 0) {
            beacon.id = id;
            beacon.longitude = lng;
            beacon.latitude = lat;
            beacon.owner = floor;
            beacon.wifiMac = wifimac;
            beacon.wifiId = wifiid;
            beacon.wifiSsid = ssid;
            beacon.wifiTxPower = wifi_tx;
            beacon.beaconType = beaconType;
            beacon.time = time;
            beacon.removed = remove;

        } else if (beaconType == 2 && btleid != 0) {
            beacon.id = id;
            beacon.longitude = lng;
            beacon.latitude = lat;
            beacon.owner = floor;
            beacon.btleMac = btlemac;
            beacon.btleId = btleid;
            beacon.btleName = btlename;
            beacon.btleTxPower = btle_tx;
            beacon.beaconType = beaconType;
            beacon.time = time;
            beacon.removed = remove;

        } else if (beaconType == 3 && btleid != 0 && wifiid != 0) {
            beacon.id = id;
            beacon.longitude = lng;
            beacon.latitude = lat;
            beacon.owner = floor;
            beacon.wifiMac = wifimac;
            beacon.wifiId = wifiid;
            beacon.wifiSsid = ssid;
            beacon.wifiTxPower = wifi_tx;
            beacon.btleMac = btlemac;
            beacon.btleId = btleid;
            beacon.btleName = btlename;
            beacon.btleTxPower = btle_tx;
            beacon.beaconType = beaconType;
            beacon.time = time;
            beacon.removed = remove;
        } else {
            return null;
        }

        return beacon;
    }

    void clearFloors() {
        // Only the floor list is emptied; labels, graphNodes, transferRegions and regionsByName
        // keep their entries.
        floors.clear();
    }

    void removeFloor(int floor) {
        // Removes every floor with this priority, not just the first, using the iterator so the
        // list can change while it is walked.
        Iterator<MapDatabase> iterator = floors.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().priority == floor) {
                iterator.remove();
            }
        }
    }

    /**
     * Never returns normally; the RuntimeException return type only lets callers write "throw
     * sneakyThrow(e)", and the unchecked cast to T is erased, so the original throwable is thrown
     * as is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
