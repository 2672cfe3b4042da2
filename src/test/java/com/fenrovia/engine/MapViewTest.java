package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.SingleLine;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A MapView loads a small floor map (map.xml + render.xml) and draws its regions through the overlay
 * controller; the fills land on the regions' projected pixels and follow zoom and rotation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
    static final int SIZE = 400;
    private static final File MAP = new File("src/test/resources/mapview/map.xml");
    private static final File RENDER = new File("src/test/resources/mapview/render.xml");

    // a point inside "Shop A" (red) and one inside "Toilet" (green), near the map centre (so they stay in view
    // when zoomed in) and away from the labels at the room centres
    private static final GeoPoint IN_SHOP = new GeoPoint(25.00012, 121.50016);
    private static final GeoPoint IN_TOILET = new GeoPoint(25.00012, 121.50044);
    // on the corridor line (blue, 6 px wide)
    private static final GeoPoint ON_CORRIDOR = new GeoPoint(25.00030, 121.50030);

    private MapView mapView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        mapView = new MapView(activity);
        root.addView(mapView, new FrameLayout.LayoutParams(SIZE, SIZE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SIZE, mapView.getWidth());
        assertEquals(SIZE, mapView.getHeight());
    }

    @After
    public void tearDown() {
        mapView.destroy();
    }

    @Test
    public void drawsRegionFillsAtProjectedPixelsAndFollowsZoomAndRotation() throws Exception {
        mapView.setMapAndRenderFile(MAP, RENDER);
        assertEquals(3, mapView.regionList.size());

        // the map was fitted into the view: both rooms and the corridor are drawn where the projection puts them
        Point shop = screenOf(IN_SHOP);
        awaitColor(mapView, shop, Color.RED);
        awaitColor(mapView, screenOf(IN_TOILET), Color.GREEN);
        awaitColor(mapView, screenOf(ON_CORRIDOR), Color.BLUE);

        // the label "Shop A" is written over the red fill at the room's centre
        Region shopRegion = null;
        for (Region r : mapView.regionList) {
            if ("Shop A".equals(r.label)) shopRegion = r;
        }
        Point label = screenOf(new GeoPoint(shopRegion.getCenterLat(), shopRegion.getCenterLon()));
        Bitmap drawn = render(mapView);
        int lettering = 0;
        for (int x = label.x - 25; x <= label.x + 25; x++) {
            for (int y = label.y - 8; y <= label.y + 8; y++) {
                if (drawn.getPixel(x, y) != Color.RED) lettering++;
            }
        }
        assertTrue("label pixels around " + label + ": " + lettering, lettering > 30);

        // zoom in by one level: the room is drawn at its new, different place
        float zoom = mapView.getMapViewPosition().getZoomLevel();
        mapView.getMapViewPosition().setZoomLevel(zoom + 1);
        Point shopZoomed = screenOf(IN_SHOP);
        assertTrue("projected position moved on zoom: " + shop + " -> " + shopZoomed,
                distance(shop, shopZoomed) > 20);
        awaitColor(mapView, shopZoomed, Color.RED);

        // rotate by 90 degrees: the fills turn around the view centre
        mapView.setRotationAngle(90);
        Point shopRotated = screenOf(IN_SHOP);
        assertTrue("projected position moved on rotation", distance(shopZoomed, shopRotated) > 20);
        awaitColor(mapView, shopRotated, Color.RED);
        awaitColor(mapView, screenOf(IN_TOILET), Color.GREEN);
    }

    @Test
    public void drawsGeoJsonLineStringMapWithRenderStyles() throws Exception {
        mapView.setMapAndRenderFile(new File("src/test/resources/mapview/map.json"), RENDER);
        assertEquals(2, mapView.regionList.size());
        // a JSON map does not move the view by itself (the XML loader does): fit it as SAILSMapView's callers do
        mapView.autoSetMapZoomAndView();

        // the closed LineString is a filled room, the open one a stroked line
        awaitColor(mapView, screenOf(new GeoPoint(25.00005, 121.50005)), Color.RED);
        awaitColor(mapView, screenOf(ON_CORRIDOR), Color.BLUE);
    }

    @Test
    public void drawsCustomOverlaysAndHitTestsMarker() throws Exception {
        mapView.setMapAndRenderFile(MAP, RENDER);
        GeoPoint center = mapView.getMapViewPosition().getCenter();

        Paint magenta = new Paint();
        magenta.setColor(Color.MAGENTA);
        magenta.setStrokeWidth(6);
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.YELLOW);
        Marker marker = new Marker(center,
                Marker.boundCenter(new BitmapDrawable(mapView.getResources(), icon)));

        ListOverlay custom = new ListOverlay();
        custom.getOverlayItems().add(new SingleLine(new GeoPoint(25.00024, 121.50010),
                new GeoPoint(25.00024, 121.50050), magenta));
        custom.getOverlayItems().add(marker);
        mapView.getOverlays().add(custom);
        mapView.redraw();

        awaitColor(mapView, screenOf(new GeoPoint(25.00024, 121.50030)), Color.MAGENTA);
        awaitColor(mapView, screenOf(center), Color.YELLOW);
        // hit test in view-centre coordinates, as PinMarkerManager asks
        assertTrue(marker.isInMarker(0, 0));
        assertFalse(marker.isInMarker(30, 0));

        // on a half-turned map the upright icon is hit where it shows
        GeoPoint east = new GeoPoint(25.00024, 121.50050);
        Marker off = new Marker(east, Marker.boundCenter(new BitmapDrawable(mapView.getResources(), icon)));
        custom.getOverlayItems().add(off);
        mapView.setRotationAngle(180);
        mapView.redraw();
        Point shown = screenOf(east);
        awaitColor(mapView, shown, Color.YELLOW);
        assertTrue(off.isInMarker(shown.x - SIZE / 2, shown.y - SIZE / 2));
    }

    /** Screen pixel of a point: the view's projection, then the map rotation around the view centre. */
    private Point screenOf(GeoPoint gp) {
        Point p = mapView.getProjection().toPixels(gp, null);
        double c = SIZE / 2.0;
        double rad = Math.toRadians(mapView.getRotationAngle());
        double dx = p.x - c, dy = p.y - c;
        return new Point((int) Math.round(c + dx * Math.cos(rad) - dy * Math.sin(rad)),
                (int) Math.round(c + dy * Math.cos(rad) + dx * Math.sin(rad)));
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /** The view (laid out at SIZE x SIZE) drawn into a bitmap, after the main looper has run. */
    static Bitmap render(MapView view) {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The overlays are rendered on the controller thread: draw the view until the pixel shows the colour. */
    static void awaitColor(MapView view, Point p, int color) throws InterruptedException {
        assertTrue("inside the view: " + p, p.x >= 0 && p.y >= 0 && p.x < SIZE && p.y < SIZE);
        int last = 0;
        for (int i = 0; i < 250; i++) {
            last = render(view).getPixel(p.x, p.y);
            if (last == color) {
                return;
            }
            Thread.sleep(20);
        }
        assertEquals("colour at " + p, Integer.toHexString(color), Integer.toHexString(last));
    }
}
