/*
 * Holds one building's details as loadBuilding reads them from JSON, plus its map archive's
 * location.
 */
package com.fenrovia.engine;

import java.io.File;

class Building2 {
    String buildingId;
    String name;
    String description;
    int upFloor = 0;
    int downFloor = 0;
    String note;
    boolean published = false;
    File mapZipFile = null;
    String mapZipUrl = null;
    String mapZipUpdateTime;
}
