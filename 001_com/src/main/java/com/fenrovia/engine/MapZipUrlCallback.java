/*
 * After an earlier step succeeds, loads map.zip from the app's files directory into the given
 * folder and relays the outcome unchanged; an earlier failure is forwarded as it is.
 */
package com.fenrovia.engine;

import java.io.File;

class MapZipUrlCallback implements SAILS.OnFinishCallback {
    final SAILS.OnFinishCallback callback;
    final String folderName;
    final SAILS sails;

    MapZipUrlCallback(SAILS sails, String folderName, SAILS.OnFinishCallback callback) {
        this.sails = sails;
        this.folderName = folderName;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String arg0) {
        // The wrapped callback is called without a null check, so it must be non-null.
        this.sails.loadLocalMap(new File(SAILS.appContext.getFilesDir(), "/map.zip"), this.folderName, new SAILS.OnFinishCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailed(String reason) {
                callback.onFailed(reason);
            }
        });
    }

    @Override
    public void onFailed(String err) {
        this.callback.onFailed(err);
    }
}
