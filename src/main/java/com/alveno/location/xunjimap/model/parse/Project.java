package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;

@ParseClassName("MappingProject")
public class Project extends com.quarovia.location.ipsmap.model.parse.Project {
}
