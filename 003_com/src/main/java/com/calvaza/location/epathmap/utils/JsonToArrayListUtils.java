/*
 * Parses a JSON array of sensor records into SensorElement objects and appends them to a list the
 * caller supplies. The constructor only stores the text and the list, and parsing happens in
 * invoke(). Each call to invoke() parses the same text again and appends again, so two calls give
 * every record twice. Each array element becomes one SensorElement: its optional scanResult array
 * is turned into Beacon objects, and each scalar field is copied only when its key is present. A
 * missing key leaves the value a new SensorElement already holds.
 */
package com.calvaza.location.epathmap.utils;

import com.fenrovia.engine.SensorElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json 转 ArrayList<SensorElement>
 */
public class JsonToArrayListUtils {
    private String json;
    /**
     * Filled in place and owned by the caller. invoke() only appends, so entries already in the
     * list stay. A null list throws NullPointerException at the first record, and the catch below
     * does not handle it.
     */
    private List<SensorElement> recordList;


    public JsonToArrayListUtils(String json, List<SensorElement> recordList) {
        this.json = json;
        this.recordList = recordList;
    }

    public void invoke() {
        try {
            JSONArray mJSONArray = new JSONArray(this.json);
            for (int i = 0; i < mJSONArray.length(); ++i) {
                JSONObject sensorObject = mJSONArray.getJSONObject(i);
                SensorElement sensorElement = new SensorElement();
                if (sensorObject.has("scanResult")) {
                    sensorElement.beacon(java.util.Collections.emptyList());
                    JSONArray beaconArray = sensorObject.getJSONArray("scanResult");
                    List<SensorElement.Beacon> beaconList = new ArrayList<SensorElement.Beacon>();
                    // Each beacon object yields one Beacon: id_btle is read as a long and rssi as
                    // a double. A missing key leaves that Beacon field unset.
                    for (int j = 0; j < beaconArray.length(); ++j) {
                        JSONObject beaconObject = beaconArray.getJSONObject(j);
                        SensorElement.Beacon beacon = new SensorElement.Beacon();
                        if (beaconObject.has("id_btle"))
                            beacon.id_btle = beaconObject.getLong("id_btle");
                        if (beaconObject.has("rssi"))
                            beacon.rssi = beaconObject.getDouble("rssi");
                        beaconList.add(beacon);
                    }
                    if (beaconArray.length() > 0) {
                        if (sensorElement.scanResult != null)
                            sensorElement.scanResult.addAll(beaconList);
                        else
                            L.e("dddd", "ddd");
                    }
                }
                if (sensorObject.has("type"))
                    sensorElement.type = sensorObject.getInt("type");
                if (sensorObject.has("step"))
                    sensorElement.step = sensorObject.getInt("step");
                if (sensorObject.has("timestamp"))
                    sensorElement.timestamp = sensorObject.getLong("timestamp");
                if (sensorObject.has("heading"))
                    sensorElement.heading = sensorObject.getDouble("heading");
                if (sensorObject.has("longitude"))
                    sensorElement.longitude = sensorObject.getDouble("longitude");
                if (sensorObject.has("latitude"))
                    sensorElement.latitude = sensorObject.getDouble("latitude");
                if (sensorObject.has("accuracy"))
                    sensorElement.accuracy = sensorObject.getDouble("accuracy");
                if (sensorObject.has("speed"))
                    sensorElement.speed = sensorObject.getDouble("speed");
                recordList.add(sensorElement);
            }
        } catch (JSONException e) {
            // Only JSONException is caught, and it ends the whole loop. Records added before the
            // bad one stay in recordList and later ones are skipped. For example, a top level that
            // is an object rather than an array adds nothing.
            e.printStackTrace();
        }
    }

}
