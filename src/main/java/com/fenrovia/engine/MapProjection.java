package com.fenrovia.engine;

/**
 * The name the 002/006 generations use for {@link MapViewProjection}: the same projection.
 */
public class MapProjection extends MapViewProjection {
	public MapProjection(MapView mapView) {
		super(mapView);
	}
}
