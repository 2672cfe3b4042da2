/*
 * Parse object subclass for Punch rows. Its public constants are the column keys, and the getters
 * read project and app pointers, a lonlat geo point, userId, locationRegion and floor.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

@ParseClassName("Punch")
public class Punch extends ParseObject {
	public static final String project = "project";
	/**
	 * The stored key is the lowercase "lonlat", while the constant and getter use lonLat.
	 */
	public static final String lonLat = "lonlat";
	public static final String app = "app";
	public static final String userId = "userId";
	public static final String locationRegion = "locationRegion";
	public static final String floor = "floor";
	/**
	 * Key constant with no matching getter in this class.
	 */
	public static final String appName = "appName";

	public Punch() {

	}

	public ParseObject getProject() {
		return getParseObject(project);
	}

	public ParseGeoPoint getLonLat() {
		return getParseGeoPoint(lonLat);
	}

	public ParseObject getApp() {
		return getParseObject(app);
	}

	public String getUserId() {
		return getString(userId);
	}

	public String getLocationRegion() {
		return getString(locationRegion);
	}

	public String getFloor() {
		return getString(floor);
	}
	
	
}
