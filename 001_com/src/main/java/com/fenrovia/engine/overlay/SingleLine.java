/*
 * Draws one straight segment between two geographic points on the map canvas. draw projects each
 * end with MercatorProjection at the given scale and makes it relative to origin. rotatePoint then
 * turns the point about (xOffset, yOffset) by the map angle and scales it by density, and one
 * drawLine with the caller's paint joins the two results.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

public class SingleLine implements OverlayItem {
    private Paint paintStroke;
    private GeoPoint start;
    private GeoPoint end;

    public SingleLine(GeoPoint start, GeoPoint end, Paint paintStroke) {
        this.start = start;
        this.end = end;
        this.paintStroke = paintStroke;
    }

    /**
     * Scales the point's distance from the pivot by density, rotates it by angle degrees and
     * truncates toward zero. With angle 90, pivot (0, 0) and density 1, the point (10, 0) becomes
     * (0, 10), the same turn the polyline and text overlays apply.
     */
    protected int[] rotatePoint(float oriX, float oriY, int xOffset, int yOffset, float angle) {
        int[] rotated = new int[2];
        float pixelX = oriX;
        float pixelY = oriY;
        double deltaX = (pixelX - xOffset) * ScreenDensity.density;
        double deltaY = (pixelY - yOffset) * ScreenDensity.density;
        rotated[0] = (int) (xOffset + (deltaX * Math.cos(angle / 180.0 * Math.PI)
                + deltaY * Math.sin(-angle / 180.0 * Math.PI)));
        rotated[1] = (int) (yOffset + (deltaY * Math.cos(angle / 180.0 * Math.PI)
                - deltaX * Math.sin(-angle / 180.0 * Math.PI)));
        return rotated;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float scaleX, Canvas androidCanvas,
                                     Point origin, int xOffset, int yOffset, float angle) {

        // If either end or the paint is null, the method returns false without drawing.
        if (this.start != null && this.end != null && this.paintStroke != null) {
            double lat = this.start.latitude;
            float pixelX = (float) (MercatorProjection.longitudeToPixelX(this.start.longitude, scaleX) - origin.x);
            float pixelY = (float) (MercatorProjection.latitudeToPixelY(lat, scaleX) - origin.y);
            int[] startXY = rotatePoint(pixelX, pixelY, xOffset, yOffset, angle);
            GeoPoint p = this.end;
            lat = p.latitude;
            pixelX = (float) (MercatorProjection.longitudeToPixelX(p.longitude, scaleX) - origin.x);
            pixelY = (float) (MercatorProjection.latitudeToPixelY(lat, scaleX) - origin.y);
            int[] endXY = rotatePoint(pixelX, pixelY, xOffset, yOffset, angle);
            // Both ends are already whole pixels, so sub-pixel positions are lost before drawing.
            androidCanvas.drawLine(startXY[0], startXY[1], endXY[0], endXY[1], paintStroke);
            return true;
        } else {
            return false;
        }
    }

    public synchronized Paint getPaintStroke() {
        return this.paintStroke;
    }

    public synchronized GeoPoint getStart() {
        return start;
    }

    public synchronized GeoPoint getEnd() {
        return end;
    }

    public synchronized void setPaintStroke(Paint paintStroke) {
        this.paintStroke = paintStroke;
    }

    /**
     * Both ends are set under one lock, so a concurrent draw never pairs the start of one line
     * with the end of another.
     */
    public synchronized void setStartEnd(GeoPoint start, GeoPoint end) {
        this.start = start;
        this.end = end;
    }
}
