package com.fenrovia.engine;

/**
 * WiFi access point identifier combining the numeric BSSID and the SSID.
 * Ordered by BSSID, then by SSID.
 */
class NetworkId implements Comparable{
    final long bssid;
    final String ssid;

    double maxRssi = -Double.MAX_VALUE;

    public NetworkId(long bssid, String ssid) {
        this.bssid = bssid;
        this.ssid = ssid;
    }

    /**
     * Expects the colon form "aa:bb:cc:dd:ee:ff". The separators are dropped and twelve hex digits
     * are parsed, so "00:00:00:00:01:0a" gives 266.
     */
    public static long bssidToLong(String bssid){
        return Long.valueOf(bssid.substring(0,2) + bssid.substring(3,5) + bssid.substring(6,8) + bssid.substring(9,11) + bssid.substring(12,14) + bssid.substring(15,17),16);
    }

    public int compareNetwork(NetworkId o){
        if (bssid > o.bssid) return 1;
        else if(bssid == o.bssid) return ssid.compareTo(o.ssid);
        else return -1;
    }

    @Override
    public int compareTo(Object o) {
        return compareNetwork((NetworkId) o);
    }
}
