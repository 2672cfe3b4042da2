/*
 * Receives progress and completion of the map zip download started by VersionCheckCallback, and
 * clears sails.isLoading on every outcome. Without a cached map, the finished zip is unpacked,
 * loaded and recorded at once. With a cached map already shown, the download is only noted in
 * SharedPreferences, and CloudLoadTask unpacks it on the next load. Failures reach the task's
 * status callback only when nothing came from the cache.
 */
package com.fenrovia.engine;

import android.util.Log;

import com.fenrovia.engine.Listenter.LoadMapDataListenter;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class NetworkLoadCallback implements SAILS.OnLoadStatusCallback {
    final VersionCheckCallback versionCheck;

    NetworkLoadCallback(VersionCheckCallback versionCheck) {
        this.versionCheck = versionCheck;
    }

    @Override
    public void onCacheLoaded() {
        // Only clears the flag; nothing is forwarded to the task's status callback here.
        this.versionCheck.task.sails.isLoading = false;
    }

    @Override
    public void onNetworkLoadingProgress(boolean finished, int progress) {
        if (finished) {
            if (false == this.versionCheck.loadedFromCache) {
                // Unpacks into the building directory and loads it. The ".ver" timestamp and
                // cached flag follow only if the load call does not throw, so a package that fails
                // to load is fetched again on the next check.
                this.versionCheck.task.sails.extractCloudBuildingZipPackage(this.versionCheck.task.sails.cloudLoader.mapZipFile, this.versionCheck.task.buildingName);
                try {
                    this.versionCheck.task.sails.loadBuildingPackageCallBack(new File(this.versionCheck.task.sails.buildingDir, this.versionCheck.task.buildingName + "/"), new LoadMapDataListenter() {
                        @Override
                        public void onLoadFinish() {
                            // The final 100 percent report comes from this listener, after the
                            // package has loaded, not from the download itself.
                            NetworkLoadCallback.this.versionCheck.task.statusCallback.onNetworkLoadingProgress(true, 100);
                        }

                        @Override
                        public void onLoadFailed(String progess) {
                            NetworkLoadCallback.this.versionCheck.task.statusCallback.onNetworkLoadingFailed(progess);
                        }
                    });
                    SAILS.writeStringToFile(this.versionCheck.task.sails.cloudLoader.buildingInfo.mapTimestamp, new File(this.versionCheck.task.sails.buildingDir, this.versionCheck.task.buildingName + ".ver"));
                    this.versionCheck.preferences.edit().putBoolean(this.versionCheck.task.buildingName, true).apply();
                } catch (IOException e) {
                    // Parse and IO errors both clear the flag and return early, skipping the
                    // timestamp and flag writes.
                    e.printStackTrace();
                    this.versionCheck.task.statusCallback.onNetworkLoadingFailed(e.toString());
                    this.versionCheck.task.sails.isLoading = false;
                    return;
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    this.versionCheck.task.statusCallback.onNetworkLoadingFailed(e.toString());
                    this.versionCheck.task.sails.isLoading = false;
                    return;
                }
            } else {
                // a cached copy is in use: remember the download and unpack it on the next load
                this.versionCheck.preferences.edit().putBoolean(this.versionCheck.task.buildingName + " downloaded", true).apply();
                this.versionCheck.preferences.edit().putString(this.versionCheck.task.buildingName + " mapzipfile", this.versionCheck.task.sails.cloudLoader.mapZipFile.getPath()).apply();
                this.versionCheck.preferences.edit().putString(this.versionCheck.task.buildingName + " mapTimestamp", this.versionCheck.task.sails.cloudLoader.buildingInfo.mapTimestamp).apply();
            }
            Log.i("TAG", "loadCloudBuilding ========>LoadingProgress ");
        } else {
            Log.i("TAG", "loadCloudBuilding ========>LoadingProgress " + progress);
            // Intermediate progress is forwarded as is; only a finished download triggers
            // unpacking.
            this.versionCheck.task.statusCallback.onNetworkLoadingProgress(false, progress);
        }
        this.versionCheck.task.sails.isLoading = false;
    }

    @Override
    public void onNetworkLoadingFailed(String message) {
        // With a cached map already shown, a network failure is not reported.
        if (!this.versionCheck.loadedFromCache) {
            this.versionCheck.task.statusCallback.onNetworkLoadingFailed(message);
        }
        this.versionCheck.task.sails.isLoading = false;
    }
}
