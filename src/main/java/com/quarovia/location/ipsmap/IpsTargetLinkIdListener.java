package com.quarovia.location.ipsmap;

import com.quarovia.location.ipsmap.model.bean.UserToTargetData;

public interface IpsTargetLinkIdListener {

    void setUserToTargetData(UserToTargetData userToTargetData);
}
