package com.fenrovia.engine;

import java.util.List;

/**
 * The host of the 005 engine's motion classes ({@link SpeedTracker}, {@link AutoPilot},
 * {@link DbscanClusterer}): the location manager of that generation as those classes see it.
 * No location manager of the 005 generation is in the tree, so the host-side behaviour stays abstract;
 * what the callers read as plain state is held here.
 */
abstract class DistanceMetric {
    boolean tracking;            // locating is running
    boolean gyroAvailable;       // the device has a gyroscope
    boolean correctionEnabled;   // heading snapping to the path is enabled
    boolean lineFollowing;       // steps follow the nearest guide line

    final Orientation orientation = new Orientation();
    final Settings settings = new Settings();
    final Status status = new Status();
    LineMap lineMap = null;
    Positioner positioner = null;

    /** Compass heading as the orientation sensors give it, in degrees. */
    static class Orientation {
        float heading;
    }

    static class Settings {
        boolean headingLock;
    }

    static class Status {
        boolean paused;
    }

    /** Guide lines of the current floor. */
    static class LineMap {
        List<List<GeoPoint2>> lines = null;

        boolean isLoaded() {
            return lines != null;
        }
    }

    /** Moves the estimated position by the steps {@link SpeedTracker} detects. */
    interface Positioner {
        void prepare();

        void advance(float length);

        void advanceAlongLine(float length);

        void hold();

        void skip();
    }

    /** Bearing from (x0, y0) to (x1, y1) in degrees clockwise from north (x = longitude, y = latitude). */
    static double bearing(double x0, double y0, double x1, double y1) {
        return Math.toDegrees(Math.atan2((x1 - x0) * Math.cos(Math.toRadians(y1)), y1 - y0));
    }

    abstract double distance(double x0, double y0, double x1, double y1);

    abstract boolean hasMode(int mode);

    abstract float heading();

    abstract double positionX();

    abstract double positionY();

    abstract void refreshMode();

    abstract void refreshSensors();

    abstract void setLineBearing(float bearing);
}
