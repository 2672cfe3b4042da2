/*
 * Receives the errors raised while setting up a route from the user's position to a registered
 * target.
 */
package com.alveno.location.xunjimap;

import com.alveno.location.xunjimap.model.bean.InitNavErrorException;

public interface UserToTargetLocationListener {

    void onError(InitNavErrorException errorException);
}
