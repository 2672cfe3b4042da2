package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * SAILSMapView on the sample building B001 - floor maps, region taps, pin markers, the user's
 * marker and modes, saved state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SAILSMapViewTest {
    private static final int SIZE = MapViewTest.SIZE;
    private static final File B001 = new File("src/main/assets/sample/B001");

    private Activity activity;
    private FrameLayout root;
    private SAILS sails;
    private SAILSMapView mapView;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        Context context = activity.getApplicationContext();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        sails = new SAILS(activity);
        sails.loadMapFolder(B001);
        mapView = new SAILSMapView(activity);
        mapView.setSAILSEngine(sails);
        root.addView(mapView, new FrameLayout.LayoutParams(SIZE, SIZE));
        idle(0);
    }

    @After
    public void tearDown() {
        mapView.setLocatorMarkerVisible(false);
        sails.stopLocatingEngine();
        mapView.destroy();
    }

    @Test
    public void loadsEachFloorAndDrawsItsRegions() throws Exception {
        final List<String> events = new ArrayList<String>();
        mapView.setOnFloorChangedListener(new SAILSMapView.OnFloorChangedListener() {
            public void onFloorChangedBefore(String floorName) {
                events.add("before " + floorName);
            }

            public void onFloorChangedAfter(String floorName) {
                events.add("after " + floorName);
            }
        });
        assertEquals(Arrays.asList("1", "2"), sails.getFloorNameList());

        Bitmap firstFloor = null;
        Point labelOfA = null;
        for (String floor : sails.getFloorNameList()) {
            assertTrue(mapView.loadFloorMap(floor));
            assertEquals(floor, mapView.getCurrentBrowseFloorName());
            Region storeA = region(mapView.regionList, "Store " + floor + "A");
            assertTrue(labels(mapView.regionList).containsAll(Arrays.asList("Store " + floor + "B", "Elevator")));
            assertFalse(labels(mapView.regionList).contains("Store " + (floor.equals("1") ? "2" : "1") + "A"));

            labelOfA = screenOf(new GeoPoint(storeA.getCenterLat(), storeA.getCenterLon()));
            if (firstFloor == null) {
                MapViewTest.awaitColor(mapView, screenOf(inside(storeA)), storeA.getRender().fill.getColor());
                firstFloor = MapViewTest.render(mapView);
            } else {
                // the label of store A now reads "Store 2A": the picture around it changes, the fill stays
                awaitChangeAround(firstFloor, labelOfA);
                MapViewTest.awaitColor(mapView, screenOf(inside(storeA)), storeA.getRender().fill.getColor());
            }
        }
        assertEquals(Arrays.asList("after 1", "before 1", "after 2"), events);
        assertFalse(mapView.loadFloorMap("9"));
        assertEquals("2", mapView.getCurrentBrowseFloorName());
    }

    @Test
    public void tapInsideARegionReportsItAndTapOutsideReportsNothing() {
        assertTrue(mapView.loadFloorMap("1"));
        final List<List<LocationRegion>> clicks = new ArrayList<List<LocationRegion>>();
        final int[] nothing = {0};
        mapView.setOnRegionClickListener(new SAILSMapView.OnRegionClickListener() {
            public void onClick(List<LocationRegion> regions) {
                clicks.add(regions);
            }
        });
        mapView.setOnClickNothingListener(new SAILSMapView.OnClickNothingListener() {
            public void onClick() {
                nothing[0]++;
            }
        });

        LocationRegion store = null;
        for (LocationRegion r : sails.getLocationRegionList("1")) {
            if ("Store 1A".equals(r.label)) store = r;
        }
        tap(screenOf(new GeoPoint(store.getCenterLatitude(), store.getCenterLongitude())));
        assertEquals(1, clicks.size());
        // the store and the building around it, the higher level first
        assertEquals(Arrays.asList("Store 1A", "Sample Mall"), locationLabels(clicks.get(0)));
        assertEquals(0, nothing[0]);

        // above the building outline (north edge at 25.03330)
        Point outside = screenOf(new GeoPoint(25.03336, 121.56530));
        assertTrue("in view: " + outside, outside.y > 0);
        tap(outside);
        assertEquals(1, nothing[0]);
        assertEquals(1, clicks.size());
    }

    @Test
    public void pinsAreDrawnWhereAddedOrTappedAndReportClicks() {
        assertTrue(mapView.loadFloorMap("1"));
        PinMarkerManager pins = mapView.getPinMarkerManager();
        GeoPoint at = new GeoPoint(25.03296, 121.56530);
        pins.addRegionMarker(at.longitude, at.latitude, "1", pinDrawable(Color.MAGENTA), sails);
        Point p = screenOf(at);
        assertEquals(Color.MAGENTA, MapViewTest.render(mapView).getPixel(p.x, p.y));

        final List<MarkerManager.LocationRegionMarker> clicked = new ArrayList<MarkerManager.LocationRegionMarker>();
        pins.setOnPinMarkerClickCallback(new PinMarkerManager.OnPinMarkerClickCallback() {
            public void OnClick(MarkerManager.LocationRegionMarker marker) {
                clicked.add(marker);
            }
        });
        tap(p);
        assertEquals(1, clicked.size());
        assertEquals(at.latitude, clicked.get(0).locationRegion.getCenterLatitude(), 1e-9);
        assertEquals("1", clicked.get(0).locationRegion.getFloorName());

        // tap to pin: the next tap on the map places a pin there
        final List<MarkerManager.LocationRegionMarker> generated = new ArrayList<MarkerManager.LocationRegionMarker>();
        pins.setOnPinMarkerGenerateCallback(pinDrawable(Color.CYAN), new PinMarkerManager.OnPinMarkerGenerateCallback() {
            public void OnGenerate(MarkerManager.LocationRegionMarker marker) {
                generated.add(marker);
            }
        });
        Point q = new Point(p.x + 60, p.y - 40);
        GeoPoint tapped = mapView.getProjection().fromPixels(q.x, q.y);
        tap(q);
        assertEquals(1, generated.size());
        assertEquals(tapped.longitude, generated.get(0).locationRegion.getCenterLongitude(), 1e-9);
        assertEquals(Color.CYAN, MapViewTest.render(mapView).getPixel(q.x, q.y));
        tap(new Point(q.x - 120, q.y));
        assertEquals(1, generated.size());
        assertEquals(1, clicked.size());

        // pins belong to their floor
        assertTrue(mapView.loadFloorMap("2"));
        assertNotEquals(Color.MAGENTA, MapViewTest.render(mapView).getPixel(p.x, p.y));
        tap(p);
        assertEquals(1, clicked.size());
    }

    @Test
    public void regionMarkersAndCustomOverlaysAreDrawnOnTheBrowsedFloor() throws Exception {
        assertTrue(mapView.loadFloorMap("1"));
        LocationRegion store = null;
        for (LocationRegion r : sails.getLocationRegionList("1")) {
            if ("Store 1B".equals(r.label)) store = r;
        }
        mapView.getMarkerManager().setLocationRegionMarker(store, pinDrawable(Color.MAGENTA));
        Point p = screenOf(new GeoPoint(store.getCenterLatitude(), store.getCenterLongitude()));
        assertEquals(Color.MAGENTA, MapViewTest.render(mapView).getPixel(p.x, p.y));
        List<LocationRegion> hit = mapView.getMarkerManager().getLocationRegionByMarkerXY(p.x, p.y);
        assertEquals(1, hit.size());
        assertSame(store, hit.get(0));

        // an app's own overlay: a red circle of 2 m around a point of the corridor
        android.graphics.Paint red = new android.graphics.Paint();
        red.setColor(Color.RED);
        com.fenrovia.engine.overlay.ListOverlay own = new com.fenrovia.engine.overlay.ListOverlay();
        GeoPoint corridor = new GeoPoint(25.03296, 121.56530);
        own.getOverlayItems().add(new com.fenrovia.engine.overlay.Circle(corridor, 2, red, null));
        mapView.getOverlays().add(own);
        mapView.redraw();
        MapViewTest.awaitColor(mapView, screenOf(corridor), Color.RED);

        // the region marker belongs to floor 1
        assertTrue(mapView.loadFloorMap("2"));
        assertNotEquals(Color.MAGENTA, MapViewTest.render(mapView).getPixel(p.x, p.y));
        assertTrue(mapView.getMarkerManager().getLocationRegionByMarkerXY(p.x, p.y).isEmpty());
    }

    @Test
    public void mapSwitchesToTheUsersFloorDrawsTheMarkerAtTheFixAndCenterLockFollowsItUntilDragged() throws Exception {
        assertTrue(mapView.loadFloorMap("2"));
        final List<Integer> modes = new ArrayList<Integer>();
        mapView.setOnModeChangedListener(new SAILSMapView.OnModeChangedListener() {
            public void onModeChanged(int mode) {
                modes.add(mode);
            }
        });
        int icon = android.R.drawable.presence_online;
        mapView.setLocationMarker(icon, icon, null, 24);
        mapView.setMode(SAILSMapView.AUTO_FLOOR_SWITCH);

        // BLE scans near the first floor-1 beacon give the engine its fix (as in LocateTest)
        sails.setMode(32);
        sails.startLocatingEngine();
        scan(LocateTest.FLOOR1, new int[]{-55, -75, -75}, 7000);
        assertTrue(sails.isLocationFix());
        assertEquals("1", sails.getFloor());
        assertTrue(SAILSLocationManager.haversineDistance(sails.getProcessLongitude(), sails.getProcessLatitude(),
                LocateTest.SPOTS[0][0], LocateTest.SPOTS[0][1]) < 2);
        idle(100);
        // the map switched to the user's floor
        assertEquals("1", mapView.getCurrentBrowseFloorName());
        GeoPoint fix = new GeoPoint(sails.getProcessLatitude(), sails.getProcessLongitude());
        Point p = screenOf(fix);
        Bitmap iconBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(activity.getResources(), icon), 24, 24, true);
        assertEquals(Integer.toHexString(iconBitmap.getPixel(12, 12)), Integer.toHexString(MapViewTest.render(mapView).getPixel(p.x, p.y)));

        mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK);
        assertEquals(Arrays.asList(SAILSMapView.AUTO_FLOOR_SWITCH, SAILSMapView.LOCATION_CENTER_LOCK), modes);
        idle(2000);
        Point fixOnScreen = screenOf(fix);
        assertTrue("fix drawn at " + fixOnScreen, Math.hypot(fixOnScreen.x - SIZE / 2, fixOnScreen.y - SIZE / 2) <= 10);

        // dragging the map releases the lock
        long t = SystemClock.uptimeMillis();
        mapView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        mapView.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 260, 230, 0));
        mapView.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 260, 230, 0));
        assertEquals(SAILSMapView.GENERAL, mapView.getMode());
        assertEquals(SAILSMapView.GENERAL, (int) modes.get(modes.size() - 1));
        GeoPoint moved = mapView.getMapViewPosition().getCenter();
        idle(1000);
        assertEquals(moved.latitude, mapView.getMapViewPosition().getCenter().latitude, 1e-9);
    }

    @Test
    public void followPhoneHeadingTurnsTheMapSoTheHeadingPointsUpWithTheUserBelowTheCenter() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        assertTrue(mapView.loadFloorMap("1"));
        int icon = android.R.drawable.presence_online;
        mapView.setLocationMarker(icon, icon, null, 24);
        sails.setMode(32);
        sails.startLocatingEngine();
        scan(LocateTest.FLOOR1, new int[]{-55, -75, -75}, 7000);
        mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING);
        // the phone lies flat with magnetic north to its left: it points east
        for (int i = 0; i < 100; i++) {
            sense(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            sense(sensors, Sensor.TYPE_MAGNETIC_FIELD, -20, 0, -40);
            idle(20);
        }
        idle(3000);
        assertEquals(90, sails.getUserHeading(), 1);
        // the map turns against the heading (east points up) and keeps the user 0.28 of the view's height
        // (the default navigation offset) below the center, so the way ahead is in view
        assertEquals(-sails.getUserHeading(), mapView.getRotationAngle(), 1);
        float density = activity.getResources().getDisplayMetrics().density;
        Point below = new Point(SIZE / 2, SIZE / 2 + (int) Math.round(0.28 * SIZE / density));
        Bitmap iconBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(activity.getResources(), icon), 24, 24, true);
        Bitmap shown = MapViewTest.render(mapView);
        assertEquals(Integer.toHexString(iconBitmap.getPixel(12, 12)), Integer.toHexString(shown.getPixel(below.x, below.y)));
        assertNotEquals(iconBitmap.getPixel(12, 12), shown.getPixel(SIZE / 2, SIZE / 2));
    }

    private static void sense(SensorManager sensors, int type, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(new float[]{x, y, z})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    @Test
    public void savedStateRestoresFloorZoomAndMode() {
        assertTrue(mapView.loadFloorMap("2"));
        float zoom = mapView.getMapViewPosition().getZoomLevel() + 1.5f;
        mapView.getMapViewPosition().setZoomLevel(zoom);
        int mode = SAILSMapView.FOLLOW_PHONE_HEADING | SAILSMapView.AUTO_FLOOR_SWITCH;
        mapView.setMode(mode);
        Bundle state = new Bundle();
        mapView.onSaveInstanceState(state);

        // a new view (as after an activity restart) restores the state before it is laid out
        SAILSMapView restored = new SAILSMapView(activity);
        restored.setSAILSEngine(sails);
        restored.loadSavedInstanceState(state);
        root.removeView(mapView);
        root.addView(restored, new FrameLayout.LayoutParams(SIZE, SIZE));
        idle(0);
        assertEquals("2", restored.getCurrentBrowseFloorName());
        assertEquals(zoom, restored.getMapViewPosition().getZoomLevel(), 1e-4);
        assertEquals(mode, restored.getMode());
        assertEquals(mapView.getMapViewPosition().getCenter().latitude,
                restored.getMapViewPosition().getCenter().latitude, 1e-9);
        restored.destroy();
    }

    // ---------------------------------------------------------------------------------------------

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The given beacons (MAC, RSSI) are heard by the engine's LE scan every quarter second for the given time
     * (LocateTest's scan: the engine times its reports by the wall clock, its handlers run on the main looper).
     */
    private void scan(String[] macs, int[] rssi, int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 250) {
            for (int i = 0; i < macs.length; i++) {
                ScanResult result = new ScanResult(adapter().getRemoteDevice(macs[i]),
                        ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), rssi[i], SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()))
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            Thread.sleep(250);
            idle(250);
        }
    }

    private static ColorDrawable pinDrawable(int color) {
        ColorDrawable d = new ColorDrawable(color);
        d.setBounds(-8, -8, 8, 8);
        return d;
    }

    @Test
    public void eachZoomChangeReachesTheZoomListenerOnceSet() {
        assertTrue(mapView.loadFloorMap("1"));
        final List<Float> zooms = new ArrayList<Float>();
        mapView.setOnZoomChangedListener(zooms::add);
        float before = mapView.getMapViewPosition().getZoomLevel();
        mapView.zoomIn();
        idle(3000);
        assertEquals(Arrays.asList(mapView.getMapViewPosition().getZoomLevel()), zooms);
        assertEquals(before + 0.7f, zooms.get(0), 1e-4);

        // a pinch that doubles the fingers' distance: one level in, reported when the fingers are lifted
        long t = SystemClock.uptimeMillis();
        mapView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        for (int half : new int[]{50, 100}) mapView.onTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, half));
        assertEquals(1, zooms.size());
        mapView.onTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        mapView.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 200, 0));
        assertEquals(2, zooms.size());
        assertEquals(zooms.get(0) + 1, zooms.get(1), 1e-4);
    }

    /** Two fingers on the map's middle row, {@code half} pixels left and right of x = 200. */
    private static MotionEvent pinch(long t, int action, int half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 200 - half : 200 + half;
            coords[i].y = 200;
        }
        return MotionEvent.obtain(t, t + 300, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void tap(Point p) {
        long t = SystemClock.uptimeMillis();
        mapView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(400);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Region region(List<Region> regions, String label) {
        for (Region r : regions) {
            if (label.equals(r.label)) return r;
        }
        throw new AssertionError("no region " + label + " in " + labels(regions));
    }

    private static List<String> labels(List<Region> regions) {
        List<String> labels = new ArrayList<String>();
        for (Region r : regions) labels.add(r.label);
        return labels;
    }

    private static List<String> locationLabels(List<LocationRegion> regions) {
        List<String> labels = new ArrayList<String>();
        for (LocationRegion r : regions) labels.add(r.label);
        return labels;
    }

    /** A point inside the region, between its centre (label) and its first corner. */
    private static GeoPoint inside(Region r) {
        GeoPoint corner = r.getVertexList().get(0);
        return new GeoPoint(r.getCenterLat() + 0.6 * (corner.latitude - r.getCenterLat()),
                r.getCenterLon() + 0.6 * (corner.longitude - r.getCenterLon()));
    }

    private Point screenOf(GeoPoint gp) {
        return mapView.getProjection().toPixels(gp, null);
    }

    private void awaitChangeAround(Bitmap before, Point p) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            Bitmap now = MapViewTest.render(mapView);
            int changed = 0;
            for (int x = p.x - 40; x <= p.x + 40; x++) {
                for (int y = p.y - 10; y <= p.y + 10; y++) {
                    if (now.getPixel(x, y) != before.getPixel(x, y)) changed++;
                }
            }
            if (changed > 5) return;
            Thread.sleep(20);
        }
        throw new AssertionError("nothing redrawn around " + p);
    }
}
