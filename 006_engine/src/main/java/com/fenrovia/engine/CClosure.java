package com.fenrovia.engine;

import android.widget.TextView;

final class CClosure implements Runnable {
    @Override
    public final void run() {
        RoomLocator.statusView.setText(RoomLocator.statusText);
    }
}
