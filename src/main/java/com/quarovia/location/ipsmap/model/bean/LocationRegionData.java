package com.quarovia.location.ipsmap.model.bean;

import com.fenrovia.engine.LocationRegion;

public class LocationRegionData extends LocationRegion {
}
