/*
 * Implements an Android map view that loads vector map data and an XML render theme, then shows
 * the result as overlays. Map data can be OSM XML, where ways are built from referenced nodes, or
 * GeoJSON line strings. Loading fills regionList, renderList, iconCache and the shared
 * boundingBox. redrawMapItems then rebuilds the polygon, polyline, label and icon items from those
 * regions whenever the integer zoom level changes, and an OverlayController draws them. Touch
 * input becomes panning, pinch zoom, two-finger rotation, taps, double taps and long presses.
 * Three Handler subclasses animate zoom, rotation and centre moves by posting frames that step the
 * MapViewPosition towards a target.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Map content is painted in onDraw rather than by child views; measuring and layout are delegated
 * to mapZoomControls.
 */
public class MapView extends ViewGroup{
	private static final float DEFAULT_SCALE = 1;

	/**
	 * Directory searched last for "<icon>.png" when a way's icon is neither a bundled pattern nor
	 * an app drawable; null turns that step off (see setOutsourcingPath).
	 */
	private File outsourcingDir = null;
	private String baseText = "";
	private   Paint textPaint;
	/**
	 * Set in onSizeChanged to margin pixels from the top and bottom edges of the view.
	 */
	private int topMargin, bottomMargin;
	/**
	 * Replaced in the constructor by half the 12dp font size in pixels.
	 */
	private int margin = 10;
	
	private final MapZoomControls mapZoomControls; 
	
	private final MapViewPosition mapViewPosition;
	private OverlayController overlayController = null;
	private Region.Style defaultRender;
	
	/**
	 * The three overlay lists are synchronized per call; mapOverlays holds listOverlay and
	 * textListOverlay, and dynamicOverlays are drawn in onDraw after the controller's own drawing.
	 */
	private final List<Overlay> mapOverlays;
	ListOverlay listOverlay= new ListOverlay();
	private final List<Overlay> overlays;
	private final List<Overlay> dynamicOverlays;
	private final Projection projection;
	TextListOverlay textListOverlay = new TextListOverlay();
	/**
	 * Alias of listOverlay's own item list, so clearing or filling it in redrawMapItems changes
	 * what listOverlay holds.
	 */
	List<OverlayItem> overlayItems = listOverlay.getOverlayItems(); 
	private ListOverlay jpgOverlay = null; 
	boolean gestureActive = true;
	boolean zoomEnabled = true;
	private boolean rotating;
	/**
	 * Counts taps that arrive within 350 ms of each other; still 1 when the delayed check runs
	 * means a single tap, 2 means a double tap.
	 */
	private int  tapCount;
	private long lastTapTime;
	private boolean zoomAnimating = false;
	private boolean rotateAnimationActive = false;
	private float rotationTarget = 0;
	private int[] downPoint = new int[2];
	private int[] lastTapPoint = new int[2];
	/**
	 * Finger distance captured when a pinch starts; each later move is scaled against it, and 0
	 * means no pinch has started yet.
	 */
	private double pinchStartDistance;
	/**
	 * Set when a finger lifts during a multi-touch gesture so the next two-finger move takes new
	 * reference values.
	 */
	private boolean pinchPending=false;
	/**
	 * Set once two fingers move and cleared only on ACTION_UP; while set, single-finger moves do
	 * not pan.
	 */
	private boolean multiTouch;
	private double startAngleOffset;
	private long downTime;
	private int lastX, lastY;
	/**
	 * Map rotation in degrees; gestures and animations can leave it outside -180..180, so
	 * getRotationAngle normalizes it.
	 */
	private float rotationAngle = 0;
	/**
	 * Regions of the current map and of the base map loaded by loadMapFiles; these lists, like
	 * renderList and iconCache, are kept sorted so binary search can find entries and insertion
	 * points.
	 */
	public List<Region> regionList = new ArrayList<Region>();
	public List<Region> baseRegionList = new ArrayList<Region>();
	public List<Region.Style> renderList =  new ArrayList<Region.Style>();
	private List<IconCacheEntry> iconCache = new ArrayList<IconCacheEntry>();
	protected boolean isBaseMapLoaded = false;
	private float pinchStartZoom;
	private ViewChangedCallback viewChangedCallback=null;
	boolean detached=false;
	/**
	 * The handlers use the no-argument Handler constructor, so they bind to the Looper of the
	 * thread constructing the view.
	 */
	ZoomHandler zoomHandler = new ZoomHandler(this);
	ZoomFinishCallback zoomFinishCallback;
	private MoveHandler moveHandler = new MoveHandler(this);
	RotationHandler rotateHandler = new RotationHandler(this);
	
	protected boolean baseMapMaskEnabled = true;
	/**
	 * Integer zoom of the last rebuild in redrawMapItems; setting it to a different value forces
	 * the next call to rebuild.
	 */
	int lastRedrawZoom = 0;
	/**
	 * OSM nodes sorted by id, filled by parseOsm and searched by findNode while ways are read.
	 */
	protected List<Node> nodeList;
	/**
	 * Union of all coordinates read from map files; null means withInMapBoundary and isInMap apply
	 * no limit.
	 */
	private BoundingBox boundingBox;
	
	public interface ViewChangedCallback
	{
		void OnRotationAngleChanged();
	}

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attributeSet) {
		super(context,attributeSet);

		// 12dp converted to pixels with rounding; at density 1.5 this is 18.5, truncated to 18, so
		// margin becomes 9.
		int fontSize = (int) (12 * getContext().getResources().getDisplayMetrics().density + 0.5f);
		margin = fontSize/2;

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(fontSize);
		textPaint.setColor(Color.rgb(0x80, 0x80, 0x80));
		textPaint.setAlpha(0xff);
		textPaint.setStrokeWidth(1);

		// Builds baseText one char at a time from the difference of same-index entries of two
		// XmlMapView arrays; EMPTY_CHARS_A must be at least as long as EMPTY_CHARS_B.
		for(int i=0;i<XmlMapView.EMPTY_CHARS_B.length;i++) {
			baseText += Character.toString((char) (XmlMapView.EMPTY_CHARS_B[i] - XmlMapView.EMPTY_CHARS_A[i]));
		}

		this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		// ViewGroups skip onDraw by default; this turns drawing on so the map is painted.
		setWillNotDraw(false);

		this.mapViewPosition = new MapViewPosition(this);
		this.mapZoomControls = new MapZoomControls(context, this);

		// Each single call on these lists is synchronized, but iterating them, as onDraw does, is
		// not covered by that lock.
		this.overlays = Collections.synchronizedList(new ArrayList<Overlay>());
		this.mapOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
		this.dynamicOverlays = Collections.synchronizedList(new ArrayList<Overlay>());

		this.projection = new MapViewProjection(this);
		overlayController = new OverlayController(this);
		// The "default" style must be in renderList before any map is parsed, and the two map
		// overlays are registered so redrawMapItems has lists to fill.
		addDefaultRender();
		addMapOverlay();
	}

	public boolean isDetached() {
		return detached;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		destroy();
		detached=true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// After a detach the old controller was interrupted, so a fresh one is created and given
		// the current size before start; on the first attach the constructor's controller is
		// started as is.
		if(detached) {
			overlayController = new OverlayController(this);
			overlayController.onSizeChanged();
		}
		overlayController.start();
		detached=false;
	}
	
	
	public MapViewPosition getMapViewPosition() {
		return this.mapViewPosition;
	}

	public MapZoomControls getMapZoomControls() {
		return this.mapZoomControls;
	}
	
	public OverlayController getOverlayController() {
		return overlayController;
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
	 * Keeps at most one item: a non-null item replaces any earlier one in a reused ListOverlay,
	 * and null drops the overlay so getJPGOverlay returns null.
	 */
	public void setJPGOverlay(OverlayItem overlayItem)
	{
		if(overlayItem!=null)
		{
			if(this.jpgOverlay==null)
			{
				this.jpgOverlay = new ListOverlay();
			}
			this.jpgOverlay.getOverlayItems().clear();
			this.jpgOverlay.getOverlayItems().add(overlayItem);
		}else {
			this.jpgOverlay =null;	
		}
		
	}

	public List<Overlay> getDynamicOverlays() {
		return this.dynamicOverlays;
	}

	public Projection getProjection() {
		return this.projection;
	}

	/**
	 * invalidate may be called only on the UI thread; from other threads the redraw request is
	 * posted instead.
	 */
	public void invalidateOnUiThread() {
		if (AndroidUtils.currentThreadIsUiThread()) {
			this.invalidate();
		} else {
			this.postInvalidate();
		}
	}

	public void redraw() {
		// Before the first layout the size is 0, so nothing is rebuilt; onSizeChanged calls redraw
		// again once both sides are positive.
		if(this.getWidth()<=0 || this.getHeight()<=0) {
			return; 
		}
		
		this.overlayController.redrawOverlays();
		this.invalidateOnUiThread();
	}

	public void setBuiltInZoomControls(boolean show) {
		this.mapZoomControls.setBuiltIn(show);
	}

	public float getRotationAngle() {
		// Normalizes the stored angle through atan2 of its sine and cosine into -180..180; 270
		// becomes -90 and -200 becomes 160.
		return (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(rotationAngle)), Math.cos(Math.toRadians(rotationAngle))));
	}

	/**
	 * Stores the normalized angle and clears the rotation animation flag so a running animation
	 * cannot overwrite it, then informs the controller, redraws and notifies the callback.
	 */
	public void setRotationAngle(float angle) {
		rotationAngle = (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle))));
		rotateHandler.animating=false;
		this.getOverlayController().postRotate(rotationAngle);
		redraw();
		if(viewChangedCallback!=null)
			viewChangedCallback.OnRotationAngleChanged();
	}
	
	protected void setAnimatingToRotationAngle(float angle) {
		// Shifts the current angle by a full turn when the target is more than half a turn away,
		// so the animation takes the short way: from 170 towards -170 the angle becomes -190 and
		// the animation covers 20 degrees instead of 340.
		if(rotationAngle-angle>180)
		{
			rotationAngle-=360;
		}else 
		if(rotationAngle-angle<-180)
		{
			rotationAngle+=360;
		}
		rotateHandler.animateRotationTo(angle);
	}
	
	
	protected void setAnimationToZoom(float level) {
		// Clamps to the zoom controls' range before animating.
		if(level>getZoomLevelMax())
		{
			level = getZoomLevelMax();
		}else if(level<getMapZoomControls().getMinZoom())
		{
			level = getMapZoomControls().getMinZoom();
		}
		zoomHandler.zoomTo(level);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// p is the touch point turned into the rotated frame by getRotateXY and drives taps, long
		// presses and panning; point0 keeps the raw screen point of the first pointer for pinch
		// geometry and onClickWithoutConvert.
		int[] p = getRotateXY(event.getX(),event.getY());
		int[] point0 = new int[2];
		point0[0] = (int)(event.getX());
		point0[1] = (int)(event.getY());
		int[] point1 = new int[2];
		 
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downTime = event.getEventTime();
			lastX = p[0];
			lastY = p[1];
			downPoint[0]=p[0];
			downPoint[1]=p[1];
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if(event.getPointerCount()>1)
			{
				point1 = getRotateXY(event.getX(1),event.getY(1));
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap must end within 200 ms and within 20 px on each axis of the down point.
			long timeSpan = event.getEventTime() - downTime;
			if (timeSpan < 200 && Math.abs(p[0] - downPoint[0]) < 20 && Math.abs(p[1] - downPoint[1]) < 20) {
				if (!this.zoomAnimating) {
					// Taps more than 350 ms apart start a new count.
					if (event.getEventTime() - lastTapTime > 350) {
						tapCount = 0;
					}
					tapCount++;
					lastTapTime = event.getEventTime();
					// A second tap within 20 px of the previous one zooms in and resets the count,
					// which also keeps the pending single-tap runnable from firing.
					if (tapCount >= 2 && Math.abs(p[0] - lastTapPoint[0]) < 20 && Math.abs(p[1] - lastTapPoint[1]) < 20) {
						zoomIn();
						tapCount = 0;
					}
					lastTapPoint[0] = p[0];
					lastTapPoint[1] = p[1];
					// The single tap is reported 195 ms later and only if no second tap came
					// meanwhile; raw coordinates go to onClickWithoutConvert first, and onClick
					// gets the rotated ones only when that returns false.
					new Handler().postDelayed(new Runnable() {
						final int tapX = p[0], tapY = p[1];
						final int rawX = point0[0],rawY = point0[1];

						@Override
						public void run() {
							if (tapCount == 1) {
								tapCount = 0;
								if (!onClickWithoutConvert(rawX, rawY)) {
									onClick(tapX, tapY);
								}
							}
						}
					}, 195);
				}
			}
			// A press held over 500 ms without moving 20 px is a long click; a release between 200
			// and 500 ms is neither a tap nor a long click.
			if (timeSpan > 500) {
				if (Math.abs(p[0] - downPoint[0]) < 20 && Math.abs(p[1] - downPoint[1]) < 20) {
					onLongClick(p[0], p[1]);
				}
			}
			if (this.multiTouch) {
				multiTouch = false;
			}
			rotating=false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When one of several fingers lifts, the next two-finger move re-baselines distance,
			// zoom and angle, so the remaining fingers do not cause a jump.
			pinchPending=true;
			break;
		case MotionEvent.ACTION_MOVE:
			// With two or more pointers only the first two are used; their raw distance and angle
			// drive zoom and rotation, and the event ends here.
			if (event.getPointerCount() != 1) {
				multiTouch =true;
				point1[0] = (int) event.getX(1);
				point1[1] = (int) event.getY(1);
				double distance = Math.pow((point0[0] - point1[0]) * (point0[0] - point1[0]) + (point0[1] - point1[1]) * (point0[1] - point1[1]), 0.5);
				double angle = Math.atan2(point0[1] - point1[1], point0[0] - point1[0]);
				
				// Start of a pinch: the offset keeps the map angle continuous. With fingers at 0.5
				// rad and the map at 30° (0.5236 rad) the offset is -0.0236; if the fingers turn
				// to 0.6 rad the rotation becomes 0.6236 rad, about 35.7°.
				if (pinchPending||pinchStartDistance==0) {
					pinchStartDistance = distance;
					this.pinchStartZoom = getMapViewPosition().getZoomLevel();
					this.startAngleOffset = angle-rotationAngle/180f* Math.PI;
					pinchPending=false;
					this.gestureActive = true;
					rotating=true;
				}
				if (rotating) {
					{
						rotateHandler.animating=false;
						rotationAngle = (float) Math.toDegrees(angle - startAngleOffset);
						this.getOverlayController().postRotate(rotationAngle);							
						// onRotate is called only while a ViewChangedCallback is set.
						if(viewChangedCallback!=null)
						{
							viewChangedCallback.OnRotationAngleChanged();
							onRotate();
						}
					}
				}
				
				// The scale factor stays 1 when the zoom is outside the controls' range or zooming
				// is off, which puts the zoom back at pinchStartZoom.
				double delta = 1;
				if ((getMapViewPosition().getZoomLevel() > getZoomLevelMax())
						|| getMapViewPosition().getZoomLevel() < getMapZoomControls().getMinZoom()) {
				} else {
					if (this.zoomEnabled) {
						delta = (float) (distance / (pinchStartDistance));
					}
					this.zoomAnimating = false;
				}
				// Zoom changes by log2 of the distance ratio: spreading from 200 px to 400 px
				// gives ratio 2 and adds one level, pinching to 100 px subtracts one.
				float log = (float) (Math.log(delta) / Math.log(2));
				getMapViewPosition().setZoomLevel((float) (pinchStartZoom + log));
				redraw();
				return true;
			}

			// After any two-finger phase, panning stays off until every finger is up.
			if (this.multiTouch) {
				break;
			}

			// The pixel that must become the new centre is the view centre moved against the
			// finger: a drag 30 px to the right picks the point 30 px left of centre, so the map
			// follows the finger.
			int moveX = this.getWidth() / 2 - (p[0] - lastX);
			int moveY = this.getHeight() / 2 - (p[1] - lastY);
			// A drag cancels a running move animation so it does not pull the centre back.
			moveHandler.stopMoving();
			getMapViewPosition().setCenter(withInMapBoundary(getProjection().fromPixels(moveX, moveY)));
			lastX = p[0];
			lastY = p[1];
			onMove(p[0],p[1]);
			break;
		default:
			break;
		}
		return true;
	}
	
	protected void onMove(int screenX,int screenY){
	
	}
	
	protected void onRotate(){
		
	}

	/**
	 * Receives the raw screen point of a single tap; returning true consumes it so onClick is not
	 * called.
	 */
	protected boolean onClickWithoutConvert(int screenX,int screenY){
		return false;
	}
	
	/**
	 * Receives the tap point in the rotated frame from getRotateXY.
	 */
	protected void onClick(int screenX,int screenY){
	
	}
	
	protected void onLongClick(int screenX,int screenY){
		
	}
	
	public void getRidOfMapBoundary() {
		boundingBox = null;
	}
	
	/**
	 * Clamps each coordinate into boundingBox separately; with latitudes 25.00 to 25.05, a point
	 * at 25.10 comes back at 25.05 while an in-range longitude is kept.
	 */
	public GeoPoint withInMapBoundary(GeoPoint point)
	{
		if(boundingBox==null)
		{
			return point;
		}
		double lon = point.longitude;
		double lat = point.latitude;
		if(lat<boundingBox.minLatitude)
		{
			lat=boundingBox.minLatitude;
		}
		if(lat>boundingBox.maxLatitude)
		{
			lat=boundingBox.maxLatitude;
		}
		if(lon<boundingBox.minLongitude)
		{
			lon=boundingBox.minLongitude;
		}
		if(lon>boundingBox.maxLongitude)
		{
			lon=boundingBox.maxLongitude;
		}
		return new GeoPoint(lat,lon);
	}

	
	/**
	 * Uses strict comparisons, so a point exactly on an edge of boundingBox counts as outside;
	 * without bounds every point is inside.
	 */
	public boolean isInMap(GeoPoint point)
	{
		if(boundingBox==null)
		{
			return true;
		}
		if(point.latitude>boundingBox.minLatitude
				&&point.latitude<boundingBox.maxLatitude
				&&point.longitude>boundingBox.minLongitude
				&&point.longitude<boundingBox.maxLongitude
				)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Each step is 0.7 levels; during an animation the step is added to the pending target, so
	 * quick repeated calls add up: a target of 15.7 becomes 16.4.
	 */
	protected void zoomIn() {
		if(this.zoomEnabled==false) {
			return;
		}
		if (zoomAnimating) {
			zoomHandler.zoomTo(zoomHandler.getTargetZoom() + 0.7f);
		} else {
			zoomHandler.zoomTo(getMapViewPosition().getZoomLevel() + 0.7f);
		}
	}

	/**
	 * Mirror of zoomIn, stepping 0.7 levels out.
	 */
	protected void zoomOut() {
		if(this.zoomEnabled==false) {
			return;
		}
		if (zoomAnimating) {
			zoomHandler.zoomTo(zoomHandler.getTargetZoom() - 0.7f);
		} else {
			zoomHandler.zoomTo(getMapViewPosition().getZoomLevel() - 0.7f);
		}
	}

	protected void setAnimationMoveMapTo(GeoPoint point) {
		moveHandler.moveTo(point);

	}
	
	protected  boolean isInMoveAnimimation()
	{
		return moveHandler.moving;
	}
	public void stopAnimation() {
		moveHandler.stopMoving();
	}
	

	/**
	 * The controller draws first and dynamic overlays on top, each given the view centre, current
	 * rotation and a scale of 1; save and restore bracket all drawing so canvas changes stay
	 * inside this call.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		
		MapPosition mapPosition = this.getMapViewPosition().getMapPosition();
		BoundingBox boundingBox = this.getMapViewPosition().getBoundingBox();

		this.overlayController.draw(canvas);

		{ // DRAW DYNAMIC OVERLAYS
			float rotation = rotationAngle; 
			float zoomLevel = mapPosition.zoomLevel;

			if (this.dynamicOverlays != null) {
				int width = getWidth();
				int height = getHeight();
				int centerX = width / 2;
				int centerY = height / 2;

				for (Overlay overlay : this.dynamicOverlays) {
					overlay.draw(boundingBox, zoomLevel, canvas, 1, centerX, centerY, rotation);
				}
			}
		}


		{ //RESTORE CANVAS
			canvas.restore();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Only the zoom controls are laid out; the map itself is drawn, not placed as a child.
		this.mapZoomControls.layout(changed, left, top, right, bottom);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.mapZoomControls.measure(
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));

		int minWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec),
				this.mapZoomControls.getMeasuredMinWidth());
		int minHeight = Math.max(MeasureSpec.getSize(heightMeasureSpec),
				this.mapZoomControls.getMeasuredMinHeight());
		this.setMeasuredDimension(minWidth, minHeight);
	}

	@Override
	protected synchronized void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		if (width > 0 && height > 0) {
			topMargin = 0+margin; bottomMargin = height - margin;
			this.overlayController.onSizeChanged();
			redraw();
		}
	}

	public void destroy() {
		this.overlayController.interrupt();
	}

	float getZoomLevelMax() {
		return mapZoomControls.getMaxZoom();
	}
	
	/**
	 * Takes the offset from the view centre, divides it by ScreenDensity.density, rotates it by
	 * rotationAngle and adds the centre back. At 0° with density 2 and centre (540,960), the touch
	 * (640,960) gives offset 50 and result (590,960); at 90° the same touch gives (540,910).
	 */
	protected int[] getRotateXY(float x, float y) {
		int[] point = new int[2];
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		double dx = (x - cx) / ScreenDensity.density;
		double dy = (y - cy) / ScreenDensity.density;
		double tx = dx * Math.cos(rotationAngle / 180.0 * Math.PI) + dy * Math.sin(rotationAngle / 180.0 * Math.PI);
		double ty = dy * Math.cos(rotationAngle / 180.0 * Math.PI) - dx * Math.sin(rotationAngle / 180.0 * Math.PI);
		dx = cx + tx;
		dy = cy + ty;
		point[0] = (int) dx;
		point[1] = (int) dy;
		return point;
	}
	/**
	 * Resets mapOverlays to the two overlays that redrawMapItems fills: shapes in listOverlay
	 * first, then labels and icons in textListOverlay.
	 */
	public void addMapOverlay() {
		
		
		getMapOverlays().clear();
		getMapOverlays().add(listOverlay);
		getMapOverlays().add(textListOverlay);
		
	}
	
	/**
	 * Scales to a 24dp square, 48 px at density 2; the drawable must be a BitmapDrawable or the
	 * cast throws.
	 */
	private Drawable scaleIcon(Drawable drawable) {
		int size = (int) (24 * getContext().getResources().getDisplayMetrics().density + 0.5f);  
		
		Bitmap newBitmap = ((BitmapDrawable)drawable).getBitmap();
		newBitmap = Bitmap.createScaledBitmap(newBitmap, size, size, true);
		return new BitmapDrawable(getResources(), newBitmap);
	}
	
	/**
	 * Scales to a sizeDP square with rounding; 40dp at density 1.5 gives 60 px. The drawable must
	 * be a BitmapDrawable.
	 */
	private Drawable scaleIconToSize(Drawable drawable, int sizeDP) {
		int size = (int) (sizeDP * getContext().getResources().getDisplayMetrics().density + 0.5f);  
		Bitmap newBitmap = ((BitmapDrawable)drawable).getBitmap();
		newBitmap = Bitmap.createScaledBitmap(newBitmap, size, size, true);
		return new BitmapDrawable(getResources(), newBitmap);
	}
	
	/**
	 * XML and I/O errors are logged and end the load, keeping styles already inserted; runtime
	 * exceptions from attribute values are not caught here.
	 */
	private void loadRenderTheme(InputStream inputStream){

		
		
		InputStreamReader r = new InputStreamReader(inputStream);
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(r);
			parser.nextTag();
			parseRenderTheme(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

	}
	

	/**
	 * Resetting lastRedrawZoom lets the next redrawMapItems rebuild. The stream is read into one
	 * buffer sized by available(), closed, and decoded as UTF-8.
	 */
	private void loadGeoJson(InputStream inputStream) {

		lastRedrawZoom = 0;
		byte[] buffer = null;
		String strJson = null;
		try {
			int length = inputStream.available();
			buffer = new byte[length];
			inputStream.read(buffer);
			inputStream.close();
			strJson = new String(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		JSONObject json = null;
		JSONArray features = null;
		try {
			json = new JSONObject(strJson);
			// A missing "features" array throws JSONException; any JSONException ends the loop,
			// and regions added so far stay in regionList.
			features = json.getJSONArray("features");
			if(features==null)
				return;
			for(int i=0;i<features.length();i++) {
				JSONObject featureJo = features.getJSONObject(i);
				Region r = parseFeature(featureJo);
				addRegion(r);
			}
				
			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Copies known properties into region fields, collects points from LineString geometry, grows
	 * boundingBox by each coordinate, and attaches a cached icon and a style found or created by
	 * name. A feature without a "properties" or "geometry" object throws JSONException.
	 */
	private Region parseFeature(JSONObject featureJo) throws JSONException {
		Region region = new Region();
		String icon = null;

		List<GeoPoint> pointList = new ArrayList<GeoPoint>();
		region.name = "";
		String bestStyle = "default";
		JSONObject tags = featureJo.getJSONObject("properties");
		if(tags!=null)
		{
			//key:value
			{
				if(!tags.isNull("label"))
				{
					region.name = tags.getString("label");
				}
				if(!tags.isNull("chinese_t"))
				region.labelText = tags.getString("chinese_t");
				if(!tags.isNull("chinese_s"))
				region.subtitle = tags.getString("chinese_s");
				if(!tags.isNull("english"))
					region.category = tags.getString("english");
				if(!tags.isNull("japanese"))
					region.color = tags.getString("japanese");
				if(!tags.isNull("type"))
					region.tag = tags.getString("type");
				if(!tags.isNull("subtype"))
					region.sourceUrl = tags.getString("subtype");
				
				if(!tags.isNull("icon_sails"))
					icon = tags.getString("icon_sails");
				
				if(!tags.isNull("stack"))
				{
					String stack = tags.getString("stack");
					region.order = Integer.parseInt(stack);
				}
				if(!tags.isNull("level"))
				{
					String level = tags.getString("level");
					region.level = (byte) Integer.parseInt(level);
				}
				if(!tags.isNull("show_label"))
				{
					String showLabel = tags.getString("show_label");
					region.highlighted = Boolean.parseBoolean(showLabel);
				}
				if(!tags.isNull("show_region"))
				{
					String showRegion = tags.getString("show_region");
					region.enabled = Boolean.parseBoolean(showRegion);
				}
				if(!tags.isNull("navi"))
				{
					String isNavi = tags.getString("navi");
					region.expanded = Boolean.parseBoolean(isNavi);
				}
				if(!tags.isNull("errordistance"))
				{
					String errorDistance = tags.getString("errordistance");
					region.rotation = Double.parseDouble(errorDistance);
				}
				if(!tags.isNull("trilateration"))
				{
					String isTrilateration = tags.getString("trilateration");
					region.flagged = Boolean.parseBoolean(isTrilateration);
				}
				if(!tags.isNull("render"))
				{
					bestStyle = tags.getString("render");
				}
				// All whitespace is removed and the value is split on commas, with empty pieces
				// skipped: " 3, 7,,9" yields 3, 7 and 9.
				if(!tags.isNull("goto"))
				{
					String gotoIndex = tags.getString("goto");
					gotoIndex = gotoIndex.replaceAll("\\s", "");
					String[] ss = gotoIndex.split(",");
					for (String s : ss) {
						s = s.replace(" ", "");
						if (s.isEmpty()) continue;
						region.indices.add(Integer.parseInt(s));
					}
				}
			}
		}
		
		JSONObject geometry = featureJo.getJSONObject("geometry");
		if(geometry!=null && geometry.get("type")!=null){
			// Only LineString coordinates are read, and only entries of exactly two numbers;
			// GeoJSON gives longitude before latitude.
			if(geometry.getString("type").equals("LineString")) {
				JSONArray coordinates = geometry.getJSONArray("coordinates");
				if(coordinates!=null) {
					for(int i=0;i<coordinates.length();i++) {
						JSONArray coordinate = coordinates.getJSONArray(i);
						if(coordinate!=null && coordinate.length()==2) {
							double lon = coordinate.getDouble(0);
							double lat = coordinate.getDouble(1);
							// Grows the shared boundingBox to include this coordinate, starting
							// from a single-point box for the first one.
							if(boundingBox!=null)
							{
								double minLat=boundingBox.minLatitude,maxLat=boundingBox.maxLatitude,minLon=boundingBox.minLongitude,maxLon=boundingBox.maxLongitude;
								if(lat<boundingBox.minLatitude)
								{
									minLat = lat;
								}
								if(lat>boundingBox.maxLatitude)
								{
									maxLat = lat;
								}
								if(lon<boundingBox.minLongitude)
								{
									minLon = lon;
								}
								if(lon>boundingBox.maxLongitude)
								{
									maxLon = lon;
								}
								boundingBox = new BoundingBox(
										minLat,
										minLon,
										maxLat,
										maxLon
										);
							}else {
								boundingBox = new BoundingBox(lat,lon,lat,lon);
							}
							GeoPoint point = new GeoPoint(lat,lon);
							pointList.add(point);
						}
					}
				}
			}		
		}

		
		// Icons are cached under their lower-case name in sorted iconCache; a miss loads
		// "<name>.png" beside IconPatterns and inserts it at the binary-search insertion point. If
		// that resource is absent nothing is cached, so the next region with that name tries
		// again.
		if(icon!=null) {
			int iconIndex = Collections.binarySearch(iconCache, new IconCacheEntry(icon.toLowerCase(), null));
			if (iconIndex>=0) {
				region.drawable = this.iconCache.get(iconIndex).getDrawable2();
			} else {
				Class aClass = IconPatterns.class;
				ClassLoader cl = aClass.getClassLoader();
				InputStream is = IconPatterns.class.getResourceAsStream(icon.toLowerCase()+".png"); 
				if (is != null) {
					Drawable drawable = Drawable.createFromStream(is, null);
					IconCacheEntry entry = new IconCacheEntry(icon.toLowerCase(),drawable);	
					iconCache.add(-iconIndex - 1, entry);
					region.drawable = entry.getDrawable2();
				}

			}
		}
		
		// The style name is looked up in sorted renderList; an unknown name gets a generated style
		// that is inserted so later regions share it.
		Region.Style temp = new Region.Style();
		temp.styleName = bestStyle;
		int bestStyleIndex = Collections.binarySearch(renderList, temp);
		Region.Style bestRenderStyle = null;
		if (bestStyleIndex<0) {
			Region.Style tempStyle = createRenderStyle(bestStyle);
			renderList.add(-bestStyleIndex - 1, tempStyle);
			bestRenderStyle = tempStyle;
		}
		else
		{
			bestRenderStyle = renderList.get(bestStyleIndex);
		}
		region.setStyle(bestRenderStyle);
		region.setPoints(pointList);
		
		return region;
	}
	
	/**
	 * Without a base map the bounds restart from this file and the view is fitted to them
	 * afterwards; with a base map loaded the bounds keep growing and the view is left as is.
	 */
	private void loadOsmMap(InputStream inputStream) {
		lastRedrawZoom = 0;
		if(!isBaseMapLoaded)
		{
			boundingBox = null;
		}
		InputStreamReader r = new InputStreamReader(inputStream);
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(r);
			parser.nextTag();
			parseOsm(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if(!isBaseMapLoaded) {
			autoSetMapZoomAndView();
		}
	}
	
	/**
	 * Steps down from level 21 in whole levels until the viewport strictly contains boundingBox,
	 * then goes one more level out; only the zoom controls are updated. If no level fits, the loop
	 * ends at -1, the extra step gives -2, and the result is clamped to 0.
	 */
	private void zoomToBoundary()
	{
		
		if(this.boundingBox==null||this.getWidth()==0||this.getHeight()==0)
		{
			return;
		}
		
		float i=21;
		while (i>=0) {
			BoundingBox bb = this.getMapViewPosition().getBoundingBox(i);
			if(boundingBox.minLatitude>bb.minLatitude
					&&boundingBox.maxLatitude<bb.maxLatitude
					&&boundingBox.minLongitude>bb.minLongitude
					&&boundingBox.maxLongitude<bb.maxLongitude
					)				
			{
				break;
			}
			i--;
		}
		
		//set Zoom to MapViewPosition and MapZoomControls
		i-=1;
		if(i<0) i=0;
		this.getMapZoomControls().setZoomLevel(i);

	}
	
	/**
	 * Centres on boundingBox, then searches down from 21 in 0.1 steps for the first zoom whose
	 * viewport strictly contains it. A fit at 17.3 sets the controls to 17.05 and the position to
	 * 17.3. Float steps accumulate rounding, so tested levels are only near multiples of 0.1.
	 */
	protected  void autoSetMapZoomAndView()
	{
		if(this.boundingBox==null||this.getWidth()==0||this.getHeight()==0)
		{
			return;
		}
		
		this.getMapViewPosition().setCenter(boundingBox.getCenterPoint());
		float i=21;
		while (i>=0) {
			BoundingBox bb = this.getMapViewPosition().getBoundingBox(i);
			if(boundingBox.minLatitude>bb.minLatitude
					&&boundingBox.maxLatitude<bb.maxLatitude
					&&boundingBox.minLongitude>bb.minLongitude
					&&boundingBox.maxLongitude<bb.maxLongitude					)				
			{
				break;
			}
			i-=0.1;
		}
		
		//set Zoom to MapViewPosition and MapZoomControls
		i-=0.25f;
		if(i<0) i=0;
		this.getMapZoomControls().setZoomLevel(i);
		this.getMapViewPosition().setZoomLevel(i+0.25f);

	
	}
	
	/**
	 * Fits a set of points: their min/max extent is computed, a move animation heads for its
	 * centre, and zooms from 22 down in 0.1 steps are tested with the viewport at that centre for
	 * the given time value. The first fit, or 0 if none fits, goes through setAnimationToZoom,
	 * which clamps it; a single point has zero extent, fits at 22 and ends at the maximum zoom.
	 */
	protected  void autoSetMapZoomAndView(List<GeoPoint> geoPointList,int time)
	{
		if(this.getWidth()==0||this.getHeight()==0)
		{
			return;
		}
		
		if(geoPointList.size()==0)
		{
			return;
		}
		GeoPoint point = geoPointList.get(0);
		
		double max_latitude = point.latitude,min_latitude = point.latitude;
		double max_longitude = point.longitude,min_longitude =point.longitude;
		
		for (GeoPoint geoPoint : geoPointList) {
			if(geoPoint.latitude>max_latitude)
			{
				max_latitude = geoPoint.latitude;
			}
			
			if(geoPoint.latitude<min_latitude)
			{
				min_latitude = geoPoint.latitude;
			}
			
			if(geoPoint.longitude>max_longitude)
			{
				max_longitude = geoPoint.longitude;
			}
			
			if(geoPoint.longitude<min_longitude)
			{
				min_longitude = geoPoint.longitude;
			}
			
		}
		BoundingBox extent = new BoundingBox(min_latitude,min_longitude,max_latitude,max_longitude);
		this.setAnimationMoveMapTo(extent.getCenterPoint());
		float i=22;
		while (i>=0) {
			
			BoundingBox bb = this.getMapViewPosition().getBoundingBox(extent.getCenterPoint().latitude,extent.getCenterPoint().longitude,time, i);
			if(extent.minLatitude>bb.minLatitude
					&&extent.maxLatitude<bb.maxLatitude
					&&extent.minLongitude>bb.minLongitude
					&&extent.maxLongitude<bb.maxLongitude					)				
			{
				break;
			}
			i-=0.1;
		}
		if(i<0) i=0;
		this.setAnimationToZoom(i);
	
	}
	
	/**
	 * Same fit as the overload with a time value, but the viewport at each level is computed
	 * without it.
	 */
	protected  void autoSetMapZoomAndView(List<GeoPoint> geoPointList)
	{
		if(this.getWidth()==0||this.getHeight()==0)
		{
			return;
		}
		
		if(geoPointList.size()==0)
		{
			return;
		}
		GeoPoint point = geoPointList.get(0);
		
		double max_latitude = point.latitude,min_latitude = point.latitude;
		double max_longitude = point.longitude,min_longitude =point.longitude;
		
		for (GeoPoint geoPoint : geoPointList) {
			if(geoPoint.latitude>max_latitude)
			{
				max_latitude = geoPoint.latitude;
			}
			
			if(geoPoint.latitude<min_latitude)
			{
				min_latitude = geoPoint.latitude;
			}
			
			if(geoPoint.longitude>max_longitude)
			{
				max_longitude = geoPoint.longitude;
			}
			
			if(geoPoint.longitude<min_longitude)
			{
				min_longitude = geoPoint.longitude;
			}
			
		}
		BoundingBox extent = new BoundingBox(min_latitude,min_longitude,max_latitude,max_longitude);
		this.setAnimationMoveMapTo(extent.getCenterPoint());
		
		float i=22;
		while (i>=0) {
			
			BoundingBox bb = this.getMapViewPosition().getBoundingBox(extent.getCenterPoint().latitude,extent.getCenterPoint().longitude,i);
			if(extent.minLatitude>bb.minLatitude
					&&extent.maxLatitude<bb.maxLatitude
					&&extent.minLongitude>bb.minLongitude
					&&extent.maxLongitude<bb.maxLongitude					)				
			{
				break;
			}
			i-=0.1;
		}
		
		if(i<0) i=0;
		this.setAnimationToZoom(i);
	
	}


	/**
	 * Drops styles and regions, then sets lastRedrawZoom one below the current integer zoom so
	 * redrawMapItems cannot skip and rebuilds without the removed regions; the base map stays.
	 */
	public void clearMap() {
		renderList.clear();
		regionList.clear();
		lastRedrawZoom = (int) getMapViewPosition().getZoomLevel() - 1;
		redrawMapItems();
	}
	/**
	 * Base-map items already in the overlays remain until redrawMapItems next rebuilds.
	 */
	public void clearBaseMap() {
		baseRegionList.clear();
		isBaseMapLoaded = false;
	}
	
	/**
	 * Styles are loaded before the map so ways find their named styles; clearMap has removed the
	 * constructor's "default" style, and readWay creates one again when a way needs it.
	 */
	public void setMapAndRenderFile(int mapFileId, int renderFileId){
		clearMap();
		loadRenderTheme(this.getContext().getResources().openRawResource(
				renderFileId));
		loadOsmMap(this.getContext().getResources().openRawResource(
				mapFileId));
		redrawMapItems();
		// Listeners hear of a non-zero rotation again after the map is replaced.
		if(rotationAngle!=0 && this.viewChangedCallback!=null)
			this.viewChangedCallback.OnRotationAngleChanged();
	}
	
	/**
	 * Replaces only the regions and keeps the styles; the format is chosen by whether the file
	 * name contains ".json" anywhere. A missing file is logged and leaves regionList empty.
	 */
	public void setMapFile(File mapFile) {
		try {
			
			regionList.clear();

			FileInputStream fis;
			fis = new FileInputStream(mapFile);
			if(mapFile.getName().contains(".json")) {
				loadGeoJson(fis);
			}else {
				loadOsmMap(fis);
			}

			redrawMapItems();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads a map as the base map: after parsing into regionList the list moves to baseRegionList
	 * and a fresh regionList starts. isBaseMapLoaded then makes later OSM loads keep growing
	 * boundingBox and skip auto-fitting. No redraw is triggered here.
	 */
	void loadMapFiles(File mapFile, File renderFile) {
		FileInputStream fis;
		try {
			renderList.clear();
			if(renderFile!=null){
				fis = new FileInputStream(renderFile);
				loadRenderTheme(fis);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
		
			regionList.clear();
			fis = new FileInputStream(mapFile);
			if(mapFile.getName().contains(".json")) {
				loadGeoJson(fis);
			}else {
				loadOsmMap(fis);
			}
			baseRegionList = regionList;
			regionList = new ArrayList<Region>();
			isBaseMapLoaded = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null renderFile leaves renderList empty, so every style named by the map is generated; a
	 * missing render file is logged and the map still loads.
	 */
	public void setMapAndRenderFile(File mapFile, File renderFile){
		FileInputStream fis;
		try {
			renderList.clear();
			if(renderFile!=null){
				fis = new FileInputStream(renderFile);
				loadRenderTheme(fis);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			
			regionList.clear();
			fis = new FileInputStream(mapFile);
			if(mapFile.getName().contains(".json")) {
				loadGeoJson(fis);
			}else {
				loadOsmMap(fis);
			}

			redrawMapItems();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(rotationAngle!=0)
		{
			if(viewChangedCallback!=null)
				viewChangedCallback.OnRotationAngleChanged();
		}
	}
	
	/**
	 * Scales red, green and blue down by factor and keeps alpha; with factor 0.2 a channel of 200
	 * becomes 160.
	 */
	static int darkenColor(int color, double factor){
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		r = darkenChannel(r, factor);
		g = darkenChannel(g, factor);
		b = darkenChannel(b, factor);

		return Color.argb(a, r, g, b);
	}
	
	/**
	 * Clamps at 0, so a factor above 1 gives 0 for the channel.
	 */
	private static int darkenChannel(int channel, double factor) {
		double _channel = channel-channel*factor;
		int result = (int) Math.max(_channel, 0);
		return result;
	}
	
	/**
	 * redraw the map overlays (points, lines, polygons, text)
	 */
	protected void redrawMapItems() {
		// The rebuild runs only when the integer part of the zoom differs from lastRedrawZoom;
		// 16.2 to 16.9 reuses the items, 16.9 to 17.0 rebuilds them.
		float currentZoom = getMapViewPosition().getZoomLevel();
		int lastZoom = (int) currentZoom;
		if((lastZoom-lastRedrawZoom)==0)
		{
			return;
		}
		lastRedrawZoom = lastZoom;
		 // Base-map shapes are added before current-map shapes, so the current map's items come
		 // later in the list.
		 overlayItems.clear();
		 if(isBaseMapLoaded) {
			 for (Region current : baseRegionList) {
					// Regions whose style alignment exceeds the current zoom are hidden, as are
					// disabled regions.
					if (current.getStyle().alignment > getMapViewPosition().getZoomLevel()) {
						continue;
					}
					
					if(!current.enabled) {
						continue;
					}

					PolygonalChain pc = new PolygonalChain(current.getPoints());
					List<PolygonalChain> pl = new ArrayList<PolygonalChain>();
					pl.add(pc);
					// Closed regions become polygons; open ones become polylines drawn with the
					// style's fillPaint.
					if (current.isClosed()) {
						Paint strokePaint = new Paint(current.getStyle().strokePaint);
						Paint fillPaint = new Paint(current.getStyle().fillPaint);
						
						// Base-map paints are copied before masking so the shared style paints
						// stay unchanged: each colour is darkened by 20% and alpha cut to a third,
						// 255 becoming 85.
						if(baseMapMaskEnabled)
						{
							//transparent
							
							strokePaint.setColor(darkenColor(strokePaint.getColor(), 0.2d));
							fillPaint.setColor(darkenColor(fillPaint.getColor(), 0.2d));
							strokePaint.setAlpha(strokePaint.getAlpha()/3);
							fillPaint.setAlpha(fillPaint.getAlpha()/3);
						}
						Polygon temp = new Polygon(pl, strokePaint, fillPaint);
						overlayItems.add(temp);
					} else {
						
						Paint fillPaint = new Paint(current.getStyle().fillPaint);
						if(baseMapMaskEnabled)
						{
							//transparent
							
							fillPaint.setColor(darkenColor(fillPaint.getColor(), 0.2d));
							fillPaint.setAlpha(fillPaint.getAlpha()/3);
						}

						Polyline temp = new Polyline(pc, fillPaint);
						overlayItems.add(temp);
					}
				}
		 }
		for (Region current : regionList) {
			if (current.getStyle().alignment > getMapViewPosition().getZoomLevel()) {
				continue;
			}
			if(!current.enabled) {
				continue;
			}

			PolygonalChain pc = new PolygonalChain(current.getPoints());
			
			List<PolygonalChain> pl = new ArrayList<PolygonalChain>();
			pl.add(pc);
			if (current.isClosed()) {
				Polygon temp = new Polygon(pl, current.getStyle().strokePaint, current.getStyle().fillPaint);
				overlayItems.add(temp);
			} else {
				Polyline temp = new Polyline(pc, current.getStyle().fillPaint);
				overlayItems.add(temp);
			}
		}
		
		
		// Labels and icons of both maps share textListOverlay, which is emptied before refilling.
		this.textListOverlay.getOverlayItems().clear();
		
		for (Region region : regionList) {
			// Labels use the style weight as their minimum zoom and need highlighted set and a
			// non-empty name.
			if (region.getStyle().weight > getMapViewPosition().getZoomLevel()) {
				continue;
			}
			if(!region.highlighted) {
				continue;
			}
			if(region.name==null||region.name.length()==0) {
				continue;
			}
			TextOverlay point;
			point = new TextOverlay(new GeoPoint(region.getLatitude(),region.getLongitude()), region.name, region.getStyle().textPaint, region.getStyle().outlinePaint);
			textListOverlay.getOverlayItems().add(point);
		}
		
		for (Region region : regionList) {
			if (region.drawable==null) {
				continue;
			}
			if (region.getStyle().alignment > getMapViewPosition().getZoomLevel()) {
				continue;
			}
			
			Marker point;
			// Regions with visible false are anchored at the icon's bottom centre, others at its
			// centre.
			if(!region.visible) {
				point = new Marker(new GeoPoint(region.getLatitude(),region.getLongitude()), Marker.boundCenterBottom(region.drawable));
			}
			else {
				point = new Marker(new GeoPoint(region.getLatitude(),region.getLongitude()), Marker.boundCenter(region.drawable));
			}
			this.textListOverlay.getOverlayItems().add(point);
		}
		
		if(isBaseMapLoaded) {
		 	for (Region region : baseRegionList) {
			if (region.getStyle().weight > getMapViewPosition().getZoomLevel()) {
				continue;
			}
			if(!region.highlighted) {
				continue;
			}
			if(region.name==null||region.name.length()==0) {
				continue;
			}
			
			// Base-map label paints are copied into new Paint objects; no darkening is applied to
			// text.
			Paint textPaint = new Paint(region.getStyle().textPaint);
			Paint outlinePaint = new Paint(region.getStyle().outlinePaint);
			TextOverlay point = new TextOverlay(new GeoPoint(region.getLatitude(),region.getLongitude()), region.name, textPaint, outlinePaint);
			this.textListOverlay.getOverlayItems().add(point);
		}
		
		
		for (Region region : baseRegionList) { 
			if (region.drawable==null) {
				continue;
			}
			if (region.getStyle().alignment > getMapViewPosition().getZoomLevel()) {
				continue;
			}
			
			Marker point;
			if(!region.visible) {
				point = new Marker(new GeoPoint(region.getLatitude(),region.getLongitude()), Marker.boundCenterBottom(region.drawable));
				// With the mask on, base-map icons get transparency 128.
				if(baseMapMaskEnabled)
				{
					point.setTransparency(128);
				}
			}
			else {
				point = new Marker(new GeoPoint(region.getLatitude(),region.getLongitude()), Marker.boundCenter(region.drawable));
				if(baseMapMaskEnabled)
				{
					point.setTransparency(128);
				}
			}

		 	this.textListOverlay.getOverlayItems().add(point);
		 }
		}
	 	// One redraw after all lists are refilled.
	 	this.redraw();
	}
	
	/**
	 * Builds the style used when a name has no theme entry: two paints at alpha 20 and width 5,
	 * dark grey 14dp centred text and a 5 px white text outline. As in readRender, the
	 * STROKE-style paint is stored as fillPaint and the FILL-style paint as strokePaint.
	 */
	private Region.Style createRenderStyle(String styleName) {
		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.BLUE);
		fillPaint.setAlpha(20);
		fillPaint.setStrokeWidth(5);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		
		Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.green(255));
		strokePaint.setAlpha(20);
		strokePaint.setStrokeWidth(5);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);

		int fontSize = (int) (14 * getContext().getResources().getDisplayMetrics().density + 0.5f);
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(fontSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAlpha(255);
		textPaint.setStrokeWidth(1);

		Paint textPaintWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaintWhite.setColor(Color.WHITE);
		textPaintWhite.setTextSize(fontSize);
		textPaintWhite.setTextAlign(Paint.Align.CENTER);
		textPaintWhite.setStyle(Paint.Style.STROKE);
		textPaintWhite.setAlpha(255);
		textPaintWhite.setStrokeWidth(5);
		textPaint.setStrokeJoin(Paint.Join.ROUND);
		
		Region.Style bestRenderStyle = new Region.Style();
		bestRenderStyle.fillPaint = strokePaint;
		bestRenderStyle.strokePaint = fillPaint;
		bestRenderStyle.textPaint = textPaint;
		bestRenderStyle.outlinePaint = textPaintWhite;
		
		
		bestRenderStyle.styleName = styleName;
		return bestRenderStyle;
	}
	/**
	 * Kept in defaultRender and added to renderList so regions without a "render" tag find a
	 * style.
	 */
	private void addDefaultRender() {
		
		defaultRender = createRenderStyle("default");
		renderList.add(defaultRender);
	}

	/**
	 * Reads the children of the root osm element: nodes go into nodeList sorted by id, with later
	 * duplicates ignored, and each way becomes a region through readWay. Because ways look nodes
	 * up while being read, a node must appear before any way that refers to it.
	 */
	private List<Node> parseOsm(XmlPullParser parser) throws XmlPullParserException, IOException {
		nodeList = new ArrayList<Node>();
		parser.require(XmlPullParser.START_TAG, "", "osm");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("node")) {
				Node current = readNode(parser);
				if (current != null) {
					int i = Collections.binarySearch(nodeList, current);
					if (i < 0) {
						nodeList.add(-i - 1, current); 
					}
				}
			} else if (name.equals("way")) {
				Region tempRegion = readWay(parser);
				addRegion(tempRegion);
			} else {
				skip(parser);
			}
		}
		
		return nodeList;
	}
	
	/**
	 * Empties nodeList as a side effect, so findNode finds nothing until parseOsm runs again. Each
	 * render element becomes a style; one that compares equal to a style already in renderList is
	 * dropped.
	 */
	private void parseRenderTheme(XmlPullParser parser) throws XmlPullParserException, IOException {
		nodeList = new ArrayList<Node>();
		parser.require(XmlPullParser.START_TAG, "", "rendertheme");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("render")) {
				Region.Style temp = readRender(parser);
				int i = Collections.binarySearch(renderList, temp);
				if (i < 0) {
					renderList.add(-i - 1, temp);
				}
			} 
			else {
				skip(parser);
			}
		}
	}

	/**
	 * Inserts at the binary-search insertion point; a region that compares equal to one already
	 * present is dropped.
	 */
	private void addRegion(Region tempRegion) {
		int i = Collections.binarySearch(regionList, tempRegion);
		if (i < 0) {
			regionList.add(-i - 1, tempRegion);
		}
	}

	/**
	 * Consumes a whole element with all nested children by counting start and end tags; the parser
	 * must be on a START_TAG and ends on its matching END_TAG.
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
	 * Builds one region from a way element: tags fill fields, nd refs become points, and the icon
	 * and style are resolved afterwards.
	 */
	private Region readWay(XmlPullParser parser) throws XmlPullParserException, IOException {
	
		Region region = new Region();
			String icon = null;

			List<GeoPoint> pointList = new ArrayList<GeoPoint>();
			region.name = "";
			int iconSize = 40;
			String bestStyle = "default";
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
					if (name.equals("tag")) {
						// Each tag's first attribute is taken as the key and its second as the
						// value, matched without case; unknown keys are ignored.
						if (parser.getAttributeValue(0).equalsIgnoreCase("label")) {
							region.name = parser.getAttributeValue(1);
						} else if (parser.getAttributeValue(0).equalsIgnoreCase("url")) {
							region.iconUrl = parser.getAttributeValue(1);
						} else if (parser.getAttributeValue(0).equalsIgnoreCase("uuid")) {
							region.iconName = parser.getAttributeValue(1);
						} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_t")) {
							region.labelText = parser.getAttributeValue(1);
						} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_s")) {
							region.subtitle = parser.getAttributeValue(1);
						} else if (parser.getAttributeValue(0).equalsIgnoreCase("english")) {
							region.category = parser.getAttributeValue(1);
						} else if (parser.getAttributeValue(0).equalsIgnoreCase("japanese")) {
							region.color = parser.getAttributeValue(1);
						} else if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
							region.tag = parser.getAttributeValue(1);
						} else if (parser.getAttributeValue(0).equalsIgnoreCase("subtype")) {
							region.sourceUrl = parser.getAttributeValue(1);
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("stack")){
							region.order = Integer.parseInt(parser.getAttributeValue(1));
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("level")){
							region.level = Byte.parseByte(parser.getAttributeValue(1));
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("show_label")){
							region.highlighted = Boolean.parseBoolean(parser.getAttributeValue(1));
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("show_region")){
							region.enabled = Boolean.parseBoolean(parser.getAttributeValue(1));
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("navi")){
							region.expanded = Boolean.parseBoolean(parser.getAttributeValue(1));		
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("errordistance")){
							region.rotation = Double.parseDouble(parser.getAttributeValue(1));		
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("trilateration")){
							region.flagged = Boolean.parseBoolean(parser.getAttributeValue(1));		
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("render")){
							bestStyle = parser.getAttributeValue(1);		
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("icon_sails")){
							icon = parser.getAttributeValue(1);
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("icon_center")){
							region.visible = Boolean.parseBoolean(parser.getAttributeValue(1));
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("icon_size")){
							iconSize = Integer.parseInt(parser.getAttributeValue(1));
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("self")){
							region.minZoom = Integer.parseInt(parser.getAttributeValue(1));
						}else if(parser.getAttributeValue(0).equalsIgnoreCase("goto")){
							// Whitespace is removed and the value split on commas; pieces that are
							// not integers, including empty ones, are logged and skipped.
							String gotoIndex = parser.getAttributeValue(1);
							gotoIndex = gotoIndex.replaceAll("\\s", "");
							String[] ss = gotoIndex.split(",");
							for (String s : ss) {
								try {
									region.indices.add(Integer.parseInt(s));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}
						// Moves past the tag's end so the loop continues with the next child.
						parser.nextTag();
					} else if (name.equals("nd")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							// Each ref is resolved by id; refs with no matching node are dropped,
							// and each found node grows boundingBox.
							if (parser.getAttributeName(i).equals("ref")) {
								int ref = Integer.parseInt(parser.getAttributeValue(i));
								Node n = findNode(ref);
								if(n!=null)
								{
									if(boundingBox!=null)
									{
										double minLat=boundingBox.minLatitude,maxLat=boundingBox.maxLatitude,minLon=boundingBox.minLongitude,maxLon=boundingBox.maxLongitude;
										if(n.latitude<boundingBox.minLatitude)
										{
											minLat = n.latitude;
										}
										if(n.latitude>boundingBox.maxLatitude)
										{
											maxLat = n.latitude;
										}
										if(n.longitude<boundingBox.minLongitude)
										{
											minLon = n.longitude;
										}
										if(n.longitude>boundingBox.maxLongitude)
										{
											maxLon = n.longitude;
										}
										boundingBox = new BoundingBox(
												minLat,
												minLon,
												maxLat,
												maxLon
												);
									}else {
										boundingBox = new BoundingBox(n.latitude,n.longitude,n.latitude,n.longitude);
									}
									GeoPoint point = new GeoPoint(n.latitude,n.longitude);
									pointList.add(point);
								}

							}
						}
						parser.nextTag();
					} else {
						skip(parser);
					}
				}
				

				
		// Lookup order is the cache, then "<name>.png" beside IconPatterns (anchored at bottom
		// centre since visible is set false), then an app drawable with the name in its original
		// case scaled to iconSize dp (default 40), then "<name>.png" in outsourcingDir. A name
		// found nowhere is not cached.
		if(icon!=null) {
				int iconIndex = Collections.binarySearch(iconCache, new IconCacheEntry(icon.toLowerCase(), null));
				if (iconIndex>=0) {
					region.drawable = this.iconCache.get(iconIndex).getDrawable2();
				} else {
					Class aClass = IconPatterns.class;
					ClassLoader cl = aClass.getClassLoader();
					InputStream is = IconPatterns.class.getResourceAsStream(icon.toLowerCase()+".png"); 
					if (is != null) {
						Drawable drawable = Drawable.createFromStream(is, null);
						IconCacheEntry entry = new IconCacheEntry(icon.toLowerCase(),drawable);	
						iconCache.add(-iconIndex - 1, entry);
						region.drawable = entry.getDrawable2();
						region.visible=false;
					}else {
						int id = getContext().getResources().getIdentifier("drawable/" + icon, "drawable", getContext().getPackageName());
						if (id > 0) { 
							Drawable drawable = getContext().getResources().getDrawable(id);
							IconCacheEntry entry = new IconCacheEntry(icon.toLowerCase(),drawable,iconSize);	
							iconCache.add(-iconIndex - 1, entry);
							region.drawable = entry.getDrawable2(); 
						}else { 
							if(outsourcingDir!=null) {
								File iconFile = new File(outsourcingDir, icon.toLowerCase() + ".png");
								if(iconFile.exists()) {
									
									Bitmap bm = BitmapFactory.decodeFile(iconFile.toString());
									BitmapDrawable drawable =  new BitmapDrawable(getResources(), bm);
									
									IconCacheEntry entry = new IconCacheEntry(icon.toLowerCase(),drawable,iconSize);	
									iconCache.add(-iconIndex - 1, entry);
									region.drawable = entry.getDrawable2(); 
								}
							}
						}
					}
				}
		}

		Region.Style temp = new Region.Style();
		temp.styleName = bestStyle;
		int bestStyleIndex = Collections.binarySearch(renderList, temp);
		Region.Style bestRenderStyle = null;
		if (bestStyleIndex<0) {
			Region.Style tempStyle = createRenderStyle(bestStyle);
			renderList.add(-bestStyleIndex - 1, tempStyle);
			bestRenderStyle = tempStyle;
		}
		else
		{
			bestRenderStyle = renderList.get(bestStyleIndex);
		}
		region.setStyle(bestRenderStyle);
		region.setPoints(pointList);

		return region;
	}
	
	/**
	 * Reads style attributes of one render element. Colours default to 0 and alphas to 1; setAlpha
	 * runs after setColor, so any alpha written in a colour string is replaced, and fill-alpha 0.5
	 * gives 127.
	 */
	private Region.Style readRender(XmlPullParser parser) throws XmlPullParserException, IOException {

		Region.Style bestRenderStyle = new Region.Style();
		int bestFillColor = 0;
		int bestStrokeColor = 0;
		int bestTextFillColor = 0;
		int bestTextStrokeColor = 0;
		double bestStrokeWidth = 0;
		double bestTextStrokeWidth = 0;
		double bestFontSize = 14;
		double bestFillAlpha = 1;
		double bestStrokeAlpha = 1;
		double bestTextAlpha = 1;

		// Get Attributes 
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("name")) {
				bestRenderStyle.styleName = parser.getAttributeValue(i);
			} else if (parser.getAttributeName(i).equals("level")) {
				// level and text-level must fit a byte (-128 to 127).
				bestRenderStyle.alignment = Byte.parseByte(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-level")) {
				bestRenderStyle.weight = Byte.parseByte(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-size")) {
				bestFontSize = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-stroke-width")) {
				// text-stroke-width must be an integer while stroke-width may be fractional; both
				// are multiplied by ScreenDensity.density.
				bestTextStrokeWidth = Integer.parseInt(parser.getAttributeValue(i))*ScreenDensity.density;
			} else if (parser.getAttributeName(i).equals("fill")) {
				bestFillColor = Color.parseColor(parser.getAttributeValue(i));
			}else if (parser.getAttributeName(i).equals("fill-alpha")) {
				bestFillAlpha = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("stroke")) {
				bestStrokeColor = Color.parseColor(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-fill")) {
				bestTextFillColor = Color.parseColor(parser.getAttributeValue(i));
			}else if (parser.getAttributeName(i).equals("text-stroke")) {
				bestTextStrokeColor = Color.parseColor(parser.getAttributeValue(i));
			}else if (parser.getAttributeName(i).equals("stroke-alpha")) {
				bestStrokeAlpha = Double.parseDouble(parser.getAttributeValue(i));
			}else if (parser.getAttributeName(i).equals("text-alpha")) {
				bestTextAlpha = Double.parseDouble(parser.getAttributeValue(i));
			}else if (parser.getAttributeName(i).equals("stroke-width")) {
				bestStrokeWidth = Double.parseDouble(parser.getAttributeValue(i))*ScreenDensity.density;
			}
		}

		// Child elements of a render element carry nothing used here and are stepped over.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
				if (name.equals("tag")) {
					parser.nextTag();
				} else {
					skip(parser);
				}
			}

		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(bestFillColor);
		fillPaint.setAlpha((int)(bestFillAlpha*255));
		fillPaint.setStrokeWidth(5);
		fillPaint.setStrokeJoin(Paint.Join.MITER);
		
		
		Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE); 
		strokePaint.setColor(bestStrokeColor);
		strokePaint.setAlpha((int)(bestStrokeAlpha*255));
		strokePaint.setStrokeWidth((float) bestStrokeWidth);
		strokePaint.setStrokeCap(Paint.Cap.SQUARE );
		strokePaint.setStrokeJoin(Paint.Join.MITER);
		
		
	
		
		// The size is truncated to an int before scaling: text-size 14.7 at density 3 gives
		// 14*3+0.5 = 42.5, so 42 px.
		int fontSize = (int) ((int) bestFontSize * getContext().getResources().getDisplayMetrics().density + 0.5f);
		
		Paint textPaintWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaintWhite.setStyle(Paint.Style.STROKE);
		textPaintWhite.setTextSize(fontSize);
		textPaintWhite.setColor(bestTextStrokeColor);
		textPaintWhite.setAlpha((int)(bestTextAlpha*255));
		textPaintWhite.setStrokeWidth((float) bestTextStrokeWidth);
		textPaintWhite.setTextAlign(Paint.Align.CENTER);
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(fontSize);
		textPaint.setColor(bestTextFillColor);
		textPaint.setAlpha((int)(bestTextAlpha*255));
		textPaint.setStrokeWidth(1);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// fillPaint gets the STROKE-style paint with the configured width and strokePaint the
		// FILL-style paint; redrawMapItems draws polylines with fillPaint.
		bestRenderStyle.fillPaint = strokePaint;
		bestRenderStyle.strokePaint = fillPaint;
		bestRenderStyle.textPaint = textPaint;
		bestRenderStyle.outlinePaint = textPaintWhite;
		
		return bestRenderStyle;
	}
	
	/**
	 * A missing id, lat or lon defaults to 0; the id must fit an int. Child elements are skipped.
	 */
	protected Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
		
			int id = 0;
			double longitude = 0;
			double latitude = 0;
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals("id")) {
					id = Integer.parseInt(parser.getAttributeValue(i));
				} else if (parser.getAttributeName(i).equals("lon")) {
					longitude = Double.parseDouble(parser.getAttributeValue(i));
				} else if (parser.getAttributeName(i).equals("lat")) {
					latitude = Double.parseDouble(parser.getAttributeValue(i));
				}
			}
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
					if (name.equals("tag")) {
						parser.nextTag();
					} else {
						skip(parser);
					}
			}
			return new Node(id, longitude, latitude);
	}
	
	/**
	 * Binary search uses a probe node, since Node compares by id only.
	 */
	private Node findNode(int ref) {
		if(nodeList==null)
		{
			return null;
		}
		int i = Collections.binarySearch(nodeList, new Node(ref, 0, 0));
		if (i >= 0) {
			return nodeList.get(i);
		}
		return null;
	}
	
	/**
	 * Missing keys fall back to the current values; rotation is applied first, then centre and
	 * zoom.
	 */
	public void loadSavedInstanceState(Bundle savedInstanceState) {
        
        GeoPoint center = this.getMapViewPosition().getCenter();
        double lon = savedInstanceState.getDouble("sailsmap_lon", center.longitude);
        double lat = savedInstanceState.getDouble("sailsmap_lat", center.latitude);
        float level = savedInstanceState.getFloat("sailsmap_level", this.getMapViewPosition().getZoomLevel());
        float angle =  (float) savedInstanceState.getDouble("sailsmap_rot", this.getRotationAngle());
        this.setRotationAngle(angle);
        this.getMapViewPosition().setCenter(new GeoPoint(lat, lon));
        this.getMapViewPosition().setZoomLevel(level);
    }

	/**
	 * Rotation is stored normalized as a double and zoom as a float, matching the reads in
	 * loadSavedInstanceState.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		GeoPoint center = this.getMapViewPosition().getCenter();
        savedInstanceState.putDouble("sailsmap_lon", center.longitude);
        savedInstanceState.putDouble("sailsmap_lat", center.latitude);
        savedInstanceState.putDouble("sailsmap_rot", this.getRotationAngle());
        savedInstanceState.putFloat("sailsmap_level", this.getMapViewPosition().getZoomLevel());
    }
	
	/**
	 * Ordered by key alone, so a probe with a null drawable finds entries. Keys containing "ips_"
	 * are scaled to 30dp, others to 24dp, and the three-argument form to the given size.
	 */
	class IconCacheEntry implements Comparable<IconCacheEntry> {
		private Drawable drawable=null;
		final String key;

		public IconCacheEntry(String key, Drawable drawable) {
			this.key = key;
			if(drawable!=null && key.contains("ips_")){
				this.drawable = scaleIconToSize(drawable,30);
			}else
			if (drawable!=null)
				this.drawable = scaleIcon(drawable);
		}
		
		public IconCacheEntry(String key, Drawable drawable, int sizeDP) {
			this.key = key;
			if(drawable!=null)
				this.drawable = scaleIconToSize(drawable,sizeDP);
		}
		
		Drawable getDrawable2() {
			return drawable;
		}

		public int compareKey(IconCacheEntry p) {
			return this.key.compareTo(p.key);
		}
		
		@Override
		public int compareTo(IconCacheEntry another) {
			return compareKey((IconCacheEntry) another);
		}
	}
	
	static class ZoomHandler extends Handler {
		private WeakReference<MapView> viewRef = null;
		private float targetZoom;
		public int frameDelay = 10;

		
		float getTargetZoom()
		{
			return targetZoom;
		}

		ZoomHandler(MapView view) {
			viewRef = new WeakReference<MapView>(view);
		}

		/**
		 * Clamps the level; if it equals the current zoom the finish callback fires at once and no
		 * animation starts. If the view is gone a frame is still posted, and handleMessage ignores
		 * it.
		 */
		void zoomTo(float level) {
			
			if(viewRef.get()!=null) {
				float maxZoom = viewRef.get().getMapZoomControls().getMaxZoom();
				float minZoom = viewRef.get().getMapZoomControls().getMinZoom();
				if(level>maxZoom) {
					level = maxZoom;
				}
				if(level<minZoom) {
					level = minZoom;
				}
				if(level==viewRef.get().getMapViewPosition().getZoomLevel())
				{
					targetZoom=level;
					if(viewRef.get().zoomFinishCallback!=null)
					{
						viewRef.get().zoomFinishCallback.onZoomFinish();
					}
					return;
				}
					
				viewRef.get().zoomAnimating = true;
				targetZoom = level;
			}
		
			
			
			sendFrame(0);
		}

		@Override
		public void handleMessage(Message msg) {

			if(viewRef.get() == null) {
				return;
			}

			MapView view = viewRef.get();
			
			if(view.zoomAnimating == false) {
				return;
			}
			
			// Each frame moves 7% of the remaining gap, capped at 0.05, and applies log2(1 +
			// step): from 16 towards 18 the step is 0.14, capped to 0.05, adding about 0.0704.
			// Once the step is under 0.002, a gap under about 0.029, the zoom snaps to the target
			// and frames stop.
			float a = 0.07f;
			float deltaZ = targetZoom - view.getMapViewPosition().getZoomLevel();
			
			deltaZ = a * deltaZ;
			if (deltaZ > 0.05f) {
				deltaZ = 0.05f;
			}
			if (deltaZ < -0.05f) {
				deltaZ = -0.05f;
			}
			float log =  (float) (Math.log(1 + deltaZ) / Math.log(2));
			if (Math.abs(deltaZ) < 0.002f) {
				view.zoomAnimating = false;
				view.getMapViewPosition().setZoomLevel(targetZoom);
				view.redraw();
				return;
			}
			view.getMapViewPosition().setZoomLevel(view.getMapViewPosition().getZoomLevel() + log);
			
			view.redraw();
			sendFrame(frameDelay);
		}

		

		

		/**
		 * Removing pending frames first keeps a single frame chain even when a new target arrives
		 * mid-animation.
		 */
		public void sendFrame(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}
	
	interface ZoomFinishCallback
	{
		void onZoomFinish();
	}

	static class RotationHandler extends Handler {
		private WeakReference<MapView> viewRef = null;
		private float targetAngle=0;
		public int frameDelay = 10;
		public boolean animating=false;
		
		/**
		 * The first frame does nothing, since animating is still false.
		 */
		RotationHandler(MapView view) {
			view.rotateAnimationActive=true;
			viewRef = new WeakReference<MapView>(view);
			sendFrame(0);
		}
		
		public void animateRotationTo(float angle) {
			targetAngle = angle;
			animating=true;
			sendFrame(0);
		}


		@Override
		public void handleMessage(Message msg) {

			if (animating==false) return;
			if(viewRef.get() != null) {
				MapView mapView = viewRef.get();
				// Each frame moves 10% of the remaining angle: from 0 towards 90 the angle goes 9,
				// 17.1, 24.39 and so on, and snaps to the target once within 0.2 degrees.
				mapView.rotationAngle = mapView.rotationAngle*0.9f+targetAngle*0.1f;
				mapView.getOverlayController().postRotate(mapView.rotationAngle);	
				if(mapView.viewChangedCallback!=null)
					mapView.viewChangedCallback.OnRotationAngleChanged();
				if(Math.abs(mapView.rotationAngle-targetAngle)<0.2)
				{
					mapView.rotationAngle = targetAngle;
					mapView.getOverlayController().postRotate(mapView.rotationAngle);
					animating=false;
					return;
				}
				
				sendFrame(frameDelay);
				mapView.redraw();
			}
		}

		public void sendFrame(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}
	
	private static class MoveHandler extends Handler {
		private WeakReference<MapView> viewRef = null;
		private GeoPoint target;
		private int mode=0;
		private double distanceSquared = 0;
		private double smoothFactor = 0.9;
		int moveCount = 0;
		public boolean moving = false;
		static final int SMOOTH_SLOW = 0;
		static final int SMOOTH_MEDIUM = 1;
		static final int SMOOTH_FAST = 2;

		MoveHandler(MapView view) {
			viewRef = new WeakReference<MapView>(view);
		}

		/**
		 * Records the squared distance to the target as the reference for the stop test; a target
		 * equal to the current centre starts nothing.
		 */
		public void moveTo(GeoPoint point) {
			
			if(viewRef.get()!=null) {
				GeoPoint center = viewRef.get().getMapViewPosition().getCenter();
				distanceSquared = Math.pow(center.latitude-point.latitude,2)+Math.pow(center.longitude-point.longitude,2);
			}

			if(distanceSquared==0) {
				return;
			}

			target = new GeoPoint(point.latitude,point.longitude);
			moveCount = 0;
			setSmoothMode(SMOOTH_MEDIUM);
			startMoving();
		}

		/**
		 * Keeps the reference distance from the last moveTo call.
		 */
		public void moveToWithMode(GeoPoint point, int mode) {
			target = new GeoPoint(point.latitude,point.longitude);
			moveCount = 0;
			setSmoothMode(mode);
			startMoving();
		}

		/**
		 * smoothFactor is the share of the current centre kept each frame; a larger value moves
		 * more slowly.
		 */
		private void setSmoothMode(int mode) {
			switch(mode) {
			case SMOOTH_SLOW:
				smoothFactor = 0.95;
				break;
			case SMOOTH_MEDIUM:
				smoothFactor = 0.9;
				break;
			case SMOOTH_FAST:
				smoothFactor = 0.99;
				break;
			}
		}
		
		public void startMoving()
		{
			moving = true;
			sendFrame(0);
		}
		
		public void stopMoving()
		{
			moving = false;		
		}

		@Override
		public void handleMessage(Message msg) {

			MapView view = viewRef.get();
			if(!(moving)||view == null) {
				return;
			}

			

			GeoPoint currentCenter = view.getMapViewPosition().getCenter();
			// Each frame blends centre and target; at 0.9 the distance shrinks by 10% and the
			// squared distance by 19% per frame. The move ends, snapping to the target, when
			// squared distance falls below one millionth of the start, a distance under 0.1%,
			// which at 0.9 takes 66 frames of at least 10 ms.
			double latitude = smoothFactor*currentCenter.latitude+ (1-smoothFactor)*target.latitude;
			double longitude =smoothFactor*currentCenter.longitude+ (1-smoothFactor)*target.longitude;

			GeoPoint newCenter = new GeoPoint(latitude, longitude);

			view.getMapViewPosition().setCenter(newCenter);
			moving = true;
			
			double newDistanceSquared = Math.pow(newCenter.latitude-target.latitude,2)+Math.pow(newCenter.longitude-target.longitude,2);
			double ratio = newDistanceSquared/distanceSquared;
			if(ratio < 0.000001 ) {
				moving = false;
				view.getMapViewPosition().setCenter(target);
				return;
			}
			sendFrame(10);
		}

		public void sendFrame(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}
	
	/**
	 * compareTo uses only the id, so nodes with equal ids count as duplicates whatever their
	 * coordinates.
	 */
	public static class Node implements Comparable<Node> {
		public final double longitude;
		public final double latitude;
		public final int id;
		Node(int id, double longitude, double latitude) {
			this.id = id;
			this.longitude = longitude;
			this.latitude = latitude;
		}
		@Override
		public int compareTo(Node p) {
			if (this.id > p.id)
				return 1;
			if (this.id == p.id)
				return 0;
			return -1;
		}
	}
	
	/**
	 * A path that is not a directory leaves outsourcingDir null, which turns off the last step of
	 * icon lookup.
	 */
	public void setOutsourcingPath(String path) {
		outsourcingDir = new File(path);
		if (!outsourcingDir.isDirectory())
			outsourcingDir = null;
	}
	
	public void setViewChangedCallback(ViewChangedCallback viewChangedCallback) {
		this.viewChangedCallback = viewChangedCallback;
	}
	
	public void onZoomLevelChange(float zoomLevel){
	}
	
}
