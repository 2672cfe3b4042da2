/*
 * Wraps MapView so that each time a map file is loaded, the map's region records are turned into
 * LocationRegion objects carrying their boundary, names and link data. Each of the three
 * map-setting overrides first lets MapView load the file and then rebuilds the region list, so the
 * list matches the map most recently set. After building, each pixel entry is converted to
 * longitude and latitude and attached to every region whose boundary contains it. The animation
 * and auto-view overrides only pass through to MapView.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.util.AttributeSet;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class RegionMapView extends MapView {
   static char[] EMPTY_NAME_CHARS = new char[0];
   static char[] EMPTY_LABEL_CHARS = new char[0];
   /**
    * Raw list of LocationRegion objects, replaced with a fresh list on every rebuild.
    */
   private ArrayList regions;
   /**
    * Entries to be placed into regions; their coordinates are read as pixels at zoom level 22.
    */
   private List<PixelEntry> pixelEntries = new ArrayList<PixelEntry>();

   RegionMapView(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
   }

   @Override
   public final void setMapAndRenderFile(int mapFileResourceId, int renderFileResourceId) {
      // The rebuild runs after the superclass call so it reads regionList as left by that load.
      super.setMapAndRenderFile(mapFileResourceId, renderFileResourceId);
      this.rebuildRegions();
   }

   @Override
   public final void setMapFile(File mapFile) {
      super.setMapFile(mapFile);
      this.rebuildRegions();
   }

   @Override
   public final void setMapAndRenderFile(File mapFile, File renderFile) {
      super.setMapAndRenderFile(mapFile, renderFile);
      this.rebuildRegions();
   }

   // Builds a LocationRegion for every zone entry of the loaded map.
   private void rebuildRegions() {
      // A new list is made even when regionList is empty, so regions from an earlier map never
      // survive; with no records the method returns without assigning entries.
      this.regions = new ArrayList();
      if (this.regionList.size() != 0) {
         Iterator regionIterator = this.regionList.iterator();
         while(true) {
            while(true) {
               Region regionData;
               do {
                  if (!regionIterator.hasNext()) {
                     this.assignEntriesToRegions();
                     return;
                  }
                  regionData = (Region)regionIterator.next();
               } while(!regionData.navi && !regionData.label.equals("#ZONE"));
               LocationRegion region = new LocationRegion();
               region.label = new String(regionData.label);
               Iterator pointIterator = regionData.getVertexList().iterator();
               while(pointIterator.hasNext()) {
                  GeoPoint pGP = (GeoPoint)pointIterator.next();
                  // Each vertex is passed to GeoNode as longitude first, then latitude.
                  SAILS.GeoNode pGeoNode = new SAILS.GeoNode(pGP.longitude, pGP.latitude);
                  region.mBoundaryVertexList.add(pGeoNode);
               }
               region.setVertexList(region.mBoundaryVertexList);
               region.fusionCoefficient = regionData.fusionCoefficient;
               region.level = regionData.level;
               // Optional fields are copied only when set, so LocationRegion keeps its own
               // defaults for missing ones.
               if (regionData.chinese_t != null) {
                  region.chinese_t = regionData.chinese_t;
               }
               if (regionData.chinese_s != null) {
                  region.chinese_s = regionData.chinese_s;
               }
               if (regionData.english != null) {
                  region.english = regionData.english;
               }
               if (regionData.japanese != null) {
                  region.japanese = regionData.japanese;
               }
               if (regionData.type != null) {
                  region.type = regionData.type;
               }
               if (regionData.subtype != null) {
                  region.subtype = regionData.subtype;
               }
               // Integer.MAX_VALUE marks an unset self value in the source record, so it is not
               // copied.
               if (regionData.self != Integer.MAX_VALUE) {
                  region.self = regionData.self;
               }
               if (!regionData.goToList.isEmpty()) {
                  // Each target is added to the region's own goToList instead of sharing the
                  // source list.
                  Iterator goToIterator = regionData.goToList.iterator();

                  while(goToIterator.hasNext()) {
                     Integer go = (Integer)goToIterator.next();
                     region.goToList.add(go);
                  }
               }
               this.regions.add(region);
            }
         }
      }
   }

   // Attaches each pixel entry that lies inside a region to that region.
   private void assignEntriesToRegions() {
      Iterator regionIterator = this.regions.iterator();
      while (regionIterator.hasNext()) {
         LocationRegion r = (LocationRegion) regionIterator.next();
         Iterator<PixelEntry> entryIterator = this.pixelEntries.iterator();
         while (entryIterator.hasNext()) {
            PixelEntry pe = entryIterator.next();
            // Zoom 22 is the pixel space the entries' coordinates are measured in; converting at
            // another zoom would place them elsewhere.
            double lon = MercatorProjection.pixelXToLongitude(pe.pixelX, (byte) 22);
            if (r.isInRegion(lon, MercatorProjection.pixelYToLatitude(pe.pixelY, (byte) 22))) {
               // The list is created on the first match, so a region with no entries keeps a null
               // list; an entry inside overlapping regions is added to each of them.
               if (r.pixelEntries == null) {
                  r.pixelEntries = new ArrayList();
               }

               r.pixelEntries.add(pe);
            }
         }
      }
   }

   @Override
   public final void setAnimationToZoom(float zoomLevel) {
      super.setAnimationToZoom(zoomLevel);
   }

   @Override
   public final void setAnimationMoveMapTo(GeoPoint pGeoPoint) {
      super.setAnimationMoveMapTo(pGeoPoint);
   }

   @Override
   public final void autoSetMapZoomAndView() {
      super.autoSetMapZoomAndView();
   }
}
