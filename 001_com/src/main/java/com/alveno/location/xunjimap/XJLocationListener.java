/*
 * Receives each location update, or null when no fix arrives before the timeout or the building
 * fails to load.
 */
package com.alveno.location.xunjimap;

public interface XJLocationListener {
    void onReceiveLocation(XJLocation location);
}
