/*
 * Keeps a building's floors, loads them from a floorlist.xml file and joins every floor's Dijkstra
 * nodes into one cross-floor graph of RouteNodes, with transfer regions linking floors. Positions
 * are snapped onto the nearest same-floor edge by findNearestNode. The computePath overloads then
 * run BeaconUtil.findPath and follow each node's next link to produce a list of GeoNodes.
 * importFloorList must run before any path query, because it fills routeNodes and transferRegions
 * through buildRouteGraph. Beacon XML elements are also turned into Beacon objects here, with
 * their floor looked up among the loaded floors.
 */
package com.fenrovia.engine;

import android.util.Log;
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
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.fenrovia.engine.Beacon.IBeaconInfo;
import com.fenrovia.engine.BeaconUtil.RouteNode;
import com.fenrovia.engine.DijkstraAlgorithm.DijkstraNode;
import com.fenrovia.engine.SAILS.GeoNode;

class Building extends BuildingDataBase {
	
	public static String TAG = "BuildingDataBase";
	File dir = null;
	String name;
	String id;
	boolean editable = false;
	/**
	 * Placeholder floor number 0 until addFloor selects or creates a real floor.
	 */
	MapDataBase currentFloor = new MapDataBase(this, "0", "initial", "initail", 0);
	/**
	 * Kept sorted by MapDataBase's own ordering after each insert in addFloor and after
	 * importFloorList.
	 */
	List<MapDataBase> floors = new ArrayList<MapDataBase>();
	
	/**
	 * Filled only by buildRouteGraph, which appends without clearing, so both lists grow if it
	 * runs twice.
	 */
	List<LocationRegion> transferRegions = new ArrayList<LocationRegion>();
	List<RouteNode> routeNodes = new ArrayList<RouteNode>();
	/**
	 * The flag lets getSavedFloor tell "never set" apart from a floor that was set.
	 */
	private MapDataBase savedFloor = null;
	private boolean hasSavedFloor = false;
	/**
	 * Start node of the last tree built by the four-argument computePath; a repeat call with the
	 * same start reuses that tree.
	 */
	RouteNode startNode = null;
	
	List<NetworkId> networkIds = new ArrayList<NetworkId>();
	List<Beacon> beacons = new ArrayList<Beacon>();
	/**
	 * Index 0 always holds the "+ FLOOR" entry, so the label of sorted floor k sits at index k +
	 * 1.
	 */
	List<String> floorLabels = new ArrayList<String>();
	List<Beacon> beaconList = new ArrayList<Beacon>();
	List<Beacon> extraBeacons = new ArrayList<Beacon>();
	
	LongSparseArray<SparseArray<Double>> distanceCache = null;
	SparseArray<Double> floorDistances = new SparseArray<Double>();
	long createdAt = System.currentTimeMillis();
	
	
	/**
	 * Every int falls into one branch, so the label is never null: -12 gives "B12", -3 gives
	 * "B03", 0 gives "Lobby", 5 gives "F05", 12 gives "F12".
	 */
	public static String floorLabel(int n) {
		String label = null;
		if(n<=-10){
			label = "B" + (-n);
		}else if(n>-10 && n<0) {
			label = "B"+ "0" + (-n);
		}else if (n == 0) {
			label = "Lobby";
		}else if(n<10 && n>0){
			label = "F" + "0" + n;
		}else if (n>=10) {
			label = "F" + n;
		}
		return label;
	}
	
	/**
	 * Seeds floorLabels with the "+ FLOOR" entry that addFloor and importFloorList place floor
	 * labels after.
	 */
	public Building(String id, String name) {
		super(id, name);
		this.id = id;
		this.name = name;
		floorLabels.add(0, "+ FLOOR");
	}
	
	/**
	 * Runs three passes over all floors; all RouteNodes must exist before the third pass links
	 * them, and transferRegions must be complete before findTransferRegion is used.
	 */
	private void buildRouteGraph() {		
		Log.i(TAG, "createDijkstra3DNodeList=====start");
		Map<String, RouteNode> gCache = new HashMap<String, RouteNode>();
		for (MapDataBase c : floors) {
			for (LocationRegion r : c.mRegionList) {
				if (r.type != null && "transfer".equals(r.type))
					transferRegions.add(r);
			}
		}
		// Nodes are keyed by floorName followed by the node id, so equal ids on different floors
		// map to different RouteNodes.
		for (MapDataBase c : floors) {
			for (DijkstraNode n : c.dijkstraNodeList) {
				RouteNode neu = new RouteNode(n, c);
				routeNodes.add(neu);
				gCache.put(c.floorName + neu.id, neu);
			}
		}
		// Copies each floor's neighbour links onto the RouteNodes; a neighbour id missing from the
		// cache adds a null entry.
		for (MapDataBase c : floors) {
			for (DijkstraNode n : c.dijkstraNodeList) {
				RouteNode d = gCache.get(c.floorName + n.id);
				for (DijkstraNode mNeighbor : n.mNeighborList) {
					RouteNode t = gCache.get(c.floorName + mNeighbor.id);
					d.neighbors.add(t);
				}
				// link the nodes of every reachable transfer region back to this transfer node
				if (n.BelongsRegion != null && n.BelongsRegion.type != null && "transfer".equals(n.BelongsRegion.type) && !n.BelongsRegion.goToList.isEmpty()) {
					// Each goTo value is matched against a transfer region's self id; the edges
					// added run from that region's path nodes to d, not the other way round.
					for (int gt : n.BelongsRegion.goToList) {
						LocationRegion tr = findTransferRegion(gt);
						if (tr != null && tr.mPathNodeList != null) {
							for (DijkstraNode rn : tr.mPathNodeList) {
								RouteNode t = gCache.get(tr.getFloorName() + rn.id);
								if (t != null)
									t.neighbors.add(d);
							}
						}
					}
				}
			}
		}
		Log.i(TAG, "createDijkstra3DNodeList=====end");
	}

	/**
	 * Linear scan that returns the first node with matching id and floor number, or null.
	 */
	private RouteNode findRouteNode(int id, int floor) {
		if (routeNodes == null)
			return null;
		for (RouteNode n : routeNodes) {
			if (n.id == id && n.floor.floorNumber == floor)
				return n;
		}
		return null;
	}

	private LocationRegion findTransferRegion(int id) {
		if (transferRegions == null || transferRegions.isEmpty())
			return null;
		for (LocationRegion r : transferRegions) {
			if (r.self == id)
				return r;
		}
		return null;
	}
	
	/**
	 * Must start on a START_TAG and consumes events up to its matching END_TAG; for <a><b/></a>
	 * the depth goes 1, 2, 1, 0.
	 */
	private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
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
	
	public String getId() {
		return id;
	}
	 
	void setSavedFloor(MapDataBase c) {
		savedFloor = c;
		hasSavedFloor = true;
	}

	MapDataBase getSavedFloor() {
		if (!hasSavedFloor)
			return null;
		return savedFloor;
	}

	void clearSavedFloor() {
		savedFloor = null;
		hasSavedFloor = false;
	}

	
	/**
	 * sfloor: Floor number
	 * suuid: Floor name
	 * scategory: Floor desc
	 */
	public int addFloor(int sfloor, String suuid, String scategory) {
		// Returns the 1-based position of the named floor in the sorted list (matching its
		// floorLabels index), or, when not editable, 1 if a floor with that number exists and 0
		// otherwise.
		int count = 0;		
		if (editable) {
				MapDataBase c = new MapDataBase(this, "0", suuid, scategory, sfloor);
				{
					c.setNewMapDataBase();
					floors.add(c);
					currentFloor = c;
					// Sorting comes before the labels are rebuilt so each label index lines up
					// with the floor order.
					Collections.sort(floors);
					floorLabels.clear();
					floorLabels.add(0, "+ FLOOR");
					int index = 0;
					for (MapDataBase a : floors) {
						if ("".equals(a.floorDesc) || a.floorDesc == null)
							floorLabels.add(floorLabel(a.floorNumber));
						else floorLabels.add(floorLabel(a.floorNumber) + "   " + a.floorDesc);
						
						// With duplicate names the last match in sorted order sets count.
						if (a.floorName.equals(suuid))
							count = index + 1;
						index++;
					}

				}
			}
		
		else {
				// Only selects an existing floor; with several floors of that number the last one
				// becomes currentFloor.
				for (MapDataBase a : floors) {
					if(a.floorNumber == sfloor){
							currentFloor = a;
							count = 1;
							}
				}
		}

		return count;
	}
	
	/**
	 * Returns false without reading anything if the directory is unreadable or has no
	 * floorlist.xml; a non-numeric "number" attribute throws NumberFormatException.
	 */
	public synchronized boolean importFloorList(File dir) throws XmlPullParserException, IOException {
		Log.i(TAG, "importFloorListFromXML=====start");
		if (!dir.isDirectory() || !dir.canRead())
			return false;
		
		File xmlFile = new File(dir, "floorlist.xml");
		if (!xmlFile.exists())
			return false;
		
		FileInputStream fin = null;
		InputStreamReader in = null;
		fin = new FileInputStream(xmlFile);
		in = new InputStreamReader(fin);
		
		String id = "0"; 
		String name = null;
		String desc = null;
		int floorId = 0;
		MapDataBase c = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "FloorList");
		// Each floor element is closed by the nextTag call below, so the first END_TAG seen here
		// is the FloorList close and ends the loop.
		while(true) {
			int tag = parser.next();
			if (tag == XmlPullParser.END_TAG) {
				break;
			}
			if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
			if ("floor".equals(parser.getName())) {
				// Attributes are reset per floor so a missing attribute does not inherit the
				// previous floor's value.
				id = "0";
				floorId = 0;
				desc = null;
				c = null;
				name = null;
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if ("id".equals(parser.getAttributeName(i))) {
						id = parser.getAttributeValue(i);
					}
					else if ("number".equals(parser.getAttributeName(i))) {
						floorId = Integer.parseInt(parser.getAttributeValue(i));
					}
					else if ("desc".equals(parser.getAttributeName(i))) {
						desc = parser.getAttributeValue(i);
					} 
					else if ("name".equals(parser.getAttributeName(i))) {
						name = parser.getAttributeValue(i);
					}
				}
				// A floor is kept only if it has a name and an id other than "0".
				if (!"0".equals(id) && name != null)
					c = new MapDataBase(this, id, name, desc, floorId);				
				if (c != null) {
						floors.add(c);
						// Region names from later floors overwrite equal names from earlier ones.
						regionsByName.putAll(c.mRegionMap);
				}
				// Moves to the floor's END_TAG, which works only if the floor element has no child
				// elements.
				parser.nextTag();
			}
			else
				skipElement(parser);
		}
		Collections.sort(floors);
		// Labels are appended after the existing entries; floorLabels is not cleared here.
		for (MapDataBase a : floors) {
			if ("".equals(a.floorDesc) || a.floorDesc == null)
				floorLabels.add(floorLabel(a.floorNumber));
			else floorLabels.add(floorLabel(a.floorNumber) + "   " + a.floorDesc);
		}	
		
		// Must run after all floors are added, since it links nodes across every floor.
		buildRouteGraph();
		Log.i(TAG, "importFloorListFromXML=====end");
		return true;
	}
	
	
	
	
	/**
	 * Builds a tree from the snapped start's nearer edge endpoint, then walks next links from the
	 * end node; a path counts only if that chain ends at the start endpoint, and it is returned
	 * end first.
	 */
	List<GeoNode> computePath(double slon, double slat, MapDataBase scurrentfloor, LocationRegion endregion){
		
		if(null==scurrentfloor){
			return null;
		}
		RouteNode eNode = null;
		// The end node comes from the region's cached node, else its first path node, else the
		// nearer endpoint of the edge nearest its centre, which is then cached on the region.
		if(endregion.hasRouteNode){
			eNode = endregion.routeNode;
		} else if(endregion.mPathNodeList != null && endregion.mPathNodeList.size() != 0) {
			eNode = findRouteNode(endregion.mPathNodeList.get(0).id, endregion.getFloorNumber());
		} else {
			eNode = endregion.routeNode = findNearestNode(endregion.centerLon, endregion.centerLat, endregion.getFloorNumber());
			if (eNode == null) {
				return null;
			}
			eNode = endregion.routeNode = eNode.next;
			endregion.hasRouteNode = true;
		}
		RouteNode n = findNearestNode(slon, slat, scurrentfloor.floorNumber);
		if (n == null)
			return null;
		// n is a temporary snapped point; s is the real graph node it links to through next.
		RouteNode s = n.next;
		
		if (eNode == null)
			return null;
		
		// The two overloads call findPath with opposite arguments on the same nodes, so each
		// clears the other's cache key to force a rebuild next time.
		if (s != startNode) {
			BeaconUtil.findPath(routeNodes, s, eNode, false);
			startNode = s;
			lastEndNode = null;
		}
		List<GeoNode> path = new ArrayList<GeoNode>();
		while(true) {
			GeoNode symNode2 = new GeoNode(eNode.getLon(), eNode.getLat());
			symNode2.floornumber = eNode.floor.floorNumber;
			symNode2.floorname = eNode.floor.floorName;
			symNode2.floorDesc = eNode.floor.floorDesc;
			symNode2.BelongsRegion = eNode.region;
			path.add(symNode2);
			if (eNode.next == null) {
				// Reaching s means the chain is complete; the snapped start point is appended as
				// the final element.
				if (eNode == s) {
					GeoNode sn = new GeoNode(n.getLon(), n.getLat());
					sn.floornumber = n.floor.floorNumber;
					sn.floorname = n.floor.floorName;
					sn.floorDesc = n.floor.floorDesc;
					sn.BelongsRegion = n.region;
					path.add(sn);
					List<GeoNode> pg = new ArrayList<GeoNode>(path);
					if (pg.size() >= 2) {
						// drop leading nodes as long as consecutive nodes lie inside the end region
						int j = 0;
						// For path [E1, E2, X, S] with E1 and E2 inside the end region, E1 is
						// removed and the loop stops at E2, so one node inside the region is kept.
						for (int i = j; i <= pg.size() - 2
								&& endregion.isInRegion(pg.get(i).longitude, pg.get(i).latitude)
								&& endregion.isInRegion(pg.get(i + 1).longitude, pg.get(i + 1).latitude); i++) {
							path.remove(pg.get(i));
						}
					}
					lastPath = path;
					pathReady = true;
					return path;
				}
				return null;
			}
			eNode = eNode.next;
		}		
	}
	
	/**
	 * End node of the last tree built by the six-argument computePath, used to skip findPath when
	 * the destination is unchanged.
	 */
	RouteNode lastEndNode = null;
	private List<GeoNode> lastPath = null;
	private boolean pathReady = false;

	/**
	 * Builds a tree rooted at the end node and walks next links from the snapped start, so the
	 * path is returned start first and is null if the walk does not reach eNode.
	 */
	public List<GeoNode> computePath(double slon, double slat, MapDataBase scurrentfloor, LocationRegion eregion, boolean onNav, boolean isNavInRegion){
		
		if(null==scurrentfloor){
			return null;
		}
		RouteNode eNode = null;
		if (eregion.hasRouteNode) {
			eNode = eregion.routeNode;
		} else if (eregion.mPathNodeList != null && eregion.mPathNodeList.size() != 0) {
			eNode = findRouteNode(eregion.mPathNodeList.get(0).id, eregion.getFloorNumber());
		} else {
			eNode = eregion.routeNode = findNearestNode(eregion.centerLon, eregion.centerLat, eregion.getFloorNumber());
			if (eNode == null) {
				return null;
			}
			eNode = eregion.routeNode = eNode.next;
			eregion.hasRouteNode = true;
		}
		RouteNode n = findNearestNode(slon, slat, scurrentfloor.floorNumber);
		if (n == null)
			return null;
		if (eNode != lastEndNode) {
			BeaconUtil.findPath(routeNodes, eNode, n.next, onNav);
			startNode = null;
			// When the start equals the region centre exactly, lastEndNode stays null so the next
			// call rebuilds the tree.
			if (eregion.getCenterLatitude() == slat && 
			eregion.getCenterLongitude() == slon) {
			} else 
				lastEndNode = eNode;
			//for refresh end-point
	        if (eregion.getCenterLatitude() == slat && 
	        	eregion.getCenterLongitude() == slon) {
				lastEndNode = null;
	        }
		}
		List<GeoNode> path = new ArrayList<GeoNode>();
		
		GeoNode start = new GeoNode(slon, slat);
		start.floornumber = scurrentfloor.floorNumber;
		start.floorname = scurrentfloor.floorName;
		start.floorDesc = scurrentfloor.floorDesc;
		
		// skip the first route node when the start point is directly linked to the one after it
		RouteNode skip = null;
		// n's neighbours are the two endpoints of its edge; if the node after the nearer endpoint
		// is the farther one, n links to it directly instead of going to the nearer endpoint and
		// back along the same edge.
		if (n.next != null)
			skip = n.next.next;
		if (n.neighbors.contains(skip))
			n.next = skip;
		// Inside a region, a raw start within the threshold of its snapped point is left out of
		// the path.
		if (!isNavInRegion || distanceOnFloor(start.longitude, start.latitude, n.getLon(), n.getLat(), start.floornumber) > DISTANCE_ON_REGION_THRESHOLD)
			path.add(start);
		while (true) {
			GeoNode c = new GeoNode(n.getLon(), n.getLat());
			c.floornumber = n.floor.floorNumber;
			c.floorname = n.floor.floorName;
			c.floorDesc = n.floor.floorDesc;
			c.BelongsRegion = n.region;
			path.add(c);
			if (n.next == null)
				break;
			n = n.next;
		}
		if (n == eNode) {
			List<GeoNode> pg = new ArrayList<GeoNode>(path);
			if (pg.size() >= 2) {
				// drop trailing nodes as long as consecutive nodes lie inside the end region
				int j = pg.size() - 1;
				// For path [A, B, C, D] with C and D inside the region, D is removed and the loop
				// stops at C, keeping the first node inside.
				for (int i = j; i >= 1
						&& eregion.isInRegion(pg.get(i).longitude, pg.get(i).latitude)
						&& eregion.isInRegion(pg.get(i - 1).longitude, pg.get(i - 1).latitude); i--) {
					path.remove(pg.get(i));
				}
			}
			lastPath = path;
			pathReady = true;
			return path;
		}
		return null;
	}

	/**
	 * Always adds the raw start point, since isNavInRegion is false.
	 */
	public List<GeoNode> computePath(double slon, double slat, MapDataBase scurrentfloor, LocationRegion eregion, boolean onNav) {
		return computePath(slon, slat, scurrentfloor, eregion, onNav, false);
	}
	
	/**
	 * Compared with distanceOnFloor results, which are Vincenty distances divided by the floor's
	 * map scale.
	 */
	static final double DISTANCE_ON_REGION_THRESHOLD = 14;
	
	/**
	 * Projects the point onto every edge of the floor and returns a temporary node at the
	 * closest position, linked to the nearer and the farther endpoint of that edge.
	 */
	RouteNode findNearestNode(double lon, double lat, int f) {
		RouteNode min = null;
		double mind = Double.MAX_VALUE;
		RouteNode p = null, q = null;
		RouteNode pmin = null, qmin = null;
		// Marks each edge once it is handled so its reverse direction (e to s) is skipped when e
		// comes up as the outer node.
		Map<RouteNode, Map<RouteNode, RouteNode>> aCache = new HashMap<RouteNode, Map<RouteNode, RouteNode>>();
		for (RouteNode s : routeNodes) {
			if (s.floor.floorNumber != f)
				continue;
			for (RouteNode e : s.neighbors) {
				if (e.floor.floorNumber != f)
					continue;
				Map<RouteNode, RouteNode> eCache = aCache.get(e);
				if (eCache == null) {
					eCache = new HashMap<RouteNode, RouteNode>();
					aCache.put(e, eCache);
				}
				if (eCache.get(s) != null)
					continue;
				double x1 = s.getLon();
				double y1 = s.getLat();
				double x2 = e.getLon();
				double y2 = e.getLat();
				
				// edge line: y = slope * x + c
				double slope = (y2 - y1) / (x2 - x1);
				double c = y1 - slope * x1;
				// perpendicular through the point: y = -x / slope + m
				double m = lat + 1 / slope * lon;
				double u1_1 = slope * slope + 1;
				
				// Foot of the perpendicular: edge (0,0)-(2,2) and point (2,0) give slope 1, c 0, m
				// 2, so correctlat 1 and correctlon 1.
				double correctlat = c / u1_1 + slope * slope * m / u1_1;
				// Horizontal and vertical edges make 1/slope or slope infinite, so the foot is set
				// directly from the edge's fixed coordinate.
				if (y2 == y1) {
					correctlat = y1;
				} else  if (x1 == x2) {
					correctlat = lat;
				}
				double correctlon = -(correctlat - m) * slope;
				if (y2 == y1) {
					correctlon = lon;
				} else  if (x1 == x2) {
					correctlon = x1;
				}
				double d1 = SAILSLocationManager.vincentyDistance(lon, lat, x1, y1);
				double d2 = SAILSLocationManager.vincentyDistance(lon, lat, x2, y2);
				// p is the edge endpoint nearer the point and q the farther one.
				double dd = d1;
				if (d1 > d2) {
					dd = d2;
					p = e;
					q = s;
				} else {
					p = s;
					q = e;
				}
				
				// A foot outside the edge's bounding box means the projection misses the segment,
				// so the nearer endpoint distance is used instead.
				if (((correctlon > x1) && (correctlon > x2)) || ((correctlon < x1) && (correctlon < x2)) ||
					((correctlat < y1) && (correctlat < y2)) || ((correctlat > y1) && (correctlat > y2))) {
					// projection lies outside the edge, keep the endpoint distance
				} else {
					dd = SAILSLocationManager.vincentyDistance(lon, lat, correctlon, correctlat);
				}
				if (dd < mind) {
					mind = dd;
					// The snapped node has id 0 and is placed at the foot even when the endpoint
					// distance was used; it is never added to routeNodes.
					min = new RouteNode(new DijkstraNode(0, correctlon, correctlat), s.floor);
					
					pmin = p;
					qmin = q;
				}
				Map<RouteNode, RouteNode> sCache = aCache.get(s);
				if (sCache == null) {
					sCache = new HashMap<RouteNode, RouteNode>();
					aCache.put(s, sCache);
				}
				sCache.put(e, s);
			}
		}
		// Returns null when the floor has no edge between two of its own nodes.
		if (min != null) {
			min.next = pmin;
			min.neighbors.add(pmin);
			min.neighbors.add(qmin);
		}
		else
			return null;
		return min;
	}
	
	@Deprecated
	RouteNode findNearestNodeLegacy(double lon, double lat, int f) {
		// Nearest existing node on the floor by Vincenty distance, with no edge projection; null
		// if the floor has no nodes.
		RouteNode min = null;
		double mind = Double.MAX_VALUE;
		for (RouteNode n : routeNodes) {
			if (n.floor.floorNumber != f)
				continue;
			double d = SAILSLocationManager.vincentyDistance(lon, lat, n.getLon(), n.getLat());
			if (d < mind) {
				mind = d;
				min = n;
			}
		}
		return min;
	}
	
	/**
	 * Vincenty distance divided by the mapScale of the floor numbered sf.
	 */
	public double distanceOnFloor(double slon, double slat, double slon2, double slat2, int sf) {
		double dd = SAILSLocationManager.vincentyDistance(slon, slat, slon2, slat2);
		double scaledpixel = 0;
		for (MapDataBase currentFloors : floors) {
			if(currentFloors.floorNumber == sf){
				scaledpixel = currentFloors.mapScale;
				break;
			}
		}		
		// If no floor has number sf the divisor stays 0, so the result is infinite, or NaN for
		// equal points.
		return dd / scaledpixel;
	}
	
	/**
	 * Sums only segments whose two ends share a floor: floors [1, 1, 2, 2] count segments 0-1 and
	 * 2-3 but not 1-2.
	 */
	double pathLength(List<GeoNode> path) {
		if (path.size() < 2)
			return 0;
		double len = 0;
		int i = 0;
		for (GeoNode n : path) {
			// i is incremented before use, so n, at index i - 1, is paired with path[i].
			if (path.get(++i).floornumber == n.floornumber)			
			len += distanceOnFloor(n.longitude, n.latitude, path.get(i).longitude, path.get(i).latitude, n.floornumber);
			if (i == path.size() - 1)
				break;
		}
		return len;
	}
	
	/**
	 * Stops at the first floor change: floors [1, 1, 2, 2] count only segment 0-1.
	 */
	double sameFloorPathLength(List<GeoNode> path) {
		
		if (path.size() < 2)
			return 0;
		double len = 0;
		int i = 0;
		for (GeoNode n : path) {
			if (path.get(++i).floornumber == n.floornumber)
				len += distanceOnFloor(n.longitude, n.latitude, path.get(i).longitude, path.get(i).latitude, n.floornumber);				
			else 
				break;
			if (i == path.size() - 1)
				break;
		}
		return len;
	}

	
	
	/**
	 * Expects the parser on a beacon START_TAG; reads lat and lon attributes, then child tag
	 * elements until the beacon's own END_TAG.
	 */
	public Beacon parseBeacon(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		long id = 0;
		long btle_id = 0;
		String mac = null;
		String mac_btle = null;
		String ssid = null;
		String tag = null;
		int power = 0;
		int btle_power = 0;
		double lon = 0;
		double lat = 0;
		MapDataBase floor = null;
		int n = 0;
		String store_link = null;
		String push_link = null;
		String push_name = null;
		String title = null;
		
		//iBeaconInfo
		String ibeaconPrefix = null;
		String ibeaconUuid = null;
		String ibeaconMajor = null;
		String ibeaconMinor = null;
		int ibeacon1mtxpower = 0;
		
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("lat".equals(parser.getAttributeName(i))) {
				lat = Double.parseDouble(parser.getAttributeValue(i));
			}
			else if ("lon".equals(parser.getAttributeName(i))) {
				lon = Double.parseDouble(parser.getAttributeValue(i));
			}
		}
		while (true) {
			int tag_ = parser.next();
			if (tag_ == XmlPullParser.END_TAG) {
				break;
			}
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
			if ("tag".equals(parser.getName())) {
				// Key and value are read by position, attribute 0 and attribute 1, not by
				// attribute name.
				if ("BEACON_TYPE".equalsIgnoreCase(parser.getAttributeValue(0))) {
					n = Integer.parseInt(parser.getAttributeValue(1));
				}
				else if ("MAC_WIFI".equalsIgnoreCase(parser.getAttributeValue(0))) {
					mac = parser.getAttributeValue(1);
				}
				else if ("ID_WIFI".equalsIgnoreCase(parser.getAttributeValue(0))) {
					id = Long.parseLong(parser.getAttributeValue(1));
				}
				else if ("WIFI_SSID".equalsIgnoreCase(parser.getAttributeValue(0))) {
					ssid = parser.getAttributeValue(1);
				}
				else if ("POW_WIFI".equalsIgnoreCase(parser.getAttributeValue(0))) {
					power = Integer.parseInt(parser.getAttributeValue(1));
				}
				else if ("MAC_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
					mac_btle = parser.getAttributeValue(1);
				}
				else if ("ID_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
					btle_id  = Long.parseLong(parser.getAttributeValue(1));
				}
				else if ("NAME_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
					tag = parser.getAttributeValue(1);
				}
				else if ("POW_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
					btle_power = Integer.parseInt(parser.getAttributeValue(1));
				}
				
				else if ("STORE_LINK".equalsIgnoreCase(parser.getAttributeValue(0))) {
					store_link = parser.getAttributeValue(1);
				}else if ("PUSH_LINK".equalsIgnoreCase(parser.getAttributeValue(0))) {
					push_link = parser.getAttributeValue(1);
				}else if ("PUSH_NAME".equalsIgnoreCase(parser.getAttributeValue(0))) {
					push_name = parser.getAttributeValue(1);
				}
				
				//ibeacon info
				else if ("IBEACON_PREFIX".equalsIgnoreCase(parser.getAttributeValue(0))) {
					ibeaconPrefix = parser.getAttributeValue(1);
				}
				else if ("IBEACON_UUID".equalsIgnoreCase(parser.getAttributeValue(0))) {
					ibeaconUuid = parser.getAttributeValue(1);
				}
				else if ("IBEACON_MAJOR".equalsIgnoreCase(parser.getAttributeValue(0))) {
					ibeaconMajor = parser.getAttributeValue(1);
				}
				else if ("IBEACON_MINOR".equalsIgnoreCase(parser.getAttributeValue(0))) {
					ibeaconMinor = parser.getAttributeValue(1);
				}
				else if ("IBEACON_1MTXPOWER".equalsIgnoreCase(parser.getAttributeValue(0))) {
					ibeacon1mtxpower= Integer.parseInt(parser.getAttributeValue(1));
				}				
				
				
				else if ("FLOOR".equalsIgnoreCase(parser.getAttributeValue(0))) {
					// The floor is resolved among loaded floors, so floors must be imported first;
					// with no match floor stays null while title still holds the number.
					int floorId = Integer.parseInt(parser.getAttributeValue(1));
					title = String.valueOf(floorId);
					for (MapDataBase c : floors) {
						if (c.floorNumber == floorId) {
							floor = c;
							break;
						}
					}
				}
				// Moves to the tag's END_TAG, so each tag element must be empty.
				parser.nextTag();	
			} else {
				skipElement(parser);
			}
		}
		Beacon b = new Beacon();
		if (store_link != null) { 
			b.store_link = store_link;
		}
		if (push_link != null) { 
			b.push_link = push_link;
		}
		
		if (push_name != null) {
			b.push_name = push_name;
		}
		
		// Other iBeacon fields may be null; only the prefix decides whether IBeaconInfo is built.
		if (ibeaconPrefix != null) {
			b.ibeaconInfo = new IBeaconInfo(ibeaconPrefix, ibeaconUuid,ibeaconMajor,ibeaconMinor,ibeacon1mtxpower);
		}
		
		// Type 1 needs a Wi-Fi id, type 2 a BTLE id and type 3 both; any other case returns null
		// and discards the links and iBeacon info gathered.
		if (n == 1 && id != 0) {
			b.lon = lon;
			b.lat = lat;
			b.floor = floor;
			b.label = mac;
			b.wifiId = id;
			b.description = ssid;
			b.rank = power;
			b.beaconType = n;
			b.title = title;
			return b;
		}
		else if (n == 2 && btle_id != 0) {
			b.lon = lon;
			b.lat = lat;
			b.floor = floor;
			b.key = mac_btle;
			b.btleId = btle_id;
			b.tag = tag;
			b.accuracy = btle_power;
			b.beaconType = n;
			b.title = title;
			return b;
		}
		else if (n == 3 && btle_id != 0 && id != 0) {
			b.lon = lon;
			b.lat = lat;
			b.floor = floor;
			b.label = mac;
			b.wifiId = id;
			b.description = ssid;
			b.rank = power;
			b.key = mac_btle;
			b.btleId = btle_id;
			b.tag = tag;
			b.accuracy = btle_power;
			b.beaconType = n;
			b.title = title;
			return b;
		}
		else
			return null;
	}
	
	/**
	 * Only the floor list is cleared; labels, route nodes, transfer regions and regionsByName
	 * stay.
	 */
	public void clearFloors() {
		floors.clear();
	}
	
	/**
	 * Removes through the iterator so removal during the loop is allowed; every floor with that
	 * number goes, and labels are not rebuilt.
	 */
	public void removeFloor(int n_floor) {
		for (Iterator<MapDataBase> it = floors.iterator(); it.hasNext();) {
			MapDataBase c = it.next();
			if (c.floorNumber == n_floor)
				it.remove();
		}
	}	
	
	/**
	 * Filled from each imported floor's region map; equal names keep the region from the later
	 * floor.
	 */
	HashMap<String, LocationRegion> regionsByName = new HashMap<String, LocationRegion>();
	
}
