/*
 * Holds a fixed longitude/latitude pair plus settable floor details, where −1 and null mean not
 * yet set.
 */
package com.quarovia.location.uploadlocation.engine.model;

public class GeoNode{
    public final double longitude;
    public final double latitude;
    public int floornumber= -1;
    public String floorname=null;
    public String floorDesc=null;
    public GeoNode(double longitude,double latitude){
        this.latitude=latitude;
        this.longitude=longitude;
    }
}
