package com.quarovia.location.uploadlocation.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quarovia.location.uploadlocation.engine.model.Beacon;
import com.quarovia.location.uploadlocation.engine.model.Satellite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 后台上传用的 BLE 扫描源：持续扫描信标，每个周期回调一次按 RSSI 排序的信标列表
 * （同 com.fenrovia.engine.BLESourceController 的指纹扫描部分）
 */
public class BLESourceController {

    public interface OnSourceUpdateCallback {
        void OnUpdateBegin();

        void OnFPScanUpdated(List<Satellite> satellites);
    }

    private static final long REPORT_INTERVAL = 1000;
    private static final long MAX_AGE = 3000;
    // scan cycle: scan, pause, scan again (as the engine's BLESourceController does)
    private static final long SCAN_DURATION = 5000;
    private static final long PAUSE_DURATION = 600;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Long, Satellite> satellites = new HashMap<>();
    private OnSourceUpdateCallback updateCallback;
    private BluetoothLeScanner scanner;
    private boolean running;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            checkIn(result.getDevice().getAddress(), result.getRssi());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                checkIn(result.getDevice().getAddress(), result.getRssi());
            }
        }
    };

    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            report();
            handler.postDelayed(this, REPORT_INTERVAL);
        }
    };

    private final Runnable scanCycle = new Runnable() {
        private boolean scanningNow = true;

        @Override
        public void run() {
            if (!running || scanner == null) return;
            if (scanningNow) {
                scanner.stopScan(scanCallback);
            } else {
                startScan();
            }
            scanningNow = !scanningNow;
            handler.postDelayed(this, scanningNow ? SCAN_DURATION : PAUSE_DURATION);
        }
    };

    public BLESourceController(Context context) {
        this.context = context;
    }

    public void setOnBTLESourceUpdateCallback(OnSourceUpdateCallback callback) {
        this.updateCallback = callback;
    }

    public void enableSource() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        if (adapter == null || !adapter.isEnabled() || running) return;
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        running = true;
        startScan();
        handler.postDelayed(reportTask, REPORT_INTERVAL);
        handler.postDelayed(scanCycle, SCAN_DURATION);
    }

    private void startScan() {
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    public void disableSource() {
        running = false;
        handler.removeCallbacks(reportTask);
        handler.removeCallbacks(scanCycle);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    void checkIn(String mac, int rssi) {
        long id = Long.parseLong(mac.replace(":", ""), 16);
        synchronized (satellites) {
            Satellite satellite = satellites.get(id);
            if (satellite == null) {
                Beacon beacon = new Beacon();
                beacon.id_btle = id;
                beacon.mac = mac;
                satellite = new Satellite(beacon);
                satellites.put(id, satellite);
            }
            satellite.checkInRSSI(rssi);
        }
    }

    void report() {
        if (updateCallback == null) return;
        updateCallback.OnUpdateBegin();
        List<Satellite> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (satellites) {
            for (Satellite satellite : new ArrayList<>(satellites.values())) {
                if (now - satellite.getLastTimeStamp() > MAX_AGE) {
                    satellites.remove(satellite.mBeacon.id_btle);
                } else {
                    satellite.refreshRSSI();
                    list.add(satellite);
                }
            }
        }
        Collections.sort(list, (a, b) -> Double.compare(b.getRSSI(), a.getRSSI()));
        updateCallback.OnFPScanUpdated(list);
    }
}
