/*
 * Draws a straight screen line between two geographic points. draw projects each end with
 * MercatorProjection at the current zoom and subtracts the canvas position, then getRotateXY
 * applies screen density and map rotation around the rotation centre before the line is drawn with
 * the stored paint. All public members share the instance lock.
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
     * Turns a canvas-relative pixel into screen coordinates: offset from the rotation centre,
     * scale by density, mix with the cos and sin terms below, shift back and cast to int. The cast
     * truncates toward zero, so 12.9 becomes 12 and -0.7 becomes 0. Returns a new two-element
     * array holding x then y.
     */
    protected int[] getRotateXY(float x, float y, int rotationX, int rotationY, float rotation) {
        double xTemp;
        double yTemp;
        int[] xy = new int[2];
        //计算当前点相对于地图旋转中心的位置并根据旋转角度和旋转中心转换成屏幕xy
        xTemp = x - rotationX;
        yTemp = y - rotationY;
        xTemp *= ScreenDensity.density;
        yTemp *= ScreenDensity.density;

        double xPrime = xTemp * Math.cos(rotation / 180 * Math.PI) + yTemp * Math.sin(-rotation / 180 * Math.PI);
        double yPrime = yTemp * Math.cos(rotation / 180 * Math.PI) - xTemp * Math.sin(-rotation / 180 * Math.PI);

        double xBack = rotationX + xPrime;
        double yBack = rotationY + yPrime;
        xy[0] = (int) xBack;
        xy[1] = (int) yBack;
        return xy;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition, int rotationX, int rotationY, float rotation) {
        // Nothing is drawn and false is returned if either end or the paint is unset.
        if (start == null || end == null || paintStroke == null) {
            return false;
        }

        double latitude = start.latitude;
        double longitude = start.longitude;
        //记算出在当前地图级别下的相对地图左上角的位置
        float pixelX = (float) (MercatorProjection.longitudeToPixelX(longitude, zoomLevel) - canvasPosition.x);
        float pixelY = (float) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - canvasPosition.y);
        int[] startXY = getRotateXY(pixelX, pixelY, rotationX, rotationY, rotation);

        latitude = end.latitude;
        longitude = end.longitude;
        //记算出在当前地图级别下的相对地图左上角的位置
        pixelX = (float) (MercatorProjection.longitudeToPixelX(longitude, zoomLevel) - canvasPosition.x);
        pixelY = (float) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - canvasPosition.y);
        int[] endXY = getRotateXY(pixelX, pixelY, rotationX, rotationY, rotation);

        // The stored paint is used as is, so its own style and width decide how the line looks.
        canvas.drawLine(startXY[0], startXY[1], endXY[0], endXY[1], paintStroke);
        return true;
    }

    public synchronized Paint getPaintStroke() {
        return paintStroke;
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
     * Both ends are replaced together under the lock, so draw never pairs a new start with an old
     * end.
     */
    public synchronized void setStartEnd(GeoPoint start, GeoPoint end) {
        this.start = start;
        this.end = end;
    }


}
