package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fingerprint locator of the 006 engine (PositioningEngine): matches the strongest beacons or Wi-Fi APs of a
 * scan against the fingerprint ways of the current floor (FloorMap.fingerprintWays, each a list of Locator
 * nodes of one type) and returns the position of the node the best matches gather around. The 003 engine does
 * the same in LocationDeterminer.locateBeacons / locateAccessPoints.
 */
final class RouteTracker {
    // fingerprint type of a way (Locator.sampleCount, fingerprint node tag "type")
    static final int TYPE_WIFI = 0;
    static final int TYPE_BTLE = 1;

    private final PositioningEngine engine;

    /** the fingerprint way of the last match; PositioningEngine takes the heading offset of its nearest node */
    List<Locator> candidates = null;

    RouteTracker(PositioningEngine engine) {
        this.engine = engine;
    }

    /** A position found from the fingerprints; an accuracy above 1000 means "no position". */
    static final class RouteHolder {
        double latitude = 0;
        double longitude = 0;
        double accuracy = 3000;
    }

    /** Forgets the last match (floor changed, scanning restarted). */
    void refresh() {
        this.candidates = null;
    }

    /** beacons: scanned map beacons, strongest first; strengths: their smoothed signals (dBm), same order */
    RouteHolder estimateFromBeacons(ArrayList beacons, ArrayList strengths) {
        return estimate(TYPE_BTLE, beacons, strengths);
    }

    /** aps: the floor's access points (BssidKey) heard, strongest first; strengths: their mean levels (dBm) */
    RouteHolder estimateFromWifi(ArrayList aps, ArrayList strengths) {
        return estimate(TYPE_WIFI, aps, strengths);
    }

    private RouteHolder estimate(int type, List signals, List strengths) {
        List estimates = new ArrayList();  // best first (Locator.Estimate order)
        FloorMap floor = this.engine.currentFloor;
        if (floor != null) {
            for (Object wayObject : floor.fingerprintWays) {
                List<Locator> way = (List<Locator>) wayObject;
                if (way.isEmpty() || way.get(0).sampleCount != type)
                    continue;
                for (Locator node : way) {
                    Locator.Estimate estimate = type == TYPE_BTLE
                            ? node.locateByBeacons(signals, strengths)
                            : node.locateByTags(signals, strengths);
                    if (estimate.error == Double.MAX_VALUE)
                        continue;
                    estimate.candidates = way;
                    estimate.best = node;
                    int insertionIndex = Collections.binarySearch(estimates, estimate);
                    if (insertionIndex < 0)
                        estimates.add(-insertionIndex - 1, estimate);
                }
            }
        }

        // the ten best matches; of these the one closest to all others
        List<Locator.Estimate> field = (List<Locator.Estimate>) estimates.subList(0, Math.min(10, estimates.size()));
        RouteHolder holder = new RouteHolder();
        Locator.Estimate chosen = null;
        if (field.size() >= 2) {
            double minDispersion = Double.MAX_VALUE;
            for (Locator.Estimate candidate : field) {
                double dispersion = 0;
                for (Locator.Estimate other : field)
                    dispersion += Math.pow(PositioningEngine.distanceMeters(candidate.posX, candidate.posY, other.posX, other.posY), 2);
                if (dispersion < minDispersion) {
                    minDispersion = dispersion;
                    chosen = candidate;
                }
            }
            if (chosen.matchCount == 0)
                chosen = null;
        } else if (field.size() == 1) {
            chosen = field.get(0);
        }

        if (chosen != null) {
            this.candidates = chosen.candidates;
            holder.longitude = chosen.posX;
            holder.latitude = chosen.posY;
            holder.accuracy = 0.5;
        }
        return holder;
    }
}
