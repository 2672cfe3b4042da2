/*
 * Callback for receiving a location produced by background positioning, delivered as a
 * BackgroundData object.
 */
package com.calvaza.location.uploadlocation;

import com.calvaza.location.epathmap.model.bean.BackgroundData;

/**
 * 接收后台定位的监听器
 */

public interface EpathLocationBackgroundListener {
    void onReceiveBackGroundLocation(BackgroundData backgroundData);
}
