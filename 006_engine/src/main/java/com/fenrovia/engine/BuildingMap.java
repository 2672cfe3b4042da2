/*
 * Loads a building's floors from floorlist.xml, builds one routing graph over every floor's path
 * nodes, and answers route, route-length and beacon-parsing requests against it. loadFloors
 * creates and sorts the FloorMap list and fills the display labels. It then calls
 * linkRoutingGraph, which turns each path node into a PathVertex and joins transfer regions across
 * floors. computeRoute runs a shortest-path search outward from the destination, keeps that search
 * in the vertices (tracked by lastStartVertex), and walks parent links from the vertex nearest the
 * start. routeDistance and parseBeacon look floors up by number in the same floors list, so they
 * only find floors that loadFloors has already read.
 */
package com.fenrovia.engine;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class BuildingMap {
    File directory = null;
    String buildingCode;
    String buildingName;
    private boolean loaded = false;
    FloorMap initialFloor = new FloorMap(this, "0", "initial", "initail", 0);
    ArrayList floors = new ArrayList();
    private ArrayList transferRegions = new ArrayList();
    ArrayList routeVertices = new ArrayList();
    ArrayList beacons = new ArrayList();
    /**
     * Display labels: index 0 holds "+ FLOOR" from the constructor, and loadFloors appends one
     * label per sorted floor, so label i + 1 describes floors.get(i).
     */
    private ArrayList floorLabels = new ArrayList();
    ArrayList locationRegions = new ArrayList();
    ArrayList floorEntries = new ArrayList();
    /**
     * Routing graph: one PathVertex per path node per floor, filled by linkRoutingGraph.
     * findVertex scans it linearly, and computeRoute stores its search state (cost, parent, done,
     * queued) inside these objects.
     */
    private ArrayList vertices = new ArrayList();
    private FloorMap selectedFloor = null;
    /**
     * A separate flag makes getSelectedFloor return null until setSelectedFloor is called, and
     * again after clearSelectedFloor.
     */
    private boolean hasSelectedFloor = false;
    /**
     * Destination vertex of the last search. While a new call has the same destination, the costs
     * and parent links left in vertices are reused instead of recomputed.
     */
    PathVertex lastStartVertex;
    private ArrayList lastRoute;
    private boolean hasRoute;

    /**
     * Formats a floor number as a label. Basements get a B prefix and upper floors an F prefix,
     * both padded to two digits below 10, and 0 is the lobby. Examples: -12 gives "B12", -3 gives
     * "B03", 0 gives "Lobby", 5 gives "F05", 12 gives "F12". The branches cover every int, so the
     * result is never null.
     */
    public static String floorLabel(int sfLabel) {

        String label = null;
        if (sfLabel <= -10) {
            label = "B" + Integer.toString(-sfLabel);
        } else if (sfLabel > -10 && sfLabel < 0) {
            label = "B0" + Integer.toString(-sfLabel);
        } else if (sfLabel == 0) {
            label = "Lobby";
        } else if (sfLabel < 10 && sfLabel > 0) {
            label = "F0" + Integer.toString(sfLabel);
        } else if (sfLabel >= 10) {
            label = "F" + Integer.toString(sfLabel);
        }
        return label;
    }

    final void setSelectedFloor(FloorMap selectedFloor) {
        this.selectedFloor = selectedFloor;
        this.hasSelectedFloor = true;
    }

    final FloorMap getSelectedFloor() {
        return !this.hasSelectedFloor ? null : this.selectedFloor;
    }

    final void clearSelectedFloor() {
        this.selectedFloor = null;
        this.hasSelectedFloor = false;
    }


    BuildingMap(String code, String name) {
        this.buildingCode = code;
        this.buildingName = name;
        this.floorLabels.add(0, "+ FLOOR");
    }

    /**
     * Reads floorlist.xml from the given directory. It returns false without parsing when the path
     * is not a readable directory or the file is absent. The root element must be FloorList,
     * otherwise require throws XmlPullParserException, and a non-numeric number attribute throws
     * NumberFormatException. On success the floors are sorted, labelled and linked into the
     * routing graph before true is returned.
     */
    final boolean loadFloors(File file) throws IOException, XmlPullParserException {
        if (!file.isDirectory() || !file.canRead()) {
            return false;
        } else {
            FloorMap floor = null;
            File buildingList = new File(file, "floorlist.xml");
            if (!buildingList.exists()) {
                return false;
            } else {
                FileInputStream fis = new FileInputStream(buildingList);
                InputStreamReader isR = new InputStreamReader(fis);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(isR);
                parser.nextTag();
                parser.require(2, "", "FloorList");

                // In XmlPullParser, event 3 is END_TAG and 2 is START_TAG. Every child element is
                // consumed up to its closing tag, so the next END_TAG reached here is the closing
                // FloorList tag.
                while (parser.next() != 3) {
                    if (parser.getEventType() == 2) {
                        String tag = parser.getName();
                        if (tag.equals("floor")) {
                            // Defaults used when an attribute is missing. An id of "0" or no name
                            // causes the floor to be dropped, and a missing number gives floor
                            // level 0.
                            String floorId = "0";
                            String floorLabel = null;
                            String sfLabel = null;
                            int floorLevel = 0;

                            for (int i = 0; i < parser.getAttributeCount(); ++i) {
                                if (parser.getAttributeName(i).equals("id")) {
                                    floorId = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("number")) {
                                    floorLevel = Integer.parseInt(parser.getAttributeValue(i));
                                } else if (parser.getAttributeName(i).equals("desc")) {
                                    floorLabel = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("name")) {
                                    sfLabel = parser.getAttributeValue(i);
                                }
                            }



                            // Both an id other than "0" and a name are required, while desc may
                            // stay null; for example, <floor id="0" name="L1"/> is ignored, and so
                            // is a floor with no name.
                            if (!floorId.equals("0") && sfLabel != null) {
                                floor = new FloorMap(this, floorId, sfLabel, floorLabel, floorLevel);
                            }

                            if (floor != null) {
                                this.floors.add(floor);
                            }

                            floor = null;
                            // nextTag moves onto the floor's closing tag, so this relies on floor
                            // elements having no child elements and no non-whitespace text.
                            parser.nextTag();
                            continue;
                        }

                        // Any other element is skipped together with its whole subtree.
                        skipElement(parser);
                    }
                }

                // Sorts using FloorMap's own ordering. Labels are built after sorting so their
                // order matches the floors list.
                Collections.sort(this.floors);
                Iterator floorIterator = this.floors.iterator();

                while (floorIterator.hasNext()) {
                    FloorMap sortedFloor = (FloorMap) floorIterator.next();
                    // With floor number 2 and floorLabel "Cafe" the entry is "F02   Cafe" (three
                    // spaces); with no label it is just "F02".
                    if (sortedFloor.floorLabel != "" && sortedFloor.floorLabel != null) {
                        this.floorLabels.add(floorLabel(sortedFloor.floorNumber) + "   " + sortedFloor.floorLabel);
                    } else {
                        this.floorLabels.add(floorLabel(sortedFloor.floorNumber));
                    }
                }

                // Linking runs only after every floor is loaded, because transfer edges point to
                // vertices on other floors.
                this.linkRoutingGraph();
                return true;
            }
        }
    }

    /**
     * Builds the routing graph in three passes over floors: collect all transfer regions, create
     * one vertex per path node, then add edges. Edges wait for the third pass because findVertex
     * and the transfer lookup need the vertices and transfer regions of every floor to exist
     * already.
     */
    private void linkRoutingGraph() throws IOException {
        Iterator floorIterator = this.floors.iterator();

        while (floorIterator.hasNext()) {
            FloorMap floor = (FloorMap) floorIterator.next();
            Iterator regionIterator = floor.regions.iterator();

            while (regionIterator.hasNext()) {
                LocationRegion transferRegion = (LocationRegion) regionIterator.next();
                if (transferRegion.type != null && transferRegion.type.equals("transfer")) {
                    this.transferRegions.add(transferRegion);
                }
            }
        }

        floorIterator = this.floors.iterator();

        while (floorIterator.hasNext()) {
            FloorMap floor = (FloorMap) floorIterator.next();
            Iterator nodeIterator = floor.osmNodes.iterator();

            while (nodeIterator.hasNext()) {
                PathNode node = (PathNode) nodeIterator.next();
                PathVertex vertex = new PathVertex(node, floor);
                this.vertices.add(vertex);
            }
        }

        floorIterator = this.floors.iterator();

        while (floorIterator.hasNext()) {
            FloorMap floor = (FloorMap) floorIterator.next();
            Iterator nodeIterator = floor.osmNodes.iterator();

            while (nodeIterator.hasNext()) {
                PathNode node2 = (PathNode) nodeIterator.next();
                Iterator vertexIterator = this.vertices.iterator();

                while (vertexIterator.hasNext()) {
                    PathVertex vertex = (PathVertex) vertexIterator.next();
                    // Finds this node's own vertex by node id and floor number. The break at the
                    // end of this branch stops the scan at the first match.
                    if (node2.nodeId == vertex.nodeId && floor.floorNumber == vertex.floor.floorNumber) {
                        Iterator linkIterator = node2.links.iterator();

                        PathVertex targetVertex;
                        while (linkIterator.hasNext()) {
                            PathNode link = (PathNode) linkIterator.next();
                            // Same-floor links: each linked node is resolved to its vertex on this
                            // floor and appended to the neighbor list as a directed edge.
                            targetVertex = this.findVertex(link.nodeId, floor.floorNumber);
                            vertex.neighbors.add(targetVertex);
                        }

                        // Transfer regions are linked to the first path node of each region they lead to
                        if (node2.region != null && node2.region.type != null && node2.region.type.equals("transfer") && !node2.region.goToList.isEmpty()) {
                            Iterator goToIterator = node2.region.goToList.iterator();

                            while (goToIterator.hasNext()) {
                                // goToList holds region ids, which are matched against each
                                // transfer region's self value; the first transfer region with
                                // that id is used.
                                int sPos = ((Integer) goToIterator.next()).intValue();
                                LocationRegion region = null;
                                if (this.transferRegions != null && !this.transferRegions.isEmpty()) {
                                    Iterator transferIterator = this.transferRegions.iterator();

                                    while (transferIterator.hasNext()) {
                                        LocationRegion r = (LocationRegion) transferIterator.next();
                                        if (r.self == sPos) {
                                            region = r;
                                            break;
                                        }
                                    }
                                }

                                if (region != null && region.pathNodes != null) {
                                    targetVertex = null;
                                    Iterator regionNodeIterator = region.pathNodes.iterator();
                                    if (regionNodeIterator.hasNext()) {
                                        PathNode v2 = (PathNode) regionNodeIterator.next();
                                        // Only the first path node of the target region receives
                                        // the edge, looked up on the target region's own floor.
                                        PathVertex v = this.findVertex(v2.nodeId, region.floorInfo.floorNumber);
                                        vertex.neighbors.add(v);
                                        targetVertex = v;
                                    }

                                    boolean hasLink = false;
                                    Iterator target = region.goToList.iterator();

                                    while (target.hasNext()) {
                                        Integer g = (Integer) target.next();
                                        if (node2.region.self == g.intValue()) {
                                            hasLink = true;
                                            break;
                                        }
                                    }

                                    // Add the way back only when the target region does not link here itself
                                    if (!hasLink && targetVertex != null) {
                                        targetVertex.neighbors.add(vertex);
                                    }
                                    continue;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Linear search that returns the first vertex with the given node id on the given floor
     * number, or null when none matches. Its cost grows with the vertex count, and
     * linkRoutingGraph calls it once per link.
     */
    private PathVertex findVertex(int nodeId, int floorNumber) {
        if (this.vertices == null) {
            return null;
        } else {
            Iterator vertexIterator = this.vertices.iterator();

            PathVertex v;
            do {
                if (!vertexIterator.hasNext()) {
                    return null;
                }

                v = (PathVertex) vertexIterator.next();
            } while (v.nodeId != nodeId || v.floor.floorNumber != floorNumber);

            return v;
        }
    }

    /**
     * Finds a route from the point (startX as longitude, startY as latitude) on floor startF to
     * region end, returned as GeoNodes from the start point to the destination. Returns null when
     * the destination has no path nodes, startF is null, the start floor has no vertices, or the
     * destination cannot be reached from the nearest start vertex.
     */
    final ArrayList computeRoute(double startX, double startY, FloorMap startF, LocationRegion end) {
        if (end.pathNodes != null && end.pathNodes.size() != 0 && startF != null) {
            // The search source is the destination's first path node. Its cost is 0, and every
            // parent link points one step closer to the destination.
            PathVertex startVertex = this.findVertex(((PathNode) end.pathNodes.get(0)).nodeId, end.floorInfo.floorNumber);
            PathVertex endVertex = null;
            double distance = 1.7976931348623157E308D;
            int startFloor = startF.floorNumber;
            // endVertex becomes the vertex on the start floor closest to the start point by
            // distanceMeters. The returned route begins there and follows parents to startVertex.
            Iterator startTime = this.vertices.iterator();

            PathVertex v;
            while (startTime.hasNext()) {
                v = (PathVertex) startTime.next();
                if (v.floor.floorNumber == startFloor) {
                    double endTime = PositioningEngine.distanceMeters(startX, startY, v.getLongitude(), v.getLatitude());
                    if (endTime < distance) {
                        distance = endTime;
                        endVertex = v;
                    }
                }
            }

            if (endVertex == null) {
                return null;
            } else {
                // Costs are computed from the destination, so they are reused while it stays the same
                if (startVertex != this.lastStartVertex) {
                    // Reset pass: the source gets cost 0 and every other vertex -1, meaning not
                    // reached yet. error1 and error2 record whether the source and the nearest
                    // start vertex were found in vertices.
                    if (this.vertices != null && startVertex != null) {
                        int error1 = 0;
                        int error2 = 0;
                        Iterator barIndex = this.vertices.iterator();

                        while (barIndex.hasNext()) {
                            v = (PathVertex) barIndex.next();
                            if (v == startVertex) {
                                error1 = 1;
                                v.cost = 0;
                            } else {
                                if (v == endVertex) {
                                    error2 = 1;
                                }

                                v.cost = -1;
                            }

                            v.queued = false;
                            v.done = false;
                            v.parent = null;
                        }

                        // Dijkstra over the vertex graph
                        if (error1 != 0 && error2 != 0) {
                            int visited = 0;
                            ArrayList open = new ArrayList();
                            open.add(startVertex);

                            // Each round settles one vertex, so at most vertices.size() rounds
                            // run. open is never pruned; done marks vertices that are already
                            // settled.
                            while (visited < this.vertices.size()) {
                                int minCost = Integer.MAX_VALUE;
                                v = null;
                                Iterator openIterator = open.iterator();

                                // Linear scan for the cheapest reached vertex that is not settled.
                                // Costs of -1 are excluded because -1 means unreached.
                                while (openIterator.hasNext()) {
                                    PathVertex pv = (PathVertex) openIterator.next();
                                    if (pv.cost < minCost && pv.cost != -1 && !pv.done) {
                                        minCost = pv.cost;
                                        v = pv;
                                    }
                                }

                                // No reachable unsettled vertex is left, so the remaining vertices
                                // keep cost -1 and no parent.
                                if (minCost == -1 || v == null) {
                                    break;
                                }

                                for (int index = 0; index < v.neighbors.size(); ++index) {
                                    if (!((PathVertex) v.neighbors.get(index)).done) {
                                        // Entering a neighbor that lies in a transfer region is
                                        // filtered. err4 says whether the routing mode allows its
                                        // subtype: for example, mode 1 allows only stairs and mode
                                        // 4 anything but stairs, and a mode outside 0 to 4 allows
                                        // none.
                                        if (((PathVertex) v.neighbors.get(index)).region != null && ((PathVertex) v.neighbors.get(index)).region.type != null && ((PathVertex) v.neighbors.get(index)).region.type.equals("transfer")) {
                                            // Which transfer kinds may be used depends on the routing mode
                                            boolean err4 = false;
                                            if (PathRoutingManager.routingMode == 0) {
                                                err4 = true;
                                            } else if (PathRoutingManager.routingMode == 1) {
                                                if (((PathVertex) v.neighbors.get(index)).region.subtype.equals("stair")) {
                                                    err4 = true;
                                                }
                                            } else if (PathRoutingManager.routingMode == 2) {
                                                if (((PathVertex) v.neighbors.get(index)).region.subtype.equals("escalator")) {
                                                    err4 = true;
                                                }
                                            } else if (PathRoutingManager.routingMode == 3) {
                                                if (((PathVertex) v.neighbors.get(index)).region.subtype.equals("elevator")) {
                                                    err4 = true;
                                                }
                                            } else if (PathRoutingManager.routingMode == 4) {
                                                if (!((PathVertex) v.neighbors.get(index)).region.subtype.equals("stair")) {
                                                    err4 = true;
                                                }
                                            }

                                            // Even an allowed transfer is entered only from a
                                            // vertex outside any transfer region, from a transfer
                                            // region on the same floor, or from a transfer region
                                            // on another floor that the neighbor's region lists in
                                            // its goToList.
                                            boolean skip = true;
                                            if (err4) {
                                                if (v.region == null) {
                                                    skip = false;
                                                } else if (v.region.type == null) {
                                                    skip = false;
                                                } else if (!v.region.type.equals("transfer")) {
                                                    skip = false;
                                                } else if (v.region.floorInfo.floorNumber != ((PathVertex) v.neighbors.get(index)).region.floorInfo.floorNumber) {
                                                    Iterator addValue = ((PathVertex) v.neighbors.get(index)).region.goToList.iterator();

                                                    while (addValue.hasNext()) {
                                                        Integer v2 = (Integer) addValue.next();
                                                        if (v2.intValue() == v.region.self) {
                                                            skip = false;
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    skip = false;
                                                }
                                            }

                                            if (skip) {
                                                continue;
                                            }
                                        }

                                        int newCost = v.cost;
                                        PathVertex neighbor = (PathVertex) v.neighbors.get(index);
                                        // Changing floors costs a flat 100000. A same-floor step
                                        // costs the Manhattan distance in zoom-22 pixels,
                                        // truncated to int; for example, dx 30.6 and dy 40.2 add
                                        // 70.
                                        if (v.floor.floorNumber != neighbor.floor.floorNumber) {
                                            newCost += 100000;
                                        } else {
                                            newCost += (int) (Math.abs(v.pixelX - neighbor.pixelX) + Math.abs(v.pixelY - neighbor.pixelY));
                                        }

                                        // Relaxation: a cheaper path replaces cost and parent, and
                                        // queued keeps each vertex in open at most once.
                                        if (((PathVertex) v.neighbors.get(index)).cost == -1 || newCost < ((PathVertex) v.neighbors.get(index)).cost) {
                                            ((PathVertex) v.neighbors.get(index)).cost = newCost;
                                            ((PathVertex) v.neighbors.get(index)).parent = v;
                                            if (!((PathVertex) v.neighbors.get(index)).queued) {
                                                ((PathVertex) v.neighbors.get(index)).queued = true;
                                                open.add(v.neighbors.get(index));
                                            }
                                        }
                                    }
                                }

                                ++visited;
                                v.done = true;
                            }
                        }
                    }

                    this.lastStartVertex = startVertex;
                }

                ArrayList route = new ArrayList();
                // The route starts with the raw start point on the start floor. current and next
                // then walk from the vertex nearest the start toward the destination.
                SAILS.GeoNode startNode = new SAILS.GeoNode(startX, startY);
                startNode.floornumber = startF.floorNumber;
                startNode.floorname = startF.folderName;
                route.add(startNode);
                PathVertex current = endVertex;
                PathVertex next = endVertex.parent;

                // Project the start point onto the first segment of the route
                if (next != null && current.floor.floorNumber == next.floor.floorNumber) {
                    double lat1 = current.getLatitude();
                    double lat2 = next.getLatitude();
                    double lon1 = current.getLongitude();
                    double lon2 = next.getLongitude();
                    double start = startY;
                    double end1 = startX;
                    // The line through current and next is taken as latitude = k1 * longitude +
                    // y0, and the perpendicular through the start point as latitude = -longitude /
                    // k1 + b1. foot_x is the latitude and foot_y the longitude where they cross.
                    double y0 = -(lat2 - lat1) / (lon2 - lon1) * lon1 + lat1;
                    double k1 = (lat2 - lat1) / (lon2 - lon1);
                    double b1 = start + 1.0D / k1 * end1;
                    double foot_x = k1 * k1 * b1 / (k1 * k1 + 1.0D) + y0 / (k1 * k1 + 1.0D);
                    double foot_y = -(foot_x - b1) * k1;
                    // A horizontal or vertical segment makes k1 zero or infinite, so the general
                    // formula would divide by zero. The foot is then taken directly; for example,
                    // with lat1 == lat2 it is longitude startX at latitude lat1.
                    if (lat2 == lat1) {
                        foot_x = lat1;
                    } else if (lon1 == lon2) {
                        foot_x = start;
                    }

                    if (lat2 == lat1) {
                        foot_y = end1;
                    } else if (lon1 == lon2) {
                        foot_y = lon1;
                    }

                    // The foot replaces the nearest vertex: current moves on to next, so the route
                    // goes start point, foot, then next and its parents.
                    SAILS.GeoNode gn = new SAILS.GeoNode(foot_y, foot_x);
                    gn.floornumber = startF.floorNumber;
                    gn.floorname = startF.folderName;
                    route.add(gn);
                    current = next;
                }

                // Appends every vertex from current up to the vertex with no parent, which after a
                // completed search is the destination.
                while (true) {
                    SAILS.GeoNode gn = new SAILS.GeoNode(current.getLongitude(), current.getLatitude());
                    gn.floornumber = current.floor.floorNumber;
                    gn.floorname = current.floor.folderName;
                    gn.BelongsRegion = current.region;
                    route.add(gn);
                    if (current.parent == null) {
                        break;
                    }

                    current = current.parent;
                }

                // If the walk stopped anywhere else, the nearest vertex was never reached from the
                // destination and no route exists.
                if (current != startVertex) {
                    return null;
                }

                this.lastRoute = route;
                this.hasRoute = true;
                return route;
            }
        } else {
            return null;
        }
    }

    /**
     * Sums the route length over consecutive node pairs on the same floor. Each distanceMeters
     * result is divided by the scale of the floor whose number matches the pair's first node, and
     * pairs that change floor add nothing. Fewer than two nodes give 0.
     */
    final double routeDistance(List<SAILS.GeoNode> route) {
        if (route.size() < 2) {
            return 0.0D;
        } else {
            double meters = 0.0D;
            int index = 0;

            for (Iterator<SAILS.GeoNode> nodeIterator = route.iterator(); nodeIterator.hasNext(); ) {
                SAILS.GeoNode n = nodeIterator.next();
                if (route.get(index + 1).floornumber == n.floornumber) {
                    double x1 = n.longitude;
                    double y1 = n.latitude;
                    double x2 = route.get(index + 1).longitude;
                    double y2 = route.get(index + 1).latitude;
                    int floor = route.get(index).floornumber;
                    double segmentMeters = PositioningEngine.distanceMeters(x1, y1, x2, y2);
                    double segmentScale = 0.0D;
                    Iterator floorIterator = this.floors.iterator();

                    while (floorIterator.hasNext()) {
                        FloorMap f = (FloorMap) floorIterator.next();
                        if (f.floorNumber == floor) {
                            segmentScale = f.scale;
                            break;
                        }
                    }

                    meters += segmentMeters / segmentScale;
                }

                ++index;
                // Stops once the last pair is processed so route.get(index + 1) stays in range.
                // With three nodes the pairs are (0,1) and (1,2), and the loop ends at index 2.
                if (index == route.size() - 1) {
                    break;
                }
            }

            return meters;
        }
    }

    /**
     * Reads one beacon element whose start tag the parser is on, leaving the parser on that
     * element's end tag. lat and lon come from attributes. Each child tag element gives a key in
     * attribute 0, compared case-insensitively, and its value in attribute 1; unknown keys are
     * ignored. Returns null unless the type's ids are present: type 1 needs a non-zero WiFi id,
     * type 2 a non-zero BLE id, type 3 both.
     */
    final Beacon parseBeacon(XmlPullParser parser) throws XmlPullParserException, IOException {
        FloorMap floorInfo = null;
        int beaconType = 0;
        double x = 0.0D;
        double y = 0.0D;
        String store_link = null;
        String push_link = null;
        String push_name = null;
        long wiFiId = 0L;
        String wifiMac = null;
        String ssid = null;
        int wifiPower = 0;
        long btleId = 0L;
        String btleMac = null;
        String name = null;
        int signal = 0;
        String ibeaconprefix = null;
        String ibeaconuuid = null;
        String ibeaconmajor = null;
        String ibeaconminor = null;
        int ibeacontxpower = 0;

        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            if (parser.getAttributeName(i).equals("lat")) {
                y = Double.parseDouble(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("lon")) {
                x = Double.parseDouble(parser.getAttributeValue(i));
            }
        }

        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                String task = parser.getName();
                if (task.equals("tag")) {
                    if (parser.getAttributeValue(0).equalsIgnoreCase("BEACON_TYPE")) {
                        beaconType = Integer.parseInt(parser.getAttributeValue(1));
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_WIFI")) {
                        wifiMac = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_WIFI")) {
                        wiFiId = Long.parseLong(parser.getAttributeValue(1));
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("WIFI_SSID")) {
                        ssid = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_WIFI")) {
                        wifiPower = Integer.parseInt(parser.getAttributeValue(1));
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_BTLE")) {
                        btleMac = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_BTLE")) {
                        btleId = Long.parseLong(parser.getAttributeValue(1));
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("NAME_BTLE")) {
                        name = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_BTLE")) {
                        signal = Integer.parseInt(parser.getAttributeValue(1));
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("STORE_LINK")) {
                        store_link = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("PUSH_LINK")) {
                        push_link = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("PUSH_NAME")) {
                        push_name = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_PREFIX")) {
                        ibeaconprefix = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_UUID")) {
                        ibeaconuuid = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MAJOR")) {
                        ibeaconmajor = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MINOR")) {
                        ibeaconminor = parser.getAttributeValue(1);
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_1MTXPOWER")) {
                        ibeacontxpower = Integer.parseInt(parser.getAttributeValue(1));
                    } else if (parser.getAttributeValue(0).equalsIgnoreCase("FLOOR")) {
                        // FLOOR is matched against the loaded floors by floor number; with no
                        // match floorInfo stays null.
                        int floorLable = Integer.parseInt(parser.getAttributeValue(1));
                        Iterator floorIterator = this.floors.iterator();

                        while (floorIterator.hasNext()) {
                            FloorMap f = (FloorMap) floorIterator.next();
                            if (f.floorNumber == floorLable) {
                                floorInfo = f;
                                break;
                            }
                        }
                    }

                    // nextTag steps to the tag's closing tag, so tag elements are expected to be
                    // empty.
                    parser.nextTag();
                } else {
                    // Other child elements are skipped with their whole subtree.
                    skipElement(parser);
                }
            }
        }

        Beacon beacon = new Beacon();
        // Link and push fields are filled for every beacon type, but the object is dropped when
        // the type check below returns null.
        if (store_link != null) {
            beacon.store_link = store_link;
        }

        if (push_link != null) {
            beacon.push_link = push_link;
        }

        if (push_name != null) {
            beacon.push_name = push_name;
        }

        // iBeacon data is attached only when a prefix was given; the other iBeacon parts may still
        // be null or 0.
        if (ibeaconprefix != null) {
            beacon.ibeaconInfo = new Beacon.IBeaconInfo(ibeaconprefix, ibeaconuuid, ibeaconmajor, ibeaconminor, ibeacontxpower);
        }

        if (beaconType == 1 && wiFiId != 0L) {
            beacon.lon = x;
            beacon.lat = y;
            beacon.floorInfo = floorInfo;
            beacon.wifiMac = wifiMac;
            beacon.wiFiId = wiFiId;
            beacon.wifiSsid = ssid;
            beacon.wifiPower = wifiPower;
            beacon.beaconType = beaconType;
            return beacon;
        } else if (beaconType == 2 && btleId != 0L) {
            beacon.lon = x;
            beacon.lat = y;
            beacon.floorInfo = floorInfo;
            beacon.btleMac = btleMac;
            beacon.btleId = btleId;
            beacon.btleName = name;
            beacon.signal = signal;
            beacon.beaconType = beaconType;
            return beacon;
        } else if (beaconType == 3 && btleId != 0L && wiFiId != 0L) {
            beacon.lon = x;
            beacon.lat = y;
            beacon.floorInfo = floorInfo;
            beacon.wifiMac = wifiMac;
            beacon.wiFiId = wiFiId;
            beacon.wifiSsid = ssid;
            beacon.wifiPower = wifiPower;
            beacon.btleMac = btleMac;
            beacon.btleId = btleId;
            beacon.btleName = name;
            beacon.signal = signal;
            beacon.beaconType = beaconType;
            return beacon;
        } else {
            return null;
        }
    }

    /**
     * Consumes the element the parser stands on, including nested elements, and leaves the parser
     * on its matching end tag. Calling it anywhere but a START_TAG (2) throws
     * IllegalStateException. For <a><b/></a> the depth goes 1, 2, 1, 0.
     */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != 2) {
            throw new IllegalStateException();
        } else {
            int depth = 1;

            while (depth != 0) {
                switch (parser.next()) {
                    case 2:
                        ++depth;
                        break;
                    case 3:
                        --depth;
                }
            }

        }
    }
}
