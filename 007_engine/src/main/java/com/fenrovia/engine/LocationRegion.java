/*
 * Models one map region on a floor: its boundary polygon, a center point, names in several
 * languages, display and 3D styling flags, and links into route graphs. setVertexList stores the
 * boundary and derives the center by projecting to Web Mercator pixels at zoom 22 and taking the
 * polygon centroid. isInRegion tests a point against the boundary directly in degrees, while
 * getArea measures it in zoom-22 pixels. The SAILS constructor resolves the floor by name, then
 * tries to attach a dynamic anchor in the 3D route graph near the center. Equality and hashing
 * depend only on self.
 */
package com.fenrovia.engine;

import android.support.annotation.NonNull;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocationRegion
{
    public static final int NORMAL = 0;
    public static final int ENGLISH = 1;
    public static final int CHINESE_BIG5 = 2;
    public static final int CHINESE_SM = 3;
    public static final int JAPANESE = 4;

    /**
     * Global setting shared by every instance that picks which name getName returns. With the
     * default, CHINESE_BIG5, it returns chinese_t.
     */
    public static int FONT_LANGUAGE = CHINESE_BIG5;

    public long id;

    public List<SAILS.GeoNode> mBoundaryVertexList = new ArrayList<>();

    public String label;

    public MapDataBase floor;

    public Beacon beacon = null;

    public int level;

    public String chinese_t = null;

    public String chinese_s = null;

    public String english = null;

    public String japanese = null;

    public String type = null;

    public String subtype = null;

    public String url = null;

    public String uuid = null;

    public String title = null;

    public String icon_sails = null;

    // Integer.MAX_VALUE is the default and means not set yet.
    public int self = Integer.MAX_VALUE;

    public ArrayList<Integer> goToList = new ArrayList<>();

    public double fusionCoefficient = 0;

    boolean isUseTriLocating = false;

    boolean gpsArea = false;

    public double centerLon, centerLat;

    public List<LocationRegion> gatewayList;

    public List<GeoPoint> vertexListChild = new ArrayList<>();

    public List<GeoPoint> vertexList = new ArrayList<>();

    public Region.Render render = new Region.Render();

    public boolean navi = false;

    public boolean showRegion = true;

    public boolean showLabel = false;

    public boolean gateway = false;

    public boolean isWall = false;

    public boolean isFrame = false;

    public int floorNumber = 0;

    public boolean show3D = true;

    public String fill3dColor = null;

    public String fillExtrusionBase = null;

    public String fillExtrusionHeight = null;

    public String lineColor = null;

    public int stack = 0;

    public String region_func = null;

    public boolean wall = false;

    public double updatedLength = -1;

    public int changeFloorCount = 0;

    boolean useDynamicPathLink = false;

    /**
     * Route-graph node that setPathRoutingNode found near the center.
     */
    DijkstraAlgorithm3D.Dijkstra3DNode dynamicAnchor = null;

    // route node of the 002 building model (Building, BeaconUtil): the region's entry into the route graph
    BeaconUtil.RouteNode routeNode = null;
    boolean hasRouteNode = false;

    /**
     * hasPathNode treats null and empty alike. A non-empty list stops setPathRoutingNode from
     * searching.
     */
    List<DijkstraAlgorithm.DijkstraNode> mPathNodeList = null;

    List<FloorData.FloorCell> containedNodes = null;

    List<PixelEntry> pixelEntries = null;

    // names of the 001 engine (FloorPlan / MapDatabase): grid nodes inside the region, the route node found for it
    List<PathFinder.PixelNode> pathNodes = null;
    WeightedPathFinder.RouteNode pathNode = null;
    boolean pathResolved = false;
    boolean valid = false;        // region tag "trilateration"
    String panorama = null;
    double angle = 0;
    MapDatabase mapDatabase = null;   // floor database (001 engine) the region was read from
    // names of the 006 engine (FloorMap / BuildingMap): floor the region was read from, region tag "trilateration"
    FloorMap floorInfo = null;
    boolean hasNodeFlag = false;

    public LocationRegion()
    {
    }

    /**
     * The floor and center are set before setPathRoutingNode, because the anchor search reads
     * centerLon, centerLat and floor.floorNumber.
     */
    public LocationRegion(String labelName, double longitude, double latitude, String floor, @NonNull SAILS sails)
    {
        setFloor(sails, floor);
        centerLat = latitude;
        centerLon = longitude;
        label = labelName;
        setPathRoutingNode(sails);
    }

    public void setPathRoutingNode(SAILS sails)
    {
        // Searches only while there is no path node and no dynamic link yet. Once
        // useDynamicPathLink is true, later calls keep the existing anchor.
        if (!hasPathNode() && !useDynamicPathLink && floor != null && sails != null && sails.mSailsLocManager.currentBDB != null && sails.mSailsLocManager.currentBDB.dijkstra3DNodeList != null)
        {
            dynamicAnchor = sails.mSailsLocManager.currentBDB.findClosestDijkstra3DNodeUsingLineMethod(centerLon, centerLat, floor.floorNumber);

            if (dynamicAnchor != null && dynamicAnchor.mPrevious != null)
            {
                // The anchor is the predecessor of the closest node. If the closest node has no
                // predecessor, dynamicAnchor keeps that node but useDynamicPathLink stays false,
                // so a later call searches again.
                dynamicAnchor = dynamicAnchor.mPrevious;
                useDynamicPathLink = true;
            }
        }
    }

    public void setFloor(SAILS sails, String floorName)
    {
        // Without a building database the floor is left as it was, which is null on a new
        // instance.
        if (sails.mSailsLocManager.currentBDB == null) return;
        // The loop does not break, so if several floors share the name the last one wins. If none
        // matches, floor is unchanged.
        for (MapDataBase mdb : sails.mSailsLocManager.currentBDB.floorLists)
        {
            if (mdb.floorName.equals(floorName))
            {
                floor = mdb;
            }
        }
    }

    public String getFloorName()
    {
        return floor != null ? floor.floorName : null;
    }

    public String getFloorDescription()
    {
        return floor != null ? floor.floorDesc : null;
    }

    /**
     * 0 is returned when there is no floor, so it cannot be told apart from a floor numbered 0.
     */
    public int getFloorNumber()
    {
        return floor != null ? floor.floorNumber : 0;
    }

    /**
     * The other languages return their own field even when it is null, with no fallback to label.
     * The default branch returns the raw label for any FONT_LANGUAGE outside the five constants.
     */
    public String getName()
    {
        switch (LocationRegion.FONT_LANGUAGE)
        {
            case NORMAL:

                // Removes every " - " from the label, so "A - 1" becomes "A1".
                return (label == null) ? null : label.replace(" - ", "");

            case ENGLISH:

                return english;

            case CHINESE_BIG5:

                return chinese_t;

            case CHINESE_SM:

                return chinese_s;

            case JAPANESE:

                return japanese;

            default:

                return label;
        }
    }

    /**
     * Even-odd ray casting on raw degrees, with longitude as x and latitude as y and no
     * projection. A boundary with fewer than 3 vertices contains nothing.
     */
    public boolean isInRegion(double lon, double lat)
    {
        if (this.mBoundaryVertexList.size() < 3)
        {
            return false;
        }
        double x = lon;
        double y = lat;

        boolean c = false;

        // j trails i and starts at the last vertex, so the edges visited are (last,0), (0,1), …
        // and the ring is closed without repeating a point.
        for (int i = 0, j = this.mBoundaryVertexList.size() - 1; i < this.mBoundaryVertexList.size(); j = i++)
        {
            // An edge counts when it straddles the point's latitude and its crossing longitude
            // lies east of the point. The straddle test guarantees the two latitudes differ, so
            // the division cannot be by zero.
            if (((this.mBoundaryVertexList.get(i).latitude > y) != (this.mBoundaryVertexList.get(j).latitude > y)) && (x < (this.mBoundaryVertexList.get(j).longitude - this.mBoundaryVertexList.get(i).longitude) * (y - this.mBoundaryVertexList.get(i).latitude) / (this.mBoundaryVertexList.get(j).latitude - this.mBoundaryVertexList.get(i).latitude) + this.mBoundaryVertexList.get(i).longitude))
            {
                c = !c;
            }
        }
        return c;
    }

    // name of the 006 engine (FloorMap) for the same order
    static class LevelComparator extends RegionByLevelComparator
    {
    }

    /**
     * Sorts by descending level, so levels 1, 3, 2 come out as 3, 2, 1.
     */
    public static class RegionByLevelComparator implements Comparator<LocationRegion>
    {
        @Override
        public int compare(LocationRegion r1, LocationRegion r2)
        {
            if (r1.level < r2.level)
            {
                return 1;
            } else if (r1.level == r2.level)
            {
                return 0;
            } else
            {
                return -1;
            }
        }
    }

    public boolean hasPathNode()
    {
        if (mPathNodeList == null || mPathNodeList.size() == 0)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public double getCenterLongitude()
    {
        return centerLon;
    }

    public double getCenterLatitude()
    {
        return centerLat;
    }

    public static class Vertex
    {
        public final double longitude;
        public final double latitude;

        Vertex(double lon, double lat)
        {
            this.longitude = lon;
            this.latitude = lat;
        }
    }

    /**
     * A single vertex only sets the center and leaves the boundary unchanged. Otherwise the
     * caller's list itself becomes the boundary, so later changes to it change isInRegion and
     * getArea.
     */
    public void setVertexList(List<SAILS.GeoNode> vertexList)
    {
        if (vertexList.size() == 1)
        {
            this.centerLat = vertexList.get(0).latitude;
            this.centerLon = vertexList.get(0).longitude;
            return;
        }

        this.mBoundaryVertexList = vertexList;

        double lon, lat;

        // One extra slot holds a copy of the first point, closing the ring that signedArea and
        // centroid expect.
        LocationRegion.Point[] plist = new LocationRegion.Point[vertexList.size() + 1];

        boolean first = false;
        double x, y;
        int i = 0;

        LocationRegion.Point initial = null;

        // Project to pixels relative to the first vertex; the polygon is closed by repeating it at the end
        for (SAILS.GeoNode gp : vertexList)
        {
            // Pixels at zoom 22 are made relative to the first vertex. The cross products in
            // centroid then work on small offsets instead of huge absolute pixel values.
            x = MercatorProjection.longitudeToPixelX(gp.longitude, 22.0F);
            y = MercatorProjection.latitudeToPixelY(gp.latitude, 22.0F);

            double xy[] = new double[2];
            xy[0] = x;
            xy[1] = y;

            if (i == 0)
            {
                initial = new LocationRegion.Point(x, y);
            }
            LocationRegion.Point p = new LocationRegion.Point(xy[0] - initial.x, xy[1] - initial.y);

            if (i == 0)
            {
                // The first point is always (0,0) after the offset, and it is also stored in the
                // closing slot.
                plist[vertexList.size()] = p;
            }
            plist[i] = p;
            i++;
        }

        LocationRegion.Point center = centroid(plist);

        // The first vertex's pixel position is added back before converting the centroid to
        // degrees.
        lon = MercatorProjection.pixelXToLongitude(center.x + initial.x, 22.0F);
        lat = MercatorProjection.pixelYToLatitude(center.y + initial.y, 22.0F);

        this.centerLat = lat;
        this.centerLon = lon;
    }

    /**
     * Inner class holding pixel offsets, used by the geometry helpers.
     */
    public class Point
    {
        final double x;
        final double y;

        Point(double x, double y)
        {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Area in square pixels at zoom 22, not in square metres. An empty boundary gives 0 because
     * the sum loop never runs.
     */
    public double getArea()
    {
        LocationRegion.Point[] plist = new LocationRegion.Point[mBoundaryVertexList.size() + 1];

        boolean first = false;
        double x, y;
        int i = 0;
        LocationRegion.Point initial = null;

        for (SAILS.GeoNode gp : mBoundaryVertexList)
        {
            x = MercatorProjection.longitudeToPixelX(gp.longitude, 22.0F);
            y = MercatorProjection.latitudeToPixelY(gp.latitude, 22.0F);

            double xy[] = new double[2];
            xy[0] = x;
            xy[1] = y;

            if (i == 0)
            {
                initial = new LocationRegion.Point(x, y);
            }
            LocationRegion.Point p = new LocationRegion.Point(xy[0] - initial.x, xy[1] - initial.y);

            if (i == 0)
            {
                plist[mBoundaryVertexList.size()] = p;
            }
            plist[i] = p;
            i++;
        }

        return Math.abs(signedArea(plist));
    }

    /**
     * Shoelace formula over a closed ring. The sign follows vertex order. Example: the unit square
     * (0,0),(1,0),(1,1),(0,1),(0,0) gives cross products 0, 1, 1, 0, so 0.5 × 2 = 1.
     */
    public double signedArea(LocationRegion.Point[] points)
    {
        double sum = 0;
        int i = 0;
        while (i < points.length - 1)
        {
            sum += points[i].x * points[i + 1].y - points[i].y * points[i + 1].x;
            i++;
        }
        return 0.5 * sum;
    }

    /**
     * Polygon centroid of a closed ring: each edge's cross product weights its midpoint sum. area
     * accumulates twice the signed area, so dividing by 3*area is dividing by six times the area.
     * Unit square: cx = cy = 3 and area = 2, giving (0.5, 0.5).
     */
    public LocationRegion.Point centroid(LocationRegion.Point[] points)
    {
        double cx = 0, cy = 0;

        double sx = 0;
        double area = 0;

        int i = 0;
        while (i < points.length - 1)
        {
            sx = -(points[i].y * points[i + 1].x - points[i].x * points[i + 1].y);
            cx += (points[i].x + points[i + 1].x) * sx;
            cy += (points[i].y + points[i + 1].y) * sx;
            area += sx;
            i++;
        }
        // A zero total, for example collinear points, falls back to the mean of the vertices
        // without the closing copy. For example, (0,0),(2,0) gives (1,0).
        if (area == 0)
        {
            cx = 0;
            cy = 0;
            for (i = 0; i < points.length - 1; i++)
            {
                cx += points[i].x;
                cy += points[i].y;
            }
            return new LocationRegion.Point(cx / (points.length - 1), cy / (points.length - 1));
        }
        cx /= 3 * area;
        cy /= 3 * area;
        return new LocationRegion.Point(cx, cy);
    }

    @Override
    public boolean equals(Object arg0)
    {
        if (this == arg0)
        {
            return true;
        }
        if (!(arg0 instanceof LocationRegion))
        {
            return false;
        }
        LocationRegion r = (LocationRegion) arg0;

        // Two distinct objects are equal only when they share a self that is set and non-zero.
        // Unset regions equal only themselves.
        if (this.self == r.self && this.self != 0 && this.self != Integer.MAX_VALUE)
        {
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the decimal text of self, so objects that are equal always share a hash.
        String s = this.self + "";
        return s.hashCode();
    }
}
