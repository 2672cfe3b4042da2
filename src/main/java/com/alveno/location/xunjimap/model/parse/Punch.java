package com.alveno.location.xunjimap.model.parse;

import com.parse.ParseClassName;

@ParseClassName("Punch")
public class Punch extends com.quarovia.location.ipsmap.model.parse.Punch {
}
