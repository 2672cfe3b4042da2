package com.quarovia.location.uploadlocation;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.quarovia.location.ipsmap.IpsClient;
import com.quarovia.location.ipsmap.model.bean.BackgroundData;
import com.quarovia.location.ipsmap.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询用户（设备）在某地图的后台定位记录，按进入时间分页，结果回调 IpsClient.userAllBackgroundDataListener
 */
public class IpsGetUserBackGroundDatas {

    private int page = 1;
    private final int pageSize = 30;

    public void setPage(int page) {
        this.page = page;
    }

    public void queryBackgroundData(String mappingProjectId, String deviceId) {
        ParseObject mappingProject = ParseObject.createWithoutData("MappingProject", mappingProjectId);
        ParseQuery.getQuery("Background")
                .whereEqualTo("project", mappingProject)
                .whereEqualTo("deviceId", deviceId)
                .orderByAscending("enterAt")
                .setLimit(pageSize)
                .setSkip(pageSize * (page - 1))
                .findInBackground((objects, e) -> {
                    if (e != null) {
                        e.printStackTrace();
                        if (IpsClient.userAllBackgroundDataListener != null) {
                            IpsClient.userAllBackgroundDataListener.onError(e);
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
                    if (IpsClient.userAllBackgroundDataListener != null) {
                        IpsClient.userAllBackgroundDataListener.onSuccess(backgroundDataList);
                    } else {
                        L.e("ipsmap", "ipsmap client userAllBackgroundDataListener not init!");
                    }
                });
    }
}
