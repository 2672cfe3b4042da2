/*
 * Parse object subclass registered under the class name MappingProject, not Project. It reads
 * building settings: two building id and token pairs, name and picture, angle and zoom values,
 * floor data, thresholds, GPS offsets, display flags, JSON options and a district pointer.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseRelation;

import org.json.JSONArray;
import org.json.JSONObject;

@ParseClassName("MappingProject")
public class Project extends ParseObject {

	public Project() {

	}
	/**
	 * Two id and token pairs are stored, one in ipsmap_cloud_* columns and one in bg_cloud_*
	 * columns; callers choose which pair to use.
	 */
	public String getBuildingId() {
		return getString("ipsmap_cloud_buildingid");
	}

	public String getToken() {
		return getString("ipsmap_cloud_token");
	}

	public String getBuildingIdBg() {
		return getString("bg_cloud_buildingid");
	}

	public String getTokenBg() {
		return getString("bg_cloud_token");
	}

	/**
	 * getBoolean returns false for a missing column, so every is* flag in this class is false on
	 * rows that lack it.
	 */
	public boolean isDebug() {
		return getBoolean("isDebug");
	}

	public String getName () {
		return getString("name");
	}

	public String getPicture() {
		return getString("picture");
	}

	public double getAngle() {
		return getDouble("angle");
	}

	/**
	 * Integer settings such as this read 0 when absent.
	 */
	public int getPowerThreshold() {
		return getInt("powerThreshold");
	}

	public int getInToOut() {
		return getInt("inToOut");
	}

	public int getOutToIn() {
		return getInt("outToIn");
	}

	public double getZoom() {
		return getDouble("zoom");
	}

	public int getFloorNumber() {
		return getInt("floorNumber");
	}

	public String getFloorName() {
		return getString("floorName");
	}

	public int getOrder() {
		return getInt("order");
	}

	public int getGpsFloorlayer() {
		return getInt("gpsFloorlayer");
	}

	public boolean isVisible() {
		return getBoolean("visible");
	}

	public double getNavigationZoom() {
		return getDouble("navigationZoom");
	}
  /**
   * Relation to genres; it must be queried to get the POIGenre rows.
   */
  public ParseRelation<POIGenre> getGenres() {
    return  getRelation("genre");
  }
	
	/**
	 * Raw JSON array, or null when the column is missing or holds another type.
	 */
	public JSONArray getEscalatorFirst() {
		return getJSONArray("escalatorFirst");
	}
	
	public boolean isWiFi(){
		return this.getBoolean("wifi");
	}
	
	/**
	 * Null when centerPoint is not set.
	 */
	public ParseGeoPoint getCenterPoint(){
		return this.getParseGeoPoint("centerPoint");
	}
	
	public ParseObject getDistrict(){
		return getParseObject("district");
	}
	
	public String getTitle() {
		return this.getString("title");
	}
	
	/**
	 * Both offsets read 0 when the columns are absent.
	 */
	public double getGpsoffsetLat(){
		return this.getDouble("gps_offset_lat");
	}
	
	public double getGpsoffsetLon(){
		return this.getDouble("gps_offset_lon");
	}
	
	public boolean isHidePark(){
		return this.getBoolean("hidePark");
	}
	
	public boolean isHideVoiceBroadcast(){
		return this.getBoolean("hideVoiceBroadcast");
	}
	
	/**
	 * Raw JSON object, null when missing; it is not mapped here onto the
	 * ShowElevatorEscalatorFirst type.
	 */
	public JSONObject getShowElevatorEscalatorFirst(){
		return getJSONObject("showElevatorEscalatorFirst");
	}
	
	public boolean isNoDirection(){
		return this.getBoolean("noDirection");
	}
	
	public boolean isHideAR(){
		return this.getBoolean("hideAR");
	}
	
	public boolean isHideCompass(){
		return this.getBoolean("hideCompass");
	}
}
