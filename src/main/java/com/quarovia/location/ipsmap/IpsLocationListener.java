package com.quarovia.location.ipsmap;

public interface IpsLocationListener {
    /**
     * 收到位置信息，超时未定位时为 null
     */
    void onReceiveLocation(IpsLocation location);
}
