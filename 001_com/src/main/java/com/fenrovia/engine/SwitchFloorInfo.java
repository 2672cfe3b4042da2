package com.fenrovia.engine;

/**
 * Information about a node on the route where the floor is switched.
 */
public class SwitchFloorInfo {

    public static final int UP = 1;//up
    public static final int DOWN = 2;//down
    public static final int GO_TARGET = 3;//reach target floor
    private static final int RESERVED_TYPE = 4;//reserved
    /**
     * staircase
     */
    public static final int STAIR = 5;
    /**
     * escalator
     */
    public static final int ESCALATOR = 6;
    /**
     * elevator
     */
    public static final int ELEVATOR = 7;
    /**
     * destination is reached
     */
    public static final int DESTINATION = 8;

    /**
     * type, by UP/DOWN/GO_TARGET/STAIR/ESCALATOR/ELEVATOR
     */
    public int nodeType;
    /**
     * Longitude of the switch floor node: (Node x position)
     */
    public double lon;
    /**
     * Latitude of the switch floor node: (Node y position)
     */
    public double lat;
    /**
     * The direction in which the user must go to reach the switch floor node
     */
    public int direction;
    /**
     * Floor name of the region the switch floor node belongs to
     */
    public String fromFloorname;
    /**
     * The target floor name
     */
    public String toFloorname;
    /**
     * Used for PurePathRouting to determine the cached distance
     */
    public LocationRegion fromBelongsRegion;

    /**
     * Package-private, so only the engine package creates these. When the node has no region,
     * fromFloorname becomes an empty string while fromBelongsRegion stays null, so test the region
     * rather than the name.
     */
    SwitchFloorInfo(SAILS.GeoNode node, int nodeType, int direction, String toFloorname) {
        this.nodeType = nodeType;
        this.lon = node.longitude;
        this.lat = node.latitude;
        this.direction = direction;
        this.fromFloorname = node.BelongsRegion == null ? "" : node.BelongsRegion.getFloorName();
        this.toFloorname = toFloorname;
        this.fromBelongsRegion = node.BelongsRegion;
    }
}
