package com.calvaza.location.epathmap.model.parse;

import com.parse.ParseClassName;

@ParseClassName("POI")
public class POI extends com.quarovia.location.ipsmap.model.parse.POI {
}
