package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class TagRecord {
    final static String[] MODELS = {
            "MN-S01",
            "MN-P01"
    };

    final static int TYPE_A = 1;
    final static int TYPE_B = 2;

    final String hexCode;
    final int kind; // type of the tag (TYPE_A or TYPE_B)
    final byte mode;
    final float scale;
    final double altitude, latitude, longitude; // service location of this tag.
    List<LocationRegion> regions;
    /**
     * Needs a tagId of at least 17 characters, with hex digits at indexes 9, 10, 12, 13, 15 and
     * 16. Otherwise the constructor throws.
     */
    final long numericId; // corresponding id for hexCode... the part that identifies it

    TagRecord(int type, double longitude, double latitude, String tagId, float scale, float altitude) {
        regions = new ArrayList<LocationRegion>();
        // numeric id built from selected hex digits of the tag id.

        numericId = Byte.parseByte(tagId.substring(16, 17), 16) + Byte.parseByte(tagId.substring(15, 16), 16) * 16
                + Byte.parseByte(tagId.substring(13, 14), 16) * 16 * 16
                + Byte.parseByte(tagId.substring(12, 13), 16) * 16 * 16 * 16
                + Byte.parseByte(tagId.substring(10, 11), 16) * 16 * 16 * 16 * 16
                + Byte.parseByte(tagId.substring(9, 10), 16) * 16 * 16 * 16 * 16 * 16;

        this.hexCode = tagId;
        this.kind = type;
        // TYPE_B gets mode 7. Any other kind, including unknown values, gets mode 1.
        if(kind==TYPE_A){
            mode=1;
        }else if (kind==TYPE_B){
            mode=7;
        }else{
            mode=1;
        }
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.scale = scale;
    }

}
