/*
 * Parse object subclass for IpsUser rows with name, mobile and deviceId columns. The keys are
 * public constants so queries can use the same names.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("IpsUser")
public class IpsUser extends ParseObject {
	public static final String NAME = "name";
	public static final String MOBILE = "mobile";
	public static final String DEVICE_ID = "deviceId";
	
	
	public IpsUser() {

	}
   public String getName () {
    return getString(NAME);
  } 
   public String getMobile() {
          return getString(MOBILE);
    }
   public String getDeviceId() {
          return getString(DEVICE_ID);
    }
}
