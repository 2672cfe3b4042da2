/*
 * Routing-graph vertex built from one PathNode on a given floor. It keeps the node's zoom-22 pixel
 * coordinates for cost sums and converts them back to longitude and latitude for distances and
 * route points. cost, parent, done and queued are search state that BuildingMap.computeRoute
 * resets and fills, and neighbors holds the outgoing edges.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;

final class PathVertex {
    final int nodeId;
    final double pixelX;
    final double pixelY;
    private final double longitude;
    private final double latitude;
    final FloorMap floor;
    int cost = -1;
    LocationRegion region = null;
    PathVertex parent = null;
    public ArrayList neighbors = new ArrayList();
    boolean done = false;
    boolean queued = false;

    public PathVertex(PathNode node, FloorMap map) {
        this.nodeId = node.nodeId;
        this.pixelY = node.pixelY;
        this.pixelX = node.pixelX;
        this.longitude = MercatorProjection.pixelXToLongitude(node.pixelX, (byte)22);
        this.latitude = MercatorProjection.pixelYToLatitude(node.pixelY, (byte)22);
        this.floor = map;
        this.region = node.region;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final double getLatitude() {
        return this.latitude;
    }
}
