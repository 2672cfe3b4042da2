package com.quarovia.location.uploadlocation.engine.model;

/**
 * 扫描到的蓝牙信标，id_btle 为 MAC 地址的数值
 */
public class Beacon {
    public long id_btle;
    public String mac;
}
