/*
 * Parse object subclass for Partner rows with name, title and a relation to mapping projects.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseRelation;

@ParseClassName("Partner")
public class Partner extends ParseObject {

	public Partner() {

	}
	public String getName () {
    return getString("name");
  } 
  public String getTitle () {
    return getString("title");
  } 
  /**
   * Relation only; query it to load the Project objects.
   */
  public ParseRelation<Project> getMappingProject() {
    return  getRelation("mappingProject");
  }
}
