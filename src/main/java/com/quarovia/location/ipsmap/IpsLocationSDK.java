package com.quarovia.location.ipsmap;

import android.content.Context;

import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarovia.location.ipsmap.model.parse.AndroidLSR;
import com.quarovia.location.ipsmap.model.parse.App;
import com.quarovia.location.ipsmap.model.parse.BaiduKey;
import com.quarovia.location.ipsmap.model.parse.BeaconMap;
import com.quarovia.location.ipsmap.model.parse.District;
import com.quarovia.location.ipsmap.model.parse.IpsUser;
import com.quarovia.location.ipsmap.model.parse.MapData;
import com.quarovia.location.ipsmap.model.parse.NavigationPhoto;
import com.quarovia.location.ipsmap.model.parse.POI;
import com.quarovia.location.ipsmap.model.parse.POIGenre;
import com.quarovia.location.ipsmap.model.parse.Partner;
import com.quarovia.location.ipsmap.model.parse.Project;
import com.quarovia.location.ipsmap.model.parse.Punch;
import com.quarovia.location.ipsmap.utils.L;

/**
 * SDK 入口：保存 context / app / debug，初始化 Parse 并查询本应用（包名）的 App 对象。
 * Parse 服务器地址与 appId 取自系统属性 parse.server.url / parse.app.id。
 */
public class IpsLocationSDK {

    public static final String PARSE_SERVER_URL = "parse.server.url";
    public static final String PARSE_APP_ID = "parse.app.id";

    public static Context context;
    public static App app;
    public static boolean debug;

    public static void init(Context context) {
        init(context, false);
    }

    public static void init(Context context, boolean debug) {
        initParse(context, debug, App.class, Project.class, POI.class, Punch.class, POIGenre.class, Partner.class,
                District.class, IpsUser.class, NavigationPhoto.class, AndroidLSR.class, BaiduKey.class, BeaconMap.class,
                MapData.class);
        findApp(App.class, (object, e) -> {
            if (e != null) {
                L.e("ipsmap", "load app fail: " + e.getMessage());
            } else {
                app = object;
            }
        });
    }

    /**
     * 注册 Parse 子类并初始化 Parse
     */
    @SafeVarargs
    protected static void initParse(Context context, boolean debug, Class<? extends ParseObject>... models) {
        IpsLocationSDK.context = context.getApplicationContext();
        IpsLocationSDK.debug = debug;
        for (Class<? extends ParseObject> model : models) {
            ParseObject.registerSubclass(model);
        }
        Parse.initialize(new Parse.Configuration.Builder(IpsLocationSDK.context)
                .applicationId(System.getProperty(PARSE_APP_ID))
                .server(System.getProperty(PARSE_SERVER_URL))
                .build());
    }

    /**
     * 按包名查询本应用的 App 对象
     */
    protected static <T extends ParseObject> void findApp(Class<T> appClass, GetCallback<T> callback) {
        ParseQuery.getQuery(appClass)
                .whereEqualTo("pkgName", context.getPackageName())
                .getFirstInBackground(callback);
    }
}
