/*
 * Parse object subclass for District, exposing only its name column through the NAME key.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("District")
public class District extends ParseObject {
  public static final String NAME = "name";

  public District() {
  }
  
  public String getName (){
  	return getString(NAME);
  }
}
