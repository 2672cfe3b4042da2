/*
 * Loads beacons from beaconlist.xml with an XmlPullParser. Under the osm root, each node element
 * becomes a Beacon built from its lat/lon attributes and its tag children, and other elements are
 * skipped whole. Only beacon types 2 or 3 with a nonzero ID_BTLE are kept, and the list is sorted
 * with Beacon.ByBTLEIdComparator. @SneakyThrows lets I/O, parsing and number-format exceptions
 * escape without being declared.
 */
package com.fenrovia.engine;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;

public class MapUtil {

	/**
	 * @param xmldir where beaconlist.xml exists
	 * @return collected beacons, or null if the directory cannot be read or has no beaconlist.xml
	 */
	@SneakyThrows
	public static ArrayList<Beacon> readBeaconlistXml(File xmldir) {
		ArrayList<Beacon> blist = new ArrayList<Beacon>();

		// null signals an unreadable directory or a missing file; a readable file with no
		// qualifying nodes yields an empty list.
		if(!xmldir.isDirectory() || !xmldir.canRead()) return null;

		File xmlFile = new File(xmldir, "beaconlist.xml");
		if(!xmlFile.exists()) return null;

		FileInputStream sxml = new FileInputStream(xmlFile);
		InputStreamReader sxmlr = new InputStreamReader(sxml);
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(sxmlr);
		parser.nextTag();
		// Throws unless the root element is osm in the empty namespace.
		parser.require(XmlPullParser.START_TAG, "", "osm");
		// Each child is consumed through its own end tag, so this loop sees only direct children
		// of the root and stops at its END_TAG.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if ("node".equals(name)) {
				Beacon beacon = parseBeacon(parser);
				if (beacon != null) {
					if((beacon.beaconType == 2) || (beacon.beaconType == 3) ) {
						blist.add(beacon);
					}
				}
			} else {
				skipElement(parser);
			}
		}

		Collections.sort(blist, new Beacon.ByBTLEIdComparator());

		return blist;
	}

	@SneakyThrows
	private static Beacon parseBeacon(XmlPullParser parser) {
		double lat = 0.0F;
		double lon = 0.0F;
		int beaconType = 0;
		String key = null, ibeaconPrefix = null, ibeaconUUID = null, ibeaconMajor = null, ibeaconMinor = null;
		int ibeaconTxPower = 0;
		long btleId = 0;
		String tag = null;
		int accuracy = 0;
		String store_link = null, push_link = null , push_name = null , title = null;

		// A missing lat or lon stays 0; a malformed value throws NumberFormatException.
		for ( int i = 0 ; i < parser.getAttributeCount(); i ++ ) {
			String attrName = parser.getAttributeName(i);
			if ( "lat".equals(attrName) ) lat = Double.parseDouble(parser.getAttributeValue(i));
			else if ( "lon".equals(attrName) ) lon = Double.parseDouble(parser.getAttributeValue(i));
		}

		while ( parser.next() != XmlPullParser.END_TAG ) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if ("tag".equals(name)) {
				// The key and value are read by position, so the key must be the first attribute
				// and the value the second; keys match case-insensitively.
				if("BEACON_TYPE".equalsIgnoreCase(parser.getAttributeValue(0))) {
					beaconType = Integer.parseInt(parser.getAttributeValue(1));
				} else if ("MAC_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) key=parser.getAttributeValue(1);
				else if ("ID_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) btleId = Long.parseLong(parser.getAttributeValue(1));
				else if ("NAME_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) tag = parser.getAttributeValue(1);
				else if ("POW_BTLE".equalsIgnoreCase(parser.getAttributeValue(0))) accuracy = Integer.parseInt(parser.getAttributeValue(1));
				else if ("STORE_LINK".equalsIgnoreCase(parser.getAttributeValue(0))) store_link = parser.getAttributeValue(1);
				else if ("PUSH_LINK".equalsIgnoreCase(parser.getAttributeValue(0))) push_link = parser.getAttributeValue(1);
				else if ("PUSH_NAME".equalsIgnoreCase(parser.getAttributeValue(0))) push_name = parser.getAttributeValue(1);
				else if ("IBEACON_PREFIX".equalsIgnoreCase(parser.getAttributeValue(0)))
					ibeaconPrefix = parser.getAttributeValue(1);
				else if ("IBEACON_UUID".equalsIgnoreCase(parser.getAttributeValue(0)))
					ibeaconUUID = parser.getAttributeValue(1);
				else if ("IBEACON_MAJOR".equalsIgnoreCase(parser.getAttributeValue(0)))
					ibeaconMajor = parser.getAttributeValue(1);
				else if ("IBEACON_MINOR".equalsIgnoreCase(parser.getAttributeValue(0)))
					ibeaconMinor = parser.getAttributeValue(1);
				else if ("IBEACON_1MTXPOWER".equalsIgnoreCase(parser.getAttributeValue(0)))
					ibeaconTxPower = Integer.parseInt(parser.getAttributeValue(1));
				else if ("FLOOR".equalsIgnoreCase(parser.getAttributeValue(0)))
					title = String.valueOf(Integer.parseInt(parser.getAttributeValue(1)));
				// Moves to the tag's END_TAG, so a tag element must not contain child elements.
				parser.nextTag();
			} else skipElement(parser);
		}

		// Links and iBeacon info are filled before the type check, but the beacon is discarded if
		// that check fails.
		Beacon beacon = new Beacon();

		if(store_link != null) beacon.store_link = store_link;
		if(push_link != null) beacon.push_link = push_link;
		if(push_name != null) beacon.push_name = push_name;

		// Built only when IBEACON_PREFIX is present; the other iBeacon fields may still be null or
		// 0.
		if(ibeaconPrefix != null)
			beacon.ibeaconInfo = new Beacon.IBeaconInfo(
					ibeaconPrefix,
					ibeaconUUID,
					ibeaconMajor,
					ibeaconMinor,
					ibeaconTxPower
			);

		if ((beaconType == 2 || beaconType == 3) && btleId != 0) {
			beacon.lon = lon;
			beacon.lat = lat;
			beacon.key = key;
			beacon.btleId = btleId;
			beacon.tag = tag;
			beacon.accuracy = accuracy;
			beacon.beaconType = beaconType;
			beacon.title = title;
		} else return null;

		return beacon;
	}

	@SneakyThrows
	private static void skipElement(XmlPullParser parser) {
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
}
