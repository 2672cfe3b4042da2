/*
 * Estimates a heading by fusing a rotation rate, an accelerometer vector and a compass heading,
 * and snaps it to path directions. The inner HeadingFilter receives raw samples in update,
 * integrates the rate in updateRoll, blends it with the compass heading in updateHeading and
 * judges the compass readings in checkStability. update and evaluateTack read its results;
 * setLockedHeading, setHeading and computeAngleDiff rebase it through setHeadingValue. Sensor
 * availability and path data come from the location manager or from the positioning engine,
 * whichever built the controller.
 */
package com.fenrovia.engine;

class HeadingController {

    SAILSLocationManager locationManager;

    /**
     * Base heading, in degrees, that the integrated rate angle is added to; setHeadingValue
     * replaces it and zeroes the integrated angle.
     */
    double headingOffset = 0.0D;

    HeadingFilter filter;

    double targetHeading = 0.0D;

    /**
     * Second reference heading for evaluateTack and computeAngleDiff, besides the path angle; it
     * starts at 1000 and is only wrapped into -180..180 when computeAngleDiff flips it.
     */
    double windTarget = 1000.0D;

    boolean initialPhase;

    long startTime;

    long lastTackTime;

    int tackCount;

    /**
     * Degrees added to the compass heading before it is wrapped into -180..180.
     */
    double declination;

    /**
     * isOutOfRange keeps the smoothed field strength within speedHigh of speedLow and roll within
     * offsetHigh of -offsetLow; these statics are shared by every instance.
     */
    static float offsetLow = 35.0F;

    static float offsetHigh = 40.0F;

    static float speedLow = 35.0F;

    static float speedHigh = 30.0F;

    /**
     * Float.MAX_VALUE until setLockedHeading records a snap.
     */
    float lockedHeading;

    /**
     * Compass-only smoothing state in degrees, unwrapped relative to the latest compass heading.
     */
    private double smoothedHeading;

    /**
     * Holds per-sample sensor state; as an inner class it also reads and writes the outer
     * headingOffset, declination and smoothedHeading.
     */
    class HeadingFilter {

        /**
         * Starts at -1 and is incremented by update, so the first sample brings it to 0:
         * updateHeading seeds on that sample and updateRoll integrates only from the next one.
         * reset sets it back to -1.
         */
        int sampleCount;

        private float[] accelVector;

        private float[] axisVector;

        private float[] magVector;

        private float rawHeading;

        private double accelMagnitude;

        private float[] accelUnit;

        double magMagnitude;

        private float[] magUnit;

        /**
         * Exponential average of the field magnitude, 10 % new value per sample, seeded at 35 so
         * isOutOfRange starts inside its band.
         */
        private double magSmoothed;

        float levelAngle;

        float roll;

        float inclination;   // magnetic inclination (degrees) of the last sample

        private double filteredRate;

        private double previousRate;

        private double gyroRate;

        private long lastGyroTime;

        private long currentGyroTime;

        private double deltaTime;

        private float gyroHeading;

        private double gyroDelta;

        /**
         * Degrees per second of the last integration step.
         */
        double turnRate;

        double heading;

        double rateSmooth;

        double rateError;

        double smoothedTurnRate;

        private double rateDelta;

        private double prevTurn;

        private double prevTurnSmooth;

        private double trackedHeading;

        /**
         * Fused output heading in -180..180 degrees.
         */
        double correctedHeading;

        private double biasEstimate;

        public double biasOffset;

        float magHeading;

        private float lastMagHeading;

        double previousHeading;

        private double sampleDelta;

        private long lastSampleTime;

        private long currentSampleTime;

        boolean idle;

        /**
         * Set true when compass and rate disagree or the field is out of range, then not
         * re-evaluated for 3 s; evaluateTack only snaps while it is false.
         */
        boolean stable;

        double errorThreshold;

        long lastFixTime;

        long lastStableTime;

        // Integrates the gyro rate (trapezoidal rule) into the heading.
        void updateRoll() {
            // Requires update to have run. Splits the rate between axisVector[1] and [2] by the
            // tilt of the accelerometer vector: a device lying flat (accel along z) gives
            // horizontal 0, so only axisVector[2] counts.
            double horizontal = Math.sqrt(Math.pow(this.accelVector[0], 2.0D) + Math.pow(this.accelVector[1], 2.0D)) / this.accelMagnitude;
            double vertical = Math.sqrt(1.0D - Math.pow(horizontal, 2.0D));
            this.filteredRate = this.axisVector[1] * horizontal + this.axisVector[2] * vertical;
            // Rates below 0.17 in magnitude count as zero, so drift at rest does not turn the
            // heading.
            if (Math.abs(this.filteredRate) < 0.17D) {
                this.gyroRate = 0.0D;
            } else {
                this.gyroRate = this.filteredRate;
            }
            this.currentGyroTime = System.nanoTime();
            this.deltaTime = (this.currentGyroTime - this.lastGyroTime) / 1.0E9D;
            if (this.sampleCount > 0) {
                // Example: rates 0.2 and 0.4 over 0.1 s give (0.6 * 0.1 * 0.5) = 0.03 rad, so the
                // heading moves by about -1.72 degrees.
                this.gyroDelta = -Math.toDegrees((this.gyroRate + this.previousRate) * this.deltaTime * 0.5D);
                this.gyroHeading = (float)(this.gyroHeading + this.gyroDelta);
                // The wrap keeps heading in -180..180, e.g. 190 becomes -170.
                this.heading = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(this.gyroHeading + headingOffset)), Math.cos(Math.toRadians(this.gyroHeading + headingOffset))));
            }
            this.turnRate = this.gyroDelta / this.deltaTime;
            this.previousRate = this.gyroRate;
            this.lastGyroTime = this.currentGyroTime;
        }

        /**
         * Rebases the integration: the offset takes the value, the accumulated angle restarts at
         * 0, and heading is the value wrapped, e.g. 270 becomes -90.
         */
        void setHeadingValue(double value) {
            headingOffset = value;
            this.gyroHeading = 0.0F;
            this.heading = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(value)), Math.cos(Math.toRadians(value))));
        }

        /**
         * Stores clones of the input arrays, so later changes by the caller do not reach the
         * filter. Must run before updateRoll, updateHeading and checkStability, which read what it
         * stores; hdg is taken in radians.
         */
        void update(float[] list, float[] axis, float[] mag, float hdg) {
            this.accelVector = (float[])list.clone();
            this.magVector = (float[])axis.clone();
            this.axisVector = (float[])mag.clone();
            this.rawHeading = hdg;
            this.sampleCount++;
            this.accelMagnitude = Math.sqrt(Math.pow(this.accelVector[0], 2.0D) + Math.pow(this.accelVector[1], 2.0D) + Math.pow(this.accelVector[2], 2.0D));
            this.accelUnit = new float[3];
            this.accelUnit[0] = (float)(-(this.accelVector[0] / this.accelMagnitude));
            this.accelUnit[1] = (float)(-(this.accelVector[1] / this.accelMagnitude));
            this.accelUnit[2] = (float)(-(this.accelVector[2] / this.accelMagnitude));
            this.magMagnitude = (float)Math.sqrt(Math.pow(this.magVector[0], 2.0D) + Math.pow(this.magVector[1], 2.0D) + Math.pow(this.magVector[2], 2.0D));
            // Example: smoothed 35 and a new magnitude of 45 give 0.9 * 35 + 0.1 * 45 = 36.
            this.magSmoothed = 0.9D * this.magSmoothed + 0.1D * this.magMagnitude;
            this.magUnit = new float[3];
            this.magUnit[0] = (float)(this.magVector[0] / this.magMagnitude);
            this.magUnit[1] = (float)(this.magVector[1] / this.magMagnitude);
            this.magUnit[2] = (float)(this.magVector[2] / this.magMagnitude);
            this.magHeading = (float)Math.toDegrees(this.rawHeading);
            this.previousHeading = Math.atan2(Math.sin((this.magHeading + declination) * Math.PI / 180.0D), Math.cos((this.magHeading + declination) * Math.PI / 180.0D)) / Math.PI * 180.0D;
            this.currentSampleTime = System.nanoTime();
        }

        // Blends the gyro delta with the compass heading; without a gyro only the compass is smoothed.
        void updateHeading() {
            // The first sample seeds the tracked and integrated headings from the compass.
            if (this.sampleCount == 0) {
                this.gyroHeading = (float)(this.magHeading + declination);
                this.trackedHeading = this.magHeading;
                this.gyroDelta = 0.0D;
            }
            this.prevTurn = 0.02D;
            // Unwraps before blending, e.g. tracked 179 against compass -179 becomes -181, so the
            // blend does not swing the long way through 0.
            if (this.trackedHeading - this.magHeading > 180.0D) {
                this.trackedHeading -= 360.0D;
            } else if (this.trackedHeading - this.magHeading < -180.0D) {
                this.trackedHeading += 360.0D;
            }
            // Complementary blend: the rate-propagated heading keeps 98 % and the compass pulls 2
            // % per call.
            this.trackedHeading = (this.trackedHeading + this.gyroDelta) * (1.0D - this.prevTurn) + this.prevTurn * this.magHeading;
            if (!hasGyro()) {
                if (smoothedHeading - this.previousHeading > 180.0D) {
                    smoothedHeading -= 360.0D;
                } else if (smoothedHeading - this.previousHeading < -180.0D) {
                    smoothedHeading += 360.0D;
                }
                // Without a rate sensor the compass alone is smoothed, 8 % new value per call.
                smoothedHeading = smoothedHeading * 0.92D + 0.08D * this.previousHeading;
                this.correctedHeading = Math.atan2(Math.sin(smoothedHeading * Math.PI / 180.0D), Math.cos(smoothedHeading * Math.PI / 180.0D)) / Math.PI * 180.0D;
            } else {
                this.correctedHeading = Math.atan2(Math.sin((this.trackedHeading + declination) * Math.PI / 180.0D), Math.cos((this.trackedHeading + declination) * Math.PI / 180.0D)) / Math.PI * 180.0D;
            }
        }

        /**
         * Compares the compass rate with the integrated turn rate to judge whether the compass is
         * disturbed, and returns the resulting stable flag.
         */
        boolean checkStability() {
            if (hasCompass() && hasGyro()) {
                this.sampleDelta = (this.currentSampleTime - this.lastSampleTime) / 1.0E9D;
                // The compass rate is only updated when both headings share a sign, which skips
                // the jump across ±180 (and across 0).
                if (this.magHeading * this.lastMagHeading > 0.0F) {
                    this.rateDelta = (this.magHeading - this.lastMagHeading) / this.sampleDelta;
                }
                this.rateSmooth = 0.9D * this.rateSmooth + 0.1D * this.rateDelta / 13.0D;
                this.smoothedTurnRate = 0.95D * this.smoothedTurnRate + 0.05D * this.turnRate;
                this.rateError = this.rateSmooth - this.smoothedTurnRate;
                // Re-evaluated only 3 s after it was last set true; a false result does not
                // restart the 3 s.
                if (System.currentTimeMillis() - this.lastStableTime > 3000L)
                    if (Math.abs(this.rateError) > this.errorThreshold) {
                        this.stable = true;
                        this.lastStableTime = System.currentTimeMillis();
                    } else if (!isOutOfRange()) {
                        this.stable = false;
                    } else {
                        this.stable = true;
                        this.lastStableTime = System.currentTimeMillis();
                    }
                this.lastMagHeading = this.magHeading;
                this.lastSampleTime = this.currentSampleTime;
            } else if (hasCompass() && !hasGyro()) {
                if (System.currentTimeMillis() - this.lastStableTime > 3000L)
                    if (!isOutOfRange()) {
                        this.stable = false;
                    } else {
                        this.stable = true;
                        this.lastStableTime = System.currentTimeMillis();
                    }
            } else if (!hasCompass() && !hasGyro()) {
                // With neither sensor only idle is set, and stable keeps its value.
                this.idle = true;
            }
            return this.stable;
        }

        // True when the smoothed field strength or the tilt leaves its expected band.
        boolean isOutOfRange() {
            // With the default statics, in range means magSmoothed strictly between 5 and 65 and
            // roll strictly between -75 and 5.
            return !(Math.abs(this.magSmoothed - speedLow) < speedHigh && Math.abs(this.roll + offsetLow) < offsetHigh);
        }

        /**
         * The initial values start in range (magSmoothed 35, roll -35), not stable, and with no
         * sample taken yet.
         */
        HeadingFilter() {
            this.sampleCount = -1;
            this.magSmoothed = 35.0D;
            this.roll = -35.0F;
            this.lastGyroTime = System.nanoTime();
            this.currentGyroTime = System.nanoTime();
            this.previousRate = 0.0D;
            this.heading = 0.0D;
            this.gyroHeading = 90.0F;
            this.gyroDelta = 0.0D;
            this.trackedHeading = 0.0D;
            this.correctedHeading = 0.0D;
            this.biasEstimate = 0.0D;
            this.biasOffset = 0.0D;
            this.magHeading = 0.0F;
            this.lastMagHeading = 0.0F;
            this.lastSampleTime = System.nanoTime();
            this.currentSampleTime = System.nanoTime();
            this.idle = false;
            this.errorThreshold = 2000.0D;
            this.stable = false;
            this.lastFixTime = System.currentTimeMillis();
            this.lastStableTime = System.currentTimeMillis();
        }
    }

    boolean turning = false;

    boolean adjusting = false;

    boolean tackPending = false;

    long lastUpdate = 0L;

    /**
     * Half-width in degrees of the snap cone: 22.5 normally, narrowed to 11.25 after a snap and
     * widened again by update after a while without one.
     */
    double tackAngle = 22.5D;

    double tempAngle;

    HeadingController(SAILSLocationManager locationManager) {
        this.declination = 0.0D;
        this.targetHeading = 0.0D;
        this.lockedHeading = Float.MAX_VALUE;
        this.initialPhase = true;
        this.startTime = System.currentTimeMillis();
        this.lastTackTime = System.currentTimeMillis();
        this.tempAngle = 0.0D;
        this.tackCount = 0;
        this.filter = new HeadingFilter();
        this.locationManager = locationManager;
    }

    // the 006 engine (PositioningEngine) drives the same controller
    PositioningEngine engine;

    /**
     * Delegates with a null location manager, so each accessor below takes the engine branch and
     * setHeading skips the manager calls.
     */
    HeadingController(PositioningEngine engine) {
        this((SAILSLocationManager) null);
        this.engine = engine;
    }

    // sensors and locating state of the engine that drives this controller
    private boolean hasCompass() {
        return engine != null ? engine.hasMagnetometer : locationManager.hasCompassSensor;
    }

    private boolean hasGyro() {
        return engine != null ? engine.hasGyroscope : locationManager.hasGyroSensor;
    }

    private boolean headingFixed() {
        return engine != null ? (engine.modeFlags & 2048) == 2048 : locationManager.hasMode(2048);
    }

    private boolean nearPath() {
        return engine != null ? engine.nearestFound : locationManager.nearBeacon;
    }

    private float pathAngle() {
        return engine != null ? engine.stepDetector.lineAngle : locationManager.pathTracker.desiredAngle;
    }

    private boolean fixReady() {
        return engine != null ? engine.zoneTracker.ready : locationManager.triLaterator.ready;
    }

    /**
     * Makes the value the target, the fused output and the integration base at once, ends the
     * initial phase and also pushes it to the location manager when there is one.
     */
    void setHeading(double heading) {
        this.initialPhase = false;
        this.targetHeading = heading;
        this.filter.correctedHeading = heading;
        this.filter.setHeadingValue(heading);
        if (this.locationManager != null) {
            this.locationManager.setFilterNoise((float)heading);
            this.locationManager.setSmoothing((float)heading);
        }
    }

    boolean isOffCourse() {
        return this.filter.isOutOfRange();
    }

    /**
     * Records a snap: rebases the filter, marks turning, narrows the cone to 11.25 and restarts
     * the 25 s timer that update uses to widen it again.
     */
    private void setLockedHeading(float heading) {
        this.lockedHeading = heading;
        this.filter.setHeadingValue(heading);
        this.turning = true;
        this.tackAngle = 11.25D;
        this.filter.lastFixTime = System.currentTimeMillis();
    }

    // Snaps the heading to the path direction (or its opposite) when it lies within the tack angle.
    private boolean evaluateTack() {
        this.turning = false;
        // Snapping is tried only when checkStability reports not stable.
        if (!this.filter.checkStability()) {
            evaluation:
            {
                // Below 11 degrees per second it snaps to the path angle or its reverse. Example:
                // heading 100, path 90, cone 22.5: cos 10° ≈ 0.985 > cos 22.5° ≈ 0.924, so it
                // locks to 90.
                if (Math.abs(this.filter.smoothedTurnRate) < 11D) {
                    if (Math.cos(Math.toRadians(this.filter.correctedHeading - (double)pathAngle())) > Math.cos(Math.toRadians(this.tackAngle))) {
                        setLockedHeading(pathAngle());
                        break evaluation;
                    }
                    if (Math.cos(Math.toRadians(this.filter.correctedHeading - (double)pathAngle())) < -Math.cos(Math.toRadians(this.tackAngle))) {
                        setLockedHeading(pathAngle() - 180F);
                        break evaluation;
                    }
                    this.tackPending = false;
                    this.adjusting = false;
                    break evaluation;
                }
                // From 11 up to 80 degrees per second, and only with a ready fix, windTarget takes
                // the place of the path angle.
                if (fixReady() && Math.abs(this.filter.smoothedTurnRate) < 80D) {
                    if (Math.cos(Math.toRadians(this.filter.correctedHeading - this.windTarget)) > Math.cos(Math.toRadians(this.tackAngle))) {
                        setLockedHeading((float)this.windTarget);
                        break evaluation;
                    }
                    if (Math.cos(Math.toRadians(this.filter.correctedHeading - this.windTarget)) < -Math.cos(Math.toRadians(this.tackAngle))) {
                        setLockedHeading((float)this.windTarget - 180F);
                        break evaluation;
                    }
                    this.tackPending = false;
                    this.adjusting = false;
                    break evaluation;
                }
                this.tackPending = false;
                this.adjusting = false;
            }
        } else {
            this.tackPending = false;
            this.adjusting = false;
        }
        // True only when a snap happened on this call.
        return this.turning;
    }

    double angleDiff;

    /**
     * Folds the gap between windTarget and the filter heading into one angle, then moves the
     * filter heading toward windTarget by angleDiff / 180 of the way. Example: windTarget 10,
     * heading 100: diff 90, so the new heading is 10 * 0.5 + 100 * 0.5 = 55.
     */
    double computeAngleDiff() {
        if (Math.abs(this.windTarget - this.filter.heading) > 180.0D) {
            this.angleDiff = Math.abs(360D - Math.abs(this.windTarget - this.filter.heading));
        } else {
            this.angleDiff = Math.abs(this.windTarget - this.filter.heading);
        }
        double head = 0.0D;
        // Beyond 135 degrees windTarget is flipped by 180 first, so the pull goes toward the
        // reversed direction while the weight still uses the unflipped angleDiff.
        if (this.angleDiff > 135D && this.angleDiff <= 180D) {
            this.windTarget = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(this.windTarget + 180D)), Math.cos(Math.toRadians(this.windTarget + 180D))));
            head = windNearHeading() * (this.angleDiff / 180D) + this.filter.heading * (1.0D - this.angleDiff / 180D);
        } else if (this.angleDiff >= 0.0D && this.angleDiff <= 135D)
            head = windNearHeading() * (this.angleDiff / 180D) + this.filter.heading * (1.0D - this.angleDiff / 180D);
        this.filter.setHeadingValue(head);
        return this.angleDiff;
    }

    // Wind target expressed within 180 degrees of the filter heading.
    private double windNearHeading() {
        // Example: windTarget 170 and heading -170 give d = 340, which wraps to -20, returning
        // -190.
        double d = this.windTarget - this.filter.heading;
        return this.filter.heading + Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(d)), Math.cos(Math.toRadians(d))));
    }

    /**
     * Per-sample control step that sets targetHeading from the filter and adjusts tackAngle.
     */
    void update() {
        boolean nearBeacon = false;
        // With compass and gyro and no fixed-heading flag, snapping is tried only near a path. The
        // target follows the fused heading during the initial phase and the integrated heading
        // afterwards; after 7 s of the initial phase without a snap, the cone returns to 22.5.
        if (hasCompass() && hasGyro() && !headingFixed()) {
            if (nearPath())
                nearBeacon = evaluateTack();
            if (initialPhase) {
                targetHeading = filter.correctedHeading;
                if (System.currentTimeMillis() - startTime > 7000L && !nearBeacon)
                    tackAngle = 22.5D;
            } else {
                targetHeading = filter.heading;
            }
            // A snap ends the initial phase, narrows the cone and counts a tack; 25 s after the
            // last lock without one, the cone widens back to 22.5.
            if (nearBeacon) {
                initialPhase = false;
                tackAngle = 11.25D;
                tackCount++;
            } else if (System.currentTimeMillis() - filter.lastFixTime > 25000L) {
                tackAngle = 22.5D;
            }
        } else if (hasCompass()) {
            evaluateTack();
            targetHeading = filter.correctedHeading;
        }
    }

    /**
     * Returns to the initial phase, and sampleCount -1 makes the next sample re-seed the filter.
     * Timestamps restart so the first deltas do not span the time before the reset; fused heading,
     * smoothing and stability flags are kept.
     */
    void reset() {
        filter.sampleCount = -1;
        tackAngle = 22.5D;
        headingOffset = 0.0D;
        initialPhase = true;
        startTime = System.currentTimeMillis();
        lastTackTime = System.currentTimeMillis();
        filter.lastGyroTime = System.nanoTime();
        filter.currentGyroTime = System.nanoTime();
        filter.lastSampleTime = System.nanoTime();
        filter.currentSampleTime = System.nanoTime();
        filter.lastFixTime = System.currentTimeMillis();
        tackCount = 0;
    }

    boolean isReady() {
        // During the initial phase with no snap in progress, it returns false while stable is set;
        // the first call that finds it clear ends the initial phase and returns true. In every
        // other case it returns true.
        if (initialPhase && !turning)
            if (filter.stable) {
                return false;
            } else {
                initialPhase = false;
                return true;
            }
        return true;
    }

}
