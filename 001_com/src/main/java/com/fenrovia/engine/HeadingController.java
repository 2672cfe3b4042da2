package com.fenrovia.engine;

// Heading estimation and correction control.
class HeadingController {
    SAILSLocationManager locationManager;

    double targetA = 0;
    double targetB = 0;
    double offsetHeading = 0;
    double targetHeading;
    double lastRawHeading = Double.NaN;
    double desiredHeading = 1000;
    OrientationFilter filter = new OrientationFilter();
    /**
     * Holds the last angle passed to applyHeading, which also copies it to correctedHeading.
     * smoothTarget skips substitution while correctedHeading equals Float.MAX_VALUE.
     */
    float lastSpeed = Float.MAX_VALUE;
    private double smoothedTurn;
    boolean steerLocked = false;
    boolean courseChanged = false;
    long lastUpdateTime = 0;
    long startTime = System.currentTimeMillis();
    /**
     * Half-width in degrees of the window in which evaluateCourse snaps to a reference heading or
     * its reverse. A snap narrows it to 11.25, and tick widens it back to 22.5.
     */
    double turnRate = 22.5;
    boolean reversed = false;

    // Heading filtering constants
    static float steerOffset = (float) 35;
    static float pitchLimit = 35;
    static float rollLimit = 40;
    static float zoneLimit = 30;

    // Heading blending
    double spareAngle;
    double headingErrorAbs;

    // State
    boolean initialized = true;
    long lastTickTime = System.currentTimeMillis();
    int correctionCount = 0;

    HeadingController(SAILSLocationManager outer) {
        locationManager = outer;
    }

    /**
     * Applies a heading reset.
     * Stores the angle, publishes it to the location manager when no override is set,
     * and initialises the filter to the provided angle.
     *
     * @param angle heading in degrees
     */
    private void applyHeading(float angle) {
        lastSpeed = angle;

        // While headingOverride is set, correctedHeading is left alone, but the filter is still
        // reset below.
        if (locationManager.headingOverride == null) {
            locationManager.correctedHeading = lastSpeed;
        }

        // setHeading moves the gyro base to angle and zeroes the integrated part, so headingOut
        // continues from the new angle.
        filter.setHeading(angle);

        courseChanged = true;

        // The narrower window after a snap keeps one fix from pulling the heading again unless the
        // two nearly agree.
        turnRate = 11.25;

        // tick widens the window again only 25 s after this stamp.
        filter.lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Evaluates the current heading and decides whether a correction is needed.
     * Sets {@code courseChanged} to {@code true} if the filter heading was
     * replaced with a reference value.
     *
     * @return the updated value of {@code courseChanged}
     */
    private boolean evaluateCourse() {
        // Returns true only when applyHeading ran in this call; every other path also clears
        // reversed and steerLocked. No snap happens while checkDrift reports a disturbance.
        courseChanged = false;

        if (!filter.checkDrift()) {
            // smoothedTarget is a slow average of the gyro rate in degrees per second. Snapping to
            // the fix bearing needs under 11 deg/s; route mode accepts up to 80 deg/s toward
            // desiredHeading.
            if (Math.abs(filter.smoothedTarget) < 11) {
                // Comparing cosines tests the difference modulo 360 without wrapping: estimate 175
                // and bearing -175 differ by 350, and cos 350 = cos 10 > cos 22.5, so the bearing
                // is taken.
                if (Math.cos(Math.toRadians(filter.headingEstimate - locationManager.lastFix.bearing)) > Math.cos(Math.toRadians(turnRate))) {
                    applyHeading(locationManager.lastFix.bearing);
                } else if (Math.cos(Math.toRadians(filter.headingEstimate - locationManager.lastFix.bearing)) < -Math.cos(Math.toRadians(turnRate))) {
                    // A difference within turnRate of 180 means travel against the bearing, so the
                    // reversed bearing is applied. It may fall below -180 and is wrapped only in
                    // headingOut.
                    applyHeading(locationManager.lastFix.bearing - 180);
                } else {
                    reversed = false;
                    steerLocked = false;
                    return courseChanged;
                }
            } else if (locationManager.routeMode.enabled && Math.abs(filter.smoothedTarget) < 80) {
                if (Math.cos(Math.toRadians(filter.headingEstimate - desiredHeading)) > Math.cos(Math.toRadians(turnRate))) {
                    applyHeading((float) desiredHeading);
                } else if (Math.cos(Math.toRadians(filter.headingEstimate - desiredHeading)) < -Math.cos(Math.toRadians(turnRate))) {
                    applyHeading((float) desiredHeading - 180);
                } else {
                    reversed = false;
                    steerLocked = false;
                    return courseChanged;
                }
            } else {
                reversed = false;
                steerLocked = false;
                return courseChanged;
            }
        } else {
            reversed = false;
            steerLocked = false;
            return courseChanged;
        }
        return courseChanged;
    }

    // Sets the target heading and pushes it to the filter and the location manager.
    void setTargetHeading(double angle) {
        // Clearing initialized makes tick read the gyro-based headingOut instead of the compass
        // estimate.
        this.initialized = false;
        this.targetHeading = angle;
        filter.headingEstimate = angle;
        locationManager.updateHeading((float) angle);
        locationManager.updateAzimuth((float) angle);
    }

    /**
     * @return true if the filter reports a sensor disturbance
     */
    boolean isReady() {
        return filter.isDrifting();
    }

    /**
     * Blends filter heading output with the target heading based on how
     * far apart they are.
     *
     * <p>Larger error -> more target;  Smaller error -> more filter</p>
     *
     * @return absolute error between target and filter heading (0-180)
     */
    double blendHeading() {
        // Shortest angular distance, valid when both headings lie in -180..180: desired 170 and
        // output -170 differ by 340, giving 20.
        if (Math.abs(desiredHeading - filter.headingOut) > 180) {
            headingErrorAbs = Math.abs(360 - Math.abs(desiredHeading - filter.headingOut));
        } else {
            headingErrorAbs = Math.abs(desiredHeading - filter.headingOut);
        }

        // A NaN error matches neither branch below, so the filter is reset to 0.
        double blended = 0;

        // Beyond 135 degrees, desiredHeading itself is flipped and stored, so later calls aim at
        // the reverse. The weight still uses the pre-flip error: output 0 and desired 150 give
        // error 150, desired -30, and blended -30 * 150/180 = -25.
        if (headingErrorAbs > 135 &&
                headingErrorAbs <= 180) {
            // Far error = reversed target (opposite direction)
            desiredHeading = Math.toDegrees(Math.atan2(
                    Math.sin(Math.toRadians(desiredHeading + 180)),
                    Math.cos(Math.toRadians(desiredHeading + 180))));
            blended = filter.headingOut + Math.toDegrees(Math.atan2(
                    Math.sin(Math.toRadians(desiredHeading - filter.headingOut)),
                    Math.cos(Math.toRadians(desiredHeading - filter.headingOut)))) * (headingErrorAbs / 180);
        } else if (headingErrorAbs >= 0 &&
                headingErrorAbs <= 135) {
            // Moves toward the target by the signed shortest difference scaled by error/180:
            // output 10 and desired 100 give 10 + 90 * 0.5 = 55.
            blended = filter.headingOut + Math.toDegrees(Math.atan2(
                    Math.sin(Math.toRadians(desiredHeading - filter.headingOut)),
                    Math.cos(Math.toRadians(desiredHeading - filter.headingOut)))) * (headingErrorAbs / 180);
        }

        // Rebases gyro integration on the blended value and discards the accumulated fusedHeading.
        filter.setHeading(blended);

        return headingErrorAbs;
    }

    /**
     * Periodic update.
     * Evaluates heading corrections, selects the target heading source
     * and manages the turn limit and correctionCount state.
     */
    void tick() {
        // Full fusion needs a compass and a gyroscope with flag 2048 clear. With only a compass,
        // the result of evaluateCourse is ignored and the compass estimate is always used.
        if (locationManager.hasCompass &&
                locationManager.hasGyroscope && !locationManager.hasFlag(2048)) {
            boolean courseWasEvaluated = false;
            // Course snapping waits until SpeedTracker has reported a step with both sensors
            // present.
            if (locationManager.stepsDetected) {
                courseWasEvaluated = evaluateCourse();
            }

            // Until a correction or setTargetHeading clears initialized, the compass-based
            // estimate is the target; afterwards headingOut is.
            if (initialized) {
                targetHeading = filter.headingEstimate;
                // lastTickTime is set only at construction and in resetState, so this restores the
                // wide window 7 s after either.
                if (System.currentTimeMillis() - lastTickTime > 7000 &&
                        !courseWasEvaluated) {
                    turnRate = 22.5;
                }
            } else {
                targetHeading = filter.headingOut;
            }

            if (courseWasEvaluated) {
                initialized = false;
                turnRate = 11.25;
                correctionCount++;
            } else {
                // 25 s without applyHeading or a reset widens the window back to 22.5.
                if (System.currentTimeMillis() - filter.lastChangeTime >
                        25000) {
                    turnRate = 22.5;
                }
            }
        } else if (locationManager.hasCompass) {
            evaluateCourse();
            targetHeading = filter.headingEstimate;
        }
    }

    /**
     * Resets all heading state, including sample count, turn limit, filter,
     * and correctionCount timestamps.
     */
    void resetState() {
        // -1 makes the next updateSensors produce sample 0, which seeds smoothHeading from the
        // compass and skips one gyro integration step.
        filter.sampleCount = -1;
        turnRate = 22.5;
        offsetHeading = 0;
        initialized = true;
        lastTickTime = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
        // Fresh timestamps keep the first gyroDt and stepInterval after a reset from spanning the
        // idle time.
        filter.lastGyroTime = System.nanoTime();
        filter.gyroTime = System.nanoTime();
        filter.lastStepTime = System.nanoTime();
        filter.stepTime = System.nanoTime();
        filter.lastChangeTime = System.currentTimeMillis();
        correctionCount = 0;
    }

    /**
     * Returns false only while initialized, with no snap in the last evaluation and the filter
     * correcting. Otherwise it clears initialized, after which it returns true until resetState.
     */
    boolean canProceed() {
        if (initialized && !courseChanged) {
            if (filter.correcting) {
                return false;
            }
            initialized = false;
        }
        return true;
    }

    // Sensor fusion: blends gyroscope rate with the compass heading
    // into a single heading estimate. Also performs disturbance detection.
    class OrientationFilter {
        /**
         * Angles are in degrees unless noted. integrateRate, smoothHeading and checkDrift read
         * values that updateSensors stores, so it must run first.
         */
        private float[] accelVector;
        private float[] magneticVector;
        private float[] gravityUnit;
        private float[] magneticUnit;
        private float[] gyroVector;
        private float rawAngle;
        private double gravityMagnitude;
        double magneticMagnitude;
        private double smoothedMagnitude = 35;
        float tilt;

        int sampleCount = -1;
        float rollOffset = (float) -35;
        private long lastGyroTime = System.nanoTime();
        private long gyroTime = System.nanoTime();
        private double gyroDt;
        private double gyroRate;
        private double prevRate = 0;
        private double filteredRate;

        double headingOut = 0;
        private float fusedHeading = (float) 90;
        private double headingDelta = 0;
        double smoothedHeading;
        double rateOut;

        private double blendTerm;
        private double wrappedHeading = 0;
        private double blendWeight;
        double headingEstimate = 0;

        private double rateTerm = 0;
        public double courseOut = 0;
        float courseInput = 0;
        private float lastCourse = 0;
        double smoothedTarget;
        double lockedCourse;

        private long lastStepTime = System.nanoTime();
        private long stepTime = System.nanoTime();
        private double stepInterval;
        private double courseRate;
        double courseSmooth;
        boolean stable = false;
        double courseError;
        double errorLimit = 2000.0;
        boolean correcting = false;
        private boolean wasCorrecting = false;
        long lastChangeTime = System.currentTimeMillis();
        long lastCheckTime = System.currentTimeMillis();

        /**
         * Updates the internal sensor readings and recomputes the sample counter
         * and compass heading.
         *
         * @param accel  accelerometer vector [x, y, z]
         * @param magnet magnetometer vector [x, y, z]
         * @param gyro   gyroscope vector [x, y, z]
         * @param angle  compass angle in radians
         */
        void updateSensors(float[] accel, float[] magnet, float[] gyro, float angle) {
            // The copies keep later changes to the caller's arrays from altering the stored
            // readings.
            accelVector = accel.clone();
            magneticVector = magnet.clone();
            gyroVector = gyro.clone();
            rawAngle = angle;

            sampleCount++;

            // Unit gravity vector from the accelerometer
            gravityMagnitude = Math.sqrt(Math.pow(accelVector[0], 2) + Math.pow(accelVector[1], 2) + Math.pow(accelVector[2], 2));
            // An all-zero accelerometer vector gives a zero magnitude and NaN components here and
            // in integrateRate.
            gravityUnit = new float[3];
            gravityUnit[0] = (float) -(accelVector[0] / gravityMagnitude);
            gravityUnit[1] = (float) -(accelVector[1] / gravityMagnitude);
            gravityUnit[2] = (float) -(accelVector[2] / gravityMagnitude);

            // Unit magnetic field vector
            magneticMagnitude = (float) Math.sqrt(Math.pow(magneticVector[0], 2) + Math.pow(magneticVector[1], 2) + Math.pow(magneticVector[2], 2));

            // Slow moving average of magnetic field magnitude for anomaly detection
            smoothedMagnitude = smoothedMagnitude * 0.9 + magneticMagnitude * 0.1;

            // smoothedMagnitude moves 10% toward each reading: from 35, a reading of 50 gives
            // 36.5. isDrifting flags it outside 5..65, which is 35 ± 30.
            magneticUnit = new float[3];
            magneticUnit[0] = (float) (magneticVector[0] / magneticMagnitude);
            magneticUnit[1] = (float) (magneticVector[1] / magneticMagnitude);
            magneticUnit[2] = (float) (magneticVector[2] / magneticMagnitude);

            // Compass heading in degrees plus both offsets, wrapped to [-180, 180]
            courseInput = (float) Math.toDegrees(rawAngle);
            // Offsets are added before wrapping: 170 + 20 = 190 becomes -170.
            lockedCourse = Math.atan2(Math.sin((courseInput + targetA + targetB) * Math.PI / 180), Math.cos((courseInput + targetA + targetB) * Math.PI / 180)) / Math.PI * 180;

            // checkDrift measures the compass rate over the interval between successive calls
            // here.
            stepTime = System.nanoTime();
        }

        /**
         * Integrates gyroscope rates into heading using tilt correction and
         * stationary deadband. Updates {@link #headingOut} and {@link #rateOut}.
         */
        void integrateRate() {
            // Uses accelerometer tilt to project the y and z gyro rates onto the gravity axis, so
            // the heading rate holds when the device is tilted.
            double sinPitch = Math.sqrt(Math.pow(accelVector[0], 2) + Math.pow(accelVector[1], 2)) / gravityMagnitude;
            double cosPitch = Math.sqrt(1 - Math.pow(sinPitch, 2));

            gyroRate = gyroVector[1] * sinPitch + gyroVector[2] * cosPitch;

            // Rates under 0.17 rad/s, about 9.7 deg/s, are treated as zero so that noise is not
            // integrated while still.
            if (Math.abs(gyroRate) < 0.17) {
                filteredRate = 0;
            } else {
                filteredRate = gyroRate;
            }

            gyroTime = System.nanoTime();
            gyroDt = (gyroTime - lastGyroTime) / 1000000000.0;

            // Trapezoidal step, skipped on the first sample, whose prevRate and lastGyroTime are
            // not from a real previous reading. Rates 0.2 and 0.3 rad/s over 0.02 s give 0.005
            // rad, a delta of about -0.29 degrees.
            if (sampleCount > 0) {
                headingDelta = -Math.toDegrees((filteredRate + prevRate) * gyroDt * 0.5);
                fusedHeading += headingDelta;
                headingOut = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(fusedHeading + offsetHeading)), Math.cos(Math.toRadians(fusedHeading + offsetHeading))));
            }

            // If two calls share a nanoTime, gyroDt is 0 and rateOut becomes infinite or NaN. A
            // skipped sample reuses the previous headingDelta here.
            rateOut = headingDelta / gyroDt;

            prevRate = filteredRate;
            lastGyroTime = gyroTime;
        }

        /**
         * headingOut becomes angle wrapped to -180..180, while offsetHeading keeps the raw value
         * and integration restarts at 0.
         */
        void setHeading(double angle) {
            offsetHeading = angle;
            fusedHeading = 0;
            headingOut = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle))));
        }

        /**
         * Smooths the heading with a low-pass filter,
         * correcting for +-180-degree wrap-around discontinuities.
         * Updates {@link #headingEstimate}.
         */
        void smoothHeading() {
            // Sample 0 seeds both estimates from the compass so smoothing does not start from 0.
            if (sampleCount == 0) {
                fusedHeading = (float) (courseInput + targetA + targetB);
                wrappedHeading = courseInput;
                headingDelta = 0;
            }

            // Complementary filter: the estimate follows the gyro delta and moves 2% toward the
            // compass per call.
            blendWeight = 0.02;
            // Avoiding the wrapping phenomenon
            if (wrappedHeading - courseInput > 180) {
                // Unwrap before blending: estimate 179 and compass -179 would otherwise average
                // toward 0; shifting to -181 keeps them 2 degrees apart.
                wrappedHeading = wrappedHeading - 360;
            } else if (wrappedHeading - courseInput < -180) {
                wrappedHeading = wrappedHeading + 360;
            }

            // Offsets are added after blending, so wrappedHeading tracks the raw compass angle.
            wrappedHeading = (wrappedHeading + headingDelta) * (1 - blendWeight) + blendWeight * courseInput;

            // Without a gyroscope, an 8% moving average of the offset compass heading is used
            // instead.
            if (!locationManager.hasGyroscope) {
                if (smoothedTurn - lockedCourse > 180) {
                    smoothedTurn = smoothedTurn - 360;
                } else if (smoothedTurn - lockedCourse < -180) {
                    smoothedTurn = smoothedTurn + 360;
                }

                smoothedTurn = smoothedTurn * 0.92 + lockedCourse * 0.08;

                headingEstimate = Math.atan2(Math.sin(smoothedTurn * Math.PI / 180), Math.cos(smoothedTurn * Math.PI / 180)) / Math.PI * 180;
            } else {
                headingEstimate = Math.atan2(Math.sin((wrappedHeading + targetA + targetB) * Math.PI / 180), Math.cos((wrappedHeading + targetA + targetB) * Math.PI / 180)) / Math.PI * 180;
            }
        }

        /**
         * Low-pass-filters the compass heading with reference heading substitution.
         * After a recent fix, the reference heading replaces the compass input while
         * the current heading is within 25 degrees of it, and stays in use until
         * they differ by more than 50 degrees.
         */
        void smoothTarget() {
            // headingEstimate is set to the offset compass heading whatever the substitution below
            // decides.
            headingEstimate = lockedCourse;
            double rawInput = lockedCourse;

            // Substitution runs only within 3 s of the last fix; outside that window wasCorrecting
            // keeps its value. Entering needs a 25 degree match, staying needs 50, so small swings
            // do not toggle it.
            if (System.currentTimeMillis() - locationManager.lastFix.time < 3000 &&
                    locationManager.correctedHeading != Float.MAX_VALUE) {
                if (!wasCorrecting &&
                        Math.cos(Math.PI * (locationManager.headingController.filter.headingEstimate - locationManager.correctedHeading) / 180) > Math.cos(0.4363323129985824)) {
                    wasCorrecting = true;
                    rawInput = locationManager.correctedHeading;
                } else if (wasCorrecting &&
                        Math.cos(Math.PI * (locationManager.headingController.filter.headingEstimate - locationManager.correctedHeading) / 180) > Math.cos(0.8726646259971648)) {
                    rawInput = locationManager.correctedHeading;
                } else {
                    wasCorrecting = false;
                }
            }

            // Moves 10% per call toward the input, after the same unwrap as smoothHeading.
            blendWeight = 0.9;
            // An arc occurs -- this avoids the angular jump phenomenon happened when 2 pi becomes 0.
            if (smoothedHeading - rawInput > 180) {
                smoothedHeading = smoothedHeading - 360;
            } else if (smoothedHeading - rawInput < -180) {
                smoothedHeading = smoothedHeading + 360;
            }

            smoothedHeading = smoothedHeading * blendWeight + (1 - blendWeight) * rawInput;
            // Angular range limitation (reduction to the range of -180 to 180 degrees)
            smoothedHeading = Math.atan2(Math.sin(smoothedHeading * Math.PI / 180), Math.cos(smoothedHeading * Math.PI / 180)) / Math.PI * 180;
        }

        /**
         * Compares the turn rate derived from the compass heading against the
         * gyro-integrated rate. If they diverge beyond a threshold, or the sensors
         * report a disturbance, the drift flag is set.
         *
         * @return true if drift has been detected
         */
        boolean checkDrift() {
            // With both sensors, the compass-derived turn rate is compared with the gyro rate;
            // with a compass only, isDrifting decides. With neither, only stable is set and
            // correcting keeps its value; with a gyro only, nothing changes.
            if (locationManager.hasCompass &&
                    locationManager.hasGyroscope) {
                // stepInterval is 0 when updateSensors has not run since the last check, which
                // makes courseRate infinite or NaN.
                stepInterval = (stepTime - lastStepTime) / 1000000000.0;
                // Only readings on the same side of 0 give a rate, so a crossing of 0 or ±180,
                // where the difference jumps by up to 360, keeps the previous courseRate. A
                // reading of exactly 0 is also skipped.
                if (courseInput * lastCourse > 0) {
                    courseRate = (courseInput - lastCourse) / stepInterval;
                }
                courseSmooth = courseSmooth * 0.9 + 0.1 * courseRate / 13.0;
                smoothedTarget = smoothedTarget * 0.95 + rateOut * 0.05;
                courseError = courseSmooth - smoothedTarget;
                // A detection holds correcting true for at least 3 s, because lastCheckTime
                // advances only when drift is found.
                if (System.currentTimeMillis() - lastCheckTime > 3000) {
                    if (Math.abs(courseError) > errorLimit || isDrifting()) {
                        correcting = true;
                        lastCheckTime = System.currentTimeMillis();
                    } else {
                        correcting = false;
                    }
                }
                lastCourse = courseInput;
                lastStepTime = stepTime;
            } else if (locationManager.hasCompass &&
                    !locationManager.hasGyroscope) {
                if (System.currentTimeMillis() - lastCheckTime > 3000) {
                    if (!isDrifting()) {
                        correcting = false;
                    } else {
                        correcting = true;
                        lastCheckTime = System.currentTimeMillis();
                    }
                }
            } else if (!locationManager.hasCompass &&
                    !locationManager.hasGyroscope) {
                stable = true;
            }

            return correcting;
        }

        /**
         * Checks instantaneous sensor health (magnetic field magnitude and tilt).
         *
         * @return true if the sensors are outside their normal operating range
         */
        boolean isDrifting() {
            // The negated comparisons make a NaN magnitude count as disturbed. With the defaults,
            // the tilt term is |-35 + 35| = 0 < 40, so only the magnetic term can fire.
            return !(Math.abs(smoothedMagnitude - steerOffset) < zoneLimit) ||
                    !(Math.abs(rollOffset + pitchLimit) < rollLimit);
        }
    }
}
