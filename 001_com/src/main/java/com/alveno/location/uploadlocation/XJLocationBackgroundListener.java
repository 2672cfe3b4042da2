package com.alveno.location.uploadlocation;

import com.alveno.location.xunjimap.model.bean.BackgroundData;

public interface XJLocationBackgroundListener {

    void onReceiveBackGroundLocation(BackgroundData backgroundData);
}
