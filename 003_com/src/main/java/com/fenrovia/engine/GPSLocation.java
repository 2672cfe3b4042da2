/*
 * Turns GPS updates into a smoothed position and a fix flag. startTracking registers for updates
 * every second and starts a main-looper ticker. Each update passes through processLocation, which
 * stores the raw position and decides whether there is a fix, and each tick blends the raw
 * position into the smoothed one that the getters return. stopTracking unregisters and stops the
 * ticker, and the paused flag makes updates and the register and unregister calls do nothing.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class GPSLocation implements LocationListener {
	
	private double rawLongitude = 0;
	private double rawLatitude = 0;
	private double longitude;
	private double latitude;
	private double accuracy;
	
	private boolean hasFix = false;
	
	private static final double SMOOTHING = 0.95;		//more close to 1 --> slower filter
	
	private LocationManager lm = null;

	private int defaultIntervalMs;
	
	private final int idleIntervalMs = 5000;
	private final int activeIntervalMs = 1000;
	private int requestedIntervalMs = 0;
	
	private Context context = null;
	
	private LocationTicker ticker;

	private long lastAccurateFixTime = 0;
	private long accuracyTimeoutMs = 10 * 1000; // 10 seconds

	
	public GPSLocation(Context context) {
		defaultIntervalMs = idleIntervalMs;
        this.context = context;
	}

	/**
	 * A fix needs accuracy within 10 m, or within 20 m while moving under 7 m/s. A missing
	 * accuracy drops the fix at once; a poor one drops it only 10 s after the last good fix. The
	 * raw position is stored in every case.
	 */
	void processLocation(Location location) {
		if ((location.hasAccuracy() && location.getAccuracy() <= 10)
				|| (location.hasAccuracy() && location.getAccuracy() <= 20
				&& location.hasSpeed() && location.getSpeed() < 7)) {
			accuracy = location.getAccuracy();
			lastAccurateFixTime = System.currentTimeMillis();
			hasFix = true;
		} else if (!location.hasAccuracy()) {
			hasFix = false;
		} else {
			// Only flag as no-fix once timeout has elapsed since last accurate fix
			if (System.currentTimeMillis() - lastAccurateFixTime >= accuracyTimeoutMs) {
				if (location.hasAccuracy()) {
					accuracy = location.getAccuracy();
				}
				hasFix = false;
			}
			// else: keep hasFix unchanged (stay in fixed state)
		}

		setRawPosition(location.getLongitude(), location.getLatitude());
	}
	
	public void onLocationChanged(Location location) {
		//stop getting updates if tracking paused
		if(paused) return;
		
		processLocation(location);
		
	}
	private void setRawPosition(double longitude, double latitude) {
		rawLongitude = longitude;
		rawLatitude = latitude;
	}


	long lastRequestTime = 0;
	boolean paused = false;
	/**
	 * Returns true at most once per second, so calls 400 ms apart give true then false; the time
	 * is recorded only on success.
	 */
	boolean allowRequest(){
	    int INTERVAL = 1000;
	    if (System.currentTimeMillis() - lastRequestTime < INTERVAL)
			return false;
	    lastRequestTime = System.currentTimeMillis();
	    return true;
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// @param status 0 OUT_OF_SERVICE, 1 TEMPORARILY_UNAVAILABLE, 2 AVAILABLE
	}

	public void onProviderEnabled(String provider) {
		// Re-registers at the idle 5 s interval, not the active one.
		requestLocationUpdates(defaultIntervalMs);
	}
	
	public void onProviderDisabled(String provider) {
	}
	
	void startTracking() {
		if(requestedIntervalMs == activeIntervalMs)	// already started
			return;		
		requestedIntervalMs = activeIntervalMs;
		requestLocationUpdates(requestedIntervalMs);
		
		// Zeroing makes smoothPosition take the next raw position as is, rather than blend it with
		// a stale one.
		longitude = 0;
		latitude = 0;
		
		// start ticker for smoothing
		ticker = new LocationTicker(this);
		// The first tick comes after 500 ms; later ones come every tickDelayMs (50 ms).
		ticker.startTicking(500);
	}
	
	void stopTracking() {
		if(requestedIntervalMs == idleIntervalMs)	// already stopped
			return;
		
		requestedIntervalMs = idleIntervalMs;
		removeLocationUpdates();			
		
		// stop the ticker
		if(ticker!=null){
			ticker.stopTicking();
			ticker = null;
		}
	}
	
	private void requestLocationUpdates(int interval){
		if(paused) return;
		if(lm==null)
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Posted to the main looper so this may be called from a background thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if(lm==null)
					lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					// Removing first keeps a single registration when the interval changes;
					// updates also need 1 m of movement.
					lm.removeUpdates(GPSLocation.this);
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							interval, 1, GPSLocation.this);		//min time interval (ms), min distance interval for updates (m)
				}
			}
		});
	}
	
    private void smoothPosition(){
		//apply a Lowpass filter to reduce sensor jumps
		if(longitude == 0 || latitude == 0){
			//first sample, ignore algorithm to avoid jumping from (0,0)
			longitude = rawLongitude;
			latitude = rawLatitude;
		}else{
			//Main algorithm
			longitude = longitude*SMOOTHING + rawLongitude * (1 - SMOOTHING);
			latitude = latitude*SMOOTHING + rawLatitude * (1 - SMOOTHING);
		}
    }
    
	static class LocationTicker extends Handler{
		/**
		 * Weak so that a queued tick does not keep the GPSLocation alive; ticks stop once it is
		 * collected.
		 */
		WeakReference<GPSLocation> owner;
		boolean running = true;
		int tickDelayMs = 50;
		
		void startTicking(int ms){
			running = true;
			scheduleTick(ms);
		}
		
		void stopTicking(){
			// Only clears the flag: an already queued tick still runs once and then does not
			// reschedule.
			running = false;
		}
		LocationTicker(GPSLocation owner_){
			super(Looper.getMainLooper());
			owner = new WeakReference<GPSLocation>(owner_);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if( owner.get()==null) return;
			if( owner.get()!=null)
				owner.get().smoothPosition();
			
			if(running)
				scheduleTick(tickDelayMs);
        };
        
        void scheduleTick(long delayMillis) {
            // Dropping the pending message keeps at most one tick queued.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
	};
	
	public double getLongitude(){
		return this.longitude;
	}
	public double getLatitude(){
		return this.latitude;
	}
	public double getAccuracy(){		
		return this.accuracy;
	}
	public boolean isAvaliable(){
		return this.hasFix;
	}
	
	void removeLocationUpdates() {
		if(paused) return;
		hasFix = false;
		requestedIntervalMs = 0;
		// Posted to the main looper, like requestLocationUpdates.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (lm != null) {
					lm.removeUpdates(GPSLocation.this);
					// Clearing lm makes the next request fetch the LocationManager again.
					lm = null;
				}
			}
		});
	}
	
	
}
