package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/** Floor-level point data of the 003 engine: path / GPS control points (FloorCell). */
class FloorData {

    /** A point of a floor (path node or GPS control point) and its links to neighbouring points. */
    static class FloorCell {
        final int id;
        final double longitude, latitude;
        List<FloorCell> neighbors = new ArrayList<FloorCell>();
        FloorCell next = null;
        LocationRegion region = null;

        FloorCell(int id, double longitude, double latitude) {
            this.id = id;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        double getLatitude() {
            return latitude;
        }

        double getLongitude() {
            return longitude;
        }
    }
}
