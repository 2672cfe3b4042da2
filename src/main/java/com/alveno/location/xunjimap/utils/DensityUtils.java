package com.alveno.location.xunjimap.utils;

public class DensityUtils extends com.quarovia.location.ipsmap.utils.DensityUtils {
}
