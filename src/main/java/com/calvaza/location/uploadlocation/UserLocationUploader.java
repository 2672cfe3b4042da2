package com.calvaza.location.uploadlocation;

import com.calvaza.location.epathmap.EpathClient;
import com.calvaza.location.epathmap.model.bean.BackgroundData;
import com.calvaza.location.epathmap.utils.L;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询设备在某地图的后台定位轨迹（前 locationCount 个，按进入时间），结果回调 EpathClient.userAllBackgroundDataListener
 */
public class UserLocationUploader {

    private int locationCount = 30;

    public void setLocationCount(int locationCount) {
        this.locationCount = locationCount;
    }

    public void loadUserLocations(String mappingProjectId, String deviceId) {
        ParseObject mappingProject = ParseObject.createWithoutData("MappingProject", mappingProjectId);
        ParseQuery.getQuery("Background")
                .whereEqualTo("project", mappingProject)
                .whereEqualTo("deviceId", deviceId)
                .orderByAscending("enterAt")
                .setLimit(locationCount)
                .findInBackground((objects, e) -> {
                    if (e != null) {
                        e.printStackTrace();
                        if (EpathClient.userAllBackgroundDataListener != null) {
                            EpathClient.userAllBackgroundDataListener.onError(e);
                        }
                        return;
                    }
                    List<BackgroundData> backgroundDataList = new ArrayList<>();
                    for (ParseObject background : objects) {
                        BackgroundData backgroundData = new BackgroundData();
                        backgroundData.setLocationRegion(background.getString("locationRegion"));
                        List<Object> regions = background.getList("locationRegions");
                        backgroundData.setLocationRegions(regions == null ? null : new ArrayList<>(regions));
                        backgroundData.setFloorName(background.getString("floorName"));
                        backgroundData.setEnterAt(background.getDate("enterAt"));
                        backgroundData.setLeaveAt(background.getDate("leaveAt"));
                        backgroundData.setLonLat(background.getParseGeoPoint("lonLat"));
                        backgroundData.setDurationTime(background.getLong("durationTime"));
                        backgroundData.setUserDescription(background.getString("userDescription"));
                        backgroundData.setPhoneNumber(background.getString("phoneNumber"));
                        backgroundData.setDeviceId(background.getString("deviceId"));
                        backgroundData.setProject(mappingProjectId);
                        backgroundDataList.add(backgroundData);
                    }
                    if (EpathClient.userAllBackgroundDataListener != null) {
                        EpathClient.userAllBackgroundDataListener.onSuccess(backgroundDataList);
                    } else {
                        L.e("ipsmap", "epath client userAllBackgroundDataListener not init!");
                    }
                });
    }
}
