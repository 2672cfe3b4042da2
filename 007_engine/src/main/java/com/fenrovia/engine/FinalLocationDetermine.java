/*
 * Fuses walking steps with Wi-Fi, beacon and GPS fixes into one latitude/longitude estimate, using
 * a one-number variance filter. Step methods move the target position along the current heading
 * and grow the covariance. Measurement methods blend a fix into the target, weighting each side by
 * its variance. A fix stamped earlier than the newest saved step is applied to the nearest saved
 * step, and the steps after it are replayed. A self-rescheduling Handler moves the displayed
 * position toward the target on each tick. While covariance is NaN no fix has been received, and
 * the step methods do nothing until the first measurement sets it.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FinalLocationDetermine {
    private static final String TAG = "FinalLocationDetermine"; 

    SAILSLocationManager mSAILSLocationManager;

    float direction = 0;
    float tracedirection = 0;

    float directionRef = 0;

    // -----------------------------------------------------------------------------------------
    // kalman filter variable
    double longitude = Double.NaN;
    /**
     * Displayed position, together with longitude above it; smoothRoutine moves it toward the
     * target. It stays NaN until the first check-in or direct assignment.
     */
    double latitude = Double.NaN;

    /**
     * Filter estimate: steps move it forward and measurements pull it toward the fix.
     */
    double targetLat = Double.NaN;
    double targetLon = Double.NaN;

	/**
	 * Scalar variance of the target, in the same units as a measurement's errDistance; NaN means
	 * not initialised. getAccuracy returns it unchanged.
	 */
	double covariance = Double.NaN;

	/**
	 * These noise values are static, so the setters change them for every instance. Each real step
	 * adds STEP_PROCESS_NOISE; virtual steps add one of the other two.
	 */
	private static double STEP_PROCESS_NOISE = 0.5;
	private static double STEP_VIRTUAL_PROCESS_NOISE = 2;
	private static double STEP_VIRTUAL_PROCESS_NOISE_LARGE = 10;
	public static void setStepVirtualProcessNoise(double meter) {
		STEP_VIRTUAL_PROCESS_NOISE = meter;
	}
	public static void setStepProcessNoise(double meter) {
		STEP_PROCESS_NOISE = meter;
	}
	/**
	 * A floor list whose first satellite reports an RSSI above this value decides the floor at
	 * once in btFloorDetermine.
	 */
	private static int BT_FLOOR_DIRECTASSIGN_THRESHOLD = -70;
	

	/**
	 * Weight kept by the old displayed position on each refresh tick. Its default of 0 makes the
	 * display jump straight to the target.
	 */
	private double smoothFactor;
	/**
	 * Used only when trace is not ready: the new target is 0.3 × old + 0.7 × measurement.
	 */
	private double targetsmoothFactor = 0.3;
    // -----------------------------------------------------------------------------------------

    // -----------------------------------------------------------------------------------------
    // floor switch variable
    private MapDataBase saveBeforeFloor;
	SAILS.SignalStatus saveSignalStatus = SAILS.SignalStatus.STATUS_UNAVAILABLE;
	    // -----------------------------------------------------------------------------------------
    
	// -----------------------------------------------------------------------------------------
	// last BTLE scan used for positioning
	List<Beacon> currentBTaplist = null; 
    /**
     * The last beacon scan and its RSSI values, kept as parallel lists sorted strongest first.
     */
    List<Double> currentBTPowerList = null;
	// -----------------------------------------------------------------------------------------
	
    FinalLocationDetermine(SAILSLocationManager inputClass)
    {
    	mSAILSLocationManager = inputClass;
    }

	/**
	 * Returns the filter to its uninitialised state, so the next check-in sets a fresh position.
	 * Saved steps are kept.
	 */
	void locationCleanRoutine()
	{
		covariance = Double.NaN;
		longitude = Double.NaN;
		latitude = Double.NaN;
		targetLat = Double.NaN;
		targetLon = Double.NaN;
	}

    /**
     * Variance given to a GPS fix that meets the accuracy requirement while deadnocking;
     * gpsCovariance starts from this value.
     */
    static double DEFAULT_DEADNOCKING_GPS_COVARIANCE = 30;

    // saved step state, used to replay the following steps after a delayed measurement is checked in
    class StepSaveInfo {
    	
    	/**
    	 * lon, lat and covariance hold the state before the step is applied, so a replay can
    	 * recompute the step from a corrected start. Direction and length are final because a
    	 * replay never changes them.
    	 */
    	public StepSaveInfo(long timeStamp, double lon, double lat, double direction, double stepLength, double covariance)
    	{
    		this.timeStamp = timeStamp;
    		this.direction = direction;
    		this.stepLength = stepLength;
    		this.lon = lon;
    		this.lat = lat;
    		this.covariance = covariance;
    	}
        long timeStamp;
        final double direction;
        final double stepLength;
        double lon;
        double lat;
        double covariance;
    }
    
    // maximum number of saved steps
    private final int stepSavedCount = 20;
    /**
     * Ordered oldest first and capped at stepSavedCount by removing index 0.
     */
    private List<StepSaveInfo> stepSaveLists = new ArrayList<StepSaveInfo>();
    /**
     * Wall-clock time in milliseconds of the last step that was accepted.
     */
    private long lastStepTimestamp = 0;
    public long getLastStepTimestamp()
    {
    	return lastStepTimestamp;
    }

	public double getAccuracy() {
		return covariance;
	}
    
    double gpsCovariance = DEFAULT_DEADNOCKING_GPS_COVARIANCE;
    
	/**
	 * Result of checkBoundary: whether the move crossed a boundary line, and the end point to use.
	 */
	class CollisionInfo {
    	boolean collsion = false;
    	double newLongitude;
    	double newLatitude;
    }

	/**
	 * Tests the move from (lon1, lat1) to (lon2, lat2) against the manager's boundary lines. If
	 * any line is crossed, it returns the crossing nearest the start, pulled back toward the
	 * start. Otherwise it returns the end point unchanged.
	 */
	private CollisionInfo checkBoundary(double lon1, double lat1, double lon2, double lat2)
    {
    	CollisionInfo mCI = new CollisionInfo();

    	double latmax,latmin,lonmin,lonmax;
    	
    	if (lat1 > lat2)
    	{
    		latmax = lat1;
    		latmin = lat2;
    	} else
    	{
    		latmax = lat2;
    		latmin = lat1;
    	}
    	
    	if (lon1 > lon2)
    	{
    		lonmax = lon1;
    		lonmin = lon2;
    	} else
    	{
    		lonmax = lon2;
    		lonmin = lon1;
    	}
    	
    	// Nearness is measured as |Δlon| + |Δlat| in degrees, not as a true distance.
    	double boundaryDistance = Double.MAX_VALUE;
    	mCI.collsion = false;
    	mCI.newLatitude = lat2;
    	mCI.newLongitude = lon2;
    	if (mSAILSLocationManager.boundaryLineList != null)
	    	for (SAILS.BoundaryLine mBL: mSAILSLocationManager.boundaryLineList)
	    	{
	    		// Skips any line that lies wholly on one side of the move's bounding box, so it
	    		// cannot cross the move.
	    		if (((mBL.lat1 < latmin) && (mBL.lat2 < latmin)) || ((mBL.lat1 > latmax) && (mBL.lat2 > latmax)) || ((mBL.lon1 < lonmin) && (mBL.lon2 < lonmin)) || ((mBL.lon1 > lonmax) && (mBL.lon2 > lonmax)))
	    		{
	
	    		} else
	    		{
		        	double m1 = ( lat2 - lat1 ) / ( lon2 - lon1 ); 
		            double m2 = ( mBL.lat2 - mBL.lat1 ) / ( mBL.lon2 - mBL.lon1 ); 
		        	
		            // Solves lat1 + m1(x − lon1) = mBL.lat1 + m2(x − mBL.lon1) for x, the
		            // longitude where the two lines meet; y is the matching latitude.
		            double x = ( mBL.lat1 - lat1 - m2 * mBL.lon1 + m1 * lon1 ) / ( m1 - m2 ); 
		            double y = m1 * ( (double)x - lon1 ) + lat1; 
		    		
		            // A crossing counts only if it falls strictly inside the move's bounding box.
		            if (((x > lonmin) && (x < lonmax)) && ((y > latmin) && (y < latmax)))
		    		{
		    			mCI.collsion = true;
		                if(((double)Math.abs(x - lon1) + (double)Math.abs(y - lat1)) < boundaryDistance)
		                {
		                	boundaryDistance = (double)Math.abs(x - lon1) + (double)Math.abs(y - lat1);
		                	// Pulls the crossing back toward the start by backoffdis along the
		                	// unit vector (x − lon1, y − lat1) / length, so the returned point
		                	// stays on the start's side of the line.
		                	double backoffdis = 0.0001 / mSAILSLocationManager.getMapScale();
		       	   	        mCI.newLongitude = x - backoffdis *  (x - lon1) / (Math.sqrt(Math.pow((double)(y - lat1), (double)2.0) + Math.pow((double)(x - lon1), (double)2.0))); 
		       	   	        mCI.newLatitude = y - backoffdis *  (y - lat1) / (Math.sqrt(Math.pow((double)(y - lat1), (double)2.0) + Math.pow((double)(x - lon1), (double)2.0))); 
		                }
		    		}
	    		}
	    	}
    	
    	return mCI;
    }

    /**
     * Returns false while on stairs if the floor differs from the one recorded before the switch.
     * When the floor is not changing it records the current floor and returns true.
     */
    private boolean stairSwitchInitialCheck()
    {
    
    	if (mSAILSLocationManager.switchfloorstatus == SAILSLocationManager.SwitchFloorStatus.NO_FLOOR_CHANGE)
    	{
    		// normal trajectory does not need stair check
        	saveBeforeFloor = mSAILSLocationManager.locatingMDB;
    		return true;
    	}
    	if ((mSAILSLocationManager.switchfloorstatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_DOWN) ||
    	 	 (mSAILSLocationManager.switchfloorstatus == SAILSLocationManager.SwitchFloorStatus.ON_STAIR_UP)
    	 		)
    		return saveBeforeFloor == mSAILSLocationManager.locatingMDB;
    	
    	return true;   	
    }
    /**
     * Order matters here. The stair gate runs first, then the deadnocking reset, then the NaN
     * guard. The pre-step state is saved before the target moves, so a later fix can be replayed
     * from this step.
     */
    void checkInOneStep(float stepLength)
    {
    	
    	if (!stairSwitchInitialCheck())
    		return;
    	
    	// With the reset, each deadnocking step leaves covariance at 3.0 + 0.5 = 3.5.
    	if ((mSAILSLocationManager.deadnocking || mSAILSLocationManager.forceDeanocking) && !Double.isNaN(covariance))
		{
			// while deadnocking, the covariance is reset to a fixed value
			covariance = 3.0;			
		}
    	
    	if (Double.isNaN(covariance))
    		return;
    	
    	lastStepTimestamp = System.currentTimeMillis();
    	StepSaveInfo ssi = new StepSaveInfo(lastStepTimestamp, targetLon, targetLat, mSAILSLocationManager.getDirection(), stepLength, covariance);
    	stepSaveLists.add(ssi);
    	if (stepSaveLists.size() > stepSavedCount)
    	{
    		stepSaveLists.remove(0);
    	}
    	
    	// Earth's equatorial radius in metres, used in the standard destination-point formula.
    	final double R = 6378137;
    	// The step is scaled by the map scale before its angle is found. Angular distance is d =
    	// stepLength / R.
    	stepLength *= mSAILSLocationManager.getMapScale(); 	   	   
    	// Bearing in degrees clockwise from north: 0 moves north, because it adds cos(0) to
    	// latitude, and 90 moves east.
    	double direction =  Math.toRadians(mSAILSLocationManager.getDirection());
	 	double lat1 = Math.toRadians(targetLat);
	 	double lon1 = Math.toRadians(targetLon);
	 	
	 	// Example: a 0.7 m step north with map scale 1 gives d = 0.7 / 6378137 ≈ 1.1e-7 rad.
	 	// Latitude then rises by about 6.3e-6 degrees.
	 	double lat2 = Math.asin( Math.sin(lat1)*Math.cos(stepLength/R) +   
	 	        Math.cos(lat1)*Math.cos(direction)*Math.sin(stepLength/R) );  	 	
	 	double lon2 = lon1 + Math.atan2(Math.cos(lat1)*Math.sin(direction)*Math.sin(stepLength/R),   
	 	                     Math.cos(stepLength/R)-Math.sin(lat1)*Math.sin(lat2)); 	 
	 	targetLat = Math.toDegrees( lat2);
	 	targetLon = Math.toDegrees( lon2);	

		// Each real step adds uncertainty, so later fixes pull harder on the estimate.
		covariance += STEP_PROCESS_NOISE;
	 	
    }
    
    /**
     * Unlike checkInOneStep, this method runs the deadnocking reset before the stair gate, so the
     * reset happens even when the step is then rejected.
     */
    void checkInOneTraceStep(float stepLength)
    {
    	// same as checkInOneStep, but using the trace direction
    	
    	if ((mSAILSLocationManager.deadnocking || mSAILSLocationManager.forceDeanocking) && !Double.isNaN(covariance))
		{
			// while deadnocking, the covariance is reset to a fixed value
			covariance = 3.0;			
		}
    	
    	if (!stairSwitchInitialCheck())
    		return;
    	
    	if (Double.isNaN(covariance))
    		return;
    	
    	lastStepTimestamp = System.currentTimeMillis();
    	// Saves the trace heading, so a replay of this step uses the same heading.
    	StepSaveInfo ssi = new StepSaveInfo(lastStepTimestamp, targetLon, targetLat, mSAILSLocationManager.getTraceDirection(), stepLength, covariance);
    	stepSaveLists.add(ssi);
    	if (stepSaveLists.size() > stepSavedCount)
    	{
    		stepSaveLists.remove(0);
    	}
    	
    	final double R = 6378137;
    	stepLength *= mSAILSLocationManager.getMapScale(); 	   	   
    	double direction =  Math.toRadians(mSAILSLocationManager.getTraceDirection());
	 	double lat1 = Math.toRadians(targetLat);
	 	double lon1 = Math.toRadians(targetLon);
	 	
	 	double lat2 = Math.asin( Math.sin(lat1)*Math.cos(stepLength/R) +   
	 	        Math.cos(lat1)*Math.cos(direction)*Math.sin(stepLength/R) );  	 	
	 	double lon2 = lon1 + Math.atan2(Math.cos(lat1)*Math.sin(direction)*Math.sin(stepLength/R),   
	 	                     Math.cos(stepLength/R)-Math.sin(lat1)*Math.sin(lat2)); 	 
	 	targetLat = Math.toDegrees( lat2);
	 	targetLon = Math.toDegrees( lon2);	

	 	covariance += STEP_PROCESS_NOISE;
    }

    /**
     * Virtual steps leave the position unchanged and only widen the covariance, by 2 by default.
     */
    void checkInVirtualOneStep()
    {
    	covariance += STEP_VIRTUAL_PROCESS_NOISE;
    }
    
    /**
     * Widens the covariance by 10 by default, more than a virtual step, when the heading is not
     * being followed.
     */
    void checkInVirtualOneStepWithoutFollowingHeading()
    {
    	covariance += STEP_VIRTUAL_PROCESS_NOISE_LARGE;
    }
    
    /**
     * Recomputes where a saved step ends, starting from its stored (possibly corrected) position,
     * with the same formula as the live step. It does not modify ssi.
     */
    private SAILS.GeoNode checkInOneStepOnTimeStamp(StepSaveInfo ssi)
    {
    	final double R = 6378137;
    	double stepLength = ssi.stepLength;
    	stepLength *= mSAILSLocationManager.getMapScale(); 	   	   
    	double direction =  Math.toRadians(ssi.direction);
	 	double lat1 = Math.toRadians(ssi.lat);
	 	double lon1 = Math.toRadians(ssi.lon);
	 	
	 	double lat2 = Math.asin( Math.sin(lat1)*Math.cos(stepLength/R) +   
	 	        Math.cos(lat1)*Math.cos(direction)*Math.sin(stepLength/R) );  	 	
	 	double lon2 = lon1 + Math.atan2(Math.cos(lat1)*Math.sin(direction)*Math.sin(stepLength/R),   
	 	                     Math.cos(stepLength/R)-Math.sin(lat1)*Math.sin(lat2)); 	 
	 	lat1 = ssi.lat;
	 	lon1 = ssi.lon;
	 	lat2 = Math.toDegrees(lat2);
	 	lon2 = Math.toDegrees(lon2);
	 	
	 	return new SAILS.GeoNode(lon2, lat2);
    }
	/**
	 * Linear search for the saved step whose timestamp is nearest. With the strict <, a tie keeps
	 * the earlier entry. It returns null when no steps are saved.
	 */
	private StepSaveInfo findClosetTimeStampStepInfo(long timeStamp)
	{
		long diff = Long.MAX_VALUE;
		StepSaveInfo closetSsi = null;
		
		for (StepSaveInfo ssi : stepSaveLists)
		{
			long diff1 = Math.abs(timeStamp - ssi.timeStamp);
			if (diff1 < diff)
			{
				diff = diff1;
				closetSsi = ssi;
			}
		}
		
		return closetSsi;
	}    
    /**
     * Merges several Wi-Fi scans into one fingerprint. It first collects the distinct APs, keyed
     * by BSSID value plus SSID. It then averages the level of each AP the map database knows.
     * Finally it passes the APs, strongest first, to the sector locator.
     */
    void checkInScanResultForAverageRSSCompare(List<List<ScanResult>> scanResultLists)
    {
    	// compute average scanResult in scanResult lists
    	
		// lists are kept sorted by descending power through binary search insertion
    	List<WiFiAP> wifiaplist = new ArrayList<WiFiAP>();
    	List<Double> averagePowScanLists = new ArrayList<Double>();
		
		// firstly, collect all wifiap full list
		List<WiFiAP> allWifiapLists = new ArrayList<WiFiAP>();
		{
			
			for (List<ScanResult> scanResultList : scanResultLists)
			{
				for (int i = 0; i < scanResultList.size(); i++)
				{
					ScanResult scanResult = scanResultList.get(i);
					{
				    	// Two entries are the same AP only if both the converted BSSID and the
				    	// SSID match.
				    	long id = WiFiAP.BSSIDStringToLongInt(scanResult.BSSID);
				    	
				    	boolean found = false;
						for (WiFiAP wifi : allWifiapLists)
						{
							if (wifi.id == id)
								if (wifi.ssid.equals(scanResult.SSID))
								{
									found = true;
									break;
								}
						}
						
						if (found == false)
						{
							WiFiAP wiFiAP = new WiFiAP(id, scanResult.SSID);
							allWifiapLists.add(wiFiAP);
						}						
					}
				}
			}
		}
    	
		// then average the power of each known ap
		int Npower = allWifiapLists.size();
		for (int i = 0; i < Npower; i++)
		{
			// binarySearch needs locatingMDB.wifiapLists sorted in WiFiAP's own order. A negative
			// index means the database lacks the AP, which is then left out.
			int index = Collections.binarySearch(mSAILSLocationManager.locatingMDB.wifiapLists, new WiFiAP(allWifiapLists.get(i).id, allWifiapLists.get(i).ssid));
			if (index < 0)
				continue;
			
			double averagetemp = 0;
			int averageCount = 0;
			for (List<ScanResult> scanResults : scanResultLists)
			{
				for (int j = 0; j < scanResults.size(); j++)
				{
					ScanResult scanResult = scanResults.get(j);
					long temp_id = WiFiAP.BSSIDStringToLongInt(scanResult.BSSID);
					if (allWifiapLists.get(i).ssid.equals(scanResult.SSID) && (allWifiapLists.get(i).id == temp_id))
					{
						averagetemp += scanResult.level;
						averageCount++;
						// The break counts an AP at most once per scan. Example: −60 in scan 1,
						// −70 in scan 2 and absent from scan 3 gives (−60 − 70) / 2 = −65.
						break;
					}
				}
			}
			
			if (averageCount != 0)
			{
				double averagepower = averagetemp / averageCount;
				
				// DoubleComparator keeps the list in descending order. A miss returns −(insertion
				// point) − 1, which is turned back into the insertion point. The AP list is
				// inserted at the same index, so the two lists stay aligned.
				int power_index = Collections.binarySearch(averagePowScanLists, averagepower, new DoubleComparator());
				if (power_index < 0)
					power_index = -power_index - 1;
				{
					averagePowScanLists.add(power_index, averagepower);
					wifiaplist.add(power_index, mSAILSLocationManager.locatingMDB.wifiapLists.get(index));
				}
				
			}
			
		}
    	
		mSAILSLocationManager.setTraceMagCalValue();
    	LocationDeterminer.LocationResult wifiInfo2 = mSAILSLocationManager.wifiLocator.wifiFingerPrintSectorAverageCalculate(wifiaplist, averagePowScanLists);   
        mSAILSLocationManager.positionResult = wifiInfo2;
        
        // Rejects the fix if its accuracy is above 1000, a coordinate is NaN, or a coordinate is
        // exactly 0.
        if (wifiInfo2.accuracy > 1e3 || Double.isNaN(wifiInfo2.longitude) || Double.isNaN(wifiInfo2.latitude) || wifiInfo2.longitude == 0 || wifiInfo2.latitude == 0)
        {
        	return;        
        }
        mSAILSLocationManager.valueO = wifiInfo2.longitude;
        mSAILSLocationManager.valueP = wifiInfo2.latitude;
        // The fix is stamped 700 ms in the past, so when steps were taken since then it is applied
        // to the step nearest that moment and the later steps are replayed.
        checkInLocationOnTimeStamp(System.currentTimeMillis() - 700, mSAILSLocationManager.valueP, mSAILSLocationManager.valueO, wifiInfo2.accuracy);
    } 
    
    /**
     * Sorts the beacon readings by RSSI, strongest first, into parallel beacon and power lists. It
     * locates from them, then decides whether to use the beacon fix, a GPS fix, or nothing.
     */
    void checkInScanResultForBTLERSSCompare(List<Satellite> scanResultLists)
    {
		// lists are kept sorted by descending power through binary search insertion
    	
		List<Satellite> copyOfscanResult = new ArrayList<Satellite>(scanResultLists);
		List<Beacon> btaplist = new ArrayList<Beacon>();;
		List<Double> btpowerLists = new ArrayList<Double>();;
		
		for (Satellite satellite : copyOfscanResult)
		{
			int index = Collections.binarySearch(btpowerLists, satellite.getRSSI(), new DoubleComparator());
			if (index < 0)
				index = -index - 1;
			{
				btpowerLists.add(index, satellite.getRSSI());
				btaplist.add(index, satellite.mBeacon);
			}						
			
		}
		
		mSAILSLocationManager.setTraceMagCalValue();
    	LocationDeterminer.LocationResult rssLocatingInfo =  mSAILSLocationManager.wifiLocator.locateBeaconsTracked(btaplist, btpowerLists);
    	
    	currentBTaplist = btaplist;
    	currentBTPowerList = btpowerLists;
    	
    	// while deadnocking, gps may be used as the measurement
    	if (mSAILSLocationManager.deadnocking || mSAILSLocationManager.forceDeanocking)
    	{
    		// In this branch GPS replaces the beacon coordinates. If the locator returned null,
    		// the manager's current position is used as the starting value. A GPS fix within
    		// gpsAccuracyReq gets gpsCovariance; otherwise it gets 1e5, so it will barely move the
    		// estimate.
    		if ((mSAILSLocationManager.checkMode(2048) == true) && (BTLEFloorDetermine.suggestSwitchToGPS()))
        	{
        		if (rssLocatingInfo == null)
        		{
        			// here we assume we are on floor
            		rssLocatingInfo = new LocationDeterminer.LocationResult();
            		rssLocatingInfo.latitude = mSAILSLocationManager.getLatitude();
            		rssLocatingInfo.longitude = mSAILSLocationManager.getLongitude();
        		}
        		
        		if (mSAILSLocationManager.gpsEnabled == false)
        		{
        			return;
        		}
        		
        		if (mSAILSLocationManager.gpsLocation != null)
        		{
    				double accuracy = mSAILSLocationManager.gpsLocation.getAccuracy();
    				rssLocatingInfo.longitude = mSAILSLocationManager.gpsLocation.getLongitude();
    				rssLocatingInfo.latitude = mSAILSLocationManager.gpsLocation.getLatitude();
    				if (accuracy <= mSAILSLocationManager.gpsLocation.gpsAccuracyReq)
    				{
    					rssLocatingInfo.accuracy = gpsCovariance;
    				} else
    				{
    					// gps too inaccurate to be used
    					rssLocatingInfo.accuracy = 1e5;
    				}
    				
    				Log.e("sails", "deadnocking gps requirement:" + mSAILSLocationManager.gpsLocation.gpsAccuracyReq);
    				Log.e("sails", "gps cov:" + rssLocatingInfo.accuracy);         					
        		}
    		} else
    		{
    			// When not using GPS, a beacon fix taken while deadnocking must be valid and under
    			// 1000. Its accuracy is then fixed at 100, whatever the locator reported.
    			if (rssLocatingInfo == null)
    			{
    				return;
    			}
    			if (rssLocatingInfo.longitude == 0 || rssLocatingInfo.latitude == 0)
    			{
    				// means fail
    				return;
    			}
    			if (rssLocatingInfo.accuracy > 1e3)
    			{
    				// btle failed
    				return;
    			}
    			rssLocatingInfo.accuracy = 100;
    		}   		

    	} 

		if (rssLocatingInfo == null)
		{
			return;
		}
		mSAILSLocationManager.positionResult = rssLocatingInfo;
		// With GPS enabled the limit is 1e5 and the test is strict, so a fix at exactly 1e5 still
		// passes. Without GPS the limit is 1e3.
		if (mSAILSLocationManager.gpsEnabled && ((rssLocatingInfo.accuracy > 1e5) || Double.isNaN(rssLocatingInfo.longitude) || Double.isNaN(rssLocatingInfo.latitude) || rssLocatingInfo.longitude == 0 || rssLocatingInfo.latitude == 0))
		{
			return;       	
		}
		if (!mSAILSLocationManager.gpsEnabled && ((rssLocatingInfo.accuracy > 1e3) || Double.isNaN(rssLocatingInfo.longitude) || Double.isNaN(rssLocatingInfo.latitude) || rssLocatingInfo.longitude == 0 || rssLocatingInfo.latitude == 0))
		{
			return;       	
		}
		mSAILSLocationManager.valueO = rssLocatingInfo.longitude;
        mSAILSLocationManager.valueP = rssLocatingInfo.latitude;
        
        // compensate the beacon scan latency
        checkInLocationOnTimeStamp(System.currentTimeMillis() - 1500, mSAILSLocationManager.valueP, mSAILSLocationManager.valueO, rssLocatingInfo.accuracy);
    } 
    
    /**
     * Maps covariance to a refresh interval: y = 1 / (a + b·cov^c). Examples: cov 0 → about 502
     * ms, cov 1 → about 199 ms, cov 10 → about 1.2 ms. Near cov 20 the result is about 0.23, which
     * casts to 0.
     */
    static double covarianceToIIRInterval(double covariance)
    {
    	// maps the covariance to the smoothing refresh interval
    	double a1 = 1.988558, b1 = 3.026522, c = 2.430997;
    	double a = a1 * Math.pow(10, -3), b = b1 * Math.pow(10,-3), y = 1/(a + b * Math.pow(covariance, c));
    	
    	return y;
    }
    
    /**
     * Orders values from largest to smallest, so RSSI lists run strongest first.
     */
    static class DoubleComparator implements Comparator<Double> {
		@Override
		public int compare(Double lhs, Double rhs) {
			if (lhs > rhs)
				return -1;
			else if (lhs < rhs)
				return 1;
			else
				return 0;
		}   	   	
    }
    
    // measurement update; a delayed measurement is applied to the closest saved step and the following steps are replayed
    void checkInLocationOnTimeStamp(long timeStamp, double latitude, double longitude, double errDistance)
    {
    	// The first measurement sets both the target and the displayed position, and takes its
    	// errDistance as the covariance.
    	if (Double.isNaN(covariance))
    	{
    		this.targetLat = latitude;
    		this.targetLon = longitude;
    		
    		this.latitude = latitude;
    		this.longitude = longitude;
    		
    		covariance = errDistance;
		Log.d("checkInLocation", "Double.isNaN");
    		return;
    	}
    	
    	// With no trace, the target is blended toward the fix instead of filtered. Covariance is
    	// set to the map distance between the displayed position and the target. Because cov 0
    	// gives about 502 ms and larger gaps give shorter intervals, the display refreshes faster
    	// while it lags further behind.
    	if (!mSAILSLocationManager.isTraceReady())
    	{
    		// means no IMU is there
    		this.targetLat = this.targetLat * targetsmoothFactor + latitude * (1 - targetsmoothFactor);
    		this.targetLon = this.targetLon * targetsmoothFactor + longitude * (1 - targetsmoothFactor);
    		covariance = mSAILSLocationManager.getMapDistanceByLngLat(this.longitude, this.latitude, this.targetLon, this.targetLat);
    		long interval = (long)covarianceToIIRInterval(covariance);
    		// An interval of 0 from a large covariance leaves the current interval unchanged.
    		if (interval > 0)
    			mIIRefreshHandler.setTimeInterval(interval);
		Log.d("checkInLocation", "mSAILSLocationManager.isIMUEnable");
    		return;
    	}
    	
        // A fix goes straight to the target when it is newer than the newest saved step, or when
        // no step is saved.
        StepSaveInfo closetSsi = findClosetTimeStampStepInfo(timeStamp);
        boolean directCheckIn = false;
        if (stepSaveLists.size() > 0)
        	if (timeStamp > stepSaveLists.get(stepSaveLists.size() - 1).timeStamp)
        		directCheckIn = true;
        
        if (closetSsi == null)
        	directCheckIn = true;
        	
        if (directCheckIn)
        {
        	directCheckIn(latitude, longitude, errDistance);
        	
        } else
        {
        	boolean found = false;
        	SAILS.GeoNode geoNode = null;
        	StepSaveInfo laststep = null;
        	// Replay loop. Steps before the nearest one are skipped. The nearest step's start is
        	// blended with the fix. Each later step starts where the one before it ends, and its
        	// covariance is the one before it plus STEP_PROCESS_NOISE. The end of the last step
        	// becomes the new target.
        	for (StepSaveInfo ssi : stepSaveLists)
        	{
        		if (found)
        		{
        			// recalculate all of the following steps
        			ssi.lon = geoNode.longitude;
        			ssi.lat = geoNode.latitude;
        			ssi.covariance = laststep.covariance + STEP_PROCESS_NOISE;
        			
        			geoNode = checkInOneStepOnTimeStamp(ssi);
        			laststep = ssi;
        		}
        		
        		if (ssi != closetSsi)
        			if (!found)
        			continue;
        		
        		// this step is the closet step
        		if ((ssi == closetSsi))
        		{
        			found = true;
        			
        			// Same blend as directCheckIn, applied to the step's start. Example: step
        			// covariance 3 and fix error 100 give 100/103 × old + 3/103 × fix; covariance
        			// becomes 3 × 100 / 103 ≈ 2.91.
        			ssi.lat = errDistance / ( ssi.covariance + errDistance) * ssi.lat + ssi.covariance / (ssi.covariance + errDistance) * latitude;
        	    	ssi.lon = errDistance / ( ssi.covariance + errDistance) * ssi.lon + ssi.covariance / (ssi.covariance + errDistance) * longitude;
        	    	ssi.covariance = ssi.covariance * errDistance / ( ssi.covariance + errDistance);
        	    	
        	    	geoNode = checkInOneStepOnTimeStamp(ssi);
        	    	laststep = ssi;
        	    	
        		}
        		
        	}
        	
        	// update those global value if they are available
        	if (geoNode != null)
        	{
        		this.targetLat = geoNode.latitude;
        		this.targetLon = geoNode.longitude;
        		// Takes the stored covariance of the last step, which is the value at that step's
        		// start.
        		this.covariance = laststep.covariance;
        	}
        	
        	
        }
        
        
    }
    
    /**
     * Zeroes the timestamps but keeps the entries. Any fix with a positive timestamp is then newer
     * than the last entry and goes direct, until a new step is saved.
     */
    void clearSaveSteps()
    {
    	for (StepSaveInfo ssi : stepSaveLists)
    	{
    		ssi.timeStamp = 0;
    	}
    }
    
	/**
	 * Variance-weighted blend of the target and the fix; the weight each gets is the other's
	 * variance. Example: covariance 10 and errDistance 10 give the midpoint, and covariance
	 * becomes 5. Callers must have set covariance first.
	 */
	void directCheckIn(double latitude, double longitude, double errDistance)
    {
    	targetLat = errDistance / ( covariance + errDistance) * targetLat + covariance / (covariance + errDistance) * latitude;
    	targetLon = errDistance / ( covariance + errDistance) * targetLon + covariance / (covariance + errDistance) * longitude;
    	covariance = covariance * errDistance / ( covariance + errDistance);    	
    }
    
	/**
	 * Moves both the displayed and target positions to the given point. Covariance is left as it
	 * is.
	 */
	void directAssignLatLon(double latitude, double longitude)
    {
		this.latitude = latitude;
		this.longitude = longitude;
		
		targetLat = latitude;
		targetLon = longitude;
		
    }
    
    
    boolean stateStamp = false;
 
    /**
     * Clamps the factor to [0, 1], so the display never overshoots the target and never moves away
     * from it.
     */
    void setSmoothFactor(double factor)
    {
    	if (factor > 1)
    		factor = 1;
    	if (factor < 0)
    		factor = 0;
    	
    	smoothFactor = factor;
    }
    
    /**
     * One refresh tick. Example: with factor 0.8 the display covers 20% of the remaining gap to
     * the target, then listeners are told.
     */
    void smoothRoutine( )
    {
		latitude = this.smoothFactor * latitude + (1-this.smoothFactor) * targetLat;
		longitude = this.smoothFactor * longitude + (1-this.smoothFactor) * targetLon;
        
        if (mSAILSLocationManager.locationChangeListener != null)
        {
        	mSAILSLocationManager.locationChangeListener.OnLocationChange();
        }
    }
    
	IIRefreshHandler mIIRefreshHandler = new IIRefreshHandler(this);
	
	/**
	 * Self-rescheduling loop. Each message runs one smoothing tick and then queues the next one
	 * after timeInterval. The weak reference stops the handler from keeping the filter alive.
	 * timeInterval is static, so every instance shares it.
	 */
	static class IIRefreshHandler extends Handler 
	{
	        private boolean enable = false;
	        WeakReference<FinalLocationDetermine> pointer;
	        static long timeInterval = 0;
	        
	    	IIRefreshHandler(FinalLocationDetermine input)
	    	{
	    		pointer = new WeakReference<FinalLocationDetermine>(input);
	    	}

	        @Override
	        public void handleMessage(Message msg)
	        {
	        	
	        	FinalLocationDetermine ap = pointer.get();
	            // Once disabled, the next message runs no tick and queues nothing, so the loop
	            // stops.
	            if(ap != null && enable)
	            {
	            	ap.smoothRoutine();
					ap.mSAILSLocationManager.setTraceMagCalValue();
	                sleep(timeInterval);
	            }
	        }
	        
	        public void setTimeInterval(long value)
	        {
	        	timeInterval = value;
	        }

	        /**
	         * Sets the interval and queues the first tick with no delay.
	         */
	        public void enable(long timeInterval)
	        {
	            this.enable = true;
	            IIRefreshHandler.timeInterval = timeInterval;
	            sleep(0);
	        }
	        
	        public void disable()
	        {
	            this.enable = false;
	        }
	        
	        /**
	         * Removing the pending what=0 messages first leaves at most one tick queued, however
	         * often this is called.
	         */
	        public void sleep(long delayMillis)
	        {
	            this.removeMessages(0);
	            sendMessageDelayed(obtainMessage(0), delayMillis);
	        }
	}
	
	/**
	 * Each inner list is one floor's readings. If a list's first satellite is above the threshold,
	 * that floor is returned at once and its beacon becomes the position. Otherwise the floor with
	 * the highest average wins. Example: averages −80 and −75 pick the second. Empty lists are
	 * skipped, so all empty returns null.
	 */
	MapDataBase btFloorDetermine(List<List<Satellite>> scanresult)
	{
		// picks the floor whose strongest beacon exceeds the threshold,
		// otherwise the floor with the highest average power
		if (scanresult.size() == 0)
			return null;
			
		MapDataBase chooseFloor = null;
		double maxAvgPwd = - Double.MAX_VALUE;
		for (int i = 0; i < scanresult.size(); i++)
		{
			double sum = 0;
			if (scanresult.get(i).size() < 1)
				continue;
			
			
			if (scanresult.get(i).get(0).getRSSI() > BT_FLOOR_DIRECTASSIGN_THRESHOLD)
			{
				chooseFloor = scanresult.get(i).get(0).mBeacon.floor;
				mSAILSLocationManager.valueO = scanresult.get(i).get(0).mBeacon.lon;
				mSAILSLocationManager.valueP = scanresult.get(i).get(0).mBeacon.lat;
				return chooseFloor;
			}
			
			for (Satellite mS: scanresult.get(i))
			{
				sum += mS.getRSSI();
			}
			
			// The list was checked non-empty above, so this division is never by zero.
			double maxAvgPwdTemp = sum / scanresult.get(i).size();
			
			if (maxAvgPwdTemp > maxAvgPwd)
			{
				maxAvgPwd = maxAvgPwdTemp;
				chooseFloor = scanresult.get(i).get(0).mBeacon.floor;
			}
		}
		
		return chooseFloor;
	}
}
