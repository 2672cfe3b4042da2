/*
 * Replays a recorded list of sensor elements (steps, headings, Bluetooth scans and GPS fixes) to a
 * SensorEventListener on a background thread, keeping their original spacing in time. Progress
 * goes to a LocationSignalPlayerListener. setElements installs the list and measures its duration.
 * reset and seekToPercent move index and re-anchor startTimestamp, and play starts the thread. The
 * thread and the callers share index, playing, startTimestamp and startClock. Clearing playing
 * ends the loop at its next check.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

class LocationSignalPlayer {

    private List<SensorElement> elements = new ArrayList<SensorElement>();
    private SensorEventListener sensorListener = null;
    private LocationSignalPlayerListener progressListener = null;

    /* Playback control variables */
    private long totalDuration;
    /**
     * Index of the element last reported through notifyProgress; index can move past it without a
     * report.
     */
    private int currentTimeOffset = 0;
    int index = 0;
    long startTimestamp = 0;
    long startClock = 0;
    boolean playing = false;
    private volatile Thread playbackThread = null;

    /* Playback control internal functions */
    private void seekTo(int blueTime) {
        seekTo(blueTime, false);
    }

    /**
     * Indexes below 0 rewind to the first element. Indexes past the end clamp to the last element
     * and clear playing, which is how the playback loop ends after dispatching the final element.
     */
    private void seekTo(int blueTime, boolean foreced) {
        if (blueTime < 0) {
            currentTimeOffset = 0;
            index = 0;
            notifyProgress();
            return;
        }

        if (blueTime > elements.size() - 1) {
            currentTimeOffset = elements.size() - 1;
            index = currentTimeOffset;
            notifyProgress();
            playing = false;
            return;
        }

        // Reports only when the jump since the last reported element exceeds 0.01% of the total
        // duration, unless forced. With 100000 ms total, elements 5 ms apart are reported about
        // every third step, once the gap tops 10 ms.
        if (Math.abs((double) (elements.get(currentTimeOffset).timestamp - elements.get(blueTime).timestamp) / totalDuration) > 0.0001 || foreced) {
            currentTimeOffset = blueTime;
            index = blueTime;
            notifyProgress();
        }
        index = blueTime;
    }

    private void notifyProgress() {
        if (progressListener == null) return;

        double passed = elements.get(index).timestamp - elements.get(0).timestamp;
        double remaining = totalDuration - (elements.get(index).timestamp - elements.get(0).timestamp);
        double progress = (double) (elements.get(index).timestamp - elements.get(0).timestamp) / totalDuration;

        // Times are in milliseconds and are turned into seconds truncated to tenths: 12345 ms
        // gives 123 / 10 = 12.3.
        progressListener.onProgressChanged((float) progress, (int)(passed / 100) / 10f, (int) (remaining / 100) / 10f);
    }

    /* Playback thread replaying the recorded elements in real time */
    private void startPlaybackThread() {
        playing = true;
        startClock = System.currentTimeMillis();
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checking thread identity makes an older loop exit once playbackThread points to
                // a newer thread.
                while (playing && playbackThread == Thread.currentThread()) {
                    SensorElement element = elements.get(index);
                    dispatchElement(element);
                    seekTo(index + 1);
                    if (index >= elements.size()) {
                        playing = false;
                        return;
                    } else {
                        SensorElement nextElement = elements.get(index);
                        long timestampDiff = nextElement.timestamp - startTimestamp;
                        long clockDiff = System.currentTimeMillis() - startClock;

                        // Positive when the next element is due later than the wall clock since
                        // startClock. For an element due 1000 ms after the anchor, with 400 ms
                        // elapsed, this is 600, and the thread sleeps 595.
                        long sleep = timestampDiff - clockDiff;

                        // More than 300 ms behind, the anchors are moved to the next element and
                        // now, so playback resumes at normal pace instead of bursting to catch up.
                        if (sleep < -300) {
                            startTimestamp = nextElement.timestamp;
                            startClock = System.currentTimeMillis();
                        } else {
                            // Wakes 5 ms early to absorb dispatch time, and never sleeps less than
                            // 1 ms.
                            if (sleep - 5 > 0) {
                                sleep -= 5;
                            } else {
                                sleep = 1;
                            }
                            try {
                                Thread.sleep(sleep);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        playbackThread.start();
    }

    private void dispatchElement(SensorElement element) {
        if (sensorListener == null) return;

        // Types 1 to 4 map to step, heading, scan and GPS; any other type is ignored.
        switch (element.getType()) {
            case 1: // step
                sensorListener.onStep();
                break;

            case 2: // heading
                sensorListener.onHeading(element.heading);
                break;

            case 3: // bluetooth scan
                List<BeaconSample> region = new ArrayList<BeaconSample>();
                for (SensorElement.Beacon b : element.scanResult) {
                    // Only the BTLE id is copied into the beacon, and each sample is smoothed once
                    // from its single raw RSSI.
                    Beacon beacon = new Beacon();
                    beacon.btleId = b.id_btle;
                    BeaconSample sample = new BeaconSample(beacon);
                    sample.setRawValue(b.rssi);
                    sample.updateSmoothedValue();
                    region.add(sample);
                }
                sensorListener.onBLEScan(region);
                break;

            case 4: // gps
                Location location = new FixedLocation(element.longitude, element.latitude, (float)element.accuracy, (float)element.speed);
                sensorListener.onGPS(location);
                break;
        }
    }

    void stop() {
        // The thread notices at its next loop check, so an element already in its sleep still
        // waits that sleep out.
        playing = false;
    }

    void reset() {
        playing = false;
        if (elements.size() == 0) return;

        // Forced, so the listener gets a progress report even when the index was already 0.
        seekTo(0, true);
        startTimestamp = elements.get(0).timestamp;
    }

    boolean play() {
        // The emptiness check matters because startPlayback reads elements.get(index) unguarded.
        if (elements.size() == 0) return false;

        startPlayback();
        return true;
    }

    LocationSignalPlayer setSensorListener(SensorEventListener listener) {
        sensorListener = listener;
        return this;
    }

    LocationSignalPlayer setProgressListener(LocationSignalPlayerListener listener) {
        progressListener = listener;
        return this;
    }

    /**
     * percentage is on a 0 to 100 scale. For 50 over 60000 ms, the target is 30000 ms after the
     * first element, and playback moves to the first element strictly later than that.
     */
    LocationSignalPlayer seekToPercent(float percentage) {
        if (elements.size() == 0) return this;
        if (percentage <= 0) {
            seekTo(0, true);
            startTimestamp = elements.get(0).timestamp;
            return this;
        }

        if (percentage >= 100) {
            seekTo(elements.size() - 1, true);
            startTimestamp = elements.get(elements.size() - 1).timestamp;
            return this;
        }

        double targetTime = (percentage / 100.0) * totalDuration + elements.get(0).timestamp;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).timestamp > targetTime) {
                seekTo(i, true);
                startTimestamp = elements.get(i).timestamp;
                return this;
            }
        }
        return this;
    }

    void startPlayback() {
        if (playing) return;
        playing = true;
        // Anchors wall-clock timing to the current element, so playback resumes from wherever
        // seeking left index.
        startTimestamp = elements.get(index).timestamp;
        startPlaybackThread();
    }

    LocationSignalPlayer setElements(List<SensorElement> elements) {
        // Runs against the old list, stopping playback and rewinding before the new list replaces
        // it.
        reset();
        this.elements = elements;
        // Duration and rewind are computed only for two or more elements.
        if (elements.size() > 1) {
            startTimestamp = elements.get(0).timestamp;
            totalDuration = elements.get(elements.size() - 1).timestamp - startTimestamp;
            seekTo(0, true);
        }
        return this;
    }

    /* A classs to match incoming data to Location class */
    static class FixedLocation extends Location {
        final double longitude;
        final double latitude;
        float accuracy;
        float speed;

        public FixedLocation(double longitude, double latitude, float accuracy, float speed) {
            super("");
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.speed = speed;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public float getAccuracy() {
            return accuracy;
        }

        @Override
        public float getSpeed() {
            return speed;
        }

        @Override
        public boolean hasAccuracy() {
            // Any accuracy below 100 counts as present.
            return accuracy < 100;
        }
    }



    /**
     * Called on the playback thread, not on the thread that started playback.
     */
    interface SensorEventListener {
        void onStep();
        void onHeading(double heading);
        void onBLEScan(List<BeaconSample> beacons);
        void onGPS(Location location);
    }
}
