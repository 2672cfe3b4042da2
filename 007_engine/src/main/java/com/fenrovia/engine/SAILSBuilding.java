/*
 * Plain holder for a building's name, floor counts, description, map archive file or link, and
 * metadata.
 */
package com.fenrovia.engine;

import java.io.File;

class SAILSBuilding {

    String name;
    int upFloorNumber = 0;
    int downFloorNumber = 0;
    String id;
    String description;
    boolean isPublic = false;
    File map_zip = null;
    String map_zip_link = null;
    String timestamp;
    String iconLink;

}
