/*
 * Shows short or long toasts from a string or a resource id, using IpsLocationSDK.context. All
 * four methods share one static toast, and each cancels the previous one before showing its own. A
 * new message therefore replaces the one on screen instead of queuing behind it.
 */
package com.quarovia.location.ipsmap.utils;

import android.widget.Toast;

import com.quarovia.location.ipsmap.IpsLocationSDK;

public class T {

    /**
     * Holds the last toast shown, or null before the first call, and is kept only so the next call
     * can cancel it.
     */
    private static Toast toast = null;


    public static void showShort(int resId) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(IpsLocationSDK.context, resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showShort(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(IpsLocationSDK.context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showLong(int resId) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(IpsLocationSDK.context, resId, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showLong(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(IpsLocationSDK.context, message, Toast.LENGTH_LONG);
        toast.show();
    }
}
