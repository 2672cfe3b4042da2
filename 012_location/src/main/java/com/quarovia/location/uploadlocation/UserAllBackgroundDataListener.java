/*
 * Callback contract for receiving every background data item at once, or the exception on failure.
 */
package com.quarovia.location.uploadlocation;

import com.quarovia.location.ipsmap.model.bean.BackgroundData;

import java.util.List;

public interface UserAllBackgroundDataListener {

    //成功时候回调
    void onSuccess(List<BackgroundData> data);//所有背景数据

    //报错回调
    void onError(Exception e);
}
