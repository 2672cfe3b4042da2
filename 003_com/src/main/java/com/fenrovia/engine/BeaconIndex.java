/*
 * Filters tracked beacons through rules added by chained addRule calls. applyRules keeps, in input
 * order, each beacon that matches any ADD_IN rule, then drops those that match any FILTER_OUT
 * rule; filter and filterTop both return its result.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class BeaconIndex {
	
	static String modeName(int m){
		switch(m){
		case MODE_FILTER_OUT: return "FILTER_OUT";
		case MODE_ADD_IN: return "ADD_IN";
		}
		return "NULL";
	}

	static final int MODE_FILTER_OUT = 0; // 0 means remove all _filters_ from signal source
	static final int MODE_ADD_IN = 1;  // 1 means remove all non _filters_ from signal source
	
	class FilterRule {
		FilterRule(long did, String mac, int actn){ deviceId = did; macPrefix = mac; action = actn;}		
		private final long deviceId;
		private final String macPrefix;
		private final int action;
	}
	
	List<FilterRule> rules = new ArrayList<BeaconIndex.FilterRule>();
	BeaconIndex(){}

	List<TrackedBeacon> filter(List<TrackedBeacon> beaconList){
		return applyRules(beaconList);
	}

	List<TrackedBeacon> filterTop(List<TrackedBeacon> beaconList, int top) {
		List<TrackedBeacon> results = applyRules(beaconList);
		if (results.size() < top)
			return results;
		// Returns a view backed by results that holds the first top entries.
		return results.subList(0, top);
	}

	List<TrackedBeacon> applyRules(List<TrackedBeacon> beaconList){
		List<TrackedBeacon> results = new ArrayList<TrackedBeacon>();
		
		//Add-in Rules
		for (TrackedBeacon beacon : beaconList){
			for (FilterRule rule : rules){
				if(rule.action!=MODE_ADD_IN)
					continue;
				
				boolean deviceOK = false;
				// A deviceId of 0 matches every beacon and a null macPrefix matches every mac;
				// otherwise the id must be equal and the mac's first eight characters must equal
				// the prefix.
				if (rule.deviceId == 0)  deviceOK = true;
				else if (rule.deviceId == beacon.beacon.btleId)  deviceOK = true;
				if (!deviceOK)  continue;
				
				boolean macOK = false;
				if (rule.macPrefix == null)  macOK = true;
				else if (beacon.beacon.mac.substring(0, 8).equals(rule.macPrefix))  macOK = true;
				if (!macOK)  continue;
				
				results.add(beacon);
				// Stop at the first matching rule so a beacon is added only once.
				break;
			}
		}
		//Remove-out Rules
		for (TrackedBeacon beacon : new ArrayList<TrackedBeacon>(results)){
			for (FilterRule rule : rules){
				if(rule.action!=MODE_FILTER_OUT)
					continue;
				
				boolean deviceOK = false;
				if (rule.deviceId == 0)  deviceOK = true;
				else if (rule.deviceId == beacon.beacon.btleId)  deviceOK = true;
				if (!deviceOK)  continue;
				
				boolean macOK = false;
				if (rule.macPrefix == null)  macOK = true;
				else if (beacon.beacon.mac.substring(0, 8).equals(rule.macPrefix))  macOK = true;
				if (!macOK)  continue;
				
				results.remove(beacon);
				break;
			}
		}
		
		return results;
	}
	
	BeaconIndex addRule(long deviceId, String macPrefix, int action){
		
		rules.add(new FilterRule(deviceId, macPrefix, action));
		return this;
	}
	
	
}
