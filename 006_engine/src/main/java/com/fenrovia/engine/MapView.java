/*
 * Displays a map built from regions read from OSM-style XML or GeoJSON files and styled by an XML
 * render theme, and turns touch input into panning, pinch zoom, two-finger rotation, tap, double
 * tap and long press. Loading fills regionList and renderList, both kept in sorted order so that
 * later lookups can use binary search. redrawMapItems turns the regions visible at the current
 * zoom level into polygon, polyline, label and marker items, and redraw asks the OverlayController
 * to repaint. Three Handler subclasses animate rotation, discrete zoom steps and panning by
 * reposting a message every few milliseconds. Touch handling and these handlers share the scale,
 * rotationAngle, zoomAnimating and pendingZoomSteps fields.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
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

import com.fenrovia.engine.PolygonOverlay.PaintSet;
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

public class MapView extends ViewGroup {
	/**
	 * Holds the map center and zoom level that the gestures, the animations and the loaders read
	 * and change.
	 */
	private final MapViewPosition mapViewPosition;
	private final MapZoomControls mapZoomControls;
	/**
	 * Does the actual map drawing; it is interrupted on detach and started only once, in
	 * onSizeChanged, after the first positive size arrives.
	 */
	private final OverlayController overlayController;
	/**
	 * Built in the constructor under the name "default" and put into renderList; loadMap and
	 * clearMap empty renderList, after which a style of that name exists again only if a parsed
	 * region asks for it.
	 */
	private PaintSet defaultRenderStyle;
	/**
	 * After addMapOverlay this list holds just listOverlay and textListOverlay; it is wrapped with
	 * Collections.synchronizedList.
	 */
	private final List<Overlay> mapOverlays;
	/**
	 * Receives the polygon and polyline items that redrawMapItems builds.
	 */
	private ListOverlay listOverlay = new ListOverlay();
    /**
     * Drawn by onDraw on top of the controller's output, each call receiving the current bounding
     * box, zoom level, view center and rotation angle.
     */
    private final List<Overlay> dynamicOverlays;

    private final List<Overlay> overlays;
    /**
     * Receives the region labels and the icon markers that redrawMapItems builds.
     */
    private TextListOverlay textListOverlay = new TextListOverlay();
    /**
     * Refers to listOverlay's own item list, captured when the field is initialised;
     * redrawMapItems clears and refills listOverlay through this reference.
     */
    private List<OverlayItem> overlayItems = listOverlay.getOverlayItems();
    /**
     * Stays null until setJPGOverlay receives a non-null item.
     */
    private ListOverlay jpgOverlay = null;
    private final MapProjection projection;
    /**
     * When rotationEnabled is false a two-finger twist never sets rotating; when zoomEnabled is
     * false zoomIn, zoomOut and pinch scaling all do nothing.
     */
    boolean rotationEnabled = true;
    boolean zoomEnabled = true;
    /**
     * Set once the fingers have twisted by more than 20 degrees, cleared on ACTION_UP.
     */
    private boolean rotating;
    /**
     * Counts taps for double-tap detection; a tap more than 350 ms after lastTapTime restarts the
     * count.
     */
    private int tapCount;
    private long lastTapTime;
    private boolean zoomAnimating = false; // show whether is in zoom animation
    private boolean started = false; // set when the rotation handler is created
    /**
     * A positive value queues that many zoom-in steps and a negative value queues zoom-out steps,
     * so a zoomOut while a zoom-in is queued cancels it.
     */
    private int pendingZoomSteps = 0; // zoom steps queued while a zoom animation runs
    // position of the last touch down
    private int[] downPosition = new int[2];
    /**
     * Despite its name this is rebased on every move event, so the pinch ratio is per event; zero
     * means no pinch has been measured yet.
     */
    private double initialPinchDistance;
    private boolean pinchReset = false; // reset zoom pinch
    private boolean pinching;
    private double previousPinchAngle;
    private long downTime;
    /**
     * Updated after every pan step so that each move event pans by the delta since the previous
     * event only.
     */
    private int downX;
    private int downY;
    /**
     * In degrees; it can drift outside [-180,180] during gestures and animations, and
     * getRotationAngle normalises it on the way out.
     */
    private float rotationAngle = 0;
    private boolean sizeInitialized = false;
    /**
     * Extra zoom factor drawn on top of the current zoom level; 1 means none. Pinching and
     * ZoomHandler move it toward 2 or 0.5 and reset it to 1 when a whole level is committed.
     */
    public float scale = 1;
    /**
     * Kept sorted by insertion at the index Collections.binarySearch returns; an item that
     * compares equal to one already present is not added.
     */
    public List<PolygonOverlay> regionList = new ArrayList<PolygonOverlay>();
    public List<PaintSet> renderList = new ArrayList<PaintSet>();
    /**
     * Raw list of IconEntry objects kept sorted by lower-case icon name so a name can be found
     * with binary search.
     */
    private ArrayList iconCache = new ArrayList();
    private ViewChangedCallback viewChangedCallback = null;
    private MoveHandler moveHandler = new MoveHandler(this); // move map handler
    private RotationHandler rotationHandler = new RotationHandler(this); // rotation handler
    /**
     * Sorted by node id by readOsm; readWay resolves its nd references against it.
     */
    protected List<Node> nodeList;
    /**
     * Grows to enclose every coordinate read by the loaders; withInMapBoundary and isInMap use it,
     * and null means no limit.
     */
    private BoundingBox boundingBox;
    /**
     * Called whenever rotationAngle changes through a gesture, an animation or setRotationAngle,
     * and after loadMap when the angle is not zero.
     */
    public interface ViewChangedCallback {
        void OnRotationAngleChanged();
    }
    public void setViewChangedCallback(ViewChangedCallback vcc) {
    	viewChangedCallback = vcc;
    }

	public MapView(Context context) {
		this(context, null);
	}

	/**
	 * super must run first because createRenderStyle reads getContext; addMapOverlay comes last so
	 * both list overlays exist when they are registered.
	 */
	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Keeps the child zoom controls from taking focus away from the map.
		this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		// A ViewGroup skips onDraw by default; without this the map would never be painted.
		setWillNotDraw(false);
		this.mapViewPosition = new MapViewPosition(this);

		this.mapZoomControls = new MapZoomControls(context, this);

		this.overlays = Collections.synchronizedList(new ArrayList<Overlay>());
		this.mapOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.dynamicOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
		this.projection = new MapProjection(this);
		this.overlayController = new OverlayController(this);
		defaultRenderStyle = createRenderStyle("default");
        renderList.add(defaultRenderStyle);
        addMapOverlay();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Pairs with the one-time start in onSizeChanged.
		this.overlayController.interrupt();


	}

	/**
	 * @return the MapViewPosition of this MapView.
	 */
	public MapViewPosition getMapViewPosition() {
		return this.mapViewPosition;
	}

	/**
	 * @return the BuiltInZoomControls of this MapView.
	 */
	public MapZoomControls getMapZoomControls() {
		return this.mapZoomControls;
	}

	/**
	 * @return the overlay controller of this MapView
	 */
	public OverlayController getOverlayController() {
		return this.overlayController;
	}

	/**
	 * @return the Overlays of this MapView.
	 */
	public List<Overlay> getOverlays() {
		return this.overlays;
	}

	/**
	 * @return the map Overlays of this MapView.
	 */
	public List<Overlay> getMapOverlays() {
		return this.mapOverlays;
	}
	
	/**
	 * Returns null when no item was set or after setJPGOverlay(null).
	 */
	public Overlay getJPGOverlay() {
		return this.jpgOverlay;

	}
	
	/**
	 * Keeps at most one item: a non-null argument replaces the previous content, while null drops
	 * the whole overlay instead of emptying it.
	 */
	public void setJPGOverlay(OverlayItem overlay) {
		if ( overlay != null) {
			if (this.jpgOverlay == null) {
				this.jpgOverlay = new ListOverlay();
			}
			this.jpgOverlay.getOverlayItems().clear();
			this.jpgOverlay.getOverlayItems().add(overlay);
		} else {
			this.jpgOverlay = null;
		}
	}
	
    /**
     * @return the dynamic Overlays of this MapView.
     */
    public List<Overlay> getDynamicOverlays() {
		return this.dynamicOverlays;
	}

	public Projection getProjection() {
		return this.projection;
	}

	/**
	 * Causes the view to be invalidated on the correct thread.
	 */
	public void invalidateOnUiThread() {
		// invalidate may only be called on the UI thread, so other threads go through
		// postInvalidate.
		if (AndroidUtils.currentThreadIsUiThread()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	/**
	 * Nothing happens before layout has given the view a positive size; otherwise the controller
	 * rebuilds its overlays and a repaint is requested.
	 */
	public void redraw() {
		if (this.getWidth() <= 0 || this.getHeight() <= 0) {
			return;
		}
		this.overlayController.redrawOverlays();
		invalidateOnUiThread();
	}

	/**
	 * Controls the visibility of the built-in map zoom controls.
	 * 
	 * @param showZoomControls
	 *            {@code true} if the controls should be visible, {@code false} otherwise.
	 */
	public void setBuiltInZoomControls(boolean showZoomControls) {
		this.mapZoomControls.setShowControls(showZoomControls);
	}

	/**
	 * @return get the rotation Angle [-180,180]
	 */
	public float getRotationAngle() {
		// atan2(sin, cos) maps any angle into [-180,180]: 370 becomes 10 and 190 becomes -170.
		return (float) (Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(rotationAngle)), Math.cos(Math.toRadians(rotationAngle)))));
	}
	
	/**
	 * Normalises like getRotationAngle and cancels a running rotation animation, which would
	 * otherwise keep overwriting the new value on its next tick.
	 */
	public void setRotationAngle(float angle) {
		rotationAngle = (float) (Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle)))));
		rotationHandler.animating = false;
		getOverlayController().postRotate(rotationAngle);
    	redraw();
    	if (viewChangedCallback != null) {
    		viewChangedCallback.OnRotationAngleChanged();
    	}
	}

    /**
     * Shifts the current angle by 360 so the animation takes the short way round. Current 170,
     * target -170: 170 - (-170) = 340 > 180, so the current angle becomes -190 and the map turns
     * 20 degrees rather than 340.
     */
    protected void setAnimatingToRotationAngle(float angle) {
		if (rotationAngle - angle > 180) {
    		rotationAngle -= 360;
    	} else if (rotationAngle - angle < -180) {
    		rotationAngle += 360;
    	}
    	rotationHandler.animateRotationTo(angle);
    	
    }
      
    /**
     * Clamps the level into the controls' range and subtracts the steps already queued. At level
     * 15 with one zoom-in queued and target 18, zoom = 18 - 16 = 2, so zoomIn runs twice; each
     * call either starts a ZoomHandler or adds to pendingZoomSteps.
     */
    protected void setAnimationToZoom(byte level) {
    	if (level > this.mapZoomControls.getMaxZoomLevel()) {
    		level = this.mapZoomControls.getMaxZoomLevel();
    	} else if (level < this.getMapZoomControls().getMinZoomLevel()) {
    		level = this.getMapZoomControls().getMinZoomLevel();
    	}
    	int zoom = level - (this.getMapViewPosition().getZoomLevel() + this.pendingZoomSteps);
    	while (zoom != 0) {
	    	if (zoom > 0) {
	    		this.zoomIn();
	    		zoom--;
	    	} else {
	    		this.zoomOut();
	    		zoom++;
	    	}
    	}
    	
    }
	/**
	 * Consumes every event and sorts it by masked action: down records time and position, pointer
	 * up rebases the pinch, up decides between tap, double tap, long press and the end of a pinch,
	 * and move either pinch-zooms and rotates (two or more pointers) or pans (one pointer).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent meo) {
		// cursorPos is getRotateXY's result for the first pointer and feeds taps and panning;
		// cursorPosUnrotated keeps the raw screen pixels that the pinch distance and angle are
		// measured in.
		int[] cursorPos = getRotateXY(meo.getX(), meo.getY());
        int[] cursorPosUnrotated = new int[2];
        cursorPosUnrotated[0] = (int)meo.getX();
        cursorPosUnrotated[1] = (int)meo.getY();
		int[] cursorPos2 = new int[2];
		
		if ( (meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			downTime = meo.getEventTime();
			downPosition[0] = cursorPos[0];
			downPosition[1] = cursorPos[1];
			downX = cursorPos[0];
			downY = cursorPos[1];
		}
		if ((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && meo.getPointerCount() > 1) {
			cursorPos2 = getRotateXY(meo.getX(1), meo.getY(1));
		}
		if ((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			// A tap must finish within 200 ms, move less than 20 px on each axis, and not land
			// while a zoom animation runs.
			if (meo.getEventTime() - downTime < 200 && Math.abs(cursorPos[0] - downPosition[0]) < 20
			        && Math.abs(cursorPos[1] - downPosition[1]) < 20 && !zoomAnimating) {
				if (meo.getEventTime() - lastTapTime > 350) {
					tapCount = 0;
				}
				tapCount++;
				lastTapTime = meo.getEventTime();
				// The second tap zooms in and resets tapCount, so the delayed runnable from the
				// first tap finds a count other than 1 and fires no click.
				if (tapCount >= 2) {
					zoomIn();
					tapCount=0;
				}
				final int posx = cursorPos[0];
				final int posy = cursorPos[1];
				final int posx_noconvert = cursorPosUnrotated[0];
				final int posy_noconvert = cursorPosUnrotated[1];
                // The click is held back 220 ms and fires only if no second tap came in between;
                // the Handler posts to the looper of the thread handling the touch.
                new Handler().postDelayed( new Runnable() {
                	public void run() {
                		if (tapCount == 1) {
                			tapCount = 0;
                			onClick(posx, posy);
                            onClickWithoutConvert(posx_noconvert, posy_noconvert);
                		}
                	}

                }, 220 );

			}
			// Fires on release after a hold longer than 500 ms within 20 px; it cannot overlap a
			// tap, which must be under 200 ms.
			if (meo.getEventTime() - downTime > 500 && Math.abs(cursorPos[0] - downPosition[0]) < 20
	                && Math.abs(cursorPos[1] - downPosition[1]) < 20) {
				onLongClick(cursorPos[0], cursorPos[1]);
			}
			// Leftover pinch scale beyond 1.2 or below 0.8 is finished as an animated step;
			// ZoomHandler continues from the current scale, so 1.3 animates on up to 2. Anything
			// in between springs back to 1.
			if (pinching) {
				pinching = false;
				if (scale > 1.2) {
					zoomIn();
				} else if (scale < 0.8) {
					zoomOut();
				} else {
					scale = 1;
		    	}
			}
			rotating = false;
		}
		// Makes the next two-finger move take fresh baselines, so a change in the set of fingers
		// causes no jump in scale or angle.
		if ((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			this.pinchReset = true;
		}
		
		if ((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE ) {
			if (meo.getPointerCount() != 1) {
				// rotation support on 2 points and above
				pinching = true;
				cursorPos2[0] = (int) meo.getX(1);
				cursorPos2[1] = (int) meo.getY(1);
				// Distance in pixels and angle in radians between pointers 0 and 1, both in raw
				// screen coordinates.
				double pinchDistance = Math.pow((cursorPosUnrotated[0] - cursorPos2[0]) * (cursorPosUnrotated[0] - cursorPos2[0]) + (cursorPosUnrotated[1] - cursorPos2[1])
				        * (cursorPosUnrotated[1] - cursorPos2[1]), 0.5);
				double pinchAngle = Math.atan2(cursorPosUnrotated[1] - cursorPos2[1], cursorPosUnrotated[0] - cursorPos2[0]);
				// if pinch reset or initial, calculate the first point distance
				if (pinchReset || initialPinchDistance == 0) {
					initialPinchDistance = pinchDistance;
					previousPinchAngle = pinchAngle;
					pinchReset = false;
				}
				// Until rotation starts, previousPinchAngle stays at its baseline, so this
				// measures the total twist; crossing 20 degrees rebases it, and the map then turns
				// by later changes only, not by the first 20 degrees.
				if (Math.abs(Math.toDegrees(pinchAngle - previousPinchAngle)) > 20) {
					// the finger angle changed by more than 20 degrees: start rotating the map
					if (rotationEnabled) {
						rotating = true;
					}
					previousPinchAngle = pinchAngle;
				}
				if (rotating) {
					// Adds just the change since the previous event, because previousPinchAngle is
					// rebased right after.
					rotationAngle += Math.toDegrees(pinchAngle - previousPinchAngle);
				    getOverlayController().postRotate(rotationAngle);
				    if (viewChangedCallback != null) {
				    	viewChangedCallback.OnRotationAngleChanged();
						onRotate();
				    }
					previousPinchAngle = pinchAngle;
				}
				// scale only while that does not go past the max or min zoom level
				if ((this.getMapViewPosition().getZoomLevel() != this.mapZoomControls.getMaxZoomLevel() || pinchDistance / initialPinchDistance < 1
				        || scale <= 1) && (this.getMapViewPosition().getZoomLevel() != this.getMapZoomControls().getMinZoomLevel()
				        || pinchDistance / initialPinchDistance > 1 || scale >= 1)) {
					if (zoomEnabled)
					scale *= (float) (pinchDistance / initialPinchDistance);
				}
				// At the limiting levels any scale past 1 in the blocked direction is dropped.
				if (this.getMapViewPosition().getZoomLevel() == this.mapZoomControls.getMaxZoomLevel() && scale > 1
				        || this.getMapViewPosition().getZoomLevel() == this.getMapZoomControls().getMinZoomLevel() && scale < 1) {
					scale = 1;
				}
				// Halving the finger distance commits one zoom-out level at once, without
				// animation; the early return skips redraw because redrawMapItems already ends
				// with one.
				if (scale < 0.5) {
					this.scale = 1;
					getMapViewPosition().setZoomLevel((byte) (this.getMapViewPosition().getZoomLevel() - 1));
					redrawMapItems();
					// reset initialPinchDistance
					initialPinchDistance = pinchDistance;
					return true;

				} else if (scale > 2) {
					this.scale = 1;
					getMapViewPosition().setZoomLevel((byte) (this.getMapViewPosition().getZoomLevel() + 1));
					redrawMapItems();
					// reset initialPinchDistance
					initialPinchDistance = pinchDistance;
					return true;

				}
				// Rebasing here is what keeps the ratio above per event.
				initialPinchDistance = pinchDistance;
				redraw();
				return true;
			}
			
			// pinching stays true until ACTION_UP, so lifting one finger of a pinch does not start
			// a pan.
			if (!pinching) {
				// The new center is the pixel at the view center minus the finger's movement.
				// Dragging 30 px to the right gives moveX = width/2 - 30, so the point 30 px left
				// of center becomes the center and the content follows the finger.
				int moveX = getWidth() / 2 - (cursorPos[0] - downX);
				int moveY = getHeight() / 2 - (cursorPos[1] - downY);
				moveHandler.animating = false;
				// A manual drag stops any running move animation, and the new center is clamped
				// into boundingBox.
				getMapViewPosition().setCenter(withInMapBoundary(this.getProjection().fromPixels(moveX, moveY)));
				downX = cursorPos[0];
				downY = cursorPos[1];
				onMove(cursorPos[0], cursorPos[1]);
			}

		}
		return true;
	}
	
	/**
	 * Hook called after each single-finger pan step with the current touch position.
	 */
	protected void onMove(int posX, int posY) {
		
	}
	/**
	 * Hook called during a two-finger rotation, but only while a ViewChangedCallback is set.
	 */
	protected void onRotate() {
		
	}
    /**
     * Hook for a confirmed single tap, given the raw screen coordinates; it runs right after
     * onClick.
     */
    protected void onClickWithoutConvert(int posX, int posY) {
		
	}
	/**
	 * Receives the getRotateXY coordinates of a confirmed single tap, 220 ms after release.
	 */
	protected void onClick(int posX, int posY) {
		// override this method for easy control
	}
	
	/**
	 * Receives the getRotateXY coordinates at release of a press held longer than 500 ms.
	 */
	protected void onLongClick(int posX, int posY) {
		// override this method for easy control
	}
	/**
	 * loadMap resets the box for XML maps; GeoJSON points extend whatever box already exists.
	 */
	public void getRidOfMapBoundary() {
		boundingBox = null;
	}
	/**
	 * Clamps latitude and longitude independently: with latitudes 10..20, a point at 25 comes back
	 * at 20 while its longitude is unchanged.
	 */
	public GeoPoint withInMapBoundary(GeoPoint gp) {
		if (boundingBox == null) return gp;
		double lat = gp.latitude;
		double lng = gp.longitude;
		lat = lat < boundingBox.minLatitude? boundingBox.minLatitude: lat;
		lat = lat > boundingBox.maxLatitude? boundingBox.maxLatitude: lat;
		lng = lng < boundingBox.minLongitude? boundingBox.minLongitude: lng;
		lng = lng > boundingBox.maxLongitude? boundingBox.maxLongitude: lng;
		return new GeoPoint(lat,lng);
	}
	/**
	 * The comparisons are strict, so a point exactly on the edge counts as outside.
	 */
	public boolean isInMap(GeoPoint gp) {
		if (boundingBox == null) return true;
		if (gp.latitude > boundingBox.minLatitude && gp.latitude < boundingBox.maxLatitude
		        && gp.longitude > boundingBox.minLongitude && gp.longitude < boundingBox.maxLongitude )
			return true;
		return false;
	}
    /**
     * Does nothing at the maximum level; otherwise it starts a ZoomHandler, which keeps itself
     * alive through its queued messages, or queues one more step if an animation is running.
     */
    protected void zoomIn() {
    	if (!zoomEnabled) return;
    	// check if current map has already been fully zoomed.
    	if (this.getMapViewPosition().getZoomLevel() == this.getMapZoomControls().getMaxZoomLevel()) return;
    	if (!zoomAnimating) {
    		new ZoomHandler(this, true);
    	} else {
    		pendingZoomSteps++;
    	}
    }

    /**
     * Mirror of zoomIn; queueing decrements pendingZoomSteps, which cancels a queued zoom-in
     * first.
     */
    protected void zoomOut() {
    	if (!zoomEnabled) return;
    	// check if current map has already been fully zoomed out.
    	if (this.getMapViewPosition().getZoomLevel() == this.getMapZoomControls().getMinZoomLevel()) return;
    	if (!zoomAnimating) {
    		new ZoomHandler(this, false);
    	} else {
    		pendingZoomSteps--;
    	}
    }

    protected void setAnimationMoveMapTo(GeoPoint geoPoint) {
    	moveHandler.animateTo(geoPoint);
    }
    
    protected boolean isInMoveAnimimation() {
    	return moveHandler.animating;
    }
    /**
     * The handler's next message sees the cleared flag and stops without reposting.
     */
    public void stopAnimation() {
    	moveHandler.animating = false;
    }
    
    // the whole map view are drawn here
	@Override
	protected void onDraw(Canvas canvas) {
		// Pivoting on the view center makes a pinch or zoom animation scale around the middle of
		// the screen; the controller's output and the dynamic overlays are both drawn under this
		// transform.
		canvas.scale(this.scale, this.scale, getWidth()/2, getHeight()/2);
		this.overlayController.draw(canvas);

		if ( this.dynamicOverlays != null) {
			MapPosition pos = this.getMapViewPosition().getMapPosition();
			BoundingBox bb = this.getMapViewPosition().getBoundingBox();
	    	int centerX = this.getWidth()/2;
	    	int centerY = this.getHeight()/2;
	        for (Overlay oi: this.dynamicOverlays) {
	        	oi.draw(bb, pos.zoomLevel, canvas, 1, centerX, centerY, this.rotationAngle);
	        } 
		}
		

	}

	/**
	 * Only the zoom controls are laid out; the map itself paints the whole view.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		this.mapZoomControls.layoutControls(changed, left, top, right, bottom);
	}

	/**
	 * The spec modes are ignored, so the view always takes the full size offered, or the controls'
	 * size if that is larger.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.mapZoomControls.measureControls(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), MeasureSpec
		        .makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
		setMeasuredDimension(Math.max(MeasureSpec.getSize(widthMeasureSpec), this.mapZoomControls.getControlsWidth()), Math.max(MeasureSpec.getSize(heightMeasureSpec),
		        this.mapZoomControls.getControlsHeight()));
	}

	/**
	 * Zero sizes are ignored; the first positive size starts the overlay controller, exactly once,
	 * and every positive size redraws.
	 */
	synchronized protected void onSizeChanged(int w, int h, int ow, int oh) {
		if (w <= 0 || h <= 0) {
			return;
		}
		this.overlayController.onSizeChanged();
		if (!sizeInitialized) {
        	this.overlayController.start();
        	sizeInitialized = true;        	
        }
		redraw();
	}




	final byte getMaxZoomLevel() {
		return this.mapZoomControls.getMaxZoomLevel();
	}
	/**
	 * Holds only a WeakReference, so pending messages do not keep a discarded view alive. The
	 * message posted by the constructor returns at once because animating starts false.
	 */
	final static class RotationHandler extends Handler {
		private boolean smoothing = true;
		private int delay = 10;
        public boolean animating = false;
        private float targetAngle = 0;
        private WeakReference<MapView> view;
		RotationHandler(MapView view) {
			view.started = true;
			this.view = new WeakReference<MapView>(view);
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 0);
		}

    	/**
    	 * Replaces any tick already queued, so a new target takes effect straight away.
    	 */
    	public final void animateRotationTo(float angle) {
    		
    		targetAngle = angle;
    		animating = true;
    		removeMessages(0);
    		sendMessageDelayed(obtainMessage(0), 0);
    	}
		/**
		 * Each tick moves 10% of the remaining way, every 10 ms: 0 toward 90 goes 9, 17.1, 24.4
		 * and so on. It snaps to the target once within 0.2 degrees, about 58 ticks for a
		 * 90-degree turn.
		 */
		@Override
		public final void handleMessage(Message msg) {
			if (!animating) {
				return;
			}
            if (this.view.get() != null) {
            	MapView view = this.view.get();
            	view.rotationAngle = view.rotationAngle * 0.9f + targetAngle * 0.1f;
			    view.getOverlayController().postRotate(view.rotationAngle);
			    if (view.viewChangedCallback != null) {
			    	view.viewChangedCallback.OnRotationAngleChanged();
			    }
	    		if (Math.abs(view.rotationAngle - targetAngle) < 0.2) {
	    			view.rotationAngle = targetAngle;
	    			view.getOverlayController().postRotate(view.rotationAngle);
	    			animating = false;
	    			return;
	    		}
	    		removeMessages(0);
	            sendMessageDelayed(obtainMessage(0), delay);
	            view.redraw();
            }
		}

	}

	/**
	 * Animates scale toward 2 for a zoom in or 0.5 for a zoom out, then commits one level, resets
	 * scale to 1 and carries on with any queued steps. Constructing it starts the animation.
	 */
	final static class ZoomHandler extends Handler {
		private boolean smooth = true;
		private int delay = 10;
		private float targetScale;
		private boolean zoomingIn;
		private WeakReference<MapView> view;
		ZoomHandler(MapView view, boolean zoomingIn) {
			view.zoomAnimating = true;
			this.view = new WeakReference<MapView>(view);
			this.zoomingIn = zoomingIn;
			if (this.zoomingIn) {
				this.targetScale = 2f;
			} else {
				this.targetScale = 0.5f;
			}
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 0);
		}

		/**
		 * Zooming in steps up 0.08 per 10 ms tick: from 1.0 it reaches 1.96 after 12 ticks and
		 * 2.04 on the 13th, which crosses the target and commits the level. Zooming out steps down
		 * 0.05, roughly 10 ticks.
		 */
		@Override
		public final void handleMessage(Message msg) {
            if (this.view.get() != null) {
            	MapView view = this.view.get();
		        float diff = targetScale - view.scale;
		        // When scale already equals the target this branch steps down, and the crossing
		        // test then stays false.
		        if (targetScale > view.scale) {
		        	view.scale += 0.08f;
		        } else {
		        	view.scale -= 0.05f;
		        }
		        // A change of sign in the remaining difference between before and after the step
		        // means the target was crossed.
		        if (diff > 0 && targetScale - view.scale < 0 || diff < 0 && targetScale - view.scale > 0) {
		        	view.scale = 1;
		        	if (zoomingIn) {
		        		view.getMapViewPosition().setZoomLevel((byte) (view.getMapViewPosition().getZoomLevel() + 1));
		        	} else {
		        		view.getMapViewPosition().setZoomLevel((byte) (view.getMapViewPosition().getZoomLevel() - 1));
		        	}
		        	view.redrawMapItems();
		        	// With nothing queued the flag is cleared and the chain ends; redrawMapItems
		        	// has already redrawn.
		        	if (view.pendingZoomSteps == 0) {
		        		view.zoomAnimating = false;
		        		return;
		        	} else if (view.pendingZoomSteps > 0) {
		        		targetScale = 2f;					        		
		        		zoomingIn = true;
		        		view.pendingZoomSteps--;
		        	} else {
		        		targetScale = 0.5f;
		        		zoomingIn = false;
		        		view.pendingZoomSteps++;
		        	}
		        	removeMessages(0);
		            sendMessageDelayed(obtainMessage(0), delay);
		        } else {
		        	removeMessages(0);
		            sendMessageDelayed(obtainMessage(0), delay);
		        }
		        	
                view.redraw();

            }
        }
	}

	/**
	 * Pans the center toward a target by easing in latitude and longitude, one tick every 10 ms;
	 * it shares the animating flag with touch panning and stopAnimation, which both cancel it.
	 */
	final static class MoveHandler extends Handler {
		private GeoPoint target;
		private int delay = 0;
		public boolean animating = false;
		private int ignored = 0;
		private double easing = 0.9;
		private double initialDistance = 0;
		
		private WeakReference<MapView> view;
		MoveHandler(MapView view) {
			this.view = new WeakReference<MapView>(view);
		}

		/**
		 * initialDistance is the squared distance in degrees; a target equal to the current center
		 * starts no animation.
		 */
		public final void animateTo(GeoPoint geoPoint) {
			MapView view = this.view.get();
			if (view != null) {
				GeoPoint now = view.getMapViewPosition().getCenter();
				initialDistance = Math.pow((now.latitude - geoPoint.latitude), 2) +
						Math.pow((now.longitude - geoPoint.longitude), 2);				
			}
			if (initialDistance == 0) return;
			
			target = new GeoPoint(geoPoint.latitude, geoPoint.longitude);
			delay = 0;
			easing = 0.95;
			animating = true;
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 0);
		}

		@Override
		public final void handleMessage(Message msg) {
			MapView view = this.view.get();
			if (!animating || view == null) {
				return;
			}
			GeoPoint now = view.getMapViewPosition().getCenter();
			// Keeps 95% of the current position and moves 5% toward the target each tick, straight
			// in degree space; this center is not passed through withInMapBoundary.
			GeoPoint newPoint = new GeoPoint(now.latitude * easing + target.latitude * (1- easing), 
					now.longitude * easing + target.longitude * (1- easing));
			view.getMapViewPosition().setCenter(newPoint);

			animating = true;
			double distance;
			distance = Math.pow((newPoint.latitude - target.latitude), 2) +
					Math.pow((newPoint.longitude - target.longitude), 2);
			// A squared-distance ratio under 1e-6 means the remaining distance is under 0.001 of
			// the start, which 0.95 per tick reaches after about 135 ticks; the center then snaps
			// to the target.
			if (distance / initialDistance < 0.000001) {
				animating = false;
				view.getMapViewPosition().setCenter(target);
				return;
			}
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 10);
		}

	}
    /**
     * Clearing first means repeated calls never register the two list overlays twice.
     */
    public void addMapOverlay() {
    	getMapOverlays().clear();
    	this.getMapOverlays().add(listOverlay);
    	this.getMapOverlays().add(this.textListOverlay);
    }
	/**
	 * Reads the remaining bytes of the stream into a buffer sized by available(), decodes it as
	 * UTF-8, and inserts each feature at its sorted place in regionList. A JSON error stops the
	 * loop, and features already inserted stay.
	 */
	private void parseGeoJson(FileInputStream fis)
    {
    	int size;
    	String s;
		try {
			size = fis.available();
			byte[] buffer = new byte[size];
	        fis.read(buffer);
	        fis.close();
	        s = new String(buffer, "UTF-8");
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
       
        JSONObject root;
        JSONArray features_array = null;
		try {
			root = new JSONObject(s);
			features_array = root.getJSONArray("features");
	    	if (features_array == null) return;
	        for (int i = 0; i < features_array.length(); i++) {
	        	int position;
	        	PolygonOverlay item = this.parseFeature(features_array.getJSONObject(i));
				// A feature comparing equal to one already in regionList is dropped.
				if ((position = Collections.binarySearch(regionList, item)) < 0) {
					regionList.add(-position - 1, item);
	            }
	        }
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
    }
    
	/**
	 * Copies each recognised property into the PolygonOverlay field the code pairs it with; absent
	 * or JSON-null properties leave the field at its default. Numbers and booleans arrive as
	 * strings and are parsed here.
	 */
	private PolygonOverlay parseFeature(JSONObject feature) throws JSONException
    {
    	PolygonOverlay polygonOverlay = new PolygonOverlay();
    	ArrayList<GeoPoint> geoPointList = new ArrayList<GeoPoint>();
    	String iconId = null;
    	polygonOverlay.title = "";
    	String renderName = "default";
    	JSONObject properties = feature.getJSONObject("properties");
    	if (properties != null) {
    		if (!properties.isNull("label")) {
    			polygonOverlay.title = properties.getString("label");
    		}   		
    		if (!properties.isNull("chinese_t")) {
    			polygonOverlay.snippet = properties.getString("chinese_t");
    		}
    		if (!properties.isNull("chinese_s")) {
    			polygonOverlay.description = properties.getString("chinese_s");
    		}
    		if (!properties.isNull("english")) {
    			polygonOverlay.url = properties.getString("english");
    		}
    		if (!properties.isNull("japanese")) {
    			polygonOverlay.label = properties.getString("japanese");
    		}
    		if (!properties.isNull("type")) {
    			polygonOverlay.category = properties.getString("type");
    		}
    		if (!properties.isNull("subtype")) {
    			polygonOverlay.group = properties.getString("subtype");
    		}
    		if (!properties.isNull("icon_sails")) {
    			iconId = properties.getString("icon_sails");
    		}
    		if (!properties.isNull("stack")) {
    			polygonOverlay.rank = Integer.parseInt(properties.getString("stack"));
    		}
    		// The int is cast to byte, so "300" becomes 44.
    		if (!properties.isNull("level")) {
    			polygonOverlay.style = (byte) Integer.parseInt(properties.getString("level"));
    		}
    		if (!properties.isNull("show_label")) {
    			polygonOverlay.selected = Boolean.parseBoolean(properties.getString("show_label"));
    		}
    		if (!properties.isNull("show_region")) {
    			polygonOverlay.clickable = Boolean.parseBoolean(properties.getString("show_region"));
    		}
    		if (!properties.isNull("navi")) {
    			polygonOverlay.highlighted = Boolean.parseBoolean(properties.getString("navi"));
    		}
    		if (!properties.isNull("errordistance")) {
    			polygonOverlay.scale = Double.parseDouble(properties.getString("errordistance"));
    		} 
    		if (!properties.isNull("trilateration")) {
    			polygonOverlay.dirty = Boolean.parseBoolean(properties.getString("trilateration"));
    		}
    		if (!properties.isNull("render")) {
    			renderName = properties.getString("render");
    		}   	
    		// Whitespace is removed before splitting, so "3, 7" gives 3 and 7; an empty or
    		// non-numeric entry throws NumberFormatException, which the JSONException handlers do
    		// not catch.
    		if (!properties.isNull("goto")) {
    			String gotoId = properties.getString("goto");
    			gotoId = gotoId.replaceAll("\\s", "");
    			String list[] = gotoId.split(",");
    			for (String id: list) {
    				polygonOverlay.markers.add(Integer.parseInt(id));
    			}
    		}   		
    	}
    	JSONObject geometry = feature.getJSONObject("geometry");
    	if (geometry != null) {
    		// Only LineString geometry gives points; a feature of any other type keeps an empty
    		// point list.
    		if (geometry.get("type") != null && geometry.getString("type").equals("LineString")) {
    			JSONArray coordinates = geometry.getJSONArray("coordinates");
    			if (coordinates != null) {
	    			for (int i = 0; i < coordinates.length(); i++) {
	    				JSONArray px = coordinates.getJSONArray(i);
	    				// GeoJSON order is [longitude, latitude]; positions with a third value are
	    				// skipped.
	    				if (px != null && px.length() == 2) {
	    					double lng = px.getDouble(0);
	    					double lat = px.getDouble(1);
					        // Widens the map box to this point: latitudes 10..20 and a point at 25
					        // give 10..25.
					        if (boundingBox != null) {
					        	double minLat = boundingBox.minLatitude;
					        	double maxLat = boundingBox.maxLatitude;
					        	double minLng = boundingBox.minLongitude;
					        	double maxLng = boundingBox.maxLongitude;
					        	minLat = lat < boundingBox.minLatitude? lat: minLat;
					        	maxLat = lat > boundingBox.maxLatitude? lat: maxLat;
					        	minLng = lng < boundingBox.minLongitude? lng: minLng;
					        	maxLng = lng > boundingBox.maxLongitude? lng: maxLng;
					        	boundingBox = new BoundingBox(minLat, minLng, maxLat, maxLng);
					        } else {
					        	boundingBox = new BoundingBox(lat, lng, lat, lng);
					        }
	    					geoPointList.add(new GeoPoint(lat, lng));
	    				}
	    			}
    			}
    		} 
    	}
    	// Icons are looked up by lower-case name; on a miss "<name>.png" is loaded relative to
    	// IconPatterns, scaled to 24 dp and inserted at its sorted place. A missing resource
    	// caches nothing, so later regions try the load again.
    	if ( iconId != null) {
			int position = Collections.binarySearch(this.iconCache, new IconEntry(iconId.toLowerCase(), null));
			if (position >= 0) {
				 polygonOverlay.icon = ((IconEntry)this.iconCache.get(position)).getDrawable();
			} else {
				ClassLoader loader = IconPatterns.class.getClassLoader();
				InputStream iStr = IconPatterns.class.getResourceAsStream(iconId.toLowerCase() + ".png");
				if (iStr != null) {
			    	Drawable drawable = Drawable.createFromStream(iStr, null);
			    	IconEntry icon = new IconEntry(iconId.toLowerCase(), drawable);
			    	position = -position -1;
					this.iconCache.add(position, icon);
			    	polygonOverlay.icon = icon.getDrawable();
				}
			}
    	}
    	// A probe PaintSet carrying only the name is searched for; on a miss a default-looking
    	// style under that name is inserted, so later regions with the same name share one object.
    	PaintSet render = new PaintSet();
    	render.name = renderName;
    	int position;
        if ((position = Collections.binarySearch(this.renderList, render)) < 0) {
        	render = createRenderStyle(renderName);
        	this.renderList.add(-position-1, render);
        } else {
        	render = this.renderList.get(position);
        }
    	polygonOverlay.setPaintSet(render);
    	
    	polygonOverlay.setPoints(geoPointList);

    	return polygonOverlay;

    }
	/**
	 * Centers on the data box, then searches from zoom 21 downward for the first level whose view
	 * strictly contains the box. If that is 17, the bound is set to 16 and the zoom to 17; if no
	 * level fits, the loop ends at -1, the bound becomes 0 and the zoom 1.
	 */
	protected void autoSetMapZoomAndView() {
		if (boundingBox == null) return;
		if (this.getWidth() == 0 || this.getHeight() == 0) return;
		BoundingBox nowBox;
		this.getMapViewPosition().setCenter(boundingBox.getCenterPoint()); 
		int i = 21;
		for( ; i>=0; i--) {
		    nowBox = this.getMapViewPosition().getBoundingBox((byte)i);
		    if (boundingBox.minLatitude > nowBox.minLatitude && boundingBox.maxLatitude < nowBox.maxLatitude && 
			    	boundingBox.minLongitude > nowBox.minLongitude && boundingBox.maxLongitude < nowBox.maxLongitude)
			    break;
		}
		byte zoom = (byte) (i - 1);
		if (zoom < 0) zoom = 0;
		this.getMapZoomControls().setZoomLevelBound(zoom);
		this.getMapViewPosition().setZoomLevel((byte) (zoom + 1) );
	}
	/**
	 * Animates to the center of the points' box and zooms one level below the first level, counted
	 * down from 21, whose view around that center strictly contains the box; a fit at 16 animates
	 * to 15. An empty list or an unmeasured view does nothing.
	 */
	protected void autoSetMapZoomAndView(List<GeoPoint> geoPointList) {
		if (this.getWidth() == 0 || this.getHeight() == 0) return;
		if (geoPointList.size() == 0) return;
        double maxLat, minLat, maxLng, minLng;
		maxLat = minLat = geoPointList.get(0).latitude; 
		maxLng = minLng = geoPointList.get(0).longitude;
		for (GeoPoint gp: geoPointList) {
			if (gp.latitude > maxLat) 
				maxLat = gp.latitude;
			if (gp.latitude < minLat)
				minLat = gp.latitude;		
			if (gp.longitude > maxLng)
				maxLng = gp.longitude;
			if (gp.longitude < minLng)
				minLng = gp.longitude;
		}
		// bounding box of all the points
		BoundingBox boundingBox = new BoundingBox(minLat, minLng, maxLat, maxLng);
		this.setAnimationMoveMapTo(boundingBox.getCenterPoint());
		// find the highest zoom level whose view contains the whole box
		BoundingBox nowBox;
		int i = 21;
		for( ; i>=0; i--) {
		    nowBox = this.getMapViewPosition().getBoundingBox(boundingBox.getCenterPoint().latitude,
		    		boundingBox.getCenterPoint().longitude, (byte)i);
		    if (boundingBox.minLatitude > nowBox.minLatitude && boundingBox.maxLatitude < nowBox.maxLatitude && 
			    	boundingBox.minLongitude > nowBox.minLongitude && boundingBox.maxLongitude < nowBox.maxLongitude)
			    break;
		}
		byte zoom = (byte) (i - 1);
		if (zoom < 0) zoom = 0;
		this.setAnimationToZoom(zoom);
	}
    /**
     * renderList is emptied too, so styles are only re-created as later parses ask for them by
     * name.
     */
    public void clearMap()
    {
        renderList.clear();
    	regionList.clear();
        redrawMapItems();  		
    }
	/**
	 * The theme is read first so that map regions find their styles by name. A missing or broken
	 * file is printed and skipped; without a theme every region gets a default-looking style under
	 * its own name.
	 */
	final void loadMap(File mapFile, File renderTheme) {
		
		// render theme read
		try { 
			this.renderList.clear();
		    FileInputStream fis = new FileInputStream(renderTheme);  
		    InputStreamReader isr = new InputStreamReader(fis);   
		    XmlPullParser parser = Xml.newPullParser();  
		    
		    try {
		       parser.setInput(isr);  
		       parser.nextTag();  
		       readRenderTheme(parser);  
		    } catch (XmlPullParserException e) {  
		       e.printStackTrace();  
		       Log.d("XML", "XML file read error!");  
		    } catch (IOException e) {  
		       e.printStackTrace();  
		    }
		} catch (FileNotFoundException e) {
			e.printStackTrace();  
		} 
		
		// map file read 
		try { 
			this.regionList.clear();
		    FileInputStream fis = new FileInputStream(mapFile);  
		    // The format is chosen by filename: any name containing ".json" is parsed as GeoJSON
		    // and everything else as OSM XML.
		    if (mapFile.getName().contains(".json")) {
		    	parseGeoJson(fis);
		    	
		    } else {
			    // Only the XML path resets the box and then fits the view to the loaded data.
			    boundingBox = null;
			    InputStreamReader isr = new InputStreamReader(fis);   
			    XmlPullParser parser = Xml.newPullParser();  
			    
			    try {
			       parser.setInput(isr);  
			       parser.nextTag();  
			       readOsm(parser);  
			       autoSetMapZoomAndView();
			    } catch (XmlPullParserException e) {  
			       e.printStackTrace();  
			    } catch (IOException e) {  
			       e.printStackTrace();  
			    }	
		    }
			redrawMapItems();
		} catch (FileNotFoundException e) {
			e.printStackTrace();  
		}    
		if (rotationAngle != 0 && viewChangedCallback != null) {
			viewChangedCallback.OnRotationAngleChanged();
		}
	}
	/**
	 * Rebuilds every overlay item from regionList. A shape appears when its style's alignment is
	 * at most the current zoom and the region is clickable: alignment 17 hides it at zoom 16 and
	 * shows it at 17. isPolygon picks a filled Polygon or a stroked Polyline.
	 */
	protected void redrawMapItems() {
    	this.overlayItems.clear();
		for (PolygonOverlay region: regionList) {
			if (region.getPaintSet().alignment <= this.getMapViewPosition().getZoomLevel() &&
					region.clickable) {

	    		PolygonalChain chain = new PolygonalChain(region.getPoints());
	    		ArrayList chainList = new ArrayList();
	    		chainList.add(chain);
	    		if (region.isPolygon()) {
	    			this.overlayItems.add(new Polygon(chainList, region.getPaintSet().fill, region.getPaintSet().stroke));
	    			continue;
	    		}
	    		this.overlayItems.add(new Polyline(chain, region.getPaintSet().stroke));
			}

	    }
		
    	// Labels use the style's anchor level and the region's selected flag, and are placed at
    	// the region center.
    	this.textListOverlay.getOverlayItems().clear();
		for (PolygonOverlay region: regionList) {
			if (region.getPaintSet().anchor <= this.getMapViewPosition().getZoomLevel() &&
					region.selected) {
				TextOverlay textOverlay = new TextOverlay(new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude()) ,region.title, region.getPaintSet().text, region.getPaintSet().shadow);	
				this.textListOverlay.getOverlayItems().add(textOverlay);
			}
		} 
		// Icon markers use the same alignment threshold as shapes but ignore clickable, and are
		// anchored at the bottom center of the icon.
		for (PolygonOverlay region: regionList) {
			if (region.icon != null && region.getPaintSet().alignment <= this.getMapViewPosition().getZoomLevel()) {
				Marker marker = new Marker((new GeoPoint(region.getCenterLatitude(), region.getCenterLongitude())), 
						Marker.boundCenterBottom(region.icon)); 
				this.textListOverlay.getOverlayItems().add(marker);
			}
		}
		redraw();
    }
	
	/**
	 * Fixed look for styles the theme does not define: a blue fill at alpha 20 of 255, a 5-pixel
	 * stroke at alpha 20, and dark gray labels over a 5-pixel white outline in the shadow paint.
	 */
	private PaintSet createRenderStyle(String name)
	{
		// internal theme
		Paint lightGreenFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightGreenFill.setStyle(Paint.Style.FILL);
        lightGreenFill.setColor(Color.BLUE);
        lightGreenFill.setAlpha(20);
        lightGreenFill.setStrokeWidth(5);
        lightGreenFill.setStrokeJoin(Paint.Join.ROUND);
        
        Paint greenStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenStroke.setStyle(Paint.Style.STROKE);
        greenStroke.setColor(Color.green(255));
        greenStroke.setAlpha(20);
        greenStroke.setStrokeWidth(5);
        greenStroke.setStrokeJoin(Paint.Join.ROUND);
        
        // 14 dp rounded to pixels: at density 2, 14 * 2 + 0.5 = 28.5, truncated to 28.
        int textSize = (int)((14) * this.getContext().getResources().getDisplayMetrics().density + 0.5f);;
        Paint errorStroke = new Paint(Paint.ANTI_ALIAS_FLAG); // Paint.ANTI_ALIAS_FLAG
        errorStroke.setColor(Color.DKGRAY);
        errorStroke.setStyle(Paint.Style.FILL);
        errorStroke.setTextSize(textSize);  
        errorStroke.setTextAlign(Align.CENTER);
        errorStroke.setAlpha(255);
        errorStroke.setStrokeWidth(1);

        Paint errorFill = new Paint(Paint.ANTI_ALIAS_FLAG); // Paint.ANTI_ALIAS_FLAG
        errorFill.setColor(Color.WHITE);
        errorFill.setTextSize(textSize);  
        errorFill.setTextAlign(Align.CENTER);
        errorFill.setStyle(Paint.Style.STROKE);
        errorFill.setAlpha(255);
        errorFill.setStrokeWidth(5);
        errorStroke.setStrokeJoin(Paint.Join.ROUND);
        
        PaintSet paintSet = new PaintSet();
        paintSet.stroke = greenStroke;
        paintSet.fill = lightGreenFill;
        paintSet.text = errorStroke;
        paintSet.shadow = errorFill;
        paintSet.name = name;
		return paintSet;
	}
	/**
	 * Expects an <osm> root and reads only its direct children. Nodes must come before the ways
	 * that use them, since readWay resolves references against nodeList as it stands at that
	 * point. Other elements are skipped whole.
	 */
	private List<Node> readOsm(XmlPullParser parser) throws XmlPullParserException, IOException {  
        nodeList = new ArrayList<Node>();  
        parser.require(XmlPullParser.START_TAG, "", "osm");  
        while (parser.next() != XmlPullParser.END_TAG) {  
        	
            if (parser.getEventType() != XmlPullParser.START_TAG) {  
                continue;  
            }  
            String name = parser.getName();  
            // Starts by looking for the entry tag  
            if (name.equals("node")) {  
            	Node node = readNode(parser);
            	int position;
            	// Nodes sort by id; a repeated id keeps the first node.
            	if (node != null && (position = Collections.binarySearch(this.nodeList, node)) < 0) {
	            	nodeList.add(-position-1, node);
            	}
            } else if (name.equals("way")) {  
            	PolygonOverlay item = readWay(parser);
            	int position;
            	if ((position = Collections.binarySearch(this.regionList, item)) < 0) {
	            	regionList.add(-position-1, item);
            	}
            } else {  
                skip(parser);  
            }  
        }  
        return nodeList;  
    }  
	
	/**
	 * Expects a <rendertheme> root; each <render> child becomes a PaintSet inserted at its sorted
	 * place, and one comparing equal to an existing entry is dropped.
	 */
	private void readRenderTheme(XmlPullParser parser) throws XmlPullParserException, IOException {  
        nodeList = new ArrayList<Node>();  
        parser.require(XmlPullParser.START_TAG, "", "rendertheme");  
        while (parser.next() != XmlPullParser.END_TAG) {  
            if (parser.getEventType() != XmlPullParser.START_TAG) {  
                continue;  
            }  
            String name = parser.getName();  
            // Starts by looking for the entry tag  
            if (name.equals("render")) {  
            	PaintSet render = readRender(parser);
            	int position;
            	if ((position = Collections.binarySearch(this.renderList, render)) < 0) {
	            	this.renderList.add(-position-1, render);
            	}
            } else {  
                skip(parser);  
            }  
        }  
        return;  
    }  
	  
	/*
	 * Skips the current start tag together with everything up to its matching end tag.
	 */
	protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {  
        if (parser.getEventType() != XmlPullParser.START_TAG) {  
            throw new IllegalStateException();  
        }  
        // Counts nesting until the matching end tag: for <a><b/></a> the depth goes 1, 2, 1, 0,
        // leaving the parser on </a>.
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
	 * Reads a way's <tag> and <nd> children, then resolves the icon and style just as parseFeature
	 * does. Tag keys compare case-insensitively; unlike the GeoJSON path, "level" uses
	 * Byte.parseByte, so "300" throws instead of wrapping, and "self" sets minZoom.
	 */
	private PolygonOverlay readWay(XmlPullParser parser) throws XmlPullParserException, IOException {  
		PolygonOverlay polygon = new PolygonOverlay();
    	ArrayList<GeoPoint> geoPointList = new ArrayList<GeoPoint>();
    	String iconId = null;
    	polygon.title = "";
    	String renderName = "default";
        while (parser.next() != XmlPullParser.END_TAG) {  
            if (parser.getEventType() != XmlPullParser.START_TAG) {  
                continue;  
            }  
            String name = parser.getName();  
            
            if (name.equals("tag")) {
            	// The key is taken from the first attribute and the value from the second, so
            	// their order in the XML matters.
            	if (parser.getAttributeValue(0).equalsIgnoreCase("label")) {
        			polygon.title = parser.getAttributeValue(1);
            	} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_t")) {
        			polygon.snippet = parser.getAttributeValue(1);
            	} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_s")) {
        			polygon.description = parser.getAttributeValue(1);
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("english")) {
        			polygon.url = parser.getAttributeValue(1);
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("japanese")) {
        			polygon.label = parser.getAttributeValue(1);
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
        			polygon.category = parser.getAttributeValue(1);
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("subtype")) {
        			polygon.group = parser.getAttributeValue(1);
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("stack")) {
        			polygon.rank = Integer.parseInt(parser.getAttributeValue(1));
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("level")) {
        			polygon.style = Byte.parseByte(parser.getAttributeValue(1));
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("show_label")) {
        			polygon.selected = Boolean.parseBoolean(parser.getAttributeValue(1));
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("show_region")) {
        			polygon.clickable = Boolean.parseBoolean(parser.getAttributeValue(1));
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("navi")) {
        			polygon.highlighted = Boolean.parseBoolean(parser.getAttributeValue(1));
        		} 
            	else if (parser.getAttributeValue(0).equalsIgnoreCase("errordistance")) {
        			polygon.scale = Double.parseDouble(parser.getAttributeValue(1));
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("trilateration")) {
        			polygon.dirty = Boolean.parseBoolean(parser.getAttributeValue(1));
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("render")) {
        			renderName = parser.getAttributeValue(1);
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("icon_sails")) {
        			iconId = parser.getAttributeValue(1);
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("self")) {
        			polygon.minZoom = Integer.parseInt(parser.getAttributeValue(1));
        		} else if (parser.getAttributeValue(0).equalsIgnoreCase("goto")) {
        			String gotoId = parser.getAttributeValue(1);
        			gotoId = gotoId.replaceAll("\\s", "");
        			String list[] = gotoId.split(",");
        			for (String id: list) {
        				polygon.markers.add(Integer.parseInt(id));    				
        			}
        		}
            	// Moves to the end of the <tag> element, which therefore must be empty; the loop's
            	// next() then reaches the following sibling.
            	parser.nextTag();  
            } else if (name.equals("nd")) {  
            	Node node = null;
            	int position;
            	for ( int i = 0; i < parser.getAttributeCount(); i++) {
	                if (parser.getAttributeName(i).equals("ref")) {
	                	int id = Integer.parseInt(parser.getAttributeValue(i));
	                	// A probe node with only the id is enough, because nodes compare by id
	                	// alone; unknown references are skipped.
	                	if (nodeList != null && (position = Collections.binarySearch(nodeList, new Node(id, 0,0)))>=0) {
	                		node = nodeList.get(position);
	                	}
	                }
            	}
				if (node != null) {
			        if (boundingBox != null) {
			        	double minLat = boundingBox.minLatitude;
			        	double maxLat = boundingBox.maxLatitude;
			        	double minLng = boundingBox.minLongitude;
			        	double maxLng = boundingBox.maxLongitude;
			        	minLat = node.latitude < boundingBox.minLatitude? node.latitude: minLat;
			        	maxLat = node.latitude > boundingBox.maxLatitude? node.latitude: maxLat;
			        	minLng = node.longitude < boundingBox.minLongitude? node.longitude: minLng;
			        	maxLng = node.longitude > boundingBox.maxLongitude? node.longitude: maxLng;
			        	boundingBox = new BoundingBox(minLat, minLng, maxLat, maxLng);
			        } else {
			        	boundingBox = new BoundingBox(node.latitude, node.longitude, node.latitude, node.longitude);
			        }
					 geoPointList.add(new GeoPoint(node.latitude, node.longitude));					
				}

            	
            	parser.nextTag();
            	
            } else {  
                skip(parser);  
            }  
        }  
    	if ( iconId != null) {
			int position = Collections.binarySearch(this.iconCache, new IconEntry(iconId.toLowerCase(), null));
			if (position >= 0) {
				 polygon.icon = ((IconEntry)this.iconCache.get(position)).getDrawable();
			} else {
				ClassLoader loader = IconPatterns.class.getClassLoader();
				InputStream iStr = IconPatterns.class.getResourceAsStream(iconId.toLowerCase() + ".png");
				if (iStr != null) {
			    	Drawable drawable = Drawable.createFromStream(iStr, null);
			    	IconEntry icon = new IconEntry(iconId.toLowerCase(), drawable);
			    	position = -position -1;
					this.iconCache.add(position, icon);
			    	polygon.icon = icon.getDrawable();
				}
			}
    	}
    	
        PaintSet render = new PaintSet();
        render.name = renderName;
        
    	int position;
        if ((position = Collections.binarySearch(this.renderList, render)) < 0) {
        	render = createRenderStyle(renderName);
        	this.renderList.add(-position-1, render);
        } else {
        	render = this.renderList.get(position);
        }
    	polygon.setPaintSet(render);
    	
    	polygon.setPoints(geoPointList);

    	return polygon;

	}
	
	/**
	 * Attributes set the name, the shape level (alignment), the label level (anchor), and the
	 * colors, alphas, widths and text size. Colors go through Color.parseColor, which throws on
	 * text it cannot parse; alphas run from 0 to 1 and are scaled to 0..255, so 0.5 gives 127.
	 */
	private PaintSet readRender(XmlPullParser parser) throws XmlPullParserException, IOException {  
		PaintSet renderTheme = new PaintSet();
		int fillcolor = 0;
		int strokecolor = 0;
		int shadowcolor = 0;
		int fontcolor = 0;
		double fillalpha = 1;
		double strokealpha = 1;
		double shadowalpha = 1;
		double strokewidth = 0;
		double shadowwidth = 0;
		double fontsize = 14;
        for ( int j = 0; j < parser.getAttributeCount(); j++) {
            if (parser.getAttributeName(j).equals("name")) {  
            	renderTheme.name = parser.getAttributeValue(j);
            } else if (parser.getAttributeName(j).equals("level")) {  
                // set the alignment
            	renderTheme.alignment = Byte.parseByte(parser.getAttributeValue(j));
            }  else if (parser.getAttributeName(j).equals("text-level")) {
            	renderTheme.anchor = Byte.parseByte(parser.getAttributeValue(j));
			} else if (parser.getAttributeName(j).equals("text-size")) {
				fontsize = Double.parseDouble(parser.getAttributeValue(j));
			}  else if (parser.getAttributeName(j).equals("text-stroke-width")) {
				// Parsed as an integer, then scaled by ScreenDensity.density like stroke-width.
				shadowwidth = Integer.parseInt(parser.getAttributeValue(j)) * ScreenDensity.density;
			}  else if (parser.getAttributeName(j).equals("fill")) {
                // set the attribute for geo fill 
				fillcolor = Color.parseColor(parser.getAttributeValue(j));
			}  else if (parser.getAttributeName(j).equals("fill-alpha")) {
                // set the attribute for geo fill 
				fillalpha = Double.parseDouble(parser.getAttributeValue(j));
			} else if (parser.getAttributeName(j).equals("stroke")) {
				strokecolor = Color.parseColor(parser.getAttributeValue(j));	
			} else if (parser.getAttributeName(j).equals("text-fill")) {
				fontcolor = Color.parseColor(parser.getAttributeValue(j));	
			} else if (parser.getAttributeName(j).equals("text-stroke")) {
				shadowcolor = Color.parseColor(parser.getAttributeValue(j));	
			} else if (parser.getAttributeName(j).equals("stroke-alpha")) {
				strokealpha = Double.parseDouble(parser.getAttributeValue(j));
			} else if (parser.getAttributeName(j).equals("text-alpha")) {
				shadowalpha = Double.parseDouble(parser.getAttributeValue(j));
			} else if (parser.getAttributeName(j).equals("stroke-width")) {
				strokewidth = Double.parseDouble(parser.getAttributeValue(j))* ScreenDensity.density;
			}
        }
        
        // Child <tag> elements are stepped over and any other child is skipped whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the tag tag
            if (name.equals("tag")) {
            	parser.nextTag();
            } else {
                skip(parser);
            }
        }
        
        // setAlpha after setColor replaces the color's own alpha, so a missing fill (color 0) with
        // the default alpha of 1 paints opaque black.
        Paint lightGreenFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightGreenFill.setStyle(Paint.Style.FILL);
        lightGreenFill.setColor(fillcolor);
        lightGreenFill.setAlpha((int) (fillalpha * 255));
        lightGreenFill.setStrokeWidth(5);
        lightGreenFill.setStrokeJoin(Paint.Join.MITER);
        
        Paint greenStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenStroke.setStyle(Paint.Style.STROKE);
        greenStroke.setColor(strokecolor);
        greenStroke.setAlpha((int) (strokealpha * 255));
        greenStroke.setStrokeWidth((float) strokewidth);
        greenStroke.setStrokeCap(Cap.SQUARE);
        greenStroke.setStrokeJoin(Paint.Join.MITER);
        
        // The size is cut to an integer before scaling: 14.7 at density 1.5 gives 14 * 1.5 + 0.5 =
        // 21.5, truncated to 21.
        int textSize = (int)(((int) (fontsize)) * this.getContext().getResources().getDisplayMetrics().density + 0.5f);;
        Paint outlineStroke = new Paint(Paint.ANTI_ALIAS_FLAG); // Paint.ANTI_ALIAS_FLAG
		outlineStroke.setStyle(Paint.Style.STROKE);
		outlineStroke.setTextSize(textSize);
		outlineStroke.setColor(shadowcolor);  
		outlineStroke.setAlpha((int) (shadowalpha * 255));
		outlineStroke.setStrokeWidth((float) shadowwidth);
		outlineStroke.setTextAlign(Align.CENTER);

        Paint errorStroke = new Paint(Paint.ANTI_ALIAS_FLAG); // Paint.ANTI_ALIAS_FLAG
        errorStroke.setStyle(Paint.Style.FILL);
        errorStroke.setTextSize(textSize);  
        errorStroke.setColor(fontcolor);
        // text-alpha sets both the outline and the fill of labels.
        errorStroke.setAlpha((int) (shadowalpha * 255));
        errorStroke.setStrokeWidth(1);
        errorStroke.setTextAlign(Align.CENTER);
        
        renderTheme.stroke = greenStroke;
        renderTheme.fill = lightGreenFill;
        renderTheme.shadow = outlineStroke;
        renderTheme.text = errorStroke;
		return renderTheme;
	}
    
    /**
     * A missing id, lon or lat attribute leaves 0; child elements are consumed so the parser ends
     * on </node>.
     */
    protected Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {  
        int id = 0;  
        double lon = 0;  
        double lat = 0;  
        for ( int j = 0; j < parser.getAttributeCount(); j++) {
            if (parser.getAttributeName(j).equals("id")) {  
                id = Integer.parseInt(parser.getAttributeValue(j));  
            } else if (parser.getAttributeName(j).equals("lon")) {  
                lon = Double.parseDouble(parser.getAttributeValue(j));  
            } else if (parser.getAttributeName(j).equals("lat")) {  
                lat = Double.parseDouble(parser.getAttributeValue(j));  
            }
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the tag tag
            if (name.equals("tag")) {
            	parser.nextTag();
            } else {
                skip(parser);
            }
        }

 
        return new Node(id, lon, lat); 
    } 
    
    /**
     * Ordered by id alone, which lets readOsm and readWay binary-search nodeList.
     */
    public static class Node implements Comparable<Node>{

		public final int id;
		public final double longitude, latitude;
		Node (int id, double lon, double lat) {
			this.id = id;
			this.longitude = lon;
			this.latitude = lat;
		}
		@Override
		public int compareTo(Node obj) {
			if (this.id > obj.id) return 1;
			else if (this.id == obj.id) return 0;
			return -1;
		}
	}
    
    /**
     * Each key falls back to the current value. The rotation goes through setRotationAngle, which
     * normalises it, redraws and notifies the callback before the center and zoom are restored.
     */
    public void loadSavedInstanceState(Bundle savedInstanceState) {
        double lon = savedInstanceState.getDouble("sailsmap_lon", this.getMapViewPosition().getCenter().longitude);
        double lat = savedInstanceState.getDouble("sailsmap_lat", this.getMapViewPosition().getCenter().latitude);
        int level = savedInstanceState.getInt("sailsmap_level", this.getMapViewPosition().getZoomLevel());
        float rotation = (float)savedInstanceState.getDouble("sailsmap_rot", this.getRotationAngle());
        this.setRotationAngle(rotation);
        this.getMapViewPosition().setCenter(new GeoPoint(lat, lon));
        this.getMapViewPosition().setZoomLevel((byte) level);
    }
    
    /**
     * call this function when you want to a callback method to save parameters
     * @param outState the bundle you want to save to
     */
    public void onSaveInstanceState(Bundle outState) {
        // The rotation is saved normalised to [-180,180] and the zoom level widened to int.
        outState.putDouble("sailsmap_lon", this.getMapViewPosition().getCenter().longitude);
        outState.putDouble("sailsmap_lat", this.getMapViewPosition().getCenter().latitude);
        outState.putDouble("sailsmap_rot", this.getRotationAngle());
        outState.putInt("sailsmap_level", this.getMapViewPosition().getZoomLevel());
    }
    /**
     * Orders entries by name for the binary search on iconCache; a null drawable makes a bare
     * lookup probe.
     */
    final class IconEntry implements Comparable{

    	private String name;
    	private Drawable drawable;
    	
    	public IconEntry(String name, Drawable drawable) {
    		this.name = name;
    		this.drawable = null;
    		if (drawable != null) {
	            // 24 dp rounded to pixels, so density 3 gives 72 px square; the cast requires a
	            // BitmapDrawable.
	            int resolution = (int)(24 * MapView.this.getContext().getResources().getDisplayMetrics().density + 0.5f);;
	            Bitmap b = Bitmap.createScaledBitmap(((BitmapDrawable)drawable).getBitmap(), resolution, resolution, false);
	            this.drawable = new BitmapDrawable(MapView.this.getResources(), b);
    		}
    	}
    	final Drawable getDrawable() {
    		return this.drawable;
    	}
		@Override
		public final int compareTo(Object another) {
			IconEntry another_en = (IconEntry) another;
			return this.name.compareTo(another_en.name);
		}
		
    	
    }

}
