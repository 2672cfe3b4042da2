/*
 * Filters Android Wi-Fi scan results in two passes over rules. The first pass keeps each result
 * matching at least one include rule (action 1). The second pass removes those that also match an
 * exclude rule (action 0). A null ssid, a zero bssidValue or a null prefix acts as a wildcard for
 * that field, and all non-wildcard fields must match. With no include rules nothing is kept.
 * levelComparator is a separate helper for sorting results by signal level.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class WifiScanFilter {

    /**
     * One criterion set. A result matches only when every criterion that is not a wildcard
     * matches.
     */
    final class FilterRule {
        private final String ssid;
        private final long bssidValue;
        /**
         * This is compared with the first 8 characters of the BSSID, which are the first three
         * colon-separated octets.
         */
        private final String bssidPrefix;
        /**
         * 1 means include and 0 means exclude. Rules with any other action are skipped by both
         * passes.
         */
        private final int action;
        private WifiScanFilter owner;

        FilterRule(long bssidValue, String ssid, String bssidPrefix, int action) {
            this.owner = WifiScanFilter.this;
            this.ssid = ssid;
            this.bssidValue = bssidValue;
            this.bssidPrefix = bssidPrefix;
            this.action = action;
        }
    }

    ArrayList rules = new ArrayList();
    // Orders scan results by descending signal level.
    Comparator levelComparator = new Comparator() {
        @Override
        public final int compare(Object lhs, Object rhs) {
            ScanResult first = (ScanResult) lhs;
            // Example: levels -40 and -70 give -70 - (-40) = -30, so the stronger -40 sorts first.
            // Levels are small enough that the subtraction cannot overflow.
            return ((ScanResult) rhs).level - first.level;
        }
    };

    // Keeps the results matched by an include rule (action 1), then drops those
    // matched by an exclude rule (action 0).
    final ArrayList filter(List results) {
        // A result is added at most once per input entry, because the first matching include rule
        // ends its inner loop. Duplicate entries in the input stay duplicated.
        ArrayList kept = new ArrayList();
        Iterator resultIterator = results.iterator();
        while (resultIterator.hasNext()) {
            ScanResult result = (ScanResult) resultIterator.next();
            Iterator ruleIterator = rules.iterator();
            while (true) {
                if (ruleIterator.hasNext()) {
                    FilterRule rule = (FilterRule) ruleIterator.next();
                    if (rule.action == 1) {
                        boolean ssidMatches = false;
                        boolean bssidMatches = false;
                        boolean prefixMatches = false;
                        if (rule.ssid == null) {
                            ssidMatches = true;
                        } else if (result.SSID.equals(rule.ssid)) {
                            ssidMatches = true;
                        }
                        if (!ssidMatches) {
                            // A mismatch moves on to the next rule. The result is dropped only
                            // when the rule list runs out.
                            continue;
                        }
                        if (rule.bssidValue == 0) {
                            bssidMatches = true;
                        } else if (rule.bssidValue == BssidKey.parseBssid(result.BSSID)) {
                            bssidMatches = true;
                        }
                        if (!bssidMatches) {
                            continue;
                        }
                        if (rule.bssidPrefix == null) {
                            prefixMatches = true;
                        } else if (result.BSSID.substring(0, 8).equals(rule.bssidPrefix)) {
                            prefixMatches = true;
                        }
                        if (!prefixMatches) {
                            continue;
                        }
                        kept.add(result);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // Iterating over a copy allows kept to be modified during the exclude pass without
        // breaking the iterator.
        ArrayList included = new ArrayList(kept);
        Iterator includedIterator = included.iterator();
        while (includedIterator.hasNext()) {
            ScanResult result = (ScanResult) includedIterator.next();
            Iterator ruleIterator = rules.iterator();
            while (true) {
                if (ruleIterator.hasNext()) {
                    FilterRule rule = (FilterRule) ruleIterator.next();
                    if (rule.action == 0) {
                        boolean ssidMatches = false;
                        boolean bssidMatches = false;
                        boolean prefixMatches = false;
                        if (rule.ssid == null) {
                            ssidMatches = true;
                        } else if (result.SSID.equals(rule.ssid)) {
                            ssidMatches = true;
                        }
                        if (!ssidMatches) {
                            continue;
                        }
                        if (rule.bssidValue == 0) {
                            bssidMatches = true;
                        } else if (rule.bssidValue == BssidKey.parseBssid(result.BSSID)) {
                            bssidMatches = true;
                        }
                        if (!bssidMatches) {
                            continue;
                        }
                        if (rule.bssidPrefix == null) {
                            prefixMatches = true;
                        } else if (result.BSSID.substring(0, 8).equals(rule.bssidPrefix)) {
                            prefixMatches = true;
                        }
                        if (!prefixMatches) {
                            continue;
                        }
                        // Removes the first equal element. Duplicates in kept are visited once
                        // each through the copy, so each is removed.
                        kept.remove(result);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // A new list is returned, and the input list is never modified.
        return kept;
    }
}
