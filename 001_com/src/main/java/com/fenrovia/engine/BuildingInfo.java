/*
 * Plain data holder for one building's details and map archive, filled by CloudClient's requests
 * and downloads.
 */
package com.fenrovia.engine;

import java.io.File;

class BuildingInfo {
    String name;
    String id;
    String description;

    int upFloor = 0;
    int downFloor = 0;
    boolean published = false;


    File mapZipFile = null;

    String mapZipUrl = null;

    String mapTimestamp = null;

    String extra;
}
