package com.fenrovia.engine;

/**
 * A map point in Mercator pixel coordinates at zoom level 22, as RegionMapView assigns them to the
 * LocationRegion that contains them.
 */
class PixelEntry {
    double pixelX;
    double pixelY;
}
