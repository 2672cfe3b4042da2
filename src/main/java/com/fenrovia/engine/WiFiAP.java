package com.fenrovia.engine;

/**
 * WiFi access point of the 007 engine (map packages' WiFiAPList entries): numeric BSSID and SSID,
 * with the strongest power held at the site. Ordered by BSSID, then by SSID
 * (the lists are searched with Collections.binarySearch).
 */
public class WiFiAP implements Comparable<WiFiAP> {
    public final long id;
    public final String ssid;
    public int maxholdpower = Integer.MIN_VALUE;

    public WiFiAP(long id, String ssid) {
        this.id = id;
        this.ssid = ssid;
    }

    /** "aa:bb:cc:dd:ee:ff" -> 0xaabbccddeeff */
    public static long BSSIDStringToLongInt(String bssid) {
        return Long.valueOf(bssid.substring(0, 2) + bssid.substring(3, 5) + bssid.substring(6, 8)
                + bssid.substring(9, 11) + bssid.substring(12, 14) + bssid.substring(15, 17), 16);
    }

    @Override
    public int compareTo(WiFiAP o) {
        if (id > o.id) return 1;
        else if (id == o.id) return ssid == null ? (o.ssid == null ? 0 : -1) : (o.ssid == null ? 1 : ssid.compareTo(o.ssid));
        else return -1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WiFiAP && compareTo((WiFiAP) o) == 0;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32)) * 31 + (ssid == null ? 0 : ssid.hashCode());
    }
}
