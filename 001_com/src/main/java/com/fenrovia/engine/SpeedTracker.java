/*
 * Turns accelerometer readings into step events and step lengths, then moves the position through
 * the location manager's position updater. A Handler loop calls runUpdate on a 20 ms schedule.
 * Each pass takes the mean of the samples gathered by accumulate, uses its magnitude minus 9.8 as
 * input to a 32-tap FIR filter, and finds steps in the output by threshold crossings, or takes
 * them from markStopped events. A step rate and step length follow from each whole step.
 * findSegment then matches the position to a nearby map segment, and that choice selects which
 * step method of the position updater runs.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

// Step counting and speed estimation.  Driven by a {@link UpdateHandler}.
class SpeedTracker {
    // FIR filter coefficients
    final double[] FILTER_COEFFS = {
            0.003, 0.278, 0.556, 0.828,
            1.083, 1.308, 1.492, 1.621,
            1.682, 1.664, 1.56, 1.371,
            1.102, 0.77, 0.394, 0.001,
            -0.382, -0.728, -1.018, -1.236,
            -1.378, -1.445, -1.445, -1.392,
            -1.3, -1.183, -1.053, -0.918,
            -0.78, -0.638, -0.489, -0.326};

    /**
     * Ring-buffer slot that the next filterSample call writes; it is wrapped to 0 before the
     * write, never after.
     */
    private int writeIndex = 0;
    private double[] sampleBuffer = new double[32];
    private final int windowSize = 32;

    private boolean rising = true;                   //Rising (true) vs falling (false) half-cycle
    private double gainA = 20.5;                     // Calibration constants for step rate -> step length
    private double gainB = -0.265487;
    private double gainC = -5.84071;
    double scaleB = 1;

    double offsetC = 0;
    private float speedAccum;
    float speedRaw;                         // Direction of the matched segment
    float speedLimit = (float) 55;
    boolean flagF;
    boolean flagG;
    boolean flagH;
    float weightL = 10;                             // hysteresis threshold for step detection
    float weightM = (float) 1.8;
    float speedEstimate;
    long lastTimestamp = System.currentTimeMillis();
    int sampleCount = 0;
    List<PathNode> segments;                   // Matched path segment
    boolean stopped = false;

    // aggregate step and speed data
    private float speedValue;                       // Step count (half-step increments)
    private boolean speedFresh = false;             // Has a new step been produced since last read?
    private float rateA = 0;
    private float speedDelta = 0;
    private float accelSum;
    private int lastCount = 0;
    private long lastEventTime;
    private long eventTime;

    SAILSLocationManager locationManager;
    float sumX;                              // Vector sum
    float sumY;
    float sumZ;

    private UpdateHandler updater;
    private final float minSpeed = 5;

    /**
     * lastEventTime starts at construction, so the first step rate is measured from construction
     * time.
     */
    SpeedTracker(SAILSLocationManager parent) {
        lastEventTime = System.nanoTime();
        speedDelta = 0;
        speedRaw = 0;
        speedValue = 0;
        rateA = 0;
        updater = new UpdateHandler(this);
        locationManager = parent;
        stopped = false;
    }

    /**
     * freq is used directly as the delay in milliseconds before the first tick; the later 20 ms
     * grid is counted from the handler's nextTime.
     */
    void startSampling(int freq) {
        this.updater.running = true;
        this.updater.scheduleNext(freq);
    }

    void stopSampling() {
        // Only clears the flag; the next runUpdate returns early and schedules nothing more, which
        // ends the loop.
        this.updater.running = false;
    }

    /**
     * Accumulates a single accelerometer reading into the running vector sum.
     */
    void accumulate(float x, float y, float z) {
        // The sums are averaged and cleared by runUpdate once per tick, so any number of samples
        // between ticks counts as one reading.
        sumX += x;
        sumY += y;
        sumZ += z;
        sampleCount++;
    }


    /**
     * Detects half-steps by tracking crossings of the filtered accelerometer
     * signal over +-weightL, or takes them from an external step signal.
     *
     * <p>After each new whole step, computes the step rate
     * and applies the empirical formula to estimate step length.</p>
     */
    void updateRate() {
        boolean zeroCross = false;

        // With an external detector, the stopped flag set by markStopped is taken once and
        // cleared, so each event counts exactly once.
        if (locationManager.useStepDetector) {
            zeroCross = stopped;
            stopped = false;
        } else {
            // Hysteresis: a value must climb above +weightL, then fall below -weightL, before the
            // next half-step. Values 12, 5, -11 give two half-steps; 12, 5, 8 give one.
            if (rising) {
                if (this.filteredValue > weightL) {
                    rising = false;
                    zeroCross = true;
                }
            } else {
                if (this.filteredValue < -weightL) {
                    rising = true;
                    zeroCross = true;
                }
            }
        }

        if (zeroCross) {
            if (locationManager.useStepDetector) {
                speedValue += 1;
            } else {
                speedValue += 0.5;
            }

            // With half-step increments (0.5, 1.0, 1.5, 2.0) this is true only at 1.0, 2.0 and so
            // on, so one rate and length is computed per full cycle. With detector events (+1) it
            // is true on every event.
            if (speedValue != 0 && (int) speedValue != lastCount) {
                eventTime = System.nanoTime();
                long nsElapsed = eventTime - lastEventTime;

                // Whole steps per second from the gap between whole steps; a 0.5 s gap gives 2.0.
                rateA = (float) (1E09 / (float) nsElapsed);

                // With rateA 2.0 and the defaults: 20.5*2 - 0.265487 = 40.7345, times 1.8 =
                // 73.3221, minus 5.84071 = 67.4814, plus offsetC 0, times scaleB 1 = 67.48.
                // runUpdate passes this divided by 100 (0.675) to the position updater.
                speedDelta = (float) (scaleB * (weightM * (gainA * rateA + gainB) + gainC + offsetC));

                speedAccum += speedDelta;

                lastCount = (int) speedValue;
                lastEventTime = eventTime;

                speedFresh = true;

                lastTimestamp = System.currentTimeMillis();

                // With the numbers above, 67.48 / 100 * 2.0 = 1.35. It changes only when a whole
                // step is counted.
                speedEstimate = speedDelta / 100 * rateA;
            }
        }
    }

    /**
     * Feeds one sample through the 32-tap FIR filter and returns the filtered value.
     */
    double filterSample(double input) {
        if (writeIndex == windowSize) writeIndex = 0;

        sampleBuffer[writeIndex] = input;

        double sum = 0;
        // Convolution: coefficient i multiplies the sample written i calls ago, walking backwards
        // with wrap. At writeIndex 2 the reads go 2, 1, 0, 31, 30 and so on down to 3.
        int read = writeIndex;

        for (int i = 0; i < windowSize; i++) {
            sum += FILTER_COEFFS[i] * sampleBuffer[read];
            read--;
            if (read == -1) read = windowSize - 1;
        }

        writeIndex++;
        // Must be stored before updateRate, which reads filteredValue to find crossings.
        this.filteredValue = sum;
        updateRate();
        return filteredValue;
    }

    /**
     * Zeroes the history so old samples add nothing to the next 32 outputs.
     */
    void clearBuffer() {
        for (int i = 0; i < windowSize; i++) {
            sampleBuffer[i] = 0;
        }
        writeIndex = 0;
    }

    /**
     * Dequeue operation - retrieves the step count and clears the "fresh" flag.
     *
     * @return the step count
     */
    float consumeSpeed() {
        // Returns the running total, not a count since the last read.
        speedFresh = false;
        return speedValue;
    }

    private double filteredValue = 0;

    void resetSpeed() {
        speedValue = 0;
        // Marks the count fresh so the next tick consumes it; with a total of 0, no step is taken.
        speedFresh = true;
        rateA = 0;
        speedDelta = 0;
        lastCount = 0;
        speedAccum = 0;
    }

    double getFilteredValue() {
        return filteredValue;
    }

    float getSpeed() {
        return speedEstimate;
    }

    void runUpdate() {
        if (!updater.running) {
            return;
        }

        // The position updater and the location manager are refreshed on every tick, before any
        // step is processed, even when the map is not loaded.
        this.locationManager.positionUpdater.update();

        this.locationManager.refresh();

        UpdateHandler listener = updater;

        listener.tickCount++;

        double accelValue;
        // When no samples arrived since the last tick, the previous magnitude is reused so the
        // filter still gets one input per tick.
        if (sampleCount == 0) {
            accelValue = listener.lastValue;
        } else {
            // Magnitude of the mean vector: sums (0, 0, 98) over 10 samples give a mean of (0, 0,
            // 9.8), so 9.8 here and 0 after the 9.8 offset below.
            accelValue = Math.pow(Math.pow(sumX / sampleCount, 2) +
                            Math.pow(sumY / sampleCount, 2) +
                            Math.pow(sumZ / sampleCount, 2),
                    0.5);

            this.sumX = 0;
            this.sumY = 0;
            this.sumZ = 0;
            this.sampleCount = 0;

            listener.lastValue = accelValue;
        }

        long sleep;

        // Each pass handles one 20 ms slot. When the loop is behind schedule it runs the same
        // reading again for each slot it missed, so the filter timing stays regular.
        while (true) {
            MapDatabase mapDatabase = this.locationManager.mapDatabase;

            if (mapDatabase != null && mapDatabase.isLoaded()) {
                filterSample(accelValue - 9.8);

                findSegment();

                // Set by updateRate only on a whole step (or by resetSpeed), so the step methods
                // run at most once per counted step.
                if (speedFresh) {
                    consumeSpeed();

                    if (speedValue != 0) {
                        if (this.locationManager.routeMode.enabled) {
                            if (!this.locationManager.hasFlag(512)) {
                                if (this.locationManager.hasGyroscope &&
                                        this.locationManager.hasCompass) {
                                    // Enables HeadingController.tick to call evaluateCourse; it is
                                    // set only on this route-mode path with both sensors.
                                    this.locationManager.stepsDetected = true;
                                    this.locationManager.positionUpdater.step((float) (speedDelta / 100.0));
                                } else {
                                    this.locationManager.positionUpdater.stepWithoutHeading();
                                }
                            } else {
                                this.locationManager.positionUpdater.stepInPlace();
                            }
                        } else {
                            this.locationManager.prepareStep();

                            if (!this.locationManager.hasFlag(512)) {
                                if (!this.locationManager.forcePathMode &&
                                        !this.locationManager.pathModeActive) {
                                    if (!this.locationManager.hasCompass) {
                                        this.locationManager.positionUpdater.stepWithoutHeading();
                                    } else {
                                        // flagF comes from findSegment in the same pass. When the
                                        // heading agrees with a nearby segment, the step is
                                        // projected onto that segment instead of following the
                                        // heading.
                                        if (flagF) {
                                            this.locationManager.positionUpdater.stepAlongPath((float) (-accelSum / 100.0));
                                        } else {
                                            this.locationManager.positionUpdater.step((float) (speedDelta / 100.0));
                                        }
                                    }
                                } else {
                                    if (flagF) {
                                        this.locationManager.positionUpdater.stepAlongPath((float) (-accelSum / 100.0));
                                    } else {
                                        this.locationManager.positionUpdater.step((float) (speedDelta / 100.0));
                                    }
                                }
                            } else {
                                this.locationManager.positionUpdater.stepInPlace();
                            }
                        }
                    }
                }
            }

            // Time left until slot tickCount. With tickCount 50 the target is nextTime + 1 s; at
            // nextTime + 0.99 s the result is 10 ms.
            sleep = listener.nextTime +
                    listener.tickCount * 20000000L -
                    System.nanoTime();

            if (sleep > 3000000) {
                break;
            }

            // More than 1 s behind: the grid restarts at now, with no further catch-up.
            if (sleep < -1000000000) {
                updater.nextTime = System.nanoTime();
                updater.tickCount = 0;
                break;
            }

            updater.tickCount++;
        }

        // Converts to milliseconds with a 5 ms margin, so 10 ms becomes 5 ms. Handler treats a
        // negative delay as zero, so a sleep between 3 and 5 ms runs the next tick at once.
        updater.scheduleNext(sleep / 1000000 - 5);
    }

    boolean isSampling() {
        return updater.running;
    }

    /**
     * Finds the map segment that best matches the device's current position and heading.
     * Sets {@link #flagF} if a viable match is found.
     *
     * @return the updated value of {@link #flagF}
     */
    boolean findSegment() {
        // All results are reset first, so a failed search leaves no stale match or flags.
        List bestMatch = null;
        this.segments = null;

        double closestDist = 1000000;
        this.flagF = false;
        this.flagG = false;
        this.flagH = false;

        MapDatabase mapDatabase = this.locationManager.mapDatabase;
        if (mapDatabase == null) {
            return this.flagF;
        }

        List segmentGroups = mapDatabase.segmentGroups;
        if (segmentGroups == null) {
            return this.flagF;
        }

        for (List group : (List<List>) segmentGroups) {
            List segment = group;

            if (segment.size() < 1) continue;

            // Filter by travel direction
            boolean directionOK = locationManager.hasFlag(32) || locationManager.hasFlag(128)
                    ? ((PathNode) segment.get(0)).direction == 1
                    : !((locationManager.hasFlag(2) || locationManager.hasFlag(8))
                    && ((PathNode) segment.get(0)).direction != 0);

            // When flag 32 or 128 is set, only segments whose first node has direction 1 pass.
            // Otherwise, when flag 2 or 8 is set, only direction 0 passes. With none of these set,
            // every segment passes.
            if (!directionOK) continue;

            // Only the first and last nodes are used, so each group is treated as one straight
            // line between them.
            double x1 = ((PathNode) segment.get(0)).x;
            double y1 = ((PathNode) segment.get(0)).y;
            double x2 = ((PathNode) segment.get(segment.size() - 1)).x;
            double y2 = ((PathNode) segment.get(segment.size() - 1)).y;

            double segSlope;
            double seg2Slope;

            // Vertical line: the slope is stored as a MAX_VALUE marker and the perpendicular is
            // horizontal.
            if (x1 == x2) {
                segSlope = Double.MAX_VALUE;
                seg2Slope = 0;
            } else {
                segSlope = (y2 - y1) / (x2 - x1);
                if (segSlope != 0) {
                    seg2Slope = -1 / segSlope;
                } else {
                    seg2Slope = Double.MAX_VALUE;
                }
            }

            double projX = Double.MAX_VALUE;
            double projY = Double.MAX_VALUE;
            boolean intersects = false;

            // Calculate the nearest point on the current segment
            if (segSlope != Double.MAX_VALUE && segSlope != 0) {
                // The foot of the perpendicular is the intersection of y = m*x + intercept1 and y
                // = m'*x + intercept2, where m' = -1/m.
                double intercept1 = y1 - segSlope * x1;
                double intercept2 = locationManager.getY() - seg2Slope * locationManager.getX();

                double p1 = y1 - seg2Slope * x1;
                double p2 = y2 - seg2Slope * x2;
                double p3 = p1 + seg2Slope * locationManager.getX();
                double p4 = p2 + seg2Slope * locationManager.getX();

                // p3 and p4 are the perpendiculars through the two endpoints, taken at the
                // position's x; the position's y lying between them means the foot is inside the
                // segment. For (0,0)-(10,10) and position (6,4): p3 = -6, p4 = 14, the product is
                // -100, and the foot is (5, 5).
                if ((locationManager.getY() - p3) * (locationManager.getY() - p4) <= 0) {
                    intersects = true;
                    projX = (intercept2 - intercept1) / (segSlope - seg2Slope);
                    projY = (segSlope * intercept2 - seg2Slope * intercept1) / (segSlope - seg2Slope);
                }
            } else if (segSlope == 0) {
                if ((locationManager.getX() - x1) * (locationManager.getX() - x2) <= 0) {
                    projX = locationManager.getX();
                    projY = y1;
                    intersects = true;
                }
            } else if (segSlope == Double.MAX_VALUE
                    && (locationManager.getY() - y1) * (locationManager.getY() - y2) <= 0) {
                projX = x1;
                projY = locationManager.getY();
                intersects = true;
            }

            double dist;

            if (intersects) {
                // Records that some segment has its foot in range, whatever the distance.
                this.flagH = true;
                dist = this.locationManager.distance(this.locationManager.getX(), this.locationManager.getY(), projX, projY);
                // Keeps the nearest segment within 5 units; a tie keeps the earlier segment.
                if (dist <= 5.0 && dist < closestDist) {
                    closestDist = dist;
                    this.segments = segment;
                    this.flagG = true;
                    bestMatch = segment;
                }
            }
        }

        if (this.flagG) {
            // Unit vector from end to start, dotted with the heading vector (sin h, cos h). For
            // heading 0 on a segment from (0,0) to (0,10), accelSum = -speedDelta, so the caller's
            // -accelSum/100 moves forward by the step length.
            double vx = startXOf(bestMatch) - endXOf(bestMatch);
            double vy = startYOf(bestMatch) - endYOf(bestMatch);
            double dist = Math.sqrt(Math.pow(vx, 2) + Math.pow(vy, 2));

            accelSum = (float) (speedDelta * Math.cos((90.0F - this.locationManager.getHeading()) / 180.0F * 3.141592653589793) * (vx / dist) + speedDelta * Math.sin((90.0F - this.locationManager.getHeading()) / 180.0F * 3.141592653589793) * (vy / dist));
            speedRaw = (float) SAILSLocationManager.angleBetween(startXOf(bestMatch),
                    startYOf(bestMatch),
                    endXOf(bestMatch),
                    endYOf(bestMatch));
            // The path direction is published for any segment within range, even when the heading
            // test below fails.
            this.locationManager.setPathDirection(speedRaw);

            // Accept the segment if the heading is within speedLimit degrees of its line
            double crossRatio = Math.sin((locationManager.getHeading() - speedRaw) * Math.PI / 180);
            if (Math.abs(crossRatio) < Math.sin(speedLimit * Math.PI / 180)) {
                flagF = true;
            }
        }

        return this.flagF;
    }

    void markStopped() {
        stopped = true;
    }

    /**
     * These helpers need a non-empty list; findSegment skips empty groups before calling them.
     */
    private static double startXOf(List<PathNode> segment) {
        return ((PathNode) segment.get(0)).x;
    }

    private static double startYOf(List<PathNode> segment) {
        return ((PathNode) segment.get(0)).y;
    }

    private static double endXOf(List<PathNode> segment) {
        return ((PathNode) segment.get(segment.size() - 1)).x;
    }

    private static double endYOf(List<PathNode> segment) {
        return ((PathNode) segment.get(segment.size() - 1)).y;
    }

    // High precision timer loop backed by Handler.sendMessageDelayed.
    static class UpdateHandler extends Handler {
        boolean running = false;
        int intervalMs = 100;
        long tickCount = 0;
        long nextTime = System.nanoTime();
        double lastValue = 0;
        /**
         * The tracker is held only weakly; once it is collected, handleMessage does nothing and no
         * new tick is scheduled.
         */
        private WeakReference<SpeedTracker> trackerRef;

        UpdateHandler(SpeedTracker ref) {
            trackerRef = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            if (trackerRef.get() == null) {
                return;
            }

            if (trackerRef.get() != null) {
                SpeedTracker sd = trackerRef.get();
                sd.runUpdate();
            }
        }

        void scheduleNext(long sleepTime) {
            // Removing any pending tick keeps at most one message queued, so calling startSampling
            // again does not start a second loop.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), sleepTime);
        }
    }
}
