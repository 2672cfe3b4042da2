/*
 * Parse object subclass for BeaconMap rows. It reads store name, info, mac, UUID, major, minor and
 * two integer ids, plus a project pointer.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("BeaconMap")
public class BeaconMap extends ParseObject {
	
	public BeaconMap() {

	}
   public String getStoreName () {
    return getString("store_name");
  } 
   public String getInfo() {
          return getString("info");
    }
   public String getMac() {
          return getString("mac");
    }
   /**
    * getInt yields 0 for a missing column, so 0 here cannot be told apart from an absent value.
    */
   public int getMinor() {
          return getInt("minor");
    }
   public int getStoreID() {
          return getInt("store_ID");
    }
   public int getMajor() {
          return getInt("major");
    }
   public int getID() {
          return getInt("ID");
    }
   public String getUUID() {
          return getString("UUID");
    }
   /**
    * Plain ParseObject pointer; its fields may need fetching before they can be read.
    */
   public ParseObject getProject() {
          return getParseObject("project");
    }
}
