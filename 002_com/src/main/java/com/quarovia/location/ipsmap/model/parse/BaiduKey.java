/*
 * Parse object subclass for BaiduKey rows. Its public constants are the column keys, and each
 * getter reads one of those columns as a string.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("BaiduKey")
public class BaiduKey extends ParseObject {
	/**
	 * Public so queries can filter on the same keys the getters read.
	 */
	public static final String PACKAGE_NAME = "packageName";
	public static final String APP_ID = "appId";
	public static final String API_KEY = "apiKey";
	public static final String APP_NAME = "appName";
	public static final String SECRET_KEY = "secretKey";
	
	
	public BaiduKey() {

	}
   public String getPackageName () {
	    return getString(PACKAGE_NAME);
	  }
    public String getAppId () {
	    return getString(APP_ID);
	  }
    public String getApiKey () {
	    return getString(API_KEY);
	  } 
    public String getAppName () {
	    return getString(APP_NAME);
	  } 
    public String getSecretKey () {
	    return getString(SECRET_KEY);
	  } 
}
