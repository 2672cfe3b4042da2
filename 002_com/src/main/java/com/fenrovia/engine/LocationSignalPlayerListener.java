/*
 * Progress callback: completed fraction, elapsed and remaining seconds.
 */
package com.fenrovia.engine;

public interface LocationSignalPlayerListener {
    void onProgressChanged(float progress, float elapsedTime, float remaining);
}
