package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/** Finds the regions (zones) of a floor that hold a position (SAILSLocationManager.zoneResolver). */
class ZoneResolver {
    List<LocationRegion> resolve(List<LocationRegion> regions, double longitude, double latitude) {
        List<LocationRegion> result = new ArrayList<LocationRegion>();
        for (LocationRegion region : regions) {
            if (region.isInRegion(longitude, latitude))
                result.add(region);
        }
        return result;
    }
}
