/*
 * Draws a bitmap marker at a geographic point on a map canvas, turned to show a direction, and
 * keeps its on-screen box for tap tests. draw() projects the point to Mercator pixels at the zoom
 * level, scales its offset from the pivot (X, Y) by screen density and rotates it by the tilt
 * angle. The bitmap is then turned by its own rotation plus the tilt. isInMarker uses the box
 * stored by the latest draw() call.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

public class OrientationMarker implements OverlayItem {

    /**
     * 方向图标 bitmap
     */
    private Bitmap bitmap = null;
    /**
     * geopoint
     */
    public GeoPoint geoPoint;

    /**
     * 绘图，paint
     */
    private final Paint paint;

    /**
     * 用于判断点点
     */
    private Rect bounds = new Rect();

    /**
     * 路径经过的点的角度
     */
    private float rotation;

    /**
     * @param geoPoint geopoint
     * @param bitmap   加载的 bitmap，用于绘制方向图标
     */
    public OrientationMarker(GeoPoint geoPoint, Bitmap bitmap) {
        this.geoPoint = geoPoint;
        this.bitmap = bitmap;
        //构造paint
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setFilterBitmap(true);
    }

    /**
     * 设置透明度
     *
     * @param transparency
     */
    public void setTransparency(int transparency) {
        paint.setAlpha(transparency);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public boolean draw(BoundingBox drawBox, float zoomLevel, Canvas canvas, Point pixelPoint, int X, int Y, float tiltAngle) {
        // With no bitmap nothing is drawn and bounds keep their old values.
        if(bitmap == null) return true;
        int pointX = (int) (MercatorProjection.longitudeToPixelX(this.geoPoint.longitude, zoomLevel) - pixelPoint.x);
        int pointY = (int) (MercatorProjection.latitudeToPixelY(this.geoPoint.latitude,zoomLevel) - pixelPoint.y);

        // 旋转转换
        double newDx = (pointX - X) * ScreenDensity.density;
        double newDy = (pointY - Y) * ScreenDensity.density;
        // Rotates the scaled offset by minus the tilt in degrees. For example, with tilt 90,
        // offset (10, 0) and density 1, x = 0 and y = 10, so the point lands at (X, Y+10).
        double x = newDx * Math.cos(-tiltAngle / 180.0 * Math.PI) + newDy * Math.sin(-tiltAngle / 180.0 * Math.PI);
        double y = newDy * Math.cos(-tiltAngle / 180.0 * Math.PI) - newDx * Math.sin(-tiltAngle / 180.0 * Math.PI);
        pointX = (int) (X + x);
        pointY = (int) (Y + y);

        // Bounds are offsets from the pivot (X, Y), not canvas coordinates, so points passed to
        // isInMarker must use the same frame.
        bounds.left = (int) x - bitmap.getWidth() / 2;
        bounds.top = (int) y - bitmap.getHeight() / 2;
        bounds.right = (int) x + bitmap.getWidth() / 2;
        bounds.bottom = (int) y + bitmap.getHeight() / 2;

        // Draws only when the bitmap overlaps the canvas.
        if (pointX + bitmap.getWidth() > 0 && pointX - bitmap.getWidth() / 2 < canvas.getWidth() && pointY + bitmap.getHeight() > 0 && pointY - bitmap.getHeight() / 2 < canvas.getHeight()) {
            Matrix matrix = new Matrix();
            // Turns the bitmap about its centre by the rotation plus the tilt, then shifts it so
            // that its centre lands on (pointX, pointY).
            matrix.setRotate(this.rotation + tiltAngle, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            matrix.postTranslate(pointX - bitmap.getWidth() / 2, pointY - bitmap.getHeight() / 2);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
        return true;
    }

    public boolean isInMarker(int x, int y) {
        // The test is strict, so points on the edge of the box count as outside.
        if(x > bounds.left && x < bounds.right && y > bounds.top && y < bounds.bottom){
            return true;
        }
        return  false;
    }

    /**
     * 设置图标所在的方向，即旋转角，角度值
     *
     * @param rotation
     */
    public void setRotation(float rotation) {
        // Angle in degrees, added to the tilt in draw().
        this.rotation = rotation;
    }

    public float getRotation() {
        return this.rotation;
    }

    /**
     * 设置图标位置
     */
    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public synchronized GeoPoint getGeoPoint() {
        return this.geoPoint;
    }
}
