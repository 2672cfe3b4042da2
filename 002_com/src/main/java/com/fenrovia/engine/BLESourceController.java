/*
 * Turns Bluetooth LE advertisements into smoothed, sorted beacon lists used for positioning. Scan
 * callbacks feed onDeviceFound. On Lollipop and later each result gets its own ScanResultTask
 * thread; on 4.3–4.4 the platform callback calls it directly. onDeviceFound parses each record,
 * matches it against the building's beacon lists and updates the fingerprint, trilateration and
 * push lists that the location manager's flags select. Handler loops (FpScanHandler,
 * TriScanHandler) then age out stale entries, smooth values and publish snapshots through
 * OnSourceUpdateCallback at fixed intervals. startScanning must run before any of this happens;
 * stopScanning halts the loops, and resetBluetooth power-cycles the adapter asynchronously.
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
 * BLESourceController 负责蓝牙（BLE）扫描并维护用于定位的FP/TRI跟踪列表。
 */
class BLESourceController {
    private static final String logTag="BLESourceController";

    private static final float pushSmoothingWeight = 0.5F;

    private static final boolean debugEnabled = true;

    /**
     * Period in milliseconds between ticks of LeScanHandler and BatchScanHandler; it is static, so
     * every controller instance shares it.
     */
    private static long pollIntervalMs= 50;

    /**
     * runSequence and scheduledSeq form a ticket pair for ScanResultTask: scheduledSeq hands out
     * numbers as results arrive, and runSequence names the ticket allowed to run next. runSequence
     * is volatile because worker threads poll it. Both are static, so all controller instances
     * share one ordering.
     */
    private static volatile long runSequence=0;
    private static long scheduledSeq=0;

    /**
     * Optional debug view; when it is set and not INVISIBLE, FpScanHandler writes the current
     * fingerprint list into it on the UI thread.
     */
    public TextView statusView = null;

    private LegacyCycleHandler legacyCycleHandler = new LegacyCycleHandler(this);
    private LegacyScanner legacyScanner = new LegacyScanner();
    private LeCycleHandler leCycleHandler = new LeCycleHandler(this);
    private LeScanHandler leScanHandler = new LeScanHandler(this);
    private BatchScanHandler batchScanHandler = new BatchScanHandler(this);
    private FpScanHandler fpScanHandler = new FpScanHandler(this);
    private TriScanHandler triScanHandler = new TriScanHandler(this);

    SAILS.OnBLEScanCallback bleScanCallback;
    private OnSourceUpdateCallback updateCallback;

    private SAILSLocationManager locationManager;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner bleScanner;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;

    private BluetoothAdapter.LeScanCallback legacyCallback;//4.3-
    /**
     * Time of the last scan that matched a tracked or building primary beacon; FpScanHandler
     * restarts the scan when this is more than 3000 ms old.
     */
    private long lastScanTime = System.currentTimeMillis();

    private boolean hasBle = false;
    private boolean scanning = false;

    private boolean pushScanning = false;

    boolean started = false;
    /**
     * While true and the adapter is off, startScanning asks for the adapter to be enabled instead
     * of scanning.
     */
    boolean adapterReady = true;

    /**
     * Gates for OnUpdateBegin: updateStarted opens more than 3000 ms after startTime in
     * tryStartUpdate, and fpUpdateStarted opens once more than 2000 ms pass after lastFpTime in
     * trackTriBeacon.
     */
    private boolean updateStarted=false;
    private boolean fpUpdateStarted=false;

    private long startTime;
    private long lastFpTime;

    /**
     * The raw lists are wrapped in synchronized views. Iterate them or make multi-step edits only
     * while holding the wrapper's lock (fpTrackedList, triTrackedList), as the handlers do,
     * because scan threads and handler threads touch them concurrently. Entries stay sorted by
     * TrackedBeaconKeyComparator, so binarySearch yields either the index or the insertion point.
     */
    private List<TrackedBeacon> rawTrackedList = new ArrayList<>();
    private List<TrackedBeacon> fpTrackedList = Collections.synchronizedList(rawTrackedList);

    private List<TrackedBeacon> rawTriList = new ArrayList<>();

    private List<TrackedBeacon> triTrackedList= Collections.synchronizedList(rawTriList);
    private List<Beacon> pushBeaconList= Collections.synchronizedList(new ArrayList<Beacon>());

    /**
     * Latest per-floor grouping of triTrackedList; TriScanHandler replaces the reference on each
     * tick rather than editing the list.
     */
    private List<List<TrackedBeacon>> triGroups = new ArrayList<>();

    /**
     * Parsed beacons sorted by btleId, one entry per id; startScanning does not clear it, unlike
     * the tracked lists.
     */
    List<Beacon> beaconList= Collections.synchronizedList(new ArrayList<Beacon>());

    Handler handler=null;

    /**
     * Substrings of Build.MODEL; a match makes startScanning on 4.3–4.4 use one continuous legacy
     * scan instead of the stop/start cycle.
     */
    private String[] knownModels = { "GT-I950", "HTC One", "SM-G900" ,"X920","901e","F1f"};

    /**
     * Without the BLE system feature the constructor returns early and leaves bluetoothAdapter and
     * both callbacks null; hasBle then turns startScanning and stopScanning into no-ops.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    BLESourceController(SAILSLocationManager locationManager){

        this.locationManager=locationManager;

        if(locationManager.appContext.getPackageManager()!=null) {
            hasBle = locationManager.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        if (!hasBle) return;


        final BluetoothManager bluetoothManager =
                (BluetoothManager) locationManager.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();


        // Lollipop and later use low-latency settings, and each result is handed to a new
        // ScanResultTask thread, which serializes processing in arrival order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();


            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();


            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    new Thread(new ScanResultTask(result)).start();
                }
            };

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // On 4.3–4.4 the legacy callback parses the record on the callback thread and then
            // forwards the device and RSSI to bleScanCallback.
            legacyCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    onDeviceFound(device, rssi, scanRecord);
                    if (bleScanCallback != null) {
                        bleScanCallback.onLeScan(device, rssi);
                    }
                }
            };
        }

    }

    /**
     * 蓝牙扫描到设备时的处理回调
     */

    final void onDeviceFound(BluetoothDevice device, int rssi, final byte[] scanRecord){
        // Before the building's beacons are loaded, any device is accepted and keyed by its
        // hardware address. Afterwards only records that carry a fixed header and whose proximity
        // UUID is enabled in uuidSet are accepted, keyed by an address built from UUID, major and
        // minor.
        Beacon b = new Beacon();
        if (!locationManager.beaconsLoaded) {
            b.lastSeen = System.currentTimeMillis();
            b.btleId = Beacon.BSSIDStringToLongInt(device.getAddress());
            b.accuracy = rssi;
            b.tag = device.getName();
            b.key = device.getAddress();

            // 获取beacon信息
            if (scanRecord != null && scanRecord.length >= 30
                    && "FF4C000215".equals(HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 4, 9)))) {
                String manufacturerDataStr = HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 0, 9));
                // 纯16个字节U表达
                String proximityUUID = HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 9, 25));

                String major = HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 25, 27));
                String minor = HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 27, 29));
                int signalPower = 0;
                try {
                    // The byte at offset 29 is read unsigned and lowered by 256, so 0xC5 (197)
                    // gives -59; the result always lies in -256..-1.
                    signalPower = Integer.parseInt(HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 29, 30)), 16) - 256;
                } catch (NumberFormatException nfe) {
                    Log.e("SAILS", nfe.toString());
                }

                Beacon.IBeaconInfo info = new Beacon.IBeaconInfo(manufacturerDataStr, proximityUUID,
                        major, minor, signalPower);
                b.ibeaconInfo = new Beacon.EncodedBeacon(info, (byte) (signalPower & 7));

            }
            Beacon.EncodedBeacon bb;
            b.ibeaconInfo = bb = new Beacon.EncodedBeacon(new Beacon.IBeaconInfo("1234FF4C000215", "00000000", "000",
                    "000", 10));
            bb.powerLevel = 100;

            trackFpBeacon(b);
        } else {
            // 前缀数据
            if (scanRecord.length < 60) {
                return;
            }
            // Bytes 3..8 rendered as hex must equal a fixed header; the 60-byte minimum covers
            // every slice read below, which ends at offset 30.
            if ("1AFF4C000215".equals(HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 3, 9)))) {
                String manufacturerDataStr = HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 0, 9));
                // 纯16个字节U表达
                String proximityUUID = HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 9, 25));
                Boolean tt;
                // uuidSet maps a proximity UUID, as the 32 uppercase hex characters HexCodec
                // produces, to an enabled flag; a missing key or false drops the record.
                if ((tt = locationManager.uuidSet.get(proximityUUID)) == null || !tt) {
                    // uuid不在过滤列表中不放过
                    return;
                }
                String major = HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 25, 27));
                String minor = HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 27, 29));
                int signalPower = Integer.parseInt(HexCodec.toHexString(Arrays.copyOfRange(scanRecord, 29, 30)), 16) - 256;
                // The synthetic address takes the first two UUID bytes, then major and minor, as
                // six colon-separated octets: a UUID starting ABCD with major 0102 and minor 0304
                // gives AB:CD:01:02:03:04.
                String mac = proximityUUID.substring(0, 2) +
                        ":" +
                        proximityUUID.substring(2, 4) +
                        ":" +
                        major.substring(0, 2) +
                        ":" +
                        major.substring(2, 4) +
                        ":" +
                        minor.substring(0, 2) +
                        ":" +
                        minor.substring(2, 4);

                // The btleId derived from that address is what the building lists are searched by
                // in trackFpBeacon and trackTriBeacon, so it must match the ids stored there.
                b.btleId = NetworkId.bssidToLong(mac);
                b.accuracy = rssi;
                b.tag = device.getName();
                b.key = mac;
                b.lastSeen = System.currentTimeMillis();
                b.ibeaconInfo = new Beacon.IBeaconInfo(manufacturerDataStr, proximityUUID, major, minor, signalPower);
            } else {
                return;
            }
        }

        // 流程控制（fp，tri，push）
        if (locationManager.hasFlag(32)
                || locationManager.hasFlag(16)) {
            // 任一标志位有效时跟踪指纹信标
            trackFpBeacon(b);
        }

        // Flags 64 or 128 route the beacon to trilateration tracking; this check is independent of
        // the fingerprint one above, so one beacon can feed both.
        if (locationManager.hasFlag(128) || locationManager.hasFlag(64)) {
            trackTriBeacon(b);

        }

        int bInd;
        // When the key is absent, binarySearch returns -(insertion point) - 1, so -bInd - 1
        // inserts while keeping the list sorted. An id already present leaves the stored entry
        // untouched. The list must already be sorted by the same comparator.
        if ((bInd = Collections.binarySearch(beaconList, b, new Beacon.ByBTLEIdComparator())) < 0) {
            beaconList.add(-bInd - 1, b);
        }



        // 如果需要pushCallback进行处理
        if (locationManager.hasFlag(256)) {
            // For push tracking, a known id is updated in place. firstSeen receives the gap since
            // the previous sighting, and accuracy becomes an equal-weight average, for example
            // stored -70 and new rssi -60 give -65.
            if ((bInd = Collections.binarySearch(pushBeaconList, b, new Beacon.ByBTLEIdComparator())) < 0) {
                pushBeaconList.add(-bInd-1, b);
            } else {
                pushBeaconList.get(bInd).firstSeen = (System.currentTimeMillis() - pushBeaconList.get(bInd).lastSeen);
                pushBeaconList.get(bInd).lastSeen = (System.currentTimeMillis());
                double nacc = 0.5 * pushBeaconList.get(bInd).accuracy + 0.5f * rssi;
                pushBeaconList.get(bInd).accuracy = nacc;
            }
            // Listeners get a new list of clone() results built while holding the push list's
            // lock, so later insertions into pushBeaconList do not change the list they hold.
            if (updateCallback != null && pushScanning) {
                // make a deep copy of the pushbeaconlist
                // 拷贝列表也是需要花费点代价的，但应该还好
                List<Beacon> beacons = Collections.synchronizedList(new ArrayList<Beacon>());
                synchronized (pushBeaconList) {
                    for (Beacon beacon : pushBeaconList) {
                        beacons.add(beacon.clone());
                    }
                }
                updateCallback.OnPUSHScanUpdated(beacons);
            }
        }

    }


    /**
     * Returns false until more than 3000 ms have passed since startTime. The first call after that
     * sets updateStarted and fires OnUpdateBegin; later calls return true without firing again.
     * After resetUpdateTimers, startTime lies 2000 ms ahead, so the gate opens 5000 ms after the
     * reset.
     */
    private boolean tryStartUpdate()
    {
        if(!updateStarted)
        {
            if(System.currentTimeMillis()- startTime >3000) {
                updateStarted=true;
                if(updateCallback !=null)
                    updateCallback.OnUpdateBegin();
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * 跟踪可用指纹信息
     *
     * @param b Beacon
     */
    private void trackFpBeacon(Beacon b) {
        // Called for its side effect of opening the update gate; the returned value is ignored
        // here.
        this.tryStartUpdate();

        TrackedBeacon probe = new TrackedBeacon(b);
        synchronized (fpTrackedList) {
            // A tracked id only receives the new raw value. An unknown id is added only if it is
            // in building.primaryBeacons, which must be sorted by btleId, and the new entry wraps
            // the building's Beacon rather than the scanned one. lastScanTime is refreshed only on
            // these matches, so unmatched traffic does not delay the FpScanHandler restart
            // watchdog.
            int bInd = Collections.binarySearch(fpTrackedList, probe, new TrackedBeacon.TrackedBeaconKeyComparator());
            if (bInd >= 0) {
                double acc = b.accuracy;
                fpTrackedList.get(bInd).setRawValue(acc);
                this.lastScanTime = System.currentTimeMillis();
            } else {
                int mInd = Collections.binarySearch(locationManager.building.primaryBeacons, b, new Beacon.ByBTLEIdComparator());
                if (mInd >= 0) {
                    // found it
                    this.lastScanTime = System.currentTimeMillis();

                    double acc = b.accuracy;
                    TrackedBeacon newProbe = new TrackedBeacon(locationManager.building.primaryBeacons.get(mInd));
                    newProbe.setRawValue(acc);
                    // insert it the probe list
                    synchronized (fpTrackedList) {
                        fpTrackedList.add(-bInd - 1, newProbe);
                    }

                }
            }
        }

    }

    /**
     * On Lollipop and later this stops the LE scan and restarts it 300 ms later, but only if
     * scanning is still true then, so stopScanning within that window cancels the restart. new
     * Handler() binds to the calling thread's Looper, so the caller must run on a Looper thread,
     * as FpScanHandler's handleMessage does.
     */
    private void restartScanCycle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanning) {
                leScanHandler.stopScan();
            }
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    if (scanning) {
                        leScanHandler.startScan();
                    }
                }

            }, 300);

        }
    }

    void setBleScanCallback(SAILS.OnBLEScanCallback onBleScanCallback)
    {
        this.bleScanCallback=onBleScanCallback;
    }

    void setUpdateCallback(OnSourceUpdateCallback callback)
    {
        this.updateCallback=callback;
    }
    /**
     * resetPending cancels the delayed re-entry that startScanning schedules. enableRequested
     * stops the 200 ms enable() from being issued again on retries until stopScanning clears it.
     */
    boolean resetPending=false;
    boolean enableRequested=false;

    /**
     * Power-cycles the adapter: it disables it, polls every 500 ms through enableRetry and
     * resetCheck until it is on again, and then reports through callback. Returns false without
     * acting when no adapter was obtained. It must run on a Looper thread because of new
     * Handler().
     */
    boolean resetBluetooth(SAILS.OnResetFinishCallback callback)
    {
        if(bluetoothAdapter==null) return false;
        bluetoothAdapter.disable();
        this.resetFinishCallback=callback;
        new Handler().postDelayed(enableRetry,500);
        return true;
    }

    private SAILS.OnResetFinishCallback resetFinishCallback=null;
    /**
     * Waits until the adapter reports disabled, then calls enable() and hands over to resetCheck;
     * while the adapter still reports enabled, it re-posts itself every 500 ms.
     */
    private Runnable enableRetry=new Runnable() {
        @Override
        public void run() {
            if(bluetoothAdapter==null) return;
           if(!bluetoothAdapter.isEnabled())
           {
               bluetoothAdapter.enable();
               new Handler().postDelayed(resetCheck,500);
           }
           else
           {
               new Handler().postDelayed(enableRetry,500);
           }
        }
    };

    /**
     * Once the adapter is enabled again, this re-fetches the adapter and, on Lollipop and later,
     * the LE scanner, so later scans use objects obtained after the restart. Otherwise it re-posts
     * itself every 500 ms, with no limit on the number of polls.
     */
    private Runnable resetCheck=new Runnable() {
        @Override
        public void run() {
            if(bluetoothAdapter==null) return;

            if(bluetoothAdapter.isEnabled())
            {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) locationManager.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bleScanner = bluetoothAdapter.getBluetoothLeScanner();

                }
                if(resetFinishCallback!=null)
                    resetFinishCallback.onFinishReset();
            }
            else
            {
                new Handler().postDelayed(resetCheck,500);
            }
        }
    };


    /**
     * resetPending is set before the BLE checks so that a pending re-entry from startScanning is
     * dropped even when those checks return early. When scanning, every scan mode startScanning
     * may have used is stopped, and the FP and TRI loops are stopped under the same flags that
     * started them.
     */
    void stopScanning() {

        enableRequested=false;
        resetPending=true;
        if (!hasBle) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        if (scanning) {
            legacyCycleHandler.stop();
            legacyScanner.stopScan();
            leCycleHandler.stop();
            batchScanHandler.stop();
            leScanHandler.stopScan();

            if (locationManager.hasFlag(32) || locationManager.hasFlag(16)) {
                fpScanHandler.stopScan();
            }

            if (locationManager.hasFlag(128) || locationManager.hasFlag(64)) {
                triScanHandler.stopScan();
            }


            if (locationManager.hasFlag(256)) {
                pushScanning = false;
            }
            scanning = false;

        }

    }

    /**
     * 启动蓝牙扫描进行定位
     */

    void startScanning() {

        if (!hasBle) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        // When the adapter is off, scanning is deferred. After 200 ms enable() is requested once;
        // after 1000 ms the adapter and scanner are re-fetched and startScanning runs again,
        // unless stopScanning set resetPending in between. If the adapter is still off then, both
        // delays are scheduled again, but enableRequested stays true, so only the re-entry
        // repeats.
        if (!scanning) {

            if(!bluetoothAdapter.isEnabled()&&this.adapterReady)
            {
                // Cleared here so that only a stopScanning call made after this point cancels the
                // re-entry below.
                resetPending=false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(resetPending){
                            resetPending=false;
                            return;
                        }
                        final BluetoothManager bluetoothManager =
                                (BluetoothManager) locationManager.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
                        bluetoothAdapter = bluetoothManager.getAdapter();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            bleScanner = bluetoothAdapter.getBluetoothLeScanner();

                        }
                        adapterReady=true;
                        scanning=false;
                        Log.d("sails_bt","enablesource");
                        startScanning();
                    }
                },1000);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(enableRequested)return;
                        bluetoothAdapter.enable();
                        enableRequested=true;
                    }
                },200);
                return;
            }
            // Determine whether it is old version
            boolean isOldVersion = false;
            for (int i = 0; i < knownModels.length; i++) {
                if (Build.MODEL.contains(knownModels[i])) {
                    isOldVersion = true;
                    break;
                }
            }

            // Each scan session starts with empty tracked and push lists.
            fpTrackedList.clear();
            triTrackedList.clear();
            triGroups.clear();
            pushBeaconList.clear();

            // On 4.3–4.4, matched models scan continuously through LegacyScanner and other models
            // through LegacyCycleHandler's cycle of 638 ms on and 100 ms off. Lollipop and later
            // start one continuous low-latency scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                if (isOldVersion) {
                    legacyScanner.startScan();
                } else {
                    legacyCycleHandler.start();
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.isOffloadedFilteringSupported();
                }

                leScanHandler.startScan();
            }

            if (locationManager.hasFlag(32) || locationManager.hasFlag(16)) {
                fpScanHandler.startScan(100);
            }

            if (locationManager.hasFlag(128) || locationManager.hasFlag(64)) {
                // Marks the trilateration engine uninitialized before the TRI loop's first tick,
                // which runs 100 ms later.
                locationManager.triLaterationEngine.initialized=false;
                triScanHandler.startScan(100);
            }


            if (locationManager.hasFlag(256)) {
                pushScanning = true;
            }
            scanning = true;
            // The gates and their reference times restart with each session, so OnUpdateBegin can
            // fire again after 3000 ms for fingerprints and no sooner than 2000 ms for
            // trilateration.
            updateStarted=false;
            fpUpdateStarted=false;
            startTime=System.currentTimeMillis();
            lastFpTime=System.currentTimeMillis();
        }

    }

    /**
     * Re-arms both OnUpdateBegin gates and moves their reference times 2000 ms into the future.
     * This delays the fingerprint gate to 5000 ms from now and the trilateration gate to at least
     * 4000 ms.
     */
    void resetUpdateTimers()
    {
        updateStarted=false;
        fpUpdateStarted=false;
        startTime=System.currentTimeMillis()+2000;
        lastFpTime=System.currentTimeMillis()+2000;

    }
    /**
     * 跟踪tri信号
     *
     * @param b Beacon
     */
    void trackTriBeacon(Beacon b) {
        // The gate opens on the first call made more than 2000 ms after lastFpTime, and lastFpTime
        // moves forward whenever a new beacon joins triTrackedList. The list must therefore go
        // 2000 ms without new members first, and TriScanHandler publishes nothing before that.
        if(!fpUpdateStarted)
        {
            if(System.currentTimeMillis()-lastFpTime>2000)
            {
                fpUpdateStarted=true;
                if(updateCallback !=null)
                    updateCallback.OnUpdateBegin();
            }
        }
        TrackedBeacon probe = new TrackedBeacon(b);
        // This first search runs without the list lock. The insert below searches again under the
        // lock and inserts only if the id is still absent, so concurrent scan threads cannot add
        // the same beacon twice.
        int bInd = Collections.binarySearch(triTrackedList, probe, new TrackedBeacon.TrackedBeaconKeyComparator());
        if (bInd >= 0) {

            double acc = b.accuracy;
            triTrackedList.get(bInd).setRawValue(acc);

        } else {
            // Only ids present in building.secondaryBeacons, which must be sorted by btleId,
            // become tracked; other devices are ignored here.
            int mInd = Collections.binarySearch(locationManager.building.secondaryBeacons, b, new Beacon.ByBTLEIdComparator());
            if (mInd >= 0) {
                double acc = b.accuracy;
                TrackedBeacon newProbe = new TrackedBeacon(locationManager.building.secondaryBeacons.get(mInd));
                newProbe.setRawValue(acc);
                synchronized (triTrackedList) {
                    int pos = Collections.binarySearch(triTrackedList, probe, new TrackedBeacon.TrackedBeaconKeyComparator());
                    if (pos < 0)
                        triTrackedList.add(-pos - 1, newProbe);
                }
                lastFpTime=System.currentTimeMillis();
            }

        }

    }

    /**
     * Receives snapshots from the scan loops: fingerprint lists sorted strongest first, per-floor
     * trilateration groups and cloned push lists. OnUpdateBegin fires when either gate opens.
     */
    interface OnSourceUpdateCallback
    {
        void OnFPScanUpdated(List<TrackedBeacon> trackedBeaconList);
        void OnTRIScanUpdated(List<List<TrackedBeacon>> groups);
        void OnPUSHScanUpdated(List<Beacon> beacons);
        void OnUpdateBegin();
    }


    /**
     * 用于蓝牙扫描中的处理
     *
     */
    static final class HexCodec {
        /**
         * hexDecodeTable maps ASCII codes 0..127 to nibble values, with -1 marking non-hex
         * characters; hexEncodeTable maps nibbles 0..15 to uppercase digits.
         */
        private static final int lookupTableSize = 128;
        private static final byte[] hexDecodeTable = new byte[lookupTableSize];
        private static final char[] hexEncodeTable = new char[16];

        private static final int hexRadix = 16;

        static {
            for (int i = 0; i < lookupTableSize; i++) {
                hexDecodeTable[i] = -1;
            }
            for (int i = '9'; i >= '0'; i--) {
                hexDecodeTable[i] = (byte) (i - '0');
            }
            for (int i = 'F'; i >= 'A'; i--) {
                hexDecodeTable[i] = (byte) (i - 'A' + 10);
            }
            for (int i = 'f'; i >= 'a'; i--) {
                hexDecodeTable[i] = (byte) (i - 'a' + 10);
            }
            for (int i = 0; i < 10; i++) {
                hexEncodeTable[i] = (char) ('0' + i);
            }
            for (int i = 10; i <= 15; i++) {
                hexEncodeTable[i] = (char) ('A' + i - 10);
            }
        }

        /**
         * Renders each byte as two uppercase hex digits. Negative bytes are raised by 256 first,
         * so (byte) 0xC5 = -59 becomes 197 and yields "C5". An empty array gives an empty string,
         * and null gives null.
         */
        public static String toHexString(byte[] b) {
            if (b == null) {
                return null;
            }
            int len = b.length;
            char[] data = new char[len * 2];
            for (int i = 0; i < len; i++) {
                int value = b[i];
                if (value < 0) {
                    value += 256;
                }
                data[2 * i] = hexEncodeTable[value >> 4];
                // Subtraction binds tighter than &, so this masks with 15 and keeps the low
                // nibble.
                data[2 * i + 1] = hexEncodeTable[value & hexRadix - 1];
            }
            return new String(data);
        }

        /**
         * Decodes pairs of hex digits in either case, so "4a" gives the single byte 74. Returns
         * null for null input, an odd length or any character outside 0-9, A-F and a-f; the < 128
         * checks keep characters above 127 from indexing past the table.
         */
        public static byte[] fromHexString(String hexString) {
            if (hexString == null) {
                return null;
            }
            int len = hexString.length();
            if (len % 2 != 0) {
                return null;
            }

            char[] data = hexString.toCharArray();

            byte[] out = new byte[len / 2];

            for (int i = 0; i < out.length; i++) {
                byte b1 = -1, b2 = -1;
                if (data[i * 2] < 128) {
                    b1 = hexDecodeTable[data[i * 2]];
                }
                if (b1 == -1) {
                    return null;
                }
                if (data[i * 2 + 1] < 128) {
                    b2 = hexDecodeTable[data[i * 2 + 1]];
                }
                if (b2 == -1) {
                    return null;
                }
                out[i] = (byte) (b1 << 4 | b2);
            }
            return out;
        }
    }

    /**
     * Continuous scan for 4.3–4.4; both calls do nothing while the adapter is off or no legacy
     * callback was built.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    class LegacyScanner {

        void startScan() {
            if (bluetoothAdapter != null && legacyCallback != null) {
                if (bluetoothAdapter.isEnabled())
                    bluetoothAdapter.startLeScan(legacyCallback);
            }
        }

        void stopScan() {
            if (bluetoothAdapter != null && legacyCallback != null) {
                if (bluetoothAdapter.isEnabled())
                    bluetoothAdapter.stopLeScan(legacyCallback);
            }
        }

    }


    /**
     * Drives a repeating 4.3–4.4 scan cycle on this Handler's thread: 100 ms after start it starts
     * a scan, stops it 638 ms later, waits 100 ms and repeats. Each tick flips scanPhase and
     * schedules the next one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    class LegacyCycleHandler extends Handler {

        boolean running = false;
        boolean scanPhase = false;

        int scanDurationMs = 638;
        int pauseDurationMs = 100;
        WeakReference<BLESourceController> controllerRef;

        LegacyCycleHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        void start() {
            running = true;
            scheduleNext(100);
        }

        /**
         * Clearing running makes the next queued tick return without rescheduling, which ends the
         * cycle; the scan is stopped here directly, without the isEnabled check.
         */
        void stop() {
            running = false;
            if (bluetoothAdapter != null && legacyCallback != null) {
                bluetoothAdapter.stopLeScan(legacyCallback);
            }
        }

        @Override
        public void handleMessage(Message msg) {

            if (!running) return;
            BLESourceController controller = controllerRef.get();
            if (controller == null) return;
            if (!scanPhase) {
                if (controller.bluetoothAdapter != null && legacyCallback != null) {
                    if (controller.bluetoothAdapter.isEnabled())
                        controller.bluetoothAdapter.startLeScan(legacyCallback);
                }
                scanPhase = true;
                scheduleNext(scanDurationMs);
            } else {
                if (controller.bluetoothAdapter != null && legacyCallback != null) {
                    if (controller.bluetoothAdapter.isEnabled())
                    controller.bluetoothAdapter.stopLeScan(legacyCallback);
                }
                scanPhase = false;
                scheduleNext(pauseDurationMs);
            }
        }

        /**
         * Removes any queued tick before posting a new one, so at most one what=0 message is
         * pending and repeated start() calls do not run parallel cycles.
         */
        void scheduleNext(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }


    /**
     * Same two-phase cycle for Lollipop and later, with a 5000 ms scan and a 600 ms pause,
     * starting the LE scanner with no filters and the low-latency settings.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class LeCycleHandler extends Handler {

        boolean running = false;
        boolean scanPhase = false;

        int scanDurationMs = 5000;
        int pauseDurationMs = 100 * 6;
        WeakReference<BLESourceController> controllerRef;

        LeCycleHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        void start() {
            running = true;
            scheduleNext(100);
        }

        void stop() {
            running = false;
            if (bleScanner != null && scanCallback != null) {
                if (bluetoothAdapter.isEnabled())
                    bleScanner.stopScan(scanCallback);
            }
        }

        @Override
        public void handleMessage(Message msg) {

            if (!running) return;
            BLESourceController controller = controllerRef.get();
            if (controller == null) return;
            if (!scanPhase) {
                if (controller.bleScanner != null && scanCallback != null) {
                    if (controller.bluetoothAdapter.isEnabled())
                    controller.bleScanner.startScan(null, scanSettings, scanCallback);
                }
                scanPhase = true;
                scheduleNext(scanDurationMs);
            } else {
                if (controller.bleScanner != null && scanCallback != null) {
                    if (controller.bluetoothAdapter.isEnabled())
                    controller.bleScanner.stopScan(scanCallback);
                }
                scanPhase = false;
                scheduleNext(pauseDurationMs);
            }
        }

        void scheduleNext(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }

    /**
     * Owns the continuous Lollipop and later scan. Each tick flushes results the platform has
     * batched so they reach scanCallback, then reschedules after pollIntervalMs until running is
     * cleared.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class LeScanHandler extends Handler {

        boolean running = false;

        WeakReference<BLESourceController> controllerRef;

        LeScanHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        void startScan() {
            if (bleScanner != null && scanCallback != null) {
                if (bluetoothAdapter.isEnabled())
                    bleScanner.startScan(null, scanSettings, scanCallback);
            }
            running = true;
        }

        void stopScan() {
            if (bleScanner != null && scanCallback != null) {
                if (bluetoothAdapter.isEnabled())
                    bleScanner.stopScan(scanCallback);
            }
            running = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;
            BLESourceController controller = controllerRef.get();

            if (controller != null && controller.bleScanner != null && scanCallback != null) {
                controller.bleScanner.flushPendingScanResults(scanCallback);
            }
            scheduleNext(pollIntervalMs);
        }

        void scheduleNext(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }

    /**
     * Collects ScanResults keyed by device address, so within one tick only the latest result per
     * device is kept. Every pollIntervalMs the pending map is drained under its lock and processed
     * on a new thread.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class BatchScanHandler extends Handler {

        boolean running = false;
        boolean scanActive = false;
        final Map<String, ScanResult> pendingResults = new HashMap<String, ScanResult>();
        WeakReference<BLESourceController> controllerRef;

        BatchScanHandler(BLESourceController controller) {
            controllerRef = new WeakReference<BLESourceController>(controller);
        }

        public boolean isActive() {
            return scanActive;
        }

        public void start() {
            scanActive = true;
            running = true;
            scheduleNext(100);
        }

        public void stop() {
            scanActive = false;
            running = false;
        }


        public void addResult(ScanResult result) {
            synchronized (pendingResults) {
                pendingResults.put(result.getDevice().getAddress(), result);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;
            final BLESourceController controller = controllerRef.get();
            if (controller == null) {
                scheduleNext(pollIntervalMs);
                return;
            }
            final List<ScanResult> results;
            synchronized (pendingResults) {
                results = new ArrayList<ScanResult>(pendingResults.values());
                pendingResults.clear();
                controller.bleScanner.flushPendingScanResults(scanCallback);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult result : results) {
                        // Results more than 500 ms (500000000 ns) older than the elapsed-realtime
                        // clock that getTimestampNanos uses are skipped.
                        if (SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos() > 500000000L) continue;
                        controller.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        if (controller.bleScanCallback != null) {
                            controller.bleScanCallback.onLeScan(result.getDevice(), result.getRssi());
                        }
                    }
                }
            }).start();
            scheduleNext(pollIntervalMs);
        }

        void scheduleNext(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }

    /**
     * Fingerprint loop on this Handler's thread, ticking every 100 ms from startScan until
     * stopScan clears running. Each tick restarts a silent scanner, ages and smooths
     * fpTrackedList, optionally shows it in statusView, and publishes a sorted copy when the
     * publish interval has passed.
     */
    static class FpScanHandler extends Handler {

        private WeakReference<BLESourceController> controllerRef = null;


        /**
         * Entries not refreshed within fpMaxAgeMs are dropped from the list; fpPublishIntervalMs
         * is the minimum gap between publications.
         */
        static int fpMaxAgeMs = 5000;
        static int fpPublishIntervalMs = 1000;
        int scanIntervalMs = 100;

        private boolean running = false;

        long lastPublishTime = 0;

        FpScanHandler(BLESourceController controller) {
            this.controllerRef = new WeakReference<BLESourceController>(controller);
        }

        public void startScan(int scanInterval) {
            running = true;
            scheduleNext(scanInterval);
        }

        public void stopScan() {
            running = false;
        }

        @Override
        public void handleMessage(Message msg) {

            if (!running) return;
            final BLESourceController controller = controllerRef.get();
            if (controller == null) {
                scheduleNext(scanIntervalMs);
                return;
            }

            // Watchdog: on SDK 23 and below, the LE scan is restarted when no matched beacon has
            // refreshed lastScanTime for over 3000 ms. Resetting lastScanTime first limits this to
            // one restart per 3000 ms of silence, and restartScanCycle acts only on Lollipop and
            // later.
            if((System.currentTimeMillis()-controller.lastScanTime)>3000&&Build.VERSION.SDK_INT<=23){
                Log.d("SAILS","由于没有扫描信标，重新启动BLE扫描程序!");
                controller.lastScanTime = System.currentTimeMillis();
                controller.restartScanCycle();
            }

            List<TrackedBeacon> beaconList = Collections.synchronizedList(new ArrayList<TrackedBeacon>());
            synchronized (controller.fpTrackedList) {
                // trims down unqualified probes and build a sub-list of acceptable ones.
                // then replace the old one
                for (TrackedBeacon tb : controller.fpTrackedList) {
                    // Each entry is smoothed first. Entries older than 5000 ms get their raw value
                    // reset and are left out of the rebuilt list. Rebuilding in iteration order
                    // keeps the key order that the binary searches in trackFpBeacon rely on.
                    tb.updateSmoothedValue();
                    if (System.currentTimeMillis() - tb.getTimestamp() > fpMaxAgeMs) {
                        tb.resetRawValue();
                    } else {
                        beaconList.add(tb);
                    }
                }
                controller.fpTrackedList.clear();
                controller.fpTrackedList.addAll(beaconList);
            }

            if (controller.updateCallback != null) {

                // Debug output runs only while an updateCallback is set. It casts appContext to
                // Activity to reach the UI thread, so it needs an Activity context. The list is
                // copied first so the UI-thread runnable iterates only its own copy.
                if(controller.statusView!=null&&controller.statusView.getVisibility()!=View.INVISIBLE) {
                    final List<TrackedBeacon> finalBeaconList = Collections.synchronizedList(new ArrayList<TrackedBeacon>(controller.fpTrackedList));
                    final long finalLastPublishTime = lastPublishTime;
                    ((Activity)controller.locationManager.appContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msgTest = "\r\n";
                            for (TrackedBeacon tb:finalBeaconList){
                                msgTest += tb.beacon.btleId + " , " + tb.beacon.key + " , " + (int)(tb.getSmoothedValue()) +" , "+tb.beacon.firstSeen+"\r\n";
                            }
                            msgTest += Long.toString(finalLastPublishTime);
                            controller.statusView.setText(msgTest);
                            Log.d("定位蓝牙数据信息",msgTest);
                        }
                    });
                }

                // Publishes when more than 1000 ms have passed since the last publication; the
                // list holds copy() results sorted by smoothed value, strongest first, so -60
                // comes before -75.
                if (System.currentTimeMillis() - lastPublishTime > fpPublishIntervalMs) {

                    lastPublishTime = System.currentTimeMillis();
                    List<TrackedBeacon> sortedList = Collections.synchronizedList(new ArrayList<TrackedBeacon>());

                    synchronized (controller.fpTrackedList) {
                        for (TrackedBeacon tb : controller.fpTrackedList) {
                            sortedList.add(tb.copy());
                        }
                    }
                    // sort by smoothed value, strongest first
                    synchronized (sortedList) {
                        Collections.sort(sortedList, new Comparator<TrackedBeacon>() {
                            public int compareSmoothed(TrackedBeacon lhs, TrackedBeacon rhs) {
                                if (lhs.getSmoothedValue() == rhs.getSmoothedValue()) return 0;
                                return lhs.getSmoothedValue() > rhs.getSmoothedValue() ? -1 : 1;
                            }

                            @Override
                            public int compare(TrackedBeacon lhs, TrackedBeacon rhs) {
                                return compareSmoothed(lhs, rhs);
                            }

                        });
                    }

                    // Until tryStartUpdate's 3000 ms gate opens, the sorted list goes to
                    // FingerprintLocator.locateByScore instead of the callback. After it opens,
                    // the callback receives the list unless the location manager is paused. This
                    // call can itself open the gate and fire OnUpdateBegin.
                    if (controller.tryStartUpdate()) {

                        if (!controller.locationManager.paused) {
                            controller.updateCallback.OnFPScanUpdated(sortedList);
                        }
                    } else {
                        FingerprintLocator.locateByScore(controller.locationManager.building, sortedList);
                    }

                }
            }
            scheduleNext(scanIntervalMs);
        }

        void scheduleNext(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    /**
     * Trilateration loop ticking every 20 ms. It ages and smooths triTrackedList like
     * FpScanHandler but with a 5208 ms limit, then groups the surviving beacons by floor and
     * publishes the groups when more than 700 ms have passed since the last publication.
     */
    static class TriScanHandler extends Handler {

        private WeakReference<BLESourceController> controllerRef = null;

        static int beaconMaxAgeMs = 5208;
        static int publishIntervalMs = 700;

        int scanIntervalMs = 20;

        private boolean running = false;

        private int ticks = 0;

        long lastPublishTime = 0;

        TriScanHandler(BLESourceController controller) {
            this.controllerRef = new WeakReference<BLESourceController>(controller);
        }


        public void startScan(int scanInterval)
        {
            running = true;
            scheduleNext(scanInterval);
        }

        public void stopScan() {
            running = false;
        }

        @Override
        public void handleMessage(Message msg) {

            if (!running) return;

            BLESourceController controller = controllerRef.get();
            if (controller == null) {
                scheduleNext(scanIntervalMs);
                return;
            }

            ArrayList<TrackedBeacon> beaconList = new ArrayList<TrackedBeacon>();
            synchronized (controller.triTrackedList) {
                // trims down unqualified probes and build a sub-list of acceptable ones.
                // then replace the old one
                for (Iterator<TrackedBeacon> it = controller.triTrackedList.iterator(); it.hasNext(); ) {
                    TrackedBeacon tb = it.next();
                    tb.updateSmoothedValue();
                    if (System.currentTimeMillis() - tb.getTimestamp() > beaconMaxAgeMs) {
                        tb.resetRawValue();
                    } else {
                        beaconList.add(tb);
                    }
                }
                controller.triTrackedList.clear();
                controller.triTrackedList.addAll(beaconList);
            }

            // Groups are built in one pass. A beacon joins the first group whose first member has
            // the same floor id, at its binarySearch position under TrackedBeaconGroupComparator
            // so each group stays sorted; otherwise it starts a new group. Beacons from two floors
            // give two groups, in order of first appearance.
            List<List<TrackedBeacon>> groups = new ArrayList<List<TrackedBeacon>>();
            for (TrackedBeacon tb : beaconList) {
                boolean added = false;
                for (Iterator<List<TrackedBeacon>> it2 = groups.iterator(); it2.hasNext(); ) {// check all the groups
                    List<TrackedBeacon> group = it2.next();
                    if (group.size() > 0 && tb.beacon.floor.id == group.get(0).beacon.floor.id) {// add the same floor beacon to the same group
                        int pos = Collections.binarySearch(group, tb, new TrackedBeacon.TrackedBeaconGroupComparator());
                        group.add(-pos - 1, tb);
                        added = true;
                        break;
                    }
                }
                if (!added) {// raise a new group
                    ArrayList<TrackedBeacon> newGroup = new ArrayList<TrackedBeacon>();
                    newGroup.add(tb);
                    groups.add(newGroup);
                }
            }
            // A new list replaces triGroups on each tick, so readers holding the previous list do
            // not see its group membership rebuilt.
            controller.triGroups = groups;

            // check the time lapse since lastPublishTime,
            // and publish the tri-group-ed beaconlist to
            // On TriScan Updated
            if (controller.updateCallback != null) {
                // Nothing is published until trackTriBeacon has opened fpUpdateStarted;
                // lastPublishTime advances only when a publication happens.
                if (controller.fpUpdateStarted && (System.currentTimeMillis() - lastPublishTime > publishIntervalMs)) {
                    controller.updateCallback.OnTRIScanUpdated(groups);
                    lastPublishTime = System.currentTimeMillis();
                }
            }
            scheduleNext(scanIntervalMs);
        }

        void scheduleNext(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

    }

    /**
     * Processes one scan result on its own thread, in strict arrival order. The constructor runs
     * on the callback thread and takes the next ticket from scheduledSeq. run() sleeps in 10 ms
     * steps until runSequence reaches that ticket. The ScanResult is rebuilt from its getters at
     * construction.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ScanResultTask implements Runnable {

        private long receivedTime;
        private final long sequence;
        private final ScanResult result;

        ScanResultTask(ScanResult sr) {
            receivedTime = System.currentTimeMillis();
            // Tickets are handed out in callback order: three callbacks get 0, 1 and 2, and task 2
            // waits until tasks 0 and 1 have both finished.
            sequence = scheduledSeq;
            scheduledSeq++;
            this.result = new ScanResult(sr.getDevice(), sr.getScanRecord(), sr.getRssi(), sr.getTimestampNanos());
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            // results are handled strictly in arrival order
            while (true) {

                if (runSequence == sequence) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the task keeps waiting for its turn.
                    e.printStackTrace();
                }
            }
            // runSequence advances in finally, so an exception in onDeviceFound or the listener
            // still releases the next task. Results without a scan record or older than 500 ms are
            // skipped but still advance the sequence.
            try {
                if (result.getScanRecord() != null
                        && SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos() < 500000000L) {
                    onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    if (bleScanCallback != null) {
                        bleScanCallback.onLeScan(result.getDevice(), result.getRssi());
                    }
                }
            } finally {
                runSequence++;
            }
        }
    }

}
