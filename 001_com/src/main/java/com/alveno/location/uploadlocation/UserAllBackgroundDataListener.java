package com.alveno.location.uploadlocation;

import com.alveno.location.xunjimap.model.bean.BackgroundData;

import java.util.List;

public interface UserAllBackgroundDataListener {
    void onSuccess(List<BackgroundData> backgroundDataList);
    void onError(Exception e);
}
