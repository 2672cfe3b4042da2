/*
 * Turns Bluetooth LE advertisements into beacon lists for indoor positioning and hands them out
 * through OnSourceUpdateCallback. startScan picks a scanning strategy from the platform level and
 * the device model. Each advertisement is parsed by handleScanRecord on its own worker thread and
 * filed into a fingerprint list, a trilateration list and a push list, depending on the location
 * manager's modes. Two polling handlers on the constructing thread's looper age out stale entries,
 * refresh filtered signal values and report snapshots at fixed intervals, so these lists are
 * shared between threads and locked through their synchronized wrappers. stopScan halts the
 * scanners and pollers, while startScan can first switch the adapter on and retry itself.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Owns the scan state for one SAILSLocationManager and is driven by startScan and stopScan.
 * Callers register listeners with setUpdateCallback and setBleScanCallback.
 */
class BLESourceController {
    private static final String TAG = "BLESourceController";

    /**
     * Receives the results. Fingerprint lists come from FpScanHandler sorted by descending
     * filtered value, at most about once a second. Trilateration groups come from TriScanHandler.
     * Push lists come after every scan record in push mode. OnUpdateBegin fires when a list's
     * warm-up delay ends after startScan or resetUpdateTimers.
     */
    interface OnSourceUpdateCallback {
        public void OnFPScanUpdated(List<TrackedBeacon> beaconList);

        public void OnTRIScanUpdated(List<List<TrackedBeacon>> beaconList);

        public void OnUpdateBegin();

        public void OnPUSHScanUpdated(List<Beacon> beaconList);
    }

    private SAILSLocationManager locationManager;
    /**
     * Optional debug view. When it is set and not INVISIBLE, FpScanHandler rewrites it on the UI
     * thread with one line per fingerprint beacon (id, mac, filtered value, interval) plus the
     * last report time. This requires locationManager.context to be an Activity, because the
     * handler casts it.
     */
    public TextView statusView = null;

    private static final boolean filterEnabled = true;

    /**
     * With 0.5, an old value of -70 and a new reading of -60 give -65 in handleScanRecord's push
     * branch.
     */
    private static final float smoothing = 0.5f; // for moving average, the larger, the less effect from history (lowpass)

    /**
     * Period in ms between flushes for LeScanHandler and ScanFlushHandler. It is static, so all
     * instances share it.
     */
    private static long flushDelay = 50;

    private BluetoothAdapter adapter = null;
    /**
     * Set once in the constructor from the platform feature check. When it is false, adapter and
     * callbacks stay null and startScan and stopScan return at once.
     */
    private boolean bleSupported = false;

    /**
     * True between a completed startScan and the next stopScan, which makes both calls idempotent.
     * restartLeScan's delayed runnable also reads it, so a restart that was already queued does
     * not reopen a stopped scan.
     */
    private boolean scanning = false;

    /**
     * Set by startScan and cleared by stopScan only while mode 256 is on. OnPUSHScanUpdated is
     * sent only while it is true.
     */
    private boolean pushActive = false;

    /**
     * Warm-up flags. Each turns true once its list has been collecting long enough: 3000 ms for
     * fingerprints in checkUpdateStart, 2000 ms for trilateration in addTriBeacon. At that moment
     * OnUpdateBegin fires. startScan and resetUpdateTimers clear them.
     */
    private boolean fpUpdating = false;
    private boolean triUpdating = false;

    /**
     * Reference times for the warm-up delays. resetUpdateTimers moves them 2000 ms into the
     * future, so after a reset the fingerprint warm-up lasts 5000 ms. addTriBeacon also moves
     * triStartTime to the moment a new beacon joins.
     */
    private long fpStartTime;
    private long triStartTime;

    /**
     * fpRaw must only be touched through fpList, whose monitor both the handleScanRecord threads
     * and FpScanHandler lock on. Entries are kept sorted by TrackedBeacon.BeaconOrderComparator so
     * that binary search finds them.
     */
    private List<TrackedBeacon> fpRaw = new ArrayList<TrackedBeacon>();
    private List<TrackedBeacon> fpList = Collections.synchronizedList(fpRaw);

    /**
     * Same arrangement as fpRaw/fpList, for trilateration: access goes through triList's monitor,
     * and the list is kept in BeaconOrderComparator order.
     */
    private List<TrackedBeacon> triRaw = new ArrayList<TrackedBeacon>();
    private List<TrackedBeacon> triList = Collections.synchronizedList(triRaw);

    /**
     * One entry per address, kept sorted by Beacon.AddressComparator and updated in place with
     * smoothed RSSI and the interval between sightings.
     */
    private List<Beacon> pushBeacons = Collections.synchronizedList(new ArrayList<Beacon>());

    /**
     * Every distinct address seen, sorted by Beacon.AddressComparator. The first Beacon stored for
     * an address stays, and later sightings do not update it. startScan does not clear this list.
     */
    List<Beacon> allBeacons = Collections.synchronizedList(new ArrayList<Beacon>());

    /**
     * Rebuilt from scratch on every TriScanHandler tick and passed to OnTRIScanUpdated as it is.
     * startScan clears the previous one.
     */
    private List<List<TrackedBeacon>> triGroups = new ArrayList<List<TrackedBeacon>>();

    /**
     * Duty-cycles the API 18 scan. Starting 100 ms after start(), it alternates startLeScan for
     * scanDuration and stopLeScan for pauseDuration, so with the defaults one cycle lasts 738 ms.
     * Each message flips phaseOn.
     */
    @TargetApi(18)
    class LegacyScanCycleHandler extends Handler {
        WeakReference<BLESourceController> controllerRef;
        boolean running = false;
        boolean phaseOn = false;
        int scanDuration = 638; //in ms
        int pauseDuration = 100; //in ms

        void start() {
            this.running = true;
            scheduleNext(100);
        }

        /**
         * Clearing running turns any queued message into a no-op. The scan is stopped directly in
         * case the current phase is the scanning one.
         */
        void stop() {
            this.running = false;
            if (adapter == null || leScanCallback == null)
                return;
            adapter.stopLeScan(leScanCallback);
        }

        LegacyScanCycleHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message queued before stop() returns here without scheduling another one, which
            // ends the cycle.
            if (!running)
                return;

            BLESourceController controller = controllerRef.get();
            if (controller == null)
                return;

            // phaseOn flips even when the adapter is off or the calls are skipped, so the timing
            // stays regular until Bluetooth comes back.
            if (!phaseOn) {
                if (controller.adapter != null && leScanCallback != null && adapter.isEnabled())
                    controller.adapter.startLeScan(leScanCallback);
                phaseOn = true;
                scheduleNext(scanDuration);
            } else {
                if (controller.adapter != null && leScanCallback != null && adapter.isEnabled())
                    controller.adapter.stopLeScan(leScanCallback);
                phaseOn = false;
                scheduleNext(pauseDuration);
            }
        }

        /**
         * Removing pending what=0 messages first keeps at most one tick queued, so calling start
         * twice does not double the cycle rate.
         */
        public void scheduleNext(long delay) {
            removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }
    }

    /**
     * Continuous API 18 scanning with no pauses, used instead of the cycle for device models in
     * modelList. Both calls are skipped while the adapter is disabled.
     */
    @TargetApi(18)
    class LegacyScanner {
        void startScanning() {
            if (adapter == null || leScanCallback == null)
                return;
            if (adapter.isEnabled())
                adapter.startLeScan(leScanCallback);
        }

        void stopScanning() {
            if (adapter == null || leScanCallback == null)
                return;
            if (adapter.isEnabled())
                adapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Same on/off cycling for the API 21 scanner: 5000 ms scanning and 600 ms paused, with the
     * first tick 100 ms after start(). Scans use scanSettings (low latency) and no filters.
     */
    @TargetApi(21)
    class ScanCycleHandler extends Handler {
        WeakReference<BLESourceController> controllerRef;
        boolean running = false;
        boolean phaseOn = false;
        int scanDuration = 5000; //in ms
        int pauseDuration = 600; //in ms

        void start() {
            this.running = true;
            scheduleNext(100);
        }

        /**
         * Only stops the scanner when the adapter is enabled. Setting running to false is what
         * ends the queued cycle.
         */
        void stop() {
            this.running = false;
            if (leScannerApi == null || scanCallback == null)
                return;
            if (adapter.isEnabled())
                leScannerApi.stopScan(scanCallback);
        }

        ScanCycleHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running)
                return;

            BLESourceController controller = controllerRef.get();
            if (controller == null)
                return;

            if (!phaseOn) {
                if (controller.leScannerApi != null && scanCallback != null && controller.adapter.isEnabled())
                    controller.leScannerApi.startScan(null, scanSettings, scanCallback);
                phaseOn = true;
                scheduleNext(scanDuration);
            } else {
                if (controller.leScannerApi != null && scanCallback != null && controller.adapter.isEnabled())
                    controller.leScannerApi.stopScan(scanCallback);
                phaseOn = false;
                scheduleNext(pauseDuration);
            }
        }

        public void scheduleNext(long delay) {
            removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }
    }

    /**
     * Continuous API 21 scanning, which startScan uses on level 21 and above. running records
     * whether a scan was requested and gates the periodic flush in handleMessage.
     */
    @TargetApi(21)
    class LeScanHandler extends Handler {
        boolean running = false;
        WeakReference<BLESourceController> controllerRef;

        /**
         * running is set even when the adapter is off and no scan was actually started.
         */
        void startScan() {
            if (leScannerApi != null && scanCallback != null) {
                if (adapter.isEnabled())
                    leScannerApi.startScan(null, scanSettings, scanCallback);
            }
            running = true;
        }

        void stopScan() {
            if (leScannerApi != null && scanCallback != null) {
                if (adapter.isEnabled())
                    leScannerApi.stopScan(scanCallback);
            }
            running = false;
        }

        LeScanHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each tick asks the scanner to deliver batched results to scanCallback right away,
            // then reschedules every flushDelay ms until stopScan clears running.
            if (!running)
                return;

            BLESourceController controller = controllerRef.get();
            if (controller != null && controller.leScannerApi != null && scanCallback != null)
                controller.leScannerApi.flushPendingScanResults(scanCallback);
            scheduleNext(flushDelay);
        }

        public void scheduleNext(long delay) {
            removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }
    }

    /**
     * Second step of resetAdapter, 500 ms after disable(). If the adapter has gone off, it calls
     * enable() and hands over to resetCheck. If it still reports enabled, the disable has not
     * taken effect yet, so it checks again in 500 ms. new Handler() binds to the current thread's
     * looper, so the chain stays on the thread that called resetAdapter.
     */
    Runnable enableCheck =
            new Runnable() {
                public void run() {
                    if (adapter == null)
                        return;
                    if (!adapter.isEnabled()) {
                        adapter.enable();
                        new Handler().postDelayed(resetCheck, 500);
                    } else {
                        new Handler().postDelayed(enableCheck, 500);
                    }
                }
            };

    /**
     * Polls every 500 ms until the adapter reports enabled. It then re-fetches the adapter and, on
     * API 21 and above, the LE scanner, so later scans use the objects of the re-enabled adapter,
     * and it reports completion through resetCallback.
     */
    Runnable resetCheck =
            new Runnable() {
                public void run() {
                    if (adapter == null)
                        return;
                    if (!adapter.isEnabled()) {
                        new Handler().postDelayed(resetCheck, 500);
                    } else {
                        BluetoothManager bm = (BluetoothManager) locationManager.context.getSystemService(Context.BLUETOOTH_SERVICE);
                        adapter = bm.getAdapter();
                        if (android.os.Build.VERSION.SDK_INT >= 21)
                            leScannerApi = adapter.getBluetoothLeScanner();
                        if (resetCallback != null)
                            resetCallback.onFinishReset();
                    }
                }
            };

    /**
     * Completion listener for the current resetAdapter run; a later call replaces it.
     */
    SAILS.OnResetFinishCallback resetCallback = null;

    /**
     * Power-cycles Bluetooth. Returns false and does nothing when there is no adapter. Otherwise
     * it disables the adapter, starts the enableCheck then resetCheck chain, and returns true
     * before the reset finishes. Completion is signalled only through the callback.
     */
    boolean resetAdapter(SAILS.OnResetFinishCallback callback){
        if (adapter == null)
            return false;
        adapter.disable();
        resetCallback = callback;
        new Handler().postDelayed(enableCheck, 500);
        return true;
    }

    /**
     * The constructor sets at most one group: leScanCallback on API 18 to 20, or scanCallback,
     * leScannerApi and scanSettings on 21 and above. The scanners' null checks depend on the
     * unused group staying null.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    private ScanCallback scanCallback = null;
    private BluetoothLeScanner leScannerApi = null;
    private ScanSettings scanSettings = null;

    /**
     * These are created with the controller, so every Handler binds to the looper of the
     * constructing thread. Their handleMessage, and therefore all list polling, runs there.
     */
    private FpScanHandler fpHandler = new FpScanHandler(this);
    private TriScanHandler triHandler = new TriScanHandler(this);
    private LegacyScanCycleHandler legacyCycle = new LegacyScanCycleHandler(this);
    private LegacyScanner legacyScanner = new LegacyScanner();
    private ScanCycleHandler scanCycle = new ScanCycleHandler(this);
    private LeScanHandler leScanner = new LeScanHandler(this);
    private ScanFlushHandler flushHandler = new ScanFlushHandler(this);
    private OnSourceUpdateCallback updateCallback = null;
    /**
     * When true, startScan on a disabled adapter switches Bluetooth on and retries instead of
     * starting the scan. The retry sets it back to true.
     */
    boolean autoEnable = true;

    SAILS.OnBLEScanCallback bleScanCallback = null;

    void setBleScanCallback(SAILS.OnBLEScanCallback callback) {
        this.bleScanCallback = callback;
    }

    void setUpdateCallback(OnSourceUpdateCallback callback) {
        this.updateCallback = callback;
    }

    /**
     * Substrings of Build.MODEL. A match makes startScan on API 18 to 20 use LegacyScanner's
     * continuous scan instead of LegacyScanCycleHandler. Matching uses contains, so any model name
     * that includes an entry counts.
     */
    private String[] modelList = {
            "GT-I950",
            "HTC One",
            "SM-G900",
            "X920",
            "901e",
            "F1f"
    };

    /**
     * Detects BLE support and builds the scan callback for the platform level. On 18 to 20 each
     * advertisement starts a ScanRecordTask thread. On 21 and above each result starts a thread
     * that runs handleScanRecord and then forwards device and RSSI to bleScanCallback. Because
     * processing happens off the callback thread, handleScanRecord calls run concurrently, which
     * is why the lists are synchronized.
     */
    @TargetApi(18)
    BLESourceController(SAILSLocationManager sailsLocationManager) {
        locationManager = sailsLocationManager;
        // Without a package manager bleSupported stays false and the controller stays inert.
        if (sailsLocationManager.context.getPackageManager() != null)
            bleSupported = sailsLocationManager.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (!bleSupported)
            return;

        final BluetoothManager bm = (BluetoothManager) sailsLocationManager.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm.getAdapter();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    (new Thread(new ScanRecordTask(BLESourceController.this, device, rssi, scanRecord))).start();
                }
            };
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            leScannerApi = adapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            scanCallback = new ScanCallback() {
                @TargetApi(21)
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);

                    (new Thread(new Runnable() {
                        public void run() {
                            // getScanRecord can be null. Null bytes are then passed on, and
                            // handleScanRecord treats the record as having no header.
                            handleScanRecord(result.getDevice(), result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                            if (bleScanCallback != null)
                                bleScanCallback.onLeScan(result.getDevice(), result.getRssi());
                        }
                    })).start();
                }

                @TargetApi(21)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batched results are not processed here; only the per-result callback feeds
                    // the lists.
                    super.onBatchScanResults(results);
                }

                @TargetApi(21)
                @Override
                public void onScanFailed(int errorCode) {
                    // The location manager's listener gets every error code first. The log lines
                    // only name the known codes.
                    if(locationManager.bleScanFailCallback != null)
                        locationManager.bleScanFailCallback.onScanFailCallback(errorCode);
                    if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                        Log.e("ScanFailed", "SCAN_FAILED_ALREADY_STARTED");
                    } else if (errorCode == SCAN_FAILED_INTERNAL_ERROR) {
                        Log.e("ScanFailed", "SCAN_FAILED_INTERNAL_ERROR");
                    } else if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        Log.e("ScanFailed", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                    } else if (errorCode == SCAN_FAILED_FEATURE_UNSUPPORTED) {
                        Log.e("ScanFailed", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                    }
                }
            };
        }
    }

    /**
     * Cancels a pending auto-enable retry. stopScan sets it, and the 1000 ms retry posted by
     * startScan clears it and returns instead of restarting.
     */
    boolean stopped = false;
    /**
     * Makes sure enable() is sent only once while startScan keeps retrying. stopScan clears it for
     * the next round.
     */
    boolean enableSent = false;

    /**
     * The cancel flags are set before the early returns, so a pending auto-enable retry is
     * cancelled even when no scan is running yet. It then calls every variant's stop, whichever
     * one startScan chose. Each stop checks for the callbacks it needs.
     */
    void stopScan() {
        enableSent = false;
        stopped = true;
        if (!bleSupported || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;
        if (!scanning)
            return;

        legacyCycle.stop();
        legacyScanner.stopScanning();
        scanCycle.stop();
        flushHandler.stop();
        leScanner.stopScan();

        if (locationManager.hasMode(32) || locationManager.hasMode(16))
            fpHandler.stop();
        if (locationManager.hasMode(128) || locationManager.hasMode(64))
            triHandler.stop();
        if (locationManager.hasMode(256))
            pushActive = false;

        scanning = false;
    }

    /**
     * On a disabled adapter with autoEnable, it schedules enable() at 200 ms and a fresh attempt
     * at 1000 ms, then returns without scanning. Otherwise it clears the per-session lists, starts
     * one scanner variant and the pollers for the active modes, and starts the warm-up clocks.
     */
    void startScan() {
        if (!bleSupported || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;
        if (scanning)
            return;

        if (!adapter.isEnabled() && autoEnable) {
            stopped = false;
            // If the adapter is still off at 1000 ms, the nested startScan schedules another
            // round. Retries therefore continue every second until Bluetooth is on or stopScan
            // runs.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (stopped) {
                        stopped = false;
                        return;
                    }
                    final BluetoothManager bm = (BluetoothManager) locationManager.context.getSystemService(Context.BLUETOOTH_SERVICE);
                    adapter = bm.getAdapter();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        leScannerApi = adapter.getBluetoothLeScanner();
                    autoEnable = true;
                    scanning = false;
                    Log.d("sails_bt", "enablesource");
                    startScan();
                }
            }, 1000);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (enableSent)
                        return;
                    adapter.enable();
                    enableSent = true;
                }
            }, 200);

            return;
        }

        // Only consulted on API 18 to 20.
        boolean legacyMode = false;
        for (int i = 0; i < modelList.length; ++i) {
            if (Build.MODEL.contains(modelList[i])) {
                legacyMode = true;
                break;
            }
        }

        // A new session starts without stale readings. allBeacons is kept.
        fpList.clear();
        triList.clear();
        triGroups.clear();
        pushBeacons.clear();

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (legacyMode)
                legacyScanner.startScanning();
            else
                legacyCycle.start();
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (adapter != null && adapter.isOffloadedFilteringSupported()) {
            }
            leScanner.startScan();
        }

        // Pollers start 100 ms from now: fingerprint for modes 32 or 16, trilateration for 128 or
        // 64. Mode 256 only enables push delivery.
        if (locationManager.hasMode(32) || locationManager.hasMode(16))
            fpHandler.start(100);
        if (locationManager.hasMode(128) || locationManager.hasMode(64)) {
            locationManager.triLaterator.ready = false;
            triHandler.start(100);
        }
        if (locationManager.hasMode(256))
            pushActive = true;

        scanning = true;
        fpUpdating = false;
        triUpdating = false;
        // Warm-up clocks start now. Fingerprint updates begin more than 3000 ms later and
        // trilateration more than 2000 ms later.
        fpStartTime = System.currentTimeMillis();
        triStartTime = System.currentTimeMillis();
    }

    /**
     * Restarts the warm-up as though scanning had begun 2000 ms from now, so OnUpdateBegin fires
     * again when it ends. The lists are left intact.
     */
    void resetUpdateTimers() {
        fpUpdating = false;
        triUpdating = false;
        fpStartTime = System.currentTimeMillis() + 2000;
        triStartTime = System.currentTimeMillis() + 2000;
    }

    /**
     * Table-driven hex conversion, used to compare and slice advertisement bytes as text. Encoding
     * produces uppercase digits.
     */
    static final class HexUtil {
        private static final byte[] decodeTable;
        private static final char[] encodeTable;
        private static final int hexTable = 128;
        private static final int radix = 16;

        static {
            // decodeTable covers ASCII 0 to 127, with -1 for any non-hex character and digit
            // values for '0'-'9', 'A'-'F' and 'a'-'f'. encodeTable maps 0 to 15 onto
            // '0'-'9','A'-'F'.
            decodeTable = new byte[hexTable];
            encodeTable = new char[radix];

            for (int i = 0; i < hexTable; i++) {
                decodeTable[i] = (byte) -1;
            }

            for (int i = 9 + 0x30; i >= 0 + 0x30; i--) {
                decodeTable[i] = (byte) (i - 0x30);
            }
            for (int i = 5 + 0x41; i >= 0 + 0x41; i--) {
                decodeTable[i] = (byte) (i - 0x41 + 10);
            }
            for (int i = 5 + 0x61; i >= 0 + 0x61; i--) {
                decodeTable[i] = (byte) (i - 0x61 + 10);
            }

            for (int i = 0; i < 10; i++) {
                encodeTable[i] = (char) ('0' + i);
            }

            for (int i = 10; i <= 15; i++) {
                encodeTable[i] = (char) ('A' + i - 10);
            }
        }

        /**
         * Writes two characters per byte, high nibble first. Negative bytes are shifted by 256 so
         * they read as unsigned, e.g. (byte)-59 becomes 197, which gives "C5". Null gives null and
         * an empty array gives "".
         */
        public static String bytesToHex(byte data[]) {
            if (data == null)
                return null;
            else {
                int len = data.length;
                char[] out = new char[len << 1];

                for (int i = 0, j = 0; i < len; i++) {
                    out[j++] = encodeTable[(data[i] >= 0) ? data[i] >> 4 : (data[i] + 256) >> 4];
                    out[j++] = encodeTable[(data[i] >= 0) ? data[i] & 0x0f : (data[i] + 256) & 0x0f];
                }
                return new String(out);
            }
        }

        /**
         * Returns null on null input, on odd length, or on any character outside 0-9, A-F and a-f.
         * Characters of 128 and above are rejected through the hexTable bound. "1f" and "1F" both
         * give {0x1F}.
         */
        public static byte[] hexToBytes(String s) {
            if (s == null)
                return null;

            int inputLength = s.length();
            if (inputLength % 2 != 0) {
                return null;
            }

            char[] s2c = s.toCharArray();
            byte bs[] = new byte[inputLength / 2];
            for (int i = 0; i < bs.length; i++) {
                byte u1 = s2c[i * 2] < hexTable ? decodeTable[s2c[i * 2]] : (byte) -1;
                if (u1 == -1) {
                    return null;
                }

                byte u2 = s2c[i * 2 + 1] < hexTable ? decodeTable[s2c[i * 2 + 1]] : (byte) -1;
                if (u2 == -1) {
                    return null;
                }
                bs[i] = (byte) ((u1 << 4) | u2);
            }
            return bs;
        }
    }

    /**
     * Last time a scan record matched a fingerprint beacon, either in fpList or in the building's
     * beacon table. FpScanHandler restarts scanning when it is more than 3000 ms old.
     */
    private long lastBeaconTime = System.currentTimeMillis();

    /**
     * Acts only on API 21 and above. It stops the continuous scan and starts it again 300 ms
     * later, unless stopScan has run in between.
     */
    private void restartLeScan() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (scanning)
                leScanner.stopScan();

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (scanning)
                        leScanner.startScan();
                }
            }, 300);
        }
    }

    /**
     * Builds one Beacon from a single advertisement and feeds it to every active consumer. If the
     * location manager has a UUID list, a record is kept only when bytes 3..8 match the fixed
     * header and its UUID (bytes 9..24) maps to true, and the beacon gets a synthetic address.
     * Otherwise every device is kept under its own address, and a frame is attached only when
     * bytes 4..8 match the header. Runs on a worker thread per record.
     */
    void handleScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
        final Beacon beacon = new Beacon();
        // A null record, or one shorter than 9 bytes, skips the header comparison. Such a record
        // is dropped in UUID mode and kept without a frame otherwise.
        final boolean hasHeader = scanRecord != null && scanRecord.length >= 9;

        if (locationManager.hasUuids) {
            if (hasHeader && HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 3, 9)).equals("1AFF4C000215")) {
                String prefix = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 0, 9));

                String id = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 9, 25));

                Boolean value = locationManager.uuidMap.get(id);
                // Unknown or disabled UUIDs drop the record before any list sees it.
                if (value == null || value == false)
                    return;

                String major = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 25, 27));
                String minor = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 27, 29));
                // The byte at 29 is read unsigned and shifted down by 256, giving -256..-1. For
                // example 0xC5 = 197 gives -59.
                int signalPower = Integer.parseInt(HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 29, 30)), 16) - 256;

                // Synthetic address built from the first two UUID bytes, then major and minor. For
                // example, a UUID starting "AB12" with major "0001" and minor "00FF" gives
                // "AB:12:00:01:00:FF". It becomes both mac and btleId.
                String mac = id.substring(0, 2) + ":" + id.substring(2, 4) + ":" +
                        major.substring(0, 2) + ":" + major.substring(2, 4) + ":" +
                        minor.substring(0, 2) + ":" + minor.substring(2, 4);

                beacon.btleId = Beacon.BSSIDStringToLongInt(mac);
                beacon.rssi = rssi;
                beacon.deviceName = device.getName();
                beacon.mac = mac;
                beacon.lastSeen = System.currentTimeMillis();

                beacon.frame = new Beacon.BeaconFrame(prefix, id, major, minor, signalPower);
            } else {
                return;
            }
        } else {
            // Without a UUID list, every advertising device becomes a beacon keyed by its hardware
            // address.
            beacon.lastSeen = System.currentTimeMillis();

            beacon.btleId = Beacon.BSSIDStringToLongInt(device.getAddress());
            beacon.rssi = rssi;
            beacon.deviceName = device.getName();
            beacon.mac = device.getAddress();
            if ("ipsmap".equals("ipsmap")) {
                if (hasHeader && HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 4, 9)).equals("FF4C000215")) {
                    String prefix = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 0, 9));

                    String id = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 9, 25));

                    String major = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 25, 27));
                    String minor = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 27, 29));

                    int signalPower = 0;
                    try {
                        signalPower = Integer.parseInt(HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 29, 30)), 16) - 256;
                    } catch (NumberFormatException e) {
                        Log.e("SAILS", e.toString());
                    }

                    // Keeps the low three bits of signalPower. For example -59 (0xC5) gives 5.
                    int limiter = (int) (byte) signalPower & (int) (byte) 7;

                    beacon.frame = new Beacon.ExtendedBeaconFrame(new Beacon.BeaconFrame(prefix, id, major, minor, signalPower), (byte) limiter);
                }
            } else {
                if (hasHeader && HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 4, 9)).equals("FF4C000215")) {
                    String prefix = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 0, 9));

                    String id = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 9, 25));

                    String major = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 25, 27));
                    String minor = HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 27, 29));

                    int signalPower = 0;
                    try {
                        signalPower = Integer.parseInt(HexUtil.bytesToHex(Arrays.copyOfRange(scanRecord, 29, 30)), 16) - 256;
                    } catch (NumberFormatException e) {
                        Log.e("SAILS", e.toString());
                    }

                    beacon.frame = new Beacon.ExtendedBeaconFrame(new Beacon.BeaconFrame(prefix, id, major, minor, signalPower));
                }
            }
            // Devices whose address starts with this prefix get a fixed frame with value 100,
            // which replaces any parsed frame.
            if (beacon.mac.substring(0, 10).equalsIgnoreCase("B4:AB:2C:F")) {
                beacon.frame = new Beacon.ExtendedBeaconFrame(new Beacon.BeaconFrame("1234FF4C000215", "00000000", "000", "000", 10));
                ((Beacon.ExtendedBeaconFrame) beacon.frame).value = 100;
            }
        }

        // The fingerprint and trilateration lists receive the same Beacon object.
        if (locationManager.hasMode(32) || locationManager.hasMode(16))
            addFpBeacon(beacon);
        if (locationManager.hasMode(128) || locationManager.hasMode(64))
            addTriBeacon(beacon);

        // A negative result marks a new address, and it is inserted at the insertion point: for
        // example -3 means index 2, which keeps allBeacons sorted. Known addresses are left
        // unchanged.
        int index = Collections.binarySearch(allBeacons, beacon, new Beacon.AddressComparator());
        if (index < 0) {
            allBeacons.add((-index) - 1, beacon);
        }

        if (locationManager.hasMode(256)) {
            // New addresses are inserted in sorted position. For a known one, interval becomes the
            // ms since the previous sighting, lastSeen is refreshed and rssi is blended by
            // smoothing. For example, 120 ms after the last sighting, an old value of -70 and a
            // new one of -60 give interval 120 and rssi -65.
            int bindex = Collections.binarySearch(pushBeacons, beacon, new Beacon.AddressComparator());

            if (bindex < 0) {
                pushBeacons.add((-bindex) - 1, beacon);
            } else {
                pushBeacons.get(bindex).interval = System.currentTimeMillis() - pushBeacons.get(bindex).lastSeen;
                pushBeacons.get(bindex).lastSeen = System.currentTimeMillis();
                double smoothed = (1 - smoothing) * pushBeacons.get(bindex).rssi + smoothing * rssi;
                pushBeacons.get(bindex).rssi = smoothed;
            }

            // Listeners get a new list of clone() results, built while holding pushBeacons' lock,
            // so iterating it does not race with later inserts.
            if (updateCallback != null && pushActive) {
                List<Beacon> wrapper = Collections.synchronizedList(new ArrayList<Beacon>());
                synchronized (pushBeacons) {
                    Iterator<Beacon> itr = pushBeacons.iterator();
                    while (itr.hasNext()) {
                        wrapper.add(itr.next().clone());
                    }
                }
                updateCallback.OnPUSHScanUpdated(wrapper);
            }
        }
    }

    /**
     * Returns false until more than 3000 ms have passed since fpStartTime. On the first call after
     * that it sets fpUpdating, fires OnUpdateBegin and returns true, and every later call returns
     * true. For example, after a start at t=0, a call at 2500 returns false and a call at 3100
     * begins updates.
     */
    private boolean checkUpdateStart() {
        if (!fpUpdating) {
            if (System.currentTimeMillis() - fpStartTime > 3000) {
                fpUpdating = true;
                if (updateCallback != null)
                    updateCallback.OnUpdateBegin();
            } else
                return false;
        }
        return true;
    }

    /**
     * Merges one reading into fpList. A tracked address gets its raw value set to the new RSSI. An
     * unknown address is added only if it appears in the building's beacon table, and then as a
     * TrackedBeacon built from the building's Beacon. Readings from other devices are dropped and
     * do not refresh lastBeaconTime.
     */
    private void addFpBeacon(final Beacon beacon) {
        // Called for its side effect: the first reading after the warm-up fires OnUpdateBegin even
        // between fingerprint reports.
        checkUpdateStart();
        TrackedBeacon tracked = new TrackedBeacon(beacon);
        int index;
        double rssi;

        synchronized (fpList) {
            index = Collections.binarySearch(fpList, tracked, new TrackedBeacon.BeaconOrderComparator());
            if (index >= 0) {
                // found existing beacon
                rssi = beacon.rssi;

                fpList.get(index).setRawValue(rssi);

                lastBeaconTime = System.currentTimeMillis();
            } else {
                // check building database for the tag
                int bindex = Collections.binarySearch(locationManager.buildingData.beacons, beacon, new Beacon.AddressComparator());
                if (bindex >= 0) {
                    // found on map;
                    lastBeaconTime = System.currentTimeMillis();

                    rssi = beacon.rssi;
                    TrackedBeacon toAdd = new TrackedBeacon(locationManager.buildingData.beacons.get(bindex));

                    toAdd.setRawValue(rssi);

                    synchronized (fpList) {
                        // The insertion point from the earlier fpList search still holds because
                        // the lock is held throughout. The nested synchronized re-enters the same
                        // monitor.
                        fpList.add((-index) - 1, toAdd);
                    }
                }
            }
        }
    }

    /**
     * Polls triList every 20 ms on the handler thread. It refreshes each filtered value, drops
     * entries not updated for over 5208 ms, groups the rest by map database index, and reports the
     * groups at most every 700 ms once the trilateration warm-up has ended. If the controller is
     * gone, a tick only reschedules.
     */
    static class TriScanHandler extends Handler {
        private WeakReference<BLESourceController> controllerRef = null;
        int pollDelay = 20;
        private boolean running = false;
        static int maxAge = 5208; //in ms
        static int reportInterval = 700;

        private int counter = 0;
        long lastReportTime = 0;

        public void start(int interval) {
            this.running = true;
            scheduleNext(interval);
        }

        public void stop() {
            this.running = false;
        }

        TriScanHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running)
                return;

            BLESourceController controller = controllerRef.get();
            if (controller != null) {
                List<TrackedBeacon> tmpList = new ArrayList<TrackedBeacon>();
                synchronized (controller.triList) {
                    Iterator<TrackedBeacon> itr = controller.triList.iterator();
                    while (itr.hasNext()) {
                        TrackedBeacon next = itr.next();
                        next.updateFilteredValue();
                        // An entry older than maxAge has its raw value reset and is left out of
                        // the rebuilt list. It returns only when addTriBeacon sees it again.
                        if (System.currentTimeMillis() - next.getTimestamp() > maxAge) {
                            next.resetRawValue();
                        } else {
                            tmpList.add(next);
                        }
                    }
                    // The list is rebuilt in place under the lock in its previous order, so it
                    // stays sorted for addTriBeacon's binary search.
                    controller.triList.clear();
                    controller.triList.addAll(tmpList);
                }

                // group the beacons by region, each group sorted by rank
                controller.triGroups = new ArrayList<List<TrackedBeacon>>();
                // Each beacon joins the first group whose first member has the same
                // mapDatabase.index, at the position given by FilteredValueComparator. Otherwise
                // it starts a new group. For example, beacons with indexes 2, 5, 2 yield two
                // groups, of sizes 2 and 1.
                regroup:
                for (int i = 0; i < tmpList.size(); i++) {
                    for (int j = 0; j < controller.triGroups.size(); j++) {
                        if (controller.triGroups.get(j).size() > 0) {
                            if (tmpList.get(i).beacon.mapDatabase.index == controller.triGroups.get(j).get(0).beacon.mapDatabase.index) {
                                controller.triGroups.get(j).add(-1 - Collections.binarySearch(controller.triGroups.get(j), tmpList.get(i), new TrackedBeacon.FilteredValueComparator()), tmpList.get(i));
                                continue regroup;
                            }
                        }
                    }

                    List<TrackedBeacon> l = new ArrayList<TrackedBeacon>();
                    l.add(tmpList.get(i));
                    controller.triGroups.add(l);
                }

                // The group list itself is passed, not a copy. The next tick assigns a fresh list
                // rather than editing this one.
                if (controller.updateCallback != null && controller.triUpdating) {
                    // lastReportTime starts at 0, so the first report after the warm-up goes out
                    // on the first tick.
                    if (System.currentTimeMillis() - lastReportTime > reportInterval) {
                        controller.updateCallback.OnTRIScanUpdated(controller.triGroups);
                        lastReportTime = System.currentTimeMillis();
                    }
                }
            }

            scheduleNext(pollDelay);
        }

        public void scheduleNext(long delay) {
            removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }
    }

    /**
     * Polls fpList every 100 ms. It restarts scanning if no fingerprint beacon has been seen for
     * 3000 ms, ages out entries older than 5000 ms, refreshes the debug view, and at most once per
     * second hands listeners a sorted snapshot.
     */
    static class FpScanHandler extends Handler {
        private WeakReference<BLESourceController> controllerRef = null;
        int pollDelay = 100;
        private boolean running = false;
        static int maxAge = 5000; //in ms
        static int reportInterval = 1000;
        long lastReportTime = 0;

        FpScanHandler(BLESourceController ctl) {
            controllerRef = new WeakReference<BLESourceController>(ctl);
        }

        public void start(int delay) {
            this.running = true;
            scheduleNext(delay);
        }

        public void stop() {
            this.running = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running)
                return;

            BLESourceController controller = controllerRef.get();
            if (controller != null) {
                // After a restart lastBeaconTime is set to now, so the next restart comes no
                // sooner than 3000 ms later.
                if (System.currentTimeMillis() - controller.lastBeaconTime > 3000) {
                    Log.d("SAILS", "restart BLE scan procedure since there is no beacon scanned!");
                    controller.lastBeaconTime = System.currentTimeMillis();
                    controller.restartLeScan();
                }
                List<TrackedBeacon> tmpList = Collections.synchronizedList(new ArrayList<TrackedBeacon>());
                synchronized (controller.fpList) {
                    for (TrackedBeacon next : controller.fpList) {
                        next.updateFilteredValue();
                        // Stale entries have their raw value reset and are left out. Rebuilding
                        // under the lock keeps the sorted order that addFpBeacon's binary search
                        // needs.
                        if (System.currentTimeMillis() - next.getTimestamp() > maxAge) {
                            next.resetRawValue();
                        } else {
                            tmpList.add(next);
                        }
                    }

                    controller.fpList.clear();
                    controller.fpList.addAll(tmpList);
                }

                if (controller.updateCallback != null) {
                    if (controller.statusView != null && controller.statusView.getVisibility() != View.INVISIBLE) {
                        // The UI runnable works on its own list and captured report time, so it
                        // does not read fpList or lastReportTime later on another thread.
                        final List<TrackedBeacon> beaconList = Collections.synchronizedList(new ArrayList<TrackedBeacon>(controller.fpList));
                        final long reportTime = lastReportTime;

                        ((Activity) controller.locationManager.context).runOnUiThread(new Runnable() {
                            public void run() {
                                String message = "\r\n";
                                Iterator itr = beaconList.iterator();
                                while (itr.hasNext()) {
                                    TrackedBeacon b = (TrackedBeacon) itr.next();
                                    message += (Long.toString(b.beacon.btleId) + " , " + b.beacon.mac + " , " + Integer.toString((int) b.getFilteredValue()) + " , " + Long.toString(b.beacon.interval) + "\r\n");
                                }
                                message += Long.toString(reportTime);
                                controller.statusView.setText(message);
                            }
                        });
                    }
                    if (System.currentTimeMillis() - lastReportTime > reportInterval) {
                        lastReportTime = System.currentTimeMillis();

                        // The snapshot holds copy() results taken under fpList's lock. Sorting and
                        // delivery then work on it without the lock.
                        List<TrackedBeacon> tmpList2 = Collections.synchronizedList(new ArrayList<TrackedBeacon>());
                        synchronized (controller.fpList) {
                            for (TrackedBeacon bSrc : controller.fpList)
                                tmpList2.add(bSrc.copy());
                        }

                        synchronized (tmpList2) {
                            // Sorted by filtered value, highest first. For example -60, -75, -68
                            // becomes -60, -68, -75.
                            Collections.sort(tmpList2, new Comparator() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    return compareTracked((TrackedBeacon) o1, (TrackedBeacon) o2);
                                }

                                public int compareTracked(TrackedBeacon o1, TrackedBeacon o2) {
                                    if (o1.getFilteredValue() == o2.getFilteredValue())
                                        return 0;
                                    else if (o1.getFilteredValue() > o2.getFilteredValue())
                                        return -1;
                                    else
                                        return 1;
                                }
                            });
                        }

                        // Before the warm-up ends, the snapshot goes to
                        // FloorLocator2.locateByScore instead of the listener. After it ends,
                        // listeners get it unless the location manager is paused.
                        if (controller.checkUpdateStart()) {
                            if (!controller.locationManager.paused)
                                controller.updateCallback.OnFPScanUpdated(tmpList2);
                        } else {
                            FloorLocator2.locateByScore(controller.locationManager.buildingData, tmpList2);
                        }
                    }
                }
            }

            scheduleNext(pollDelay);
        }

        public void scheduleNext(long delay) {
            removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }
    }

    /**
     * Same merge as addFpBeacon, but into triList and against buildingData.allBeacons, with a 2000
     * ms warm-up checked inline. Each newly added beacon moves triStartTime to now; once
     * triUpdating is set, that has no further effect.
     */
    void addTriBeacon(final Beacon beacon) {
        if (!triUpdating && System.currentTimeMillis() - triStartTime > 2000) {
            triUpdating = true;
            if (updateCallback != null)
                updateCallback.OnUpdateBegin();
        }

        int index;
        double rssi;

        TrackedBeacon tracked = new TrackedBeacon(beacon);

        final List<TrackedBeacon> list = triList;
        synchronized (list) {
            index = Collections.binarySearch(list, tracked, new TrackedBeacon.BeaconOrderComparator());
            if (index >= 0) {
                // found existing beacon
                rssi = beacon.rssi;

                list.get(index).setRawValue(rssi);
            } else {
                // check building database for the tag
                int bindex = Collections.binarySearch(locationManager.buildingData.allBeacons, beacon, new Beacon.AddressComparator());
                if (bindex >= 0) {
                    // found on map;
                    rssi = beacon.rssi;
                    TrackedBeacon toAdd = new TrackedBeacon(locationManager.buildingData.allBeacons.get(bindex));

                    toAdd.setRawValue(rssi);
                    list.add((-index) - 1, toAdd);

                    triStartTime = System.currentTimeMillis();
                }
            }
        }
    }

    @TargetApi(21)
    private class ScanResultTask implements Runnable {
        private final long ticket;
        private long createdTime = System.currentTimeMillis();
        private final ScanResult result;

        ScanResultTask(final ScanResult result) {
            this.ticket = nextTicket;
            nextTicket++;
            this.result = new ScanResult(result.getDevice(), result.getScanRecord(), result.getRssi(), result.getTimestampNanos());
        }

        @TargetApi(21)
        public void run() {
            // wait until all earlier tasks have been delivered
            while (deliveredCount != ticket) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos() < 500000000L) {
                handleScanRecord(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());

                if (bleScanCallback != null) {
                    bleScanCallback.onLeScan(result.getDevice(), result.getRssi());
                }
            }
            ++deliveredCount;
        }
    }

    private static long deliveredCount = 0;
    private static long nextTicket = 0;

    /**
     * Keeps the latest ScanResult per device address. Every flushDelay ms while flushing, it takes
     * them out under the map lock, asks the scanner to flush its batch, and processes results
     * younger than 0.5 s on a new thread through handleScanRecord and bleScanCallback.
     */
    @TargetApi(21)
    class ScanFlushHandler extends Handler {
        boolean flushing = false;
        boolean active = false;

        public boolean isActive() {
            return active;
        }

        public void start() {
            active = true;
            flushing = true;
            scheduleNext(100);
        }


        /**
         * handleMessage returns without rescheduling once flushing is false, which ends the loop.
         */
        public void stop() {
            active = false;
            flushing = false;
        }

        final Map<String, ScanResult> pendingResults = new HashMap<>();

        /**
         * A later result for the same address replaces the earlier one, so each flush handles at
         * most one result per device.
         */
        public void cacheResult(final ScanResult result) {
            synchronized (pendingResults) {
                pendingResults.put(result.getDevice().getAddress(), result);
            }
        }

        private final WeakReference<BLESourceController> controllerRef;

        ScanFlushHandler(BLESourceController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!this.flushing)
                return;

            BLESourceController controller = controllerRef.get();
            if (controller != null) {
                final ArrayList<ScanResult> results;

                synchronized (pendingResults) {
                    results = new ArrayList<ScanResult>(pendingResults.values());
                    pendingResults.clear();
                    controller.leScannerApi.flushPendingScanResults(scanCallback);
                }

                (new Thread(new Runnable() {
                    public void run() {
                        for (final ScanResult result : results) {
                            // 500000000 ns is 0.5 s. Both sides use the elapsed-realtime clock, so
                            // results older than that are skipped.
                            if (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos() > 500000000L) {
                                continue;
                            }

                            controller.handleScanRecord(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                            if (controller.bleScanCallback != null) {
                                controller.bleScanCallback.onLeScan(result.getDevice(), result.getRssi());
                            }
                        }
                    }
                })).start();
            }

            scheduleNext(flushDelay);
        }

        public void scheduleNext(long delay) {
            removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }
    }
}
