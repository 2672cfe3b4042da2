/*
 * Receives the result of the cloudLoader.downloadMapZip call started by MapSyncCallback. On
 * success it passes the downloaded zip and building id to SAILS.removeOldMap and loads the
 * building directory. It then records the cloud map timestamp and a per-building preference flag
 * before forwarding onSuccess. Failures are forwarded unchanged to the outer callback when that
 * callback is non-null.
 */
package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/** Handles the result of the map zip download. */
final class MapDownloadCallback implements SAILS.OnFinishCallback {
    private MapSyncCallback outer;
    MapDownloadCallback(MapSyncCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(String data) {
        SAILS.removeOldMap(this.outer.owner.cloudLoader.mapZipFile, this.outer.buildingId);
        try {
            this.outer.owner.loadMap(new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.outer.buildingId + "/"));
        } catch (IOException e) {
            e.printStackTrace();
            if (this.outer.callback != null) {
                this.outer.callback.onFailed(e.toString());
            }
            return;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            if (this.outer.callback != null) {
                this.outer.callback.onFailed(e.toString());
            }
            return;
        }
        
        // The .ver file is written only after loadMap succeeds; MapSyncCallback compares its text
        // with mapTimestamp plus a newline to choose the cache over a new download.
        SAILS.writeVersion(this.outer.owner.cloudLoader.buildingInfo.mapTimestamp, new File(SAILS.appContext.getFilesDir(), "SAILSMap/" + this.outer.buildingId + ".ver"));
        this.outer.preferences.edit().putBoolean(this.outer.buildingId, true).commit();
        
        if (this.outer.callback != null) {
            this.outer.callback.onSuccess("");
        }
    }

    @Override
    public void onFailed(String data) {
        if (this.outer.callback != null) {
            this.outer.callback.onFailed(data);
        }
    }
}
