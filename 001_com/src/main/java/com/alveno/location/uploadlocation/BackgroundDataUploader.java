package com.alveno.location.uploadlocation;

import com.alveno.location.xunjimap.XJClient;
import com.alveno.location.xunjimap.model.bean.BackgroundData;
import com.alveno.location.xunjimap.model.parse.Background;
import com.alveno.location.xunjimap.utils.IpsException;
import com.alveno.location.xunjimap.utils.L;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class BackgroundDataUploader {

    private int page;
    private int pageSize;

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
}
