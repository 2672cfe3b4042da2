package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * Path-loss based position estimation from a window of beacon readings.
 *
 * <p>For each group of four beacons, a {@link PathLossModel} ring is built for
 * every pair of them. The point with the lowest weighted ring distance is
 * searched in pixel coordinates, converted to longitude / latitude via the
 * Mercator projection and fed into the engine's position filter.
 */
final class PositionEstimator {

    /** Index of the observation window used for the fit. */
    int index;

    /** Groups of four beacon indices fitted together. */
    private List<List<Integer>> indexGroups;

    private ArrayList lines;
    private ArrayList points;

    /** Path-loss models of the current fit. */
    private ArrayList segments;

    boolean fitted;
    public boolean stable;

    /** Last fused longitude / latitude. */
    private double lastLongitude;
    private double lastLatitude;

    /** True after the first estimate has been folded into the filter. */
    boolean seeded;
    boolean ready = false;

    FloorMap trackerState;
    PositioningEngine owner;

    private ArrayList cachedPoints;
    private ArrayList sampleBuffer;

    /** Smoothing window passed to the position filter. */
    private int smoothingWindow;

    PositionEstimator(PositioningEngine owner) {
        List<List<Integer>> groups = new ArrayList<>();
        List<Integer> group = new ArrayList<>();
        group.add(Integer.valueOf(0));
        group.add(Integer.valueOf(1));
        group.add(Integer.valueOf(2));
        group.add(Integer.valueOf(3));
        groups.add(group);
        this.indexGroups = groups;

        this.lines = new ArrayList<>();
        this.points = new ArrayList<>();
        this.segments = new ArrayList<>();
        this.fitted = false;
        this.stable = false;
        this.seeded = false;
        this.cachedPoints = new ArrayList<>();
        this.sampleBuffer = new ArrayList<>();

        this.owner = owner;
    }

    /**
     * Path-loss based position estimation over the buffered observation windows.
     *
     * @param signalWindow per-window lists of beacon readings
     * @return {@code true} if a fit was produced, {@code false} if the
     * observation set is empty or no valid fit was possible
     */
    final boolean estimatePosition(List<List<BeaconState>> signalWindow) {
        double sumLongitude = 0.0d;
        double sumLatitude = 0.0d;
        this.segments.clear();
        boolean fitFound = false;
        this.smoothingWindow = 5;
        int fitCount = 0;
        if (signalWindow.size() == 0) {
            return false;
        }

        for (List<Integer> group : indexGroups) {
            if (signalWindow.get(index).size() >= group.size()
                    && signalWindow.get(index).size() >= group.get(3).intValue() + 1) {
                BeaconState corner0 = signalWindow.get(index).get(group.get(0));
                BeaconState corner1 = signalWindow.get(index).get(group.get(1));
                BeaconState corner2 = signalWindow.get(index).get(group.get(2));
                BeaconState corner3 = signalWindow.get(index).get(group.get(3));
                double x0 = corner0.pixelX;
                double y0 = corner0.pixelY;
                double x1 = corner1.pixelX;
                double y1 = corner1.pixelY;
                double x2 = corner2.pixelX;
                double y2 = corner2.pixelY;
                double x3 = corner3.pixelX;
                double y3 = corner3.pixelY;
                double rssi0 = corner0.getSmoothed();
                double rssi1 = corner1.getSmoothed();
                double rssi2 = corner2.getSmoothed();
                double rssi3 = corner3.getSmoothed();

                // One path-loss model per beacon pair: the four sides and both diagonals.
                PathLossModel side01 = new PathLossModel(x0, y0, x1, y1, rssi0, rssi1);
                PathLossModel side12 = new PathLossModel(x1, y1, x2, y2, rssi1, rssi2);
                PathLossModel side23 = new PathLossModel(x2, y2, x3, y3, rssi2, rssi3);
                PathLossModel side30 = new PathLossModel(x3, y3, x0, y0, rssi3, rssi0);
                PathLossModel diagonal02 = new PathLossModel(x0, y0, x2, y2, rssi0, rssi2);
                PathLossModel diagonal13 = new PathLossModel(x1, y1, x3, y3, rssi1, rssi3);
                this.segments.add(side01);
                this.segments.add(side12);
                this.segments.add(side23);
                this.segments.add(side30);
                this.segments.add(diagonal02);
                this.segments.add(diagonal13);

                double estimateX = (x0 + x1 + x2 + x3) / 4.0d;
                double estimateY = (y0 + y1 + y2 + y3) / 4.0d;
                int iterations = 0;

                // Starting at the centroid, step towards the minimum of the weighted RMS
                // ring distance using finite differences of one pixel.
                while (true) {
                    double pointY = estimateY;
                    double pointX = estimateX;
                    double errCenter = 0.0d;
                    double errPlusX = 0.0d;
                    double errMinusX = 0.0d;
                    double errPlusY = 0.0d;
                    double errMinusY = 0.0d;
                    int weightSum = 0;
                    for (PathLossModel model : (List<PathLossModel>) this.segments) {
                        // Stronger signals weigh more.
                        int weight = 1;
                        for (int k = 0; k < 2; k++) {
                            double rssi = model.endpoints[k];
                            if (rssi > -80.0d && rssi <= -70.0d) {
                                weight *= 3;
                            } else if (rssi > -70.0d && rssi <= -60.0d) {
                                weight *= 6;
                            } else if (rssi > -60.0d && rssi <= -50.0d) {
                                weight *= 13;
                            } else if (rssi > -50.0d && rssi <= -40.0d) {
                                weight *= 32;
                            } else if (rssi > -40.0d && rssi <= -30.0d) {
                                weight *= 81;
                            } else if (rssi > -30.0d && rssi <= -20.0d) {
                                weight *= 190;
                            } else if (rssi > -20.0d && rssi <= -10.0d) {
                                weight *= 510;
                            } else if (rssi > -10.0d && rssi <= 0.0d) {
                                weight *= 980;
                            }
                        }
                        errCenter += weight * Math.pow(model.ringDistance(pointX, pointY), 2.0d);
                        errPlusX += weight * Math.pow(model.ringDistance(pointX + 1.0d, pointY), 2.0d);
                        errMinusX += weight * Math.pow(model.ringDistance(pointX - 1.0d, pointY), 2.0d);
                        errPlusY += weight * Math.pow(model.ringDistance(pointX, pointY + 1.0d), 2.0d);
                        errMinusY += weight * Math.pow(model.ringDistance(pointX, pointY - 1.0d), 2.0d);
                        weightSum += weight;
                    }

                    double rms = Math.sqrt(errCenter / weightSum);
                    double rmsPlusX = Math.sqrt(errPlusX / weightSum);
                    double rmsMinusX = Math.sqrt(errMinusX / weightSum);
                    double rmsPlusY = Math.sqrt(errPlusY / weightSum);
                    double rmsMinusY = Math.sqrt(errMinusY / weightSum);
                    double slopePlusX = rmsPlusX - rms;
                    double slopeMinusX = rms - rmsMinusX;
                    double slopePlusY = rmsPlusY - rms;
                    double slopeMinusY = rms - rmsMinusY;
                    double curvatureX = 30.0d * (slopePlusX - slopeMinusX);
                    double curvatureY = 30.0d * (slopePlusY - slopeMinusY);
                    double nextX = pointX;
                    double nextY = pointY;
                    if (slopePlusX * slopeMinusX > 0.0d && slopePlusY * slopeMinusY > 0.0d) {
                        nextX = pointX - slopePlusX / curvatureX;
                        nextY = pointY - slopePlusY / curvatureY;
                    } else if (slopePlusX * slopeMinusX > 0.0d && slopePlusY * slopeMinusY <= 0.0d) {
                        nextX = pointX - slopePlusX / curvatureX;
                        nextY = pointY;
                    } else if (slopePlusX * slopeMinusX <= 0.0d && slopePlusY * slopeMinusY > 0.0d) {
                        nextX = pointX;
                        nextY = pointY - slopePlusY / curvatureY;
                    }

                    // Stop at a minimum, on a flat error surface or after 500 steps.
                    if (slopePlusX * slopeMinusX <= 0.0d && slopePlusY * slopeMinusY <= 0.0d
                            || Math.abs(slopePlusX) < 0.02d && Math.abs(slopeMinusX) < 0.02d
                            && Math.abs(slopePlusY) < 0.02d && Math.abs(slopeMinusY) < 0.02d
                            || iterations > 500) {
                        double longitude = MercatorProjection.pixelXToLongitude(estimateX, (byte) 22);
                        double latitude = MercatorProjection.pixelYToLatitude(estimateY, (byte) 22);
                        if (Math.abs(longitude) < 180.0d && Math.abs(latitude) < 90.0d) {
                            sumLongitude += longitude;
                            sumLatitude += latitude;
                            fitFound = true;
                            fitCount++;
                            break;
                        }
                        break;
                    }
                    estimateX = nextX;
                    estimateY = nextY;
                    iterations++;
                }
            }
        }

        if (fitCount == 0) {
            return false;
        }
        this.owner.mapX = sumLongitude / fitCount;
        this.owner.mapY = sumLatitude / fitCount;

        if (!this.seeded) {
            this.lastLongitude = this.owner.mapX;
            this.lastLatitude = this.owner.mapY;
        }

        if (this.lastLongitude != this.owner.mapX && this.lastLatitude != this.owner.mapY) {
            if (System.currentTimeMillis() - this.owner.stepDetector.lastStepTime < 1500L) {
                this.owner.headingTracker.windTarget = PositioningEngine.bearing(this.lastLongitude, this.lastLatitude, this.owner.mapX, this.owner.mapY);
                this.smoothingWindow = 25;
            }
            this.lastLongitude = this.owner.mapX;
            this.lastLatitude = this.owner.mapY;
        }

        if (!this.seeded) {
            this.owner.positionFilter.smoothedLatitude = this.owner.mapY;
            this.owner.positionFilter.smoothedLongitude = this.owner.mapX;
            this.owner.positionFilter.latitude = this.owner.mapY;
            this.owner.positionFilter.longitude = this.owner.mapX;
            this.seeded = true;
        } else {
            this.owner.positionFilter.fuse(System.currentTimeMillis(), this.owner.mapY, this.owner.mapX, this.smoothingWindow);
        }
        return fitFound;
    }

    /**
     * Path-loss ring between two beacons.
     *
     * <p>From the signal difference of the two beacons the distance ratio
     * {@code k = 10^(ΔdB / (10·halfFactor))} is derived; the points with that
     * ratio form a circle (Apollonius circle):
     * <pre>
     *   center = (pixelB − k·pixelA) / (1 − k)   per axis
     *   radius = |√k / (1 − k)| * D
     * </pre>
     * where {@code D} is the distance between the two beacons.
     * {@link #ringDistance(double, double)} returns the distance of a point
     * to that circle.
     */
    final class PathLossModel {
        private double dbDiff;
        private double distance;
        private double ratio;
        private double centerX;
        private double centerY;
        private double radius;
        // Signal readings of the two beacons.
        double[] endpoints;
        private float halfFactor;
        private PositionEstimator owner;

        PathLossModel(double x1,
                      double y1,
                      double x2,
                      double y2,
                      double signal1,
                      double signal2) {
            this.owner = PositionEstimator.this;
            this.endpoints = new double[2];
            this.halfFactor = 0.5f;
            this.endpoints[0] = signal1;
            this.endpoints[1] = signal2;
            this.dbDiff = signal1 - signal2;
            // Distance between the beacons in pixel space.
            this.distance = Math.sqrt(Math.pow(x1 - x2, 2.0d) + Math.pow(y1 - y2, 2.0d));

            this.ratio = Math.pow(10.0, this.dbDiff / (10.0f * this.halfFactor));
            if (this.ratio == 1.0d) {
                this.ratio = 1.000001f;
            }

            this.centerX = (x2 - (this.ratio * x1)) / (1.0d - this.ratio);
            this.centerY = (y2 - (this.ratio * y1)) / (1.0d - this.ratio);
            this.radius = Math.abs((Math.sqrt(this.ratio) / (1.0d - this.ratio)) * this.distance);
        }

        final double ringDistance(double x, double y) {
            return Math.abs(Math.sqrt(((x - this.centerX) * (x - this.centerX)) + ((y - this.centerY) * (y - this.centerY))) - this.radius);
        }
    }
}
