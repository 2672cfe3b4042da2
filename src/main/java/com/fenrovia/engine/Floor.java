package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * One floor of the locating engine's building ({@link BuildingData}): the floor folder's
 * Wi-Fi AP list (aplist.xml), BLE beacon list (btaplist.xml), regions (region.xml),
 * map parameters (index.xml) and, loaded on demand, the RSS fingerprints (rss*.xml / btrss*.xml).
 */
class Floor {
    final BuildingData building;
    String floorId;          // floorlist id
    String name;             // floor folder name (= floor name used by the SDK)
    String folderName;       // same folder name
    String label;            // floorlist desc
    int index;               // floorlist number

    File buildingDir = null;
    File floorDir = null;

    List<AccessPoint> wifiAps = new ArrayList<AccessPoint>();   // sorted, rssi = maxholdpwd
    List<Beacon> beacons = new ArrayList<Beacon>();             // sorted by BLE id, rssi = maxholdpwd
    List<LocationRegion> regions = new ArrayList<LocationRegion>();
    TreeSet<MagicNode> magicNodes = new TreeSet<MagicNode>(new MagicNodeOrder());
    List<MagicNode> magicNodeList = new ArrayList<MagicNode>();
    List<GeoNodeEntry> geoNodes = new ArrayList<GeoNodeEntry>();
    TreeSet<AccessPoint2> activeAps = new TreeSet<AccessPoint2>(new AccessPoint2.MacOrder());
    TreeSet<AccessPoint2> fingerprintAps = new TreeSet<AccessPoint2>(new AccessPoint2.MacOrder());
    List<FloorData.FloorCell> gpsPoints = new ArrayList<FloorData.FloorCell>();
    List<LocationEstimator2.SpatialNode> spatialNodes = new ArrayList<LocationEstimator2.SpatialNode>();
    List<List<LocationEstimator2>> estimatorGroups = Collections.synchronizedList(new ArrayList<List<LocationEstimator2>>());
    List<List<LocationEstimator2>> paths = estimatorGroups;   // fingerprint ways, followed by the step tracker

    ScanFilter wifiIndex = null;
    BeaconIndex beaconIndex = null;

    double mapScale = 1.0;
    float bearingOffset = 0.0f;
    int mapLevel;
    double mapCenterLon, mapCenterLat;
    float mapRotation;
    File vectorMapFile = null;
    File jpgMapFile = null;
    private String fingerprintFileName = null;

    private boolean loaded = false;
    private int pendingCount = 0;
    private int finishedCount = 0;

    Floor(BuildingData building, String floorId, String folderName, String label, int index) {
        this.building = building;
        this.floorId = floorId;
        this.name = folderName;
        this.folderName = folderName;
        this.label = label;
        this.index = index;
        try {
            loadIndex();
        } catch (Exception ex) {
            Log.e("xml", "floor:" + folderName + " read error");
            ex.printStackTrace();
        }
    }

    synchronized boolean isLoaded() {
        return loaded;
    }

    synchronized boolean allFinished() {
        return finishedCount == pendingCount;
    }

    /** Reads the AP lists, the regions and the floor index file of the floor folder. */
    boolean loadIndex() throws XmlPullParserException, IOException {
        if (building == null || building.directory == null)
            return false;
        buildingDir = building.directory;
        floorDir = new File(buildingDir, folderName);
        if (!floorDir.isDirectory() || !floorDir.canRead())
            return false;

        File apFile = new File(floorDir, "aplist.xml");
        if (apFile.exists())
            parseApList(apFile, false);
        Collections.sort(wifiAps);
        wifiIndex = new ScanFilter();
        for (AccessPoint ap : wifiAps)
            wifiIndex.addRule(ap.packedAddress, ap.address, null, ScanFilter.ADD_IN);

        File btFile = new File(floorDir, "btaplist.xml");
        if (btFile.exists())
            parseApList(btFile, true);
        Collections.sort(beacons, new Beacon.AddressComparator());
        beaconIndex = new BeaconIndex();
        for (Beacon beacon : beacons)
            beaconIndex.addRule(beacon.btleId, null, BeaconIndex.MODE_ADD_IN);

        File regionFile = new File(floorDir, "region.xml");
        if (regionFile.exists())
            parseRegions(regionFile);

        File indexFile = new File(floorDir, "index.xml");
        if (!indexFile.exists())
            return true;
        XmlPullParser parser = newParser(indexFile);
        parser.require(XmlPullParser.START_TAG, "", "sailsfloor");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG || parser.getAttributeCount() == 0)
                continue;
            String attr = parser.getAttributeName(0);
            String value = parser.getAttributeValue(0);
            if (parser.getName().equals("read")) {
                String type = parser.getAttributeValue(null, "type");
                String path = parser.getAttributeValue(null, "filepath");
                if ("fingerprintlist".equals(type))
                    fingerprintFileName = path;
                else if ("vectormap".equals(type))
                    vectorMapFile = new File(floorDir, path);
                else if ("jpgmap".equals(type))
                    jpgMapFile = new File(floorDir, path);
            } else if (parser.getName().equals("parameter")) {
                if (attr.equals("map_scale"))
                    mapScale = Double.parseDouble(value);
                else if (attr.equals("map_orientation"))
                    bearingOffset = Float.parseFloat(value);
                else if (attr.equals("map_level"))
                    mapLevel = Integer.parseInt(value);
                else if (attr.equals("map_center_lon"))
                    mapCenterLon = Double.parseDouble(value);
                else if (attr.equals("map_center_lat"))
                    mapCenterLat = Double.parseDouble(value);
                else if (attr.equals("map_rotation"))
                    mapRotation = Float.parseFloat(value);
            }
        }
        return true;
    }

    /**
     * Loads the RSS fingerprint files of the floor (every file whose name contains the base name of the
     * "fingerprintlist" file and "xml") into {@link #estimatorGroups}, one group per fingerprint way.
     * The handler, if any, gets a message when all files are read.
     */
    synchronized boolean loadFingerprints(Handler handler) throws IOException, XmlPullParserException {
        if (loaded || pendingCount != finishedCount)
            return true;
        if (fingerprintFileName == null || floorDir == null || !floorDir.isDirectory())
            return false;
        String base = fingerprintFileName;
        if (base.lastIndexOf('.') > 0)
            base = base.substring(0, base.lastIndexOf('.'));
        estimatorGroups.clear();
        File[] files = floorDir.listFiles();
        for (File file : files) {
            if (file.getName().contains(base) && file.getName().contains("xml"))
                pendingCount++;
        }
        for (File file : files) {
            if (file.getName().contains(base) && file.getName().contains("xml")) {
                try {
                    parseFingerprints(file);
                } finally {
                    finishedCount++;
                }
            }
        }
        loaded = true;
        pendingCount = finishedCount = 0;
        if (handler != null)
            handler.sendMessage(new Message());
        return true;
    }

    // <WiFiAPList>/<BTAPList> of <ap id ssid maxholdpwd/>
    private void parseApList(File file, boolean ble) throws XmlPullParserException, IOException {
        XmlPullParser parser = newParser(file);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("ap"))
                continue;
            String idText = parser.getAttributeValue(null, "id");
            String ssid = parser.getAttributeValue(null, "ssid");
            String power = parser.getAttributeValue(null, "maxholdpwd");
            long id = idText == null ? 0 : Long.parseLong(idText);
            if (id == 0 || ssid == null)
                continue;
            double maxHold = power == null ? -100 : Double.parseDouble(power);
            if (ble) {
                Beacon beacon = new Beacon();
                beacon.beaconType = Beacon.BTLE_BEACON;
                beacon.btleId = id;
                beacon.label = ssid;
                beacon.rssi = maxHold;
                beacon.mapDatabase = this;
                beacons.add(beacon);
            } else {
                AccessPoint ap = new AccessPoint(id, ssid);
                ap.rssi = maxHold;
                wifiAps.add(ap);
            }
        }
    }

    // region.xml: osm nodes + ways (nd refs, tags)
    private void parseRegions(File file) throws XmlPullParserException, IOException {
        XmlPullParser parser = newParser(file);
        HashMap<String, double[]> nodes = new HashMap<String, double[]>();
        LocationRegion region = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            int event = parser.getEventType();
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("node")) {
                    nodes.put(parser.getAttributeValue(null, "id"), new double[]{
                            Double.parseDouble(parser.getAttributeValue(null, "lon")),
                            Double.parseDouble(parser.getAttributeValue(null, "lat"))});
                } else if (tag.equals("way")) {
                    region = new LocationRegion();
                    String id = parser.getAttributeValue(null, "id");
                    if (id != null)
                        region.id = Long.parseLong(id);
                    region.floorNumber = index;
                } else if (tag.equals("nd") && region != null) {
                    double[] p = nodes.get(parser.getAttributeValue(null, "ref"));
                    if (p != null)
                        region.mBoundaryVertexList.add(new SAILS.GeoNode(p[0], p[1]));
                } else if (tag.equals("tag") && region != null) {
                    String k = parser.getAttributeValue(null, "k");
                    String v = parser.getAttributeValue(null, "v");
                    if ("label".equals(k)) region.label = v;
                    else if ("type".equals(k)) region.type = v;
                    else if ("subtype".equals(k)) region.subtype = v;
                    else if ("uuid".equals(k)) region.uuid = v;
                    else if ("url".equals(k)) region.url = v;
                    else if ("english".equals(k)) region.english = v;
                    else if ("chinese_s".equals(k)) region.chinese_s = v;
                    else if ("chinese_t".equals(k)) region.chinese_t = v;
                    else if ("japanese".equals(k)) region.japanese = v;
                    else if ("level".equals(k)) region.level = Integer.parseInt(v);
                    else if ("self".equals(k)) region.self = Integer.parseInt(v);
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("way") && region != null) {
                double lon = 0, lat = 0;
                for (SAILS.GeoNode p : region.mBoundaryVertexList) {
                    lon += p.longitude;
                    lat += p.latitude;
                }
                if (!region.mBoundaryVertexList.isEmpty()) {
                    region.centerLon = lon / region.mBoundaryVertexList.size();
                    region.centerLat = lat / region.mBoundaryVertexList.size();
                }
                if (region.label == null)
                    region.label = "";
                regions.add(region);
                region = null;
            }
        }
    }

    // <RSSFingerPrintList><way><node type lon lat><ap id ssid avgPow/></node></way></RSSFingerPrintList>
    private void parseFingerprints(File file) throws XmlPullParserException, IOException {
        XmlPullParser parser = newParser(file);
        parser.require(XmlPullParser.START_TAG, "", "RSSFingerPrintList");
        List<LocationEstimator2> way = null;
        LocationEstimator2 node = null;
        List<Object[]> signals = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            int event = parser.getEventType();
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("way")) {
                    way = new ArrayList<LocationEstimator2>();
                } else if (tag.equals("node") && way != null) {
                    // the engine keeps x = longitude in the node's "latitude" field (see LocationFilter)
                    node = new LocationEstimator2(Double.parseDouble(parser.getAttributeValue(null, "lon")),
                            Double.parseDouble(parser.getAttributeValue(null, "lat")));
                    String magc = parser.getAttributeValue(null, "MAGC");
                    String magd = parser.getAttributeValue(null, "MAGD");
                    node.offset = magc == null ? 0 : Double.parseDouble(magc);
                    node.scale = magd == null ? 0 : Double.parseDouble(magd);
                    node.useFlag = "true".equals(parser.getAttributeValue(null, "MAGB"));
                    node.beaconCount = "BTLE".equals(parser.getAttributeValue(null, "type")) ? 1 : 0;
                    node.mode = node.beaconCount == 1 ? LocationEstimator2.MODE_ON : LocationEstimator2.MODE_OFF;
                    signals = new ArrayList<Object[]>();
                } else if (tag.equals("ap") && node != null) {
                    long id = Long.parseLong(parser.getAttributeValue(null, "id"));
                    String ssid = parser.getAttributeValue(null, "ssid");
                    double power = Double.parseDouble(parser.getAttributeValue(null, "avgPow"));
                    Object known = null;
                    if (node.beaconCount == 1) {
                        Beacon key = new Beacon();
                        key.btleId = id;
                        int i = Collections.binarySearch(beacons, key, new Beacon.AddressComparator());
                        if (i >= 0) known = beacons.get(i);
                    } else {
                        int i = Collections.binarySearch(wifiAps, new AccessPoint(id, ssid));
                        if (i >= 0) known = wifiAps.get(i);
                    }
                    if (known != null)   // an ap missing from the floor's ap list is dropped
                        signals.add(new Object[]{known, power});
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if (tag.equals("node") && node != null) {
                    // strongest signal first
                    Collections.sort(signals, (a, b) -> Double.compare((Double) b[1], (Double) a[1]));
                    for (Object[] s : signals) {
                        if (node.beaconCount == 1) {
                            node.beacons.add((Beacon) s[0]);
                            node.beaconRssi.add((Double) s[1]);
                        } else {
                            node.fingerprints.add((AccessPoint) s[0]);
                            node.fingerprintRssi.add((Double) s[1]);
                        }
                    }
                    way.add(node);
                    node = null;
                } else if (tag.equals("way") && way != null) {
                    if (!way.isEmpty())
                        estimatorGroups.add(way);
                    way = null;
                }
            }
        }
    }

    private static XmlPullParser newParser(File file) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new InputStreamReader(new FileInputStream(file)));
        parser.nextTag();
        return parser;
    }

    // magic nodes ordered by BSSID
    static class MagicNodeOrder implements java.util.Comparator<MagicNode> {
        @Override
        public int compare(MagicNode a, MagicNode b) {
            return a.obtainBSSID().compareTo(b.obtainBSSID());
        }
    }
}
