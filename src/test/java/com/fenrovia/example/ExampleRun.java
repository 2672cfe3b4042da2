package com.fenrovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;

import com.fenrovia.engine.SAILSMapView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the example app under Robolectric (not a test: mvn -B -q test -Dtest=ExampleRun). The phone stands in
 * Store 1A of the sample building: the beacons of floor 1 are scanned, the first one strongest. Prints the
 * floors, the fix and the route distance the app got, and writes the map view to example-map.png in the
 * build directory (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    static final String[] BEACONS = {"C4:BE:84:00:01:01", "C4:BE:84:00:01:02", "C4:BE:84:00:01:03"};
    static final int[] RSSI = {-55, -75, -75};

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class);
        ExampleActivity app = controller.get();
        // the Bluetooth adapter of the activity's context: the one the app scans with
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        controller.setup();
        for (int i = 0; i < 600 && app.floors == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        System.out.println("floors: " + app.floors);

        // the engine times its reports by the wall clock while its handlers run on the main looper: move both on
        for (int t = 0; t < 30000 && app.routeDistance < 0; t += 250) {
            for (int i = 0; i < BEACONS.length; i++) {
                ScanResult result = new ScanResult(adapter.getRemoteDevice(BEACONS[i]),
                        ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), RSSI[i], SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            Thread.sleep(250);
            idle(250);
        }
        System.out.println("fix: " + app.fix);
        System.out.println("route distance: " + (app.routeDistance < 0 ? "none" : app.routeDistance + " m"));

        // the whole floor in view (routing locks the map on the user), then draw once the map thread has rendered it
        app.mapView.setMode(SAILSMapView.GENERAL);
        idle(1000);
        app.mapView.stopAnimation();
        app.mapView.autoSetMapZoomAndView();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle(100);
        }
        Bitmap bitmap = Bitmap.createBitmap(app.mapView.getWidth(), app.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        app.mapView.draw(new Canvas(bitmap));
        // <build dir>/test-classes/com/fenrovia/example/ExampleRun.class -> <build dir>/example-map.png
        File build = new File(ExampleRun.class.getResource("ExampleRun.class").toURI());
        for (int i = 0; i < 5; i++) build = build.getParentFile();
        File png = new File(build, "example-map.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("map: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
