/*
 * Plain value object passed to EpathLocationListener.onReceiveLocation, holding whether the
 * position is inside the map, the floor name and its description, and the nearest region label.
 */
package com.calvaza.location.epathmap;

public class EpathLocation {

	/**
	 * Defaults to false; nearLocationRegion stays null when no region label was set.
	 */
	private boolean inThisMap;
	private String floor;
	private String floorDescription;
	private  String nearLocationRegion;

	public String getNearLocationRegion() {
		return nearLocationRegion;
	}

	public void setNearLocationRegion(String nearLocationRegion) {
		this.nearLocationRegion = nearLocationRegion;
	}

	public boolean isInThisMap() {
		return inThisMap;
	}

	public void setInThisMap(boolean inThisMap) {
		this.inThisMap = inThisMap;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getFloorDescription() {
		return floorDescription;
	}

	public void setFloorDescription(String floorDescription) {
		this.floorDescription = floorDescription;
	}

	@Override
	public String toString() {
		return "EpathLocation{" +
				"inThisMap=" + inThisMap +
				", floor='" + floor + '\'' +
				", floorDescription='" + floorDescription + '\'' +
				", nearLocationRegion='" + nearLocationRegion + '\'' +
				'}';
	}
}
