/*
 * Turns Bluetooth LE scan callbacks into beacon readings and passes them to a ScanListener.
 * settings.modeFlags chooses which of three sorted lists are kept: known site beacons (16 or 32),
 * floor beacons (64 or 128), and every beacon seen (256). startScanning clears the lists, then
 * either leaves one scan running or lets ScanCycler switch scanning on and off, and starts the
 * PruneHandler and GroupingHandler loops for the enabled modes. handleScan adds or updates
 * entries, while the handler loops smooth them, drop stale ones and report throttled snapshots.
 * The callback and the loops share the lists and lock on their synchronized wrappers; stopScanning
 * clears the flags those loops check.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BeaconScanner {
    public TextView statusView;
    /**
     * Substrings matched against Build.MODEL with contains. On a match, and only if the adapter
     * already reports enabled, startScanning leaves a single scan running instead of cycling it;
     * for example a MODEL of "SM-G900F" matches "SM-G900".
     */
    private String[] continuousScanModels;
    /**
     * Supplies the context, modeFlags and the site's known beacon lists. modeFlags is read on
     * every callback and on every start and stop, so changing it while scanning changes which
     * branches run.
     */
    private PositioningEngine settings;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanListener listener;
    private boolean bleSupported;
    private boolean scanning;
    /**
     * True only between a start and a stop in mode 256; handleScan sends onAllBeacons only while
     * it is set.
     */
    private boolean sendOnUpdate;
    /**
     * Warm-up gate for near reports: handleScan sets it on the first callback arriving more than
     * 5000 ms after phaseOneStart, and PruneHandler reports nothing before that.
     */
    private boolean nearReady;
    /**
     * Warm-up gate for group reports, set once a callback arrives more than 2000 ms after
     * phaseTwoStart; GroupingHandler reports nothing before that.
     */
    private boolean farReady;
    private long phaseOneStart;
    /**
     * Reset at start and again each time a new floor beacon is added, so farReady waits for 2000
     * ms without a new floor beacon appearing.
     */
    private long phaseTwoStart;
    /**
     * Backing lists for the synchronized views. Every insert uses a binarySearch insertion point,
     * so each view stays sorted by BeaconState.BeaconComparator, and the lookups in handleScan
     * depend on that order.
     */
    private ArrayList nearBacking;
    private List<BeaconState> nearBeacons;
    private ArrayList farBacking;
    private List<BeaconState> farBeacons;
    /**
     * Scanned Beacon objects kept in Beacon.BeaconComparator order; filled only in mode 256.
     */
    private List<Beacon> allBeacons;
    /**
     * Floor-grouped far readings. Each GroupingHandler pass replaces this with a fresh list and
     * hands it to onGroupsChanged.
     */
    private List<List<BeaconState>> groupedReadings;
    private BeaconScanner.ScanCycler scanCycler;
    private BeaconScanner.LeScanHolder leScanHolder;
    private PruneHandler pruneHandler;
    private GroupingHandler groupHandler;


    final void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the empty lists and the three handlers, then looks up the adapter and creates the
     * scan callback only when BLE is present and the API level is 18 or higher; otherwise
     * bluetoothAdapter and leScanCallback stay null.
     */
    BeaconScanner(PositioningEngine settings) {
        this.statusView = null;
        this.continuousScanModels = new String[]{"GT-I950", "HTC One", "SM-G900", "X920", "901e"};
        this.bleSupported = false;
        this.scanning = false;
        this.sendOnUpdate = false;
        this.nearReady = false;
        this.farReady = false;
        this.nearBacking = new ArrayList();
        this.nearBeacons = Collections.synchronizedList(this.nearBacking);
        this.farBacking = new ArrayList();
        this.farBeacons = Collections.synchronizedList(this.farBacking);
        this.allBeacons = Collections.synchronizedList(new ArrayList());
        this.groupedReadings = new ArrayList();
        this.scanCycler = new BeaconScanner.ScanCycler(this);
        this.leScanHolder = new BeaconScanner.LeScanHolder();
        this.pruneHandler = new PruneHandler(this);
        this.groupHandler = new GroupingHandler(this);
        this.leScanCallback = null;
        this.listener = null;
        this.settings = settings;
        // With no package manager, bleSupported stays false, and the same guard turns
        // startScanning and stopScanning into no-ops.
        if(settings.context.getPackageManager() != null) {
            this.bleSupported = settings.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
        }

        if(this.bleSupported && Build.VERSION.SDK_INT >= 18) {
            BluetoothManager manager = (BluetoothManager)settings.context.getSystemService("bluetooth");
            this.bluetoothAdapter = manager.getAdapter();
            // Each advertisement the platform reports is routed straight into handleScan.
            this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
                public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    BeaconScanner.this.handleScan(device, rssi, scanRecord);
                }
            };
        }

    }

    // Mode flags: 16/32 track near beacons, 64/128 track floor beacons, 256 reports every beacon seen.
    private void handleScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only the address, name and RSSI of the advertisement are used. In the near and floor
        // branches this Beacon serves only as a search key, and a new entry wraps the site's own
        // matching Beacon instead, so the site's data travels with the reading.
        Beacon beacon = new Beacon();
        beacon.btleId = Beacon.macToLong(device.getAddress());
        beacon.signal = rssi;
        beacon.deviceName = device.getName();
        beacon.extraF = device.getAddress();
        beacon.firstSeen = System.currentTimeMillis();

        if((this.settings.modeFlags & 32) == 32 || (this.settings.modeFlags & 16) == 16) {
            // Readiness is checked only when a callback arrives, so with no callbacks after start
            // nearReady stays false.
            if(!this.nearReady && System.currentTimeMillis() - this.phaseOneStart > 5000L) {
                this.nearReady = true;
            }

            BeaconState state = new BeaconState(beacon);
            synchronized(this.nearBeacons) {
                // A non-negative result means the beacon is already tracked, and the raw reading
                // is added to its state. A negative result encodes the insertion point as
                // -(point)-1.
                int index = Collections.binarySearch(this.nearBeacons, state, new BeaconState.BeaconComparator());
                if(index >= 0) {
                    double signal = beacon.signal;
                    this.nearBeacons.get(index).setRaw(signal);
                } else {
                    // Beacons missing from site.beacons are dropped. The search assumes
                    // site.beacons is sorted by the same comparator.
                    int siteIndex = Collections.binarySearch(this.settings.site.beacons, beacon, new Beacon.BeaconComparator());
                    if(siteIndex >= 0) {
                        double signal = beacon.signal;
                        BeaconState added = new BeaconState((Beacon) this.settings.site.beacons.get(siteIndex));
                        added.setRaw(signal);
                        synchronized(this.nearBeacons) {
                            // The insertion point from the earlier search still holds because the
                            // whole block keeps the nearBeacons lock; the nested lock is
                            // reentrant. For example, an index of -3 inserts at position 2.
                            this.nearBeacons.add(-index - 1, added);
                        }
                    }
                }
            }
        }

        if((this.settings.modeFlags & 128) == 128 || (this.settings.modeFlags & 64) == 64) {
            if(!this.farReady && System.currentTimeMillis() - this.phaseTwoStart > 2000L) {
                this.farReady = true;
            }

            BeaconState state = new BeaconState(beacon);
            // This search runs outside the lock, so the insert below searches again under the lock
            // and adds the state only if it is still absent.
            int index = Collections.binarySearch(this.farBeacons, state, new BeaconState.BeaconComparator());
            if(index >= 0) {
                double signal = beacon.signal;
                this.farBeacons.get(index).setRaw(signal);
            } else {
                int siteIndex = Collections.binarySearch(this.settings.site.floorEntries, beacon, new Beacon.BeaconComparator());
                if(siteIndex >= 0) {
                    double signal = beacon.signal;
                    BeaconState added = new BeaconState((Beacon) this.settings.site.floorEntries.get(siteIndex));
                    added.setRaw(signal);
                    synchronized(this.farBeacons) {
                        int position = Collections.binarySearch(this.farBeacons, added, new BeaconState.BeaconComparator());
                        if(position < 0) {
                            this.farBeacons.add(-position - 1, added);
                        }
                    }

                    // Each newly tracked floor beacon moves this timestamp forward and delays
                    // farReady.
                    this.phaseTwoStart = System.currentTimeMillis();
                }
            }
        }

        if((this.settings.modeFlags & 256) == 256) {
            // A first sighting is inserted at its sorted position; a later one updates the stored
            // object in place.
            int index = Collections.binarySearch(this.allBeacons, beacon, new Beacon.BeaconComparator());
            if(index < 0) {
                this.allBeacons.add(-index - 1, beacon);
            } else {
                // lastSeen becomes the gap since the previous sighting, and firstSeen is then
                // moved to now, so it holds the latest sighting time. For example, a previous
                // sighting at 1000 ms and this one at 1600 ms give a lastSeen of 600.
                this.allBeacons.get(index).lastSeen = System.currentTimeMillis() - this.allBeacons.get(index).firstSeen;
                this.allBeacons.get(index).firstSeen = System.currentTimeMillis();
                // Blend the new reading half and half with the previous signal
                double blended = this.allBeacons.get(index).signal * 0.5 + 0.5F * rssi;
                // A stored -70 and a new rssi of -80 give -75, so each older reading loses half
                // its weight on every update.
                this.allBeacons.get(index).signal = blended;
            }

            if(this.listener != null && this.sendOnUpdate) {
                // The snapshot is built from clone() of each entry while holding the list lock, so
                // the listener receives a separate list rather than allBeacons itself.
                List snapshot = Collections.synchronizedList(new ArrayList());
                synchronized(this.allBeacons) {
                    for(Beacon known : this.allBeacons) {
                        snapshot.add(known.clone());
                    }
                }

                // This report is not throttled: in mode 256 the listener is called on every
                // callback once sendOnUpdate is set.
                this.listener.onAllBeacons(snapshot);
            }
        }

    }

    /**
     * Acts only while scanning. Clearing scanCycler.active and calling stop on the handlers ends
     * those loops at their next message, because they return without rescheduling. The lists are
     * kept until the next start clears them.
     */
    final void stopScanning() {
        if(this.bleSupported && Build.VERSION.SDK_INT >= 18) {
            if(this.scanning) {
                this.scanCycler.active = false;
                this.bluetoothAdapter.stopLeScan(this.leScanCallback);
                this.bluetoothAdapter.stopLeScan(this.leScanCallback);
                if((this.settings.modeFlags & 32) == 32 || (this.settings.modeFlags & 16) == 16) {
                    this.pruneHandler.stop();
                }

                if((this.settings.modeFlags & 128) == 128 || (this.settings.modeFlags & 64) == 64) {
                    this.groupHandler.stop();
                }

                if((this.settings.modeFlags & 256) == 256) {
                    this.sendOnUpdate = false;
                }

                this.scanning = false;
            }

        }
    }

    /**
     * Acts only when supported and not already scanning. It clears the previous session's lists,
     * begins scanning, queues the handler loops for the enabled modes, and resets the readiness
     * flags and phase timers.
     */
    final void startScanning() {
        if(this.bleSupported && Build.VERSION.SDK_INT >= 18) {
            if(!this.scanning) {
                if(!this.bluetoothAdapter.isEnabled()) {
                    // enable() only requests that Bluetooth be turned on, so isEnabled below can
                    // still be false and a listed model then falls back to cycling.
                    this.bluetoothAdapter.enable();
                }

                int continuous = 0;

                for(int modelIndex = 0; modelIndex < this.continuousScanModels.length; ++modelIndex) {
                    if(Build.MODEL.contains(this.continuousScanModels[modelIndex])) {
                        continuous = 1;
                    }
                }

                // The lists are emptied before any loop is queued, so the first passes see only
                // readings from this session.
                this.nearBeacons.clear();
                this.farBeacons.clear();
                this.groupedReadings.clear();
                this.allBeacons.clear();
                // Listed models scan continuously once Bluetooth is on; otherwise the scan cycles on and off
                if(continuous != 0 && this.bluetoothAdapter.isEnabled()) {
                    this.bluetoothAdapter.startLeScan(this.leScanCallback);
                } else {
                    // The cycler's first message, 100 ms from now, starts a scan. After that it
                    // alternates 638 ms on and 100 ms off.
                    this.scanCycler.active = true;
                    this.scanCycler.removeMessages(0);
                    this.scanCycler.sendMessageDelayed(this.scanCycler.obtainMessage(0), 100L);
                }

                if((this.settings.modeFlags & 32) == 32 || (this.settings.modeFlags & 16) == 16) {
                    // The delay argument is not read; both handlers run their first pass 100 ms
                    // after start.
                    this.pruneHandler.start(100);
                }

                if((this.settings.modeFlags & 128) == 128 || (this.settings.modeFlags & 64) == 64) {
                    // The zone tracker is marked not ready at the start of each floor-tracking
                    // session.
                    this.settings.zoneTracker.ready = false;
                    this.groupHandler.start(100);
                }

                if((this.settings.modeFlags & 256) == 256) {
                    this.sendOnUpdate = true;
                }

                this.scanning = true;
                // Readiness gates and phase timers restart here, so the 5000 ms and 2000 ms
                // warm-ups are counted from this start.
                this.nearReady = false;
                this.farReady = false;
                this.phaseOneStart = System.currentTimeMillis();
                this.phaseTwoStart = System.currentTimeMillis();
            }

        }
    }

    /**
     * Alternates scanning by message: each message flips scanOn, either starting a scan and
     * rescheduling after 638 ms or stopping it and rescheduling after 100 ms, a 738 ms cycle. A
     * message that arrives while active is false, or after the owner has been collected, is
     * dropped without rescheduling, which ends the loop.
     */
    @TargetApi(18)
    final class ScanCycler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the scanner alive.
         */
        private WeakReference<BeaconScanner> scanner;
        boolean active = false;
        private boolean scanOn = false;
        private int scanDurationMs = 638;
        private int pauseMs = 100;

        ScanCycler(BeaconScanner owner) {
            this.scanner = new WeakReference<>(owner);
        }

        public final void handleMessage(Message msg) {
            if(this.active) {
                BeaconScanner owner = this.scanner.get();
                if(owner != null) {
                    if(!this.scanOn) {
                        owner.bluetoothAdapter.startLeScan(BeaconScanner.this.leScanCallback);
                        this.scanOn = true;
                        // Removing queued messages first keeps at most one toggle pending, even if
                        // a start overlapped a running cycle.
                        this.removeMessages(0);
                        this.sendMessageDelayed(this.obtainMessage(0), (long)this.scanDurationMs);
                    } else {
                        owner.bluetoothAdapter.stopLeScan(BeaconScanner.this.leScanCallback);
                        this.scanOn = false;
                        this.removeMessages(0);
                        this.sendMessageDelayed(this.obtainMessage(0), (long)this.pauseMs);
                    }
                }
            }
        }
    }

    @TargetApi(18)
    final class LeScanHolder {
    }

    /**
     * Every 20 ms, smooths the far readings, drops those whose timestamp is more than 5208 ms old,
     * and regroups the rest by floor number. Once farReady is set, it sends the groups at most
     * once every 700 ms. It ends when running is false.
     */
    static final class GroupingHandler extends Handler {
        private WeakReference<BeaconScanner> scanner = null;
        private int interval = 20;
        private boolean running = false;
        private static int max_age = 5208;
        private static int group_interval = 700;
        private int counter = 0;
        private long lastReport = 0L;

        GroupingHandler(BeaconScanner owner) {
            this.scanner = new WeakReference<>(owner);
        }

        /**
         * Clearing queued messages means that starting twice still leaves a single loop.
         */
        public final void start(int delay) {
            this.running = true;
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), 100L);
        }

        /**
         * The pending message sees running false and returns without rescheduling.
         */
        public final void stop() {
            this.running = false;
        }

        public final void handleMessage(Message msg) {
            if(!this.running) {
                return;
            }
            BeaconScanner owner = this.scanner.get();
            if(owner != null) {
                List<BeaconState> fresh = new ArrayList<>();
                synchronized(owner.farBeacons) {
                    for(BeaconState state : owner.farBeacons) {
                        // Every state is smoothed before the age check, including the ones about
                        // to be dropped.
                        state.smooth();
                        if(System.currentTimeMillis() - state.getTimestamp() > max_age) {
                            // A stale state has its raw data cleared and is left out; a later
                            // sighting re-adds the beacon through the site lookup in handleScan.
                            state.clearRaw();
                            continue;
                        }
                        fresh.add(state);
                    }

                    // The list is rebuilt in place under the lock. fresh keeps the iteration
                    // order, so the sorted order holds.
                    owner.farBeacons.clear();
                    owner.farBeacons.addAll(fresh);
                }

                // A new outer list and new groups on every pass mean that a list already sent to
                // the listener is not changed by later passes, though the BeaconState objects
                // inside it are shared.
                owner.groupedReadings = new ArrayList<>();

                // Group readings by floor, each group kept sorted
                nextReading:
                for(BeaconState state : fresh) {
                    for(List<BeaconState> group : owner.groupedReadings) {
                        // A group's floor is taken from its first state; groups are scanned in
                        // order until one matches.
                        if(group.size() > 0 && state.beacon.floorInfo.floorNumber == group.get(0).beacon.floorInfo.floorNumber) {
                            // A miss from binarySearch returns -(point)-1, so negating and
                            // subtracting 1 recovers the position. For example, -3 inserts at
                            // position 2 and keeps the group in SmoothedComparator order.
                            group.add(-Collections.binarySearch(group, state, new BeaconState.SmoothedComparator()) - 1, state);
                            continue nextReading;
                        }
                    }

                    // The first reading from a floor starts its group, so groups appear in the
                    // order their floors are first met in farBeacons.
                    List<BeaconState> newGroup = new ArrayList<>();
                    newGroup.add(state);
                    owner.groupedReadings.add(newGroup);
                }

                // Group reports wait for the warm-up and are spaced more than 700 ms apart.
                if(owner.listener != null && owner.farReady && System.currentTimeMillis() - this.lastReport > (long)group_interval) {
                    owner.listener.onGroupsChanged(owner.groupedReadings);
                    this.lastReport = System.currentTimeMillis();
                }
            }

            // Rescheduling also happens when the owner has been collected, so only stop() ends
            // this loop.
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), (long)this.interval);
        }
    }

    /**
     * Every 20 ms, smooths the near readings and drops those whose timestamp is more than 9000 ms
     * old. Once nearReady is set, it sends copies to onNearReadings at most once every 1000 ms. It
     * ends when running is false.
     */
    static final class PruneHandler extends Handler {
        private WeakReference<BeaconScanner> scanner = null;
        private int interval = 20;
        private boolean running = false;
        private static int max_age = 9000;
        private static int report_interval = 1000;
        private long lastReport = 0L;

        PruneHandler(BeaconScanner owner) {
            this.scanner = new WeakReference<>(owner);
        }

        public final void start(int delay) {
            this.running = true;
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), 100L);
        }

        public final void stop() {
            this.running = false;
        }

        public final void handleMessage(Message msg) {
            if(!this.running) {
                return;
            }
            BeaconScanner owner = this.scanner.get();
            if(owner != null) {
                List<BeaconState> fresh = new ArrayList<>();
                synchronized(owner.nearBeacons) {
                    for(BeaconState state : owner.nearBeacons) {
                        state.smooth();
                        if(System.currentTimeMillis() - state.getTimestamp() > max_age) {
                            state.clearRaw();
                            continue;
                        }
                        fresh.add(state);
                    }

                    owner.nearBeacons.clear();
                    owner.nearBeacons.addAll(fresh);
                }

                if(owner.listener != null && owner.nearReady && System.currentTimeMillis() - this.lastReport > (long)report_interval) {
                    // copy() of each state is taken under the lock, so later passes do not change
                    // the list being reported.
                    List snapshot = Collections.synchronizedList(new ArrayList());
                    synchronized(owner.nearBeacons) {
                        for(BeaconState state : owner.nearBeacons) {
                            snapshot.add(state.copy());
                        }
                    }

                    owner.listener.onNearReadings(snapshot);
                    this.lastReport = System.currentTimeMillis();
                }
            }

            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), (long)this.interval);
        }
    }

    /**
     * Receives near readings at most once every 1000 ms, floor groups at most once every 700 ms,
     * and the all-beacons list on every scan callback in mode 256.
     */
    interface ScanListener {
        void onNearReadings(List<BeaconState> readings);

        void onAllBeacons(List<Beacon> beacons);

        void onGroupsChanged(List<List<BeaconState>> groups);
    }
}
