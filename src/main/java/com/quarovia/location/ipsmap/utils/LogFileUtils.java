package com.quarovia.location.ipsmap.utils;

import android.content.Context;

import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;

/**
 * 实时日志记录：L 的日志同时写入文件
 */
public class LogFileUtils {

    public static void initLogs(Context context) {
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new DiskLogAdapter(CsvFormatStrategy.newBuilder().tag(context.getPackageName()).build()));
    }
}
