package com.calvaza.location.uploadlocation;

import com.calvaza.location.epathmap.model.bean.BackgroundData;

import java.util.List;

public interface UserAllBackgroundDataListener {

    //成功时候回调
    void onSuccess(List<BackgroundData> data);

    //报错回调
    void onError(Exception e);
}
