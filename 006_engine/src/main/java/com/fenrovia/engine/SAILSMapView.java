package com.fenrovia.engine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.fenrovia.engine.ScanListener;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.Circle;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.MapJPGOverlay;
import com.fenrovia.engine.overlay.OrientationMarker;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A MapView that contains extra functions and overlays for SAILS requirements
 * such as the auto floor switching, center lock, location blue dot, and etc.
 */
public class SAILSMapView extends MapView implements Serializable {
	private Context context;

	/**
	 * The SAILS Engine that is linked to this MapView
	 */
	SAILS sailsEngine = null;

	/**
	 * The Overlay that is responsible to managing Markers (Pins)
	 */
	private MarkerManager markerManager = new MarkerManager(this);

	/**
	 * The overlay that is responsible to routing (Drawing the Paths)
	 */
	private PathRoutingManager routingManager;

	/**
	 * The overlay that is responsible to managing Pin Markers
	 */
	private PinMarkerManager pinMarkerManager = new PinMarkerManager(this);

	/**
	 * Disable Map Rotation
	 * 
	 * @param rotateable
	 *            Whether the map can be rotated by gesture
	 */
	public void enableRotate(boolean rotateable) {
		super.rotationEnabled = rotateable;
	}

	/**
	 * Disable Zooming in/out
	 * 
	 * @param enable
	 *            Whether you can zoom in and out by gesture
	 */
	public void enableZoomInOut(boolean enable) {
		super.zoomEnabled = enable;
	}

	/**
	 * Set the SAILS Engine instance for this SAILS MapView
	 * 
	 * @param engine
	 *            The SAILS Engine instance to be linked with this MapView
	 */
	public void setSAILSEngine(SAILS engine) {
		// The engine's mapView is claimed only when it has none. The routing manager exists only
		// after this call, so getRoutingManager returns null before it.
		this.sailsEngine = engine;
		if (sailsEngine.mapView == null) {
			sailsEngine.mapView = this;
		}
		routingManager = new PathRoutingManager(this);
		// Sets the density shared through ScreenDensity for all overlays.
		ScreenDensity.density = this.getResources().getDisplayMetrics().density;
	}

	/**
	 * Set the listener to react when user click a region
	 * 
	 * @param listener
	 *            The listener that will react when user click a region
	 */
	public void setOnRegionClickListener(OnRegionClickListener listener) {
		this.regionClickListener = listener;
	}

	/**
	 * Set the listener to react when user long click a region
	 * 
	 * @param listener
	 *            The listener that will react when user long click a region
	 */
	public void setOnRegionLongClickListener(OnRegionLongClickListener listener) {
		this.regionLongClickListener = listener;
	}

	/**
	 * Set the listener to react when user clicks on a map
	 * 
	 * @param listener
	 *            The listener to react when user clicks on a map
	 */
	public void setOnMapClickListener(OnMapClickListener listener) {
		this.mapClickListener = listener;
	}

	/**
	 * Set the listener to react when user changes the current floor Map
	 * 
	 * @param listener
	 *            The listener to react when user changes the current floor map
	 */
	public void setOnFloorChangedListener(OnFloorChangedListener listener) {
		this.floorChangedListener = listener;
	}

	/**
	 * Set the listener to react when user click on an empty area (no region)
	 * 
	 * @param listener
	 *            The listener to react when user click on an empty area
	 */
	public void setOnClickNothingListener(OnClickNothingListener listener) {
		this.clickNothingListener = listener;
	}

	/**
	 * Set the listener to react when the mode of the map changes
	 * 
	 * @param listener
	 *            The listener to react when the mode changes
	 */
	public void setOnModeChangedListener(OnModeChangedListener listener) {
		this.modeListener = listener;
	}

	/**
	 * Check whether when the user is in a position, the map always follows the
	 * location
	 * 
	 * @return If true, the map will follow the user's location
	 */
	public boolean isCenterLock() {
		// Mode is a bit set; center lock is bit 1.
		if ((mode & LOCATION_CENTER_LOCK) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set whether when the user is in a position, the map always follows the
	 * location
	 * 
	 * @param centerLock
	 *            If true, the map will follow the user's location
	 */
	public void setCenterLock(boolean centerLock) {
		// Notifies the listener even when the bit was already in the requested state, unlike
		// setMode.
		if (centerLock) {
			mode |= LOCATION_CENTER_LOCK;
			if (modeListener != null)
				modeListener.onModeChanged(mode);
		} else {
			mode &= ~LOCATION_CENTER_LOCK;
			if (modeListener != null)
				modeListener.onModeChanged(mode);
		}
	}

	/**
	 * Return the mode of the map. See {@link SAILSMapView#GENERAL},
	 * {@link SAILSMapView#LOCATION_CENTER_LOCK},
	 * {@link SAILSMapView#FOLLOW_PHONE_HEADING},
	 * {@link SAILSMapView#AUTO_FLOOR_SWITCH},
	 * {@link SAILSMapView#ALWAYS_LOCK_MAP}
	 * 
	 * @return Returns an integer that indicates the mode of the map
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Set the mode of the map. See {@link SAILSMapView#GENERAL},
	 * {@link SAILSMapView#LOCATION_CENTER_LOCK},
	 * {@link SAILSMapView#FOLLOW_PHONE_HEADING},
	 * {@link SAILSMapView#AUTO_FLOOR_SWITCH},
	 * {@link SAILSMapView#ALWAYS_LOCK_MAP}
	 * 
	 * @param mode
	 *            An integer that indicates the mode
	 */
	public void setMode(int mode) {
		// Notifies only when the value actually changes.
		if (this.mode != mode) {
			this.mode = mode;
			if (modeListener != null)
				modeListener.onModeChanged(mode);
		}
	}

	/**
	 * Get the current floor that the map is showing. If currently it is not
	 * showing any map, it will return null.
	 * 
	 * @return the current floor name, or null if no map is shown
	 */
	public String getCurrentBrowseFloorName() {
		// An empty string marks that no floor map is loaded.
		if (!currentFloor.equals("")) {
			return currentFloor;
		} else {
			return null;
		}
	}

	private String currentFloor = "";

	private int lastLevel = Integer.MAX_VALUE;

	/**
	 * Get the PinMarkerManager (the overlay that is responsible to managing
	 * Pin Markers)
	 * 
	 * @return the PinMarkerManager
	 */
	public PinMarkerManager getPinMarkerManager() {
		return pinMarkerManager;
	}

	/**
	 * Get the MarkerManager (the overlay that is responsible to managing
	 * Markers (Pins))
	 * 
	 * @return the MarkerManager
	 */
	public MarkerManager getMarkerManager() {
		return markerManager;
	}

	/**
	 * Get the routing manager (the overlay that responsible to routing)
	 * 
	 * @return the PathRoutingManager
	 */
	public PathRoutingManager getRoutingManager() {
		return routingManager;
	}

	/**
	 * Get the MapViewPosition (the position of the map, including scale,
	 * rotation, and center point)
	 * 
	 * @return the MapViewPosition
	 */
	@Override
	public MapViewPosition getMapViewPosition() {
		return super.getMapViewPosition();
	}

	/**
	 * Check whether the user is currently in the current floor map. This is
	 * useful when you want to hide or show the location dot when the user goes
	 * into the visible floor map or go out
	 * 
	 * @return whether user is in the floor that is containing this map
	 */
	public boolean isInLocationFloor() {
		if (this.sailsEngine == null) {
			return false;
		}
		// False when the engine has no floor or is on another floor than the one browsed.
		if (sailsEngine.getFloor().equals(currentFloor)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set the location blue dot marker. The center of the blue dot should be
	 * at the very center of the image.
	 * 
	 * @param center
	 *            The center of the location indicator. Use 0 to keep it
	 *            unmodified
	 * @param arrow
	 *            The arrow over the center that always points to the device
	 *            heading. Use 0 to keep it unmodified
	 * @param accuracyPaint
	 *            The paint/style of the accuracy circle (Set null to keep the
	 *            current one)
	 * @param size
	 *            The size of the bitmap (in dp)
	 */
	public void setLocationMarker(int center, int arrow, Paint accuracyPaint,
			int size) {
		// A zero id keeps the current bitmap. Resources decode at full size, then are scaled to
		// size dp.
		if (center != 0) {
			InputStream is;
			Resources res = this.context.getResources();
			is = res.openRawResource(center);
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			locationBitmap = scaleBitmap(
					BitmapFactory.decodeStream(is, null, options), size);
		}

		if (arrow != 0) {
			InputStream is;
			Resources res = this.context.getResources();
			is = res.openRawResource(arrow);
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			headingBitmap = scaleBitmap(
					BitmapFactory.decodeStream(is, null, options), size);
		}

		if (accuracyPaint != null) {
			circlePaint = accuracyPaint;
		}

		// Setting a marker always makes it visible and starts updates.
		this.setLocatorMarkerVisible(true);
	}

	/**
	 * Whether the location marker should be visible or not
	 * 
	 * @param visible
	 *            Whether the location marker should be visible
	 */
	public void setLocatorMarkerVisible(boolean visible) {
		if (visible == false) {
			this.stopLocatorUpdates();
			// Only the location marker's presence is checked; the circle is removed with it.
			if (this.locationOverlay.getOverlayItems().indexOf(locationMarker) >= 0) {
				this.locationOverlay.getOverlayItems().remove(locationMarker);
				this.locationOverlay.getOverlayItems().remove(accuracyCircle);
			}
		} else {
			if (this.locationMarker != null) {
				if (this.getDynamicOverlays().contains(locationOverlay) == false) {
					this.getDynamicOverlays().add(locationOverlay);
				}
				if (this.locationOverlay.getOverlayItems().indexOf(
						locationMarker) < 0) {
					// Cleared so nothing is drawn until the handler has a valid fix. The circle is
					// added before the marker, and both are added and removed together.
					this.locationMarker.setBitmap(null);
					this.accuracyCircle.setRadius(0);
					this.locationOverlay.getOverlayItems().add(accuracyCircle);
					this.locationOverlay.getOverlayItems().add(locationMarker);
				}
			}
			this.startLocatorUpdates();
		}
	}

	/**
	 * Clear the SAILS map view
	 */
	public void clear() {
		this.clearMap();
	}

	/**
	 * Load the current floor map that the SAILS engine is locating in
	 * 
	 * @return whether the floor map is loaded successfully
	 */
	public boolean loadCurrentLocationFloorMap() {
		// Requires a linked engine, since getFloor is called before any null check. Returns at
		// once when the floor is already shown.
		if (currentFloor.equals(sailsEngine.getFloor())) {
			return true;
		}
		return this.loadFloorMap(sailsEngine.getFloor());
	}

	/**
	 * Load the specified floor map
	 * 
	 * @param floorName
	 *            The specified floor map that you want to view
	 * @return whether this floor map is successfully loaded
	 */
	public boolean loadFloorMap(String floorName) {
		if (this.sailsEngine == null) {
			return false;
		}
		SAILSMapFormat format = this.sailsEngine.getMapFormat(floorName);
		if (format == SAILSMapFormat.VOID) {
			return false;
		} else {
			// From here on, currentFloor already names the new floor and the map has been cleared.
			// Any later false return therefore leaves an empty map on that floor.
			if (!this.currentFloor.equals(floorName)) {
				this.stopAnimation();
			}
			// Passes the previous floor, so this must run before currentFloor is reassigned. It is
			// skipped when no map was shown yet.
			if (this.floorChangedListener != null
					&& !this.currentFloor.equals("")) {
				this.floorChangedListener.onFloorChangedBefore(currentFloor);
			}
			this.currentFloor = floorName;
			// The managers refresh after currentFloor changes so they pick up the new floor.
			this.markerManager.refreshOverlay();
			this.pinMarkerManager.refreshMarker();
			if (this.sailsEngine.getFloor().equals(currentFloor)) {
				if (this.getDynamicOverlays().contains(locationOverlay) == false) {
					this.getDynamicOverlays().add(locationOverlay);
				}
			} else {
				// Browsing a floor other than the user's drops center lock, which also notifies
				// the mode listener.
				this.setCenterLock(false);
			}
			this.clearMap();
			this.setJPGOverlay(null);
			this.redraw();
			if (format == SAILSMapFormat.Vector) {
				File mapFile = null;
				if (this.sailsEngine.core != null
						&& this.sailsEngine.core.site != null) {
					FloorMap floor = null;
					for (FloorMap f : this.sailsEngine.core.site.floors) {
						if (f.folderName.equals(floorName)) {
							floor = f;
							break;
						}
					}
					mapFile = (floor == null) ? null : floor.vectorMapFile;
				}
				if (mapFile == null) {
					return false;
				}
				// A vector map loads only when a render.xml sits in the same folder as the map
				// file.
				File renderFile = new File(mapFile.getParentFile(), "render.xml");
				if (renderFile.exists() == false) {
					return false;
				}
				this.loadMap(mapFile, renderFile);
				this.setJPGOverlay(null);
				if (this.floorChangedListener != null) {
					this.floorChangedListener
							.onFloorChangedAfter(currentFloor);
				}
				return true;
			} else if (format == SAILSMapFormat.JPG) {
				jpgReloadPending = false;
				File mapFile = this.sailsEngine.getJpgMapFile(floorName);
				if (mapFile == null) {
					return false;
				}

				if (jpgOverlay2.isLoadMap()) {
					jpgOverlay2.clear();
				}

				Bitmap mBackgroundBitmap = null;
				final int reqHeight = 512;
				final int reqWidth = 384;
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// First decode with inJustDecodeBounds=true to check dimensions
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mapFile.getPath(), options);

				options.inSampleSize = calculateInSampleSize(options, reqWidth,
						reqHeight);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				mBackgroundBitmap = BitmapFactory.decodeFile(mapFile.getPath(),
						options);

				jpgOverlay2.loadJPGMap(mBackgroundBitmap);
				this.setJPGOverlay(jpgOverlay2);
				getRidOfMapBoundary();
				// JPG maps allow zoom levels 14 to 22, open at level 15 on the bitmap center, and
				// reset rotation to 0.
				this.getMapZoomControls().setZoomLevelMin((byte) 14);
				this.getMapZoomControls().setZoomLevelMax((byte) 22);
				this.clearMap();
				this.redrawMapItems();
				this.getMapViewPosition().setMapPosition(
						new MapPosition(jpgOverlay2.getBMPCenter(), (byte) 15));

				this.setRotationAngle(0.0f);
				if (this.floorChangedListener != null) {
					this.floorChangedListener
							.onFloorChangedAfter(currentFloor);
				}
				return true;
			}
		}

		return false;
	}

	private boolean jpgReloadPending = false;

	/**
	 * Picks a power-of-two decode step so the JPG floor map is decoded no smaller than 384x512,
	 * the width and height passed in. For example, a 1536x2048 image gives halves of 768x1024; the
	 * step grows to 2, where 1024/2 is no longer above 512, so it decodes at 768x1024. An image
	 * within the limits on both sides keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Largest power of 2 that keeps both halved dimensions above the
			// requested ones
			while (halfHeight / inSampleSize > reqHeight
					&& halfWidth / inSampleSize > reqWidth) {
				inSampleSize <<= 1;
			}
		}

		return inSampleSize;
	}

	/**
	 * The current mode of the map
	 */
	private int mode;

	/**
	 * No special behaviour of the map
	 */
	public static int GENERAL = 0;

	/**
	 * If this value is set, the map will follow the user's location
	 */
	public static int LOCATION_CENTER_LOCK = 1;

	/**
	 * If this value is set along with {@link #LOCATION_CENTER_LOCK}, the map
	 * will rotate along with the phone heading
	 */
	public static int FOLLOW_PHONE_HEADING = 2;

	/**
	 * If this value is set, the map will automatically change to the floor
	 * that the user is currently in.
	 */
	public static int AUTO_FLOOR_SWITCH = 4;

	/**
	 * If this value is set, then the gesture will never stop the lock to the
	 * user location
	 */
	public static int ALWAYS_LOCK_MAP = 8;

	private Circle accuracyCircle;

	/**
	 * Save the state of the map
	 * 
	 * @param outState
	 *            A {@link Bundle} (use like the IntentExtra)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("sailsmap_floor", this.currentFloor);
		outState.putInt("sailsmap_mode", this.mode);
		// The started flag is saved only when an engine is linked. It holds the value captured at
		// the last onPause, and restore reads it as false if it is absent.
		if (this.sailsEngine != null) {
			outState.putBoolean("sailsmap_sailsengine_started",
					this.engineWasStarted);
		}
	}

	private boolean engineWasStarted = false;

	/**
	 * Restore the state of the map
	 * 
	 * @param savedInstanceState
	 *            A {@link Bundle} (use like the IntentExtra)
	 */
	@Override
	public void loadSavedInstanceState(Bundle savedInstanceState) {
		super.loadSavedInstanceState(savedInstanceState);
		this.loadFloorMap(savedInstanceState.getString("sailsmap_floor"));
		boolean isStarted = savedInstanceState.getBoolean(
				"sailsmap_sailsengine_started", false);

		if (isStarted) {
			if (this.sailsEngine != null) {
				this.sailsEngine.startLocatingEngine();
				// Needs a Looper on the calling thread. The marker is shown 100 ms after the
				// engine starts.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						SAILSMapView.this.setLocatorMarkerVisible(true);
					}
				}, 100L);
			}
		}
		// Mode is restored last and assigned directly. This overrides any center-lock change made
		// by loadFloorMap, and the mode listener is not notified.
		this.mode = savedInstanceState.getInt("sailsmap_mode", GENERAL);
	}

	/**
	 * Automatically set the map scale and move the map center
	 */
	@Override
	public void autoSetMapZoomAndView() {
		super.autoSetMapZoomAndView();
	}

	/**
	 * Set the map scale and move map center so that all these geo points can be
	 * seen
	 * 
	 * @param geoPointList
	 *            The list of geo points
	 */
	@Override
	public void autoSetMapZoomAndView(List<GeoPoint> geoPointList) {
		super.autoSetMapZoomAndView(geoPointList);
	}

	@Override
	public float getRotationAngle() {
		return super.getRotationAngle();
	}

	@Override
	public void redraw() {
		super.redraw();
	}

	/**
	 * Set the rotation angle that the map will later animate to
	 * 
	 * @param newRotation
	 *            Should be a float the slope that the map will rotate to
	 */
	@Override
	public void setAnimatingToRotationAngle(float newRotation) {
		super.setAnimatingToRotationAngle(newRotation);
	}

	/**
	 * Set the zoom level that the map will later animate to
	 * 
	 * @param zoomLevel
	 *            Should be a byte zoom level
	 */
	@Override
	public void setAnimationToZoom(byte zoomLevel) {
		super.setAnimationToZoom(zoomLevel);
	}

	/**
	 * Set the rotation angle of the map
	 * 
	 * @param newrotation
	 *            Should be a float, the slope that the map will rotate to
	 */
	@Override
	public void setRotationAngle(float newrotation) {
		super.setRotationAngle(newrotation);
	}

	/**
	 * Set the map to animate to the specified geo point.
	 * 
	 * @param gp
	 *            The geo point that the map will animate to
	 */
	@Override
	public void setAnimationMoveMapTo(GeoPoint gp) {
		super.setAnimationMoveMapTo(gp);
	}

	/**
	 * Set the map to animate to the location of the SAILS Engine
	 */
	public void setAnimationMoveMapToMyLocation() {
		GeoPoint gp = null;
		if (this.sailsEngine != null) {
			if (!Double.isNaN(this.sailsEngine.getLatitude())
					|| !Double.isNaN(this.sailsEngine.getLongitude())) {
				gp = new GeoPoint(this.sailsEngine.getLatitude(),
						this.sailsEngine.getLongitude());
			}
		}
		this.setAnimationMoveMapTo(gp);
	}

	@Override
	public void zoomIn() {
		super.zoomIn();
	}

	@Override
	public void zoomOut() {
		super.zoomOut();
	}

	private OrientationMarker locationMarker = new OrientationMarker(
			new GeoPoint(0, 0), null);
	private Bitmap locationBitmap = null;
	private Bitmap headingBitmap = null;
	private ListOverlay locationOverlay = new ListOverlay();
	private ListOverlay dynamicOverlay = new ListOverlay();
	private ListOverlay staticOverlay = new ListOverlay();
	private ArrayList extraItems = new ArrayList<>();
	private Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private MapJPGOverlay jpgOverlay2 = new MapJPGOverlay(null);
	private Paint circlePaint;

	/**
	 * Create a SAILSMapView under Context, with AttributeSet
	 */
	public SAILSMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The static overlay goes in the regular overlays, while the location and dynamic overlays
		// go in the dynamic set.
		this.getOverlays().add(staticOverlay);
		this.getDynamicOverlays().add(locationOverlay);
		this.getDynamicOverlays().add(dynamicOverlay);
		this.setJPGOverlay(jpgOverlay2);
		this.jpgOverlay2.mMapView = this;
		this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.circlePaint.setStyle(Paint.Style.FILL);
		this.circlePaint.setColor(Color.rgb(0x35, 0xB3, 0xE5));
		// The accuracy circle fill is about 16% opaque, since its alpha is 40 of 255.
		this.circlePaint.setAlpha(40);
		this.circlePaint.setStrokeWidth(5);
		this.circlePaint.setStrokeJoin(Paint.Join.ROUND);
		this.accuracyCircle = new Circle(new GeoPoint(0, 0), 0, this.circlePaint, null);
	}

	private ScanListener markerOverlay = null;

	private Bitmap scaleBitmap(Bitmap bitmap, int bitmapSize) {
		float density = 1.0f;
		if (this.getResources() != null) {
			density = this.getResources().getDisplayMetrics().density;
		}
		// Converts dp to pixels with rounding, so 48 dp is 96 px at density 2.0 and 72 px at 1.5.
		// The result is always square.
		int size = (int) ((int) bitmapSize * density + 0.5f);
		return Bitmap.createScaledBitmap(bitmap, size, size, false);
	}

	final void startLocatorUpdates() {
		locationHandler.keepRunning = true;
		// Drops any pending tick first so repeated starts do not run two loops at double rate.
		locationHandler.removeMessages(0);
		locationHandler.sendMessageDelayed(
				locationHandler.obtainMessage(0), 0);
	}

	/**
	 * Only clears the flag. A tick already queued still runs once and then does not reschedule.
	 */
	final void stopLocatorUpdates() {
		locationHandler.keepRunning = false;
	}

	private LocationHandler locationHandler = new LocationHandler(this);

	/**
	 * Handler that periodically updates the location marker and accuracy
	 * circle
	 */
	static final class LocationHandler extends Handler {
		/** Whether the handler keeps rescheduling itself */
		public boolean keepRunning = true;
		private int delayMillis = 20;
		private int frameCount = 0;

		private int getCpuCount() {
			// Counts cpuN entries under the sysfs CPU directory. Any exception, including a null
			// listing, counts as one core.
			try {
				// Get directory containing CPU info
				File dir = new File("/sys/devices/system/cpu/");
				// Filter to only list the devices we care about
				File[] files = dir.listFiles(new CpuDirFilter(this));
				// Return the number of cores (virtual CPU devices)
				return files.length;
			} catch (Exception e) {
				return 1;
			}
		}

		private class CpuDirFilter implements FileFilter {
			private LocationHandler owner;

			CpuDirFilter(LocationHandler owner) {
				this.owner = owner;
			}

			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a number
				if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
					return true;
				}
				return false;
			}
		}

		/**
		 * Held weakly so a queued message does not keep the view alive. Once the view is
		 * collected, the loop stops rescheduling.
		 */
		private WeakReference<SAILSMapView> viewRef;
		private boolean followRotation = true;
		private float smoothedRadius = 0;

		LocationHandler(final SAILSMapView view) {
			viewRef = new WeakReference<SAILSMapView>(view);
			// With a single core, or when the CPU directory cannot be listed, the loop runs every
			// 100 ms instead of every 20 ms.
			if (getCpuCount() == 1) {
				this.delayMillis = 100;
			}
		}

		@Override
		public final void handleMessage(final Message msg) {
			// Each tick moves the dot and circle to the engine's position, drives center lock and
			// heading follow, and switches floors if enabled.
			final SAILSMapView view = viewRef.get();
			if (view != null && view.sailsEngine != null
					&& view.sailsEngine.isLocationEngineStarted()) {
				if (!Double.isNaN(view.sailsEngine.getAccuracy())
						&& !Double.isNaN(view.sailsEngine.getLongitude())
						&& !Double.isNaN(view.sailsEngine.getLatitude())) {
					// The dot is shown only while the browsed floor is the user's floor. On other
					// floors the location overlay is taken off the view.
					if (view.sailsEngine.getFloor().equals(view.currentFloor)) {
						if (view.getDynamicOverlays().contains(view.locationOverlay) == false) {
							view.getDynamicOverlays().add(view.locationOverlay);
						}
						GeoPoint gp = new GeoPoint(view.sailsEngine.getLatitude(),
								view.sailsEngine.getLongitude());
						view.locationMarker.setGeoPoint(gp);
						view.accuracyCircle.setGeoPoint(gp);

						double acc = view.sailsEngine.getAccuracy();

						// Exponential moving average of the accuracy in map units, so the circle
						// grows and shrinks smoothly. It starts from 0, so with accuracy times
						// scale at 10 it reads 0.2 after one frame and about 6.4 after 50 frames.
						smoothedRadius = (float) (0.98 * smoothedRadius + acc * 0.02
								* view.sailsEngine.getMapScale());
						view.accuracyCircle.setRadius(smoothedRadius);
						float rotation = (float) view.sailsEngine.core.heading.rotation;

						if (view.sailsEngine.isHeadingAvailable()) {
							view.locationMarker.setBitmap(view.headingBitmap);
							view.locationMarker.setRotation(rotation);
						} else {
							view.locationMarker.setBitmap(view.locationBitmap);
							view.locationMarker.setRotation(rotation);
						}
						if ((view.mode & LOCATION_CENTER_LOCK) == LOCATION_CENTER_LOCK) {
							// Recentres only after more than 30 frames, which is about 0.6 s at
							// the 20 ms delay or about 3 s at 100 ms, so the camera is not
							// restarted on every tick.
							if (frameCount > 30) {
								view.setAnimationMoveMapTo(gp);
								frameCount = 0;
							}
							// Heading follow only works inside center lock and only turns the map
							// while the heading is stable. The angle is negated so the map turns
							// against the device.
							if ((view.mode & FOLLOW_PHONE_HEADING) == FOLLOW_PHONE_HEADING) {
								if (view.sailsEngine.isHeadingAvailable()) {
									followRotation = false;
									if (view.sailsEngine.isHeadingStable()) {
										view.setAnimatingToRotationAngle(-rotation);
									}
								}
							}
						} else {
							followRotation = true;
						}
					} else if (view.getDynamicOverlays().contains(
							view.locationOverlay) == true) {
						view.getDynamicOverlays().remove(view.locationOverlay);
					}
				} else {
					view.locationMarker.setBitmap(null);
					view.accuracyCircle.setRadius(0);
					// Forces the next valid fix to recentre at once instead of waiting another 30
					// frames.
					frameCount = 100;
				}
				if (!view.sailsEngine.getFloor().equals(view.currentFloor)) {
					if ((view.mode & AUTO_FLOOR_SWITCH) == AUTO_FLOOR_SWITCH) {
						// Switches floors only when the engine reports a non-empty floor and a
						// full position.
						if (!view.sailsEngine.getFloor().equals("")
								&& !Double.isNaN(view.sailsEngine
										.getLongitude())
								&& !Double.isNaN(view.sailsEngine
										.getLatitude())) {
							view.loadCurrentLocationFloorMap();
						}
					}
				}
				frameCount++;
				view.invalidate();
			}

			// Reschedules itself while running, even when the engine is stopped or has no fix, so
			// updates resume without another start call.
			if (keepRunning && view != null) {
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), delayMillis);
			}
		}
	};

	/**
	 * Whether the path routing was running when the map was paused
	 * */
	private boolean resumeNeeded = false;

	/**
	 * Restart the locating engine and resume the path routing
	 * */
	public void onResume() {
		if (this.sailsEngine != null) {
			if (this.engineWasStarted) {
				this.sailsEngine.startLocatingEngine();
				setLocatorMarkerVisible(true);
			}
		}
		// Routing resumes only if it was running at the last pause, after a 2000 ms sleep.
		if (this.resumeNeeded) {
			this.routingManager.running = true;
			this.routingManager.sleep(2000L);
		}
	}

	/**
	 * Stop the locating engine and pause the path routing
	 * */
	public void onPause() {
		if (this.sailsEngine != null) {
			// Captured before stopping, so onResume restarts the engine only if it was running.
			this.engineWasStarted = this.sailsEngine.isLocationEngineStarted();

			this.sailsEngine.stopLocatingEngine();
		}
		this.resumeNeeded = false;
		if (this.routingManager != null && this.routingManager.running) {
			this.resumeNeeded = true;
			this.routingManager.running = false;
		}
	}

	/**
	 * Event when a user clicks on the map, given in screen coordinates
	 */
	@Override
	protected void onClickWithoutConvert(int x, int y) {
		// Both the map listener and the pin marker listener can fire for the same click.
		if (this.mapClickListener != null) {
			this.mapClickListener.onClick(x, y);
		}
		if (this.getPinMarkerManager().markerClickListener != null) {
			MarkerManager.LocationRegionMarker m = this.getPinMarkerManager()
					.getTouchedMarker(x, y);
			if (m != null) {
				this.getPinMarkerManager().markerClickListener.OnClick(m);
			}
		}

	}

	@Override
	protected void onLongClick(int x, int y) {
		super.onLongClick(x, y);
		if (this.sailsEngine != null) {
			if (this.regionLongClickListener != null) {
				List<LocationRegion> locations = this.sailsEngine
						.getLocationRegionList(this.currentFloor);
				List<LocationRegion> rs = new ArrayList<LocationRegion>();
				LocationRegion isWithin = null;
				if (locations != null) {
					GeoPoint pt = this.getProjection().fromPixels(x, y);
					for (LocationRegion region : locations) {
						if (region.isInRegion(pt.longitude, pt.latitude)) {
							isWithin = region;
							rs.add(isWithin);
						}
					}
					// No callback is made when the long press hits no region.
					if (rs.size() > 0) {
						Collections.sort(rs,
								new LocationRegion.LevelComparator());
						this.regionLongClickListener.onLongClick(rs);
					}
				}
			}
		}
	}

	@Override
	protected void onClick(int X, int Y) {
		if (this.sailsEngine == null) {
			return;
		}
		this.getPinMarkerManager().handleClick(X, Y, this.sailsEngine);
		// Pin markers get the click first. Region listeners run only when the floor has a region
		// list, and "click nothing" fires only when no region contains the point.
		if (this.regionClickListener != null || this.clickNothingListener != null) {
			List<LocationRegion> locations = this.sailsEngine
					.getLocationRegionList(this.currentFloor);
			List<LocationRegion> rs = new ArrayList<LocationRegion>();
			LocationRegion isWithin = null;
			if (locations != null) {
				GeoPoint pt = this.getProjection().fromPixels(X, Y);
				for (LocationRegion region : locations) {
					if (region.isInRegion(pt.longitude, pt.latitude)) {
						isWithin = region;
						rs.add(isWithin);
					}
				}
				if(rs.size()>0){
					if (this.regionClickListener != null) {
						// Hit regions are sorted by level before delivery.
						Collections.sort(rs, new LocationRegion.LevelComparator());
						this.regionClickListener.onClick(rs);
					}
				}else{
					if(this.clickNothingListener!=null){
						this.clickNothingListener.onClick();
					}
				}
			}

		}
	}

	@Override
	protected void onMove(int moveDirection, int mode) {
		super.onMove(moveDirection, mode);
		// A drag drops center lock and heading follow unless ALWAYS_LOCK_MAP is set. The listener
		// is told even if both bits were already clear.
		if ((this.mode & ALWAYS_LOCK_MAP) == ALWAYS_LOCK_MAP) {

		} else {
			this.mode &= ~LOCATION_CENTER_LOCK;
			this.mode &= ~FOLLOW_PHONE_HEADING;
			if (this.modeListener != null) {
				this.modeListener.onModeChanged(this.mode);
			}
		}
	}

	/**
	 * Event called when user's gesture rotates the map. This stops the Phone
	 * Heading Follow unless the map is always locked.
	 */
	@Override
	protected void onRotate() {
		if ((this.mode & ALWAYS_LOCK_MAP) == ALWAYS_LOCK_MAP) {

		} else {
			// A rotate gesture drops only heading follow and keeps center lock.
			this.mode &= ~FOLLOW_PHONE_HEADING;
			if (this.modeListener != null) {
				this.modeListener.onModeChanged(this.mode);
			}
		}
	}

	public interface OnModeChangedListener {
		public void onModeChanged(int newMode);
	}

	public interface OnRegionClickListener {
		public void onClick(List<LocationRegion> regions);
	}

	public interface OnRegionLongClickListener {
		public void onLongClick(List<LocationRegion> regions);
	}

	public interface OnClickNothingListener {
		public void onClick();
	}
	public interface OnMapClickListener {
		public void onClick(int x, int y);
	}

	public interface OnFloorChangedListener {
		public void onFloorChangedBefore(String previousFloorName);

		public void onFloorChangedAfter(String currentFloorName);
	}

	private OnModeChangedListener modeListener = null;
	private OnRegionClickListener regionClickListener = null;
	private OnRegionLongClickListener regionLongClickListener = null;
	private OnClickNothingListener clickNothingListener = null;
	private OnFloorChangedListener floorChangedListener = null;
	private OnMapClickListener mapClickListener = null;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public static enum SAILSMapFormat {
		Vector, JPG, VOID
	}

	public SAILSMapView(Context context) {
		this(context, null);
	}
}
