package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.FrameLayout;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The editor map views load a floor's display map, render theme and path file of the sample building
 * and write the map back out as OSM XML and a render theme that MapView reads again.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorViewsTest {
    private static final int SIZE = 400;
    private static final File FLOOR = new File("src/main/assets/sample/B001/1");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    private <T extends MapView> T laidOut(T view) {
        root.addView(view, new FrameLayout.LayoutParams(SIZE, SIZE));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void mreMapViewLoadsThePathGraphAndWritesMapAndThemeThatMapViewReadsBack() throws Exception {
        MREMapView view = laidOut(new MREMapView(activity, null));
        assertTrue(view.setRouteFile(FLOOR));
        view.setMapAndRenderFile(new File(FLOOR, "map.xml"), new File(FLOOR, "render.xml"));

        // path nodes and segments are those of path.xml
        Document path = xml(new File(FLOOR, "path.xml"));
        Map<Integer, double[]> nodes = new LinkedHashMap<Integer, double[]>();
        NodeList nodeElements = path.getElementsByTagName("node");
        for (int i = 0; i < nodeElements.getLength(); i++) {
            Element e = (Element) nodeElements.item(i);
            nodes.put(Integer.parseInt(e.getAttribute("id")),
                    new double[]{Double.parseDouble(e.getAttribute("lon")), Double.parseDouble(e.getAttribute("lat"))});
        }
        assertEquals(new ArrayList<Integer>(nodes.keySet()), ids(view.dijkstraNodeList));
        Set<String> edges = new HashSet<String>();
        NodeList ways = path.getElementsByTagName("way");
        assertEquals(ways.getLength(), view.pathDrawList.size());
        for (int w = 0; w < ways.getLength(); w++) {
            NodeList nds = ((Element) ways.item(w)).getElementsByTagName("nd");
            List<GeoPoint> segment = view.pathDrawList.get(w);
            assertEquals(nds.getLength(), segment.size());
            for (int i = 0; i < nds.getLength(); i++) {
                int ref = Integer.parseInt(((Element) nds.item(i)).getAttribute("ref"));
                assertEquals(nodes.get(ref)[0], segment.get(i).longitude, 1e-7);
                assertEquals(nodes.get(ref)[1], segment.get(i).latitude, 1e-7);
                if (i > 0) {
                    int prev = Integer.parseInt(((Element) nds.item(i - 1)).getAttribute("ref"));
                    edges.add(prev + "-" + ref);
                    edges.add(ref + "-" + prev);
                }
            }
        }
        Set<String> linked = new HashSet<String>();
        for (DijkstraAlgorithm.DijkstraNode n : view.dijkstraNodeList) {
            assertEquals(nodes.get(n.id)[0], n.getLongitude(), 1e-7);
            for (DijkstraAlgorithm.DijkstraNode m : n.mNeighborList) linked.add(n.id + "-" + m.id);
        }
        assertEquals(edges, linked);
        // each region holds the path nodes inside it
        LocationRegion storeA = locationRegion(view.locationRegionList, "Store 1A");
        assertEquals(1, storeA.mPathNodeList.size());
        assertEquals(1, storeA.mPathNodeList.get(0).id);

        // the written map and theme read back with the same regions, labels and styles
        File map = write(view.writeRegionListToFile(), "map.xml");
        File render = write(view.writeRenderListToFile(), "render.xml");
        MapView reread = laidOut(new MapView(activity));
        reread.setMapAndRenderFile(map, render);
        assertEquals(view.regionList.size(), reread.regionList.size());
        for (int i = 0; i < view.regionList.size(); i++) {
            Region a = view.regionList.get(i), b = reread.regionList.get(i);
            assertEquals(a.label, b.label);
            assertEquals(a.type, b.type);
            assertEquals(a.uuid, b.uuid);
            assertEquals(a.level, b.level);
            assertEquals(a.getVertexList().size(), b.getVertexList().size());
            for (int v = 0; v < a.getVertexList().size(); v++) {
                assertEquals(0, a.getVertexList().get(v).compareTo(b.getVertexList().get(v)));
            }
        }
        assertEquals(view.renderList.size(), reread.renderList.size());
        for (int i = 0; i < view.renderList.size(); i++) {
            Region.Render a = view.renderList.get(i), b = reread.renderList.get(i);
            assertEquals(a.name, b.name);
            assertEquals(a.levelShow, b.levelShow);
            assertEquals(a.textLevelShow, b.textLevelShow);
            assertEquals(a.fill3D, b.fill3D);
            assertPaint(a.fill, b.fill);
            assertPaint(a.stroke, b.stroke);
            assertPaint(a.textFill, b.textFill);
            assertPaint(a.textStroke, b.textStroke);
        }

        // the zoom that shows a region whole: its outline fits at that zoom and no longer one level closer
        float zoom = view.getBestLocationRegionZoom(storeA);
        assertTrue(fits(view, storeA, zoom));
        assertFalse(fits(view, storeA, zoom + 1));
    }

    @Test
    public void labelledExportLeavesOutUnlabelledWallDoorAndFrameRegions() throws Exception {
        MREMapView view = laidOut(new MREMapView(activity, null));
        view.setMapAndRenderFile(new File(FLOOR, "map.xml"), new File(FLOOR, "render.xml"));
        LocationRegion template = locationRegion(view.locationRegionList, "Store 1A");
        for (String label : new String[]{"", "墙 12", "北门", "外框"}) {
            LocationRegion r = new LocationRegion();
            r.label = label;
            r.mBoundaryVertexList.addAll(template.mBoundaryVertexList);
            view.locationRegionList.add(r);
        }

        List<String> all = wayLabels(xml(write(view.writeRegionListToFile(), "all.xml")));
        List<String> labelled = wayLabels(xml(write(view.writeRegionListWithLabelToFile(), "labelled.xml")));
        assertEquals(view.locationRegionList.size(), all.size());
        assertEquals(all.subList(0, all.size() - 4), labelled);
        // every way refers to nodes written before it
        Document doc = xml(write(view.writeRegionListWithLabelToFile(), "labelled2.xml"));
        assertEquals(doc.getElementsByTagName("nd").getLength(), doc.getElementsByTagName("node").getLength());
    }

    @Test
    public void xmlMapViewLinksPathNodesToNaviRegionsAndExportsWhatMapViewReads() throws Exception {
        // XmlMapView takes the regions marked navi (and #ZONE): mark every way of the sample map
        String text = new String(java.nio.file.Files.readAllBytes(new File(FLOOR, "map.xml").toPath()), StandardCharsets.UTF_8);
        File naviMap = write(text.replace("<tag k=\"show_region\" v=\"true\"/>",
                "<tag k=\"show_region\" v=\"true\"/><tag k=\"navi\" v=\"true\"/>"), "navi.xml");
        XmlMapView view = laidOut(new XmlMapView(activity, null));
        assertTrue(view.loadPathFile(FLOOR));
        view.setMapAndRenderFile(naviMap, new File(FLOOR, "render.xml"));
        assertEquals(xml(new File(FLOOR, "path.xml")).getElementsByTagName("node").getLength(), view.graphNodes.size());
        assertEquals(view.regionList.size(), view.regions.size());
        LocationRegion storeA = locationRegion(view.regions, "Store 1A");
        assertEquals(1, storeA.containedNodes.size());
        assertEquals(1, storeA.containedNodes.get(0).id);

        MapView reread = laidOut(new MapView(activity));
        reread.setMapAndRenderFile(write(view.toFullOsmXml(), "full.xml"), write(view.toRenderThemeXml(), "theme.xml"));
        assertEquals(labels(view.regionList), labels(reread.regionList));
        assertEquals(view.renderList.size(), reread.renderList.size());
        for (int i = 0; i < view.renderList.size(); i++) {
            assertEquals(view.renderList.get(i).name, reread.renderList.get(i).name);
            assertPaint(view.renderList.get(i).fill, reread.renderList.get(i).fill);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static boolean fits(MREMapView view, LocationRegion r, float zoom) {
        BoundingBox bb = view.getMapViewPosition().getBoundingBox(r.getCenterLatitude(), r.getCenterLongitude(), zoom);
        for (SAILS.GeoNode n : r.mBoundaryVertexList) {
            if (!(n.latitude > bb.minLatitude && n.latitude < bb.maxLatitude
                    && n.longitude > bb.minLongitude && n.longitude < bb.maxLongitude)) return false;
        }
        return true;
    }

    private static void assertPaint(Paint a, Paint b) {
        assertNotNull(b);
        assertEquals(Integer.toHexString(a.getColor()), Integer.toHexString(b.getColor()));
        assertEquals(a.getStrokeWidth(), b.getStrokeWidth(), 1e-3);
        assertEquals(a.getTextSize(), b.getTextSize(), 1e-3);
    }

    private static List<String> labels(List<Region> regions) {
        List<String> labels = new ArrayList<String>();
        for (Region r : regions) labels.add(r.label);
        return labels;
    }

    private static List<Integer> ids(List<DijkstraAlgorithm.DijkstraNode> list) {
        List<Integer> ids = new ArrayList<Integer>();
        for (DijkstraAlgorithm.DijkstraNode n : list) ids.add(n.id);
        return ids;
    }

    private static LocationRegion locationRegion(List<LocationRegion> list, String label) {
        for (LocationRegion r : list) {
            if (label.equals(r.label)) return r;
        }
        throw new AssertionError("no region " + label);
    }

    private static List<String> wayLabels(Document doc) {
        List<String> labels = new ArrayList<String>();
        NodeList ways = doc.getElementsByTagName("way");
        for (int w = 0; w < ways.getLength(); w++) {
            NodeList tags = ((Element) ways.item(w)).getElementsByTagName("tag");
            for (int t = 0; t < tags.getLength(); t++) {
                Element tag = (Element) tags.item(t);
                if ("label".equals(tag.getAttribute("k"))) labels.add(tag.getAttribute("v"));
            }
        }
        return labels;
    }

    private File write(String text, String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
        w.write(text);
        w.close();
        return f;
    }

    private static Document xml(File f) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }
}
