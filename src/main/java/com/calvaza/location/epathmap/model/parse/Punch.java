package com.calvaza.location.epathmap.model.parse;

import com.parse.ParseClassName;

@ParseClassName("Punch")
public class Punch extends com.quarovia.location.ipsmap.model.parse.Punch {
}
