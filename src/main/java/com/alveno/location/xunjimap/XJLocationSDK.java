package com.alveno.location.xunjimap;

import android.content.Context;

import com.alveno.location.xunjimap.model.parse.App;
import com.alveno.location.xunjimap.model.parse.Background;
import com.alveno.location.xunjimap.model.parse.Project;
import com.alveno.location.xunjimap.model.parse.Punch;
import com.quarovia.location.ipsmap.IpsLocationSDK;

/**
 * SDK 入口：保存 context / app / debug（context、debug 同 IpsLocationSDK），初始化 Parse 并查询本应用的 App 对象
 */
public class XJLocationSDK extends IpsLocationSDK {

    public static App app;

    public static void init(Context context) {
        init(context, false, null);
    }

    public static void init(Context context, boolean debug) {
        init(context, debug, null);
    }

    public static void init(Context context, boolean debug, GetCallBack callBack) {
        initParse(context, debug, App.class, Project.class, Punch.class, Background.class);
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
