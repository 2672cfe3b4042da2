package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents the map of a single floor and its navigation database <br> This is an internal class.
 */
final class FloorMap implements Comparable {

	/**
	 * Number of associate navigation xml file
	 */
	private int expectedFiles = 0;
	private int completedFiles = 0;

	void resetProgress() {
		expectedFiles = 0;
		completedFiles = 0;
	}

	void markOneDone() {

		completedFiles++;
	}

	/**
	 * This is also true before any load, when both counts are 0.
	 */
	boolean isComplete() {
		if (completedFiles == expectedFiles) {
			return true;
		}
		return false;
	}

	/**
	 * folder name of the floor, <br> e.g. <br> "f1" <br> "f2"
	 */
	String folderName;
	/**
	 * user friendly label for users to see <br> "Ground Floor" <br> "Floor 2"
	 */
	String floorLabel;
	/**
	 * Comparable floor numeric number <br> -1 for B1 <br> 0 for G <br> 1 for 1/F <br> ...
	 */
	int floorNumber;
	/**
	 * Map's global ID
	 */
	String mapId;
	/**
	 * reference to the BuildingMap
	 */
	private BuildingMap mapRepository;
	/**
	 * is the map data loaded?
	 */
	private volatile boolean loaded = false;
	/**
	 * containing folder of the file
	 */
	private File floorDir = null;
	/**
	 * map related file names
	 */
	private String fingerprintFile = null;
	private String pendingName = null;
	/**
	 * WiFi control database
	 */
	WifiScanFilter wifiApDb = null;
	/**
	 * Beacon Control database
	 */
	EntryRegistry beaconDb = null;
	/**
	 * Sorted WiFi data holder
	 */
	ArrayList wifiAps = new ArrayList();
	/**
	 * Sorted Beacon data holder
	 */
	ArrayList beacons = new ArrayList();
	/**
	 * Fingerprint ways, each a list of fingerprint nodes
	 */
	ArrayList fingerprintWays = new ArrayList();
	/**
	 * not used
	 */
	private ArrayList unusedWays = new ArrayList();
	/**
	 * Boundary edges
	 */
	private ArrayList edges = null;
	/**
	 * Region Types for searching
	 */
	ArrayList regionTypes = new ArrayList();
	/**
	 * Regions list
	 */
	ArrayList regions = new ArrayList();
	/**
	 * Zones list
	 */
	ArrayList zones = new ArrayList();
	/**
	 * Building list
	 */
	ArrayList buildings = new ArrayList();
	/**
	 * facility list
	 */
	ArrayList facilities = new ArrayList();
	/**
	 * store list
	 */
	ArrayList stores = new ArrayList();
	/**
	 * transfer list
	 */
	ArrayList transfers = new ArrayList();
	/**
	 * gateway list
	 */
	ArrayList gateways = new ArrayList();

	/**
	 * region labels
	 */
	TreeSet regionLabels = null;
	/**
	 * region names
	 */
	TreeSet regionNames = null;
	/**
	 * region subtypes
	 */
	TreeSet regionSubtypes = null;
	/**
	 * not used
	 */
	ArrayList spareList = new ArrayList();

	/**
	 * path network of the map
	 */
	ArrayList osmNodes = new ArrayList();
	/**
	 * map scale
	 */
	double scale = 10;
	/**
	 * map orientation
	 */
	float orientation = 0;
	/**
	 * Associated vector map file reference
	 */
	File vectorMapFile = null;
	/**
	 * Associated jpeg map file reference
	 */
	File jpgMapFile = null;

	/**
	 * loaded is volatile because the worker threads set it while other threads read it.
	 */
	boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * map level parameter
	 */
	private int mapLevel;
	/**
	 * map center coordinate
	 */
	private double centerLon;
	private double centerLat;
	private float rotation;
	/**
	 * is parsed?
	 */
	private boolean parsed = false;

	/**
	 * constructor
	 *
	 * @param mapRepository
	 * 		BuildingMap Object
	 * @param mapId
	 * 		map global id string
	 * @param folderName
	 * 		map folder name
	 * @param label
	 * 		user friendly map label, such as "Floor 1", "Ground Floor"
	 * @param floorNumber
	 * 		comparable floor index
	 */
	FloorMap(BuildingMap mapRepository, String mapId, String folderName, String label,
	         int floorNumber) {
		this.mapId = mapId;
		this.folderName = folderName;
		this.floorLabel = label;
		this.floorNumber = floorNumber;
		this.mapRepository = mapRepository;
		// Any failure is only logged. The floor keeps whatever was read before the error and stays
		// unloaded.
		try {
			loadFloor();
		} catch (Exception ex) {
			Log.e("xml", "map database:" + this.folderName + " read error");
			ex.printStackTrace();
		}

	}

	/**
	 * load the index file and the data files of the floor
	 *
	 * @return true if successful
	 * @throws Exception
	 */
	private boolean loadFloor() throws Exception {
		// check directory before data loading
		File directory = new File(mapRepository.directory, this.folderName);
		this.floorDir = directory;
		if (!directory.isDirectory() || !directory.canRead()) {
			return false;
		}

		if (new File(directory, "aplist.xml").exists()) {
			FileInputStream fin = new FileInputStream(new File(directory, "aplist.xml"));
			InputStreamReader dataSource = new InputStreamReader(fin);
			this.parseWifiApList(dataSource);
		}

		// The filter is built even when aplist.xml is missing, so it is then empty. Every rule
		// uses the value 1.
		this.wifiApDb = new WifiScanFilter();
		for (int i = 0; i < this.wifiAps.size(); i++) {

			BssidKey w = (BssidKey) this.wifiAps.get(i);
			this.wifiApDb.rules
					.add(this.wifiApDb.new FilterRule(w.bssidValue, w.bssid, null, 1));
		}

		if (new File(directory, "btaplist.xml").exists()) {
			FileInputStream fin = new FileInputStream(new File(directory, "btaplist.xml"));
			InputStreamReader dataSource = new InputStreamReader(fin);
			this.parseBtApList(dataSource);
		}
		this.beaconDb = new EntryRegistry();
		for (int i = 0; i < this.beacons.size(); i++) {

			Beacon w = (Beacon) this.beacons.get(i);
			this.beaconDb.entries
					.add(this.beaconDb.new RegistryEntry(w.btleId, null, 1));
		}


		// get filename for load from index file
		File indexFile = new File(directory, "index.xml");
		if (!indexFile.exists()) {
			// Without index.xml, map.xml is the vector map and fingerprints come from rss.xml.
			// Index parameters keep their defaults.
			if (new File(directory, "map.xml").exists()) {
				this.vectorMapFile = new File(directory, "map.xml");
				this.fingerprintFile = "rss.xml";
				this.loadXmlFiles();
				return true;
			}
			return false;
		}

		FileInputStream fin = new FileInputStream(indexFile);
		InputStreamReader dataSource = new InputStreamReader(fin);

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(dataSource);
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, "", "sailsfloor");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("floor")) {
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String pname = parser.getName();
					if (pname.equals("read")) {
						String type = null;
						String filepath = null;

						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("filepath")) {
								filepath = parser.getAttributeValue(i);
							} else if (parser.getAttributeName(i).equals("type")) {
								type = parser.getAttributeValue(i);
							}
						}
						File f = new File(directory, filepath);
						if (type.equals("vectormap")) {
							this.vectorMapFile = f;
						} else if (type.equals("jpgmap")) {
							this.jpgMapFile = f;
						} else if (type.equals("fingerprintlist")) {
							// The fingerprint setting keeps the raw path string, not a File,
							// because loadFingerprints builds a file-name prefix from it.
							this.fingerprintFile = filepath;
						}
						parser.nextTag();
					} else if (pname.equals("parameter")) {
						// Only the first attribute is read, so each parameter element sets one
						// value.
						if (parser.getAttributeCount() == 0) {
							parser.nextTag();
							continue;
						}
						if (parser.getAttributeName(0).equals("map_orientation")) {
							orientation = Float.parseFloat(parser.getAttributeValue(0));
						} else if (parser.getAttributeName(0).equals("map_scale")) {
							scale = Double.parseDouble(parser.getAttributeValue(0));
						} else if (parser.getAttributeName(0).equals("map_level")) {
							mapLevel = Integer.parseInt(parser.getAttributeValue(0));
						} else if (parser.getAttributeName(0).equals("map_center_lon")) {
							centerLon = Double.parseDouble(parser.getAttributeValue(0));
						} else if (parser.getAttributeName(0).equals("map_center_lat")) {
							centerLat = Double.parseDouble(parser.getAttributeValue(0));
						} else if (parser.getAttributeName(0).equals("map_rotation")) {
							rotation = Float.parseFloat(parser.getAttributeValue(0));
						}
						parser.nextTag();
					} else {
						skipElement(parser);
					}
				}
			} else {
				skipElement(parser);
			}
		}
		this.loadXmlFiles();
		return true;
	}

	private void loadXmlFiles() throws Exception {
		File pathFile_;
		FileInputStream fin;
		InputStreamReader dataSource;
		// Calling this directly, as the map.xml fallback does, checks the directory again.
		File directory = new File(this.mapRepository.directory, this.folderName);
		this.floorDir = directory;
		if (!directory.isDirectory() || !directory.canRead()) {
			return;
		}

		// load path.xml
		pathFile_ = new File(directory, "path.xml");
		if (pathFile_.exists()) {
			fin = new FileInputStream(pathFile_);
			dataSource = new InputStreamReader(fin);
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(dataSource);
				parser.nextTag();
				this.parseOsm(parser, 2);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				Log.d("XML", "XML file read error!");
			} catch (IOException xe) {
				xe.printStackTrace();
			}
		}

		// load region.xml
		pathFile_ = new File(directory, "region.xml");
		if (pathFile_.exists()) {
			fin = new FileInputStream(pathFile_);
			dataSource = new InputStreamReader(fin);
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(dataSource);
				parser.nextTag();
				this.parseOsm(parser, 1);

			} catch (XmlPullParserException e) {
				e.printStackTrace();
				Log.d("XML", "XML file read error!");
			} catch (IOException xe) {
				xe.printStackTrace();
			}
			// The shapes are only needed while region.xml is parsed, so the list is dropped
			// afterwards.
			this.pendingShapes = null; // job done, release

		}

		// load boundary file
		pathFile_ = new File(directory, "boundary.xml");
		if (pathFile_.exists()) {
			fin = new FileInputStream(pathFile_);
			dataSource = new InputStreamReader(fin);
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(dataSource);
				parser.nextTag();
				this.parseOsm(parser, 3);

			} catch (XmlPullParserException e) {
				e.printStackTrace();
				Log.d("XML", "XML file read error!");
			} catch (IOException xe) {
				xe.printStackTrace();
			}
		}

		// This needs both the regions from region.xml and the path nodes from path.xml, which is
		// why path.xml is read first.
		this.linkRegionNodes();
		this.parsed = true;
	}

	/**
	 * start loading the fingerprint files of the floor, one background thread per file; the floor
	 * is marked as loaded when the last file is done
	 *
	 * @param handler
	 * 		not used
	 * @return false if the floor has no fingerprint file, true otherwise
	 * @throws Exception
	 */
	final boolean loadAsync(Handler handler) throws Exception {
		return loadFingerprints(handler);
	}

	final boolean loadFingerprints(Handler handler) throws Exception {
		// A load starts only when the floor is not loaded and no load is running, since
		// expectedFiles is non-zero while threads are working. A second call during a load, or any
		// call after it, starts nothing and still returns true.
		if (!this.loaded && this.expectedFiles == 0) {
			// The old ways are replaced before any worker starts, so a reload never mixes ways
			// from an earlier load.
			this.fingerprintWays = new ArrayList();
			if (this.fingerprintFile == null) {
				return false;
			}
			String path = this.fingerprintFile;
			File file = new File(path);
			String prefix;
			if (file.isDirectory()) {
				prefix = path;
			} else {
				// file name without extension
				String fileName = file.getName();
				int dot = fileName.lastIndexOf('.');
				// Example: "rss.xml" gives the prefix "rss", which matches files such as "rss.xml"
				// and "rss_2.xml" whose names also contain "xml". A name with no dot, or whose
				// only dot comes first, is used unchanged.
				prefix = dot <= 0 ? path
						: new File(file.getParent(), fileName.substring(0, dot)).getPath();
			}
			// All matching files are counted before any thread starts, so expectedFiles is final
			// by the time a worker compares it with completedFiles. Counting inside the start loop
			// would let a fast thread see the two counts equal too early and mark the floor
			// loaded.
			for (File candidate : this.floorDir.listFiles()) {
				if (candidate.getName().contains(prefix) && candidate.getName().contains("xml")) {
					this.expectedFiles++;
				}
			}
			// Each matching file is parsed on its own thread from its own reader.
			for (File candidate : this.floorDir.listFiles()) {
				if (candidate.getName().contains(prefix) && candidate.getName().contains("xml")) {
					FileInputStream fin = new FileInputStream(candidate);
					final InputStreamReader dataSource = new InputStreamReader(fin);
					new Thread(new Runnable() {
						private Handler doneHandler = null;

						@Override
						public final void run() {
							try {
								parseFingerprints(dataSource);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// The counters and the loaded flag are only changed under the FloorMap
							// lock, so exactly one worker sees the last file finish. That worker
							// resets the counters and sets loaded.
							synchronized (FloorMap.this) {
								markOneDone();
								if (isComplete()) {
									loaded = true;
									resetProgress();
									if (doneHandler != null) {
										doneHandler.sendMessage(new Message());
									}
								}
							}
						}
					}).start();
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * load Wi-Fi AP list file and build low level data array for positioning use
	 *
	 * @param dataSource
	 * 		opened xml reader
	 * @throws Exception
	 */
	private void parseWifiApList(InputStreamReader dataSource) throws Exception {
		this.wifiAps = new ArrayList();
		BssidKey b;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(dataSource);
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, "", "WiFiAPList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("ap")) {
				long id = 0;
				String ssid = null;
				int maxpwd = Integer.MIN_VALUE;

				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("id")) {
						id = Long.parseLong(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equals("ssid")) {
						ssid = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equals("maxholdpwd")) {
						maxpwd = Integer.parseInt(parser.getAttributeValue(i));
					}
				}
				// An ap without a non-zero id or an ssid is dropped. A missing maxholdpwd leaves
				// Integer.MIN_VALUE.
				if (id != 0 && ssid != null) {
					b = new BssidKey(id, ssid);
					b.maxValue = maxpwd;
					this.wifiAps.add(b);
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		// This sort is required by the binarySearch calls in parseFingerprints.
		Collections.sort(this.wifiAps);
	}

	/**
	 * load btap file and build low level data array for positioning use
	 *
	 * @param dataSource
	 * 		opened xml reader
	 * @throws Exception
	 */
	private void parseBtApList(InputStreamReader dataSource) throws Exception {
		this.beacons = new ArrayList();
		Beacon b;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(dataSource);
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, "", "BTAPList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("ap")) {
				long id = 0;
				String ssid = null;
				double maxpwd = Double.MIN_VALUE;

				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("id")) {
						id = Long.parseLong(parser.getAttributeValue(i));
					} else if (parser.getAttributeName(i).equals("ssid")) {
						ssid = parser.getAttributeValue(i);
					} else if (parser.getAttributeName(i).equals("maxholdpwd")) {
						maxpwd = Double.parseDouble(parser.getAttributeValue(i));
					}
				}
				if (id != 0 && ssid != null) {
					b = new Beacon();
					b.btleId = id;
					// The ssid is stored in both extraH and extraF.
					b.extraH = ssid;
					b.extraF = ssid;
					b.maxSignal = maxpwd;
					b.floorInfo = this;
					this.beacons.add(b);
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		// Sorted by BTLE id for the binarySearch in parseFingerprints.
		Collections.sort(this.beacons, new Beacon.BTLEIdComparator());
	}

	/**
	 * load fingerprint and build low level data array for positioning use
	 *
	 * @param dataSource
	 * 		opened xml reader
	 * @throws Exception
	 */
	void parseFingerprints(InputStreamReader dataSource) throws Exception {

		Locator l;
		String type;
		boolean flag;
		double locx;
		double locy;
		double magH;
		double magF;
		double pw;
		long id;
		String ssid;
		WifiSignal ws;
		BeaconSignal bs;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(dataSource);
		parser.nextTag();

		parser.require(XmlPullParser.START_TAG, "", "RSSFingerPrintList");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("way")) {
				List<Locator> w = new ArrayList<Locator>();
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					name = parser.getName();
					if (name.equals("node")) {
						type = "";
						locx = 0;
						locy = 0;
						magH = 0;
						magF = 0;
						flag = false;
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("type")) {
								type = parser.getAttributeValue(i);
							} else if (parser.getAttributeName(i).equals("lon")) {
								locx = Double.parseDouble(parser.getAttributeValue(i));
							} else if (parser.getAttributeName(i).equals("lat")) {
								locy = Double.parseDouble(parser.getAttributeValue(i));
							} else if (parser.getAttributeName(i).equals("MAGC")) {
								magH = Double.parseDouble(parser.getAttributeValue(i));
							} else if (parser.getAttributeName(i).equals("MAGD")) {
								magF = Double.parseDouble(parser.getAttributeValue(i));
							} else if (parser.getAttributeName(i).equals("MAGB")) {
								if (parser.getAttributeValue(i).equals("true")) {
									flag = true;
								}

							}
						}

						l = new Locator(locx, locy);
						l.weightSum = magH;
						l.lastValue = magF;
						l.ready = flag;
						if (type.equals("WIFI")) {
							l.sampleCount = 0;
						} else if (type.equals("BTLE")) {
							l.sampleCount = 1;
						}

						w.add(l);

						List<WifiSignal> wifiList = new ArrayList<WifiSignal>();
						List<BeaconSignal> beaconList = new ArrayList<BeaconSignal>();
						while (parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG) {
								continue;
							}

							name = parser.getName();
							if (name.equals("ap")) {

								id = 0;
								ssid = null;
								pw = 0;

								for (int i = 0; i < parser.getAttributeCount(); i++) {
									if (parser.getAttributeName(i).equals("id")) {
										id = Long.parseLong(parser.getAttributeValue(i));
									} else if (parser.getAttributeName(i).equals("ssid")) {
										ssid = parser.getAttributeValue(i);
									} else if (parser.getAttributeName(i).equals("avgPow")) {
										pw = Double.parseDouble(parser.getAttributeValue(i));
									}
								}
								if (id != 0 && ssid != null) {
									// sampleCount marks the node's signal type: 0 for Wi-Fi, 1 for
									// BTLE. Each ap is matched only against the list for that
									// type.
									if (l.sampleCount == 0) {
										// binarySearch depends on wifiAps being sorted by
										// BssidKey's own order, which parseWifiApList does. APs
										// not listed in aplist.xml are dropped from the
										// fingerprint.
										int index = Collections.binarySearch(this.wifiAps,
												new BssidKey(id, ssid));
										if (index >= 0) {
											BssidKey wifiAp = (BssidKey) this.wifiAps.get(index);
											ws = this.new WifiSignal(wifiAp, pw);
											wifiList.add(ws);
										}
									} else if (l.sampleCount == 1) {
										Beacon tbMark = new Beacon();
										tbMark.btleId = id;
										tbMark.floorInfo = this;
										tbMark.extraH = ssid;
										tbMark.extraF = ssid;
										// The same BTLEIdComparator used to sort beacons must be
										// used here, or the search result is undefined. The probe
										// needs only the id and ssid.
										int s = Collections.binarySearch(this.beacons, tbMark,
												new Beacon.BTLEIdComparator());
										Beacon target = null;
										if (s >= 0) {
											target = (Beacon) this.beacons.get(s);
											bs = this.new BeaconSignal(target, pw);
											beaconList.add(bs);
										}
									}
								}
							} else {
								skipElement(parser);
							}
							parser.nextTag();
						}
						if (l.sampleCount == 0) {
							// The signal types sort strongest first, so tagList and tagRssi, or
							// beaconList and beaconRssi, stay index-aligned in descending RSSI
							// order.
							Collections.sort(wifiList);
							for (WifiSignal aWifiList : wifiList) {
								l.tagList.add(aWifiList.wifiAp);
								l.tagRssi.add(Double.valueOf(aWifiList.signal));
							}
						} else if (l.sampleCount == 1) {
							Collections.sort(beaconList);
							for (BeaconSignal aBeaconList : beaconList) {
								l.beaconList.add(aBeaconList.beacon);
								l.beaconRssi.add(Double.valueOf(aBeaconList.signal));
							}
						}
					} else {
						skipElement(parser);
					}
				}
				// Worker threads share fingerprintWays, so each finished way is added under the
				// same lock the completion step uses.
				synchronized (this) {
					this.fingerprintWays.add(w);
				}
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * A pending node list during parsing
	 */
	private ArrayList pendingShapes = null;

	/**
	 * load osm file for myself
	 *
	 * @param parser
	 * 		xml parser attached with osm file reader
	 * @param type
	 * 		data type 0 to point cloud 1 to region 2 to path 3 to boundary
	 * @return ArrayList of MapPoint object
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private List parseOsm(XmlPullParser parser, int type)
			throws XmlPullParserException, IOException {
		// Each file starts with an empty shape list, so a way can only use nodes from the same
		// file. Nodes must come before the ways that use them, because findShape only sees nodes
		// already read.
		this.pendingShapes = new ArrayList();

		// Edges are rebuilt only for a boundary file, so other files leave the edge list as it is.
		if (type == 3) {
			this.edges = new ArrayList();
		}

		parser.require(XmlPullParser.START_TAG, "", "osm");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if (name.equals("node")) {
				// Point types keep nodes only as lookup targets for the ways in the same file.
				// Path files turn nodes into PathNode objects.
				if (type == 0 || type == 1 || type == 3) {
					this.pendingShapes.add(this.parsePoint(parser));
				}
				if (type == 2) {
					this.osmNodes.add(this.parseOsmNode(parser));
				}
			} else if (name.equals("way")) {
				if (type == 0) {
					SAILS.MapPoint tempShape = this.parseWayShape(parser);
					if (tempShape != null) {
						this.pendingShapes.add(tempShape);
					}
				} else if (type == 1) {
					LocationRegion r = this.parseRegion(parser);
					// Regions labelled "#ZONE" go only to zones. They never appear in regions, so
					// regionsAt, regionsByLabel and linkRegionNodes ignore them.
					if (r.label.equals("#ZONE")) {
						this.zones.add(r);
					} else {
						if (r.type != null) {

							String alog = r.type;
							// This keeps regionTypes sorted with no duplicates. With [facility,
							// store], adding "gateway" makes binarySearch return -2, so it is
							// inserted at index 1.
							int pos = Collections.binarySearch(this.regionTypes, alog);
							if (pos < 0) {
								this.regionTypes.add(-pos - 1, alog);
							}

							if (r.type.equals("facility")) {
								this.facilities.add(r);
							}
							if (r.type.equals("building")) {
								this.buildings.add(r);
							}
							if (r.type.equals("store")) {
								this.stores.add(r);
							}
							if (r.type.equals("transfer")) {
								this.transfers.add(r);
							}
							if (r.type.equals("gateway")) {
								this.gateways.add(r);
							}

						}
						// Typed regions also stay in regions, so a store is in both stores and
						// regions.
						this.regions.add(r);
					}
				} else if (type == 2) {
					this.linkWayNodes(parser);
				} else if (type == 3) {
					this.parseWayEdges(parser);
				}
			} else {
				skipElement(parser);
			}
		}
		return this.pendingShapes;
	}

	private void linkRegionNodes() {
		for (Object region1 : this.regions) {
			LocationRegion r = (LocationRegion) region1;
			for (Object osmNode : this.osmNodes) {
				PathNode p = (PathNode) osmNode;
				// Path node pixel positions are turned back into longitude and latitude at zoom
				// 22, so they can be tested against region polygons built from node lon/lat.
				double x = MercatorProjection
						.pixelXToLongitude(p.pixelX, (byte) 22);
				double y = MercatorProjection
						.pixelYToLatitude(p.pixelY, (byte) 22);
				if (r.isInRegion(x, y)) {
					if (r.pathNodes == null) {
						r.pathNodes = new ArrayList();
					}
					r.pathNodes.add(p);
					// A path node inside several overlapping regions keeps only the last matching
					// region, but every one of those regions lists the node.
					p.region = r;
				}
			}
		}
	}

	/**
	 * Find the regions covering given coordinate
	 *
	 * @param lon
	 * 		longitude of the point
	 * @param lat
	 * 		latitude of the point
	 * @return ArrayList of found regions
	 */
	final ArrayList regionsAt(double lon, double lat) {
		ArrayList<LocationRegion> list = new ArrayList<LocationRegion>();
		if (this.regions == null) {
			return list;
		}
		for (Object region : this.regions) {
			LocationRegion r = (LocationRegion) region;
			if (r.isInRegion(lon, lat)) {
				list.add(r);
			}
		}
		// Matching regions are ordered by LevelComparator.
		Collections.sort(list, new LocationRegion.LevelComparator());
		return list;
	}

	private SAILS.MapPoint findShape(int shapeid) {
		SAILS.MapPoint r = null;
		if (this.pendingShapes == null) {
			return null;
		}
		for (Object pendingShape : this.pendingShapes) {
			SAILS.MapPoint q = (SAILS.MapPoint) pendingShape;
			if (q.id == shapeid) {
				r = q;
				break;
			}
		}
		return r;
	}

	/**
	 * return regions of this map with given label
	 *
	 * @param label
	 * 		label str to search
	 * @return ArrayList of found regions
	 */
	final ArrayList regionsByLabel(String label) {
		ArrayList<LocationRegion> list = new ArrayList<LocationRegion>();
		for (Object region : this.regions) {
			LocationRegion r = (LocationRegion) region;
			if (r.label.equals(label)) {
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * Parse current xml child as a PathNode element
	 *
	 * @param parser
	 * 		xml parser attached with osm file reader
	 * @return new path node object
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private PathNode parseOsmNode(XmlPullParser parser) throws XmlPullParserException, IOException {
		PathNode m;
		int id = 0;
		double la = 0;
		double lo = 0;

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("id")) {
				id = Integer.parseInt(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lon")) {
				lo = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lat")) {
				la = Double.parseDouble(parser.getAttributeValue(i));
			}
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			skipElement(parser);
		}
		m = new PathNode(id, lo, la);
		return m;
	}

	/**
	 * Parse current xml child as a single point
	 *
	 * @param parser
	 * 		xml parser attached with osm file reader
	 * @return new map point object
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private SAILS.MapPoint parsePoint(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		int id = 0;
		double lon = 0;
		double lat = 0;
		String ptype = "";
		String mac = "";
		double eval = 0;

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("id")) {
				id = Integer.parseInt(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lon")) {
				lon = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lat")) {
				lat = Double.parseDouble(parser.getAttributeValue(i));
			}
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			if (parser.getName().equals("tag")) {
				if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
					ptype = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("mac_address")) {
					mac = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("height")) {
					eval = Double.parseDouble(parser.getAttributeValue(1));
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		// A point node always has bearing 0.
		return new SAILS.MapPoint(id, ptype, lon, lat, mac, 0, eval);
	}

	/**
	 * parse a way and add to the edge list
	 *
	 * @param parser
	 * 		xml parser attached with osm file reader
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseWayEdges(XmlPullParser parser) throws XmlPullParserException, IOException {
		SAILS.MapPoint current = null;

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String tag = parser.getName();
			if (tag.equals("nd")) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {

					if (parser.getAttributeName(i).equals("ref")) {
						if (current == null) {
							// If the first ref cannot be found, current stays null and the next
							// found node becomes the start. Later missing refs are skipped and the
							// chain goes on from the last found node, so n found nodes give n-1
							// edges.
							current = this.findShape(Integer.parseInt(parser.getAttributeValue(i)));

						} else {
							SAILS.MapPoint temp = this
									.findShape(Integer.parseInt(parser.getAttributeValue(i)));
							if (temp != null) {
								this.edges.add(
										new SAILS.GeoZoneListener(current.lon, current.lat, temp.lon,
												temp.lat)
								);
								current = temp;
							}
						}
					}
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * parse a way and link PathNode
	 *
	 * @param parser
	 * 		xml parser attached with osm file reader
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void linkWayNodes(XmlPullParser parser) throws XmlPullParserException, IOException {
		PathNode current = null;

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String tag = parser.getName();
			if (tag.equals("nd")) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {

					if (parser.getAttributeName(i).equals("ref")) {
						int id = Integer.parseInt(parser.getAttributeValue(i));
						PathNode temp = null;
						if (this.osmNodes != null) {
							for (Object osmNode : this.osmNodes) {
								PathNode q = (PathNode) osmNode;
								if (q.nodeId == id) {
									temp = q;
									break;
								}
							}
						}
						// An unknown ref sets current to null, so no link is made across the gap.
						// Links are added both ways, so the path graph is undirected.
						if (current != null && temp != null) {
							current.links.add(temp);
							temp.links.add(current);
						}
						current = temp;
					}
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Parse Current XML TAG as a Region polygon
	 *
	 * @param parser
	 * 		XML parser attached with xml file stream
	 * @return LocationRegion object
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private LocationRegion parseRegion(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		LocationRegion l = new LocationRegion();
		List<SAILS.GeoNode> vertexs = new ArrayList<SAILS.GeoNode>();

		l.floorInfo = this;
		l.label = "";

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String tag = parser.getName();
			if (tag.equals("tag")) {
				// A tag element is read positionally, with attribute 0 as the key and attribute 1
				// as the value. label1 replaces the label, while label2 and label3 append to it in
				// file order.
				if (parser.getAttributeValue(0).equalsIgnoreCase("label")) {
					l.label = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("level")) {
					l.level = Byte.parseByte(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("errordistance")) {
					l.fusionCoefficient = Double.parseDouble(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("trilateration")) {
					l.hasNodeFlag = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_t")) {
					l.chinese_t = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_s")) {
					l.chinese_s = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("english")) {
					l.english = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("japanese")) {
					l.japanese = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
					l.type = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("subtype")) {
					l.subtype = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("label1")) {
					l.label = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("label2")) {
					l.label += parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("label3")) {
					l.label += parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("self")) {
					l.self = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("goto")) {
					String v = parser.getAttributeValue(1);
					// Whitespace is removed before splitting, so "3, 5" gives [3, 5]. A
					// non-numeric entry throws and aborts the whole file.
					v = v.replaceAll("\\s", "");
					for (String tDestination : v.split(",")) {
						l.goToList.add(Integer.valueOf(Integer.parseInt(tDestination)));
					}
				}
				parser.nextTag();
			} else if (tag.equals("nd")) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("ref")) {
						SAILS.MapPoint q = this
								.findShape(Integer.parseInt(parser.getAttributeValue(i)));
						if (q != null) {
							// A ref to an unknown node is dropped, so the polygon just has fewer
							// vertices.
							vertexs.add(new SAILS.GeoNode(q.lon, q.lat));
						}
					}
				}
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		l.setVertexList(vertexs);
		return l;
	}

	/**
	 * Parse current xml child and return a map point object
	 *
	 * @param parser
	 * 		XML parser attached with xml file stream
	 * @return new map point object, null for a scale way
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private SAILS.MapPoint parseWayShape(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		double lon = 0;
		double lat = 0;
		String ptype = "";
		String mac = "";
		int count = 0;
		double bearing = 0;
		double eval = 0;
		double length = 0;
		SAILS.MapPoint q1 = null;
		SAILS.MapPoint q2 = null;

		boolean ok = true;
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String tag = parser.getName();
			if (tag.equals("tag")) {
				if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
					ptype = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("mac_address")) {
					mac = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("height")) {
					eval = Double.parseDouble(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("length")) {
					length = Double.parseDouble(parser.getAttributeValue(1));
				}
				parser.nextTag();
			} else if (tag.equals("nd")) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("ref")) {
						// Only the first two nd refs count. The shape sits at the first node, and
						// its bearing points from the first node to the second.
						if (count == 0) {
							q1 = this.findShape(Integer.parseInt(parser.getAttributeValue(i)));
						}
						if (count == 1) {
							q2 = this.findShape(Integer.parseInt(parser.getAttributeValue(i)));
						}
					}
				}
				count++;
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}
		if (q1 != null) {
			lon = q1.lon;
			lat = q1.lat;
			if (q2 != null) {
				bearing = PositioningEngine.bearing(q1.lon, q1.lat, q2.lon, q2.lat);
				// a scale way only sets the map scale and orientation
				if (ptype.equalsIgnoreCase("scale")) {
					ok = false;
					if (length != 0) {
						// Example: nodes 50 m apart with length 5 give scale 10. A scale way is
						// never returned as a shape, even when length is 0 and the scale is left
						// as it was.
						scale = PositioningEngine.distanceMeters(q1.lon, q1.lat, q2.lon, q2.lat)
								/ length;
						orientation = (float) bearing;
					}
				}
			}
		}

		if (ok) {
			return new SAILS.MapPoint(0, ptype, lon, lat, mac, bearing, eval);
		} else {
			return null;
		}
	}

	/**
	 * Skip the current element including all its children
	 *
	 * @param parser
	 * 		XML parser attached with xml file stream
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static void skipElement(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		// The parser must be on a START_TAG. It returns on the matching END_TAG, so the caller's
		// next() moves on to the next sibling.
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
	 * Return comparison value of two floor map object
	 *
	 * @param arg0
	 * 		another FloorMap object for comparison
	 * @return integer comparison result of floor number, -1 if arg0's floor number is bigger.
	 * Otherwise return 1
	 */
	@Override
	public final int compareTo(Object arg0) {
		// Floors order by floorNumber, ascending.
		FloorMap b = (FloorMap) arg0;
		int r = -1;
		if (this.floorNumber < b.floorNumber) {
			r = -1;
		} else {
			r = 1;
		}
		return r;
	}

	/**
	 * Represents a pair of Beacon RSSI signal and reference beacon position
	 *
	 */
	final class BeaconSignal implements Comparable {
		final Beacon beacon;
		final double signal;

		BeaconSignal(Beacon sampledBeacon, double sig) {
			beacon = sampledBeacon;
			signal = sig;
		}

		/**
		 * Compare two Beacon signal RSS instance use their RSSI value as value
		 *
		 * @param another
		 * 		another Beacon signal instance
		 * @return -1 If RSSI value of current object is larger 0 If the two object have identical
		 * RSSI value 1 If current object is smaller
		 */
		@Override
		public final int compareTo(Object another) {
			BeaconSignal other = (BeaconSignal) another;
			// A larger RSSI sorts first. For example, -40 comes before -70.
			if (signal > other.signal) {
				return -1;
			} else if (signal == other.signal) {
				return 0;
			}
			return 1;
		}
	}

	/**
	 * Represents a pair of Wi-Fi RSSI sample and reference wireless node
	 *
	 */
	final class WifiSignal implements Comparable {
		final BssidKey wifiAp;
		final double signal;

		WifiSignal(BssidKey key, double sig) {
			wifiAp = key;
			signal = sig;
		}

		/**
		 * Compare two Wi-Fi signal RSS instance use their RSSI value as value
		 *
		 * @param another
		 * 		another Wi-Fi signal instance
		 * @return -1 If RSSI value of current object is larger 0 If the two object have identical
		 * RSSI value 1 If current object is smaller
		 */
		@Override
		public final int compareTo(Object another) {
			WifiSignal other = (WifiSignal) another;
			if (signal > other.signal) {
				return -1;
			} else if (signal == other.signal) {
				return 0;
			}
			return 1;
		}

	}

}
