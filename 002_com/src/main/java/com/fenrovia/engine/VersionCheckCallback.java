/*
 * Handles the result of the building info request made by CloudLoadTask. A download starts when no
 * cached map was loaded or the ".ver" text differs from the server timestamp plus "\n". A matching
 * cache needs nothing more, because CloudLoadTask already cleared sails.isLoading on that path.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

class VersionCheckCallback implements SAILS.OnFinishCallback {
    final CloudLoadTask task;
    final boolean loadedFromCache;
    final SharedPreferences preferences;

    VersionCheckCallback(CloudLoadTask task, boolean loadedFromCache, SharedPreferences preferences) {
        this.task = task;
        this.loadedFromCache = loadedFromCache;
        this.preferences = preferences;
    }

    @Override
    public void onSuccess(String message) {
        if (!SAILS.readText(new File(this.task.sails.buildingDir, this.task.buildingName + ".ver")).equals(this.task.sails.cloudLoader.buildingInfo.mapTimestamp + "\n") || !this.loadedFromCache) {
            this.task.sails.cloudLoader.downloadMapZipWithProgress(new NetworkLoadCallback(this));
            return;
        }
    }

    @Override
    public void onFailed(String message) {
        this.task.sails.isLoading = false;
        // Failure is reported only when no cached map was loaded.
        if (!this.loadedFromCache) {
            this.task.statusCallback.onNetworkLoadingFailed("failed to get building info on network");
        }
    }
}
