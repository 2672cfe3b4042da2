/*
 * Keeps a list of pin markers, each pairing a LocationRegion with a Marker, and shows the ones on
 * the map's current browse floor through one ListOverlay registered on the map view. Every add,
 * replace or clear changes the list, and then refreshMarker rebuilds the overlay items from it, so
 * the overlay is only a filtered view of the list. A pin can be dropped at a screen point in one
 * shot: setOnPinMarkerGenerateCallback arms a flag and stores a drawable, and the next
 * package-private addMarker(tx, ty, sails) uses them, fires the callback and disarms.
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
    /**
     * Pins on every floor, in insertion order; hit tests report matches in this order.
     */
    private List<MarkerManager.LocationRegionMarker> locationRegionMarkerList = new ArrayList<MarkerManager.LocationRegionMarker>();
    final SAILSMapView mapView;

    PinMarkerManager(SAILSMapView mapView) {
        this.mapView = mapView;
        // markerOverlay already exists here because field initializers run before the constructor
        // body, whatever their textual order.
        this.mapView.getDynamicOverlays().add(markerOverlay);
    }

    ListOverlay markerOverlay = new ListOverlay();

    /**
     * Wraps the longitude/latitude in a one-vertex LocationRegion on the named floor, and the
     * Marker is placed at that region's center.
     */
    public void addMarker(double lon, double lat, String floorID, Drawable marker, SAILS sails) {

        LocationRegion lr = new LocationRegion();
        GeoPoint gp = new GeoPoint((double) lat, (double) lon);
        lr.setFloor(sails, floorID);
        List<SAILS.GeoNode> geoNodeList = new ArrayList<SAILS.GeoNode>();
        geoNodeList.add(new SAILS.GeoNode((double) gp.longitude, (double) gp.latitude));

        lr.setVertexList(geoNodeList);
        Marker m = new Marker(new GeoPoint(lr.getCenterLatitude(), lr.getCenterLongitude()), marker);
        locationRegionMarkerList.add(new MarkerManager.LocationRegionMarker(lr, m));
        refreshMarker();

    }

    /**
     * Set by setOnPinMarkerGenerateCallback and reset after one touch-placed pin, so each arming
     * yields at most one generated pin.
     */
    boolean inTouch = false;

    public void setOnPinMarkerGenerateCallback(Drawable marker, OnPinMarkerGenerateCallback callback) {
        inTouch = true;
        onPinMarkerGenerateCallback = callback;
        tempDrawable = marker;

    }

    Drawable tempDrawable;
    OnPinMarkerGenerateCallback onPinMarkerGenerateCallback = null;
    OnPinMarkerClickCallback onPinMarkerClickCallback = null;

    /**
     * Does nothing unless armed; otherwise turns the screen pixel into a GeoPoint through the map
     * projection and pins it on the browsed floor with the stored drawable.
     */
    void addMarker(int tx, int ty, SAILS sails) {
        if (!this.inTouch) {
            return;
        }

        LocationRegion lr = new LocationRegion();
        GeoPoint gp = mapView.getProjection().fromPixels(tx, ty);
        lr.setFloor(sails, mapView.getCurrentBrowseFloorName());
        List<SAILS.GeoNode> geoNodeList = new ArrayList<SAILS.GeoNode>();
        geoNodeList.add(new SAILS.GeoNode((double) gp.longitude, (double) gp.latitude));

        lr.setVertexList(geoNodeList);
        Marker m = new Marker(new GeoPoint(lr.getCenterLatitude(), lr.getCenterLongitude()), tempDrawable);
        MarkerManager.LocationRegionMarker lrm = new MarkerManager.LocationRegionMarker(lr, m);
        locationRegionMarkerList.add(lrm);
        refreshMarker();
        // The callback runs after refreshMarker, so the reported pin is already in the list and
        // the overlay.
        if (onPinMarkerGenerateCallback != null) {
            onPinMarkerGenerateCallback.OnGenerate(lrm);
        }
        this.inTouch = false;

    }

    /**
     * Same as the touch path but unconditional, with the caller's drawable, no callback and no
     * change to the armed flag.
     */
    public void addMarker(int tx, int ty, SAILS sails, Drawable marker) {

        LocationRegion lr = new LocationRegion();
        GeoPoint gp = mapView.getProjection().fromPixels(tx, ty);
        lr.setFloor(sails, mapView.getCurrentBrowseFloorName());
        List<SAILS.GeoNode> geoNodeList = new ArrayList<SAILS.GeoNode>();
        geoNodeList.add(new SAILS.GeoNode((double) gp.longitude, (double) gp.latitude));

        lr.setVertexList(geoNodeList);
        Marker m = new Marker(new GeoPoint(lr.getCenterLatitude(), lr.getCenterLongitude()), marker);
        locationRegionMarkerList.add(new MarkerManager.LocationRegionMarker(lr, m));
        refreshMarker();

    }

    public void clear() {
        locationRegionMarkerList.clear();
        // Overlay items are cleared as well, so the pins vanish on this redraw without waiting for
        // a refresh.
        markerOverlay.getOverlayItems().clear();
        mapView.invalidate();
    }

    /**
     * A null region or drawable is ignored. A region already present, matched by reference rather
     * than equals, gets its marker replaced in place; otherwise a new pair is appended.
     */
    public void addMarker(LocationRegion lr, Drawable marker) {
        if (lr == null) {
            return;
        }
        if (marker == null) {
            return;
        }
        Marker m = new Marker(new GeoPoint(lr.getCenterLatitude(), lr.getCenterLongitude()), marker);

        boolean isAlready = false;
        for (MarkerManager.LocationRegionMarker lm : locationRegionMarkerList) {
            if (lm.locationRegion == lr) {
                isAlready = true;
                lm.marker = m;
                break;
            }
        }
        if (!isAlready) {
            locationRegionMarkerList.add(new MarkerManager.LocationRegionMarker(lr, m));
        }
        refreshMarker();

    }

    public List<LocationRegion> getLocationRegionByMarkerXY(int tx, int ty) {
        // Screen coordinates are made relative to the view center before isInMarker, e.g. on a
        // 1080x1920 view a touch at (540, 960) becomes (0, 0).
        tx = tx - mapView.getWidth() / 2;
        ty = ty - mapView.getHeight() / 2;
        List<LocationRegion> lrlist = new ArrayList<LocationRegion>();
        for (MarkerManager.LocationRegionMarker lrm : locationRegionMarkerList) {

            if (lrm.locationRegion.getFloorName() != null && lrm.locationRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                if (lrm.marker.isInMarker(tx, ty)) {
                    if (lrm.locationRegion != null) {
                        lrlist.add(lrm.locationRegion);
                    }
                }
            }
        }
        return lrlist;
    }

    /**
     * Returns the first pin in list order on the browsed floor that contains the point, or null.
     */
    MarkerManager.LocationRegionMarker getMarker(int tx, int ty) {
        tx = tx - mapView.getWidth() / 2;
        ty = ty - mapView.getHeight() / 2;
        for (MarkerManager.LocationRegionMarker lrm : locationRegionMarkerList) {
            if (lrm.locationRegion.getFloorName() != null && lrm.locationRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())
                    && lrm.marker.isInMarker(tx, ty)) {
                return lrm;
            }
        }
        return null;
    }

    /**
     * Rebuilds the overlay from scratch, keeping only pins whose floor name equals the browsed
     * floor; pins with a null floor name are never shown.
     */
    public void refreshMarker() {


        List<OverlayItem> oi = this.markerOverlay.getOverlayItems();
        oi.clear();
        String floor = mapView.getCurrentBrowseFloorName();

        for (MarkerManager.LocationRegionMarker lrm : locationRegionMarkerList) {
            if (lrm.locationRegion.getFloorName() == null) {
                continue;
            }
            if (!lrm.locationRegion.getFloorName().equals(floor)) {
                continue;
            }
            oi.add(lrm.marker);
        }


        this.mapView.invalidate();

    }

    public void makeAllMarkerInvisible() {
        // Detaching the overlay hides the pins but keeps the list, so makeAllMarkerVisible brings
        // them back unchanged; its index check stops a second add.
        if (mapView.getDynamicOverlays().indexOf(this.markerOverlay) >= 0) {
            mapView.getDynamicOverlays().remove(this.markerOverlay);
        }
        mapView.invalidate();
    }

    public void makeAllMarkerVisible() {
        if (mapView.getDynamicOverlays().indexOf(this.markerOverlay) < 0) {
            mapView.getDynamicOverlays().add(this.markerOverlay);
        }
        mapView.invalidate();
    }

    public void setOnPinMarkerClickCallback(OnPinMarkerClickCallback callback) {
        this.onPinMarkerClickCallback = callback;
    }

    public interface OnPinMarkerClickCallback {
        public void OnClick(MarkerManager.LocationRegionMarker lrm);
    }

    public interface OnPinMarkerGenerateCallback {
        public void OnGenerate(MarkerManager.LocationRegionMarker lrm);
    }
}
