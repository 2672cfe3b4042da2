package com.quarovia.location.ipsmap.service;

/**
 * Navigation point of the Ips client: the same data as the XJ client's
 * {@link com.alveno.location.xunjimap.navigation.NavigationData} (direction, floor change, voice points).
 */
public class NavigationData extends com.alveno.location.xunjimap.navigation.NavigationData {
}
