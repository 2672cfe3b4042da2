package com.fenrovia.engine;

/** Entry of a floor's sorted geo-node list (SAILSLocationManager.addGeoNode), ordered by its key. */
class GeoNodeEntry implements Comparable<GeoNodeEntry> {
    final long key;
    final double longitude, latitude;

    GeoNodeEntry(long key, double longitude, double latitude) {
        this.key = key;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public int compareTo(GeoNodeEntry other) {
        return Long.compare(key, other.key);
    }
}
