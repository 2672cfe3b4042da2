/*
 * Keeps one map marker per location region and shows the markers for the floor being browsed
 * through a single list overlay, which is registered with the map view at construction.
 * setLocationRegionMarker adds or replaces a region's marker and then rebuilds the overlay. The
 * overlay reflects the browse floor as of the last refreshOverlay call. The visibility toggles add
 * or remove the whole overlay while the marker list stays intact.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

public class MarkerManager {
	public  static class LocationRegionMarker {
		public final LocationRegion locationRegion;
		public Marker marker;
		LocationRegionMarker(LocationRegion lr, Marker m) {
			locationRegion = lr;
			marker = m;
		}
	}
	
	private ArrayList markers = new ArrayList();
	private SAILSMapView mapView;
	private ListOverlay markerOverlay = new ListOverlay();

	MarkerManager(SAILSMapView mapView){
		this.mapView = mapView;
		mapView.getDynamicOverlays().add(markerOverlay);
	}
	
	public void clear(){
		markers.clear();
		markerOverlay.getOverlayItems().clear();
		mapView.invalidate();
	}
	
	public List<LocationRegion> getLocationRegionByMarkerXY(int x, int y){
		// Converts the touch point into offsets from the view center before asking each marker
		// whether it contains the point.
		x -= mapView.getWidth() / 2;
		y -= mapView.getHeight() / 2;
		List<LocationRegion> l = new ArrayList<LocationRegion>();
		for (Object o : markers) {
			LocationRegionMarker lrm = (LocationRegionMarker) o;
			if(lrm.locationRegion.getFloorName() == null)
				continue;
			// Only markers on the currently browsed floor can match, and the result may hold
			// several regions.
			if(!lrm.locationRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName()))
				continue;
			if(lrm.marker.isInMarker(x, y) && lrm.locationRegion != null){
				l.add(lrm.locationRegion);
			}
		}
		return l;
	}

	public void setLocationRegionMarker(LocationRegion lr, Drawable drawable) {
		if(lr == null || drawable == null)
			return;
		
		Marker m = new Marker(
				new GeoPoint(lr.getCenterLatitude(), lr.getCenterLongitude()), drawable);
		boolean hasSet = false;
		for (Object o : markers) {
			LocationRegionMarker lrm = (LocationRegionMarker) o;
			// Matches by identity: the same region object gets its marker replaced rather than
			// duplicated.
			if(lrm.locationRegion == lr){
				hasSet = true;
				lrm.marker = m;
				break;
			}
		}
		if(!hasSet)
			markers.add(new LocationRegionMarker(lr, m));
		
		refreshOverlay();
	}
	
	final void refreshOverlay() {
		
		
		List overlays = markerOverlay.getOverlayItems();
		// Clearing first means a null browse floor leaves the overlay empty.
		overlays.clear();
		
		String floor = mapView.getCurrentBrowseFloorName();
		
		if(floor == null)
			return;
		
		for (Object o : markers) {
			LocationRegionMarker lrm = (LocationRegionMarker) o;
			if (lrm.locationRegion.getFloorName() == null)
				continue;
			if (lrm.locationRegion.getFloorName().equals(floor)) 
				overlays.add(lrm.marker);
		}
		mapView.invalidate();
	}

	public void makeAllMarkerInvisible() {
		// The index checks stop the overlay from being removed or added twice.
		if(mapView.getDynamicOverlays().indexOf(markerOverlay) >= 0)
			mapView.getDynamicOverlays().remove(markerOverlay);
		mapView.invalidate();
	}
	
	public void makeAllMarkerVisible() {
		if(mapView.getDynamicOverlays().indexOf(markerOverlay) < 0)
			mapView.getDynamicOverlays().add(markerOverlay);
		mapView.invalidate();
	}
	
	

	
	
}
