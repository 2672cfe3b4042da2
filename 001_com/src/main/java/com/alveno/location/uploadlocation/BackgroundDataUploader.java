package com.alveno.location.uploadlocation;

import com.alveno.location.xunjimap.XJClient;
import com.alveno.location.xunjimap.XJLocationSDK;
import com.alveno.location.xunjimap.model.bean.BackgroundData;
import com.alveno.location.xunjimap.model.parse.Background;
import com.alveno.location.xunjimap.utils.IpsException;
import com.alveno.location.xunjimap.utils.L;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BackgroundDataUploader {

    private int page;
    private int pageSize;
    private int spaceTime;

    public BackgroundDataUploader() {
        this.page = 1;
        this.pageSize = 30;
        List<BackgroundData> backgroundDataList = new ArrayList<>();

    }

    public void handleQueryError(ParseException e) {
        e.printStackTrace();
        final IpsException exp = new IpsException(e, e.getCode());
        if (XJClient.userAllBackgroundDataListener != null) {
            XJClient.userAllBackgroundDataListener.onError(exp);
        }
    }

    public void fetchBackgroundData(String mappingProjectId, String deviceToken) {
        final List<BackgroundData> backgroundDataList = new ArrayList<>();

        ParseQuery<Background> backgroundQuery = ParseQuery.getQuery(Background.class);
        ParseObject mappingProject = ParseObject.createWithoutData("MappingProject", mappingProjectId);
        backgroundQuery.whereEqualTo("project", mappingProject)
                .whereEqualTo("deviceId", deviceToken)
                .orderByAscending("enterAt")
                .setLimit(pageSize)
                .setSkip(pageSize*(page-1))
                .findInBackground((FindCallback<Background>) (objects, e) -> {
                    if (e != null) {
                        handleQueryError(e);
                    } else {
                        for (int i=0; i<objects.size(); i++) {
                            Background background = objects.get(i);
                            BackgroundData backgroundData = new BackgroundData();
                            backgroundData.setLocationRegion(background.getLocationRegion());
                            backgroundData.setLocationRegions((ArrayList) background.getLocationRegions());
                            backgroundData.setFloorName(background.getFloorName());
                            backgroundData.setEnterAt(background.getEnterAt());
                            backgroundData.setLeaveAt(background.getLeaveAt());
                            backgroundData.setLonLat(background.getLonLat());
                            backgroundData.setDurationTime(background.getDurationTime());
                            backgroundData.setUserDescription(background.getUserDescription());
                            backgroundData.setPhoneNumber(background.getPhoneNumber());
                            backgroundData.setDeviceId(background.getDeviceId());
                            backgroundDataList.add(backgroundData);
                        }
                        if (XJClient.userAllBackgroundDataListener != null) {
                            XJClient.userAllBackgroundDataListener.onSuccess(backgroundDataList);
                        } else {
                            L.e("ipsmap", "ipsmap client userAllBackgroundDataListener not init!");
                        }
                    }
                });
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSpaceTime(int spaceTime) {
        this.spaceTime = spaceTime;
    }

    /**
     * 开始后台上传：启动常驻上传服务，每隔 spaceTime 毫秒把本设备的后台记录发送到 url
     */
    public void startUpload(String url, String deviceToken) {
        BackgroundUploadService.uploadUrl = url;
        BackgroundUploadService.deviceId = deviceToken;
        DaemonEnv.initialize(XJLocationSDK.context, BackgroundUploadService.class, spaceTime);
        DaemonEnv.startServiceMayBind(DaemonEnv.sServiceClass);
    }

    /**
     * 查询本设备的全部后台记录（按进入时间），以 JSON POST 到 url
     */
    public void uploadBackgroundData(final String url, final String deviceToken) {
        new Thread(() -> {
            try {
                List<Background> objects = ParseQuery.getQuery(Background.class)
                        .whereEqualTo("deviceId", deviceToken)
                        .orderByAscending("enterAt")
                        .find();
                JSONArray data = new JSONArray();
                for (Background background : objects) {
                    JSONObject item = new JSONObject();
                    item.put("locationRegion", background.getLocationRegion());
                    item.put("locationRegions", background.getLocationRegions() == null ? null : new JSONArray(background.getLocationRegions()));
                    item.put("floorName", background.getFloorName());
                    item.put("enterAt", background.getEnterAt() == null ? null : background.getEnterAt().getTime());
                    item.put("leaveAt", background.getLeaveAt() == null ? null : background.getLeaveAt().getTime());
                    if (background.getLonLat() != null) {
                        item.put("lon", background.getLonLat().getLongitude());
                        item.put("lat", background.getLonLat().getLatitude());
                    }
                    item.put("durationTime", background.getDurationTime());
                    item.put("userDescription", background.getUserDescription());
                    item.put("phoneNumber", background.getPhoneNumber());
                    item.put("deviceId", background.getDeviceId());
                    data.put(item);
                }
                JSONObject body = new JSONObject();
                body.put("deviceId", deviceToken);
                body.put("data", data);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code != HttpURLConnection.HTTP_OK) {
                    L.e("ipsmap", "background upload failed: " + code);
                }
            } catch (ParseException e) {
                handleQueryError(e);
            } catch (IOException | JSONException e) {
                L.e("ipsmap", "background upload failed: " + e.getMessage());
            }
        }).start();
    }
}
