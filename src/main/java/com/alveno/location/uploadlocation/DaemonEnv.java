package com.alveno.location.uploadlocation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * 后台常驻：记录要保活的服务，由 JobSchedulerService 定时唤醒
 */
public final class DaemonEnv {

    static final int DEFAULT_WAKE_UP_INTERVAL = 6 * 60 * 1000;

    static Context sApp;
    static Class<? extends Service> sServiceClass;
    static int sWakeUpInterval = DEFAULT_WAKE_UP_INTERVAL;
    static boolean sInitialized;

    private DaemonEnv() {
    }

    /**
     * @param wakeUpInterval 唤醒间隔（毫秒），null 为默认 6 分钟
     */
    public static void initialize(Context app, Class<? extends Service> serviceClass, Integer wakeUpInterval) {
        sApp = app.getApplicationContext();
        sServiceClass = serviceClass;
        if (wakeUpInterval != null && wakeUpInterval > 0) {
            sWakeUpInterval = wakeUpInterval;
        }
        sInitialized = true;
    }

    public static void startServiceMayBind(Class<? extends Service> serviceClass) {
        if (!sInitialized) return;
        sApp.startService(new Intent(sApp, serviceClass));
    }

    static int getWakeUpInterval() {
        return sWakeUpInterval;
    }
}
