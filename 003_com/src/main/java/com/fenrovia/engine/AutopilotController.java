/*
 * Turns averaged accelerometer readings into step events and moves a position filter by them. A
 * Handler loop runs on a 20 ms tick schedule. Each run averages the x/y/z samples gathered by
 * accumulate into one magnitude, subtracts 9.8 and feeds the result through a 32-tap FIR filter.
 * applyFilter passes every filtered value to detectStep, which counts threshold crossings and
 * derives step frequency and speed. updateRoute then matches the filtered position to the nearest
 * eligible path segment of the current floor, and the loop chooses which positionFilter step call
 * to make from that match, the sensors and the mode flags.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

class AutopilotController {

    /**
     * Taps are applied newest sample first: tap 0 multiplies the value just stored, tap 1 the one
     * before it, and so on around the circular window.
     */
    final double firCoefficients[] = {
            0.003, 0.278, 0.556, 0.828, 1.083, 1.308, 1.492, 1.621, 1.682, 1.664, 1.56, 1.371,
            1.102, 0.77, 0.394, 0.001, -0.382, -0.728, -1.018, -1.236, -1.378, -1.445, -1.445,
            -1.392, -1.3, -1.183, -1.053, -0.918, -0.78, -0.638, -0.489, -0.326
    };

    /**
     * Next write slot in sampleWindow; it is wrapped to 0 at the start of applyFilter rather than
     * after the increment, so it can be 32 between calls.
     */
    private int sampleIndex;

    private double filteredValue;

    /**
     * Grows by 0.5 per crossing while moving and by 1 per pending step while paused; a step is
     * only registered when the integer part changes.
     */
    private float stepCount;

    /**
     * Set when a new integer step is registered (and by resetStep), cleared by consumeStepCount;
     * runControlLoop moves the position filter once per set flag.
     */
    private boolean stepDetected;

    private final int windowSize = 32;

    private double sampleWindow[];

    /**
     * True while waiting for the filtered value to rise above +rollThreshold, false while waiting
     * for it to fall below -rollThreshold, so noise around zero cannot count as a step.
     */
    private boolean rising;

    /**
     * stepScale, scale, offsetCoefA, offsetCoefB and bias are the coefficients of the linear
     * step-speed formula in detectStep.
     */
    private double stepScale;

    float scale;

    private double offsetCoefA;

    private double offsetCoefB;

    double gain;

    double bias;

    private float stepFrequency;

    private float stepSpeed;

    /**
     * Component of stepSpeed along the matched segment, computed in updateRoute; the loop negates
     * it and divides by 100 when stepping along the path.
     */
    private float lateralSpeed;

    /**
     * Integer part of stepCount at the last registered step, so a half step that leaves the
     * integer part unchanged does not update frequency or speed.
     */
    private int lastStepCount;

    private long currentStepNano;

    private long lastStepNano;

    private float totalSpeed;

    float desiredAngle;

    float maxAngle;

    private final float minThreshold = 5F;

    /**
     * Symmetric crossing threshold on the filtered signal, 10 by default.
     */
    float rollThreshold;

    /**
     * Set by updateRoute when the heading runs along the matched segment in either direction; it
     * makes the loop step along the path.
     */
    boolean portSide;

    /**
     * Set by clearPending; while the location manager is paused, detectStep turns it into one
     * whole step and clears it.
     */
    boolean pending;

    boolean hasTrack;

    /**
     * hasCandidate is true when the position projects onto any eligible segment; hasTrack only
     * when one of those lies within 5 units.
     */
    boolean hasCandidate;

    List<LocationEstimator2> routeSegments;

    float speed;

    long lastUpdateTime;

    /**
     * Samples since the last loop run; runControlLoop averages and zeroes them.
     */
    int sampleCount;

    float sumX;

    float sumY;

    float sumZ;

    SAILSLocationManager locationManager;

    private ControlHandler handler;

    /**
     * lastStepNano starts at construction, so the first registered step measures its frequency
     * from this moment. The handler keeps only a weak reference back to this object.
     */
    AutopilotController(SAILSLocationManager locationManager) {
        sampleIndex = 0;
        filteredValue = 0.0D;
        stepCount = 0.0F;
        stepDetected = false;
        sampleWindow = new double[windowSize];
        rising = true;
        stepScale = 20.5D;
        scale = 1.8F;
        offsetCoefA = -0.265487D;
        offsetCoefB = -5.84071D;
        gain = 1.0D;
        bias = 0.0D;
        stepFrequency = 0.0F;
        stepSpeed = 0.0F;
        lateralSpeed = 0.0F;
        lastStepCount = 0;
        lastStepNano = System.nanoTime();
        totalSpeed = 0.0F;
        desiredAngle = 0.0F;
        maxAngle = 55F;
        speed = 0.0F;
        lastUpdateTime = System.currentTimeMillis();
        rollThreshold = 10F;
        sampleCount = 0;
        pending = false;
        handler = new ControlHandler(this);
        this.locationManager = locationManager;
    }

    /**
     * The tick base is the startNano the handler took at construction. If start comes more than a
     * second later, the first run finds itself over a second behind and restarts the base.
     */
    void start(int delay) {
        handler.running = true;
        handler.schedule(delay);
    }

    /**
     * Only clears the flag; a message already posted still calls runControlLoop, which then
     * returns without rescheduling and so ends the loop.
     */
    void stop() {
        handler.running = false;
    }

    void accumulate(float x, float y, float z) {
        sumX += x;
        sumY += y;
        sumZ += z;
        sampleCount++;
    }

    // Counts a half step on each threshold crossing of the filtered signal (a full step when paused).
    void detectStep() {
        // While paused the threshold state is bypassed, and only a pending flag from clearPending
        // produces a step.
        boolean stepped = false;
        if (locationManager.paused) {
            stepped = pending;
            pending = false;
        } else if (rising) {
            if (filteredValue > (double) rollThreshold) {
                rising = false;
                stepped = true;
            }
        } else if (filteredValue < (double) (-rollThreshold)) {
            rising = true;
            stepped = true;
        }
        // Example while moving: an upward then a downward crossing add 0.5 each, so stepCount goes
        // 0, 0.5, 1.0, and only the second crossing changes the integer part.
        if (stepped) {
            if (locationManager.paused) {
                stepCount = stepCount + 1F;
            } else {
                stepCount = (float) (stepCount + 0.5D);
            }
            // Frequency is the reciprocal of the time between integer steps: steps 500,000,000 ns
            // apart give 1e9 / 5e8 = 2 per second.
            if (stepCount != 0.0F && (int) stepCount != lastStepCount) {
                currentStepNano = System.nanoTime();
                stepFrequency = (float) (1E+009D / (float) (currentStepNano - lastStepNano));
                // With labelValue 1, bias 0 and 2 steps per second: 1.8 * (20.5 * 2 - 0.265487) -
                // 5.84071 ≈ 67.48.
                stepSpeed = (float) (locationManager.settings.labelValue * (scale * (stepScale * (double) stepFrequency + offsetCoefA) + offsetCoefB + bias));
                totalSpeed = totalSpeed + stepSpeed;
                lastStepCount = (int) stepCount;
                lastStepNano = currentStepNano;
                stepDetected = true;
                lastUpdateTime = System.currentTimeMillis();
                // Continuing the example: 67.48 / 100 * 2 ≈ 1.35.
                speed = (stepSpeed / 100) * stepFrequency;
            }
        }
    }

    // 32-tap FIR filter over a circular sample buffer.
    double applyFilter(double value) {
        if (sampleIndex == 32) {
            sampleIndex = 0;
        }
        sampleWindow[sampleIndex] = value;
        // Walks backwards from the newest sample and wraps from 0 to 31, so each tap always pairs
        // with a sample of the same age.
        int index = sampleIndex;
        double sum = 0.0D;
        for (int tap = 0; tap < 32; tap++) {
            sum += firCoefficients[tap] * sampleWindow[index];
            if (--index == -1) {
                index = 31;
            }
        }
        sampleIndex++;
        filteredValue = sum;
        // Each filtered sample is checked for a crossing here, so callers never call detectStep
        // themselves.
        detectStep();
        return filteredValue;
    }

    /**
     * Zeroes the history so the next outputs rest only on new samples; filteredValue, rising and
     * the step counters are kept.
     */
    void clearWindow() {
        for (int i = 0; i < 32; i++) {
            sampleWindow[i] = 0.0D;
        }
        sampleIndex = 0;
    }

    /**
     * Returns the running total, which is not reset.
     */
    float consumeStepCount() {
        stepDetected = false;
        return stepCount;
    }

    /**
     * Sets stepDetected so the next tick handles it as a step event; with stepCount 0 no movement
     * follows. lastStepNano is kept, so the next frequency is measured from the last step before
     * the reset.
     */
    void resetStep() {
        stepCount = 0.0F;
        stepDetected = true;
        stepFrequency = 0.0F;
        stepSpeed = 0.0F;
        lastStepCount = 0;
        totalSpeed = 0.0F;
    }

    double getFilteredValue() {
        return filteredValue;
    }

    float getSpeed() {
        return speed;
    }

    /**
     * One scheduled run: refresh the position filter and the magnetic calibration, average the
     * accumulated samples, then process 20 ms ticks until the schedule is caught up, and post the
     * next run.
     */
    void runControlLoop() {
        if (!handler.running) {
            return;
        }
        locationManager.positionFilter.update();
        locationManager.updateMagneticCalibration();
        handler.tickCount += 1L;
        double average = 0.0D;
        if (sampleCount == 0) {
            // With no new samples the previous average is reused, so the filter keeps advancing
            // between sensor events.
            average = handler.lastAverage;
        } else {
            double x = sumX / (float) sampleCount;
            double y = sumY / (float) sampleCount;
            double z = sumZ / (float) sampleCount;
            // Magnitude of the mean vector, e.g. a mean of (0, 0, 9.8) gives 9.8, which becomes 0
            // after the gravity offset below.
            average = Math.pow(Math.pow(x, 2D) + Math.pow(y, 2D) + Math.pow(z, 2D), 0.5D);
            sumX = 0.0F;
            sumY = 0.0F;
            sumZ = 0.0F;
            sampleCount = 0;
            handler.lastAverage = average;
        }
        // Runs one 20 ms tick per iteration until caught up with the schedule.
        long remaining;
        do {
            // Filtering, route matching and stepping only run while a floor is loaded; the tick
            // timing advances either way.
            if (locationManager.currentFloor != null && locationManager.currentFloor.isLoaded()) {
                applyFilter(average - 9.8D);
                updateRoute();
                if (stepDetected) {
                    consumeStepCount();
                    // With a ready fix: mode 512 steps in place; gyro plus compass sets nearBeacon
                    // and steps forward by stepSpeed / 100; otherwise it steps without heading.
                    if (stepCount != 0.0F)
                        if (locationManager.triLaterator.ready) {
                            if (locationManager.hasMode(512)) {
                                locationManager.positionFilter.stepInPlace();
                            } else if (locationManager.hasGyroSensor && locationManager.hasCompassSensor) {
                                locationManager.nearBeacon = true;
                                locationManager.positionFilter.stepForward((float) ((double) stepSpeed / 100D));
                            } else {
                                locationManager.positionFilter.stepWithoutHeading();
                            }
                        } else {
                            // Without a ready fix the nearest point is refreshed first, and
                            // portSide chooses between following the path by the negated lateral
                            // speed and stepping forward.
                            locationManager.updateNearestPoint();
                            if (locationManager.hasMode(512)) {
                                locationManager.positionFilter.stepInPlace();
                            } else if (locationManager.deadnocking || locationManager.gpsEnabled) {
                                if (portSide) {
                                    locationManager.positionFilter.stepAlongPath((float) ((double) (-lateralSpeed) / 100D));
                                } else {
                                    locationManager.positionFilter.stepForward((float) ((double) stepSpeed / 100D));
                                }
                            } else if (!locationManager.hasCompassSensor) {
                                locationManager.positionFilter.stepWithoutHeading();
                            } else if (portSide) {
                                locationManager.positionFilter.stepAlongPath((float) ((double) (-lateralSpeed) / 100D));
                            } else {
                                locationManager.positionFilter.stepForward((float) ((double) stepSpeed / 100D));
                            }
                        }
                }
            }
            // Time until the next tick is due, that is tickCount ticks of 20 ms after startNano.
            // Example: tick 50 with 1,004 ms elapsed gives 1,000 - 1,004 = -4 ms, so another tick
            // runs at once.
            remaining = (handler.tickCount * 20000000L + handler.startNano) - System.nanoTime();
            // More than 3 ms ahead counts as caught up.
            if (remaining > 3000000L) {
                break;
            }
            // Over a second behind, catch-up is abandoned and the tick base restarts from now
            // instead of running a burst of ticks.
            if (remaining < -1000000000L) {
                handler.startNano = System.nanoTime();
                handler.tickCount = 0L;
                break;
            }
            handler.tickCount += 1L;
        } while (true);
        // Waits for the due tick minus 5 ms; after the reset branch the delay is negative, which
        // Handler posts without delay.
        handler.schedule((remaining / 1000000L) - 5L);
    }

    boolean isRunning() {
        return handler.running;
    }

    /**
     * Picks, among segments the mode flags allow, the nearest one whose perpendicular foot from
     * the filtered position lies between its end points and within 5 units. Each segment is
     * treated as the straight line between its first and last points. It then sets lateralSpeed,
     * desiredAngle and portSide for that segment and returns portSide.
     */
    boolean updateRoute() {
        List nearest = null;
        routeSegments = null;
        // This starting bound is above the 5-unit limit, so the first accepted segment always
        // replaces it.
        double minDist = 1000000D;
        portSide = false;
        hasTrack = false;
        hasCandidate = false;
        if (locationManager.currentFloor == null || locationManager.currentFloor.paths == null) {
            return portSide;
        }
        for (java.util.Iterator iterator = locationManager.currentFloor.paths.iterator(); iterator.hasNext(); ) {
            List segment = (List) iterator.next();
            boolean usable = false;
            if (segment.size() < 1) {
                continue;
            }
            // Without flags 32 and 128, a segment is excluded only if flag 2 or 8 is set and its
            // first point's beaconCount is non-zero; with either flag, only beaconCount 1
            // qualifies.
            if (!locationManager.hasMode(32) && !locationManager.hasMode(128)) {
                if (!(locationManager.hasMode(2) || locationManager.hasMode(8))
                        || ((LocationEstimator2) segment.get(0)).beaconCount == 0) {
                    usable = true;
                }
            } else if (((LocationEstimator2) segment.get(0)).beaconCount == 1) {
                usable = true;
            }
            if (usable) {
                double startX = ((LocationEstimator2) segment.get(0)).latitude;
                double startY = ((LocationEstimator2) segment.get(0)).longitude;
                double endX = ((LocationEstimator2) segment.get(segment.size() - 1)).latitude;
                double endY = ((LocationEstimator2) segment.get(segment.size() - 1)).longitude;
                double offsetX = 0.0D;
                double offsetY = 0.0D;
                double slope;
                double normalSlope;
                // Vertical lines use Double.MAX_VALUE as their slope and horizontal lines use it
                // as their normal slope, so the general formula below only sees sloped lines.
                if (startX == endX) {
                    slope = Double.MAX_VALUE;
                    normalSlope = 0.0D;
                } else {
                    slope = (endY - startY) / (endX - startX);
                    if (slope == 0.0D) {
                        normalSlope = Double.MAX_VALUE;
                    } else {
                        normalSlope = -(1.0D / slope);
                    }
                }
                double footX = Double.MAX_VALUE;
                double footY = Double.MAX_VALUE;
                boolean onSegment = false;
                // Project the current position onto the segment's line if it falls between the end points.
                if (slope != Double.MAX_VALUE && slope != 0.0D) {
                    double lineIntercept = startY - slope * startX;
                    double normalIntercept = locationManager.getFilteredY() - normalSlope * locationManager.getFilteredX();
                    double startNormalIntercept = startY - normalSlope * startX;
                    double endNormalIntercept = endY - normalSlope * endX;
                    double startNormalY = startNormalIntercept + normalSlope * locationManager.getFilteredX();
                    double endNormalY = endNormalIntercept + normalSlope * locationManager.getFilteredX();
                    // The position lies between the end points when it lies between the normals
                    // through them: the two differences have opposite signs or one of them is
                    // zero.
                    if ((locationManager.getFilteredY() - startNormalY) * (locationManager.getFilteredY() - endNormalY) <= 0.0D) {
                        onSegment = true;
                        // The foot is where the line meets the normal through the position.
                        // Example: segment (0,0)-(2,2) and position (2,0) give slope 1, normal -1
                        // and intercepts 0 and 2, so the foot is (1,1).
                        footX = (normalIntercept - lineIntercept) / (slope - normalSlope);
                        footY = (slope * normalIntercept - normalSlope * lineIntercept) / (slope - normalSlope);
                    }
                } else {
                    if (slope == 0.0D) {
                        if ((locationManager.getFilteredX() - startX) * (locationManager.getFilteredX() - endX) <= 0.0D) {
                            onSegment = true;
                            footX = locationManager.getFilteredX();
                            footY = startY;
                        }
                    } else if (slope == Double.MAX_VALUE && (locationManager.getFilteredY() - startY) * (locationManager.getFilteredY() - endY) <= 0.0D) {
                        onSegment = true;
                        footX = startX;
                        footY = locationManager.getFilteredY();
                    }
                }
                if (onSegment) {
                    hasCandidate = true;
                    double distance = locationManager.getDistance(locationManager.getFilteredX(), locationManager.getFilteredY(), footX, footY);
                    // On equal distances the earlier segment is kept.
                    if (distance <= 5D && distance < minDist) {
                        minDist = distance;
                        nearest = segment;
                        routeSegments = segment;
                        hasTrack = true;
                    }
                }
            }
        }

        if (hasTrack) {
            double startX = ((LocationEstimator2) nearest.get(0)).latitude;
            double startY = ((LocationEstimator2) nearest.get(0)).longitude;
            double endX = ((LocationEstimator2) nearest.get(nearest.size() - 1)).latitude;
            double endY = ((LocationEstimator2) nearest.get(nearest.size() - 1)).longitude;
            double length = Math.sqrt(Math.pow(startX - endX, 2D) + Math.pow(startY - endY, 2D));
            // Projects stepSpeed, in the direction whose math angle is 90 minus getSmoothing in
            // degrees, onto the unit vector from the segment's end to its start.
            lateralSpeed = (float) (((double) stepSpeed * Math.cos((90F - locationManager.getSmoothing()) / 180F * 3.1415926535897931D) * ((startX - endX) / length) + (double) stepSpeed * Math.sin((90F - locationManager.getSmoothing()) / 180F * 3.1415926535897931D) * ((startY - endY) / length)));
            desiredAngle = (float) SAILSLocationManager.bearingBetween(startX, startY, endX, endY);
            locationManager.setStepSize(desiredAngle);
            // For a threshold between 0 and 90 degrees this holds when the heading lies within
            // regionThreshold of the segment bearing or of its reverse, because |sin| is small
            // near both.
            if (Math.abs(Math.sin(((double) locationManager.getSmoothing() - (double) desiredAngle) * 3.1415926535897931D / 180D)) < Math.sin(((double) locationManager.settings.regionThreshold * 3.1415926535897931D) / 180D)) {
                portSide = true;
            }
        }
        return portSide;
    }

    /**
     * A paused detectStep turns this flag into one whole step.
     */
    void clearPending() {
        pending = true;
    }

    /**
     * Posts message 0 to itself to run the controller's loop and keeps the tick timing (count,
     * base time, last average). It holds the controller weakly, so a queued message does nothing
     * once the controller is gone.
     */
    static class ControlHandler extends Handler {

        boolean running;

        int interval;

        long tickCount;

        long startNano;

        double lastAverage;

        private WeakReference<AutopilotController> owner;

        @Override
        public void handleMessage(Message message) {
            if (owner.get() == null) {
                return;
            }
            if (owner.get() != null) {
                AutopilotController controller = owner.get();
                controller.runControlLoop();
            }
        }

        void schedule(long delay) {
            // Removing queued message 0 first keeps at most one run pending, so calling start
            // twice does not double the loop.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        ControlHandler(AutopilotController controller) {
            running = false;
            interval = 100;
            tickCount = 0L;
            startNano = System.nanoTime();
            lastAverage = 0.0D;
            owner = new WeakReference<>(controller);
        }
    }

}
