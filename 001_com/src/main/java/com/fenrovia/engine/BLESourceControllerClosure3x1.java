package com.fenrovia.engine;

import android.bluetooth.BluetoothDevice;

class BLESourceControllerClosure3x1 implements Runnable {
    final BluetoothDevice device;
    final int rssi;
    final byte[] scanRecord;
    final BLESourceController$3 leScanCallback;
    
    BLESourceControllerClosure3x1(final BLESourceController$3 leScanCallback, final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        this.leScanCallback = leScanCallback;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
    
    @Override
    public void run() {
        this.leScanCallback.val$controller.handleScanResult(this.device, this.rssi, this.scanRecord);
        if (this.leScanCallback.val$controller.scanCallback != null) {
            this.leScanCallback.val$controller.scanCallback.onLeScan(this.device, this.rssi);
        }
    }
}
