/*
 * Holds a numeric identifier and a name as a sortable key, plus a best signal reading that starts
 * at the most negative double so that any real reading is larger.
 */
package com.fenrovia.engine;

class ApKey implements Comparable<ApKey> {
    final long id;
    final String name;
    double bestRssi;

    ApKey(final long id, final String name) {
        this.bestRssi = -1.7976931348623157E308;
        this.id = id;
        this.name = name;
    }

    // Parses a colon-separated MAC address into its numeric value
    static long parseMac(final String mac) {
        return Long.valueOf(mac.substring(0, 2) + mac.substring(3, 5) + mac.substring(6, 8) + mac.substring(9, 11) + mac.substring(12, 14) + mac.substring(15, 17), 16);
    }

    /**
     * Orders by id first and by name only on equal ids; comparing with > and != avoids the
     * overflow that subtracting two longs could cause.
     */
    public int compareKey(final ApKey apKey) {
        if (this.id > apKey.id) {
            return 1;
        }
        if (this.id != apKey.id) {
            return -1;
        }
        return this.name.compareTo(apKey.name);
    }

    @Override
    public int compareTo(final ApKey o) {
        return this.compareKey(o);
    }
}
