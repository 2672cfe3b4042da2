/*
 * Fuses sensor-derived headings into a target heading for a positioning engine and snaps that
 * heading to the step detector's walking line when the two agree. The inner tracker takes each
 * sample through setSample, integrates a rate into heading with integrate, and blends that with
 * the absolute input heading in updateTarget to get targetBearing. updateSwitch marks that
 * estimate as unreliable by setting flip. update compares targetBearing with the line angle under
 * a tolerance of 11.25, 22.5 or 60 degrees, calls detectTurn to realign or to flag a turn, and
 * publishes targetHeading.
 */
package com.fenrovia.engine;

import android.util.FloatMath;

final class HeadingController {
    PositioningEngine source;
    private boolean updated = false;
	double headingOffset = 0;
	double trackOffset = 0;
	boolean followTarget = true;
	boolean turning = false;
	double turnAngle = 0;
    double targetHeading;
    private long lastFollowMillis = 0;
    long lastTurnMillis = 0;
    long firstTurnMillis;
    double tolerance = 22.5;
	private boolean inTurn = false;
    double maxDelta = 1000;
    HeadingTracker tracker = new HeadingTracker();
    int updateCount = 0;

	HeadingController(PositioningEngine source) {
		this.source = source;
		this.lastFollowMillis = System.currentTimeMillis();
		this.firstTurnMillis = System.currentTimeMillis();
	}

	private void detectTurn(float lineAngle) {
		// Moves current into the range target ±180 before taking the difference, so headings on
		// either side of the wrap compare correctly. For example, current 170 against target -170
		// differs by 340, so current becomes -190 and turnAngle is 20.
		double current = tracker.wrappedHeading;
		double target = tracker.targetBearing;
		if (current - target > 180) {
			current -= 360;
		}
		else if (current - target < -180) {
			current += 360;
		}
		turnAngle = Math.abs(current - target);
		// A gap of 90 to 180 degrees while the rotation rate is low counts as a turn, and the
		// tolerance widens to 60 so the line match keeps succeeding during it.
		if (turnAngle >= 90 && turnAngle <= 180 && Math.abs(tracker.smoothedAngularVelocity) < 20) {
			lastTurnMillis = System.currentTimeMillis();
			this.tolerance = 60;
			this.turning = true;
			if (!inTurn) {
				firstTurnMillis = System.currentTimeMillis();
				inTurn = true;
			}
			// The integrated heading snaps to the line only after the turn has lasted more than 8
			// s and a step was seen within the last 2 s.
			if (lastTurnMillis - firstTurnMillis > 8000 && lastTurnMillis - source.stepDetector.lastStepTime < 2000) {
				tracker.resetHeading(lineAngle);
				tracker.lastUpdateMillis = System.currentTimeMillis();
				tolerance = 11.25;
				updated = true;
				turning = false;
			}
		}
		else if (turnAngle < 90) {
			if (!turning) {
				// Outside a turn, the heading is reset only when it lies within 45 degrees of the
				// line, but the update time and the updated flag are set either way.
				if (Math.cos(Math.toRadians(tracker.wrappedHeading - lineAngle)) > Math.cos(Math.toRadians(45))) {
					tracker.resetHeading(lineAngle);
				}
				tracker.lastUpdateMillis = System.currentTimeMillis();
				updated = true;
				tolerance = 11.25;
			}
			else {
				tolerance = 11.25;
				turning = false;
			}
			inTurn = false;
		}
	}

    /**
     * Returns false only while following the target with no alignment in the latest update and
     * with flip set. If flip is clear in that state, following is switched off as a side effect.
     */
    public final boolean isFollowing() {
    	if (!(followTarget && !updated)) {
    		return true;
    	}
    	if (tracker.flip) {
    		return false;
    	}
    	else {
    		followTarget = false;
    		return true;
    	}
    }

	final void reset() {
		// With sampleCount at -1, the next setSample makes it 0, and updateTarget then re-seeds
		// heading from the input. The timestamps restart so that the next time deltas do not span
		// the reset.
		tracker.sampleCount = -1;
        tolerance = 22.5;
        trackOffset = 0;
        followTarget = true;
        lastFollowMillis = System.currentTimeMillis();
        firstTurnMillis = System.currentTimeMillis();
        tracker.lastTimeNanos = System.nanoTime();
        tracker.nowNanos = System.nanoTime();
        tracker.prevTimeNanos = System.nanoTime();
        tracker.timeNanos = System.nanoTime();
        tracker.lastUpdateMillis = System.currentTimeMillis();
	}

	final void update() {
		// Full fusion needs both sensors. With only a magnetometer, the wrapped input heading is
		// used directly; with no magnetometer, targetHeading is left unchanged.
		if (source.hasMagnetometer && source.hasGyroscope) {
			boolean aligned = false;
			if (source.nearestFound) {
				updated = false;
				if (!tracker.updateSwitch() && Math.abs(tracker.smoothedAngularVelocity) < 11) {
					// Matches the bearing against the line in either walking direction. A cosine
					// above cos(tolerance) means the bearing is within tolerance of the line; a
					// cosine below its negative means it is within tolerance of the reverse
					// direction, which is passed as lineAngle - 180.
					if (Math.cos(Math.toRadians(tracker.targetBearing - source.stepDetector.lineAngle)) > Math.cos(Math.toRadians(tolerance))) {
						detectTurn(source.stepDetector.lineAngle);
					}
					else if (Math.cos(Math.toRadians(tracker.targetBearing - source.stepDetector.lineAngle)) < -Math.cos(Math.toRadians(tolerance))) {
						detectTurn(source.stepDetector.lineAngle - 180);
					}
					else {
						inTurn  = false;
						turning = false;
					}
				}
				else {
					inTurn  = false;
					turning = false;
				}
				// updated is cleared above and set only inside detectTurn, so aligned reflects
				// this call alone.
				aligned = updated;
			}
			if (followTarget) {
				targetHeading = tracker.targetBearing;
				// lastFollowMillis is set only at construction and in reset, so once 7 s have
				// passed since then without an alignment, each call restores the 22.5 default.
				if (!(System.currentTimeMillis() - lastFollowMillis <= 7000 || aligned)) {
					tolerance = 22.5;
				}
			}
			else {
				targetHeading = tracker.wrappedHeading;
			}
			if (!aligned) {
				// The tolerance also falls back to 22.5 when more than 25 s have passed since the
				// heading was last realigned.
				if (!(System.currentTimeMillis() - tracker.lastUpdateMillis <= 25000)) {
					tolerance = 22.5;
				}
			}
			else {
				// A successful alignment ends target-following, so later calls publish the
				// integrated wrappedHeading instead.
				followTarget = false;
				tolerance = 11.25;
				updateCount++;
			}
		} else if (source.hasMagnetometer && !source.hasGyroscope) {
			targetHeading = tracker.wrappedInput;
		}
	}

	final class HeadingTracker {
		int sampleCount;
		private double smoothedSpeed;
		double wrappedHeading;
		private double headingDelta;
		long lastUpdateMillis;
		private double elapsedSeconds;
		private double angularVelocity;
		private double angularRate;
		double smoothedAngularVelocity;
		double smoothedRate;
		double rateDifference;
		private float angleDiff;
		private double rateThreshold;
		private float[] gravity;
		private float[] magneticField;
		private float[] gyro;
		private float rotationAngle;
		private double previousFiltered;
		private double accelMagnitude;
		double speed;
		private float[] gravityNorm;
		private float[] velocityNorm;
		private double filteredProjection;
		private double gravityProjection;
		double targetBearing;
		double wrappedInput;
		private double lastInput;
		private double lastFiltered;
		float inputHeading;
		private float previousInputHeading;
		private long timeNanos;
		private double deltaTime;
		private long prevTimeNanos;
		private long nowNanos;
		private long lastTimeNanos;
		private boolean stationary;
		private double smoothFactor;
		private double smoothedHeading;
		private long lastSwitchMillis;
		private float heading;
		float bearing;
		float tilt;
		boolean flip;
		private HeadingController owner;

		HeadingTracker(){
			this.owner = HeadingController.this;
			this.sampleCount = -1;
			this.smoothedSpeed = 35.0;
			this.tilt = 35;
			this.lastTimeNanos = System.nanoTime();
			this.nowNanos = System.nanoTime();
			this.previousFiltered = 0.0;
			this.wrappedHeading = 0.0;
			this.heading = 90;
			this.headingDelta = 0;
			this.smoothedHeading = 0;
			this.targetBearing = 0;
			this.lastInput = 0;
			this.lastFiltered = 0;
			this.inputHeading= 0;
			this.previousInputHeading = 0;
			this.prevTimeNanos = System.nanoTime();
			this.timeNanos = System.nanoTime();
			this.stationary = false;
			this.rateThreshold = 200;
			this.flip = false;
			this.lastUpdateMillis = System.currentTimeMillis();
			this.lastSwitchMillis = System.currentTimeMillis();
		}

		/**
		 * Re-evaluates flip only once more than 3 s have passed since it was last raised. flip is
		 * set when the smoothed input rate and the integrated angular velocity differ by more than
		 * rateThreshold, or when the smoothed gyro magnitude falls outside 15 to 85 or the tilt
		 * falls outside 5 to 65.
		 */
		final boolean updateSwitch() {

			if (owner.source.hasMagnetometer) {
				if (owner.source.hasGyroscope) {
					elapsedSeconds = (timeNanos - prevTimeNanos)/ 1000000000.0;
					// A rate is computed only when both headings share a sign, which skips steps
					// such as 179 to -179 that would otherwise read as a 358 degree jump. In that
					// case the previous rate is reused.
					if (inputHeading * previousInputHeading > 0) {
						angularRate = (inputHeading - previousInputHeading)/(elapsedSeconds);
					}
					smoothedRate = smoothedRate * (9.0/10.0) + (1.0/10.0) * angularRate / 13.0;
					smoothedAngularVelocity = smoothedAngularVelocity * (19.0/20.0) + angularVelocity * (1.0/20.0);
					rateDifference = smoothedRate - smoothedAngularVelocity;
					if (System.currentTimeMillis() - lastSwitchMillis > 3000) {
						if (Math.abs(rateDifference) > rateThreshold || !(Math.abs(smoothedSpeed-50) < 35 && Math.abs(tilt-35) < 30)) {
							flip = true;
							lastSwitchMillis = System.currentTimeMillis();
						}
						else {
							flip = false;
						}
					}
					previousInputHeading = inputHeading;
					prevTimeNanos = timeNanos;
				}
				else {
					if (System.currentTimeMillis() - lastSwitchMillis > 3000) {
						if (!(Math.abs(smoothedSpeed-50) < 35 && Math.abs(tilt-35) < 30)) {
							flip = true;
							lastSwitchMillis = System.currentTimeMillis();
						}
						else {
							flip = false;
						}
					}
				}
			}
			else if (!owner.source.hasMagnetometer && !owner.source.hasGyroscope) {
				stationary = true;
			}
			return flip;
		}

		final void setSample(float[] gravity, float[] gyro, float[] magneticField, float rotationAngle) {
			// The arrays are cloned so that later changes made by the caller do not alter the
			// stored sample.
			this.gravity = gravity.clone();
			this.gyro = gyro.clone();
			this.magneticField = magneticField.clone();
			this.rotationAngle = rotationAngle;
			sampleCount++;

			accelMagnitude = Math.sqrt(Math.pow(gravity[0], 2) + Math.pow(gravity[1], 2) + Math.pow(gravity[2], 2));
			gravityNorm = new float[3];
			gravityNorm[0] = (float) -(gravity[0]/accelMagnitude);
			gravityNorm[1] = (float) -(gravity[1]/accelMagnitude);
			gravityNorm[2] = (float) -(gravity[2]/accelMagnitude);
			speed = FloatMath.sqrt((float) (Math.pow(gyro[0], 2)+Math.pow(gyro[1], 2)+Math.pow(gyro[2], 2)));
			smoothedSpeed = smoothedSpeed * 0.9 + speed * 0.1;
			velocityNorm = new float[3];
			velocityNorm[0] = (float) (gyro[0]/speed);
			velocityNorm[1] = (float) (gyro[1]/speed);
			velocityNorm[2] = (float) (gyro[2]/speed);
			// angleDiff is the angle in degrees between the negated, normalized gravity vector and
			// the normalized gyro vector, found as the acos of their dot product.
			angleDiff = (float) (Math.acos((gravityNorm[0] * velocityNorm[0] + gravityNorm[1] * velocityNorm[1] + gravityNorm[2] * velocityNorm[2])) / Math.PI) * 180.0F;
			inputHeading = (float) Math.toDegrees(rotationAngle);
			// rotationAngle is in radians. The atan2 of sine and cosine wraps inputHeading plus
			// headingOffset into -180 to 180; for example, 170 + 30 gives -160.
			wrappedInput = Math.atan2(Math.sin(((inputHeading + owner.headingOffset) * Math.PI)/180), Math.cos(((inputHeading + owner.headingOffset) * Math.PI)/180)) / Math.PI * 180;
			this.timeNanos = System.nanoTime();
		}

		/**
		 * setSample must run at least once before this, since gravity and magneticField are read
		 * here.
		 */
		final void integrate() {
			double horizontalRatio = Math.sqrt(Math.pow(gravity[0], 2) + Math.pow(gravity[1], 2))/accelMagnitude;
			// The two ratios are the horizontal and vertical shares of gravity, and their squares
			// sum to 1. They weight the second and third magneticField components into a single
			// projection.
			double verticalRatio = Math.sqrt(1 - Math.pow(horizontalRatio, 2));
			gravityProjection = (horizontalRatio * magneticField[1]) + (verticalRatio * magneticField[2]);
			// Projections smaller than 0.17 in magnitude are treated as zero so that small
			// readings do not make the heading drift.
			if (Math.abs(gravityProjection) < 0.17) {
				filteredProjection = 0.0;
			}
			else {
				filteredProjection = gravityProjection;
			}
			this.nowNanos = System.nanoTime();
			this.deltaTime = (nowNanos - lastTimeNanos) / 1000000000.0;
			if (sampleCount > 0) {
				// This is a trapezoidal step: the mean of the previous and current projections
				// times the elapsed seconds, converted to degrees and negated. For example, 0.2
				// then 0.4 over 0.02 s gives 0.006 rad, a delta of about -0.344 degrees. The step
				// is skipped on the first sample.
				headingDelta = -Math.toDegrees(((previousFiltered + filteredProjection) * deltaTime * 0.5));
				heading += headingDelta;
				wrappedHeading = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(heading+owner.trackOffset)), Math.cos(Math.toRadians(heading+owner.trackOffset))));
			}
			angularVelocity = headingDelta/deltaTime;
			previousFiltered = filteredProjection;
			lastTimeNanos = nowNanos;
		}

		final void resetHeading(double lineAngle) {
			// Zeroing heading means that integrate's heading + trackOffset continues from the line
			// angle.
			owner.trackOffset = lineAngle;
			heading = 0;
			wrappedHeading = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(lineAngle)), Math.cos(Math.toRadians(lineAngle))));
		}

		final void updateTarget() {
			// On the first sample, heading and smoothedHeading are seeded from the input. After
			// that, smoothedHeading advances by headingDelta and is pulled 2% toward inputHeading
			// on each call.
			if (sampleCount == 0) {
				heading = (float) (inputHeading + owner.headingOffset);
				smoothedHeading = inputHeading;
				headingDelta = 0;
			}
			smoothFactor = 0.02;
			// Unwraps smoothedHeading to within 180 of the input before blending. For example, 10
			// against an input of 350 becomes 370, which gives 0.98*370 + 0.02*350 = 369.6 with no
			// delta, and then a targetBearing of 9.6 when headingOffset is 0.
			if (smoothedHeading - inputHeading > 180) {
				smoothedHeading -= 360;
			}
			else if (smoothedHeading - inputHeading < -180) {
				smoothedHeading += 360;
			}
			smoothedHeading = (smoothedHeading + headingDelta) * (1-smoothFactor) + smoothFactor * inputHeading;
			targetBearing = Math.atan2(Math.sin((smoothedHeading + owner.headingOffset) * Math.PI/180), Math.cos((smoothedHeading + owner.headingOffset) * Math.PI/180)) / Math.PI * 180;
		}
	}
}
