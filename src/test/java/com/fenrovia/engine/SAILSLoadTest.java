package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SAILS loads the sample map package (folder and zip) and answers floors, regions, beacons. */
@RunWith(RobolectricTestRunner.class)
public class SAILSLoadTest {

    static final File SAMPLE = new File("src/main/assets/sample/B001");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SAILS sails;

    @Before
    public void setUp() {
        sails = new SAILS(RuntimeEnvironment.getApplication());
    }

    /** Runs loadLocalMapInBackground and waits for its callback: {success message, failure message}. */
    private String[] load(File file, String folderName) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final String[] result = new String[2];
        sails.loadLocalMapInBackground(file, folderName, new SAILS.OnFinishCallback() {
            @Override
            public void onSuccess(String response) {
                result[0] = String.valueOf(response);
                done.countDown();
            }

            @Override
            public void onFailed(String response) {
                result[1] = String.valueOf(response);
                done.countDown();
            }
        });
        assertTrue("no callback", done.await(60, TimeUnit.SECONDS));
        return result;
    }

    private static long id(String mac) {
        return Long.parseLong(mac.replace(":", ""), 16);
    }

    /** Values of attribute {@code attr} of the elements {@code <elem ...>} of a file, in file order (read with a regex). */
    static List<String> attrs(File file, String elem, String attr) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        List<String> values = new ArrayList<String>();
        Matcher m = Pattern.compile("<" + elem + "\\b([^>]*)>").matcher(text);
        while (m.find()) {
            Matcher v = Pattern.compile("\\b" + attr + "=\"([^\"]*)\"").matcher(m.group(1));
            if (v.find()) values.add(v.group(1));
        }
        return values;
    }

    /** The v of every {@code <tag k="key" v="..."/>} of a file, in file order. */
    static List<String> tags(File file, String key) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        List<String> values = new ArrayList<String>();
        Matcher m = Pattern.compile("<tag k=\"" + key + "\" v=\"([^\"]*)\"").matcher(text);
        while (m.find()) values.add(m.group(1));
        return values;
    }

    private void assertSampleLoaded() throws IOException {
        assertEquals(attrs(new File(SAMPLE, "index.xml"), "building", "name").get(0), sails.getBuildingName());
        assertEquals(Arrays.asList("1", "2"), sails.getFloorNameList());
        assertEquals(attrs(new File(SAMPLE, "floorlist.xml"), "floor", "name"), sails.getFloorNameList());
        assertEquals("1F", sails.getFloorDescription("1"));
        assertEquals("2F", sails.getFloorDescription("2"));

        for (String floor : Arrays.asList("1", "2")) {
            File regionFile = new File(SAMPLE, floor + "/region.xml");
            List<String> labels = new ArrayList<String>();
            List<String> types = new ArrayList<String>();
            List<String> uuids = new ArrayList<String>();
            LocationRegion elevator = null;
            for (LocationRegion lr : sails.getLocationRegionList(floor)) {
                labels.add(lr.label);
                types.add(lr.type);
                if (lr.uuid != null) uuids.add(lr.uuid);
                if ("transfer".equals(lr.type)) elevator = lr;
                assertEquals(floor, lr.floor.floorName);
            }
            assertEquals(tags(regionFile, "label"), labels);
            assertEquals(tags(regionFile, "type"), types);
            assertEquals(tags(regionFile, "uuid"), uuids);
            assertTrue(uuids.containsAll(Arrays.asList("store-" + floor + "A", "store-" + floor + "B")));
            assertNotNull(elevator);
            assertEquals("elevator", elevator.subtype);
            assertEquals("1".equals(floor) ? 1 : 2, elevator.self);
            assertEquals(Collections.singletonList("1".equals(floor) ? 2 : 1), elevator.goToList);
        }

        // building region hit-test: inside the mall, and a point outside it
        LocationRegion in = sails.getInBuildingName(121.56530, 25.03296);
        assertNotNull(in);
        assertEquals("Sample Mall", in.label);
        assertNull(sails.getInBuildingName(121.56600, 25.03296));

        // beacons of beaconlist.xml (building) and btaplist.xml (per floor), sorted by id
        BuildingDataBase bdb = sails.mSailsLocManager.currentBDB;
        List<String> ids = new ArrayList<String>();
        for (Beacon b : bdb.btleBeaconList) ids.add(String.valueOf(b.id_btle));
        List<String> expected = tags(new File(SAMPLE, "beaconlist.xml"), "ID_BTLE");
        Collections.sort(expected);
        assertEquals(expected, ids);
        assertEquals(Arrays.asList(id("C4:BE:84:00:01:01"), id("C4:BE:84:00:01:02"), id("C4:BE:84:00:01:03")),
                Arrays.asList(bdb.btleBeaconList.get(0).id_btle, bdb.btleBeaconList.get(1).id_btle, bdb.btleBeaconList.get(2).id_btle));
        assertEquals("1", bdb.btleBeaconList.get(0).floor.floorName);
        assertEquals("2", bdb.btleBeaconList.get(3).floor.floorName);
        for (MapDataBase floor : bdb.floorLists) {
            List<String> apIds = new ArrayList<String>();
            for (Beacon b : floor.btapLists) apIds.add(String.valueOf(b.id_btle));
            List<String> fileIds = attrs(new File(SAMPLE, floor.floorName + "/btaplist.xml"), "ap", "id");
            Collections.sort(fileIds);
            assertEquals(fileIds, apIds);
            assertEquals(3, apIds.size());
        }
    }

    @Test
    public void loadsMapFolder() throws Exception {
        String[] result = load(SAMPLE, "B001");
        assertNull(result[1], result[1]);
        assertNotNull(result[0]);
        assertSampleLoaded();
    }

    @Test
    public void loadsMapZipIntoMapFilePath() throws Exception {
        File zip = tmp.newFile("B001.zip");
        zipFolder(SAMPLE, zip);
        File mapDir = tmp.newFolder("maps");
        sails.setMapFilePath(mapDir.getPath());

        String[] result = load(zip, "B001");
        assertNull(result[1], result[1]);
        assertTrue(new File(mapDir, "B001/index.xml").exists());
        assertTrue(new File(mapDir, "B001/2/region.xml").exists());
        assertSampleLoaded();
    }

    @Test
    public void packageWithoutFloorListFails() throws Exception {
        File copy = tmp.newFolder("B001");
        copyFolder(SAMPLE, copy);
        assertTrue(new File(copy, "floorlist.xml").delete());

        String[] result = load(copy, "B001");
        assertNull(result[0]);
        assertNotNull(result[1]);
        assertTrue(result[1], result[1].contains("floorlist"));
        assertTrue(sails.getFloorNameList().isEmpty());
        assertFalse(sails.getLocationRegionList("1").iterator().hasNext());
    }

    @Test
    public void readsBeaconListOfMapFolder() {
        ArrayList<Beacon> beacons = MapUtil.readBeaconlistXml(SAMPLE);
        assertEquals(6, beacons.size());
        assertEquals(id("C4:BE:84:00:01:01"), beacons.get(0).btleId);
        assertEquals("C4:BE:84:00:02:03", beacons.get(5).key);
        assertEquals("2", beacons.get(5).title);
        assertNull(MapUtil.readBeaconlistXml(new File(SAMPLE, "1")));
    }

    static void zipFolder(File dir, File zip) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            addToZip(out, dir, "");
        } finally {
            out.close();
        }
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(out, f, prefix + f.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + f.getName()));
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    static void copyFolder(File from, File to) throws IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) copyFolder(f, t);
            else Files.copy(f.toPath(), t.toPath());
        }
    }
}
