package com.fenrovia.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.fenrovia.engine.LocationRegion;
import com.fenrovia.engine.PathRoutingManager;
import com.fenrovia.engine.SAILS;
import com.fenrovia.engine.SAILSMapView;
import com.fenrovia.engine.SwitchFloorInfo;

import java.io.File;
import java.util.List;

/**
 * Example app: loads a local map package (the sample building by default), locates with BLE, shows the
 * floor map and, at the first fix, routes from the user's position to a region (Store 1B by default).
 */
public class ExampleActivity extends Activity {
    public static final String TAG = "SAILSExample";
    public static final String EXTRA_MAP_DIR = "mapDir";
    public static final String EXTRA_TARGET = "targetUuid";

    public SAILS sails;
    public SAILSMapView mapView;
    // what the example got, for its runner: floors, the first fix, the route distance (m, -1 = none yet)
    public volatile List<String> floors;
    public volatile String fix;
    public volatile int routeDistance = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sails = new SAILS(this);
        mapView = new SAILSMapView(this);
        setContentView(mapView);
        String dir = getIntent().getStringExtra(EXTRA_MAP_DIR);
        File map = new File(dir != null ? dir : "src/main/assets/sample/B001");
        sails.loadLocalMapInBackground(map, map.getName(), new SAILS.OnFinishCallback() {
            public void onSuccess(String buildingName) {
                runOnUiThread(() -> onMapLoaded());
            }

            public void onFailed(String message) {
                Log.e(TAG, "map load failed: " + message);
            }
        });
    }

    void onMapLoaded() {
        if (mapView.getWidth() == 0) {   // the map view fits the floor into its size: wait for its layout
            mapView.postDelayed(this::onMapLoaded, 100);
            return;
        }
        floors = sails.getFloorNameList();
        Log.i(TAG, sails.getBuildingName() + " floors: " + floors);
        mapView.setSAILSEngine(sails);
        mapView.setLocationMarker(android.R.drawable.presence_online, android.R.drawable.presence_online, null, 24);
        mapView.loadFloorMap(floors.get(0));
        sails.setOnLocationChangeEventListener(() -> runOnUiThread(() -> onLocation()));
        sails.setMode(32);   // BLE beacons
        sails.startLocatingEngine();
    }

    void onLocation() {
        if (fix != null || !sails.isLocationFix()) return;
        fix = String.format("floor %s, lon %.6f, lat %.6f, accuracy %.1f m",
                sails.getFloor(), sails.getLongitude(), sails.getLatitude(), sails.getAccuracy());
        Log.i(TAG, "fix: " + fix);
        mapView.loadCurrentLocationFloorMap();
        String uuid = getIntent().getStringExtra(EXTRA_TARGET);
        LocationRegion target = findRegion(uuid != null ? uuid : "store-1B");
        if (target == null) {
            Log.e(TAG, "target region not found: " + (uuid != null ? uuid : "store-1B"));
            return;
        }
        PathRoutingManager routing = mapView.getRoutingManager();
        routing.setStartRegion(PathRoutingManager.MY_LOCATION);
        routing.setTargetRegion(target);
        routing.setOnRoutingUpdateListener(new PathRoutingManager.OnRoutingUpdateListener() {
            public void onTotalDistanceRefresh(int dis) {
                if (routeDistance < 0) Log.i(TAG, "route to " + target.label + ": " + dis + " m");
                routeDistance = dis;
            }

            public void onRouteFail() {
                Log.e(TAG, "no route to " + target.label);
            }

            public void onArrived(LocationRegion region) { }

            public void onRouteSuccess() { }

            public void onPathDrawFinish() { }

            public void onReachNearestTransferDistanceRefresh(int dis, int type) { }

            public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> infos, int nearestTransferIndex) { }

            public void onPathRearranged() { }
        });
        routing.enableHandler();
    }

    LocationRegion findRegion(String uuid) {
        for (String floor : floors) {
            for (LocationRegion region : sails.getLocationRegionList(floor)) {
                if (uuid.equals(region.uuid)) return region;
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        sails.stopLocatingEngine();
        mapView.destroy();
        super.onDestroy();
    }
}
