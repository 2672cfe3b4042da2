/*
 * Replays a recorded list of sensor events in real time to a SensorEventListener: pedometer steps,
 * compass headings, BLE scans and GPS fixes. It reports progress to a
 * LocationSignalPlayerListener. load installs the list and its total duration, and setPercentage
 * seeks within it. play and resume start a background thread that dispatches records in order and
 * sleeps until each next one is due. Timing is measured from the paired anchors
 * firstRecordTimestamp and firstPlayerTimestamp. pause and stop clear inPlay, and a generation
 * counter ends any older thread once a newer one starts.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationSignalPlayer
{
    private List<SensorElement> recordList = new ArrayList<>();

    private SensorEventListener sensorListener = null;

    private LocationSignalPlayerListener playerListener = null;

    /**
     * Index of the next record to dispatch. The playback thread and the control methods both move
     * it.
     */
    int playIndex = 0;

    /**
     * Record time matched to firstPlayerTimestamp's wall-clock time. Together they say when each
     * later record is due.
     */
    long firstRecordTimestamp = 0;

    long firstPlayerTimestamp = 0;

    /**
     * Last timestamp minus first, set only when a loaded list has more than one record.
     */
    private long totalDuration;

    /**
     * Index at the last progress report, used to throttle reports.
     */
    private int lastUpdateIndex = 0;

    interface SensorEventListener
    {
        void onStep();

        void onHeading(double pedometerHeading);

        void onBLEScan(List<Satellite> satellites);

        void onGPS(Location loc);
    }

    private void execute(SensorElement sensorElement)
    {
        if (sensorListener == null)
        {
            return;
        }

        // Type codes 1 to 4 follow the comments below. Any other type is ignored.
        switch (sensorElement.getType())
        {
            //pedometer step
            case 1:
                sensorListener.onStep();

                break;

            //compass
            case 2:
                sensorListener.onHeading(sensorElement.heading);

                break;

            //ble
            case 3:
                List<Satellite> satellites = new ArrayList<>();

                for (SensorElement.Beacon b : sensorElement.scanResult)
                {
                    // Each recorded beacon becomes a new Beacon with only id_btle set, wrapped in
                    // a Satellite fed its single recorded RSSI.
                    Beacon beacon = new Beacon();
                    beacon.id_btle = b.id_btle;
                    Satellite satellite = new Satellite(beacon);
                    satellite.checkinRssi(b.rssi);
                    satellite.refreshRSSI();

                    satellites.add(satellite);
                }

                sensorListener.onBLEScan(satellites);
                break;

            //gps
            case 4:
                Location virtualLocation = new VirtualLocation(sensorElement.longitude, sensorElement.latitude, (float) sensorElement.accuracy, (float) sensorElement.speed);

                sensorListener.onGPS(virtualLocation);
                break;

        }
    }

    private void setPlayIndex(int index)
    {
        setPlayIndex(index, false);
    }

    /**
     * Clamps to the list. Below 0 rewinds to 0. Past the end, it stays on the last record and
     * stops playback. Otherwise it reports only when the time moved more than 0.01% of the total
     * since the last report, or when forced. With 600000 ms in total, that threshold is 60 ms.
     */
    private void setPlayIndex(int index, boolean forceUpdate)
    {

        if (index < 0)
        {
            lastUpdateIndex = 0;
            playIndex = 0;

            updateUIProcedure();
            return;
        }

        if (index > recordList.size() - 1)
        {
            lastUpdateIndex = recordList.size() - 1;
            playIndex = lastUpdateIndex;
            updateUIProcedure();
            inPlay = false;
            return;
        }

        double p = (double) (recordList.get(lastUpdateIndex).timestamp - recordList.get(index).timestamp) / totalDuration;

        if (Math.abs(p) > 0.0001 || forceUpdate)
        {
            lastUpdateIndex = index;
            playIndex = index;
            updateUIProcedure();
        }

        // The index advances even when no report is sent.
        playIndex = index;
    }

    private void updateUIProcedure()
    {
        if (playerListener == null)
        {
            return;
        }

        double elapsedTime = recordList.get(playIndex).timestamp - recordList.get(0).timestamp;
        double remainTime = totalDuration - (recordList.get(playIndex).timestamp - recordList.get(0).timestamp);
        double percentage = (double) (recordList.get(playIndex).timestamp - recordList.get(0).timestamp) / totalDuration;

        // Milliseconds are cut down to tenths of a second: 12345 ms gives 123 / 10 = 12.3.
        float et = ((int) (elapsedTime / 100) / (float) 10);
        float rt = ((int) (remainTime / 100) / (float) 10);

        playerListener.onProgressChanged((float) percentage, et, rt);
    }

    LocationSignalPlayer setSensorEventListener(SensorEventListener eventListener)
    {
        sensorListener = eventListener;

        return this;
    }

    LocationSignalPlayer setPlayerListener(LocationSignalPlayerListener eventListener)
    {
        playerListener = eventListener;

        return this;
    }

    /**
     * The thread exits at its next loop check. playIndex is kept, so resume continues from there.
     */
    void pause()
    {
        inPlay = false;
    }

    /**
     * Rewinds to the first record and reports it. An empty list only clears the flag.
     */
    void stop()
    {
        inPlay = false;

        if (recordList.size() == 0)
        {
            return;
        }

        setPlayIndex(0, true);

        firstRecordTimestamp = recordList.get(0).timestamp;
    }

    boolean play()
    {
        if (recordList.size() == 0)
        {
            return false;
        }
        resume();

        return true;
    }

    /**
     * stop runs on the old list before replacing it. The duration and index are set only when the
     * new list has more than one record.
     */
    LocationSignalPlayer load(List<SensorElement> recordList)
    {
        stop();

        this.recordList = recordList;

        if (recordList.size() > 1)
        {
            firstRecordTimestamp = recordList.get(0).timestamp;
            totalDuration = recordList.get(recordList.size() - 1).timestamp - firstRecordTimestamp;

            setPlayIndex(0, true);
        }
        return this;
    }

    /**
     * percentage runs from 0 to 100. It seeks to the first record strictly later than the target
     * time: records at 0, 1000, 2000 and 3000 ms with 50 give a target of 1500, which is index 2.
     */
    LocationSignalPlayer setPercentage(float percentage)
    {
        if (recordList.size() == 0)
        {
            return this;
        }

        if (percentage <= 0)
        {
            setPlayIndex(0, true);

            firstRecordTimestamp = recordList.get(0).timestamp;

        } else if (percentage >= 100)
        {
            setPlayIndex(recordList.size() - 1, true);

            firstRecordTimestamp = recordList.get(recordList.size() - 1).timestamp;

        } else
        {
            double timestamp = recordList.get(0).timestamp + (percentage / (double) 100) * totalDuration;

            for (int i = 0; i < recordList.size(); i++)
            {
                if (recordList.get(i).timestamp > timestamp)
                {
                    setPlayIndex(i, true);

                    firstRecordTimestamp = recordList.get(i).timestamp;
                    break;
                }
            }
        }

        return this;
    }

    /**
     * Does nothing while playing. Otherwise it re-anchors the record clock at the current index,
     * and playRecord anchors the wall clock.
     */
    void resume()
    {
        if (inPlay)
        {
            return;
        }

        inPlay = true;

        firstRecordTimestamp = recordList.get(playIndex).timestamp;
        playRecord();
    }

    boolean inPlay = false;

    /**
     * Raised by each playRecord. A thread whose captured generation is older stops looping.
     */
    private volatile int playGeneration = 0;

    private void playRecord()
    {
        inPlay = true;

        firstPlayerTimestamp = System.currentTimeMillis();

        final int generation = ++playGeneration;

        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                while (inPlay && generation == playGeneration)
                {
                    SensorElement se = recordList.get(playIndex);

                    execute(se);

                    // After the last record, setPlayIndex clamps the index and clears inPlay,
                    // which ends the loop.
                    setPlayIndex(playIndex + 1);

                    if (playIndex >= recordList.size())
                    {
                        inPlay = false;
                        break;
                    }

                    se = recordList.get(playIndex);

                    // Time left until the next record is due, measured against the playback start
                    long sleep = se.timestamp - firstRecordTimestamp - (System.currentTimeMillis() - firstPlayerTimestamp);

                    // More than 300 ms behind: both clocks are re-anchored at this record, and it
                    // is dispatched without sleeping. Later records are then timed from now.
                    if (sleep < -300)
                    {
                        firstRecordTimestamp = se.timestamp;
                        firstPlayerTimestamp = System.currentTimeMillis();
                        continue;
                    }

                    try
                    {
                        // Wakes 5 ms early. A computed wait between −300 and 5 ms still sleeps 1
                        // ms.
                        Thread.sleep(sleep - 5 > 0 ? sleep - 5 : 1);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Location whose getters return the replayed values from its own fields. hasAccuracy is true
     * only below 100, so an accuracy of 150 reads as absent.
     */
    static class VirtualLocation extends Location
    {
        final double longitude;
        final double latitude;
        float accuracy;
        float speed;

        public double getLongitude()
        {
            return longitude;
        }

        public double getLatitude()
        {
            return latitude;
        }

        public float getAccuracy()
        {
            return accuracy;
        }

        public float getSpeed()
        {
            return speed;
        }

        public boolean hasAccuracy()
        {
            return accuracy < 100;
        }

        public VirtualLocation(double lon, double lat, float acc, float spd)
        {
            super("");

            this.longitude = lon;
            this.latitude = lat;
            this.accuracy = acc;
            this.speed = spd;
        }
    }

}
