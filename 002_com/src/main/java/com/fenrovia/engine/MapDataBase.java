/*
 * Loads one floor's map data from a directory and answers positioning, region and routing queries
 * against it. The constructor calls loadMapDatabase. That method reads the Wi-Fi and Bluetooth
 * access point lists, builds a scan filter from each, and reads index.xml or falls back to
 * map.xml. It then calls loadPathRegions, which parses path.xml, region.xml and boundary.xml and
 * links regions to graph nodes. Fingerprint files are parsed on a thread pool by
 * loadFingerprintsAsync, tracked by counters guarded by the object lock. matchWifi and
 * matchBluetooth return nothing until that load finishes. Fingerprint parsing and matching
 * binary-search apList and beaconList, so both lists must be loaded and sorted first.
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
import java.io.IOException;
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
 * One floor's data set. Instances order by floorId through compareTo, so a sorted collection of
 * floors lists lower floor ids first.
 */
class MapDataBase implements Comparable<Object> {
    private static String LOG_TAG = "MapDataBase";
    /**
     * These values match the mode argument of parseOsm (0 vector map, 1 regions, 2 path graph, 3
     * boundary walls), although the parse wrappers pass the literal numbers.
     */
    private static final int MODE_PATH = 2;
    private static final int MODE_BOUNDARY = 3;
    private static final int MODE_REGION = 1;
    private static final int MODE_VECTOR = 0;
    /**
     * Known Wi-Fi access points, sorted by NetworkId's natural order at the end of
     * parseWifiApList; parseWay and matchWifi find entries by binary search, which needs that
     * order.
     */
    List<NetworkId> apList;
    /**
     * Known Bluetooth beacons, sorted with Beacon.ByBTLEIdComparator at the end of parseBtApList;
     * every binary search over this list must pass the same comparator.
     */
    List<Beacon> beaconList;
    Building building;
    String category;
    double centerLat;
    double centerLon;
    String dirName;
    File vectorMapFile;
    File jpgMapFile;
    String title;
    int mapLevel;
    float rotation;
    /**
     * Holds one rule per entry of apList; matchWifi asks it for up to five scan results before
     * matching them against the list.
     */
    ScanFilter wifiIndex;
    /**
     * Holds one rule per beacon id of beaconList; matchBluetooth asks it for up to five samples.
     */
    MessageFilter btIndex;
    /**
     * One inner list per way element of the fingerprint files; the first fingerprint's sampleCount
     * marks the whole group as Wi-Fi (0) or Bluetooth (1). Pool threads add to it concurrently,
     * hence the synchronized wrapper.
     */
    List<List<GeoFingerprint>> fingerprintGroups;
    /**
     * Output of buildWifiClusters or buildBtClusters; each call clears it first, so it only holds
     * the latest run.
     */
    List<GeoFingerprint.Candidate> matchResults;
    /**
     * Wall segments from boundary.xml; stays null until a mode 3 parse creates the list.
     */
    List<SAILS.WallSegment> segments;
    /**
     * Distinct region types in ascending order, kept sorted by inserting at the binary-search
     * insertion point.
     */
    List<String> regionTypes;
    List<LocationRegion> regions;
    /**
     * Regions labelled "#ZONE"; these go only here and are kept out of regions and regionByUuid.
     */
    List<LocationRegion> zoneRegions;
    List<LocationRegion> buildingRegions;
    List<LocationRegion> facilityRegions;
    List<LocationRegion> storeRegions;
    List<LocationRegion> transferRegions;
    List<LocationRegion> gatewayRegions;
    /**
     * Regions that carry a uuid, keyed by it; a later region with the same uuid replaces the
     * earlier one.
     */
    HashMap<String, LocationRegion> regionByUuid;
    /**
     * Created lazily by parseVectorMap with MacComparator, so entries are ordered by descending
     * macValue and an equal macValue counts as a duplicate.
     */
    TreeSet<BeaconInfo> sortedBtAps;
    TreeSet<SignalEstimator> sortedWifiEntries;
    TreeSet<SignalEstimator> sortedBtEntries;
    List<BeaconInfo> sortedRecords;
    /**
     * Routing graph nodes from path.xml; parseWayNodes fills their neighbour lists and
     * assignRegionNodes links them to regions.
     */
    List<DijkstraAlgorithm.DijkstraNode> nodes;
    /**
     * One polyline per way of path.xml, in the order of its resolved node references.
     */
    List<List<GeoPoint>> ways;
    /**
     * Divisor applied by distanceInMeters to raw vincenty distances; 1.0 unless index.xml sets
     * map_scale or a vector map contains a "scale" way.
     */
    double scale;
    double unusedDouble;
    float orientation;
    int floorId;

    /**
     * Set to true only at the end of loadPathRegions.
     */
    private boolean loaded;
    private boolean pathFound;
    /**
     * Set when every fingerprint file has been parsed, or by markReady; cleared by unload.
     */
    private boolean ready;
    /**
     * Background parse tasks finished in the current load; compared with pendingCount by
     * isAllCompleted.
     */
    private int completedCount;
    /**
     * Number of fingerprint files queued by loadFingerprintsAsync; while it is non-zero, the match
     * methods return empty lists.
     */
    private int pendingCount;
    /**
     * The floor's directory, under the Building's dataRoot; set before the readability check, so
     * it is non-null even when loading stops early.
     */
    private File dataDir;
    /**
     * Fingerprint file name from index.xml, or "rss.xml" in the fallback path. Its name without
     * the extension selects the files to parse.
     */
    private String fingerprintFileName;
    private String unusedFileName;

    /**
     * Scratch list of the POI points from the file being parsed; way parsers resolve node
     * references through it by id. It is set to null after region and vector map parses.
     */
    private List<SAILS.SailsPoint> parsedSailsPoints;
    private List<SAILS.GeoNode> routeNodes;
    /**
     * Start node of the last Dijkstra run in computePath; a repeat request from the same node
     * reuses the previous links left on the graph.
     */
    private DijkstraAlgorithm.DijkstraNode lastStartNode;

    /**
     * Pairs a matched beacon with the avgPow value read for it from a fingerprint node; the
     * "distance" field holds that power value.
     */
    class BtBeaconDistance implements Comparable<Object> {
        final Beacon beacon;
        final double distance;

        BtBeaconDistance(Beacon beacon, double distance) {
            this.beacon = beacon;
            this.distance = distance;
        }

        /**
         * Orders larger values first, so sorting puts the strongest reading first: -60 sorts ahead
         * of -75.
         */
        public int compareByDistance(BtBeaconDistance o) {
            if (this.distance > o.distance) {
                return -1;
            }
            return this.distance == o.distance ? 0 : 1;
        }

        @Override
        public int compareTo(Object o) {
            return compareByDistance((BtBeaconDistance) o);
        }
    }

    /**
     * Orders SignalEstimator entries by totalPower, highest first; it returns 1 whenever the first
     * is not strictly greater.
     */
    class DescendingKComparator implements Comparator<Object> {
        DescendingKComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            if (((SignalEstimator) o1).totalPower > ((SignalEstimator) o2).totalPower) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Orders BeaconInfo by macValue, largest first. For an equal value it logs an error and
     * returns 0, so a TreeSet using it keeps only the first entry.
     */
    class MacComparator implements Comparator<Object> {
        MacComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            if (((BeaconInfo) o1).macValue > ((BeaconInfo) o2).macValue) {
                return -1;
            }
            if (((BeaconInfo) o1).macValue == ((BeaconInfo) o2).macValue) {
                Log.e("MNDB", "Same MAC Address(" + ((BeaconInfo) o1).macAddress + ") is found in Magic Node Data Base, Please check!!");
                return 0;
            }
            return 1;
        }
    }

    /**
     * Pairs a matched Wi-Fi access point with the avgPow value read for it from a fingerprint
     * node.
     */
    class WifiApDistance implements Comparable<Object> {
        final NetworkId ap;
        final double distance;

        WifiApDistance(NetworkId ap, double distance) {
            this.ap = ap;
            this.distance = distance;
        }

        /**
         * Descending by value, as in BtBeaconDistance: readings -48, -71, -55 sort to -48, -55,
         * -71.
         */
        public int compareByDistance(WifiApDistance o) {
            if (this.distance > o.distance) {
                return -1;
            }
            return this.distance == o.distance ? 0 : 1;
        }

        @Override
        public int compareTo(Object o) {
            return compareByDistance((WifiApDistance) o);
        }
    }

    /**
     * True once path, region and boundary data have been processed, even if some of those files
     * were absent.
     */
    boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Marks the fingerprint data as usable without going through loadFingerprintsAsync.
     */
    public void markReady() {
        this.ready = true;
    }

    /**
     * Sets every collection to an empty or null starting state, then loads the floor at once, so
     * the Building's dataRoot must already point at the data.
     */
    MapDataBase(Building engine, String title, String dirName, String category, int floorId) {
        this.loaded = false;
        this.ready = false;
        this.pendingCount = 0;
        this.completedCount = 0;
        this.dataDir = null;
        this.fingerprintFileName = null;
        this.unusedFileName = null;
        this.wifiIndex = null;
        this.btIndex = null;
        this.apList = new ArrayList();
        this.beaconList = new ArrayList();
        // Synchronized because parse tasks may add groups from several threads.
        this.fingerprintGroups = Collections.synchronizedList(new ArrayList());
        this.matchResults = new ArrayList();
        this.segments = null;
        this.regionTypes = new ArrayList();
        this.regions = new ArrayList();
        this.zoneRegions = new ArrayList();
        this.buildingRegions = new ArrayList();
        this.facilityRegions = new ArrayList();
        this.storeRegions = new ArrayList();
        this.transferRegions = new ArrayList();
        this.gatewayRegions = new ArrayList();
        this.regionByUuid = new HashMap<>();
        this.sortedBtAps = null;
        this.sortedWifiEntries = null;
        this.sortedBtEntries = null;
        this.sortedRecords = new ArrayList();
        this.nodes = new ArrayList();
        this.ways = new ArrayList();
        this.scale = 1.0d;
        this.orientation = 0.0f;
        this.vectorMapFile = null;
        this.jpgMapFile = null;
        this.parsedSailsPoints = null;
        this.title = title;
        this.dirName = dirName;
        this.category = category;
        this.floorId = floorId;
        this.building = engine;
        // loadMapDatabase rethrows any failure unchecked; an Exception is logged here and the
        // object stays partly filled, while an Error still propagates.
        try {
            loadMapDatabase();
        } catch (Exception e) {
            Log.e("xml", "map database:" + dirName + " read error");
            e.printStackTrace();
        }
    }

    /**
     * Drops the last extension from a path: "rss.xml" becomes "rss" and "data/rss.v2.xml" becomes
     * "data/rss.v2". Existing directories, names without a dot and names whose only dot is first
     * (".xml") are returned unchanged.
     */
    private static String stripExtension(String filename) {
        File f = new File(filename);
        if (f.isDirectory()) {
            return filename;
        }
        String name = f.getName();
        // 46 is the character code of '.'. An index of 0 or -1 means the name starts with a dot or
        // has none.
        int i = name.lastIndexOf(46);
        return i <= 0 ? filename : new File(f.getParent(), name.substring(0, i)).getPath();
    }

    /**
     * The root must be RSSFingerPrintList; each way child becomes one fingerprint group and other
     * children are skipped. Runs on pool threads, so adds to the shared list are synchronized.
     */
    private void parseFingerprints(InputStreamReader is) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is);
        parser.nextTag();
        parser.require(2, "", "RSSFingerPrintList");
        while (true) {
            int next = parser.next();
            // Event 3 is END_TAG; the first end tag met at this level closes the root, and parsing
            // stops there.
            if (next != 3) {
                if (parser.getEventType() == 2) {
                    if ("way".equals(parser.getName())) {
                        List<GeoFingerprint> way = parseWay(parser);
                        synchronized (this.fingerprintGroups) {
                            this.fingerprintGroups.add(way);
                        }
                    } else {
                        skipElement(parser);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Reads the node children of one way. Each node becomes a GeoFingerprint, and its ap children
     * are resolved against apList or beaconList according to the node type. The resolved entries
     * are stored strongest first in parallel lists. Unknown ids and unknown elements are skipped.
     */
    private List<GeoFingerprint> parseWay(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<GeoFingerprint> fps = new ArrayList<>();
        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }
            if ("node".equals(parser.getName())) {
                String type = "";
                double lon = 0.0d;
                double lat = 0.0d;
                double magneticOffset = 0.0d;
                double magneticScale = 0.0d;
                boolean magneticEnabled = false;

                // Attributes left out keep their defaults: coordinates 0, magnetic values 0, and
                // magneticEnabled only when MAGB is exactly "true".
                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                    if ("type".equals(parser.getAttributeName(i))) {
                        type = parser.getAttributeValue(i);
                    } else if ("lon".equals(parser.getAttributeName(i))) {
                        lon = Double.parseDouble(parser.getAttributeValue(i));
                    } else if ("lat".equals(parser.getAttributeName(i))) {
                        lat = Double.parseDouble(parser.getAttributeValue(i));
                    } else if ("MAGC".equals(parser.getAttributeName(i))) {
                        magneticOffset = Double.parseDouble(parser.getAttributeValue(i));
                    } else if ("MAGD".equals(parser.getAttributeName(i))) {
                        magneticScale = Double.parseDouble(parser.getAttributeValue(i));
                    } else if ("MAGB".equals(parser.getAttributeName(i)) && "true".equals(parser.getAttributeValue(i))) {
                        magneticEnabled = true;
                    }
                }

                GeoFingerprint fingerprint = new GeoFingerprint(lon, lat);
                fingerprint.magneticOffset = magneticOffset;
                fingerprint.magneticScale = magneticScale;
                fingerprint.magneticEnabled = magneticEnabled;
                // The node type picks the group kind: WIFI gives sampleCount 0 and BTLE gives 1;
                // any other type leaves GeoFingerprint's default value.
                if ("WIFI".equals(type)) {
                    fingerprint.sampleCount = 0;
                } else if ("BTLE".equals(type)) {
                    fingerprint.sampleCount = 1;
                }

                // The fingerprint joins the list before its readings are parsed; its lists are
                // filled after the inner loop ends.
                fps.add(fingerprint);
                List<WifiApDistance> apDistances = new ArrayList<>();
                List<BtBeaconDistance> beaconDistances = new ArrayList<>();

                while (parser.next() != 3) {
                    if (parser.getEventType() != 2) {
                        continue;
                    }
                    if ("ap".equals(parser.getName())) {
                        long id = 0L;
                        String ssid = null;
                        double avgPower = 0.0D;

                        for (int i = 0; i < parser.getAttributeCount(); ++i) {
                            if ("id".equals(parser.getAttributeName(i))) {
                                id = Long.parseLong(parser.getAttributeValue(i));
                            } else if ("ssid".equals(parser.getAttributeName(i))) {
                                ssid = parser.getAttributeValue(i);
                            } else if ("avgPow".equals(parser.getAttributeName(i))) {
                                avgPower = Double.parseDouble(parser.getAttributeValue(i));
                            }
                        }

                        // Readings lacking an id, with id 0, or lacking an ssid are dropped.
                        if (id != 0L && ssid != null) {
                            int designation = fingerprint.sampleCount;
                            if (designation == 0) {
                                // Binary search against apList, so aplist.xml must have been
                                // parsed and sorted before this runs. Access points missing from
                                // the list are ignored.
                                int idx = Collections.binarySearch(this.apList, new NetworkId(id, ssid));
                                if (idx >= 0) {
                                    NetworkId bestApId = this.apList.get(idx);
                                    apDistances.add(new WifiApDistance(bestApId, avgPower));
                                }
                            } else if (designation == 1) {
                                // search key for the beacon list, compared by BTLE id
                                Beacon searchKey = new Beacon();
                                // Only a key for the search; the comparator given must match the
                                // one that sorted beaconList.
                                searchKey.btleId = id;
                                searchKey.floor = this;
                                searchKey.tag = ssid;
                                searchKey.key = ssid;
                                int idx = Collections.binarySearch(this.beaconList, searchKey, new Beacon.ByBTLEIdComparator());
                                if (idx >= 0) {
                                    Beacon beaconId = this.beaconList.get(idx);
                                    beaconDistances.add(new BtBeaconDistance(beaconId, avgPower));
                                }
                            }
                        }
                    } else {
                        skipElement(parser);
                    }

                    // ap elements are taken to be empty; nextTag moves from their start tag to
                    // their end tag so the inner loop's next() continues with the following
                    // sibling.
                    parser.nextTag();
                }

                // Sorting by power puts the strongest reading first, so the lists keep matching
                // positions: aps.get(i) pairs with apRssis.get(i).
                int designation = fingerprint.sampleCount;
                if (designation == 0) {
                    Collections.sort(apDistances);
                    for (WifiApDistance apDistance : apDistances) {
                        fingerprint.aps.add(apDistance.ap);
                        fingerprint.apRssis.add(apDistance.distance);
                    }
                } else if (designation == 1) {
                    Collections.sort(beaconDistances);
                    for (BtBeaconDistance beaconDistance : beaconDistances) {
                        fingerprint.beacons.add(beaconDistance.beacon);
                        fingerprint.beaconRssis.add(beaconDistance.distance);
                    }
                }
            } else {
                skipElement(parser);
            }
        }

        return fps;
    }

    /**
     * Parses an osm root (the current tag must be osm) in one of four modes. Nodes become POI
     * points in modes 0, 1 and 3 and routing nodes in mode 2. Ways become a POI in mode 0, a
     * region in 1, graph edges in 2 and wall segments in 3. Way references are resolved while the
     * way is read, so referenced nodes must come earlier in the file.
     */
    private List<SAILS.SailsPoint> parseOsm(XmlPullParser parser, int mode) throws XmlPullParserException, IOException {
        // Each call starts a fresh point list, so ids from an earlier file cannot resolve
        // references in this one.
        this.parsedSailsPoints = new ArrayList();
        if (mode == 3) {
            this.segments = new ArrayList();
        }

        parser.require(2, "", "osm");

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }
            String name = parser.getName();
            if ("node".equals(name)) {
                if (mode == 0 || mode == 1 || mode == 3) {
                    this.parsedSailsPoints.add(parsePoi(parser));
                }

                if (mode == 2) {
                    this.nodes.add(parseNode(parser));
                }
            } else if ("way".equals(name)) {
                if (mode == 0) {
                    SAILS.SailsPoint point = parseWayPoi(parser);
                    if (point != null) {
                        this.parsedSailsPoints.add(point);
                    }
                } else if (mode == 1) {
                    LocationRegion region = parseRegion(parser);
                    if (region != null) {
                        // A "#ZONE" region is stored only as a zone; the continue skips type
                        // indexing, the regions list and the uuid map.
                        if ("#ZONE".equals(region.label)) {
                            this.zoneRegions.add(region);
                            continue;
                        }
                        if (region.type != null) {
                            // A missing type gives -(insertion point) - 1. With ["building",
                            // "store"], "facility" returns -2 and is inserted at index 1, keeping
                            // the list sorted without duplicates.
                            int idx = Collections.binarySearch(this.regionTypes, region.type);
                            if (idx < 0) {
                                this.regionTypes.add(-idx - 1, region.type);
                            }

                            if ("facility".equals(region.type)) {
                                this.facilityRegions.add(region);
                            }

                            if ("building".equals(region.type)) {
                                this.buildingRegions.add(region);
                            }

                            if ("store".equals(region.type)) {
                                this.storeRegions.add(region);
                            }

                            if ("transfer".equals(region.type)) {
                                this.transferRegions.add(region);
                            }

                            if ("gateway".equals(region.type)) {
                                this.gatewayRegions.add(region);
                            }
                        }

                        // Every non-zone region goes here, typed or not, including those also
                        // placed in a type list above.
                        this.regions.add(region);
                        if (region.uuid != null) {
                            this.regionByUuid.put(region.uuid, region);
                        }
                    }
                } else if (mode == 2) {
                    this.parseWayNodes(parser);
                } else if (mode == 3) {
                    this.parseWaySegments(parser);
                }
            } else {
                this.skipElement(parser);
            }
        }

        return this.parsedSailsPoints;
    }

    /**
     * For each region, collects every routing node inside it into pathNodes, in node order; the
     * cost is regions times nodes. A node inside several claiming regions ends up pointing at the
     * last one in the regions list.
     */
    private void assignRegionNodes() {
        for (LocationRegion region : this.regions) {
            for (DijkstraAlgorithm.DijkstraNode node : this.nodes) {
                // Nodes outside the region are skipped; a region that contains no node keeps
                // pathNodes null.
                if (!region.isInRegion(node.getLongitude(), node.getLatitude())) {
                    continue;
                }

                if (region.pathNodes == null) {
                    region.pathNodes = new ArrayList();
                }

                region.pathNodes.add(node);
                // open areas keep their nodes but are not set as the node's region
                if (region.type == null || !"boundary".equals(region.type) && !"freedom".equals(region.type) && !"lock".equals(region.type) && !"plaza".equals(region.type) && !"parking".equals(region.type)) {
                    node.region = region;
                }
            }
        }
    }

    /**
     * Linear scan for the node with the smallest vincenty distance; returns null when there are no
     * nodes, and on a tie the first such node.
     */
    private DijkstraAlgorithm.DijkstraNode nearestNode(double lon, double lat) {
        double minDist = Double.MAX_VALUE;
        DijkstraAlgorithm.DijkstraNode result = null;

        for (DijkstraAlgorithm.DijkstraNode node : this.nodes) {
            double distance = SAILSLocationManager.vincentyDistance(lon, lat, node.getLongitude(), node.getLatitude());
            if (distance < minDist) {
                minDist = distance;
                result = node;
            }
        }

        return result;
    }

    /**
     * Linear search; the first node with the id wins, and null means no graph or no match.
     */
    private DijkstraAlgorithm.DijkstraNode findNodeById(int id) {
        if (this.nodes == null) {
            return null;
        }
        for (DijkstraAlgorithm.DijkstraNode node : this.nodes) {
            if (node.id == id) {
                return node;
            }
        }

        return null;
    }

    /**
     * Looks only in the points of the file currently being parsed; returns null once the list has
     * been cleared.
     */
    private SAILS.SailsPoint findPoiById(int id) {
        if (this.parsedSailsPoints == null) {
            return null;
        }
        for (SAILS.SailsPoint point : this.parsedSailsPoints) {
            if (point.id == id) {
                return point;
            }
        }

        return null;
    }

    /**
     * Reads id and coordinates from a path node (missing ones stay 0), skips any children and
     * returns with the parser on the node's end tag.
     */
    private DijkstraAlgorithm.DijkstraNode parseNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        int id = 0;
        double lon = 0.0D;
        double lat = 0.0D;

        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            if ("id".equals(parser.getAttributeName(i))) {
                id = Integer.parseInt(parser.getAttributeValue(i));
            } else if ("lon".equals(parser.getAttributeName(i))) {
                lon = Double.parseDouble(parser.getAttributeValue(i));
            } else if ("lat".equals(parser.getAttributeName(i))) {
                lat = Double.parseDouble(parser.getAttributeValue(i));
            }
        }

        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                skipElement(parser);
            }
        }

        return new DijkstraAlgorithm.DijkstraNode(id, lon, lat);
    }

    /**
     * Reads id and coordinates from the attributes, then type, MAC and height from tag children;
     * the SailsPoint gets a bearing of 0.
     */
    private SAILS.SailsPoint parsePoi(XmlPullParser parser) throws XmlPullParserException, IOException {
        int id = 0;
        double lon = 0.0D;
        double lat = 0.0D;
        String type = "";
        String mac = "";
        double height = 0.0D;

        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            if ("id".equals(parser.getAttributeName(i))) {
                id = Integer.parseInt(parser.getAttributeValue(i));
            } else if ("lon".equals(parser.getAttributeName(i))) {
                lon = Double.parseDouble(parser.getAttributeValue(i));
            } else if ("lat".equals(parser.getAttributeName(i))) {
                lat = Double.parseDouble(parser.getAttributeValue(i));
            }
        }

        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                if ("tag".equals(parser.getName())) {
                    // Tag attributes are read by position: the first is taken as the key and the
                    // second as the value.
                    if ("type".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        type = parser.getAttributeValue(1);
                    } else if ("mac_address".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        mac = parser.getAttributeValue(1);
                    } else if ("height".equalsIgnoreCase(parser.getAttributeValue(0))) {
                        height = Double.parseDouble(parser.getAttributeValue(1));
                    }
                    // Moves to the tag's end tag; tags are expected to be empty elements.
                    parser.nextTag();
                } else {
                    skipElement(parser);
                }
            }
        }
        return new SAILS.SailsPoint(id, type, lon, lat, mac, 0.0D, height);
    }

    /**
     * Turns a way's node references into wall segments between consecutive found points.
     * References to unknown points are skipped and the chain continues from the last found one:
     * refs A, B, C give A-B and B-C, and if B is unknown they give A-C.
     */
    private void parseWaySegments(XmlPullParser parser) throws XmlPullParserException, IOException {
        SAILS.SailsPoint pointNum1 = null;

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }
            if ("nd".equals(parser.getName())) {
                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                    if ("ref".equals(parser.getAttributeName(i))) {
                        SAILS.SailsPoint pointNum2 = this.findPoiById(Integer.parseInt(parser.getAttributeValue(i)));
                        if (pointNum1 == null) {
                            pointNum1 = pointNum2;
                        } else if (pointNum2 != null) {
                            // each consecutive pair of points forms a segment
                            this.segments.add(new SAILS.WallSegment(pointNum1.longitude, pointNum1.latitude, pointNum2.longitude, pointNum2.latitude));
                            pointNum1 = pointNum2;
                        }
                    }
                }

                // nd elements are expected to be empty; this moves to the end tag before the loop
                // reads on.
                parser.nextTag();
            } else {
                this.skipElement(parser);
            }
        }
    }

    /**
     * Resolves each reference to a routing node, adds its position to a polyline and links it to
     * the previous one. An unknown reference resets the chain, so A, unknown, C links nothing. The
     * polyline is stored even if it ends up empty.
     */
    private void parseWayNodes(XmlPullParser parser) throws XmlPullParserException, IOException {
        DijkstraAlgorithm.DijkstraNode pointNum2 = null;
        ArrayList<GeoPoint> way = new ArrayList<>();
        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }
            if ("nd".equals(parser.getName())) {
                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                    if ("ref".equals(parser.getAttributeName(i))) {
                        DijkstraAlgorithm.DijkstraNode dijkstraNode = this.findNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                        if (dijkstraNode != null) {
                            // GeoPoint takes latitude first here, while the graph accessors return
                            // the coordinates separately.
                            way.add(new GeoPoint(dijkstraNode.getLatitude(), dijkstraNode.getLongitude()));
                        }

                        // link consecutive nodes in both directions
                        if (pointNum2 != null && dijkstraNode != null) {
                            pointNum2.mNeighborList.add(dijkstraNode);
                            dijkstraNode.mNeighborList.add(pointNum2);
                        }

                        // Set even when the lookup failed, so the next valid node starts a new
                        // chain.
                        pointNum2 = dijkstraNode;
                    }
                }

                parser.nextTag();
            } else {
                this.skipElement(parser);
            }
        }

        this.ways.add(way);
    }

    /**
     * Builds a region from a way: tags fill its fields and nd references supply polygon vertices
     * from the current POI points. Unknown references are dropped from the outline.
     */
    private LocationRegion parseRegion(XmlPullParser parser) throws XmlPullParserException, IOException {
        LocationRegion region = new LocationRegion();
        ArrayList vertexList = new ArrayList();
        region.floor = this;
        region.label = "";

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }
            String name = parser.getName();
            if ("tag".equals(name)) {
                // Tags are matched case-insensitively on the first attribute; later tags overwrite
                // earlier ones with the same key.
                if ("label".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.label = parser.getAttributeValue(1);
                } else if ("level".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.level = Byte.parseByte(parser.getAttributeValue(1));
                } else if ("errordistance".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.fusionCoefficient = Double.parseDouble(parser.getAttributeValue(1));
                } else if ("trilateration".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.flagOne = Boolean.parseBoolean(parser.getAttributeValue(1));
                } else if ("url".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.url = parser.getAttributeValue(1);
                } else if ("uuid".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.uuid = parser.getAttributeValue(1);
                } else if ("chinese_t".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.chinese_t = parser.getAttributeValue(1);
                } else if ("chinese_s".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.chinese_s = parser.getAttributeValue(1);
                } else if ("english".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.english = parser.getAttributeValue(1);
                } else if ("japanese".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.japanese = parser.getAttributeValue(1);
                } else if ("type".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.type = parser.getAttributeValue(1);
                } else if ("subtype".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.subtype = parser.getAttributeValue(1);
                } else if ("label1".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.label = parser.getAttributeValue(1);
                } else if ("label2".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.label = region.label + parser.getAttributeValue(1);
                } else if ("label3".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.label = region.label + parser.getAttributeValue(1);
                } else if ("self".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.self = Integer.parseInt(parser.getAttributeValue(1));
                } else if ("goto".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    // Whitespace is removed before splitting: " 3, 7 ,12" gives 3, 7, 12. On a bad
                    // number, the values added before it stay and the rest of the entry is
                    // ignored.
                    try {
                        String[] parts = parser.getAttributeValue(1).replaceAll("\\s", "").split(",");
                        int count = parts.length;

                        for (int i = 0; i < count; ++i) {
                            String numStr = parts[i];
                            region.goToList.add(Integer.parseInt(numStr));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if ("access_time".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    region.access_time = parser.getAttributeValue(1);
                } else if ("not_cross".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    try {
                        region.not_cross = Boolean.parseBoolean(parser.getAttributeValue(1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ("nd".equals(name)) {
                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                    if ("ref".equals(parser.getAttributeName(i))) {
                        SAILS.SailsPoint pointNum = this.findPoiById(Integer.parseInt(parser.getAttributeValue(i)));
                        if (pointNum != null) {
                            vertexList.add(new SAILS.GeoNode(pointNum.longitude, pointNum.latitude));
                        }
                    }
                }
            } else {
                this.skipElement(parser);
                continue;
            }

            parser.nextTag();
        }

        // The vertex list is handed over only after every child is read, so the outline holds
        // every resolved point in file order.
        region.setVertexList(vertexList);
        return region;
    }

    /**
     * Turns a way into one point: the first referenced point gives the position, and the direction
     * to the second gives the bearing. A "scale" way instead sets the map scale and orientation
     * and yields null. With no resolvable first point, the coordinates stay 0.
     */
    private SAILS.SailsPoint parseWayPoi(XmlPullParser parser) throws XmlPullParserException, IOException {
        int id = 0;
        double lon = 0.0D;
        double lat = 0.0D;
        String type = "";
        String mac = "";
        int ndIndex = 0;
        double bearing = 0.0D;
        double height = 0.0D;
        double length = 0.0D;
        SAILS.SailsPoint iLon = null;
        SAILS.SailsPoint iLat = null;
        boolean keep = true;

        while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
                continue;
            }
            String name = parser.getName();
            if ("tag".equals(name)) {
                if ("type".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    type = parser.getAttributeValue(1);
                } else if ("mac_address".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    mac = parser.getAttributeValue(1);
                } else if ("height".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    height = Double.parseDouble(parser.getAttributeValue(1));
                } else if ("length".equalsIgnoreCase(parser.getAttributeValue(0))) {
                    length = Double.parseDouble(parser.getAttributeValue(1));
                }

                parser.nextTag();
            } else if ("nd".equals(name)) {
                // only the first two points of the way are used
                for (int i = 0; i < parser.getAttributeCount(); ++i) {
                    if ("ref".equals(parser.getAttributeName(i))) {
                        if (ndIndex == 0) {
                            iLon = this.findPoiById(Integer.parseInt(parser.getAttributeValue(i)));
                        }

                        if (ndIndex == 1) {
                            iLat = this.findPoiById(Integer.parseInt(parser.getAttributeValue(i)));
                        }
                    }
                }

                ndIndex++;
                parser.nextTag();
            } else {
                this.skipElement(parser);
            }
        }

        if (iLon != null) {
            lon = iLon.longitude;
            lat = iLon.latitude;
            if (iLat != null) {
                bearing = SAILSLocationManager.bearing(lon, lat, iLat.longitude, iLat.latitude);
                if ("scale".equalsIgnoreCase(type)) {
                    // a scale way only sets the map scale and orientation
                    keep = false;
                    if (length != 0.0D) {
                        // Scale is raw distance over stated length: a raw vincenty distance of 20
                        // with length 10 gives 2, and distanceInMeters then halves raw distances.
                        // A length of 0 leaves scale and orientation unchanged.
                        this.scale = SAILSLocationManager.vincentyDistance(iLon.longitude, iLon.latitude, iLat.longitude, iLat.latitude) / length;
                        this.orientation = (float) bearing;
                    }
                }
            }
        }

        if (keep) {
            // The id stays 0 because way ids are not read.
            return new SAILS.SailsPoint(id, type, lon, lat, mac, bearing, height);
        }

        return null;
    }

    /**
     * Must be called on a START_TAG. It counts nesting until the matching END_TAG: for <a><b/></a>
     * the depth goes 1, 2, 1, 0. It returns with the parser on a's end tag.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != 2) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            int next = parser.next();
            if (next == 2) {
                ++depth;
            } else if (next == 3) {
                --depth;
            }
        }
    }

    /**
     * These counters are guarded by the object lock, like isReady, so parse tasks and callers see
     * consistent values.
     */
    synchronized void resetCounters() {
        this.pendingCount = 0;
        this.completedCount = 0;
    }

    synchronized void incrementPending() {
        ++this.pendingCount;
    }

    synchronized void incrementCompleted() {
        ++this.completedCount;
    }

    synchronized int getPending() {
        return this.pendingCount;
    }

    public synchronized int getCompleted() {
        return this.completedCount;
    }

    /**
     * Also true when both counters are 0, i.e. before any load.
     */
    public synchronized boolean isAllCompleted() {
        return this.completedCount == this.pendingCount;
    }

    /**
     * Returns an empty list while fingerprints are loading. Otherwise it keeps up to five scan
     * results via wifiIndex and keeps those present in apList with their signal level. It scores
     * every Wi-Fi fingerprint and returns the usable estimates in sorted order, each tagged with
     * this floor.
     */
    List<GeoFingerprint.Estimate> matchWifi(List<ScanResult> scan) {
        if (this.pendingCount != 0) {
            return new ArrayList();
        }
        // wifiIndex is built in loadMapDatabase after the directory check, so this needs a floor
        // whose directory was readable.
        List<ScanResult> filtered = this.wifiIndex.topN(scan, 5);
        List<NetworkId> matchedIds = new ArrayList();
        List<Double> distances = new ArrayList();

        for (ScanResult entry : filtered) {
            // Scan results are matched by BSSID converted to a number plus SSID, the same key used
            // by the entries in apList.
            long macValue = NetworkId.bssidToLong(entry.BSSID);
            int idx = Collections.binarySearch(this.apList, new NetworkId(macValue, entry.SSID));
            if (idx >= 0) {
                matchedIds.add(this.apList.get(idx));
                distances.add((double) entry.level);
            }
        }

        List<GeoFingerprint.Estimate> estimates = new ArrayList();
        for (List<GeoFingerprint> group : this.fingerprintGroups) {
            // A group's kind comes from its first fingerprint, so each group must hold at least
            // one.
            if (group.get(0).sampleCount != 0) {
                continue;
            }

            for (GeoFingerprint fp : group) {
                GeoFingerprint.Estimate result = fp.estimateWeighted(matchedIds, distances);
                // An error of Double.MAX_VALUE marks a fingerprint that could not be scored; such
                // estimates are dropped.
                if (result.error != Double.MAX_VALUE) {
                    result.model = this;
                    // Sorted insertion: a new estimate that compares equal to one already present
                    // is not added.
                    int idx = Collections.binarySearch(estimates, result);
                    if (idx < 0) {
                        estimates.add(-idx - 1, result);
                    }
                }
            }
        }
        return estimates;
    }

    /**
     * The Bluetooth form of matchWifi: up to five filtered samples are matched by BTLE id, and
     * each contributes its smoothed value. Only Bluetooth groups are scored with estimateByBeacon.
     */
    List<GeoFingerprint.Estimate> matchBluetooth(List<BeaconSample> scan) {
        if (this.pendingCount != 0) {
            return new ArrayList();
        }
        List<BeaconSample> filtered = this.btIndex.applyWithLimit(scan, 5);
        List<Beacon> matchedBeacons = new ArrayList();
        List<Double> rssis = new ArrayList();

        for (BeaconSample sample : filtered) {
            // Must use the comparator that sorted beaconList.
            int idx = Collections.binarySearch(this.beaconList, sample.beacon, new Beacon.ByBTLEIdComparator());
            if (idx >= 0) {
                matchedBeacons.add(this.beaconList.get(idx));
                rssis.add(sample.getSmoothedValue());
            }
        }

        List<GeoFingerprint.Estimate> estimates = new ArrayList();
        for (List<GeoFingerprint> group : this.fingerprintGroups) {
            if (group.get(0).sampleCount != 1) {
                continue;
            }

            for (GeoFingerprint fp : group) {
                GeoFingerprint.Estimate result = fp.estimateByBeacon(matchedBeacons, rssis);
                if (result.error != Double.MAX_VALUE) {
                    result.model = this;
                    int idx = Collections.binarySearch(estimates, result);
                    if (idx < 0) {
                        estimates.add(-idx - 1, result);
                    }
                }
            }
        }
        return estimates;
    }

    Building getEngine() {
        return this.building;
    }

    public synchronized boolean isReady() {
        return this.ready;
    }

    /**
     * Drops fingerprints, regions and graph nodes and leaves an empty uuid map. getRegionsAt copes
     * with the null regions by returning an empty list.
     */
    public void clearCache() {
        this.fingerprintGroups = null;
        this.regions = null;
        this.regionByUuid = new HashMap();
        this.nodes = null;
    }

    /**
     * Clearing ready lets the next loadFingerprintsAsync parse the files again; until then there
     * are no fingerprint groups.
     */
    public void unload() {
        this.fingerprintGroups = null;
        this.ready = false;
    }

    /**
     * Order matters: path.xml builds the graph first, region.xml is parsed next, and
     * assignRegionNodes needs both. The parse wrappers print and swallow XML and IO errors,
     * keeping partial data; other failures are rethrown unchecked. loaded is set even when some
     * files are absent.
     */
    void loadPathRegions() {
        try {
            Log.i(LOG_TAG, "loadPathRegionAndBoundary=====start");

            File dbDir = new File(getEngine().dataRoot, dirName);
            dataDir = dbDir;
            // An unreadable or missing directory returns quietly and leaves loaded false.
            if (!dbDir.isDirectory() || !dbDir.canRead()) {
                return;
            }

            File pathFile = new File(dbDir, "path.xml");
            if (pathFile.exists()) {
                FileInputStream pathInput = new FileInputStream(pathFile);
                parsePath(new InputStreamReader(pathInput));
            }

            File regionFile = new File(dbDir, "region.xml");
            if (regionFile.exists()) {
                FileInputStream regionInput = new FileInputStream(regionFile);
                parseRegionFile(new InputStreamReader(regionInput));
            }

            File boundaryFile = new File(dbDir, "boundary.xml");
            if (boundaryFile.exists()) {
                FileInputStream boundaryInput = new FileInputStream(boundaryFile);
                parseBoundary(new InputStreamReader(boundaryInput));
            }

            assignRegionNodes();
            this.loaded = true;
            Log.i(LOG_TAG, "loadPathRegionAndBoundary=====end");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns false when the directory is unreadable, or when there is neither index.xml nor
     * map.xml. Both access point lists are parsed before their filters are built, so the filters
     * cover every known id. Failures are rethrown unchecked.
     */
    boolean loadMapDatabase() {
        try {
            Log.i(LOG_TAG, "loadAbstarctMapDataBase=====start");
            File dbDir = new File(getEngine().dataRoot, this.dirName);
            this.dataDir = dbDir;
            if (!dbDir.isDirectory() || !dbDir.canRead()) {
                return false;
            }

            if (new File(dbDir, "aplist.xml").exists()) {
                FileInputStream apStream = new FileInputStream(new File(dbDir, "aplist.xml"));
                parseWifiApList(new InputStreamReader(apStream));
            }

            // Built even when aplist.xml is absent; it then holds no rules.
            this.wifiIndex = new ScanFilter();
            for (NetworkId entry : this.apList) {
                this.wifiIndex.addRule(entry.bssid, entry.ssid, null, 1);
            }

            if (new File(dbDir, "btaplist.xml").exists()) {
                FileInputStream btApStream = new FileInputStream(new File(dbDir, "btaplist.xml"));
                parseBtApList(new InputStreamReader(btApStream));
            }

            this.btIndex = new MessageFilter();
            for (Beacon entry : this.beaconList) {
                this.btIndex.addRule(entry.btleId, null, 1);
            }

            File indexFile = new File(dbDir, "index.xml");
            // Without index.xml the floor uses map.xml as the vector map and "rss.xml" as the
            // fingerprint name, then loads paths and regions.
            if (!indexFile.exists()) {
                // without an index, fall back to the default file names
                if (!new File(dbDir, "map.xml").exists()) {
                    return false;
                }
                this.vectorMapFile = new File(dbDir, "map.xml");
                this.fingerprintFileName = "rss.xml";
                this.loadPathRegions();
                return true;
            }

            FileInputStream input = new FileInputStream(indexFile);
            InputStreamReader indexReader = new InputStreamReader(input);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(indexReader);
            parser.nextTag();
            // The root must be sailsfloor; only its floor children are read, and inside them only
            // read and parameter elements.
            parser.require(2, "", "sailsfloor");

            while (parser.next() != 3) {
                if (parser.getEventType() != 2) {
                    continue;
                }
                if ("floor".equals(parser.getName())) {
                    while (parser.next() != 3) {
                        if (parser.getEventType() != 2) {
                            continue;
                        }
                        String name = parser.getName();
                        if ("read".equals(name)) {
                            String fileType = null;
                            String filePath = null;

                            for (int i = 0; i < parser.getAttributeCount(); ++i) {
                                if ("filepath".equals(parser.getAttributeName(i))) {
                                    filePath = parser.getAttributeValue(i);
                                } else if ("type".equals(parser.getAttributeName(i))) {
                                    fileType = parser.getAttributeValue(i);
                                }
                            }

                            // The read type decides the role: vectormap and jpgmap store files
                            // under the floor directory, while fingerprintlist stores only the
                            // name.
                            File file1 = new File(dbDir, filePath);
                            if ("vectormap".equals(fileType)) {
                                this.vectorMapFile = file1;
                            } else if ("jpgmap".equals(fileType)) {
                                this.jpgMapFile = file1;
                            } else if ("fingerprintlist".equals(fileType)) {
                                this.fingerprintFileName = filePath;
                            }
                        } else if ("parameter".equals(name)) {
                            // Only the first attribute of a parameter element is looked at, so
                            // each element sets one value.
                            if (parser.getAttributeCount() != 0) {
                                if ("map_orientation".equals(parser.getAttributeName(0))) {
                                    this.orientation = Float.parseFloat(parser.getAttributeValue(0));
                                } else if ("map_scale".equals(parser.getAttributeName(0))) {
                                    this.scale = Double.parseDouble(parser.getAttributeValue(0));
                                } else if ("map_level".equals(parser.getAttributeName(0))) {
                                    this.mapLevel = Integer.parseInt(parser.getAttributeValue(0));
                                } else if ("map_center_lon".equals(parser.getAttributeName(0))) {
                                    this.centerLon = Double.parseDouble(parser.getAttributeValue(0));
                                } else if ("map_center_lat".equals(parser.getAttributeName(0))) {
                                    this.centerLat = Double.parseDouble(parser.getAttributeValue(0));
                                } else if ("map_rotation".equals(parser.getAttributeName(0))) {
                                    this.rotation = Float.parseFloat(parser.getAttributeValue(0));
                                }
                            }
                        } else {
                            this.skipElement(parser);
                            continue;
                        }

                        parser.nextTag();
                    }
                } else {
                    this.skipElement(parser);
                }
            }

            this.loadPathRegions();
            Log.i(LOG_TAG, "loadAbstarctMapDataBase=====end");
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Starts parsing every fingerprint file of the floor on a ten-thread pool and returns at once.
     * It returns true with an immediate handler message if the data is ready, a load is running,
     * or the directory is named "-20". It returns false when no fingerprint name is known. The
     * handler gets one message when the last file finishes, or at once when no file matches.
     */
    public synchronized boolean loadFingerprintsAsync(final Handler handler) {
        try {
            final ExecutorService threadPool;
            boolean hasWifiFiles;

            if (this.isReady() || this.getPending() != 0 || "-20".equals(this.dirName)) {
                if (handler != null) {
                    handler.sendMessage(new Message());
                    return true;
                }
                return true;
            }

            if (this.fingerprintFileName == null) {
                return false;
            }

            // Files are chosen by substring: with base "rss", both "rss_1.xml" and "btrss.xml"
            // match, since each contains "rss" and "xml".
            String baseName = MapDataBase.stripExtension(this.fingerprintFileName);
            File[] files = this.dataDir.listFiles();

            // Every matching file is counted before any task starts. Tasks also need this object's
            // lock to count completion, so none can register until this method returns. Completion
            // therefore cannot be reported before the whole count is in place.
            for (File file : files) {
                if (file.getName().contains(baseName) && file.getName().contains("xml")) {
                    this.incrementPending();
                }
            }

            threadPool = Executors.newFixedThreadPool(10);
            // A fresh list replaces any earlier groups, so a reload does not keep old data.
            this.fingerprintGroups = Collections.synchronizedList(new ArrayList());
            hasWifiFiles = false;

            for (final File wifiFile : this.dataDir.listFiles()) {
                if (wifiFile.getName().contains(baseName) && wifiFile.getName().contains("xml")) {
                    hasWifiFiles = true;
                    FileInputStream wifiStream = new FileInputStream(wifiFile);
                    final InputStreamReader wifiReader = new InputStreamReader(wifiStream);
                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A file that fails to parse is still counted as completed, so one
                                // bad file does not stop the floor from becoming ready.
                                MapDataBase.this.parseFingerprints(wifiReader);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            MapDataBase.this.incrementCompleted();
                            // the last finished file marks the database ready
                            if (MapDataBase.this.isAllCompleted()) {
                                MapDataBase.this.ready = true;
                                MapDataBase.this.resetCounters();
                                threadPool.shutdown();
                                if (handler != null) {
                                    handler.sendMessage(new Message());
                                }
                            }
                        }
                    });
                }
            }

            if (!hasWifiFiles && handler != null) {
                handler.sendMessage(new Message());
            }

            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * True when any file in the floor directory has a name containing both "btrss" and "xml";
     * false when the directory was never set.
     */
    public boolean hasBtRssFiles() {
        if (this.dataDir == null) {
            return false;
        } else {
            for (File entry : this.dataDir.listFiles()) {
                if (entry.getName().contains("btrss") && entry.getName().contains("xml")) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * For each Wi-Fi fingerprint, scores its own readings against every Wi-Fi fingerprint, itself
     * included. It keeps the first five estimates in sorted order. When at least two remain, it
     * records a Candidate with the spread of those estimates. The work grows with the square of
     * the fingerprint count.
     */
    public void buildWifiClusters() {
        this.matchResults.clear();
        for (List<GeoFingerprint> group : this.fingerprintGroups) {
            if (group.get(0).sampleCount != 0) {
                continue;
            }

            for (GeoFingerprint fp : group) {
                List<GeoFingerprint.Estimate> matches = new ArrayList();
                List<GeoFingerprint.Estimate> top5 = new ArrayList();

                for (List<GeoFingerprint> otherGroup : this.fingerprintGroups) {
                    if (otherGroup.get(0).sampleCount != 0) {
                        continue;
                    }

                    for (GeoFingerprint gf : otherGroup) {
                        GeoFingerprint.Estimate match = gf.estimateWeighted(fp.aps, fp.apRssis);
                        if (match.error != Double.MAX_VALUE) {
                            int idx = Collections.binarySearch(matches, match);
                            if (idx < 0) {
                                matches.add(-idx - 1, match);
                            }
                        }
                    }
                }

                // matches is kept in compareTo order by sorted insertion, so these are its first
                // five entries.
                int count = 0;
                for (GeoFingerprint.Estimate estimate : matches) {
                    top5.add(estimate);
                    ++count;
                    if (count == 5) {
                        break;
                    }
                }

                if (top5.size() >= 2) {
                    double sumSquares = 0.0D;
                    double avgLat = 0.0D;
                    double avgLon = 0.0D;
                    double spreadSquares = 0.0D;
                    double firstLat = top5.get(0).lat;
                    double firstLon = top5.get(0).lng;

                    for (GeoFingerprint.Estimate estimate : top5) {
                        // Distances are measured from the first estimate, which contributes 0.
                        sumSquares += Math.pow(this.distanceInMeters(firstLat, firstLon, estimate.lat, estimate.lng), 2.0D);
                        avgLat += estimate.lat;
                        avgLon += estimate.lng;
                    }

                    // Divides by n - 1: distances 0, 3 and 4 from the first of three estimates
                    // give sqrt(25 / 2), about 3.54.
                    double stdDev = Math.sqrt(sumSquares / (double) (top5.size() - 1));
                    avgLat /= (double) top5.size();
                    avgLon /= (double) top5.size();

                    for (GeoFingerprint.Estimate estimate : top5) {
                        spreadSquares += Math.pow(this.distanceInMeters(avgLat, avgLon, estimate.lat, estimate.lng), 2.0D);
                    }

                    // Root mean square distance of the estimates from their average position,
                    // dividing by n rather than n - 1.
                    double r = Math.sqrt(spreadSquares / (double) top5.size());
                    GeoFingerprint.Candidate cluster = new GeoFingerprint.Candidate(fp.latitude, fp.longitude, avgLat, avgLon, stdDev, r, top5);
                    this.matchResults.add(cluster);
                }
            }
        }
    }

    /**
     * The Bluetooth form of buildWifiClusters: it scores each Bluetooth fingerprint's beacon
     * readings against all Bluetooth fingerprints with estimateByBeacon. It keeps the first five
     * estimates and records a Candidate when at least two remain.
     */
    public void buildBtClusters() {
        this.matchResults.clear();
        for (List<GeoFingerprint> group : this.fingerprintGroups) {
            if (group.get(0).sampleCount != 1) {
                continue;
            }

            for (GeoFingerprint fp : group) {
                List<GeoFingerprint.Estimate> matches = new ArrayList();
                List<GeoFingerprint.Estimate> top5 = new ArrayList();

                for (List<GeoFingerprint> otherGroup : this.fingerprintGroups) {
                    if (otherGroup.get(0).sampleCount != 1) {
                        continue;
                    }

                    for (GeoFingerprint gf : otherGroup) {
                        GeoFingerprint.Estimate match = gf.estimateByBeacon(fp.beacons, fp.beaconRssis);
                        if (match.error != Double.MAX_VALUE) {
                            int idx = Collections.binarySearch(matches, match);
                            if (idx < 0) {
                                matches.add(-idx - 1, match);
                            }
                        }
                    }
                }

                int count = 0;
                for (GeoFingerprint.Estimate estimate : matches) {
                    top5.add(estimate);
                    ++count;
                    if (count == 5) {
                        break;
                    }
                }

                if (top5.size() >= 2) {
                    double sumSquares = 0.0D;
                    double avgLat = 0.0D;
                    double avgLon = 0.0D;
                    double spreadSquares = 0.0D;
                    double firstLat = top5.get(0).lat;
                    double firstLon = top5.get(0).lng;

                    for (GeoFingerprint.Estimate estimate : top5) {
                        sumSquares += Math.pow(this.distanceInMeters(firstLat, firstLon, estimate.lat, estimate.lng), 2.0D);
                        avgLat += estimate.lat;
                        avgLon += estimate.lng;
                    }

                    // Same spread measure as in the Wi-Fi version: root of summed squared
                    // distances from the first estimate over n - 1.
                    double stdDev = Math.sqrt(sumSquares / (double) (top5.size() - 1));
                    avgLat /= (double) top5.size();
                    avgLon /= (double) top5.size();

                    for (GeoFingerprint.Estimate estimate : top5) {
                        spreadSquares += Math.pow(this.distanceInMeters(avgLat, avgLon, estimate.lat, estimate.lng), 2.0D);
                    }

                    double r = Math.sqrt(spreadSquares / (double) top5.size());
                    GeoFingerprint.Candidate cluster = new GeoFingerprint.Candidate(fp.latitude, fp.longitude, avgLat, avgLon, stdDev, r, top5);
                    this.matchResults.add(cluster);
                }
            }
        }
    }

    /**
     * Replaces apList with the ap entries of a WiFiAPList root. Entries need a non-zero id and an
     * ssid, and maxholdpwd becomes maxRssi (Integer.MIN_VALUE if absent).
     */
    void parseWifiApList(InputStreamReader is) throws XmlPullParserException, IOException {
        this.apList = new ArrayList();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is);
        parser.nextTag();
        parser.require(2, "", "WiFiAPList");

        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                if ("ap".equals(parser.getName())) {
                    long id = 0L;
                    String ssid = null;
                    int maxRssi = Integer.MIN_VALUE;

                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        if ("id".equals(parser.getAttributeName(i))) {
                            id = Long.parseLong(parser.getAttributeValue(i));
                        } else if ("ssid".equals(parser.getAttributeName(i))) {
                            ssid = parser.getAttributeValue(i);
                        } else if ("maxholdpwd".equals(parser.getAttributeName(i))) {
                            maxRssi = Integer.parseInt(parser.getAttributeValue(i));
                        }
                    }

                    if (id != 0L && ssid != null) {
                        NetworkId networkId = new NetworkId(id, ssid);
                        networkId.maxRssi = maxRssi;
                        this.apList.add(networkId);
                    }

                    // ap elements are expected to be empty; this moves to the end tag.
                    parser.nextTag();
                } else {
                    this.skipElement(parser);
                }
            }
        }

        // The sort makes the binary searches in parseWay and matchWifi valid.
        Collections.sort(this.apList);
    }

    /**
     * Replaces beaconList with the ap entries of a BTAPList root. Entries need a non-zero id and
     * an ssid; the ssid is stored as both tag and key, and major and minor go into extra and
     * imageUrl.
     */
    void parseBtApList(InputStreamReader is) throws XmlPullParserException, IOException {
        this.beaconList = new ArrayList();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is);
        parser.nextTag();
        parser.require(2, "", "BTAPList");

        while (parser.next() != 3) {
            if (parser.getEventType() == 2) {
                if ("ap".equals(parser.getName())) {
                    long id = 0L;
                    String tag = null;
                    double maxRssi = Double.MIN_VALUE;
                    String major = null;
                    String minor = null;

                    for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        if ("id".equals(parser.getAttributeName(i))) {
                            id = Long.parseLong(parser.getAttributeValue(i));
                        } else if ("ssid".equals(parser.getAttributeName(i))) {
                            tag = parser.getAttributeValue(i);
                        } else if ("maxholdpwd".equals(parser.getAttributeName(i))) {
                            maxRssi = Double.parseDouble(parser.getAttributeValue(i));
                        } else if ("major".equals(parser.getAttributeName(i))) {
                            major = parser.getAttributeValue(i);
                        } else if ("minor".equals(parser.getAttributeName(i))) {
                            minor = parser.getAttributeValue(i);
                        }
                    }

                    if (id != 0L && tag != null) {
                        Beacon btAP = new Beacon();
                        btAP.btleId = id;
                        btAP.tag = tag;
                        btAP.key = tag;
                        btAP.maxValue = maxRssi;
                        btAP.floor = this;
                        btAP.extra = major;
                        btAP.imageUrl = minor;
                        this.beaconList.add(btAP);
                    }

                    parser.nextTag();
                } else {
                    this.skipElement(parser);
                }
            }
        }

        // Sorted with the same comparator that parseWay and matchBluetooth search with.
        Collections.sort(this.beaconList, new Beacon.ByBTLEIdComparator());
    }

    /**
     * Mode 3 parse: boundary nodes become points and ways become wall segments. Errors are printed
     * and whatever was read before them is kept.
     */
    void parseBoundary(InputStreamReader is) {
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(is);
            parser.nextTag();
            this.parseOsm(parser, 3);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 2 parse: nodes become routing nodes and ways link them and add polylines.
     */
    void parsePath(InputStreamReader is) {
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(is);
            parser.nextTag();
            this.parseOsm(parser, 2);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 1 parse: nodes serve only as region vertices, so the point list is dropped afterwards.
     */
    void parseRegionFile(InputStreamReader is) {
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(is);
            parser.nextTag();
            this.parseOsm(parser, 1);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.parsedSailsPoints = null;
    }

    /**
     * Mode 0 parse of a vector map: points with a non-zero magicNodeId are added to sortedBtAps,
     * and the point list is then dropped. A "scale" way also sets scale and orientation during the
     * parse.
     */
    void parseVectorMap(InputStreamReader is) {
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(is);
            parser.nextTag();
            this.parseOsm(parser, 0);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (this.sortedBtAps == null) {
            this.sortedBtAps = new TreeSet<>(new MacComparator());
        }

        for (SAILS.SailsPoint point : this.parsedSailsPoints) {
            if (point.magicNodeId != 0) {
                this.sortedBtAps.add(new BeaconInfo(point.magicNodeId, point.longitude, point.latitude, point.bearing, point.height, point.type));
            }
        }

        this.parsedSailsPoints = null;
    }

    /**
     * Replaces the region list used by getRegionsAt, getRegionsByLabel and findNodeByLabel; the
     * type lists and uuid map are left as they are.
     */
    public void setRegions(List<LocationRegion> regions) {
        this.regions = regions;
    }

    /**
     * Returns every region containing the point, ordered by
     * LocationRegion.RegionByLevelComparator; empty if the regions were cleared.
     */
    List<LocationRegion> getRegionsAt(double lon, double lat) {
        List<LocationRegion> result = new ArrayList();
        if (this.regions == null) {
            return result;
        }

        for (LocationRegion region : this.regions) {
            if (region.isInRegion(lon, lat)) {
                result.add(region);
            }
        }

        Collections.sort(result, new LocationRegion.RegionByLevelComparator());
        return result;
    }

    /**
     * Sums the scaled distances between consecutive nodes: nodes A, B and C give |AB| + |BC|.
     * Fewer than two nodes give 0.
     */
    double pathLength(List<SAILS.GeoNode> nodes) {
        if (nodes.size() < 2) {
            return 0.0D;
        }
        int idx = 0;
        double length = 0.0D;

        for (SAILS.GeoNode n1 : nodes) {
            // idx runs one ahead of n1, so each step pairs a node with its successor; the break
            // below stops once the last node has been paired.
            SAILS.GeoNode n2 = nodes.get(++idx);
            length += this.distanceInMeters(n1.longitude, n1.latitude, n2.longitude, n2.latitude);
            if (nodes.size() == idx + 1) {
                break;
            }
        }

        return length;
    }

    /**
     * Divides the raw vincenty distance by scale, so a scale of 2 halves every distance.
     */
    public double distanceInMeters(double lon1, double lat1, double lon2, double lat2) {
        double distance = SAILSLocationManager.vincentyDistance(lon1, lat1, lon2, lat2);
        return distance / this.scale;
    }

    /**
     * Builds a route from a position to a target region. The start is the position itself, then
     * its projection onto the first segment, then the nodes back through the previous links to the
     * region's first path node. Returns null when the region has no path nodes or the graph is
     * empty.
     */
    @Deprecated
    List<SAILS.GeoNode> computePath(double lon, double lat, LocationRegion targetRegion) {
        if (targetRegion.pathNodes == null || targetRegion.pathNodes.size() == 0) {
            return null;
        }
        DijkstraAlgorithm.DijkstraNode firstNode = (DijkstraAlgorithm.DijkstraNode) targetRegion.pathNodes.get(0);
        DijkstraAlgorithm.DijkstraNode secondNode = this.nearestNode(lon, lat);
        if (secondNode == null) {
            return null;
        }
        // Dijkstra is run only when the region's first node changes; for the same target, the
        // previous links from the last run are reused.
        if (firstNode != this.lastStartNode) {
            DijkstraAlgorithm.isReachable(this.nodes, firstNode, secondNode, false);
            this.lastStartNode = firstNode;
        }

        List<SAILS.GeoNode> result = new ArrayList();
        result.add(new SAILS.GeoNode(lon, lat));
        DijkstraAlgorithm.DijkstraNode cp = secondNode.previous;
        if (cp != null) {
            // project the start position onto the first path segment
            double cpLat = secondNode.getLatitude();
            double cLat = cp.getLatitude();
            double cpLon = secondNode.getLongitude();
            double cLon = cp.getLongitude();
            double dLat = cLat - cpLat;
            double dLon = cLon - cpLon;
            // Line through the nearest node and its predecessor: lat = k * lon + b with k = dLat /
            // dLon; bCorrect defines the perpendicular through the position.
            double b = -dLat / dLon * cpLon + cpLat;
            double k1Correct = dLat / dLon;
            double bCorrect = lat + 1.0D / k1Correct * lon;
            double kSquared = k1Correct * k1Correct;
            double denominator = kSquared + 1.0D;
            // Intersection of the two lines: newLat = (b + k^2 * bCorrect) / (k^2 + 1); newLon
            // below comes from the perpendicular's equation.
            double newLat = b / denominator + kSquared * bCorrect / denominator;
            int compare = cLat > cpLat ? 1 : (cLat == cpLat ? 0 : -1);
            // When both nodes share a latitude, the projection is at that latitude and the
            // position's longitude.
            if (compare == 0) {
                newLat = cpLat;
            } else if (cpLon == cLon) {
                newLat = lon;
            }

            double newLon = -(newLat - bCorrect) * k1Correct;
            if (compare == 0) {
                newLon = lon;
            } else if (cpLon == cLon) {
                newLon = cpLon;
            }

            result.add(new SAILS.GeoNode(newLon, newLat));
        } else {
            cp = secondNode;
        }

        // Follows the previous links from the nearest node until a node with no predecessor,
        // appending each as a waypoint.
        do {
            result.add(new SAILS.GeoNode(cp.getLongitude(), cp.getLatitude()));
            cp = cp.previous;
        } while (cp != null);

        // The route is also kept on the object and pathFound is set.
        this.routeNodes = result;
        this.pathFound = true;
        return result;
    }

    /**
     * Exact, case-sensitive label match over all non-zone regions.
     */
    List<LocationRegion> getRegionsByLabel(String label) {
        List<LocationRegion> result = new ArrayList();
        for (LocationRegion region : this.regions) {
            if (region.label.equals(label)) {
                result.add(region);
            }
        }

        return result;
    }

    /**
     * Only regions with level 10 or above are considered; the first with the label gives its first
     * path node, or null if it holds none.
     */
    DijkstraAlgorithm.DijkstraNode findNodeByLabel(String label) {
        for (LocationRegion region : this.regions) {
            if (region.level >= 10 && region.label.equals(label)) {
                if (region.pathNodes == null) {
                    return null;
                }

                return (DijkstraAlgorithm.DijkstraNode) region.pathNodes.get(0);
            }
        }

        return null;
    }

    /**
     * Returns -1 when this floor's id is lower and 1 otherwise.
     */
    public int compareByFloor(MapDataBase o) {
        return this.floorId < o.floorId ? -1 : 1;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByFloor((MapDataBase) o);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged. Callers write
        // "throw sneakyThrow(t)" so the compiler accepts the method without a throws clause.
        throw (T) thrown;
    }
}
