/*
 * Loads the map for a building folder, first from local files and then from the network, reporting
 * through an OnLoadStatusCallback. sails.busy acts as a shared flag: run waits for it to clear,
 * sets it, and the paths shown clear it again. A cached map is announced with onCacheLoaded right
 * away. A newer map that arrives while the cache is in use is not applied; it is recorded in
 * SharedPreferences and unpacked at the start of the next run. Without a cache, a downloaded map
 * is unpacked and loaded at once.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class StatusLoadTask implements Runnable {
    final SAILS.OnLoadStatusCallback callback;
    final String folderName;
    final String serverUrl;
    final SAILS sails;

    StatusLoadTask(SAILS sails, String folderName, SAILS.OnLoadStatusCallback callback, String serverUrl) {
        this.sails = sails;
        this.folderName = folderName;
        this.callback = callback;
        this.serverUrl = serverUrl;
    }

    @Override
    public void run() {
        // Polls every 20 ms until busy clears; an interrupt is only logged and polling continues.
        while (this.sails.busy) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.sails.busy = true;
        this.sails.clearFloorDetermineData();
        this.sails.resetState();
        this.sails.cloudLoader.cancelled = false;
        final SharedPreferences prefs = SAILS.appContext.getSharedPreferences(this.sails.prefsName, 0);
        boolean hasPrevious = false;
        boolean cacheLoaded = false;
        // A zip downloaded during an earlier run, while a cache was in use, is unpacked now,
        // before the folder is read. The flag is then cleared so that zip is applied only once.
        if (prefs.getBoolean(this.folderName + " downloaded", false)) {
            SAILS.unpackMap(new File(prefs.getString(this.folderName + " mapzipfile", "")), this.folderName);
            prefs.edit().putBoolean(this.folderName + " downloaded", false).apply();
            hasPrevious = true;
        }
        try {
            File dir = new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.folderName);
            if (dir.exists()) {
                this.sails.loadMapFolder(dir);
                if (hasPrevious) {
                    // The version marker takes the timestamp saved with that download, falling
                    // back to the current building info's timestamp if none was saved.
                    SAILS.writeVersionFile(prefs.getString(this.folderName + " mapTimestamp", this.sails.cloudLoader.buildingInfo.mapTimestamp), new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.folderName + ".ver"));
                    prefs.edit().putBoolean(this.folderName, true).apply();
                }
                cacheLoaded = true;
            }
        } catch (Exception e2) {
            // Any failure while reading the folder leaves cacheLoaded false, so the network step
            // then acts as if there were no cache.
            e2.printStackTrace();
        }
        if (cacheLoaded) {
            // busy is cleared before the network step, so it is not held while building info is
            // fetched.
            this.sails.busy = false;
            this.callback.onCacheLoaded();
        }
        // With a cache, the request is tried even when isNetworkAvailable is false.
        if (this.sails.isNetworkAvailable() || cacheLoaded) {
            this.sails.cloudLoader.setKey(this.serverUrl);
            // The shorter timeouts apply only once this folder has been loaded successfully at
            // some point.
            if (prefs.getBoolean(this.folderName, false)) {
                this.sails.cloudLoader.setTimeouts(5000, 5000);
            }
            final boolean loadedFromCache = cacheLoaded;
            this.sails.cloudLoader.requestBuildingInfo(this.folderName, new SAILS.OnFinishCallback() {
                @Override
                public void onSuccess(String result) {
                    // A download starts when the marker differs from the server timestamp or when
                    // no cache was loaded. With a matching cache nothing more happens here.
                    if (!SAILS.readText(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + folderName + ".ver")).equals(sails.cloudLoader.buildingInfo.mapTimestamp + "\n") || !loadedFromCache) {
                        sails.cloudLoader.downloadMapZipWithProgress(new SAILS.OnLoadStatusCallback() {
                            @Override
                            public void onCacheLoaded() {
                                sails.busy = false;
                            }

                            @Override
                            public void onNetworkLoadingProgress(boolean succ, int progress) {
                                if (succ) {
                                    if (!loadedFromCache) {
                                        SAILS.unpackMap(sails.cloudLoader.mapZipFile, folderName);
                                        try {
                                            sails.loadMapFolder(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + folderName + "/"));
                                            SAILS.writeVersionFile(sails.cloudLoader.buildingInfo.mapTimestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + folderName + ".ver"));
                                            prefs.edit().putBoolean(folderName, true).apply();
                                        } catch (XmlPullParserException e) {
                                            e.printStackTrace();
                                            callback.onNetworkLoadingFailed(e.toString());
                                            sails.busy = false;
                                            return;
                                        } catch (IOException e2) {
                                            e2.printStackTrace();
                                            callback.onNetworkLoadingFailed(e2.toString());
                                            sails.busy = false;
                                            return;
                                        }
                                    } else {
                                        // With a cache already in use, the new zip is only
                                        // recorded: the flag, its path and its timestamp are
                                        // stored for the next run's unpack step.
                                        prefs.edit().putBoolean(folderName + " downloaded", true).apply();
                                        prefs.edit().putString(folderName + " mapzipfile", sails.cloudLoader.mapZipFile.getPath()).apply();
                                        prefs.edit().putString(folderName + " mapTimestamp", sails.cloudLoader.buildingInfo.mapTimestamp).apply();
                                    }
                                    callback.onNetworkLoadingProgress(true, 100);
                                } else {
                                    callback.onNetworkLoadingProgress(false, progress);
                                }
                                // busy is cleared on every progress report, including unsuccessful
                                // intermediate ones, not only on the final one.
                                sails.busy = false;
                            }

                            @Override
                            public void onNetworkLoadingFailed(String error) {
                                // Failures stay hidden from the caller when a cached map was
                                // already delivered.
                                if (!loadedFromCache) {
                                    callback.onNetworkLoadingFailed(error);
                                }
                                sails.busy = false;
                            }
                        });
                    }
                }

                @Override
                public void onFailed(String reason) {
                    sails.busy = false;
                    if (!loadedFromCache) {
                        callback.onNetworkLoadingFailed("failed to get building info on network");
                    }
                }
            });
            return;
        }
        // Reached only when there is no network and no cache was loaded.
        this.callback.onNetworkLoadingFailed("no network!");
        this.sails.busy = false;
    }
}
