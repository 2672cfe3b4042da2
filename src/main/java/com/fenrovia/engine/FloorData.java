package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/** Floor-level point data of the 003 engine: path / GPS control points (FloorCell). */
class FloorData {

    /**
     * A point of a floor (path node or GPS control point) and its links to neighbouring points:
     * the routing node {@link DijkstraAlgorithm.DijkstraNode} (id, position) under the 003 engine's name.
     */
    static class FloorCell extends DijkstraAlgorithm.DijkstraNode {
        List<FloorCell> neighbors = new ArrayList<FloorCell>();
        FloorCell next = null;
        LocationRegion region = null;

        FloorCell(int id, double longitude, double latitude) {
            super(id, longitude, latitude);
        }
    }
}
