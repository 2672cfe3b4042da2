/*
 * Draws a list of overlay items every frame in list order, so later items paint over earlier ones.
 * One canvas position, worked out from the bounding box and zoom scale, is shared by all items,
 * and each TextOverlay is given a shared list of the text overlays that reported being drawn
 * earlier in the same pass.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextListOverlay implements Overlay {

    /**
     * Live item list; draw iterates it while holding its lock, so code changing it from other
     * threads should lock it as well.
     */
    private final List<OverlayItem> overlayItems = Collections.synchronizedList(new ArrayList<OverlayItem>());
    private List<TextOverlay> textOverlayList =  Collections.synchronizedList(new ArrayList<TextOverlay>());
    @Override
    public synchronized void draw(BoundingBox boundingBox, float zoomLevel, Canvas canvas, float zoomScale, int rotationX,
                                  int rotationY, float rotation) {
        // get the bounds of the canvas
        double canvasPixelLeft = MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
        double canvasPixelTop = MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);
        Point canvasPosition;
        // The bounding box's top-left pixel is moved back by half the canvas size times (zoomScale
        // - 1) / zoomScale; width 1000 and zoomScale 2 shift left by 250 px, and zoomScale 1 gives
        // no shift.
        canvasPosition = new Point(
                canvasPixelLeft - ((canvas.getWidth() * 0.5 * (zoomScale - 1)) / zoomScale),
                canvasPixelTop - ((canvas.getHeight() * 0.5 * (zoomScale - 1)) / zoomScale));

        //清空父标签列表，所有文字标签需要被重置
        textOverlayList.clear();

        synchronized (this.overlayItems) {
            //从0开始，所以第一个元素从最底层绘制，之后的元素在在它之上绘制
            int numberOfOverlayItems = this.overlayItems.size();
            for (int i = 0; i < numberOfOverlayItems; i++) {
                OverlayItem overlayItem = this.overlayItems.get(i);
                if (overlayItem instanceof TextOverlay) {
                    TextOverlay textOverlay = (TextOverlay) overlayItem;
                    // The shared list is handed over before drawing and the item joins it only if
                    // it reports being drawn, so each text overlay sees just those drawn before it
                    // in this frame.
                    textOverlay.textOverlayList = textOverlayList;
                    overlayItem.draw(boundingBox, zoomLevel, canvas, canvasPosition, rotationX, rotationY, rotation);
                    if (textOverlay.isDrawed()) {
                        textOverlayList.add(textOverlay);
                    }
                }else {
                    overlayItem.draw(boundingBox, zoomLevel, canvas, canvasPosition, rotationX, rotationY, rotation);
                }
            }
        }
    }

    /**
     * Returns the live synchronized list itself, so changes made through it affect what draw
     * iterates.
     */
    public List<OverlayItem> getOverlayItems() {
        synchronized (this.overlayItems) {
            return this.overlayItems;
        }
    }
}
