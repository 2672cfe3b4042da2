/*
 * Describes one map region: localized names and display attributes, a boundary polygon in
 * longitude/latitude, a center point, the floor it belongs to and a nearest routing node.
 * setVertexList stores the polygon and derives the center as its centroid; the geometry is done in
 * Mercator pixel coordinates at zoom 22, taken relative to the first vertex. isInRegion tests a
 * point by ray casting, and getArea supplies the area used by the area comparator. The point
 * constructor binds the floor first and then looks up the routing node, which needs both the floor
 * and the center.
 */
package com.fenrovia.engine;

import android.support.annotation.NonNull;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LocationRegion {
   public static final int NORMAL = 0;
   public static final int ENGLISH = 1;
   public static final int CHINESE_BIG5 = 2;
   public static final int CHINESE_SM = 3;
   public static final int JAPANESE = 4;
   /**
    * Static and shared by every region; selects which name field getName returns.
    */
   public static int FONT_LANGUAGE = CHINESE_BIG5;
   
   public Beacon beacon = null;

   public long id;
   public int level;
   public int stack;

   public String label;
   public String chinese_t = null;
   public String chinese_s = null;
   public String english = null;
   public String japanese = null;
   
   public String type = null;
   public String subtype = null;
   public String url = null;
   public String uuid = null;
   public String renderName = null;
   public String show_3d_height = null;
   public boolean navi = false;
   public boolean show_label = false;
   public boolean show_region = false;
   public boolean reverse_enable = false;
   public String icon_sails = null;
   public String title = null;
   public String panorama = null;
   public double angle = 0;
   public int self = Integer.MAX_VALUE;
   
   public List<Integer> goToList = new ArrayList<>();
   
   public int order;
   public double fusionCoefficient = 0;
   
   boolean valid = false;
   boolean fromBoundary = false;


   double centerLongitude;
   double centerLatitude;

   public double updatedLength = -1;
   public int changeFloorCount = 0;
         
   public List<SAILS.GeoNode> mBoundaryVertexList;

   boolean pathResolved = false;
   WeightedPathFinder.RouteNode pathNode = null;
   List<PathFinder.PixelNode> pathNodes = null;

   /**
    * Set by bindFloor; the floor getters return null or 0 while it is unset.
    */
   MapDatabase floor = null; // resolved floor reference

   public LocationRegion() {
      this.mBoundaryVertexList = new ArrayList<>();
   }

   public LocationRegion(String label
           , double longitude, double latitude, String floorName, @NonNull SAILS sails) {
      mBoundaryVertexList = new ArrayList<SAILS.GeoNode>();

      bindFloor(sails, floorName); // bind a Floor reference to floor

      this.centerLatitude = latitude;
      this.centerLongitude = longitude;
      this.label = label;

      // Now, bind a node ref
      resolvePath(sails);
   }
   
   /**
    * Shoelace sum over a closed ring whose last entry repeats the first; the sign follows the
    * winding order. Example: (0,0),(10,0),(10,10),(0,10),(0,0) sums 0+100+100+0 = 200, giving 100.
    */
   private double computeSignedArea(LocationRegion.PixelCoordinate[] points) {
      double sum = 0.0D;
      int next;
      for(int i = 0; i < points.length - 1; i = next) {
         next = i + 1;
         sum += points[i].pixelX * points[next].pixelY - points[i].pixelY * points[next].pixelX;
      }

      return 0.5D * sum;
   }

   /**
    * Polygon centroid: cross equals the shoelace term, so sumCross is twice the signed area and
    * dividing by 3·sumCross divides by six times the area. The square above gives (5,5). Returns
    * null for a ring with zero area, such as two vertices or collinear points.
    */
   private LocationRegion.PixelCoordinate computeCentroid(LocationRegion.PixelCoordinate[] points) {
      double sumX = 0.0D;
      double sumY = 0.0D;
      double sumCross = 0.0D;

      for(int i = 0; i < points.length - 1; ++i) {
         int next = i + 1;
         double cross = -(points[i].pixelY * points[next].pixelX - points[i].pixelX * points[next].pixelY);
         sumX += cross * (points[i].pixelX + points[next].pixelX);
         sumY += cross * (points[i].pixelY + points[next].pixelY);
         sumCross += cross;
      }

      if (sumCross == 0.0D)
         return null;

      sumX /= 3.0D * sumCross;
      sumY /= 3.0D * sumCross;
      return new LocationRegion.PixelCoordinate(sumX, sumY);
   }

   /**
    * Skips when a path is already present or resolved, when no floor is bound, or when the map
    * graph is not loaded. The nearest node on the floor's priority is looked up and its prev is
    * kept; if there is no prev, pathResolved stays false so a later call tries again.
    */
   void resolvePath(SAILS sails) {

         if (!hasPathNode() && !pathResolved && floor != null &&
                 sails != null && sails.core.mapData != null &&
                 sails.core.mapData.graphNodes != null) {

            pathNode = sails.core.mapData.findNearestNode(centerLongitude,
                    centerLatitude, floor.priority);
            if (pathNode != null && pathNode.prev != null)
               pathNode = pathNode.prev;
            else return;

            pathResolved = true;
         }

   }

   /**
    * Scans every floor; if several folder names match the last one wins, and with no match floor
    * keeps its previous value.
    */
   void bindFloor(SAILS sails, String folderName) {
         for (MapDatabase floor : sails.core.mapData.floors)
            if (floor.folderName.equals(folderName)) {
               this.floor = floor;
            }
   }

   public String getFloorName() {
      if (floor != null)
         return floor.folderName;

      return null;
   }

   public String getFloorDescription() {
      if (floor != null)
         return floor.description;

      return null;
   }

   public int getFloorNumber() {
      if (floor != null)
         return floor.priority;

      return 0;
   }
   
   /**
    * Localized fields may be null when that language is absent. NORMAL removes each " - " from the
    * label, so "Hall - A" becomes "HallA"; an unrecognised FONT_LANGUAGE returns the label
    * unchanged.
    */
   public String getName() {
      switch (FONT_LANGUAGE) {
         case ENGLISH:
            return english;
         case CHINESE_BIG5:
            return chinese_t;
         case CHINESE_SM:
            return chinese_s;
         case JAPANESE:
            return japanese;
         case NORMAL:
            return label == null ? null : label.replace(" - ", "");
         default:
            return label;
      }
   }


   /**
    * Even-odd ray cast toward increasing longitude: each edge that straddles the latitude and
    * crosses it east of the point flips inside. Example: a square with corners at 0 and 10 and the
    * point (5,5): only the edge at longitude 10 lies east, so one flip and the point is inside.
    * Fewer than three vertices give false; points exactly on an edge may land either way.
    */
   public boolean isInRegion(double longitude, double latitude) {
      if (longitude != Double.NaN && latitude != Double.NaN) {
         if (this.mBoundaryVertexList.size() < 3) return false;
         // count number of even +X axis intersections
         boolean inside = false;
         for (int i = 0, j = mBoundaryVertexList.size() - 1; i < mBoundaryVertexList.size(); j = i++)
            if ((mBoundaryVertexList.get(i).latitude > latitude) != (mBoundaryVertexList.get(j).latitude > latitude) &&
                    (longitude < (mBoundaryVertexList.get(j).longitude - mBoundaryVertexList.get(i).longitude)
                            * (latitude - mBoundaryVertexList.get(i).latitude)
                            / (mBoundaryVertexList.get(j).latitude - mBoundaryVertexList.get(i).latitude)
                            + mBoundaryVertexList.get(i).longitude))
               inside = !inside;

         return inside;
      } else {
         return false;
      }
   }
   
   /**
    * True only when pathNodes holds at least one node; pathNode alone does not count.
    */
   public boolean hasPathNode() {
      return pathNodes == null || pathNodes.size() == 0 ? false : true;
   }
   
   public double getCenterLongitude() {
      return this.centerLongitude;
   }
   
   public double getCenterLatitude() {
      return this.centerLatitude;
   }
   
   /**
    * A single vertex is taken as a point: only the center changes and the boundary stays as it
    * was. Otherwise the given list object itself becomes the boundary, so later changes to it
    * affect isInRegion and getArea.
    */
   public void setVertexList(List<SAILS.GeoNode> vertices) {
      if(vertices.size() == 1) {
         this.centerLatitude = ((SAILS.GeoNode)vertices.get(0)).latitude;
         this.centerLongitude = ((SAILS.GeoNode)vertices.get(0)).longitude;
      } else {
         this.mBoundaryVertexList = vertices;
         // The extra slot closes the ring with a copy of the first point, as computeSignedArea and
         // computeCentroid expect.
         LocationRegion.PixelCoordinate[] points = new LocationRegion.PixelCoordinate[vertices.size() + 1];
         LocationRegion.PixelCoordinate origin = null;
         int index = 0;
         Iterator iterator = vertices.iterator();

         while(iterator.hasNext()) {
            SAILS.GeoNode node = (SAILS.GeoNode)iterator.next();
            double pixelX = MercatorProjection.longitudeToPixelX(node.longitude, 22.0F);
            double pixelY = MercatorProjection.latitudeToPixelY(node.latitude, 22.0F);
            if(index == 0) {
               origin = new LocationRegion.PixelCoordinate(pixelX, pixelY);
            }

            // Subtracting the first vertex keeps coordinates near zero; zoom-22 pixel values are
            // large, so this limits rounding in the cross products.
            LocationRegion.PixelCoordinate point = new LocationRegion.PixelCoordinate(pixelX - origin.pixelX, pixelY - origin.pixelY);
            if(index == 0) {
               points[vertices.size()] = point;
            }

            points[index] = point;
            ++index;
         }

         LocationRegion.PixelCoordinate centroid = this.computeCentroid(points);
         // When the centroid is undefined, for example with two vertices, the earlier center is
         // kept.
         if(centroid != null) {
            this.centerLongitude = MercatorProjection.pixelXToLongitude(centroid.pixelX + origin.pixelX, 22.0F);
            this.centerLatitude = MercatorProjection.pixelYToLatitude(centroid.pixelY + origin.pixelY, 22.0F);
         }

      }
   }
   
   /**
    * Same projection and ring closing as setVertexList, recomputed on each call; the result is in
    * squared zoom-22 pixels, not square metres, and is 0 for an empty boundary. abs makes it
    * independent of winding order.
    */
   public double getArea() {
      LocationRegion.PixelCoordinate[] points = new LocationRegion.PixelCoordinate[this.mBoundaryVertexList.size() + 1];
      LocationRegion.PixelCoordinate origin = null;
      int index = 0;
      Iterator iterator = this.mBoundaryVertexList.iterator();

      while(iterator.hasNext()) {
         SAILS.GeoNode v = (SAILS.GeoNode)iterator.next();
         double pixelX = MercatorProjection.longitudeToPixelX(v.longitude, 22.0F);
         double pixelY = MercatorProjection.latitudeToPixelY(v.latitude, 22.0F);
         if(index == 0) {
            origin = new LocationRegion.PixelCoordinate(pixelX, pixelY);
         }

         LocationRegion.PixelCoordinate point = new LocationRegion.PixelCoordinate(pixelX - origin.pixelX, pixelY - origin.pixelY);
         if(index == 0) {
            points[this.mBoundaryVertexList.size()] = point;
         }

         points[index] = point;
         ++index;
      }

      return Math.abs(this.computeSignedArea(points));
   }
   
   static class PixelVector {
      final double pixelX;
      final double pixelY;
      
      PixelVector(double x, double y) {
         this.pixelX = x;
         this.pixelY = y;
      }
   }

   class PixelCoordinate {
      final double pixelX;
      final double pixelY;

      PixelCoordinate(double x, double y) {
         this.pixelX = x;
         this.pixelY = y;
      }
   }
   
   /**
    * Ascending area: the smallest region sorts first.
    */
   public static class RegionByAreaComparator implements Comparator<LocationRegion> {
      public RegionByAreaComparator() {
      }

      public int compare(LocationRegion region, LocationRegion other) {
         return (new Double(region.getArea())).compareTo(new Double(other.getArea()));
      }
   }
   
   /**
    * Descending stack: higher stack values sort first.
    */
   public static class RegionByStackComparator implements Comparator<LocationRegion> {
      public RegionByStackComparator() {
      }

      public int compare(LocationRegion region, LocationRegion other) {
         return other.stack - region.stack;
      }
   }
   
   /**
    * Descending level: higher levels sort first and equal levels compare as 0.
    */
   public static class RegionByLevelComparator implements Comparator<LocationRegion> {
      public RegionByLevelComparator() {
      }

      public int compare(LocationRegion region, LocationRegion other) {
         return region.level < other.level?1:(region.level == other.level?0:-1);
      }
   }
}
