/*
 * Filters Wi-Fi scan results through a list of rules and sorts what remains by signal level,
 * strongest first. A result is kept only if at least one ADD_IN rule matches it and no FILTER_OUT
 * rule does, so a filter with no ADD_IN rules returns an empty list. addRule returns the same
 * filter, so rule additions can be chained.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ScanFilter {

    static final int FILTER_OUT = 0;
    static final int ADD_IN = 1;
    List<Rule> rules = new ArrayList<Rule>();

    /**
     * Any mode other than the two constants gives "NULL".
     */
    static String modeName(int mode) {
        String result = "NULL";
        switch (mode) {
            case FILTER_OUT:
                result = "FILTER_OUT";
                break;
            case ADD_IN:
                result = "ADD_IN";
                break;
        }
        return result;
    }

    List<ScanResult> filter(List<ScanResult> rawScanResult) {
        List<ScanResult> results = applyRules(rawScanResult);
        Collections.sort(results, byLevel);
        return results;
    }

    List<ScanResult> filterTop(List<ScanResult> rawScanResult, int limit) {
        List<ScanResult> results = applyRules(rawScanResult);
        Collections.sort(results, byLevel);
        // With fewer results than limit the whole sorted list comes back; otherwise, say five
        // results and limit 3, the three strongest are returned as a subList view backed by the
        // sorted list.
        if (results.size() < limit)
            return results;
        return results.subList(0, limit);
    }

    List<ScanResult> applyRules(List<ScanResult> results) {
        List<ScanResult> filtered = new ArrayList<ScanResult>();
        List<ScanResult> temp = new ArrayList<ScanResult>();
        // A rule matches when every field it sets agrees; a null ssid, a zero bssid or a null
        // prefix matches anything, and the prefix is compared with the first eight characters of
        // the BSSID.
        for (ScanResult result : results)
            for (Rule rule : rules)
                if (rule.mode == ADD_IN)
                    if ((rule.ssid == null || result.SSID.equals(rule.ssid)) && (rule.bssid == 0 || rule.bssid == AccessPoint.macToLong(result.BSSID)) && (rule.bssidPrefix == null || result.BSSID.substring(0, 8).equals(rule.bssidPrefix))) {
                        filtered.add(result);
                        // The break stops a result from being added once for each matching ADD_IN
                        // rule.
                        break;
                    }

        // Looping over a copy lets matches be removed from filtered without a
        // ConcurrentModificationException.
        temp.addAll(filtered);
        for (ScanResult result : temp)
            for (Rule rule : rules)
                if (rule.mode == FILTER_OUT)
                    if ((rule.ssid == null || result.SSID.equals(rule.ssid)) && (rule.bssid == 0 || rule.bssid == AccessPoint.macToLong(result.BSSID)) && (rule.bssidPrefix == null || result.BSSID.substring(0, 8).equals(rule.bssidPrefix))) {
                        filtered.remove(result);
                        break;
                    }

        return filtered;
    }

    ScanFilter addRule(long bssid, String ssid, String bssidPrefix, int mode) {
        rules.add(new Rule(bssid, ssid, bssidPrefix, mode));
        return this;
    }

    Comparator<ScanResult> byLevel = new Comparator<ScanResult>() {
        public int compare(ScanResult o1, ScanResult o2) {
            // Higher level sorts first: levels -40 and -70 give -70 - (-40) = -30, so the -40
            // result comes first.
            return o2.level - o1.level;
        }
    };

    class Rule {
        private final String bssidPrefix;
        private final String ssid;
        private final int mode;
        private final long bssid;

        Rule(long bssid, String ssid, String bssidPrefix, int mode) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.bssidPrefix = bssidPrefix;
            this.mode = mode;
        }
    }
}
