/*
 * Parse object subclass for POIGenre rows: name, type, subtype, icon settings, a useMap flag and
 * an order.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("POIGenre")
public class POIGenre extends ParseObject {

	public POIGenre() {

	}

	public String getName() {
		return getString("name");
	}

	public String getType() {
		return getString("type");
	}

	public String getSubtype() {
		return getString("subtype");
	}
	
	public boolean isIcon(){
		return getBoolean("isIcon");
	}
	
	public String getIconUrl(){
		return getString("iconUrl");
	}

	/**
	 * Boxes the primitive result, so it is never null; a missing useMap reads as false.
	 */
	public Boolean useMap() {
		return (Boolean) getBoolean("useMap");
	}

	public int getOrder() {
		return getInt("order");
	}

}
