/*
 * Runs after building info has been requested. It checks whether the map stored for a building
 * folder is current. If it is, it loads that cached copy; if not, it downloads, unpacks and loads
 * a fresh map archive, then reports to the wrapped callback. Freshness comes from comparing the
 * folder's .ver file with the mapTimestamp in sails.cloudLoader.buildingInfo, so that info must be
 * filled in before onSuccess runs. If the info request failed, allowedCached decides between
 * falling back to the cached map and passing the failure on.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class BuildingInfoCallback implements SAILS.OnFinishCallback {
    final boolean allowedCached;
    final SAILS.OnFinishCallback callback;
    final String folderName;
    final SharedPreferences prefs;
    final SAILS sails;

    BuildingInfoCallback(SAILS sails, String folderName, SAILS.OnFinishCallback callback, SharedPreferences prefs, boolean allowedCached) {
        this.sails = sails;
        this.folderName = folderName;
        this.callback = callback;
        this.prefs = prefs;
        this.allowedCached = allowedCached;
    }

    @Override
    public void onSuccess(String result) {
        // The stored text must equal the timestamp plus one trailing newline exactly. Any other
        // content, including a file without that newline, counts as stale and leads to a download.
        if (SAILS.readText(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.folderName + ".ver")).equals(this.sails.cloudLoader.buildingInfo.mapTimestamp + "\n")) {
            this.sails.loadCachedMap(this.folderName, this.callback);
        } else {
            this.sails.cloudLoader.downloadMapZip(new SAILS.OnFinishCallback() {
                @Override
                public void onSuccess(String version) {
                    SAILS.unpackMap(sails.cloudLoader.mapZipFile, folderName);
                    try {
                        sails.loadMapFolder(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + folderName + "/"));
                        // The version file and the preference flag are written only after
                        // loadMapFolder returns. A parse or I/O failure therefore leaves the old
                        // marker in place, and the next check downloads again.
                        SAILS.writeVersionFile(sails.cloudLoader.buildingInfo.mapTimestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + folderName + ".ver"));
                        // commit() writes the flag synchronously, before the caller hears of
                        // success.
                        prefs.edit().putBoolean(folderName, true).commit();
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailed(e.toString());
                        }
                    } catch (XmlPullParserException e2) {
                        e2.printStackTrace();
                        if (callback != null) {
                            callback.onFailed(e2.toString());
                        }
                    }
                }

                @Override
                public void onFailed(String reason) {
                    if (callback != null) {
                        callback.onFailed(reason);
                    }
                }
            });
        }
    }

    @Override
    public void onFailed(String reason) {
        // The failure reason is dropped when falling back to the cache; loadCachedMap decides what
        // the callback hears.
        if (this.allowedCached) {
            this.sails.loadCachedMap(this.folderName, this.callback);
        } else if (this.callback != null) {
            this.callback.onFailed(reason);
        }
    }
}
