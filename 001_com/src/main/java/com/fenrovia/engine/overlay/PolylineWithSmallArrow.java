/*
 * Draws a route as a stroked path, then adds small open chevrons along it that point in the
 * direction of travel. draw asks the chain for the screen path and strokes it. drawArrows then
 * projects the same geo points again, using the same origin, offset, density and rotation, so the
 * chevrons land on the line. Both the chevron spacing and the chevron size scale with the stroke
 * width and ScreenDensity.density. The synchronized accessors let the chain or paint be swapped
 * between frames without a draw seeing half a change.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline consists of a list of geographical points and a style to define visual appearance when
 * drawing.
 */
public class PolylineWithSmallArrow implements OverlayItem {

    public static double DegreeTolerance = 0.0;
    /**
     * Minimum pixel distance between two consecutive arrows drawn along the line.
     */
    public double distanceTolerance = 5.0;
    /**
     * Chevron colour, which is white unless the four-argument constructor is used.
     */
    int color;
    private Paint paintStroke;
    private PolygonalChain polygonalChain;
    private int width;

    public PolylineWithSmallArrow(PolygonalChain polygonalChain, Paint paintStroke, int width) {
        color = android.graphics.Color.WHITE;
        this.initialize(polygonalChain, paintStroke, width);
    }



    public PolylineWithSmallArrow(PolygonalChain polygonalChain, Paint paintStroke, int width,
                                  int color) {
        this.color = color;
        this.initialize(polygonalChain, paintStroke, width);
    }

    private void initialize(PolygonalChain polygonalChain, Paint paintStroke, int width) {
        this.polygonalChain = polygonalChain;
        this.paintStroke = paintStroke;
        this.width = width;
        // This replaces the 5.0 default every time: width 10 on a density-2 screen gives 10 * 1.5
        // * 2 = 30 pixels between arrows.
        this.distanceTolerance = width*1.5* ScreenDensity.density;
    }

    /**
     * Places arrows by walking every segment in fixed steps and counting pixel distance, then
     * strokes one chevron at each chosen spot. The projection and rotation must match
     * PolygonalChain.toPath or the arrows drift off the line.
     */
    private void drawArrows(float scaleX, Canvas androidCanvas, Point origin, int xOffset,
                            int yOffset, float angle) {
        // Step 1: Store pixel positions of each arrow vertex after rotation
        class PixelNode {
            double x, y;
            double angle;

            PixelNode(double x, double y, double a) {
                this.x = x;
                this.y = y;
                angle = a;
            }
        }
        ;
        int size = polygonalChain.getGeoPoints().size();
        // One point has no segment and no direction, so no arrows are placed.
        if (size < 2) return;

        List<PixelNode> pixelNodes = new ArrayList<>();
        // Every segment gets 500 equal steps whatever its length, so long segments get coarser
        // steps.
        double sampleGap = 500;
        // This is not reset per segment, so arrow spacing carries on across corners instead of
        // restarting at each vertex.
        double distanceDiff = 0;
        PixelNode head = null, tail = null;
        for (int i = 0; i < size; i++) {
            GeoPoint p = polygonalChain.getGeoPoints().get(i);
            double lat = p.latitude;
            float pixelX = (float) (MercatorProjection.longitudeToPixelX(
                    p.longitude, scaleX) - origin.x);
            float pixelY = (float) (MercatorProjection.latitudeToPixelY(
                    lat, scaleX) - origin.y);
            // Offsets are taken from the pivot (xOffset, yOffset), scaled by density, rotated and
            // shifted back, so the map turns about that pivot.
            float deltaX = (pixelX - xOffset) * ScreenDensity.density;
            float deltaY = (pixelY - yOffset) * ScreenDensity.density;
            // Rotation by -angle degrees: with angle 90, density 1 and a delta of (10, 0), the
            // result is about (0, 10) before the pivot is added back.
            double[] rotated = new double[2];
            // Step 1.1 Rotate with the Map View
            rotated[0] =
                    deltaX * Math.cos(-angle / 180.0 * Math.PI)
                            + deltaY * Math.sin(-angle / 180.0 * Math.PI);
            rotated[1] =
                    deltaY * Math.cos(-angle / 180.0 * Math.PI)
                            - deltaX * Math.sin(-angle / 180.0 * Math.PI);
            rotated[0] += xOffset;
            rotated[1] += yOffset;
            // head becomes the previous point and tail the current one, so each pass handles the
            // segment head to tail.
            head = tail;
            tail = new PixelNode(rotated[0], rotated[1], 0);
            // Step 1.2 Sample each segment and place an arrow whenever enough distance has passed
            if (i == 0) {
                // The first point only seeds tail; there is no segment yet.
                continue;
            }
            double consts = Math.pow((tail.y - head.y) / sampleGap, 2)
                    + Math.pow((tail.x - head.x) / sampleGap, 2);
            // gap is the distance covered by one step: a 100-pixel segment gives 0.2.
            double gap = Math.pow(consts, 0.5);
            head.angle =
                    Math.atan2(tail.y - head.y, tail.x - head.x);
            for (int j = 0; j < sampleGap; j++) {
                double t = j;
                // The check runs before the step is added. With gap 0.2 and a tolerance of 30, it
                // first passes around j = 151, so the arrow sits about 30 pixels along.
                if (distanceDiff > distanceTolerance) {
                    pixelNodes.add(new PixelNode(head.x + (tail.x
                            - head.x)
                            * t / sampleGap, head.y + (tail.y -
                            head.y)
                            * t / sampleGap, Math
                            .atan2(tail.y - head.y, tail.x - head.x)));
                    distanceDiff = 0;
                }
                distanceDiff += Math.pow(gap, 1);
            }
        }
        // Step 2: Draw arrows on selected ones
        double largeUnit = this.width*0.23566666666666666* ScreenDensity.density;
        // Works on a copy so the shared stroke paint keeps its colour and width. STROKE with width
        // 3 draws an outline, not a filled triangle.
        Paint paint = new Paint(this.paintStroke);
        paint.setColor(this.color);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        if (pixelNodes.size() > 0)
            for (PixelNode p : pixelNodes) {
                Path mPath = new Path();
                mPath.setFillType(Path.FillType.EVEN_ODD);
                // Each chevron starts at an arm end 60 degrees to one side of the direction, runs
                // to a tip 1.5 arm lengths ahead, then to the mirrored arm end. The path is left
                // open, giving a forward-pointing V.
                mPath.moveTo(
                        (float) (p.x + (largeUnit
                                * Math.cos(p.angle + Math.PI / 3))),
                        (float) (p.y + (largeUnit
                                * Math.sin(p.angle + Math.PI / 3))));
                mPath.lineTo(
                        (float) (p.x + (largeUnit * 1.5
                                * Math.cos(p.angle))),
                        (float) (p.y + (largeUnit * 1.5
                                * Math.sin(p.angle))));
                mPath.lineTo(
                        (float) (p.x + (largeUnit
                                * Math.cos(p.angle - Math.PI / 3))),
                        (float) (p.y + (largeUnit
                                * Math.sin(p.angle - Math.PI / 3))));
                androidCanvas.drawPath(mPath, paint);
            }
    }

    /**
     * @return true if something was drawn
     */
    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float scaleX, Canvas androidCanvas,
                                     Point origin, int xOffset, int yOffset, float angle) {
        if (this.polygonalChain != null && this.paintStroke != null) {
            Path path = this.polygonalChain
                    .toPath(scaleX, origin, false, xOffset, yOffset, angle);
            // A null path from the chain means nothing is drawn, and arrows are skipped as well.
            if (path == null) {
                return false;
            }

            Paint paintStroke = new Paint(this.paintStroke);
            // Corner rounding of radius 15 is set on a copy so the caller's paint stays unchanged.
            paintStroke.setPathEffect(new CornerPathEffect(15));
            paintStroke.setStyle(Paint.Style.STROKE);
            androidCanvas.drawPath(path, paintStroke);
            // Arrows are drawn after the line so they sit on top of it.
            drawArrows(scaleX, androidCanvas, origin, xOffset, yOffset, angle);
            return true;
        } else {
            return false;
        }
    }

    public synchronized Paint getPaintStroke() {
        return this.paintStroke;
    }

    public synchronized PolygonalChain getPolygonalChain() {
        return this.polygonalChain;
    }

    public synchronized void setPaintStroke(Paint paintStroke) {
        this.paintStroke = paintStroke;
    }

    public synchronized void setPolygonalChain(PolygonalChain polygonalChain) {
        this.polygonalChain = polygonalChain;
    }
}
