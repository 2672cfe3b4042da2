/*
 * Holds a beacon's fixed identity, placement, rotation and type, plus a mutable list of regions;
 * the constructor derives a numeric id from the MAC text and an element count from the type.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class Beacon {
    final long numericId;
    final String mac;
    final double positionX;
    final double positionY;
    final double height;
    final float rotation;
    final int type; // such as 1 or 2
    final byte channelCount;
    static final int TYPE_ONE = 1;
    static final int TYPE_TWO = 2;
    static final String[] knownModels = { "MN-S01", "MN-P01" };
    List<LocationRegion> regions = new ArrayList<>();

    Beacon(int ver, double yPos, double xPos, String mac, float rot, float height) {
        // Reads the hex digits at positions 9, 10, 12, 13, 15 and 16, the last three octets of a
        // colon-separated MAC, so 00:11:22:AA:BB:CC gives 0xAABBCC; text that is too short or not
        // hex throws.
        this.numericId =
                (Byte.parseByte(mac.substring(16, 17), 16))
                        + (Byte.parseByte(mac.substring(15, 16), 16) * 16)
                        + (Byte.parseByte(mac.substring(13, 14), 16) * 16 * 16)
                        + (Byte.parseByte(mac.substring(12, 13), 16) * 16 * 16 * 16)
                        + (Byte.parseByte(mac.substring(10, 11), 16) * 16 * 16 * 16 * 16)
                        + (Byte.parseByte(mac.substring(9, 10), 16) * 16 * 16 * 16 * 16 * 16);
        this.mac = mac;
        this.type = ver;

        // Type two gets seven elements, and every other type gets one.
        if (this.type == TYPE_ONE){
            this.channelCount = 1;
        } else if (this.type == TYPE_TWO) {
            this.channelCount = 7;
        } else {
            this.channelCount = 1;
        }
        this.positionY = yPos;
        this.positionX = xPos;
        this.height = height;
        this.rotation = rot;
    }

}
