/*
 * Static helpers that show and hide the Android soft keyboard through InputMethodManager, plus a
 * reflection routine that writes null into three view fields inside the manager. None of them
 * keeps state, and each looks up the manager from the Context it is given.
 */
package com.calvaza.location.epathmap.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * 键盘工具类
 */


public class KeyboardUtils {

    public static void openKeybord(Context context, View mEditText) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        // toggleSoftInput runs right after showSoftInput and flips the current keyboard state,
        // using SHOW_FORCED when showing and HIDE_IMPLICIT_ONLY when hiding.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void closeKeybord(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies its window token, and flag 0 hides the keyboard however it was
        // shown.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);


    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (v != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * InputMethodManager内存泄漏方法
     */
    public static void fixInputMethodManagerLeak(Context destContext) {
        if (destContext == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // getDeclaredField searches only the runtime class, not its superclasses, and throws
            // NoSuchFieldException if a name is absent. All three lookups run before any write, so
            // one missing field leaves every field untouched.
            Field curRootViewField = imm.getClass().getDeclaredField("mCurRootView");
            Field servedViewField = imm.getClass().getDeclaredField("mServedView");
            Field nextServedViewField = imm.getClass().getDeclaredField("mNextServedView");
            if (curRootViewField.isAccessible() == false) {
                curRootViewField.setAccessible(true);
            }
            if (curRootViewField.get(imm) != null) {
                curRootViewField.set(imm, null);
            }
            if (servedViewField.isAccessible() == false) {
                servedViewField.setAccessible(true);
            }
            if (servedViewField.get(imm) != null) {
                servedViewField.set(imm, null);
            }
            if (nextServedViewField.isAccessible() == false) {
                nextServedViewField.setAccessible(true);
            }
            if (nextServedViewField.get(imm) != null) {
                nextServedViewField.set(imm, null);
            }
        } catch (Throwable t) {
            // Throwable is caught, so reflection and access failures are printed here and never
            // reach the caller.
            t.printStackTrace();
        }
    }
}
