/*
 * Holds one position fix with its floor and finds which location regions of that floor contain it,
 * ordered from smallest to largest area.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LocationData {
   public long timestamp;
   public double longitude;
   public double latitude;
   public int floorNumber;
   public String floorName;

   /**
    * Returns null when the floor has no regions and an empty list when none contains the point.
    * Sorting by ascending getArea puts the most specific region first, so a small shop inside a
    * large hall comes before the hall. getArea is recomputed on every comparison.
    */
   public List<LocationRegion> getInRegions(SAILS sails) {
      List reList = sails.getLocationRegionList(this.floorName);
      if(reList != null && reList.size() != 0) {
         ArrayList regions = new ArrayList();
         Iterator iterator = reList.iterator();

         while(iterator.hasNext()) {
            LocationRegion region = (LocationRegion)iterator.next();
            if(region.isInRegion(this.longitude, this.latitude)) {
               regions.add(region);
            }
         }

         Collections.sort(regions, new Comparator<LocationRegion>() {
            public int compare(LocationRegion region, LocationRegion other) {
               double area = region.getArea();
               double otherArea = other.getArea();
               int result;
               if(area > otherArea) {
                  result = 1;
               } else if(area == otherArea) {
                  result = 0;
               } else {
                  result = -1;
               }
               if(result == 0) {
                  return 0;
               } else {
                  return result > 0? 1 : -1;
               }
            }
         });
         return regions;
      } else {
         return null;
      }
   }
}
