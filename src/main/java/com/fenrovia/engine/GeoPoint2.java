package com.fenrovia.engine;

import java.util.List;

/**
 * A point of the 005 engine's guide lines and fingerprint traces: geographic position, its map x/y
 * (x = longitude, y = latitude) and the kind of line it belongs to (0 = Wi-Fi line, 1 = BLE line,
 * as {@link SpeedTracker#findLine()} selects them by locating mode).
 */
class GeoPoint2 {
    final double latitude;
    final double longitude;
    final double x;
    final double y;
    final int kind;

    GeoPoint2(double latitude, double longitude, int kind) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.x = longitude;
        this.y = latitude;
        this.kind = kind;
    }

    /** A matched position together with the trace (group of points) it was matched on. */
    static class GroupedGeoPoint {
        final double latitude;
        final double longitude;
        final List<GeoPoint2> group;

        GroupedGeoPoint(double latitude, double longitude, List<GeoPoint2> group) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.group = group;
        }
    }
}
