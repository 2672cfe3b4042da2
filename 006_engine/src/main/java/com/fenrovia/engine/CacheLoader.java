/*
 * Loads a previously unpacked map for one building from SAILSMap/<buildingId> under the app's
 * files directory through SAILS.loadMap. It reports onFailed when that directory is missing or
 * loading throws, and onSuccess otherwise; a null callback is allowed.
 */
package com.fenrovia.engine;

import java.io.File;

/**
 * Loads a cached map from the file system.
 */
final class CacheLoader implements Runnable {
    private SAILS owner;
    private String buildingId;
    private SAILS.OnFinishCallback callback;
    CacheLoader(SAILS owner, String buildingId, SAILS.OnFinishCallback callback) {
        this.owner = owner;
        this.buildingId = buildingId;
        this.callback = callback;
    }
    @Override
    public final void run() {
        try {
            File mDir = new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + buildingId);
            if (mDir.exists() == false) {
                if (this.callback != null) {
                    this.callback.onFailed("no internet and no cache file!");
                }
                return;
            }
            
            this.owner.loadMap(mDir);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.callback != null) {
                this.callback.onFailed(e.toString());
            }
            return;
        }
        
        // Success is reported outside the try, so it is reached only when loadMap returned
        // normally.
        if (this.callback != null) {
            this.callback.onSuccess("cache file loaded");
        }
    }
}
