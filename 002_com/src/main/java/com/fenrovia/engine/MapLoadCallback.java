/*
 * Sends the result of loading an unpacked building package to the outer callback of the
 * BuildingDownloadCallback behind MapZipDownloadCallback.parent. Success carries an empty message,
 * and a null outer callback is skipped.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.Listenter.LoadMapDataListenter;

class MapLoadCallback implements LoadMapDataListenter {
    final MapZipDownloadCallback downloadCallback;

    MapLoadCallback(MapZipDownloadCallback mapZipDownloadCallback) {
        this.downloadCallback = mapZipDownloadCallback;
    }

    @Override
    public void onLoadFinish() {
        if (this.downloadCallback.parent.callback != null) {
            this.downloadCallback.parent.callback.onSuccess("");
        }
    }

    @Override
    public void onLoadFailed(String message) {
        if (this.downloadCallback.parent.callback != null) {
            this.downloadCallback.parent.callback.onFailed(message);
        }
    }
}
