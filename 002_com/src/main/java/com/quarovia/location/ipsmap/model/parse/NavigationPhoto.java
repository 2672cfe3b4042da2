/*
 * Parse object subclass for NavigationPhoto rows: url, buildingId, comment and an integer selfId.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("NavigationPhoto")
public class NavigationPhoto extends ParseObject {
	public NavigationPhoto() {

	}
   public String getUrl() {
          return getString("url");
    }
   public String getBuildingId() {
          return getString("buildingId");
    }   
   /**
    * Reads 0 when selfId is not set.
    */
   public int getSelfId() {
          return getInt("selfId");
    }

   public String getComment(){
	   return getString("comment");
   }
}
