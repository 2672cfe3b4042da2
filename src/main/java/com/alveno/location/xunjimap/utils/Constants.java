package com.alveno.location.xunjimap.utils;

public class Constants extends com.quarovia.location.ipsmap.utils.Constants {
}
