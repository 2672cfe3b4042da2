/*
 * Shows short or long toasts through EpathLocationSDK.context, replacing any toast this class
 * showed before.
 */
package com.calvaza.location.epathmap.utils;

import android.widget.Toast;

import com.calvaza.location.epathmap.EpathLocationSDK;

public class T {

    /**
     * The single toast most recently shown. Each call cancels it so messages do not queue up
     * behind each other.
     */
    private static Toast toast;

    /**
     * The int overloads treat msg as a string resource id, not as text to print.
     */
    public static void showShort(int msg) {
        if (toast != null) {
            toast.cancel();
        }
        // EpathLocationSDK.context must be set before any call, and Android requires creating a
        // toast on a thread with a Looper.
        toast = Toast.makeText(EpathLocationSDK.context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showShort(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(EpathLocationSDK.context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showLong(int msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(EpathLocationSDK.context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showLong(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(EpathLocationSDK.context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

}
