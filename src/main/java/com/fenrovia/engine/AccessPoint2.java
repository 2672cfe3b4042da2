package com.fenrovia.engine;

import java.util.Arrays;

/**
 * Live readings of one magic node (a multi-beam Wi-Fi AP, {@link MagicNode}): the strongest level seen
 * on each beam (the beam number is carried in the SSID of the scan), used by LocationEstimator2 and
 * LocationDeterminer.
 */
class AccessPoint2 {
    static final int BEAMS = 7;

    final MagicNode node;
    final Position location;          // where the node stands and the direction it faces
    double headingOffset = 0;         // correction of the node's facing direction (degrees)
    double confidence = 0;            // 0..100, grows with the number of beams heard
    double weight = 0;
    double peak = -Double.MAX_VALUE;  // strongest level heard on any beam
    double[] bins = new double[BEAMS];
    boolean seen = false;            // heard in the current scan
    boolean stale = false;           // not heard now, but within the last few scans
    boolean ignored = false;         // not heard for longer: left out of the scan-complete check
    boolean inFingerprint = false;   // listed in the current floor's fingerprints
    double rssi = -Double.MAX_VALUE; // level of the last reading
    private int missedScans = 0;
    static int staleScans = 3;

    AccessPoint2(MagicNode node) {
        this.node = node;
        this.location = new Position(node.MNDB.longitude, node.MNDB.latitude, node.MNDB.angle);
        resetCounters();
    }

    String getMac() {
        return node.obtainBSSID();
    }

    String getBssid() {
        return node.obtainBSSID();
    }

    /** Starts a new scan: nothing heard yet. */
    void resetScan() {
        seen = false;
    }

    /** A reading of this node in the current scan. */
    void update(int level, String ssid) {
        rssi = level;
        seen = true;
        addReading((double) level, ssid);
    }

    /** Ends a scan: counts the scans the node was missed in. */
    void evaluate() {
        if (seen) {
            missedScans = 0;
            stale = false;
            ignored = false;
        } else {
            missedScans++;
            stale = missedScans <= staleScans;
            ignored = missedScans > staleScans;
        }
    }

    void resetCounters() {
        Arrays.fill(bins, -100.0);
        peak = -Double.MAX_VALUE;
        confidence = 0;
        weight = 0;
        seen = false;
    }

    /** A scan reading of one beam; the SSID holds the beam number. */
    void addReading(Double rssi, String beam) {
        int b;
        try {
            b = Integer.parseInt(beam.trim());
        } catch (NumberFormatException e) {
            b = 0;
        }
        if (b < 0 || b >= BEAMS)
            return;
        if (bins[b] == -100.0)
            confidence += 100.0 / BEAMS;
        if (rssi > bins[b])
            bins[b] = rssi;
        if (rssi > peak)
            peak = rssi;
        weight += 1;
    }

    /** Order of the node sets: by MAC. */
    static class MacOrder implements java.util.Comparator<AccessPoint2> {
        @Override
        public int compare(AccessPoint2 a, AccessPoint2 b) {
            return a.getMac().compareTo(b.getMac());
        }
    }

    /** Position (x = longitude, y = latitude) and facing direction of a node. */
    static class Position {
        final double x, y, heading;

        Position(double x, double y, double heading) {
            this.x = x;
            this.y = y;
            this.heading = heading;
        }
    }
}
