package com.calvaza.location.epathmap.utils;

public class Constants extends com.quarovia.location.ipsmap.utils.Constants {
}
