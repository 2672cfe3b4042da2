package com.alveno.location.uploadlocation;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台上传服务（DaemonEnv.sServiceClass）：每次启动把设备的后台记录上传一次，
 * 并登记 JobSchedulerService 按唤醒间隔再次启动自己
 */
public class BackgroundUploadService extends Service {

    static final int JOB_ID = 0x5801;

    static String uploadUrl;
    static String deviceId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (uploadUrl != null) {
            new BackgroundDataUploader().uploadBackgroundData(uploadUrl, deviceId);
        }
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(this, JobSchedulerService.class))
                .setPeriodic(DaemonEnv.getWakeUpInterval())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
