package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Filters and sorts WiFi scan results using configurable rules.
 * Supports include/exclude modes by BSSID, SSID, or OUI prefix.
 */
class ScanFilter {
    static final int FILTER_OUT = 0;
    static final int ADD_IN = 1;

    List<FilterRule> rules;

    ScanFilter(){
        rules = new ArrayList<>();
    }

    Comparator<ScanResult> strengthOrder = new Comparator<ScanResult>() {
        @Override
        public int compare(ScanResult o1, ScanResult o2) {
            // Sorts strongest first, so a -40 result comes before a -70 one.
            return o2.level - o1.level;
        }
    };

    static String modeName(int mode){
        switch(mode){
            case FILTER_OUT:
                return "FILTER_OUT";
            case ADD_IN:
                return "ADD_IN";
        }
        return "NULL";
    }

    List<ScanResult> filterAndSort(List<ScanResult> results){
        List<ScanResult> filtered = applyRules(results);
        Collections.sort(filtered,strengthOrder);

        return filtered;
    }

    /**
     * Returns the strongest of the filtered results
     * @param results Scan results from Android API
     * @param n limit on the results to return
     * @return All filtered results if there are fewer than n, otherwise the first n
     */
    List<ScanResult> topN(List<ScanResult> results, int n){
        List<ScanResult> filtered = applyRules(results);
        List<ScanResult> returnVals = filtered;
        Collections.sort(filtered,strengthOrder);

        // When n exceeds the count, every filtered result is returned. Otherwise the result is a
        // subList view of the sorted list.
        if(filtered.size() < n) return returnVals;
        return returnVals.subList(0,n);
    }

    List<ScanResult> applyRules(List<ScanResult> results){
        List<ScanResult> returnVals = new ArrayList<>();
        for(ScanResult sr : results){
            for(FilterRule rule : rules){
                // A result passes only if some ADD_IN rule matches it, so with no ADD_IN rule the
                // output is empty.
                if(rule.mode == ADD_IN){
                    // A null ssid, a zero bssid and a null bssidPrefix each act as a wildcard. The
                    // prefix is matched against the first eight characters of the colon form, e.g.
                    // "aa:bb:cc".
                    if((rule.ssid == null || sr.SSID.equals(rule.ssid)) &&
                            (rule.bssid == 0 || rule.bssid == NetworkId.bssidToLong(sr.BSSID)) &&
                            (rule.bssidPrefix == null || sr.BSSID.substring(0,8).equals(rule.bssidPrefix))){
                        returnVals.add(sr);
                        // Stops a result from being added once per matching rule.
                        break;
                    }
                }
            }
        }

        // Iterates over a copy, because removing from returnVals while iterating it would throw
        // ConcurrentModificationException.
        for(ScanResult sr : new ArrayList<>(returnVals)){
            for(FilterRule rule : rules){
                if(rule.mode == FILTER_OUT){
                    if((rule.ssid == null || sr.SSID.equals(rule.ssid)) &&
                            (rule.bssid == 0 || rule.bssid == NetworkId.bssidToLong(sr.BSSID)) &&
                            (rule.bssidPrefix == null || sr.BSSID.substring(0,8).equals(rule.bssidPrefix))){
                        returnVals.remove(sr);
                        break;
                    }
                }
            }
        }

        return returnVals;
    }

    /**
     * Adds a rule to the filter
     * @param bssid number representation of BSSID. Set to 0 for wildcard
     * @param ssid name of access point, may be null to leave as wildcard
     * @param bssidPrefix prefix of bssid to identify groups. May be null
     * @param mode Filter out or add in
     * @return This object
     */
    ScanFilter addRule(long bssid,String ssid,String bssidPrefix,int mode){
        rules.add(new FilterRule(bssid,ssid,bssidPrefix,mode));
        return this;
    }

    class FilterRule{
        private final long bssid;
        private final String ssid,bssidPrefix;
        private final int mode;

        FilterRule(long bssid,String ssid,String bssidPrefix,int mode){
            this.ssid = ssid;
            this.bssid = bssid;
            this.bssidPrefix = bssidPrefix;
            this.mode = mode;
        }
    }
}
