/*
 * Replays a loaded list of recorded SensorElements to a SensorEventListener on a background
 * thread, spacing them by their recorded timestamps. currentIndex is the shared cursor: seeks move
 * it from the caller's thread, while the playback loop dispatches the element at it and advances
 * it. Each move that changes position reports progress to the progress listener. The volatile
 * playing flag and the playbackThread identity stop the loop.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

class LocationSignalPlayer{
	
	/**
	 * Simulated sensor value that passed to upper layer
	 *
	 */
	static class SimulatedLocation extends Location{
		final double longitude, latitude;
		float accuracy, speed;
		@Override
		public double getLongitude() {
			return  longitude;
		}
		@Override
		public double getLatitude() {
			return  latitude;
		}
		@Override
		public float getAccuracy() {
			return  accuracy;
		}
		@Override
		public float getSpeed() {
			return  speed;
		}
		@Override
		public boolean hasAccuracy() {
			// An accuracy of 100 or more reads as no accuracy, which makes
			// GPSLocation.processLocation drop the fix.
			return accuracy < 100;
		}
		public SimulatedLocation(double lng, double lat, float accuracy_, float speed_) {
			super("");  //Location's constructor
			longitude  = lng; latitude = lat; accuracy = accuracy_;  speed = speed_;
		}
	}
	
	static interface SensorEventListener{
		void onStep();
		void onHeading(double direction);
		void onBLEScan(List<TrackedBeacon> flist);
		void onGPS(Location location); //SimulatedLocation
	}
	
	private List<SensorElement> elements = new ArrayList<SensorElement>();
	
	private SensorEventListener sensorListener = null;
	private LocationSignalPlayerListener progressListener = null;
	
	int currentIndex = 0;
	long playbackTime = 0;
	/**
	 * Wall-clock time at which playback was at playbackTime; together they map element timestamps
	 * to real time.
	 */
	long wallClockAnchor = 0;
	private long totalDurationMs;
	private int lastSeekIndex = 0;
	
	volatile boolean playing = false;
	private volatile Thread playbackThread = null;
	
	void pause(){
		//stop playing, but not seek to begin
		playing = false; //stop playback thread
	}
	void rewind(){
		//stop and seek to beginning
		playing = false; //stop playback thread
		if (elements.size() == 0) return; //data empty
		seekToIndexForced(0, true);
		playbackTime = elements.get(0).timestamp;
	}
	boolean startIfLoaded(){
		if (elements.size() == 0) return false; //data empty
		resumePlayback();
		return true;
	}
	LocationSignalPlayer setSensorListener(SensorEventListener sensorLis){
		sensorListener = sensorLis;
		return this;
	}
	LocationSignalPlayer setProgressListener(LocationSignalPlayerListener progressLis){
		progressListener = progressLis;
		return this;
	}
	LocationSignalPlayer seekToPercent(float percent){
		if (elements.size() == 0) return this;
		if (percent <= 0) {
			seekToIndexForced(0, true);
			playbackTime = elements.get(0).timestamp;
			return this;
		}
		else if (percent >= 100){
			seekToIndexForced(elements.size() - 1, true);
			playbackTime = elements.get(elements.size() - 1).timestamp;
			return this;
		}
		// E.g. a first timestamp of 1000, a duration of 60000 and 50% give t = 31000; the first
		// element later than t becomes current, and if none is later, nothing moves.
		double t = percent / 100.0 * totalDurationMs + elements.get(0).timestamp;
		for (int i = 0; i < elements.size(); i++){
			if (elements.get(i).timestamp > t){
				seekToIndexForced(i, true);
				playbackTime = elements.get(i).timestamp;
				return this;
			}
		}
		return this;
	}
	private void seekToIndex(int i){
		seekToIndexForced(i, false);
	}
	private void seekToIndexForced(int i, boolean refresh){
		// An index below zero clamps to the start; one past the end clamps to the last element and
		// stops playback, which is how the playback loop ends.
		if (i < 0) { lastSeekIndex = 0;  currentIndex = 0; notifyProgress(); return; }
		else if (i > elements.size() - 1){
			lastSeekIndex = elements.size() - 1;
			currentIndex = lastSeekIndex;
			playing = false;   // ended before the last progress is told
			notifyProgress();
			return;
		}
		double t1 = elements.get(lastSeekIndex).timestamp;
		double t2 = elements.get(i).timestamp;
		currentIndex = i;
		// Progress is reported only if the move spans over 0.01% of the duration, e.g. 10 ms of a
		// 100 s recording, or if refresh is set.
		if (Math.abs((t1 - t2) / totalDurationMs) > 0.0001 || refresh) //if something changed
		{
			lastSeekIndex = i;
			notifyProgress();
		}
	}
	private void notifyProgress(){
		if (progressListener == null) return;
		double p = (elements.get(currentIndex).timestamp -  elements.get(0).timestamp);
		double q = totalDurationMs - (elements.get(currentIndex).timestamp - elements.get(0).timestamp);
		double r = (double)(elements.get(currentIndex).timestamp - elements.get(0).timestamp) / totalDurationMs;
		// Reports the fraction played, then elapsed and remaining seconds cut to tenths: 12345 ms
		// elapsed gives 12.3.
		progressListener.onProgressChanged((float) r, (int)(p / 100) / 10f, (int)(q / 100) / 10f);
	};
	
	void resumePlayback(){
		if (playing) return;
		playing = true;
		// Re-anchors playback at the current element.
		playbackTime = elements.get(currentIndex).timestamp;
		runPlaybackThread();
	}
	private void runPlaybackThread(){
		playing = true;
		wallClockAnchor = System.currentTimeMillis();
		playbackThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A thread started by a later runPlaybackThread replaces playbackThread, so the
				// older loop exits.
				while(playing && playbackThread == Thread.currentThread())
				{
					SensorElement e = elements.get(currentIndex);
					dispatchElement(e);
					
					seekToIndex(currentIndex + 1);
					if (currentIndex >= elements.size()){
						playing = false;
						break;
					}
					
					SensorElement next = elements.get(currentIndex);
					
					long wallClockElapsed = System.currentTimeMillis() - wallClockAnchor;
					// E.g. playbackTime 1000, next element at 1500 and 200 ms elapsed leave 300 ms
					// to wait; if playback lags by more than 300 ms, it re-anchors on the next
					// element and sends it at once.
					long timeToNext = next.timestamp - playbackTime - wallClockElapsed;
					if (timeToNext < -300) //If a time jump, rewind anchor
					{
						playbackTime = next.timestamp;
						wallClockAnchor = System.currentTimeMillis();
						continue;
					}
					try {
						// Wakes 5 ms early and sleeps at least 1 ms.
						Thread.sleep(timeToNext - 5 > 0 ? timeToNext - 5 : 1);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}});
		playbackThread.start();
	}
	
	private void dispatchElement(SensorElement e){
		if (sensorListener == null) return;
		switch (e.getType()){
		case SensorElement.TYPE_STEP:
			sensorListener.onStep();
			break;
		case SensorElement.TYPE_HEADING:
			sensorListener.onHeading(e.heading);
			break;
		case SensorElement.TYPE_BEACON:
			List<TrackedBeacon> flist = new ArrayList<>();
			// Each rebuilt Beacon carries only btleId; the recorded filtered RSSI is fed in as the
			// raw value before updateFilteredValue runs.
			for(SensorElement.Beacon bcon : e.scanResult){
				Beacon b = new Beacon();
				b.btleId = bcon.id_btle;
				TrackedBeacon tb = new TrackedBeacon(b);
				tb.setRawValue(bcon.rssi);
				tb.updateFilteredValue();
				flist.add(tb);
			}
			sensorListener.onBLEScan(flist);
			break;
		case SensorElement.TYPE_GPS:
			SimulatedLocation loc  = new SimulatedLocation(e.longitude, e.latitude, (float)e.accuracy, (float)e.speed);
			sensorListener.onGPS(loc);
			break;
		}
	}
	LocationSignalPlayer(){
	}
	
	LocationSignalPlayer loadElements(List<SensorElement> list){
		// Stops any running playback before the list is swapped; the duration and the first
		// progress report need at least two elements.
		rewind();
		elements = list;
		if (list.size() > 1)
		{
			playbackTime = elements.get(0).timestamp;
			totalDurationMs = list.get(list.size() - 1).timestamp - playbackTime;
			seekToIndexForced(0, true);
		}
		return this;
	}
}
