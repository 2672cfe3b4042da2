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
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class defines all the data and operations for domain "Location
 * Estimation".
 */
class MapDatabase implements Comparable {

	/* member variables */
	private BuildingMap storage;
	String title;
	String folderName;
	String label;
	int index;
	private boolean loaded = false;
	/**
	 * The counters are guarded by this object's lock, and while they differ the fingerprints are
	 * still being read.
	 */
	private int pendingCount = 0;
	private int finishedCount = 0;
	private File mapDirectory = null;
	private String fingerprintFileName = null;
	private String extraFileName = null;

	/* location estimation data */
	ScanFilter wifiIndex = null;
	BeaconIndex beaconIndex = null;

	List<AccessPoint> wifiAps = new ArrayList<AccessPoint>();
	List<Beacon> beacons = new ArrayList<Beacon>();

	/**
	 * Ways are appended from several parser threads, so the list is synchronized.
	 */
	List<List<LocationEstimator2>> fingerprintWays =  Collections.synchronizedList(new ArrayList<List<LocationEstimator2>>());
	// location clusters
	List<LocationEstimator2.SpatialNode> clusters = new ArrayList<LocationEstimator2.SpatialNode>();

	/* map/path/region data */
	// boundary edges
	List<SAILS.Segment> edges = null;
	List<String> types = new ArrayList<String>();
	List<LocationRegion> regions = new ArrayList<LocationRegion>();
	// regions labelled "#ZONE"
	List<LocationRegion> zones = new ArrayList<LocationRegion>();
	List<LocationRegion> buildings = new ArrayList<LocationRegion>();
	List<LocationRegion> facilities = new ArrayList<LocationRegion>();
	List<LocationRegion> stores = new ArrayList<LocationRegion>();
	List<LocationRegion> transfers = new ArrayList<LocationRegion>();
	List<LocationRegion> gateways = new ArrayList<LocationRegion>();
	HashMap<String, LocationRegion> regionsByUuid = new HashMap<String, LocationRegion>();
	TreeSet<MagicNode> magicNodes = new TreeSet<MagicNode>(new MagicNodeComparator());
	TreeSet<AccessPoint2> sortedRegions = null;
	TreeSet<AccessPoint2> sortedRegionSet = null;
	List<MagicNode> magicNodeList = new ArrayList<MagicNode>();

	// limited movement data
	List<FloorData.FloorCell> points = new ArrayList<FloorData.FloorCell>();

	// a path
	List<List<GeoPoint>> paths = new ArrayList<List<GeoPoint>>();

	// map parameters
	double mapScale = 1.0;
	float mapOrientation = 0.0f;
	File vectorMapFile = null;
	File jpgMapFile = null;
	double mapOffsetX;
	int mapLevel;
	double mapCenterLon;
	double mapCenterLat;
	float mapRotation;

	/**
	 * Set only when loadXmlFiles finds a readable map folder.
	 */
	private boolean mapLoaded = false;

	/**
	 * A temporary collection of map nodes.
	 * 
	 * <p>
	 * This list will be set up when function
	 * {@link #parseMapElements(XmlPullParser, int)
	 * parseMapElements(XmlPullParser, int)} is called and be released when
	 * building region data or magic node data is complete.
	 */
	private List<SAILS.MapNode> tempNodes = null;

	// map element mode when parseMapElements function is called
	private static final int MODE_MAP = 0;
	private static final int MODE_REGION = 1;
	private static final int MODE_PATH = 2;
	private static final int MODE_BOUNDARY = 3;

	/**
	 * Test if the map object contains an indoor vector map.
	 * 
	 * @return true if the indoor vector map is set up; false if the indoor
	 *         vector map is not loaded yet.
	 */
	boolean isMapLoaded() {
		return this.mapLoaded;
	}

	public void setRegions(List<LocationRegion> regions) {
		this.regions = regions;
	}

	/**
	 * Marks the fingerprint data as loaded.
	 */
	public void markLoaded() {
		loaded = true;
	}

	/**
	 * Resets the pending and finished counters.
	 */
	synchronized void resetCounters() {
		pendingCount = finishedCount = 0;
	}

	/**
	 * Counts a fingerprint file queued for parsing.
	 */
	synchronized void addPending() {
		pendingCount += 1;
	}

	/**
	 * Counts a fingerprint file whose parsing has finished.
	 */
	synchronized void addFinished() {
		finishedCount += 1;
	}

	/**
	 * @return pending request count
	 */
	synchronized int getPending() {
		return pendingCount;
	}

	/**
	 * @return finished request count
	 */
	synchronized int getFinished() {
		return finishedCount;
	}

	/**
	 * Is all requests finished?
	 * 
	 * @return true of all requests are finished
	 */
	synchronized boolean allFinished() {
		return finishedCount == pendingCount;
	}

	/**
	 * Matches a Wi-Fi scan against the Wi-Fi fingerprints.
	 * 
	 * @param scanResults
	 */
	@SuppressWarnings("unused")
	List<LocationEstimator2.Estimate> matchWifiScan(List<ScanResult> scanResults) {
		// pendingCount is non-zero only while fingerprint threads are running, because the last
		// thread resets it. Until then an empty list is returned rather than matching against
		// partly loaded ways.
		if (pendingCount != 0) {
			return new ArrayList<LocationEstimator2.Estimate>();
		}
		List<ScanResult> aliveAps = wifiIndex.filterTop(scanResults, 5);
		List<AccessPoint> wa = new ArrayList<AccessPoint>();
		List<Double> wp = new ArrayList<Double>();
		for (ScanResult r : aliveAps) {
			// fill wifi fingerprint fields
			long id = AccessPoint.parseMacAddress(r.BSSID);
			// The binary search relies on wifiAps being sorted, which parseWifiApList does after
			// reading. APs in the scan but not in the list are dropped.
			int i = Collections.binarySearch(wifiAps, new AccessPoint(id, r.SSID));
			if (i >= 0) {
				wa.add(wifiAps.get(i));
				wp.add(Double.valueOf(r.level));
			}
		}
		List<LocationEstimator2.Estimate> estimates = new ArrayList<LocationEstimator2.Estimate>();
		for (List<LocationEstimator2> way : fingerprintWays) {
			// The first node decides the kind of the whole way: beaconCount 0 is a Wi-Fi way, 1 is
			// a beacon way.
			if (way.get(0).beaconCount != 0) {
				continue;
			}
			for (LocationEstimator2 node : way) {
				LocationEstimator2.Estimate estimate = node.estimateWithRssiWeights(wa, wp);
				// An error of Double.MAX_VALUE marks a node that could not be matched; it is left
				// out of the result.
				if (estimate.error == Double.MAX_VALUE) {
					continue;
				}
				estimate.region = this;
				// insertion sort
				int i = Collections.binarySearch(estimates, estimate);
				// Estimates stay sorted by their compareTo order. An estimate that compares equal
				// to one already present is not added, so ties keep only the first.
				if (i < 0) {
					estimates.add(-i - 1, estimate);
				}
			}
		}
		return estimates;
	}

	/**
	 * Matches a beacon scan against the beacon fingerprints.
	 * 
	 * @param aliveBlts
	 */
	@SuppressWarnings("unused")
	List<LocationEstimator2.Estimate> matchBeaconScan(List<BeaconSample> aliveBlts) {
		if (pendingCount != 0) {
			return new ArrayList<LocationEstimator2.Estimate>();
		}
		List<BeaconSample> aliveBeacons = beaconIndex.topEntries(aliveBlts, 5);
		List<Beacon> ba = new ArrayList<>();
		List<Double> bp = new ArrayList<>();
		for (BeaconSample r : aliveBeacons) {
			// fill beacon fingerprint fields
			int i = Collections.binarySearch(beacons, r.beacon, new Beacon.BeaconKeyComparator());
			if (i >= 0) {
				ba.add(beacons.get(i));
				bp.add(r.getFilteredValue());
			}
		}
		List<LocationEstimator2.Estimate> estimates = new ArrayList<LocationEstimator2.Estimate>();
		for (List<LocationEstimator2> way : fingerprintWays) {
			// Only ways whose first node has beaconCount 1 (BTLE) are matched here.
			if (way.get(0).beaconCount != 1) {
				continue;
			}
			for (LocationEstimator2 node : way) {
				LocationEstimator2.Estimate estimate = node.estimateFromBeacons(ba, bp);
				if (estimate.error == Double.MAX_VALUE) {
					continue;
				}
				estimate.region = this;
				// insertion sort
				int i = Collections.binarySearch(estimates, estimate);
				if (i < 0) {
					estimates.add(-i - 1, estimate);
				}
			}
		}
		return estimates;
	}

	/** 
	 * Constructor of class MapDatabase.
	 *
	 * @param storage owner of this database.
	 * @param title title of the map.
	 * @param folderName folder name inside the storage directory.
	 * @param label indoor location label.
	 * @param index position used for ordering.
	 */
	MapDatabase(BuildingMap storage, String title, String folderName, String label, int index) {
		this.title = title;
		this.folderName = folderName;
		this.label = label;
		this.index = index;
		this.storage = storage;
		try {
			// A read failure is only logged. The object is still created with whatever had been
			// read.
			loadIndex();
		} catch (Exception ex) {
			Log.e("xml", "map database:" + this.folderName + " read error");
			ex.printStackTrace();
		}
	}

	/**
	 * @return storage
	 */
	BuildingMap getStorage() {
		return storage;
	}

	/**
	 * Get loaded status
	 *
	 * @return status after loading
	 */
	synchronized boolean isLoaded() {
		return loaded;
	}

	/**
	 * Clear cache data for saving memory.
	 */
	void clearCaches() {
		// After this, regions and points are null and fingerprintWays must be reloaded before
		// matching.
		fingerprintWays = null;
		regions = null;
		regionsByUuid = new HashMap<String, LocationRegion>();
		points = null;
	}

	void unload() {
		fingerprintWays = null;
		loaded = false;
	}

	/**
	 * Reads the path, region and boundary files of the map folder.
	 *
	 * @throws FileNotFoundException
	 */
	void loadXmlFiles() throws FileNotFoundException {
		File mapDirectory = new File(this.getStorage().directory, folderName);
		this.mapDirectory = mapDirectory;
		if (!mapDirectory.isDirectory() || !mapDirectory.canRead()) {
			return;
		}
		// path.xml is the file contains: path information, limited walk point
		// information etc.
		File pathFile = new File(mapDirectory, "path.xml");
		if (pathFile.exists()) {
			FileInputStream pathInputStream = new FileInputStream(pathFile);
			parsePathFile(new InputStreamReader(pathInputStream));
		}
		// region.xml is the file contains: region information
		File regionFile = new File(mapDirectory, "region.xml");
		if (regionFile.exists()) {
			FileInputStream regionInputStream = new FileInputStream(regionFile);
			parseRegionFile(new InputStreamReader(regionInputStream));
		}
		// boundary.xml is the file contains: boundary information
		File boundaryFile = new File(mapDirectory, "boundary.xml");
		if (boundaryFile.exists()) {
			FileInputStream regionInputStream = new FileInputStream(boundaryFile);
			parseBoundaryFile(new InputStreamReader(regionInputStream));
		}
		// Path, region and boundary files are each optional. Linking still runs with whatever was
		// read.
		this.linkBoundaryPoints();

		this.mapLoaded = true;
	}

	/**
	 * Reads the AP lists and the index file of the map folder.
	 *
	 * @return false if the folder or its map files are missing
	 */
	boolean loadIndex() throws XmlPullParserException, IOException {
		File mapDirectory = new File(this.getStorage().directory, folderName);
		this.mapDirectory = mapDirectory;
		if (!mapDirectory.isDirectory() || !mapDirectory.canRead()) {
			return false;
		}
		// load AP list to construct bssid-ssid search tree
		if ((new File(mapDirectory, "aplist.xml")).exists()) {
			FileInputStream wifiListInputStream = new FileInputStream(new File(mapDirectory, "aplist.xml"));
			parseWifiApList(new InputStreamReader(wifiListInputStream));
		}
		// The index is rebuilt even when aplist.xml is missing, and is then empty.
		this.wifiIndex = new ScanFilter();
		for (AccessPoint ap : this.wifiAps) {
			wifiIndex.addRule(ap.id, ap.ssid, null, 1);
		}
		if ((new File(mapDirectory, "btaplist.xml")).exists()) {
			FileInputStream beaconListInputStream = new FileInputStream(new File(mapDirectory, "btaplist.xml"));
			parseBeaconList(new InputStreamReader(beaconListInputStream));
		}
		this.beaconIndex = new BeaconIndex();
		for (Beacon blt : this.beacons) {
			beaconIndex.addEntry(blt.id, null, 1);
		}

		// The rest of files read by file index.xml.
		File indexFile = new File(mapDirectory, "index.xml");
		// there is no index file
		if (!indexFile.exists()) {
			// Without index.xml, map.xml must exist, and rss.xml is taken as the fingerprint file
			// name.
			File vectorMapFile = new File(mapDirectory, "map.xml");
			if (!vectorMapFile.exists()) {
				return false;
			}
			this.vectorMapFile = vectorMapFile;
			this.fingerprintFileName = "rss.xml";
			loadXmlFiles();
			return true;
		}
		// there is index file, read listed files.
		FileInputStream indexInputStream = new FileInputStream(indexFile);
		InputStreamReader mapReader = new InputStreamReader(indexInputStream);
		XmlPullParser mapParser = Xml.newPullParser();
		mapParser.setInput(mapReader);
		mapParser.nextTag();

		// The expected layout is sailsfloor, then floor, then read and parameter elements. Other
		// elements are skipped.
		mapParser.require(XmlPullParser.START_TAG, "", "sailsfloor");
		while (mapParser.next() != XmlPullParser.END_TAG) {
			if (mapParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = mapParser.getName();
			// Starts by looking for the "floor" tag
			if (name.equals("floor")) {
				while (mapParser.next() != XmlPullParser.END_TAG) {
					if (mapParser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					name = mapParser.getName();
					// Starts by looking for the "read" tag
					if (name.equals("read")) {
						String fileType = null;
						String fileName = null;
						// A read element names a file by filepath, resolved against the map
						// folder, and what it holds by type.
						for (int i = 0; i < mapParser.getAttributeCount(); i++) {
							if (mapParser.getAttributeName(i).equals("filepath")) {
								fileName = mapParser.getAttributeValue(i);
							} else if (mapParser.getAttributeName(i).equals("type")) {
								fileType = mapParser.getAttributeValue(i);
							}
						}
						// file path resolved against the map folder
						File sailsFile = new File(mapDirectory, fileName);
						if (fileType.equals("vectormap")) {
							this.vectorMapFile = sailsFile;
						} else if (fileType.equals("jpgmap")) {
							this.jpgMapFile = sailsFile;
						} else if (fileType.equals("fingerprintlist")) {
							this.fingerprintFileName = fileName;
						}
						mapParser.nextTag();
					} else if (name.equals("parameter")) {
						// Only the first attribute of a parameter element is read, so each element
						// sets one parameter.
						if (mapParser.getAttributeCount() != 0) {
							if (mapParser.getAttributeName(0).equals("map_orientation")) {
								this.mapOrientation = Float.parseFloat(mapParser.getAttributeValue(0));
							} else if (mapParser.getAttributeName(0).equals("map_scale")) {
								this.mapScale = Double.parseDouble(mapParser.getAttributeValue(0));
							} else if (mapParser.getAttributeName(0).equals("map_level")) {
								this.mapLevel = Integer.parseInt(mapParser.getAttributeValue(0));
							} else if (mapParser.getAttributeName(0).equals("map_center_lon")) {
								this.mapCenterLon = Double.parseDouble(mapParser.getAttributeValue(0));
							} else if (mapParser.getAttributeName(0).equals("map_center_lat")) {
								this.mapCenterLat = Double.parseDouble(mapParser.getAttributeValue(0));
							} else if (mapParser.getAttributeName(0).equals("map_rotation")) {
								this.mapRotation = Float.parseFloat(mapParser.getAttributeValue(0));
							}
						}
						mapParser.nextTag();
					} else {
						skipElement(mapParser);
					}
				}
			} else {
				skipElement(mapParser);
			}
		}
		loadXmlFiles();
		return true;
	}

	/**
	 * Removes the extension from a file path.
	 * 
	 * @param filePath
	 * @return the path without extension
	 */
	static String stripExtension(String filePath) {
		File file = new File(filePath);
		if (file.isDirectory()) {
			return filePath;
		}
		String name = file.getName();
		int separator = name.lastIndexOf('.');
		// A dot at position 0, as in ".xml", or no dot leaves the path unchanged. Example:
		// "dir/rss.xml" gives "dir/rss".
		if (separator <= 0) {
			return filePath;
		}
		return new File(file.getParent(), name.substring(0, separator)).getPath();
	}

	/**
	 * Get parsed fingerprints and way edges for positioning.
	 */
	synchronized boolean loadFingerprints(final Handler handler) throws FileNotFoundException {
		// A call while loaded, or while threads are still pending, starts nothing and reports
		// success.
		if (this.isLoaded() || this.getPending() != 0)
			return true;

		// Each load starts from a new list, so ways from an earlier load are dropped.
		fingerprintWays = Collections.synchronizedList(new ArrayList<List<LocationEstimator2>>());
		// Without a fingerprint file name nothing is queued and false is returned.
		if (fingerprintFileName == null) {
			return false;
		}
		// Files are matched by substring, not exact name. For "rss.xml" the base is "rss", which
		// matches "rss.xml", "rss2.xml" and also "btrss.xml". The name must also contain "xml"
		// anywhere.
		String fingerprintBaseName = stripExtension(fingerprintFileName);
		// count the fingerprint files to parse
		for (File file : mapDirectory.listFiles()) {
			// Every matching file is counted before any thread starts. If a thread could finish
			// while later files were still uncounted, finished would equal pending too early, and
			// loaded would be set with files still unread. With no matching file, pending stays 0,
			// no thread runs, loaded stays false and the handler gets no message.
			if (file.getName().contains(fingerprintBaseName) && file.getName().contains("xml")) {
				this.addPending();
			}
		}
		// prepare all threads
		for (File file : mapDirectory.listFiles()) {
			if (file.getName().contains(fingerprintBaseName) && file.getName().contains("xml")) {
				FileInputStream pathInputStream = new FileInputStream(file);
				final InputStreamReader mapReader = new InputStreamReader(pathInputStream);
				Thread parseFingerprintsThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							parseFingerprints(mapReader);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// send finish count
						addFinished();
						// Only the last thread to finish sees finished equal to pending. It marks
						// the data loaded and returns both counters to 0, which lets matchWifiScan
						// and matchBeaconScan run again.
						if (allFinished()) {
							loaded = true;
							resetCounters();
							if (handler != null) {
								Message msg = new Message();
								handler.sendMessage(msg);
							}
						}
					}
				});
				parseFingerprintsThread.start();
			}
		}
		return true;
	}

	/**
	 * @return true if the map folder contains a btrss xml file
	 */
	boolean hasBtrssFile() {
		// mapDirectory is null until loadIndex or loadXmlFiles has run.
		if (mapDirectory == null) {
			return false;
		}
		for (File file : mapDirectory.listFiles()) {
			if (file.getName().contains("btrss") && file.getName().contains("xml")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For WiFi node only; Build a cluster and translate its neighbors for all
	 * WiFi node.
	 */
	void buildWifiClusters() {
		// Both cluster builders clear the shared list, so it holds only the clusters of the last
		// builder called.
		this.clusters.clear();
		for (List<LocationEstimator2> floorPoints : fingerprintWays) {
			// Don't build clusters for points using beacons
			if (floorPoints.get(0).beaconCount != 0)
				continue;
			// for all node in a way
			for (LocationEstimator2 est : floorPoints) {
				// A list used for clustering calculation
				List<LocationEstimator2.Estimate> estimates = new ArrayList<LocationEstimator2.Estimate>();
				List<LocationEstimator2.Estimate> clusterEstimates = new ArrayList<LocationEstimator2.Estimate>();
				for (List<LocationEstimator2> way : fingerprintWays) {
					if (way.get(0).beaconCount != 0) {
						continue;
					}
					for (LocationEstimator2 node : way) {
						// Each Wi-Fi node is matched against every Wi-Fi node using its own
						// fingerprint as the scan, so the node itself is among the candidates.
						LocationEstimator2.Estimate estimate = node.estimateWithRssiWeights(est.fingerprints,
								est.fingerprintRssi);
						if (estimate.error == Double.MAX_VALUE) {
							continue;
						}
						// insertion sort
						int i = Collections.binarySearch(estimates, estimate);
						if (i < 0) {
							estimates.add(-i - 1, estimate);
						}
					}
				}
				// Only get 5 closest points
				int i = 0;
				// The estimates are already sorted, so the first five are the five best matches.
				// Fewer are taken if fewer exist.
				for (LocationEstimator2.Estimate estimate : estimates) {
					clusterEstimates.add(estimate);
					if (++i == 5) {
						break;
					}
				}
				// Should get at least 2 points to build a cluster
				if (clusterEstimates.size() < 2) {
					// At least two estimates are needed, so the divisor size - 1 in the spread
					// below is never 0.
					continue;
				}

				double mean = 0.0;
				double distanceSQ_ToMeanPos = 0.0;
				double meanLat = 0.0;
				double meanLon = 0.0;
				double distance = 0;
				// The first estimate's distance to itself is 0, which is why the spread divides by
				// size - 1. Example: distances 0, 3 and 4 give sqrt((0 + 9 + 16) / 2), about 3.54.
				double startLat = clusterEstimates.get(0).latitude;
				double startLon = clusterEstimates.get(0).longitude;
				for (LocationEstimator2.Estimate estimate : clusterEstimates) {
					// distance to the first estimate
					distance = distanceMeters(startLon, startLat, estimate.longitude, estimate.latitude);
					mean += Math.pow(distance, 2);
					meanLat += estimate.latitude;
					meanLon += estimate.longitude;
				}

				// Spread around the first estimate
				mean = Math.sqrt(mean / (clusterEstimates.size() - 1));

				// Mean point
				meanLat = meanLat / clusterEstimates.size();
				// The centre is the plain average of the coordinates. Example: latitudes 10.0,
				// 10.2 and 10.4 give 10.2.
				meanLon = meanLon / clusterEstimates.size();

				// The RMS distance to the centre divides by size, not size - 1. Example: distances
				// 1, 1 and 2 give sqrt(6 / 3), about 1.41.
				for (LocationEstimator2.Estimate estimate : clusterEstimates) {
					// distance to the mean point
					distance = distanceMeters(meanLon, meanLat, estimate.longitude, estimate.latitude);
					distanceSQ_ToMeanPos += Math.pow(distance, 2);
				}
				// Root mean square distance to the mean point
				distanceSQ_ToMeanPos = Math.sqrt(distanceSQ_ToMeanPos / clusterEstimates.size());

				// The node position is passed latitude first, but the cluster centre is passed
				// longitude first.
				LocationEstimator2.SpatialNode node = new LocationEstimator2.SpatialNode(est.latitude, est.longitude,
						meanLon, meanLat, mean, distanceSQ_ToMeanPos, clusterEstimates);

				clusters.add(node);
			}
		}
	}

	/**
	 * For BEACON node only; Build a cluster and translate its neighbors for all
	 * BEACON node.
	 */
	void buildBeaconClusters() {
		this.clusters.clear();
		// Only for beacons
		for (List<LocationEstimator2> floorPoints : fingerprintWays) {
			// Don't build clusters for points using Wi-Fi
			if (floorPoints.get(0).beaconCount != 1)
				continue;
			// for all node in a way
			for (LocationEstimator2 est : floorPoints) {
				// A list used for clustering calculation
				List<LocationEstimator2.Estimate> estimates = new ArrayList<LocationEstimator2.Estimate>();
				List<LocationEstimator2.Estimate> clusterEstimates = new ArrayList<LocationEstimator2.Estimate>();
				for (List<LocationEstimator2> way : fingerprintWays) {
					if (way.get(0).beaconCount != 1) {
						continue;
					}
					for (LocationEstimator2 node : way) {
						LocationEstimator2.Estimate estimate = node.estimateFromBeacons(est.beacons,
								est.beaconRssi);
						if (estimate.error == Double.MAX_VALUE) {
							continue;
						}
						// insertion sort
						int i = Collections.binarySearch(estimates, estimate);
						if (i < 0) {
							estimates.add(-i - 1, estimate);
						}
					}
				}
				// Only get 5 closest points
				int i = 0;
				for (LocationEstimator2.Estimate estimate : estimates) {
					clusterEstimates.add(estimate);
					if (++i == 5) {
						break;
					}
				}
				// Should get at least 2 points to build a cluster
				if (clusterEstimates.size() < 2) {
					continue;
				}

				double mean = 0.0;
				double distanceSQ_ToMeanPos = 0.0;
				double meanLat = 0.0;
				double meanLon = 0.0;
				double distance = 0;
				double startLat = clusterEstimates.get(0).latitude;
				double startLon = clusterEstimates.get(0).longitude;
				for (LocationEstimator2.Estimate estimate : clusterEstimates) {
					// distance to the first estimate
					distance = distanceMeters(startLon, startLat, estimate.longitude, estimate.latitude);
					mean += Math.pow(distance, 2);
					meanLat += estimate.latitude;
					meanLon += estimate.longitude;
				}

				// Spread around the first estimate
				mean = Math.sqrt(mean / (clusterEstimates.size() - 1));

				// Mean point
				meanLat = meanLat / clusterEstimates.size();
				meanLon = meanLon / clusterEstimates.size();

				for (LocationEstimator2.Estimate estimate : clusterEstimates) {
					// distance to the mean point
					distance = distanceMeters(meanLon, meanLat, estimate.longitude, estimate.latitude);
					distanceSQ_ToMeanPos += Math.pow(distance, 2);
				}
				// Root mean square distance to the mean point
				distanceSQ_ToMeanPos = Math.sqrt(distanceSQ_ToMeanPos / clusterEstimates.size());

				LocationEstimator2.SpatialNode node = new LocationEstimator2.SpatialNode(est.latitude, est.longitude,
						meanLon, meanLat, mean, distanceSQ_ToMeanPos, clusterEstimates);

				clusters.add(node);
			}
		}
	}

	/**
	 * Reads the Wi-Fi AP list.
	 * 
	 * @param reader
	 */
	void parseWifiApList(InputStreamReader reader) throws XmlPullParserException, IOException {
		wifiAps = new ArrayList<AccessPoint>();

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, "", "WiFiAPList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("ap")) {
				long id = 0;
				String ssid = null;
				// Without maxholdpwd the value stays Integer.MIN_VALUE.
				int liveTime = Integer.MIN_VALUE;
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("id")) {
						id = Long.parseLong(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equals("ssid")) {
						ssid = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equals("maxholdpwd")) {
						liveTime = Integer.parseInt(parser.getAttributeValue(i));
					}
				}
				// Entries with id 0 or without an ssid are dropped.
				if (id != 0 && ssid != null) {
					AccessPoint accessPoint = new AccessPoint(id, ssid);
					accessPoint.maxHoldPwd = liveTime;
					wifiAps.add(accessPoint);
				}
				// Each ap element is read as having no child elements.
				parser.nextTag(); // parse END_TAG
			} else {
				skipElement(parser);
			}
		}
		// Sorted so lookups can use binary search.
		Collections.sort(wifiAps);
	}

	/**
	 * Reads the beacon list.
	 * 
	 * @param reader
	 */
	void parseBeaconList(InputStreamReader reader) throws XmlPullParserException, IOException {
		beacons = new ArrayList<Beacon>();

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, "", "BTAPList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("ap")) {
				long id = 0;
				String ssid = null;
				// Double.MIN_VALUE is the smallest positive double, not a negative value like
				// Integer.MIN_VALUE above.
				double liveTime = Double.MIN_VALUE;
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("id")) {
						id = Long.parseLong(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equals("ssid")) {
						ssid = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equals("maxholdpwd")) {
						liveTime = Double.parseDouble(parser.getAttributeValue(i));
					}
				}
				if (id != 0 && ssid != null) {
					Beacon blt = new Beacon();
					blt.id = id;
					blt.ssid = ssid;
					blt.name = ssid;
					blt.maxHoldPwd = liveTime;
					blt.owner = this;
					beacons.add(blt);
				}
				parser.nextTag(); // parse END_TAG
			} else {
				skipElement(parser);
			}
		}
		Collections.sort(beacons, new Beacon.BeaconIdComparator());
	}

	/**
	 * Reads a fingerprint file and adds its ways.
	 * 
	 * @param reader
	 */
	void parseFingerprints(InputStreamReader reader) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, "", "RSSFingerPrintList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("way")) {
				List<LocationEstimator2> wayEdge = parseWay(parser);
				// Several parser threads may append at once. The order of ways across files is not
				// fixed.
				synchronized (fingerprintWays) {
					fingerprintWays.add(wayEdge);
				}
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Reads the fingerprint nodes of a way.
	 * 
	 * @param parser
	 * @return the nodes of the way
	 */
	List<LocationEstimator2> parseWay(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<LocationEstimator2> wayEdge = new ArrayList<LocationEstimator2>();
		int nodeCount = 0;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("node")) {
				String type = "";
				double nodeLon = 0, nodeLat = 0;
				double magc = 0.0, magd = 0.0;
				boolean magb = false;
				for (int idx_node = 0; idx_node < parser.getAttributeCount(); idx_node++) {
					if (parser.getAttributeName(idx_node).equals("type")) {
						type = parser.getAttributeValue(idx_node);
					} else if (parser.getAttributeName(idx_node).equals("lon")) {
						nodeLon = Double.parseDouble(parser.getAttributeValue(idx_node));
					} else if (parser.getAttributeName(idx_node).equals("lat")) {
						nodeLat = Double.parseDouble(parser.getAttributeValue(idx_node));
					} else if (parser.getAttributeName(idx_node).equals("MAGC")) {
						magc = Double.parseDouble(parser.getAttributeValue(idx_node));
					} else if (parser.getAttributeName(idx_node).equals("MAGD")) {
						magd = Double.parseDouble(parser.getAttributeValue(idx_node));
					} else if (parser.getAttributeName(idx_node).equals("MAGB")) {
						// Only the exact lowercase value "true" sets the flag.
						if (parser.getAttributeValue(idx_node).equals("true"))
							magb = true;
					}
				}
				// offset, scale and useFlag take MAGC, MAGD and MAGB. Missing attributes leave
				// 0.0, 0.0 and false.
				LocationEstimator2 newFloorCell = new LocationEstimator2(nodeLon, nodeLat);
				newFloorCell.offset = magc;
				newFloorCell.scale = magd;
				newFloorCell.useFlag = magb;
				if (type.equals("WIFI"))
					newFloorCell.beaconCount = 0;
				else if (type.equals("BTLE"))
					newFloorCell.beaconCount = 1;
				wayEdge.add(newFloorCell);
				nodeCount += 1;
				List<WifiSignal> ways = new ArrayList<WifiSignal>();
				List<BeaconSignal> beaconWays = new ArrayList<BeaconSignal>();
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					if (parser.getName().equals("ap")) {
						long apID = 0;
						String apSSID = null;
						double apPower = 0.0;
						for (int idx_ap = 0; idx_ap < parser.getAttributeCount(); idx_ap++) {
							if (parser.getAttributeName(idx_ap).equals("id")) {
								apID = Long.parseLong(parser.getAttributeValue(idx_ap));
							} else if (parser.getAttributeName(idx_ap).equals("ssid")) {
								apSSID = parser.getAttributeValue(idx_ap);
							} else if (parser.getAttributeName(idx_ap).equals("avgPow")) {
								apPower = Double.parseDouble(parser.getAttributeValue(idx_ap));
							}
						}
						if (apID != 0 && apSSID != null) {
							if (newFloorCell.beaconCount == 0) {
								// Fingerprint APs absent from aplist.xml are dropped, so the AP
								// list must be read before any fingerprint file.
								int idx = Collections.binarySearch(wifiAps, new AccessPoint(apID, apSSID));
								// check whether this fingerPrint is needed
								// check whether apID is in wifiAPs
								if (idx >= 0) {
									AccessPoint temp = wifiAps.get(idx);
									ways.add(new WifiSignal(temp, apPower));
								}
							} else if (newFloorCell.beaconCount == 1) {
								Beacon bltInfo = new Beacon();
								bltInfo.id = apID;
								bltInfo.owner = this;
								bltInfo.ssid = apSSID;
								bltInfo.name = apSSID;
								// Beacons are searched with the same comparator that
								// parseBeaconList sorted them with.
								int idx = Collections.binarySearch(beacons, bltInfo, new Beacon.BeaconIdComparator());
								if (idx >= 0) {
									Beacon temp = beacons.get(idx);
									beaconWays.add(new BeaconSignal(temp, apPower));
								}
							}
						}
					} else {
						skipElement(parser);
					}
					parser.nextTag(); // parse END_TAG
				}
				if (newFloorCell.beaconCount == 0) {
					// Fingerprints are stored strongest signal first.
					Collections.sort(ways);
					for (WifiSignal rssV : ways) {
						newFloorCell.fingerprints.add(rssV.wifiAp);
						newFloorCell.fingerprintRssi.add(rssV.power);
					}
				} else if (newFloorCell.beaconCount == 1) {
					Collections.sort(beaconWays);
					for (BeaconSignal rssV : beaconWays) {
						newFloorCell.beacons.add(rssV.beacon);
						newFloorCell.beaconRssi.add(rssV.power);
					}
				}
			} else {
				skipElement(parser);
			}
		}
		return wayEdge;
	}

	/**
	 * Parses a map and grabs all elements in it. Supports two types of elements
	 * in a map file:
	 * 
	 * <p>
	 * A) elements corresponding to a node.
	 * 
	 * <p>
	 * B) elements corresponding to a way.
	 * 
	 * @param parser
	 *            XML parser.
	 * @param dataMode
	 *            one of MODE_MAP, MODE_REGION, MODE_PATH or MODE_BOUNDARY.
	 * @throws XmlPullParserException
	 *             if there is an error parsing the XML.
	 * @throws IOException
	 *             if there is an error reading from the input.
	 */
	private List<SAILS.MapNode> parseMapElements(XmlPullParser parser, int dataMode)
			throws XmlPullParserException, IOException {
		// build a new MapNode list, for saving all the node read from
		// a region or map file
		tempNodes = new ArrayList<SAILS.MapNode>();
		// Only boundary mode resets the edge list. The other modes leave it as it is.
		if (dataMode == MODE_BOUNDARY) {
			edges = new ArrayList<SAILS.Segment>();
		}
		// start to process this XML parser
		parser.require(XmlPullParser.START_TAG, "", "osm");
		// while not met </osm> symbol, put node of specific
		// tag to a specific list
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// skip the nodes, save data and move to next
			if (name.equals("node")) {
				// Nodes are looked up by id among those read so far, so a way only resolves nodes
				// that appear before it in the file. In path mode, nodes go to points instead of
				// tempNodes.
				if (dataMode == MODE_MAP || dataMode == MODE_REGION || dataMode == MODE_BOUNDARY) {
					tempNodes.add(this.parseNode(parser));
				}
				if (dataMode == MODE_PATH) {
					points.add(this.parsePoint(parser));
				}
			} else if (name.equals("way")) {
				if (dataMode == MODE_MAP) {
					SAILS.MapNode linkWay = this.parseLinkWay(parser);
					// null for a scale way, which is not put to the tempNodes
					if (linkWay != null) {
						tempNodes.add(linkWay);
					}
				} else if (dataMode == MODE_REGION) {
					// link way edges and generate region
					LocationRegion way = this.parseRegion(parser);
					if (way != null) {
						// "#ZONE" regions go only to zones. They are kept out of regions, types,
						// the category lists and the uuid map.
						if (way.label.equals("#ZONE")) {
							this.zones.add(way);
						} else {
							/*
							 * type
							 */
							if (way.type != null) {
								String type = way.type;
								// Types are kept sorted and unique by inserting at the
								// binary-search position. Example: ["building", "store"] plus
								// "gateway" gives ["building", "gateway", "store"].
								int i = Collections.binarySearch(this.types, type);
								if (i < 0) {
									this.types.add(-i - 1, type);
								}
								if (way.type.equals("facility")) {
									this.facilities.add(way);
								}
								if (way.type.equals("building")) {
									this.buildings.add(way);
								}
								if (way.type.equals("store")) {
									this.stores.add(way);
								}
								if (way.type.equals("transfer")) {
									this.transfers.add(way);
								}
								if (way.type.equals("gateway")) {
									this.gateways.add(way);
								}
							}
							this.regions.add(way);
							// A later region with the same uuid replaces the earlier one in the
							// map, while both stay in regions.
							if (way.uuid != null) {
								this.regionsByUuid.put(way.uuid, way);
							}
						}
					}
				} else if (dataMode == MODE_PATH) {
					// link node and add path
					this.parsePathWay(parser);
				} else if (dataMode == MODE_BOUNDARY) {
					this.parseEdges(parser);
				}
			} else {
				this.skipElement(parser);
			}
		}
		return tempNodes;
	}

	/**
	 * Reads a boundary file in XML format.
	 * 
	 * @param reader
	 */
	void parseBoundaryFile(InputStreamReader reader) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			this.parseMapElements(parser, MODE_BOUNDARY);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a path file in XML format.
	 * 
	 * @param reader
	 */
	void parsePathFile(InputStreamReader reader) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			this.parseMapElements(parser, MODE_PATH);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a region file in XML format.
	 * 
	 * @param reader
	 */
	void parseRegionFile(InputStreamReader reader) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			this.parseMapElements(parser, MODE_REGION);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The region nodes are needed only while the region ways are resolved.
		this.tempNodes = null;
	}

	/**
	 * Reads a vector map file in XML format.
	 * 
	 * @param reader
	 */
	void parseVectorMap(InputStreamReader reader) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
			parser.nextTag();
			this.parseMapElements(parser, MODE_MAP);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Nodes are taken from tempNodes, so this must run before tempNodes is released below.
		for (SAILS.MapNode node : this.tempNodes) {
			// Only nodes with a node type become magic nodes
			if (node.nodeType == 0) {
				continue;
			} else {
				MagicNode magicNode = new MagicNode(node.nodeType, node.longitude, node.latitude, node.macAddress,
						node.distance, node.height);
				// The set's comparator orders by macValue. A node whose macValue equals one
				// already present is logged and not added.
				this.magicNodes.add(magicNode);
			}
		}
		this.tempNodes = null;
	}

	/**
	 * Assigns the path points to the regions that contain them.
	 */
	void linkBoundaryPoints() {
		// This must run after both path.xml (points) and region.xml (regions) are read, which is
		// why loadXmlFiles calls it last.
		for (LocationRegion region : regions) {
			for (FloorData.FloorCell node : points) {
				if (region.isInRegion(node.getLongitude(), node.getLatitude())) {
					if (region.points == null) {
						region.points = new ArrayList<FloorData.FloorCell>();
					}
					region.points.add(node);
					// boundary, freedom, lock, plaza and parking regions are not
					// set as the point's region
					if (region.type == null || !(region.type.equals("boundary") || region.type.equals("freedom")
							|| region.type.equals("lock") || region.type.equals("plaza") || region.type.equals("parking"))) {
						// A point inside several regions gets the last assignable region in list
						// order. A region with a null type is assignable.
						node.region = region;
					}
				}
			}
		}
	}

	List<LocationRegion> getRegionsAt(double lon, double lat) {
		List<LocationRegion> matched = new ArrayList<>();
		// regions is null after clearCaches, and then no region matches.
		if (regions == null) {
			return matched;
		}
		for (LocationRegion region : regions) {
			if (region.isInRegion(lon, lat)) {
				matched.add(region);
			}
		}
		Collections.sort(matched, new LocationRegion.OrderComparator());
		return matched;
	}

	FloorData.FloorCell findNearestPoint(final double longitude, final double latitude) {
		double closest = Double.MAX_VALUE;
		FloorData.FloorCell nearestCell = null;
		for (FloorData.FloorCell node : points) {
			double bearing = SAILSLocationManager.vincentyDistance(longitude, latitude, node.getLongitude(), node
					.getLatitude());
			// The raw distance is compared without mapScale, which does not change which point is
			// nearest. The first point wins a tie, and null is returned when points is empty.
			if (bearing < closest) {
				closest = bearing;
				nearestCell = node;
			}
		}
		return nearestCell;
	}

	double pathLength(List<SAILS.GeoNode> nodes) {
		if (nodes.size() < 2)
			return 0.0;
		int i = 0;
		double length = 0.0;
		for (SAILS.GeoNode n1 : nodes) {
			// the total length in meters, not in pixel, so here need to
			// match the scale
			length += distanceMeters(n1.longitude, n1.latitude, nodes.get(i + 1).longitude, nodes.get(i + 1).latitude);
			i += 1;
			// The loop stops one node before the end so nodes.get(i + 1) stays in range. Three
			// nodes give two segments.
			if (nodes.size() == i + 1) {
				break;
			}
		}
		return length;
	}

	/**
	 * Get the distance between two nodes, match the scale of the map no matter
	 * which scale.
	 * 
	 * @param x1
	 *            longitude
	 * @param y1
	 *            latitude
	 * @param x2
	 *            longitude
	 * @param y2
	 *            latitude
	 * @return distance in meters
	 */
	double distanceMeters(double x1, double y1, double x2, double y2) {
		// Distances are divided by mapScale. With mapScale 2, a measured 6 m is reported as 3. The
		// default of 1.0 leaves them unchanged.
		return SAILSLocationManager.vincentyDistance(x1, y1, x2, y2) / this.mapScale;
	}

	private FloorData.FloorCell lastStartPoint;
	private boolean routeReady;
	private List<SAILS.GeoNode> routeNodes;

	/**
	 * Calculates a route between a start point and a region.
	 * 
	 * @param startLon
	 *            longitude of the start point.
	 * @param startLat
	 *            latitude of the start point.
	 * @param region
	 *            target region
	 * @return calculated route
	 */
	@Deprecated
	List<SAILS.GeoNode> calcRoute(double startLon, double startLat, LocationRegion region) {
		// Returns null when the region has no path points or when no path point exists.
		if (region.points == null || region.points.size() == 0) {
			return null;
		}
		FloorData.FloorCell startPoint = region.points.get(0);
		FloorData.FloorCell endPoint = this.findNearestPoint(startLon, startLat);
		// no path point found
		if (endPoint == null) {
			return null;
		}
		// if start point changed, calculate shortest route
		if (startPoint != lastStartPoint) {
			// The next links are rebuilt only when the first point of the target region changes.
			// Repeated calls toward the same region reuse the links set by the previous linkCells
			// call.
			FloorData.linkCells(points, startPoint, endPoint, false);
			this.lastStartPoint = startPoint;
		}
		// create a new list of navigation nodes
		List<SAILS.GeoNode> nodes = new ArrayList<SAILS.GeoNode>();
		// the start position itself
		nodes.add(new SAILS.GeoNode(startLon, startLat));
		FloorData.FloorCell sailsNode = endPoint;
		// The route walks the next links from the path point nearest the start position until next
		// is null. The region's first point is where linkCells was aimed.
		FloorData.FloorCell neighbor = sailsNode.next;
		if (neighbor != null) {
			double y1 = sailsNode.getLatitude();
			double y2 = neighbor.getLatitude();
			double x1 = sailsNode.getLongitude();
			double x2 = neighbor.getLongitude();
			double cy = startLat;
			double cx = startLon;
			// line through the nearest point and its neighbor: y = k * x + cb
			double cb = -(y2 - y1) / (x2 - x1) * x1 + y1;
			double k = (y2 - y1) / (x2 - x1);
			// perpendicular through the start point: y = -x / k + b1
			double b1 = cy + 1.0 / k * cx;
			// foot of the perpendicular on the line
			double footLat = cb / (k * k + 1.0) + k * k * b1 / (k * k + 1.0);
			// Slope k is undefined for a vertical segment and 1/k for a horizontal one, so those
			// two cases overwrite the general result. A horizontal segment gives the foot
			// (startLon, y1), a vertical one gives (x1, startLat). If both ends coincide, the
			// horizontal case applies.
			if (y2 == y1) {
				footLat = y1;
			} else if (x1 == x2) {
				footLat = cy;
			}
			double footLon = -(footLat - b1) * k;
			if (y2 == y1) {
				footLon = cx;
			} else if (x1 == x2) {
				footLon = x1;
			}
			// Worked example with planar lon/lat: the segment runs from (0,0) to (2,2), so k = 1
			// and cb = 0. The start point is (2,0), so b1 = 2, footLat = 1 and footLon = -(1 - 2)
			// * 1 = 1. The foot is (1,1). It replaces the nearest path point in the route, because
			// the walk below starts from its neighbor.
			nodes.add(new SAILS.GeoNode(footLon, footLat));
			sailsNode = neighbor;
		}
		// add all the nodes up to the end of the route
		do {
			nodes.add(new SAILS.GeoNode(sailsNode.getLongitude(), sailsNode.getLatitude()));
			sailsNode = sailsNode.next;
		} while (sailsNode != null);
		// return the nav node list
		this.routeNodes = nodes;
		// The route is kept as the most recent result.
		this.routeReady = true;
		return nodes;
	}

	private FloorData.FloorCell findPointById(int id) {
		if (this.points == null) {
			return null;
		}
		FloorData.FloorCell match = null;
		for (FloorData.FloorCell point : this.points) {
			if (point.id == id) {
				match = point;
				break;
			}
		}
		return match;
	}

	private SAILS.MapNode findMapNodeById(int id) {
		if (this.tempNodes == null) {
			return null;
		}
		SAILS.MapNode match = null;
		for (SAILS.MapNode node : this.tempNodes) {
			if (node.id == id) {
				match = node;
				break;
			}
		}
		return match;
	}

	/**
	 * @param name
	 * @return the regions with the given label
	 */
	List<LocationRegion> getRegionsByLabel(String name) {
		List<LocationRegion> matchedRegions = new ArrayList<>();
		for (LocationRegion region : regions) {
			if (region.label.equals(name)) {
				matchedRegions.add(region);
			}
		}
		return matchedRegions;
	}

	/**
	 * @param name
	 * @return the first point of the first region with level of at least 10
	 *         and the given label
	 */
	FloorData.FloorCell findLabelPoint(String name) {
		for (LocationRegion region : regions) {
			// The search stops at the first region with level 10 or more and this label. If that
			// region has no points, null is returned even when later ones have some.
			if (region.level < 10 || !region.label.equals(name)) {
				continue;
			}
			if (region.points == null) {
				return null;
			} else {
				return region.points.get(0);
			}
		}
		return null;
	}

	/**
	 * Parses a node of a path file.
	 * 
	 * @param parser
	 *            XML parser.
	 * @throws XmlPullParserException
	 *             if there is an error during parsing.
	 * @throws IOException
	 *             if the input file cannot be read.
	 */
	private FloorData.FloorCell parsePoint(XmlPullParser parser) throws XmlPullParserException, IOException {
		int pointId = 0;
		double pointY = 0;
		double pointX = 0;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("id")) {
				pointId = Integer.parseInt(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lon")) {
				pointY = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lat")) {
				pointX = Double.parseDouble(parser.getAttributeValue(i));
			}
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			this.skipElement(parser);
		}
		// The values are passed in the order id, lon, lat. Child elements are skipped.
		return new FloorData.FloorCell(pointId, pointY, pointX);
	}

	/**
	 * Parses a node of a map file.
	 * 
	 * @param parser
	 *            XML parser.
	 * @throws XmlPullParserException
	 *             if there is an error during parsing.
	 * @throws IOException
	 *             if the input file cannot be read.
	 */
	private SAILS.MapNode parseNode(XmlPullParser parser) throws XmlPullParserException, IOException {
		int pointID = 0;
		double pointX = 0;
		double pointY = 0;
		String ssid = "";
		String macAddr = "";
		double height = 0.0;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("id")) {
				pointID = Integer.parseInt(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lon")) {
				pointX = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lat")) {
				pointY = Double.parseDouble(parser.getAttributeValue(i));
			}
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("tag")) {
				// A tag element is read as key and value, in attributes 0 and 1. The "type" value
				// becomes the node's second constructor argument.
				if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
					ssid = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("mac_address")) {
					macAddr = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("height")) {
					height = Double.parseDouble(parser.getAttributeValue(1));
				}
				parser.nextTag();
			} else {
				this.skipElement(parser);
			}
		}
		SAILS.MapNode anode = new SAILS.MapNode(pointID, ssid, pointX, pointY, macAddr, 0, height);

		return anode;
	}

	/**
	 * Parses a boundary way and adds its edges to the edge list.
	 * 
	 * @param parser
	 *            XML parser.
	 * @throws XmlPullParserException
	 *             if there is an error during parsing.
	 * @throws IOException
	 *             if the input file cannot be read.
	 */
	private void parseEdges(XmlPullParser parser) throws XmlPullParserException, IOException {
		// consecutive nodes of the way are linked to edges
		SAILS.MapNode preNode = null;
		// Consecutive resolved refs become edges. Refs 1, 2, 3 give edges 1-2 and 2-3. An unknown
		// ref is skipped without breaking the chain, so with 2 unknown the edge is 1-3. A leading
		// unknown ref leaves preNode null, and the next ref is tried as the start.
		SAILS.MapNode anode = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// find if this is a node
			if (parser.getName().equals("nd")) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("ref")) {
						if (preNode == null) {
							preNode = this.findMapNodeById(Integer.parseInt(parser.getAttributeValue(i)));
						} else {
							anode = this.findMapNodeById(Integer.parseInt(parser.getAttributeValue(i)));
							if (anode != null) {
								this.edges.add(new SAILS.Segment(preNode.longitude, preNode.latitude, anode.longitude,
										anode.latitude));
								preNode = anode;
							}
						}
					}
				}
				parser.nextTag();
			} else {
				this.skipElement(parser);
			}
		}
	}

	/**
	 * Parses a path way, links its points as neighbors and adds the path.
	 * 
	 * @param parser
	 */
	private void parsePathWay(XmlPullParser parser) throws XmlPullParserException, IOException {
		FloorData.FloorCell preNode = null;
		List<GeoPoint> nodes = new ArrayList<>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// if node is start with a ND symbol
			if (parser.getName().equals("nd")) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("ref")) {
						int ref = Integer.parseInt(parser.getAttributeValue(i));
						FloorData.FloorCell currentFloorCell = this.findPointById(ref);
						if (currentFloorCell != null) {
							GeoPoint node = new GeoPoint(currentFloorCell.getLatitude(), currentFloorCell.getLongitude());
							nodes.add(node);
						}
						// Neighbors are linked in both directions.
						if (preNode != null && currentFloorCell != null) {
							preNode.neighbors.add(currentFloorCell);
							currentFloorCell.neighbors.add(preNode);
						}
						// An unknown ref sets preNode to null and breaks the chain. With refs 1, 9
						// (unknown), 2, points 1 and 2 are not linked as neighbors, yet both are
						// in the path geometry.
						preNode = currentFloorCell;
					}
				}
				parser.nextTag();
			} else {
				this.skipElement(parser);
			}
		}
		// A way whose refs all fail to resolve still adds an empty path.
		paths.add(nodes);
	}

	/**
	 * Parses a region data and creates a new {@link LocationRegion}.
	 * 
	 * @param parser
	 *            XML parser.
	 * @return the parsed LocationRegion.
	 * @throws XmlPullParserException
	 *             if an error occurs during parsing.
	 * @throws IOException
	 *             if an error occurs during parsing.
	 */
	private LocationRegion parseRegion(XmlPullParser parser) throws XmlPullParserException, IOException {
		// create a new region
		LocationRegion region = new LocationRegion();
		List<SAILS.GeoNode> regionNodes = new ArrayList<SAILS.GeoNode>();
		// set parent of this region
		region.mapDatabase = this;
		// set a predefined label
		region.label = "";
		while (parser.next() != XmlPullParser.END_TAG) {
			// for those belongs to a tag nodes / nodes
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// find if this is a tag
			if (name.equals("tag")) {
				// A tag element is read as key and value, in attributes 0 and 1.
				if (parser.getAttributeValue(0).equalsIgnoreCase("label")) {
					region.label = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("level")) {
					// The level is parsed as a byte, so values outside -128 to 127 throw.
					region.level = Byte.parseByte(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("errordistance")) {
					region.fusionCoefficient = Double.parseDouble(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("trilateration")) {
					region.trilateration = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("url")) {
					region.url = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("uuid")) {
					region.uuid = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_t")) {
					region.chinese_t = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_s")) {
					region.chinese_s = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("english")) {
					region.english = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("japanese")) {
					region.japanese = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
					region.type = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("subtype")) {
					region.subtype = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("label1")) {
					// label1 replaces the label, and label2 and label3 append to it. Example: "A",
					// "B" and "C" give "ABC". A later "label" tag replaces it all.
					region.label = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("label2")) {
					region.label += parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("label3")) {
					region.label += parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("self")) {
					region.self = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("goto")) {
					try {
						// Whitespace is removed before splitting. Example: "1, 2,3" gives [1, 2,
						// 3]. A bad entry stops the loop, but entries already added stay. An empty
						// value adds nothing.
						String numbers = parser.getAttributeValue(1);
						numbers = numbers.replaceAll("\\s", "");
						for (String n : numbers.split(",")) {
							region.goToList.add(Integer.parseInt(n));
						}
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
					}
				}
				parser.nextTag();
			} else if (name.equals("nd")) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("ref")) {
						SAILS.MapNode thisNode = this.findMapNodeById(Integer.parseInt(parser.getAttributeValue(i)));
						// Unknown refs are left out of the polygon.
						if (thisNode != null) {
							regionNodes.add(new SAILS.GeoNode(thisNode.longitude, thisNode.latitude));
						}
					}
				}
				parser.nextTag();
			} else {
				this.skipElement(parser);
			}
		}
		region.setVertexList(regionNodes);
		return region;
	}

	/**
	 * Parses a way of a map file; a "scale" way sets the map scale and
	 * orientation instead of producing a node.
	 * 
	 * @param parser
	 *            XML parser.
	 * @throws XmlPullParserException
	 *             if there is an error during parsing.
	 * @throws IOException
	 *             if the input file cannot be read.
	 */
	private SAILS.MapNode parseLinkWay(XmlPullParser parser) throws XmlPullParserException, IOException {
		int pointID = 0;
		double pointX = 0;
		double pointY = 0;
		String ssid = "";
		String macAddr = "";
		int fromTo = 0;
		double heading = 0.0;
		double height = 0.0;
		double scaleLength = 0.0;
		SAILS.MapNode preNode = null;
		SAILS.MapNode anode = null;
		boolean addToList = true;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("tag")) {
				if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
					ssid = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("mac_address")) {
					macAddr = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("height")) {
					height = Double.parseDouble(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("length")) {
					scaleLength = Double.parseDouble(parser.getAttributeValue(1));
				}
				parser.nextTag();
				// find if this is a node
			} else if (name.equals("nd")) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("ref")) {
						// Only the first two nd elements are used. fromTo counts every nd element,
						// even one without a ref attribute.
						if (fromTo == 0) {
							preNode = this.findMapNodeById(Integer.parseInt(parser.getAttributeValue(i)));
						}
						if (fromTo == 1) {
							anode = this.findMapNodeById(Integer.parseInt(parser.getAttributeValue(i)));
						}
					}
				}
				fromTo++;
				parser.nextTag();
			} else {
				this.skipElement(parser);
			}
		}
		// The node takes the position of the first referenced node. The heading stays 0 unless a
		// second node resolves.
		if (preNode != null) {
			pointX = preNode.longitude;
			pointY = preNode.latitude;
			if (anode != null) {
				heading = SAILSLocationManager.bearingBetween(preNode.longitude, preNode.latitude, anode.longitude, anode.latitude);
				// A "scale" way is never returned as a node. With a non-zero length it sets
				// mapScale to the measured distance over the tag length. Example: 20 m measured
				// with length 10 gives mapScale 2. With length 0 the scale is left unchanged.
				if (ssid.equalsIgnoreCase("scale")) {
					addToList = false;
					if (scaleLength != 0.0) {
						this.mapScale = SAILSLocationManager.vincentyDistance(preNode.longitude, preNode.latitude,
								anode.longitude, anode.latitude) / scaleLength;
						this.mapOrientation = (float) heading;
					}
				}

			}
		}
		if (addToList)
			return new SAILS.MapNode(pointID, ssid, pointX, pointY, macAddr, heading, height);
		else
			return (SAILS.MapNode) null;
	}

	/**
	 * Skips a sub tree of tags in the XML data that are not interesting for
	 * parsing.
	 * 
	 * @param parser
	 *            XML parser.
	 * @throws XmlPullParserException
	 *             if there is an error during parsing.
	 * @throws IOException
	 *             if the input file cannot be read.
	 */
	private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Must be called on a start tag.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts nested start and end tags. On return the parser sits on the end tag that matches
		// the start.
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

	// ////////////////// for comparison table//////////////
	class BeaconSignal implements Comparable {
		final Beacon beacon;
		/** Received signal strength */
		final double power;

		BeaconSignal(Beacon beacon, double power) {
			this.beacon = beacon;
			this.power = power;
		}

		/**
		 * Descending by power, so stronger signals sort first. Example: -40 comes before -70.
		 */
		public int compareBySignal(BeaconSignal other) {
			if (this.power > other.power)
				return -1;
			if (this.power == other.power)
				return 0;
			return 1;
		}

		@Override
		public int compareTo(Object another) {
			return compareBySignal((BeaconSignal) another);
		}
	}

	class WifiSignal implements Comparable {
		final AccessPoint wifiAp;
		/** Received signal strength */
		final double power;

		WifiSignal(AccessPoint wifiAp, double power) {
			this.wifiAp = wifiAp;
			this.power = power;
		}

		/**
		 * Descending by power, so stronger signals sort first. Example: -40 comes before -70.
		 */
		public int compareBySignal(WifiSignal other) {
			if (this.power > other.power)
				return -1;
			if (this.power == other.power)
				return 0;
			return 1;
		}

		@Override
		public int compareTo(Object another) {
			return compareBySignal((WifiSignal) another);
		}
	}

	/**
	 * extra methods for priority queue, descending order
	 */
	class RegionComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			// Never returns 0, so a TreeSet using it keeps entries of equal weight as separate
			// elements.
			if (((AccessPoint2) o1).weight > ((AccessPoint2) o2).weight)
				return -1;
			else
				return 1;
		}
	}

	/**
	 * extra methods for priority queue, descending order
	 */
	class MagicNodeComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			if (((MagicNode) o1).macValue > ((MagicNode) o2).macValue)
				return -1;
			else if (((MagicNode) o1).macValue == ((MagicNode) o2).macValue) {
				// Returning 0 makes a TreeSet treat the two nodes as one, so the later one is
				// dropped.
				Log.e("MNDB", "Same MAC Address(" + ((MagicNode) o1).macAddress
						+ ") is found in Magic Node Data Base, Please check!!");
				return 0;
			} else
				return 1;
		}
	}

	public int compareByIndex(MapDatabase other) {
		// Never returns 0: equal indexes order this map after the other, even when other is this.
		if (index < other.index)
			return -1;
		else
			return 1;
	}

	@Override
	public int compareTo(Object another) {
		return compareByIndex((MapDatabase) another);
	}
}
