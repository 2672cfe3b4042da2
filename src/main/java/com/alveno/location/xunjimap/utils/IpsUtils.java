package com.alveno.location.xunjimap.utils;

public class IpsUtils extends com.quarovia.location.ipsmap.utils.IpsUtils {
}
