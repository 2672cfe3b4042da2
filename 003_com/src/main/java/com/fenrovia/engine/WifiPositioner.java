/*
 * Estimates an indoor position from Wi-Fi scans by matching access points against the building's
 * known beacons. buildGroups turns raw scan lists into per-floor groups of tracked beacons;
 * pickGroup chooses one group and records its index in bestIndex; updatePosition then fits a point
 * to the first four beacons of that group. The fit builds signal-ratio circles between beacon
 * pairs and runs a Newton-style search over their weighted residual in zoom-22 Mercator pixels.
 * The resulting latitude and longitude go to the manager's position filter. updateReadings
 * separately keeps a sorted list of per-beacon filtered values, and pickGroup must run before
 * updatePosition on the same group list because bestIndex is shared state.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class WifiPositioner {

    // Beacon index sets used to build the range circles of one estimate
    List<List<Integer>> samplePatterns;
    /**
     * Receives one entry per successful intersectCircles call; type 2 entries hold two points and
     * type 1 entries a single tangent point.
     */
    List<Intersection> intersections;
    List<double[]> candidates;
    /**
     * Circles of the current estimate, cleared at the start of each updatePosition call and
     * refilled with six circles per usable pattern.
     */
    List<RangeCircle> constraints;
    /**
     * Set by pickGroup when some group's first beacon reads above -40, in which case that beacon's
     * own coordinates were used as the fix.
     */
    boolean hasFix = false;
    /**
     * Kept sorted by TrackedBeacon.BeaconIdComparator so updateReadings can binary-search it and
     * insert at the returned insertion point.
     */
    List<TrackedBeacon> readings;
    List<List<TrackedBeacon>> groups;
    /**
     * Floor of the chosen group; pickGroup does not reset it, so it keeps its earlier value when
     * every group is empty.
     */
    Floor bestArea;

    public boolean ready = false;

    /**
     * False until the first successful estimate, which seeds the position filter with setPosition
     * instead of fusing.
     */
    boolean initialized = false;

    /**
     * Fusion weight: 5 by default, raised to 25 when the estimate moved and the path tracker
     * updated within the last 1500 ms.
     */
    int weight;

    /**
     * Index into the group list chosen by pickGroup and read by updatePosition, so both calls must
     * see the same list.
     */
    int bestIndex;
    SAILSLocationManager manager;

    long timestamp;

    WifiPositioner(SAILSLocationManager manager)
    {
        samplePatterns = createPatterns();
        intersections = new ArrayList<>();
        candidates = new ArrayList<>();
        constraints = new ArrayList<>();
        readings = new ArrayList<>();
        groups = new ArrayList<>();
        this.manager = manager;
    }

    /**
     * Returns the floor of the group with the highest mean filtered value, or null for an empty
     * list; empty groups are skipped.
     */
    Floor pickGroup(List<List<TrackedBeacon>> beacons)
    {
        hasFix = false;

        if (beacons.size() == 0)
            return null;

        // Starting at the lowest double lets the first non-empty group win even when every mean is
        // strongly negative.
        double mean = -Double.MAX_VALUE;
        for (int scans = 0; scans < beacons.size(); scans++)
        {
            double sum = 0;

            if (beacons.get(scans).size() < 1)
                continue;

            // The first group whose first beacon reads above -40 ends the loop; that beacon's
            // coordinates become the fix and later groups are not examined.
            if (beacons.get(scans).get(0).getFilteredValue() > -40)
            {
                hasFix = true;
                bestIndex = scans;
                bestArea = beacons.get(scans).get(0).beacon.mapDatabase;

                manager.valueO = (beacons.get(scans).get(0).beacon.lon);
                manager.valueP = (beacons.get(scans).get(0).beacon.lat);

                // The filter takes latitude then longitude; valueO holds longitude and valueP
                // latitude.
                manager.positionFilter.fuseLocation(System.currentTimeMillis(), manager.valueP, manager.valueO, 1.0);
                break;
            }

            for (TrackedBeacon beacon : beacons.get(scans)) {
                sum += beacon.getFilteredValue();
            }

            // Mean of the group, e.g. readings -60, -70 and -80 give -70.
            sum /= beacons.get(scans).size();

            if (sum > mean) {
                mean = sum;
                bestIndex = scans;
                bestArea = beacons.get(scans).get(0).beacon.mapDatabase;
            }
        }

        return bestArea;
    }

    /**
     * Last accepted estimate, used to detect movement and to derive a heading for the orientation
     * filter.
     */
    double prevLongitude, prevLatitude;

    /**
     * Returns one pattern, naming the first four beacon indices of a group.
     */
    private static List<List<Integer>> createPatterns()
    {
        List<List<Integer>> pattern = new ArrayList<>();

        List<Integer> quad = new ArrayList<>();

        quad.add(0);
        quad.add(1);
        quad.add(2);
        quad.add(3);

        pattern.add(quad);

        return pattern;
    }

    /**
     * Fits a position to the first four beacons of the group at bestIndex and fuses it into the
     * manager's filter, returning true when at least one pattern gave in-range coordinates. It
     * returns false on an empty list, when the group has fewer than four beacons, or when no
     * search produced valid coordinates.
     */
    boolean updatePosition(List<List<TrackedBeacon>> beacons)
    {
        constraints.clear();

        double meanO = 0;
        double meanP = 0;

        int count = 0;

        boolean r = false;
        weight = 5;

        if (beacons.size() == 0)
            return r;

        for (List<Integer> pattern : samplePatterns)
        {
            // Groups too small for the pattern are skipped; the next check also guards the highest
            // index the pattern reads.
            if (beacons.get(bestIndex).size() < pattern.size())
                continue;

            if (beacons.get(bestIndex).size() < pattern.get(3) + 1)
                continue;

            double x1 = beacons.get(bestIndex).get(pattern.get(0)).pixelX;
            double y1 = beacons.get(bestIndex).get(pattern.get(0)).pixelY;
            double x2 = (beacons.get(bestIndex).get(pattern.get(1)).pixelX);
            double y2 = (beacons.get(bestIndex).get(pattern.get(1)).pixelY);
            double x3 = (beacons.get(bestIndex).get(pattern.get(2)).pixelX);
            double y3 = (beacons.get(bestIndex).get(pattern.get(2)).pixelY);
            double x4 = (beacons.get(bestIndex).get(pattern.get(3)).pixelX);
            double y4 = (beacons.get(bestIndex).get(pattern.get(3)).pixelY);

            double rssi1 = beacons.get(bestIndex).get(pattern.get(0)).getFilteredValue();
            double rssi2 = beacons.get(bestIndex).get(pattern.get(1)).getFilteredValue();
            double rssi3 = (beacons.get(bestIndex).get(pattern.get(2)).getFilteredValue());
            double rssi4 = (beacons.get(bestIndex).get(pattern.get(3)).getFilteredValue());

            // The six circles cover every pair of the four beacons, so each beacon takes part in
            // three of them.
            RangeCircle circle1 = new RangeCircle(x1, y1, x2, y2, rssi1, rssi2);
            RangeCircle circle2 = new RangeCircle(x2, y2, x3, y3, rssi2, rssi3);
            RangeCircle circle3 = new RangeCircle(x3, y3, x4, y4, rssi3, rssi4);
            RangeCircle circle4 = new RangeCircle(x4, y4, x1, y1, rssi4, rssi1);
            RangeCircle circle5 = new RangeCircle(x1, y1, x3, y3, rssi1, rssi3);
            RangeCircle circle6 = new RangeCircle(x2, y2, x4, y4, rssi2, rssi4);

            constraints.add(circle1);
            constraints.add(circle2);
            constraints.add(circle3);
            constraints.add(circle4);
            constraints.add(circle5);
            constraints.add(circle6);

            int c = 0;
            double x, y;
            double gx, gxn, gy, gyn;

            // Start the search at the centroid of the four beacons
            x = (x1 + x2 + x3 + x4)/4;
            y = (y1 + y2 + y3 + y4)/4;

            // Runs gradientStep until both axes straddle a minimum, all slopes fall below 0.02, or
            // more than 500 steps have run.
            while (true)
            {

                double[] p = gradientStep(x, y, constraints);

                gx = p[2];
                gy = p[3];

                gxn = p[4];
                gyn = p[5];

                // p[2] and p[3] are the forward and backward x slopes, p[4] and p[5] the y slopes;
                // a non-positive product means the residual does not fall on both sides along that
                // axis. When the test passes, the current point is converted, not the stepped one.
                if ((gx*gy <= 0 && gxn*gyn <= 0) || (Math.abs(gx) < 0.02 && Math.abs(gy) < 0.02 && Math.abs(gxn) < 0.02 && Math.abs(gyn) < 0.02) || c > 500)
                {
                    // Pixel coordinates are at Mercator zoom level 22, the same level Intersection
                    // uses.
                    double longitude = MercatorProjection.pixelXToLongitude(x, 22);
                    double latitude = MercatorProjection.pixelYToLatitude(y, 22);

                    // Only accept valid geographic coordinates
                    if (Math.abs(longitude) < 180 && Math.abs(latitude) < 90) {
                        meanO += longitude;
                        meanP += latitude;
                        r = true;
                        count++;
                        break;
                    }

                    // Out-of-range coordinates keep the search going until the step limit; once it
                    // is reached, the pattern contributes nothing.
                    if (c > 500)
                        break;
                }

                x = p[0];
                y = p[1];

                c++;
            }

        }

        if (count == 0)
            return r;

        // Mean over the patterns that produced a fit.
        manager.valueO = meanO/count;
        manager.valueP = meanP/count;


        // Seeding prev with the new value on the first call means no heading is derived from it.
        if (!initialized) {
            prevLongitude = manager.valueO;
            prevLatitude = manager.valueP;
        }

        // Only a change in both longitude and latitude counts as movement; a move along one axis
        // alone leaves prev and the heading untouched.
        if (prevLongitude != manager.valueO && prevLatitude != manager.valueP)
        {
            if (System.currentTimeMillis() - manager.pathTracker.lastUpdateTime < 1500) {
                manager.orientationFilter.windTarget = SAILSLocationManager.bearingBetween(prevLongitude, prevLatitude, manager.valueO, manager.valueP);
                weight = 25;
            }

            prevLongitude = manager.valueO;
            prevLatitude = manager.valueP;
        }

        if (!initialized) {
            manager.positionFilter.setPosition(manager.valueP, manager.valueO);
            initialized = true;
        } else {
            manager.positionFilter.fuseLocation(System.currentTimeMillis(), manager.valueP, manager.valueO, weight);
        }

        return r;
    }

    /**
     * Evaluates the weighted RMS of circle residuals at (xS, yS) and at the four points one pixel
     * away, then takes a Newton step along each axis whose forward and backward slopes share a
     * sign. It returns {new x, new y, forward x slope, backward x slope, forward y slope, backward
     * y slope}, and an axis whose slopes differ in sign keeps its coordinate.
     */
    private double[] gradientStep(double xS, double yS, List<RangeCircle> cList)
    {
        double H = 1.0;

        double yS0 = 0;
        double yXNR = 0;
        double yXNL = 0;
        double yYNR = 0;
        double yYNL = 0;
        int sum = 0;

        for (RangeCircle c : cList)
        {

            // Weight each circle by the signal bands of both of its readings
            int lName = 1;

            // Band factors multiply, so readings of -55 and -72 give 13 × 3 = 39; a value outside
            // -90 to 0 leaves its factor at 1.
            for (int i = 0; i < 2; i++)
            {
                if (c.rssi[i] >= -90 && c.rssi[i] <= -80)
                    lName *= 1;
                else if (c.rssi[i] > -80 && c.rssi[i] <= -70)
                    lName *= 3;
                else if (c.rssi[i] > -70 && c.rssi[i] <= -60)
                    lName *= 6;
                else if (c.rssi[i] > -60 && c.rssi[i] <= -50)
                    lName *= 13;
                else if (c.rssi[i] > -50 && c.rssi[i] <= -40)
                    lName *= 32;
                else if (c.rssi[i] > -40 && c.rssi[i] <= -30)
                    lName *= 81;
                else if (c.rssi[i] > -30 && c.rssi[i] <= -20)
                    lName *= 190;
                else if (c.rssi[i] > -20 && c.rssi[i] <= -10)
                    lName *= 510;
                else if (c.rssi[i] > -10 && c.rssi[i] <= 0)
                    lName *= 980;


            }


            // Squared residuals are summed with their weights and sum collects the weights, so the
            // roots below are weighted RMS values.
            yS0 += lName*Math.pow(c.residual(xS, yS), 2);
            yXNR += lName*Math.pow(c.residual(xS + H, yS), 2);
            yXNL += lName*Math.pow(c.residual(xS - H, yS), 2);
            yYNR += lName*Math.pow(c.residual(xS, yS + H), 2);
            yYNL += lName*Math.pow(c.residual(xS, yS - H), 2);

            sum += lName;
        }

        yS0 = Math.sqrt(yS0/sum);
        yXNR = Math.sqrt(yXNR/sum);
        yXNL = Math.sqrt(yXNL/sum);
        yYNR = Math.sqrt(yYNR/sum);
        yYNL = Math.sqrt(yYNL/sum);

        // First Derivative
        double yPX = (yXNR - yS0)/H;
        double yNX = (yS0 - yXNL)/H;
        double yPY = (yYNR - yS0)/H;
        double yNY = (yS0 - yYNL)/H;

        //Second Derivative
        double yPP = 30*(yPX - yNX)/H;
        double yQQ = 30*(yPY - yNY)/H;

        double xN = xS;
        double yN = yS;

        // A positive product means the residual slopes the same way on both sides, so the minimum
        // lies further along that axis. The step divides the forward slope by 30 times the change
        // in slope: forward 0.4 and backward 0.2 give 30 × 0.2 = 6, moving x by -0.4/6 ≈ -0.067
        // pixel.
        if (yPX*yNX > 0 && yPY*yNY > 0)
        {
            xN = xS - yPX/yPP;
            yN = yS - yPY/yQQ;
        } else if (yPX*yNX > 0 && yPY*yNY <= 0) {
            xN = xS - yPX/yPP;
        } else if (yPX*yNX <= 0 && yPY*yNY > 0) {
            yN = yS - yPY/yQQ;
        }

        return new double[] {xN, yN, yPX, yNX, yPY, yNY};
    }

    /**
     * Treats x as longitude and y as latitude and returns degrees clockwise from north, between
     * -180 and 180, scaling the east offset by the cosine of the destination latitude. A move due
     * east, with yN equal to yS, gives atan2(positive, 0) = 90.
     */
    static double bearing(double xS, double yS, double xN, double yN)
    {
        double bearing = Math.atan2(((xN-xS)*Math.cos(Math.toRadians(yN))), yN - yS);
        bearing = Math.toDegrees(bearing);

        return bearing;
    }

    /**
     * Orders tracked beacons by descending distance value. It never returns 0, so binarySearch
     * with it never reports a match and always yields an insertion point, which buildGroups relies
     * on.
     */
    class OffsetComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            if (((TrackedBeacon)o1).distance > ((TrackedBeacon)o2).distance)
                return -1;
            else
                return 1;
        }
    }

    /**
     * Orders by descending filtered value; like OffsetComparator it never returns 0.
     */
    static class SignalComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            if (((TrackedBeacon)o1).getFilteredValue() > ((TrackedBeacon)o2).getFilteredValue())
                return -1;
            else
                return 1;
        }
    }

    /**
     * Holds the meeting points of two circles converted from zoom-22 pixels to latitude and
     * longitude; for a type 1 tangent point the second slot comes from pixel (0, 0).
     */
    class Intersection
    {

        double lat1, lon1, lat2, lon2;
        byte type = 0;

        RangeCircle c1, c2;


        Intersection(double x1, double y1, double x2, double y2, RangeCircle c1, RangeCircle c2)
        {
            this.lon1 = MercatorProjection.pixelXToLongitude(x1, 22);
            this.lat1 = MercatorProjection.pixelYToLatitude(y1, 22);

            this.lon2 = MercatorProjection.pixelXToLongitude(x2, 22);
            this.lat2 = MercatorProjection.pixelYToLatitude(y2, 22);

            this.c1 = c1;
            this.c2 = c2;
        }
    }

    /**
     * Circle of Apollonius for a beacon pair: each point on it is sqrt(k) times as far from the
     * second beacon as from the first, with k = 10^((m1 - m2) / (10 × eta)). With eta 0.5,
     * readings -60 and -70 give k = 100, so points lie ten times farther from the weaker beacon.
     * The field named radius holds the beacon separation, while focalDistance is the circle's
     * actual radius.
     */
    class RangeCircle
    {
        double centerX, centerY, radius, focalDistance;
        float eta = 0.5f;

        double m1, k;

        double[] rssi;

        RangeCircle(double x1, double y1, double x2, double y2, double m1, double m2)
        {
            rssi = new double[2];

            rssi[0] = m1;
            rssi[1] = m2;

            this.m1 = m1 - m2;

            radius = Math.sqrt(Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2));
            k = Math.pow(10, this.m1/(10*eta));

            // Equal readings make k = 1 and zero the denominators below; the nudge yields a very
            // large circle instead.
            if (k == 1)
                k = 1.000001f;

            // For beacons at (0, 0) and (99, 0) with k = 100, the center is (99 - 0)/(1 - 100) =
            // (-1, 0) and focalDistance is 10/99 × 99 = 10, so (9, 0) lies on it at distances 9
            // and 90.
            centerX = (x2 - k*x1) / (1 - k);
            centerY = (y2 - k*y1) / (1 - k);

            focalDistance = Math.abs(Math.sqrt(k) / (1 - k) * radius);
        }

        /**
         * Distance from the point to the circle's rim, zero on the circle itself.
         */
        double residual(double x, double y)
        {
            return Math.abs(Math.sqrt((x-centerX)*(x-centerX) + (y-centerY)*(y-centerY)) - focalDistance);
        }
    }

    /**
     * Intersects two circles given by center and focalDistance, appending to intersections and
     * returning true when they meet. Subtracting the circle equations gives the common chord,
     * which is substituted into one circle; the quadratic's discriminant then decides between two
     * points, one tangent point or none.
     */
    boolean intersectCircles(RangeCircle c1, RangeCircle c2)
    {

        boolean ret = false;

        if (c1.centerY != c2.centerY)
        { // Solve for X

            // Slope and intercept of the chord y = m1·x + m0, valid because the centers differ in
            // y.
            double m1 = (c1.centerX - c2.centerX) / (c2.centerY - c1.centerY);
            double m0 = (Math.pow(c1.focalDistance, 2) - Math.pow(c2.focalDistance, 2) +
                    Math.pow(c2.centerX, 2) - Math.pow(c1.centerX, 2) +
                    Math.pow(c2.centerY, 2) - Math.pow(c1.centerY, 2))
                    / (2*(c2.centerY - c1.centerY));

            // y = mx + b

            double oldA = 1 + Math.pow(m1, 2);
            // Quadratic coefficients from substituting the chord into the second circle.
            double oldB = 2 * (m0*m1 - c2.centerX - m1*c2.centerY);
            double c = Math.pow(c2.centerX, 2) + Math.pow(c2.centerY, 2) + Math.pow(m0, 2) - 2*m0*c2.centerY - Math.pow(c2.focalDistance, 2);

            double GAH = Math.pow(oldB, 2) - 4*oldA*c;

            if (GAH >= 0) {

                // Intersection 1
                double x1 = (-oldB + Math.sqrt(GAH) )/(2*oldA);
                double y1 = m1*x1 + m0;

                // Intersection 2
                double x2 = (-oldB - Math.sqrt(GAH) )/(2*oldA);
                double y2 = m1*x2 + m0;

                if (GAH > 0) {
                    Intersection i = new Intersection(x1, y1, x2, y2, c1, c2);
                    i.type = 2;

                    intersections.add(i);
                    ret = true;
                } else {
                    Intersection i = new Intersection(x1, y1, 0, 0, c1, c2);
                    i.type = 1;

                    intersections.add(i);
                    ret = true;
                }
            }

        } else if (c1.centerY == c2.centerY)
        { // Solve for Y

            // With equal center y the chord is vertical, so x is fixed and y comes from the first
            // circle's equation.
            double x = -(Math.pow(c1.centerX, 2) - Math.pow(c2.centerX, 2) - Math.pow(c1.focalDistance, 2) + Math.pow(c2.focalDistance, 2)) /
                    (2*c2.centerX - 2*c1.centerX);

            double oldA = 1;
            double oldB = -2*c1.centerY;
            double c = Math.pow(x, 2) + Math.pow(c1.centerX, 2) - 2*c1.centerX*x + Math.pow(c1.centerY, 2) - Math.pow(c1.focalDistance, 2);

            double GAH = Math.pow(oldB, 2) - 4*oldA*c;

            if (GAH >= 0) {
                // Intersection 1
                double y1 = (-oldB + Math.sqrt(GAH))/(2*oldA);

                // Intersection 2
                double y2 = (-oldB - Math.sqrt(GAH))/(2*oldA);

                if (GAH > 0) {
                    Intersection i = new Intersection(x, y1, x, y2, c1, c2);
                    i.type = 2;

                    intersections.add(i);
                    ret = true;
                } else {
                    Intersection i = new Intersection(x, y1, 0, 0, c1, c2);
                    i.type = 1;

                    intersections.add(i);
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Pass one collects each known beacon once, skipping access points absent from nearbyBeacons,
     * which must be sorted by Beacon.BeaconKeyComparator for the binary search. Pass two averages,
     * per beacon, at most one level from each scan list and stores an offset-corrected value in
     * distance. Each beacon then goes into the group of its floor index, kept in descending
     * distance order.
     */
    List<List<TrackedBeacon>> buildGroups(List<List<ScanResult>> results)
    {
        List<List<TrackedBeacon>> beacons = new ArrayList<>();
        List<Beacon> tmp = new ArrayList<>();

        for (List<ScanResult> scans : results)
        {
            for (ScanResult result : scans)
            {
                long id = TrackedBeacon.parseMacAddress(result.BSSID);

                Beacon cmp = new Beacon();
                cmp.wifiId = id;
                boolean exists = false;

                int index = Collections.binarySearch(manager.buildingData.nearbyBeacons, cmp, new Beacon.BeaconKeyComparator());

                if (index < 0)
                    continue;

                for (Beacon b : tmp)
                {
                    // Duplicates are matched on both id and SSID, so a beacon seen in several
                    // scans is added once.
                    if (b.wifiId == id && b.ssid.equals(result.SSID)) {
                        exists = true;
                        break;
                    }
                }

                if (exists)
                    continue;

                tmp.add(manager.buildingData.nearbyBeacons.get(index));
            }
        }

        for (Beacon beacon : tmp)
        {
            double average = 0;
            int count = 0;

            for (List<ScanResult> scans : results)
            {
                for (ScanResult result : scans)
                {
                    long id = TrackedBeacon.parseMacAddress(result.BSSID);

                    if (beacon.ssid.equals(result.SSID) && beacon.wifiId == id)
                    {
                        average += result.level;
                        count++;
                        break;
                    }
                }
            }

            // A beacon whose stored SSID matches no scan result gets no readings and is left out.
            if (count == 0)
                continue;

            int index = Collections.binarySearch(manager.buildingData.nearbyBeacons, beacon, new Beacon.BeaconKeyComparator());

            TrackedBeacon a = new TrackedBeacon(manager.buildingData.nearbyBeacons.get(index));

            // Example: levels -62 and -66 with rssiOffset 4 give -64 + (-30 - 4) = -98.
            a.distance = ((average/count) + (-30 - a.beacon.rssiOffset));

            int f = 0;
            boolean match = false;

            for (List<TrackedBeacon> list : beacons)
            {
                // f tracks the position of list in beacons so the matching group can be fetched;
                // empty groups are passed over.
                if (list.size() <= 0) {
                    f++;
                    continue;
                }

                if (a.beacon.mapDatabase.index == list.get(0).beacon.mapDatabase.index)
                {
                    List<TrackedBeacon> group = beacons.get(f);

                    // -r - 1 turns the binarySearch result into the insertion point, keeping the
                    // group in descending distance order.
                    group.add(-Collections.binarySearch(group, a, new OffsetComparator()) - 1, a);
                    match = true;

                    break;
                }

                f++;
            }

            if (match == false)
            {
                List<TrackedBeacon> list = new ArrayList<>();
                list.add(a);
                beacons.add(list);
            }
        }

        return beacons;
    }

    /**
     * A beacon already tracked gets a new raw value, a known but untracked beacon is inserted at
     * its sorted position, and unknown access points are ignored. The stored value is the level
     * shifted by -40 minus the beacon's rssiOffset, e.g. level -70 with offset 5 gives -115.
     */
    void updateReadings(List<ScanResult> results)
    {
        for (ScanResult scan : results)
        {
            long id = TrackedBeacon.parseMacAddress(scan.BSSID);

            Beacon beacon = new Beacon();
            beacon.wifiId = id;
            beacon.ssid = scan.SSID;

            TrackedBeacon a = new TrackedBeacon(beacon);

            // The probe carries only id and SSID and serves as the search key.
            int index = Collections.binarySearch(readings, a, new TrackedBeacon.BeaconIdComparator());

            if (index >= 0) {
                double filtered = ((double) scan.level) + (-40 - readings.get(index).beacon.rssiOffset);
                readings.get(index).setRawValue(filtered);
            } else {
                int known = Collections.binarySearch(manager.buildingData.nearbyBeacons, beacon, new Beacon.BeaconKeyComparator());

                if (known >= 0) {
                    double filtered = ((double) scan.level) + (-40 - manager.buildingData.nearbyBeacons.get(known).rssiOffset);
                    TrackedBeacon tmp = new TrackedBeacon(manager.buildingData.nearbyBeacons.get(known));
                    tmp.setRawValue(filtered);

                    // index is negative here, so -index - 1 is the insertion point that keeps
                    // readings sorted.
                    readings.add(-index-1, tmp);
                }
            }
        }
    }
}
