/*
 * Stores one reference fingerprint, made of a position plus parallel lists of WiFi access points,
 * BLE beacons and their signal powers, and scores how closely a live scan matches it. A
 * fingerprint is filled either from one BLE scan (GetBTLEProcedure) or by averaging several
 * collected WiFi fingerprints (GetAverageProcedure), which also derives the magic-node and mixed
 * lists; the WiFi and BLE lists are stored strongest first. Each compare method takes a scan in
 * the same parallel form and uses the first matched AP as a reference, which cancels a constant
 * power offset between devices. It returns a FingerPrintInfo whose diff is the root mean square of
 * the remaining relative differences. The static msails manager supplies distances and the
 * magic-node table, so it must be set before any method that reads it runs.
 */
package com.fenrovia.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeoFingerPrint
{
	/**
	 * Copied into every FingerPrintInfo the compare methods return, except the early no-match
	 * results, which carry 0, 0.
	 */
	public double longitude;
	public double latitude;
	public int region;
	/**
	 * Parallel with averagepowerLists: averagepowerLists.get(j) is the power of
	 * wifiAPLists.get(j). The WiFi compare methods index both lists with the same j, and they
	 * treat index 0 as the AP the scan's first entries must contain.
	 */
	public List<WiFiAP> wifiAPLists = new ArrayList<>();
	public List<Double> averagepowerLists = new ArrayList<>();
	/**
	 * Same pairing as the WiFi lists: btpowerLists.get(j) is the power of btAPLists.get(j),
	 * appended strongest first by GetBTLEProcedure.
	 */
	public List<Beacon> btAPLists = new ArrayList<>();
	public List<Double> btpowerLists = new ArrayList<>();
	/**
	 * Filled by magicnodeconverter with three entries per selected magic node and read by
	 * rssFingerPrintAverageAngleCompare.
	 */
	public List<WiFiAP> mnAPList = new ArrayList<>();
	public List<Double> mnPowerList = new ArrayList<>();
	/**
	 * Built in GetAverageProcedure from the WiFi APs that are not magic nodes, followed by the mn
	 * entries, and read by rssFingerPrintAverageMixingCompare.
	 */
	public List<WiFiAP> mixAPList = new ArrayList<>();
	public List<Double> mixPowerList = new ArrayList<>();
	/**
	 * Both build methods set this to the trace angle minus the compass reading passed in.
	 */
	public double magCalAngle;
	public double magCompassDegreeStemp;
	public boolean magBoolean;
	/**
	 * While no reference pair has been found, the inner search stops once j passes this value.
	 * Only the first six stored WiFi APs, or the first thirteen stored beacons for the BTLE limit,
	 * can become the reference.
	 */
	private static int MAX_SORT_TOLERANCE = 5;
	private static int BTLE_MAX_SORT_TOLERANCE = 12;
	public int fingerprintType;
	public static final int WIFI_FINGERPRINT = 0;
	public static final int BTLE_FINGERPRINT = 1;
	/**
	 * Sets only the position. All lists start empty, so the WiFi and BLE compare methods return
	 * their early result (0, 0, diff Double.MAX_VALUE) until the lists are filled.
	 */
	public GeoFingerPrint (double lon, double lat)
	{
		longitude = lon;
		latitude = lat;
	}
	/**
	 * Static nested class, so it needs no enclosing fingerprint; it pairs a point and a center
	 * with a dispersion, a signature and a list of candidate matches.
	 */
	public static class PatternPrintInfo implements Comparable<PatternPrintInfo>
	{
		public double lon;
		public double lat;
		public double cen_lon;
		public double cen_lat;
		public double dispertion;
		public double signature;
		public double center_diff;
		public List<FingerPrintInfo> permitLists;

		public PatternPrintInfo(double lon, double lat, double cen_lon, double cen_lat,
				double dispertion, double signature, List<FingerPrintInfo> permitLists)
		{
			this.lon = lon;
			this.lat = lat;
			this.cen_lon = cen_lon;
			this.cen_lat = cen_lat;
			this.dispertion = dispertion;
			this.signature = signature;
			this.permitLists = permitLists;
		}
		/**
		 * Treats the distance between the two centers and the signature gap as the sides of a
		 * right triangle and returns the hypotenuse: a distance of 3 and a gap of 4 give 5. It
		 * reads the static msails, which must be non-null.
		 */
		public double recognition(double cen_lon, double cen_lat, double signature)
		{
			double diff1, diff2;
			diff1 = Math.pow(msails.getDistance(cen_lon, cen_lat, this.cen_lon, this.cen_lat), 2.0);
			diff2 = Math.pow(signature - this.signature, 2.0);
			double checkResult = Math.sqrt(diff1 + diff2);
			return checkResult;
		}
		/**
		 * Stores the squared center distance that compareTo reads. It must run on every element
		 * before sorting, since center_diff stays 0 otherwise.
		 */
		public void checkInCenterDifference(double cen_lon, double cen_lat)
		{
			this.center_diff = Math.pow(msails.getDistance(cen_lon, cen_lat, this.cen_lon, this.cen_lat), 2.0);
		}

		/**
		 * Orders ascending by center_diff and never returns 0; equal values report -1.
		 */
		public int compareTo(PatternPrintInfo another)
		{
			if(center_diff > another.center_diff)
				return 1;
			else
				return -1;
		}
	}
	/**
	 * Inner class, so each instance belongs to an enclosing GeoFingerPrint; the compare methods
	 * create it with the fingerprint being scored as that instance.
	 */
	public class FingerPrintInfo implements Comparable <FingerPrintInfo>
	{
		public final double lon;
		public final double lat;
		final int matchCount;
		public final double diff;
		List<GeoFingerPrint> belongtrace;
		MapDataBase floor;
		GeoFingerPrint belongGFP;
		FingerPrintInfo(double lon, double lat, int matchCount, double diff)
		{
			this.lon = lon;
			this.lat = lat;
			this.matchCount = matchCount;
			this.diff = diff;
		}
		/**
		 * Set by each compare method after construction to the number of compared pairs, or to
		 * their summed weight in the weighted methods; the reference pair is not counted.
		 */
		int count;
		/**
		 * With K at 0, Math.pow(matchCount, 0) is 1 for every matchCount, including 0, so
		 * matchCount has no effect on the ordering.
		 */
		final static double PARAMETER_K = 0;
		/**
		 * Effectively compares 1/diff and returns 1 when this diff is the larger, so sorting puts
		 * the smallest diff first. For diff 2 against 4, 0.5 < 0.25 is false, so it returns -1. A
		 * diff of Double.MAX_VALUE gives a ratio near 0 and sorts last. It never returns 0.
		 */
		public int compareTo(FingerPrintInfo another){
			if(Math.pow(matchCount, PARAMETER_K) / diff < Math.pow(another.matchCount,PARAMETER_K) / another.diff)
				return 1;
			else
				return -1;
		}
	}
	/**
	 * Shared by all fingerprints; getDistance and magicNodeList are read through it, so it must be
	 * assigned before those calls.
	 */
	static SAILSLocationManager msails;

	/**
	 * Unweighted score. The first matched pair sets refPowerScan and refPowerLocal; each later
	 * pair adds the squared gap between its offset from the scan reference and its offset from the
	 * stored reference. The result is the square root of the mean of those terms.
	 */
	FingerPrintInfo rssFingerPrintAverageCompare(List<WiFiAP> apScanLists, List<Double> powScanLists)
	{
		double diff = 0;
		int count = 0 , matchCount = 0;
		int p = 2;
		boolean notInFirst = true;
		double refPowerScan = -Double.MAX_VALUE;
		double refPowerLocal = -Double.MAX_VALUE;
		int i = 0, j;
		int k = 0;
		// With no stored APs, it returns the no-match result before wifiAPLists.get(0) could
		// throw.
		if(wifiAPLists.size()  == 0) {
			FingerPrintInfo mFI = new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
			mFI.count = count;
			return mFI;
		}
		// Counts the scan entries that precede one matching stored AP 0. If the first three scan
		// entries all differ, it gives up; a scan shorter than three with no match ends with k
		// below 3 and continues.
		for(WiFiAP mW :apScanLists )
		{
			if(mW.id == wifiAPLists.get(0).id && mW.ssid.equals(wifiAPLists.get(0).ssid))
				break;
			k++ ;
			if(k == 3)
				break;
		}
		if(k == 3) {
			FingerPrintInfo mFI = new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
			mFI.count = count;
			return mFI;
		}
		// i indexes the scan's parallel power list and j the stored one, so both pairs of lists
		// must have equal lengths.
		for(WiFiAP mW :apScanLists )
		{
			j = 0;
			for(WiFiAP mWL :wifiAPLists )
			{
				if(mW.id == mWL.id && mW.ssid.equals(mWL.ssid))
				{
					// The first match becomes the reference. Because the outer loop stops after
					// any entry that leaves the reference unset, the reference can only be scan
					// entry 0.
					if(refPowerScan == -Double.MAX_VALUE)
					{
							refPowerScan = powScanLists.get(i);
							refPowerLocal = averagepowerLists.get(j);
							notInFirst = false;
					}
					else
					{
						// Example: scan A -50, B -60, C -70 against stored A -55, B -63, C -80. B
						// gives (10 - 8)² = 4 and C gives (20 - 25)² = 25, so the result is
						// √(29/2) ≈ 3.81 with count 2.
						diff += Math.pow(refPowerScan - powScanLists.get(i) - (refPowerLocal - averagepowerLists.get(j)), p);
						count++;
						// Only pairs where both powers are above -100 raise matchCount, so it can
						// be lower than count.
						if(powScanLists.get(i) > -100 && averagepowerLists.get(j) > -100)
							matchCount++;
					}
					break;
				}
				j++;
				// Limits the reference search to the stored list's head. Once a reference exists,
				// notInFirst is false and every stored AP is searched.
				if(j > MAX_SORT_TOLERANCE)
					if(notInFirst)
						break;
			}
			i++;
			if(refPowerScan == -Double.MAX_VALUE)
				break;
		}
		// No pair beyond the reference was compared, so the fingerprint is marked as the worst
		// possible match.
		if(count == 0) {
			diff = Double.MAX_VALUE;
		}
		else {

			// p = 2 makes this the root mean square of the relative differences.
			diff = Math.pow(diff / count, 1.0/p);
		}
		FingerPrintInfo mFI = new FingerPrintInfo(longitude, latitude, matchCount, diff);
		mFI.count = count;
		return mFI;
	}

	/**
	 * Sorts beacon readings from strongest to weakest; equal powers compare as 0.
	 */
	class TempBTLEGFP implements Comparable<TempBTLEGFP>
	{
		public final Beacon btleAP;
		public final double power;

		TempBTLEGFP(Beacon btleAP, double intensity)
		{
			this.btleAP = btleAP;
			this.power = intensity;
		}
		public int compareTo(TempBTLEGFP another)
		{
			if( power > another.power)
				return -1;
			else if( power == another.power)
				return 0;
			else
				return 1;
		}
	}

	/**
	 * Same relative-difference scheme as the WiFi version. Each term is weighted by the stored
	 * beacon power, and the sum is divided by the summed weights.
	 */
	public FingerPrintInfo rssBTFingerPrintWeightingAverageCompare(List<Beacon> apScanLists, List<Double> powScanLists)
	{
		double diff = 0;int count = 0, matchCount = 0;
		int p = 2;
		double weighting = 1.0;
		// runmode is fixed to "ipsmap", so the weight is always looked up at the stored power plus
		// 15.
		String runmode = "ipsmap";
		boolean notInFirst = true;
		double refPowerScan = -Double.MAX_VALUE;
		double refPowerLocal = -Double.MAX_VALUE;
		int k = 0;
		if(btAPLists.size()  == 0) {
			FingerPrintInfo mFI = new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
			mFI.count = count;
			return mFI;
		}
		for(Beacon mW :apScanLists )
		{
			// Stored beacon 0 must appear before twelve non-matching scan entries; beacons are
			// matched on id_btle alone.
			if(mW.id_btle == btAPLists.get(0).id_btle)
				break;
			k++ ;
			if(k == 12)
				break;
		}
		if(k == 12) {
			FingerPrintInfo mFI = new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
			mFI.count = count;
			return mFI;
		}
		int i = 0;
		for(Beacon mW :apScanLists )
		{
			int j = 0;
			for(Beacon mWL :btAPLists )
			{
				if(mW.id_btle == mWL.id_btle)
				{
					if(refPowerScan == -Double.MAX_VALUE)
					{
						refPowerScan = powScanLists.get(i);
						refPowerLocal = btpowerLists.get(j);
						notInFirst = false;
					}
					else
					{
						// Example: a stored -80 is looked up as -65, which falls in the (-65.625,
						// -65.0] band and gives 98.75.
						double tempwd = btpowerLists.get(j);
						if(runmode.equals("ipsmap"))
							weighting = getWeightingValue(tempwd + 15);
						else
							weighting = getWeightingValue(tempwd);
						diff += weighting * Math.pow(refPowerScan - powScanLists.get(i) - (refPowerLocal - btpowerLists.get(j)), p);
						// count is an int, so this compound assignment narrows: 0 + 98.75 stores
						// 98, and the fractional part of every weight is dropped.
						count += weighting;
						// Beacon pairs use a looser -110 threshold than the WiFi methods.
						if(powScanLists.get(i) > -110 && btpowerLists.get(j) > -110)
							matchCount++;
					}
					break;
				}
				j++;
				if(j > BTLE_MAX_SORT_TOLERANCE)
					if(notInFirst)
						break;
			}
			i++;
			if(refPowerScan == -Double.MAX_VALUE)
				break;
		}

		if(count == 0)
			diff = Double.MAX_VALUE;
		else
		{
			// A perfect match would give 0. It is raised to 0.0001 so that
			// FingerPrintInfo.compareTo, which divides by diff, stays finite.
			diff = Math.pow(diff / count, 1.0/p);
			if(diff == 0)
				diff = 0.0001;
		}
		FingerPrintInfo mFI = new FingerPrintInfo(longitude, latitude, matchCount, diff);
		mFI.count = count;
		return mFI;
	}

	//maps a signal power to a weighting that rises 1.25 per 0.625 dB step
	double getWeightingValue(double power)
	{
		// Returned for power below -110 or NaN, because no branch matches.
		double weighting = Double.MAX_VALUE;
		// The first band includes -110. Every other band excludes its lower bound and includes its
		// upper bound, so -65.0 gives 98.75 while -64.9 gives 100; anything above -10 gives 210.
		if(power >= -110 && power <= -109.375)
			weighting = 10;
		else if(power > -109.375 && power <= -108.75)
			weighting = 11.25;
		else if(power > -108.75 && power <= -108.125)
			weighting = 12.5;
		else if(power > -108.125 && power <= -107.5)
			weighting = 13.75;
		else if(power > -107.5 && power <= -106.875)
			weighting = 15;
		else if(power > -106.875 && power <= -106.25)
			weighting = 16.25;
		else if(power > -106.25 && power <= -105.625)
			weighting = 17.5;
		else if(power > -105.625 && power <= -105.0)
			weighting = 18.75;
		else if(power > -105.0 && power <= -104.375)
			weighting = 20;
		else if(power > -104.375 && power <= -103.75)
			weighting = 21.25;
		else if(power > -103.75 && power <= -103.125)
			weighting = 22.5;
		else if(power > -103.125 && power <= -102.5)
			weighting = 23.75;
		else if(power > -102.5 && power <= -101.875)
			weighting = 25;
		else if(power > -101.875 && power <= -101.25)
			weighting = 26.25;
		else if(power > -101.25 && power <= -100.625)
			weighting = 27.5;
		else if(power > -100.625 && power <= -100.0)
			weighting = 28.75;
		else if(power > -100.0 && power <= -99.375)
			weighting = 30;
		else if(power > -99.375 && power <= -98.75)
			weighting = 31.25;
		else if(power > -98.75 && power <= -98.125)
			weighting = 32.5;
		else if(power > -98.125 && power <= -97.5)
			weighting = 33.75;
		else if(power > -97.5 && power <= -96.875)
			weighting = 35;
		else if(power > -96.875 && power <= -96.25)
			weighting = 36.25;
		else if(power > -96.25 && power <= -95.625)
			weighting = 37.5;
		else if(power > -95.625 && power <= -95.0)
			weighting = 38.75;
		else if(power > -95.0 && power <= -94.375)
			weighting = 40;
		else if(power > -94.375 && power <= -93.75)
			weighting = 41.25;
		else if(power > -93.75 && power <= -93.125)
			weighting = 42.5;
		else if(power > -93.125 && power <= -92.5)
			weighting = 43.75;
		else if(power > -92.5 && power <= -91.875)
			weighting = 45;
		else if(power > -91.875 && power <= -91.25)
			weighting = 46.25;
		else if(power > -91.25 && power <= -90.625)
			weighting = 47.5;
		else if(power > -90.625 && power <= -90.0)
			weighting = 48.75;
		else if(power > -90.0 && power <= -89.375)
			weighting = 50;
		else if(power > -89.375 && power <= -88.75)
			weighting = 51.25;
		else if(power > -88.75 && power <= -88.125)
			weighting = 52.5;
		else if(power > -88.125 && power <= -87.5)
			weighting = 53.75;
		else if(power > -87.5 && power <= -86.875)
			weighting = 55;
		else if(power > -86.875 && power <= -86.25)
			weighting = 56.25;
		else if(power > -86.25 && power <= -85.625)
			weighting = 57.5;
		else if(power > -85.625 && power <= -85.0)
			weighting = 58.75;
		else if(power > -85.0 && power <= -84.375)
			weighting = 60;
		else if(power > -84.375 && power <= -83.75)
			weighting = 61.25;
		else if(power > -83.75 && power <= -83.125)
			weighting = 62.5;
		else if(power > -83.125 && power <= -82.5)
			weighting = 63.75;
		else if(power > -82.5 && power <= -81.875)
			weighting = 65;
		else if(power > -81.875 && power <= -81.25)
			weighting = 66.25;
		else if(power > -81.25 && power <= -80.625)
			weighting = 67.5;
		else if(power > -80.625 && power <= -80.0)
			weighting = 68.75;
		else if(power > -80.0 && power <= -79.375)
			weighting = 70;
		else if(power > -79.375 && power <= -78.75)
			weighting = 71.25;
		else if(power > -78.75 && power <= -78.125)
			weighting = 72.5;
		else if(power > -78.125 && power <= -77.5)
			weighting = 73.75;
		else if(power > -77.5 && power <= -76.875)
			weighting = 75;
		else if(power > -76.875 && power <= -76.25)
			weighting = 76.25;
		else if(power > -76.25 && power <= -75.625)
			weighting = 77.5;
		else if(power > -75.625 && power <= -75.0)
			weighting = 78.75;
		else if(power > -75.0 && power <= -74.375)
			weighting = 80;
		else if(power > -74.375 && power <= -73.75)
			weighting = 81.25;
		else if(power > -73.75 && power <= -73.125)
			weighting = 82.5;
		else if(power > -73.125 && power <= -72.5)
			weighting = 83.75;
		else if(power > -72.5 && power <= -71.875)
			weighting = 85;
		else if(power > -71.875 && power <= -71.25)
			weighting = 86.25;
		else if(power > -71.25 && power <= -70.625)
			weighting = 87.5;
		else if(power > -70.625 && power <= -70.0)
			weighting = 88.75;
		else if(power > -70.0 && power <= -69.375)
			weighting = 90;
		else if(power > -69.375 && power <= -68.75)
			weighting = 91.25;
		else if(power > -68.75 && power <= -68.125)
			weighting = 92.5;
		else if(power > -68.125 && power <= -67.5)
			weighting = 93.75;
		else if(power > -67.5 && power <= -66.875)
			weighting = 95;
		else if(power > -66.875 && power <= -66.25)
			weighting = 96.25;
		else if(power > -66.25 && power <= -65.625)
			weighting = 97.5;
		else if(power > -65.625 && power <= -65.0)
			weighting = 98.75;
		else if(power > -65.0 && power <= -64.375)
			weighting = 100;
		else if(power > -64.375 && power <= -63.75)
			weighting = 101.25;
		else if(power > -63.75 && power <= -63.125)
			weighting = 102.5;
		else if(power > -63.125 && power <= -62.5)
			weighting = 103.75;
		else if(power > -62.5 && power <= -61.875)
			weighting = 105;
		else if(power > -61.875 && power <= -61.25)
			weighting = 106.25;
		else if(power > -61.25 && power <= -60.625)
			weighting = 107.5;
		else if(power > -60.625 && power <= -60.0)
			weighting = 108.75;
		else if(power > -60.0 && power <= -59.375)
			weighting = 110;
		else if(power > -59.375 && power <= -58.75)
			weighting = 111.25;
		else if(power > -58.75 && power <= -58.125)
			weighting = 112.5;
		else if(power > -58.125 && power <= -57.5)
			weighting = 113.75;
		else if(power > -57.5 && power <= -56.875)
			weighting = 115;
		else if(power > -56.875 && power <= -56.25)
			weighting = 116.25;
		else if(power > -56.25 && power <= -55.625)
			weighting = 117.5;
		else if(power > -55.625 && power <= -55.0)
			weighting = 118.75;
		else if(power > -55.0 && power <= -54.375)
			weighting = 120;
		else if(power > -54.375 && power <= -53.75)
			weighting = 121.25;
		else if(power > -53.75 && power <= -53.125)
			weighting = 122.5;
		else if(power > -53.125 && power <= -52.5)
			weighting = 123.75;
		else if(power > -52.5 && power <= -51.875)
			weighting = 125;
		else if(power > -51.875 && power <= -51.25)
			weighting = 126.25;
		else if(power > -51.25 && power <= -50.625)
			weighting = 127.5;
		else if(power > -50.625 && power <= -50.0)
			weighting = 128.75;
		else if(power > -50.0 && power <= -49.375)
			weighting = 130;
		else if(power > -49.375 && power <= -48.75)
			weighting = 131.25;
		else if(power > -48.75 && power <= -48.125)
			weighting = 132.5;
		else if(power > -48.125 && power <= -47.5)
			weighting = 133.75;
		else if(power > -47.5 && power <= -46.875)
			weighting = 135;
		else if(power > -46.875 && power <= -46.25)
			weighting = 136.25;
		else if(power > -46.25 && power <= -45.625)
			weighting = 137.5;
		else if(power > -45.625 && power <= -45.0)
			weighting = 138.75;
		else if(power > -45.0 && power <= -44.375)
			weighting = 140;
		else if(power > -44.375 && power <= -43.75)
			weighting = 141.25;
		else if(power > -43.75 && power <= -43.125)
			weighting = 142.5;
		else if(power > -43.125 && power <= -42.5)
			weighting = 143.75;
		else if(power > -42.5 && power <= -41.875)
			weighting = 145;
		else if(power > -41.875 && power <= -41.25)
			weighting = 146.25;
		else if(power > -41.25 && power <= -40.625)
			weighting = 147.5;
		else if(power > -40.625 && power <= -40.0)
			weighting = 148.75;
		else if(power > -40.0 && power <= -39.375)
			weighting = 150;
		else if(power > -39.375 && power <= -38.75)
			weighting = 151.25;
		else if(power > -38.75 && power <= -38.125)
			weighting = 152.5;
		else if(power > -38.125 && power <= -37.5)
			weighting = 153.75;
		else if(power > -37.5 && power <= -36.875)
			weighting = 155;
		else if(power > -36.875 && power <= -36.25)
			weighting = 156.25;
		else if(power > -36.25 && power <= -35.625)
			weighting = 157.5;
		else if(power > -35.625 && power <= -35.0)
			weighting = 158.75;
		else if(power > -35.0 && power <= -34.375)
			weighting = 160;
		else if(power > -34.375 && power <= -33.75)
			weighting = 161.25;
		else if(power > -33.75 && power <= -33.125)
			weighting = 162.5;
		else if(power > -33.125 && power <= -32.5)
			weighting = 163.75;
		else if(power > -32.5 && power <= -31.875)
			weighting = 165;
		else if(power > -31.875 && power <= -31.25)
			weighting = 166.25;
		else if(power > -31.25 && power <= -30.625)
			weighting = 167.5;
		else if(power > -30.625 && power <= -30.0)
			weighting = 168.75;
		else if(power > -30.0 && power <= -29.375)
			weighting = 170;
		else if(power > -29.375 && power <= -28.75)
			weighting = 171.25;
		else if(power > -28.75 && power <= -28.125)
			weighting = 172.5;
		else if(power > -28.125 && power <= -27.5)
			weighting = 173.75;
		else if(power > -27.5 && power <= -26.875)
			weighting = 175;
		else if(power > -26.875 && power <= -26.25)
			weighting = 176.25;
		else if(power > -26.25 && power <= -25.625)
			weighting = 177.5;
		else if(power > -25.625 && power <= -25.0)
			weighting = 178.75;
		else if(power > -25.0 && power <= -24.375)
			weighting = 180;
		else if(power > -24.375 && power <= -23.75)
			weighting = 181.25;
		else if(power > -23.75 && power <= -23.125)
			weighting = 182.5;
		else if(power > -23.125 && power <= -22.5)
			weighting = 183.75;
		else if(power > -22.5 && power <= -21.875)
			weighting = 185;
		else if(power > -21.875 && power <= -21.25)
			weighting = 186.25;
		else if(power > -21.25 && power <= -20.625)
			weighting = 187.5;
		else if(power > -20.625 && power <= -20.0)
			weighting = 188.75;
		else if(power > -20.0 && power <= -19.375)
			weighting = 190;
		else if(power > -19.375 && power <= -18.75)
			weighting = 191.25;
		else if(power > -18.75 && power <= -18.125)
			weighting = 192.5;
		else if(power > -18.125 && power <= -17.5)
			weighting = 193.75;
		else if(power > -17.5 && power <= -16.875)
			weighting = 195;
		else if(power > -16.875 && power <= -16.25)
			weighting = 196.25;
		else if(power > -16.25 && power <= -15.625)
			weighting = 197.5;
		else if(power > -15.625 && power <= -15.0)
			weighting = 198.75;
		else if(power > -15.0 && power <= -14.375)
			weighting = 200;
		else if(power > -14.375 && power <= -13.75)
			weighting = 201.25;
		else if(power > -13.75 && power <= -13.125)
			weighting = 202.5;
		else if(power > -13.125 && power <= -12.5)
			weighting = 203.75;
		else if(power > -12.5 && power <= -11.875)
			weighting = 205;
		else if(power > -11.875 && power <= -11.25)
			weighting = 206.25;
		else if(power > -11.25 && power <= -10.625)
			weighting = 207.5;
		else if(power > -10.625 && power <= -10.0)
			weighting = 208.75;
		else if(power > -10.0)
			weighting = 210;
		return weighting;
	}

	/**
	 * WiFi counterpart of the BLE weighted compare. The weight comes from 10 dB bands of the
	 * rounded stored average power.
	 */
	public FingerPrintInfo rssFingerPrintWeightingAverageCompare(List<WiFiAP> apScanLists, List<Double> powScanLists)
	{
		double diff = 0;int count = 0, matchCount = 0;
		int p = 2;
		// Integer weights keep count exact here, unlike the BLE method.
		int weighting = 1;
		boolean notInFirst = true;
		double refPowerScan = -Double.MAX_VALUE;
		double refPowerLocal = -Double.MAX_VALUE;
		int i = 0, j;
		int k = 0;
		if(wifiAPLists.size()  == 0) {
			FingerPrintInfo mFI = new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
			mFI.count = count;
			return mFI;
		}
		for(WiFiAP mW :apScanLists )
		{
			if(mW.id == wifiAPLists.get(0).id && mW.ssid.equals(wifiAPLists.get(0).ssid))
				break;
			k++ ;
			if(k == 3)
				break;
		}
		if(k == 3) {
			FingerPrintInfo mFI = new FingerPrintInfo(0, 0, 0, Double.MAX_VALUE);
			mFI.count = count;
			return mFI;
		}
		for(WiFiAP mW :apScanLists )
		{
			j = 0;
			for(WiFiAP mWL :wifiAPLists )
			{
				if(mW.id == mWL.id && mW.ssid.equals(mWL.ssid))
				{
					if(refPowerScan == -Double.MAX_VALUE)
					{
						refPowerScan = powScanLists.get(i);
						refPowerLocal = averagepowerLists.get(j);
						notInFirst = false;
					}
					else
					{
						// Example: -69.6 rounds to -70, which falls in (-80, -70] and weighs 20.
						// Values below -90 or above 0 fall through to weight 1.
						int tempwd = (int)Math.round(averagepowerLists.get(j));
						if(tempwd >= -90 && tempwd <= -80)
							weighting = 10;
						else if(tempwd > -80 && tempwd <= -70)
							weighting = 20;
						else if(tempwd > -70 && tempwd <= -60)
							weighting = 30;
						else if(tempwd > -60 && tempwd <= -50)
							weighting = 40;
						else if(tempwd > -50 && tempwd <= -40)
							weighting = 50;
						else if(tempwd > -40 && tempwd <= -30)
							weighting = 60;
						else if(tempwd > -30 && tempwd <= -20)
							weighting = 70;
						else if(tempwd > -20 && tempwd <= -10)
							weighting = 80;
						else if(tempwd > -10 && tempwd <= 0)
							weighting = 90;
						else
							weighting = 1;
						diff += weighting * Math.pow(refPowerScan - powScanLists.get(i) - (refPowerLocal - averagepowerLists.get(j)), p);
						count += weighting;
						if(powScanLists.get(i) > -100 && averagepowerLists.get(j) > -100)
							matchCount++;
					}
					break;
				}
				j++;
				if(j > MAX_SORT_TOLERANCE)
					if(notInFirst)
						break;
			}
			i++;
			if(refPowerScan == -Double.MAX_VALUE)
				break;
		}

		if(count == 0)
			diff = Double.MAX_VALUE;
		else
		{
			diff = Math.pow(diff / count, 1.0/p);
			// Keeps the divisor in FingerPrintInfo.compareTo non-zero, as in the BLE method.
			if(diff == 0)
				diff = 0.0001;
		}
		FingerPrintInfo mFI = new FingerPrintInfo(longitude, latitude, matchCount, diff);
		mFI.count = count;
		return mFI;
	}

	/**
	 * Scores the scan against the magic-node lists. There is no head pre-check and no search
	 * limit, and the outer loop keeps going, so the reference is the first scan entry matching any
	 * mn entry. matchCount uses a -90 threshold.
	 */
	FingerPrintInfo rssFingerPrintAverageAngleCompare(List<WiFiAP> apScanLists, List<Double> powScanLists)
	{
		double diff = 0;
		int count = 0 , matchCount = 0;
		int p = 2;
		double refPowerScan = -Double.MAX_VALUE;
		double refPowerLocal = -Double.MAX_VALUE;
		int i = 0, j;
		for(WiFiAP mW :apScanLists )
		{
			j = 0;
			for(WiFiAP mWL :mnAPList )
			{
				if(mW.id == mWL.id && mW.ssid.equals(mWL.ssid))
				{
					if(refPowerScan == -Double.MAX_VALUE)
					{
						refPowerScan = powScanLists.get(i);
						refPowerLocal = mnPowerList.get(j);
					}
					else
					{
						diff += Math.pow(refPowerScan - powScanLists.get(i) - (refPowerLocal - mnPowerList.get(j)), p);
						count++;
						if(powScanLists.get(i) > -90 && mnPowerList.get(j) > -90)
							matchCount++;
					}
					break;
				}
				j++;
			}
			i++;
		}
		if(count == 0) {
			diff = Double.MAX_VALUE;
		}
		else {
			diff = Math.pow(diff / count, 1.0/p);
		}
		FingerPrintInfo mFI = new FingerPrintInfo(longitude, latitude, matchCount, diff);
		mFI.count = count;
		return mFI;
	}

	/**
	 * Same scoring as the magic-node compare, but against the mixed lists built in
	 * GetAverageProcedure.
	 */
	FingerPrintInfo rssFingerPrintAverageMixingCompare(List<WiFiAP> apScanLists, List<Double> powScanLists)
	{
		double diff = 0;
		int count = 0 , matchCount = 0;
		int p = 2;
		double refPowerScan = -Double.MAX_VALUE;
		double refPowerLocal = -Double.MAX_VALUE;
		int i = 0, j;
		for(WiFiAP mW :apScanLists )
		{
			j = 0;
			for(WiFiAP mWL :mixAPList )
			{
				if(mW.id == mWL.id && mW.ssid.equals(mWL.ssid))
				{
					if(refPowerScan == -Double.MAX_VALUE)
					{
						refPowerScan = powScanLists.get(i);
						refPowerLocal = mixPowerList.get(j);
					}
					else
					{
						diff += Math.pow(refPowerScan - powScanLists.get(i) - (refPowerLocal - mixPowerList.get(j)), p);
						count++;
						if(powScanLists.get(i) > -90 && mixPowerList.get(j) > -90)
							matchCount++;
					}
					break;
				}
				j++;
			}
			i++;
		}
		if(count == 0) {
			diff = Double.MAX_VALUE;
		}
		else {
			diff = Math.pow(diff / count, 1.0/p);
		}
		FingerPrintInfo mFI = new FingerPrintInfo(longitude, latitude, matchCount, diff);
		mFI.count = count;
		return mFI;
	}

	/**
	 * Appends to this object's beacon lists without clearing them, records the magnetic values and
	 * returns this.
	 */
	public GeoFingerPrint GetBTLEProcedure(List<Satellite> chooseScanResult, double traceangle, float ori_mag, boolean magboolean)
	{
		List<TempBTLEGFP> tempBTLEGFPList = new ArrayList<>();
		for(Satellite satellite: chooseScanResult)
		{
			tempBTLEGFPList.add(new TempBTLEGFP(satellite.mBeacon,  satellite.getRSSI()));
		}
		// After sorting, entry 0 is the strongest reading, so every later power is at most
		// firstdiffpowerso.
		Collections.sort(tempBTLEGFPList);
		int i = 0;
		// Keep rule: a beacon after the first is kept if it is within 20 dB of the strongest or if
		// fewer than 50 powers are stored. With the strongest at -60, a -85 reading is kept only
		// while the list is still under 50.
		int filtedpowerdiff = 20;
		int filtedcount = 50;
		double firstdiffpowerso = -1023;
		for(TempBTLEGFP temp : tempBTLEGFPList) {
			if(i == 0) {
				btAPLists.add(temp.btleAP);
				btpowerLists.add(temp.power);
				firstdiffpowerso = temp.power;
			}
			else if(((firstdiffpowerso - temp.power) < filtedpowerdiff) || btpowerLists.size()<filtedcount ) {
				btAPLists.add(temp.btleAP);
				btpowerLists.add(temp.power);
			}
			i++;
		}
		this.magCalAngle = traceangle - ori_mag;
		this.magCompassDegreeStemp = ori_mag;
		this.magBoolean = magboolean;
		Log.d("GeoFingerPrint", "MAGC:" + this.magCalAngle + "\t" + "MAGD:" + this.magCompassDegreeStemp + "\t" + "MAGB:" + this.magBoolean);
		return this;
	}
	/**
	 * Sorts averaged APs from strongest to weakest; equal averages compare as 0.
	 */
	class TempGFP implements Comparable<TempGFP>
	{
		public final WiFiAP wifiAP;
		public final double avgPower;
		TempGFP(WiFiAP wifiAP, double averagepower)
		{
			this.wifiAP = wifiAP;
			this.avgPower = averagepower;
		}
		public int compareTo(TempGFP another)
		{
			if( avgPower > another.avgPower)
				return -1;
			else if( avgPower == another.avgPower)
				return 0;
			else
				return 1;
		}
	}
	//averages each AP's power over the collected data and stores them sorted by power
	public GeoFingerPrint GetAverageProcedure(GeoFingerPrint GFP, List<GeoFingerPrint> CollectedData, double traceangle, float ori_mag, boolean magboolean)
	{
		// Averaged entries are appended to GFP, while the magic-node and mixed lists further down
		// are filled on this object.
		List<TempGFP> tempGFPList = new ArrayList<>();
		// The set removes duplicates using WiFiAP's own equality; the averaging loop below matches
		// APs again by ssid and id.
		Set<WiFiAP> set = new HashSet<>();
		for(GeoFingerPrint mSG: CollectedData)
			set.addAll(mSG.wifiAPLists);
		List<WiFiAP> UnitedAPlist = new ArrayList<>(set);
		int Npower = UnitedAPlist.size();
		for(int i = 0;i < Npower;i++)
		{
			double averagetemp = 0;
			int averagecount = 0;
			for(GeoFingerPrint mSG: CollectedData)
			{
				int find = 0;
				for(WiFiAP mSGA : mSG.wifiAPLists)
				{
					// find tracks the position in mSG.wifiAPLists, so the power comes from the
					// same index of mSG.averagepowerLists.
					if(UnitedAPlist.get(i).ssid.equals(mSGA.ssid) && UnitedAPlist.get(i).id == mSGA.id) {
						averagetemp += mSG.averagepowerLists.get(find);
						averagecount++;
						break;
					}
					find++;
				}
			}
			// Each AP in the set came from some collected fingerprint, so it is only skipped if
			// the ssid and id comparison fails to find it again.
			if(averagecount != 0)
				tempGFPList.add(new TempGFP(UnitedAPlist.get(i), averagetemp / averagecount));
		}
		// Collections.sort is stable, so APs with equal averages keep the set's iteration order.
		Collections.sort(tempGFPList);
		for(TempGFP mT: tempGFPList)
		{
			GFP.wifiAPLists.add(mT.wifiAP);
			GFP.averagepowerLists.add(mT.avgPower);
		}
		GFP.magCalAngle = (double)traceangle - ori_mag;
		GFP.magCompassDegreeStemp = ori_mag;
		GFP.magBoolean = magboolean;
		// Reads GFP's freshly averaged lists but appends to this object's mnAPList and
		// mnPowerList.
		boolean magicnode_exist = magicnodeconverter(GFP.wifiAPLists,GFP.averagepowerLists);
		int pwd = 0;
		// Copies each AP of this object's WiFi list into the mixed lists unless its id equals the
		// converted BSSID of any magic node; pwd keeps the parallel power index.
		for(WiFiAP ms : wifiAPLists)
		{
			boolean exist = false;
			for(MagicNode mnode : msails.magicNodeList) { MagicNodeDataBase MNDB = mnode.MNDB;
				if (ms.id == WiFiAP.BSSIDStringToLongInt(MNDB.BSSID)) {
					exist = true;
				}
			}
			if(!exist) {
				mixAPList.add(ms);
				mixPowerList.add(averagepowerLists.get(pwd));
			}
			pwd++;
		}
		// The mn entries are appended only when at least two magic nodes were converted.
		if(magicnode_exist) {
			for (int i = 0; i < mnAPList.size(); i++) {
				mixAPList.add(mnAPList.get(i));
				mixPowerList.add(mnPowerList.get(i));
			}
		}

		return GFP;
	}
	/**
	 * Registers each listed AP's power with its matching magic node, then turns the two nodes with
	 * the highest totalPower into three pseudo-AP entries each in mnAPList and mnPowerList. It
	 * returns whether that happened.
	 */
	boolean magicnodeconverter(List<WiFiAP> wifiaplists, List<Double> powerlists) {
		List<MagicNode> currentMNLists = new ArrayList<>();
		MagicNode mn_save = null;
		int i = 0;
		boolean inList  = false,convertsuccess;
		for (MagicNode mn : currentMNLists)
			mn.Start();
		// i is the parallel index into powerlists for the current AP.
		for (WiFiAP mA : wifiaplists) {
			for (MagicNode mn : currentMNLists) {
				if (mn == null)
					break;
				// A node already created in this call is reused, so repeated BSSIDs add their
				// powers to one node.
				if (mA.id == WiFiAP.BSSIDStringToLongInt(mn.obtainBSSID())) {
					mn_save = mn;
					inList = true;
					break;
				}
			}
			// Otherwise it looks the BSSID up in the shared magic-node table and creates a node
			// for it.
			if (!inList) {
				for (MagicNode mnode : msails.magicNodeList) { MagicNodeDataBase MNDB = mnode.MNDB;
					if (mA.id == WiFiAP.BSSIDStringToLongInt(MNDB.BSSID)) {
						mn_save = new MagicNode(MNDB);
						currentMNLists.add(mn_save);
						inList = true;
						break;
					}
				}
			}
			// The AP's ssid is passed along with its power to RegisterRSSI.
			if(inList) {
					mn_save.RegisterRSSI(powerlists.get(i), (mA.ssid));
					mn_save.updated = true;
			}
			i++;
			// Reset so that the next AP is not attributed to the previous node.
			inList = false;
		}
		if(currentMNLists.size()>1) {
			int check1stMNindex = 0,check2ndMNindex = 0;
			// Top-two selection by totalPower, which always yields two different indexes. Totals
			// [5, 9, 7] give first 1 and second 2; totals [9, 5] give first 0 and second 1.
			for(int m = 0;m<currentMNLists.size();m++){
				if(currentMNLists.get(m).totalPower > currentMNLists.get(check1stMNindex).totalPower)
				{
					check2ndMNindex = check1stMNindex;
					check1stMNindex = m;
				}
				else if(m != check1stMNindex && (check2ndMNindex == check1stMNindex || currentMNLists.get(m).totalPower > currentMNLists.get(check2ndMNindex).totalPower))
					check2ndMNindex = m;
			}
			int mN1_maxpwd_index = 0,mN2_maxpwd_index = 0;
			// Finds each node's strongest slot among rssi[0..6]; on ties the lowest slot wins
			// because the test is strictly greater.
			for(int j = 0;j<7;j++)
			{
				if (currentMNLists.get(check1stMNindex).rssi[j]>currentMNLists.get(check1stMNindex).rssi[mN1_maxpwd_index])
					mN1_maxpwd_index = j;
				if (currentMNLists.get(check2ndMNindex).rssi[j]>currentMNLists.get(check2ndMNindex).rssi[mN2_maxpwd_index])
					mN2_maxpwd_index = j;
			}
			// Clamping to 1..5 keeps slots index-1 and index+1 inside 0..6. A peak at 0 becomes 1
			// and reads slots 0, 1, 2; a peak at 6 becomes 5 and reads slots 4, 5, 6.
			mN1_maxpwd_index = Math.max(1, Math.min(5, mN1_maxpwd_index));
			mN2_maxpwd_index = Math.max(1, Math.min(5, mN2_maxpwd_index));
			// Each node adds three entries that share its id and differ only in the 1-based slot
			// number used as ssid. The compare methods match on id and ssid, so they treat these
			// as separate APs.
			for(int j = 0;j<2;j++)
			{
				if(j == 0) {
					long id = WiFiAP.BSSIDStringToLongInt(currentMNLists.get(check1stMNindex).obtainBSSID());
					mnAPList.add(new WiFiAP(id, Integer.toString(mN1_maxpwd_index)));
					mnPowerList.add(currentMNLists.get(check1stMNindex).rssi[mN1_maxpwd_index-1]);
					mnAPList.add(new WiFiAP(id, Integer.toString(mN1_maxpwd_index +1)));
					mnPowerList.add(currentMNLists.get(check1stMNindex).rssi[mN1_maxpwd_index]);
					mnAPList.add(new WiFiAP(id, Integer.toString(mN1_maxpwd_index +2)));
					mnPowerList.add(currentMNLists.get(check1stMNindex).rssi[mN1_maxpwd_index+1]);
				}
				if(j == 1) {
					long id = WiFiAP.BSSIDStringToLongInt(currentMNLists.get(check2ndMNindex).obtainBSSID());
					mnAPList.add(new WiFiAP(id, Integer.toString(mN2_maxpwd_index)));
					mnPowerList.add(currentMNLists.get(check2ndMNindex).rssi[mN2_maxpwd_index-1]);
					mnAPList.add(new WiFiAP(id, Integer.toString(mN2_maxpwd_index +1)));
					mnPowerList.add(currentMNLists.get(check2ndMNindex).rssi[mN2_maxpwd_index]);
					mnAPList.add(new WiFiAP(id, Integer.toString(mN2_maxpwd_index +2)));
					mnPowerList.add(currentMNLists.get(check2ndMNindex).rssi[mN2_maxpwd_index+1]);
				}
			}
			convertsuccess = true;
		}
		else
			convertsuccess = false;
		// True only when two or more magic nodes were seen and six entries were appended.
		return convertsuccess;
	}
}
