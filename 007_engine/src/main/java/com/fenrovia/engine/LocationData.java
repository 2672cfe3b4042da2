/*
 * Holds a position on a named floor. getInRegions returns that floor's regions containing the
 * point, smallest area first. It returns null when the floor has no regions at all, and an empty
 * list when none contain the point.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationData {
	public String floorName;
	public double longitude;
	public double latitude;
	public int floorNumber;
	public long timestamp;
	
	public List<LocationRegion> getInRegions(SAILS sails) {
		List<LocationRegion> regions = sails.getLocationRegionList(this.floorName);
		if (regions == null || regions.size() == 0) {
			return null;
		}
		
		List<LocationRegion> ins = new ArrayList<LocationRegion>();
		for (LocationRegion lr : regions) {
			if (lr.isInRegion(longitude, latitude)) {
				ins.add(lr);
			}
		}
		
		Collections.sort(ins, new Comparator<LocationRegion>() {

			@Override
			public int compare(LocationRegion lr1, LocationRegion lr2) {
				double area1 = lr1.getArea();
				double area2 = lr2.getArea();
				if (area1 == area2) {
					return 0;
				}
				return (area1 > area2 ? 1 : -1);
			}
		});
		
		return ins;
	}
}
