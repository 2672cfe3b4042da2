/*
 * Tracks a heading by integrating a rate read from the magnetic array, blending it with the roll
 * angle, and snapping it to a reference heading when it comes close enough. The inner sensor
 * stores each sample in updateSensors, integrates rate into yaw in integrateGyro, blends yaw
 * changes with roll in smoothHeading and flags unsteady motion in checkStability; these share the
 * outer biasOffset, headingOffset and maxAngle. update reads those results, runs checkCorrection
 * when the owner allows it, and picks targetHeading from the smoothed value before the first snap
 * and from integrated yaw after. reset rewinds generation and timestamps so the next sample
 * re-seeds the estimates.
 */
package com.fenrovia.engine;

class AutoPilot {

    DistanceMetric owner;

    AutoPilot(DistanceMetric owner) {
        this.owner = owner;
    }

    HeadingSensor sensor = new HeadingSensor();

    /**
     * Window for isOutOfRange: avgAccel must lie within xTolerance of xCenter, so with these
     * values strictly between 5 and 65, and refOffset plus dCenter within dTolerance.
     */
    static float dCenter = 35.0f;
    static float dTolerance = 40.0f;
    static float xCenter = 35.0f;
    static float xTolerance = 30.0f;

    boolean isOutOfRange() {
        return sensor.isOutOfRange();
    }

    double angleDiff;
    boolean turning = false;
    boolean corrected = false;
    long idleSince = 0L;
    long startTime = System.currentTimeMillis();

    /**
     * Re-bases yaw on the given heading, narrows the snapping window to 11.25° so later snaps need
     * a closer match, and stamps lastUpdateMs, which update uses to widen the window again after
     * 25 s.
     */
    private void applyCorrection(float heading) {
        sensor.setHeading(heading);
        corrected = true;
        maxAngle = 11.25;
        sensor.lastUpdateMs =  System.currentTimeMillis();
    }

    /**
     * Snaps only while the sensor is not active. Comparing cosines measures the gap without
     * wrapping: with maxAngle 22.5 the bound is 0.924, so a 10° gap (0.985) snaps to the
     * reference, a 170° gap (−0.985) snaps to the reference minus 180, and a 90° gap (0) clears
     * hold and turning.
     */
    private boolean checkCorrection() {
        corrected = false;
        if (!sensor.checkStability()) {
            // A rate below 11 snaps to the owner's orientation heading; a rate below 80 snaps to
            // desiredHeading instead, but only with heading lock on.
            if (Math.abs(sensor.smoothedRate) < 11) {
                if (Math.cos(Math.toRadians(sensor.smoothedDeg - owner.orientation.heading)) > Math.cos(Math.toRadians(maxAngle))) {
                    applyCorrection(owner.orientation.heading);
                } else if (Math.cos(Math.toRadians(sensor.smoothedDeg - owner.orientation.heading)) < -Math.cos(Math.toRadians(maxAngle))) {
                    applyCorrection(owner.orientation.heading - 180f);
                } else {
                    hold = false;
                    turning = false;
                }
            } else if (owner.settings.headingLock && Math.abs(sensor.smoothedRate) < 80) {
                if (Math.cos(Math.toRadians(sensor.smoothedDeg - desiredHeading)) > Math.cos(Math.toRadians(maxAngle))) {
                    applyCorrection((float) desiredHeading);
                } else if (Math.cos(Math.toRadians(sensor.smoothedDeg - desiredHeading)) < -Math.cos(Math.toRadians(maxAngle))) {
                    applyCorrection((float) desiredHeading - 180f);
                } else {
                    hold = false;
                    turning = false;
                }
            } else {
                hold = false;
                turning = false;
            }
        } else {
            hold = false;
            turning = false;
        }
        return corrected;
    }

    /**
     * Wraps the gap between desiredHeading and yaw into 0–180, then moves yaw toward the target by
     * the wrapped gap scaled by gap/180, so small gaps barely move it: desired 10 with yaw 0 sets
     * the heading to 10·10/180 ≈ 0.56.
     */
    double computeAngleDiff() {
        if (Math.abs(desiredHeading - sensor.yaw) > 180) {
            angleDiff = Math.abs(360 - Math.abs(desiredHeading - sensor.yaw));
        } else {
            angleDiff = Math.abs(desiredHeading - sensor.yaw);
        }
        double h = 0;
        // Past 135° desiredHeading is flipped by 180 and wrapped, while the weight keeps the
        // pre-flip gap: desired 170, yaw 0 becomes −10 and sets −10·170/180 ≈ −9.44. A gap above
        // 180, such as 640 from the initial desiredHeading 1000 with yaw 0, matches no branch and
        // leaves h at 0.
        if (angleDiff > 135 && angleDiff <= 180) {
            desiredHeading = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(desiredHeading + 180)), Math.cos(Math.toRadians(desiredHeading + 180))));
            h = sensor.yaw + Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(desiredHeading - sensor.yaw)), Math.cos(Math.toRadians(desiredHeading - sensor.yaw)))) * (angleDiff / 180.0);
        } else if (angleDiff >= 0 && angleDiff <= 135) {
            h = sensor.yaw + Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(desiredHeading - sensor.yaw)), Math.cos(Math.toRadians(desiredHeading - sensor.yaw)))) * (angleDiff / 180.0);
        }
        sensor.setHeading(h);
        return angleDiff;
    }

    double desiredHeading = 1000.0;
    double targetHeading = 0.0;
    double maxAngle = 22.5;
    boolean hold = false;

    double biasOffset = 0;

    double lastDesired;

    boolean initialPhase = true;
    long phaseStart = System.currentTimeMillis();
    int correctionCount = 0;

    double headingOffset = 0;
    void update() {

        if ((owner.tracking && owner.gyroAvailable)) {
            // This local shadows the field; the field keeps the result of the last
            // checkCorrection, which shouldContinue reads.
            boolean corrected = false;
            if (owner.correctionEnabled) {
                corrected = checkCorrection();
            }

            // Each snap ends the initial phase for good, narrows maxAngle and is counted; only
            // reset starts the phase again.
            if (initialPhase) {
                // Until the first correction, follow the smoothed heading
                targetHeading = sensor.smoothedDeg;

                // Widen the snapping window again 7 s after the phase started
                if ((System.currentTimeMillis() - phaseStart) > 7000 && !corrected) {
                    maxAngle = 22.5;
                }
            } else {
                // After a correction, follow the integrated gyro yaw
                targetHeading = sensor.yaw;
            }

            if (corrected) {
                initialPhase = false;
                maxAngle = 11.25;
                correctionCount++;
            } else {
                // Widen the snapping window after 25 s without a correction
                if (System.currentTimeMillis() - sensor.lastUpdateMs > 25000) {
                    maxAngle = 22.5;
                }
            }
        } else if (owner.tracking && !owner.gyroAvailable) {
            // Without gyro data, use the orientation-derived heading
            targetHeading = sensor.targetDeg;

        }
    }

    /**
     * Setting generation to −1 makes the next updateSensors produce 0, so smoothHeading re-seeds
     * from rollDeg and integrateGyro skips integration for that sample; timestamps restart so the
     * first dt and accelDt span only time after the reset.
     */
    void reset() {
        sensor.generation = -1;
        maxAngle = 22.5;
        biasOffset = 0;
        initialPhase = true;
        phaseStart = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
        sensor.lastGyroNanos = System.nanoTime();
        sensor.gyroNanos = System.nanoTime();
        sensor.prevNanos = System.nanoTime();
        sensor.updateNanos = System.nanoTime();
        sensor.lastUpdateMs = System.currentTimeMillis();
        correctionCount = 0;
    }

    /**
     * During the initial phase with no snap recorded, returns false while the sensor is active;
     * once it is inactive the initial phase ends here and true is returned.
     */
    boolean shouldContinue() {
        if (initialPhase && !corrected) {
            if (sensor.active) {
                return false;
            } else {
                initialPhase = false;
                return true;
            }
        }
        return true;
    }

    /**
     * Inner class, so it reads and writes AutoPilot's biasOffset and headingOffset and the owner's
     * flags directly.
     */
    class HeadingSensor {

        private float gravity[], magnetic[], accel[], rollRad;
        /**
         * avgAccel starts at 35, the window centre, so isOutOfRange passes before samples have
         * averaged in.
         */
        private double gravityMag, avgAccel = 35;
        double accelMag;
        float gyroBias, refOffset = (float) -35;
        private float gravityUnit[], accelUnit[];

        private long lastGyroNanos = System.nanoTime(), gyroNanos=System.nanoTime();
        private double dt, rawRate, filteredRate, prevFiltered = 0;
        private float headingEst = 90;
        private double deltaYaw = 0;
        double yaw = 0;

        double yawRate, smoothedRate;

        /**
         * Clones the arrays, so callers may reuse theirs, and bumps generation. avgAccel is a
         * 0.9/0.1 moving average of the acceleration magnitude; targetDeg is rollDeg plus
         * headingOffset wrapped into −180…180 via atan2 of sine and cosine.
         */
        void updateSensors(float gravity[], float[] accel, float magnetic[], float rollRad) {
            this.gravity = gravity.clone();
            this.accel = accel.clone();
            this.magnetic = magnetic.clone();
            this.rollRad = rollRad;
            generation++;

            gravityMag = Math.sqrt(Math.pow(gravity[0], 2) +
                    Math.pow(gravity[1], 2) + Math.pow(gravity[2], 2));
            gravityUnit = new float[3];
            gravityUnit[0] = (float) -(gravity[0]/ gravityMag);
            gravityUnit[1] = (float) -(gravity[1]/ gravityMag);
            gravityUnit[2] = (float) -(gravity[2]/ gravityMag);

            accelMag = (float) Math.sqrt(Math.pow(accel[0], 2) +
                    Math.pow(accel[1], 2) + Math.pow(accel[2], 2));
            avgAccel = 0.9 * avgAccel + 0.1 * accelMag;
            accelUnit = new float[3];
            accelUnit[0] = (float) (accel[0]/ accelMag);
            accelUnit[1] = (float) (accel[1]/ accelMag);
            accelUnit[2] = (float) (accel[2]/ accelMag);

            rollDeg = (float) Math.toDegrees(this.rollRad);
            targetDeg = Math.atan2(Math.sin((rollDeg + headingOffset) * Math.PI / 180.0),
                    Math.cos((rollDeg + headingOffset) * Math.PI / 180.0)) / Math.PI * 180.0;

            updateNanos = System.nanoTime();
        }

        /**
         * Needs a prior updateSensors, since it reads the stored arrays. Gravity tilt splits the
         * rate between magnetic[1] and magnetic[2]: gravity lying along z gives flatness 0 and
         * weights magnetic[2] fully. Rates under 0.17 in magnitude count as zero.
         */
        void integrateGyro() {
            double verticalMag = Math.sqrt(Math.pow(gravity[0], 2) + Math.pow(gravity[1], 2));
            double gravityFlatness = verticalMag / gravityMag;
            double zFlatness = Math.sqrt(1.0 - Math.pow(gravityFlatness, 2));
            rawRate =  (magnetic[1] * gravityFlatness) + (magnetic[2] * zFlatness);

            if (Math.abs(rawRate) < 0.17) {
                filteredRate = 0.0;
            } else {
                filteredRate = rawRate;
            }
            gyroNanos = System.nanoTime();
            dt = (double) (gyroNanos - lastGyroNanos) / 1e9;
            if (generation > 0) {
                // Trapezoid step over dt, in degrees with the sign inverted: rates 0.2 and 0.2
                // over 0.02 s give −0.229°. Skipped at generation 0 so the fresh seed is not
                // moved.
                deltaYaw = -Math.toDegrees(((filteredRate + prevFiltered) * dt) * 0.5);
                headingEst += deltaYaw;
                yaw = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(headingEst + biasOffset)),
                        Math.cos(Math.toRadians(headingEst + biasOffset))));
            }
            // Uses the last deltaYaw even when no integration ran; feeds smoothedRate in
            // checkStability.
            yawRate = deltaYaw / dt;
            prevFiltered = filteredRate;
            lastGyroNanos = gyroNanos;
        }

        /**
         * The outer biasOffset takes the heading and headingEst restarts at 0, so later yaw equals
         * the heading plus rotation integrated since.
         */
        void setHeading (double heading) {
            biasOffset = heading;
            headingEst = 0;
            yaw = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(heading)),
                    Math.cos(Math.toRadians(heading))));
        }

        int generation = -1;

        private double smoothing, lastSmoothed, smoothedHeading = 0.0;
        double smoothedDeg = 0.0;
        private double biasEst = 0.0;
        public double spareValue = 0.0;

        void smoothHeading() {
            // At generation 0 both estimates are seeded from rollDeg and deltaYaw is cleared so
            // the first blend adds no rotation.
            if (generation == 0) {
                headingEst = (float) (rollDeg + headingOffset);
                smoothedHeading = rollDeg;
                deltaYaw = 0;
            }

            smoothing = 0.02;
            // Keeps smoothedHeading within 180 of rollDeg so the blend does not average across the
            // wrap: 170 against −170 becomes −190. Each call then adds deltaYaw and pulls 2%
            // toward rollDeg.
            if (smoothedHeading - rollDeg > 180) {
                smoothedHeading = smoothedHeading - 360.0;
            } else if (smoothedHeading -rollDeg < -180) {
                smoothedHeading = smoothedHeading + 360.0;
            }
            smoothedHeading = ((smoothedHeading + deltaYaw) * (1.0 - smoothing)) + (rollDeg * smoothing);
            smoothedDeg = Math.atan2(Math.sin((smoothedHeading + headingOffset) * Math.PI / 180.0),
                    Math.cos((smoothedHeading + headingOffset) * Math.PI / 180.0)) / Math.PI * 180.0;
        }

        private long updateNanos = System.nanoTime(), prevNanos = System.nanoTime();
        float rollDeg = 0;
        private float prevRoll = 0;
        private double accelDt, rollRate;
        double accelEst;
        double rateError;
        boolean idle = false;
        private double rateThreshold = 200.0;
        boolean active = false;
        double targetDeg;
        long lastUpdateMs = System.currentTimeMillis();
        long lastSwitchMs = System.currentTimeMillis();

        /**
         * With tracking and gyro data the rates are updated; without gyro only the range test
         * applies; with neither, idle is set and active keeps its value.
         */
        boolean checkStability() {
            if (owner.tracking && owner.gyroAvailable) {

                accelDt = (double) (updateNanos - prevNanos) / 1e9;
                // Updated only while the roll keeps its sign, so a jump across 0 or ±180 does not
                // yield a huge rate; otherwise the previous rollRate is reused.
                if (rollDeg * prevRoll > 0) {
                    rollRate = (rollDeg - prevRoll) / accelDt;
                }
                accelEst = (0.9 * accelEst) + (0.1 * rollRate / 13.0);
                smoothedRate = (0.95 * smoothedRate) + (0.05 * yawRate);
                rateError = accelEst - smoothedRate;

                // active can switch at most once per 3 s: it turns on, restarting the timer, when
                // the rate error exceeds 200 or the reading is out of range, and turns off only
                // after the timer has run 3 s.
                if (System.currentTimeMillis() - lastSwitchMs > 3000) {
                    if (Math.abs(rateError) > rateThreshold) {
                        active = true;
                        lastSwitchMs = System.currentTimeMillis();
                    } else if (!isOutOfRange()) {
                        active = false;
                    } else {
                        active = true;
                        lastSwitchMs = System.currentTimeMillis();
                    }
                }
                prevRoll = rollDeg;
                prevNanos = updateNanos;
            } else if (owner.tracking && !owner.gyroAvailable) {
                if (System.currentTimeMillis() - lastSwitchMs > 3000) {
                    if (!isOutOfRange()) {
                        active = false;
                    } else {
                        active = true;
                        lastSwitchMs = System.currentTimeMillis();
                    }
                }
            } else if (!owner.tracking && !owner.gyroAvailable) {
                idle = true;
            }
            return active;
        }

        /**
         * With refOffset at its initial −35 the second test reduces to 0 < 40, leaving avgAccel as
         * the deciding value.
         */
        boolean isOutOfRange() {
            return !(Math.abs(avgAccel - xCenter) < xTolerance && Math.abs(refOffset + dCenter) < dTolerance);
        }

    }

}
