/*
 * Pairs a BSSID string with its numeric value and orders keys by that value, using the string only
 * to break ties. maxValue starts at the lowest finite double.
 */
package com.fenrovia.engine;

final class BssidKey implements Comparable {
    final long bssidValue;
    final String bssid;
    double maxValue;

    BssidKey(long numericBssid, String bssid) {
        this.maxValue = -1.7976931348623157E308;
        this.bssidValue = numericBssid;
        this.bssid = bssid;
    }

    // Parses a colon-separated hex BSSID into its numeric value.
    static long parseBssid(String bssid) {
        // Expects the form xx:xx:xx:xx:xx:xx. The six hex pairs are joined and parsed in base 16,
        // so 00:00:00:00:01:0a gives 266. A shorter string makes substring throw.
        return Long.valueOf(bssid.substring(0, 2) + bssid.substring(3, 5) + bssid.substring(6, 8) + bssid.substring(9, 11) + bssid.substring(12, 14) + bssid.substring(15, 17), 16);
    }

    @Override
    public final int compareTo(Object another) {
        BssidKey other = (BssidKey) another;
        if (this.bssidValue > other.bssidValue) {
            return 1;
        }
        if (this.bssidValue == other.bssidValue) {
            return this.bssid.compareTo(other.bssid);
        }
        return -1;
    }
}
