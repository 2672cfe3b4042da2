/*
 * Draws a multi-line label centred on a geographic point, and skips it when it falls off the
 * canvas or overlaps another label. draw projects and rotates the point the same way the other
 * overlays do, then splits the text on " - " into lines. It measures once and keeps that box until
 * setText marks it stale. The box is then placed on screen to test visibility and to check
 * collisions against the drawBounds of each label in textOverlayList. Lines are painted stroke
 * first, then fill, so the fill sits over the outline.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.List;

public class TextOverlay implements OverlayItem {
    /**
     * These are the labels this one must not overlap; null turns the collision check off. Each
     * label's drawBounds is read as it stood after that label's own last draw.
     */
    public List<TextOverlay> textOverlayList = null;
    /**
     * This is the box last placed on screen, and other labels read it for their collision tests.
     */
    private Rect drawBounds = new Rect();
    private Rect textBounds = new Rect();
    private String[] lines;
    private double lineSpacing = 5;
    private Paint paintFill;
    /**
     * The paint used to stroke the outline.
     */
    private Paint paintStroke;
    private String text;
    /**
     * True at first and after setText, so the next draw splits and measures again.
     */
    private boolean textChanged = true;
    private GeoPoint geoPoint;
    private float radius;
    private boolean drawed = false;

    /**
     * @param radius the radius (must not be negative).
     * @throws IllegalArgumentException if the radius is negative.
     */
    private static void checkRadius(float radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative: " + radius);
        }
    }

    /**
     * @param latitude  the latitude where the center point should be placed.
     * @param radius    the desired radius on the ground in meters.
     * @param mapSize   the map size in pixels of the current zoom level.
     * @return the radius in pixels which covers the desired number of meters on the ground.
     */
    private static double toPixelRadius(double latitude, float radius, float mapSize) {
        return radius / MercatorProjection.calculateGroundResolution(latitude, mapSize);
    }

    /**
     * @param geoPoint    the center point of this text (required).
     * @param paintFill   the paint used to fill the texts (may be null).
     * @param paintStroke the paint used to stroke the texts (may be null).
     */
    public TextOverlay(GeoPoint geoPoint, String text, Paint paintFill, Paint paintStroke) {
        this.geoPoint = geoPoint;
        this.text = text;
        this.paintFill = paintFill;
        this.paintStroke = paintStroke;
    }

    private static boolean isOnCanvas(Canvas androidCanvas, float left, float top, float right, float bottom) {
        return right >= 0 && left <= androidCanvas.getWidth() && bottom >= 0
                && top <= androidCanvas.getHeight();
    }

    /**
     * @return true if something was drawn
     */
    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float scaleX, Canvas androidCanvas,
                                     Point origin, int xOffset, int yOffset, float angle) {
        if (this.geoPoint != null && (this.paintStroke != null || this.paintFill != null)) {
            double centreLatitude = this.geoPoint.latitude;

            float centreX = (float) (MercatorProjection.longitudeToPixelX(this.geoPoint.longitude,
                    scaleX) - origin.x);
            float centreY = (float) (MercatorProjection
                    .latitudeToPixelY(centreLatitude, scaleX) - origin.y);

            double[] rotated = new double[2];
            // Step 1.1 Rotate with the Map View
            rotated[0] =
                    (centreX - xOffset) * ScreenDensity.density * Math.cos(-angle / 180.0 * Math.PI)
                            + (centreY - yOffset) * ScreenDensity.density * Math.sin(-angle / 180.0 * Math.PI);
            rotated[1] =
                    (centreY - yOffset) * ScreenDensity.density * Math.cos(-angle / 180.0 * Math.PI)
                            - (centreX - xOffset) * ScreenDensity.density * Math.sin(-angle / 180.0 * Math.PI);
            rotated[0] += xOffset;
            rotated[1] += yOffset;
            // The centre is cut to whole pixels before the box is placed.
            centreX = (int) rotated[0];
            centreY = (int) rotated[1];

            if (textChanged) {
                // "A - B" gives two lines, and text without the separator gives one.
                lines = text.split(" - ");
                String longest = "";
                //找出最长的一行，用这一行计算所有行的长度
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].length() > longest.length()) longest = lines[i];
                }
                // The stroke paint is measured when both paints are set.
                if (this.paintStroke != null) this.paintStroke.getTextBounds(longest, 0, longest.length(), this.textBounds);
                else if (this.paintFill != null) this.paintFill.getTextBounds(longest, 0, longest.length(), this.textBounds);
                int height = textBounds.height();
                // Each edge moves out by half the stacked height. With height 20, lineSpacing 5
                // and 3 lines, that is (20 + 2.5) * 3 / 2 = 33.75, converted back to int on
                // storing.
                textBounds.bottom += (height+lineSpacing/2) * lines.length / 2;
                textBounds.top -= (height+lineSpacing/2) * lines.length / 2;
                // Adds 20 pixels of padding on the right.
                textBounds.right += 20;
                textChanged = false;
            }

            drawBounds = new Rect(textBounds);
            // Offsets a copy so the cached textBounds keeps its measured origin. The box is
            // centred horizontally on centreX and pushed down by half its height.
            drawBounds.offset((int) centreX - textBounds.width() / 2, (int) (centreY + textBounds.height() / 2));

            // When the label is off screen, the method returns false and drawed keeps its value
            // from an earlier draw.
            if (!isOnCanvas(androidCanvas, drawBounds.left, drawBounds.top, drawBounds.right, drawBounds.bottom)) {
                return false;
            }
            // drawed goes false only if a collision is found below.
            drawed = true;
            //检测有无碰撞
            if (textOverlayList != null) {
                for (TextOverlay sub : textOverlayList) {
                    Rect intersect = new Rect(drawBounds);
                    // Rect.intersect overwrites the rectangle it is called on, so each test uses a
                    // fresh copy to keep drawBounds intact.
                    if (intersect.intersect(sub.drawBounds)) {
                        drawed = false;
                        break;
                    }
                }
            }

            // On a collision nothing is painted but the method still returns true; isDrawed tells
            // whether text was actually shown.
            if (!drawed) return true;

            if (this.paintStroke != null) {
                //中间文字在几何轴上的起始位置
                double centerY = centreY - (this.paintStroke.descent() + this.paintStroke.ascent()) / 2f - (this.paintStroke.descent() - this.paintStroke.ascent() + lineSpacing) * (lines.length - 1) / 2.0 / 2.0;

                // 逐行绘制文字
                for (int i = 0; i < lines.length; i++) {
                    float drawY = (float) (centerY + i * (this.paintStroke.descent() - this.paintStroke.ascent() + lineSpacing));
                    androidCanvas.drawText(lines[i], centreX, drawY, this.paintStroke);
                }
            }

            // Uses the same layout with the fill paint's metrics, painted over the stroke.
            if (this.paintFill != null) {
                double centerY = centreY - (this.paintFill.descent() + this.paintFill.ascent()) / 2f - (this.paintFill.descent() - this.paintFill.ascent() + lineSpacing) * (lines.length - 1) / 2.0 / 2.0;
                // 逐行绘制文字
                for (int i = 0; i < lines.length; i++) {
                    float drawY = (float) (centerY + i * (this.paintFill.descent() - this.paintFill.ascent() + lineSpacing));
                    androidCanvas.drawText(lines[i], centreX, drawY, this.paintFill);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public synchronized GeoPoint getGeoPoint() {
        return this.geoPoint;
    }

    public synchronized Paint getPaintFill() {
        return this.paintFill;
    }

    public synchronized Paint getPaintStroke() {
        return this.paintStroke;
    }

    public synchronized float getRadius() {
        return this.radius;
    }

    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public synchronized void setPaintFill(Paint paintFill) {
        this.paintFill = paintFill;
    }

    public synchronized void setPaintStroke(Paint paintStroke) {
        this.paintStroke = paintStroke;
    }

    /**
     * Marks the cached lines and bounds as stale so the next draw rebuilds them.
     */
    public synchronized void setText(String text) {
        this.text = text;
        this.textChanged = true;
    }

    public boolean isDrawed() {
        return drawed;
    }
}
