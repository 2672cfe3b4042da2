/*
 * Once the preceding step succeeds, loads buildingDir/map.zip as a local map for this building;
 * ForwardCallback passes the outcome on.
 */
package com.fenrovia.engine;

import java.io.File;

class MapZipFetchCallback implements SAILS.OnFinishCallback {
    final SAILS.OnFinishCallback callback;
    final String buildingName;
    final SAILS sails;

    MapZipFetchCallback(SAILS sails, String buildingName, SAILS.OnFinishCallback onFinishCallback) {
        this.sails = sails;
        this.buildingName = buildingName;
        this.callback = onFinishCallback;
    }

    @Override
    public void onSuccess(String message) {
        this.sails.loadLocalMap(new File(this.sails.buildingDir, "/map.zip"), this.buildingName, new ForwardCallback(this));
    }

    @Override
    public void onFailed(String message) {
        // Called without a null check, so a non-null callback is required.
        this.callback.onFailed(message);
    }
}
