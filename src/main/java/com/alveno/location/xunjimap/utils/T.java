package com.alveno.location.xunjimap.utils;

/**
 * Toast（context 为 XJLocationSDK.context）
 */
public class T extends com.quarovia.location.ipsmap.utils.T {
}
