/*
 * Decides, after building info has been fetched, whether a building's map is downloaded again or
 * loaded from the local cache, and reports the outcome to an optional outer callback. The server's
 * map timestamp is checked against the building's ".ver" file. A mismatch, or skipCache, hands
 * control to MapZipDownloadCallback, which keeps this object as its parent and reads its fields. A
 * failed fetch either falls back to the cache or is passed on, depending on cacheOnFailure.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;

import com.fenrovia.engine.Listenter.LoadMapDataListenter;

import java.io.File;

class BuildingDownloadCallback implements SAILS.OnFinishCallback {
    final SharedPreferences preferences;
    final boolean skipCache;
    final String buildingName;
    final SAILS sails;
    final boolean cacheOnFailure;
    final SAILS.OnFinishCallback callback;

    /**
     * callback may be null; every use below checks it first.
     */
    BuildingDownloadCallback(SAILS sails, boolean skipCache, String buildingName, SAILS.OnFinishCallback onFinishCallback, SharedPreferences preferences, boolean cacheOnFailure) {
        this.sails = sails;
        this.skipCache = skipCache;
        this.buildingName = buildingName;
        this.callback = onFinishCallback;
        this.preferences = preferences;
        this.cacheOnFailure = cacheOnFailure;
    }

    @Override
    public void onSuccess(String message) {
        // The file text must equal the server timestamp followed by "\n"; any other content leads
        // to a fresh download instead of a cache load.
        if (skipCache || !SAILS.readText(new File(sails.buildingDir, buildingName + ".ver"))
                .equals(sails.cloudLoader.buildingInfo.mapTimestamp + "\n")) {
            sails.cloudLoader.downloadMapZip(new MapZipDownloadCallback(this));
            return;
        }

        sails.loadCachedMap(buildingName, new LoadMapDataListenter() {
            @Override
            public void onLoadFinish() {
                if (callback != null) {
                    callback.onSuccess("cache file loaded");
                }
            }

            @Override
            public void onLoadFailed(String message) {
                if (callback != null) {
                    callback.onFailed(message);
                }
            }
        });
    }

    @Override
    public void onFailed(String message) {
        // On fallback the original failure message is dropped, so the outer callback sees either
        // success or the cache load's own error.
        if (cacheOnFailure) {
            sails.loadCachedMap(buildingName, new LoadMapDataListenter() {
                @Override
                public void onLoadFinish() {
                    if (callback != null) {
                        callback.onSuccess("cache file loaded");
                    }
                }

                @Override
                public void onLoadFailed(String loadMessage) {
                    if (callback != null) {
                        callback.onFailed(loadMessage);
                    }
                }
            });
        } else if (callback != null) {
            callback.onFailed(message);
        }
    }
}
