package com.fenrovia.engine;

import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The building the locating engine (SAILSLocationManager) runs on: its floors (floorlist.xml),
 * the beacons of beaconlist.xml and the per-floor signal tables FloorLocator / FloorLocator2 use.
 */
class BuildingData {
    String buildingId;
    String buildingName;
    File directory = null;

    Floor mainFloor;                                   // placeholder floor until a floor is selected
    List<Floor> floors = new ArrayList<Floor>();
    List<Beacon> allBeacons = new ArrayList<Beacon>();     // BLE beacons of beaconlist.xml, sorted by BLE id
    List<Beacon> beacons = allBeacons;                     // same list, searched by the BLE source
    List<Beacon> nearbyBeacons = new ArrayList<Beacon>();  // Wi-Fi beacons of beaconlist.xml, sorted by Wi-Fi id
    List<AccessPoint> links = new ArrayList<AccessPoint>(); // Wi-Fi APs of all floors, sorted

    // FloorLocator2 score state
    LongSparseArray<SparseArray<Double>> distanceCache = null;
    SparseArray<Double> distances = new SparseArray<Double>();
    long createdTime = System.currentTimeMillis();
    Floor lockedFloor = null;

    BuildingData(String buildingId, String buildingName) {
        this.buildingId = buildingId;
        this.buildingName = buildingName;
        this.mainFloor = new Floor(this, "0", "initial", "initial", 0);
    }

    Floor getLockedFloor() {
        return lockedFloor;
    }

    /** Reads floorlist.xml of the building folder and loads every floor folder. */
    boolean loadFloors(File dir) throws XmlPullParserException, IOException {
        File list = new File(dir, "floorlist.xml");
        if (!list.exists())
            return false;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new InputStreamReader(new FileInputStream(list)));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "FloorList");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals("floor"))
                continue;
            String id = parser.getAttributeValue(null, "id");
            String name = parser.getAttributeValue(null, "name");
            String desc = parser.getAttributeValue(null, "desc");
            String number = parser.getAttributeValue(null, "number");
            if (id == null || id.equals("0") || name == null)
                continue;
            floors.add(new Floor(this, id, name, desc, number == null ? 0 : Integer.parseInt(number)));
        }
        links.clear();
        for (Floor floor : floors) {
            for (AccessPoint ap : floor.wifiAps) {
                int i = Collections.binarySearch(links, ap);
                if (i < 0)
                    links.add(-i - 1, ap);
                else if (links.get(i).rssi < ap.rssi)
                    links.set(i, ap);
            }
        }
        distanceCache = null;
        distances = new SparseArray<Double>();
        return true;
    }

    Floor findFloor(String floorName) {
        for (Floor floor : floors) {
            if (floor.name.equals(floorName))
                return floor;
        }
        return null;
    }

    /**
     * Reads one beaconlist.xml node (parser on its start tag). Returns null for a node that is not a
     * usable Wi-Fi (type 1, ID_WIFI), BLE (type 2, ID_BTLE) or combined (type 3) beacon.
     */
    Beacon parseBeacon(XmlPullParser parser) throws XmlPullParserException, IOException {
        Beacon beacon = new Beacon();
        String lat = parser.getAttributeValue(null, "lat");
        String lon = parser.getAttributeValue(null, "lon");
        String id = parser.getAttributeValue(null, "id");
        beacon.lat = lat == null ? 0 : Double.parseDouble(lat);
        beacon.lon = lon == null ? 0 : Double.parseDouble(lon);
        beacon.key = id;
        String floorNumber = null, uuid = null, major = null, minor = null, prefix = null;
        int txPower = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            if (parser.getName().equals("tag")) {
                String k = parser.getAttributeValue(null, "k");
                String v = parser.getAttributeValue(null, "v");
                if (k != null && v != null) {
                    switch (k) {
                        case "BEACON_TYPE": beacon.beaconType = Integer.parseInt(v); break;
                        case "ID_BTLE": beacon.btleId = Long.parseLong(v); break;
                        case "ID_WIFI": beacon.wifiId = Long.parseLong(v); break;
                        case "MAC_BTLE": beacon.mac = v; break;
                        case "NAME_BTLE": beacon.label = v; beacon.deviceName = v; break;
                        case "FLOOR": floorNumber = v; break;
                        case "WIFI_SSID": beacon.ssid = v; break;
                        case "POW_WIFI": beacon.rssiOffset = Double.parseDouble(v); break;
                        case "POW_BTLE": if (beacon.rssiOffset == 0) beacon.rssiOffset = Double.parseDouble(v); break;
                        case "STORE_LINK": beacon.store_link = v; break;
                        case "PUSH_LINK": beacon.push_link = v; break;
                        case "PUSH_NAME": beacon.push_name = v; break;
                        case "IBEACON_PREFIX": prefix = v; break;
                        case "IBEACON_UUID": uuid = v; break;
                        case "IBEACON_MAJOR": major = v; break;
                        case "IBEACON_MINOR": minor = v; break;
                        case "IBEACON_1MTXPOWER": txPower = Integer.parseInt(v); break;
                        default: break;
                    }
                }
            }
            skip(parser);
        }
        boolean wifiOk = beacon.wifiId != 0, bleOk = beacon.btleId != 0;
        if (!((beacon.beaconType == Beacon.WIFI_BEACON && wifiOk) || (beacon.beaconType == Beacon.BTLE_BEACON && bleOk)
                || (beacon.beaconType == Beacon.WIFI_BTLE_BEACON && wifiOk && bleOk)))
            return null;
        if (uuid != null)
            beacon.ibeaconInfo = new Beacon.IBeaconInfo(prefix, uuid, major, minor, txPower);
        // the floor the beacon stands on; its signal level is the strongest one any floor's btaplist holds
        beacon.rssi = -100;
        for (Floor floor : floors) {
            if (floorNumber != null && Integer.toString(floor.index).equals(floorNumber))
                beacon.mapDatabase = floor;
            for (Beacon listed : floor.beacons) {
                if (listed.btleId == beacon.btleId && beacon.btleId != 0) {
                    if (listed.rssi > beacon.rssi)
                        beacon.rssi = listed.rssi;
                    listed.lon = beacon.lon;
                    listed.lat = beacon.lat;
                }
            }
        }
        return beacon;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG: depth--; break;
                case XmlPullParser.START_TAG: depth++; break;
                default: break;
            }
        }
    }
}
