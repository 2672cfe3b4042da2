/*
 * Turns Wi-Fi scans into a longitude/latitude fix using beacons stored in the location manager's
 * building data. groupByBeacon averages each known beacon's level over several scan batches and
 * groups the beacons by owning map. selectStrongestGroup then picks one group and records its
 * position in bestIndex, or snaps straight to a single very strong beacon. estimatePosition reads
 * bestIndex on the same list, builds six rings from four beacons of that group, and searches for
 * the point of least weighted ring error. It then writes the result into the manager's fields and
 * filters. updateScanResults keeps a separate sorted list of per-beacon readings, and
 * intersectRings collects circle intersections into candidates.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class TrilaterationSolver {
    public boolean ready;
    /**
     * Map database that owns the chosen group; a call that finds no non-empty group leaves the
     * previous value in place.
     */
    MapDatabase result;
    SAILSLocationManager locationManager;
    /**
     * Kept sorted by SmoothedBeacon.KeyComparator, because updateScanResults inserts new entries
     * at the binary-search insertion point.
     */
    List<SmoothedBeacon> entries;
    List<List<SmoothedBeacon>> groups;
    /**
     * Each inner list holds four positions inside the chosen group; the default single quad uses
     * the first four beacons, which groupByBeacon orders strongest first.
     */
    List<List<Integer>> quadIndices;
    /**
     * Filled only by intersectRings, one Solution per pair of rings that meet.
     */
    List<Solution> candidates;
    List<double[]> estimates;
    /**
     * The rings for the current estimate; estimatePosition clears this list once per call, so with
     * several quads the later solves also see the earlier quads' rings.
     */
    List<Ring> rings;
    /**
     * Index into the list last given to selectStrongestGroup; estimatePosition uses it on its own
     * argument, so both calls must receive the same list.
     */
    int bestIndex;
    boolean hasFix;
    /**
     * Longitude (lastX) and latitude (lastY) of the last estimate that moved on both axes, used as
     * the start point for the heading.
     */
    double lastX;
    double lastY;
    /**
     * Fourth argument to fuseLocation: 5 by default, 25 when a fresh heading was just derived from
     * the move.
     */
    int updateInterval;
    long lastFixTime;
    /**
     * False until the first estimate, which seeds the position filter with setPosition instead of
     * fusing into it.
     */
    boolean initialized;

    TrilaterationSolver(SAILSLocationManager loc) {
        this.quadIndices = TrilaterationSolver.defaultQuadIndices();
        this.entries = new ArrayList<SmoothedBeacon>();
        this.groups = new ArrayList<List<SmoothedBeacon>>();
        this.candidates = new ArrayList<Solution>();
        this.estimates = new ArrayList<double[]>();
        this.rings = new ArrayList<Ring>();
        this.hasFix = false;
        this.ready = false;
        this.initialized = false;
        this.locationManager = loc;
    }

    /**
     * Builds the single default quad {0,1,2,3}.
     */
    private static List<List<Integer>> defaultQuadIndices() {
        final List<List<Integer>> list = new ArrayList<List<Integer>>();
        final List<Integer> group = new ArrayList<Integer>();
        group.add(0);
        group.add(1);
        group.add(2);
        group.add(3);
        list.add(group);
        return list;
    }

    // Weights each ring by the signal band of its two readings and moves the estimate one
    // Newton step along each axis; returns the new point followed by the four one-sided slopes.
    private double[] gradientStep(double x, double y, final List<Ring> list) {
        final double step = 1.0;
        double errCenter = 0.0;
        double errPlusX = 0.0;
        double errMinusX = 0.0;
        double errPlusY = 0.0;
        double errMinusY = 0.0;
        int totalWeight = 0;
        for (final Ring ring : list) {
            // The weight is the product of the band factors of both readings, e.g. -55 and -72
            // give 13 * 3 = 39.
            int weight = 1;
            for (int i = 0; i < 2; ++i) {
                if (ring.rssi[i] >= -90.0 && ring.rssi[i] <= -80.0) {
                    weight *= 1;
                } else if (ring.rssi[i] > -80.0 && ring.rssi[i] <= -70.0) {
                    weight *= 3;
                } else if (ring.rssi[i] > -70.0 && ring.rssi[i] <= -60.0) {
                    weight *= 6;
                } else if (ring.rssi[i] > -60.0 && ring.rssi[i] <= -50.0) {
                    weight *= 13;
                } else if (ring.rssi[i] > -50.0 && ring.rssi[i] <= -40.0) {
                    weight *= 32;
                } else if (ring.rssi[i] > -40.0 && ring.rssi[i] <= -30.0) {
                    weight *= 81;
                } else if (ring.rssi[i] > -30.0 && ring.rssi[i] <= -20.0) {
                    weight *= 190;
                } else if (ring.rssi[i] > -20.0 && ring.rssi[i] <= -10.0) {
                    weight *= 510;
                } else {
                    // Reached for readings below -90 or above -10; those below -90 or above 0
                    // leave the weight unchanged, and only (-10, 0] multiplies it by 980.
                    if (ring.rssi[i] <= -10.0 || ring.rssi[i] > 0.0) {
                        continue;
                    }
                    weight *= 980;
                }
            }
            final double w = weight;
            // Error is sampled at the point and one step to each side on both axes, so that finite
            // differences can give slopes and curvature.
            errCenter += w * Math.pow(ring.distanceToRing(x, y), 2.0);
            errPlusX += w * Math.pow(ring.distanceToRing(x + step, y), 2.0);
            errMinusX += w * Math.pow(ring.distanceToRing(x - step, y), 2.0);
            errPlusY += w * Math.pow(ring.distanceToRing(x, y + step), 2.0);
            errMinusY += w * Math.pow(ring.distanceToRing(x, y - step), 2.0);
            totalWeight += weight;
        }
        // Weighted root-mean-square distance to the rings; the sum is divided by totalWeight,
        // which is the sum of all ring weights.
        final double rms = Math.sqrt(errCenter / totalWeight);
        final double rmsPlusX = Math.sqrt(errPlusX / totalWeight);
        final double rmsMinusX = Math.sqrt(errMinusX / totalWeight);
        final double rmsPlusY = Math.sqrt(errPlusY / totalWeight);
        final double rmsMinusY = Math.sqrt(errMinusY / totalWeight);
        // Forward and backward slopes of the same sign mean the minimum lies further along that
        // axis; opposite signs mean it is bracketed within one step.
        final double slopeXForward = (rmsPlusX - rms) / step;
        final double slopeXBackward = (rms - rmsMinusX) / step;
        final double slopeXChange = slopeXForward - slopeXBackward;
        final double slopeYForward = (rmsPlusY - rms) / step;
        final double slopeYBackward = (rms - rmsMinusY) / step;
        final double slopeYChange = slopeYForward - slopeYBackward;
        // Dividing by 30 times the curvature moves one thirtieth of a full Newton step. Example:
        // rms 10, +x 9.2, -x 11 give slopes -0.8 and -1.0, change 0.2, cx 6, so x grows by about
        // 0.133.
        final double scale = 30.0;
        final double cx = slopeXChange * scale / step;
        final double cy = slopeYChange * scale / step;
        // An axis moves only when its two slopes share a sign; if both axes are bracketed, the
        // point is returned unchanged.
        if (slopeXForward * slopeXBackward > 0.0 && slopeYForward * slopeYBackward > 0.0) {
            x -= slopeXForward / cx;
            y -= slopeYForward / cy;
        } else if (slopeXForward * slopeXBackward > 0.0 && slopeYForward * slopeYBackward <= 0.0) {
            x -= slopeXForward / cx;
        } else if (slopeXForward * slopeXBackward <= 0.0 && slopeYForward * slopeYBackward > 0.0) {
            y -= slopeYForward / cy;
        }
        return new double[]{x, y, slopeXForward, slopeXBackward, slopeYForward, slopeYBackward};
    }

    /**
     * Flat-earth bearing in degrees clockwise from north, in (-180, 180]; longitude difference is
     * scaled by the cosine of the destination latitude. Example: (0,0) to (1,0) gives atan2(1, 0)
     * = 90, due east.
     */
    static double bearing(final double fromLng, final double fromLat, final double toLng, final double toLat) {
        final double dx = (toLng - fromLng) * Math.cos(Math.toRadians(toLat));
        final double dy = toLat - fromLat;
        return Math.toDegrees(Math.atan2(dx, dy));
    }

    /**
     * Resets hasFix and scans the groups in order. The first group whose leading beacon reads
     * above -40 wins outright and ends the scan; otherwise the group with the highest mean
     * smoothed value wins. Returns null only for an empty list.
     */
    MapDatabase selectStrongestGroup(final List<List<SmoothedBeacon>> list) {
        double sum = 0.0;
        this.hasFix = false;
        if (list.size() == 0) {
            return null;
        }
        double bestAverage = -1.7976931348623157E308;
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).size() >= 1) {
                // A very strong reading pins the position to that beacon directly
                if (list.get(i).get(0).getSmoothedValue() > -40.0) {
                    this.hasFix = true;
                    this.bestIndex = i;
                    this.result = list.get(i).get(0).beacon.owner;
                    // valueO holds longitude and valueP holds latitude, while fuseLocation takes
                    // latitude first; the weight 1.0 is lower than the 5 or 25 used by
                    // estimatePosition.
                    this.locationManager.valueO = list.get(i).get(0).beacon.longitude;
                    this.locationManager.valueP = list.get(i).get(0).beacon.latitude;
                    this.locationManager.positionFilter.fuseLocation(System.currentTimeMillis(), this.locationManager.valueP, this.locationManager.valueO, 1.0);
                    break;
                }
                // sum is reset after each group, so every average covers only that group's
                // beacons.
                final Iterator<SmoothedBeacon> iterator = list.get(i).iterator();
                while (iterator.hasNext()) {
                    sum += iterator.next().getSmoothedValue();
                }
                final double average = sum / list.get(i).size();
                if (average > bestAverage) {
                    this.bestIndex = i;
                    this.result = list.get(i).get(0).beacon.owner;
                    bestAverage = average;
                }
                sum = 0.0;
            }
        }
        return this.result;
    }

    /**
     * Needs selectStrongestGroup to have run on the same list, because it reads bestIndex. It
     * returns false when the list is empty, when no quad fits the group, or when every solved
     * point falls outside valid coordinates. Otherwise it stores the averaged fix and returns
     * true.
     */
    boolean estimatePosition(final List<List<SmoothedBeacon>> list) {
        int count = 0;
        double lngSum = 0.0;
        double latSum = 0.0;
        this.rings.clear();
        boolean found = false;
        // Reset on each call, so the larger interval applies only to a call that also updates the
        // heading.
        this.updateInterval = 5;
        if (list.size() == 0) {
            return false;
        }
        final Iterator<List<Integer>> iterator = this.quadIndices.iterator();
        while (iterator.hasNext()) {
            final List<Integer> quad = iterator.next();
            // Quads that reach past the end of the group are skipped. With the default quad,
            // groups of fewer than four beacons yield no estimate.
            if (list.get(this.bestIndex).size() < quad.size()) {
                continue;
            }
            if (list.get(this.bestIndex).size() < quad.get(3) + 1) {
                continue;
            }
            final double x = list.get(this.bestIndex).get((int) quad.get(0)).x;
            double y = list.get(this.bestIndex).get((int) quad.get(0)).y;
            final double x2 = list.get(this.bestIndex).get((int) quad.get(1)).x;
            double y2 = list.get(this.bestIndex).get((int) quad.get(1)).y;
            final double x3 = list.get(this.bestIndex).get((int) quad.get(2)).x;
            final double y3 = list.get(this.bestIndex).get((int) quad.get(2)).y;
            final double x4 = list.get(this.bestIndex).get((int) quad.get(3)).x;
            final double y4 = list.get(this.bestIndex).get((int) quad.get(3)).y;
            final double smoothedValue = list.get(this.bestIndex).get((int) quad.get(0)).getSmoothedValue();
            final double smoothedValue2 = list.get(this.bestIndex).get((int) quad.get(1)).getSmoothedValue();
            final double smoothedValue3 = list.get(this.bestIndex).get((int) quad.get(2)).getSmoothedValue();
            final double smoothedValue4 = list.get(this.bestIndex).get((int) quad.get(3)).getSmoothedValue();
            // One ring for each of the six pairs among the four beacons: four around the quad and
            // two across its diagonals.
            final Ring ring = new Ring(x, y, x2, y2, smoothedValue, smoothedValue2);
            final Ring ring2 = new Ring(x2, y2, x3, y3, smoothedValue2, smoothedValue3);
            final Ring ring3 = new Ring(x3, y3, x4, y4, smoothedValue3, smoothedValue4);
            final Ring ring4 = new Ring(x4, y4, x, y, smoothedValue4, smoothedValue);
            final Ring ring5 = new Ring(x, y, x3, y3, smoothedValue, smoothedValue3);
            final Ring ring6 = new Ring(x2, y2, x4, y4, smoothedValue2, smoothedValue4);
            this.rings.add(ring);
            this.rings.add(ring2);
            this.rings.add(ring3);
            this.rings.add(ring4);
            this.rings.add(ring5);
            this.rings.add(ring6);
            // The search starts at the centroid of the four beacon positions in map pixels.
            double px = (x + x2 + x3 + x4) / 4.0;
            double py = (y + y2 + y3 + y4) / 4.0;
            int iterations = 0;
            double[] gradient;
            while (true) {
                gradient = this.gradientStep(px, py, this.rings);
                final double dxForward = gradient[2];
                final double dxBackward = gradient[3];
                final double dyForward = gradient[4];
                final double dyBackward = gradient[5];
                // Stops when both axes are bracketed, when all four slopes are under 0.02, or
                // after 501 accepted steps; the move proposed by the final call is discarded.
                if ((dxForward * dxBackward <= 0.0 && dyForward * dyBackward <= 0.0) || (Math.abs(dxForward) < 0.02 && Math.abs(dxBackward) < 0.02 && Math.abs(dyForward) < 0.02 && Math.abs(dyBackward) < 0.02) || iterations > 500) {
                    break;
                }
                px = gradient[0];
                py = gradient[1];
                ++iterations;
            }
            // Pixels are taken at zoom level 22, the same level that Solution uses.
            final double pixelXToLongitude = MercatorProjection.pixelXToLongitude(px, 22.0f);
            final double pixelYToLatitude = MercatorProjection.pixelYToLatitude(py, 22.0f);
            // Points that project outside the longitude/latitude range are dropped from the
            // average rather than failing the call.
            if (Math.abs(pixelXToLongitude) >= 180.0 || Math.abs(pixelYToLatitude) >= 90.0) {
                continue;
            }
            lngSum += pixelXToLongitude;
            latSum += pixelYToLatitude;
            found = true;
            ++count;
        }
        if (count == 0) {
            return false;
        }
        this.locationManager.valueO = lngSum / count;
        this.locationManager.valueP = latSum / count;
        // On the first call the last point equals the new one, so no heading can be derived from
        // it.
        if (!this.initialized) {
            this.lastX = this.locationManager.valueO;
            this.lastY = this.locationManager.valueP;
        }
        // A heading is derived only when both coordinates changed; a move along a single axis
        // leaves lastX/lastY and the heading as they were.
        if (this.lastX != this.locationManager.valueO && this.lastY != this.locationManager.valueP) {
            // The heading is trusted only if the path tracker updated less than 1500 ms ago.
            if (System.currentTimeMillis() - this.locationManager.pathTracker.lastUpdateTime < 1500L) {
                this.locationManager.orientationFilter.windTarget = SAILSLocationManager.bearingBetween(this.lastX, this.lastY, this.locationManager.valueO, this.locationManager.valueP);
                this.updateInterval = 25;
            }
            this.lastX = this.locationManager.valueO;
            this.lastY = this.locationManager.valueP;
        }
        if (!this.initialized) {
            this.locationManager.positionFilter.setPosition(this.locationManager.valueP, this.locationManager.valueO);
            this.initialized = true;
        } else {
            // Later fixes are blended into the filter using updateInterval, with latitude passed
            // before longitude.
            this.locationManager.positionFilter.fuseLocation(System.currentTimeMillis(), this.locationManager.valueP, this.locationManager.valueO, this.updateInterval);
        }
        return found;
    }

    /**
     * Intersects the two rings as circles and, on success, appends one Solution with one or two
     * points. Returns false and adds nothing when the circles do not meet.
     */
    boolean intersectRings(final Ring ring, final Ring ring2) {
        if (ring.centerY != ring2.centerY) {
            // Subtracting one circle equation from the other gives the common chord y = slope * x
            // + intercept; this needs distinct centre y values.
            final double slope = (ring.centerX - ring2.centerX) / (ring2.centerY - ring.centerY);
            final double denominator = (ring2.centerY - ring.centerY) * 2.0;
            final double intercept = (Math.pow(ring.radius, 2.0) - Math.pow(ring2.radius, 2.0) + Math.pow(ring2.centerX, 2.0) - Math.pow(ring.centerX, 2.0) + Math.pow(ring2.centerY, 2.0) - Math.pow(ring.centerY, 2.0)) / denominator;
            final double qa = Math.pow(slope, 2.0) + 1.0;
            final double qb = (intercept * slope - ring2.centerX - slope * ring2.centerY) * 2.0;
            // Putting the chord into the second circle gives qa*x^2 + qb*x + qc = 0; a negative
            // discriminant means no intersection.
            final double qc = Math.pow(ring2.centerX, 2.0) + Math.pow(ring2.centerY, 2.0) + Math.pow(intercept, 2.0) - intercept * 2.0 * ring2.centerY - Math.pow(ring2.radius, 2.0);
            final double discriminant = Math.pow(qb, 2.0) - qa * 4.0 * qc;
            if (discriminant >= 0.0) {
                final double x1 = (-qb + Math.sqrt(discriminant)) / (qa * 2.0);
                final double y1 = slope * x1 + intercept;
                final double x2 = (-qb - Math.sqrt(discriminant)) / (qa * 2.0);
                final double y2 = slope * x2 + intercept;
                if (discriminant > 0.0) {
                    final Solution solution = new Solution(x1, y1, x2, y2, ring, ring2);
                    solution.count = 2;
                    this.candidates.add(solution);
                    return true;
                }
                // A zero discriminant means the circles touch at one point; the unused second
                // point is passed as pixel (0,0).
                final Solution solution = new Solution(x1, y1, 0.0, 0.0, ring, ring2);
                solution.count = 1;
                this.candidates.add(solution);
                return true;
            }
        } else if (ring.centerY == ring2.centerY) {
            // With equal centre y values the chord is vertical at this x. Example: centres (0,0)
            // and (8,0), both radius 5, give x = 64/16 = 4, qc = -9, discriminant 36, so y = 3 and
            // -3.
            final double x = (-(Math.pow(ring.centerX, 2.0) - Math.pow(ring2.centerX, 2.0) - Math.pow(ring.radius, 2.0) + Math.pow(ring2.radius, 2.0))) / (ring2.centerX * 2.0 - ring.centerX * 2.0);
            final double qb = -2.0 * ring.centerY;
            final double qc = Math.pow(x, 2.0) + Math.pow(ring.centerX, 2.0) - ring.centerX * 2.0 * x + Math.pow(ring.centerY, 2.0) - Math.pow(ring.radius, 2.0);
            final double discriminant = Math.pow(qb, 2.0) - 4.0 * qc;
            if (discriminant >= 0.0) {
                final double y1 = (-qb + Math.sqrt(discriminant)) / 2.0;
                final double y2 = (-qb - Math.sqrt(discriminant)) / 2.0;
                if (discriminant > 0.0) {
                    final Solution solution = new Solution(x, y1, x, y2, ring, ring2);
                    solution.count = 2;
                    this.candidates.add(solution);
                    return true;
                }
                final Solution solution = new Solution(x, y1, 0.0, 0.0, ring, ring2);
                solution.count = 1;
                this.candidates.add(solution);
                return true;
            }
        }
        return false;
    }

    /**
     * Takes several scan batches and returns one list per owning map, each holding database
     * beacons sorted by descending adjusted level. Requires nearbyBeacons to be sorted by
     * Beacon.BeaconKeyComparator for the binary searches.
     */
    List<List<SmoothedBeacon>> groupByBeacon(final List<List<ScanResult>> list) {
        final List<List<SmoothedBeacon>> grouped = new ArrayList<List<SmoothedBeacon>>();
        final List<Beacon> seen = new ArrayList<Beacon>();
        for (final List<ScanResult> scans : list) {
            for (final ScanResult scanResult : scans) {
                final long address = SmoothedBeacon.parseAddress(scanResult.BSSID);
                final Beacon beacon = new Beacon();
                beacon.wifiId = address;
                // The probe sets only wifiId, so the lookup goes by address; scans of unknown
                // beacons are skipped.
                final int index = Collections.binarySearch(this.locationManager.buildingData.nearbyBeacons, beacon, new Beacon.BeaconKeyComparator());
                if (index < 0) {
                    continue;
                }
                boolean known = false;
                for (final Beacon existing : seen) {
                    // Duplicates are detected by address plus scanned SSID, so each beacon is
                    // collected once even if it appears in many batches.
                    if (existing.wifiId == address && existing.ssid.equals(scanResult.SSID)) {
                        known = true;
                        break;
                    }
                }
                if (known) {
                    continue;
                }
                seen.add(this.locationManager.buildingData.nearbyBeacons.get(index));
            }
        }
        nextBeacon:
        for (final Beacon known : seen) {
            final int index = Collections.binarySearch(this.locationManager.buildingData.nearbyBeacons, known, new Beacon.BeaconKeyComparator());
            double levelSum = 0.0;
            int hits = 0;
            for (final List<ScanResult> scans : list) {
                for (final ScanResult scanResult : scans) {
                    final long address = SmoothedBeacon.parseAddress(scanResult.BSSID);
                    if (!known.ssid.equals(scanResult.SSID) || known.wifiId != address) {
                        continue;
                    }
                    levelSum += scanResult.level;
                    ++hits;
                    // At most one reading per batch counts toward a beacon's average.
                    break;
                }
            }
            if (hits == 0) {
                continue;
            }
            final SmoothedBeacon smoothedBeacon = new SmoothedBeacon(this.locationManager.buildingData.nearbyBeacons.get(index));
            // Mean level plus (-30 - rssiOffset). Example: levels -60 and -70 with offset -5 give
            // -65 + -25 = -90.
            smoothedBeacon.distance = levelSum / hits + (-30 - smoothedBeacon.beacon.rssiOffset);
            // Beacons on the same map share a group, kept in descending order
            for (final List<SmoothedBeacon> group : grouped) {
                if (group.size() > 0 && smoothedBeacon.beacon.owner == group.get(0).beacon.owner) {
                    // ByDistanceComparator never returns 0, so the search always yields a negative
                    // result whose decoded insertion point keeps the group descending, placing
                    // ties before equal entries.
                    group.add(-Collections.binarySearch(group, smoothedBeacon, new ByDistanceComparator()) - 1, smoothedBeacon);
                    continue nextBeacon;
                }
            }
            final List<SmoothedBeacon> group = new ArrayList<SmoothedBeacon>();
            group.add(smoothedBeacon);
            grouped.add(group);
        }
        return grouped;
    }

    /**
     * Feeds each scan into entries. Beacons already present get a new raw value; beacons known to
     * the building data are added in sorted position; all other scans are ignored.
     */
    void updateScanResults(final List<ScanResult> list) {
        for (final ScanResult scanResult : list) {
            final long address = SmoothedBeacon.parseAddress(scanResult.BSSID);
            final Beacon beacon = new Beacon();
            beacon.wifiId = address;
            beacon.ssid = scanResult.SSID;
            final SmoothedBeacon smoothedBeacon = new SmoothedBeacon(beacon);
            final int binarySearch = Collections.binarySearch(this.entries, smoothedBeacon, new SmoothedBeacon.KeyComparator());
            if (binarySearch >= 0) {
                // The raw value is level plus (-40 - rssiOffset); e.g. level -70 with offset -10
                // gives -100.
                final double offset = -40 - this.entries.get(binarySearch).beacon.rssiOffset;
                this.entries.get(binarySearch).setRawValue(offset + scanResult.level);
            } else {
                final int binarySearch2 = Collections.binarySearch(this.locationManager.buildingData.nearbyBeacons, beacon, new Beacon.BeaconKeyComparator());
                if (binarySearch2 < 0) {
                    continue;
                }
                final double offset = -40 - this.locationManager.buildingData.nearbyBeacons.get(binarySearch2).rssiOffset;
                final SmoothedBeacon smoothedBeacon2 = new SmoothedBeacon(this.locationManager.buildingData.nearbyBeacons.get(binarySearch2));
                smoothedBeacon2.setRawValue(offset + scanResult.level);
                // The insertion point comes from the first search on entries, which is still valid
                // because entries did not change in between.
                this.entries.add(-binarySearch - 1, smoothedBeacon2);
            }
        }
    }

    /**
     * Orders beacons strongest smoothed value first and never reports two as equal.
     */
    static class ByStrengthComparator implements Comparator<Object> {
        @Override
        public int compare(final Object left, final Object right) {
            if (((SmoothedBeacon) left).getSmoothedValue() > ((SmoothedBeacon) right).getSmoothedValue()) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Orders beacons by descending distance field; returning no 0 is what lets groupByBeacon read
     * every search result as an insertion point.
     */
    class ByDistanceComparator implements Comparator<Object> {
        @Override
        public int compare(final Object left, final Object right) {
            if (((SmoothedBeacon) left).distance > ((SmoothedBeacon) right).distance) {
                return -1;
            }
            return 1;
        }
    }

    // Locus of points whose signal ratio between two beacons matches the measured difference
    class Ring {
        double rssiDiff;
        double baseline;
        /**
         * Square of the ratio between the point's distance to the second beacon and its distance
         * to the first (an Apollonius circle).
         */
        double ratio;
        double centerX;
        double centerY;
        double radius;
        double[] rssi;
        /**
         * At 0.5 the ratio becomes 10^(rssiDiff / 5).
         */
        float pathLossExponent;

        Ring(final double x, final double y, final double x2, final double y2, final double rssi1, final double rssi2) {
            this.rssi = new double[2];
            this.pathLossExponent = 0.5f;
            this.rssi[0] = rssi1;
            this.rssi[1] = rssi2;
            this.rssiDiff = rssi1 - rssi2;
            this.baseline = Math.sqrt(Math.pow(x - x2, 2.0) + Math.pow(y - y2, 2.0));
            this.ratio = Math.pow(10.0, this.rssiDiff / (10.0f * this.pathLossExponent));
            // Equal readings would put the centre at infinity, so the ratio is nudged just above
            // 1, which gives a very large circle close to the perpendicular bisector.
            if (this.ratio == 1.0) {
                this.ratio = 1.000001f;
            }
            // Example: beacons at (0,0) and (10,0) with rssiDiff 5 give ratio 10, centre x -1.11
            // and radius 3.51, so the circle surrounds the stronger first beacon.
            this.centerX = (x2 - this.ratio * x) / (1.0 - this.ratio);
            this.centerY = (y2 - this.ratio * y) / (1.0 - this.ratio);
            this.radius = Math.abs(Math.sqrt(this.ratio) / (1.0 - this.ratio) * this.baseline);
        }

        /**
         * Unsigned distance from the point to the circle's edge; zero means the point lies on the
         * ring.
         */
        double distanceToRing(final double x, final double y) {
            return Math.abs(Math.sqrt((x - this.centerX) * (x - this.centerX) + (y - this.centerY) * (y - this.centerY)) - this.radius);
        }
    }

    /**
     * One circle intersection in longitude/latitude, together with the two rings that produced it.
     */
    class Solution {
        double startLng;
        double startLat;
        double endLng;
        double endLat;
        /**
         * Set by intersectRings to 2 for two points or 1 for a tangent point, in which case the
         * end fields are unused.
         */
        byte count;
        Ring ringA;
        Ring ringB;

        Solution(final double x, final double y, final double x2, final double y2, final Ring ringA, final Ring ringB) {
            this.count = (byte) 0;
            // Pixel coordinates are converted at zoom 22, matching estimatePosition.
            this.startLng = MercatorProjection.pixelXToLongitude(x, 22.0f);
            this.startLat = MercatorProjection.pixelYToLatitude(y, 22.0f);
            this.endLng = MercatorProjection.pixelXToLongitude(x2, 22.0f);
            this.endLat = MercatorProjection.pixelYToLatitude(y2, 22.0f);
            this.ringA = ringA;
            this.ringB = ringB;
        }
    }
}
