package com.alveno.location.xunjimap.model.bean;

public class BackgroundData extends com.quarovia.location.ipsmap.model.bean.BackgroundData {
}
