/*
 * Turns Android GPS fixes into a smoothed position and an availability flag. Each fix decides
 * availability from its accuracy and speed, then sets a target point, shifted by an optional
 * offset. In working mode a main-looper handler moves the reported longitude/latitude 5% toward
 * that target every 50 ms. Standby mode stops both GPS updates and the handler. Setting LSP blocks
 * fix handling, starting and stopping.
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
import android.util.Log;

import com.fenrovia.engine.core.model.GeoPoint;

import java.lang.ref.WeakReference;

public class GPSLocation implements LocationListener{

	private double latitude;
	private double longitude;
	private double targetLon = 0;
	private double targetLat = 0;
	private double accuracy;
	private boolean isAvaliable = false;
	/**
	 * Smoothing factor: each tick keeps 95% of the old position and takes 5% of the target.
	 */
	private final static double K = 0.95;
	
	private LocationManager manager = null;
	private int period;
	private final int DEFAULT_GPS_STANDBY_UPDATE_PERIOD = 5000;
	private final int DEFAULT_GPS_WORKING_UPDATE_PERIOD = 1000;
	private int currentPeriod = 0;
	private Context context = null;
	private long available_timestamp = 0;
	
	/**
	 * Time in ms since the last accepted fix after which a poor fix marks GPS unavailable.
	 */
	private long DEFAULT_GPS_AVAILABLE_PERIOD = 10000;
	
	final static float DEFAULT_GPS_ACCURACY = 35f;
	float gpsAccuracyReq = DEFAULT_GPS_ACCURACY;
	
	private GeoPoint offset;
	
	public GPSLocation(Context context){
		period = DEFAULT_GPS_STANDBY_UPDATE_PERIOD;
		this.context = context;
	}

	void locationChangeEvent(Location location) {
		Log.e("SAILS", "GPS Acc:" + accuracy);
		
		// The strict threshold is the smaller of gpsAccuracyReq and 10 m.
		float acc = (gpsAccuracyReq < 10f) ? gpsAccuracyReq : 10f;

		// A fix counts if it meets the strict threshold, or if it meets gpsAccuracyReq while
		// moving slower than 7 m/s. With the default 35 m, a 20 m fix with speed 2 is accepted.
		// The same fix without speed data is not.
		if ((location.hasAccuracy() &&
				location.getAccuracy() <= acc) || 
				(location.hasAccuracy() &&
						location.getAccuracy() <= gpsAccuracyReq &&
						location.hasSpeed() &&
						location.getSpeed() < 7f)) {
			
			Log.e("SAILS", "GPS Acc check in");
			accuracy = location.getAccuracy();
			available_timestamp = System.currentTimeMillis();
			isAvaliable = true;
		} else if (location.hasAccuracy() == false ||
				(System.currentTimeMillis() - available_timestamp >= DEFAULT_GPS_AVAILABLE_PERIOD)) {
			if (location.hasAccuracy()) {
				accuracy = location.getAccuracy();
			}
			isAvaliable = false;
		}

		// The target is updated for every fix, accepted or not.
		checkInLonLat(location.getLongitude(), location.getLatitude());
	}

	@Override
	public void onLocationChanged(Location location) {
		if (LSP)
			return;
		
		locationChangeEvent(location);
	}
	
	private void checkInLonLat(double longitude, double latitude) {
		targetLon = longitude;
		targetLat = latitude;
		
		if (offset != null) {
			targetLon += offset.longitude;
			targetLat += offset.latitude;
		}
	}
	
	long timestamp = 0;
	/**
	 * Throttle returning true at most once per 1000 ms. The first call always passes because
	 * timestamp starts at 0.
	 */
	boolean needToDoRoutineTask() {
		if (System.currentTimeMillis() - timestamp < 1000)
			return false;
		
		timestamp = System.currentTimeMillis();
		return true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
		// Restarts listening with the period field, which the constructor sets to the standby
		// interval.
		startListening(period);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Repeat calls do nothing until the period changes. Zeroing the position makes the first
	 * handler tick snap straight to the target instead of blending from 0. The first tick runs
	 * after 500 ms.
	 */
	void switchToWorkingUpdateFrequency(){
		if(currentPeriod==DEFAULT_GPS_WORKING_UPDATE_PERIOD)
			return;
		currentPeriod = DEFAULT_GPS_WORKING_UPDATE_PERIOD;
		startListening(currentPeriod);
		
		longitude = 0;
		latitude = 0;
		updateGPSLonLatHandler = new UpdateGPSLonLatHandler(GPSLocation.this);
		updateGPSLonLatHandler.startUpdate(500);
	}
	
	void switchToStandByUpdateFrequency(){
		if(currentPeriod==DEFAULT_GPS_STANDBY_UPDATE_PERIOD)
			return;
		
		currentPeriod = DEFAULT_GPS_STANDBY_UPDATE_PERIOD;
		stopListen();
		if (updateGPSLonLatHandler != null) {
			updateGPSLonLatHandler.stopUpdate();
			updateGPSLonLatHandler = null;
		}
	}
	
	boolean LSP = false;
	private UpdateGPSLonLatHandler updateGPSLonLatHandler;
	
	private void startListening(final int period){
		if (LSP) {
			return;
		}
		
		if (manager == null) {
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		// The request is posted to the main looper, so it can be made from any thread.
		// removeUpdates first keeps one registration per listener; updates are requested at this
		// period with a 1 m minimum distance.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (manager == null) {
					manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				}
				if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					manager.removeUpdates(GPSLocation.this);//Prevent listen with the same listener
					manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, period, 1, GPSLocation.this);
				}
			}

		});
	}
	
	private void updateGPSLonLat() {
		// A zero coordinate is taken as "no position yet" and the target is copied directly. After
		// that, an offset of 1 unit shrinks to 0.95^20 ≈ 0.36 after 20 ticks, about one second.
		if (longitude == 0 || latitude == 0) {
			longitude = targetLon;
			latitude = targetLat;
		} else {
			longitude = K * longitude + (1 - K) * targetLon;
			latitude = K * latitude + (1 - K) * targetLat;
		}
	}
	
	public double getLongitude(){
		return longitude;
	}
	
	public double getLatitude(){
		return latitude;
	}
	
	public double getAccuracy(){
		return accuracy;
	}

	public boolean isAvaliable(){
		return isAvaliable;
	}
	
	/**
	 * Resetting currentPeriod to 0 lets either switch method run again. Clearing manager makes the
	 * next startListening fetch it anew.
	 */
	void stopListen(){
		if (LSP)
			return;
		
		isAvaliable = false;
		currentPeriod = 0;
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				if (manager != null) {
					manager.removeUpdates(GPSLocation.this);
					manager = null;
				}
			}
		});
	}
	
	public void setOffset(GeoPoint offset) {
		this.offset = offset;
	}
	
	/**
	 * Self-rescheduling main-looper tick that calls updateGPSLonLat. The weak reference lets the
	 * GPSLocation be collected, and ticks stop once it is gone or stopUpdate is called.
	 */
	static class UpdateGPSLonLatHandler extends Handler
	{
		boolean needUpdate = true;
		int period = 50;
		WeakReference<GPSLocation> weak;

		
		void startUpdate (int delayMillis) {
			needUpdate = true;
			sleep(delayMillis);
		}
		
		public void stopUpdate () {
			needUpdate = false;
		}
		
		UpdateGPSLonLatHandler (GPSLocation mGPSLocation) {
			super(Looper.getMainLooper());
			weak = new WeakReference<GPSLocation>(mGPSLocation);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (weak.get() != null) {
				if (weak.get() != null) {
					weak.get().updateGPSLonLat();
				}
				if (needUpdate) {
					sleep(period);
				}
			}
		}
		
		/**
		 * Removing pending what=0 messages first ensures only one tick is queued at a time.
		 */
		public void sleep(long delayMillis) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
}
