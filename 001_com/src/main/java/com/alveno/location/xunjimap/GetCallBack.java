/*
 * Callback pair that delivers a string result on success or an exception on failure.
 */
package com.alveno.location.xunjimap;

public interface GetCallBack {

    void onSuccess(String s);

    void onError(Exception e);
}
