/*
 * Replays a recorded list of sensor elements (steps, headings, BLE scans and GPS fixes) to a
 * listener at their recorded pace, with play, pause, rewind and seeking, and reports progress to a
 * separate listener. Playback runs on a thread that holds the player's monitor for its whole loop
 * and releases it only inside wait, so the synchronized control methods take effect between
 * elements. Each thread remembers the generation number it started with and exits once playing is
 * cleared or a newer thread has been started.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LocationSignalPlayer {

    LocationSignalPlayer setSensorListener(LocationSignalPlayer.SensorEventListener listener) {
        this.sensorListener = listener;
        return this;
    }

    private List<SensorElement> elements = new ArrayList<>();

    /**
     * Recording timestamp that corresponds to wallClockStart; playback delays are measured from
     * this pair.
     */
    long timeOffset;
    long wallClockStart;

    /**
     * index is the playback position; currentIndex is the position last reported to the progress
     * listener.
     */
    int index = 0;
    private int currentIndex = 0;
    private long totalDuration;

    boolean playing = false;

    /**
     * Incremented for each playback thread so an older thread that is still waiting stops once a
     * new one starts.
     */
    private int generation = 0;

    private LocationSignalPlayer.SensorEventListener sensorListener = null;

    private LocationSignalPlayerListener progressListener = null;

    private void seekTo(int target) {
        seekToIndex(target, false);
    }

    /**
     * Out-of-range targets are clamped, and passing the end also clears playing. In range, index
     * always moves, but currentIndex and the progress callback change only when the time jump
     * exceeds 0.01% of totalDuration or force is set; with a 10-minute recording that threshold is
     * 60 ms.
     */
    private void seekToIndex(int target, boolean force) {
        if(target < 0) {
            this.currentIndex = 0;
            this.index = 0;
            this.notifyProgress();
        } else if(target > this.elements.size() - 1) {
            this.currentIndex = this.elements.size() - 1;
            this.index = this.currentIndex;
            this.notifyProgress();
            this.playing = false;
        } else {

            if(Math.abs((double)(this.elements.get(this.currentIndex).timestamp - this.elements.get(target).timestamp) /
                    (double)this.totalDuration) > 1.0E-4D || force) {
                this.currentIndex = target;
                this.index = target;
                this.notifyProgress();
            }

            this.index = target;
        }
    }

    /**
     * Reports progress as a 0–1 fraction plus elapsed and remaining time in seconds truncated to
     * tenths; 12,345 ms elapsed is reported as 12.3.
     */
    private void notifyProgress() {
        if(this.progressListener == null) {
            return;
        }

        double elapsed = (double)(this.elements.get(this.index).timestamp -
                this.elements.get(0).timestamp);
        double remaining = (double)this.totalDuration - (double) (this.elements.get(this.index).timestamp -
                this.elements.get(0).timestamp);
        double progress = (double)(this.elements.get(this.index).timestamp - this.elements.get(0).timestamp) /
                (double)this.totalDuration;
        this.progressListener.onProgressChanged((float)progress, (float)((int)(elapsed / 100.0D)) / 10.0F,
                (float)((int)(remaining / 100.0D) / 10.0F));
    }

    private void startPlaybackThread() {
        this.playing = true;
        this.wallClockStart = System.currentTimeMillis();
        final int myGeneration = ++this.generation;
        (new Thread(new Runnable() {
            public void run() {
                synchronized (LocationSignalPlayer.this) {
                // Running inside synchronized(this) is what lets wait release the monitor between
                // elements.
                while(LocationSignalPlayer.this.playing && myGeneration == LocationSignalPlayer.this.generation) {
                    SensorElement current = LocationSignalPlayer.this.elements.get(LocationSignalPlayer.this.index);
                    LocationSignalPlayer.this.dispatchElement(current);
                    // At the last element seekTo clamps the index and clears playing, which ends
                    // the loop after this pass.
                    LocationSignalPlayer.this.seekTo(LocationSignalPlayer.this.index + 1);
                    if(LocationSignalPlayer.this.index >= LocationSignalPlayer.this.elements.size()) {
                        LocationSignalPlayer.this.playing = false;
                        break;
                    }

                    SensorElement next = LocationSignalPlayer.this.elements.get(LocationSignalPlayer.this.index);
                    // Recorded time of the next element since the anchor minus real time since
                    // wallClockStart. Example: the next element is 1,000 ms after timeOffset and
                    // 400 ms have passed, so delay is 600 and the thread waits 595 ms.
                    long delay = next.timestamp - LocationSignalPlayer.this.timeOffset -
                            (System.currentTimeMillis() - LocationSignalPlayer.this.wallClockStart);
                    // When more than 300 ms behind, playback re-anchors on the next element
                    // instead of rushing through the backlog.
                    if(delay < -300L) {
                        LocationSignalPlayer.this.timeOffset = next.timestamp;
                        LocationSignalPlayer.this.wallClockStart = System.currentTimeMillis();
                    } else {
                        long sleepTime = delay - 5L;
                        // wait(0) would block until notified, so the wait is at least 1 ms.
                        if(sleepTime <= 0L) {
                            sleepTime = 1L;
                        }

                        try {
                            LocationSignalPlayer.this.wait(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                }

            }
        })).start();
    }

    /**
     * Without a sensor listener elements are dropped but playback still advances; unknown types
     * are ignored.
     */
    private void dispatchElement(SensorElement element) {
        if(this.sensorListener == null) {
            return;
        }

        switch(element.getType()) {
            case 1:
                this.sensorListener.onStep();
                break;
            case 2:
                this.sensorListener.onHeading(element.heading);
                break;
            case 3:
                // Each scanned entry becomes a new Beacon carrying only its BLE id, wrapped in a
                // SmoothedBeacon that is given the raw RSSI and smoothed once.
                List<SmoothedBeacon> list = new ArrayList<>();
                Iterator iterator = element.scanResult.iterator();

                while(iterator.hasNext()) {
                    SensorElement.Beacon scanned = (SensorElement.Beacon)iterator.next();
                    Beacon beacon = new Beacon();
                    beacon.bleId = scanned.id_btle;
                    SmoothedBeacon smoothed = new SmoothedBeacon(beacon);
                    smoothed.setRawValue(scanned.rssi);
                    smoothed.smooth();
                    list.add(smoothed);
                }

                this.sensorListener.onBLEScan(list);
                break;
            case 4:
                SyntheticLocation location = new SyntheticLocation(element.longitude, element.latitude,
                        (float)element.accuracy, (float)element.speed);
                this.sensorListener.onGPS(location);
        }

    }

    /**
     * Only clears the flag; nothing notifies the thread, so it exits when its current wait times
     * out.
     */
    synchronized void pause() {
        this.playing = false;
    }

    /**
     * On an empty list it only stops playback.
     */
    synchronized void rewind() {
        this.playing = false;
        if(this.elements.size()!=0) {
            this.seekToIndex(0, true);
            this.timeOffset = this.elements.get(0).timestamp;
        }
    }

    /**
     * Guards play, which reads elements.get(index) and would fail on an empty list.
     */
    synchronized boolean tryPlay() {
        if(this.elements.size() == 0) {
            return false;
        } else {
            this.play();
            return true;
        }
    }

    LocationSignalPlayer setProgressListener(LocationSignalPlayerListener listener) {
        this.progressListener = listener;
        return this;
    }

    /**
     * percent is on a 0–100 scale. Example: totalDuration 60,000 ms and 25 give a target 15,000 ms
     * after the first element, and playback moves to the first element strictly later; if none is
     * later, nothing changes.
     */
    synchronized LocationSignalPlayer seekToPercent(float percent) {
        if(this.elements.size() == 0) return this;
        double targetTime;
        if(percent <= 0.0F) {
            this.seekToIndex(0, true);
            this.timeOffset = this.elements.get(0).timestamp;
            return this;
        } else if(percent >= 100.0F) {
            this.seekToIndex(this.elements.size() - 1, true);
            this.timeOffset = this.elements.get(this.elements.size() - 1).timestamp;
            return this;
        } else {
            targetTime = (double)percent / 100.0D * (double)this.totalDuration +
                    (double)this.elements.get(0).timestamp;

            for(int i = 0; i < this.elements.size(); ++i) {
                SensorElement element = this.elements.get(i);
                if((double)element.timestamp > targetTime) {
                    this.seekToIndex(i, true);
                    this.timeOffset = this.elements.get(i).timestamp;
                    return this;
                }
            }

            return this;
        }
    }

    /**
     * The new thread blocks on the monitor until this synchronized method returns.
     */
    synchronized void play() {
        if(this.playing) {
            return;
        }

        this.playing = true;
        this.timeOffset = this.elements.get(this.index).timestamp;
        this.startPlaybackThread();
    }

    /**
     * rewind runs on the old list first, stopping playback. The given list object itself is kept;
     * with fewer than two elements timeOffset and totalDuration keep their previous values.
     */
    synchronized LocationSignalPlayer setElements(List<SensorElement> elements) {
        this.rewind();
        this.elements = elements;
        if(this.elements.size() > 1) {
            this.timeOffset = this.elements.get(0).timestamp;
            this.totalDuration = this.elements.get(this.elements.size() - 1).timestamp - this.timeOffset;
            this.seekToIndex(0, true);
        }

        return this;
    }

    /**
     * Location whose getters return the recorded values. hasAccuracy is true only below 100, so a
     * recorded fix at 100 or more counts as having no accuracy.
     */
    static class SyntheticLocation extends Location {
        final double longitude;
        final double latitude;
        float accuracy;
        float speed;

        public SyntheticLocation(double longitude, double latitude, float accuracy, float speed) {
            super("");
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.speed = speed;
        }

        public double getLongitude() {
            return this.longitude;
        }

        public double getLatitude() {
            return this.latitude;
        }

        public float getAccuracy() {
            return this.accuracy;
        }

        public float getSpeed() {
            return this.speed;
        }

        public boolean hasAccuracy() {
            return this.accuracy < 100.0F;
        }
    }

    /**
     * Callbacks run on the playback thread while it holds the player's monitor.
     */
    interface SensorEventListener {
        void onStep();

        void onHeading(double heading);

        void onBLEScan(List<SmoothedBeacon> beacons);

        void onGPS(Location location);
    }
}
