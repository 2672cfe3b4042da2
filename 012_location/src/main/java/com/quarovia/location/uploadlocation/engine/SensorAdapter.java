/*
 * Delivers BLE scan batches to a single listener, either live from a BLE source controller or by
 * replaying a recorded list of sensor elements on a background thread that keeps the recording's
 * original gaps. Callers construct it, optionally load a recording, set the listener and call run.
 * run starts the live source only when no multi-record recording has been loaded. Playback state
 * (record list, play index, play flag and the two clock anchors) is shared between the control
 * methods and the playback thread. Separately, accelerometer and magnetometer events update a
 * smoothed compass heading.
 */
package com.quarovia.location.uploadlocation.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.quarovia.location.uploadlocation.engine.model.Beacon;
import com.quarovia.location.uploadlocation.engine.model.Satellite;
import com.fenrovia.engine.SensorElement;

import java.util.ArrayList;
import java.util.List;

/**
 * 做定位环境的数据连接，默认提供BTLE蓝牙数据的实时收集
 */
public class SensorAdapter implements SensorEventListener, BLESourceController.OnSourceUpdateCallback {

    final private Context context;

    public SensorAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stays true until load receives more than one record; run checks it to choose between live
     * scanning and replay.
     */
    boolean fromRealSignal = true;

    /**
     * Call after load if replay is wanted, because with a fresh instance this starts the live BLE
     * source and routes its callbacks to OnFPScanUpdated.
     */
    public SensorAdapter run(){
        if (fromRealSignal) {
            blesc = new BLESourceController(context);
            blesc.setOnBTLESourceUpdateCallback(this);
            blesc.enableSource();
        }
        return this;
    }

    /**
     * Only clears the flag, so the thread ends its current sleep and then idles with playIndex
     * kept, letting resumePlayer continue from the same record.
     */
    public void pausePlayer(){
        inPlay = false;
    }

    /**
     * 暂停回放，使进度回0
     */
    public void stopPlayer(){
        inPlay = false;
        // With no records there is nothing to rewind; otherwise the forced jump to 0 also
        // refreshes the UI hook regardless of distance.
        if (recordList.size()==0) return;
        setPlayIndex(0, true);
    }

    /**
     * 默认播放
     */
    public void playPlayer(){
        resumePlayer();
    }



    /**
     * Percentage is on a 0–100 scale, and values at or beyond the ends jump straight to the first
     * or last record.
     */
    public SensorAdapter setPercentagePlayer(float percentage){
        if (percentage<=0) {
            setPlayIndex(0);
            return this;
        }
        if (percentage>=100){
            setPlayIndex(recordList.size()-1);
            return this;
        }

        // The target is an absolute record time, e.g. 25% of a 10000 ms recording starting at 5000
        // gives 7500, and the first record later than 7500 becomes current.
        double timestamp=((double)percentage)/100.0d*totalDuration + (recordList.isEmpty() ? 0 : recordList.get(0).timestamp);
        for (int i = 0; i < recordList.size(); i++) {
            if (recordList.get(i).timestamp>timestamp){
                setPlayIndex(i);
                return this;
            }
        }
        // If no record is later than the target, the position is left unchanged.
        return this;
    }

    private void setPlayIndex(int index){
        setPlayIndex(index,false);
    }
    /**
     * Negative indexes reset to the start, and indexes past the end clamp to the last record and
     * stop playback; in both cases the UI hook is always called.
     */
    private void setPlayIndex(int index, boolean force) {
        if (index<0) {
            lastUpdateIndex=0;
            playIndex = 0;
            updateUIProcedure();
            return;
        }
        if (index > recordList.size()-1) {
            lastUpdateIndex = recordList.size()-1;
            playIndex = lastUpdateIndex;
            updateUIProcedure();
            inPlay=false;
            return;
        }
        // The UI hook runs only for jumps over 10% of the total duration, e.g. from 1000 to 2500
        // in a 10000 ms recording gives |−0.15| > 0.1, unless force is set.
        double v=(double)(recordList.get(lastUpdateIndex).timestamp-recordList.get(index).timestamp)/totalDuration;
        if (Math.abs(v)>0.1 || force) {
            lastUpdateIndex = index;
            updateUIProcedure();
        }
        playIndex = index;
    }

    private void updateUIProcedure() {

    }

    /**
     * Needs a non-empty record list, since it reads the current record to anchor the record clock
     * at the resume point.
     */
    public void resumePlayer(){
        inPlay=true;
        firstRecordTimestamp = recordList.get(playIndex).timestamp;
        playRecord();
    }


    /**
     * Written by both the control methods and the playback thread; clearing it ends the inner
     * replay loop.
     */
    boolean inPlay=false;
    private void playRecord() {
        inPlay=true;
        firstPlayerTimestamp=System.currentTimeMillis();
        // The thread loops forever: it replays while inPlay is set and otherwise polls every 50
        // ms.
        new Thread(new Runnable() {
            @Override
            public void run() {
            do {
                while (inPlay) {
                    SensorElement se = recordList.get(playIndex);
                    execute(se);
                    // At the end the index is clamped to the last record and inPlay is cleared, so
                    // the inner loop exits through its condition rather than the size check.
                    setPlayIndex(playIndex + 1);
                    if (playIndex >= recordList.size()) {
                        inPlay = false;
                        return;
                    }
                    se = recordList.get(playIndex);
                    // Time still owed before the next record, e.g. next at 1400, anchor 1000, 100
                    // ms already elapsed gives 300 ms.
                    long sleeptime = se.timestamp - firstRecordTimestamp - (System.currentTimeMillis() - firstPlayerTimestamp);
                    // playback fell too far behind: resync the clocks instead of sleeping
                    if (sleeptime<-300) {
                        firstRecordTimestamp = se.timestamp;
                        firstPlayerTimestamp = System.currentTimeMillis();
                        continue;
                    }
                    try {
                        // Wakes 5 ms early to absorb scheduling delay, and sleeps at least 1 ms
                        // when little or no time is owed.
                        Thread.sleep(sleeptime-5>0? sleeptime-5 : 1 );
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (true);
            }
        }).start();
    }

    long savedTimestamp1,savedTimestamp2;
    int duration=0;


    private SAILSSensorEventListener listener=null;
    private SensorManager sensorManager=null;
    private BLESourceController blesc =null;

    private float[] gravity = new float[3];
    private float[] geomag = new float[3];
    private long headingTimestamp=System.currentTimeMillis();


    /**
     * Smoothed heading in degrees; because of the unwrapping below it can leave the ±180 range.
     */
    private double filteredHeading =0;

    private List<SensorElement> recordList=new ArrayList<>();

    private long totalDuration;

    int playIndex=0;
    /**
     * Pair mapping record time to wall-clock time: a record is due when its offset from
     * firstRecordTimestamp equals the time elapsed since firstPlayerTimestamp.
     */
    long firstRecordTimestamp=0,firstPlayerTimestamp=0;
    /**
     * Index at which the UI hook last ran, used as the reference for the 10% jump test.
     */
    private int lastUpdateIndex=0;

    /**
     * The getters return the constructor's values instead of the base Location fields; the
     * constructor takes longitude before latitude.
     */
    static class VirtualLocation extends Location {
        final double latitude;
        final double longitude;
        float accuracy;
        float speed;

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public float getAccuracy() {
            return accuracy;
        }

        public float getSpeed() {
            return speed;
        }

        public VirtualLocation(double lon, double lat, float acc, float spd) {
            super("");
            longitude = lon;
            latitude = lat;
            accuracy = acc;
            speed = spd;
        }
    }


    /**
     * Only type 3 records (beacon scans) produce output; other types are ignored, as is everything
     * when no listener is set.
     */
    private void execute(SensorElement sensorElement) {
        if (listener==null) return;

        switch (sensorElement.getType()){
            case 3: // recorded beacon scan
                List<Satellite> satellites=new ArrayList<>();
                for (SensorElement.Beacon b : sensorElement.scanResult) {
                    Beacon beacon = new Beacon();
                    beacon.id_btle = b.id_btle;
                    Satellite satellite = new Satellite(beacon);
                    // Each satellite is built from a single recorded RSSI sample, then refreshed.
                    satellite.checkInRSSI(b.rssi);
                    satellite.refreshRSSI();
                    satellites.add(satellite);
                }

                listener.onBLEScan(satellites);
                break;
            default:
                break;
        }
    }

    /**
     * stopPlayer runs first, so the old list is rewound before the swap, and single-record or
     * empty lists leave the live-signal mode and the old duration in place.
     */
    public SensorAdapter load(List<SensorElement> recordList) {
        stopPlayer();
        this.recordList=recordList;
        if (this.recordList.size()>1) {
            this.firstRecordTimestamp = this.recordList.get(0).timestamp;
            this.totalDuration = this.recordList.get(this.recordList.size() - 1).timestamp - firstRecordTimestamp;
            this.fromRealSignal=false;
        }
        return this;
    }

    /**
     * Fields are nulled after release, so repeated calls do nothing further.
     */
    public SensorAdapter stop() {
        if (sensorManager!=null) {
            sensorManager.unregisterListener(this);
            sensorManager=null;
        }
        if (blesc !=null) {
            blesc.disableSource();
            blesc =null;
        }
        return this;
    }

    public SensorAdapter setOnSensorEventListner(SAILSSensorEventListener listener) {
        this.listener=listener;
        return this;
    }

    private boolean autoTurnOnBT =false;

    /**
     *
     * @param activation : true if you want to force trun on BT, when it is close
     * @return self
     */
    public SensorAdapter setAutoTurnOnBT(boolean activation){
        this.autoTurnOnBT=activation;
        return this;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // alpha is calculated as t / (t + dT) with t, the low-pass filter's time-constant
            // and dT, the event delivery rate
            final float alpha = 0.8f;
            // Exponential low-pass filter: each axis keeps 80% of its previous value and takes 20%
            // of the new sample.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomag[0] = event.values[0];
            geomag[1] = event.values[1];
            geomag[2] = event.values[2];
        }
        // Recomputes the heading only when more than 20 ms have passed since the last update,
        // whichever sensor fired.
        if (System.currentTimeMillis() - headingTimestamp > 20) {
            float[] R = new float[16];
            float[] values = new float[16];

            SensorManager.getRotationMatrix(R, null, gravity, geomag);

            SensorManager.getOrientation(R, values);
            // Azimuth from getOrientation is in radians and is converted to degrees here.
            double rotation = (double) values[0] * (180 / Math.PI);

            // unwrap across the ±180 boundary before smoothing
            double factor = 0.08d;
            // Unwrapping example: filtered 170 and new −170 differ by 340, so filtered becomes
            // −190, then smoothing gives −190·0.92 + (−170)·0.08 = −188.4.
            if (filteredHeading -rotation>180) {
                filteredHeading -=360;
            } else
            if (filteredHeading -rotation<-180) {
                filteredHeading +=360;
            }
            filteredHeading = filteredHeading * (1 - factor) + rotation* factor;
            headingTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void onStepProcess(){

        if (listener!=null) {

        }
    }

    @Override
    public void OnUpdateBegin() {

    }

    @Override
    public void OnFPScanUpdated(List<Satellite>sr) {
        if (listener!=null){
            listener.onBLEScan(sr);
        }
    }


}
