package com.calvaza.location.epathmap.utils;

public class IpsUtils extends com.quarovia.location.ipsmap.utils.IpsUtils {
}
