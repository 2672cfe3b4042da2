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
    private boolean isDrawed = false;
    private boolean textChanged = true;
    private GeoPoint geoPoint;
    private Paint paintFill;
    private Paint paintStroke;
    private float radius;
    private String text;
    private Rect textRect = new Rect();
    private Rect textBound = new Rect();
    private String[] texts;
    private double space = 5;
    public List<TextOverlay> textOverlayList = null;

    private static void checkRadius(float radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative: " + radius);
        }
    }

    private static double metersToPixels(double latitude, float meters, float zoomLevel) {
        double groundResolution = MercatorProjection.calculateGroundResolution(latitude, zoomLevel);
        return meters / groundResolution;
    }

    public TextOverlay(GeoPoint geoPoint, String text, Paint paintFill, Paint paintStroke) {
        this.geoPoint = geoPoint;
        this.text = text;
        this.paintFill = paintFill;
        this.paintStroke = paintStroke;
    }

    private static boolean intersect(Canvas canvas, float left, float top, float right, float bottom) {
        return right >= 0 && left <= canvas.getWidth() && bottom >= 0 && top <= canvas.getHeight();
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas,
                                     Point canvasPosition, int selheight, int selwidth, float angleDegree) {

        if (this.geoPoint == null || (this.paintStroke == null && this.paintFill == null)) {
            return false;
        }
        double latitude = this.geoPoint.latitude;
        double longitude = this.geoPoint.longitude;

        float pixelX = (float) (MercatorProjection.longitudeToPixelX(longitude, zoomLevel) - canvasPosition.x);
        float pixelY = (float) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - canvasPosition.y);

        // scale by screen density and rotate the point around the given center
        double width = (pixelX - selheight) * ScreenDensity.density;
        double height = (pixelY - selwidth) * ScreenDensity.density;
        // Rotates by -angleDegree around (selheight, selwidth) after scaling the offset by screen
        // density.
        double widthnew = width * Math.cos(-angleDegree / 180.0 * Math.PI) + height * Math.sin(-angleDegree / 180.0 * Math.PI);
        double heightnew = height * Math.cos(-angleDegree / 180.0 * Math.PI) - width * Math.sin(-angleDegree / 180.0 * Math.PI);
        double pixelXnew = selheight + widthnew;
        double pixelYnew = selwidth + heightnew;
        pixelX = (int) pixelXnew;
        pixelY = (int) pixelYnew;


        // Lines are split and measured only after construction or setText; the bounds are then
        // reused on every draw, even if the paints change.
        if (this.textChanged) {
            // the text is drawn one line per " - " separated part; measure the longest one
            texts = this.text.split(" - ");
            String txt = "";
            for (String t : texts) {
                if (t.length() > txt.length()) txt = t;
            }

            // Measured with the stroke paint when there is one, otherwise with the fill paint.
            if (paintStroke != null) {
                this.paintStroke.getTextBounds(txt, 0, txt.length(), textBound);
            } else if (paintFill != null) {
                this.paintFill.getTextBounds(txt, 0, txt.length(), textBound);
            }

            int hhhh = textBound.height();

            // Grows the box by (height + space/2) * lines / 2 on each side, truncated to int. For
            // example, height 20 and 3 lines add 33 pixels above and below.
            textBound.bottom += (hhhh + space / 2) * texts.length / 2;
            textBound.top -= (hhhh + space / 2) * texts.length / 2;
            textBound.right = textBound.right + 20;
            this.textChanged = false;
        }


        textRect = new Rect(textBound);
        // Centres the box horizontally on the point and moves it down by half its height.
        textRect.offset((int) pixelX - textBound.width() / 2, (int) (pixelY + textBound.height() / 2));

        if (!intersect(canvas, textRect.left, textRect.top, textRect.right, textRect.bottom))
            return false;
        isDrawed = true;
        // A label is hidden if its box overlaps the box any listed label computed on its own last
        // draw.
        if (textOverlayList != null) {
            for (TextOverlay overlay : textOverlayList) {
                Rect rect = new Rect(textRect);
                // Rect.intersect shrinks its receiver to the overlap, so a copy is tested to keep
                // textRect intact for other labels checking against this one.
                if (rect.intersect(overlay.textRect)) {
                    isDrawed = false;
                    break;
                }
            }
        }
        if (isDrawed) {
            if (paintStroke != null) {
                double cenY = (double) (paintStroke.descent() - paintStroke.ascent() + space) * (texts.length - 1) / 2;
                // Puts the first baseline so the block of lines is centred on pixelY. For example,
                // ascent -20, descent 5 and 3 lines give a 30 pixel step and cenY 30, so the first
                // baseline is at pixelY + 7.5 - 15.
                double textCenY = pixelY - ((float) (paintStroke.descent() + paintStroke.ascent()) / 2) - cenY / 2;
                for (int i = 0; i < texts.length; i++) {
                    canvas.drawText(texts[i], pixelX, (float) (textCenY + i * (paintStroke.descent() - paintStroke.ascent() + space)), this.paintStroke);
                }
            }
            if (paintFill != null) {
                double cenY = (double) (paintFill.descent() - paintFill.ascent() + space) * (texts.length - 1) / 2;
                double textCenY = pixelY - ((float) (paintFill.descent() + paintFill.ascent()) / 2) - cenY / 2;
                for (int i = 0; i < texts.length; i++) {
                    canvas.drawText(texts[i], pixelX, (float) (textCenY + i * (paintFill.descent() - paintFill.ascent() + space)), this.paintFill);
                }
            }
        }
        // Returns true even when a collision hid the label; false means only missing data or a box
        // fully off the canvas.
        return true;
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

    public synchronized void setText(String text) {
        this.text = text;
        this.textChanged = true;
    }

    public boolean isDrawed() {
        return this.isDrawed;
    }
}
