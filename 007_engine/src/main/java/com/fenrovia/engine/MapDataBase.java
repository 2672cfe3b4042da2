/*
 * Loads and holds one floor's positioning data from the directory named floorName under the parent
 * building's path: Wi-Fi AP and beacon lists, RSS fingerprints grouped by way, regions, path-graph
 * nodes, boundary lines and the map parameters listed in index.xml. The constructor reads the AP
 * lists and the index, then calls loadPathRegionAndBoundary for the path, region and boundary
 * files, which links regions to the path nodes inside them. Fingerprints load later through
 * loadGeoFingerPrint on a pool of worker threads, and threadCount and threadDoneCount track those
 * tasks. Live scans are scored against the fingerprints into sorted candidate lists, and pattern
 * prints summarise how tightly each fingerprint's closest matches cluster. Floors compare by
 * floorNumber.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.DijkstraAlgorithm.DijkstraNode;
import com.fenrovia.engine.GeoFingerPrint.FingerPrintInfo;
import com.fenrovia.engine.GeoFingerPrint.PatternPrintInfo;
import com.fenrovia.engine.SAILS.BoundaryLine;
import com.fenrovia.engine.SAILS.GeoNode;
import com.fenrovia.engine.SAILS.Node;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapDataBase implements Comparable<MapDataBase>{
    /**
     * Filled from the map_level parameter of index.xml; it stays 0 when the index has no such
     * parameter or the floor uses the map.xml layout.
     */
    public int mapLevel;
    String floorID;
    public String floorDesc;
    /**
     * The centre coordinates and rotation come only from parameter elements in index.xml and keep
     * their zero defaults otherwise.
     */
    public double mapCenterLat;
    public double mapCenterLon;
    public float mapRotation;

    public String floorName;
    public int floorNumber;
    private BuildingDataBase parentBuilding;
    /**
     * threadCount is the number of fingerprint files handed to worker tasks and threadDoneCount
     * the number of tasks that have finished. While threadCount is non-zero, both match-score
     * methods return empty lists and loadGeoFingerPrint will not start a second load.
     */
    private int threadCount=0;
    private int threadDoneCount=0;
    /**
     * Called by the last finishing loader task, so threadCount returns to 0 and matching is
     * allowed again.
     */
    synchronized void clearThreadCount(){
        threadCount = 0;
        threadDoneCount =0;
    }
    synchronized void increaseThreadCount(){
        threadCount++;
    }
    /**
     * Each loader task calls this once, after its parse, whether the parse succeeded or threw.
     */
    synchronized void increaseThreadDoneCount(){
        threadDoneCount++;
    }
    synchronized int getThreadCount(){
        return threadCount;
    }
    public synchronized int getThreadDoneCount(){
        return threadDoneCount;
    }

    /**
     * Set by both load methods to buildingFilePath/floorName before the readability check.
     * checkBLEFileExist returns false while it is still null.
     */
    private File mapDirectory = null;
    /**
     * Holds the relative file name from the index's fingerprintlist entry, or "rss.xml" for the
     * map.xml layout. loadGeoFingerPrint strips its extension and loads every XML file whose name
     * contains the rest.
     */
    private String geoFingerPrintFileName = null;
    private String geoBTLEFingerPrintFileName = null;

    /**
     * Rebuilt by loadAbstarctMapDataBase from the entries in wifiapLists and btapLists. Each
     * listed AP or beacon is added once with the arguments shown there.
     */
    public WiFiAPFilter wifiAPFilter = null;
    public BTLEAPFilter btleAPFilter = null;

    /**
     * Both lists are kept sorted after import, because every lookup into them uses
     * Collections.binarySearch. wifiapLists uses WiFiAP's natural order and btapLists uses
     * Beacon.ComparatorBeaconBTLEById.
     */
    public List<WiFiAP> wifiapLists = new ArrayList<>();
    public List<Beacon> btapLists = new ArrayList<>();
    /**
     * Holds one inner list per way element. The first entry's fingerprintType selects Wi-Fi (0) or
     * BTLE (1) handling, so inner lists are read with get(0) and are expected to be non-empty. It
     * is a synchronized list because loader threads append to it concurrently, and
     * toAbstractMapDataBase and removeGeoFingerPrintList set it to null.
     */
    public List<List<GeoFingerPrint>> geoFingerPrintLists = Collections.synchronizedList(new ArrayList<List<GeoFingerPrint>>());

        /**
         * Cleared and refilled by checkInPatternPrintList and checkInBTLEPatternPrintList, so it
         * holds the results of whichever of the two ran last.
         */
        public List<GeoFingerPrint.PatternPrintInfo> patternPrintLists = new ArrayList<>();
    /**
     * Stays null until a boundary file is read; readOSMFeed then replaces it with a new list.
     */
    public List<SAILS.BoundaryLine> boundaryLineList = null;

    /**
     * mRegionTypeList holds every distinct region type in sorted order. Each typed list below gets
     * only the regions whose type matches it exactly.
     */
    List<String> mRegionTypeList = new ArrayList<>();
    /**
     * mRegionList gets every non-zone region, while regions labelled #ZONE go only to mZoneList.
     * mRegionMap is keyed by uuid, so a later region with the same uuid replaces an earlier one.
     */
    List<LocationRegion> mRegionList = new ArrayList<>();
    List<LocationRegion> mZoneList = new ArrayList<>();
    List<LocationRegion> mBuildingList = new ArrayList<>();
    List<LocationRegion> mFacilityList = new ArrayList<>();
    List<LocationRegion> mStoreList = new ArrayList<>();
    List<LocationRegion> mTransferList = new ArrayList<>();
    List<LocationRegion> mGatewayList = new ArrayList<>();
    HashMap<String, LocationRegion> mRegionMap = new HashMap<>();

    /**
     * Ordered by MNDBComparator with the highest ID first. A second entry with an equal ID
     * compares as 0, so the TreeSet keeps only the first one and the comparator logs the clash.
     */
    TreeSet<MagicNodeDataBase> mndbLists = new TreeSet<MagicNodeDataBase>(new MNDBComparator());
    TreeSet<MagicNode> validMNTreeSet = null;
    TreeSet<MagicNode> completedMNTreeSet = null;
    List<MagicNodeDataBase> mnFPDBLists = new ArrayList<>();

    /**
     * Nodes are appended by readDijkstraNode and linked to each other by readWayForDijkstraNode. A
     * second path load appends to the existing entries rather than replacing them.
     */
    List<DijkstraAlgorithm.DijkstraNode> dijkstraNodeList = new ArrayList<>();
    private boolean loadGeoFingerPrint = false;
    private boolean mapResourceLoaded = false;
    /**
     * Becomes true once loadPathRegionAndBoundary has run against a readable floor directory.
     */
    boolean isMapResourceLoad(){
        return mapResourceLoaded;
    }
    /**
     * Each inner list is one path way's resolved node positions, in the order of the way's nd
     * references, ready for drawing.
     */
    public List<List<GeoPoint>> pathDrawList = new ArrayList<>();

    /**
     * getMapDistanceByLngLat divides computed distances by this value. It comes from the index's
     * map_scale parameter or from a scale way in readWay; a value of 2.0 turns a computed 50 into
     * 25.
     */
    public double mapScale = 1.0;
    public float mapNorthCalAngle = 0.0f;
    public File vectorMapFilePath = null;
    public File jpgMapFilePath = null;
    double direction;

    /**
     * Marks fingerprints as loaded without reading any file, so the next loadGeoFingerPrint call
     * only signals its handler and returns true.
     */
    public void setNewMapDataBase (){loadGeoFingerPrint = true;}

    /**
     * Sorts by descending totalPower. Equal totals return 1 rather than 0, so sorted containers
     * using this comparator never merge two nodes.
     */
    public class MNComparator implements Comparator<Object>{
        @Override
        public int compare(Object o1, Object o2) {
            //降序排序
            if(((MagicNode)o1).totalPower > ((MagicNode)o2).totalPower){
                return -1;
            }
            else{
                return 1;
            }
        }
    }

    /**
     * Sorts by descending ID and returns 0 only for equal IDs. That 0 is what makes mndbLists
     * reject duplicates.
     */
    public class MNDBComparator implements Comparator<Object>{
        @Override
        public int compare(Object o1, Object o2) {
            if(((MagicNodeDataBase)o1).ID > ((MagicNodeDataBase)o2).ID){
                return -1;
            }
            else if(((MagicNodeDataBase)o1).ID == ((MagicNodeDataBase)o2).ID){
                Log.e("MNDB", "Same MAC Address("+((MagicNodeDataBase)o1).BSSID+") is found in Magic Node Data Base, Please check!!");
                return 0;
            }
            else{
                return 1;
            }
        }
    }

    /**
     * Returns an empty list while fingerprints are still loading. Otherwise it keeps the scan
     * entries that pass the filter and exist in wifiapLists, scores every Wi-Fi fingerprint
     * against them, and returns the scores ordered by FingerPrintInfo's natural order.
     */
    List<FingerPrintInfo> getRSSMatchScore(List<ScanResult> scanResults){

        if(threadCount !=0){
            return new ArrayList<FingerPrintInfo>();
        }
        // The filter is applied with a count argument of 5 before any lookup, so only the scan
        // entries it returns are matched.
        scanResults = wifiAPFilter.filterWithCount(scanResults, 5);
        List<WiFiAP> AP_list = new ArrayList<>();
        List<Double> Pow_list = new ArrayList<>();
        for (ScanResult mS : scanResults) {
            // Each scan is turned into a probe WiFiAP built from the numeric BSSID and the SSID.
            // The probe is searched in the natural order that importWiFiAPListFromXML sorted
            // wifiapLists into.
            long lvalue = WiFiAP.BSSIDStringToLongInt(mS.BSSID);
            int index = Collections.binarySearch(wifiapLists, new WiFiAP(lvalue, mS.SSID));
            // AP_list and Pow_list stay index-aligned: each matched AP's RSSI is added at the same
            // position. Scans without a matching floor AP are dropped.
            if(index >=0){
                AP_list.add(wifiapLists.get(index));
                Pow_list.add((double)mS.level);
            }
        }

        List<FingerPrintInfo> fingerprintList = new ArrayList<>();
        for (List<GeoFingerPrint> mGFP : geoFingerPrintLists) {
            // Skips BTLE ways, whose first fingerprint has type 1.
            if(mGFP.get(0).fingerprintType != 0){
                continue;
            }
            for (GeoFingerPrint mGFP1 : mGFP) {
                FingerPrintInfo fpi = mGFP1.rssFingerPrintWeightingAverageCompare(AP_list, Pow_list);
                if(fpi.diff == Double.MAX_VALUE) {    //exclude the Double.MAX_VALUE situation.
                    continue;
                }
                // Tags each score with this floor, so callers holding scores from several floors
                // know where each came from.
                fpi.floor = this;
                // This is an insertion sort: a negative result from binarySearch encodes the
                // insertion point as -(point)-1. For example, -3 means position 2. A score that
                // compares equal to one already in the list is not added.
                int index = Collections.binarySearch(fingerprintList, fpi);
                if(index <0) {
                    fingerprintList.add(-index - 1, fpi);
                }
            }
        }

        return fingerprintList;
    }
    /**
     * The BTLE counterpart of getRSSMatchScore. It filters through btleAPFilter, looks up beacons
     * with Beacon.ComparatorBeaconBTLEById, and scores only type-1 ways with the BT comparison
     * method.
     */
    List<FingerPrintInfo> getBTLERSSMatchScore(List<Satellite> scanResults){
        if(threadCount !=0){
            return new ArrayList<GeoFingerPrint.FingerPrintInfo>();
        }
        scanResults = btleAPFilter.filterWithCount(scanResults, 5);
        List<Beacon> AP_list = new ArrayList<>();
        List<Double> Pow_list = new ArrayList<>();
        for (Satellite mS : scanResults) {
            // The comparator must match the one used to sort btapLists in importBTLEAPListFromXML,
            // or the binary search gives no meaningful index.
            int index = Collections.binarySearch(btapLists, mS.mBeacon, new Beacon.ComparatorBeaconBTLEById());
            if(index >=0){
                AP_list.add(btapLists.get(index));
                Pow_list.add((double)mS.getRSSI());
            }
        }

        List<FingerPrintInfo> fingerprintList = new ArrayList<FingerPrintInfo>();
        for (List<GeoFingerPrint> mGFP : geoFingerPrintLists) {
            if(mGFP.get(0).fingerprintType != 1){
                continue;
            }
            for (GeoFingerPrint mGFP1 : mGFP) {
                FingerPrintInfo fpi = mGFP1.rssBTFingerPrintWeightingAverageCompare(AP_list, Pow_list);
                if(fpi.diff == Double.MAX_VALUE) {    //exclude the Double.MAX_VALUE situation.
                    continue;
                }
                fpi.floor = this;
                int index =Collections.binarySearch(fingerprintList, fpi);
                // Same encoded insertion point as the Wi-Fi version. Scores that compare equal to
                // an existing entry are dropped.
                if(index <0){   //insert at the sorted position
                    fingerprintList.add(-index-1, fpi);
                }
            }
        }
        return fingerprintList;
    }

    /**
     * Stores the floor identity first, because loadAbstarctMapDataBase builds its directory from
     * floorName. Any load exception is logged and swallowed, so fields filled before the failure
     * stay set and the object is still created.
     */
    MapDataBase(BuildingDataBase parentBuilding, String id, String floorname, String desc, int level){
        floorID = id;
        floorName = floorname;
        floorDesc = desc;
        floorNumber = level;
        this.parentBuilding = parentBuilding;
        // The boolean returned by the load is ignored, so a missing directory or index only leaves
        // the lists and fields at their defaults.
        try{
            loadAbstarctMapDataBase();
        }catch (Exception e){
            Log.e("xml", "map database:"+floorName +" read error");
            e.printStackTrace();
        }
    }
    BuildingDataBase getParentBuilding(){
        return parentBuilding;
    }

    public synchronized boolean isLoadGeoFingerPrint(){
        return loadGeoFingerPrint;
    }

    /**
     * Drops the fingerprints, region list and path nodes, and leaves an empty region map. Unlike
     * removeGeoFingerPrintList, it leaves the loadGeoFingerPrint flag as it was.
     */
    public void toAbstractMapDataBase(){
        geoFingerPrintLists = null;
        mRegionList = null;
        mRegionMap = new HashMap<>();
        dijkstraNodeList = null;
    }

    /**
     * Clearing the flag as well as the list lets the next loadGeoFingerPrint call read the files
     * again.
     */
    public void removeGeoFingerPrintList(){
        geoFingerPrintLists = null;
        loadGeoFingerPrint = false;
    }

    /**
     * Reads path.xml, region.xml and boundary.xml; each one is optional. Path runs before region,
     * and the correlation link runs after both, because linking tests every path node against
     * every region. Boundary parsing rebuilds NodeList for itself, so its position in the sequence
     * does not affect the other two.
     */
    void loadPathRegionAndBoundary() throws Exception{
        File tempFile = new File(getParentBuilding().buildingFilePath, floorName);
        mapDirectory = tempFile;
        if(tempFile.isDirectory() && tempFile.canRead()) {
            tempFile = new File(mapDirectory, "path.xml");
            if (tempFile.exists()) {
                FileInputStream fIn = new FileInputStream(tempFile);
                InputStreamReader isr = new InputStreamReader(fIn);
                importPathFromXML(isr);
            }
            tempFile = new File(mapDirectory, "region.xml");
            if (tempFile.exists()) {
                FileInputStream fIn = new FileInputStream(tempFile);
                InputStreamReader isr = new InputStreamReader(fIn);
                importRegionsFromXML(isr);
            }
            tempFile = new File(mapDirectory, "boundary.xml");
            if (tempFile.exists()) {
                FileInputStream fIn = new FileInputStream(tempFile);
                InputStreamReader isr = new InputStreamReader(fIn);
                importBoundaryFromXML(isr);
            }
            //link the path and region
            pathAndRegionCorrelationLink();
            // Set even when none of the three files exists, as long as the directory was readable.
            mapResourceLoaded = true;
        }
    }

    /**
     * Returns false when the floor directory is missing or unreadable, or when neither index.xml
     * nor map.xml exists. The AP lists and both filters are built before those checks, so they
     * exist even on a false return after a readable directory. Parse errors propagate to the
     * constructor.
     */
    boolean loadAbstarctMapDataBase() throws Exception{
        File tempFile = new File(getParentBuilding().buildingFilePath, floorName);
        mapDirectory = tempFile;
        if(tempFile.isDirectory() && tempFile.canRead()){
                //--load the ap file into memory
            if(new File(mapDirectory, "aplist.xml").exists()) {
                FileInputStream fIn = new FileInputStream(new File(mapDirectory, "aplist.xml"));
                InputStreamReader isr = new InputStreamReader(fIn);
                importWiFiAPListFromXML(isr);
            }
            // If aplist.xml is absent, wifiapLists is still the initial empty list and the filter
            // gets no entries.
            wifiAPFilter = new WiFiAPFilter();
            for (WiFiAP mW : wifiapLists) {
                wifiAPFilter.addFilter(mW.id, mW.ssid,null, 1);
            }

            if(new File(mapDirectory, "btaplist.xml").exists()) {
                FileInputStream fIn = new FileInputStream(new File(mapDirectory, "btaplist.xml"));
                InputStreamReader isr = new InputStreamReader(fIn);
                importBTLEAPListFromXML(isr);
            }
            btleAPFilter = new BTLEAPFilter();
            for (Beacon mW : btapLists) {
                btleAPFilter.addFilter(mW.id_btle, null,1);
            }

            //--load index.xml
            tempFile = new File(mapDirectory, "index.xml");
            // A directory with map.xml but no index.xml uses map.xml as the vector map and rss.xml
            // as the fingerprint file name.
            if(!tempFile.exists()) {    //can't find index.xml
                if(!(new File(mapDirectory, "map.xml")).exists())
                    return false;       //can't find map.xml too
                else{   //found old map.xml
                    vectorMapFilePath = new File(mapDirectory, "map.xml");
                    geoFingerPrintFileName = "rss.xml";
                    loadPathRegionAndBoundary();
                    return true;
                }
            }
            FileInputStream fis = new FileInputStream(tempFile);
            InputStreamReader isr = new InputStreamReader(fis);

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(isr);
            parser.nextTag();
            String ns ="";
            // The index root must be sailsfloor; otherwise require throws and the constructor logs
            // the failure.
            parser.require(XmlPullParser.START_TAG, ns, "sailsfloor");
            // The outer loop ends at the sailsfloor END_TAG. Children other than floor are skipped
            // whole by skip.
            while(parser.next() != XmlPullParser.END_TAG){
                if(parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                String floorname = parser.getName();
                if ("floor".equals(floorname)) {
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String name = parser.getName();
                        // A read element names a file relative to the floor directory and its
                        // role. Roles other than vectormap, jpgmap and fingerprintlist are
                        // ignored.
                        if ("read".equals(name)) {
                            String filepath = null;
                            String type = null;
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if ("filepath".equals(parser.getAttributeName(i))) {
                                    filepath = parser.getAttributeValue(i);
                                } else if ("type".equals(parser.getAttributeName(i))) {
                                    type = parser.getAttributeValue(i);
                                }
                            }
                            File tFile = new File(mapDirectory, filepath);
                            if("vectormap".equals(type)){
                                vectorMapFilePath = tFile;
                            }else if("jpgmap".equals(type)){
                                jpgMapFilePath = tFile;
                            }else if("fingerprintlist".equals(type)){
                                // Keeps the raw relative name instead of a File, because
                                // loadGeoFingerPrint matches directory entries by name.
                                geoFingerPrintFileName = filepath;
                            }

                            // Moves to the END_TAG of this empty read element, so the inner loop's
                            // next() continues with the following sibling.
                            parser.nextTag();
                        } else if ("parameter".equals(name)) {
                            // Only the first attribute is examined, so each parameter element
                            // carries one setting, for example map_scale="2.0". An unrecognised
                            // attribute name is ignored.
                            if(parser.getAttributeCount()!=0) {
                                if ("map_orientation".equals(parser.getAttributeName(0))) {
                                    mapNorthCalAngle = Float.parseFloat(parser.getAttributeValue(0));
                                }
                                else if ("map_scale".equals(parser.getAttributeName(0))) {
                                    mapScale = Double.parseDouble(parser.getAttributeValue(0));
                                }
                                else if ("map_level".equals(parser.getAttributeName(0))) {
                                    mapLevel = Integer.parseInt(parser.getAttributeValue(0));
                                }
                                else if ("map_center_lon".equals(parser.getAttributeName(0))) {
                                    mapCenterLon = Double.parseDouble(parser.getAttributeValue(0));
                                }
                                else if ("map_center_lat".equals(parser.getAttributeName(0))) {
                                    mapCenterLat = Double.parseDouble(parser.getAttributeValue(0));
                                }
                                else if ("map_rotation".equals(parser.getAttributeName(0))) {
                                    mapRotation = Float.parseFloat(parser.getAttributeValue(0));
                                }
                            }
                            parser.nextTag();
                        } else {
                            skip(parser);
                        }
                    }
                }
                else{
                    skip(parser);
                }
            }
            // Reached only on the index.xml layout, after all parameters and file paths have been
            // read.
            loadPathRegionAndBoundary();
             return true;
        }
        else
            return false;
    }

    /**
     * Strips the last extension from the final path component. For example, "rss.xml" gives "rss"
     * and "sub/rss.v2.xml" gives "sub/rss.v2". A name whose only period is its first character,
     * such as ".cfg", is returned unchanged, and so is a path that names an existing directory.
     */
    private static String removeExtention(String filePath) {
        File f = new File(filePath);

        // if it's a directory, don't remove the extention
        if (f.isDirectory()) return filePath;

        String name = f.getName();

        int lastPeriodPos = name.lastIndexOf('.');

        if (lastPeriodPos <= 0)
        {
            // No period after first character - return name as it was passed in
            return filePath;
        }
        else
        {
            // Remove the last period and everything after it
            File renamed = new File(f.getParent(), name.substring(0, lastPeriodPos));
            return renamed.getPath();
        }
    }

    /**
     * Returns true and signals the handler at once if fingerprints are already loaded, a load is
     * in progress, or floorName is "-20". It returns false only when no fingerprint file name is
     * known. Otherwise each matching XML file is parsed by its own pool task; the last task to
     * finish sets the flag, resets the counters and signals the handler.
     */
    public synchronized boolean loadGeoFingerPrint(Handler doneHandler) throws Exception{
        if (isLoadGeoFingerPrint() || getThreadCount()!=0 || "-20".equals(floorName)) {
            if(doneHandler!=null)
                doneHandler.sendMessage(new Message());
            return true;
        }
        if(geoFingerPrintFileName == null){
            return false;
        }
        // The directory is scanned twice with the same test: first to count the files, then to
        // open them.
        String fileNameWithOutExt = removeExtention(geoFingerPrintFileName);
        for (File file : mapDirectory.listFiles()) {
            // Matching is by substring. With the base name "rss", files rss.xml, rss_2.xml and
            // btrss.xml all match, giving a threadCount of 3.
            if (file.getName().contains(fileNameWithOutExt) && file.getName().contains("xml")){
                // Every task is counted before any is submitted, so threadCount is final before
                // the first task can compare it with threadDoneCount. If the two counts could meet
                // early, the floor would be marked loaded before all files were read.
                increaseThreadCount();
            }
        }
        // At most 10 files are parsed at once; further tasks wait in the pool's queue.
        ExecutorService cachedThreadPool = Executors.newFixedThreadPool(10);
        MapDataBase mapDataBase = this;
        boolean containRss = false;
        // A fresh list replaces any earlier one before the tasks start appending to it.
        geoFingerPrintLists = Collections.synchronizedList(new ArrayList<List<GeoFingerPrint>>());
        for (File file : mapDirectory.listFiles()) {
            if (file.getName().contains(fileNameWithOutExt) && file.getName().contains("xml")){
                containRss = true;
                // Each reader is opened on the calling thread and handed to its task, so a file
                // that cannot be opened throws out of this method before its task is submitted.
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                final Handler handler = doneHandler;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            mapDataBase.importRSSFingerprintListFromXML(isr);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // A file that throws while parsing still counts as done, so one bad file
                        // cannot leave the load waiting forever.
                        mapDataBase.increaseThreadDoneCount();
                        // Reaching done means every counted task has run. Clearing the counters
                        // sets threadCount back to 0, which re-enables matching and future loads,
                        // and shutdown lets the pool threads exit.
                        if(mapDataBase.isLoadMapDone()){
                            mapDataBase.loadGeoFingerPrint = true;
                            mapDataBase.clearThreadCount();
                            cachedThreadPool.shutdown();
                            if(handler!=null)
                                handler.sendMessage(new Message());
                        }
                    }
                };
                cachedThreadPool.execute(task);
            }
        }
        // When no file matched, the handler is signalled at once but the flag stays false, so a
        // later call tries again.
        if(!containRss && doneHandler!=null){
             doneHandler.sendMessage(new Message());
        }
        return true;
    }
    /**
     * Also true when both counters are 0, that is, before any load starts and after a load
     * completes.
     */
    public synchronized boolean isLoadMapDone(){
        if(threadDoneCount==threadCount){
            return true;
        }
        return false;
    }

    /**
     * Reports whether any file in the floor directory has both "btrss" and "xml" in its name.
     */
    public boolean checkBLEFileExist(){
        if(mapDirectory == null) return false;
        boolean isHaveBLERSSFile = false;
        for(File f:mapDirectory.listFiles()){
            if(f.getName().contains("btrss") && f.getName().contains("xml")){
                isHaveBLERSSFile = true;
                break;
            }
        }
        return isHaveBLERSSFile;
    }

    /**
     * For each Wi-Fi fingerprint, scores its own AP list and average powers against every Wi-Fi
     * fingerprint on the floor, including itself. It keeps the five best scores and derives a
     * cluster centre, a dispersion and a signature from their positions. The work is quadratic in
     * the number of fingerprints.
     */
    public void checkInPatternPrintList() {    //check in the WiFiFingerprintInfo to PatternPrintList with its Weight
        patternPrintLists.clear();
        for (List<GeoFingerPrint> mML : geoFingerPrintLists) {  //for every way in the floor
            if(mML.get(0).fingerprintType != 0){
                continue;
            }
            for (GeoFingerPrint mMG : mML) {    //for every fingerprint inside the way
                List<FingerPrintInfo> fingerprintList = new ArrayList<FingerPrintInfo>();
                List<FingerPrintInfo> permitlist = new ArrayList<FingerPrintInfo>();
                for (List<GeoFingerPrint> mGFP : geoFingerPrintLists) {
                    if(mGFP.get(0).fingerprintType != 0){
                        continue;
                    }
                    for (GeoFingerPrint mGFP1 : mGFP) {

                        FingerPrintInfo fpi_cluster = mGFP1.rssFingerPrintWeightingAverageCompare(mMG.wifiAPLists, mMG.averagepowerLists);
                        if(fpi_cluster.diff != Double.MAX_VALUE) {    //exclude the Double.MAX_VALUE situation.
                            int index = Collections.binarySearch(fingerprintList, fpi_cluster);
                            if(index <0) {    //binarysearch the posiiton to insert it
                                fingerprintList.add(-index - 1, fpi_cluster);
                            }
                        }
                    }
                }
                int i = 0;
                // fingerprintList is already sorted by FingerPrintInfo order, so the first five
                // entries are the five best matches.
                for (FingerPrintInfo mF : fingerprintList) {
                    permitlist.add(mF);
                    i++;
                    if(i==5){   //takes the first 5 elements in the fingerprint list
                        break;
                    }
                }
                // Requiring at least two entries also keeps the size-1 divisor in the dispersion
                // formula above zero.
                if(permitlist.size()<2){   //if patternprintlists contains less than 2 coordinates, this patternprint will exclude from patternprintlist, i.e. cannot be compared in algorithm.
                    continue;
                }
                double temp = 0; // a temporary variable for (m^2)
                double temp2 = 0;   //temporary variables for LON and LAT to calculate the Gauss_Center (2 steps)
                double temp3 = 0;
                double temp4 = 0; // a temporary variable for (m^2)
                // The distances are measured from the best match, so its own term is 0. With three
                // matches at 0, 3 and 4 map units, dispersion_coff is sqrt((0+9+16)/2), about
                // 3.54.
                double lon0 = permitlist.get(0).lon;
                double lat0 = permitlist.get(0).lat;

                for (FingerPrintInfo mS : permitlist) {
                    temp += Math.pow(getMapDistanceByLngLat(lon0, lat0, mS.lon, mS.lat), 2);    //sum of (mi^2)
                    temp2 += mS.lon;
                    temp3 += mS.lat;
                } double dispersion_coff = Math.sqrt(temp / (permitlist.size() - 1));    //calculate the dispersion_coff
                // The centre is the plain mean of the longitudes and latitudes. The signature is
                // the root mean square distance to that centre; two matches 2 units apart each lie
                // 1 from the centre, giving a signature of 1 and a dispersion of sqrt(4/1) = 2.
                double cen_lon = temp2 / (permitlist.size());   //calculate the gauss_center lon
                double cen_lat = temp3 / (permitlist.size());   //calculate the gauss_center lat
                for (FingerPrintInfo mS : permitlist) {
                    temp4 += Math.pow(getMapDistanceByLngLat(cen_lon, cen_lat, mS.lon, mS.lat), 2);    //sum of (mi^2) between Gauss_center to the 5 coordinates
                } double signature = Math.sqrt(temp4/(permitlist.size()));
                // Records the fingerprint's own position next to the derived centre, dispersion,
                // signature and the matches they came from.
                PatternPrintInfo ppi = new PatternPrintInfo(mMG.longitude, mMG.latitude, cen_lon, cen_lat, dispersion_coff, signature, permitlist);    //build the new pattern_print_info
                patternPrintLists.add(ppi);
            }
        }
    }

    /**
     * Same procedure as checkInPatternPrintList, but over type-1 ways and the BT AP and power
     * lists. It clears the shared patternPrintLists, so any Wi-Fi results are discarded.
     */
    public void checkInBTLEPatternPrintList() {    //check in the BTLE fingerprints to PatternPrintList with its Weight
        patternPrintLists.clear();
        for (List<GeoFingerPrint> mML : geoFingerPrintLists) {  //for every way in the floor
            if(mML.get(0).fingerprintType != 1){
                continue;
            }
            for (GeoFingerPrint mMG : mML) {    //for every fingerprint inside the way
                List<FingerPrintInfo> fingerprintList = new ArrayList<FingerPrintInfo>();
                List<FingerPrintInfo> permitlist = new ArrayList<FingerPrintInfo>();
                for (List<GeoFingerPrint> mGFP : geoFingerPrintLists) {
                    if(mGFP.get(0).fingerprintType != 1){
                        continue;
                    }
                    for (GeoFingerPrint mGFP1 : mGFP) {

                        FingerPrintInfo fpi_cluster = mGFP1.rssBTFingerPrintWeightingAverageCompare(mMG.btAPLists, mMG.btpowerLists);
                        if(fpi_cluster.diff != Double.MAX_VALUE) {    //exclude the Double.MAX_VALUE situation.
                            int index = Collections.binarySearch(fingerprintList, fpi_cluster);
                            if(index <0) {    //binarysearch the posiiton to insert it
                                fingerprintList.add(-index - 1, fpi_cluster);
                            }
                        }
                    }
                }
                int i = 0;
                for (FingerPrintInfo mF : fingerprintList) {
                    permitlist.add(mF);
                    i++;
                    if(i==5){   //takes the first 5 elements in the fingerprint list
                        break;
                    }
                }
                if(permitlist.size()<2){   //if patternprintlists contains less than 2 coordinates, this patternprint will exclude from patternprintlist, i.e. cannot be compared in algorithm.
                    continue;
                }
                double temp = 0; // a temporary variable for (m^2)
                double temp2 = 0;   //temporary variables for LON and LAT to calculate the Gauss_Center (2 steps)
                double temp3 = 0;
                double temp4 = 0; // a temporary variable for (m^2)
                double lon0 = permitlist.get(0).lon;
                double lat0 = permitlist.get(0).lat;

                for (FingerPrintInfo mS : permitlist) {
                    temp += Math.pow(getMapDistanceByLngLat(lon0, lat0, mS.lon, mS.lat), 2);    //sum of (mi^2)
                    temp2 += mS.lon;
                    temp3 += mS.lat;
                } double dispersion_coff = Math.sqrt(temp / (permitlist.size() - 1));    //calculate the dispersion_coff
                double cen_lon = temp2 / (permitlist.size());   //calculate the gauss_center lon
                double cen_lat = temp3 / (permitlist.size());   //calculate the gauss_center lat
                for (FingerPrintInfo mS : permitlist) {
                    temp4 += Math.pow(getMapDistanceByLngLat(cen_lon, cen_lat, mS.lon, mS.lat), 2);    //sum of (mi^2) between Gauss_center to the 5 coordinates
                } double signature = Math.sqrt(temp4/(permitlist.size()));
                PatternPrintInfo ppi = new PatternPrintInfo(mMG.longitude, mMG.latitude, cen_lon, cen_lat, dispersion_coff, signature, permitlist);    //build the new pattern_print_info
                patternPrintLists.add(ppi);
            }
        }
    }

    /**
     * Replaces wifiapLists with the ap elements under a WiFiAPList root. An entry is kept only if
     * it has a non-zero id and an ssid, and maxholdpower is Integer.MIN_VALUE when the attribute
     * is absent. A malformed number throws NumberFormatException to the caller.
     */
    void importWiFiAPListFromXML(InputStreamReader isr) throws Exception{
        wifiapLists = new ArrayList<WiFiAP>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(isr);
        parser.nextTag();
        String ns ="";
        parser.require(XmlPullParser.START_TAG, ns, "WiFiAPList");
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if ("ap".equals(name)) {
                long l_id = 0;
                String ssid = null;
                int maxholdpower = Integer.MIN_VALUE;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("id".equals(parser.getAttributeName(i)))
                        l_id = Long.parseLong(parser.getAttributeValue(i));
                    else if ("ssid".equals(parser.getAttributeName(i)))
                        ssid = parser.getAttributeValue(i);
                    else if ("maxholdpwd".equals(parser.getAttributeName(i)))
                        maxholdpower = Integer.parseInt(parser.getAttributeValue(i));
                }
                if(l_id != 0 && ssid !=null) {
                    WiFiAP mW = new WiFiAP(l_id, ssid);
                    mW.maxholdpower = maxholdpower;
                    wifiapLists.add(mW);
                }
                // Moves to the END_TAG of the empty ap element, so the loop's next() reaches the
                // following sibling.
                parser.nextTag();
            }else{
                skip(parser);
            }
        }
        // Sorting here is what makes the binarySearch lookups in getRSSMatchScore and
        // readFingerPrintListFromXMLwithSort valid.
        Collections.sort(wifiapLists);
    }

    /**
     * Replaces btapLists with the ap elements under a BTAPList root. The ssid attribute fills both
     * btleName and mac_btle, and entries without a non-zero id or an ssid are dropped.
     */
    void importBTLEAPListFromXML(InputStreamReader isr) throws Exception{
        btapLists = new ArrayList<Beacon>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(isr);
        parser.nextTag();
        String ns ="";
        parser.require(XmlPullParser.START_TAG, ns, "BTAPList");
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if ("ap".equals(name)) {
                long l_id = 0;
                String ssid = null;
                double maxholdpower = Double.MIN_VALUE;
                String major = null;
                String minor = null;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("id".equals(parser.getAttributeName(i)))
                        l_id = Long.parseLong(parser.getAttributeValue(i));
                    else if ("ssid".equals(parser.getAttributeName(i)))
                        ssid = parser.getAttributeValue(i);
                    else if ("maxholdpwd".equals(parser.getAttributeName(i)))
                        maxholdpower = Double.parseDouble(parser.getAttributeValue(i));
                    else if ("major".equals(parser.getAttributeName(i)))
                        major = parser.getAttributeValue(i);
                    else if ("minor".equals(parser.getAttributeName(i)))
                        minor = parser.getAttributeValue(i);
                               }
                if(l_id != 0 && ssid !=null) {
                    Beacon mB = new Beacon();
                    mB.id_btle = l_id;
                    mB.btleName = ssid;
                    mB.mac_btle = ssid;
                    mB.btlemaxholdpower = maxholdpower;
                    // Each beacon keeps a reference back to this floor.
                    mB.floor = this;
                    mB.major = major;
                    mB.minor = minor;
                    btapLists.add(mB);
                }
                parser.nextTag();
            }else{
                skip(parser);
            }
        }
        // The same comparator is passed to every binarySearch over btapLists; searching with any
        // other order would give meaningless indexes.
        Collections.sort(btapLists, new Beacon.ComparatorBeaconBTLEById());
    }

    /**
     * Runs on pool threads, one call per file. Each way element becomes one inner list and is
     * appended under the list's lock, so the order of ways across files depends on thread timing.
     * AP references are resolved against wifiapLists and btapLists, which the constructor has
     * already loaded.
     */
    private void importRSSFingerprintListFromXML(InputStreamReader isr) throws Exception{
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(isr);
        parser.nextTag();
        String ns ="";
        parser.require(XmlPullParser.START_TAG, ns, "RSSFingerPrintList");
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if ("way".equals(name)) {
                List<GeoFingerPrint> gfp =readFingerPrintListFromXMLwithSort(parser);
                // The explicit block takes the same monitor that the synchronized list uses
                // internally.
                synchronized (geoFingerPrintLists) {
                    geoFingerPrintLists.add(gfp);
                }
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Pairs a floor AP with its average power so the pair can be sorted strongest first. Equal
     * powers compare as 0, and Collections.sort is stable, so tied APs keep their file order.
     */
    class TempGFP implements Comparable<TempGFP>{
        public final WiFiAP wifiAP;
        public final double avgPower;

        TempGFP(WiFiAP wifiAP, double avgPower){
            this.wifiAP = wifiAP;
            this.avgPower = avgPower;
        }

        @Override
        public int compareTo(TempGFP another) {
            if(this.avgPower > another.avgPower) return -1;
            else if(this.avgPower == another.avgPower) return 0;
            else return 1;
        }
    }

    /**
     * The beacon counterpart of TempGFP, ordered the same way: strongest power first, ties in file
     * order.
     */
    class TempBTLEGFP implements Comparable<TempBTLEGFP>{
        public final Beacon btleAP;
        public final double btlePower;
        TempBTLEGFP(Beacon btleAP, double avgPower){
            this.btleAP = btleAP;
            this.btlePower = avgPower;
        }
        @Override
        public int compareTo(TempBTLEGFP another) {
            if(this.btlePower > another.btlePower) return -1;
            else if(this.btlePower == another.btlePower) return 0;
            else return 1;
        }
    }

    // Reads the fingerprint nodes of one way; each node's APs are sorted by descending power.
    private List<GeoFingerPrint> readFingerPrintListFromXMLwithSort(XmlPullParser parser) throws Exception {
        // Attributes missing from a node element default to 0, false or an empty type string.
        List<GeoFingerPrint> mGFP = new ArrayList<GeoFingerPrint>();
        GeoFingerPrint mG;
        int j = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("node".equals(name)) {
                String type = "";
                double l = 0;   //longitude
                double b = 0;   //latitude
                double magc = 0;    //magCalAngle
                double magd = 0;    //magCompassDegreeStemp
                boolean magb = false;  //magBoolean
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("type".equals(parser.getAttributeName(i)))
                        type = parser.getAttributeValue(i);
                    else if ("lon".equals(parser.getAttributeName(i)))
                        l = Double.parseDouble(parser.getAttributeValue(i));
                    else if ("lat".equals(parser.getAttributeName(i)))
                        b = Double.parseDouble(parser.getAttributeValue(i));
                    else if ("MAGC".equals(parser.getAttributeName(i)))
                        magc = Double.parseDouble(parser.getAttributeValue(i));  //magCalAngle
                    else if ("MAGD".equals(parser.getAttributeName(i)))
                        magd = Double.parseDouble(parser.getAttributeValue(i));    //magCompassDegreeStemp
                    else if ("MAGB".equals(parser.getAttributeName(i)))
                        if("true".equals(parser.getAttributeValue(i)))
                            magb = true;
                            else magb = false;  //magBoolean
                }
                // The constructor takes longitude first, then latitude.
                mG = new GeoFingerPrint(l, b);
                mG.magCalAngle = magc;
                mG.magCompassDegreeStemp = magd;
                mG.magBoolean = magb;
                // Only WIFI and BTLE set fingerprintType here; any other type keeps the value
                // GeoFingerPrint starts with.
                if("WIFI".equals(type)) {
                    mG.fingerprintType = 0;
                }else if("BTLE".equals(type)) {
                    mG.fingerprintType = 1;
                }
                // The fingerprint is added to the way before its APs are read, and its AP lists
                // are filled on the same object after the inner loop.
                mGFP.add(mG);
                j++;
                List<TempGFP> tempGFPList = new ArrayList<>();
                List<TempBTLEGFP> tempBTLEGFPList = new ArrayList<>();
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name1 = parser.getName();
                    if ("ap".equals(name1)) {
                        long l_id = 0;
                        String ssid = null;
                        double avgpow = 0;
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("id".equals(parser.getAttributeName(i)))
                                l_id = Long.parseLong(parser.getAttributeValue(i));
                            else if ("ssid".equals(parser.getAttributeName(i)))
                                ssid = parser.getAttributeValue(i);
                            else if ("avgPow".equals(parser.getAttributeName(i)))
                                avgpow = Double.parseDouble(parser.getAttributeValue(i));
                        }
                        // An ap entry is kept only if it has a non-zero id and an ssid and is
                        // found in the floor's list, so fingerprints refer to the shared AP
                        // objects. APs not on the floor list are dropped silently.
                        if (l_id != 0 && ssid != null) {
                            if(mG.fingerprintType == 0) {
                                int index = Collections.binarySearch(wifiapLists, new WiFiAP(l_id, ssid));
                                if(index>=0){
                                    WiFiAP wifiap = wifiapLists.get(index);
                                    tempGFPList.add(new TempGFP(wifiap, avgpow));
                                }

                            }else if(mG.fingerprintType == 1){

                                // This probe beacon exists only for the search; when a match is
                                // found, the shared entry from btapLists replaces it.
                                Beacon btleap = new Beacon();
                                btleap.id_btle = l_id;
                                btleap.floor = this;
                                btleap.btleName = ssid;
                                btleap.mac_btle = ssid;
                                int index = Collections.binarySearch(btapLists, btleap, new Beacon.ComparatorBeaconBTLEById());
                                if(index>=0){
                                    btleap = btapLists.get(index);
                                    tempBTLEGFPList.add(new TempBTLEGFP(btleap, avgpow));
                                }
                            }

                        }
                    } else {
                        skip(parser);
                    }
                    // For an empty ap element this moves to its END_TAG, so the loop's next()
                    // reaches the following sibling.
                    parser.nextTag();
                }
                // The two lists are filled in the same order so they stay index-aligned. For
                // example, powers -70, -55 and -80 are stored as -55, -70, -80 with their APs in
                // matching positions.
                if(mG.fingerprintType == 0) {
                    Collections.sort(tempGFPList);
                    for (TempGFP mT : tempGFPList) {
                        mG.wifiAPLists.add(mT.wifiAP);
                        mG.averagepowerLists.add(mT.avgPower);
                    }
                }
                else if(mG.fingerprintType == 1){
                    Collections.sort(tempBTLEGFPList);
                    for (TempBTLEGFP mT : tempBTLEGFPList) {
                        mG.btAPLists.add(mT.btleAP);
                        mG.btpowerLists.add(mT.btlePower);
                    }
                }
            }else{
                skip(parser);
            }
        }

        return mGFP;
    }

    /**
     * A scratch list of the nodes in the OSM file being parsed; getNodeById resolves way
     * references against it. readOSMFeed replaces it on every call.
     */
    private List<Node> NodeList = null;
    /**
     * Reading modes for readOSMFeed; each mode decides where node and way elements go.
     */
    private static final int ReadMagicNode = 0;
    private static final int ReadRegion = 1;
    private static final int ReadDijkstraNode = 2;
    private static final int ReadBoundary = 3;

    /**
     * Requires an osm root. Nodes go to NodeList, or to dijkstraNodeList in path mode; ways are
     * resolved by node id, so a node must come before any way that references it. Returns
     * NodeList, which stays empty in path mode.
     */
    private List<Node> readOSMFeed(XmlPullParser parser, int readingtype) throws XmlPullParserException, IOException {
        NodeList =  new ArrayList<>();
        if(readingtype == ReadBoundary){
            // Boundary mode starts a new segment list, so reading a second boundary file replaces
            // the first one's lines.
            boundaryLineList = new ArrayList<>();
        }
        String ns ="";
        parser.require(XmlPullParser.START_TAG, ns, "osm");
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if ("node".equals(name)) {
                if((readingtype == ReadMagicNode) || (readingtype == ReadRegion) || (readingtype == ReadBoundary)){
                    NodeList.add(readNode(parser));
                }
                if(readingtype == ReadDijkstraNode){
                    dijkstraNodeList.add(readDijkstraNode(parser));
                }
            } else if ("way".equals(name)) {
                if(readingtype ==ReadMagicNode) {
                    Node nN = readWay(parser);
                    if(nN != null){
                        NodeList.add(nN);
                    }
                }
                else if(readingtype ==ReadRegion){
                    // Zones go only to mZoneList, so region linking and getCurrentInRegions never
                    // see them. Regions with no type still go into mRegionList and mRegionMap.
                    LocationRegion lr = readWayForLocationRegion(parser);
                    if(lr!=null) {
                        if("#ZONE".equals(lr.label)){
                            mZoneList.add(lr);
                        }else {
                            if(lr.type!=null) {
                                String type = lr.type;
                                // Keeps the type list sorted and unique. With [facility, store],
                                // the type "gateway" gets -2 from the search and is inserted at
                                // index 1, giving [facility, gateway, store].
                                int index = Collections.binarySearch(mRegionTypeList, type);
                                if(index<0){
                                    mRegionTypeList.add(-index-1,type);
                                }
                                if("facility".equals(lr.type))
                                    mFacilityList.add(lr);
                                if("building".equals(lr.type))
                                    mBuildingList.add(lr);
                                if("store".equals(lr.type))
                                    mStoreList.add(lr);
                                if("transfer".equals(lr.type))
                                    mTransferList.add(lr);
                                if("gateway".equals(lr.type))
                                    mGatewayList.add(lr);
                            }
                            mRegionList.add(lr);
                            if(lr.uuid!=null) {
                                mRegionMap.put(lr.uuid, lr);
                            }
                        }
                    }
                }
                else if(readingtype ==ReadDijkstraNode){
                    readWayForDijkstraNode(parser);
                }
                else if(readingtype == ReadBoundary){
                    readWayForBoundary(parser);
                }
            } else {
                skip(parser);
            }
        }

        return NodeList;
    }

    /**
     * Parse and I/O errors are printed and swallowed, leaving whatever segments were read before
     * the error. NodeList keeps the boundary file's nodes afterwards.
     */
    void importBoundaryFromXML(InputStreamReader isr) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(isr);
            parser.nextTag();
            NodeList = readOSMFeed(parser, ReadBoundary);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Path nodes are appended to dijkstraNodeList and linked as their ways are read; errors are
     * printed and swallowed.
     */
    void importPathFromXML(InputStreamReader isr) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(isr);
            parser.nextTag();
            NodeList = readOSMFeed(parser, ReadDijkstraNode);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * NodeList is cleared afterwards because each region keeps its own copies of its vertex
     * positions.
     */
    void importRegionsFromXML(InputStreamReader isr) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(isr);
            parser.nextTag();
            NodeList = readOSMFeed(parser, ReadRegion);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        NodeList = null;
    }

    /**
     * Nodes whose type field is 0 are skipped; the rest become MagicNodeDataBase entries, and any
     * whose ID repeats an earlier one is dropped by mndbLists.
     */
    void importMagicNodeDataBaseFromXML(InputStreamReader isr) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(isr);
            parser.nextTag();
            NodeList = readOSMFeed(parser, ReadMagicNode);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML", "XML file read error!");
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Iterator<Node> i = NodeList.iterator(); i.hasNext(); ) {
            Node nN = i.next();
            if(nN.type==0){continue;}
            mndbLists.add(new MagicNodeDataBase(nN.type, nN.longitude, nN.latitude, nN.macaddress, nN.normal_angle, nN.height));
        }
        NodeList = null;
    }

    /**
     * Adds each path node that lies inside a region to that region's mPathNodeList, creating the
     * list on first use, so a null list means no node lies inside. BelongsRegion is set only for
     * region types outside the excluded set. When a node lies in several qualifying regions, the
     * last one in mRegionList wins.
     */
    private void pathAndRegionCorrelationLink(){
        for (Iterator<LocationRegion> iLR = mRegionList.iterator(); iLR.hasNext();){
            LocationRegion mLR = iLR.next();
            for (Iterator<DijkstraNode> iD = dijkstraNodeList.iterator(); iD.hasNext();){
                DijkstraNode mD = iD.next();
                if(mLR.isInRegion(mD.getLongitude(), mD.getLatitude())){
                    if(mLR.mPathNodeList == null) {
                        mLR.mPathNodeList = new ArrayList<>();
                    }
                    mLR.mPathNodeList.add(mD);
                    //Nodes inside building, boundary, freedom, lock, plaza and parking regions don't get these regions as their own.
                    if(mLR.type!=null){
                        if("building".equals(mLR.type) || "boundary".equals(mLR.type) || "freedom".equals(mLR.type)
                        || "lock".equals(mLR.type) || "plaza".equals(mLR.type) || "parking".equals(mLR.type)){
                            continue;
                        }
                    }
                    mD.BelongsRegion = mLR;
                }
            }
        }
    }

    /**
     * Replaces the region list without relinking it to path nodes.
     */
    public void setRegionList(List<LocationRegion> lrlist){
        mRegionList = lrlist;
    }
    /**
     * Returns every region that contains the point, ordered by RegionByLevelComparator. The result
     * is empty when the point is outside every region or the region list is null.
     */
    List<LocationRegion> getCurrentInRegions(double Lon, double Lat){
        List<LocationRegion> lrlist = new ArrayList<>();
        if(mRegionList == null){
            return lrlist;
        }
        for (Iterator<LocationRegion> iLR = mRegionList.iterator(); iLR.hasNext(); ) {
            LocationRegion mlr = iLR.next();
            if (mlr.isInRegion(Lon, Lat)) {
                lrlist.add(mlr);
            }
        }
        Collections.sort(lrlist,new LocationRegion.RegionByLevelComparator());
        return lrlist;
    }
    /**
     * A linear scan for the smallest distance. It returns null for an empty list, and on ties
     * keeps the earliest node because the comparison is strict.
     */
    private DijkstraNode findClosestDijkstraNodeByCurrentLocation(double Lon, double Lat){
        DijkstraNode saveNode = null;
        double savedDistance = Double.MAX_VALUE;
        double distance;
        for (Iterator<DijkstraNode> iD = dijkstraNodeList.iterator(); iD.hasNext();){
            DijkstraNode mD = iD.next();
            distance = SAILSLocationManager.computeDistanceGoogle(Lon, Lat, mD.getLongitude(), mD.getLatitude());
            if(distance < savedDistance){
                savedDistance = distance;
                saveNode = mD;
            }
        }
        return saveNode;
    }
    /**
     * Sums the map distances between consecutive nodes, where i is the index of mG. With three
     * nodes it adds pairs (0,1) and (1,2); i then reaches 2, equal to size-1, and the loop breaks
     * before reading past the end. Fewer than two nodes give 0.
     */
    double getPathLength(List<GeoNode> path){
        double length = 0;
        if(path.size()<2) return 0;
        int i = 0;
        for (GeoNode mG : path) {
            length = length + getMapDistanceByLngLat(mG.longitude, mG.latitude, path.get(i + 1).longitude, path.get(i+1).latitude);
            i = i + 1;
            if (path.size() == (i + 1))
                break;
        }
        return length;
    }

    /**
     * For example, a computed distance of 30 with mapScale 1.5 gives 20.
     */
    public double getMapDistanceByLngLat(double lng1, double lat1, double lng2, double lat2){
        double s = SAILSLocationManager.computeDistanceGoogle(lng1, lat1, lng2, lat2);
        return s/mapScale;
    }

    //Walk back to the startnode through the mPrevious links
    private DijkstraNode savedStartNode = null;
    /**
     * savedStartNode remembers the start node of the last Dijkstra run, so pathArrange reruns the
     * algorithm only when the destination's first path node changes.
     */
    private boolean isPathChanged;
    private List<GeoNode> savePathNode;
    @Deprecated
    public List<GeoNode> pathArrange(double currentLocLon, double currentLocLat,
                                     LocationRegion dstLR){
        // Returns null if the destination region has no linked path nodes or the floor has none to
        // start from. Dijkstra runs from the destination's first path node, so following mPrevious
        // from the node nearest the user leads back to the destination. The result starts at the
        // user's position, then a projected point, then the chain of nodes.
        if((dstLR.mPathNodeList == null) || (dstLR.mPathNodeList.size()==0)){
            return null;
        }
        DijkstraNode startnode = dstLR.mPathNodeList.get(0);
        DijkstraNode endnode = findClosestDijkstraNodeByCurrentLocation(currentLocLon, currentLocLat);
        if(endnode == null)
            return null;
        // The search is not repeated when only the current location changes; the mPrevious links
        // from the earlier run are reused.
        if(startnode != savedStartNode) {
            DijkstraAlgorithm.ExecuteDijkstraAlgorithm(dijkstraNodeList, startnode, endnode, false);
            savedStartNode = startnode;
        }

        List<GeoNode> pathnodes = new ArrayList<>();
        DijkstraNode currentDijkstraNode = endnode;
        pathnodes.add(new GeoNode(currentLocLon, currentLocLat));
        DijkstraNode previousDNode = currentDijkstraNode.mPrevious;
        // Projects the current position onto the line through endnode (p3) and its predecessor
        // (p4); x is the foot point's latitude and y its longitude. Take p3 at (lon 0, lat 0), p4
        // at (lon 2, lat 2) and the user at (lon 2, lat 0): beta is 1, ft_x is 0, D2_x is 2, so x
        // = 0/2 + 2/2 = 1 and y = -(1-2)*1 = 1, giving the foot point (lon 1, lat 1).
        if (previousDNode != null) {
            double p3_lat = currentDijkstraNode.getLatitude();
            double p4_lat = previousDNode.getLatitude();
            double p3_lon = currentDijkstraNode.getLongitude();
            double p4_lon = previousDNode.getLongitude();
            //Parallel
            double d_lat = currentLocLat;
            double d_lon = currentLocLon;
            double ft_x = -(p4_lat-p3_lat)/(p4_lon-p3_lon) * p3_lon + p3_lat;
            double beta_D2P2 = (p4_lat-p3_lat)/(p4_lon-p3_lon);
            double D2_x = d_lat + (1/beta_D2P2) * d_lon;
            double x = (ft_x/(1+(beta_D2P2*beta_D2P2)) + (beta_D2P2*beta_D2P2)*D2_x/(1+(beta_D2P2*beta_D2P2)));
            // Equal latitudes or equal longitudes make the slope formulas divide by zero. In those
            // cases the computed values are replaced: a constant-latitude segment takes its
            // latitude and the user's longitude, and a constant-longitude segment takes the user's
            // latitude and its longitude.
            if(p4_lat == p3_lat){ //Trivial
                x = p3_lat;
            }else if(p3_lon == p4_lon){ //Trivial
                x = d_lat;
            }
            double y = -(x-D2_x)*beta_D2P2;
            if(p4_lat == p3_lat){ //Trivial
                y = d_lon;
            }else if(p3_lon == p4_lon){ //Trivial
                y = p3_lon;
            }
            pathnodes.add(new GeoNode(y, x));
            // The walk continues from the predecessor, so the projected point stands in for
            // endnode, which is not added again.
            currentDijkstraNode = previousDNode ;
        }
        // Adds nodes until one has no predecessor, which is the Dijkstra start, the destination's
        // first path node.
        do {
            pathnodes.add(new GeoNode(currentDijkstraNode.getLongitude(), currentDijkstraNode.getLatitude()));
            currentDijkstraNode = currentDijkstraNode.mPrevious;
        }while(currentDijkstraNode!=null);

        savePathNode = pathnodes;
        isPathChanged = true;
        return pathnodes;
    }

    /**
     * A linear search that returns the first node with the id, or null when none matches or the
     * list is null.
     */
    private DijkstraNode getDijkstraNodeById(int id){
        DijkstraNode nNodeSave = null;
        if(dijkstraNodeList == null) {
            return null;
        }
        for (Iterator<DijkstraNode> iN = dijkstraNodeList.iterator(); iN.hasNext(); ) {
            DijkstraNode nN = iN.next();
            if(nN.id == id){
                nNodeSave = nN;
                break;
            }
        }
        return nNodeSave;
    }

    /**
     * Searches only the nodes of the OSM file currently being parsed, so a reference to a node in
     * another file resolves to null.
     */
    private Node getNodeById(int id){
        Node nNodeSave = null;
        if(NodeList == null) {
            return null;
        }
        for (Iterator<Node> iN = NodeList.iterator(); iN.hasNext(); ) {
            Node nN = iN.next();
            if(nN.id == id){
                nNodeSave = nN;
                break;
            }
        }
        return nNodeSave;
    }

    /**
     * Uses exact, case-sensitive equality. Regions built by readWayForLocationRegion start with
     * the label "", so the receiver of equals is never null for them.
     */
    List<LocationRegion> findRegionByLabel(String label){
        List<LocationRegion> lrlist = new ArrayList<>();
        for (Iterator<LocationRegion> iLR = mRegionList.iterator(); iLR.hasNext(); ) {
            LocationRegion mLR = iLR.next();
            if(mLR.label.equals(label)){
                lrlist.add(mLR);
            }
        }
        return lrlist;
    }


    /**
     * Only regions at level 10 or above are considered. The first one with the label yields its
     * first linked path node, or null when it has none.
     */
    DijkstraNode findDijkstraNodeByRegionLabel(String regionLabel){
        for (Iterator<LocationRegion> iLR = mRegionList.iterator(); iLR.hasNext(); ) {
            LocationRegion mLR = iLR.next();
            if(mLR.level < 10)
                continue;
            if(mLR.label.equals(regionLabel)){
                if(mLR.mPathNodeList == null)
                    return null;
                return mLR.mPathNodeList.get(0);
            }
        }
        return null;
    }

    /**
     * Missing id, lon or lat attributes default to 0, and any child elements are skipped.
     */
    private DijkstraNode readDijkstraNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        int id = 0;
        double longitude = 0;
        double latitude = 0;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("id".equals(parser.getAttributeName(i)))
                id = Integer.parseInt(parser.getAttributeValue(i));
            else if ("lon".equals(parser.getAttributeName(i)))
                longitude = Double.parseDouble(parser.getAttributeValue(i));
            else if ("lat".equals(parser.getAttributeName(i)))
                latitude = Double.parseDouble(parser.getAttributeValue(i));
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            skip(parser);
        }
        DijkstraNode nDN = new DijkstraNode(id, longitude, latitude);
        return nDN;
    }

    /**
     * Each tag child is read positionally, with the key at attribute 0 and the value at attribute
     * 1. Only type, mac_address and height are recognised, matched case-insensitively. The normal
     * angle is always 0 for plain nodes.
     */
    private Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        int id = 0;
        double longitude = 0;
        double latitude = 0;
        String type = "";
        String macaddress ="";
        double height = 0;

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("id".equals(parser.getAttributeName(i)))
                id = Integer.parseInt(parser.getAttributeValue(i));
            else if ("lon".equals(parser.getAttributeName(i)))
                longitude = Double.parseDouble(parser.getAttributeValue(i));
            else if ("lat".equals(parser.getAttributeName(i)))
                latitude = Double.parseDouble(parser.getAttributeValue(i));
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if ("tag".equals(name)) {
                if ("type".equalsIgnoreCase(parser.getAttributeValue(0))){
                    type = parser.getAttributeValue(1);
                }
                else if ("mac_address".equalsIgnoreCase(parser.getAttributeValue(0))){
                    macaddress = parser.getAttributeValue(1);
                }
                else if ("height".equalsIgnoreCase(parser.getAttributeValue(0))){
                    height = Double.parseDouble(parser.getAttributeValue(1));
                }
                parser.nextTag();
            }else{
                skip(parser);
            }
        }
        Node nN = new Node(id, type, longitude, latitude, macaddress, 0, height);
        return nN;
    }

    private void readWayForBoundary(XmlPullParser parser) throws XmlPullParserException, IOException{
        Node n1 = null;
        Node n2 = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if ("nd".equals(name)) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("ref".equals(parser.getAttributeName(i))){
                        if(n1 == null)
                            n1 = getNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                        else{
                            n2 = getNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                            if(n2!=null) {
                                boundaryLineList.add(new BoundaryLine(n1.longitude, n1.latitude, n2.longitude, n2.latitude));
                                n1= n2;
                            }
                        }
                    }
                }

                parser.nextTag();
            }
            else
                skip(parser);
        }
    }

    /**
     * Each pair of consecutive references becomes a two-way neighbour link. An unresolved
     * reference sets n1 to null and breaks the chain, so refs 1, 9 (missing) and 3 produce no link
     * between 1 and 3.
     */
    private void readWayForDijkstraNode(XmlPullParser parser) throws XmlPullParserException, IOException{
        DijkstraNode n1 = null;
        List<GeoPoint> pathNodeList = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if ("nd".equals(name)) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("ref".equals(parser.getAttributeName(i))) {
                        DijkstraNode n2 = getDijkstraNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                        if(n2!=null)
                            pathNodeList.add(new GeoPoint(n2.getLatitude(), n2.getLongitude()));
                        if (n1 != null && n2 != null) {
                            n1.mNeighborList.add(n2);
                            n2.mNeighborList.add(n1);
                        }
                        n1 = n2;
                    }
                }

                parser.nextTag();
            } else
                skip(parser);
        }
        // Every path way adds one draw list, even when none of its references resolved.
        pathDrawList.add(pathNodeList);
    }

    /**
     * Builds a region from its tag and nd children. Tags are read positionally, key at attribute 0
     * and value at attribute 1, and order matters: label1 "B1" followed by label2 "-East" gives
     * "B1-East", while a later plain label tag replaces the whole value.
     */
    private LocationRegion readWayForLocationRegion(XmlPullParser parser) throws XmlPullParserException, IOException {
        Node n1 = null;
        LocationRegion mlr = new LocationRegion();
        List<GeoNode> vertexList = new ArrayList<>();
        mlr.floor = this;
        mlr.label = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if ("tag".equals(name)) {
                if ("label".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.label = parser.getAttributeValue(1);
                }else if ("level".equalsIgnoreCase(parser.getAttributeValue(0))){
                    // Parsed with Byte.parseByte, so the level must fit in -128..127 or a
                    // NumberFormatException leaves the region reader.
                    mlr.level = Byte.parseByte(parser.getAttributeValue(1));
                }else if ("errordistance".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.fusionCoefficient = Double.parseDouble(parser.getAttributeValue(1));
                }else if ("trilateration".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.isUseTriLocating = Boolean.parseBoolean(parser.getAttributeValue(1));
                }else if ("url".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.url = parser.getAttributeValue(1);
                }else if ("uuid".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.uuid = parser.getAttributeValue(1);
                }
                else if ("chinese_t".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.chinese_t = parser.getAttributeValue(1);
                }
                else if ("chinese_s".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.chinese_s = parser.getAttributeValue(1);
                }
                else if ("english".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.english = parser.getAttributeValue(1);
                }
                else if ("japanese".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.japanese = parser.getAttributeValue(1);
                }
                else if ("type".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.type = parser.getAttributeValue(1);
                }
                else if ("subtype".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.subtype = parser.getAttributeValue(1);
                }
                else if ("label1".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.label = parser.getAttributeValue(1);
                }
                else if ("label2".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.label = mlr.label + parser.getAttributeValue(1);
                }
                else if ("label3".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.label = mlr.label + parser.getAttributeValue(1);
                }
                else if ("self".equalsIgnoreCase(parser.getAttributeValue(0))){
                    mlr.self = Integer.parseInt(parser.getAttributeValue(1));
                }
                else if ("goto".equalsIgnoreCase(parser.getAttributeValue(0))){
                    // Whitespace is removed and the value is split on commas. Entries are added
                    // until the first one that fails to parse: "3, 5,x,7" keeps 3 and 5 and drops
                    // the rest.
                    try{
                        String strGoto = parser.getAttributeValue(1);
                        strGoto = strGoto.replaceAll("\\s","");
                        String[] sarray = strGoto.split(",");
                        for(String s:sarray){
                            mlr.goToList.add(Integer.parseInt(s));
                        }
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }


                parser.nextTag();
            }
            else if ("nd".equals(name)) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("ref".equals(parser.getAttributeName(i))){
                        // Vertices follow nd order, and references that do not resolve in NodeList
                        // are left out of the polygon.
                        n1 = getNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                        if(n1!=null) {
                            vertexList.add(new GeoNode(n1.longitude, n1.latitude));
                            n1 = null;
                        }
                    }
                }
                parser.nextTag();
            }
            else
                skip(parser);
        }
        mlr.setVertexList(vertexList);
        return mlr;
    }

    /**
     * Only the first two nd references are used. The node takes the first one's position and the
     * angle from the first to the second; id stays 0. A way of type scale with a non-zero length
     * sets mapScale and mapNorthCalAngle instead, and returns null so it is not stored as a node.
     */
    private Node readWay(XmlPullParser parser) throws XmlPullParserException, IOException{
        int id = 0;
        double longitude = 0;
        double latitude = 0;
        String type = "";
        String macaddress ="";
        int nc = 0;
        double angle = 0;
        double height = 0;
        double length = 0;
        Node n1 = null;
        Node n2 = null;
        boolean isMagicNode = true;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if ("tag".equals(name)) {
                if ("type".equalsIgnoreCase(parser.getAttributeValue(0))){
                    type = parser.getAttributeValue(1);
                }
                else if ("mac_address".equalsIgnoreCase(parser.getAttributeValue(0))){
                    macaddress = parser.getAttributeValue(1);
                }
                else if ("height".equalsIgnoreCase(parser.getAttributeValue(0))){
                    height = Double.parseDouble(parser.getAttributeValue(1));
                }
                else if ("length".equalsIgnoreCase(parser.getAttributeValue(0))){
                    length = Double.parseDouble(parser.getAttributeValue(1));
                }
                parser.nextTag();
            }
            else if ("nd".equals(name)) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("ref".equals(parser.getAttributeName(i))){
                        if(nc == 0)
                            n1 = getNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                        if(nc == 1)
                            n2 = getNodeById(Integer.parseInt(parser.getAttributeValue(i)));
                    }
                }
                nc ++;

                parser.nextTag();
            }
            else
                skip(parser);
        }
        if(n1!=null) {
            longitude = n1.longitude;
            latitude = n1.latitude;
            if(n2!=null){
                angle = SAILSLocationManager.angleByLngLat(n1.longitude, n1.latitude, n2.longitude, n2.latitude);
                if("scale".equalsIgnoreCase(type)) {
                    isMagicNode = false;
                    if(length!=0){
                        double scaledLength = SAILSLocationManager.computeDistanceGoogle(n1.longitude, n1.latitude, n2.longitude, n2.latitude);
                        // For example, a computed distance of 40 between the two nodes with a
                        // length tag of 20 gives a mapScale of 2.0.
                        mapScale = scaledLength/length;
                        mapNorthCalAngle =(float)angle;
                    }
                }
            }
        }
        Node nN = null;
        if(isMagicNode) {
            nN = new Node(id, type, longitude, latitude, macaddress, angle, height);
        }

        return nN;
    }
    /**
     * Must be called on a START_TAG, and leaves the parser on the matching END_TAG. For
     * <a><b/></a>, depth goes 1, then 2 at b's start, 1 at b's end and 0 at a's end.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException{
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
     * Orders floors by ascending floorNumber. Equal numbers return 1, never 0.
     */
    @Override
    public int compareTo(MapDataBase another) {
        if (floorNumber < another.floorNumber) {
            return -1;
        }
        return 1;
    }
}
