/*
 * Callback through which EpathNavigation reports setup and engine errors.
 */
package com.calvaza.location.epathmap;

import com.calvaza.location.epathmap.model.bean.InitNavErrorException;

public interface UserToTargetLocationListener {

    public void onError(InitNavErrorException error);
}
