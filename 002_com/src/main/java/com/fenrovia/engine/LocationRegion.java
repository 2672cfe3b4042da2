/*
 * Holds one map region: a label in several languages, the floor it sits on, a boundary polygon, a
 * center point, and rendering and routing attributes. The constructor matches the floor by name
 * against the building's floors, then attaches the nearest route node. setVertexList stores the
 * boundary and derives the center. It projects the vertices to pixel space at zoom 22 relative to
 * the first vertex, takes the polygon centroid and projects it back. isInRegion tests a point
 * against the boundary in longitude/latitude. getArea reuses the same projection, and equality and
 * hashing go by the self field.
 */
package com.fenrovia.engine;

import android.support.annotation.NonNull;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocationRegion {
    public long id;
    public static final int NORMAL = 0;
    public static final int ENGLISH = 1;
    public static final int CHINESE_BIG5 = 2;
    public static final int CHINESE_SM = 3;
    public static final int JAPANESE = 4;
    /**
     * Static, so it is shared by every instance and picks the language getName returns; the
     * initial value 2 selects chinese_t.
     */
    public static int FONT_LANGUAGE = 2;
    public String label;
    public String chinese_t = null;    // Traditional
    public String chinese_s = null;    // Simplified
    public String english = null;
    public String japanese = null;
    public MapDataBase floor;
    public int level;
    public Beacon beacon = null;
    public String type = null;
    public String subtype = null;
    public String url = null;
    public String uuid = null;
    public String title = null;
    public String icon_sails = null;
    public String access_time = null;
	public boolean not_cross = false;
    /**
     * Open ring: isInRegion pairs the last vertex with the first, and getArea appends the first
     * vertex itself, so no closing duplicate is stored.
     */
    public List<SAILS.GeoNode> mBoundaryVertexList = new ArrayList<SAILS.GeoNode>();
    public double centerLon;               // Geographic longitude
    public double centerLat;               // Geographic latitude
    /**
     * Identity used by equals and hashCode; the defaults 0 and Integer.MAX_VALUE never make two
     * distinct instances equal.
     */
    public int self = Integer.MAX_VALUE;
    public ArrayList<Integer> goToList = new ArrayList<Integer>();
    public List<LocationRegion> gatewayList;
    public List<GeoPoint> vertexListChild = new ArrayList<GeoPoint>();
    public List<GeoPoint> vertexList = new ArrayList<GeoPoint>();
    public Region.Style render = new Region.Style();
    public boolean navi = false;

    /* for rendering */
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
    /* Freedom */
    public String freedomType = null;
    public String freedomCoordinates = null;
    public String freedomCorrect = null;
    public String freedomRoom = null;
    public String freedomId = null;
    public double updatedLength = -1.0;
    public double fusionCoefficient = 0.0;
    public int changeFloorCount = 0;
    boolean flagOne = false;
    boolean flagTwo = false;

    /**
     * Set only once a nearest route node with a successor has been found, which stops
     * setPathRoutingNode from searching again.
     */
    boolean pathRouted = false;
    RouteGraph.RouteNode pathNode = null;
    List<DijkstraAlgorithm.DijkstraNode> pathNodes = null;

    public LocationRegion() {}

    /**
     * setFloor must run first because setPathRoutingNode returns early while floor is null; a
     * floor name that matches nothing leaves floor null and skips routing.
     */
    public LocationRegion(String label, double centerLon, double centerLat, String floor, @NonNull SAILS sails) {
        setFloor(sails, floor);
        this.centerLat = centerLat;
        this.centerLon = centerLon;
        this.label = label;
        this.setPathRoutingNode(sails);
    }

    public String getAccess_time() {
        return access_time;
    }

    public void setAccess_time(String access_time) {
        this.access_time = access_time;
    }

    public boolean isNot_cross() {
        return not_cross;
    }

    public void setNot_cross(boolean not_cross) {
        this.not_cross = not_cross;
    }

    /**
     * Any missing precondition makes this a silent no-op, so it can be called again later once the
     * building graph is loaded.
     */
    public void setPathRoutingNode(SAILS sails) {
        if (hasPathNode()) return;
        if (pathRouted) return;
        if (floor == null) return;
        if (sails == null) return;
        if (sails.locator.building == null) return;
        if (sails.locator.building.graph == null) return;

        pathNode = sails.locator.building.findNearestRouteNode(centerLon, centerLat, floor.floorId);

        // The successor of the nearest node is kept. If the nearest node has no successor,
        // pathNode holds the nearest node itself, pathRouted stays false, and a later call
        // searches again.
        if (pathNode != null && pathNode.next != null) {
            pathNode = pathNode.next;
            pathRouted = true;
        }
    }

    /**
     * The loop does not break, so when several floors share the name the last one wins. With no
     * match, the previous floor is kept rather than cleared.
     */
    public void setFloor(SAILS sails, String floor) {
        for (MapDataBase f : sails.locator.building.floors) {
            if (f.dirName.equals(floor)) {
                this.floor = f;
            }
        }
    }

    public String getFloorName() {
        if (floor != null) {
            return floor.dirName;
        } else {
            return null;
        }
    }

    public String getFloorDescription() {
        if (floor == null) {
            return null;
        }
        return floor.category;
    }

    public int getFloorNumber() {
        if (floor != null) {
            return floor.floorId;
        } else {
            return 0;
        }
    }
	
	/**
	 * NORMAL strips every " - " from the label, so "A - B" becomes "AB". The other languages
	 * return their field as is, even when it is null, and values outside 0..4 fall back to the raw
	 * label.
	 */
	public String getName() {
        switch (FONT_LANGUAGE) {
            case NORMAL:
                return this.label == null ? null : this.label.replace(" - ", "");
            case ENGLISH:
                return english;
            case CHINESE_BIG5:
                return chinese_t;
            case CHINESE_SM:
                return chinese_s;
            case JAPANESE:
                return japanese;
        }
		return this.label;
	}

    /**
     * compute if the point is in the polygon
     */
    public boolean isInRegion(double lon, double lat) {
        boolean c = false;

        // Fewer than three vertices cannot enclose an area, so the point is reported outside.
        if (mBoundaryVertexList.size() < 3) {
            c = false;
        } else {
            // Ray casting: j trails i, so each edge (j, i) is visited once, including
            // last-to-first. An edge toggles c when it straddles lat and its crossing longitude
            // lies east of lon, so an odd count means inside. The straddle test is evaluated
            // first, so the division never sees equal latitudes. For the square
            // (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the edge at longitude 2 toggles,
            // so the result is true.
            for (int i = 0, j = mBoundaryVertexList.size() - 1; i < mBoundaryVertexList.size(); j = i++) {
                if (
                        ((mBoundaryVertexList.get(i).latitude > lat) != (mBoundaryVertexList.get(j).latitude > lat)) &&
                                (lon < (mBoundaryVertexList.get(j).longitude - mBoundaryVertexList.get(i).longitude) *
                                        (lat - mBoundaryVertexList.get(i).latitude) /
                                        (mBoundaryVertexList.get(j).latitude - mBoundaryVertexList.get(i).latitude) +
                                        mBoundaryVertexList.get(i).longitude)
                        ) {
                    c = !c;
                }
            }
        }
        return c;
    }

    public boolean hasPathNode() {
        if (pathNodes == null || pathNodes.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Orders regions by descending level, so the highest level sorts first; equal levels compare
     * as 0.
     */
    public static class RegionByLevelComparator implements Comparator<LocationRegion> {

        @Override
        public int compare(LocationRegion lhs, LocationRegion rhs) {
            if (lhs.level < rhs.level) {
                return 1;
            } else if (lhs.level == rhs.level) {
                return 0;
            } else {
                return -1;
            }
        }

    }

    public double getCenterLongitude() {
        return this.centerLon;
    }

    public double getCenterLatitude() {
        return this.centerLat;
    }

    public class Point {
        final double x;
        final double y;

        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A single node only sets the center and leaves the boundary untouched. Otherwise the given
     * list object itself becomes the boundary.
     */
    public void setVertexList(List<SAILS.GeoNode> nodes) {
        if (nodes.size() == 1) {
            this.centerLat = nodes.get(0).latitude;
            this.centerLon = nodes.get(0).longitude;
            return;
        }
        this.mBoundaryVertexList = nodes;
        // Holds one extra slot so the first point can be repeated at the end, closing the ring
        // that centroid walks pairwise.
        Point points[] = new Point[nodes.size() + 1];
        int i = 0;
        Point origin = null;
        for(SAILS.GeoNode node : nodes) {
            double x = MercatorProjection.longitudeToPixelX(node.longitude, 22.0F);
            double y = MercatorProjection.latitudeToPixelY(node.latitude, 22.0F);
            double[] pos = new double[2];
            pos[0] = x;
            pos[1] = y;
            if (i == 0) origin = new Point(pos[0], pos[1]);

            // Offsets are taken from the first vertex, so it maps to (0,0) and the cross products
            // in centroid work on small relative values.
            Point from = new Point(pos[0] - origin.x, pos[1] - origin.y);

            /* the first node must be duplicated and be the last one to close the polygon */
            if (i == 0) points[nodes.size()] = from;

            points[i++] = from;
        }

        // With two vertices, the ring a, b, a has zero area, so centroid falls back to their mean
        // and the center is the midpoint.
        Point centroid = centroid(points);

        double lon = MercatorProjection.pixelXToLongitude(centroid.x + origin.x, 22.0F);
        double lat = MercatorProjection.pixelYToLatitude(centroid.y + origin.y, 22.0F);
        this.centerLat = lat;
        this.centerLon = lon;

    }

    /**
     * Shoelace formula over consecutive pairs of a closed ring. For (0,0),(2,0),(2,2),(0,0) the
     * terms are 0, 4 and 0, so the result is 2.
     */
    public double signedArea(Point[] ring) {
        double sum = 0;
        for (int i = 0; i < ring.length - 1; i++) {
            int j = i + 1;
            sum += ring[i].x * ring[j].y - ring[i].y * ring[j].x;
        }

        return 0.5 * sum;
    }

    public Point centroid(Point[] ring) {
        double cx = 0, cy = 0;

        double area = 0;
        for (int i = 0; i < ring.length - 1; i++) {
            int j = i + 1;
            // Equal to x_i*y_j - x_j*y_i, the same shoelace term, so area accumulates twice the
            // signed area.
            double temArea = -(ring[i].y * ring[j].x - ring[i].x * ring[j].y);
            area += temArea;
            cx += (ring[i].x + ring[j].x) * temArea;
            cy += (ring[i].y + ring[j].y) * temArea;
        }

        // Collinear or coincident vertices give zero area. The fallback averages the first
        // length-1 points so the closing duplicate is not counted twice.
        if (area == 0) {
            double sx = 0, sy = 0;
            int n = ring.length - 1;
            for (int i = 0; i < n; i++) {
                sx += ring[i].x;
                sy += ring[i].y;
            }
            return new Point(sx / n, sy / n);
        }

        // area holds twice the signed area, so dividing by 3*area is the usual division by six
        // times the area.
        return new Point(cx / (3 * area), cy / (3 * area));
    }

    /**
     * The result is in squared pixels at zoom 22, not ground units, and is positive for either
     * winding. An empty boundary returns 0 because no terms are summed.
     */
    public double getArea() {
        Point points[] = new Point[this.mBoundaryVertexList.size() + 1];
        int i = 0;
        Point origin = null;
        for(SAILS.GeoNode node : this.mBoundaryVertexList) {
            double x = MercatorProjection.longitudeToPixelX(node.longitude, 22.0F);
            double y = MercatorProjection.latitudeToPixelY(node.latitude, 22.0F);
            double[] pos = new double[2];
            pos[0] = x;
            pos[1] = y;
            if (i == 0) origin = new Point(pos[0], pos[1]);

            Point from = new Point(pos[0] - origin.x, pos[1] - origin.y);

            if (i == 0) points[this.mBoundaryVertexList.size()] = from;

            points[i++] = from;
        }

        return Math.abs(signedArea(points));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        LocationRegion r = (LocationRegion) o;

        // Equal only when both share a self value that is neither 0 nor Integer.MAX_VALUE.
        if (this.self == r.self && this.self != 0 && this.self != Integer.MAX_VALUE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the decimal string of self, so objects equal under equals share a hash.
        return (this.self + "").hashCode();
    }

    static class CoordPair {
        final double x;
        final double y;

        CoordPair(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
