package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Cloud building load through SAILS + CloudClient + the SAILS closures against the
 * cloud stand-in stubs/cloud_server.py (started here on a free loopback port).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLoadTest {
    private static final String TOKEN = "b001-token";
    private static final byte[] CERT = {0x30, 0x03, 0x02, 0x01, 0x07};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudStandIn server;
    private Context context;
    private SAILS sails;

    @Before
    public void setUp() throws Exception {
        server = new CloudStandIn(tmp.getRoot());
        server.setBuilding("B001", TOKEN, "2026-01-01 10:00");
        server.start();
        System.setProperty("sails.server.url", server.url());
        context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature(CERT)};
        sails = newSails();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("sails.server.url");
    }

    private SAILS newSails() {
        SAILS s = new SAILS(context);
        s.setServerURL("https://cloud.indoormaps.example");   // as the clients do; the setting wins
        return s;
    }

    // ---- helpers ----

    static final class Finish implements SAILS.OnFinishCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String success, failure;

        public void onSuccess(String s) {
            success = s;
            done.countDown();
        }

        public void onFailed(String s) {
            failure = s;
            done.countDown();
        }

        Finish await() throws InterruptedException {
            CloudLoadTest.await(done);
            return this;
        }
    }

    static final class Status implements SAILS.OnLoadStatusCallback {
        final CountDownLatch cacheLoaded = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        volatile String failure;

        public void onCacheLoaded() {
            cacheLoaded.countDown();
        }

        public void onNetworkLoadingProgress(boolean done, int pct) {
            progress.add(pct);
            if (done) finished.countDown();
        }

        public void onNetworkLoadingFailed(String message) {
            failure = message;
            finished.countDown();
        }
    }

    /** Waits (max 20 s) while letting the main looper run, for posts the loaders may make. */
    static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!latch.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("callback did not come");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File mapDir() {
        return new File(context.getFilesDir(), "SAILSMap/B001");
    }

    private String versionFile() {
        return SAILS.readText(new File(context.getFilesDir(), "SAILSMap/B001.ver"));
    }

    /** The loaders call back from the loaded-listener and write the version file right after: wait for it. */
    private void awaitVersion(String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        android.content.SharedPreferences prefs = context.getSharedPreferences(sails.preferencesName, 0);
        while (!(versionFile().equals(expected) && prefs.getBoolean("B001", false)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(expected, versionFile());
    }

    private int downloads() throws Exception {
        return server.requests("/building/getMapzip").length();
    }

    private void assertSampleLoaded(SAILS s) {
        List<String> floors = s.getFloorNameList();
        assertTrue(floors.toString(), floors.contains("1") && floors.contains("2"));
        assertFalse(s.getLocationRegionList("1").isEmpty());
    }

    // ---- Finish-callback variant ----

    @Test
    public void cloudLoadDownloadsUnpacksAndLoadsTheBuilding() throws Exception {
        Finish f = new Finish();
        sails.loadCloudBuilding(TOKEN, "B001", f);
        f.await();
        assertNull(f.failure, f.failure);
        assertTrue(new File(mapDir(), "index.xml").exists());
        awaitVersion("2026-01-01 10:00\n");
        assertSampleLoaded(sails);

        JSONObject read = server.requests("/building/read/B001").getJSONObject(0).getJSONObject("headers");
        assertEquals(TOKEN, read.getString("Authorization"));
        assertEquals("android;" + SAILS.sdkVersion, read.getString("Version"));
        String sha1 = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(CERT), Base64.NO_WRAP);
        assertEquals(sha1 + ";" + context.getPackageName(), read.getString("Verifier"));
        JSONArray zips = server.requests("/building/getMapzip");
        assertEquals(1, zips.length());
        assertEquals(TOKEN, zips.getJSONObject(0).getJSONObject("headers").getString("Authorization"));
    }

    @Test
    public void sameUpdateTimeLoadsTheCacheNewUpdateTimeDownloadsAgain() throws Exception {
        Finish first = new Finish();
        newSails().loadCloudBuilding(TOKEN, "B001", first);
        first.await();
        awaitVersion("2026-01-01 10:00\n");
        int before = downloads();

        Finish cached = new Finish();
        SAILS second = newSails();
        second.loadCloudBuilding(TOKEN, "B001", cached);
        cached.await();
        assertEquals("cache file loaded", cached.success);
        assertEquals(before, downloads());
        assertSampleLoaded(second);

        server.setBuilding("B001", TOKEN, "2026-02-02 12:00");
        Finish updated = new Finish();
        newSails().loadCloudBuilding(TOKEN, "B001", updated);
        updated.await();
        assertEquals("", updated.success);
        assertEquals(before + 1, downloads());
        awaitVersion("2026-02-02 12:00\n");
    }

    @Test
    public void wrongTokenFailsWithTheServersMessage() throws Exception {
        Finish f = new Finish();
        sails.loadCloudBuilding("not-the-token", "B001", f);
        f.await();
        assertEquals("token is not valid for building B001", f.failure);
        assertFalse(mapDir().exists());
        assertEquals(0, downloads());
    }

    @Test
    public void serverDownLoadsTheCachedCopyOnlyWithUseCacheOnFailure() throws Exception {
        Finish first = new Finish();
        sails.loadCloudBuilding(TOKEN, "B001", first);
        first.await();
        assertNull(first.failure);
        awaitVersion("2026-01-01 10:00\n");
        server.stop();

        Finish noCache = new Finish();
        newSails().loadCloudBuilding(TOKEN, "B001", false, noCache);
        noCache.await();
        assertNull(noCache.success);

        Finish withCache = new Finish();
        SAILS offline = newSails();
        offline.loadCloudBuilding(TOKEN, "B001", true, withCache);
        withCache.await();
        assertEquals("cache file loaded", withCache.success);
        assertSampleLoaded(offline);
    }

    // ---- Status-callback variant (cache first, deferred update) ----

    @Test
    public void statusLoadDownloadsFirstThenShowsCacheAndInstallsUpdateNextTime() throws Exception {
        Status fresh = new Status();
        sails.loadCloudBuilding(TOKEN, "B001", fresh);
        await(fresh.finished);
        assertNull(fresh.failure, fresh.failure);
        assertEquals(Integer.valueOf(100), fresh.progress.get(fresh.progress.size() - 1));
        assertSampleLoaded(sails);
        awaitVersion("2026-01-01 10:00\n");

        // new map on the server: the cached copy is shown at once, the new zip only fetched for later
        server.setBuilding("B001", TOKEN, "2026-03-03 08:00");
        android.content.SharedPreferences prefs = context.getSharedPreferences(sails.preferencesName, 0);
        Status second = new Status();
        SAILS s2 = newSails();
        s2.loadCloudBuilding(TOKEN, "B001", second);
        await(second.cacheLoaded);
        assertSampleLoaded(s2);
        long end = System.currentTimeMillis() + 20000;
        while (!"2026-03-03 08:00".equals(prefs.getString("B001 mapTimestamp", null)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(prefs.getBoolean("B001 downloaded", false));
        awaitVersion("2026-01-01 10:00\n");
        int downloads = downloads();

        // next start installs the remembered zip; the versions then agree, nothing is downloaded
        Status third = new Status();
        newSails().loadCloudBuilding(TOKEN, "B001", third);
        await(third.cacheLoaded);
        awaitVersion("2026-03-03 08:00\n");
        assertFalse(prefs.getBoolean("B001 downloaded", false));
        Thread.sleep(500);
        assertEquals(downloads, downloads());
    }

    // ---- Map zip from a URL ----

    @Test
    public void mapZipFromUrlIsUnpackedAndLoaded() throws Exception {
        Finish f = new Finish();
        sails.loadCloudBuildingFromUrl(server.url() + "/files/B001.zip", "B001url", f);
        f.await();
        assertNull(f.failure, f.failure);
        assertTrue(new File(context.getFilesDir(), "SAILSMap/B001url/index.xml").exists());
        assertSampleLoaded(sails);
    }

    // ---- Global version ----

    @Test
    public void globalVersionIsRead() throws Exception {
        Finish f = new Finish();
        sails.getGlobalVersion(f);
        f.await();
        assertEquals("", f.success);
        Field v = CloudClient.class.getDeclaredField("androidVersion");
        v.setAccessible(true);
        assertEquals("2.1", v.get(null));

        // an error status fails instead of leaving the caller waiting
        System.setProperty("sails.server.url", server.url() + "/none");
        Finish missing = new Finish();
        newSails().getGlobalVersion(missing);
        assertTrue(missing.await().failure, missing.failure.endsWith("/none/sdk/globalVersion/read error!"));
    }
}
