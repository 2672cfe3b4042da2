/*
 * Parse object subclass registered as AndroidLSR, giving typed reads of its name, file, buildingId
 * and update time.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("AndroidLSR")
public class AndroidLSR extends ParseObject {

  public AndroidLSR() {

  }
  public String getName () {
    return getString("name");
  }
  public ParseFile getFileObject () {
    return (ParseFile) getParseFile("file");
  }
  @Override
  public String getObjectId () {
    return super.getObjectId();
  }
  /**
   * Returns null when getUpdatedAt is null, otherwise the Date's toString text.
   */
  public String getUpdateAt() {
    return getUpdatedAt() == null ? null : getUpdatedAt().toString();
  }
  public String getBuildingId () {
    return getString("buildingId");
  }
}
