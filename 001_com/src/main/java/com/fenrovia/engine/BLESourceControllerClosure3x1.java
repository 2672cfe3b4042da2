package com.fenrovia.engine;

import android.bluetooth.BluetoothDevice;

class BLESourceControllerClosure3x1 implements Runnable {
    final BluetoothDevice device;
    final int rssi;
    final byte[] scanRecord;
    final BLESourceController leScanCallback;   // the controller whose legacy LeScanCallback runs this
    
    BLESourceControllerClosure3x1(final BLESourceController leScanCallback, final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        this.leScanCallback = leScanCallback;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
    
    @Override
    public void run() {
        this.leScanCallback.handleScanRecord(this.device, this.rssi, this.scanRecord);
        if (this.leScanCallback.bleScanCallback != null) {
            this.leScanCallback.bleScanCallback.onLeScan(this.device, this.rssi);
        }
    }
}
