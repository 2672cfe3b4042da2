/*
 * Parse object subclass for App rows, reading name, pkgName, type, scheme and a relation to
 * Project objects.
 */
package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseRelation;

@ParseClassName("App")
public class App extends ParseObject {

  public App() {

  }

   public String getName () {
    return getString("name");
  } 
   public String getPackageName() {
          return getString("pkgName");
    }
   public String getType() {
          return getString("type");
    }
   /**
    * Gives the relation only; a query on it must run to load the projects.
    */
   public ParseRelation<Project> getProjects() {
          return getRelation("project");
    }

   public String getScheme() {
          return getString("scheme");
    }   
}
