/*
 * Implements an Android view that loads map regions from OSM-style XML or GeoJSON-style JSON
 * files, styles them from an XML render theme, and shows them as overlay items that can be panned,
 * pinch-zoomed, rotated and tapped. Loading fills regionList (or baseRegionList for a base map),
 * renderList and the shared boundingBox. redrawMapItems then turns regions into Polygon, Polyline,
 * TextOverlay and Marker items inside the two ListOverlays held in mapOverlays, and redraw asks
 * the OverlayController to repaint. Touch handling and the three Handler-based animators change
 * rotationAngle, the zoom level or the center on MapViewPosition, then call redraw. A map must be
 * loaded after its render theme, because each region resolves its style by tag while it is parsed.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.Overlay;
import com.fenrovia.engine.overlay.OverlayController;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.Polygon;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.ScreenDensity;
import com.fenrovia.engine.overlay.TextListOverlay;
import com.fenrovia.engine.overlay.TextOverlay;
import com.fenrovia.engine.patterns.IconPatterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the loaded map model (regions, styles, node table, bounding box) together with view state
 * (rotation, gesture tracking, click counting). Several of these fields are read and written
 * directly by the nested animator classes.
 */
public class MapView extends ViewGroup {

	private static final float unitScale = 1F;
	private final MapViewPosition mapPosition;
	private final ZoomControls zoomControls;
	private final Projection projection;
	/**
	 * Gate two-finger rotation and every zoom path: pinch, double-tap and the zoomIn and zoomOut
	 * helpers. Pinch rotation also needs an active gesture baseline.
	 */
	boolean rotationEnabled = true;
	boolean zoomEnabled = true;
	/**
	 * Regions of the current map, kept sorted by Region's own ordering through addRegion; a region
	 * comparing equal to one already present is dropped. setBaseMapAndRenderFile moves this list
	 * into baseRegionList and replaces it with a new empty list.
	 */
	public List<Region> regionList = new ArrayList<>();
	public List<Region> baseRegionList = new ArrayList<>();
	/**
	 * Styles are found by binary search with a probe that holds only a label. Every insertion
	 * therefore goes to the position the search reports, which keeps the list sorted in
	 * Region.Style's ordering.
	 */
	public ArrayList<Region.Style> renderList = new ArrayList<>();

	ListOverlay overlayList = new ListOverlay();
	TextListOverlay textOverlayList = new TextListOverlay();
	/**
	 * Alias of overlayList's own item list, so clearing or filling overlayItems in redrawMapItems
	 * changes what overlayList draws.
	 */
	List<OverlayItem> overlayItems = overlayList.getOverlayItems();
	/**
	 * Holds at most one item while set, and stays null until setJPGOverlay is given a non-null
	 * item.
	 */
	private ListOverlay jpgOverlay = null;

	/**
	 * Wrapped with Collections.synchronizedList in the constructor. Single add, remove and get
	 * calls lock the list; iteration does not take the lock on its own.
	 */
	private final List<Overlay> mapOverlays;
	private final List<Overlay> dynamicOverlays;
	private final List<Overlay> overlays;
	private OverlayController overlayController = null;
	private Region.Style defaultRender;
	private boolean gestureActive;
	/**
	 * Counts taps that fall inside the 350 ms double-tap window. A delayed runnable reads it to
	 * decide whether a single click is still pending.
	 */
	private int clickCount;
	private long lastClickTime;
	/**
	 * True while ZoomAnimator is driving the zoom. A pinch move inside the allowed zoom range sets
	 * it false, and the next animator frame then returns without rescheduling.
	 */
	private boolean zooming = false;
	private boolean inRotationAnimation = false;
	private float touchScale = 0;
	/**
	 * Rotated coordinates of the last ACTION_DOWN, used by the tap and long-press movement tests;
	 * clickXY holds the previous tap for the double-tap distance test.
	 */
	private int[] downXY = new int[2];
	private int[] clickXY = new int[2];
	/**
	 * Finger distance, map zoom and angle offset recorded at the start of a two-finger gesture;
	 * pinchStart asks the next two-finger move to record them again.
	 */
	private double pinchStartDistance;
	private boolean pinchStart = false;
	private boolean multiTouch;
	private double pinchStartAngle;
	private long downTime;
	/**
	 * Last rotated touch position during a one-finger drag. It is updated after each move, so the
	 * pan uses the change since the previous event rather than since the press.
	 */
	private int downX, downY;
	/**
	 * Map rotation in degrees. Gestures and RotationAnimator write it without wrapping, so it can
	 * leave the -180..180 range that getRotationAngle reports.
	 */
	private float rotationAngle = 0;
	/**
	 * Set by setBaseMapAndRenderFile. While true, XML map loads keep the existing boundingBox and
	 * skip automatic zoom, and redrawMapItems also draws baseRegionList.
	 */
	protected boolean isBaseMapLoaded = false;
	private float pinchStartZoom;
	private boolean detached = false;
	/**
	 * The animators are built during field initialization, before the constructor body runs, and
	 * each keeps only a weak reference to this view. Their no-argument Handler constructors bind
	 * them to the looper of the thread that creates the view.
	 */
	ZoomAnimator zoomAnimator = new ZoomAnimator(this);
	private CenterAnimator centerAnimator = new CenterAnimator(this);
	RotationAnimator rotationAnimator = new RotationAnimator(this);
	/**
	 * When true, redrawMapItems draws base map shapes with colors darkened by 20 percent and a
	 * third of their alpha, and gives base icons transparency 128.
	 */
	protected boolean baseMapMaskEnabled = true;
	/**
	 * Nodes of the OSM file being parsed, sorted by id; this is the table findNode searches.
	 * readOsm and readRenderTheme each replace it with a new empty list.
	 */
	protected List<Node> nodeList;
	/**
	 * Union of all coordinates read by the loaders, or null. withInMapBoundary, isInMap and the
	 * no-argument autoSetMapZoomAndView read it.
	 */
	private BoundingBox boundingBox;


	public MapView(Context context) {
		this(context, (AttributeSet) null);
	}

	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		// Text size of 12 dp rounded to whole pixels: at density 2.0, 12 * 2 + 0.5 = 24.5
		// truncates to 24 px, and padding becomes 12. Field initializers, including padding = 10
		// and mapKey = "", have already run at this point, so these assignments win.
		int defaultTextSize=(int) (12 * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
		padding=defaultTextSize/2;
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(defaultTextSize);
		textPaint.setColor(Color.rgb(128,128,128));
		textPaint.setAlpha(255);
		textPaint.setStrokeWidth(1);

		// Appends one character per entry, each being keyCodes[x] minus keyOffsets[x]; keyOffsets
		// must be at least as long as keyCodes.
		for (int x=0;x<MREMapView.keyCodes.length;x++)
			mapKey += Character.toString((char) (MREMapView.keyCodes[x] - MREMapView.keyOffsets[x]));


		// Blocks focus for child views such as the zoom controls. setWillNotDraw(false) is needed
		// for a ViewGroup to receive onDraw calls.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setWillNotDraw(false);
		this.mapPosition = new MapViewPosition(this);
		this.zoomControls = new ZoomControls(context, this);


		this.overlays = Collections.synchronizedList(new ArrayList<Overlay>());
		this.mapOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
		this.dynamicOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
		this.projection = new MapProjection(this);
		// The OverlayController is created last, after the position, zoom controls, overlay lists
		// and projection exist.
		this.overlayController = new OverlayController(this);

		// Seeds renderList with the "default" style, then registers overlayList and
		// textOverlayList as the map overlays.
		initDefaultRender();
	    addMapOverlay();
	}

	/**
	 * Rescales a bitmap-backed drawable to a 24 dp square, rounding to whole pixels: density 1.5
	 * gives 24 * 1.5 + 0.5 = 36.5, so 36 x 36 px. A drawable that is not a BitmapDrawable throws
	 * ClassCastException at the cast.
	 */
	private Drawable scaleIcon(Drawable drawable) {
		int x = (int) (24 * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
		int y = (int) (24 * this.getContext().getResources().getDisplayMetrics().density + 0.5f);

		Bitmap bitmap =((BitmapDrawable) drawable).getBitmap();

		Bitmap	scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) x, (int) y, true);

		Drawable d = new BitmapDrawable(this.getResources(), scaledBitmap);
		return d; 
	}

	
	/**
	 * Same as scaleIcon, with the side length given in dp: size 30 at density 2 gives a 60 x 60 px
	 * bitmap. Aspect ratio is not kept, because both sides get the same pixel count.
	 */
	private Drawable scaleIconToSize(Drawable drawable,int size) {
		int x = (int) (size * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
		int y = (int) (size * this.getContext().getResources().getDisplayMetrics().density + 0.5f);

		Bitmap bitmap =((BitmapDrawable) drawable).getBitmap();

		Bitmap	scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) x, (int) y, true);

		Drawable d = new BitmapDrawable(this.getResources(), scaledBitmap);
		return d; 
	}
	
	/**
	 * Load a render theme from a stream.
	 * @param osmData render theme data
	 */
	private void loadRenderTheme(InputStream  osmData) {
		InputStreamReader reader = new InputStreamReader(osmData, StandardCharsets.UTF_8);
		XmlPullParser parser = Xml.newPullParser();
		
		// Moves the parser to the root element, which readRenderTheme requires to be rendertheme.
		// Parse and IO errors are printed and dropped, and any styles added before the failure
		// stay in renderList.
		try {
			parser.setInput(reader);
			parser.nextTag();
			// Exceptions other than parser and IO errors, such as a bad color or number in an
			// attribute, pass out of this method to the caller.
			readRenderTheme(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales each RGB channel by (1 - percent), truncates it, never lets it drop below 0, and
	 * keeps alpha: rgb(200, 100, 50) with 0.2 becomes rgb(160, 80, 40).
	 */
	static int darkenColor(int color, double percent) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		r = (int) Math.max(r - r * percent, 0);
		g = (int) Math.max(g - g * percent, 0);
		b = (int) Math.max(b - b * percent, 0);

		return Color.argb(Color.alpha(color), r, g, b);
	}
	
	
	private void loadJsonMap(InputStream  osmData) {
		
		// Resetting lastZoomLevel makes the next redrawMapItems rebuild at any integer zoom other
		// than 0. Unlike loadXmlMap, this neither resets boundingBox nor zooms automatically, so
		// the coordinates extend the previous extent.
		this.lastZoomLevel =0;
		String jsonStr =null;
		
		try {

	       // Sizes the buffer from available(), fills it with a single read, then decodes it as
	       // UTF-8. On IOException nothing is parsed.
	       int size = osmData.available();

	       byte[] buffer = new byte[size];

	       osmData.read(buffer);

	       osmData.close();

	       jsonStr = new String(buffer, StandardCharsets.UTF_8);

	   } catch (IOException e) {
	      e.printStackTrace();
	      return;
	   }
	
		try {
			// getJSONArray throws JSONException when "features" is missing. The catch below then
			// ends the load, and regions added before the failing feature stay in regionList.
			JSONObject jsonRoot = new JSONObject(jsonStr);
			JSONArray jsonArray = jsonRoot.getJSONArray("features") ;
			if (jsonArray==null)
			{
				return;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				// A NumberFormatException from a numeric property is not a JSONException, so it is
				// not caught in this method.
				Region region = parseFeature(  jsonArray.getJSONObject(i) );
				addRegion(region	);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Builds one Region from a feature. It copies known properties into Region fields, reads
	 * LineString coordinates into points while widening boundingBox, then attaches a cached or
	 * newly loaded icon and the style named by render (default "default").
	 */
	private Region parseFeature( JSONObject feature) throws JSONException
	{
		Region region = new com.fenrovia.engine.Region();
		List<GeoPoint> nodes = new ArrayList<GeoPoint>();
		region.name = "";
        // getJSONObject throws when properties is missing, so a feature without it ends the
        // remaining load.
        JSONObject jsonProperties = feature.getJSONObject("properties");
        String renderTag = "default"; 
        String icon = null;
        if (jsonProperties != null) {
            // Each property is read only when present and not JSON null. Boolean properties go
            // through Boolean.parseBoolean, so anything other than a case-insensitive "true" gives
            // false.
            if (!jsonProperties.isNull("label")) {
            	region.name = jsonProperties.getString("label");
              }
            if (!jsonProperties.isNull("chinese_t")) {
            	region.chineseTraditional = jsonProperties.getString("chinese_t");
              }
            if (!jsonProperties.isNull("chinese_s")) {
            	region.chineseSimplified = jsonProperties.getString("chinese_s");
              }
            if (!jsonProperties.isNull("english")) {
            	region.english = jsonProperties.getString("english");
              }
            if (!jsonProperties.isNull("japanese")) {
            	region.japanese = jsonProperties.getString("japanese");
              }
            if (!jsonProperties.isNull("type")) {
            	region.type = jsonProperties.getString("type");
              }
            if (!jsonProperties.isNull("subtype")) {
            	region.subtype = jsonProperties.getString("subtype");
              }
            if (!jsonProperties.isNull("icon_sails")) {
            	icon = jsonProperties.getString("icon_sails");
              }
            // stack and level are parsed from their string form; a non-numeric value throws
            // NumberFormatException.
            if (!jsonProperties.isNull("stack")) {
            	String order = jsonProperties.getString("stack");
            	region.order = Integer.parseInt(order);
              }
            if (!jsonProperties.isNull("level")) {
            	String level = jsonProperties.getString("level");
            	// The cast keeps only the low 8 bits, so level "200" becomes -56, whereas
            	// readWay's Byte.parseByte rejects that value.
            	region.level = (byte) Integer.parseInt(level);
              }
            if (!jsonProperties.isNull("show_label")) {
            	String highlighted = jsonProperties.getString("show_label");
            	region.highlighted =  Boolean.parseBoolean(highlighted);
              }	
            if (!jsonProperties.isNull("showRegion")) {
            	String clickable = jsonProperties.getString("showRegion");
            	region.clickable =   Boolean.parseBoolean(clickable);
              }
            if (!jsonProperties.isNull("navi")) {
            	String expanded = jsonProperties.getString("navi");
                region.expanded = Boolean.parseBoolean(expanded);
              }
            if (!jsonProperties.isNull("show_3D")) {
            	String filled = jsonProperties.getString("show_3D");
            	region.filled = Boolean.parseBoolean(filled);
              }
             
            // fill_extrusion_base, fill_extrusion_height and region_func are stored unparsed, as
            // strings, in prefix, suffix and description.
            if (!jsonProperties.isNull("fill_extrusion_base")) {
        	region.prefix = jsonProperties.getString("fill_extrusion_base");
          }

            if (!jsonProperties.isNull("fill_extrusion_height")) {
        	region.suffix = jsonProperties.getString("fill_extrusion_height");
          }
            
            if (!jsonProperties.isNull("region_func")) {
        	region.description = jsonProperties.getString("region_func");
          }
                    	
            if (!jsonProperties.isNull("wall")) {
            	String selected = jsonProperties.getString("wall");
                region.selected = Boolean.parseBoolean(selected);
              }
            if (!jsonProperties.isNull("access_time")) {
                region.snippet = jsonProperties.getString("access_time");
              }            
            if (!jsonProperties.isNull("not_cross")) {
            	String visible = jsonProperties.getString("not_cross");
                region.visible = Boolean.parseBoolean(visible);
              }      
            if (!jsonProperties.isNull("freedom_type")) {
        	region.address = jsonProperties.getString("freedom_type");
              }
            
            if (!jsonProperties.isNull("freedom_coordinates")) {
        	region.city = jsonProperties.getString("freedom_coordinates");
              }
            if (!jsonProperties.isNull("freedom_correct")) {
        	region.province = jsonProperties.getString("freedom_correct");
              }
            if (!jsonProperties.isNull("freedom_room")) {
        	region.country = jsonProperties.getString("freedom_room");
              }
            
            if (!jsonProperties.isNull("freedom_id")) {
                region.freedomId = jsonProperties.getString("freedom_id");
                  }

            if (!jsonProperties.isNull("errordistance")) {
            	String area = jsonProperties.getString("errordistance");
                region.area = Double.parseDouble(area);
            }
            
            if (!jsonProperties.isNull("trilateration")) {
            	String pressed = jsonProperties.getString("trilateration");
              region.pressed = Boolean.parseBoolean(pressed);
            }
            if (!jsonProperties.isNull("render")) {
            	 renderTag = jsonProperties.getString("render");
              }
            
            // goto is a comma-separated integer list appended to indices after all whitespace is
            // removed: " 3, ,7" becomes "3,,7", the empty piece is skipped, and 3 and 7 are added.
            if (!jsonProperties.isNull("goto")) {
            	String temp =  jsonProperties.getString("goto");
            	temp = temp.replaceAll("\\s", "");
            	String[] sp = temp.split(",");
            	for(String str : sp)
                {
                      str = str.replace(" ", "");
                      if (TextUtils.isEmpty(str)) continue;
                      int u = Integer.parseInt(str);
                      region .indices.add( u);
                 }
              }
          }
        

        
        // Only LineString geometries produce points; any other type leaves the region with an
        // empty point list. get("type") throws JSONException when the key is absent rather than
        // returning null.
        JSONObject jsonGeometry = feature.getJSONObject("geometry");
        if (jsonGeometry != null) {
             
            if (jsonGeometry.get("type") != null) {
                String jsonGeometryType = jsonGeometry.getString("type");

            
                if ("LineString".equals(jsonGeometryType)) {
                    JSONArray jsonGeometryCoordinates = jsonGeometry.getJSONArray("coordinates");
                    if (jsonGeometryCoordinates != null) {

                      
                            for (int c = 0; c < jsonGeometryCoordinates.length(); c++) {
                        
                             JSONArray coord = jsonGeometryCoordinates.getJSONArray(c);
                             if (coord != null) {
                                 // Positions that do not have exactly two values, such as three
                                 // with altitude, are skipped entirely.
                                 if (coord.length() == 2 ) {
                                	 // coordinates are stored as [longitude, latitude]
                                	 double longitude = coord.getDouble(0 ) ;
                                	 double latitude = coord.getDouble(1) ;
                                 // Widens the shared boundingBox to include this point, or starts
                                 // a zero-size box at the first point; a box spanning latitudes
                                 // 10..20 plus a point at latitude 25 gives 10..25.
                                 if (boundingBox != null) {
                                     double minLatitude = boundingBox.minLatitude;
                                     double maxLatitude = boundingBox.maxLatitude;
                                     double minLongitude = boundingBox.minLongitude;
                                     double maxLongitude = boundingBox.maxLongitude;
                                    
                                     if (latitude < minLatitude) {
                                         minLatitude = latitude;
                                     }
                                     if (latitude > maxLatitude) {
                                         maxLatitude = latitude;
                                     }

                                     if (longitude < minLongitude) {
                                         minLongitude = longitude;
                                     }
                                     if (longitude > maxLongitude) {
                                         maxLongitude = longitude;
                                     }

                                     boundingBox = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
                                 } else {
                                     boundingBox = new BoundingBox(latitude, longitude, latitude, longitude);
                                 }
                                 
                                 GeoPoint nodeGeoPoint = new GeoPoint(latitude, longitude);
                                 nodes.add(nodeGeoPoint);
                                 }
                             }
                            }  
            		 }
                    }
            	}
		}
            // iconCache is sorted by lowercase name. A hit reuses the already scaled drawable; a
            // miss inserts at -idx-1, so idx -3 inserts at index 2 and the order is kept. A
            // missing resource caches nothing, so the lookup repeats for every region using that
            // icon.
            if (icon != null)
            {
                int idx = Collections.binarySearch(iconCache, new IconEntry(icon.toLowerCase(), null));

                if (idx >=0)
                	region.icon = (iconCache.get(idx)).getDrawable2();
                else
                {
    				ClassLoader loader = IconPatterns.class.getClassLoader();
     			
                    String iconName = icon.toLowerCase()+".png";

                    // Class.getResourceAsStream resolves a relative name such as "<icon>.png"
                    // against the package of IconPatterns.
                    InputStream iconStream = IconPatterns.class.getResourceAsStream(iconName);
                    
                    IconEntry iconE;

                    if (iconStream != null)
                    {
                    	Drawable drawable = Drawable.createFromStream(iconStream, null);
                    	// The two-argument IconEntry constructor scales names containing ips_ to
                    	// 30 dp and all others to 24 dp.
                    	iconE = new IconEntry(icon.toLowerCase(), drawable );

                    	iconCache.add(-idx-1,iconE);
                    	region.icon=iconE.getDrawable2();
                    }
                }
            }
            
          
        	// Resolves the style by tag. An existing entry with the same label is shared by every
        	// region using it; an unknown tag gets a new default-looking style from createRender,
        	// inserted at its sorted position.
        	Region.Style tempStyle = new Region.Style();
            tempStyle.label = renderTag;
            
            int idx = Collections.binarySearch(renderList, tempStyle);

            if (idx < 0) // tag does not exist
            {
            	tempStyle  = createRender(renderTag);
                renderList.add(-idx-1,tempStyle);
            }
            else
            {
            	tempStyle = renderList.get(idx);
            }

            region.setStyle(tempStyle);
            region.setPoints(nodes);        

        return region ;
}
	/**
	 * Load an OSM map file.
	 * @param osmData map data
	 */
	private void loadXmlMap(InputStream  osmData) {
		// Same lastZoomLevel reset as loadJsonMap. With a base map loaded, the base map's box is
		// kept and the new coordinates only widen it.
		this.lastZoomLevel =0;

		// Reset the map boundary unless a base map is loaded:
		if (!isBaseMapLoaded)
			this.boundingBox = null;

		InputStreamReader reader = new InputStreamReader(osmData, StandardCharsets.UTF_8);
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(reader);
			parser.nextTag();
			// On a parse or IO error the method returns before automatic zoom, and regions read
			// until then stay in regionList.
			readOsm(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// With a base map loaded, the view keeps the extent chosen for the base map.
		// autoSetMapZoomAndView does nothing before layout, while width or height is 0.
		if (!isBaseMapLoaded)
			this.autoSetMapZoomAndView();
		
	}
	
	/**
	 * Load an OSM map file without resetting center and Zoom of map.
	 * @param osmData map data
	 */
	private void loadXmlMapNoZoom(InputStream  osmData) {
		
		// Parses the same way as loadXmlMap but skips the final autoSetMapZoomAndView, so center
		// and zoom stay as they are; errors are printed and ignored.
		this.lastZoomLevel =0;
		// Reset the map boundary unless a base map is loaded:
		if (!isBaseMapLoaded)
			this.boundingBox = null; 

		InputStreamReader reader = new InputStreamReader(osmData, StandardCharsets.UTF_8);
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(reader);
			parser.nextTag();
			readOsm(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Steps in whole levels from 21 downward to the first zoom whose view, at the unchanged
	 * current center, strictly contains boundingBox, then sets the zoom controls one level lower:
	 * a fit at 17 gives 16. If no level fits, the loop ends at -1 and the result is clamped to 0.
	 * Only ZoomControls is updated, not MapViewPosition.
	 */
	private void clampZoomToBounds() {
		if (boundingBox == null || this.getWidth() == 0 || this.getHeight() == 0)
			return;

		final int padding = 1;
		float zoom;
		// find the highest zoom level whose view contains the whole map
		for (zoom = 21; zoom >= 0; zoom--) {
			BoundingBox testBox = this.getMapViewPosition().getBoundingBox(zoom);
			if (boundingBox.minLatitude > testBox.minLatitude && boundingBox.maxLatitude < testBox.maxLatitude
					&& boundingBox.minLongitude > testBox.minLongitude && boundingBox.maxLongitude < testBox.maxLongitude) {
				break;
			}
		}
		float newZoom = zoom - padding;
		if (newZoom < 0)
			newZoom = 0;

		this.getMapZoomControls().setZoomLevel(newZoom);
	}

	/**
	 * Builds the fallback style used for unknown render tags: a translucent blue fill at alpha 20,
	 * a stroke of width 5 at alpha 20, and 14 dp centered dark-gray text with a white 5 px outline
	 * paint. Each call creates new Paint objects, so styles never share paints.
	 */
	private Region.Style createRender(String renderTag)
    {
    	Region.Style tempStyle=new Region.Style();
    	Paint pFill;
    	Paint pLine;

        pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pFill.setStyle(Paint.Style.FILL);
        pFill.setColor(Color.BLUE);
        pFill.setAlpha(20);
        pFill.setStrokeWidth(5);
        pFill.setStrokeJoin(Paint.Join.ROUND);
        
		pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		pLine.setStyle(Paint.Style.STROKE);
		pLine.setColor(Color.green(255));
		pLine.setAlpha(20);
		pLine.setStrokeWidth(5);
		pLine.setStrokeJoin(Paint.Join.ROUND);

		// define body text paint
		int textSize=14; 
		// Example: 14 dp at density 3 gives 14 * 3 + 0.5 = 42.5, truncated to 42 px.
		textSize=(int) (textSize * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
		Paint shadowText = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowText.setColor(Color.DKGRAY);	
		shadowText.setStyle(Paint.Style.FILL);
		shadowText.setTextSize(textSize);
		shadowText.setTextAlign(Paint.Align.CENTER);
		shadowText.setAlpha(255);
		shadowText.setStrokeWidth(1);
	      
		Paint shadowTextBackgroud = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowTextBackgroud.setColor(Color.WHITE);	
		shadowTextBackgroud.setTextSize(textSize);
		shadowTextBackgroud.setTextAlign(Paint.Align.CENTER);
		shadowTextBackgroud.setStyle(Paint.Style.STROKE);
		shadowTextBackgroud.setAlpha(255);
		shadowTextBackgroud.setStrokeWidth(5);	
		shadowText.setStrokeJoin(Paint.Join.ROUND);
        
		tempStyle.strokePaint = pLine;
		tempStyle.fillPaint = pFill;
		
		tempStyle.textPaint = shadowText;
		tempStyle.textStrokePaint = shadowTextBackgroud;

		tempStyle.label = renderTag;
		
		return tempStyle;
    }
	
    /**
     * Called from the constructor. clearMap and the file-based theme loaders clear renderList,
     * after which the parsers recreate a "default" style on demand.
     */
    private void initDefaultRender()
    {
    	defaultRender=createRender("default");
    	this.renderList.add(defaultRender);
    }
	/**
	 * Reads the direct children of the osm root. node elements go into nodeList, way elements
	 * become regions, and any other element is skipped with its subtree. Because findNode searches
	 * only the nodes read so far, a way that refers to a node appearing later in the file loses
	 * that point.
	 */
	private List<Node> readOsm(XmlPullParser parser) throws XmlPullParserException, IOException {
		this.nodeList =new ArrayList<Node>();
		parser.require(XmlPullParser.START_TAG, "", "osm");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("node".equals(name)) {
				Node node = readNode(parser);
				if (node != null) {
					// Keeps nodeList sorted by id; a later node with an existing id is dropped, so
					// the first definition wins.
					int idx = Collections.binarySearch(nodeList, node);

					if (idx < 0) {
						nodeList.add(-idx - 1, node);
					}
				}
			} else if ("way".equals(name)) {
				Region region = readWay(parser);
				addRegion (region);
			} else {
				skip(parser);
			}
		}
		return nodeList;
	}
    
	/**
	 * Accepts only render children of the rendertheme root. A style whose label compares equal to
	 * one already in renderList is dropped, so the first definition wins, as does the built-in
	 * default if renderList was not cleared. It also empties nodeList, so findNode finds nothing
	 * until the next readOsm.
	 */
	private void readRenderTheme(XmlPullParser parser) throws XmlPullParserException, IOException {
		this.nodeList =new ArrayList<Node>();
		parser.require(XmlPullParser.START_TAG, "", "rendertheme");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if ("render".equals(name)) {
			Region.Style tempStyle = readRenderElement(parser);  // render element create by name
					
		          int idx = Collections.binarySearch(renderList, tempStyle);

		          if (idx < 0) // tag does not exist
		          {
		              renderList.add(-idx-1,tempStyle);
		          }
				} else {
				skip(parser);
			}
		}
	}
	
	/**
	 * Inserts at the position binarySearch reports, which keeps regionList ordered by Region's
	 * compareTo; a region comparing equal to one already present is discarded. Regions added with
	 * a plain add would break later searches.
	 */
	private void addRegion(Region newRegion) {
		int idx = Collections.binarySearch(regionList, newRegion);

		if (idx < 0) {
			regionList.add(-idx - 1, newRegion);
		}
	}

	
	/**
	 * Icon drawables keyed by lowercase name, sorted for binary search and shared by both loaders.
	 * clearMap and clearBaseMap leave it intact, so an icon loaded once stays cached across map
	 * loads.
	 */
	List<IconEntry > iconCache  = new ArrayList<IconEntry >();
	 
	/**
	 * Pairs an icon name with its already scaled drawable. Ordering uses only the name, so a probe
	 * built with a null drawable finds the cached entry.
	 */
	class IconEntry implements Comparable<IconEntry>
	{
	  public IconEntry(String name,Drawable drawable) {
		
		  super();
		  this.name = name;
		
		// Names containing ips_ are scaled to 30 dp and all others to 24 dp. A null drawable, as
		// used for search probes, skips scaling.
		if (drawable != null && name.contains("ips_")) {
			this.drawable =scaleIconToSize(drawable,30);
		}else if (drawable!=null) {
			this.drawable =scaleIcon(drawable);
		}else {
			this.drawable =null;
		}	
	}
	  
	  /**
	   * Scales to the given dp size. The cache keeps the first size loaded for a name, so a later
	   * region that asks for another icon_size still gets that first size.
	   */
	  public IconEntry(String name,Drawable drawable,int size) {
		
		  super();
		  this.name = name;
		
		if (drawable != null) {
			this.drawable =scaleIconToSize(drawable,size);
		}else {
			this.drawable =null;
		}	
	}
    Drawable getDrawable2()
    {
    	return drawable;
    } 
	  
	  final String name;  // name of the icon 
      private Drawable drawable=null;

	  /**
	   * Uses plain String.compareTo, so ordering is case-sensitive; callers lowercase names before
	   * building entries.
	   */
	  public   int compareByName(IconEntry anotherIcon) 
	  {
	    return name.compareTo(anotherIcon.name);
	  }
	  @Override
	  public int compareTo(IconEntry o) 
	  {
		    return compareByName ((IconEntry)o);
	  }
	}
	
	/**
	 * Reads one way element: its id attribute, its tag children as key and value pairs, and its nd
	 * children as points looked up in nodeList. It then resolves the icon and style much as
	 * parseFeature does.
	 */
	private Region readWay(XmlPullParser parser) throws XmlPullParserException, IOException {
		Region region = new com.fenrovia.engine.Region();
		List<GeoPoint> nodes = new ArrayList<GeoPoint>();
		region.name = "";
		String renderTag = "default"; 
		String icon = null;
		int iconSize=30;

		// The way id is parsed as a long and kept in timestamp. A non-numeric id throws
		// NumberFormatException out through readOsm and loadXmlMap, whose catches cover only
		// parser and IO errors.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("id".equals(parser.getAttributeName(i))) {
				region.timestamp = Long.parseLong(parser.getAttributeValue(i));
				break;
			}
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if ("tag".equals(name)) {
					// Keys and values are read by attribute position, so each tag must list its
					// key attribute first and its value second. Keys match case-insensitively, and
					// unknown keys are ignored.
					if ("isFrame".equalsIgnoreCase(parser.getAttributeValue(0))) {
							region.locked = Boolean.parseBoolean(parser.getAttributeValue(1));
					} else if ("isWall".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.edited = Boolean.parseBoolean(parser.getAttributeValue(1));
					} else if ("gateway".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.loaded = Boolean.parseBoolean(parser.getAttributeValue(1));
					} else if ("label".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.name = parser.getAttributeValue(1);
					} else if ("title".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.url = parser.getAttributeValue(1);
					} else if ("url".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.link = parser.getAttributeValue(1);
					} else if ("uuid".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.uuid = parser.getAttributeValue(1);
					} else if ("chinese_t".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.chineseTraditional = parser.getAttributeValue(1);
					} else if ("chinese_s".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.chineseSimplified = parser.getAttributeValue(1);
					} else if ("english".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.english = parser.getAttributeValue(1);
					} else if ("japanese".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.japanese = parser.getAttributeValue(1);
					} else if ("type".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.type = parser.getAttributeValue(1);
					} else if ("subtype".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.subtype = parser.getAttributeValue(1);
					} else if ("stack".equalsIgnoreCase(parser.getAttributeValue(0))) {
						// stack, level and errordistance throw on bad numbers, and Byte.parseByte
						// limits level to -128..127.
						region.order = Integer.parseInt(parser.getAttributeValue(1));
					} else if ("level".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.level = Byte.parseByte(parser.getAttributeValue(1));
					} else if ("show_label".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.highlighted = Boolean.parseBoolean(parser.getAttributeValue(1));
					} else if ("show_region".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.clickable = Boolean.parseBoolean(parser.getAttributeValue(1));
					}else if ("navi".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.expanded = Boolean.parseBoolean(parser.getAttributeValue(1));
					}else if ("errordistance".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.area = Double.parseDouble(parser.getAttributeValue(1));
					}else if ("trilateration".equalsIgnoreCase(parser.getAttributeValue(0))) {
						region.pressed = Boolean.parseBoolean(parser.getAttributeValue(1));
					}					
					else if ("render".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						renderTag = parser.getAttributeValue(1);
					}					
					else if ("icon_sails".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						// icon_sails both names the icon to load and is kept as imageUrl.
						icon = parser.getAttributeValue(1);
						region.imageUrl = parser.getAttributeValue(1);
					}
					else if ("iconCenter".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						// iconCenter is stored in dashed, which redrawMapItems uses to anchor the
						// marker at its center instead of at bottom center.
						region.dashed = Boolean.parseBoolean(parser.getAttributeValue(1));
					}

					else if ("icon_size".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						// icon_size, in dp with a default of 30, applies only to icons found as
						// app resources or as files, not to those found beside IconPatterns.
						iconSize = Integer.parseInt(parser.getAttributeValue(1));
					}			
					 
					
					else if ("fill_extrusion_base".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						region.prefix = parser.getAttributeValue(1);
					}					
					else if ("fill_extrusion_height".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						region.suffix = parser.getAttributeValue(1);
					}	
					else if ("show_3D".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						region.filled = Boolean.parseBoolean(parser.getAttributeValue(1));
					}	
					else if ("wall".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						region.selected = Boolean.parseBoolean(parser.getAttributeValue(1));
					}	
					else if ("freedom_type".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						region.address = parser.getAttributeValue(1);
					}	
					else if ("freedom_coordinates".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						region.city = parser.getAttributeValue(1);
					}						
					else if ("freedom_correct".equalsIgnoreCase(parser.getAttributeValue(0))) {  
						region.province = parser.getAttributeValue(1);
					}					
					else if ("freedom_room".equalsIgnoreCase(parser.getAttributeValue(0))) {  
						region.country = parser.getAttributeValue(1);
					}			
					else if ("freedom_id".equalsIgnoreCase(parser.getAttributeValue(0))) { 
					     region.freedomId = parser.getAttributeValue(1);
				      }	
					else if ("access_time".equalsIgnoreCase(parser.getAttributeValue(0))) { 
					     region.snippet = parser.getAttributeValue(1);
				      }	
				
					else if ("not_cross".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						try{
							 region.visible = Boolean.parseBoolean(parser.getAttributeValue(1)); }
						catch(Exception e) {e.printStackTrace();}
					}	
					else if ("self".equalsIgnoreCase(parser.getAttributeValue(0))) { 
						// self sets minZoom, which getAllSelf reports; an empty value leaves
						// minZoom unchanged.
						String minZoom = parser.getAttributeValue(1);
			            if (!TextUtils.isEmpty(minZoom))
			            	region.minZoom = Integer.parseInt(minZoom);
					}		
					else if ("goto".equalsIgnoreCase(parser.getAttributeValue(0))) {
						// Uses the same whitespace-stripping split as parseFeature, but a piece
						// that is not an integer is printed and skipped instead of ending the
						// load.
						String temp = parser.getAttributeValue(1);
						temp = temp.replaceAll("\\s", "");
						String[] sp = temp.split(",");

						for(String str : sp)
						{
						    if(!TextUtils.isEmpty(str))
						    {    try {
						         int u = Integer.parseInt(str);
						         region .indices.add( u);
						    } catch (NumberFormatException e) {
						            e.printStackTrace();
						    } }
						}
					}
		
		} else if ("nd".equals(name)) {
			// Each ref is looked up in nodeList, and unknown ids add no point. Found nodes widen
			// boundingBox exactly as in parseFeature and are appended in document order.
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if ("ref".equals(parser.getAttributeName(i))) {
					int id = Integer.parseInt(parser.getAttributeValue(i));
					Node node = findNode(id);
					if (node != null) {
						if (boundingBox != null) {
							double minLatitude = boundingBox.minLatitude;
							double maxLatitude = boundingBox.maxLatitude;
							double minLongitude = boundingBox.minLongitude;
							double maxLongitude = boundingBox.maxLongitude;

							if (node.latitude < minLatitude) {
								minLatitude = node.latitude;
							}
							if (node.latitude > maxLatitude) {
								maxLatitude = node.latitude;
							}
							if (node.longitude < minLongitude) {
								minLongitude = node.longitude;
							}
							if (node.longitude > maxLongitude) {
								maxLongitude = node.longitude;
							}

							boundingBox = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
						} else {
							boundingBox = new BoundingBox(node.latitude, node.longitude, node.latitude, node.longitude);
						}
						
				        GeoPoint nodeGeoPoint = new GeoPoint(node.latitude, node.longitude);
				        nodes.add(nodeGeoPoint);
					}
				}
			}
		} else {
			// skip has already consumed this element's end tag, so the nextTag below must not run
			// for it.
			skip(parser);
			continue;
		}
		// move past the end tag of the empty "tag" or "nd" element
		parser.nextTag();
	}
	// Icon sources are tried in order. First a .png beside IconPatterns, scaled to 30 dp, which
	// also resets dashed to false. Next an app drawable resource named drawable/<icon>, scaled to
	// icon_size. Last, <icon>.png in outsourcingDir when one is set, also scaled to icon_size. The
	// first hit is cached under the lowercase name.
	if (icon != null)
    {
        int idx = Collections.binarySearch(iconCache, new IconEntry(icon.toLowerCase(), null));

        if (idx >=0)
        	region.icon = (iconCache.get(idx)).getDrawable2();
        else
        {
				ClassLoader loader = IconPatterns.class.getClassLoader();
 			
                String iconName = icon.toLowerCase()+".png";

                InputStream iconStream = IconPatterns.class.getResourceAsStream(iconName);
                
                IconEntry iconE;

                if (iconStream != null)
                {
                	Drawable drawable = Drawable.createFromStream(iconStream, null);
              
                	iconE = new IconEntry(icon.toLowerCase(), drawable ,30);

                	iconCache.add(-idx-1, iconE);
                	region.icon = iconE.getDrawable2();
                	region.dashed=false;
                }
                else {
                	// getIdentifier returns 0 when no such resource exists, which is why only
                	// positive ids are used.
                	int resourceId=this.getContext().getResources().getIdentifier("drawable/"+icon, "drawable", this.getContext().getPackageName());
                	if(resourceId>0){
                	 
	               	     Drawable drawable = this.getContext().getResources().getDrawable(resourceId);
	               	     iconE =new IconEntry(icon.toLowerCase(), drawable,iconSize);
	               	     iconCache.add(-idx-1, iconE);
	               	     region.icon = iconE.getDrawable2();
 					  }
			
                else if (outsourcingDir != null) {
                		// The file name is lowercased. If the file is absent, the region gets no
                		// icon and nothing is cached.
                		File file =new File(outsourcingDir,icon.toLowerCase()+".png" );
                		if (file.exists()) {
                			Drawable drawable =null;
	               			Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
	               			drawable = new BitmapDrawable(this.getResources(),bitmap);
	               	    	iconE = new IconEntry(icon.toLowerCase(), drawable,iconSize);
	               	 		iconCache.add(-idx-1, iconE);
	               	 		region.icon = iconE.getDrawable2();
                		}
               	}
                }
        }
    }
	
  
	Region.Style tempStyle = new Region.Style();
    tempStyle.label = renderTag;
    
    int idx = Collections.binarySearch(renderList, tempStyle);

    if (idx < 0) // tag does not exist
    {

    	tempStyle  = createRender(renderTag);
    	
        renderList.add(-idx-1,tempStyle);
    }
    else
    {
    	tempStyle = renderList.get(idx);
    }

    region.setStyle(tempStyle);
    region.setPoints(nodes);

	return region;
	}

	/**
	 * Read a render element of a render theme file under current parser position.
	 * @param parser XmlParser
	 */
	private Region.Style readRenderElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Builds a style from a render element's attributes. name becomes label, level becomes
		// align (the lowest zoom at which shapes and icons are drawn), and text-level becomes
		// layer (the lowest zoom for labels). Colors default to 0, which is fully transparent, and
		// alphas default to 1.
		Region.Style style = new Region.Style();
		int fillColor = 0;
		int strokeColor = 0;
		int textFillColor = 0;
		int textStrokeColor = 0;
		double strokeWidth = 0;
		double textStrokeWidth = 0;
		double textSize = 14;
		double fillAlpha = 1;
		double strokeAlpha = 1;
		double textAlpha = 1;

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("name".equals(parser.getAttributeName(i))) {
				style.label = parser.getAttributeValue(i);
			} else if ("level".equals(parser.getAttributeName(i))) {
				// Byte.parseByte rejects values outside -128..127 and non-integers such as "15.5".
				style.align = Byte.parseByte(parser.getAttributeValue(i));
			} else if ("text-level".equals(parser.getAttributeName(i))) {
				style.layer = Byte.parseByte(parser.getAttributeValue(i));
			} else if ("text-size".equals(parser.getAttributeName(i))) {
				textSize = Double.parseDouble(parser.getAttributeValue(i));
			} else if ("text-stroke-width".equals(parser.getAttributeName(i))) {
				// text-stroke-width must be an integer while stroke-width may be fractional. Both
				// are multiplied by ScreenDensity.density, whereas the text size below is scaled
				// by the display metrics density.
				textStrokeWidth = Integer.parseInt(parser.getAttributeValue(i)) * ScreenDensity.density;
			} else if ("fill".equals(parser.getAttributeName(i))) {
				// Color.parseColor throws IllegalArgumentException for an unknown color, and
				// loadRenderTheme's catches do not cover it.
				fillColor = Color.parseColor(parser.getAttributeValue(i));
			} else if ("fill3D".equals(parser.getAttributeName(i))) {
				style.fill3DColor = Color.parseColor(parser.getAttributeValue(i));
			} else if ("fill-alpha".equals(parser.getAttributeName(i))) {
				fillAlpha = Double.parseDouble(parser.getAttributeValue(i));
			} else if ("stroke".equals(parser.getAttributeName(i))) {
				strokeColor = Color.parseColor(parser.getAttributeValue(i));
			} else if ("text-fill".equals(parser.getAttributeName(i))) {
				textFillColor = Color.parseColor(parser.getAttributeValue(i));
			} else if ("text-stroke".equals(parser.getAttributeName(i))) {
				textStrokeColor = Color.parseColor(parser.getAttributeValue(i));
			} else if ("stroke-alpha".equals(parser.getAttributeName(i))) {
				strokeAlpha = Double.parseDouble(parser.getAttributeValue(i));
			} else if ("text-alpha".equals(parser.getAttributeName(i))) {
				textAlpha = Double.parseDouble(parser.getAttributeValue(i));
			} else if ("stroke-width".equals(parser.getAttributeName(i))) {
				strokeWidth = Double.parseDouble(parser.getAttributeValue(i)) * ScreenDensity.density;
			}
		}

		// Consumes children up to the render end tag: empty tag elements are stepped over, and any
		// other element is skipped with its subtree.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if ("tag".equals(parser.getName())) {
				parser.nextTag();
			} else {
				skip(parser);
			}
		}

		Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		pFill.setStyle(Paint.Style.FILL);
		// setAlpha runs after setColor and overrides the alpha in the parsed color: fill-alpha 0.5
		// gives (int) 127.5 = 127.
		pFill.setColor(fillColor);
		pFill.setAlpha((int) (fillAlpha * 255));
		pFill.setStrokeWidth(5);
		pFill.setStrokeJoin(Paint.Join.MITER);

		Paint pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
		pLine.setStyle(Paint.Style.STROKE);
		pLine.setColor(strokeColor);
		pLine.setAlpha((int) (strokeAlpha * 255));
		pLine.setStrokeWidth((float) strokeWidth);
		pLine.setStrokeCap(Paint.Cap.SQUARE);
		pLine.setStrokeJoin(Paint.Join.MITER);

		// textSize is truncated to a whole dp before scaling: 14.7 at density 2 gives 14 * 2 + 0.5
		// = 28.5, so 28 px.
		int scaledTextSize = (int) ((int) textSize * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
		Paint textStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		textStroke.setStyle(Paint.Style.STROKE);
		textStroke.setTextSize(scaledTextSize);
		textStroke.setColor(textStrokeColor);
		// One text-alpha value drives both the outline paint and the fill paint.
		int textAlphaValue = (int) (textAlpha * 255);
		textStroke.setAlpha(textAlphaValue);
		textStroke.setStrokeWidth((float) textStrokeWidth);
		textStroke.setTextAlign(Paint.Align.CENTER);

		Paint textFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		textFill.setStyle(Paint.Style.FILL);
		textFill.setTextSize(scaledTextSize);
		textFill.setColor(textFillColor);
		textFill.setAlpha(textAlphaValue);
		textFill.setStrokeWidth(1);
		textFill.setTextAlign(Paint.Align.CENTER);

		style.fillPaint = pFill;
		style.strokePaint = pLine;
		style.textStrokePaint = textStroke;
		style.textPaint = textFill;
		return style;
	}

	/**
	 * Directory searched last for <icon>.png files. It is null when unset, or when
	 * setOutsourcingPath got a path that is not a directory.
	 */
	private File outsourcingDir=null;
	private String mapKey="";
	private Paint textPaint;

	public void onZoomLevelChange(float zoom) {
	}

	/**
	 * Only an existing directory is kept; any other path disables the directory lookup.
	 */
	public void setOutsourcingPath(String pathname) {
		outsourcingDir =new File(pathname);
		if (!outsourcingDir.isDirectory())
			outsourcingDir=null;
	}
	
	

	/**
	 * Notified after rotation changes from gestures, setRotationAngle and RotationAnimator frames,
	 * and after map loads done at a nonzero angle.
	 */
	public interface ViewChangedCallback {
		 void OnRotationAngleChanged(); 
	}
	private ViewChangedCallback viewChangedCallback=null;
	
	public void setViewChangedCallback(ViewChangedCallback _viewChangedCallback) {
		viewChangedCallback =_viewChangedCallback;
	}
	
	/**
	 * @return true if this MapView has been detached from window.
	 */
	public boolean isDetached() {
		return this.detached;
	}

	@Override
	protected void onDetachedFromWindow() {
		// destroy interrupts the OverlayController, and detached is set so the next attach builds
		// a fresh controller.
		super.onDetachedFromWindow();
		destroy();
		this.detached = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The first attach starts the controller made in the constructor. After a detach, a new
		// controller is created and given the current size before start, because onSizeChanged is
		// not called again when the size stays the same.
		if (this.detached) {
			// the previous controller was interrupted on detach
			this.overlayController = new OverlayController(this);
			this.overlayController.onSizeChanged();
		}
		this.overlayController.start();
		this.detached = false;
	}

	public MapViewPosition getMapViewPosition() {
		return this.mapPosition;
	}

	public ZoomControls getMapZoomControls() {
		return this.zoomControls;
	}

	public OverlayController getOverlayController() {
		return this.overlayController;
	}

	public List<Overlay> getOverlays() {
		return this.overlays;
	}

	public List<Overlay> getMapOverlays() {
		return this.mapOverlays;
	}

	public Overlay getJPGOverlay() {
		return this.jpgOverlay;
	}

	/**
	 * Replaces the single image item, creating the ListOverlay on first use; null removes the
	 * overlay entirely.
	 */
	public void setJPGOverlay(OverlayItem overlayItem) {
		if (overlayItem != null) {
			if (this.jpgOverlay == null) {
				this.jpgOverlay = new ListOverlay();
			}
			this.jpgOverlay.getOverlayItems().clear();
			this.jpgOverlay.getOverlayItems().add(overlayItem);
		} else {
			this.jpgOverlay = null;
		}
	}

	public List<Overlay> getDynamicOverlays() {
		return this.dynamicOverlays;
	}

	public Projection getProjection() {
		return this.projection;
	}

	/**
	 * invalidate must run on the UI thread, so calls from other threads go through postInvalidate.
	 */
	public void invalidateOnUiThread() {
		if (AndroidUtils.currentThreadIsUiThread()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	/**
	 * Called on a single click, with rotated screen coordinates.
	 * @param x Screen orientation X.
	 * @param y Screen orientation Y.
	 */
	protected void onClick(int x, int y) {
		
	}
	
	/**
	 * Called while the map is dragged by one finger.
	 * @param x Screen orientation X.
	 * @param y Screen orientation Y.
	 */
	protected void onMove(int x, int y) {
		
	}
	
	/**
	 * Called when a two finger gesture rotates the map.
	 */
	protected void onRotate() {
	}

	/**
	 * Called on a single click with raw screen coordinates; returning true skips onClick.
	 * @param x Screen orientation X.
	 * @param y Screen orientation Y.
	 */	
	protected boolean onClickWithoutConvert(int x, int y) {
		return false;
	}
	
	/**
	 * Called on a long click, with rotated screen coordinates.
	 * @param x Screen orientation X.
	 * @param y Screen orientation Y.
	 */
	protected void onLongClick(int x, int y) {
		
	}
	
	/**
	 * Reset MapBoundary.
	 * 
	 */
	public void getRidOfMapBoundary() {
		// After this, isInMap accepts every point and drags are no longer clamped, until an XML
		// map load resets the box or any load starts a new one.
		this.boundingBox=null;
	}
	
	/**
	 * Clamp a point to the map boundary, if a boundary is set.
	 * 
	 */
	public GeoPoint withInMapBoundary(GeoPoint geoPoint){
		// Clamps each axis on its own: with latitudes 10..20 and longitudes 100..110, (25, 95)
		// becomes (20, 100). Without a box the same instance is returned; otherwise a new GeoPoint
		// is returned.
		if (null==boundingBox) 
			return geoPoint;
		double lon=geoPoint.longitude;
		double lat=geoPoint.latitude;
		double minLatitude = boundingBox.minLatitude;
		double maxLatitude = boundingBox.maxLatitude;
		double minLongitude = boundingBox.minLongitude;
		double maxLongitude = boundingBox.maxLongitude;
		if (lat < minLatitude) {
			lat = minLatitude;
		}
		if (lat> maxLatitude) {
			lat = maxLatitude;
		}		
		if (lon< minLongitude) {
			lon = minLongitude;
		}
		if (lon> maxLongitude) {
			lon= maxLongitude;
		}
		GeoPoint geo= new GeoPoint(lat, lon);
		return geo;	
	}

	/**
	 * check the GeoPoint is in Map
	 * 
	 * @param geoPoint point to check
	 * @return true if there is no map boundary or the point lies inside it
	 */
	public boolean isInMap(GeoPoint geoPoint) {
		if (null == boundingBox)
			return true;
		
		double lat = 0.0, lon = 0.0;
		// Bounds are strict, so a point exactly on an edge counts as outside. lon is assigned only
		// if both latitude tests pass.
		if ((lat =geoPoint.latitude)> boundingBox.minLatitude 
				&& lat< boundingBox.maxLatitude 
				&& (lon =geoPoint.longitude)> boundingBox.minLongitude
				&& lon< boundingBox.maxLongitude) 
			return true;
		
		return false;
		
	}
	
	/**
	 * Animate a zoom in of the map view by 0.7 zoom levels.
	 */
	protected void zoomIn() {
		// While an animation runs, the step adds to its pending target, so quick repeats
		// accumulate: at zoom 15 one call targets 15.7, and a second call during the animation
		// targets 16.4. setTargetZoom clamps the result to the controls' range.
		if(zoomEnabled==false)
			return;
        if (zooming) {
        	zoomAnimator.setTargetZoom(zoomAnimator.getTargetZoom()+0.7f);
        } else {
			zoomAnimator.setTargetZoom(mapPosition.getZoomLevel()+0.7f );
		}
	}

	/**
	 * Animate a zoom out of the map view by 0.7 zoom levels.
	 */
	protected void zoomOut() {
		if(zoomEnabled==false)
			return;	
		
        if (zooming) {
        	zoomAnimator.setTargetZoom(zoomAnimator.getTargetZoom()-0.7f);
        } else {
			zoomAnimator.setTargetZoom(mapPosition.getZoomLevel()-0.7f );
		}
	}

	/**
	 * Animate the map center to a point.
	 * @param geoPoint target center
	 */
	protected void setAnimationMoveMapTo(GeoPoint geoPoint) {
		// Uses MODE_MEDIUM damping from the current center; a target equal to the current center
		// does nothing.
		centerAnimator.animateTo(geoPoint);
	}
	protected boolean isInMoveAnimimation() {
		// Reflects the running flag, which is cleared when the animation finishes, is stopped or
		// is interrupted by a drag.
		return centerAnimator.running;
	}
	/**
	 * Stop animation map center.
	 */
	public void stopAnimation(){
		// Only clears the running flag; the next queued frame sees it and returns, leaving the
		// center where it is.
		centerAnimator.stopAnimation2();
	}
		/**
	 * Draw implement of MapView.
	 * @param canvas Local mapView canvas.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The OverlayController draws first, then each dynamic overlay is drawn with the view
		// center and current rotation, so dynamic overlays land on top. save and restore undo any
		// canvas state the overlays leave changed.
		canvas.save();
		MapPosition mapPosition = this.getMapViewPosition().getMapPosition();
		BoundingBox boundingBox = this.getMapViewPosition().getBoundingBox();
		
		this.overlayController.draw(canvas);
		float rotAngle = this.rotationAngle;
		float zoomLevel = mapPosition.zoomLevel;
		if (this.dynamicOverlays != null) {
			int cx =this.getWidth()/2;
			int cy =this.getHeight()/2;
			for (Overlay overlay : this.dynamicOverlays) {
				overlay.draw(boundingBox, zoomLevel, canvas, 1, cx, cy, rotAngle);
			}
		}
		canvas.restore();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		this.zoomControls.layoutChildren(changed, left, top, right, bottom);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with at most the offered size. The view then takes the full
		// offered size, but never less than the zoom controls' minimum.
		this.zoomControls.measureChildren(
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
		setMeasuredDimension(
				Math.max(MeasureSpec.getSize(widthMeasureSpec), this.zoomControls.getMinWidth()),
				Math.max(MeasureSpec.getSize(heightMeasureSpec), this.zoomControls.getMinHeight()));
	}

	@Override
	synchronized protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero sizes, as seen before the first layout, are ignored. offsetX and offsetY place an
		// anchor padding pixels in from the left edge and up from the bottom edge.
		if (w > 0 && h > 0) {
			this.offsetX = this.padding;
			this.offsetY = h - this.padding;
			this.overlayController.onSizeChanged();
			this.redraw();
		}
	}

	/**
	 * Destruction method of MapView.
	 * 
	 */
	public void destroy() {
		// Called from onDetachedFromWindow; a controller interrupted here is replaced on the next
		// attach.
		this.overlayController.interrupt();
	}

	float getZoomLevelMax() {
	
		return this.zoomControls.getMaxZoomLevel();
	}
	
	/**
	 * Maps a screen point into the rotated map frame: shifts it relative to the center, divides by
	 * ScreenDensity.density, rotates by rotationAngle and shifts it back. The shift back is in
	 * pixels while the rotated offset stays divided: at angle 0 and density 2 on a 400 x 600 view,
	 * (300, 400) gives offset (50, 50) and result (250, 350).
	 */
	protected int[] getRotateXY(float x,float y)
	{
		int[] xy=new int[2];
		int center_x = this.getWidth() / 2;
		int center_y = this.getHeight() / 2;
		x-= (center_x);
		y-= (center_y) ;
		x /= ScreenDensity.density;
		y /= ScreenDensity.density;

		double xx = x * Math.cos(rotationAngle/180.0*Math.PI) + y * Math.sin(rotationAngle/180.0*Math.PI);		
		double yy = y * Math.cos(rotationAngle/180.0*Math.PI) - x * Math.sin(rotationAngle/180.0*Math.PI) ;
		xx += (center_x);
		yy += (center_y) ;
		xy[0]=(int) xx;
		xy[1]=(int) yy;
		return xy;
	}
	
	/**
	 * Unwraps the current angle by 360 so the easing takes the shorter way. From 170 to -170 the
	 * difference of 340 exceeds 180, so the current angle becomes -190 and the animation covers 20
	 * degrees.
	 */
	protected void setAnimatingToRotationAngle(float _rotationAngle) {
		if (rotationAngle-_rotationAngle>180)
				rotationAngle -= 360;
		else if (rotationAngle-_rotationAngle<-180)
				rotationAngle += 360;
		rotationAnimator.setTargetAngle(_rotationAngle);
	}

	protected void setAnimationToZoom(float zoom) {
		// Clamps to the zoom controls' range before starting; ZoomAnimator.setTargetZoom clamps
		// again.
		if (zoom > getZoomLevelMax())
			zoom = getZoomLevelMax();
		else if (zoom < getMapZoomControls().getMinZoomLevel())
			zoom = getMapZoomControls().getMinZoomLevel();
		zoomAnimator.setTargetZoom(zoom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Tap and drag logic uses rotated coordinates, while onClickWithoutConvert and the pinch
		// math use raw pixels.
		int[] rotXY=getRotateXY(event.getX(),event.getY());
		int[] rawXY = new int[2];
		rawXY[0] = (int) event.getX();
		rawXY[1] = (int) event.getY();
		int[] pointer2rawXY = new int[2];
		
		// Actions are compared as raw codes after masking with 255: 0 is down, 1 is up, 2 is move
		// and 6 is pointer up. The method returns true for every event.
		if ((event.getAction()&255)==0) {
			downTime=event.getEventTime();
			downX=rotXY[0]; downY=rotXY[1];
			downXY[0] = rotXY[0]; downXY[1] = rotXY[1];
		}
		if ((event.getAction() & 255) == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount()>1){
			pointer2rawXY=getRotateXY(event.getX(1),event.getY(1));
		}
		if ((event.getAction()&255)==1) {
			
			// A tap is an up within 200 ms of the down, with less than 20 px of movement on each
			// axis, while no zoom animation is running.
			if (event.getEventTime() - downTime < 200  // short time between down/up 
				&& Math.abs(rotXY[0] - downXY[0]) < 20
				&& Math.abs(rotXY[1] - downXY[1]) < 20 
				&& !zooming){
				
				// Taps more than 350 ms apart start a new count. A second tap within 20 px of the
				// first zooms in and resets the count, so the pending single-click runnable finds
				// 0 and stays silent.
				if (event.getEventTime() - lastClickTime > 350) 
					clickCount=0;
				clickCount++;
				lastClickTime=event.getEventTime();
				if (clickCount >1 && Math.abs(rotXY[0] - clickXY[0]) < 20
								  && Math.abs(rotXY[1] - clickXY[1]) < 20)
				{
					zoomIn();
					clickCount=0; 
				}
				clickXY[0] = rotXY[0]; clickXY[1] = rotXY[1];
				final int clickedX=rotXY[0];
				final int clickedY=rotXY[1];
				final int rawX = rawXY[0];
				final int rawY = rawXY[1];
				// The single click is delivered 195 ms later, and only if no second tap has
				// arrived. onClickWithoutConvert gets raw coordinates; if it returns true, onClick
				// is skipped. new Handler() binds to this thread's looper, which for touch events
				// is the UI thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				    @Override
				    public void run() {  
				    	if (clickCount==1)
							{clickCount=0; 
							if (!onClickWithoutConvert(rawX,rawY))
							onClick(clickedX,clickedY);	
							}
				    }
				}, 195);	
				
			}
			
			// A press held over 500 ms within the 20 px box is a long click; a hold between 200
			// and 500 ms is neither a tap nor a long click.
			if (event.getEventTime() - downTime > 500 // long time between down/up 
				&& Math.abs(rotXY[0] - downXY[0]) < 20
				&& Math.abs(rotXY[1] - downXY[1]) < 20){
				onLongClick(rotXY[0], rotXY[1]);
			}
			
			// multiTouch stays true until the last finger lifts, so a finger left on the screen
			// after a pinch does not pan.
			if (multiTouch){	
				multiTouch=false;
				}
			gestureActive = false;
		}
		// When one of several fingers lifts, the next two-finger move records a fresh baseline,
		// which avoids a jump in zoom and angle.
		if ((event.getAction()&255)==6) {
			pinchStart = true;

		}
		
		if ((event.getAction()&255)==2) {
			if (event.getPointerCount() == 1 ) {
				
				if (!multiTouch) {
					// Pans by the finger's change since the last event: the point at the view
					// center minus that change becomes the new center, clamped into boundingBox. A
					// 30 px drag to the right on a 400 px wide view picks x = 170, which moves the
					// map content right.
					int dx =getWidth()/2 - (rotXY[0] - downX);
					int dy =getHeight()/2 - (rotXY[1] - downY);

					// A drag cancels any running center animation so the two do not both move the
					// center.
					centerAnimator.stopAnimation2();	
					
					this.mapPosition.setCenter(this.withInMapBoundary(this.getProjection().fromPixels(dx, dy )));
					downX=rotXY[0];
					downY=rotXY[1];	
					onMove(rotXY[0], rotXY[1]);
					
				}
			}else {
				multiTouch = true; 
				
				pointer2rawXY[0] = (int) event.getX(1);
				pointer2rawXY[1] = (int) event.getY(1);
				
				// Distance and angle are measured between the first two pointers, in raw screen
				// pixels.
				double x = rawXY[0] - pointer2rawXY[0];
				double y = rawXY[1] - pointer2rawXY[1];
	
				double distance = Math.pow(x * x + y * y, 0.5);
				double angle = Math.atan2(rawXY[1] - pointer2rawXY[1],
						rawXY[0] - pointer2rawXY[0]);

				// The angle offset subtracts the current rotation in radians, so rotation
				// continues from the present angle instead of snapping to the finger angle.
				if (pinchStart || pinchStartDistance == 0) {
					pinchStartDistance = distance;
					pinchStartZoom = getMapViewPosition().getZoomLevel();
					pinchStartAngle = (angle - (rotationAngle / 180) * Math.PI);
					pinchStart = false;
					gestureActive =true;
				}
				
				// The new rotation is the finger angle change since the baseline, in degrees, and
				// it is not wrapped. onRotate runs only when a ViewChangedCallback is set.
				if (gestureActive && rotationEnabled) {
					rotationAnimator.running=false;
					this.rotationAngle = (float) Math.toDegrees(angle- pinchStartAngle);
					getOverlayController().postRotate(rotationAngle);
					if (null!=viewChangedCallback)
					{
						viewChangedCallback.OnRotationAngleChanged();
						onRotate();
					}
				
				}

				// Pinch zoom adds log2 of the distance ratio to the baseline zoom: fingers
				// spreading from 200 to 400 px add 1 level, and closing to 100 px subtract 1.
				// Outside the controls' range, or with zoom disabled, the factor stays 1 and the
				// zoom returns to the baseline; inside the range, clearing zooming stops
				// ZoomAnimator.
				double zoomFactor = 1;
				if (getMapViewPosition().getZoomLevel() <= getZoomLevelMax()
						&& getMapViewPosition().getZoomLevel() >= getMapZoomControls()
						.getMinZoomLevel()) {
					if (zoomEnabled) {
						zoomFactor = (float) (distance / pinchStartDistance);
					}
					zooming = false;
				}
				float zoom = (float) (Math.log(zoomFactor)
				/ Math.log(2));
				getMapViewPosition().setZoomLevel(pinchStartZoom + zoom);
				
				this.redraw();
				return true;
			}
		}

		return true;
	}	

	/**
	 * Add composed map item as map overlayer
	 * 
	 */

	public void addMapOverlay(){
		// Clearing first means repeated calls leave exactly these two overlays, with the shape
		// overlay ahead of the text and marker overlay.
		getMapOverlays().clear();
		getMapOverlays().add(overlayList  );
		getMapOverlays().add(textOverlayList  );
	}

	/**
	 * Automatically set zoome level and  center point so that all loaded map region can be visiable on screen.
	 * 
	 */
	protected void autoSetMapZoomAndView() {
		
		// Centers on boundingBox, then scans zoom from 21 downward in 0.1 steps for the first view
		// that strictly contains the box. The controls get that zoom minus 0.25 and the position
		// gets the zoom itself: a fit at 16.3 sets the controls to 16.05 and the map to 16.3. The
		// float steps accumulate rounding, so tested levels are only close to tenths.
		if (boundingBox == null || this.getWidth() == 0 || this.getHeight() == 0)
			return;
	
		this.getMapViewPosition().setCenter(boundingBox.getCenterPoint());
		float zoom;
		// find the highest zoom level whose view contains the whole map
		for (zoom = 21; zoom >= 0; zoom-=0.1) {
			BoundingBox testBox = this.getMapViewPosition().getBoundingBox(zoom);
			if (boundingBox.minLatitude > testBox.minLatitude && boundingBox.maxLatitude < testBox.maxLatitude
					&& boundingBox.minLongitude > testBox.minLongitude && boundingBox.maxLongitude < testBox.maxLongitude) {
				break;
			}
		}
		float newZoom = (float) (zoom - 0.25);
		// If no level fits, the loop ends just below 0, newZoom clamps to 0, and the map zoom
		// becomes 0.25.
		if (newZoom < 0)
			newZoom = 0;

		this.getMapZoomControls().setZoomLevel(newZoom);
		this.getMapViewPosition().setZoomLevel(newZoom+0.25f);
	}
	/**
	 * Automatically set zoomLevel and  center point so that specified map region can be visiable on screen 
	 * 
	 */
	protected void autoSetMapZoomAndView(List<GeoPoint> geoPoints,int padding) {

		
		// Fits a list of points rather than boundingBox. It computes their box and animates the
		// center to its middle. It then animates the zoom to the first level, from 22 downward in
		// 0.1 steps, whose padded view around that middle strictly contains the box. An empty list
		// or a view without a size does nothing, and boundingBox is left unchanged.
		if (this.getWidth() == 0 || this.getHeight() == 0 || geoPoints.size() == 0)
			return;
		GeoPoint startPos = geoPoints.get(0);
		double minLatitude = startPos.latitude ;
		double minLongitude = startPos.longitude;
		double maxLatitude	= startPos.latitude ;
		double maxLongitude	= startPos.longitude;
	        // Starting min and max at the first point means a single point gives a zero-size box,
	        // which the first tested level contains; setAnimationToZoom then clamps that level to
	        // the controls' maximum.
	        for (GeoPoint nodeGeoPoint : geoPoints ) {
	        	
			    maxLatitude = (nodeGeoPoint.latitude > maxLatitude)?nodeGeoPoint.latitude:maxLatitude ;
			    minLatitude = (nodeGeoPoint.latitude < minLatitude)?nodeGeoPoint.latitude:minLatitude ;
			    maxLongitude = (nodeGeoPoint.longitude > maxLongitude)?nodeGeoPoint.longitude:maxLongitude ;
			    minLongitude = (nodeGeoPoint.longitude < minLongitude)?nodeGeoPoint.longitude:minLongitude ;
			    
			   }
	        BoundingBox aBoundingBox = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);

		setAnimationMoveMapTo(aBoundingBox.getCenterPoint());
		float zoom;
		for (zoom = 22; zoom >= 0; zoom -=0.1) {
			
			// Each candidate view is computed around the target center, not the current one,
			// because the move is still animating.
			BoundingBox testBox = this.getMapViewPosition().getBoundingBox(aBoundingBox.getCenterPoint().latitude,aBoundingBox.getCenterPoint().longitude,padding, zoom);
			if (aBoundingBox.minLatitude > testBox.minLatitude
						&& aBoundingBox.maxLatitude < testBox.maxLatitude
						&& aBoundingBox.minLongitude > testBox.minLongitude
						&& aBoundingBox.maxLongitude < testBox.maxLongitude) {
				break;
			}
		}
		if (zoom < 0)
			zoom = 0;

		setAnimationToZoom(zoom);
	}
	
	

	/**
	 * Automatically set zoomLevel and  center point so that specified map region can be visiable on screen 
	 * 
	 */
	protected void autoSetMapZoomAndView(List<GeoPoint> geoPoints) {

		
		// Same as the padded overload, but uses the unpadded view box.
		if (this.getWidth() == 0 || this.getHeight() == 0 || geoPoints.size() == 0)
			return;
		GeoPoint startPos = geoPoints.get(0);
		double minLatitude = startPos.latitude ;
		double minLongitude = startPos.longitude;
		double maxLatitude	= startPos.latitude ;
		double maxLongitude	= startPos.longitude;
	        for (GeoPoint nodeGeoPoint : geoPoints ) {
	        	
			    maxLatitude = (nodeGeoPoint.latitude > maxLatitude)?nodeGeoPoint.latitude:maxLatitude ;
			    minLatitude = (nodeGeoPoint.latitude < minLatitude)?nodeGeoPoint.latitude:minLatitude ;
			    maxLongitude = (nodeGeoPoint.longitude > maxLongitude)?nodeGeoPoint.longitude:maxLongitude ;
			    minLongitude = (nodeGeoPoint.longitude < minLongitude)?nodeGeoPoint.longitude:minLongitude ;
			    
			   }
	        BoundingBox aBoundingBox = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);

		setAnimationMoveMapTo(aBoundingBox.getCenterPoint());
		float zoom;
		for (zoom = 22; zoom >= 0; zoom -=0.1) {
			
			BoundingBox testBox = this.getMapViewPosition().getBoundingBox(aBoundingBox.getCenterPoint().latitude,aBoundingBox.getCenterPoint().longitude, zoom);
			if (aBoundingBox.minLatitude > testBox.minLatitude
						&& aBoundingBox.maxLatitude < testBox.maxLatitude
						&& aBoundingBox.minLongitude > testBox.minLongitude
						&& aBoundingBox.maxLongitude < testBox.maxLongitude) {
				break;
			}
		}
		if (zoom < 0)
			zoom = 0;

		setAnimationToZoom(zoom);
	}


	/**
	 * Clear loaded map data and overlays;
	 * 
	 */

	 public void clearMap() {
		  // Also clears renderList, so even the default style is rebuilt on the next load.
		  // Integer.MIN_VALUE guarantees that redrawMapItems rebuilds, which removes the old
		  // shapes and labels; base map regions remain.
		  renderList.clear();
		  regionList.clear();
		  lastZoomLevel = Integer.MIN_VALUE;
		  redrawMapItems();

	 }
	/**
	 * Clear loaded basemap data and overlays;
	 * 
	 */

	 public void clearBaseMap() {
		 // Resets only the data and the flag. Base shapes already in the overlays stay until
		 // redrawMapItems next rebuilds, and boundingBox keeps the base map extent.
		 baseRegionList.clear();;
		  isBaseMapLoaded =false;
	 }
	
	/**
	 * Set an OSM map file and render tag file to this MapView.
	 * @param osm raw resource id of the map file
	 * @param xml raw resource id of the render file
	 */
	public void setMapAndRenderFile(int osm,int xml) {
		// Order matters: styles must be in renderList before regions are parsed, because each
		// region looks up its style by tag while it is read. The callback fires after a load at a
		// nonzero angle.
		clearMap();
		this.loadRenderTheme(this.getContext().getResources().openRawResource(xml));
		this.loadXmlMap(this.getContext().getResources().openRawResource(osm));
		redrawMapItems();
		if(this. rotationAngle!=0 && viewChangedCallback!=null)
					this.viewChangedCallback.OnRotationAngleChanged();
	}
	
	/**
	 * Set an OSM map file 
	 * @param osm
	 */
	
	public void setMapFile(File osm) {
		// Keeps the current renderList. Any name containing .json anywhere, such as map.json.bak,
		// goes to the JSON loader; every other name is parsed as OSM XML.
		try {
			regionList.clear();
			if (osm.getName().contains(".json")) 
				loadJsonMap(new FileInputStream(osm));
			else 
				loadXmlMap(new FileInputStream(osm));
			redrawMapItems();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
		
	
	/**
	 * Set an OSM base map file and render tag file to this MapView.
	 * @param osm
	 * @param xml
	 */
	
	public void setBaseMapAndRenderFile(File osm,File xml) {
		// With xml null, the cleared renderList stays empty and each tag gets a createRender
		// style.
		try {
			renderList.clear();
			if (null!=xml )
				this.loadRenderTheme(new FileInputStream(xml));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			// For the first base map this load runs while isBaseMapLoaded is still false, so an
			// XML base map resets boundingBox to its own extent and the view zooms to it. Later
			// XML map loads then keep that box. A second base map loaded while one is present
			// keeps the old box as well.
			regionList.clear();		
			if (osm.getName().contains(".json")) 
				loadJsonMap(new FileInputStream(osm));
			else 
				loadXmlMap(new FileInputStream(osm));
			// The parsed list becomes the base list, and regionList starts empty for the map
			// loaded next. No redrawMapItems call follows, so nothing new is shown until one is
			// made.
			this.baseRegionList=regionList;
			this.regionList= new ArrayList<Region>();
			this.isBaseMapLoaded=true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Set an OSM map file and render tag file to this MapView.
	 * @param osm
	 * @param xml
	 */
	public void setMapAndRenderFile(File osm,File xml) {
		try {
			renderList.clear();
			if (null!=xml )
				this.loadRenderTheme(new FileInputStream(xml));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			regionList.clear();
			
			if (osm.getName().contains(".json")) { 
				loadJsonMap(new FileInputStream(osm));
			}else{
				loadXmlMap(new FileInputStream(osm));
			}
			redrawMapItems();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(this. rotationAngle!=0 && viewChangedCallback!=null)
			this.viewChangedCallback.OnRotationAngleChanged();
	}

	/**
	 * Set an OSM map file and render tag file to this MapView, not automatically set zoom and move map
	 * @param osm
	 * @param xml
	 */
	public void setMapAndRenderFileWithoutRedraw(File osm,File xml) {
		// Always uses the XML parser whatever the file name, and neither rebuilds overlays nor
		// changes zoom or center; redrawMapItems must be called to show the result.
		try {
			renderList.clear();
			if (null!=xml )
				this.loadRenderTheme(new FileInputStream(xml));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			regionList.clear();
			this.loadXmlMapNoZoom(new FileInputStream(osm));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(this. rotationAngle!=0 && viewChangedCallback!=null)
			this.viewChangedCallback.OnRotationAngleChanged();
	}
	/**
	 * Integer part of the zoom at the last overlay rebuild. Loaders set it to 0, and clearMap sets
	 * it to Integer.MIN_VALUE, to force the next rebuild.
	 */
	int lastZoomLevel=0;
	protected void redrawMapItems() {
		
		
		// Rebuilds only when the integer zoom changes: 15.2 to 15.9 returns early, while 15.9 to
		// 16.1 rebuilds. Visibility from style align and layer therefore updates only at whole
		// levels.
		int zoomLevel = (int) this.getMapViewPosition().getZoomLevel();;
		if ((zoomLevel - (lastZoomLevel))==0) {
			return;
		}
		lastZoomLevel =zoomLevel;
		
		// Base shapes are added before current-map shapes, so they come first in overlayItems.
		overlayItems.clear();

		if (isBaseMapLoaded) {
			for (Region aBaseRegion : baseRegionList) {
				// A shape is shown only when its style's align is at most the current zoom and the
				// region is clickable. Labels and icons below use their own tests and ignore
				// clickable.
				if (aBaseRegion.getStyle().align > getMapViewPosition().getZoomLevel() || !aBaseRegion.clickable)
					continue;	

				PolygonalChain polygonalChain = new PolygonalChain(aBaseRegion.getPoints());
				List<PolygonalChain> polygonalChains = new ArrayList<>();
				polygonalChains.add(polygonalChain);

				if (aBaseRegion.isClosed()) {
					// The paints are copied so masking does not change the shared style paints.
					// With masking on, a fill alpha of 90 becomes 30 and each color channel drops
					// 20 percent.
					Paint baseFillPaint = new Paint(aBaseRegion.getStyle().fillPaint);
					Paint baseStrokePaint = new Paint(aBaseRegion.getStyle().strokePaint);
					if (true == baseMapMaskEnabled) {
						baseFillPaint.setColor(darkenColor(baseFillPaint.getColor(), 0.2));
						baseStrokePaint.setColor(darkenColor(baseStrokePaint.getColor(), 0.2));
						baseFillPaint.setAlpha(baseFillPaint.getAlpha() / 3);
						baseStrokePaint.setAlpha(baseStrokePaint.getAlpha() / 3);
					}
					overlayItems.add(new Polygon(polygonalChains, baseFillPaint, baseStrokePaint));
				} else {
					Paint baseBoundary = new Paint(aBaseRegion.getStyle().strokePaint);
					if (true == baseMapMaskEnabled) {
						baseBoundary.setColor(darkenColor(baseBoundary.getColor(), 0.2));
						baseBoundary.setAlpha(baseBoundary.getAlpha() / 3);
					}
					overlayItems.add(new Polyline(polygonalChain, baseBoundary));
				}
			}
		}

		for (Region aRegion : regionList) {
			if (aRegion.getStyle().align > getMapViewPosition().getZoomLevel() || !aRegion.clickable)
				continue;

			PolygonalChain polygonalChain = new PolygonalChain(aRegion.getPoints());
			List<PolygonalChain> polygonalChains = new ArrayList<>();
			polygonalChains.add(polygonalChain);

			// isClosed chooses between a filled Polygon and an open Polyline; current-map shapes
			// use the style paints directly, without masking.
			if (aRegion.isClosed()) {
				overlayItems.add(new Polygon(polygonalChains, aRegion.getStyle().fillPaint, aRegion.getStyle().strokePaint));
			} else {
				overlayItems.add(new Polyline(polygonalChain, aRegion.getStyle().strokePaint));
			}
		}

		textOverlayList.getOverlayItems().clear();
		for (Region aRegion : regionList) {
			// A label needs its style's layer to be at most the current zoom, highlighted to be
			// set and a non-empty name. It is placed at the region's getLatitude and getLongitude.
			if (aRegion.getStyle().layer > getMapViewPosition().getZoomLevel() ||  false == aRegion.highlighted ||  null == aRegion.name || aRegion.name.length()==0)
				continue;
			TextOverlay marker = new TextOverlay(new GeoPoint(aRegion.getLatitude(), aRegion.getLongitude()), aRegion.name, aRegion.getStyle().textPaint, aRegion.getStyle().textStrokePaint);
			textOverlayList.getOverlayItems().add(marker);
		}
		for (Region aRegion : regionList) {
			if (null == aRegion.icon || aRegion.getStyle().align > getMapViewPosition().getZoomLevel())
				continue;
			Marker marker;
			// dashed false anchors the icon at bottom center; true anchors it at its center.
			if (false == aRegion.dashed) {
				marker = new Marker(new GeoPoint(aRegion.getLatitude(), aRegion.getLongitude()), Marker.boundCenterBottom(aRegion.icon));
			} else 
				marker = new Marker(new GeoPoint(aRegion.getLatitude(), aRegion.getLongitude()), Marker.boundCenter(aRegion.icon));
			textOverlayList.getOverlayItems().add(marker);
		}

		// Order in the text overlay is current labels, current icons, base labels, then base
		// icons. Base labels use copied paints and are not darkened.
		if (isBaseMapLoaded) {
			for (Region aBaseRegion : baseRegionList) {
				if (aBaseRegion.getStyle().layer > getMapViewPosition().getZoomLevel() || false == aBaseRegion.highlighted || null == aBaseRegion.name
						|| 0==aBaseRegion.name.length() )
					continue;
				Paint baseTextPaint = new Paint(aBaseRegion.getStyle().textPaint);
				Paint textBackgroundPaint = new Paint(aBaseRegion.getStyle().textStrokePaint);
				TextOverlay marker = new TextOverlay(new GeoPoint(aBaseRegion.getLatitude(), aBaseRegion.getLongitude()), aBaseRegion.name, baseTextPaint, textBackgroundPaint);
				textOverlayList.getOverlayItems().add(marker);
			}

			for (Region aBaseRegion : baseRegionList) {
				if (null == aBaseRegion.icon || aBaseRegion.getStyle().align > getMapViewPosition().getZoomLevel())
					continue;
				Marker marker;
				if (false == aBaseRegion.dashed) {
					marker = new Marker(new GeoPoint(aBaseRegion.getLatitude(), aBaseRegion.getLongitude()), Marker.boundCenterBottom(aBaseRegion.icon));
					if (true == baseMapMaskEnabled)
						marker.setTransparency(128);
				} else {
					marker = new Marker(new GeoPoint(aBaseRegion.getLatitude(), aBaseRegion.getLongitude()), Marker.boundCenter(aBaseRegion.icon));
					if (true == baseMapMaskEnabled)
						marker.setTransparency(128);
				}
				textOverlayList.getOverlayItems().add(marker);
			}
		}
		redraw();
	}

	

	/**
	 * Skipped before layout. Otherwise the controller redraws its overlays and the view is
	 * invalidated from whatever thread this runs on.
	 */
	public void redraw() {
		if (this.getWidth() <= 0 || this.getHeight() <= 0) {
			return;
		}
		this.overlayController.redrawOverlays();
		invalidateOnUiThread();
	
	}

	public void setBuiltInZoomControls(boolean show) {
		this.zoomControls.setBuiltIn(show);
	}

	/**
	 * @return the angle between the top of the device and the geographic North, between -180 and +180 degrees.
	 */
	public float getRotationAngle() {
		// atan2 of the sine and cosine folds any angle into -180..180: a stored 190 reads as -170,
		// and -400 reads as -40.
		double angle = Math.atan2( Math.sin(Math.toRadians(rotationAngle)), Math.cos(Math.toRadians(rotationAngle)) );
		return  (float) Math.toDegrees(angle);
	}

	/**
	 * @param angle the angle between the top of the device and the geographic North, between -180 and +180 degrees.
	 */
	public void setRotationAngle(float angle) {
		// Normalizes the angle the way getRotationAngle does, stops any rotation animation by
		// clearing its running flag, and applies the angle at once.
		double localAngle = Math.atan2( Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle)) );
		rotationAngle = (float) Math.toDegrees(localAngle);
		rotationAnimator.running=false;
		this.getOverlayController().postRotate(rotationAngle);
		this.redraw();
		if (viewChangedCallback!=null) { 
			viewChangedCallback.OnRotationAngleChanged();
		}
	}
	

	/**
	 * Anchor set in onSizeChanged, padding pixels from the left edge and from the bottom edge.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * The constructor replaces this initial 10 with half of the 12 dp text size.
	 */
	private int padding = 10;

	/**
	 * Eases rotationAngle toward a target by covering 10 percent of the remaining gap every 10 ms
	 * frame, and snaps once within 0.2 degrees. From 0 to 90 the first frames give 9, 17.1 and
	 * 24.39. About 58 frames close the gap, since 0.9^58 * 90 is below 0.2.
	 */
	static class RotationAnimator extends Handler {
		
		public int easingSteps = 10;
		public boolean running = false;
		private float targetAngle = 0;
		private WeakReference<MapView> viewRef;

		
		RotationAnimator(MapView _view) {
			super();
			// Construction marks the view as in rotation animation and queues a frame, which
			// returns at once because running is still false.
			_view.inRotationAnimation = true;
			viewRef = new WeakReference<MapView>(_view);
			scheduleFrame(0);
		}
		public void setTargetAngle(float _targetAngle) {
			this.targetAngle = _targetAngle;
			// running must be set before scheduling, because handleMessage does nothing while it
			// is false.
			running = true;
			scheduleFrame(0);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			if (!running) { 
				return ;
			}
			if (null !=viewRef.get()) {
				MapView view= viewRef.get();
				view.rotationAngle = view.rotationAngle * 0.9f + targetAngle * 0.1f;
				view.getOverlayController().postRotate(view.rotationAngle);
				if (null != view.viewChangedCallback) {
					view.viewChangedCallback.OnRotationAngleChanged();
				}
				// The snap sets the exact target and stops without scheduling another frame.
				if (Math.abs(view.rotationAngle - targetAngle) < 0.2 ) { 
					view.rotationAngle = targetAngle; 
					view.getOverlayController().postRotate(view.rotationAngle);
					running = false;
					return;
				} 
				// The next frame is queued before redraw, 10 ms ahead.
				scheduleFrame(easingSteps);
				view.redraw();
			} 
		}
		
		public void scheduleFrame(long delay)
		{
			// removeMessages(0) drops any pending frame, so repeated scheduling never stacks
			// frames.
			removeMessages(0);
			sendMessageDelayed(this.obtainMessage(0), delay);
		}
	}

	/**
	 * Eases the zoom toward targetZoom. Each 10 ms frame takes 7 percent of the remaining gap,
	 * capped at 0.05, and adds log2(1 + step) to the zoom. From 15 toward 15.7 the step is 0.049,
	 * and the zoom grows by about 0.069. When the step falls below 0.002, which means a remaining
	 * gap under about 0.029, the zoom snaps to the target.
	 */
	static class ZoomAnimator extends Handler {

		public int easingSteps = 10;
		private float targetZoom;
		private WeakReference<MapView> viewRef;


		ZoomAnimator(MapView _view) {
			super();
			viewRef = new WeakReference<MapView>(_view);
		}
		
		float getTargetZoom() {
			return this.targetZoom;
		}

		void setTargetZoom(float _targetZoom) {
			// The target is clamped to the controls' range. If it equals the current zoom, only
			// zoomFinishCallback runs; otherwise zooming is set so the frames proceed. When the
			// view has been collected, a frame is still scheduled but returns at once.
			if (null !=viewRef.get()){
				float maxZoomLevel =viewRef.get().getMapZoomControls().getMaxZoomLevel();
				float minZoomLevel =viewRef.get().getMapZoomControls().getMinZoomLevel();
				
				targetZoom = _targetZoom;
				if (targetZoom > maxZoomLevel)
					targetZoom = maxZoomLevel;
				if (targetZoom < minZoomLevel)
					targetZoom = minZoomLevel;
				if (targetZoom ==viewRef.get().getMapViewPosition().getZoomLevel()) {
					if(viewRef.get().zoomFinishCallback !=null)
			        	viewRef.get().zoomFinishCallback.onZoomFinish();
					return;
				}
				((MapView)viewRef.get()).zooming=true;

			}
			scheduleFrame(0);
		}

		@Override
		public void handleMessage(Message msg) {
			
			if (null != viewRef.get()) {
				MapView view = viewRef.get();
				// zooming is false when a pinch or the snap below has ended the animation, so the
				// frame returns without rescheduling.
				if (!view.zooming)
					return;

				float zoom = (targetZoom - view.getMapViewPosition()
						.getZoomLevel()) * 0.07f;
				if (zoom > 0.05f)
					zoom = 0.05f;
				if (zoom< -0.05f)
					zoom =-0.05f;
				// A capped step of 0.05 becomes at most log2(1.05), about 0.070, per frame when
				// zooming in, and log2(0.95), about -0.074, when zooming out.
				float actualZoom = (float) (Math.log(1+zoom) / Math.log(2));
				if (Math.abs(zoom) < 0.002f) 
				{
					view.zooming = false;
					view.getMapViewPosition().setZoomLevel(targetZoom);
					view.redraw();
					return;
				} 

				view.getMapViewPosition().setZoomLevel(view.getMapViewPosition().getZoomLevel() + actualZoom);

				view.redraw();
				scheduleFrame(easingSteps);
			} 
		}

		
		public void scheduleFrame(long delay) {
			removeMessages(0);
			sendMessageDelayed(this.obtainMessage(0), delay);
		}
	}
	
	/**
	 * In this class it is invoked only from setTargetZoom, when the requested zoom already equals
	 * the current one.
	 */
	ZoomFinishCallback zoomFinishCallback;
	interface ZoomFinishCallback {
		void onZoomFinish();
	}
	// animator - control direction and speed of map centers

	private static class CenterAnimator extends Handler {
		public boolean running = false;
		private GeoPoint targetPoint;
		int stepIndex=0;
		/**
		 * Each frame moves the center to damping times the current position plus (1 - damping)
		 * times the target, in degrees. MODE_MEDIUM's 0.9 covers 10 percent of the remaining gap
		 * per 10 ms frame, MODE_FAST's 0.95 covers 5 percent, and MODE_SLOW's 0.99 covers 1
		 * percent.
		 */
		private double damping = 0.9;
		/**
		 * Squared start distance in degrees. Frames stop once the squared remaining distance falls
		 * below a millionth of it, that is under 0.1 percent of the start distance. At 0.9 damping
		 * that takes 66 frames, since 0.81^66 is about 9e-7.
		 */
		private double distanceSquared=0;
		static final int MODE_FAST = 0;
		static final int MODE_MEDIUM =1;
		static final int MODE_SLOW = 2;
		private int mode = MODE_FAST; 

		private WeakReference<MapView> viewRef;

		
		
		CenterAnimator(MapView _view) {
			super();

			viewRef = new WeakReference<MapView>(_view);				
		}
		
		private void applyDamping(int mode) {
		switch(mode) {
		case MODE_FAST: damping = 0.95; break; 	
		case MODE_MEDIUM: damping = 0.9; break; 	
		case MODE_SLOW: damping = 0.99; break; 	
		}
		}
		
		public void animateTo(GeoPoint _targetPoint) {
			if (viewRef.get() != null) {
				// When the view has been collected, distanceSquared keeps its value from the
				// previous call. A target equal to the current center returns before any animation
				// state changes.
				GeoPoint posNow = viewRef.get().getMapViewPosition().getCenter();
				distanceSquared = Math.pow(posNow.latitude- _targetPoint.latitude, 2) + Math.pow(posNow.longitude-_targetPoint.longitude, 2);
			}
			
			if (distanceSquared == 0) {
				return;
			} 
			targetPoint = new GeoPoint(_targetPoint.latitude, _targetPoint.longitude);
		
			stepIndex=0;
			applyDamping(MODE_MEDIUM);;
			startAnimation();
		}
		
		public void animateToWithDamping(GeoPoint _targetPoint, int setting) {
				
			// Does not recompute distanceSquared, so the stop threshold comes from the last
			// animateTo call.
			targetPoint = new GeoPoint(_targetPoint.latitude, _targetPoint.longitude);
			stepIndex=0;
			applyDamping(setting);
			startAnimation();
		}
		
		public void startAnimation() {
			running = true;
		
			scheduleFrame(0);
		}
		
		public void stopAnimation2() {
			running = false;
		
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			MapView view = viewRef.get();
			if (!running|| view==null ) { 
				return ;
			}

			GeoPoint posNow = view.getMapViewPosition().getCenter();
			
			GeoPoint s = new GeoPoint(posNow.latitude*damping +(1-damping)* targetPoint.latitude, posNow.longitude*damping +(1-damping)*targetPoint.longitude);
			view.getMapViewPosition().setCenter(s);
			running=true;
			double distance =Math.pow(s.latitude- targetPoint.latitude, 2) + Math.pow(s.longitude-targetPoint.longitude, 2);
			if (distance / distanceSquared < 0.000001)
			{
				running=false;
				// The final step sets the exact target, so no residual offset remains.
				view.getMapViewPosition().setCenter(targetPoint);
				return;
			}
			scheduleFrame(10);
		}
	
		
		public void scheduleFrame(long delay) {
			removeMessages(0);
			sendMessageDelayed(this.obtainMessage(0), delay);
		}
	}
		/**
	 * node in a rawdata of map-XML file
	 */
	public static class Node implements Comparable<Node> {
		/**
		 * Nodes are ordered and compared by id alone; coordinates play no part, which lets
		 * findNode search with a probe that has zero coordinates.
		 */
		public final int id;
		public final double longitude;
		public final double latitude;
		
		Node(int id, double longitude, double latitude) {
			this.id = id;
			this.longitude = longitude;
			this.latitude = latitude;
		}

		@Override
		public int compareTo(Node another) {
			if (id > another.id) {
				return 1;
			} else if (id == another.id) {
				return 0;
			}
			return -1;
		}
	}


		/**
		 * Find specified node from raw data of current map.
		 * @param id node's id
		 */
	private Node findNode(int id) {
		// Returns null before any OSM file has been read, after readRenderTheme has emptied the
		// list, or when the id is absent.
		if (this.nodeList == null) {
			return null;
		}
		int idx = Collections.binarySearch(nodeList, new Node(id, 0, 0));

		if (idx >= 0) {
			return this.nodeList.get(idx);
		}
		return null;
	}
	/**
	 * Read a raw node from OSM file under current parser position.
	 * @param parser XmlParser
	 */
	protected Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Missing id, lon or lat attributes default to 0, and an id that does not fit in an int
		// makes Integer.parseInt throw. A node is always returned, after empty tag children are
		// stepped over and any other children are skipped.
		int id = 0;
		double longitude = 0;
		double latitude = 0;

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("id".equals(parser.getAttributeName(i))) {
				id = Integer.parseInt(parser.getAttributeValue(i));
			} else if ("lon".equals(parser.getAttributeName(i))) {
				longitude = Double.parseDouble(parser.getAttributeValue(i));
			} else if ("lat".equals(parser.getAttributeName(i))) {
				latitude = Double.parseDouble(parser.getAttributeValue(i));
			}
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("tag".equals(name)) {
				parser.nextTag();
			} else {
				skip(parser);
			}
		}
		return new Node(id, longitude, latitude);
	}
	
	/**
	 * Skips the current element and all its children by counting nesting depth, and leaves the
	 * parser on the element's own end tag. It must be called on a START_TAG.
	 */
	protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Reload map state from a bundle.
	 * 
	 * @param b Bundle contains map state info.
	 * 
	 */
	public void loadSavedInstanceState(Bundle b)
	{
		// Keys missing from the bundle fall back to the current values. Keys and types must match
		// onSaveInstanceState: rotation and coordinates as doubles, and level as a float.
		double lon = b.getDouble("sailsmap_lon", this.getMapViewPosition().getCenter().longitude);
		double lat = b.getDouble("sailsmap_lat", this.getMapViewPosition().getCenter().latitude);
		float zoom = b.getFloat("sailsmap_level", this.getMapViewPosition().getZoomLevel());
		double rot = b.getDouble("sailsmap_rot", this.getRotationAngle());

		// Rotation goes through setRotationAngle, which normalizes, notifies and redraws. Center
		// and zoom are then set directly, with no animation and no further redraw here.
		this.setRotationAngle((float)rot);
		this.getMapViewPosition().setCenter(new GeoPoint(lat, lon));
		this.getMapViewPosition().setZoomLevel(zoom);
		
	}

	/**
	 * Backup current state of map to a bundle.
	 * 
	 * @param b Bundle to back up state info.
	 * 
	 */
	public void onSaveInstanceState(Bundle b)
	{
		b.putDouble("sailsmap_lon", this.getMapViewPosition().getCenter().longitude);
		b.putDouble("sailsmap_lat", this.getMapViewPosition().getCenter().latitude);
		// Stores the normalized rotation from getRotationAngle, not the raw field.
		b.putDouble("sailsmap_rot", this.getRotationAngle());
		b.putFloat("sailsmap_level", this.getMapViewPosition().getZoomLevel());
	}

	/**
	 * @return list of the "self" values of the loaded regions that have one
	 * 
	 */
	public ArrayList<Integer> getAllSelf() {
		// Collects minZoom from current-map regions in regionList order, skipping
		// Integer.MAX_VALUE as unset. Duplicates are kept, and base regions are not included.
		ArrayList<Integer> selfList = new ArrayList<Integer>();
		if (renderList != null) {
			for (int i = 0; i < regionList.size(); i++) {
				if (regionList.get(i).minZoom != Integer.MAX_VALUE) {
					selfList.add(regionList.get(i).minZoom);
				}
			}
		} else {
			Log.e("ddd", " regionList.size ==0  ");
		}
		return selfList;
	}
	
}
