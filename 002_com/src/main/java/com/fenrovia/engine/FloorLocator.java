/*
 * Decides which floor of a building the device is on, and whether it is in the building at all,
 * from the signal strengths of tracked Bluetooth beacons. locate is the entry point: it runs
 * either a vote-based scorer (locateByScore) or a candidate-matching scorer with a sticky
 * confidence value (locateByLevel), then adjusts the result and several shared tuning values from
 * the map regions the current position falls in. All state is static and shared across calls, so
 * results depend on call order and on elapsed wall-clock time. setSails must run before locate
 * because locate dereferences the stored SAILS instance, and resetCache clears the per-building
 * beacon index and floor votes.
 */
package com.fenrovia.engine;

import android.app.Activity;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.widget.TextView;

import com.fenrovia.engine.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FloorLocator
{
  /**
   * Minimum gap between two automatic GPS floor-layer switches made from regions in locate.
   */
  private static final long FLOOR_SWITCH_INTERVAL_MS = 2000;

  /**
   * Time of the previous locateByLevel call; on the first call it is 0, so the elapsed time is the
   * whole epoch and the confidence decay is very large.
   */
  private static long lastCallTime = 0;
  /**
   * Divisor that turns elapsed milliseconds into a confidence change in locateByLevel; 700 ms
   * gives a ratio of 0.2.
   */
  private static int timeoutMs = 3500;
  private static FloorResult cachedResult;
  private static int stableCount = 0;
  private static final int maxBeaconsRef = 4;
  /**
   * Sticky result of locateByLevel, kept between calls until its confidence drops to 0.2 or below.
   */
  private static FloorResult lastResult;
  /**
   * isInThisBuilding stops scanning once more than this many beacons pass the minRssi test and
   * enough beacons pass the maxFloorDiff test.
   */
  static int maxStrongBeacons = 1;
  /**
   * These three default values are what resetToDefaults restores minMatchCount, minBeaconCount and
   * maxFloorDiff to; setDefaultParams changes them.
   */
  static int defaultFloorMin = 2;
  static int defaultMinBeacons = 3;
  static int zeroValue = 0;
  static int defaultThreshold = -98;
  /**
   * Upper beacon count at or below which an in-building state counts toward switching to
   * out-of-building.
   */
  static int minMatchCount = 2;
  /**
   * Number of beacons above maxFloorDiff needed for isInThisBuilding to report true without a
   * strong beacon.
   */
  static int minBeaconCount = 3;
  /**
   * A tracked beacon above this smoothed value makes isInThisBuilding report true right away;
   * region labels can override it until resetToDefaults.
   */
  private static int rssiThreshold = -75;
  private static final int DEFAULT_THRESHOLD = -75;
  static int zeroCount = 0;
  static int oneCount = 1;
  static int fiveCount = 5;
  /**
   * minRssi filters beacons in isInThisBuilding and buildCandidates; minRssiLevel is the base
   * level of the threshold ladder in pickBetterCandidate.
   */
  static int minRssi = -100;
  static int minRssiLevel = -100;
  private static final double defaultFloorWeight = 0.5;
  private static final int maxToggleCount = 5;
  
  /**
   * Text summary of the latest candidate matching, shown in logView when both activity and logView
   * are set.
   */
  static String debugLog;
  static Activity activity;
  static TextView logView;
  /**
   * Floor forced into the result by locate when SAILS mode 8192 is on.
   */
  static MapDataBase defaultFloor;
  /**
   * Smoothed-signal level a beacon must exceed to be counted by isInThisBuilding; region label
   * field 3 can replace it.
   */
  static int maxFloorDiff = -98;
  /**
   * Hysteresis flag toggled by isInThisBuilding; it only changes what isOutOfBuilding reports, not
   * the return value of isInThisBuilding.
   */
  static boolean outOfBuildingFlag = false;
  private static long lastFloorCheckTime = 0;
  static int floorChangeCount = 0;
  /**
   * Added to each smoothed value in pickBetterCandidate, so beacons down to -115 still reach the
   * threshold ladder that starts at -100.
   */
  private static double rssiOffset = 15;
  /**
   * Initialized at class load, so no region-driven floor switch happens in the first two seconds
   * after that.
   */
  private static long lastFloorSwitchTime = System.currentTimeMillis();
  /**
   * Trace-engine scale saved on entering a tuning region, restored once the position leaves it;
   * zero means nothing is saved.
   */
  private static double savedScore = 0;
  /**
   * Chooses locateByScore when true and locateByLevel when false.
   */
  static boolean useScoreMethod = true;
  private static SAILS sails;
  /**
   * Last tuning region whose label values were applied; comparing against it applies the values
   * once per entry rather than on every call.
   */
  private static LocationRegion currentRegion = null;
  private static MapDataBase altFloor;
  /**
   * Set when a tuning region's label enables field 8; cleared by resetToDefaults.
   */
  private static boolean freedomAdjusted=false;

  static void setSails(SAILS inSails){
	  sails = inSails;
  }

  /**
   * Dropping the index makes the next scoreFloors call rebuild it, and the fresh vote array plus
   * timestamp restart the vote decay in locateByScore.
   */
  static void resetCache(SAILS sails) {
    sails.locationManager.building.beaconFloors = null;
    sails.locationManager.building.floorVotes = new android.util.SparseArray<Double>();
    sails.locationManager.building.lastVoteTime = System.currentTimeMillis();
  }

  /**
   * Builds a lookup from beacon BTLE id to a map of floorId to that beacon's maxValue on the
   * floor; it runs only while the index is null, and a beacon listed twice on one floor keeps the
   * later value.
   */
  private static void buildBeaconIndex(Building building) {
    if (building.beaconFloors != null) return;
    building.beaconFloors = new LongSparseArray<SparseArray<Double>>();
    for (MapDataBase floor : building.floors) {
      for (Beacon beacon : floor.beaconList) {
        SparseArray<Double> floorMap = building.beaconFloors.get(beacon.btleId);
        if (floorMap == null) {
          floorMap = new SparseArray<Double>();
          building.beaconFloors.put(beacon.btleId, floorMap);
        }
        floorMap.put(floor.floorId, beacon.maxValue);
      }
    }
  }

  /**
   * Formats a floor id for the debug text: -12 gives "B12", -3 gives "B03", 0 gives "Lobby", 5
   * gives "F05" and 12 gives "F12"; the branches together cover every int.
   */
  private static String floorLabel(int floorId)
  {
    String label = null;
    if (floorId <= -10)
      label = "B" + -floorId;
    else if (floorId > -10 && floorId < 0)
      label = "B0" + -floorId;
    else if (floorId == 0)
      label = "Lobby";
    else if (floorId < 10 && floorId > 0)
      label = "F0" + floorId;
    else if (floorId >= 10)
      label = "F" + floorId;
    return label;
  }

  /**
   * Sets both the defaults and the live values, so the new values hold now and after every later
   * resetToDefaults.
   */
  static void setDefaultParams(int minMatch, int minBeacons, int threshold)
  {
    defaultFloorMin = minMatchCount = minMatch;
    defaultMinBeacons = minBeaconCount = minBeacons;
    defaultThreshold = maxFloorDiff = threshold;
  }

  /**
   * Result of a floor decision; floor is null when the device is judged to be outside the
   * building, and possibility holds the match count on some locateByLevel paths.
   */
  static class FloorResult
  {
    final int floorIndex;
    MapDataBase floor, altFloor = null;
    final boolean inBuilding;
    final float possibility;

    /**
     * Stickiness of lastResult in locateByLevel, capped at 1; a new result is chosen once it falls
     * to 0.2 or below.
     */
    private float confidence = 0;

    FloorResult(int floorIndex, MapDataBase floor, float possibility, boolean inBuilding)
    {
      this.floorIndex = floorIndex;
      this.floor = floor;
      this.inBuilding = inBuilding;
      this.possibility = possibility;
    }
  }

  /**
   * One floor under consideration in locateByLevel: matchCount comes from buildCandidates and
   * score from pickBetterCandidate.
   */
  static class Candidate
  {
    final int index;
    final MapDataBase floor;
    int matchCount = 0;
    double score = 0;

    Candidate(int idx, MapDataBase f)
    {
      index = idx;
      floor = f;
    }
  }

  private static class CountComparator implements Comparator
  {
    /**
     * Orders by matchCount descending, then by score descending compared in truncated hundredths,
     * so scores 0.514 and 0.519 are treated as equal.
     */
    public int compareByCount(Candidate o1, Candidate o2)
    {
      if (o1.matchCount > o2.matchCount)
        return -1;
      else if (o1.matchCount < o2.matchCount)
        return 1;
      else
        return (int) (o2.score*100) - (int) (o1.score*100);
    }

    public int compare(Object o1, Object o2)
    {
      return compareByCount((Candidate) o1, (Candidate) o2);
    }
  }

  /**
   * Orders by score descending, and equal scores by matchCount descending.
   */
  private static class ScoreComparator implements Comparator
  {
    public int compareByScore(Candidate o1, Candidate o2)
    {
      if (o1.score > o2.score)
        return -1;
      else if(o1.score == o2.score)
          return o2.matchCount - o1.matchCount;
      else
        return 1;
    }

    public int compare(Object o1, Object o2)
    {
      return compareByScore((Candidate) o1, (Candidate) o2);
    }
  }
  /**
   * Compares two floors by how many signal levels each tracked beacon supports them at, stores
   * each floor's hits divided by the tracked-beacon count as its score, and returns the floor with
   * more hits, favoring first on a tie. The binary searches need both beacon lists sorted by BTLE
   * id.
   */
  private static Candidate pickBetterCandidate(Candidate first, Candidate second, List<TrackedBeacon> trackedBeacons) {
	    int firstHits = 0, secondHits = 0;
	    for (TrackedBeacon b : trackedBeacons) {
	        if(b.getSmoothedValue()+rssiOffset<minRssiLevel)
	            continue;
	        int firstIndex = Collections.binarySearch(first.floor.beaconList, b.beacon, new Beacon.ByBTLEIdComparator());
	        int secondIndex = Collections.binarySearch(second.floor.beaconList, b.beacon, new Beacon.ByBTLEIdComparator());
		    // Eleven threshold steps from -50 to -100; a stronger beacon passes more steps, so
		    // strong beacons weigh more. Example: a smoothed -70 becomes -55 with the offset and
		    // passes steps 45 down to 0, ten steps in all.
		    for (int diff = 50; diff >= 0; diff -= 5) {
	    		if(b.getSmoothedValue()+rssiOffset<minRssiLevel+diff)
	                continue;
	    		int firstFound = firstIndex;
	    		int secondFound = secondIndex;
		        // Continuing the example, if the beacon has maxValue -60 on the first floor only,
		        // steps 40 to 0 count it: one hit for being present and one more for being
		        // exclusive, 18 hits in all.
		        if (firstFound >= 0) {
		            if (first.floor.beaconList.get(firstFound).maxValue < minRssiLevel+diff)
		                firstFound = -1;
		            else
		            	firstHits++;
		        }
		        if (secondFound >= 0) {
		            if (second.floor.beaconList.get(secondFound).maxValue < minRssiLevel+diff)
		                secondFound = -1;
		            else
		            	secondHits++;
		        }
		        if (firstFound < 0 || secondFound < 0) {
		            // 한층에만 비콘이 겹칠경우 그 층이 실제 층일 확률이 높다
		            if (firstFound >= 0 || secondFound >= 0) {
		                // A floor without a match holds -1 here, so the larger index marks the
		                // only floor that has the beacon.
		                if (firstFound > secondFound)
		                    firstHits++;
		                else if (secondFound > firstFound)
		                    secondHits++;
		            }
		        }
	    	}
	    }
	    // A floor with no matched beacon in buildCandidates gets a zero score, whatever the ladder
	    // counted.
	    if (first.matchCount == 0) firstHits = 0;
        if (second.matchCount == 0) secondHits = 0;
	    first.score = ((double)firstHits / (double)trackedBeacons.size());
	    second.score = ((double)secondHits / (double)trackedBeacons.size());

        Candidate c = null;
        if (firstHits < secondHits) {
            c = second;
        } else {
            c = first;
        }
        return c;
	}
  
  static boolean isFreedomAdjusted(){
	  return freedomAdjusted;
  }
  
  /**
   * Picks a floor with the configured method, then applies region rules in this order: forced
   * floor for mode 8192, the second-region trace factor, third-region tuning from label values,
   * and finally GPS floor-layer switching from the given regions.
   */
  static FloorResult locate(Building building, List<TrackedBeacon> trackedBeacons,List<LocationRegion> regions) {
    FloorResult result;
    if(useScoreMethod)
      result = locateByScore(building, trackedBeacons);
    else
      result = locateByLevel(building, trackedBeacons);
    if (sails.checkMode(8192)){
    	result.floor = defaultFloor;
    	return result;
    }
    // The trace factor ends at 0.5 if any second region on the current floor contains the position
    // and at 55 otherwise; it is left unchanged while the coordinates are NaN.
    if(sails!=null && sails.locationManager.secondRegions.size()!=0 && !Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude())){
	    for(LocationRegion region:sails.locationManager.secondRegions){
	    	if(sails.getFloorNumber()==region.floor.floorId && region.isInRegion(sails.getLongitude(), sails.getLatitude())){
			  sails.locationManager.traceEngine.regionFactor=0.5f;		
	    		break;
	    	} else
			  sails.locationManager.traceEngine.regionFactor=55;
	    }
    }
    // Third regions carry tuning values in their label; inside one, the floor comes from the
    // beacon result when it is in the building, otherwise from the region.
    if(sails!=null && sails.locationManager.thirdRegions.size()!=0){
    	boolean isSet = false;
    	LocationRegion currentRegion = null;
    	try{
		    for(LocationRegion region:sails.locationManager.thirdRegions){
		    	if(sails.getFloorNumber()==region.floor.floorId && !Double.isNaN(sails.getLongitude()) && !Double.isNaN(sails.getLatitude()) && region.isInRegion(sails.getLongitude(), sails.getLatitude())){
		    		currentRegion = region;
		    		isSet = true;
		    		break;
		    	}
		    }
		    if(isSet){
			    float position_accuracy=0.0f;
			    float angle_coefficient=0.0f;
			    float floor_diff=0.0f;
			    float least_number_matches=0.0f;
			    float number_beacons_considered=0.0f;
			    float beacon_valid_threshold=0.0f;
			    float new_segment_threshold=0.0f;
				float offset_angle=0.0f;
				int max_mag_angle=0;
			    boolean freedom=false;
			    // The label holds comma-separated tuning values for this region
			    if(currentRegion.label.length()!=0){
			    	// A field that fails to parse ends parsing there: for "1.2,abc" the scale
			    	// becomes 1.2 and every later field stays 0.
			    	try{
				    	// Whitespace is removed before splitting, so "1.2, 30" yields "1.2" and
				    	// "30"; an empty field keeps that value at 0, which reads as not set.
				    	String label = currentRegion.label.replaceAll("\\s","");
				    	String[] freedoms = label.split(",");
				    	for(int index = 0; index < freedoms.length; index++){
				    		String str = freedoms[index];
				    		if(index==0){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			// Both flags are false only before wifiAvailable is forced true
				    			// below, so in the shown code the scale from before entering the
				    			// region is saved once and later in-region calls do not overwrite
				    			// it.
				    			if(!sails.locationManager.wifiAvailable && !sails.locationManager.gpsAvailable){
				    				savedScore=sails.locationManager.traceEngine.scale;
				    			}
				    			// The scale is written on every call inside the region, not only
				    			// on entry.
				    			sails.locationManager.traceEngine.scale =Float.parseFloat(str);
				    		} else if(index ==1){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			position_accuracy = Float.parseFloat(str);
				    		} else if(index ==2){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			angle_coefficient = Float.parseFloat(str);
				    		} else if(index ==3){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			floor_diff = Float.parseFloat(str);
				    		} else if(index ==4){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			least_number_matches = Float.parseFloat(str);
				    		} else if(index ==5){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			number_beacons_considered = Float.parseFloat(str);
				    		} else if(index ==6){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			beacon_valid_threshold= Float.parseFloat(str);
				    		} else if(index ==7){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			new_segment_threshold= Float.parseFloat(str);
				    		} else if(index ==8){
				    			// Any value other than empty or "0" turns freedom on.
				    			if(str.length()<=0 || " ".equals(str) || "0".equals(str) ) continue;
				    			freedom=true;
				    		}else if(index == 9){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			offset_angle = Float.parseFloat(str);
				    		}else if(index == 10){
				    			if(str.length()<=0 || " ".equals(str) ) continue;
				    			// This field goes through Integer.parseInt, so a value such as
				    			// "45.0" fails and goes to the NumberFormatException handler.
				    			max_mag_angle = Integer.parseInt(str);
				    		}
				    	}
			    	} catch(NumberFormatException e){
			    		e.printStackTrace();
			    	}
			    }
				// Values are applied only on entering a different region; resetToDefaults first
				// clears the previous region's values, so a field left at 0 falls back to its
				// default.
				if(currentRegion!=FloorLocator.currentRegion){
					resetToDefaults();
					FloorLocator.currentRegion = currentRegion;
					Log.e("SAILS","set freedom parameters");
					if(position_accuracy!=0&&sails.locationManager.gpsLocation!=null){
							sails.locationManager.gpsLocation.accuracyThreshold = position_accuracy;
					}
					if(angle_coefficient!=0&&sails.mapView!=null&&sails.mapView.getRoutingManager()!=null) {
						sails.mapView.getRoutingManager().isSetPathLockRange = true;
						sails.mapView.getRoutingManager().pathLockRange = angle_coefficient;
					}
					if(least_number_matches!=0) minMatchCount = (int)least_number_matches;
					if(number_beacons_considered!=0)minBeaconCount = (int)number_beacons_considered;
					//read in floor diff max difference
					if(floor_diff!=0)
						maxFloorDiff = (int)floor_diff;
					if(beacon_valid_threshold!=0)
						rssiThreshold = (int)beacon_valid_threshold;
					if(new_segment_threshold!=0){
						sails.locationManager.locationFilter.radius = new_segment_threshold;
					}
					if(freedom)
						freedomAdjusted=true;
					if(offset_angle!=0.0F){
						sails.locationManager.headingFilter.headingBias=offset_angle;
					    Log.e("sails","offset_angle  11111111 "+offset_angle);
					}
					if(max_mag_angle!=0){
						sails.locationManager.headingFilter.maxJump=max_mag_angle;
				    	Log.e("sails","max_mag_agnle  11111111 "+max_mag_angle);
					}
					// Re-seeding the location filter at the current position and expiring its
					// samples keeps samples gathered under the old settings from pulling the new
					// estimate.
					sails.locationManager.locationFilter.setPosition(sails.getLatitude(), sails.getLongitude());
					sails.locationManager.locationFilter.expireSamples();
				}
				sails.locationManager.wifiAvailable = true;
				Log.e("sails","deadnocking true");
				if(result!=null&&result.inBuilding){
					Log.e("sails","floor:"+result.floor.category);
					return result;
				}
				return new FloorResult(0, currentRegion.floor, 1.0f, true);
		    }
		} catch(NumberFormatException e){
			e.printStackTrace();
		}
		// This runs before wifiAvailable is cleared, so on the first call after leaving the region
		// the flag is still true from the in-region pass and the saved scale is restored.
		if((sails.locationManager.wifiAvailable||sails.locationManager.gpsAvailable) && savedScore!=0){
			sails.locationManager.traceEngine.scale=savedScore;
			savedScore=0;
			sails.locationManager.locationFilter.setPosition(sails.getLatitude(), sails.getLongitude());
			sails.locationManager.locationFilter.expireSamples();
    	}
    	// Outside every third region the defaults are reapplied and logged on each call.
    	resetToDefaults();
		sails.locationManager.wifiAvailable = false;
		Log.e("sails","deadnocking false");
    }
    // With no regions to check, GPS use can still keep the last known floor while the position
    // lies inside the map view.
    if(sails==null||regions==null||regions.size()==0)
    {
    	if(sails.isUseGPS()){
	      double longitude = sails.getLongitude();
	      double latitude = sails.getLatitude();
	      if(sails.locationManager.lastKnownFloor!=null && !Double.isNaN(longitude)&&!Double.isNaN(latitude)&&sails.mapView!=null){
	    	  if(sails.mapView.isInMap(new GeoPoint(latitude, longitude)))
		    	  return new FloorResult(0,sails.locationManager.lastKnownFloor,1.0f,true);
	      }
    	}
      return result;
    }
    String currenFloor = sails.getFloor();
    boolean manualSet = false;
    if(!Double.isNaN(sails.getLongitude())&&!Double.isNaN(sails.getLatitude())&&sails.locationManager.lastKnownFloor!=null){
	    for (LocationRegion region : regions) {
	      // First pass: a flagged region under mode 2048 that holds the position and belongs to a
	      // different floor switches the GPS floor layer, at most once per
	      // FLOOR_SWITCH_INTERVAL_MS.
	      if (region.flagTwo&&sails.checkMode(2048)&&region.isInRegion(sails.getLongitude(), sails.getLatitude())
	    		  &&!sails.locationManager.lastKnownFloor.dirName.equals(region.floor.dirName)&&(System.currentTimeMillis() - lastFloorSwitchTime) > FLOOR_SWITCH_INTERVAL_MS) {
				sails.setGPSFloorLayerInternal(region.floor.dirName);
				lastFloorSwitchTime = System.currentTimeMillis();
				manualSet = true;
	        break;
	      }
	    }
	    if(!manualSet){
		    for (LocationRegion region : regions) {
		      // Second pass: a region on the currently shown floor that holds the position
		      // replaces the beacon result's floor with the region's floor.
		      if (region.floor.dirName.equals(currenFloor)&&region.isInRegion(sails.getLongitude(), sails.getLatitude())){
		    	  if(result.floor!=null)
		    		  result.floor = region.floor; 
		    	  manualSet = true;
		        break;
		      }
		    }
	    }
    }
    // Outside every region, fall back to the target floor layer
    if(!manualSet && sails.regionTarget.length()!=0 && sails.locationManager.lastKnownFloor!=null
    		&& sails.checkMode(2048)
    		&& !sails.locationManager.lastKnownFloor.dirName.equals(sails.regionTarget)
    		&& (System.currentTimeMillis() - lastFloorSwitchTime) > FLOOR_SWITCH_INTERVAL_MS){
    	// The switch is throttled by the same interval as the region-driven switch above.
    	sails.setGPSFloorLayerInternal(sails.regionTarget);
    	lastFloorSwitchTime = System.currentTimeMillis();
    }
    return result;
  }

  /**
   * Undoes every value a tuning region can set and clears currentRegion, so the next in-region
   * call in locate applies its label again.
   */
  static void resetToDefaults(){
	  Log.e("SAILS","set to default parameters");
	  currentRegion = null;
	  
	if(sails.locationManager.gpsLocation != null)
	    sails.locationManager.gpsLocation.accuracyThreshold = 35.0f;
	  if(sails.mapView!=null&&sails.mapView.getRoutingManager()!=null) {
		  sails.mapView.getRoutingManager().isSetPathLockRange = false;
		  sails.mapView.getRoutingManager().pathLockRange = PathRoutingManager.defaultPathLockRange;
	  }
	  minMatchCount = defaultFloorMin;
	  minBeaconCount = defaultMinBeacons;
	  maxFloorDiff = defaultThreshold;
	  rssiThreshold = DEFAULT_THRESHOLD;
	  if (sails.locationManager.locationFilter != null)
		  sails.locationManager.locationFilter.radius = LocationEstimator.defaultRadius;
	  sails.locationManager.headingFilter.headingBias=0;
	  sails.locationManager.headingFilter.maxJump=0;
	  freedomAdjusted = false;
  }
  
  /**
   * Scores each floor by the beacons heard on it, weighting earlier list entries more: a beacon at
   * rank r adds (maxValue + 100) × (8 − r). Example: maxValue -60 at rank 0 adds 320, and the same
   * beacon at rank 6 adds 80.
   */
  public static SparseArray<Double> scoreFloors(Building building, List<TrackedBeacon> beaconList) {
    if (building.beaconFloors == null) {
      buildBeaconIndex(building);
    }
    SparseArray<Double> floorScores = new SparseArray<Double>();
    int rank = 0;
    for (TrackedBeacon b : beaconList) {
      SparseArray<Double> floorMap = building.beaconFloors.get(b.beacon.btleId);
      if (floorMap != null) {
        for (int i = 0; i < floorMap.size(); i++) {
          int floorId = floorMap.keyAt(i);
          // Rank counts every processed beacon, including ones missing from the index, so an
          // unknown beacon still lowers the weight of the ones after it.
          double value = (floorMap.valueAt(i) + 100) * (8 - rank);

          Double prev = floorScores.get(floorId);
          // A maxValue below -100 would give a negative contribution, so it is clamped to zero.
          if (value < 0) {
            value = 0;
          }
          if (prev == null) {
            floorScores.put(floorId, value);
          } else {
            floorScores.put(floorId, prev + value);
          }
        }
      }
      // Weigh at most nine beacons, by rank
      if (++rank > 8) {
        // The ninth beacon has rank 8 and weight 0, so in effect at most eight beacons add to the
        // scores.
        break;
      }
    }
    return floorScores;
  }
  
  /**
   * Turns the per-call best floor into a vote that builds up over time: the winner gains 1.5 up to
   * 9, every other floor loses one point per second since the last vote down to 0, and the floor
   * with the most votes is returned.
   */
  static FloorResult locateByScore(Building bld, List<TrackedBeacon> beaconList) {
    boolean inThisBuilding = isInThisBuilding(bld, beaconList);
    if (!inThisBuilding) {
      Log.i("Not in this building", Boolean.toString(inThisBuilding));
      return new FloorResult(0, null, 0, false);
    }
    SparseArray<Double> rawSplitScores = scoreFloors(bld, beaconList);
    if (rawSplitScores.size() == 0) {
      return new FloorResult(0, null, 0, false);
    }

    int bestSplit = rawSplitScores.keyAt(0);
    // Double.MIN_VALUE is the smallest positive double, so when every score is 0 the lowest floor
    // id, key 0 of the sorted SparseArray, stays the pick.
    double bestVal = Double.MIN_VALUE;
    for (int i = 0; i < rawSplitScores.size(); i++) {
      double valAtI = rawSplitScores.valueAt(i);
      if (valAtI > bestVal) {
        bestVal = valAtI;
        bestSplit = rawSplitScores.keyAt(i);
      }
    }

    boolean found = false;
    double timeNow = System.currentTimeMillis() / 1000.0;
    for (int i = 0; i < bld.floorVotes.size(); i++) {
      double prevScore = bld.floorVotes.valueAt(i);
      int id = bld.floorVotes.keyAt(i);
      double newScore;
      if (id == bestSplit) {
        newScore = prevScore + 1.5;
        if (newScore > 9) newScore = 9;
        found = true;
      } else {
        // Example: floor 3 holds 4.0 and floor 2 first wins now, entering at 2.0; one second later
        // floor 3 is at 3.0 and still leads, and after another second floor 2 has 3.5 against 2.0
        // and takes over.
        double decay = timeNow - bld.lastVoteTime / 1000.0;
        newScore = prevScore - decay;
        if (newScore < 0) newScore = 0;
      }
      bld.floorVotes.setValueAt(i, newScore);
    }
    // A floor that first becomes best enters at 2.0 after the update loop, so it gets no +1.5 on
    // this call; its fingerprints start loading so they can be ready if it wins.
    if (!found) {
      bld.floorVotes.put(bestSplit, 2.0);

      // Load this floor's data in case we need it later
      for (MapDataBase mapData : bld.floors) {
        if (mapData.floorId == bestSplit && !mapData.isReady()) {
          try {
            mapData.loadFingerprintsAsync(null);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    // Strict comparison keeps the earliest key on a tie, so equal votes go to the lowest floor id.
    int finalBestSplit = bld.floorVotes.keyAt(0);
    double finalBestVal = bld.floorVotes.valueAt(0);
    for (int i = 0; i < bld.floorVotes.size(); i++) {
      double valAtI = bld.floorVotes.valueAt(i);
      if (finalBestVal < valAtI) {
        finalBestVal = valAtI;
        finalBestSplit = bld.floorVotes.keyAt(i);
      }
    }
    MapDataBase mapData = null;
    int index = 0;
    // If no floor has the winning id, mapData stays null and index ends at the floor count.
    for (MapDataBase curMapData : bld.floors) {
      if (curMapData.floorId == finalBestSplit) {
        mapData = curMapData;
        break;
      }
      index++;
    }
    // Stamped after the decay, so the next call decays only by the time between the two calls.
    bld.lastVoteTime = System.currentTimeMillis();
    FloorResult result = new FloorResult(index, mapData, 1, true);
    return result;
  }
  
  /**
   * Chooses a floor by matching and keeps the previous choice until its confidence decays: elapsed
   * time since the last call lowers confidence, while a tied match lead or the old floor still
   * ranking first raises it.
   */
  static FloorResult locateByLevel(Building bld, List<TrackedBeacon> beaconList) {
    long costTime = System.currentTimeMillis() - lastCallTime;
    lastCallTime = System.currentTimeMillis();
    debugLog="NOT IN THIS BUILDING";
    boolean inThisBuilding = isInThisBuilding(bld, beaconList);

    if (!inThisBuilding) {
      Log.i("Not in this building", Boolean.toString(inThisBuilding));
      return new FloorResult(0, null, 0, false);
    }
    // A fixed floor on the building skips detection
    if(bld.getDefaultFloor()!=null){
    	// The index is the position of the default floor in bld.floors, or the floor count if it
    	// is not among them.
    	int index = 0;
	    for (MapDataBase curMapData : bld.floors) {
	        if (curMapData == bld.getDefaultFloor()) {
	          break;
	        }
	        index++;
	    }
	    return new FloorResult(index, bld.getDefaultFloor(), 0, true);
    }
    List<Candidate> candidates = buildCandidates(bld, beaconList);
    // Candidates go in descending score order, ties broken by match count, so index 0 is the
    // preferred floor.
    Collections.sort(candidates, new ScoreComparator());
    
    // The debug text reports the previous choice, since lastResult is not yet updated for this
    // call.
    if (lastResult!=null) {
      debugLog += "Choose:" + floorLabel(lastResult.floor.floorId) + "\r\n";
      debugLog += "possiblity:" + Math.round(lastResult.confidence * 100) / 100f;
      if(activity!=null&&logView!=null){
	      activity.runOnUiThread(
	              new Runnable() {
	                  public void run() {
	                	  logView.setText(debugLog);
	                  }
	              });
      }
    }
    	  
    if (candidates.size() == 0) {
      return new FloorResult(0, null, 0, false);
    } else if (candidates.size() == 1) {
        // A single floor with one match or none that also lists access points is treated as
        // undecided and reported as not in the building.
        if (candidates.get(0).matchCount <= oneCount && candidates.get(0).floor.apList.size() >= oneCount){
          // Still can't tell
          return new FloorResult(0, null, 0, false);
        } else {
          // Load the floor's data if it isn't ready
          if (!candidates.get(0).floor.isReady()) {
            try {
              candidates.get(0).floor.loadFingerprintsAsync(null);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          lastResult = new FloorResult(candidates.get(0).index, candidates.get(0).floor, 1, true);
          lastResult.confidence = 1;
          return lastResult;
        }
    }
    if (!candidates.get(0).floor.isReady()) {
      try {
        candidates.get(0).floor.loadFingerprintsAsync(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The first decided result is taken directly at full confidence.
    if(lastResult==null){
    	lastResult = new FloorResult(candidates.get(0).index, candidates.get(0).floor, candidates.get(0).matchCount, true);
    	lastResult.confidence = 1;
        return lastResult;
    }    lastResult.confidence -= (float)costTime/timeoutMs;
    for(Candidate c:candidates){
	    if(c.floor == lastResult.floor){
	    }
    }
    // Example with calls 700 ms apart, a ratio of 0.2: if another floor leads with more matches,
    // confidence drops by 0.2 per call and the choice changes after about four calls; if the top
    // two match counts tie, the net drop is 0.08 per call; if the old floor ranks first,
    // confidence goes up and is capped at 1.
    int matchCount = candidates.get(0).matchCount-candidates.get(1).matchCount;
    if (matchCount<=0)
    	lastResult.confidence+=0.6*(float)costTime/timeoutMs;
    if(candidates.get(0).floor==lastResult.floor)
    	lastResult.confidence+=2*(float)costTime/timeoutMs;
    if(lastResult.confidence>1)
    	lastResult.confidence = 1;
    if(lastResult.confidence>0.2)
    	return lastResult;
    // The order is unchanged since the earlier sort, so the new result is the top-scoring
    // candidate, stored with full confidence.
    Collections.sort(candidates, new ScoreComparator());
    lastResult = new FloorResult(candidates.get(0).index, candidates.get(0).floor, candidates.get(0).matchCount, true);
    lastResult.confidence = 1;
    return lastResult;
  }

  static boolean isOutOfBuilding()
  {
    return outOfBuildingFlag;
  }
  
  /**
   * Returns true when a tracked beacon of this building is stronger than rssiThreshold, or when at
   * least minBeaconCount beacons are above maxFloorDiff. It also updates the out-of-building flag
   * with hysteresis.
   */
  static boolean isInThisBuilding(Building bld, List<TrackedBeacon> beaconList) {
    int floorIndex = 0;
    int beaconCount = 0;
    boolean weakSignal = false;
    for (TrackedBeacon b : beaconList) {
      // Binary search needs bld.beacons sorted by BTLE id; beacons of other buildings are skipped.
      int idx = Collections.binarySearch(bld.beacons, b.beacon, new Beacon.ByBTLEIdComparator());
      if (idx >= 0) {
        if (bld.beacons.get(idx).maxValue > minRssi && b.getSmoothedValue() > minRssi) {
          floorIndex++;
        }
        if (b.getSmoothedValue() > rssiThreshold) {
          weakSignal = true;
        }
        if (b.getSmoothedValue() > maxFloorDiff) {
          beaconCount++;
        }
        // The early stop can leave beaconCount at exactly minBeaconCount, which still satisfies
        // every later comparison that uses it.
        if (floorIndex > maxStrongBeacons && beaconCount >= minBeaconCount) {
          break;
        }
      }
    }

    // The hysteresis runs at most once per second, so a toggle needs five consecutive qualifying
    // checks, at least about five seconds.
    if (System.currentTimeMillis() - lastFloorCheckTime > 1000) {
      lastFloorCheckTime = System.currentTimeMillis();
      // Counts toward a flip when out and at least minBeaconCount beacons are seen, or when in and
      // at most minMatchCount beacons are seen; any other reading resets the count.
      if (outOfBuildingFlag && beaconCount >= minBeaconCount || !outOfBuildingFlag && beaconCount <= minMatchCount) {
        floorChangeCount++;
      } else {
        floorChangeCount = 0;
      }
      if (floorChangeCount >= maxToggleCount) {
        outOfBuildingFlag = !outOfBuildingFlag;
        floorChangeCount = 0;
      }
    }
    // A beacon above rssiThreshold settles the question immediately and cancels any pending
    // toggle.
    if (weakSignal) {
      floorChangeCount = 0;
      outOfBuildingFlag = false;
      return true;
    }
    return beaconCount >= minBeaconCount;
  }

  /**
   * Builds one candidate per floor in floor order, with the count of tracked beacons at -100 or
   * stronger that the floor lists with maxValue above -100, then scores them through
   * pickBetterCandidate and records a debug summary. The floor list must not be empty, because
   * candidates.get(0) is read unconditionally.
   */
  static List<Candidate> buildCandidates(Building bld, List<TrackedBeacon> beaconList) {
    List<Candidate> candidates = new ArrayList<Candidate>();
    int index = 0;
    for (MapDataBase floor : bld.floors) {
      int mc = 0;
      
      for (TrackedBeacon b : beaconList) {
        if(b.getSmoothedValue()<minRssi)
          continue;
        int idx = Collections.binarySearch(floor.beaconList, b.beacon, new Beacon.ByBTLEIdComparator());
        if (idx >= 0) {
          if (floor.beaconList.get(idx).maxValue > minRssi) {
            mc++;
          }
          
        }
      }
      Candidate candidate = new Candidate(index, floor);
      candidate.matchCount = mc;
      candidates.add(candidate);
      index++;
    }
    
    
    // Chained pairwise comparison keeps the running winner against each next floor; every
    // comparison rewrites both scores, and since the inputs are the same, a floor's score does not
    // change when it is compared again.
    Candidate c = candidates.get(0);
    for (int pos = 0; pos < candidates.size(); pos++) {
        if (pos == candidates.size()-1) break;
        Candidate next = candidates.get(pos+1);
        c = pickBetterCandidate(c, next, beaconList);
    }
    // The margin is the winner's score minus the best score of any other floor, written only to
    // the debug text.
    double currentScore = c.score;
    double maxScore = 0;
    debugLog="LEVEL2 MATCHED\r\n";
    for(int i=0;i<candidates.size();i++) {
        if(candidates.get(i).score>maxScore && c.floor!=candidates.get(i).floor)
    	    maxScore=candidates.get(i).score;
    	debugLog+=floorLabel(candidates.get(i).floor.floorId) + 
    			" mc:" + candidates.get(i).matchCount + " score:" + ((double)Math.round((double)candidates.get(i).score*100)/100) + "\r\n";
    }
    debugLog+="Difference:" + (double)Math.round((currentScore-maxScore)*100.0)/100.0 + "\r\n";
    return candidates;
  }
}
