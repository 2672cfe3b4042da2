/*
 * Loads one floor's map data from a folder of XML files and matches live WiFi or beacon scans
 * against the stored fingerprints. The constructor runs loadIndex, which reads the AP and beacon
 * lists (sorted for binary search), then index.xml (or map.xml as a fallback), then loadMapFiles,
 * which parses path, region and boundary files through the shared parseMapXml and links path nodes
 * to regions. Fingerprints are read later by loadFingerprintsAsync on a worker thread, and
 * startedCount/finishedCount track the files it reads. locateByWifi and locateByBeacon return
 * empty lists while startedCount is non-zero. parsedNodes is shared between the parse methods, so
 * node refs in a way resolve only against nodes parsed earlier in the same file.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a floor map database, loaded from the XML files of a map folder.
 */
class MapDatabase implements Comparable{
	
	/** Code of wifi-based localization. */
	private static final int MODE_WIFI = 0;
	
	/** Code of region. */
	private static final int MODE_REGION = 1;
	
	/** Code of path. */
	private static final int MODE_PATH = 2;
	
	/** Code of boundary. */
	private static final int MODE_BOUNDARY = 3;
	
	
	/** is fingerprinting complete */
	boolean complete = false;
	
	/** priority for ordering map databases (smaller comes first). */
	int priority;
	
	/** name of this map database (e.g. map ID) */
	String name;
	
	/** a text description of this map database */
	String description;
	
	/** this the folder name where this database is located */
	String folderName;

	/**
	 * Floor plan whose dataDir is the parent folder of folderName; loadIndex and loadMapFiles both
	 * resolve the database directory through it.
	 */
	private FloorPlan config;
	
	/** loading state */
	private boolean loaded=false;

	/** true when the fingerprints of this map database are loaded */
	private boolean ready=false;
	
	/** started counts for threads */
	private int startedCount=0;
	
	/** finished counts for threads */
	private int finishedCount=0;
	
	/** Directory of this map database. */
	private File directory = null;
	
	/** File name of specified fingerprint file. */
	private String fingerprintFileName = null;
	
	private String scratchName = null;
	
	/** Wifi Matcher for localization. */
	ScanFilter wifiMatcher = null;
	
	/** Filter for Beacon MacAddress. */
	NodeFilter beaconMatcher = null;
	
	/** Loaded wifi AP database. */
	List<ApKey> wifiAps = new ArrayList<ApKey>();
	
	/** Loaded beacon database. */
	List<Beacon> beacons = new ArrayList<Beacon>();


	/** WiFi and Beacon fingerprints database (fingerprint is a cluster of fingerprint nodes obtained during site survey). */
	List<List<FingerprintNode>> fingerprintGroups = Collections
			.synchronizedList(new ArrayList<List<FingerprintNode>>());
	
	/** Location list, as extracted by {@link #buildWifiClusters} and {@link #buildBeaconClusters} methods. */
	List<FingerprintNode.Cluster> locations = new ArrayList<FingerprintNode.Cluster>();

	/** Segments list, as extracted by {@link #parseBoundary}. */
	List<SAILS.Segment> segments = null;
	
	/** List of tag types. */
	List<String> types = new ArrayList<String>();
	
	/** List of regions. */
	List<LocationRegion> regions = new ArrayList<LocationRegion>();
	
	/** List of zones. */
	List<LocationRegion> zones = new ArrayList<LocationRegion>();
	
	/** List of buildings. */
	List<LocationRegion> buildings = new ArrayList<LocationRegion>();
	
	/** List of facilities. */
	List<LocationRegion> facilities = new ArrayList<LocationRegion>();
	
	/** List of stores. */
	List<LocationRegion> stores = new ArrayList<LocationRegion>();
	
	/** List of transfer areas. */
	List<LocationRegion> transfers = new ArrayList<LocationRegion>();
	
	/** List of gateways. */
	List<LocationRegion> gateways = new ArrayList<LocationRegion>();
	
	/** Hash Map of regions to be searched by their unique IDs. */
	HashMap<String, LocationRegion> regionsByUuid = new HashMap<String, LocationRegion>();
	
	/** Tree set of Magic Nodes. */
	TreeSet<TagRecord> magicNodes = new TreeSet<TagRecord>(new MagicNodeComparator());

	TreeSet<MagicNode> nodeSet=null;
	
	TreeSet<MagicNode> nodeSetByLevel=null;
	
	List<TagRecord> magicNodeList=new ArrayList<TagRecord>();

	/**
	 * Path graph nodes from path.xml, added by parseMapXml in path mode and linked to each other
	 * by parsePath. assignRegionNodes, findNearestGeoNode and buildRoute scan this list linearly,
	 * and clearData sets it to null.
	 */
	List<PathFinder.PixelNode> gridNodes=new ArrayList<PathFinder.PixelNode>();
	
	/**
	 * One point list per path way, in nd order, each point built from a node's getY then getX; a
	 * way whose refs all fail to resolve still adds an empty list.
	 */
	List<List<GeoPoint>> pathPoints=new ArrayList<List<GeoPoint>>();
	
	/** Map scale . */
	double mapScale = 1.0;
	
	/** Map Orientation. */
	float mapOrientation = 0.0f;
	
	/** Path to the vector map file. */
	File vectorMapFile = null;

	/** Path to the JPEG map file. */
	File jpgMapFile = null;
	
	double originX;
	/** Map level. */
	int mapLevel;
	/** Map center longitude. */
	double centerLon;
	/** Map center latitude. */
	double centerLat;
	/** Map rotation */
	float mapRotation;	


	/**
	 * Nodes of the file currently being parsed, recreated at the start of each parseMapXml call;
	 * findNodeById searches it, and readRegionXml and readWayXml set it to null when they finish.
	 */
	private List<SAILS.TaggedNode> parsedNodes=null;

	/**
	 * Stores identity and ordering fields, then loads the index and map files at once. Any
	 * exception from loading is logged and swallowed, so the object can exist with loaded still
	 * false and empty lists.
	 */
	MapDatabase(FloorPlan config, String id, String nm, String desc,
				 int priority) {
		this.name=id;
		this.folderName=nm;
		this.description=desc;
		this.priority=priority;
		this.config=config;
		try {
			// Must run after config is assigned, because loadIndex resolves the folder through
			// getConfig().dataDir.
			loadIndex();
		} catch (Exception ex) {
			Log.e("xml", "map database:"+folderName+" read error");
			ex.printStackTrace();
		}
	}

	/**
	 * Drops the last extension from the file name, e.g. "data/rss.xml" becomes "data/rss" and
	 * "rss.xml" becomes "rss". An existing directory, a name with no dot, or a name whose only dot
	 * is its first character such as ".xml" comes back unchanged.
	 */
	static String stripExtension(String path) {
		File file = new File(path);
		if (file.isDirectory())
			return path;
		String name = file.getName();
		int k = name.lastIndexOf('.');
		if (k <= 0)
			return path;
		File dir = new File(file.getParent(), name.substring(0, k));
		return dir.getPath();
	}

	/**
	  * Parses map XML (path, region, boundary etc.) for specified task mode.
	  * Elements are parsed until reaching depth zero after finding start tag.
	  *
	  * @param parser Initialized XML Pull Parser to parse a map XML file.
	  * @param mode  Integer value which indicates the content of XML map file.
	  * @return List of parsed Tagged Nodes.
	  */
	 private List<SAILS.TaggedNode> parseMapXml(XmlPullParser parser, int mode) throws XmlPullParserException, IOException {
		// A fresh node list per call means refs in a way can match only nodes from this same file,
		// and those nodes must come before the way. Boundary mode also starts a new segment list,
		// replacing any from an earlier load.
		parsedNodes = new ArrayList<SAILS.TaggedNode>();
		if (mode == MODE_BOUNDARY)
			segments = new ArrayList<SAILS.Segment>();
		// The caller must already have moved the parser onto the root start tag with nextTag, or
		// require throws.
		parser.require(XmlPullParser.START_TAG, "", "osm");
		// Walks the direct children of the root; unhandled elements are consumed whole by
		// skipElement, so the loop ends at the root's own end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			// Starts by looking for the node tag
			if (name.equals("node")) {
				if (mode == MODE_WIFI || mode == MODE_REGION ||mode==MODE_BOUNDARY) {
					SAILS.TaggedNode node = parseTaggedNode(parser);
					parsedNodes.add(node);
				}

				// Path nodes go to gridNodes, which this method does not clear, so each call
				// appends to the nodes already there.
				if(mode==MODE_PATH){
					gridNodes.add(parseGeoNode(parser));
				}
			} else if (name.equals("way")) {
				 if (mode == MODE_WIFI) {
					SAILS.TaggedNode way = parseWay(parser);
					if (way != null)
						parsedNodes.add(way);
				} else if (mode == MODE_REGION) {
					LocationRegion region = parseRegion(parser);
					if (region != null) {
						// label is never null here, since parseRegion starts it as "". A "#ZONE"
						// region goes only into zones: it is not added to regions, the typed lists
						// or regionsByUuid.
						if (region.label.equals("#ZONE"))
							zones.add(region);
						else {
							String region_type = region.type;
							if (region_type != null) {
								// Inserting at the binary-search point keeps types sorted and free
								// of duplicates; e.g. with types [building, store], "gateway"
								// gives k = -2 and is inserted at index 1.
								int k = Collections.binarySearch(types,
										region_type);
								if (k < 0)
									types.add(-k - 1, region_type);
								// A region lands in at most one typed list because its type equals
								// one string, while every non-zone region is added to regions
								// whatever its type.
								if (region.type.equals("facility"))
									facilities.add(region);
								if (region.type.equals("building"))
									buildings.add(region);
								if (region.type.equals("store"))
									stores.add(region);
								if (region.type.equals("transfer"))
									transfers.add(region);
								if (region.type.equals("gateway"))
									gateways.add(region);
							}
							regions.add(region);
							String uuid = region.uuid;
							// A later region with the same uuid replaces the earlier one in the
							// map, though both stay in regions.
							if (uuid != null)
								regionsByUuid.put(uuid, region);
						}
					}
				} else if(mode==MODE_PATH){
					parsePath(parser);
				}else if(mode==MODE_BOUNDARY){
					parseBoundary(parser);
				}
			} else {
				skipElement(parser);
			}
		}
		return parsedNodes;
	}


	/**
	 * Linear scan of gridNodes, so duplicate ids resolve to the first node added; with n nodes and
	 * m refs a path file costs about n times m comparisons.
	 */
	private PathFinder.PixelNode findGeoNodeById(int id) {
		if(gridNodes==null)
			return null;

		for(PathFinder.PixelNode gn:gridNodes){
			if(gn.id==id) return gn;
		}
		return null;
    }
	/**
	 * Looks for tagged nodes.
	 * @param id id of specified node.
	 * @return  the node.
     */
	 
	private SAILS.TaggedNode findNodeById(int id) {
		// Null after readRegionXml or readWayXml has finished, in which case no ref can resolve.
		if(parsedNodes==null)
			return null;

    	for (SAILS.TaggedNode n : parsedNodes) {
        	if (n.id == id) return n;
        }
        return null;    	
    }

	/**
	 * Attributes missing from the node keep their default of 0, and child elements are skipped,
	 * leaving the parser on the node's end tag.
	 */
	private PathFinder.PixelNode parseGeoNode(XmlPullParser parser) throws XmlPullParserException, IOException {
		int id=0;
		double lon=0.0;
		double lat=0.0;

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if(parser.getAttributeName(i).equals("id")){
				id = Integer.parseInt(parser.getAttributeValue(i));
			}

			else if(parser.getAttributeName(i).equals("lon"))
				lon=Double.parseDouble(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equals("lat"))
				lat=Double.parseDouble(parser.getAttributeValue(i));
		}
		// Consuming the children here lets parseMapXml's loop resume right after this node.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			skipElement(parser);
		}
		return new PathFinder.PixelNode(id,lon,lat);
	}

    /**
     * Parses tagged node of specified task mode.
     * @param parser  Initialized XML Pull Parser to parse a map XML file.
     * @return Tagged SAILS Node.
     */
	 
	private SAILS.TaggedNode parseTaggedNode(XmlPullParser parser) throws XmlPullParserException, IOException {
		// weight is never changed in this method, so every tagged node built here carries 0.0;
		// type and macStr stay "" when their tags are absent.
		int id=0;
		double lon=0.0;
		double lat=0.0;
		String type = "";
		// MAC address
		String macStr = "";
		double weight = 0.0;
		double altitude = 0.0;

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if(parser.getAttributeName(i).equals("id")){
				id = Integer.parseInt(parser.getAttributeValue(i));
			}

			else if(parser.getAttributeName(i).equals("lon"))
				lon=Double.parseDouble(parser.getAttributeValue(i));
			else if(parser.getAttributeName(i).equals("lat"))
				lat=Double.parseDouble(parser.getAttributeValue(i));
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("tag")) {
				// Tag elements are read by position: attribute 0 is the key, compared ignoring
				// case, and attribute 1 is the value; keys other than these three are ignored.
				if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
					// Save the type
					type = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0)
						.equalsIgnoreCase("mac_address")) {
					// Save the MAC address
					macStr = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase(
						"height")) {
					// Save the altitude
					altitude = Double.parseDouble(parser.getAttributeValue(1));
				}
				// End the tag
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}
		// The parser is on the node's end tag here, so the caller's loop continues with the next
		// sibling.
		return new SAILS.TaggedNode(id, type, lon, lat, macStr, weight, altitude);
	}


	/**
	 * Turns consecutive nd refs into segments, e.g. refs A, B, C give A-B and B-C. If the first
	 * ref does not resolve, prev stays null and the next ref becomes the start. A later ref that
	 * does not resolve is skipped with prev kept, so A, missing, C gives the single segment A-C.
	 */
	private void parseBoundary(XmlPullParser parser) throws XmlPullParserException, IOException {
		SAILS.TaggedNode prev = null, next = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("nd")) {
				// check all attributes of tag nd
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					// get the next one
					if (parser.getAttributeName(i).equals("ref")) {
						if (prev == null)
							prev = findNodeById(Integer
									.parseInt(parser.getAttributeValue(i)));
						else {
							next = findNodeById(Integer.parseInt(parser
									.getAttributeValue(i)));
							if (next != null) {
								segments.add(new SAILS.Segment(prev.longitude,
										prev.latitude, next.longitude,
										next.latitude));
								prev = next;
							}
						}
					}
				}
				// nd elements carry no children, so this moves from the nd start tag to its end
				// tag.
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}
	}

	private void parsePath(XmlPullParser parser) throws XmlPullParserException, IOException {
		PathFinder.PixelNode prev=null,next=null;
		List<GeoPoint> arr=new ArrayList<GeoPoint>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("nd")) {
				// check all attributes of tag nd
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					// get the next one
					if (parser.getAttributeName(i).equals("ref")) {
						// prev takes the previous ref's result even when that was null, so a
						// missing ref breaks the chain. Refs A, missing, C put A and C into the
						// point list but link neither to the other.
						prev=next;
						next = findGeoNodeById(Integer.parseInt(parser
								.getAttributeValue(i)));
						if(next!=null)
							arr.add(new GeoPoint(next.getY(),next.getX()));
						if(prev!=null&&next!=null){
							// Links are added both ways, so the graph is undirected for
							// PathFinder.
							prev.neighbors.add(next);
							next.neighbors.add(prev);
						}

					}
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}
		// The way's point list is stored even when empty.
		pathPoints.add(arr);
	}

    /**
     * Parses region.
     * @param parser  Initialized XML Pull Parser to parse a map XML file.
     * @return Location region.
     */
	 
	private LocationRegion parseRegion(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Regions are linked back to this database, and label starts as "" so later label code can
		// compare and append without a null check.
		LocationRegion region = new LocationRegion();
		List<SAILS.GeoNode> unpacked = new ArrayList<SAILS.GeoNode>();

		
		region.mapDatabase = this;
		region.label = "";

    	// check the id attribute
        if (parser.getAttributeValue(0).equalsIgnoreCase("id")) {
        	region.id = Long.parseLong(parser.getAttributeValue(1));
        }
        while (parser.next() != XmlPullParser.END_TAG) {          
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } 
            String name = parser.getName();
            if (name.equals("tag")) {
            	// The first matching key wins. label1 sets the label, and label2 and label3 append
            	// to it in document order, e.g. label1 "Gate" then label2 " A" gives "Gate A".
            	if(parser.getAttributeValue(0).equalsIgnoreCase("label")) {
            		region.label = parser.getAttributeValue(1);
            	}
            	else if(parser.getAttributeValue(0).equalsIgnoreCase("level")){
            		// Byte.parseByte limits level to -128..127, and a value outside that range
            		// throws NumberFormatException out of the parse.
            		region.level = Byte.parseByte(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("errordistance")){
            		region.fusionCoefficient = Double.parseDouble(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("trilateration")){
            		region.valid = Boolean.parseBoolean(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("url")){
            		region.url = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("uuid")){
            		region.uuid = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("chinese_t")){
            		region.chinese_t = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("chinese_s")){
            		region.chinese_s = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("english")){
            		region.english = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("japanese")){
            		region.japanese = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("type")){
            		region.type = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("subtype")){
            		region.subtype= parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("label") || parser.getAttributeValue(0).equalsIgnoreCase("label1")){
            		region.label= parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("label2")){
            		region.label += parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("label3")){
            		region.label += parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("self")){
            		region.self= Integer.parseInt(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("panorama")){
            		region.panorama= parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("angle")){
            		region.angle= Double.parseDouble(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("goto")){
            		// Whitespace is removed and the list is split on commas, e.g. " 12, 15 " adds
            		// 12 and 15. A bad entry stops the loop and is only printed, so "3,x,5" adds
            		// just 3, and an empty value adds nothing.
            		try {
						String str = parser.getAttributeValue(1);
						str = str.replaceAll("\\s", "");
						String[] goTolist = str.split(",");
						for (String node : goTolist){
							region.goToList.add(Integer.parseInt(node));
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
            	}

                parser.nextTag();
            } else if(name.equals("nd")) {
            	for (int i = 0; i < parser.getAttributeCount(); i++) {
            		if (parser.getAttributeName(i).equals("ref")) {
            			// Refs resolve against nodes parsed earlier in the same region file; a ref
            			// that does not resolve is dropped, leaving the polygon with fewer
            			// vertices.
            			SAILS.TaggedNode node = findNodeById(Integer.parseInt(parser.getAttributeValue(i)));
            			if (node != null)
            				unpacked.add(new SAILS.GeoNode(node.longitude, node.latitude));
            		}
            	}
            	parser.nextTag();
            } else {
                skipElement(parser);
            }

        }
        // Vertices are kept in nd order, which defines the polygon outline that isInRegion later
        // tests against.
        region.setVertexList(unpacked);
        return region;    	
    }
    /**
     * Parses tagged node way.
     * @param parser  Initialized XML Pull Parser to parse a map XML file.
     * @return Tagged node.
     */

	private SAILS.TaggedNode parseWay(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The way's id attribute is not read, so id stays 0. Only the first two nd refs matter:
		// the way's position is its first node, and value is the bearing from the first node to
		// the second.
		int id=0;
		double lon=0.0;
		double lat=0.0;
		String type = "";
		// MAC address
		String macStr = "";
		int nodeIndex = 0;
		double value = 0.0;

		double altitude = 0.0;
		double length = 0.0;
		SAILS.TaggedNode node0 = null;
		SAILS.TaggedNode node1 = null;
		
		boolean include = true;
		while (parser.next() != XmlPullParser.END_TAG) {          
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals("tag")) {
                if(parser.getAttributeValue(0).equalsIgnoreCase("type")) {
                	// save the type
                	type = parser.getAttributeValue(1);
                } else if (parser.getAttributeValue(0).equalsIgnoreCase("mac_address")) {
                	macStr = parser.getAttributeValue(1);	
                } 
                else if (parser.getAttributeValue(0).equalsIgnoreCase("height")) {
                	// save the altitude
                	altitude = Double.parseDouble(parser.getAttributeValue(1));
                }
                else if (parser.getAttributeValue(0).equalsIgnoreCase("length")){
                	length = Double.parseDouble(parser.getAttributeValue(1));
                }
                
            	//end the tag
                parser.nextTag();
            } else if (name.equals("nd")) {
            	// check all attributes of tag nd
            	for (int i = 0; i < parser.getAttributeCount(); i++) {
            		// get the next one
            		if (parser.getAttributeName(i).equals("ref")) {
            			// nodeIndex counts every nd element, including one without a ref
            			// attribute, so such an element still uses up a slot.
            			if (nodeIndex == 0) node0 = findNodeById(Integer.parseInt(parser.getAttributeValue(i)));
            			if (nodeIndex == 1) node1 = findNodeById(Integer.parseInt(parser.getAttributeValue(i)));
            		}
            	}
                nodeIndex++;
            	// end the tag
            	parser.nextTag();
            } else {
                skipElement(parser);
            }
		}
		
		if (node0 != null) {
        	lon = node0.longitude;
            lat = node0.latitude;
			if (node1 != null) {
				value = SAILSLocationManager.bearingBetween(
						lon, lat,
						node1.longitude, node1.latitude);
				// A "scale" way sets mapScale to the real distance divided by its length, e.g.
				// haversineDistance 20 and length 40 give 0.5, which makes distanceMeters double
				// every later distance. The way is returned as null even when length is 0, and
				// then the scale stays unchanged.
				if (type.equalsIgnoreCase("scale")) {
					include = false;
					if (length != 0.0) {
						double realDistance = SAILSLocationManager.haversineDistance(
								node0.longitude, node0.latitude,
								node1.longitude, node1.latitude);

						mapScale = realDistance / length;
						mapOrientation = (float)value;	
					}
				}				
            }		
		}

		// A scale way with fewer than two resolved nodes never reaches the scale branch, so it is
		// returned as an ordinary node with value 0.
		if (include) {
			return new SAILS.TaggedNode(id, type, lon, lat, macStr, value, altitude);
        } else 
			return null;
	}

	/**
	 * Consumes an element with all its nested content by counting depth, e.g. for <a><b/></a>
	 * depth goes 1, 2, 1, 0. The parser is left on the element's own end tag, so callers must not
	 * call nextTag afterwards. It throws IllegalStateException unless it is called on a start tag.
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

	/**
	 * True only after loadMapFiles has found a readable directory; a folder that is missing or
	 * unreadable leaves it false.
	 */
	boolean isLoaded()
	{
		return loaded;
	}

	/** Marks this map database as ready. */
	public void markReady() {
				ready=true;			
	}

	// reset thread monitor for reloading
	synchronized void reset()
	{
		startedCount=0;
		finishedCount=0;
	}

	// notify Map Database a Runnable task is started
	synchronized void startTask()
	{
		startedCount++;
	}

	// notify Map Database a Runnable task is finished
	synchronized void finishTask()
	{
		finishedCount++;
	}

	synchronized int getStartedCount()
	{
		return startedCount;
	}

	synchronized int getFinishedCount()
	{
		return finishedCount;
	}

	// check all started threads are finished
	synchronized boolean allTasksFinished()
	{
		// Also true when nothing was started, since both counts are then 0.
		return(finishedCount==startedCount);
	}

	// locate by WiFi scan results (at most 5 APs after filtering)
	List<FingerprintNode.Candidate> locateByWifi(List<ScanResult> scanList)
	{
		// Keeps at most five scan results through wifiMatcher, drops APs not in wifiAps, then
		// matches every node of the WiFi groups and returns the candidates in sorted order.
		List<ScanResult> filtered;
		// require all threads finish
		if(startedCount!=0)
		{
			return new ArrayList<FingerprintNode.Candidate>();
		}
		filtered = wifiMatcher.topN(scanList,5);
		List<ApKey> wlanAps=new ArrayList<ApKey>();
		List<Double> wlanRssi=new ArrayList<Double>();

		for(ScanResult s:filtered){
			long macaddr= ApKey.parseMac(s.BSSID);
			// Relies on wifiAps being sorted by readWifiApList; ApKey's own ordering decides which
			// entry matches the scan's BSSID and SSID.
			int k=Collections.binarySearch(wifiAps,new ApKey(macaddr,s.SSID));
			if(k>=0)
			{
				wlanAps.add(wifiAps.get(k));
				// wlanAps and wlanRssi stay parallel: index i of one belongs with index i of the
				// other.
				wlanRssi.add((double)s.level);
			}
		}
		List<FingerprintNode.Candidate> matched=new ArrayList<FingerprintNode.Candidate>();
		for(List<FingerprintNode> group:fingerprintGroups)
		{
			// A group's kind is decided by its first node; type 0 means WiFi, as set in
			// parseFingerprintNodes.
			FingerprintNode p=group.get(0);
			if(p.type!=0) continue;
			for(FingerprintNode pp:group)
			{
				FingerprintNode.Candidate c=pp.matchWifi(wlanAps, wlanRssi);
				// Double.MAX_VALUE is the no-match value, so those candidates are left out.
				if(c.dist!=Double.MAX_VALUE)
				{
					c.owner=this;
					// Sorted insertion keeps matched ordered by the Candidate ordering; a
					// candidate that compares equal to one already present is not added, so the
					// first one found is kept.
					int k=Collections.binarySearch(matched,c);
					if(k<0)
						matched.add(-k-1, c);
				}
			}
		}
		return matched;
	}

	/**
	 * Same flow as locateByWifi for type 1 groups: up to five beacons pass beaconMatcher, unknown
	 * ones are dropped, and the smoothed value of each is matched against every beacon fingerprint
	 * node.
	 */
	List<FingerprintNode.Candidate> locateByBeacon(List<SmoothedBeacon> scanList)
	{
		List<SmoothedBeacon> filtered;
		// require all threads finish
		if(startedCount!=0)
		{
			return new ArrayList<FingerprintNode.Candidate>();
		}
		filtered = beaconMatcher.filterUpTo(scanList,5);
		List<Beacon> scanBeacons=new ArrayList<Beacon>();
		List<Double> scanPwd=new ArrayList<Double>();
		for(SmoothedBeacon s:filtered){
			// Searches with the same ByBTLEIdComparator that sorted beacons in readBeaconList,
			// which the binary search needs.
			int k=Collections.binarySearch(beacons,s.beacon,new Beacon.ByBTLEIdComparator());
			if(k>=0)
			{
				scanBeacons.add(beacons.get(k));
				scanPwd.add(s.getSmoothedValue());
			}
		}
		List<FingerprintNode.Candidate> matched=new ArrayList<FingerprintNode.Candidate>();
		for(List<FingerprintNode> group:fingerprintGroups)
		{
			FingerprintNode p=group.get(0);
			if(p.type!=1) continue;
			for(FingerprintNode pp:group)
			{
				FingerprintNode.Candidate c=pp.matchBeacon(scanBeacons,scanPwd);
				if(c.dist!=Double.MAX_VALUE)
				{
					c.owner=this;
					int k=Collections.binarySearch(matched,c);
					if(k<0)
						matched.add(-k-1, c);
				}
			}
		}
		return matched;	

	}

    FloorPlan getConfig() {
    	return config;
	}

	/**
	 * check map database is ready for localization
	 * @return whether map database is prepared
     */
	synchronized boolean isReady() {
		return ready;
	}

	// clear data to free memory
	void clearData() {
		fingerprintGroups = null;
		regions = null;
		regionsByUuid = new HashMap<String, LocationRegion>();
		gridNodes=null;
	}

	// unload all work data (leave index data)
	void unload() {
		// Keeps index, path and region data and clears only ready and the groups, so
		// loadFingerprintsAsync will read the files again.
		fingerprintGroups = null;
		ready = false;
	}

    // this method will load data into memory (including work data)
    void loadMapFiles() throws FileNotFoundException {
		File f;

		directory = f = new File(getConfig().dataDir, folderName);
		if (f.isDirectory() && f.canRead()) {
			// Load the path data
			f = new File(f, "path.xml");
			if (f.exists()) {
				InputStream is = new FileInputStream(f);
				InputStreamReader reader = new InputStreamReader(is);
				readPathXml(reader);
			}
			// Load the region data
			f = new File(f.getParent(),"region.xml");
			if (f.exists()) {
				InputStream is = new FileInputStream(f);
				InputStreamReader reader = new InputStreamReader(is);
				readRegionXml(reader);
			}

			// Load the boundary data
			f = new File(f.getParent(),"boundary.xml");
			if (f.exists()) {
				InputStream is = new FileInputStream(f);
				InputStreamReader reader = new InputStreamReader(is);
				readBoundaryXml(reader);
			}
			// With no path.xml gridNodes stays empty, and no region receives path nodes.
			assignRegionNodes();

			loaded=true;
		}
	}


    /**
     * Loads the WiFi and Bluetooth AP lists and the floor index, then the map files.
     *
     * @return whether the map database was found and loaded
     */
    boolean loadIndex() throws XmlPullParserException, IOException {
		// Returns false when the folder is missing or unreadable, or when it has neither index.xml
		// nor map.xml; otherwise the map files are loaded before it returns true.
		File f;

		directory = f = new File(getConfig().dataDir, folderName);
		if (f.isDirectory() && f.canRead()) {
			// load wifi AP list
			f = new File(directory, "aplist.xml");
			if (f.exists()) {
				InputStream is = new FileInputStream(f);
				InputStreamReader reader = new InputStreamReader(is);
				readWifiApList(reader);
			}
			// The matcher is rebuilt from wifiAps even when aplist.xml is absent, in which case it
			// has no rules.
			wifiMatcher = new ScanFilter();
			for (ApKey key : wifiAps)
				wifiMatcher.addRule(key.id, key.name, null, 1);

			//load beacon list
			f = new File(directory, "btaplist.xml");
			if (f.exists()) {
				InputStream is = new FileInputStream(f);
				InputStreamReader reader = new InputStreamReader(is);
				readBeaconList(reader);
			}
			// One rule per listed beacon keyed by btleId, so locateByBeacon only passes beacons
			// from btaplist.xml.
			beaconMatcher = new NodeFilter();
			for (Beacon beacon : beacons)
				beaconMatcher.addRule(beacon.btleId, null, 1);

			// load index file (map file names, fingerprint file name, parameters)
			f = new File(directory, "index.xml");
			if (f.exists()) {
				// load structural index
				InputStream is = new FileInputStream(f);
				InputStreamReader reader = new InputStreamReader(is);
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(reader);
				pullParser.nextTag();
				// The index root must be sailsfloor; floor elements are read and any other child
				// is skipped.
				pullParser.require(XmlPullParser.START_TAG, "",
						"sailsfloor");
				while (pullParser.next() != XmlPullParser.END_TAG) {
					if (pullParser.getEventType() != XmlPullParser.START_TAG)
						continue;
					if (pullParser.getName().equals("floor")) {
						String type = null;
						String filepath = null;
						while (pullParser.next() != XmlPullParser.END_TAG) {
							if (pullParser.getEventType() != XmlPullParser.START_TAG)
								continue;
							String inner = pullParser.getName();

							if(inner.equals("read")){
								// Both values are reset per read element, so one element's
								// attributes never carry over to the next.
								filepath=type=null;
								for(int i=0;i<pullParser.getAttributeCount();i++){
									if(pullParser.getAttributeName(i).equals("filepath"))
										filepath=pullParser.getAttributeValue(i);
									else if(pullParser.getAttributeName(i).equals("type"))
										type=pullParser.getAttributeValue(i);
								}
								// File paths in the index are relative to the database directory;
								// fingerprintFileName keeps the relative string, which
								// loadFingerprintsAsync later turns into a name prefix.
								f=new File(directory,filepath);
								if(type.equals("vectormap")){
									vectorMapFile =f;
								}
								else if(type.equals("jpgmap")){
									jpgMapFile =f;
								}
								else if(type.equals("fingerprintlist")){
									fingerprintFileName=filepath;
								}

							}
							// read a parameter
							else if(inner.equals("parameter")){

								if (pullParser.getAttributeCount() != 0) {
									if (pullParser.getAttributeName(0).equals(
											"map_orientation")) {
										mapOrientation = Float
												.parseFloat(pullParser
														.getAttributeValue(0));
									} else if (pullParser.getAttributeName(0)
											.equals("map_scale")) {
										mapScale = Double.parseDouble(pullParser
												.getAttributeValue(0));
									} else if (pullParser.getAttributeName(0)
											.equals("map_level")) {
										mapLevel = Integer.parseInt(pullParser
												.getAttributeValue(0));
									} else if (pullParser.getAttributeName(0)
											.equals("map_center_lon")) {
										centerLon = Double
												.parseDouble(pullParser
														.getAttributeValue(0));
									} else if (pullParser.getAttributeName(0)
											.equals("map_center_lat")) {
										centerLat = Double
												.parseDouble(pullParser
														.getAttributeValue(0));
									} else if (pullParser.getAttributeName(0)
											.equals("map_rotation")) {
										mapRotation = Float
												.parseFloat(pullParser
														.getAttributeValue(0));
									}
								}
							}
							else {
								// skipElement already leaves the parser on the skipped element's
								// end tag, so continue bypasses the nextTag below, which would
								// otherwise move one tag too far.
								skipElement(pullParser);
								continue;
							}
							// read and parameter elements have no children, so this moves from
							// their start tag to their end tag.
							pullParser.nextTag();
						}
					} else {
						skipElement(pullParser);// pass other types.
					}
				}
			} else {
				// without an index, fall back to map.xml with the default fingerprint file
				if (!new File(directory, "map.xml").exists())
					return false;
				// With no index, map.xml is used as the vector map and "rss.xml" as the
				// fingerprint file name.
				vectorMapFile = new File(directory, "map.xml");
				fingerprintFileName = "rss.xml";
				loadMapFiles();
				return true;
			}
			loadMapFiles();
		} else
			return false;
		return true;
	}

	/**
	 * Returns true when the data is already ready or a load is already counted as running, and
	 * false when there is no fingerprint file name or no directory. Otherwise it starts the
	 * background read and returns true at once.
	 */
	synchronized boolean loadFingerprintsAsync(final Handler handler)
	{
		if(isReady() || getStartedCount()!=0) {
			return true;
		}
		if(fingerprintFileName == null || directory==null || !directory.isDirectory())
			return false;

		// Files are chosen by substring: any name containing the prefix and "xml" counts. With
		// fingerprintFileName "rss.xml" the prefix is "rss", which matches "rss.xml" and
		// "rss_2.xml" and also "btrss.xml".
		final String prefix=stripExtension(fingerprintFileName);
		File[] list=directory.listFiles();
		for(File f:list){
			if(f.getName().contains(prefix)&&(f.getName().contains("xml"))){
				// Every matching file is counted before the worker starts, so allTasksFinished
				// cannot become true until the last of them is done. If nothing matches,
				// startedCount stays 0 and ready is never set.
				startTask();
			}
		}

		// Only one Runnable is submitted, so the files are read one after another on a single
		// worker thread.
		final ExecutorService executor = Executors.newFixedThreadPool(10);
		// A new synchronized list replaces the old groups before the worker starts, and
		// readFingerprints adds to it under its lock.
		fingerprintGroups = Collections
				.synchronizedList(new ArrayList<List<FingerprintNode>>());
		complete =false;
		executor.execute(new Runnable(){

			@Override
			public void run() {
				File[] list=directory.listFiles();

				for(final File f:list){
					if(f.getName().contains(prefix)&&(f.getName().contains("xml"))){
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(f);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						// A file that cannot be opened is only printed and never calls finishTask,
						// so finishedCount stays below startedCount, ready stays false, and the
						// locate methods keep returning empty lists.
						if (fis != null) {
							InputStreamReader reader = new InputStreamReader(fis);
							try {
								// A parse error is printed and the file still counts as finished;
								// groups it added before the error stay in the list.
								readFingerprints(reader);
							} catch (Exception e) {
								e.printStackTrace();
							}
							finishTask();
							// After the last counted file: mark ready, zero the counters so the
							// locate methods answer again, shut down the pool, and send one empty
							// message to the handler.
							if (allTasksFinished()) {
								markReady();
								reset();
								executor.shutdown();
								if(handler != null) {
									complete = true;
									Message message = new Message();
									handler.sendMessage(message);
									break;
								}
							}
						}
					}
				}
				// tasks did not finish yet
				if (!complete && handler != null) {
					Message message = new Message();
					handler.sendMessage(message);
				}
			}
		});
		return true;
	}

	boolean hasBtrssFile(){
		if(directory==null) return false;
		// Any name containing both "btrss" and "xml" counts, e.g. "floor_btrss.xml".
		File[] list=directory.listFiles();

		for(File f:list){
			if(f.getName().contains("btrss")&&(f.getName().contains("xml"))){
				return true;
			}
		}
		return false;
	}

	/**
	 * For every WiFi fingerprint node, matches its own AP list against all WiFi nodes, itself
	 * included, keeps the five best candidates, and stores a cluster when there are at least two.
	 * locations is cleared first, and buildBeaconClusters clears it too, so it holds only the last
	 * build's result. The work grows with the square of the node count.
	 */
	void buildWifiClusters() {
		// clear locations
		locations.clear();
		for(List<FingerprintNode> group:fingerprintGroups)
		{
			FingerprintNode p=group.get(0);
			if(p.type!=0) continue;
			for(FingerprintNode pp:group)
			{
				List<FingerprintNode.Candidate> all=new ArrayList<FingerprintNode.Candidate>();
				List<FingerprintNode.Candidate> top=new ArrayList<FingerprintNode.Candidate>();
				// all clusters reference
				for(List<FingerprintNode> group2:fingerprintGroups){
					p=group2.get(0);
					if(p.type!=0) continue;
					for(FingerprintNode pp2:group2){
						FingerprintNode.Candidate c=pp2.matchWifi(pp.apKeys, pp.apRssi);
						if(c.dist!=Double.MAX_VALUE)
						{
							int k=Collections.binarySearch(all,c);
							if(k<0) all.add(-k-1, c);
						}
					}
				}
				// all is sorted by the Candidate ordering, so the first five entries are the best
				// matches.
				int count=0;
				for(FingerprintNode.Candidate c:all){
					top.add(c);
					count++;
					if(count==5) break;
				}
				//require at least 2 nodes in the cluster
				if(top.size()>=2){
					double gx=0.0,gy=0.0;
					double rmse0=0;
					double lon0=top.get(0).lng;
					double lat0=top.get(0).lat;
					for(FingerprintNode.Candidate t:top){
						// RMSE vs. fix point
						rmse0+=Math.pow(distanceMeters(lon0, lat0, t.lng, t.lat), 2);
						gx+=t.lng;
						gy+=t.lat;
					}
					// The first candidate is the fix point and adds 0 to the sum, so the divisor
					// is n - 1; e.g. scaled distances 0, 3 and 4 give sqrt((0+9+16)/2) ≈ 3.54.
					rmse0=Math.sqrt(rmse0/(top.size()-1));
					gx/=top.size();
					gy/=top.size();
					double sqerr=0.0;
					// RMS error vs. cluster center
					for(FingerprintNode.Candidate t:top){
						sqerr+=Math.pow(distanceMeters(gx, gy, t.lng, t.lat), 2);
					}
					// Unlike rmse0, this RMS spread about the mean position divides by the full
					// count, since every candidate adds a real distance.
					sqerr=Math.sqrt(sqerr/top.size());
					FingerprintNode.Cluster c1=new FingerprintNode.Cluster(pp.lng, pp.lat,
							gx,gy,rmse0,sqerr,top);
					locations.add(c1);
				}
			}
		}
	}

	/**
	 * Same clustering as buildWifiClusters but over type 1 groups, matching each node's beacons
	 * and beacon signal values with matchBeacon.
	 */
	void buildBeaconClusters() {
		locations.clear();
		for(List<FingerprintNode> group:fingerprintGroups)
		{
			FingerprintNode p=group.get(0);
			if(p.type!=1) continue;
			for(FingerprintNode pp:group)
			{
				List<FingerprintNode.Candidate> all=new ArrayList<FingerprintNode.Candidate>();
				List<FingerprintNode.Candidate> top=new ArrayList<FingerprintNode.Candidate>();
				// all clusters reference
				for(List<FingerprintNode> group2:fingerprintGroups){
					p=group2.get(0);
					if(p.type!=1) continue;
					for(FingerprintNode pp2:group2){
						FingerprintNode.Candidate c=pp2.matchBeacon(pp.beacons, pp.beaconRssi);
						if(c.dist!=Double.MAX_VALUE)
						{
							int k=Collections.binarySearch(all,c);
							if(k<0) all.add(-k-1, c);
						}
					}
				}
				int count=0;
				for(FingerprintNode.Candidate c:all){
					top.add(c);
					count++;
					if(count==5) break;
				}
				//require at least 2 nodes in the cluster
				if(top.size()>=2){
					double gx=0.0,gy=0.0;
					double rmse0=0;
					double lon0=top.get(0).lng;
					double lat0=top.get(0).lat;
					for(FingerprintNode.Candidate t:top){
						// RMSE vs. fix point
						rmse0+=Math.pow(distanceMeters(lon0, lat0, t.lng, t.lat), 2);
						gx+=t.lng;
						gy+=t.lat;
					}
					rmse0=Math.sqrt(rmse0/(top.size()-1));
					gx/=top.size();
					gy/=top.size();
					double sqerr=0.0;
					// RMS error vs. cluster center
					for(FingerprintNode.Candidate t:top){
						sqerr+=Math.pow(distanceMeters(gx, gy, t.lng, t.lat), 2);
					}
					sqerr=Math.sqrt(sqerr/top.size());
					FingerprintNode.Cluster c1=new FingerprintNode.Cluster(pp.lng, pp.lat,
							gx,gy,rmse0,sqerr,top);
					locations.add(c1);
				}
			}
		}
	}
	
	/**
	 * Replaces wifiAps from an XML file whose root is WiFiAPList. Each ap's id is a decimal MAC
	 * stored as a long and maxholdpwd goes to bestRssi, which is Integer.MIN_VALUE when absent.
	 * Entries with a MAC of 0 or no ssid are dropped.
	 */
	void readWifiApList(InputStreamReader reader) throws XmlPullParserException, IOException {		
		wifiAps = new ArrayList<ApKey>();
		XmlPullParser pullparser = Xml.newPullParser();
		pullparser.setInput(reader);
		pullparser.nextTag();
		pullparser.require(XmlPullParser.START_TAG, "", "WiFiAPList");
		while (pullparser.next() != XmlPullParser.END_TAG) {
			if (pullparser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (pullparser.getName().equals("ap")) {
				long macaddr=0;
				String ssid=null;
				int id=Integer.MIN_VALUE;
				for(int i=0;i<pullparser.getAttributeCount();i++){
					if(pullparser.getAttributeName(i).equals("id"))
					{
						// Parse using long type, to save memory
						macaddr=Long.parseLong(pullparser.getAttributeValue(i));
					}
					else if(pullparser.getAttributeName(i).equals("ssid"))
					{
						ssid=pullparser.getAttributeValue(i);
					}
					else if(pullparser.getAttributeName(i).equals("maxholdpwd"))
					{
						id=Integer.parseInt(pullparser.getAttributeValue(i));
					}		
				}
				if(macaddr!=0 && ssid!=null)
				{
					ApKey wifiAP=new ApKey(macaddr,ssid);
					wifiAP.bestRssi=id;
					wifiAps.add(wifiAP);
				}
				pullparser.nextTag();
			}
			else
				skipElement(pullparser);
		}
		// sorted for binary search
		Collections.sort(wifiAps);
	}

	/**
	 * Replaces beacons from an XML file whose root is BTAPList, using the same id, ssid and
	 * maxholdpwd attributes as the WiFi list. The ssid fills both ssid and btleName, and each
	 * beacon is linked back to this database.
	 */
	void readBeaconList(InputStreamReader reader) throws XmlPullParserException, IOException {


		beacons = new ArrayList<Beacon>();
		XmlPullParser pullparser = Xml.newPullParser();
		pullparser.setInput(reader);
		pullparser.nextTag();
		pullparser.require(XmlPullParser.START_TAG, "", "BTAPList");
		while (pullparser.next() != XmlPullParser.END_TAG) {
			if (pullparser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (pullparser.getName().equals("ap")) {
				long macaddr=0;
				String ssid=null;
				double id=Double.MIN_VALUE;
				for(int i=0;i<pullparser.getAttributeCount();i++){
					if(pullparser.getAttributeName(i).equals("id"))
					{
						// Parse using long type, to save memory
						macaddr=Long.parseLong(pullparser.getAttributeValue(i));
					}
					else if(pullparser.getAttributeName(i).equals("ssid"))
					{
						ssid=pullparser.getAttributeValue(i);
					}
					else if(pullparser.getAttributeName(i).equals("maxholdpwd"))
					{
						id=Double.parseDouble(pullparser.getAttributeValue(i));
					}
				}
				if(macaddr!=0 && ssid!=null)
				{
					Beacon beacon=new Beacon();
					beacon.btleId=macaddr;
					beacon.ssid = ssid;
					beacon.btleName = ssid;
					beacon.btlemaxholdpower=id;
					beacon.owner = this;
					beacons.add(beacon);
				}
				pullparser.nextTag();
			}
			else
				skipElement(pullparser);
		}
		// sorted for binary search
		Collections.sort(beacons,new Beacon.ByBTLEIdComparator());
	}	

	/**
	 * Runs on the fingerprint worker thread. The RSSFingerPrintList root is entered rather than
	 * skipped, so its way children come through this same loop, which ends at the root's end tag.
	 * The root's id, time and remove attributes are stamped on every group of the file, and id and
	 * time default to the current time.
	 */
	void readFingerprints(InputStreamReader reader) throws XmlPullParserException, IOException {
		XmlPullParser pullparser = Xml.newPullParser();
		pullparser.setInput(reader);
		long timestamp=System.currentTimeMillis();
		long scantime=timestamp;
		boolean shouldRemove=false;
		while (pullparser.next() != XmlPullParser.END_TAG) {
			if (pullparser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = pullparser.getName();
			// the node tag
			if (name.equals("RSSFingerPrintList")) {
				for(int i=0;i<pullparser.getAttributeCount();i++){
					if("id".equals(pullparser.getAttributeName(i)))
						timestamp=Long.parseLong(pullparser.getAttributeValue(i));
					if("time".equals(pullparser.getAttributeName(i)))
						scantime=Long.parseLong(pullparser.getAttributeValue(i));
					if("remove".equals(pullparser.getAttributeName(i)))
						shouldRemove=Boolean.parseBoolean(pullparser.getAttributeValue(i));
				}
			} else if (name.equals("way")) {
				
				List<FingerprintNode> gp=parseFingerprintNodes(pullparser);
				// Stamping and adding happen under the list's lock, and the group is already
				// complete when it is added.
				synchronized(fingerprintGroups){
					for(FingerprintNode p:gp){
						p.timestamp=timestamp;
						p.scanTime=scantime;
						p.remove = shouldRemove;

					}
					fingerprintGroups.add(gp);
				}
			} else {
				skipElement(pullparser);
			}
		}
	}

	/**
	 * Builds one group from a way's node children. A node's type is WIFI for 0 or BTLE for 1, and
	 * any other value leaves the FingerprintNode default. MAGB counts only when it is exactly
	 * "true".
	 */
	List<FingerprintNode> parseFingerprintNodes(XmlPullParser pullparser) throws XmlPullParserException, IOException {
		List<FingerprintNode> gset=new ArrayList<FingerprintNode>();
		while (pullparser.next() != XmlPullParser.END_TAG) {
			if(pullparser.getEventType()!=XmlPullParser.START_TAG)
				continue;
			if(pullparser.getName().equals("node"))
			{
				String loctype="";
				double lng=0.0;
				double lat=0.0;
				double magc=0.0;
				double magd=0.0;
				boolean magb=false;
				for(int i=0;i<pullparser.getAttributeCount();i++){
					if(pullparser.getAttributeName(i).equals("type")){
						loctype=pullparser.getAttributeValue(i);
					}
					else if(pullparser.getAttributeName(i).equals("lon")){					  
						lng=Double.parseDouble(pullparser.getAttributeValue(i));
					}
					else if(pullparser.getAttributeName(i).equals("lat")){	
						lat=Double.parseDouble(pullparser.getAttributeValue(i));
					}
					// Read in magnetometer reading
					else if(pullparser.getAttributeName(i).equals("MAGC")){
						magc = Double.parseDouble(pullparser.getAttributeValue(i));
					}
					else if(pullparser.getAttributeName(i).equals("MAGD")){
						magd = Double.parseDouble(pullparser.getAttributeValue(i));
					}
					// Read in whether the reading is calibrated
					else if(pullparser.getAttributeName(i).equals("MAGB")){
						if (pullparser.getAttributeValue(i).equals("true")) {
							magb = true;
						}						
					}
				}
				FingerprintNode point=new FingerprintNode(lng,lat);
				// Set up magnetometer parameters
				point.magnetCorrection = magc;
				point.magnetDeviation = magd;
				point.magnetCalibrated = magb;

				if(loctype.equals("WIFI"))
					point.type=0;
				else if(loctype.equals("BTLE"))
					point.type=1;
				gset.add(point);
				List<WifiSignal> all=new ArrayList<WifiSignal>();
				List<BeaconSignal> beaconlist=new ArrayList<BeaconSignal>();
				while(pullparser.next()!=XmlPullParser.END_TAG){
					if(pullparser.getEventType()!=XmlPullParser.START_TAG)
						continue;
					if(pullparser.getName().equals("ap")){
						long macaddr=0;
						String ssid=null;
						double avgpwd=0.0;
						for(int i=0;i<pullparser.getAttributeCount();i++){
							if(pullparser.getAttributeName(i).equals("id"))
							{
								// Parse using long type, to save memory
								macaddr=Long.parseLong(pullparser.getAttributeValue(i));
							}
							else if(pullparser.getAttributeName(i).equals("ssid"))
							{
								ssid=pullparser.getAttributeValue(i);
							}
							else if(pullparser.getAttributeName(i).equals("avgPow"))
							{
								avgpwd=Double.parseDouble(pullparser.getAttributeValue(i));
							}
						}
						// In case the SSID in the readings does not match that in the APlist, we do nothing
						if(macaddr!=0 && ssid!=null)
						{
							if(point.type==0) {
								ApKey wifiAP = new ApKey(macaddr, ssid);
								int k = Collections.binarySearch(wifiAps, wifiAP);
								if (k >= 0) {
									ApKey ap = wifiAps.get(k);
									all.add(new WifiSignal(ap, avgpwd));

								}
							}
							else if(point.type==1){
								// This temporary Beacon serves only as a search key; the entry
								// found in beacons is the one stored, so all fingerprint nodes
								// share the listed Beacon objects.
								Beacon beacon=new Beacon();
								beacon.btleId=macaddr;
								beacon.owner=this;
								beacon.ssid=ssid;
								beacon.btleName = ssid;
								int k = Collections.binarySearch(beacons, beacon,new Beacon.ByBTLEIdComparator());
								if (k >= 0) {
									Beacon tmp = beacons.get(k);
									beaconlist.add(new BeaconSignal(tmp, avgpwd));
								}
							}
						}
					}
					else
						skipElement(pullparser);
					pullparser.nextTag();
				}
				// sort by RSSI
				if(point.type==0){
					Collections.sort(all);
					for(WifiSignal ss:all)
					{
						point.apKeys.add(ss.wifiAp);
						point.apRssi.add(ss.rssi);
					}

				}
				else if(point.type==1){
					Collections.sort(beaconlist);
					for(BeaconSignal ss:beaconlist)
					{
						point.beacons.add(ss.beacon);
						point.beaconRssi.add(ss.rssi);
					}
				}
			}
			else
				skipElement(pullparser);
		}
		return gset;
	} 
    /**
     * Read Boundary file.
     * @param reader InputStreamReader.
     */
	void readBoundaryXml(InputStreamReader reader) {
		// Errors are logged and swallowed, so segments may hold only the part read before the
		// failure. parsedNodes is not cleared here.
		XmlPullParser pullparser = Xml.newPullParser();
		try {
			pullparser.setInput(reader);
			// Move to the root start tag

			pullparser.nextTag();
			parseMapXml(pullparser, MODE_BOUNDARY);
		}  catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void readPathXml(InputStreamReader reader) {
		// Path nodes go into gridNodes and way point lists into pathPoints, and parsePath links
		// each way's neighbors.
		XmlPullParser pullparser = Xml.newPullParser();
		try {
			pullparser.setInput(reader);
			// Move to the root start tag

			pullparser.nextTag();
			parseMapXml(pullparser, MODE_PATH);
		}  catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Read Region file.
     * @param reader InputStreamReader.
     */
	 
	void readRegionXml(InputStreamReader reader) {
		XmlPullParser pullparser = Xml.newPullParser();
		try {
			pullparser.setInput(reader);
			// Move to the root start tag
			
			pullparser.nextTag();
			parseMapXml(pullparser, MODE_REGION);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The regions already hold their vertex lists, so the node list is no longer needed once
		// the file is parsed.
		parsedNodes = null;
	}


    /**
     * Read the ways in an XML file.
     * @param reader InputStreamReader.
     */
	void readWayXml(InputStreamReader reader) {
		// After the parse, every tagged node with a non-zero numericId becomes a TagRecord in
		// magicNodes. Its comparator orders by numericId descending and rejects duplicates, so the
		// first record for an id wins.
		XmlPullParser pullparser = Xml.newPullParser();
		try {
			pullparser.setInput(reader);
			// Move to the root start tag
			pullparser.nextTag();
			parseMapXml(pullparser, MODE_WIFI);
		}  catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		for(SAILS.TaggedNode tn:parsedNodes){
			if(tn.numericId==0) continue;
			magicNodes.add(new TagRecord(tn.numericId, tn.longitude, tn.latitude,
                    tn.altitude,
                    tn.scale,
                    tn.kind));
		}
		parsedNodes = null;
	}


	/**
	 * Adds each path node to the pathNodes of every region that contains it. node.region is set
	 * only for regions whose type is not boundary, freedom, lock, plaza or parking, so if several
	 * such regions contain a node the last one in list order wins.
	 */
	void assignRegionNodes()
	{
		for(LocationRegion r:regions){
			for(PathFinder.PixelNode gn:gridNodes){
				if(r.isInRegion(gn.getX(),gn.getY()))
				{
					if(r.pathNodes==null)	r.pathNodes=new ArrayList<PathFinder.PixelNode>();
					r.pathNodes.add(gn);
					if(r.type!=null&&(r.type.equals("boundary")||r.type.equals("freedom")||r.type.equals("lock")||r.type.equals("plaza")||r.type.equals("parking"))){
						continue;
					}
					gn.region=r;

				}
			}
		}
	}

	/**
	 * set the regions for the map database.
	 *
	 * @param regions list of regions
	 */
	public void setRegions(List<LocationRegion > regions){
		// Only regions is replaced: zones, the typed lists and regionsByUuid keep what parsing put
		// in them.
		this.regions = regions;
	}

	/**
	 * Returns all regions containing the point, sorted by RegionByLevelComparator, or an empty
	 * list when regions is null.
	 */
	List<LocationRegion> getRegionsAt(double x,double y) {
		List<LocationRegion> rl=new ArrayList<LocationRegion>();
		if(regions==null) return rl;
		for(LocationRegion r:regions){
			if(r.isInRegion(x, y))
				rl.add(r);
		}
		Collections.sort(rl,new LocationRegion.RegionByLevelComparator());
		return rl;
	}

    /**
     * Finds nearest geo-coded node.
     * @param lng Longitude of the query point.
     * @param lat Latitude of the query point.
     * @return Nearest geo-coded node.
     */
	
	PathFinder.PixelNode findNearestGeoNode(double lng,double lat) {
        PathFinder.PixelNode cn = null;
        double d, md = Double.MAX_VALUE;
        // Linear search with a strict comparison, so on ties the first node wins; an empty
        // gridNodes gives null.
        for (PathFinder.PixelNode c : gridNodes) {
            d = SAILSLocationManager.haversineDistance(lng,lat,c.getX(),c.getY());
            if (d < md) {
                md = d;
                cn = c;
            }
        }
        return cn;
    }
	
	/**
	 * The function computes the total length of the route .
     * @param v List of nodes.
	 * @return Length.
	 */
	double computePathLength(List<SAILS.GeoNode> v) {
		// Sums scaled distances over consecutive pairs, e.g. legs of 10 and 5 give 15. k is
		// pre-incremented to index the next node, and the loop stops once k reaches the last
		// index.
		if(v.size()<2)
			return 0.0;
		int k=0;
		double length=0.0;
		for(SAILS.GeoNode m:v){
			length+=distanceMeters(m.longitude,m.latitude, v.get(++k).longitude,v.get(k).latitude);
			if(v.size()==k+1)	break;
		}
		return length;
	}


	/**
	 * Calculate the distance between two locations, divided by the map scale.
	 * @param lng0  Longitude of source point.
	 * @param lat0  Latitude of source point.
	 * @param lng1  Longitude of destination point.
	 * @param lat1  Latitude of destination point.
	 * @return Scaled distance between two points.
     */
	double distanceMeters(double lng0, double lat0, double lng1,
			double lat1) {
		double dist=SAILSLocationManager.haversineDistance(lng0, lat0, lng1, lat1);
		// mapScale is 1.0 by default and may come from index.xml or a scale way, e.g. a raw 30
		// with mapScale 0.5 gives 60.
		return dist/mapScale;
	}

	/**
	 * Target node of the last findPath call in buildRoute, used to reuse that search when the next
	 * route goes to the same region.
	 */
	private PathFinder.PixelNode lastStart;
	private List<SAILS.GeoNode> routeNodes;
	private boolean routeReady;

	// calculate route from a point to the specified region
	@Deprecated
	List<SAILS.GeoNode> buildRoute(double x,double y, LocationRegion r) {
		if(r.pathNodes==null||r.pathNodes.size()==0) return null;
		PathFinder.PixelNode gn=r.pathNodes.get(0);
		PathFinder.PixelNode sp=findNearestGeoNode(x,y);
		if(sp==null) return null;

		if (gn != lastStart) {
			PathFinder.findPath(gridNodes,gn,sp,false);
			lastStart=gn;
		}

		List<SAILS.GeoNode> tl = new ArrayList<SAILS.GeoNode>();
		tl.add(new SAILS.GeoNode(x,y));
		PathFinder.PixelNode g=sp;

		// Adds the foot of the perpendicular from (x, y) onto the line through the nearest node
		// and its prev, e.g. line (0,0)-(2,2) and point (2,0) give (1,1). The result may lie
		// outside the segment itself. Horizontal and vertical lines, where the slope is 0 or
		// infinite, are handled by the overrides on the following lines.
		PathFinder.PixelNode previous=g.prev;
		if (previous != null) {
			// project the start point onto the first path segment
			double ys = g.getY(), yt = previous.getY();
			double xs = g.getX(), xt = previous.getX();
			double m = (yt - ys) / (xt - xs);
			double n = -m * xs + ys;
			double mm = m * m;
			double _m = -1 / m;
			double yr = y - _m * x;
			double nn = n / (mm + 1) + mm * yr / (mm + 1);
			if (yt == ys)	nn = ys; else if (xs == xt) nn = y;
			double xr = -(nn - yr) * m;
			if (yt == ys)	xr = x; else if (xs == xt)	xr = xs;
			tl.add(new SAILS.GeoNode(xr, nn));
		} else previous = g;

		// When a projection was added, the nearest node itself is left out and the list continues
		// from its prev; with no prev the nearest node is listed. Nodes are then appended until a
		// prev is null.
		do
		{
			tl.add(new SAILS.GeoNode(previous.getX(),previous.getY()));
		} while((previous=previous.prev)!=null);

		routeNodes=tl;
		routeReady=true;
		return tl;
	}
	
    /**
     * Filters a list of regions by specified label.
     *
     * @param label e.g. "#ZONE".
     * @return List of selected (by label) regions.
     */
    List<LocationRegion> getRegionsByLabel(String label) {
    	// Exact, case-sensitive label match over regions.
    	List<LocationRegion> rl = new ArrayList<LocationRegion>();
		for (LocationRegion r : regions) {
			if (r.label.equals(label)) {
				rl.add(r);
			}
		}
		return rl;
    }

	/**
	 * Finds the first path node of the first region with level 10 or higher and the given label.
	 *
	 * @param label e.g. "#ZONE".
	 * @return First path node of that region, or null.
	 */
	PathFinder.PixelNode findFirstNodeByLabel(String label) {
		// Stops at the first region of level 10 or more with the label, so it returns null if that
		// region has no path nodes even when a later one does.
		for (LocationRegion r : regions) {
			if (r.level<10)	continue;
			if (r.label.equals(label)) {
				List<PathFinder.PixelNode> pl=r.pathNodes;
				return pl==null?null:pl.get(0);
			}
		}
		return null;
	}

	
	// sort by priority field (ascending)
	public int compareByPriority(MapDatabase mdb){
		// Never returns 0: equal priorities give 1 in both directions.
		if(priority < mdb.priority) return -1;
		else return 1;
	}
	@Override
	public int compareTo(Object o) {
		return compareByPriority((MapDatabase)o);
	}

	/**
	 * Pairs a listed beacon with one fingerprint reading; the natural ordering puts the strongest
	 * value first, e.g. -55 before -70.
	 */
	class BeaconSignal implements Comparable{
		final Beacon beacon;
		final double rssi;
		BeaconSignal(Beacon beacon,double rssi){
			this.beacon=beacon;
			this.rssi=rssi;
		}
		public int compareSignal(BeaconSignal o){
			if(rssi>o.rssi)
				return -1;
			else if(rssi==o.rssi)
				return 0;
			else
				return 1;
		}
		@Override
		public int compareTo(Object o) {
			return compareSignal((BeaconSignal)o);
		}
	}



	/**
	 * Pairs a listed WiFi AP with one fingerprint reading, ordered strongest first like
	 * BeaconSignal.
	 */
	class WifiSignal implements Comparable{
		final ApKey wifiAp;
		final double rssi;
		WifiSignal(ApKey wifiAp,double rssi){
			this.wifiAp=wifiAp;
			this.rssi=rssi;
		}
		public int compareSignal(WifiSignal o){
			if(rssi>o.rssi)
				return -1;
			else if(rssi==o.rssi)
				return 0;
			else
				return 1;
		}
		@Override
		public int compareTo(Object o) {
			return compareSignal((WifiSignal)o);
		}
	}

	class DescendingLevelComparator implements Comparator<Object>{


		@Override
		public int compare(Object o1,Object o2)
		{
			MagicNode n1=(MagicNode)o1;
			MagicNode n2=(MagicNode)o2;
			if(n1.totalPower>n2.totalPower) return -1;
			return 1;
		}
	}

	/**
	 * Orders TagRecords by numericId descending. Equal ids are logged and return 0, so the TreeSet
	 * keeps the first record and drops the later one.
	 */
	class MagicNodeComparator implements Comparator<Object>{


		@Override
		public int compare(Object o1,Object o2)
		{
			TagRecord n1=(TagRecord)o1;
			TagRecord n2=(TagRecord)o2;
			if(n1.numericId>n2.numericId) return -1;
			if(n1.numericId==n2.numericId)
			{
				Log.e("MNDB","Same MAC Address("+n1.hexCode+") is found in Magic Node Data Base, Please check!!");
				return 0;
			}
			return 1;
		}
	}
}
