package com.alveno.location.xunjimap.utils;

public class L extends com.calvaza.location.epathmap.utils.L {
}
