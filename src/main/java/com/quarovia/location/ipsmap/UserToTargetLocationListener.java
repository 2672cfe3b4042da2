package com.quarovia.location.ipsmap;

import com.quarovia.location.ipsmap.model.bean.InitNavErrorException;

public interface UserToTargetLocationListener {

    void onError(InitNavErrorException errorException);

    void onSuccess(InitNavErrorException successInfo);
}
