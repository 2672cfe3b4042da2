package com.quarovia.location.ipsmap.utils;

/**
 * 调试日志，同 com.calvaza.location.epathmap.utils.L
 */
public class L extends com.calvaza.location.epathmap.utils.L {
}
