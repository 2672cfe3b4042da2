/*
 * Estimates a device heading in degrees from accelerometer, rate and compass samples, and snaps it
 * to a trace or map bearing when the device seems to be moving straight. The inner SensorState
 * runs the per-sample pipeline: updateSensors or updateSensorsWithBearing stores a sample and a
 * compass angle, computeFusedRate integrates a turn rate into an unbounded yaw, and smoothHeading
 * and updateSmoothedHeading blend that yaw with the compass and a recent trace angle. The outer
 * methods alignToBearing and updateState compare the resulting trueHeading with the trace engine's
 * heading or the bearing field and, inside angleWindow, reset the integrated heading. The owning
 * SAILSLocationManager supplies sensor availability and trace data, and it receives the chosen
 * angle. computeFusedRate and smoothHeading read arrays and angles that only the two update
 * methods set, so one of those must run first.
 */
package com.fenrovia.engine;

import android.util.Log;

class HeadingController {
    /**
     * Heading filter engine, computes heading from accel + gyro + mag for direction smoothing and map-matching
     */

    static float toleranceOffset = 35.0f;
    /**
     * Static, so every instance shares them; isOutOfTolerance uses center 35 and width 30 for the
     * smoothed magnitude, and offset 35 and range 40 for offsetAngle.
     */
    static float toleranceRange = 40.0f;
    static float toleranceCenter = 35.0f;
    static float toleranceWidth = 30.0f;
    /**
     * At the default 0 the bearing substitution in updateSensorsWithBearing never fires, because
     * no absolute difference is below 0.
     */
    public int maxJump = 0;

    SAILSLocationManager locationManager;
    /**
     * Degrees added to the compass angle before wrapping; headingBias must be positive for
     * updateSensorsWithBearing to accept a bearing.
     */
    double headingOffset = 0.0;
    double headingBias = 0.0;
    /**
     * Base angle that computeFusedRate adds to the integrated yaw; SensorState.setHeading writes
     * it.
     */
    double filteredHeading = 0.0;
    double targetHeading;
    double headingError = Double.NaN;
    /**
     * Map bearing in degrees; alignToBearing compares trueHeading against it, and updateAngleDiff
     * may flip it by 180.
     */
    double bearing = 1000.0;

    SensorState state = new SensorState();

    /**
     * Holds Float.MAX_VALUE until the private setHeading records a snapped angle.
     */
    float storedAngle = Float.MAX_VALUE;
    private double pendingValue;
    boolean suppressed = false;
    boolean updated = false;

    long startTime = 0;
    long lastUpdateTime = System.currentTimeMillis();

    /**
     * Half-width in degrees for accepting a snap; 22.5 while searching, 11.25 after a snap.
     */
    double angleWindow = 22.5;
    boolean stable = false;

    double lastRawHeading;
    boolean firstRun = true;
    long startTimestamp = System.currentTimeMillis();
    int updateCount = 0;
    double angleDiff;

    HeadingController(SAILSLocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Per-sample sensor state; its methods read the outer offsets, filteredHeading and
     * locationManager directly.
     */
    class SensorState {
        /**
         * Starts at -1 so the first update makes it 0, which smoothHeading treats as the reset
         * sample and computeFusedRate skips for integration.
         */
        int sampleCount = -1;
        // Raw sensor readings
        private float[] accelVector, gyroVector, magVector;
        // Smoothed gyroscope magnitude and accelerometer magnitude
        private double smoothedGyroMag = 35, accelMagnitude;

        /**
         * With toleranceOffset 35, the default -35 gives |0| < 40, so this half of the tolerance
         * test passes until the value changes.
         */
        float offsetAngle = -35;

        float cachedValue;
        // Gyroscope magnitude
        double gyroMagnitude;
        // Accelerometer unit vector (negated) and gyroscope unit vector
        private float[] accelUnit, gyroUnit;
        // Time step
        private long prevTimeNs = System.nanoTime(), currTimeNs = System.nanoTime();
        // Difference and rate of gyroscope readings
        private double fusedRate, filteredRate, prevRate = 0, deltaTime;
        // Cumulative heading from gyro, magnetometer-aligned
        double heading = 0;

        private float yawDegrees = 90, azimuthRad, prevAngle = 0;
        private double deltaYaw = 0, filterHeading = 0;
        double trueHeading = 0, smoothedHeading = 0, smoothedRate,
        turnRate, smoothedTurnRate;
        public double extraOffset = 0;
        // Current compass heading (deg)
        double lastRawAngle;
        private double storedValue = 0, filterWeight;
        float targetAngle = 0;

        private long prevSampleTime = System.nanoTime(), sampleTime = System.nanoTime();
        private double angularRate, sampleInterval;

        boolean noSensors=false;
        private boolean locked = false;
        private double smoothFactor;
        /**
         * Threshold on |smoothedRate - smoothedTurnRate| above which updateTurnState raises
         * triggered.
         */
        double deltaLimit=1000, angleDelta;
        /**
         * lastEventTime gates trigger re-evaluation to once every 3000 ms; lastCheckTime is reset
         * on each snap.
         */
        long lastCheckTime=System.currentTimeMillis(),lastEventTime=System.currentTimeMillis();
        boolean triggered = false;
        /*======================update sensor and compute sensor information*/
        void updateSensors(float[] accelVector, float[] gyroVector, float[] magVector, float azimuthRad) {
            this.accelVector=accelVector.clone();
            this.gyroVector=gyroVector.clone();
            this.magVector=magVector.clone();
            this.azimuthRad=azimuthRad;
            // The arrays are cloned, so later changes to the caller's arrays do not alter the
            // stored sample.
            sampleCount++;
            // A zero accelerometer vector makes this 0, and the unit components below become NaN.
            accelMagnitude=Math.sqrt(Math.pow(this.accelVector[0],2)+Math.pow(this.accelVector[1], 2)+Math.pow(this.accelVector[2], 2));
            accelUnit = new float[3];
            accelUnit[0] =(float)(-(this.accelVector[0]/accelMagnitude));
            accelUnit[1] =(float)(-(this.accelVector[1]/accelMagnitude));
            accelUnit[2] =(float)(-(this.accelVector[2]/accelMagnitude));
            gyroMagnitude =(float) Math.sqrt(Math.pow(gyroVector[0],2)+Math.pow(gyroVector[1], 2)+Math.pow(gyroVector[2], 2));
            // Exponential average with weight 0.1 on the new value; starting at 35, a constant 0
            // reading drops it below 5 after 19 samples (35 × 0.9^19 ≈ 4.7).
            smoothedGyroMag=(smoothedGyroMag*0.9)+(gyroMagnitude*0.1);
            gyroUnit=new float[3];
            gyroUnit[0]=(float)(this.gyroVector[0]/gyroMagnitude);
            gyroUnit[1]=(float)(this.gyroVector[1]/gyroMagnitude);
            gyroUnit[2]=(float)(this.gyroVector[2]/gyroMagnitude);

            targetAngle=(float)Math.toDegrees(this.azimuthRad);
            // Wraps the offset compass angle into (-180, 180] via atan2; for example 170 + 20
            // gives 190, which becomes -170.
            lastRawAngle=(Math.atan2(Math.sin((targetAngle + headingOffset + headingBias)*Math.PI/180.0), Math.cos((targetAngle + headingOffset + headingBias)*Math.PI/180.0))/Math.PI*180.0);
            sampleTime=System.nanoTime();
        }
        void updateSensorsWithBearing(float[] accelVector, float[] gyroVector, float[] magVector, float azimuthRad, float bearing) {
            this.accelVector=accelVector.clone();
            this.gyroVector=gyroVector.clone();
            this.magVector=magVector.clone();
            this.azimuthRad=azimuthRad;
            sampleCount++;
            accelMagnitude=Math.sqrt(Math.pow(this.accelVector[0],2)+Math.pow(this.accelVector[1], 2)+Math.pow(this.accelVector[2], 2));
            accelUnit = new float[3];
            accelUnit[0] =(float)(-(this.accelVector[0]/accelMagnitude));
            accelUnit[1] =(float)(-(this.accelVector[1]/accelMagnitude));
            accelUnit[2] =(float)(-(this.accelVector[2]/accelMagnitude));
            gyroMagnitude=(float) Math.sqrt(Math.pow(gyroVector[0],2)+Math.pow(gyroVector[1], 2)+Math.pow(gyroVector[2], 2));
            targetAngle=(float)Math.toDegrees(this.azimuthRad);
            // A bearing replaces the compass value only when headingBias is positive and it lies
            // within maxJump of the previous raw angle; otherwise headingBias is left out of the
            // sum.
            if (headingBias > 0 && Math.abs(bearing - lastRawAngle) < maxJump) {
                lastRawAngle = bearing;
            }else{
                lastRawAngle=(Math.atan2(Math.sin((targetAngle + headingOffset)*Math.PI/180.0), Math.cos((targetAngle + headingOffset)*Math.PI/180.0))/Math.PI*180.0);
            }
            sampleTime=System.nanoTime();
        }
        /*======================update sensor and compute sensor information*/

        void computeFusedRate() {
            // Horizontal share of gravity and its vertical complement
            double grVector=Math.sqrt(Math.pow(this.accelVector[0],2)+Math.pow(this.accelVector[1], 2))/accelMagnitude;
            double Fu=Math.sqrt(1-Math.pow(grVector,2));
            Log.d("SensorProcess", "111111111111  :"+grVector+"  /r/n "+Fu+ "  /r/n "+magVector[1]+ "  /r/n "+magVector[2]);
            Log.d("SensorProcess", "22222222  :"+Fu);
            Log.d("SensorProcess", "33333333  :"+magVector[1]);
            Log.d("SensorProcess", "44444444  :"+magVector[2]);
            // Mixes components 1 and 2 of the third vector, weighted by the horizontal share of
            // gravity and its complement, into one rate.
            fusedRate=((magVector[1]*grVector)+(magVector[2]*Fu));
            Log.d("SensorProcess", "55555555  :" + fusedRate);
            // Dead zone: magnitudes under 0.17 count as no rotation, so drift does not accumulate
            // into yaw.
            if (Math.abs(fusedRate)<0.17) {
                filteredRate=0;
            }else {
                filteredRate=fusedRate;
            }
            currTimeNs=System.nanoTime();
            deltaTime=(currTimeNs-prevTimeNs)/1000000000.0;
            // Trapezoidal step: with rates 0.5 and 0.5 and dt 0.02 s, the step is 0.01 rad, so yaw
            // changes by about -0.573 degrees.
            if (sampleCount > 0) {
                deltaYaw=-Math.toDegrees(((filteredRate+prevRate)*deltaTime*0.5));
                yawDegrees=(float)(yawDegrees+deltaYaw);
                // Sum of yaw and the outer filteredHeading, wrapped into (-180, 180].
                heading=Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(yawDegrees+filteredHeading)), Math.cos(Math.toRadians(yawDegrees+filteredHeading))));
            }
            Log.d("SensorProcess", "666666666   :" + heading);
            // Degrees per second; it feeds the 0.05-weighted smoothedTurnRate that alignToBearing
            // checks.
            turnRate=deltaYaw/deltaTime;
            prevRate=filteredRate;
            prevTimeNs=currTimeNs;
        }

        /**
         * Rebases the integrated heading: the new angle becomes the base and the accumulated yaw
         * restarts from 0.
         */
        void setHeading(double heading){
            filteredHeading=heading;
            yawDegrees=0;
            this.heading=Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(heading)), Math.cos(Math.toRadians(heading))));
        }

        /*======================================smoothing heading*/
        public void smoothHeading() {

            // Reset sample: the filter is seeded from the compass and the stale deltaYaw is
            // cleared.
            if (sampleCount==0) {
                yawDegrees=(float)(targetAngle + headingOffset + headingBias);/*reset filtered heading*/
                filterHeading=targetAngle;
                deltaYaw=0;
            }
            smoothFactor=0.02;
            // Unwraps before averaging; with filterHeading 170 and target -170 it becomes -190,
            // then (-190) × 0.98 + 0.02 × (-170) = -189.6, which wraps to 170.4.
            if (filterHeading-targetAngle>180) {
                filterHeading=filterHeading-360;
            }else if (filterHeading-targetAngle<-180) {
                filterHeading=filterHeading+360;
            }
            filterHeading=((filterHeading+deltaYaw)*(1-smoothFactor))+(smoothFactor*targetAngle);
            // Without a gyroscope, trueHeading is a 0.92/0.08 average of the raw compass angle,
            // unwrapped the same way.
            if (!locationManager.hasGyroscope) {
                if (pendingValue - lastRawAngle > 180) {
                    pendingValue = pendingValue - 360;
                }else if (pendingValue - lastRawAngle < -180) {
                    pendingValue = pendingValue + 360;
                }
                pendingValue = (pendingValue * 0.92) + (0.08 * lastRawAngle);
                /*weighted average of the current estimate and the raw heading, normalized into a single value.*/
                trueHeading = (Math.atan2(Math.sin(pendingValue * Math.PI / 180.0), Math.cos(pendingValue * Math.PI / 180.0)) / Math.PI * 180.0);
            } else {
                trueHeading = (Math.atan2(Math.sin((filterHeading + headingOffset + headingBias) * Math.PI / 180.0), Math.cos((filterHeading + headingOffset + headingBias) * Math.PI / 180.0)) / Math.PI * 180.0);
            }
        }
        /*======================================smoothing heading*/

        void updateSmoothedHeading() {
            // trueHeading is first set to the raw compass angle; only smoothedHeading may take the
            // trace angle.
            double rawHeading=lastRawAngle;
            trueHeading=rawHeading;
            // The trace angle is used only if the trace engine updated within the last 3000 ms and
            // currentTraceAngle is not the Float.MAX_VALUE placeholder.
            if (System.currentTimeMillis()-locationManager.traceEngine.timestamp<3000) {
                if (locationManager.currentTraceAngle != Float.MAX_VALUE) {
                    // Hysteresis: locking needs the headings within 25 degrees (0.436 rad), and
                    // keeping the lock allows 50 degrees (0.873 rad); beyond that the lock is
                    // released.
                    if (!locked && Math.cos((locationManager.headingFilter.state.trueHeading-locationManager.currentTraceAngle)*Math.PI/180)>Math.cos(0.4363323129985824)) {
                        locked=true;
                        rawHeading=locationManager.currentTraceAngle;
                    }else if (locked && Math.cos((locationManager.headingFilter.state.trueHeading-locationManager.currentTraceAngle)*Math.PI/180)>Math.cos(0.8726646259971648)) {
                        rawHeading=locationManager.currentTraceAngle;
                    }else {
                        locked=false;
                    }
                }
            }
            smoothFactor=0.9;
            if (smoothedHeading-rawHeading>180) {
                smoothedHeading=smoothedHeading-360;
            }else if (smoothedHeading-rawHeading<-180) {
                smoothedHeading=smoothedHeading+360;
            }
            // Keeps 90% of the old value; after unwrapping, 350 toward 10 becomes -10 × 0.9 + 10 ×
            // 0.1 = -8, then it is wrapped.
            smoothedHeading=(rawHeading*(1-smoothFactor))+(smoothFactor*smoothedHeading);
            smoothedHeading=(Math.atan2(Math.sin(smoothedHeading*Math.PI/180.0), Math.cos(smoothedHeading*Math.PI/180.0))/Math.PI*180.0);
        }

        boolean updateTurnState() {
            if (locationManager.hasMagnetometer && locationManager.hasGyroscope) {
                // Nanosecond sample stamps converted to seconds.
                sampleInterval=(sampleTime-prevSampleTime)/1000000000.0;
                // Only updates the rate when both angles have the same sign, so a jump across 0 or
                // ±180 does not produce a spike; otherwise the previous rate is reused.
                if (targetAngle*prevAngle>0) {
                    angularRate=(targetAngle-prevAngle)/sampleInterval;
                }
                smoothedRate=(smoothedRate*0.9)+(angularRate*0.1/13.0);
                smoothedTurnRate=(smoothedTurnRate*0.95)+(turnRate*0.05);
                angleDelta=smoothedRate-smoothedTurnRate;
                // Within 3000 ms of the last event, triggered keeps its old value.
                if (System.currentTimeMillis()-lastEventTime>3000) {
                    if (Math.abs(angleDelta)>deltaLimit) {
                        triggered=true;
                        lastEventTime=System.currentTimeMillis();
                    }else {
                        triggered=false;
                    }
                }
                prevAngle=targetAngle;
                prevSampleTime=sampleTime;
            }else if (locationManager.hasMagnetometer && !locationManager.hasGyroscope) {
                if (System.currentTimeMillis()-lastEventTime>3000) {
                    if (!isOutOfTolerance()) {
                        triggered=false;
                    }else {
                        triggered=true;
                        lastEventTime=System.currentTimeMillis();
                    }
                }
            }else if (!locationManager.hasMagnetometer && !locationManager.hasGyroscope) {
                // With a gyroscope but no magnetometer, no branch runs and triggered is returned
                // unchanged.
                noSensors=true;
            }
            return triggered;
        }

        boolean isOutOfTolerance() {
            // In tolerance only when smoothedGyroMag lies strictly in (5, 65) and offsetAngle
            // strictly in (-75, 5).
            return ((Math.abs(smoothedGyroMag - toleranceCenter) < toleranceWidth) && (Math.abs(offsetAngle + toleranceOffset) < toleranceRange)) ? false : true;
        }

    }


    /*======================================methods*/

    // Snap the heading to the given angle and narrow the angle window
    private void setHeading(float targetAngle) {
        // If routeNodes is null, the snapped angle also becomes currentTraceAngle.
        storedAngle=targetAngle;
        if (locationManager.routeNodes == null){
            locationManager.currentTraceAngle = targetAngle;
        }
        state.setHeading(targetAngle);
        updated=true;
        // Narrows the acceptance window after a snap; updateState widens it again after 25 s
        // without a snap.
        angleWindow=11.25;
        // Restarts the 25 s timer that updateState uses to widen the window.
        state.lastCheckTime=System.currentTimeMillis();
    }
    /*是否直行*/
    boolean alignToBearing() {
        // Cleared first so the return value reports only a snap made by this call.
        updated=false;
        if (!state.updateTurnState()) {/*在可容忍的环境下*/
            // Near-straight motion below 11 degrees per second is matched to the trace engine
            // heading.
            if (Math.abs(state.smoothedTurnRate)<11.0) {
               // cos(diff) > cos(window) means |diff| < window; with window 22.5, trueHeading 95
               // against 80 gives cos 15 = 0.966 > 0.924, so it snaps to 80, and 265 gives cos 185
               // = -0.996 < -0.924, so it snaps to -100.
               if (Math.cos(Math.toRadians(state.trueHeading-locationManager.traceEngine.heading))> Math.cos(Math.toRadians(angleWindow))) {
                    /*如果运动方向与角度偏差在限定范围内则判断为合理*/
                    setHeading(locationManager.traceEngine.heading);
                }else if (Math.cos(Math.toRadians(state.trueHeading-locationManager.traceEngine.heading))<-Math.cos(Math.toRadians(angleWindow))) {
                    /*如果接近180度，则进行反向运动*/
                    setHeading(locationManager.traceEngine.heading-180.0f);
                }else {//不直行
                    stable = false;
                    suppressed = false;
                }
            }else if (locationManager.triLaterationEngine.enabled && (Math.abs(state.smoothedTurnRate)<80)) {
                // At moderate turn rates, when trilateration is enabled, the same test runs
                // against the bearing field.
                if (Math.cos(Math.toRadians(state.trueHeading-bearing))> Math.cos(Math.toRadians(angleWindow))) {
                    /*如果方向是和地图biring方向平行,则进行方向指定*/
                    setHeading((float) bearing);
                }else if (Math.cos(Math.toRadians(state.trueHeading-bearing))<-Math.cos(Math.toRadians(angleWindow))) {
                    /*如果方向的偏差正好是180度*/
                    setHeading((float)bearing-180.0f);
                }else {
                    stable = false;
                    suppressed = false;
                }
            }else {
                stable = false;
                suppressed = false;
            }

        }else {
            stable = false;
            suppressed = false;
        } return updated;
    }

    /*======================================*/

    // Set the heading directly and pass it on to the location manager
    void setTargetHeading(double angle) {
        // Marks the first run over, so canProceed no longer checks triggered and updateState uses
        // the integrated heading.
        firstRun=false;
        targetHeading=angle;
        state.trueHeading=angle;
        float a = (float)angle;
        locationManager.setFilterParamA(a);
        locationManager.setFilterParamC(a);
    }

    boolean isDeviating() {
        return state.isOutOfTolerance();
    }

    // Shift angle by whole turns so it lies within 180 degrees of reference
    private static double unwrapNear(double angle, double reference) {
        // Example: angle 170 with reference -170 gives diff 340, which wraps to -20, so the result
        // is -190.
        double diff = angle - reference;
        return reference + Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(diff)), Math.cos(Math.toRadians(diff))));
    }
    /**double angleDiff里面记录的是 方位角和特征角的差值，
     如果这个差值大于135度  小于180度，那么我们会根据偏离的多少 对（bearing + 180.0）  取一个互补的ｓｉｎ（）和cos()
     并将其带入到原来的求角度的函数*/
    double updateAngleDiff() {
        // Shortest absolute separation; when both angles lie in (-180, 180] it falls in [0, 180].
        if (Math.abs(bearing-state.heading) > 180) {
            angleDiff=Math.abs(360-Math.abs(bearing-state.heading));
        } else {
            angleDiff = Math.abs(bearing - state.heading);
        }
        double hfHeading=0;
        // Above 135 degrees the bearing field itself is flipped by 180 and stays flipped; the
        // weight still uses the unflipped angleDiff.
        if (angleDiff>135 && angleDiff<=180) {
            bearing=(Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(bearing + 180.0f)), Math.cos(Math.toRadians(bearing + 180.0f)))));
            //计算得到的方向的角度值
            hfHeading=((unwrapNear(bearing, state.heading))*(angleDiff/180)) + ((state.heading)*(1-(angleDiff/180)));
        } else if(angleDiff>=0 && angleDiff<=135) {
            //计算得到的方向的角度值
            hfHeading=((unwrapNear(bearing, state.heading))*(angleDiff/180)) + ((state.heading)*(1-(angleDiff/180)));
        }
        // Example: bearing 30 and heading 0 give angleDiff 30 and 30 × (30/180) = 5; bearing 170
        // flips to -10, giving -10 × 170/180 ≈ -9.44. If angleDiff is outside [0, 180] or NaN, the
        // heading is set to 0.
        state.setHeading(hfHeading);
        return angleDiff;
    }

    void updateState(boolean force) {
        if (locationManager.hasMagnetometer && locationManager.hasGyroscope && !locationManager.hasFlag(2048)) {
            // The ternary covers the whole OR, so alignment is attempted only when the trace is
            // calibrated or the caller forces it.
            boolean aligned = locationManager.traceMagCalibrated || force? alignToBearing() : false;
            // we have gyro
            if (firstRun) {
                // Until the first alignment the compass-based trueHeading is used; afterwards it
                // is the gyro-integrated heading.
                targetHeading=state.trueHeading;
                if ((System.currentTimeMillis() - startTimestamp) > 7000 && !aligned) {
                    angleWindow=22.5;
                }
            } else {
                targetHeading=state.heading;
            }
            if (aligned) {
                firstRun=false;
                angleWindow=11.25;
                updateCount++;
            } else if (System.currentTimeMillis()-state.lastCheckTime>25000) {
                // A snap is made more likely by widening the window after 25 s without one.
                angleWindow=22.5;
            }
        } else if (locationManager.hasMagnetometer) {
            // Compass-only devices always attempt alignment and report trueHeading.
            alignToBearing();
            targetHeading=state.trueHeading;
        }
    }
    /*======================================*/

    public void reset(){
        // At -1, the next update makes sampleCount 0, so smoothHeading reseeds from the compass.
        state.sampleCount=-1;
        angleWindow=22.5;
        filteredHeading=0;
        updateCount=0;
        firstRun=true;
        startTimestamp=System.currentTimeMillis();
        lastUpdateTime=System.currentTimeMillis();
        // Resetting both stamps keeps the first deltaTime and sampleInterval from spanning the
        // pause.
        state.prevTimeNs=System.nanoTime();
        state.currTimeNs=System.nanoTime();
        state.prevSampleTime=System.nanoTime();
        state.sampleTime=System.nanoTime();
        state.lastCheckTime=System.currentTimeMillis();
    }

    public boolean canProceed(){
        // While still on the first run with no snap, a raised trigger blocks; otherwise the first
        // call ends the first run.
        if (firstRun && !updated) {
            if (state.triggered) {
                return false;
            }
            firstRun=false;
            return true;
        }
        return true;
    }
}
