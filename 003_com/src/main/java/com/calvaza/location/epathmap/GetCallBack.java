/*
 * Callback contract delivering either a string result or an exception.
 */
package com.calvaza.location.epathmap;

public interface GetCallBack {

    public void onSuccess(String result);

    public void onError(Exception e);

}
