package com.calvaza.location.epathmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseRelation;

@ParseClassName("App")
public class App extends ParseObject {

    public App() {

    }

    public String getName() {
        return getString("name");
    }

    public ParseRelation<Project> getProjects() {
        return getRelation("project");
    }
}
