/*
 * Turns averaged accelerometer readings into steps and moves the owner's position filter from
 * inside a self-rescheduling Android Handler loop. TickHandler only forwards each message to
 * processSample. processSample smooths the displayed position, averages and clears the
 * accelerometer sums, and then runs one or more 20 ms passes. Each pass applies the FIR filter,
 * counts half steps, derives cadence and speed, finds the nearest route line and advances the
 * position. processSample then posts the next message itself, so the loop continues only while
 * running stays true.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Self-rescheduling tick loop for step detection and line snapping.
 *
 * Each tick:
 * <ol>
 * <li>smooths the displayed position of the position filter;</li>
 * <li>if a complete floor is loaded, filters the averaged accelerometer
 *     magnitude, detects a peak/valley, and on a new step estimates speed from
 *     cadence, looks for the nearest route line and advances the position along
 *     the heading or along that line;</li>
 * <li>re-schedules itself for the next tick boundary.</li>
 * </ol>
 */
final class StepTracker {

    // ---- Filter state ----
    // FIR taps (32) for the step peak/valley detector.
    private double[] filterTaps = new double[]{0.0030, 0.2780, 0.5560, 0.8280, 1.0830, 1.3080, 1.4920, 1.6210, 1.6820,
            1.6640, 1.5600, 1.3710, 1.1020, 0.7700, 0.3940, 0.0010, -0.3820, -0.7280, -1.0180, -1.2360, -1.3780,
            -1.4450, -1.4450, -1.3920, -1.3000, -1.1830, -1.0530, -0.9180, -0.7800, -0.6380, -0.4890, -0.3260};
    /**
     * Slot in history for the next write. It is wrapped to 0 just before the write, so between
     * ticks it can equal HISTORY_SIZE.
     */
    private int sampleIndex = 0;
    /**
     * Latest convolution result, compared against plus and minus stepThreshold.
     */
    private double filterOutput = 0.0;

    // ---- Step / distance state ----
    private float stepCount = 0;
    /**
     * Set when a whole step is counted and consumed once by the movement block later in the same
     * pass, so each step moves the position at most once.
     */
    private boolean stepPending = false;
    private final int HISTORY_SIZE = 32;
    /**
     * Circular buffer of detrended magnitudes. It must be as long as filterTaps, because the
     * convolution indexes both with the same counter.
     */
    private double[] history = new double[HISTORY_SIZE];
    // Peak/valley detector flips between rising/falling.
    private boolean rising = true;

    // ---- Speed estimation coefficients ----
    private double speedScale = 24.5575;
    private double speedOffset = -0.265487;
    private double speedBias = -5.84071;
    private double baseline = 0.0;

    // ---- Cadence / motion ----
    private float cadence = 0.0f;
    private float speed = 0.0f;
    private float velocity = 0.0f;
    /**
     * Integer part of stepCount at the last whole step. A new step is only recognised when (int)
     * stepCount moves past it.
     */
    private int lastStepIndex = 0;
    /**
     * Set at construction, so the first cadence is measured from the moment the tracker was
     * created.
     */
    private long lastNanos = System.nanoTime();
    private long nowNanos;
    private float distanceSum = 0.0f;
    /**
     * Largest angle in degrees between the heading and a route line for nearLine to be set.
     * Because the test uses the absolute sine, both directions along the line qualify.
     */
    private float maxTurnDeg = 1.2f;
    private final float maxSegmentLength = 7.0f;
    float lineAngle = 0.0f;
    boolean nearLine;
    boolean lineFound;
    boolean lineCandidate;
    List<Locator> bestLine;
    private float distancePerStep = 0.0f;
    /**
     * Wall-clock milliseconds of the most recent whole step.
     */
    long lastStepTime = System.currentTimeMillis();
    /**
     * Hysteresis level: the filter output must rise above +10 and then fall below -10 before the
     * next crossing counts.
     */
    private float stepThreshold = 10.0f;
    private float strideFactor = 1.72f;
    // ---- Accelerometer sample accumulator (averaged in processSample) ----
    float accX;
    float accY;
    float accZ;
    int sampleCount = 0;

    // ---- Owning engine + self-rescheduling tick handler ----
    private PositioningEngine owner;
    private TickHandler handler = new TickHandler(this);

    StepTracker(PositioningEngine owner) {
        this.owner = owner;
    }

    /**
     * Self-rescheduling tick. {@link #start} seeds it; {@link #stop} clears
     * {@link #running} so the next callback no-ops.
     */
    static final class TickHandler extends Handler {

        boolean running = false;
        private int intervalMillis = 100;
        /**
         * Number of 20 ms slots since startNanos. The next pass is due at startNanos + tickCount *
         * 20 ms.
         */
        long tickCount = 0;
        long startNanos = System.nanoTime();
        /**
         * Last computed magnitude, reused on ticks where no accelerometer readings arrived.
         */
        double lastValue = 0.0;

        /**
         * Weak reference so a queued message does not keep the tracker alive. Once the reference
         * is cleared, queued ticks are removed and the loop ends.
         */
        private WeakReference<StepTracker> ownerRef;

        TickHandler(StepTracker owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        /**
         * Each message runs one processSample, which posts the following message itself.
         */
        public final void handleMessage(Message msg) {
            if (ownerRef.get() == null) {
                long delay = 10;
                removeMessages(0);
                return;
            }
            if (ownerRef.get() != null) {
                ownerRef.get().processSample();
            }
        }
    }

    /** Enables the tick loop. */
    final void start(int intervalMillis) {
        TickHandler tick = this.handler;
        // Removing any queued message 0 first keeps a repeated start from running two loops. The
        // first tick fires 100 ms later.
        tick.running = true;
        long delay = 100;
        tick.removeMessages(0);
        tick.sendMessageDelayed(tick.obtainMessage(0), delay);
    }

    /** Stops the tick loop; the already-queued callback no-ops. */
    final void stop() {
        // The next processSample returns before reposting, which ends the loop.
        this.handler.running = false;
    }

    /**
     * One tick: position smoothing, step detection / distance / speed,
     * line-snap classification, and re-sleep to the next tick boundary.
     */
    final void processSample() {
        // Returning here also skips the reschedule at the end, so nothing further is queued.
        if (!handler.running) {
            return;
        }

        // Position smoothing (every tick, not only on steps).
        owner.positionFilter.smoothAndNotify();

        // Tick accounting + averaging of the collected accelerometer samples.
        handler.tickCount++;
        double magnitude;
        // Example: sums (0, 0, 19.6) over 2 readings give the mean (0, 0, 9.8) and a magnitude of
        // 9.8.
        if (sampleCount == 0) {
            magnitude = handler.lastValue;
        } else {
            double meanX = accX / sampleCount;
            double meanY = accY / sampleCount;
            double meanZ = accZ / sampleCount;
            magnitude = Math.pow(meanX, 2) + Math.pow(meanY, 2) + Math.pow(meanZ, 2);
            magnitude = Math.pow(magnitude, 0.5);
            accX = accY = accZ = 0.0f;
            sampleCount = 0;
            handler.lastValue = magnitude;
        }

        // Run once per 20 ms tick, catching up on missed ticks; after falling more
        // than a second behind the schedule is reset.
        long nanos;
        while (true) {
            // Without a complete floor no steps are detected, but the timing code below still
            // reposts the tick.
            if (owner.currentFloor != null && owner.currentFloor.isComplete()) {
                // Subtracting 9.8 leaves a value near zero for a phone at rest. In the example
                // above the detrended value is 0.
                double detrended = magnitude - 9.8d;
                if (this.sampleIndex == HISTORY_SIZE) {
                    this.sampleIndex = 0;
                }
                this.history[this.sampleIndex] = detrended;
                // Tap i multiplies the sample i slots older, walking backwards through the ring,
                // so the newest sample meets filterTaps[0].
                int convIndex = this.sampleIndex;
                double conv = 0.0;
                for (int i = 0; i < HISTORY_SIZE; ++i) {
                    conv += this.filterTaps[i] * this.history[convIndex];
                    if (--convIndex == -1) {
                        convIndex = HISTORY_SIZE - 1;
                    }
                }

                this.sampleIndex++;
                this.filterOutput = conv;

                // Peak/valley detector: every threshold crossing in the alternating
                // direction counts as half a step.
                boolean crossing = false;
                // The detector alternates direction, so a full rise above +10 and fall below -10
                // yields two half steps.
                if (rising) {
                    if (this.filterOutput > stepThreshold) {
                        rising = false;
                        crossing = true;
                    }
                } else if (this.filterOutput < -stepThreshold) {
                    rising = true;
                    crossing = true;
                }

                if (crossing) {
                    this.stepCount = (float) (this.stepCount + 0.5);
                    // Crossings give stepCount 0.5, 1.0, 1.5, 2.0. Only 1.0 and 2.0 change the
                    // integer part, so every second crossing is a new step.
                    boolean newStep = this.stepCount != 0.0f && (int) this.stepCount != this.lastStepIndex;
                    if (newStep) {
                        // Cadence from inter-step interval (ns -> Hz).
                        this.nowNanos = System.nanoTime();
                        float deltaNanos = this.nowNanos - this.lastNanos;
                        // Example: a 500 ms gap is 5e8 ns, which gives a cadence of 2 Hz.
                        this.cadence = (float) (1E9 / deltaNanos);

                        // Speed estimate, affine in cadence and scaled by the stride factor.
                        this.speed = (float) (strideFactor * (speedScale * cadence + speedOffset) + speedBias + 0.0);
                        this.distanceSum += speed;  // cumulative distance
                        this.lastStepIndex = (int) this.stepCount;
                        this.lastNanos = this.nowNanos;
                        this.stepPending = true;
                        this.lastStepTime = System.currentTimeMillis();
                        // With the 2 Hz example, 78.18 / 100 * 2 is about 1.56.
                        this.distancePerStep = speed / 100.0f * cadence;
                    }
                }

                // Line-snap classification: find the nearest route line within reach.
                List<Locator> nearestWay = null;
                // These are cleared on every pass so that a line found earlier is not reused when
                // no way qualifies now.
                this.bestLine = null;
                double lineProjectionDist = 1E6;
                nearLine = false;
                lineFound = false;
                lineCandidate = false;
                if (this.owner.currentFloor != null) {
                    for (List<Locator> way : (ArrayList<List<Locator>>) owner.currentFloor.fingerprintWays) {
                        // Bits 32 or 128 keep only ways whose first locator has sampleCount 1.
                        // Bits 2 or 8 keep only those with 0. Any other flags keep every way, and
                        // the 32/128 test takes priority.
                        int flags = this.owner.modeFlags;
                        if ((flags & 32) == 32 || (flags & 128) == 128) {
                            if (way.get(0).sampleCount != 1) {
                                continue;
                            }
                        } else if ((flags & 2) == 2 || (flags & 8) == 8) {
                            if (way.get(0).sampleCount != 0) {
                                continue;
                            }
                        }

                        // Only the first and last locator define the line. Intermediate locators
                        // play no part in the geometry.
                        double endAx = way.get(0).posX;
                        double endAy = way.get(0).posY;
                        double endBx = way.get(way.size() - 1).posX;
                        double endBy = way.get(way.size() - 1).posY;

                        double slope;
                        double perpSlope;
                        // Double.MAX_VALUE marks a vertical line, and a vertical perpendicular for
                        // a horizontal one, so the axis-aligned cases below can be told apart.
                        if (endAx == endBx) {
                            slope = Double.MAX_VALUE;
                            perpSlope = 0.0;
                        } else if ((slope = (endBy - endAy) / (endBx - endAx)) == 0.0) {
                            perpSlope = Double.MAX_VALUE;
                        } else {
                            perpSlope = -1 / slope;
                        }

                        double intersectX = Double.MAX_VALUE;
                        double intersectY = Double.MAX_VALUE;
                        boolean hasIntersection = false;

                        // For axis-aligned lines, the foot of the perpendicular lies on the
                        // segment when the position is between the endpoints on the other axis,
                        // which is when the product is at most zero.
                        if (slope == Double.MAX_VALUE || slope == 0.0) {
                            if (slope == 0.0) {
                                if ((owner.positionFilter.smoothedLongitude - endAx) * (this.owner.positionFilter.smoothedLongitude - endBx) <= 0.0) {
                                    hasIntersection = true;
                                    intersectX = this.owner.positionFilter.smoothedLongitude;
                                    intersectY = endAy;
                                }
                            } else if (slope == Double.MAX_VALUE && (this.owner.positionFilter.smoothedLatitude - endAy) * (this.owner.positionFilter.smoothedLatitude - endBy) <= 0.0) {
                                hasIntersection = true;
                                intersectX = endAx;
                                intersectY = this.owner.positionFilter.smoothedLatitude;
                            }
                        } else {
                            // Intercepts of the line and of the perpendicular through the
                            // position. Solving slope*x + lineIntercept = perpSlope*x +
                            // interceptLatProj gives the foot point.
                            double interceptLatProj = this.owner.positionFilter.smoothedLatitude - perpSlope * this.owner.positionFilter.smoothedLongitude;
                            double lineIntercept = endAy - slope * endAx;

                            double perpInterceptA = endAy - perpSlope * endAx;
                            double perpInterceptB = endBy - perpSlope * endBx;

                            // These are the latitudes of the perpendiculars through each endpoint
                            // at the current longitude. The position lies between them exactly
                            // when its projection falls within the segment.
                            double sideA = perpInterceptA + perpSlope * this.owner.positionFilter.smoothedLongitude;
                            double sideB = perpInterceptB + perpSlope * this.owner.positionFilter.smoothedLongitude;

                            if ((this.owner.positionFilter.smoothedLatitude - sideA) * (this.owner.positionFilter.smoothedLatitude - sideB) <= 0.0) {
                                hasIntersection = true;
                                intersectX = (interceptLatProj - lineIntercept) / (slope - perpSlope);
                                intersectY = (interceptLatProj * slope - lineIntercept * perpSlope) / (slope - perpSlope);
                            }
                        }

                        if (hasIntersection) {
                            this.lineCandidate = true;
                            // The distance is divided by owner.scale, and only ways within 7 of
                            // those units are kept.
                            double distToLine = PositioningEngine.distanceMeters(
                                    owner.positionFilter.smoothedLongitude, owner.positionFilter.smoothedLatitude,
                                    intersectX, intersectY) / this.owner.scale;

                            // The strict less-than keeps the earlier way when two are equally
                            // close.
                            if (distToLine <= 7.0 && distToLine < lineProjectionDist) {
                                lineProjectionDist = distToLine;
                                nearestWay = way;
                                this.bestLine = way;
                                this.lineFound = true;
                            }
                        }
                    }

                    if (this.lineFound) {
                        double lx1 = nearestWay.get(0).posX;
                        double ly1 = nearestWay.get(0).posY;
                        double lx2 = nearestWay.get(nearestWay.size() - 1).posX;
                        double ly2 = nearestWay.get(nearestWay.size() - 1).posY;

                        // velocity is speed projected onto the unit vector from the last locator
                        // to the first. The code treats positionFilter.scale as a heading in
                        // degrees, and 90 - scale turns it into an angle from the x axis.
                        double segLen = Math.sqrt(Math.pow(lx1 - lx2, 2.0) + Math.pow(ly1 - ly2, 2.0));
                        this.velocity = (float) (this.speed * Math.cos((90 - this.owner.positionFilter.scale) / 180.0f * Math.PI) * ((lx1 - lx2) / segLen)
                                + this.speed * Math.sin((90 - this.owner.positionFilter.scale) / 180.0f * Math.PI) * ((ly1 - ly2) / segLen));
                        // This is the bearing from the first locator to the last, handed to the
                        // position filter as lonBias.
                        this.lineAngle = (float) PositioningEngine.bearing(lx1, ly1, lx2, ly2);
                        this.owner.positionFilter.lonBias = this.lineAngle;

                        if (Math.abs(Math.sin((this.owner.positionFilter.scale - this.lineAngle) * Math.PI / 180.0)) < Math.sin(maxTurnDeg * Math.PI / 180.0)) {
                            nearLine = true;
                        }
                    }
                }

                // A pending step is handled once and then cleared, so later passes in the same
                // catch-up loop do not move the position again.
                if (this.stepPending) {
                    this.stepPending = false;
                    if (this.stepCount != 0.0f) {
                        owner.updateNearest();
                        // Moving requires both sensors and a heading tracker past its initial
                        // phase. Otherwise the step only calls boostConfidence.
                        if (owner.hasGyroscope && owner.hasMagnetometer
                                && !owner.headingTracker.initialPhase) {
                            if (this.nearLine) {
                                // Walk along the snapped route-line direction.
                                this.owner.positionFilter.advanceAlongHeadingB((float) (-velocity / 100.0));
                            } else {
                                // Walk in the fused heading.
                                this.owner.positionFilter.advanceAlongHeading((float) (speed / 100.0));
                            }
                        } else {
                            this.owner.positionFilter.boostConfidence();
                        }
                    }
                }
            }

            // This is the time until the next 20 ms slot. Example: tickCount 10, startNanos 0 and
            // now at 190 ms give 10 ms, so the loop stops. More than 1 s behind resets the
            // schedule, and anything in between runs another catch-up pass.
            nanos = handler.tickCount * 20000000L + handler.startNanos - System.nanoTime();
            if (nanos > 3000000L) {
                break;
            } else if (nanos < -1000000000L) {
                this.handler.startNanos = System.nanoTime();
                this.handler.tickCount = 0L;
                break;
            }
            handler.tickCount++;
        }

        // The 5 ms lead wakes the loop slightly early. In the example above, 10 ms gives a delay
        // of 5 ms.
        long delay = nanos / 1000000L - 5L;
        TickHandler tick = this.handler;
        tick.removeMessages(0);
        tick.sendMessageDelayed(tick.obtainMessage(0), delay);
    }

    /**
     * Is the tick loop currently scheduled?
     */
    final boolean isRunning() {
        return handler.running;
    }
}
