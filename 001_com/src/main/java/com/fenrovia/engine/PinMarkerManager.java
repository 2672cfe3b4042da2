/*
 * Manages pin markers created from a screen tap, from a longitude and latitude, or from an
 * existing region, and shows those on the browsed floor on its own list overlay attached to the
 * map view. Each pin is a one-vertex LocationRegion paired with a Marker placed at the region's
 * centre, stored in pinMarkers and pushed to the overlay by refreshMarker. A pending-generation
 * flag, armed by setOnPinMarkerGenerateCallback, makes the next generatePinMarker call create one
 * pin and report it. Hiding detaches the overlay without dropping pins.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class PinMarkerManager {
    ListOverlay overlay = new ListOverlay();
    Drawable pinDrawable;
    final SAILSMapView mapView;
    private List<MarkerManager.LocationRegionMarker> pinMarkers = new ArrayList<>();

    public interface OnPinMarkerGenerateCallback {
        void OnGenerate(MarkerManager.LocationRegionMarker marker);
    }
    public interface OnPinMarkerClickCallback {
        void OnClick(MarkerManager.LocationRegionMarker marker);
    }
    OnPinMarkerGenerateCallback generateCallback = null;
    OnPinMarkerClickCallback clickCallback = null;
    /**
     * Set by setOnPinMarkerGenerateCallback and cleared by generatePinMarker, so each arming
     * yields one generated pin.
     */
    boolean awaitingPinGenerate = false;

    PinMarkerManager(SAILSMapView mapView1) {
        mapView = mapView1;
        mapView.getDynamicOverlays().add(overlay);
    }

    /**
     * Arms one pin generation and sets the drawable that generatePinMarker uses for that pin.
     */
    public void setOnPinMarkerGenerateCallback(Drawable pinDrawable1, OnPinMarkerGenerateCallback generateCallback1) {
        awaitingPinGenerate = true;
        this.generateCallback = generateCallback1;
        this.pinDrawable = pinDrawable1;
    }

    public void setOnPinMarkerClickCallback(OnPinMarkerClickCallback clickCallback1) {
        this.clickCallback = clickCallback1;
    }

    /**
     * 清除所有已設定的圖層
     */
    public void clear() {
        pinMarkers.clear();
        overlay.getOverlayItems().clear();
        mapView.invalidate();
    }

    MarkerManager.LocationRegionMarker findMarkerByXY(int x, int y) {
        // Uses the same centre-relative offsets as getLocationRegionByMarkerXY, but returns the
        // first pin hit on the browsed floor, or null when no pin is under the point.
        int xx = x - mapView.getWidth()/2;
        int yy = y - mapView.getHeight()/2;
        for (MarkerManager.LocationRegionMarker m : pinMarkers) {
            if (m.locationRegion.getFloorName() != null && m.locationRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName()) && m.marker.isInMarker(xx, yy)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The argument order is longitude first, while the GeoPoint below takes latitude first.
     */
    void addPinMarkerByLatLng(double lng, double lat, String floorName, Drawable drawable, SAILS sails) {
        LocationRegion region = new LocationRegion();
        GeoPoint point = new GeoPoint(lat, lng);
        // The pin's floor comes from floorName rather than from the browsed floor, so the pin
        // appears only while that floor is browsed.
        region.initFloor(sails, floorName);
        List<SAILS.GeoNode> points = new ArrayList<>();
        points.add(new SAILS.GeoNode(point.longitude, point.latitude));
        region.setVertexList(points);

        Marker marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), drawable);
        pinMarkers.add(new MarkerManager.LocationRegionMarker(region, marker));
        refreshMarker();
    }

    /**
     * 等待產生釘選標記時，於螢幕座標處建立一個標記並呼叫產生的callback
     */
    void generatePinMarker(int x, int y, SAILS sails) {
        if (awaitingPinGenerate == false) return;

        LocationRegion region = new LocationRegion();
        // Converts the tap's pixel position to a map coordinate through the view's projection; the
        // pin takes the floor currently browsed.
        GeoPoint point = this.mapView.getProjection().fromPixels(x,y);
        region.initFloor(sails, mapView.getCurrentBrowseFloorName());
        List<SAILS.GeoNode> points = new ArrayList<>();
        points.add(new SAILS.GeoNode(point.longitude, point.latitude));
        region.setVertexList(points);

        Marker marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), pinDrawable);
        MarkerManager.LocationRegionMarker pinMarker = new MarkerManager.LocationRegionMarker(region, marker);
        pinMarkers.add(pinMarker);
        refreshMarker();

        // The callback runs after the pin is stored and drawn; the flag is cleared only after the
        // callback returns, so re-arming from inside the callback does not stick.
        if (generateCallback != null) generateCallback.OnGenerate(pinMarker);
        awaitingPinGenerate = false;
    }

    void addPinMarkerAtXY(int x, int y, SAILS sails, Drawable drawable) {
        LocationRegion region = new LocationRegion();
        GeoPoint point = this.mapView.getProjection().fromPixels(x,y);
        region.initFloor(sails, mapView.getCurrentBrowseFloorName());
        List<SAILS.GeoNode> points = new ArrayList<>();
        points.add(new SAILS.GeoNode(point.longitude, point.latitude));
        region.setVertexList(points);

        Marker marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), drawable);
        pinMarkers.add(new MarkerManager.LocationRegionMarker(region, marker));
        refreshMarker();
    }

    void setPinMarker(LocationRegion region, Drawable drawable) {
        if (region == null || drawable == null)
            return;

        Marker marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), drawable);
        boolean b = true;
        for (MarkerManager.LocationRegionMarker m : pinMarkers) {
            // Uses the same identity rule as MarkerManager: an existing pair for this exact region
            // object gets the new marker, otherwise a new pair is appended.
            if (m.locationRegion == region) {
                m.marker = marker;
                b = false;
                break;
            }
        }
        if (b) {
            pinMarkers.add(new MarkerManager.LocationRegionMarker(region, marker));
        }
        refreshMarker();
    }

    /**
     * @param x             螢幕座標
     * @param y
     * @return 螢幕座標指到的圖標對应的位置標記
     */
    public List<LocationRegion> getLocationRegionByMarkerXY(int x, int y) {
        int xx = x - mapView.getWidth()/2;
        int yy = y - mapView.getHeight()/2;

        List<LocationRegion> regions = new ArrayList<>();
        for (MarkerManager.LocationRegionMarker m : pinMarkers) {
            // Collects every pin under the point on the browsed floor, unlike findMarkerByXY,
            // which stops at the first.
            if (m.locationRegion.getFloorName() != null && m.locationRegion.getFloorName().equals(this.mapView.getCurrentBrowseFloorName())) {
                if (m.marker.isInMarker(xx, yy)) {
                    if (m.locationRegion != null) {
                        regions.add(m.locationRegion);
                    }
                }
            }
        }

        return regions;
    }


    /**
     * 依目前瀏覽樓層更新圖層上的marker清單
     */
    public void refreshMarker() {
        List<OverlayItem> overlays = overlay.getOverlayItems();
        overlays.clear();

        // There is no null check here: with no browsed floor, equals(null) is false for every pin,
        // so the overlay ends up empty but the view is still invalidated.
        String currentFloor = this.mapView.getCurrentBrowseFloorName();
        for (MarkerManager.LocationRegionMarker m : pinMarkers) {
            if (m.locationRegion.getFloorName() != null && m.locationRegion.getFloorName().equals(currentFloor)) {
                overlays.add(m.marker);
            }
        }

        mapView.invalidate();
    }

    /**
     * 暫時隱藏圖標
     */
    public void makeAllMarkerInvisible() {
        // Hides pins by detaching the overlay; pinMarkers and the overlay items stay as they are.
        if (mapView.getDynamicOverlays().indexOf(overlay) >= 0) {
            mapView.getDynamicOverlays().remove(overlay);
        }
        mapView.invalidate();
    }
    /**
     * 重新顯示圖標
     */
    public void makeAllMarkerVisible() {
        if (mapView.getDynamicOverlays().indexOf(overlay) < 0) {
            mapView.getDynamicOverlays().add(overlay);
        }
        mapView.invalidate();
    }
}
