package com.calvaza.location.epathmap;

import android.content.Context;

import com.calvaza.location.epathmap.model.parse.App;
import com.calvaza.location.epathmap.model.parse.POI;
import com.calvaza.location.epathmap.model.parse.Project;
import com.calvaza.location.epathmap.model.parse.Punch;
import com.quarovia.location.ipsmap.IpsLocationSDK;

/**
 * SDK 入口：保存 context / app / debug（context、debug 同 IpsLocationSDK），初始化 Parse 并查询本应用的 App 对象
 */
public class EpathLocationSDK extends IpsLocationSDK {

    public static App app;

    /**
     * 是否集成了位置分享模块
     */
    public static boolean hasShareListener;

    public static void init(Context context) {
        init(context, false, null);
    }

    public static void init(Context context, boolean debug) {
        init(context, debug, null);
    }

    public static void init(Context context, boolean debug, GetCallBack callBack) {
        initParse(context, debug, App.class, Project.class, POI.class, Punch.class);
        findApp(App.class, (object, e) -> {
            if (e != null) {
                if (callBack != null) callBack.onError(e);
            } else {
                app = object;
                if (callBack != null) callBack.onSuccess(object.getName());
            }
        });
    }
}
