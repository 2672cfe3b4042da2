/*
 * Draws a rounded polyline and then repeats small open chevrons along it at a steady screen-pixel
 * spacing, each pointing along the segment it lies on. The chain and paint go to Polyline but are
 * also kept in this class's own fields, and draw, drawArrow and the accessors here use only those
 * copies. drawArrow projects each geo point with MercatorProjection, the canvas offset, screen
 * density and map rotation, then walks every segment in small equal steps, carrying the walked
 * distance across vertices so the spacing continues around bends.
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

public class PolylineWithSmallArrow extends Polyline {
    private int arrowSize;
    private Paint paintStroke;
    private PolygonalChain polygonalChain;
    /**
     * Colour used for the chevrons; the three-argument constructor leaves it at -1.
     */
    int arrowColor = -1;
    public static double DegreeTolerance = 0;
    /**
     * Spacing between chevrons in screen pixels; setParameter replaces the default with 1.5 ×
     * arrowSize × density, e.g. arrowSize 10 at density 2 gives 30.
     */
    public double distanceTolerance = 5;

    public PolylineWithSmallArrow(PolygonalChain polygonalChain, Paint paintStroke, int arrowSize, int arrowColor) {
        super(polygonalChain, paintStroke);
        this.arrowColor = arrowColor;
        // Both constructors go through setParameter, so the local fields and the spacing are set
        // the same way.
        setParameter(polygonalChain, paintStroke, arrowSize);
    }

    public PolylineWithSmallArrow(PolygonalChain polygonalChain, Paint paintStroke, int arrowSize) {
        super(polygonalChain, paintStroke);
        setParameter(polygonalChain, paintStroke, arrowSize);
    }

    private void setParameter(PolygonalChain polygonalChain, Paint paintStroke, int arrowSize) {
        this.polygonalChain = polygonalChain;
        this.paintStroke = paintStroke;
        this.arrowSize = arrowSize;
        distanceTolerance = 1.5 * arrowSize * ScreenDensity.density;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, Point canvasPosition, int rotationX, int rotationY, float rotation) {
        // Returns false when the chain or paint is missing or the chain produces no path;
        // otherwise the line is stroked and the chevrons are drawn over it.
        if (polygonalChain == null || paintStroke == null) {
            return false;
        }
        Path path = polygonalChain.draw(zoomLevel, canvasPosition, false, rotationX, rotationY, rotation);
        if (path == null) {
            return false;
        }

        // round the corners of the line
        Paint paint = new Paint(paintStroke);
        // A copy of the paint takes the corner effect and stroke style, leaving the stored paint
        // unchanged.
        paint.setPathEffect(new CornerPathEffect(15));
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(path, paint);

        // draw the Arrow
        drawArrow(zoomLevel, canvas, canvasPosition, rotationX, rotationY, rotation);
        return true;
    }

    private void drawArrow(float zoomLevel, Canvas canvas, Point canvasPosition, int rotationX, int rotationY, float rotation) {
        int numberOfGeoPoints = polygonalChain.getGeoPoints().size();

        // Fewer than two points give no segment to place chevrons on.
        if (numberOfGeoPoints < 2) {
            return;
        }

        List<PixelNode> pixelNodesOfArrows = new ArrayList<>();//箭头的位置集
        PixelNode pNOld = null;
        PixelNode pNSave = null;
        // localDistance is the distance walked since the last chevron; it is not reset between
        // segments, which keeps the spacing even across vertices.
        double localDistance = 0;
        double dL = 0;
        double oldDa = 0;
        //找到箭头画的位置尖括号的中点
        for (int i = 0; i < numberOfGeoPoints; i++) {
            GeoPoint geoPoint = polygonalChain.getGeoPoints().get(i);
            double latitude = geoPoint.latitude;
            double longitude = geoPoint.longitude;

            //记算出在当前地图级别下的相对地图左上角的位置
            float pixelX = (float) (MercatorProjection.longitudeToPixelX(longitude, zoomLevel) - canvasPosition.x);
            float pixelY = (float) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - canvasPosition.y);

            //计算当前点相对于地图旋转中心的位置并根据旋转角度和旋转中心转换成屏幕xy
            double xTemp = pixelX - rotationX;
            double yTemp = pixelY - rotationY;
            // Scaling by density before rotation puts the point in device pixels around the
            // rotation centre.
            xTemp *= ScreenDensity.density;
            yTemp *= ScreenDensity.density;

            double xPrime = xTemp * Math.cos(-rotation / 180 * Math.PI) + yTemp * Math.sin(-rotation / 180 * Math.PI);
            double yPrime = yTemp * Math.cos(-rotation / 180 * Math.PI) - xTemp * Math.sin(-rotation / 180 * Math.PI);

            double xBack = rotationX + xPrime;
            double yBack = rotationY + yPrime;

            //记录当前的转换点
            PixelNode pixelNode = new PixelNode(xBack, yBack, 0);

            //如果是起点
            if (i == 0) {
                pNSave = pixelNode;
            } else {
                // Heading of the segment from the previous point to this one, in radians.
                pNOld.angle = Math.atan2(pixelNode.y - pNOld.y, pixelNode.x - pNOld.x);

                // Each segment is walked in 500 equal steps, so placement is only as fine as
                // segment length / 500, and at most 500 chevrons fall on one segment.
                double n = 500;//分成n等份画箭头

                for (int iPart = 0; iPart < n; iPart++) {
                    // The distance test runs before the step is added, so a chevron lands on the
                    // step point reached once the walked distance exceeds the spacing. Example: a
                    // 300 px segment gives 0.6 px steps; with spacing 30 the first chevron lands
                    // at step 51 (30.6 px) and later ones every 51 steps.
                    if (localDistance > distanceTolerance) {

                        //划分点坐标计算
                        double xPoint = pNOld.x + iPart * (pixelNode.x - pNOld.x) / n;
                        double yPoint = pNOld.y + iPart * (pixelNode.y - pNOld.y) / n;
                        // Every chevron on a segment takes that segment's heading.
                        double angle = Math.atan2(pixelNode.y - pNOld.y, pixelNode.x - pNOld.x);
                        PixelNode pNTemp = new PixelNode(xPoint, yPoint, angle);
                        pixelNodesOfArrows.add(pNTemp);
                        localDistance = 0;
                    }

                    double dX = (pixelNode.x - pNOld.x) / n;
                    double dY = (pixelNode.y - pNOld.y) / n;
                    // Length of one step, i.e. the segment length divided by n.
                    double dS = Math.pow(Math.pow(dX, 2) + Math.pow(dY, 2), 0.5);

                    localDistance += dS;
                }
            }
            pNOld = pixelNode;
        }

        // Chevron arm length scales with arrowSize and density, about 4.71 px for arrowSize 10 at
        // density 2.
        double arrowR = 0.23566666666666666 * arrowSize * ScreenDensity.density;
        Paint paintArrow = new Paint(paintStroke);
        paintArrow.setColor(arrowColor);
        // Chevrons are stroked 3 px wide in arrowColor rather than filled.
        paintArrow.setStrokeWidth(3);
        paintArrow.setStyle(Paint.Style.STROKE);

        //绘制以上判断完成后的箭头位置
        if (pixelNodesOfArrows.size() > 0) {
            for (PixelNode pN : pixelNodesOfArrows) {
                Path pathArrow = new Path();
                pathArrow.setFillType(Path.FillType.EVEN_ODD);
                rotation = 0;
                // Open chevron: from an arm end at radius arrowR, 60° to one side of the heading,
                // to a tip 1.5 × arrowR ahead, then out to the other arm; the path is not closed.
                pathArrow.moveTo((float) (arrowR * Math.cos(pN.angle + Math.PI / 3) + pN.x), (float) (arrowR * Math.sin(pN.angle + Math.PI / 3) + pN.y));
                pathArrow.lineTo((float) (arrowR * 1.5 * Math.cos(pN.angle) + pN.x), (float) (arrowR * 1.5 * Math.sin(pN.angle) + pN.y));
                pathArrow.lineTo((float) (arrowR * Math.cos(pN.angle - Math.PI / 3) + pN.x), (float) (arrowR * Math.sin(pN.angle - Math.PI / 3) + pN.y));
                canvas.drawPath(pathArrow, paintArrow);
            }
        }
    }

    /**
     * Screen point with a heading in radians, used for both projected chain points and chevron
     * positions.
     */
    static class PixelNode {
        double x;
        double y;
        double angle;

        PixelNode(double x, double y, double angle) {
            this.x = x;
            this.y = y;
            this.angle = angle;
        }
    }


    /**
     * These accessors take the instance lock shared with draw and act on this class's own copies
     * of the chain and paint.
     */
    public synchronized Paint getPaintStroke() {
        return paintStroke;
    }

    public synchronized PolygonalChain getPolygonalChain() {
        return polygonalChain;
    }


    public synchronized void setPaintStroke(Paint paintStroke) {
        this.paintStroke = paintStroke;
    }


    public synchronized void setPolygonalChain(PolygonalChain polygonalChain) {
        this.polygonalChain = polygonalChain;
    }

}
