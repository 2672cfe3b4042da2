/*
 * Holds one building's floors, loads them from a floorlist.xml file, and builds a walkable graph
 * from every floor's cells, with transfer regions linking cells across floors. Routing projects a
 * coordinate onto the nearest graph edge and then follows the previous links that
 * Graph.computePaths leaves on the nodes. loadFloors must run before routing or beacon parsing,
 * because it fills floors, graphNodes and transferRegions. lastSource, lastTarget and each target
 * region's locked node let repeated route requests skip recomputing paths. Route lengths convert
 * coordinate distance using each floor's mapScale.
 */
package com.fenrovia.engine;

import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;

class BuildingMap {

    String buildingId;
    String buildingName;
    /**
     * Picks the addFloor branch: true creates a new floor, false only selects an existing floor by
     * its number.
     */
    boolean editMode = false;

    /**
     * Starts as a floor with id "0" and index 0 that is not in floors; addFloor replaces it with a
     * real floor.
     */
    MapDatabase currentFloor = new MapDatabase(this, "0", "initial", "initail", 0);

    List<MapDatabase> floors = new ArrayList<>();
    /**
     * Filled by buildGraph with every region whose type is "transfer"; findTransferRegion searches
     * only this list.
     */
    List<LocationRegion> transferRegions = new ArrayList<>();
    List<AccessPoint> links = new ArrayList<>();
    List<Beacon> beacons = new ArrayList<>();

    /**
     * Entry 0 is always "+ FLOOR", followed by one label per floor in sorted order, so a 1-based
     * position in floors is also the index of that floor's label here.
     */
    List<String> floorLabels = new ArrayList<>();

    List<Beacon> nearbyBeacons = new ArrayList<>();
    List<Beacon> allBeacons = new ArrayList<>();

    LongSparseArray<SparseArray<Double>> distanceCache = null;
    SparseArray<Double> distances = new SparseArray<>();

    long createdTime = System.currentTimeMillis();

    File directory = null;

    /**
     * Every cell of every loaded floor as a node; the nodes made by nearestNode are never added
     * here.
     */
    List<Graph.GraphNode> graphNodes = new ArrayList<>();

    /**
     * lockedFloor is only returned while hasLockedFloor is true, so unlockFloor must reset both
     * fields.
     */
    private MapDatabase lockedFloor = null;
    private boolean hasLockedFloor = false;

    /**
     * Start node of the last Graph.computePaths run for each findRoute variant; a matching start
     * node reuses the previous links already on the nodes.
     */
    Graph.GraphNode lastSource = null;
    Graph.GraphNode lastTarget = null;
    /**
     * Filled in loadFloors from each floor's regionsByUuid map, so later floors overwrite earlier
     * entries that have the same key.
     */
    HashMap<String, LocationRegion> regionsByName;
    /**
     * Both findRoute variants set these on success, and neither clears them when a route fails.
     */
    private boolean hasPath;
    private List<SAILS.GeoNode> lastPath;

    /**
     * Every int falls into one of the five ranges, so the result is never null: -12 gives "B12",
     * -3 gives "B03", 0 gives "Lobby", 4 gives "F04", 15 gives "F15".
     */
    public static String floorLabel(int floornumber) {
        String label = null;
        if (floornumber <= -10)
            label = "B" + Integer.toString(-floornumber);
        else if (floornumber > -10 && floornumber < 0)
            label = "B0" + Integer.toString(-floornumber);
        else if (floornumber == 0)
            label = "Lobby";
        else if (floornumber < 10 && floornumber > 0)
            label = "F0" + Integer.toString(floornumber);
        else if (floornumber >= 10)
            label = "F" + Integer.toString(floornumber);

        return label;
    }

    public String getName() {
        return this.buildingName;
    }

    /**
     * Calling it with null still marks the building as locked, but getLockedFloor then returns
     * null.
     */
    void lockFloor(MapDatabase floor) {
        lockedFloor = floor;
        hasLockedFloor = true;
    }

    MapDatabase getLockedFloor() {
        if (!hasLockedFloor) {
            return null;
        }
        return lockedFloor;
    }

    void unlockFloor() {
        lockedFloor = null;
        hasLockedFloor = false;
    }

    /**
     * The "+ FLOOR" entry goes in first so that floor labels begin at index 1.
     */
    BuildingMap(String name, String id) {
        buildingName = name;
        buildingId = id;
        regionsByName = new HashMap<>();

        floorLabels.add(0, "+ FLOOR");
    }

    /**
     * Returns the floor's 1-based position in the sorted floors list, which matches its index in
     * floorLabels, or 0 if no floor matches.
     */
    int addFloor(int number, String folderName, String label) {
        int floorPos = 0;
        // Edit mode adds a new, already loaded floor, makes it current, and rebuilds every label
        // after sorting so that labels and floors stay in the same order.
        if (editMode) {
            MapDatabase newFloor = new MapDatabase(this, "0", folderName, label, number);
            newFloor.markLoaded();
            floors.add(newFloor);
            currentFloor = newFloor;
            // Sorts by MapDatabase's own ordering, so the new floor's position depends on that
            // ordering and not on when it was added.
            Collections.sort(floors);
            floorLabels.clear();
            floorLabels.add(0, "+ FLOOR");

            int i = 0;
            for (MapDatabase floor : floors) {
                if (floor.label != null && !floor.label.isEmpty())
                    floorLabels.add(floorLabel(floor.index) + "   " + floor.label);
                else
                    floorLabels.add(floorLabel(floor.index));

                i = i + 1;
                // The loop does not stop at a match, so with duplicate folder names the last
                // matching position is returned.
                if (floor.folderName.equals(folderName)) {
                    floorPos = i;
                    continue;
                }
            }
        } else {
            // Outside edit mode nothing is created; if several floors share the number, the last
            // one becomes current, and with no match currentFloor is left unchanged.
            int i = 0;
            for (MapDatabase floor : floors) {
                if (floor.index == number) {
                    currentFloor = floor;
                    floorPos = i + 1;
                }
                i++;
            }
        }

        return floorPos;
    }

    @SneakyThrows
    boolean loadFloors(File file) {
        if (file.isDirectory() && file.canRead()) {
            File f = new File(file, "floorlist.xml");
            if (!f.exists())
                return false;

            FileInputStream fis = new FileInputStream(f);
            InputStreamReader reader = new InputStreamReader(fis);

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            // The root element must be FloorList; require throws otherwise.
            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, "", "FloorList");

            MapDatabase floor = null;

            // The loop stops at the first END_TAG that next returns, which is FloorList's closing
            // tag, because each child element is consumed up to its own end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                int eventType = parser.getEventType();

                if (eventType != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                if (name.equals("floor")) {
                    String floor_id = "0";
                    int floor_number = 0;
                    String floor_desc = null;
                    String floor_name = null;

                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equals("id"))
                            floor_id = parser.getAttributeValue(i);
                        else if (parser.getAttributeName(i).equals("number"))
                            floor_number = Integer.parseInt(parser.getAttributeValue(i));
                        else if (parser.getAttributeName(i).equals("desc"))
                            floor_desc = parser.getAttributeValue(i);
                        else if (parser.getAttributeName(i).equals("name"))
                            floor_name = parser.getAttributeValue(i);
                    }
                    // A floor element whose id is "0" or that has no name attribute is dropped
                    // without error; the null reset below stops it from reusing the previous
                    // floor.
                    if (!floor_id.equals("0") && floor_name != null)
                        floor = new MapDatabase(this, floor_id, floor_name, floor_desc, floor_number);
                    if (floor != null) {
                        floors.add(floor);
                        regionsByName.putAll(floor.regionsByUuid);
                    }
                    floor = null;

                    // Moves onto the floor element's end tag, so the outer loop does not stop
                    // there.
                    parser.nextTag();
                } else {
                    // Any element other than floor is skipped together with all its children.
                    skipElement(parser);
                }
            }

            // Labels are appended after the entries already in the list, starting after the "+
            // FLOOR" entry added by the constructor.
            Collections.sort(floors);
            for (MapDatabase f1 : floors) {
                if (f1.label != null && !f1.label.isEmpty())
                    floorLabels.add(floorLabel(f1.index) + "   " + f1.label);
                else
                    floorLabels.add(floorLabel(f1.index));
            }

            // The graph can only be built once all floors are present, because transfer links can
            // point to cells on any floor.
            buildGraph();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Transfer regions are collected first because the linking pass below looks them up through
     * findTransferRegion.
     */
    private void buildGraph() {
        HashMap<String, Graph.GraphNode> nodes = new HashMap<>();

        for (MapDatabase f : floors) {
            for (LocationRegion r : f.regions) {
                if (r.type != null)
                    if (r.type.equals("transfer"))
                        transferRegions.add(r);
            }
        }

        for (MapDatabase floor : floors) {
            for (FloorData.FloorCell p : floor.points) {
                Graph.GraphNode node = new Graph.GraphNode(p, floor);
                graphNodes.add(node);
                // Nodes are keyed by folder name followed by cell id. For example, folder "f2" and
                // id 15 give "f215", which is how cells and regions on other floors are found
                // again.
                nodes.put(floor.folderName + node.id, node);
            }
        }

        for (MapDatabase floor : floors) {
            for (FloorData.FloorCell p : floor.points) {
                // Same-floor edges copy each cell's neighbor list in the same direction.
                Graph.GraphNode src = nodes.get(floor.folderName + p.id);
                Graph.GraphNode dst = null;

                // adiciona os vizinhos no mesmo andar
                for (FloorData.FloorCell neighbor : p.neighbors) {
                    dst = nodes.get(floor.folderName + neighbor.id);
                    src.neighbors.add(dst);
                }

                // adiciona os links para cada ponto
                if (p.region != null) {
                    if (p.region.type != null) {
                        if (p.region.type.equals("transfer")) {
                            if (!p.region.goToList.isEmpty()) {
                                for (Integer e : p.region.goToList) {
                                    // Each id in goToList is matched against a transfer region's
                                    // self value; ids with no matching region add nothing.
                                    LocationRegion tReg = findTransferRegion(e);
                                    if (tReg != null)
                                        if (tReg.cells != null) {
                                            for (FloorData.FloorCell neighbor : tReg.cells) {
                                                // The edge is added on the destination cell's node
                                                // pointing back to src, so it leads from the other
                                                // floor into this transfer region.
                                                dst = nodes.get(tReg.getFloorName() + neighbor.id);
                                                if (dst != null)
                                                    dst.neighbors.add(src);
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
     * Linear scan that returns the first node whose cell id and floor index both match, or null.
     */
    private Graph.GraphNode findNode(int nodeId, int floorNumber) {
        if (graphNodes == null)
            return null;

        Graph.GraphNode r = null;
        for (Graph.GraphNode node : graphNodes) {
            if (node.id == nodeId && node.floor.index == floorNumber) {
                r = node;
                break;
            }
        }

        return r;
    }

    /**
     * Returns the first transfer region whose self equals id, or null when none matches or the
     * list is empty.
     */
    private LocationRegion findTransferRegion(int id) {
        if (transferRegions == null || transferRegions.isEmpty())
            return null;
        LocationRegion r = null;
        for (LocationRegion reg : transferRegions) {
            if (reg.self == id) {
                r = reg;
                break;
            }
        }
        return r;
    }

    /**
     * Gets a route based on current location and target location
     *
     * @param srcLongitude Source longitude
     * @param srcLatitude  Source latitude
     * @param mapDatabase  floor the source is on
     * @param target       the wanted LocationRegion destination
     * @return list of GeoNodes representing the route required OR null if route isn't
     * found
     */
    List<SAILS.GeoNode> findRoute(double srcLongitude, double srcLatitude, MapDatabase mapDatabase, LocationRegion target) {
        // The route is built from the target back to the source, so the returned list starts near
        // the target and ends with the source's projected point.
        if (mapDatabase == null)
            return null;

        Graph.GraphNode targetNode;
        if (target.nodeLocked) // if it's locked in
            targetNode = target.graphNode;
        else {
            if (target.cells == null || target.cells.size() == 0) // the target isn't a node
            {
                // A target that has no cells is attached to the graph at the edge endpoint nearest
                // its point; that endpoint is then locked on the region so later calls skip this
                // projection.
                target.graphNode = nearestNode(target.pointLongitude, target.pointLatitude, target.getFloorNumber());
                if (target.graphNode == null) {
                    // Something is wrong with the graph!!!!
                    return null;
                }
                target.graphNode = target.graphNode.previous;
                target.nodeLocked = true; // important to be here
                targetNode = target.graphNode;
            } else // the target is a node
                targetNode = findNode(target.cells.get(0).id, target.getFloorNumber());
        }

        // The source's projected node is new on every call; its previous field holds the nearer
        // endpoint of the edge it was projected onto.
        Graph.GraphNode sourceNode = nearestNode(srcLongitude, srcLatitude, mapDatabase.index);
        if (sourceNode == null)
            return null;
        Graph.GraphNode nearestTargetNode = sourceNode.previous;
        if (targetNode == null)
            return null;

        // Paths are recomputed only when the source's nearest endpoint changes; otherwise the walk
        // reuses the previous links from the last run.
        if (nearestTargetNode != lastTarget) {
            Graph.computePaths(graphNodes, nearestTargetNode, targetNode, false);
            lastTarget = nearestTargetNode;
        }

        List<SAILS.GeoNode> r = new ArrayList<>();

        // The walk follows previous links from the target until a node has none; that node must be
        // the source's endpoint, or the target was not reached and null is returned.
        Graph.GraphNode current = targetNode;
        while (true) {
            SAILS.GeoNode gn = new SAILS.GeoNode(current.getLongitude(), current.getLatitude());
            gn.floornumber = current.floor.index;
            gn.floorname = current.floor.folderName;
            gn.floorDesc = current.floor.label;
            gn.BelongsRegion = current.belongsRegion;
            r.add(gn);

            if (current.previous == null) {
                // check that the path reached the node next to the source
                if (current != nearestTargetNode)
                    return null;

                // adds the projected source node
                SAILS.GeoNode targetGn = new SAILS.GeoNode(sourceNode.getLongitude(), sourceNode.getLatitude());
                targetGn.floornumber = sourceNode.floor.index;
                targetGn.floorname = sourceNode.floor.folderName;
                targetGn.floorDesc = sourceNode.floor.label;
                targetGn.BelongsRegion = sourceNode.belongsRegion;
                // Appending the projected source point ends the route exactly on the edge where
                // the source lies, not at a graph node.
                r.add(targetGn);

                // prune path nodes that are within the destination region
                List<SAILS.GeoNode> rtemp = new ArrayList<>(r);

                if (rtemp.size() >= 2) {
                    // Drops nodes from the start while each node and the one after it both lie in
                    // the target region. For [T, A, B, S] with T and A inside and B outside, T is
                    // removed and the loop stops at A, giving [A, B, S].
                    for (int i = 0; i <= rtemp.size() - 2; i++) {
                        if (target.isInRegion(rtemp.get(i).longitude, rtemp.get(i).latitude) &&
                                target.isInRegion(rtemp.get(i + 1).longitude, rtemp.get(i + 1).latitude)) {
                            r.remove(rtemp.get(i));
                        } else {
                            break;
                        }
                    }
                }

                lastPath = r;
                hasPath = true;

                return r;
            } else {
                current = current.previous;
            }
        }
    }

    /**
     * Gets a route based on current location and target location
     *
     * @param srcLongitude Source longitude
     * @param srcLatitude  Source latitude
     * @return list of GeoNodes representing the route required OR null if route isn't
     * found
     */
    List<SAILS.GeoNode> findRoute(double srcLongitude, double srcLatitude, MapDatabase mapDatabase, LocationRegion target, boolean search) {
        // Unlike the other overload, paths are computed from the target toward the source, so the
        // walk runs forward from the source and the list ends at the target.
        if (mapDatabase == null)
            return null;

        Graph.GraphNode targetNode;

        if (target.nodeLocked) // if it's locked in
            targetNode = target.graphNode;
        else {
            if (target.cells == null || target.cells.size() == 0) // the target isn't a node
            {
                target.graphNode = nearestNode(target.pointLongitude, target.pointLatitude, target.getFloorNumber());

                if (target.graphNode == null) {
                    // Something is wrong with the graph!!!!
                    return null;
                }

                // Uses the nearer endpoint of the edge under the target point, then locks it on
                // the region as in the other overload.
                target.graphNode = target.graphNode.previous;
                target.nodeLocked = true; // important to be here
                targetNode = target.graphNode;
            } else // the target is a node
                targetNode = findNode(target.cells.get(0).id, target.getFloorNumber());
        }

        Graph.GraphNode sourceNode = nearestNode(srcLongitude, srcLatitude, mapDatabase.index);

        if (sourceNode == null)
            return null;

        // The cache is keyed by the target node. When the source is exactly the region's center,
        // lastSource is set to null so that the next call computes again.
        if (targetNode != lastSource) {
            Graph.computePaths(graphNodes, targetNode, sourceNode.previous, search);

            // When the source is the region's center, the cached node is cleared
            // so the paths are computed again on the next call
            if (target.getCenterLatitude() == srcLatitude && target.getCenterLongitude() == srcLongitude) {
                if (target.getCenterLatitude() == srcLatitude && target.getCenterLongitude() == srcLongitude)
                    lastSource = null;
            } else {
                lastSource = targetNode;
            }
        }

        List<SAILS.GeoNode> r = new ArrayList<>();
        // The raw source coordinate comes first, followed by its projection onto the edge.
        SAILS.GeoNode srcGeoNode = new SAILS.GeoNode(srcLongitude, srcLatitude);
        srcGeoNode.floornumber = mapDatabase.index;
        srcGeoNode.floorname = mapDatabase.folderName;
        srcGeoNode.floorDesc = mapDatabase.label;
        r.add(srcGeoNode);

        Graph.GraphNode temp = sourceNode.previous;
        Graph.GraphNode temp2 = null;

        if (temp != null)
            temp2 = temp.previous;

        // If the node after the nearer endpoint is the edge's other endpoint, the walk goes
        // straight to it. For example, projected on edge A–B nearer A with the path A→B, it goes
        // projected→B rather than projected→A→B. Only the new projected node is changed.
        if (sourceNode.neighbors.contains(temp2))
            sourceNode.previous = temp2;

        Graph.GraphNode current = sourceNode;

        while (true) {
            SAILS.GeoNode gn = new SAILS.GeoNode(current.getLongitude(), current.getLatitude());
            gn.floornumber = current.floor.index;
            gn.floorname = current.floor.folderName;
            gn.floorDesc = current.floor.label;
            gn.BelongsRegion = current.belongsRegion;
            r.add(gn);

            // The previous chain ends at the root of the computed paths, so reaching any node
            // other than targetNode means there is no route.
            if (current.previous == null) {
                // check that the path reached the target node
                if (current != targetNode)
                    return null;

                // prune path nodes that are within the destination region
                List<SAILS.GeoNode> rtemp = new ArrayList<>(r);

                if (rtemp.size() >= 2) {
                    // Drops nodes from the end while each node and the one before it both lie in
                    // the target region. For [S, P, A, B, T] with B and T inside and A outside, T
                    // is removed and the loop stops at B.
                    for (int i = rtemp.size() - 1; i >= 1; i--) {
                        if (target.isInRegion(rtemp.get(i).longitude, rtemp.get(i).latitude) &&
                                target.isInRegion(rtemp.get(i - 1).longitude, rtemp.get(i - 1).latitude)) {
                            r.remove(rtemp.get(i));
                        } else {
                            break;
                        }
                    }
                }

                lastPath = r;
                hasPath = true;

                return r;
            } else {
                current = current.previous;
            }
        }
    }

    /**
     * Finds the edge on the given floor closest to the point and returns a new node at the
     * projected point. That node's previous is the nearer endpoint, and its neighbors are both
     * endpoints. Returns null when the floor has no edges.
     */
    Graph.GraphNode nearestNode(double lng, double lat, int floor) {
        double leastDistance = Double.MAX_VALUE;

        Graph.GraphNode projNode1 = null;
        Graph.GraphNode projNode2 = null;
        Graph.GraphNode projectedNode = null;

        // mark[a][b] records that edge a→b has been measured, so the reverse direction b→a is
        // skipped and each undirected edge is handled once.
        HashMap<Graph.GraphNode, HashMap<Graph.GraphNode, Graph.GraphNode>> mark = new HashMap<>();

        for (Graph.GraphNode node : graphNodes) {
            if (node.floor.index != floor)
                continue;

            for (Graph.GraphNode neighbor : node.neighbors) {
                if (neighbor.floor.index != floor)
                    continue;

                HashMap<Graph.GraphNode, Graph.GraphNode> cn1 = mark.get(neighbor);
                if (cn1 == null) {
                    cn1 = new HashMap<>();
                    mark.put(neighbor, cn1);
                }
                if (cn1.get(node) != null)
                    continue;

                double lat1 = node.getLatitude();
                double lat2 = neighbor.getLatitude();
                double lng1 = node.getLongitude();
                double lng2 = neighbor.getLongitude();

                // edge line: lat = cf * lng + af; ff belongs to the perpendicular through the point
                double af = -((lat2 - lat1) / (lng2 - lng1)) * lng1 + lat1;
                double cf = (lat2 - lat1) / (lng2 - lng1);
                // Treats longitude and latitude as plane coordinates: the edge is lat = cf·lng +
                // af, and ff is the intercept of the perpendicular through the point, whose slope
                // is -1/cf.
                double ff = lat + ((1 / cf) * lng);

                // projection of the point onto the edge line
                double y = ((af / (cf * cf + 1)) + (((cf * cf) * ff) / (cf * cf + 1)));
                // For a horizontal edge (cf 0) the foot is (lng, lat1), and for a vertical edge it
                // is (lng1, lat). Example: edge (0,0)–(2,2) and point (2,0) give cf 1, af 0, ff 2,
                // y 1, x 1, so the foot is (1,1).
                if (lat2 == lat1)
                    y = lat1;
                else if (lng1 == lng2)
                    y = lat;

                double x = -(y - ff) * cf;
                if (lat2 == lat1)
                    x = lng;
                else if (lng1 == lng2)
                    x = lng1;

                double dis1 = SAILSLocationManager.vincentyDistance(lng, lat, lng1, lat1);
                double dis2 = SAILSLocationManager.vincentyDistance(lng, lat, lng2, lat2);
                double distanceToEdge = (dis1 > dis2) ? dis2 : dis1;

                // the projection only counts when it lies on the edge itself
                if (!((x > lng1 && x > lng2) || (x < lng1 && x < lng2) || (y < lat1 && y < lat2) || (y > lat1 && y > lat2))) {
                    // When the foot lies inside the edge's bounding box, the distance to the foot
                    // replaces the distance to the nearer endpoint.
                    distanceToEdge = SAILSLocationManager.vincentyDistance(lng, lat, x, y);
                }

                if (distanceToEdge < leastDistance) {
                    leastDistance = distanceToEdge;

                    // On a tie in endpoint distance, node is taken as the nearer endpoint.
                    if (dis1 > dis2) {
                        projNode1 = neighbor;
                        projNode2 = node;
                    } else {
                        projNode1 = node;
                        projNode2 = neighbor;
                    }

                    // The new node is placed at the foot (x, y) even when the distance came from
                    // an endpoint; its cell id is 0.
                    FloorData.FloorCell cell = new FloorData.FloorCell(0, x, y);
                    projectedNode = new Graph.GraphNode(cell, node.floor);
                }

                HashMap<Graph.GraphNode, Graph.GraphNode> cn2 = mark.get(node);
                if (cn2 == null) {
                    cn2 = new HashMap<>();
                    mark.put(node, cn2);
                }

                // Records this edge as measured so the reverse direction is skipped when it comes
                // up from the neighbor's side.
                cn2.put(neighbor, node);
            }
        }

        if (projectedNode == null)
            return null;

        // The node is not added to graphNodes or to the endpoints' neighbor lists, so the graph is
        // unchanged; only routing code that holds this node can use it.
        projectedNode.previous = projNode1;
        projectedNode.neighbors.add(projNode1);
        projectedNode.neighbors.add(projNode2);

        return projectedNode;
    }

    /**
     * Picks the graph node nearest to the point on the given floor, ignoring edges; returns null
     * if the floor has no nodes.
     */
    @Deprecated
    Graph.GraphNode nearestNodeByDistance(double lng, double lat, int floor) {
        Graph.GraphNode ret = null;
        double bestDist = Double.MAX_VALUE;

        for (Graph.GraphNode node : graphNodes) {
            if (node.floor.index != floor)
                continue;

            double d = SAILSLocationManager.vincentyDistance(lng, lat, node.getLongitude(), node.getLatitude());
            if (d < bestDist) {
                bestDist = d;
                ret = node;
            }
        }

        return ret;
    }

    double distanceOnFloor(double lng1, double lat1, double lng2, double lat2, int floor) {
        double d = SAILSLocationManager.vincentyDistance(lng1, lat1, lng2, lat2);

        double scale = 0.0;

        for (MapDatabase f : floors) {
            if (f.index == floor) {
                scale = f.mapScale;
                break;
            }
        }

        // The first floor with a matching index supplies the scale. If no floor matches, the scale
        // stays 0.0 and the result is Infinity, or NaN when the two points coincide.
        return d / scale;
    }

    /**
     * Adds only the hops between consecutive nodes on the same floor, so floor changes count as
     * zero. For floors [1, 1, 2, 2], pairs (0,1) and (2,3) are added and pair (1,2) is skipped.
     */
    double routeLength(List<SAILS.GeoNode> route) {
        if (route.size() < 2)
            return 0.0;

        double d = 0.0;
        int i = 0;

        for (SAILS.GeoNode gn : route) {
            if (route.get(i + 1).floornumber == gn.floornumber)
                d += distanceOnFloor(gn.longitude, gn.latitude, route.get(i + 1).longitude, route.get(i + 1).latitude, gn.floornumber);

            i++;
            // Stopping at size - 1 keeps route.get(i + 1) inside the list.
            if (i == route.size() - 1)
                break;
        }

        return d;
    }

    /**
     * Adds hops only until the first floor change. For floors [1, 1, 2, 2], only pair (0,1) is
     * added.
     */
    double sameFloorLength(List<SAILS.GeoNode> route) {
        if (route.size() < 2)
            return 0.0;

        double d = 0.0;
        int i = 0;

        for (SAILS.GeoNode gn : route) {
            if (route.get(i + 1).floornumber != gn.floornumber)
                break;

            d += distanceOnFloor(gn.longitude, gn.latitude, route.get(i + 1).longitude, route.get(i + 1).latitude, gn.floornumber);

            i++;
            if (i == route.size() - 1)
                break;
        }

        return d;
    }

    /**
     * Expects the parser on a beacon start tag and leaves it on that element's end tag. Each child
     * tag gives its key as attribute 0 and its value as attribute 1, by position, and keys are
     * matched ignoring case.
     */
    @SneakyThrows
    Beacon parseBeacon(XmlPullParser parser) {
        double longitude = 0.0;
        double latitude = 0.0;
        MapDatabase floor = null;
        String mac = null;
        String btlemac = null;
        String ssid = null;
        String btlename = null;
        int beacontype = 0;
        long miebeacon = 0;
        long btlemie = 0;
        int dbm = 0;
        int txpower = 0;

        String storename = null;
        String ibeaconprefix = null;
        String ibeaconuuid = null;
        String ibeaconmajor = null;
        String ibeaconminor = null;
        String pushname = null;
        String pushlink = null;

        int txpowerat1m = 0;

        // Only the lat and lon attributes are read; a missing one stays 0.0.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("lat"))
                latitude = Double.parseDouble(parser.getAttributeValue(i));
            else if (parser.getAttributeName(i).equals("lon"))
                longitude = Double.parseDouble(parser.getAttributeValue(i));
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            int eventType = parser.getEventType();

            if (eventType != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if (name.equals("tag")) {
                {
                    if (parser.getAttributeValue(0).equalsIgnoreCase("BEACON_TYPE"))
                        beacontype = Integer.parseInt(parser.getAttributeValue(1));
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_WIFI"))
                        mac = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_WIFI"))
                        miebeacon = Long.parseLong(parser.getAttributeValue(1));
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("WIFI_SSID"))
                        ssid = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_WIFI"))
                        dbm = Integer.parseInt(parser.getAttributeValue(1));
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_BTLE"))
                        btlemac = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_BTLE"))
                        btlemie = Long.parseLong(parser.getAttributeValue(1));
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("NAME_BTLE"))
                        btlename = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_BTLE"))
                        txpower = Integer.parseInt(parser.getAttributeValue(1));
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("STORE_LINK"))
                        storename = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("PUSH_LINK"))
                        pushlink = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("PUSH_NAME"))
                        pushname = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_PREFIX"))
                        ibeaconprefix = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_UUID"))
                        ibeaconuuid = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MAJOR"))
                        ibeaconmajor = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MINOR"))
                        ibeaconminor = parser.getAttributeValue(1);
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_1MTXPOWER"))
                        txpowerat1m = Integer.parseInt(parser.getAttributeValue(1));
                    else if (parser.getAttributeValue(0).equalsIgnoreCase("FLOOR")) {
                        // The first floor with this index is used, so floors must be loaded first;
                        // with no match the beacon's floor is null.
                        int floornum = Integer.parseInt(parser.getAttributeValue(1));
                        for (MapDatabase f1 : floors) {
                            if (f1.index == floornum) {
                                floor = f1;
                                break;
                            }
                        }
                    }
                }

                // Moves onto the tag element's end tag so the loop continues with the next
                // sibling.
                parser.nextTag();
            } else {
                skipElement(parser);
            }
        }

        // Store, push and iBeacon details are set before the type is checked; the iBeacon frame is
        // built only when a prefix is present.
        Beacon beacon = new Beacon();
        if (storename != null)
            beacon.store_link = storename;
        if (pushlink != null)
            beacon.push_link = pushlink;
        if (pushname != null)
            beacon.push_name = pushname;
        if (ibeaconprefix != null)
            beacon.iBeaconInfo = new Beacon.BeaconFrame(ibeaconprefix, ibeaconuuid, ibeaconmajor, ibeaconminor, txpowerat1m);

        // Type 1 needs a nonzero Wi-Fi id, type 2 a nonzero BLE id, and type 3 both. Any other
        // combination returns null and discards everything that was parsed.
        if (beacontype == 1 && miebeacon != 0) {
            beacon.longitude = longitude;
            beacon.latitude = latitude;
            beacon.floor = floor;

            beacon.wifiMac = mac;
            beacon.wifiId = miebeacon;
            beacon.wifiSsid = ssid;
            beacon.wifiPower = dbm;

            beacon.beaconType = beacontype;

            return beacon;
        } else if (beacontype == 2 && btlemie != 0) {
            beacon.longitude = longitude;
            beacon.latitude = latitude;
            beacon.floor = floor;

            beacon.btleMac = btlemac;
            beacon.btleId = btlemie;
            beacon.btleName = btlename;
            beacon.btlePower = txpower;

            beacon.beaconType = beacontype;

            return beacon;
        } else if (beacontype == 3 && btlemie != 0 && miebeacon != 0) {
            beacon.longitude = longitude;
            beacon.latitude = latitude;
            beacon.floor = floor;

            beacon.wifiMac = mac;
            beacon.wifiId = miebeacon;
            beacon.wifiSsid = ssid;
            beacon.wifiPower = dbm;

            beacon.btleMac = btlemac;
            beacon.btleId = btlemie;
            beacon.btleName = btlename;
            beacon.btlePower = txpower;

            beacon.beaconType = beacontype;

            return beacon;
        }

        return null;
    }

    /**
     * Must be called on a START_TAG, otherwise it throws IllegalStateException. It leaves the
     * parser on the matching END_TAG.
     */
    @SneakyThrows
    private void skipElement(XmlPullParser parser) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Depth counts the elements still open, so nested children are consumed fully before the
        // loop ends.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Only the floor list is emptied; labels, graph nodes, transfer regions and currentFloor are
     * left as they are.
     */
    void clearFloors() {
        this.floors.clear();
    }

    void removeFloor(int number) {
        // Removes every floor with that index, not just the first, through the iterator so the
        // list can be changed during the loop.
        for (Iterator<MapDatabase> it = floors.iterator(); it.hasNext(); ) {
            if (it.next().index == number)
                it.remove();
        }
    }
}
