/*
 * Turns WiFi scans into a floor choice and a position, which it writes into the shared location
 * manager. updateReadings keeps a sorted list of per-beacon readings across scans. groupBeacons
 * averages each known beacon's level over several scans and buckets the beacons by floor.
 * findBestGroup then sets bestGroup, which estimateLocation reads, so findBestGroup must run first
 * on the same grouped list. estimateLocation builds circles from pairs of the best group's four
 * top readings and runs a damped Newton descent (stepPosition) on their weighted residuals. It
 * converts the resulting pixel point at zoom 22 to longitude and latitude and fuses it into the
 * manager's position filter.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Multi-floor WiFi matcher. Groups scan results by floor, tracks per-beacon
 * readings, and estimates position by minimizing the residuals against
 * circles derived from the RSSI ratio of beacon pairs.
 */
class WifiFloorMatcher {
    // Sets of indices into the best group's readings used to build circles
    List<List<Integer>> indexGroups;
        
    /**
     * Shared manager: this class writes its valueO (longitude) and valueP (latitude) and drives
     * its positionFilter and orientationFilter.
     */
    SAILSLocationManager locationManager;
    
    /**
     * Kept sorted by TrackedBeacon.PriorityComparator so updateReadings can binary-search it;
     * entries persist across scans.
     */
    List<TrackedBeacon> readings;
    List<List<TrackedBeacon>> groupedReadings;
    /**
     * Filled by intersectCircles; points are stored as longitude/latitude, not pixels.
     */
    List<Intersection> intersections;
    List<double[]> candidatePoints;
    
    /**
     * Rebuilt on each estimateLocation call and read by stepPosition.
     */
    List<Circle2> circles;
    
    /**
     * True only when findBestGroup took a group because its first reading was stronger than -40.
     */
    boolean hasFix;
    /**
     * Index into the grouped list last passed to findBestGroup; estimateLocation uses it on its
     * own argument, so both calls need the same list.
     */
    int bestGroup;
    MapDataBase bestLocation;

    boolean initialized;
    /**
     * Despite the names, these hold the longitude and latitude of the previous estimate.
     */
    double lastPixelX;
    double lastPixelY;
    long timestamp;
    /**
     * Fusion weight for the position filter: 5 by default, raised to 25 when the estimate moved
     * shortly after a path update.
     */
    int weight;

    public boolean locked;
    
    WifiFloorMatcher(SAILSLocationManager locationManager){
        initialized = false;
        indexGroups = defaultIndexGroups();
        readings = new ArrayList<>();
        groupedReadings = new ArrayList<>();
        intersections = new ArrayList<>();
        candidatePoints = new ArrayList<>();
        circles = new ArrayList<>();
        this.locationManager = locationManager;
        hasFix = false;
    }
    
    // Indices of the four best readings of a group
    private static List<List<Integer>> defaultIndexGroups() {
        // One group only, so estimateLocation runs a single descent; any extra group must have at
        // least four indices because group.get(3) is read.
        List<List<Integer>> g = new ArrayList<>();
        List<Integer> l = new ArrayList<>();
        l.add(0);
        l.add(1);
        l.add(2);
        l.add(3);
        g.add(l);
        return g;
    }
    
    /**
     * Picks the group with the highest average smoothed reading. A group whose
     * strongest reading is above -40 is taken at once and fixes the position
     * at that beacon.
     */
    MapDataBase findBestGroup(List<List<TrackedBeacon>> groupedReadings){
        // Reset here, so a true value always refers to this call.
        hasFix = false;
        // On an empty list bestGroup and bestLocation keep their old values; a list whose groups
        // are all empty returns the previous bestLocation.
        if(groupedReadings.size() == 0) return null;
        double max = -Double.MAX_VALUE, sum;
        for(int i = 0; i < groupedReadings.size(); ++i){
            sum = 0;
            if(groupedReadings.get(i).size() >= 1) {
                // Only the first reading of each group is checked; groupBeacons puts the
                // highest-scoring beacon there. The first group that passes ends the search and
                // sets the position straight to that beacon's coordinates with fusion weight 1.0.
                if (groupedReadings.get(i).get(0).getSmoothedValue() > -40) {
                    hasFix = true;
                    bestGroup = i;
                    bestLocation = groupedReadings.get(i).get(0).beacon.floor;
                    locationManager.valueO = groupedReadings.get(i).get(0).beacon.lon;
                    locationManager.valueP = groupedReadings.get(i).get(0).beacon.lat;
                    locationManager.positionFilter.fuseLocation(System.currentTimeMillis(), locationManager.valueP, locationManager.valueO, 1.0);
                    break;
                }
                for (TrackedBeacon t : groupedReadings.get(i)) sum += t.getSmoothedValue();
                // Strict comparison, so on a tie the earlier group stays best. Example: readings
                // -60 and -70 average -65 and beat a group averaging -68.
                if(sum / groupedReadings.get(i).size() > max){
                    max = sum / groupedReadings.get(i).size();
                    bestGroup = i;
                    bestLocation = groupedReadings.get(i).get(0).beacon.floor;
                }
            }
        }
        return bestLocation;
    }
    
    /**
     * Estimates the location given the group of beacons
     * @param groupedReadings Grouped beacon readings for best group of beacons
     * @return True if a valid position was found
     */
    boolean estimateLocation(List<List<TrackedBeacon>> groupedReadings){
        double x, y, avgX = 0, avgY = 0, lastDfdx, lastDfdy;
        circles.clear();
        boolean foundFix = false;
        // Reset per call; raised to 25 below only when the estimate moved shortly after a path
        // update.
        weight = 5;
        int k=0;
        
        if(groupedReadings.size() == 0) return foundFix;

        for(List<Integer> group:indexGroups){
            // The best group needs at least as many readings as the highest index used, so a floor
            // with fewer than four known beacons yields no estimate.
            if(groupedReadings.get(bestGroup).size() >= group.size() && groupedReadings.get(bestGroup).size() >= group.get(3) + 1) {
                // c1..c4 join the readings in a ring 0-1-2-3-0 and c5, c6 are the two diagonals,
                // so all six pairs of the four beacons get a circle.
                Circle2 c1 = new Circle2(
                        groupedReadings.get(bestGroup).get(group.get(0)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(0)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(1)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(1)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(0)).getSmoothedValue(),
                        groupedReadings.get(bestGroup).get(group.get(1)).getSmoothedValue()
                );
                Circle2 c2 = new Circle2(
                        groupedReadings.get(bestGroup).get(group.get(1)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(1)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(2)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(2)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(1)).getSmoothedValue(),
                        groupedReadings.get(bestGroup).get(group.get(2)).getSmoothedValue()
                );
                Circle2 c3 = new Circle2(
                        groupedReadings.get(bestGroup).get(group.get(2)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(2)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(3)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(3)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(2)).getSmoothedValue(),
                        groupedReadings.get(bestGroup).get(group.get(3)).getSmoothedValue()
                );
                Circle2 c4 = new Circle2(
                        groupedReadings.get(bestGroup).get(group.get(3)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(3)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(0)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(0)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(3)).getSmoothedValue(),
                        groupedReadings.get(bestGroup).get(group.get(0)).getSmoothedValue()
                );
                Circle2 c5 = new Circle2(
                        groupedReadings.get(bestGroup).get(group.get(0)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(0)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(2)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(2)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(0)).getSmoothedValue(),
                        groupedReadings.get(bestGroup).get(group.get(2)).getSmoothedValue()
                );
                Circle2 c6 = new Circle2(
                        groupedReadings.get(bestGroup).get(group.get(1)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(1)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(3)).pixelX,
                        groupedReadings.get(bestGroup).get(group.get(3)).pixelY,
                        groupedReadings.get(bestGroup).get(group.get(1)).getSmoothedValue(),
                        groupedReadings.get(bestGroup).get(group.get(3)).getSmoothedValue()
                );
                // The circles are used by stepPosition to find the next point in space
                circles.add(c1);
                circles.add(c2);
                circles.add(c3);
                circles.add(c4);
                circles.add(c5);
                circles.add(c6);

                // Start the descent at the centroid of the four beacons' pixel positions.
                x = (groupedReadings.get(bestGroup).get(group.get(0)).pixelX + groupedReadings.get(bestGroup).get(group.get(1)).pixelX + groupedReadings.get(bestGroup).get(group.get(2)).pixelX + groupedReadings.get(bestGroup).get(group.get(3)).pixelX) / 4;
                y = (groupedReadings.get(bestGroup).get(group.get(0)).pixelY + groupedReadings.get(bestGroup).get(group.get(1)).pixelY + groupedReadings.get(bestGroup).get(group.get(2)).pixelY + groupedReadings.get(bestGroup).get(group.get(3)).pixelY) / 4;
                
                int iterations = 0;
                do{
                    double[] result = stepPosition(x,y,circles);
                    lastDfdx = result[2];
                    lastDfdy = result[4];
                    // Stop when the forward and backward slopes differ in sign on both axes (a
                    // local minimum on each), when all four slopes are below 0.02, or after 500
                    // steps. The point tested is the current x,y, not the one just computed.
                    if((lastDfdx * result[3] <= 0 && lastDfdy * result[5] <= 0)
                            || (Math.abs(lastDfdx) < 0.02 && Math.abs(result[3]) < 0.02 && Math.abs(lastDfdy) < 0.02 && Math.abs(result[5]) < 0.02)
                            || iterations > 500) {
                        // Pixel coordinates at zoom level 22 are turned into longitude and
                        // latitude.
                        double lon = MercatorProjection.pixelXToLongitude(x, 22);
                        double lat = MercatorProjection.pixelYToLatitude(y, 22);

                        // Out-of-range coordinates are rejected; before the step limit the descent
                        // continues instead, and past it the group ends without a fix.
                        if(Math.abs(lon) < 180 && Math.abs(lat) < 90) {
                            avgX += lon;
                            avgY += lat;
                            foundFix = true;
                            ++k;
                            break;
                        }
                        if(iterations > 500) break;
                    }
                    x = result[0];
                    y = result[1];
                    iterations++;
                }while(true);
            }
        }

        // k counts index groups that produced a valid point; with none, nothing in the manager is
        // changed.
        if (k == 0) return foundFix;

        // Average the accepted points: longitude goes to valueO, latitude to valueP.
        locationManager.valueO = avgX / k;
        locationManager.valueP = avgY / k;

        // On the first estimate the previous point equals the current one, so no bearing is
        // computed.
        if (!initialized) {
            lastPixelX = locationManager.valueO;
            lastPixelY = locationManager.valueP;
        }

        // Both coordinates must change; movement along only one axis neither updates the bearing
        // nor the stored previous point.
        if(lastPixelX != locationManager.valueO && lastPixelY != locationManager.valueP){
            // Within 1500 ms of the path tracker's last update, the direction of travel becomes
            // the orientation target and the estimate is fused with weight 25 instead of 5.
            if(System.currentTimeMillis() - locationManager.pathTracker.lastUpdateTime < 1500){
                locationManager.orientationFilter.windTarget = SAILSLocationManager.bearingBetween(lastPixelX, lastPixelY, locationManager.valueO, locationManager.valueP);
                weight = 25;
            }
            lastPixelX = locationManager.valueO;
            lastPixelY = locationManager.valueP;
        }

        // The first estimate sets the filter position directly (latitude, longitude); later ones
        // are fused with the current weight.
        if(!initialized){
            locationManager.positionFilter.setPosition(locationManager.valueP, locationManager.valueO);
            initialized = true;
        }else {
            locationManager.positionFilter.fuseLocation(System.currentTimeMillis(), locationManager.valueP, locationManager.valueO, weight);
        }

        return foundFix;
    }
    
    // Finds the gradient at the given position then steps it, returning the new point
    // {x, y, lastDfdx, DeltaDfdx, lastDfdy, DeltaDfdy}
    private double[] stepPosition(double x, double y,List<Circle2> circles){
        // DELTA is the finite-difference step in pixels.
        double DELTA = 1,lastDfdx,lastDfdy,DeltaDfdx,DeltaDfdy;
        double[] result;
        
        double dfdx, dfdy, d2fdx2, d2fdy2, sx, sy;
        double s0 = 0,sx0 = 0,sxd = 0, sy0 = 0, syd = 0;
        // Local weight, separate from the field: the sum of circle weights, at least 1 per circle,
        // so circles must be non-empty or the divisions below give NaN.
        int weight = 0, c;
        
        for(Circle2 circle:circles){
            // Stronger samples give the circle a higher weight
            c = 1;
            // Each sample multiplies c by a factor for its 10 dB band; samples below -90 or above
            // 0 match no band and leave c unchanged. Example: samples -55 and -72 give 13 * 3 =
            // 39.
            for(int i = 0; i < 2; i++) {
                if (circle.samples[i] >= -90 && circle.samples[i] <= -80)
                    c *= 1;
                else if (circle.samples[i] > -80 && circle.samples[i] <= -70)
                    c *= 3;
                else if (circle.samples[i] > -70 && circle.samples[i] <= -60)
                    c *= 6;
                else if (circle.samples[i] > -60 && circle.samples[i] <= -50)
                    c *= 13;
                else if (circle.samples[i] > -50 && circle.samples[i] <= -40)
                    c *= 32;
                else if (circle.samples[i] > -40 && circle.samples[i] <= -30)
                    c *= 81;
                else if (circle.samples[i] > -30 && circle.samples[i] <= -20)
                    c *= 190;
                else if (circle.samples[i] > -20 && circle.samples[i] <= -10)
                    c *= 510;
                else if (circle.samples[i] > -10 && circle.samples[i] <= 0)
                    c *= 980;
            }
            // Weighted sums of squared residuals at the point and one DELTA either side on each
            // axis.
            s0 += c * Math.pow(circle.residual(x,y),2);
            sx0 += c * Math.pow(circle.residual(x+DELTA,y),2);
            sxd += c * Math.pow(circle.residual(x-DELTA,y),2);
            sy0 += c * Math.pow(circle.residual(x,y+DELTA),2);
            syd += c * Math.pow(circle.residual(x,y-DELTA),2);
            weight += c;
        }

        // Each sum becomes a weighted root-mean-square residual.
        s0 = Math.sqrt(s0 / weight);
        sx0 = Math.sqrt(sx0 / weight);
        sxd = Math.sqrt(sxd / weight);
        sy0 = Math.sqrt(sy0 / weight);
        syd = Math.sqrt(syd / weight);
        
        // Forward and backward differences of the RMS residual on each axis.
        lastDfdx = (dfdx = (sx0-s0)/DELTA);
        DeltaDfdx = (s0-sxd)/DELTA;
        lastDfdy = (dfdy = (sy0-s0)/DELTA);
        DeltaDfdy = (s0-syd)/DELTA;
        
        
        // Second difference scaled by 30, so the Newton step below moves only one thirtieth of a
        // full Newton step.
        d2fdx2 = (dfdx - DeltaDfdx) * 30 / DELTA;
        d2fdy2 = (dfdy - DeltaDfdy) * 30 / DELTA;
        
        // An axis is stepped only when its forward and backward slopes share a sign, meaning the
        // minimum along it is not yet bracketed; otherwise that coordinate stays put.
        if(lastDfdx * DeltaDfdx > 0 && lastDfdy * DeltaDfdy > 0) {
            sx = x - dfdx / d2fdx2;
            sy = y - dfdy / d2fdy2;
        }else if(lastDfdx * DeltaDfdx > 0 && lastDfdy * DeltaDfdy <= 0){
            sx = x - dfdx / d2fdx2;
            sy = y;
        }else if(lastDfdx * DeltaDfdx <= 0 && lastDfdy * DeltaDfdy > 0){
            sx = x;
            sy = y - dfdy / d2fdy2;
        } else {
            sx = x;
            sy = y;
        }
        
        // Layout is {newX, newY, forward x slope, backward x slope, forward y slope, backward y
        // slope}; estimateLocation reads indices 2 to 5 for its stop test.
        result = new double[]{sx, sy, lastDfdx, DeltaDfdx, lastDfdy, DeltaDfdy};
        
        return result;
    }
    
    /**
     * Flat-earth bearing in degrees with x as longitude and y as latitude: 0 is north, positive
     * east. Example: (0,0) to (1,0) gives atan2(1, 0) = 90.
     */
    static double computeBearing(double x1, double y1, double x2, double y2){
        return Math.toDegrees(Math.atan2((x2 - x1) * Math.cos(Math.toRadians(y2)), y2 - y1));
    }
    
    /**
     * Appends the intersection points of two circles to intersections and reports whether any
     * exist; no point is added when the circles do not meet.
     */
    boolean intersectCircles(Circle2 firstCircle, Circle2 secondCircle){
        boolean foundHit = false;
        if(firstCircle.centerY != secondCircle.centerY) {
            // Subtracting the two circle equations gives the line y = m*x + b through any common
            // points.
            double m = (firstCircle.centerX - secondCircle.centerX) / (secondCircle.centerY - firstCircle.centerY),
                    b = ((Math.pow(firstCircle.radius, 2) - Math.pow(secondCircle.radius, 2) + Math.pow(secondCircle.centerX, 2) - Math.pow(firstCircle.centerX, 2) + Math.pow(secondCircle.centerY, 2) - Math.pow(firstCircle.centerY, 2)) / (2 * (secondCircle.centerY - firstCircle.centerY)));
            // Substituting that line into the second circle gives a*x^2 + sB*x + sC = 0.
            double a = Math.pow(m, 2) + 1;
            double sB = 2 * ((b * m - secondCircle.centerX - m * secondCircle.centerY));
            double sC = Math.pow(secondCircle.centerX, 2) + Math.pow(secondCircle.centerY, 2) + Math.pow(b, 2) - 2 * (b) * secondCircle.centerY - Math.pow(secondCircle.radius, 2);
            double discriminant = Math.pow(sB, 2) - 4 * a * sC;

            if (discriminant >= 0) {
                double x1 = (-sB + Math.sqrt(discriminant)) / (2 * a);
                double y1 = m * x1 + (b);
                double x2 = (-sB - Math.sqrt(discriminant)) / (2 * a);
                double y2 = m * x2 + (b);
                // A positive discriminant gives two points (type 2); zero means tangency (type 1)
                // with the second point passed as 0,0.
                if (discriminant > 0) {
                    intersections.add(new Intersection(x1, y1, x2, y2, firstCircle, secondCircle));
                    intersections.get(intersections.size() - 1).type = 2;
                    foundHit = true;
                } else {
                    intersections.add(new Intersection(x1, y1, 0, 0, firstCircle, secondCircle));
                    intersections.get(intersections.size() - 1).type = 1;
                    foundHit = true;
                }
            }
        }else if(firstCircle.centerY == secondCircle.centerY){
            // With equal center heights the common points lie on a vertical line, whose x comes
            // from subtracting the circle equations.
            double x = -(Math.pow(firstCircle.centerX,2) - Math.pow(secondCircle.centerX,2) - Math.pow(firstCircle.radius,2) + Math.pow(secondCircle.radius,2))/(2*secondCircle.centerX - 2 *firstCircle.centerX);
            // Substituting that x into the first circle gives y^2 + sB*y + sC = 0 with leading
            // coefficient 1.
            double sB = -2*firstCircle.centerY;
            double sC = Math.pow(x,2)+Math.pow(firstCircle.centerX,2)-2*firstCircle.centerX*x+Math.pow(firstCircle.centerY,2)-Math.pow(firstCircle.radius,2);
            double discriminant = Math.pow(sB, 2) - 4 * sC;
            if (discriminant >= 0) {
                double y1 = (-sB + Math.sqrt(discriminant)) / (2);
                double y2 = (-sB - Math.sqrt(discriminant)) / (2);
                if (discriminant > 0) {
                    intersections.add(new Intersection(x, y1, x, y2, firstCircle, secondCircle));
                    intersections.get(intersections.size() - 1).type = 2;
                    foundHit = true;
                } else {
                    intersections.add(new Intersection(x, y1, 0, 0, firstCircle, secondCircle));
                    intersections.get(intersections.size() - 1).type = 1;
                    foundHit = true;
                }
            }
        }

        return foundHit;
    }

    /**
     * One or two points common to a pair of circles; type is 2 for two points, 1 for a tangent
     * point, 0 before it is set.
     */
    class Intersection{
        double x1,y1,x2,y2;
        byte type = 0;

        Circle2 firstCircle, secondCircle;

        /**
         * Arguments are pixel coordinates at zoom 22; x1/x2 store longitude and y1/y2 latitude.
         */
        Intersection(double lon1, double lat1, double lon2, double lat2, Circle2 firstCircle, Circle2 secondCircle){
            this.x1 = MercatorProjection.pixelXToLongitude(lon1,22);
            this.y1 = MercatorProjection.pixelYToLatitude(lat1,22);
            this.x2 = MercatorProjection.pixelXToLongitude(lon2,22);
            this.y2 = MercatorProjection.pixelYToLatitude(lat2,22);

            this.firstCircle = firstCircle;
            this.secondCircle = secondCircle;
        }
    }

    /**
     * Locus of points whose distance to the second beacon is sqrt(ratio) times their distance to
     * the first, built from the RSSI difference.
     */
    class Circle2{
        double radius, distance, centerX, centerY, ratio, rssiDiff;
        float pathLossExponent;
        double[] samples;
        Circle2(double x1, double y1, double x2, double y2, double rssi1, double rssi2){
            samples = new double[2];
            pathLossExponent = 0.5f;
            samples[0] = rssi1;
            samples[1] = rssi2;
            rssiDiff = rssi1 - rssi2;
            distance = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
            // ratio = 10^(rssiDiff / (10 * 0.5)); equal samples give ratio 1, which would divide
            // by zero below, so it is nudged just above 1. Example: -50 and -60 give ratio 100, so
            // the point is ten times closer to the first beacon.
            if((ratio = Math.pow(10,(rssiDiff)/ (10 * pathLossExponent))) == 1) ratio = 1.000001f;
            // Example: first beacon at x=0, second at x=99, ratio 100: center (99 - 0) / (1 - 100)
            // = -1 and radius 10 / 99 * 99 = 10, so the circle crosses at 9, which is 9 from the
            // first and 90 from the second.
            centerX = (x2 - ratio * x1) / (1 - ratio);
            centerY = (y2 -  ratio * y1) / (1 - ratio);
            radius = Math.abs(Math.sqrt(ratio) / (1 - ratio) * distance);
        }

        /**
         * Absolute gap between the point's distance from the center and the radius; zero on the
         * circle.
         */
        double residual(double x, double y){
            return Math.abs(Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY)) - radius);
        }
    }
    
    /**
     * Updates the tracked readings with the current readings of the WiFi scan
     * @param scanResults Results from WiFi scan
     */
    void updateReadings(List<ScanResult> scanResults) {
        int index;
        long bssid;
        for(ScanResult sr:scanResults){
            // The key carries both the numeric BSSID and the SSID for the search in readings.
            bssid = TrackedBeacon.parseHexId(sr.BSSID);
            Beacon key = new Beacon();
            key.wifiId = bssid;
            key.description = sr.SSID;
            TrackedBeacon currI = new TrackedBeacon(key);
            index = Collections.binarySearch(readings,currI,new TrackedBeacon.PriorityComparator());
            if(index >= 0){
                // Known reading: the level is shifted by -40 minus the beacon's rank. Example:
                // level -65, rank -50 gives -65 + 10 = -55.
                double val = sr.level + (-40-readings.get(index).beacon.rank);
                readings.get(index).setRawValue(val);
            }else{
                // BSSIDs not found in the building's nearbyBeacons, which must be sorted by
                // ByWiFiIdComparator, are ignored.
                int beaconIndex = Collections.binarySearch(locationManager.buildingData.nearbyBeacons,key,new Beacon.ByWiFiIdComparator());
                if(beaconIndex >= 0){
                    double val = sr.level + (-40-locationManager.buildingData.nearbyBeacons.get(beaconIndex).rank);
                    currI = new TrackedBeacon(locationManager.buildingData.nearbyBeacons.get(beaconIndex));
                    currI.setRawValue(val);
                    // Inserting at the binary-search insertion point keeps readings sorted for the
                    // next lookup.
                    readings.add(-index-1,currI);
                }
            }
        }
    }
    
    
    /**
     * Searches through all the scan results and groups the known beacons by floor.
     * Each group is sorted by accuracy, highest first.
     * @param scanResults Readings from wifi scan
     */
    List<List<TrackedBeacon>> groupBeacons(List<List<ScanResult>> scanResults){
        List<List<TrackedBeacon>> returnVals = new ArrayList<>();
        List<Beacon> identifiedBeacons = new ArrayList<>();
        List<TrackedBeacon> currentList;
        TrackedBeacon currI;
        int index;
        
        boolean foundMatch;
        
        //For each scan, identify the beacons
        //For each beacon, add to return vals
        long bssid;
        // First pass: collect each known beacon once, however many scans contain it.
        for(List<ScanResult> scanTests:scanResults){
            for(ScanResult sr:scanTests) {
                bssid = TrackedBeacon.parseHexId(sr.BSSID);
                Beacon temp = new Beacon();
                temp.wifiId = bssid;
                index = Collections.binarySearch(locationManager.buildingData.nearbyBeacons,temp,new Beacon.ByWiFiIdComparator());
                if(index >= 0){
                    foundMatch = false;
                    for(Beacon b : identifiedBeacons) {
                        if (b.wifiId == bssid && b.description.equals(sr.SSID)) {
                            foundMatch = true;
                            break;
                        }
                    }
                    // The stored building beacon is added, not the temporary search key.
                    if(!foundMatch) identifiedBeacons.add(locationManager.buildingData.nearbyBeacons.get(index));
                }
            }
        }
        
        //For each beacon, match it with all associated readings
        //For each reading associated, add it to the returnVals
        double sum;
        int counter;
        // Second pass: average each beacon's level over the scans that contain it; only the first
        // match per scan counts.
        for(Beacon b : identifiedBeacons) {
            index = Collections.binarySearch(locationManager.buildingData.nearbyBeacons,b,new Beacon.ByWiFiIdComparator());
            sum = 0;
            counter = 0;
            for (List<ScanResult> scanTests : scanResults) {
                for (ScanResult sr : scanTests) {
                    bssid = TrackedBeacon.parseHexId(sr.BSSID);
                    if(b.description.equals(sr.SSID) && b.wifiId == bssid) {
                        sum += sr.level;
                        counter++;
                        break;
                    }
                }
            }
            // A beacon whose description matches no result's SSID gets no readings and is dropped.
            if(counter != 0) {
                //Build a tracked beacon that has the accuracy already calculated for us
                currI = new TrackedBeacon(locationManager.buildingData.nearbyBeacons.get(index));
                // Score is the mean level shifted by -30 minus the rank. Example: mean -70, rank
                // -50 gives -70 + 20 = -50.
                currI.distance = (sum / counter) + (-30 - currI.beacon.rank) + 0;
                foundMatch = false;
                for (List<TrackedBeacon> list : returnVals) {
                    // Beacons are bucketed by floor number; a new floor starts a new list in
                    // first-seen order.
                    if (list.size() > 0 && currI.beacon.floor.floorNumber == list.get(0).beacon.floor.floorNumber) {
                        currentList = list;
                        // ScoreComparator never returns 0, so binarySearch never reports a match
                        // and this always yields the insertion point, keeping each list sorted by
                        // score, highest first.
                        currentList.add(-Collections.binarySearch(currentList,currI,new ScoreComparator())-1, currI);
                        foundMatch = true;
                        break;
                    }
                }
                if(!foundMatch){
                    currentList = new ArrayList<>();
                    currentList.add(currI);
                    returnVals.add(currentList);
                }
            }
        }
        
        return returnVals;
    }
    
    
    
    /**
     * Compares beacon readings by smoothed signal strength, strongest first.
     */
    static class StrengthComparator implements Comparator<Object>{
        @Override
        public int compare(Object o1, Object o2) {
            // Never returns 0: equal values compare as 1. Arguments must be TrackedBeacon or the
            // cast throws.
            if(((TrackedBeacon) o1).getSmoothedValue() > ((TrackedBeacon) o2).getSmoothedValue()) return -1;
            else return 1;
        }
    }
    
    /**
     * Compares TrackedBeacons based on their accuracy, from highest to lowest.
     */
    class ScoreComparator implements Comparator<Object>{
        @Override
        public int compare(Object o1, Object o2) {
            // Never returns 0, so groupBeacons always gets an insertion point from binarySearch.
            // Arguments must be TrackedBeacon.
            if(((TrackedBeacon) o1).distance > ((TrackedBeacon) o2).distance) return -1;
            else return 1;
        }
    }
}
