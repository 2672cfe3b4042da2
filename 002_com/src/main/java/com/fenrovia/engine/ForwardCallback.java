/*
 * Passes the result of loading the local map zip, unchanged, to MapZipFetchCallback's outer
 * callback, which must not be null.
 */
package com.fenrovia.engine;

class ForwardCallback implements SAILS.OnFinishCallback {
    final MapZipFetchCallback parent;

    ForwardCallback(MapZipFetchCallback mapZipFetchCallback) {
        this.parent = mapZipFetchCallback;
    }

    @Override
    public void onSuccess(String message) {
        this.parent.callback.onSuccess(message);
    }

    @Override
    public void onFailed(String message) {
        this.parent.callback.onFailed(message);
    }
}
