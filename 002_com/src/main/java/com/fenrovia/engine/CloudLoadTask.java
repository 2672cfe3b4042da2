/*
 * Loads a building on a worker thread, using data already on disk before asking the server whether
 * a newer map exists. sails.isLoading serves as a flag shared with VersionCheckCallback and
 * NetworkLoadCallback, which clear it when the network part ends. A zip downloaded during an
 * earlier run while a cached copy was shown is recorded in SharedPreferences and unpacked here
 * first. The server check continues in VersionCheckCallback, which receives loadedFromCache so it
 * can stay silent about network failures once cached data is shown.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;
import android.util.Log;

import com.fenrovia.engine.Listenter.LoadMapDataListenter;

import java.io.File;

class CloudLoadTask implements Runnable {
    final String buildingName;
    final String key;
    final SAILS.OnLoadStatusCallback statusCallback;
    final SAILS sails;

    CloudLoadTask(SAILS sails, String buildingName, SAILS.OnLoadStatusCallback statusCallback, String key) {
        this.sails = sails;
        this.buildingName = buildingName;
        this.statusCallback = statusCallback;
        this.key = key;
    }

    @Override
    public void run() {
        boolean loadedFromCache = false;
        // wait until a previous load has finished
        while (this.sails.isLoading) {
            try {
                // Polls every 20 ms; an interrupt is only printed and the loop keeps waiting.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.sails.isLoading = true;
        this.sails.clearFloorDetermineData();
        this.sails.clearMapData();
        this.sails.cloudLoader.cancelled = false;
        SharedPreferences sharedPreferences = SAILS.context.getSharedPreferences(this.sails.preferencesName, 0);
        // True only when NetworkLoadCallback saved a finished download while a cached map was in
        // use; the flag is cleared right after extraction so that zip is unpacked once.
        boolean hasPendingDownload = sharedPreferences.getBoolean(this.buildingName + " downloaded", false);
        if (hasPendingDownload) {
            String zipPath = sharedPreferences.getString(this.buildingName + " mapzipfile", "");
            this.sails.extractCloudBuildingZipPackage(new File(zipPath), this.buildingName);
            sharedPreferences.edit().putBoolean(this.buildingName + " downloaded", false).apply();
            Log.i(SAILS.LOG_TAG, "loadCloudBuilding ========>lastDownload");
        }
        try {
            File file = new File(this.sails.buildingDir, this.buildingName);
            if (file.exists()) {
                Log.i(SAILS.LOG_TAG, "loadCloudBuilding ========>cache");
                this.sails.loadBuildingPackageCallBack(file, new LoadMapDataListenter() {
                    @Override
                    public void onLoadFinish() {
                        statusCallback.onCacheLoaded();
                    }

                    @Override
                    public void onLoadFailed(String message) {
                        statusCallback.onNetworkLoadingFailed(message);
                    }
                });
                // The timestamp saved with the pending zip goes into ".ver", so the next version
                // check compares against the package just unpacked; the current buildingInfo
                // timestamp is used only when none was saved. The building-name flag set to true
                // marks that a cache exists.
                if (hasPendingDownload) {
                    SAILS.writeStringToFile(sharedPreferences.getString(this.buildingName + " mapTimestamp", this.sails.cloudLoader.buildingInfo.mapTimestamp), new File(this.sails.buildingDir, this.buildingName + ".ver"));
                    sharedPreferences.edit().putBoolean(this.buildingName, true).apply();
                }
                this.sails.isLoading = false;
                // Set once the load call returns without throwing; any exception in this block is
                // printed and the load goes on as if there were no cache.
                loadedFromCache = true;
                Log.i("TAG", "loadCloudBuilding ========>onCacheLoaded");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.sails.isNetworkAvailable() || loadedFromCache) {
            this.sails.cloudLoader.setKey(this.key);
            // Only a building already recorded as cached gets timeouts of 5000 and 5000; otherwise
            // the loader keeps the timeouts it already has.
            if (sharedPreferences.getBoolean(this.buildingName, false)) {
                this.sails.cloudLoader.setTimeouts(5000, 5000);
            }
            this.sails.cloudLoader.requestBuildingInfo(this.buildingName, new VersionCheckCallback(this, loadedFromCache, sharedPreferences));
            return;
        }
        // Reached only with no network and no cached load, so nothing else will clear isLoading.
        this.statusCallback.onNetworkLoadingFailed("no network!");
        this.sails.isLoading = false;
    }
}
