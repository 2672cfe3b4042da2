package com.calvaza.location.epathmap.model.bean;

public class BackgroundData extends com.quarovia.location.ipsmap.model.bean.BackgroundData {
}
