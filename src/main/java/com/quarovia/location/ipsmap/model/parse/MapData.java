package com.quarovia.location.ipsmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("MapData")
public class MapData extends ParseObject {

    public MapData() {

    }
}
