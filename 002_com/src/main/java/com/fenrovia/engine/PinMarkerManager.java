/*
 * Keeps a list of pin markers, each pairing a one-point LocationRegion with a Marker, and copies
 * the pins on the floor being browsed into an overlay that is registered on the map view. Pins can
 * be added from a longitude and latitude, from screen pixels through the map projection, or from
 * an existing region. Each addition calls refreshMarker, which rebuilds the overlay from the full
 * list. A tap can create one pin after a generate callback has been set, and hit tests map screen
 * points to pins on the current floor.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class PinMarkerManager {
    final SAILSMapView mapView;
    /**
     * Holds every pin on every floor. The overlay only ever holds the subset for the browsed
     * floor, which refreshMarker rebuilds.
     */
    private List<MarkerManager.LocationRegionMarker> pinMarkers = new ArrayList<MarkerManager.LocationRegionMarker>();
    ListOverlay pinOverlay = new ListOverlay();

    /**
     * Set by setOnPinMarkerGenerateCallback and cleared after one handled tap, so each call to
     * that setter yields at most one generated pin.
     */
    boolean generating = false;
    public interface OnPinMarkerGenerateCallback {
        void OnGenerate(MarkerManager.LocationRegionMarker locationRegionMarker);
    }
    OnPinMarkerGenerateCallback generateCallback = null;
    public interface OnPinMarkerClickCallback {
        void OnClick(MarkerManager.LocationRegionMarker locationRegionMarker);
    }
    OnPinMarkerClickCallback markerClickListener = null;

    /**
     * Drawable used for pins created by handleClick. It is set together with the generate
     * callback.
     */
    Drawable markerDrawable;

    /**
     * The pin overlay is added to the map's dynamic overlays straight away, so pins show until
     * makeAllMarkerInvisible removes it.
     */
    PinMarkerManager(SAILSMapView mapView) {
        this.mapView = mapView;
        ((MapView)mapView).getDynamicOverlays().add(pinOverlay);
    }

    public void setOnPinMarkerGenerateCallback(Drawable d, OnPinMarkerGenerateCallback generateCallback) {
        generating = true;
        this.generateCallback = generateCallback;
        markerDrawable = d;
    }

    public void setOnPinMarkerClickCallback(OnPinMarkerClickCallback clickCallback) {
        this.markerClickListener = clickCallback;
    }

    /**
     * Empties both the pin list and the overlay, so a later refreshMarker has nothing to restore.
     */
    public void clear() {
        pinMarkers.clear();
        pinOverlay.getOverlayItems().clear();
        ((ViewGroup)mapView).invalidate();
    }

    /**
     * Returns the first pin on the browsed floor whose marker contains the point, or null. The tap
     * is first turned into offsets from the view centre: on a 1080x1920 view, a tap at (600, 1000)
     * becomes (60, 40) before isInMarker is called.
     */
    MarkerManager.LocationRegionMarker findMarkerAt(int x, int y) {
        int dx = x - ((ViewGroup)mapView).getWidth() / 2;
        int dy = y - ((ViewGroup)mapView).getHeight() / 2;
        for (MarkerManager.LocationRegionMarker lrm : pinMarkers) {
            // A pin whose region has no floor name can never be hit.
            if(lrm.locationRegion.getFloorName() != null && lrm.locationRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())
                    && lrm.marker.isInMarker(dx, dy))
                return lrm;
        }
        return null;
    }

    /**
     * Builds a one-vertex region at the given spot on the named floor and places the marker at
     * that region's centre. GeoPoint takes latitude first, while GeoNode takes longitude first.
     */
    void addRegionMarker(double lon, double lat, String floorName, Drawable marker, SAILS sails) {
        LocationRegion locationRegion = new LocationRegion();
        GeoPoint geoPoint = new GeoPoint(lat, lon);
        locationRegion.setFloor(sails, floorName);
        List<SAILS.GeoNode> pls = new ArrayList<SAILS.GeoNode>();
        pls.add(new SAILS.GeoNode(geoPoint.longitude, geoPoint.latitude));
        locationRegion.setVertexList(pls);
        Marker pinMarker = new Marker(new GeoPoint(locationRegion.getCenterLatitude(), locationRegion.getCenterLongitude()),
                marker);
        pinMarkers.add(new MarkerManager.LocationRegionMarker(locationRegion, pinMarker));
        refreshMarker();
    }

    /**
     * Does nothing unless a generate callback has been set. Otherwise it converts the tap pixel to
     * a map position on the browsed floor, adds the pin with markerDrawable, shows it, and passes
     * it to the callback.
     */
    void handleClick(int x, int y, SAILS sails) {
        if(!generating)
            return;
        LocationRegion locationRegion = new LocationRegion();
        GeoPoint geoPoint = ((MapView)mapView).getProjection().fromPixels(x, y);
        locationRegion.setFloor(sails, mapView.getCurrentBrowseFloorName());
        List<SAILS.GeoNode> pls = new ArrayList<SAILS.GeoNode>();
        pls.add(new SAILS.GeoNode(geoPoint.longitude, geoPoint.latitude));
        locationRegion.setVertexList(pls);
        Marker pinMarker = new Marker(new GeoPoint(locationRegion.getCenterLatitude(), locationRegion.getCenterLongitude()),
                markerDrawable);
        MarkerManager.LocationRegionMarker lrm = new MarkerManager.LocationRegionMarker(locationRegion, pinMarker);
        pinMarkers.add(lrm);
        refreshMarker();
        if(generateCallback != null)
            generateCallback.OnGenerate(lrm);
        // Clearing the flag after the callback means a second tap creates nothing until
        // setOnPinMarkerGenerateCallback is called again.
        generating = false;
    }

    /**
     * Works like handleClick, but it always runs, uses a drawable from the caller, and fires no
     * callback.
     */
    void addMarkerAt(int x, int y, SAILS sails, Drawable marker) {
        LocationRegion locationRegion = new LocationRegion();
        GeoPoint geoPoint = ((MapView)mapView).getProjection().fromPixels(x, y);
        locationRegion.setFloor(sails, mapView.getCurrentBrowseFloorName());
        List<SAILS.GeoNode> pls = new ArrayList<SAILS.GeoNode>();
        pls.add(new SAILS.GeoNode(geoPoint.longitude, geoPoint.latitude));
        locationRegion.setVertexList(pls);
        Marker pinMarker = new Marker(new GeoPoint(locationRegion.getCenterLatitude(), locationRegion.getCenterLongitude()),
                marker);
        pinMarkers.add(new MarkerManager.LocationRegionMarker(locationRegion, pinMarker));
        refreshMarker();
    }

    /**
     * A null region or drawable is ignored. An existing entry for the same region object, matched
     * with == rather than equals, gets the new marker; otherwise a new entry is appended. Calling
     * this twice with one region object therefore keeps a single pin.
     */
    void setRegionMarker(LocationRegion locationRegion, Drawable defaultLocationMarker) {
        if (locationRegion == null || defaultLocationMarker == null)
            return;
        Marker marker = new Marker(new GeoPoint(locationRegion.getCenterLatitude(), locationRegion.getCenterLongitude()),
                defaultLocationMarker);
        boolean found = false;
        for (MarkerManager.LocationRegionMarker cProxy : pinMarkers) {
            if (cProxy.locationRegion == locationRegion) {
                found = true;
                cProxy.marker = marker;
                break;
            }
        }
        if (!found) {
            pinMarkers.add(new MarkerManager.LocationRegionMarker(locationRegion, marker));
        }
        refreshMarker();
    }

    /**
     * Unlike findMarkerAt, this collects every hit region on the browsed floor instead of stopping
     * at the first, and it skips entries with a null region. It returns an empty list when nothing
     * is hit.
     */
    public List<LocationRegion> getLocationRegionByMarkerXY(int x, int y) {
        int dx = x - ((ViewGroup)mapView).getWidth() / 2;
        int dy = y - ((ViewGroup)mapView).getHeight() / 2;
        List<LocationRegion> resultList = new ArrayList<LocationRegion>();
        for (MarkerManager.LocationRegionMarker lrm : pinMarkers) {
            if (lrm.locationRegion != null && lrm.locationRegion.getFloorName() != null
                    && lrm.locationRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())
                    && lrm.marker.isInMarker(dx, dy))
                resultList.add(lrm.locationRegion);
        }
        return resultList;
    }

    /**
     * Rebuilds the overlay from scratch on every call, so it must run after a floor change or a
     * list change for the display to match. Pins with no floor name are never shown.
     */
    public void refreshMarker() {
        List mdOverlays = pinOverlay.getOverlayItems();
        mdOverlays.clear();

        String currentFloorName = mapView.getCurrentBrowseFloorName();
        for (MarkerManager.LocationRegionMarker lrp : pinMarkers) {
            if (lrp.locationRegion.getFloorName() == null)
                continue;
            if (lrp.locationRegion.getFloorName().equals(currentFloorName))
                mdOverlays.add(lrp.marker);
        }

        ((ViewGroup)mapView).invalidate();

    }

    /**
     * Detaches the overlay without touching the pin list, so makeAllMarkerVisible brings back the
     * same pins.
     */
    public void makeAllMarkerInvisible() {
        if (((MapView)mapView).getDynamicOverlays().indexOf(pinOverlay) >= 0)
            ((MapView)mapView).getDynamicOverlays().remove(pinOverlay);
        ((ViewGroup)mapView).invalidate();
    }

    public void makeAllMarkerVisible() {
        // The index check stops the overlay from being added twice.
        if (((MapView)mapView).getDynamicOverlays().indexOf(pinOverlay) < 0)
            ((MapView)mapView).getDynamicOverlays().add(pinOverlay);
        ((ViewGroup)mapView).invalidate();
    }
}
