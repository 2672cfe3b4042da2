/*
 * Debug logging switch: i, d and e forward to the Logger library under the given tag only while
 * the static flag is on. The flag starts false until setIsDebug(true) is called.
 */
package com.calvaza.location.epathmap.utils;

import com.orhanobut.logger.Logger;

/**
 * 调试用
 */
public class L {
    private static boolean isDebug = false;
   public static boolean isDebug(){
        return isDebug;
    }
    public static void setIsDebug(boolean isDebug){
        L.isDebug = isDebug;
    }
    public static void i( String tag , String msgStr){
        if(isDebug) {
            Logger.t(tag).i(msgStr);
        }
    }

    public static void d(String tag,String mgStr){
        if(isDebug){
            Logger.t(tag).d(mgStr);
        }
  }
    public static void e(String tag,String mgStr){
        if(isDebug){
            Logger.t(tag).e(mgStr );
       }

    }
}
