/*
 * Estimates an indoor position from Wi-Fi scans matched against the beacon database held by the
 * location manager. produceLocationInputLists turns repeated scans into per-floor lists of known
 * beacons, each sorted by calibrated average power from strongest down. floorDetermine picks one
 * of those lists and stores its position in floorIndex, so it must run before
 * trilaterationProcess, which reads that index. trilaterationProcess builds ratio circles from the
 * four strongest beacons, searches for the point that best fits them, converts it to longitude and
 * latitude at zoom 22, and writes it into the manager's valueO/valueP and mFLD.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrilaterationEngine {
    /**
     * Index into the per-floor lists chosen by floorDetermine; trilaterationProcess reads it
     * without checking it.
     */
    int floorIndex;
    /**
     * Holds a single combination, indices 0 to 3, so only the four strongest beacons of the chosen
     * floor are used.
     */
    List<List<Integer>> pairLists = indexLists();
    /**
     * Filled by solve with circle intersections.
     */
    List<solution> solLists = new ArrayList<solution>();
    List<double[]> iterationLists = new ArrayList<double[]>();
    /**
     * Rebuilt on every trilaterationProcess call with the six circles of the current beacon set.
     */
    List<circle> circleLists = new ArrayList<circle>();

    /**
     * Set by floorDetermine when a beacon is strong enough to place the user at its own position.
     */
    boolean directAssign = false;
    public boolean enableTriLocation = false;
    /**
     * Previous fix (longitude, latitude), compared with the new fix to derive a heading.
     */
    double tempLon,tempLat;
    /**
     * False until the first successful fix, which is assigned directly rather than checked in with
     * a timestamp.
     */
    boolean initialtempLonLat = false;
    long currentTimeStamp;
    MapDataBase chooseFloor;
    SAILSLocationManager mSAILSLocationManager;
    List<Satellite> recSatelliteList = new ArrayList<Satellite>();
    List<List<Satellite>> locatingList = new ArrayList<List<Satellite>>();


    /**
     * Error distance passed with each later fix: 5 by default, 25 when a heading was just derived.
     */
    int errDis;

    TrilaterationEngine(SAILSLocationManager m){
        mSAILSLocationManager = m;

    }

    /**
     * Returns the floor of the list with the highest mean RSSI. For example, means of -70 and -65
     * pick the second list. If a list's first satellite reads above -40, that floor wins at once
     * and its beacon position is checked in as the location. chooseFloor and floorIndex are
     * fields, so they keep their previous values when every list is empty.
     */
    MapDataBase floorDetermine(List<List<Satellite>> scanresult){
        directAssign = false;
        if(scanresult.size() == 0)
            return null;
        // Starts below any real mean so the first non-empty list is always taken.
        double maxAvgPwd = -Double.MAX_VALUE;
        for(int i = 0 ; i < scanresult.size() ; i ++ ) {
            double sum = 0;
            if(scanresult.get(i).size() >= 1){
                 // Only the first entry is tested, which is the strongest when the lists come from
                 // produceLocationInputLists.
                 if(scanresult.get(i).get(0).getRSSI() > -40)
                {
                    directAssign = true;
                    floorIndex = i;
                    chooseFloor = scanresult.get(i).get(0).mBeacon.floor;
                    mSAILSLocationManager.valueO = scanresult.get(i).get(0).mBeacon.lon;
                    mSAILSLocationManager.valueP = scanresult.get(i).get(0).mBeacon.lat;

                     // Passes latitude before longitude, with error distance 1.
                     mSAILSLocationManager.mFLD.checkInLocationOnTimeStamp(System.currentTimeMillis(),mSAILSLocationManager.valueP,mSAILSLocationManager.valueO,1);
                    break;
                }

                for(Satellite entry : scanresult.get(i)){
                    sum += entry.getRSSI();
                }
                // The list is non-empty here, so the division is by at least 1.
                double maxAvgPwdTemp = sum / scanresult.get(i).size();
                if(maxAvgPwdTemp > maxAvgPwd){
                    maxAvgPwd = maxAvgPwdTemp;
                    floorIndex = i;
                    chooseFloor = scanresult.get(i).get(0).mBeacon.floor;
                }
            }
        }
        return chooseFloor;
    }




    /**
     * Builds the beacon index combinations used by trilaterationProcess.
     */
    private static List<List<Integer>> indexLists(){
        List<List<Integer>> indexLists =  new ArrayList<List<Integer>>();
        List<Integer> index = new ArrayList<Integer>();
        index.add(0);
        index.add(1);
        index.add(2);
        index.add(3);
        indexLists.add(index);
        return indexLists;
    }

    /**
     * Returns false on empty input, on fewer than four beacons on the chosen floor, or when no
     * iteration yields a valid coordinate. Otherwise it returns true and updates the manager's
     * position, and possibly its heading.
     */
    boolean trilaterationProcess(List<List<Satellite>> scanresult){
        double tempLongLon = 0;
        double tempLongLat = 0;
        circleLists.clear();
        boolean update = false;
        // Reset each call so a raised value applies only to the fix that derived a heading.
        errDis = 5;

        int validAnswer = 0;
        if(scanresult.size() == 0)
            return false;
        for(List<Integer> indexList : pairLists){
            // Both checks require at least four satellites, because indices 0 to 3 are read below.
            if(scanresult.get(floorIndex).size() >= indexList.size()){
                if(scanresult.get(floorIndex).size() >= indexList.get(3) + 1){
                    double a1 =   scanresult.get(floorIndex).get(indexList.get(0)).x;
                    double a2 =   scanresult.get(floorIndex).get(indexList.get(0)).y ;

                    double b1 =   scanresult.get(floorIndex).get(indexList.get(1)).x ;
                    double b2 =   scanresult.get(floorIndex).get(indexList.get(1)).y ;

                    double c1 =   scanresult.get(floorIndex).get(indexList.get(2)).x;
                    double c2 =   scanresult.get(floorIndex).get(indexList.get(2)).y ;

                    double d1 =   scanresult.get(floorIndex).get(indexList.get(3)).x;
                    double d2 =   scanresult.get(floorIndex).get(indexList.get(3)).y ;

                    double rssiA = scanresult.get(floorIndex).get(indexList.get(0)).getRSSI();
                    double rssiB = scanresult.get(floorIndex).get(indexList.get(1)).getRSSI();
                    double rssiC = scanresult.get(floorIndex).get(indexList.get(2)).getRSSI();
                    double rssiD = scanresult.get(floorIndex).get(indexList.get(3)).getRSSI();

                    circle cr1,cr2,cr3,cr4,cr5,cr6;
                    // Each circle holds the points whose distances to its two beacons have the
                    // ratio implied by their RSSI difference.
                    cr1 = new circle(a1, a2, b1, b2,rssiA,rssiB);
                    cr2 = new circle(b1, b2, c1, c2,rssiB,rssiC);
                    cr3 = new circle(c1, c2, d1, d2,rssiC,rssiD);
                    cr4 = new circle(d1, d2, a1, a2,rssiD,rssiA);
                    // These six circles cover every pair of the four beacons: AB, BC, CD, DA, AC
                    // and BD.
                    cr5 = new circle(a1, a2, c1, c2,rssiA,rssiC);
                    cr6 = new circle(b1, b2, d1, d2,rssiB,rssiD);

                    circleLists.add(cr1);
                    circleLists.add(cr2);
                    circleLists.add(cr3);
                    circleLists.add(cr4);
                    circleLists.add(cr5);
                    circleLists.add(cr6);

                    //initial point
                    double x = (a1 +b1+c1 + d1) / 4 ;
                    double y = (a2 +b2+c2 + d2) / 4 ;
                    int count = 0 ;
                    // Moves the point step by step toward the minimum of the weighted circle
                    // distance. It stops when both axes sit at a minimum, when all slopes are
                    // flat, or after about 500 steps.
                    while(true){
                        double[] result = solveMinDistance(x,y,circleLists);
                        double s1x = result[2] ;
                        double s2x = result[3] ;
                        double s1y = result[4] ;
                        double s2y = result[5] ;
                        // Opposite-signed slopes on both sides of x and of y mean the current
                        // point is a local minimum along both axes.
                        if(  s1x * s2x <= 0 && s1y * s2y <= 0 ||  //原点在峰值
                                (Math.abs(s1x) < 0.02 && Math.abs(s2x) < 0.02 && Math.abs(s1y) < 0.02 && Math.abs(s2y) < 0.02) //单调的情况下斜率为零
                                || count > 500
                          )
                        {

                                // Converts the current point, not the next step, treating x and y
                                // as pixel coordinates at zoom 22.
                                double lon = MercatorProjection.pixelXToLongitude(x, 22.0F);
                                double lat = MercatorProjection.pixelYToLatitude(y, 22.0F);
                                // An out-of-range coordinate does not end the loop unless the step
                                // limit is passed, so a diverged search gives no fix.
                                if(Math.abs(lon) < 180 && Math.abs(lat) < 90 )

                                {
                                    tempLongLon+=lon;
                                    tempLongLat+=lat;
                                    update = true;
                                    validAnswer++;
                                    break; //break the while true
                                }
                                if(count > 500)
                                    break;
                        }
                        // When no axis needed a step, result[0] and result[1] equal x and y, so
                        // the loop only counts up to the limit.
                        x = result[0];
                        y = result[1];
                        count++;
                    }
                }
            }
        }


        if(validAnswer == 0)
            return false;
        // validAnswer is at most 1 with one index combination, so this is the single fix itself.
        mSAILSLocationManager.valueO = tempLongLon / validAnswer;
        mSAILSLocationManager.valueP = tempLongLat / validAnswer;

        // The first fix seeds the previous position, so no heading comes from it.
        if(!initialtempLonLat) {
            tempLon = mSAILSLocationManager.valueO;
            tempLat = mSAILSLocationManager.valueP;
        }

        // Both coordinates must differ; if only one changed, the previous position is kept.
        if(tempLon != mSAILSLocationManager.valueO &&  tempLat != mSAILSLocationManager.valueP){
            long diff = System.currentTimeMillis() - mSAILSLocationManager.mSSP.lastStepTimeStamp;

            // A heading is derived only if a step was detected within the last 1500 ms, and then
            // the fix is reported with a larger error distance.
            if(diff < 1500){
                mSAILSLocationManager.mHeading.triHeadingDegree = SAILSLocationManager.angleByLngLat(tempLon,tempLat,mSAILSLocationManager.valueO,mSAILSLocationManager.valueP);
                errDis =25;
            }
            tempLon = mSAILSLocationManager.valueO;
            tempLat = mSAILSLocationManager.valueP;

        }
        // The first fix is assigned directly; later ones go through the timestamped check-in with
        // errDis.
        if(!initialtempLonLat){
             mSAILSLocationManager.mFLD.directAssignLatLon(mSAILSLocationManager.valueP,mSAILSLocationManager.valueO);
            initialtempLonLat = true;
        }
        else {
             mSAILSLocationManager.mFLD.checkInLocationOnTimeStamp(System.currentTimeMillis(), mSAILSLocationManager.valueP, mSAILSLocationManager.valueO,errDis);
        }
        return update;
    }

    /**
     * Returns {nextX, nextY, forward x slope, backward x slope, forward y slope, backward y slope}
     * of the weighted RMS distance to the circles, using finite differences of 1 pixel. Along an
     * axis whose two slopes share a sign, it steps by forward slope divided by 30 times the second
     * difference. For example, s1x=0.3 and s2x=0.1 give g0x=6 and a step of -0.05.
     */
    private double[] solveMinDistance(double x, double y,List<circle> circleList){
        double smalldelta = 1;
        double sum = 0;
        double sum1 = 0;
        double sum2 = 0;
        double sum3 = 0;
        double sum4 = 0;
        int i = 0;
        for(circle circ : circleList) {
            // The weight is the product of one factor per RSSI of the pair. For example, -55 and
            // -72 give 13*3=39. Values outside -90..0 leave the factor at 1.
            int weighting = 1;
            // stronger signals get a larger weight
            for (int j = 0; j < 2; j++) {
                if (circ.rssi[j] >= -90 && circ.rssi[j] <= -80) {

                    weighting *= 1;
                } else if (circ.rssi[j] > -80 && circ.rssi[j] <= -70) {

                    weighting *=3;
                } else if (circ.rssi[j] > -70 && circ.rssi[j] <= -60) {

                    weighting*=6;
                } else if (circ.rssi[j] > -60 && circ.rssi[j] <= -50) {

                    weighting *=13;
                } else if (circ.rssi[j] > -50 && circ.rssi[j] <= -40) {

                    weighting *=32;
                } else if (circ.rssi[j] > -40 && circ.rssi[j] <= -30) {

                    weighting *=81;
                } else if (circ.rssi[j] > -30 && circ.rssi[j] <= -20) {

                    weighting*=190;
                } else if (circ.rssi[j] > -20 && circ.rssi[j] <= -10) {

                    weighting*=510;
                } else if (circ.rssi[j] > -10 && circ.rssi[j] <= 0) {

                    weighting*=980;
                }
            }

            // Each sum samples the squared distance at the point and at one pixel either side on
            // each axis.
            sum += weighting * Math.pow(circ.getDistance(x, y), 2);
            sum1 += weighting * Math.pow(circ.getDistance(x + smalldelta, y), 2);
            sum2 += weighting * Math.pow(circ.getDistance(x - smalldelta, y), 2);
            sum3 += weighting * Math.pow(circ.getDistance(x, y + smalldelta), 2);
            sum4 += weighting * Math.pow(circ.getDistance(x, y - smalldelta), 2);
            // i accumulates total weight, the divisor for the weighted mean below.
            i +=weighting;
        }

        double d0 = Math.sqrt(sum / i);
        double d1x = Math.sqrt(sum1 / i);
        double d2x = Math.sqrt(sum2 / i);
        double d1y = Math.sqrt(sum3 / i);
        double d2y = Math.sqrt(sum4 / i);
        double s1x = (d1x - d0) / smalldelta;
        double s2x = (d0 - d2x) / smalldelta;
        double s1y = (d1y - d0) / smalldelta;
        double s2y = (d0 - d2y) / smalldelta;
        // The factor 30 shrinks each step to a thirtieth of a Newton step.
        double g0x = 30 * (s1x - s2x) / smalldelta;
        double g0y = 30 * (s1y - s2y) / smalldelta;
        double xn = x;
        double yn = y;

        if (s1x * s2x > 0 && s1y * s2y > 0){
            xn = x - s1x / g0x;
            yn = y - s1y / g0y;
        }
        else if (s1x * s2x > 0 && s1y * s2y <= 0) {
            xn = x - s1x / g0x;
            yn = y;
        }
        else if (s1x * s2x <= 0 && s1y * s2y > 0) {
            xn = x ;
            yn = y - s1y / g0y;
        }

        return new double[]{xn,yn,s1x,s2x,s1y,s2y};
    }


    /**
     * Bearing in degrees from point 1 to point 2, clockwise from north, in the range -180 to 180.
     * The longitude difference is scaled by the cosine of the target latitude.
     */
    static double angleByLngLat(double lng1,double lat1,double lng2,double lat2){
        double dx = lng2 - lng1 ; // 经度差值
        double dy = lat2 - lat1 ; // 纬度差值
        double b = Math.toRadians(lat2) ;// 目标点纬度
        double dt = Math.cos(b) * dx  ;
        double angle = Math.atan2(dt, dy) ;// 弧度
        return Math.toDegrees(angle) ;// 角度
    }

    /**
     * Apollonius circle of two beacons. A point P on it satisfies |P-B|/|P-A| = sqrt(coffC), where
     * A is the first point passed in.
     */
    class circle {
        double xc;
        double yc;
        double rc;
        double pd;
        double sd;
        double coffC;
        /**
         * With n=0.5, coffC = 10^((rssi1-rssi2)/5). For example, -60 against -65 gives coffC=10,
         * so points on the circle are about 3.16 times farther from B than from A.
         */
        float n = 0.5F;
        double[] rssi = new double[2];

        circle(double x1, double y1, double x2, double y2,double rssi1,double rssi2) {
            rssi[0] = rssi1;
            rssi[1] = rssi2;
            pd = rssi1 - rssi2 ;
            sd = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
            coffC = Math.pow(10, pd / (10 * n));//c = d1 / d2
            // Equal RSSI would make the circle a straight line and divide by zero below; nudging
            // coffC just above 1 yields a very large circle instead.
            if(coffC == 1){
                coffC = 1.000001f;
            }
            xc = (x2 - coffC * x1) / (1 - coffC);
            yc = (y2 - coffC * y1) / (1 - coffC);
            // abs is needed because 1-coffC is negative when the first beacon is stronger.
            rc = Math.abs(Math.sqrt(coffC) / (1 - coffC) * sd);

        }
        /**
         * Distance from the point to the circle's boundary, zero on the circle and growing both
         * inside and outside it.
         */
        double getDistance(double x,double y){
            return Math.abs(Math.sqrt((x - xc) * (x - xc) + (y - yc) * (y - yc)) - rc);

        }
    }

    //this method determine the intersection points of two circles
    boolean solve(circle cir1, circle cir2){
        // Subtracting the two circle equations gives their radical line y = m*x + k, which is then
        // substituted into the second circle to get a quadratic in x.
        double m,k,a,b,c,x1,y1,x2,y2;
        double delta;
        boolean solfound = false;
        if(cir1.yc != cir2.yc){
            m = (cir1.xc - cir2.xc) / (cir2.yc - cir1.yc);
            k = (Math.pow(cir1.rc,2) - Math.pow(cir2.rc,2) + Math.pow(cir2.xc,2) - Math.pow(cir1.xc,2) + Math.pow(cir2.yc,2)- Math.pow(cir1.yc,2)) / (2 * (cir2.yc - cir1.yc));
            a = 1 + Math.pow(m,2);
            b = 2 * (k * m -cir2.xc - m * cir2.yc);
            c = Math.pow(cir2.xc,2) + Math.pow(cir2.yc,2) + Math.pow(k,2) - 2 * k * cir2.yc - Math.pow(cir2.rc,2);
            delta = Math.pow(b,2) - 4*a*c;
            if(delta >= 0){
                x1 = (-b + Math.sqrt(delta)) / (2 * a);
                y1 = m * x1 + k;
                x2 = (-b - Math.sqrt(delta)) / (2 * a);
                y2 = m * x2 + k;
                // Delta of zero means the circles touch, so one point is stored and the second
                // slot holds the projection of pixel (0,0).
                if(delta > 0)
                {
                    solution sol = new solution(x1,y1,x2,y2,cir1,cir2);
                    sol.solutioncount = 2;
                    solLists.add(sol);
                    solfound = true;
                }
                else
                {
                    solution sol = new solution(x1,y1,0,0,cir1,cir2);
                    sol.solutioncount = 1;
                    solLists.add(sol);
                    solfound = true;
                }
            }
        }
        else if(cir1.yc == cir2.yc){
            // With equal centre heights the radical line is vertical at x1, so the quadratic is
            // solved in y instead.
            x1 = -(Math.pow(cir1.xc,2) - Math.pow(cir2.xc,2) - Math.pow(cir1.rc,2) + Math.pow(cir2.rc,2) )/(2*cir2.xc - 2 * cir1.xc);
            a = 1;
            b = -2*cir1.yc;
            c = Math.pow(x1,2) + Math.pow(cir1.xc,2) - 2*cir1.xc*x1 + Math.pow(cir1.yc,2) - Math.pow(cir1.rc,2);
            delta = Math.pow(b,2) - 4*a*c;
            if(delta >= 0) {
                y1 = (-b + Math.sqrt(delta)) / (2*a);
                y2 = (-b - Math.sqrt(delta)) / (2*a);
                if(delta > 0)
                {
                    solution sol = new solution(x1,y1,x1,y2,cir1,cir2);
                    sol.solutioncount = 2;
                    solLists.add(sol);
                    solfound = true;
                }
                else
                {
                    solution sol = new solution(x1,y1,0,0,cir1,cir2);
                    sol.solutioncount = 1;
                    solLists.add(sol);
                    solfound = true;
                }
            }
        }
        return solfound;
    }

    /**
     * One or two circle intersection points, already converted to longitude and latitude at zoom
     * 22, with the circles that produced them; solutioncount says how many are meaningful.
     */
    class solution{
        double lon1,lat1,lon2,lat2;
        byte solutioncount = 0;
        circle cr1,cr2;

        solution(double x1,double y1,double x2,double y2,circle cr1,circle cr2){
            lon1 = MercatorProjection.pixelXToLongitude(x1, 22.0F);
            lat1 = MercatorProjection.pixelYToLatitude(y1, 22.0F);
            lon2 = MercatorProjection.pixelXToLongitude(x2, 22.0F);
            lat2 =  MercatorProjection.pixelYToLatitude(y2, 22.0F);

            this.cr1 = cr1;
            this.cr2 = cr2;
        }
    }
    //builds per-floor satellite lists, each sorted by average power
    List<List<Satellite>> produceLocationInputLists(List<List<ScanResult>> inputLists){
        // Each inner list holds one floor's satellites in descending avgPower order; floors appear
        // in the order their first beacon is met.
        List<List<Satellite>> outputLists = new ArrayList<List<Satellite>>();
        List<Beacon> unitedLists = new ArrayList<Beacon>();
        int averagecount;
        double averagetemp;
        //this part retrieve all the possible BSSID from the input
        for(List<ScanResult> scanList : inputLists){
            for(ScanResult scan : scanList) {
                long id = Satellite.BSSIDStringToLongInt(scan.BSSID);
                Beacon b = new Beacon();
                b.id_wifi = id;
                // Binary search by WiFi id assumes wifiBeaconList is sorted by that comparator;
                // BSSIDs not in the database are dropped.
                int index = Collections.binarySearch(mSAILSLocationManager.currentBDB.wifiBeaconList, b, new Beacon.ComparatorBeaconWiFiById());
                if (index >= 0) {
                    boolean found = false;
                    for(Beacon temp : unitedLists){
                        // Deduplicates on id and SSID, so the same BSSID seen across several scans
                        // enters once.
                        if(temp.id_wifi == id && temp.ssid.equals(scan.SSID)){
                            found = true;
                            break;
                        }
                    }
                    if(!found)
                        unitedLists.add(mSAILSLocationManager.currentBDB.wifiBeaconList.get(index));
                }
                b = null;
            }
        }

        for(Beacon b0 : unitedLists){
            int index = Collections.binarySearch(mSAILSLocationManager.currentBDB.wifiBeaconList, b0, new Beacon.ComparatorBeaconWiFiById());
            averagetemp = 0;
            averagecount = 0;
            for(List<ScanResult> sRL : inputLists){

                for(ScanResult scan : sRL) {
                    long id = Satellite.BSSIDStringToLongInt(scan.BSSID);
                    if (b0.ssid.equals(scan.SSID) && b0.id_wifi == id) {

                        averagetemp+=scan.level;
                        averagecount++;

                        // Takes at most one reading per scan list, so the mean is over the scans
                        // in which the beacon appeared.
                        break;
                    }
                }
            }
            if(averagecount != 0){
                Satellite node = new Satellite(mSAILSLocationManager.currentBDB.wifiBeaconList.get(index));
                // Offsets the mean by -30 minus the beacon's wifiPower. For example, a mean of -70
                // with wifiPower -45 gives -55.
                node.avgPower = averagetemp / averagecount + (-30 - node.mBeacon.wifiPower);
                boolean toContinue = true;
                for(List<Satellite> eachfloor : outputLists){
                    //find the same floor
                    if(eachfloor.size() > 0 && node.mBeacon.floor.floorNumber == eachfloor.get(0).mBeacon.floor.floorNumber){
                        // powerCompare never returns 0, so the search is always negative and
                        // -index2-1 is the insertion point that keeps the list descending.
                        int index2 = Collections.binarySearch(eachfloor,node,new powerCompare());
                        eachfloor.add(-index2 - 1, node);
                        toContinue = false;
                        break;
                    }
                }
                if(toContinue){
                    List<Satellite> tempList = new ArrayList<Satellite>();
                    tempList.add(node);
                    outputLists.add(tempList);
                }
            }
        }
        return outputLists;
    }

    /**
     * Orders satellites by descending avgPower. Ties count as greater, so a new node is inserted
     * ahead of existing equal ones.
     */
    class powerCompare implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if ((((Satellite)obj1).avgPower) > (((Satellite)obj2).avgPower)) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Same descending order, but by getRSSI.
     */
    static class RSSICompare implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            if ((((Satellite)obj1).getRSSI()) > (((Satellite)obj2).getRSSI())) {
                return -1;
            } else {
                return 1;
            }
        }
    }



    /**
     * Keeps recSatelliteList sorted by WiFi id and feeds each scan's calibrated level into the
     * matching satellite. A BSSID seen for the first time is added only if it is in the beacon
     * database.
     */
    void checkInWiFiScanResults(List<ScanResult> scanResults){
        for(ScanResult scan : scanResults){
            long id = Satellite.BSSIDStringToLongInt(scan.BSSID);
            Beacon mB = new Beacon();
            mB.id_wifi = id;
            mB.ssid = scan.SSID;
            Satellite node = new Satellite(mB);

            int index = Collections.binarySearch(recSatelliteList,node, new Satellite.ComparatorSatelliteWiFiById());
            if(index >= 0){
                // Here the offset is -40 minus wifiPower. For example, level -75 with wifiPower
                // -50 gives -65.
                double level = scan.level + (-40 - recSatelliteList.get(index).mBeacon.wifiPower);
                recSatelliteList.get(index).checkinRssi(level);
            }
            else {
                int index1 = Collections.binarySearch(mSAILSLocationManager.currentBDB.wifiBeaconList,mB,new Beacon.ComparatorBeaconWiFiById());

                if( index1 >= 0){
                    double level = scan.level + (-40 - mSAILSLocationManager.currentBDB.wifiBeaconList.get(index1).wifiPower);
                    Satellite node2 = new Satellite(mSAILSLocationManager.currentBDB.wifiBeaconList.get(index1));
                    node2.checkinRssi(level);
                    // Reuses the first search's insertion point, which is still valid because the
                    // list has not changed since.
                    recSatelliteList.add(-index - 1,node2 );
                }
            }
        }
    }

}
