package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

/**
 * After map building info downloaded, check version (from cloud) and local resource.
 * If up-to-date, load from file system. Download otherwise.
 * If fetching the building info fails, load the map from cache when
 * useCacheOnFailure is true. Provide error callback otherwise.
 */
final class MapSyncCallback implements SAILS.OnFinishCallback {
    final SAILS owner;
    final String buildingId;
    final SAILS.OnFinishCallback callback;
    final SharedPreferences preferences;
    private boolean useCacheOnFailure;
    MapSyncCallback(SAILS owner, String buildingId, SAILS.OnFinishCallback callback, SharedPreferences preferences, boolean useCacheOnFailure) {
        this.owner = owner;
        this.buildingId = buildingId;
        this.callback = callback;
        this.preferences = preferences;
        this.useCacheOnFailure = useCacheOnFailure;
    }

    @Override
    public void onSuccess(String data) {
        String versionNumber = SAILS.readText(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.buildingId + ".ver"));
        // The stored text must equal the timestamp followed by one newline; any other content
        // triggers a new download.
        if (versionNumber.equals(this.owner.cloudLoader.buildingInfo.mapTimestamp + "\n")) {
            this.owner.loadCachedMap(this.buildingId, this.callback);
        } else {
            this.owner.cloudLoader.downloadMapZip(new MapDownloadCallback(this));
        }
    }

    @Override
    public void onFailed(String data) {
        // With the flag set, the fetch error is dropped, and the cache loader reports its own
        // failure if no cache exists.
        if (this.useCacheOnFailure) {
            this.owner.loadCachedMap(this.buildingId, this.callback);
        } else if (this.callback != null) {
            this.callback.onFailed(data);
        }
    }
}
