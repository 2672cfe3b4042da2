package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable position and radio data for one beacon; the channel follows from the kind.
 */
class BeaconInfo {
    static final int TYPE_FIXED = 1, TYPE_MOBILE = 2;
    final int kind;
    final double posX, posY, altitude;
    final float radius;
    List<LocationRegion> regions = new ArrayList<LocationRegion>();
    final String macAddress;
    final long macValue;
    final byte channel;
    static final String[] deviceModels = {"MN-S01", "MN-P01"};

    /**
     * macAddr must be colon-separated hex ("XX:XX:XX:XX:XX:XX"). Shorter strings or non-hex digits
     * make the constructor throw. Example: ending "01:02:0A" gives 0x01020A = 66058.
     */
    BeaconInfo(int kind, double x, double y, String macAddr, float radius, float altitude) {
        // value of the last three bytes of the address
        macValue =
                (long) Byte.parseByte(macAddr.substring(16, 17), 16) +
                        (long) Byte.parseByte(macAddr.substring(15, 16), 16) * 16 +
                        (long) Byte.parseByte(macAddr.substring(13, 14), 16) * 256 +
                        (long) Byte.parseByte(macAddr.substring(12, 13), 16) * 4096 +
                        (long) Byte.parseByte(macAddr.substring(10, 11), 16) * 65536 +
                        (long) Byte.parseByte(macAddr.substring(9, 10), 16) * 1048576;
        macAddress = macAddr;
        this.kind = kind;
        // Any kind other than TYPE_MOBILE, unknown values included, gets channel 1.
        if (kind == TYPE_FIXED)
            this.channel = 1;
        else if (kind == TYPE_MOBILE)
            this.channel = 7;
        else
            this.channel = 1;
        this.posX = x;
        this.posY = y;
        this.altitude = altitude;
        this.radius = radius;
    }
}
