/*
 * Runnable that copies RoomLocator's shared status text into its status view.
 */
package com.fenrovia.engine;

final class CClosure implements Runnable {
    @Override
    public final void run() {
        // Both static fields are read when run, not when constructed.
        RoomLocator.statusView.setText(RoomLocator.statusText);
    }
}
