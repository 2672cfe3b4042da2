/*
 * Receives GPS fixes from the Android LocationManager, grades each one by its reported accuracy
 * and speed to set an availability flag, and exposes an exponentially smoothed position.
 * startTracking registers for 1 s updates and starts a LocationTimer on the main looper whose
 * ticks blend the latest raw fix into the smoothed coordinates every 50 ms, while
 * onLocationChanged only grades and stores the raw fix plus the optional offset. stopTracking and
 * disable unregister the listener and stop the timer. Registration and removal are both posted to
 * the main looper, so they run in the order they were requested.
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

public class GPSLocation implements LocationListener {
   /**
    * Weight the previous smoothed value keeps on each 50 ms tick; the raw fix gets the remainder
    * (see smoothPosition).
    */
   private static final double SMOOTHING_FACTOR = 0.95D;
   final static float DEFAULT_ACCURACY_LIMIT = 35.0f;
   private double rawLatitude = 0.0D;
   private double rawLongitude = 0.0D;
   private double smoothedLatitude;
   private double smoothedLongitude;
   private double accuracy;
   private boolean available = false;
   private LocationManager locationManager = null;
   private final int normalInterval = 5000;
   private final int fastInterval = 1000;
   /**
    * 0 after disable, otherwise the interval in ms last chosen (fastInterval or normalInterval);
    * startTracking and stopTracking check it so they do not repeat themselves.
    */
   private int intervalMode = 0;
   private Context context = null;
   private GPSLocation.LocationTimer timer;

   // location quality filtering
   private long lastAccurateTime = 0;
   /**
    * Milliseconds a run of poor fixes may last before available is cleared; a good fix within this
    * window keeps the flag set.
    */
   private long accuracyTimeout = 10000;
   
   /**
    * Metres; fixes up to this accuracy count as good only while the reported speed is below 7 m/s
    * (see processLocation).
    */
   float accuracyLimit = DEFAULT_ACCURACY_LIMIT;

   private int updateInterval;
   long lastUpdateTime = 0;
   
   /**
    * When set, it is added to every raw fix, shifting the reported position by a fixed
    * longitude/latitude delta.
    */
   private GeoPoint offset;
   boolean disabled = false;
   
   
   public GPSLocation(Context ctx) {
      this.context = ctx;
      this.updateInterval = this.normalInterval;
   }

   private void setRawPosition(double longitude, double latitude) {
      this.rawLongitude = longitude;
      this.rawLatitude = latitude;
      if(this.offset != null) {
         this.rawLongitude = longitude + this.offset.longitude;
         this.rawLatitude = latitude + this.offset.latitude;
      }

   }

   /**
    * Posting to the main looper makes the listener callbacks arrive on that thread and keeps this
    * registration ordered with the removal posted by disable. Removing first replaces any earlier
    * registration so the new interval takes effect; 1.0F is the minimum distance in metres between
    * updates. Nothing is registered while the GPS provider is off.
    */
   private void requestUpdates(final int interval) {
      if(disabled) return;
      if(this.locationManager == null) {
         this.locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
      }
      Handler handler = new Handler(Looper.getMainLooper());
      final LocationManager manager = this.locationManager;
      
      handler.post(new Runnable() { public void run() {
         GPSLocation.this.locationManager = manager;
         if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            manager.removeUpdates(GPSLocation.this);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    interval, 1.0F, GPSLocation.this);
         }
      }});
   }

   /**
    * Until both smoothed coordinates are non-zero it copies the raw position, which is how
    * startTracking's reset to 0 makes the first tick snap to the current fix. Afterwards each tick
    * keeps 95% of the old value and adds 5% of the raw one; the second constant is 1 - 0.95 in
    * double precision. Example: smoothed 10.0 and raw 11.0 give 10.05 after one tick.
    */
   private void smoothPosition() {
      if(this.smoothedLongitude != 0.0D && 0.0D != this.smoothedLatitude) {
         this.smoothedLongitude = this.smoothedLongitude * SMOOTHING_FACTOR + this.rawLongitude * 0.050000000000000044D;
         this.smoothedLatitude = this.smoothedLatitude * SMOOTHING_FACTOR +  this.rawLatitude * 0.050000000000000044D;
      } else {
         this.smoothedLongitude = this.rawLongitude;
         this.smoothedLatitude = this.rawLatitude;
      }
   }

   void processLocation(Location location) {
      Log.e("SAILS", "GPS Acc:" + Double.toString(this.accuracy));

      // check if the accuracy is okay
      float limit = this.accuracyLimit < 10 ? this.accuracyLimit : 10;
      // The strict limit is accuracyLimit capped at 10 m. With the default 35: a fix at 8 m
      // passes; one at 20 m passes only with a reported speed under 7 m/s; one at 40 m falls to
      // the else branch, which clears available only if the fix has no accuracy or the last good
      // fix is at least accuracyTimeout old.
      if(location.hasAccuracy() && (location.getAccuracy() <= limit || (location.hasAccuracy() &&
      location.getAccuracy() <= this.accuracyLimit && location.hasSpeed() && location.getSpeed() < 7.0f))) {
          Log.e("SAILS", "GPS Acc check in");
         this.accuracy = location.getAccuracy();
         lastAccurateTime = System.currentTimeMillis();
         available = true;
      } else if(!location.hasAccuracy() || (System.currentTimeMillis() - lastAccurateTime) >= accuracyTimeout) {
         this.available = false;
         if (location.hasAccuracy()) {
            this.accuracy = location.getAccuracy();
         }
      }

      // The raw position is updated for every fix, graded good or not; only available and accuracy
      // reflect the grading.
      this.setRawPosition(location.getLongitude(), location.getLatitude());

      // smoothing is done by the LocationTimer
   }

   public void onLocationChanged(Location location) {
      if (disabled) return;
      
      processLocation(location);
   }

   /**
    * Returns true at most once per 1000 ms and records the time of each true result.
    */
   boolean shouldUpdate() {
      if (System.currentTimeMillis() - lastUpdateTime < 1000) return false;
      else {
         lastUpdateTime = System.currentTimeMillis();
         return true;
      }
   }

   public void onStatusChanged(String provider, int status, Bundle extras) {
   }

   public void onProviderEnabled(String provider) {
      this.requestUpdates(this.updateInterval);
   }

   public void onProviderDisabled(String provider) {
   }

   /**
    * Resetting the smoothed coordinates to 0 makes smoothPosition copy the raw position on its
    * first tick. The timer's first tick comes after 500 ms, then every 50 ms.
    */
   void startTracking() {
      if(this.intervalMode == fastInterval) {
         return;
      }

      this.intervalMode = fastInterval;
      this.requestUpdates(this.intervalMode);
      this.smoothedLongitude = 0.0D;
      this.smoothedLatitude = 0.0D;

      this.timer = new GPSLocation.LocationTimer(this);
      this.timer.start(500);
   }

   /**
    * disable resets intervalMode to 0, so a later startTracking passes its guard again.
    */
   void stopTracking() {
      if(this.intervalMode == normalInterval) {
         return;
      }

      this.intervalMode = normalInterval;
      this.disable();
      
      if (this.timer != null) {
         this.timer.stop();
         this.timer = null;
      }
   }

   public double getLongitude() {
      return this.smoothedLongitude;
   }

   public double getLatitude() {
      return this.smoothedLatitude;
   }

   public double getAccuracy() {
      return this.accuracy;
   }

   public boolean isAvaliable() {
      return this.available;
   }

   /**
    * Clears available at once but removes the listener on the main looper, after any registration
    * posted earlier by requestUpdates. Does nothing while disabled is set.
    */
   void disable() {
      if (disabled) return;
      available = false;
      intervalMode = 0;

      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
         public void run() {
            if (locationManager != null) {
               locationManager.removeUpdates(GPSLocation.this);
               locationManager = null;
            }
         }
      });
   }

   public void setOffset(GeoPoint offset) {
      this.offset = offset;
   }

   /**
    * Holds the GPSLocation through a WeakReference so queued tick messages do not keep it
    * reachable; once it is collected, ticks stop.
    */
   static class LocationTimer extends Handler {
      WeakReference<GPSLocation> locationRef;
      boolean running = true;
      int intervalMs = 50;

      LocationTimer(GPSLocation location) {
         super(Looper.getMainLooper());
         this.locationRef = new WeakReference(location);
      }

      void start(int delayMs) {
         this.running = true;
         this.scheduleTick((long)delayMs);
      }

      /**
       * Only stops rescheduling; a tick already queued still runs once.
       */
      void stop() {
         this.running = false;
      }

      public void handleMessage(Message message) {
         if(this.locationRef.get() == null) {
            return;
         }

         if(this.locationRef.get() != null) {
            (this.locationRef.get()).smoothPosition();
         }

         if(this.running) {
            this.scheduleTick((long)this.intervalMs);
         }

      }

      /**
       * Removing pending what=0 messages first keeps at most one tick queued, so repeated start
       * calls do not multiply the tick rate.
       */
      void scheduleTick(long delayMs) {
         this.removeMessages(0);
         this.sendMessageDelayed(this.obtainMessage(0), delayMs);
      }
   }
}
