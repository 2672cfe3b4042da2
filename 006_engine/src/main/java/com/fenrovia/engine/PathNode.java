/*
 * Path node of one floor: its id, its position in Mercator pixels at zoom 22, the region it
 * belongs to and, in links, the nodes it connects to. BuildingMap builds one PathVertex from each
 * node and turns links into edges.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;

final class PathNode extends PathFinder.PixelNode {
    public final int nodeId;
    public final double pixelY;
    public final double pixelX;
    private int cost = -1;
    LocationRegion region = null;
    private PathNode parent = null;
    public ArrayList links = new ArrayList();
    private boolean queued = false;
    private boolean flagged = false;

    public PathNode(int nodeId, double longitude, double latitude) {
        super(nodeId, longitude, latitude);
        this.nodeId = nodeId;
        this.pixelY = MercatorProjection.latitudeToPixelY(latitude, (byte)22);
        this.pixelX = MercatorProjection.longitudeToPixelX(longitude, (byte)22);
    }
}
