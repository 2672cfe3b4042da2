package com.fenrovia.engine;

/**
 * Holder of the map-loading listener that SAILS.loadBuildingPackageCallBack reports to
 * (imported by the 002 closures as com.fenrovia.engine.Listenter.LoadMapDataListenter).
 */
public interface Listenter {

    interface LoadMapDataListenter {
        void onLoadFinish();

        void onLoadFailed(String message);
    }
}
