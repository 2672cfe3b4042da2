/*
 * Handles the end of a map zip download started by BuildingDownloadCallback, taking the building
 * name, preferences and outer callback from that parent. On success the zip is unpacked into the
 * building directory and loaded, and MapLoadCallback reports the load result.
 */
package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class MapZipDownloadCallback implements SAILS.OnFinishCallback {
    final BuildingDownloadCallback parent;

    MapZipDownloadCallback(BuildingDownloadCallback buildingDownloadCallback) {
        this.parent = buildingDownloadCallback;
    }

    @Override
    public void onSuccess(String message) {
        this.parent.sails.extractCloudBuildingZipPackage(this.parent.sails.cloudLoader.mapZipFile, this.parent.buildingName);
        try {
            this.parent.sails.loadBuildingPackageCallBack(new File(this.parent.sails.buildingDir, this.parent.buildingName + "/"), new MapLoadCallback(this));
            // Runs only if the load call does not throw, so a package that fails to parse leaves
            // ".ver" unchanged and the next check downloads again. commit() stores the cached flag
            // synchronously.
            SAILS.writeStringToFile(this.parent.sails.cloudLoader.buildingInfo.mapTimestamp, new File(this.parent.sails.buildingDir, this.parent.buildingName + ".ver"));
            this.parent.preferences.edit().putBoolean(this.parent.buildingName, true).commit();
        } catch (IOException e) {
            e.printStackTrace();
            if (this.parent.callback != null) {
                this.parent.callback.onFailed(e.toString());
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            if (this.parent.callback != null) {
                this.parent.callback.onFailed(e.toString());
            }
        }
    }

    @Override
    public void onFailed(String message) {
        if (this.parent.callback != null) {
            this.parent.callback.onFailed(message);
        }
    }
}
