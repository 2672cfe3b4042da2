/*
 * Keeps one marker per location region and shows, on a list overlay attached to the map view, only
 * the markers whose region is on the floor being browsed. Setting a marker adds or replaces its
 * pair and then rebuilds the overlay through refreshMarkers. Hit tests take screen coordinates,
 * and hiding detaches the overlay while keeping the pairs.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class MarkerManager {
    public static class LocationRegionMarker {
        public final LocationRegion locationRegion;
        public Marker marker;

        LocationRegionMarker(LocationRegion region, Marker marker) {
            this.locationRegion = region;
            this.marker = marker;
        }
    }

    ListOverlay overlay = new ListOverlay();
    final SAILSMapView mapView;

    /**
     * 用於存放位置標記，現在位於marker、start、end等處
     */
    private List<LocationRegionMarker> locationRegionMarkers = new ArrayList<>();

    MarkerManager(SAILSMapView mapView1) {
        this.mapView = mapView1;
        mapView.getDynamicOverlays().add(overlay);
    }

    /**
     * 清除所有已設定的圖層
     */
    public void clear() {
        locationRegionMarkers.clear();
        overlay.getOverlayItems().clear();
        mapView.invalidate();
    }

    /**
     * @param x             螢幕座標
     * @param y
     * @return 螢幕座標指到的圖標對应的位置標記
     */
    public List<LocationRegion> getLocationRegionByMarkerXY(int x, int y) {
        // Shifts the tap to offsets from the view centre before the marker hit test; for example,
        // a 1080x1920 view and a tap at (600, 1000) give (60, 40).
        int xx = x - mapView.getWidth() / 2;
        int yy = y - mapView.getHeight() / 2;

        List<LocationRegion> regions = new ArrayList<>();
        for (LocationRegionMarker m : locationRegionMarkers) {
            // Only markers on the floor being browsed can be hit, and regions with no floor name
            // are skipped; every marker under the point is returned, not just the first.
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
     * 設置標記。<br>
     *     當傳入一個已存在marker的LocationRegion且傳入不同的Drawable時(此舉不可取)將會替換原先的marker。
     * @param region   換算成該位置標記要放置的位置
     * @param drawable 位置標記的繪圖對像
     */
    public void setLocationRegionMarker(LocationRegion region, Drawable drawable) {
        if (region == null || drawable == null)
            return;

        Marker marker = new Marker(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()), drawable);
        boolean b = true;
        for (LocationRegionMarker m : locationRegionMarkers) {
            // Matches by object identity, so a different region object holding the same data gets
            // its own entry.
            if (m.locationRegion == region) {
                m.marker = marker;
                b = false;
                break;
            }
        }
        if (b) {
            locationRegionMarkers.add(new LocationRegionMarker(region, marker));
        }
        refreshMarkers();
    }

    /**
     * 依目前瀏覽樓層更新圖層上的marker清單
     */
    void refreshMarkers() {
        List<OverlayItem> overlays = overlay.getOverlayItems();
        // Cleared first; when no floor is being browsed, the method returns with the overlay left
        // empty and without invalidating the view.
        overlays.clear();

        String currentFloor = this.mapView.getCurrentBrowseFloorName();
        if (currentFloor == null)
            return;
        for (LocationRegionMarker m : locationRegionMarkers) {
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
        // Only the overlay's attachment changes; the marker list is kept, so makeAllMarkerVisible
        // restores the same markers.
        if (mapView.getDynamicOverlays().indexOf(overlay) >= 0) {
            mapView.getDynamicOverlays().remove(overlay);
        }
        mapView.invalidate();
    }
    /**
     * 重新顯示圖標
     */
    public void makeAllMarkerVisible() {
        // Checks membership first so repeated calls do not add the overlay twice.
        if (mapView.getDynamicOverlays().indexOf(overlay) < 0) {
            mapView.getDynamicOverlays().add(overlay);
        }
        mapView.invalidate();
    }
}
