package com.quarovia.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.parse.Parse;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the client libraries (XJ / Ips / Epath): the Parse backend that .ci/services starts
 * (parse-server on 127.0.0.1:1337, fixed test app id and master key), rows written and removed with the
 * master key over Parse's REST API, the stand-ins of stubs/ started on free loopback ports, and a wait that
 * runs the main looper (Parse and the SDK deliver their callbacks there).
 */
public final class ClientTestBackend {
    public static final String PARSE_URL = "http://127.0.0.1:1337/parse";
    public static final String APP_ID = "ipsmap-test-app";
    public static final String MASTER_KEY = "ipsmap-test-master";

    private final List<String[]> created = new ArrayList<>();
    private final List<Process> processes = new ArrayList<>();
    private boolean cloudSet;

    /** Points the SDKs at the local Parse server unless the run names another one. */
    public ClientTestBackend() throws Exception {
        if (System.getProperty("parse.server.url") == null) System.setProperty("parse.server.url", PARSE_URL);
        if (System.getProperty("parse.app.id") == null) System.setProperty("parse.app.id", APP_ID);
        resetParse();
        // the SDKs' static App of an earlier test (its row is gone)
        com.quarovia.location.ipsmap.IpsLocationSDK.app = null;
        com.alveno.location.xunjimap.XJLocationSDK.app = null;
        com.calvaza.location.epathmap.EpathLocationSDK.app = null;
    }

    /**
     * Parse keeps its state in statics; every test initialises an SDK anew (and each SDK registers its own
     * model subclasses for the same Parse class names, as one app with one SDK would).
     */
    public static void resetParse() throws Exception {
        Method controller = com.parse.ParseObject.class.getDeclaredMethod("getSubclassingController");
        controller.setAccessible(true);
        Object subclassing = controller.invoke(null);
        java.lang.reflect.Field registered = subclassing.getClass().getDeclaredField("registeredSubclasses");
        registered.setAccessible(true);
        ((java.util.Map<?, ?>) registered.get(subclassing)).clear();
        Method initialized = Parse.class.getDeclaredMethod("isInitialized");
        initialized.setAccessible(true);
        if ((Boolean) initialized.invoke(null)) {
            // the command cache made at start-up has no connectivity notifier here; destroy() skips a null queue
            java.lang.reflect.Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        }
    }

    /** Removes the rows this test made and stops the stand-ins it started. */
    public void close() throws Exception {
        for (String[] row : created) {
            try {
                request("DELETE", "/classes/" + row[0] + "/" + row[1], null);
            } catch (IOException alreadyGone) {
                // removed by the test itself
            }
        }
        created.clear();
        for (Process p : processes) {
            p.destroy();
            p.waitFor();
        }
        processes.clear();
        if (cloudSet) System.clearProperty("sails.server.url");
        resetParse();
    }

    public static JSONObject request(String method, String path, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("parse.server.url") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", System.getProperty("parse.app.id"));
        c.setRequestProperty("X-Parse-Master-Key", System.getProperty("parse.master.key", MASTER_KEY));
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
        if (code >= 400) throw new IOException(method + " " + path + " -> " + code + " " + text);
        return text.startsWith("[") ? new JSONObject().put("list", new JSONArray(text)) : new JSONObject(text);
    }

    /** Creates a row with the master key and returns its objectId; it is removed by close(). */
    public String create(String className, JSONObject fields) throws Exception {
        String id = request("POST", "/classes/" + className, fields).getString("objectId");
        created.add(new String[]{className, id});
        return id;
    }

    /** Deletes every row of a class that matches a where clause (left over by an earlier run). */
    public static void deleteWhere(String className, JSONObject where) throws Exception {
        JSONArray rows = request("GET", "/classes/" + className + "?limit=1000&where="
                + URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
        for (int i = 0; i < rows.length(); i++) {
            request("DELETE", "/classes/" + className + "/" + rows.getJSONObject(i).getString("objectId"), null);
        }
    }

    public static JSONArray query(String className, JSONObject where) throws Exception {
        return request("GET", "/classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    /**
     * The App row of this package (the SDKs look their App up by pkgName), related to the given projects.
     */
    public String createApp(String packageName, String... projectIds) throws Exception {
        deleteWhere("App", new JSONObject().put("pkgName", packageName));
        JSONArray objects = new JSONArray();
        for (String id : projectIds) objects.put(pointer("MappingProject", id));
        return create("App", new JSONObject().put("name", "client test app").put("pkgName", packageName)
                .put("project", new JSONObject().put("__op", "AddRelation").put("objects", objects)));
    }

    /** A visible, non-debug MappingProject that names the sample building B001 of the cloud stand-in. */
    public String createSampleProject() throws Exception {
        return create("MappingProject", new JSONObject().put("name", "Sample B001").put("visible", true)
                .put("isDebug", false).put("ipsmap_cloud_buildingid", "B001").put("ipsmap_cloud_token", "sample-token")
                .put("gpsFloorlayer", 1).put("floorName", "1").put("inToOut", 3).put("outToIn", 3)
                .put("powerThreshold", -90).put("zoom", 19).put("angle", 0).put("navigationZoom", 20));
    }

    public static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    public static JSONObject geoPoint(double latitude, double longitude) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude);
    }

    public static JSONObject date(long millis) throws Exception {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("__type", "Date").put("iso", f.format(new java.util.Date(millis)));
    }

    /** Starts a stand-in of stubs/ on a free loopback port and returns its base URL. */
    public String startStandIn(String script, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("python3");
        cmd.add(new File("stubs", script).getPath());
        cmd.add("--port");
        cmd.add("0");
        for (String a : args) cmd.add(a);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        processes.add(p);
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line = r.readLine();
        if (line == null || !line.startsWith("listening on ")) throw new IOException(script + " did not start: " + line);
        Thread drain = new Thread(() -> {
            try {
                while (r.readLine() != null) { }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return line.substring("listening on ".length()).trim();
    }

    /**
     * The cloud map stand-in (stubs/cloud_server.py: the sample packages, token "sample-token"); the SDKs'
     * fixed cloud hosts give way to it through sails.server.url until close().
     */
    public String startCloud() throws IOException {
        String url = startStandIn("cloud_server.py");
        System.setProperty("sails.server.url", url);
        cloudSet = true;
        return url;
    }

    public static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return read(c.getInputStream());
    }

    /**
     * Runs the main looper until the condition holds (fails after timeoutMs of real time); the looper's clock
     * moves on with the real one, so the SDKs' delayed messages come due.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while (for checks that something does NOT happen). */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Bluetooth LE on and switched on, as the locating engine needs it. */
    public static void enableBluetooth(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
    }

    /**
     * Simulated beacons: the given beacons (MAC, RSSI) are seen every half second for the given time while a
     * scan runs (the looper's clock moves on by the same time).
     */
    public static void advertise(Context context, String[] macs, int[] rssi, int millis) throws InterruptedException {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (int t = 0; t < millis; t += 500) {
            // the clients start the scan on a loader thread, and the shadow's lists aren't thread-safe: add once it scans
            for (int i = 0; i < macs.length && !scanner.getActiveScans().isEmpty(); i++) {
                scanner.addScanResult(new ScanResult(adapter.getRemoteDevice(macs[i]),
                        ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), rssi[i], SystemClock.elapsedRealtimeNanos()));
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) sb.append(l).append('\n');
        }
        return sb.toString().trim();
    }
}
