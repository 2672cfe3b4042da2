/*
 * Describes a named place with a floor, a center point, per-language names and an optional
 * boundary polygon. The SAILS constructor looks up the floor by folder name and then ties the
 * center to the nearest graph node on that floor. setVertexList stores the boundary and moves the
 * center to its centroid, which, like getArea, is computed in Mercator pixels at zoom 22 relative
 * to the first vertex. isInRegion tests points against the same polygon in degrees.
 */
package com.fenrovia.engine;

import android.support.annotation.NonNull;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Represent a location, in means of a indoor/outdoor POI
 *
 * Linchpin concept of SAILS
 *
 * Related class: {@link MapDatabase}, {@link Beacon}, {@link SAILS}
 *
 */
public class LocationRegion{
	
	public LocationRegion(){}
	public LocationRegion(String label_, double longitude_, double latitude_, String floorName_, @NonNull SAILS sails){
		// Must run before linkToGraph, which does nothing while floor is null.
		assignFloor(sails, floorName_);
		
		centerLatitude = latitude_; centerLongitude = longitude_;
		label = label_;
		linkToGraph(sails);
	}
	
	void linkToGraph(SAILS sails){
		// Skips when path nodes exist, a link was already made, or the floor or node graph is
		// missing.
		if(hasPathNode()==true    ||      nodeLinked==true||     floor==null  || sails== null || sails.engine.lastToggleCheck==null || sails.engine.lastToggleCheck.graphNodes==null)  return;
		matchedNode = sails.engine.lastToggleCheck.nearestNode(centerLongitude, centerLatitude, floor.index);
		// Only a nearest node with a linkedNode sets nodeLinked; otherwise matchedNode keeps the
		// nearest node and a later call may search again.
		if(matchedNode!=null && matchedNode.linkedNode!=null){
			matchedNode = matchedNode.linkedNode;
			nodeLinked = true;
		}
	}
	
	void assignFloor(SAILS sails, String fn_){
		//find the floor with the given name
		if(sails.engine.lastToggleCheck==null) return;
		// There is no break, so the last floor with that folder name wins; with no match, floor is
		// left unchanged.
		for(MapDatabase fw_1 : sails.engine.lastToggleCheck.floors){
			if(fw_1.folderName.equals(fn_))
				floor =  fw_1;
		}
	}
	public String getFloorName(){
		if(floor!=null)
			return floor.folderName;
		return null;
	}
	public String getFloorDescription(){
		if(floor!=null)
			return floor.label;
		return null;
	}
	/**
	 * Returns 0 when no floor is set, the same as a floor whose index is 0.
	 */
	public int getFloorNumber(){ if(floor!=null)		return floor.index;	return 0;}
	
	public static final int NORMAL=0, ENGLISH=1, CHINESE_BIG5=2,  CHINESE_SM=3,  JAPANESE=4;
	/**
	 * Static, so it picks the name language for every region at once.
	 */
	public static int FONT_LANGUAGE = CHINESE_BIG5;
	
	public  long id;
	public  String label;
	MapDatabase floor;
	public Beacon beacon = null;
	public int level;
	public  String chinese_t = null;
	public  String chinese_s = null;
	public  String english = null;
	public  String japanese = null;
	public  String type = null;
	public  String subtype = null;
	public  String url = null;
	public String uuid = null;
	public int self = Integer.MAX_VALUE;
	public List<Integer> goToList = new ArrayList<>();
	public  double fusionCoefficient = 0; 

	boolean floorResolved = false;
	boolean pathResolved = false;
	
	double centerLongitude, centerLatitude;
	public double updatedLength = -1;
		
	public int changeFloorCount = 0;
	
	boolean nodeLinked = false;
	Graph.GraphNode matchedNode = null;
	List<FloorData.FloorCell> pathNodes = null;
	public boolean hasPathNode(){ return  (pathNodes==null || pathNodes.size()==0)==false; }
	

	public String getName() {
		switch(FONT_LANGUAGE){
		// NORMAL removes every " - " from the label; the language cases may return null when that
		// name is unset.
		case NORMAL: if(label==null)return null; 		return label.replace(" - ", "");
		case CHINESE_BIG5: return chinese_t;
		case CHINESE_SM: return chinese_s;
		case ENGLISH: return english;
		case JAPANESE: return japanese;		
		default: return label;
		}		
	}
	
	/**
	 * Even-odd ray casting: counts the polygon edges crossed by a ray from the point toward larger
	 * longitude, and the point is inside when the count is odd.
	 */
	public boolean isInRegion(double lon, double lat){
	  if (mBoundaryVertexList.size() < 3) {
	    return false;
	  }
	  boolean inside = false;
	  // j starts at the last vertex so the closing edge back to the first vertex is tested too.
	  for (int i = 0, j = mBoundaryVertexList.size() - 1; i < mBoundaryVertexList.size(); j = i++) {
	    if ((mBoundaryVertexList.get(i).latitude > lat) != (mBoundaryVertexList.get(j).latitude > lat) &&
		lon < (mBoundaryVertexList.get(j).longitude - mBoundaryVertexList.get(i).longitude) *
		(lat - mBoundaryVertexList.get(i).latitude) / (mBoundaryVertexList.get(j).latitude 
		-mBoundaryVertexList.get(i).latitude) + mBoundaryVertexList.get(i).longitude) {
	      inside = !inside;
	    }
	  }
	  return inside;
	}
	
	public double getCenterLongitude() {
		return centerLongitude;
	}
	public double getCenterLatitude() {
		return centerLatitude;
	}	
	public void setVertexList(List<SAILS.GeoNode> mBoundaryVertexList) {
		// A single vertex only sets the center; the stored boundary list is left as it was.
		if (mBoundaryVertexList.size() == 1) {
			centerLatitude = mBoundaryVertexList.get(0).latitude;
			centerLongitude = mBoundaryVertexList.get(0).longitude;
			return;
		}
		this.mBoundaryVertexList = mBoundaryVertexList;
		// One extra slot repeats the first vertex so the area and centroid loops close the
		// polygon; coordinates are taken relative to that vertex, which keeps the numbers small.
		PixelPoint[] points = new PixelPoint[mBoundaryVertexList.size() + 1];
		int i = 0;
		PixelPoint origin = null;
		for (SAILS.GeoNode geoPoint : mBoundaryVertexList) {
			double pixelX = MercatorProjection.longitudeToPixelX(geoPoint.longitude, 22f);
			double pixelY = MercatorProjection.latitudeToPixelY(geoPoint.latitude, 22f);
			double[] pixels = new double[]{pixelX, pixelY};
			if (i == 0) {
				origin = new PixelPoint(pixels[0], pixels[1]);
			}
			PixelPoint pixel = new PixelPoint(pixels[0] - origin.pixelX, pixels[1] - origin.pixelY);
			if (i == 0) {
				points[mBoundaryVertexList.size()] = pixel;
			}
			points[i] = pixel;
			i++;
		}
		PixelPoint centroid = computeCentroid(points);
		// Adding the origin back restores absolute pixels before converting to degrees.
		double centerLon = MercatorProjection.pixelXToLongitude(centroid.pixelX + origin.pixelX, 22f);
		double centerLat = MercatorProjection.pixelYToLatitude(centroid.pixelY + origin.pixelY, 22f);
		this.centerLatitude = centerLat;
		this.centerLongitude = centerLon;
	}

	//calculate the area of the region
	public double getArea()
	{
		// Store the region's coords into an array
		PixelPoint[] points = new PixelPoint[mBoundaryVertexList.size() + 1];
		int i = 0;
		PixelPoint origin = null;
		for (SAILS.GeoNode geoPoint : mBoundaryVertexList) {
			double pixelX = MercatorProjection.longitudeToPixelX(geoPoint.longitude, 22f);
			double pixelY = MercatorProjection.latitudeToPixelY(geoPoint.latitude, 22f);
			double[] pixels = new double[]{pixelX, pixelY};
			if (i == 0) {
				origin = new PixelPoint(pixels[0], pixels[1]);
			}
			PixelPoint pixel = new PixelPoint(pixels[0] - origin.pixelX, pixels[1] - origin.pixelY);
			if (i == 0) {
				points[mBoundaryVertexList.size()] = pixel;
			}
			points[i] = pixel;
			i++;
		}
		//return the area of the region
		return Math.abs(computeSignedArea(points));
	}
	//calculate signed area
	private double computeSignedArea(PixelPoint[] points)
	{
		double area = 0;
		for (int i = 0; i < (points.length - 1); i++)
		{
			// Shoelace sum, e.g. (0,0),(1,0),(1,1),(0,1),(0,0) adds 0+1+1+0 = 2, so the area is 1.
			area += (points[i].pixelX * points[i + 1].pixelY) - (points[i].pixelY * points[i + 1].pixelX);
		}
		return area / 2;
	}
	private PixelPoint computeCentroid(PixelPoint[] points) {
		double centerX = 0;
		double centerY = 0;
		double signedArea = 0;
		double factor = 0;
		for (int i = 0; i < (points.length - 1); i++) {
			// factor equals the shoelace term, so dividing by 3 times its sum is the same as
			// dividing by 6 times the signed area.
			factor = -(points[i].pixelY * points[i + 1].pixelX - points[i].pixelX * points[i + 1].pixelY);
			centerX += (points[i].pixelX + points[i + 1].pixelX) * factor;
			centerY += (points[i].pixelY + points[i + 1].pixelY) * factor;
			signedArea += factor;
		}
		// A zero area, as with collinear points, would divide by zero, so the mean of the
		// vertices, without the closing copy, is used instead.
		if (signedArea == 0) {
			centerX = 0;
			centerY = 0;
			for (int i = 0; i < (points.length - 1); i++) {
				centerX += points[i].pixelX;
				centerY += points[i].pixelY;
			}
			return new PixelPoint(centerX / (points.length - 1), centerY / (points.length - 1));
		}
		return new PixelPoint(centerX / (3 * signedArea), centerY / (3 * signedArea));
	}
	static class LevelComparator implements Comparator{
		public int compareLevel(LocationRegion lhs, LocationRegion rhs){
			// Orders higher levels first.
			if(lhs.level < rhs.level) return 1;
			if(lhs.level == rhs.level) return 0;
			return -1;
		}
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareLevel((LocationRegion) lhs, (LocationRegion) rhs);
		}
	}

	public List<SAILS.GeoNode> mBoundaryVertexList = new ArrayList<>();
	class PixelPoint {
		final double pixelX;
		final double pixelY;
		PixelPoint(double pixelX, double pixelY) {
			this.pixelX = pixelX;
			this.pixelY = pixelY;
		}
	}
	static class PixelOffset{
		final double offsetX, offsetY;
		PixelOffset(double x, double y){
			offsetX= x;
			offsetY = y;
		}
	}
}
