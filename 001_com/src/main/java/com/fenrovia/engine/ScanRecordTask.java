package com.fenrovia.engine;

import android.bluetooth.BluetoothDevice;

class ScanRecordTask implements Runnable {
    final BluetoothDevice device;
    final int rssi;
    final byte[] scanRecord;
    final BLESourceController controller;   // the controller whose legacy LeScanCallback runs this
    
    ScanRecordTask(final BLESourceController controller, final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        this.controller = controller;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
    
    @Override
    public void run() {
        this.controller.handleScanRecord(this.device, this.rssi, this.scanRecord);
        if (this.controller.bleScanCallback != null) {
            this.controller.bleScanCallback.onLeScan(this.device, this.rssi);
        }
    }
}
