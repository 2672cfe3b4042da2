package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Counts oscillation cycles in the filtered acceleration magnitude and
 * reports the resulting length per cycle to the host on a 20 ms tick.
 */
class SpeedTracker {

    // Accumulated accelerometer samples since the last tick
    float sumX, sumY, sumZ;        // Running totals accelerometer axes
    int sampleCount = 0;             // How many samples we've collected this tick

    // ===== Cycle detection on the filtered acceleration magnitude =====
    final double[] filterCoeffs = {         // 32-tap FIR filter coefficients
        0.003,
        0.278,
        0.556,
        0.828,
        1.083,
        1.308,
        1.492,
        1.621,
        1.682,
        1.664,
        1.56,
        1.371,
        1.102,
        0.77,
        0.394,
        0.001,
        -0.382,
        -0.728,
        -1.018,
        -1.236,
        -1.378,
        -1.445,
        -1.445,
        -1.392,
        -1.3,
        -1.183,
        -1.053,
        -0.918,
        -0.78,
        -0.638,
        -0.489,
        -0.326
    };
    /**
     * filter writes at writeIndex and reads backward, so coefficient 0 weights the newest sample
     * and coefficient 31 the oldest.
     */
    private int writeIndex = 0;         // Circular buffer write position
    private double filtered = 0;         // Most recent filtered acceleration
    private float cycleCount = 0;       // Number of oscillation cycles detected
    private boolean fresh = false;      // True when a new cycle was counted
    private final int windowSize = 32;  // Filter window size (matches coefficient count)
    private double[] history = new double[windowSize];  // Circular buffer of recent samples
    /**
     * Hysteresis: crossing +speedLimit after a valley and -speedLimit after a peak each count half
     * a cycle, so swings within ±speedLimit count nothing.
     */
    private boolean first = true;       // True = looking for peak, False = looking for valley
    private double gain = 27.0;         // Slope of the rate-to-length model
    private double biasA = -0.265487;   // Offset of the rate-to-length model
    private double biasB = -5.84071;    // Constant term of the length model
    double calibration = 1;  // Scale factor applied to the computed length
    double offset = 0; // Offset added to the computed length
    private float rate = 0;             // Current oscillation frequency in Hz (cycles per second)
    private float force = 0;            // Length computed for the latest cycle
    private float lateralForce = 0;     // Length projected on the nearest line
    private int lastCycle = 0;
      private float totalForce = 0;
    private long lastNanos = System.nanoTime();
    private long nowNanos;
      float bearing = 0;      // Bearing of the nearest line
     float maxBearing = 40; // Maximum heading deviation from the line bearing (in degrees)
    private final float limit = 5.0f;
    boolean onCourse;               // True if the heading is within maxBearing of the nearest line
     boolean foundLine;              // True if a line within range was found
    boolean lineSeen;               // True if the position projects onto any line

    float speed = 0;                // Length times rate of the latest cycle
    long lastTime = System.currentTimeMillis();     // Time of the latest counted cycle
     float speedLimit = 10;          // Threshold the filtered signal must cross
    float mass = 1.72f;


    DistanceMetric host;
    private UpdateHandler handler = new UpdateHandler(this);

    static class UpdateHandler extends Handler {
        boolean running = false;
        int interval = 100;
        long count = 0;
        long baseNanos = System.nanoTime();
        double lastValue = 0;

        private WeakReference<SpeedTracker> owner;

        /**
         * The weak reference keeps queued messages from holding the tracker; once it is collected,
         * ticks do nothing.
         */
        UpdateHandler(SpeedTracker owner) {
            this.owner = new WeakReference<SpeedTracker>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (owner.get() == null) {
                return;
            }
            if (owner.get() != null) {
                owner.get().pump();
            }
        }

        /**
         * Removing pending ticks keeps at most one queued.
         */
        void scheduleTick(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }

    SpeedTracker(DistanceMetric host) {
        this.host = host;
    }

    /**
     * interval delays only the first tick; pump then keeps a 20 ms cadence. baseNanos dates from
     * handler creation, so a start over 1 s later hits the rebase in pump.
     */
    void start(int interval) {
        handler.running = true;
        handler.scheduleTick(interval);
    }

    /**
     * A tick already queued still runs pump, which returns without rescheduling.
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

    /**
     * Counts a half cycle each time the filtered value crosses the threshold
     * in the expected direction
     */
    void updateSpeed() {
        boolean rising = false;        // True when the threshold was crossed
        if (first) {
            if (filtered > speedLimit) {
                first = false;
                rising = true;
            }
        } else if (filtered < -speedLimit) {
            first = true;
            rising = true;
        }
        if (rising) {
            cycleCount = cycleCount + 0.5f;
            // The integer part changes only on every second half cycle, so rate and force update
            // once per full cycle. lastNanos is not reset by resetState, so the first cycle
            // measures from construction or the previous cycle.
            if (cycleCount != 0 && (int)cycleCount != lastCycle) {
                nowNanos = System.nanoTime();
                // Cycles 0.5 s apart give rate 2, force (1.72 × (27 × 2 − 0.265487) − 5.84071 + 0)
                // × 1 ≈ 86.58, speed ≈ 1.73, and an advance of about 0.866. offset is added before
                // calibration scales it.
                rate = 1000000000 / (float)(nowNanos - lastNanos);
                force = (float)((mass*(gain*rate + biasA) + biasB + offset) * calibration);
                totalForce += force;
                lastCycle = (int)cycleCount;  // Remember this cycle
                lastNanos = nowNanos;
                fresh = true;          // We have new data to process
                lastTime = System.currentTimeMillis();
                speed = (force/100)*rate;
            }
        }
    }

    /**Run the filter on the most recent samples*/
    double filter(double input) {
        int filterIndex;
        if (this.writeIndex == windowSize) this.writeIndex = 0;
        history[this.writeIndex] = input;
        filterIndex = this.writeIndex;
        this.writeIndex = this.writeIndex + 1;
        double result = 0.0;
        for (int counter = 0; counter < windowSize; counter = counter + 1) {
            result = result + filterCoeffs[counter]*history[filterIndex];
            filterIndex = filterIndex - 1;
            if (filterIndex == -1) filterIndex = windowSize - 1;
        }
        filtered = result;
        updateSpeed();
        return filtered;
    }

    /** Fills the filter history with zeroes */
    void resetFilter() {
        for (int i = 0; i < windowSize; i++) history[i] = 0;
                       writeIndex = 0;
    }

    /** Returns the cycle count and clears the fresh flag */
    float takeCycles() {
        fresh = false;
        return cycleCount;
    }

    /**
     * Resets the cycle counting state
     */
    void resetState() {
        cycleCount = 0;
        // Lets the next pump enter the movement block, where the zero count skips all movement.
        fresh = true;
        rate = 0;
        force = 0;
        lastCycle = 0;
        totalForce = 0;
    }
    /**
     * Get current filtered acceleration value
     * @return filtered acceleration in m/s²
     */
    double getFilteredValue() {
        return filtered;
    }

    /**
     * @return length times rate of the latest cycle
     */
    float getSpeed() { return speed; }


    void pump() {
        if (!handler.running) return;

        host.positioner.prepare();
        host.refreshSensors();
        handler.count++;

        double sample;
        // Without new samples the last magnitude is reused so the filter is fed every tick.
        if (sampleCount == 0) {
            sample = handler.lastValue;
        } else {
            sample = Math.pow(Math.pow(sumX / sampleCount, 2) +
                    Math.pow(sumY / sampleCount, 2) +
                    Math.pow(sumZ / sampleCount, 2), 0.5);
            sumX = 0; sumY = 0; sumZ = 0; sampleCount = 0;
            handler.lastValue = sample;
        }

        // Catch up on missed 20 ms ticks, then schedule the next one
        long drift;
        while (true) {
            if (host.lineMap != null && host.lineMap.isLoaded()) {
                // Subtracting 9.8 centres the swing on zero so the ±speedLimit thresholds apply.
                // Every catch-up pass reuses this sample.
                filter(sample - 9.8);
                findLine();
                if (fresh) {
                    takeCycles();
                    if (cycleCount != 0) {
                        if (host.settings.headingLock) {
                            if (host.hasMode(512)) {
                                host.positioner.hold();
                            } else if (host.gyroAvailable && host.tracking) {
                                host.correctionEnabled = true;
                                host.positioner.advance((float)(force/100));
                            } else {
                                host.positioner.skip();
                            }
                        } else {
                            host.refreshMode();
                            if (host.hasMode(512)) {
                                host.positioner.hold();
                            } else if (host.lineFollowing) {
                                if (onCourse)
                                    host.positioner.advanceAlongLine((float)(-lateralForce/100));
                                else host.positioner.advance((float)(force/100));
                            } else if (host.gyroAvailable && host.tracking && !host.status.paused) {
                                if (onCourse)
                                    host.positioner.advanceAlongLine((float)(-lateralForce/100));
                                else host.positioner.advance((float)(force/100));
                            } else {
                                host.positioner.skip();
                            }
                        }
                    }
                }
            }
            // drift is how far ahead the next 20 ms slot after baseNanos lies. More than 3 ms
            // ahead ends the loop; more than 1 s behind restarts the count instead of replaying;
            // anything between runs another pass for the missed slot.
            drift = (handler.count * 20000000) + handler.baseNanos - System.nanoTime();
            if (drift > 3000000) {
                break;
            } else if (drift < -1000000000) {
                handler.baseNanos = System.nanoTime();
                handler.count = 0;
                break;
            }
            handler.count++;
        }
        // Delay in ms, 5 ms early: drift of 18 ms schedules 13 ms.
        handler.scheduleTick(drift / 1000000 - 5);
    }

    /**
     * @return true if periodic updates are running
     */
    boolean isRunning() {
        return handler.running;
    }

    // ===== Line finding =====

    List<GeoPoint2> trackLine;  // The nearest line within range, or null
    /**
     * Treats each line as the straight segment from its first to last point and keeps the closest
     * whose perpendicular foot from the position lies on the segment within 5; ties keep the
     * earlier line. Flags are cleared first, so all stay false without lines.
     */
    boolean findLine() {
        trackLine = null;
        double cd = 1000000;
        onCourse = false;
        foundLine = false;
        lineSeen = false;

        if (host.lineMap == null || host.lineMap.lines == null) return onCourse;
        for (List<GeoPoint2> l : host.lineMap.lines) {
            if (l.size() < 1) {
                // Skip empty lines
            } else {
                // Modes 32 or 128 keep lines whose first point has kind 1, modes 2 or 8 kind 0;
                // other modes keep all.
                if (host.hasMode(32) || host.hasMode(128)) {
                    if (l.get(0).kind != 1) continue;
               } else if (host.hasMode(2) || host.hasMode(8)) {
                    if (l.get(0).kind != 0) continue;
                }
                double x0 = l.get(0).x;
                double y0 = l.get(0).y;
                double x1 = l.get(l.size()-1).x;
                double y1 = l.get(l.size()-1).y;
                double m0;
                double m1;
                // MAX_VALUE marks a vertical segment's slope, or a horizontal segment's
                // perpendicular slope; each gets its own branch.
                if (x0 ==  x1) {
                    m0 = Double.MAX_VALUE;
                    m1 = 0;
                } else if ((y1-y0)/(x1-x0) == 0) {
                    m0 = (y1-y0)/(x1-x0); // slope of the segment
                    m1 = Double.MAX_VALUE;
                } else {
                    m0 = (y1-y0)/(x1-x0); // slope of the segment
                    m1 = -1/m0;
                }
                double xi = Double.MAX_VALUE;
                double yi = Double.MAX_VALUE;
                boolean crossing = false;
                if (m0 != Double.MAX_VALUE && m0 != 0) {
                    double b0 = y0 - m0*x0; // y-intercept of the line through the segment
                    double b1 = host.positionY() - m1*host.positionX(); // y-intercept of the perpendicular through the current position
                    double b2 = y0 - m1*x0; // y-intercept of the perpendicular through the start point
                    double b3 = y1 - m1*x1; // y-intercept of the perpendicular through the end point
                    double b4 = m1*host.positionX() + b2;
                    double b5 = m1*host.positionX() + b3;
                    // b4 and b5 are the endpoint perpendiculars' y at the position's x. Segment
                    // (0,0)-(10,10) with position (2,4) gives m1 -1, b1 6, foot (3,3), distance
                    // about 1.41.
                    if (((host.positionY()-b4)*(host.positionY()-b5)) <= 0) {  // position lies between the perpendiculars through the end points
                        xi = (b1 - b0)/(m0 - m1);
                        yi = (m0*b1 - m1*b0)/(m0 - m1);  // (xi,yi) is the foot of the perpendicular from the current position
                        crossing = true;
                    }
                } else if (m0 == 0) {
                    if ((host.positionX()-x0)*(host.positionX()-x1) <= 0) {     // position lies between the end points in x
                        xi = host.positionX();
                        yi = y0;
                        crossing = true;
                    }
                } else if (m0 == Double.MAX_VALUE) {
                    if ((host.positionY()-y0)*(host.positionY()-y1) <= 0) {     // position lies between the end points in y
                        xi = x0;
                        yi = host.positionY();
                        crossing = true;
                    }
                }
                if (crossing) {
                    lineSeen = true;
                    double d1 = host.distance(host.positionX(), host.positionY(), xi, yi); // distance from the current position to (xi, yi)
                    if (d1 <= 5) {                    // Only consider lines within a distance of 5
                        if (d1 < cd)
                        {
                            cd = d1;
                            trackLine = l;
                            foundLine = true;
                        }
                    }
                }
          }
        }

        if (foundLine) {
            double x0 = trackLine.get(0).x;
            double y0 = trackLine.get(0).y;
            double x1 = trackLine.get(trackLine.size()-1).x;
            double y1 = trackLine.get(trackLine.size()-1).y;
            double d = Math.sqrt(Math.pow(x0-x1, 2)+Math.pow(y0-y1,2));
            // (cos(90-h), sin(90-h)) is the heading as a unit vector; this projects force onto the
            // direction from the last point to the first, and pump negates it to move toward the
            // last point. Coinciding end points make d zero and the result NaN.
            lateralForce = (float)((force*Math.cos((90.0f - host.heading())/180*Math.PI)*((x0 - x1)/d) +
                    force*Math.sin((90.0f - host.heading())/180*Math.PI)*((y0 - y1)/d)));
            bearing = (float) DistanceMetric.bearing(x0, y0, x1, y1);
            host.setLineBearing(bearing);
            // sin ignores a 180 flip, so a reversed heading also counts: heading 200 against
            // bearing 10 gives |sin| 0.17, under sin 40 ≈ 0.64.
            if (Math.abs(Math.sin((host.heading()-bearing)*Math.PI/180)) < Math.sin(maxBearing*Math.PI/180)) onCourse = true;
        }
        return onCourse;
    }

}
