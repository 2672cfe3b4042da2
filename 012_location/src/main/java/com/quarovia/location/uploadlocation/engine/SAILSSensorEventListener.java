/*
 * Callback for delivering one batch of BLE satellites, whether scanned live or replayed.
 */
package com.quarovia.location.uploadlocation.engine;

import com.quarovia.location.uploadlocation.engine.model.Satellite;

import java.util.List;

public interface SAILSSensorEventListener {
        void onBLEScan(List<Satellite> satellites);
    }
