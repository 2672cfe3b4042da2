package com.alveno.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.alveno.location.uploadlocation.BackgroundDataUploader;
import com.alveno.location.uploadlocation.BackgroundUploadService;
import com.alveno.location.uploadlocation.JobSchedulerService;
import com.alveno.location.uploadlocation.UserAllBackgroundDataListener;
import com.alveno.location.xunjimap.GetCallBack;
import com.alveno.location.xunjimap.XJClient;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.location.xunjimap.model.bean.BackgroundData;
import com.quarovia.location.ClientTestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * XJ client on the Parse backend: the device's Background records a page at a time and the
 * background upload of those records to an upload URL with its keep-alive job.
 */
@RunWith(RobolectricTestRunner.class)
public class XJBackgroundTest {
    private static final String DEVICE = "xj-device-1";
    private static final long T0 = 1_700_000_000_000L;

    private ClientTestBackend backend;
    private Application app;
    private String projectId;

    @Before
    public void setUp() throws Exception {
        backend = new ClientTestBackend();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        ClientTestBackend.deleteWhere("Background", new JSONObject().put("deviceId", DEVICE));
        projectId = backend.createSampleProject();
        backend.createApp(app.getPackageName(), projectId);
        // 31 records of this device, saved out of enterAt order, and one of another device
        JSONArray ops = new JSONArray();
        for (int i = 0; i < 31; i++) {
            int minute = (i * 17) % 31;
            ops.put(
                    new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                            .put("deviceId", DEVICE).put("floorName", "1").put("locationRegion", "R" + minute)
                            .put("locationRegions", new JSONArray().put("R" + minute).put("Hall"))
                            .put("enterAt", ClientTestBackend.date(T0 + minute * 60_000L))
                            .put("leaveAt", ClientTestBackend.date(T0 + minute * 60_000L + 30_000L))
                            .put("lonLat", ClientTestBackend.geoPoint(25.0, 121.5)).put("durationTime", 30_000L));
        }
        ops.put(
                new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId))
                        .put("deviceId", "other-device").put("locationRegion", "X")
                        .put("enterAt", ClientTestBackend.date(T0 - 60_000L)));
        for (int i = 0; i < ops.length(); i++) backend.create("Background", ops.getJSONObject(i));
    }

    @After
    public void tearDown() throws Exception {
        ClientTestBackend.deleteWhere("Background", new JSONObject().put("project", ClientTestBackend.pointer("MappingProject", projectId)));
        XJClient.userAllBackgroundDataListener = null;
        XJLocationSDK.app = null;
        backend.close();
    }

    private void initSdk() throws Exception {
        final String[] appName = new String[1];
        XJLocationSDK.init(app, false, new GetCallBack() {
            @Override
            public void onSuccess(String s) {
                appName[0] = s;
            }

            @Override
            public void onError(Exception e) {
                appName[0] = "error " + e;
            }
        });
        ClientTestBackend.idleUntil(() -> appName[0] != null, 10_000);
        assertEquals("client test app", appName[0]);
        assertNotNull(XJLocationSDK.app);
    }

    @Test
    public void backgroundRecordsComeBackInEnterAtOrderAPageAtATime() throws Exception {
        initSdk();
        final List<List<BackgroundData>> pages = new ArrayList<>();
        new XJClient(app, projectId).registerUserAllLocationDataListener(new UserAllBackgroundDataListener() {
            @Override
            public void onSuccess(List<BackgroundData> backgroundDataList) {
                pages.add(backgroundDataList);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        BackgroundDataUploader uploader = new BackgroundDataUploader();
        uploader.fetchBackgroundData(projectId, DEVICE);
        ClientTestBackend.idleUntil(() -> pages.size() == 1, 10_000);
        uploader.setPage(2);
        uploader.fetchBackgroundData(projectId, DEVICE);
        ClientTestBackend.idleUntil(() -> pages.size() == 2, 10_000);

        assertEquals(30, pages.get(0).size());
        for (int i = 0; i < 30; i++) {
            BackgroundData d = pages.get(0).get(i);
            assertEquals("R" + i, d.getLocationRegion());
            assertEquals(T0 + i * 60_000L, d.getEnterAt().getTime());
            assertEquals(DEVICE, d.getDeviceId());
        }
        assertEquals(1, pages.get(1).size());
        BackgroundData last = pages.get(1).get(0);
        assertEquals("R30", last.getLocationRegion());
        assertEquals("Hall", last.getLocationRegions().get(1));
        assertEquals(30_000L, last.getDurationTime());
        assertEquals(121.5, last.getLonLat().getLongitude(), 1e-9);
    }

    @Test
    public void backgroundUploadSendsTheDeviceRecordsToTheUploadUrlAndKeepsAlive() throws Exception {
        initSdk();
        String standIn = backend.startStandIn("upload_server.py");
        new XJClient(app, projectId).getUserAllLocationData("user-1", 20 * 60_000, standIn + "/upload/xj");

        // the keep-alive env starts the upload service; running it uploads once and books the wake-up job
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundUploadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BackgroundUploadService.class, started).create().startCommand(0, 1);

        JSONArray[] received = new JSONArray[1];
        ClientTestBackend.idleUntil(() -> {
            try {
                received[0] = new JSONArray(ClientTestBackend.get(standIn + "/_stub/received"));
                return received[0].length() > 0;
            } catch (Exception e) {
                return false;
            }
        }, 15_000);
        JSONObject post = received[0].getJSONObject(0);
        assertEquals("/upload/xj", post.getString("path"));
        JSONObject body = post.getJSONObject("body");
        assertEquals(DEVICE, body.getString("deviceId"));
        JSONArray data = body.getJSONArray("data");
        assertEquals(31, data.length());
        for (int i = 0; i < 31; i++) {
            assertEquals("R" + i, data.getJSONObject(i).getString("locationRegion"));
            assertEquals(T0 + i * 60_000L, data.getJSONObject(i).getLong("enterAt"));
        }

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(JobSchedulerService.class.getName(), job.getService().getClassName());
        assertEquals(20 * 60_000L, job.getIntervalMillis());
        // the job wakes the upload service again
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null);
        assertEquals(BackgroundUploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
