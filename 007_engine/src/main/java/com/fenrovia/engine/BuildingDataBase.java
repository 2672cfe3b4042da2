/*
 * Holds one building's floors, transfer regions, beacon lists and a node graph that spans all its
 * floors, and computes indoor routes over that graph. importFloorListFromXML reads floorlist.xml
 * into sorted MapDataBase floors, fills the floor spinner labels and then calls
 * createDijkstra3DNodeList to link nodes within each floor and across transfer regions.
 * pathArrange3D and pathArrange3DForMultiplePOIs snap a position onto its nearest path segment
 * with findClosestDijkstra3DNodeUsingLineMethod, run DijkstraAlgorithm3D over the shared node
 * list, and follow mPrevious links to build GeoNode paths. savedStartNode and savedStartNodeLonLat
 * remember the last search start so that a repeated call can skip the search. changeFloorRefresh
 * keeps floorPointer and floorSpinner in step with floorLists.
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

import com.fenrovia.engine.DijkstraAlgorithm.DijkstraNode;
import com.fenrovia.engine.DijkstraAlgorithm3D.Dijkstra3DNode;
import com.fenrovia.engine.SAILS.GeoNode;

public class BuildingDataBase {
	File buildingFilePath=null;
	public String buildingName;
	String buildingID;
	public boolean isAddingNewFloor=false;
	/**
	 * Floor currently in use; it starts as a placeholder with id "0" and number 0 until
	 * changeFloorRefresh points it at a real floor.
	 */
	public MapDataBase floorPointer = new MapDataBase(this, "0", "initial", "initail", 0);
	/**
	 * Builds a floor label from its number, zero-padding single digits: -3 gives "B03", -12 gives
	 * "B12", 0 gives "Lobby", 7 gives "F07" and 15 gives "F15". Every int falls into one branch,
	 * so the result is never null.
	 */
	public static String  FloorNumToString(int original_num) {

	    String Stemp = null;
	    if (original_num <= -10) {
	    	Stemp = "B" + (-original_num);
	    } 
	    else if (original_num > -10 && original_num < 0){
	    	Stemp = "B0" + (-original_num);
	    }
	    else if (original_num == 0 )
	    	Stemp = "Lobby";
	    else if (original_num < 10 && original_num > 0){
	        Stemp = "F0" + original_num;
	    }else if (original_num >= 10) {
	    	Stemp = "F" + original_num;
	    }
		return Stemp;

	}


	/**
	 * Sorted by MapDataBase's natural order after loading or adding a floor, and floorSpinner
	 * lists the floors in that same order.
	 */
	public List<MapDataBase> floorLists = new ArrayList<MapDataBase>();
	public List<LocationRegion> buildingTransferLists = new ArrayList<LocationRegion>();
	public List<WiFiAP> wifiBuildingAPLists= new ArrayList<WiFiAP>();
	public List<Beacon> btleFPBeaconList=new ArrayList<Beacon>();
	/**
	 * Entry 0 is always "+ FLOOR", so spinner position i+1 corresponds to floorLists index i.
	 */
	public List<String> floorSpinner = new ArrayList<String>(); // Spinner Adapter

	public List<Beacon> wifiBeaconList = new ArrayList<Beacon>();
	public List<Beacon> btleBeaconList = new ArrayList<Beacon>();
	public LongSparseArray<SparseArray<Double>> FloorDetermineDatabase = null;
	SparseArray<Double> ScoreBoard = new SparseArray<>();
	long FloorLastTimeStamp=System.currentTimeMillis();

	//an array to save 3d nodes from all floors in the building
	public List<Dijkstra3DNode> dijkstra3DNodeList = new ArrayList<Dijkstra3DNode>();
	private	MapDataBase lockFloor = null;
	private boolean isFloorLocked = false;
	
	/**
	 * When the next pathArrange3D call starts from this same node, the predecessor links left by
	 * the previous search are reused instead of searching again.
	 */
	Dijkstra3DNode savedStartNode = null; // used to save start nodes to avoid repeated calculation during navigation
	Dijkstra3DNode savedStartNodeLonLat = null; // used to save start nodes to avoid repeated calculation during navigation

	public String getBuildingID() {
		return buildingID;
	}

	void setLockFloor(MapDataBase mM) {
		lockFloor = mM;
		isFloorLocked = true;
	}

	/**
	 * Returns null while unlocked, even if lockFloor still holds a floor.
	 */
	MapDataBase getLockFloor() {
		if (isFloorLocked != true )
			return null;
		else return lockFloor;
	}

	void unlockFloor()   {
		lockFloor = null;
		isFloorLocked = false;
	}

	/**
	 * Seeding "+ FLOOR" here means floors loaded later take spinner positions starting at 1.
	 */
	public BuildingDataBase(String id, String buildingname) {
		this.buildingID = id;
		this.buildingName=buildingname;
		floorSpinner.add(0, "+ FLOOR");
	}
	//BuildingDatabase has a function to manage Floors in this building.
	public int changeFloorRefresh(int newfloornumber, String newfloorname, String newfloordesc) {
		// The returned value is a spinner position: 0 selects "+ FLOOR", and floor index i is
		// returned as i+1.
		int newSpinnerPosition = 0; // 1 means the 1st floor, 0 means adding
		// In add mode a new floor is created with id "0" and selected; otherwise an existing floor
		// is looked up by number.
		if (isAddingNewFloor) {
			// new floor in Edit, we need to create one
			MapDataBase newfloor = new MapDataBase(this, "0", newfloorname, newfloordesc, newfloornumber);
			newfloor.setNewMapDataBase();
			floorLists.add(newfloor);

			// also, the newly created floor should also replace the currently used
			floorPointer = newfloor;
			// Sorting moves the new floor to its ordered place, so the spinner must be rebuilt
			// from scratch to keep positions matching floorLists.
			Collections.sort(floorLists);
			floorSpinner.clear();
			floorSpinner.add(0, "+ FLOOR");
			int i=0;
			for (MapDataBase mS : floorLists) {
				// The description, when present, is appended after three spaces, e.g. floor 2 with
				// desc "Food" becomes "F02   Food".
				if (mS.floorDesc == null || mS.floorDesc.isEmpty())
					floorSpinner.add(FloorNumToString(mS.floorNumber));
				else
					floorSpinner.add(FloorNumToString(mS.floorNumber) + "   " + mS.floorDesc);
				// The new floor is found by name; if several floors share that name, the position
				// of the last one is returned.
				if (mS.floorName.equals(newfloorname)){
					newSpinnerPosition = i+1;
				}
				i++;
			}

		}
		//In case we are in navigation, view, per floor refresh, this code is reached.
		else {
			// If no floor has the requested number, floorPointer is left unchanged and 0 is
			// returned; with duplicate numbers the last match wins.
			int j = 0;
			for (MapDataBase mS : floorLists) {
				if (mS.floorNumber == newfloornumber) {
					floorPointer = mS;
					newSpinnerPosition = j+1;
				}
				j++;
			}
		}
		return newSpinnerPosition;

	}

	//Read a xml file and put all floor information into local memory
	//If there is not a xml file, it does not work.
	public boolean importFloorListFromXML(File directory) throws IOException, XmlPullParserException {
		MapDataBase mMDB = null;
		// Returns false without reading anything when the directory is unusable or floorlist.xml
		// is missing, and true once the file has been parsed.
		if ((directory.isDirectory() != true) || (directory.canRead() != true))
			return false;
		File file = new File(directory, "floorlist.xml");
		if (!file.exists()) 
			return false;
		FileInputStream fIn = null;
		InputStreamReader isr = null;
		fIn = new FileInputStream(file);
		isr = new InputStreamReader(fIn);
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(isr);
		// nextTag moves to the root element, and require throws XmlPullParserException unless that
		// element is FloorList.
		parser.nextTag();
		int eventType;
		String ns = "";
		parser.require(XmlPullParser.START_TAG, ns, "FloorList");
		// Loops until FloorList's own end tag, because every child element is consumed, either by
		// nextTag or by skip; text events are ignored.
		while (parser.next() != XmlPullParser.END_TAG) {
			eventType = parser.getEventType();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("floor".equals(name)) {
					int floornumber = 0;
					String floorname = null;
					String floorid = "0";
					String floorDesc = null;
					// Attributes are matched by name in any order; a missing number leaves 0 and a
					// missing id leaves "0".
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if ("id".equals(parser.getAttributeName(i))) {
							floorid = parser.getAttributeValue(i);
						} else if ("number".equals(parser.getAttributeName(i))) {
							floornumber = Integer.parseInt(parser.getAttributeValue(i));
						} else if ("desc".equals(parser.getAttributeName(i))) {
							floorDesc = parser.getAttributeValue(i);
						} else if ("name".equals(parser.getAttributeName(i))) {
							floorname = parser.getAttributeValue(i);
						}
					}
					// A floor entry is dropped unless it has an id other than "0" and a name.
					if ((floorid.equals("0") != true) && (floorname != null)) {
						mMDB = new MapDataBase(this, floorid, floorname, floorDesc, floornumber);
					}

					if (mMDB != null) {
						floorLists.add(mMDB);
						// Each floor's regions are merged into the building map; a key repeated on
						// a later floor overwrites the earlier region.
						mRegionMap.putAll(mMDB.mRegionMap);
					}
					mMDB = null;
					// Moves past the floor element's end tag, so a floor element is expected to
					// have no child content.
					parser.nextTag();
				} else {
					skip(parser);
				}
			}
		}
		//  we need to sort all floors in a specific order
		Collections.sort(floorLists);

		for (MapDataBase mS : floorLists) {
			if (mS.floorDesc == null || mS.floorDesc.isEmpty())
				floorSpinner.add(FloorNumToString(mS.floorNumber));
			else
				floorSpinner.add(FloorNumToString(mS.floorNumber) + "   " + mS.floorDesc);
		}
		// Must run after all floors are loaded, since the graph links nodes across floors.
		createDijkstra3DNodeList(); // from all 2D nodes, we create 3D nodes
		return true;
	}
	/**
	 * Builds the building-wide graph in three passes: it gathers transfer regions, wraps every
	 * floor node in a Dijkstra3DNode keyed by floor name plus node id (floor "F1", node 12 gives
	 * "F112"), and then copies the edges within each floor and adds edges between floors.
	 */
	private void createDijkstra3DNodeList() throws IOException {
		Dijkstra3DNode mDj3D;
		//first find all transfer points
		for (MapDataBase mS:floorLists) {
			// Transfer regions are gathered first because the third pass resolves goToList ids
			// through getTransferLocationById, which searches this list.
			for (LocationRegion mL:mS.mRegionList) {
				if ((mL.type != null)&&("transfer".equals(mL.type)))
					this.buildingTransferLists.add(mL);
			}
		}
		HashMap<String,Dijkstra3DNode> idNodeMap = new HashMap<String,Dijkstra3DNode>();
		
		//Create 3D Nodes and insert into hashmap
		for (MapDataBase mMD:floorLists) {
			for (DijkstraNode mDj:mMD.dijkstraNodeList) {
				mDj3D = new Dijkstra3DNode(mDj, mMD);
				dijkstra3DNodeList.add(mDj3D);
				idNodeMap.put(mMD.floorName+mDj3D.id, mDj3D);
			}
		}
		//Add neighbours from hashmap
		for (MapDataBase mMD:floorLists) {
			Dijkstra3DNode n;
			for (DijkstraNode mDj:mMD.dijkstraNodeList) {
				// Neighbours are looked up under the same floor name, so edges from the 2D lists
				// stay on one floor.
				mDj3D = idNodeMap.get(mMD.floorName+mDj.id);
				for (DijkstraNode mN:mDj.mNeighborList) {
					n = idNodeMap.get(mMD.floorName+mN.id);
					mDj3D.mNeighborList.add(n);
				}
				// link the path nodes of the target transfer regions back to this node
				if ((mDj.BelongsRegion != null) && (mDj.BelongsRegion.type != null)) {
					if ((("transfer").equals(mDj.BelongsRegion.type) && (!mDj.BelongsRegion.goToList.isEmpty()))){
						// goToList holds the self ids of target transfer regions; each path node
						// of a target region gets an edge pointing back to this node, which is how
						// the graph crosses floors.
						for (Integer lr : mDj.BelongsRegion.goToList) {
							LocationRegion tLocation = getTransferLocationById(lr);
							if ((tLocation != null) && (tLocation.mPathNodeList!=null)) {
								for (DijkstraNode mD : tLocation.mPathNodeList) {
									n = idNodeMap.get(tLocation.getFloorName()+mD.id);
									if (n!=null) {
										n.mNeighborList.add(mDj3D);
									}
								} // for mD
							}
						} // for Integer lr
					}
				}
			}
		}

	}

	//find a node by node id and floor number
	private Dijkstra3DNode getDijkstra3DNodeById(int id,int floornumber) {
		// Linear scan returning the first node whose id and floor number both match, or null.
		Dijkstra3DNode nNodeSave=null;
		if (dijkstra3DNodeList==null) return null;
		for (Dijkstra3DNode nN: dijkstra3DNodeList){
			if(nN.id == id&&nN.floor.floorNumber==floornumber) {
				nNodeSave = nN;
				break;
			}
		}
		return nNodeSave;
	}

	/**
	 * Returns the first transfer region whose self id matches, or null when none matches or the
	 * list is empty.
	 */
	private LocationRegion getTransferLocationById(int id) {
		LocationRegion lr = null;
		if ((buildingTransferLists == null) || (buildingTransferLists.isEmpty()))
			return null;
		else {
			for (LocationRegion mL : buildingTransferLists) {
				if (mL.self == id) {
					lr = mL;
					break;
				}
			}
			return lr;
		}

	}

	/**
	 * Same as the six-argument form with gps false.
	 */
	public List<GeoNode> pathArrange3D(double lon, double lat, MapDataBase startNodefloor, LocationRegion lr, boolean findTargetThenExit) {
		return pathArrange3D(lon, lat, startNodefloor, lr, findTargetThenExit, false);
	}
	/**
	 * The search is rooted at the destination region's anchor, so after it runs the mPrevious
	 * chain from the user's snapped point leads to the destination, and the returned list runs
	 * from the current location to the destination. The result is null when the floor is missing,
	 * no segment can be found, or the chain does not end at the anchor.
	 */
	public List<GeoNode> pathArrange3D(double lon, double lat, MapDataBase startNodefloor, LocationRegion lr, boolean findTargetThenExit, boolean gps) {
		Dijkstra3DNode startnode; //anchor of the region, the search starts here
		Dijkstra3DNode endnode;  //projection of the current location onto the path network
		
		if (startNodefloor == null) return null;
		
		//get the anchor of the region
		if (lr.useDynamicPathLink) {
			startnode = lr.dynamicAnchor;
		}else {
			if ((lr.mPathNodeList == null) || lr.mPathNodeList.size() == 0) {
				lr.dynamicAnchor=findClosestDijkstra3DNodeUsingLineMethod(lr.centerLon, lr.centerLat, lr.getFloorNumber());
				if (lr.dynamicAnchor == null) return null;
				// The projected point's mPrevious is the nearer end of the chosen segment, so a
				// real graph node becomes the anchor instead of the temporary projected node.
				lr.dynamicAnchor = lr.dynamicAnchor.mPrevious;
				lr.useDynamicPathLink = true;
				startnode = lr.dynamicAnchor;
			}else {
				startnode = getDijkstra3DNodeById(lr.mPathNodeList.get(0).id, lr.getFloorNumber());
			}
		}

		//get the anchor of the current location
		endnode = findClosestDijkstra3DNodeUsingLineMethod(lon,lat,startNodefloor.floorNumber);
		if (endnode == null) return null;
		// The start is cached only when findTargetThenExit is off and the position differs from
		// the region centre; otherwise the next call runs the search again.
		if (startnode != savedStartNode) {
			DijkstraAlgorithm3D.ExecuteDijkstraAlgorithm3D(dijkstra3DNodeList, startnode, endnode.mPrevious, findTargetThenExit); // 更新最短路
			// The search has just rewritten the shared mPrevious links, so the start cached by
			// pathArrange3DForMultiplePOIs no longer describes them.
			savedStartNodeLonLat = null;
			if (findTargetThenExit || (lr.getCenterLatitude() == lat && lr.getCenterLongitude() == lon))
				savedStartNode = null;
			else
				savedStartNode = startnode;
		}
		List<GeoNode> pathnodes = new ArrayList<GeoNode>();
		GeoNode firstNode = new GeoNode(lon, lat);
		firstNode.floornumber = startNodefloor.floorNumber;
		firstNode.floorname = startNodefloor.floorName;
		firstNode.floorDesc = startNodefloor.floorDesc;
		// n1 is the snapped point, n2 the nearer segment end and n3 the node after it on the
		// route.
		Dijkstra3DNode n1 = endnode;
		Dijkstra3DNode n2 = n1.mPrevious;
		Dijkstra3DNode n3 = null;
		if (n2 != null) n3 = n2.mPrevious;
		// skip the first anchor when the projected node is directly linked to the next one
		if (n1.mNeighborList.contains(n3)) n1.mPrevious = n3;
		// with GPS the current location is only added when it is far from the path
		if (!gps || getMapDistanceByLngLat(firstNode.longitude, firstNode.latitude, n1.getLongitude(), n1.getLatitude(), firstNode.floornumber) > 14.0)
			pathnodes.add(firstNode);
		// Walks mPrevious until it reaches null, which after the search is the root anchor, adding
		// one GeoNode per node with its floor and region data.
		for (;;) {
			GeoNode node = new GeoNode(n1.getLongitude(),n1.getLatitude());
			node.floornumber = n1.floor.floorNumber;
			node.floorname = n1.floor.floorName;
			node.floorDesc = n1.floor.floorDesc;
			node.BelongsRegion = n1.BelongsRegion;
			pathnodes.add(node);
			if (n1.mPrevious==null) break;
			n1 = n1.mPrevious;
		}
		// A chain that ends anywhere other than the anchor means the destination was not reached
		// from this point.
		if (n1 != startnode) return null;
		// The copy is iterated while nodes are removed from pathnodes.
		List<GeoNode> copyNodes = new ArrayList<GeoNode>(pathnodes);
		//make sure the path close to the destination
		if (copyNodes.size()>=2) {
			// Trims the destination end: nodes are dropped while both a node and the one before it
			// lie inside the region. With nodes a,b,c,d where only a is outside, d and c are
			// removed and the path ends at b, the first node inside.
			for (int i = copyNodes.size()-1; i >= 1; i--) {
				if (lr.isInRegion(copyNodes.get(i).longitude, copyNodes.get(i).latitude)
						&& lr.isInRegion(copyNodes.get(i - 1).longitude, copyNodes.get(i - 1).latitude)) {
					pathnodes.remove(copyNodes.get(i));
				} else break;
			}
		}
		// The last computed path is kept, and isPathChanged is set to mark it as new.
		savePathNode = pathnodes;
		isPathChanged = true;
		return pathnodes;
	}

	private List<GeoNode> savePathNode;
	private  boolean isPathChanged = false;

	/**
	 * Runs the search the other way round from pathArrange3D, rooted at the user's snapped point,
	 * and walks from the region's anchor back to it. The returned list therefore starts at the
	 * destination and ends at the projected current location, with the same null cases.
	 */
	List<GeoNode> pathArrange3DForMultiplePOIs(double lon, double lat, MapDataBase startNodefloor, LocationRegion lr) {
		Dijkstra3DNode endnode;  //represent an end location
		Dijkstra3DNode startnode; //represent a start location
		Dijkstra3DNode saveStartNode = null; //first anchor of the start location

		if (startNodefloor == null) return null;

		//get the anchor of end location
		if (lr.useDynamicPathLink) {
			endnode = lr.dynamicAnchor;
		}else {
			if ((lr.mPathNodeList == null) || lr.mPathNodeList.size() == 0) {
				lr.dynamicAnchor=findClosestDijkstra3DNodeUsingLineMethod(lr.centerLon, lr.centerLat, lr.getFloorNumber());
				if (lr.dynamicAnchor == null) return null;
				lr.dynamicAnchor = lr.dynamicAnchor.mPrevious;
				lr.useDynamicPathLink = true;
				endnode = lr.dynamicAnchor;
			}else {
				endnode = getDijkstra3DNodeById(lr.mPathNodeList.get(0).id, lr.getFloorNumber());
			}
		}


		//get the anchor of start location
		saveStartNode = findClosestDijkstra3DNodeUsingLineMethod(lon,lat,startNodefloor.floorNumber);
		if (saveStartNode == null) return null;
		startnode = saveStartNode.mPrevious;

		// endnode can still be null here when getDijkstra3DNodeById finds no matching path node.
		if (endnode == null) return null;
		// The cache is keyed on the search root; clearing savedStartNode makes pathArrange3D
		// search again, since the links are now rooted at the user.
		if (startnode != savedStartNodeLonLat) {
			DijkstraAlgorithm3D.ExecuteDijkstraAlgorithm3D(dijkstra3DNodeList, startnode, endnode,false); // 更新最短路
			savedStartNodeLonLat = startnode;
			savedStartNode = null;
		}
		Dijkstra3DNode n1 = endnode;

		List<GeoNode> pathnodes = new ArrayList<GeoNode>();
		for (;;) {
			GeoNode node = new GeoNode(n1.getLongitude(),n1.getLatitude());
			node.floornumber = n1.floor.floorNumber;
			node.floorname = n1.floor.floorName;
			node.floorDesc = n1.floor.floorDesc;
			node.BelongsRegion = n1.BelongsRegion;
			pathnodes.add(node);
			if (n1.mPrevious==null) break;
			n1 = n1.mPrevious;
		}
		//add start location into a path
		if (n1 != startnode) return null;
		// The projected point on the segment is appended, not the raw lon/lat passed in.
		GeoNode node = new GeoNode(saveStartNode.getLongitude(), saveStartNode.getLatitude());
		node.floornumber = saveStartNode.floor.floorNumber;
		node.floorname = saveStartNode.floor.floorName;
		node.floorDesc = saveStartNode.floor.floorDesc;
		node.BelongsRegion = saveStartNode.BelongsRegion;
		pathnodes.add(node);
		List<GeoNode> copyNodes = new ArrayList<GeoNode>(pathnodes);
		//make sure the path close to the destination
		if (copyNodes.size()>=2) {
			// Trims the destination end, which is the front of this list: index 0 is dropped while
			// both it and index 1 are inside the region, and so on.
			for (int i = 0; i <= (copyNodes.size()-2); i++) {
				if (lr.isInRegion(copyNodes.get(i).longitude, copyNodes.get(i).latitude)
						&& lr.isInRegion(copyNodes.get(i + 1).longitude, copyNodes.get(i + 1).latitude)) {
					pathnodes.remove(copyNodes.get(i));
				} else break;
			}
		}
		savePathNode = pathnodes;
		isPathChanged = true;
		return pathnodes;
	}

	/**
	 * Projects the point onto every edge between two nodes of the given floor, measures the
	 * distance to the foot of the perpendicular (or to the nearer end when the foot falls outside
	 * the segment's bounding box), and keeps the closest. It returns a new node at that foot whose
	 * mPrevious is the nearer end and whose neighbours are both ends, or null when the floor has
	 * no such edges.
	 */
	Dijkstra3DNode findClosestDijkstra3DNodeUsingLineMethod(double lon,double lat, int floornumber){
	    double x1,y1,x2,y2,x3,y3,x4,y4;
	    double b1,b2,k;
	    double fd;
	    double savedDistance=Double.MAX_VALUE;
	    double d1, d2;
	    Dijkstra3DNode sNode=null;
	    Dijkstra3DNode mNode=null;
	    Dijkstra3DNode eNode=null;
	    // segments already measured, stored as nodeVisited[from][to]
	    HashMap<Dijkstra3DNode, HashMap<Dijkstra3DNode, Dijkstra3DNode>> nodeVisited=new HashMap<>();
	    x3=lon;
	    y3=lat;

	    // project the location onto every segment of the floor and keep the closest one
	    for (Dijkstra3DNode mN1 : dijkstra3DNodeList){
	    	if (mN1.floor.floorNumber != floornumber)
	    		continue;
	    	for (Dijkstra3DNode mN11 : mN1.mNeighborList) {
	    		if (mN11.floor.floorNumber != floornumber)
	    			continue;
	    		if ( nodeVisited.get(mN11)!= null) {
	    			if (nodeVisited.get(mN11).get(mN1)!=null) {
	    				continue;
	    			}
	    		}
	    		y1=mN1.getLatitude();
	    		y2=mN11.getLatitude();
	    		x1=mN1.getLongitude();
	    		x2=mN11.getLongitude();

	            // Line AB is y = kx + b1 and its perpendicular through the point is y = -x/k + b2;
	            // solving gives y4 = (b1 + k²b2)/(k²+1) and x4 = k(b2 - y4). For segment
	            // (0,0)-(2,2) and point (2,0): k=1, b1=0, b2=2, giving foot (1,1).
	            k = (y2 - y1) / (x2 - x1);
	            b1 = y1 - k * x1;  // line AB through the segment
	            b2 = y3 + 1 / k * x3; // perpendicular line through the location

	            // horizontal and vertical segments are handled separately
	            if(y2 == y1) y4 = y1;
	            else if (x1 == x2) y4 = y3;
	            else y4 = b1 / (k * k + 1) + k * k * b2 / (k * k + 1);

                x4 = -(y4 - b2) * k;

				if(y2 == y1) x4 = x3;
				else if (x1 == x2) x4 = x1;

				d1=SAILSLocationManager.computeDistanceGoogle(lon, lat, x1, y1);
				d2=SAILSLocationManager.computeDistanceGoogle(lon, lat, x2, y2);

				// when the projection lies outside the segment use the nearer end point
				if ((x4 > x1) && (x4 > x2))
					fd = d1>d2?d2:d1;
				else if ((x4 < x1) && (x4 < x2))
					fd = d1>d2?d2:d1;
				else if ((y4 < y1) && (y4 < y2))
					fd = d1>d2?d2:d1;
				else if ((y4 > y1) && (y4 > y2))
					fd = d1>d2?d2:d1;
				else
					fd = SAILSLocationManager.computeDistanceGoogle(lon, lat, x4, y4);

	    		// The comparison is strict, so on a tie the edge found first is kept.
	    		if(fd<savedDistance){
	    			savedDistance=fd;
	    			// sNode is the end nearer to the location; when d1 equals d2 it is mN1.
	    			if(d1>d2) {
		    			sNode= mN11;
		    			eNode= mN1;
	    			}
	    			else { 
	    				sNode= mN1;
	    			    eNode= mN11;
	    			}
	    			// The foot becomes a temporary node with id 0 placed on the current edge's
	    			// floor.
	    			DijkstraNode mN3 = new DijkstraNode(0, x4, y4);
	    			mNode = new Dijkstra3DNode(mN3, mN1.floor);
	    		}
	    		if (nodeVisited.get(mN1)== null) {
	    			HashMap<Dijkstra3DNode, Dijkstra3DNode> nodeM = new HashMap<>();
	    			nodeVisited.put(mN1, nodeM);
		    		nodeM.put(mN11, mN1);
	    		}
	    		else {
	    			HashMap<Dijkstra3DNode, Dijkstra3DNode> tM = nodeVisited.get(mN1);
	    			tM.put(mN11, mN1);
	    		}
	    	}
	    }
	    if(mNode==null) return null;
	    // Callers read mPrevious to enter the graph at the nearer end.
	    mNode.mPrevious = sNode;
		mNode.mNeighborList.add(sNode);
		mNode.mNeighborList.add(eNode);
	    return mNode;
	}
    /**
     * Picks the single nearest node on the floor by direct distance, ignoring the edges.
     */
    @Deprecated
    Dijkstra3DNode findClosestDijkstra3DNodeByCurrentLocation(double lon, double lat,int floornumber){
	    double distance=Double.MAX_VALUE;
	    Dijkstra3DNode saveNode=null;
	    for (Dijkstra3DNode mN1 : dijkstra3DNodeList){
	    	if (mN1.floor.floorNumber != floornumber)
	    		continue;

	    	double d=SAILSLocationManager.computeDistanceGoogle(lon, lat, mN1.getLongitude(), mN1.getLatitude());
	    	if(d<distance) { 
	    		distance=d;
	    		saveNode=mN1;
	    	}
	    }
	    return saveNode;
	} 

	/**
	 * Regions from every floor, merged during import using each floor's own keys.
	 */
	HashMap<String, LocationRegion> mRegionMap = new HashMap<>();

	/**
	 * Consumes the current element and all its children by counting depth; it must start on a
	 * START_TAG and leaves the parser on the matching END_TAG.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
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
	 * Converts a coordinate distance into map units by dividing by the mapScale of the first floor
	 * with the given number.
	 */
	public double getMapDistanceByLngLat(double lngX,double latY,double lngU,double latV,int floornumber) {
		double s=SAILSLocationManager.computeDistanceGoogle(lngX,latY,lngU,latV);
		double mapScale = 0;
		for(MapDataBase mM : floorLists){
			if (mM.floorNumber == floornumber){
				mapScale=mM.mapScale;
				break;
			}
		}
		return s/mapScale;
	}	
	
	/**
	 * Sums the distances between consecutive nodes only where both are on the same floor, so floor
	 * changes add nothing: floors [1,1,2,2] count pairs 0-1 and 2-3. The loop stops once i reaches
	 * size-1, so path.get(i+1) stays in range; fewer than two nodes give 0.
	 */
	double getPathLength(List<GeoNode> path){
		double length=0.0;
		if(path.size()<2) return 0;
		int i=0;
		for(GeoNode mG : path) {
			if(path.get(i+1).floornumber==mG.floornumber) {
				length += getMapDistanceByLngLat(mG.longitude,mG.latitude,path.get(i+1).longitude,path.get(i+1).latitude,mG.floornumber);
			}
			++i;
			if (i == path.size()-1)
				break;
		}
		return length;
	}
	
	/**
	 * Sums consecutive distances only up to the first floor change: floors [1,1,2] count just the
	 * first pair.
	 */
	double getFirstFloorPathLength(List<GeoNode> path){
		double length=0.0;
		if(path.size()<2) return 0;
		int i=0;
		for(GeoNode mG : path) {
			if(path.get(i+1).floornumber!=mG.floornumber) break;
			
			length += getMapDistanceByLngLat(mG.longitude,mG.latitude,path.get(i+1).longitude,path.get(i+1).latitude,mG.floornumber);
			++i;
			if (i == path.size()-1)
				break;
		}
		return length;
	}
	
	

	/**
	 * Expects the parser on a beacon start tag: lat and lon come from its attributes, and each
	 * child "tag" element carries a key in attribute 0 and a value in attribute 1. A beacon is
	 * returned only for type 1 with a nonzero WiFi id, type 2 with a nonzero BTLE id, or type 3
	 * with both; otherwise the result is null.
	 */
	public Beacon readBeacon(XmlPullParser parser) throws XmlPullParserException, IOException {
		long wifi_id=0;
		long bele_id=0;
		String wifi_mac=null;
		String btle_mac=null;
		String wifi_ssid=null;
		String btle_name=null;
		int wifi_power=0;
		int btle_power=0;
		double longitude=0;
		double latitude=0;
		MapDataBase floor=null;
		int beacontype=0;
		String prefix=null;
		String proximity_uuid=null;
		String major=null;
		String minor=null;
		int txPower=0;
		String push_link=null;
		String store_link=null;
		String push_name=null;
		String floorNumber = null;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("lat".equals(parser.getAttributeName(i))) {
				latitude = Double.parseDouble(parser.getAttributeValue(i));
			}
			else if ("lon".equals(parser.getAttributeName(i))) {
				longitude = Double.parseDouble(parser.getAttributeValue(i));
			}
		}
		
		while (parser.next()!= XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if ("tag".equals(name)) {
			    // Keys are compared case-insensitively but read by position, so the key must be
			    // the first attribute and the value the second.
			    if("BEACON_TYPE".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	beacontype=Integer.parseInt(parser.getAttributeValue(1));
	    		} else if ("MAC_WIFI".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	wifi_mac=parser.getAttributeValue(1);
	    		} else if ("ID_WIFI".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	wifi_id=Long.parseLong(parser.getAttributeValue(1));
	    		} else if ("WIFI_SSID".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	wifi_ssid=parser.getAttributeValue(1);
	    		} else if ("POW_WIFI".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	wifi_power=Integer.parseInt(parser.getAttributeValue(1));
	    		} else if ("MAC_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	btle_mac=parser.getAttributeValue(1);
	    		} else if ("ID_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	bele_id=Long.parseLong(parser.getAttributeValue(1));
	    		} else if ("NAME_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	btle_name=parser.getAttributeValue(1);
	    		} else if ("POW_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	btle_power=Integer.parseInt(parser.getAttributeValue(1));
	    		} else if ("STORE_LINK".equalsIgnoreCase(parser.getAttributeValue(0))) {
	    			store_link=parser.getAttributeValue(1);
	    		} else if ("PUSH_LINK".equalsIgnoreCase(parser.getAttributeValue(0))) {
	    			push_link=parser.getAttributeValue(1);
	    		} else if ("PUSH_NAME".equalsIgnoreCase(parser.getAttributeValue(0))) {
	    			push_name=parser.getAttributeValue(1);
	    		} else if ("IBEACON_PREFIX".equalsIgnoreCase(parser.getAttributeValue(0))) {
	    			prefix=parser.getAttributeValue(1);
	    		} else if ("IBEACON_UUID".equalsIgnoreCase(parser.getAttributeValue(0))) {
	    			proximity_uuid=parser.getAttributeValue(1);
	    		} else if ("IBEACON_MAJOR".equalsIgnoreCase(parser.getAttributeValue(0))) {
	    			major=parser.getAttributeValue(1);
	    		} else if ("IBEACON_MINOR".equalsIgnoreCase(parser.getAttributeValue(0))) {
	    			minor=parser.getAttributeValue(1);
	    		} else if ("IBEACON_1MTXPOWER".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	txPower=Integer.parseInt(parser.getAttributeValue(1));
	    		}
			    else if ("FLOOR".equalsIgnoreCase(parser.getAttributeValue(0))) {
			    	// The floor is resolved against floors already loaded; if none has this
			    	// number, floor stays null while floorNumber still records the text.
			    	int floornumber=Integer.parseInt(parser.getAttributeValue(1));
					floorNumber=String.valueOf(floornumber);
			    	for(MapDataBase mM : floorLists) {
			    		if(mM.floorNumber == floornumber) {
			    			floor=mM;
			    			break;
			    		}
			    	}
			    }
			    // Moves to the tag's end tag, so tag elements are expected to be empty.
			    parser.nextTag();
			} else {
				 skip(parser);
			 }
		}
		
		Beacon beacon;
		beacon = new Beacon();
		if(store_link!=null) beacon.store_link=store_link;
		if(push_link!=null) beacon.push_link=push_link;
		if(push_name!=null) beacon.push_name=push_name;
		// The iBeacon data is attached only when a prefix was read; its other fields may still be
		// null.
		if(prefix!=null) beacon.iBeacon = new Beacon.IBeacon(prefix,proximity_uuid,major,minor,txPower);
		if(beacontype==1&&wifi_id!=0) {
			beacon.lon=longitude;
		    beacon.lat=latitude;
		    beacon.floor=floor;
			beacon.mac_wifi=wifi_mac; 
			beacon.id_wifi=wifi_id;
			beacon.ssid=wifi_ssid;
			beacon.wifiPower=wifi_power;
			beacon.beaconType=beacontype;
			beacon.floorNumber =floorNumber;
			return beacon;
		}else if(beacontype==2 && bele_id!=0) {
			beacon.lon=longitude;
		    beacon.lat=latitude;
		    beacon.floor=floor;
			beacon.mac_btle=btle_mac; 
			beacon.id_btle=bele_id;
			beacon.btleName=btle_name;
			beacon.btlePower=btle_power;
			beacon.beaconType=beacontype;
			beacon.floorNumber =floorNumber;
			return beacon;
		}
		else if(beacontype==3 && bele_id!=0 && wifi_id!=0) {
			beacon.lon=longitude;
		    beacon.lat=latitude;
		    beacon.floor=floor;
			beacon.mac_wifi=wifi_mac; 
			beacon.id_wifi=wifi_id;
			beacon.ssid=wifi_ssid;
			beacon.wifiPower=wifi_power;
			beacon.mac_btle=btle_mac; 
			beacon.id_btle=bele_id;
			beacon.btleName=btle_name;
			beacon.btlePower=btle_power;
			beacon.beaconType=beacontype;
			beacon.floorNumber =floorNumber;
			return beacon;
		}

		return null;

	}
	
	/**
	 * Only floorLists is cleared; floorSpinner, dijkstra3DNodeList, the transfer and beacon lists
	 * and mRegionMap keep their entries.
	 */
	public void removeBuildingDataBase(){
		floorLists.clear();
	}

	/**
	 * Removes every floor with this number, using the iterator's remove so the list can change
	 * during iteration without a ConcurrentModificationException.
	 */
	public void removeMapDataBase(int floornumber){
		Iterator<MapDataBase> iterator = floorLists.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().floorNumber == floornumber){
				iterator.remove();
			}
		}

	}
	
}
