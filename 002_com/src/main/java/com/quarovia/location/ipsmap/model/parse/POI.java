/*
 * Parse object subclass for POI rows, giving a display name, genre pointer, floor, coordinates,
 * order and link.
 */
package com.quarovia.location.ipsmap.model.parse;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("POI")
public class POI extends ParseObject {

	public POI() {

	}

	/**
	 * Prefers showName and falls back to name when showName is null or empty. For example,
	 * showName "" and name "Gate" returns "Gate".
	 */
	public String getName() {
		if (TextUtils.isEmpty(getShowName())) {
			return this.getString("name");
		} else {
			return getShowName();
		}

	}

	public String getShowName() {
		return this.getString("showName");
	}

	public ParseObject getGenre() {
		return getParseObject("genre");
	}

	public String getFloorName() {
		return getString("floor");
	}

	/**
	 * Longitude and latitude come from separate lon and lat doubles; each reads 0 when missing.
	 */
	public double getLongitude() {
		return getDouble("lon");
	}

	public double getLatitude() {
		return getDouble("lat");
	}

	public int getOrder() {
		return getInt("order");
	}

	public String getLink() {
		return getString("link");
	}
}
