/*
 * Turns device sensors, Wi-Fi scans and Bluetooth beacon readings into a smoothed indoor position
 * on a building map read from XML files. loadSite builds the site and its floor list, and
 * loadBeacons then adds beacons to that same site. start registers the sensors, the Wi-Fi receiver
 * and the beacon scanner chosen by the modeFlags bits, and stop undoes each of those steps. Scan
 * callbacks first pick the current floor, then filter readings against that floor's tables and
 * pass them to positionFilter, while sensor events feed the step and heading trackers. A NaN
 * smoothed longitude or latitude in positionFilter means there is no fix yet, and the fixing
 * dialog stays open until one appears.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("deprecation")
class PositioningEngine implements SensorEventListener {
	/**
	 * Bit mask read only by start. Bits 32, 128, 2 and 8 select the step tracker over the filter's
	 * own timer, and bits 1, 2, 4 and 8 enable Wi-Fi scanning. Bits 16, 32, 64, 128 and 256 enable
	 * beacon scanning, and every one of these except 256 also shows the fixing dialog.
	 */
	int modeFlags;
	/**
	 * Minimum gap in milliseconds between the firstSeen times of two pushes for the same beacon.
	 * It is static, so every engine shares it.
	 */
	static long pushCooldownMs = 60000L;
	/**
	 * Coordinates of the beacon that last fixed the position in onScanResults, with the longitude
	 * in mapX and the latitude in mapY.
	 */
	double mapX;
	double mapY;
	final Context context;
	double offsetX;
	double offsetY;
	/**
	 * Last floor results from applyWifiScan, and from applyBeaconScan or onScanResults. loadSite,
	 * loadBeacons and stop clear them.
	 */
	private WifiLocator.WifiResult wifiResult;
	private RoomLocator.LocationResult beaconResult;
	ArrayList history = new ArrayList();
	private Locator.Estimate locatorEntry = null;
	/**
	 * Band read through reflection in start when it was not 2. stop writes it back when
	 * bandChanged is set.
	 */
	private int savedBandFrequency = 0;
	private boolean bandChanged;
	boolean autoFloorEnabledInit = true;
	private ProgressDialog progressDialog;
	private boolean fixPending = false;
	/**
	 * Placeholder site until loadSite replaces it. The floor fields below are copied from this
	 * placeholder at construction, and loadSite does not reassign them.
	 */
	BuildingMap site = new BuildingMap("0", "Initialize");
	FloorMap building = site.initialFloor;
	TreeSet sortedPoints = null;
	List routeList = building.osmNodes;
	List<BssidKey> floorAllBeacons = building.wifiAps;
	List<Beacon> floorReadings = building.beacons;
	List<LocationRegion> floorRegions = building.regions;
	private ArrayList beaconQueue = new ArrayList();
	TreeSet sortedRoutes = null;
	TreeSet regionSet = null;
	List<PathNode> routeNodes = building.osmNodes;
	/**
	 * Floor chosen by the most recent scan, or null after a scan that found none. Scan data is
	 * used only once this floor is loaded and complete.
	 */
	FloorMap currentFloor = null;
	double scale = building.scale;
	public float initialHeading = building.orientation;
	private int stepBudget = 19;
	private double smoothX = 0.0D;
	private double smoothY = 0.0D;
	private float smoothHeading = 0.0F;
	private boolean ready = false;
	StepTracker stepDetector = new StepTracker(this);
	RouteTracker routeTracker = new RouteTracker(this);
	LocationEstimator positionFilter = new LocationEstimator(this);
	HeadingController headingTracker = new HeadingController(this);
	PositionEstimator zoneTracker = new PositionEstimator(this);
	/**
	 * Beacon scanner created in the constructor; start attaches beaconListener to it.
	 */
	private BeaconScanner scanCollector;
	RouteTracker.RouteHolder routeHolder = null;
	private PathNode currentRoute = null;
	private List<SAILS.GeoNode> geoNodes = null;
	private boolean scanning = true;
	/*sensors*/
	private SensorManager sensorManager;
	private WifiManager wifiManager;
	/**
	 * Scratch buffers that onSensorChanged reuses for the rotation, inclination and orientation
	 * results.
	 */
	private float[] rotationMatrix = new float[9];
	private float[] inclinationMatrix = new float[9];
	/**
	 * Latest sensor copies. Each has flag marks a value that a heading update has not yet
	 * consumed.
	 */
	private float[] accelValues;
	private boolean hasAccel;
	private float[] gyroValues;
	private boolean hasGyro;
	private float[] magneticValues;
	private boolean hasMag;
	private float[] orientation = new float[3];
	/**
	 * Hardware presence found in start. hasGyroscope chooses the heading path in onSensorChanged.
	 */
	boolean hasGyroscope = false;
	boolean hasMagnetometer = false;
	/**
	 * When true, a floor change also copies that floor's scale, and readings from any floor are
	 * used. When false, only readings taken while building is the current floor are used.
	 */
	boolean followFloor = true;
	File mapDir = null;
	File beaconDir = null;
	private boolean wifiReceiverRegistered = false;
	/**
	 * Guards start and stop, so repeated calls to either do nothing.
	 */
	boolean started = false;
	SAILS.OnBTLEPushEventListener pushListener = null;
	SAILS.OnFloorChangeListener floorListener = null;
	private int scanCountA = 0;
	private int scanCountB = 0;
	boolean nearestFound;
	private boolean fixRequested = false;
	SAILS.OnPositionInitialTimeOutCallback timeOutListener = null;
	/**
	 * When waitForFix is set, the fix timeout waits fixWaitMs plus 2000 ms and then stops the
	 * engine. Otherwise it waits 3000 ms and only closes the dialog.
	 */
	boolean waitForFix = false;
	long fixWaitMs = 0L;
	/*handlers*/
	Handler handler = new Handler();
	/* dismisses the fixing dialog when no position was found in time */
	Runnable fixTimeoutTask = new Runnable() {
		@Override
		public final void run() {
			// Acts only while there is still no fix. progressDialog is non-null here because start
			// creates it before posting this task.
			if((Double.isNaN(PositioningEngine.this.positionFilter.smoothedLongitude)) || (Double.isNaN(PositioningEngine.this.positionFilter.smoothedLatitude))) {
				PositioningEngine.this.progressDialog.dismiss();
				if(PositioningEngine.this.waitForFix) {
					PositioningEngine.this.stop();
					if(PositioningEngine.this.timeOutListener != null) { PositioningEngine.this.timeOutListener.onTimeOut(); }
				}
				// Removes any further queued copies of this task.
				PositioningEngine.this.handler.removeCallbacks(PositioningEngine.this.fixTimeoutTask);
			}
		}
	};
	/**
	 * Receives the beacon scanner's three callbacks: near readings go to positioning, the full
	 * active list drives push events, and grouped readings go to zone estimation.
	 */
	private BeaconScanner.ScanListener beaconListener = new BeaconScanner.ScanListener() {
		@Override
		public final void onNearReadings(List<BeaconState> localScan) {
			PositioningEngine.this.onBeaconMeasurements(localScan);
		}

		@Override
		public final void onAllBeacons(List<Beacon> activeBeacons) {
			List recentAndAdjacent = new ArrayList();
			Iterator activeIterator = activeBeacons.iterator();
			while(activeIterator.hasNext()) {
				Beacon activeBeacon = (Beacon)activeIterator.next();
				// A beacon first seen more than 7000 ms ago is never a push candidate. If it is
				// the last pushed beacon, clearing lastPushedBeacon lets its next sighting push
				// again.
				if(System.currentTimeMillis() - activeBeacon.firstSeen > 7000L) {
					if(PositioningEngine.this.lastPushedBeacon != null && activeBeacon.extraF.equals(PositioningEngine.this.lastPushedBeacon.extraF)) {
						PositioningEngine.this.lastPushedBeacon = null;
					}
				} else {
					// This binary search by BTLE id needs floorEntries sorted by the same
					// comparator, which loadBeacons does. Beacons missing from the site list are
					// ignored.
					int indexing = Collections.binarySearch(PositioningEngine.this.site.floorEntries, activeBeacon, new Beacon.BTLEIdComparator());
					if(indexing >= 0) {
						// Inserting at the binary-search point keeps recentAndAdjacent ordered by
						// SignalDescComparator. A beacon that compares equal to one already listed
						// is not added.
						int indexingRecent = Collections.binarySearch(recentAndAdjacent, activeBeacon, new Beacon.SignalDescComparator());
						if(indexingRecent < 0) {
							recentAndAdjacent.add(-indexingRecent - 1, activeBeacon);
						}
					}
				}
			}

			if(!recentAndAdjacent.isEmpty()) {
				// The first entry is treated as the nearest beacon. At -60 or above a push may
				// fire, below -73 a nothing-push is sent, and in between nothing changes; for
				// example, -65 leaves lastPushedBeacon as it is.
				Beacon nearestBeacon = (Beacon)recentAndAdjacent.get(0);
				if(nearestBeacon.signal >= -60.0D) {
					int index = Collections.binarySearch(PositioningEngine.this.site.floorEntries, nearestBeacon, new Beacon.BTLEIdComparator());
					if(index >= 0) {
						Beacon retrieved = (Beacon)PositioningEngine.this.site.floorEntries.get(index);
						// Entries with no store link, no push link and no push name never trigger
						// a push.
						if(retrieved.store_link == null && retrieved.push_link == null && retrieved.push_name == null) {
							return;
						}

						// A beacon other than the last pushed one, matched by extraF, pushes at
						// once.
						if(PositioningEngine.this.lastPushedBeacon == null || !nearestBeacon.extraF.equals(PositioningEngine.this.lastPushedBeacon.extraF)) {
							PositioningEngine.this.lastPushedBeacon = nearestBeacon;
							if(PositioningEngine.this.pushListener != null) {
								PositioningEngine.this.pushListener.OnPush(retrieved);
							}

							return;
						}

						// The same beacon pushes again only when its firstSeen is more than
						// pushCooldownMs later than the recorded one. Otherwise control falls
						// through to the -73 check, which cannot hold at -60 or above.
						if(nearestBeacon.extraF.equals(PositioningEngine.this.lastPushedBeacon.extraF) && nearestBeacon.firstSeen - PositioningEngine.this.lastPushedBeacon.firstSeen > PositioningEngine.pushCooldownMs) {
							PositioningEngine.this.lastPushedBeacon = nearestBeacon;
							if(PositioningEngine.this.pushListener != null) {
								PositioningEngine.this.pushListener.OnPush(retrieved);
							}

							return;
						}
					} else {
						PositioningEngine.this.lastPushedBeacon = null;
					}
				}

				// A weak nearest signal clears the push state, so the same beacon can push again
				// when it returns.
				if(nearestBeacon.signal < -73.0D) {
					PositioningEngine.this.lastPushedBeacon = null;
					if(PositioningEngine.this.pushListener != null) {
						PositioningEngine.this.pushListener.OnNothingPush();
					}
				}

			}
		}

		@Override
		public final void onGroupsChanged(List<List<BeaconState>> globalScans) {
			PositioningEngine.this.onScanResults(globalScans);
		}
	};
	/**
	 * Beacon behind the most recent push, compared by extraF. Null means the next qualifying
	 * beacon pushes.
	 */
	Beacon lastPushedBeacon = null;
	private ScanHandler scanHandler = new ScanHandler(this);
	private WifiScanReceiver wifiReceiver = new WifiScanReceiver();
	private List<SAILS.Zone> zoneList = null;
	private TextView statusView = null;
	private int samplesTaken = 0;
	private int warmupCount = 0;
	private int updateCount = 0;
	SAILS.OnLocationChangeEventListener locationListener = null;

	static { PositioningEngine.class.getSimpleName(); }

	/**
	 * The context must be an Activity, or the cast throws. Both static assignments make this
	 * engine the one Locator and RoomLocator see, so constructing another engine replaces it.
	 */
	PositioningEngine(Context context) {
		this.context = context;
		Locator.positioningEngine = this;
		this.scanCollector = new BeaconScanner(this);
		RoomLocator.activity = (Activity)context;
	}

	/*load index.xml and the floor list*/
	final boolean loadSite(File directory) throws XmlPullParserException, IOException {
		// ready stays false on every early return, so a failed or partial load shows as not ready.
		this.ready = false;
		this.site = new BuildingMap("0", "Initialize");
		this.site.directory = directory;
		this.wifiResult = null;
		this.beaconResult = null;
		if(directory.isDirectory() && directory.canRead()) {
			File mapFile = new File(directory, "index.xml");
			if(!mapFile.exists()) {
				return false;
			} else {
				FileInputStream mapStream = new FileInputStream(mapFile);
				InputStreamReader streamReader = new InputStreamReader(mapStream);
				XmlPullParser xmlParser = Xml.newPullParser();
				xmlParser.setInput(streamReader);
				xmlParser.nextTag();
				// Event type 2 is START_TAG and 3 is END_TAG. The root must be an element of this
				// name with no namespace.
				xmlParser.require(2, "", "sailsbuilding");

				// Each branch fully consumes its child element, so the next END_TAG seen here
				// closes the root and ends the loop.
				while(xmlParser.next() != 3) {
					if(xmlParser.getEventType() == 2) {
						String tagName = xmlParser.getName();
						if(tagName.equals("building")) {
							String buildingId = "0";
							String buildingName = null;

							for(int attrIndex = 0; attrIndex < xmlParser.getAttributeCount(); ++attrIndex) {
								if(xmlParser.getAttributeName(attrIndex).equals("id")) {
									buildingId = xmlParser.getAttributeValue(attrIndex);
								} else if(xmlParser.getAttributeName(attrIndex).equals("name")) {
									buildingName = xmlParser.getAttributeValue(attrIndex);
								}
							}

							// A building whose id is still "0" or that has no name rejects the
							// whole site.
							if(buildingId.equals("0") || buildingName == null) {
								return false;
							}

							this.site.buildingCode = buildingId;
							this.site.buildingName = buildingName;
						} else if(tagName.equals("read")) {
							if(this.site == null) {
								throw new IOException();
							}

							String fileType = null;

							for(int attrIndex = 0; attrIndex < xmlParser.getAttributeCount(); ++attrIndex) {
								if(xmlParser.getAttributeName(attrIndex).equals("filepath")) {
									xmlParser.getAttributeValue(attrIndex);
								} else if(xmlParser.getAttributeName(attrIndex).equals("type")) {
									fileType = xmlParser.getAttributeValue(attrIndex);
								}
							}

							// Only a read element of type floorlist loads anything, and the floor
							// list is read from the same directory.
							if(fileType.equals("floorlist")) {
								this.site.loadFloors(directory);
							}

							// Moves to the read element's end tag, so read elements are expected
							// to have no children.
							xmlParser.nextTag();
						} else {
							skipElement(xmlParser);
						}
					}
				}

				this.ready = true;
				return true;
			}
		} else {
			return false;
		}
	}

	/*load beaconlist*/
	final boolean loadBeacons(File directory) throws IOException, XmlPullParserException {
		// Adds to the current site rather than a new one, so this must follow loadSite. A second
		// call adds each beacon again.
		this.site.directory = directory;
		this.wifiResult = null;
		this.beaconResult = null;
		if(directory.isDirectory() && directory.canRead()) {
			File beaconFile = new File(directory, "beaconlist.xml");
			if(!beaconFile.exists()) {
				return false;
			} else {
				FileInputStream beaconStream = new FileInputStream(beaconFile);
				InputStreamReader streamReader = new InputStreamReader(beaconStream);
				XmlPullParser xmlParser = Xml.newPullParser();
				xmlParser.setInput(streamReader);
				xmlParser.nextTag();
				// The root must be an osm element.
				xmlParser.require(2, "", "osm");

				while(xmlParser.next() != 3) {
					if(xmlParser.getEventType() == 2) {
						String tagName = xmlParser.getName();
						if(tagName.equals("node")) {
							Beacon beacon;
							if((beacon = this.site.parseBeacon(xmlParser)) != null) {
								// Type 1 goes to locationRegions, type 2 to floorEntries and type
								// 3 to both. Beacons of any other type are parsed but kept
								// nowhere.
								if(beacon.beaconType == 1 || beacon.beaconType == 3) {
									this.site.locationRegions.add(beacon);
								}

								if(beacon.beaconType == 2 || beacon.beaconType == 3) {
									this.site.floorEntries.add(beacon);
								}
							}
						} else {
							skipElement(xmlParser);
						}
					}
				}

				// Sorting here is what makes the binary searches in the push listener valid.
				Collections.sort(this.site.locationRegions, new Beacon.WiFiIdComparator());
				Collections.sort(this.site.floorEntries, new Beacon.BTLEIdComparator());
				this.linkRegionsToBeacons();
				return true;
			}
		} else {
			return false;
		}
	}

	final WifiLocator.WifiResult getWifiResult() {
		return this.wifiResult;
	}

	final RoomLocator.LocationResult getBeaconResult() {
		return this.beaconResult;
	}

	/**
	 * For each beacon, every region on that beacon's floor that contains its coordinates is
	 * pointed back at it. When several beacons fall in one region, the last in BTLE id order wins.
	 */
	private void linkRegionsToBeacons() {
		Iterator beaconIter = this.site.floorEntries.iterator();

		while(beaconIter.hasNext()) {
			Beacon activeBeacon = (Beacon)beaconIter.next();
			Iterator regionIter = activeBeacon.floorInfo.regions.iterator();
			while(regionIter.hasNext()) {
				LocationRegion targetRegion = (LocationRegion)regionIter.next();
				if(targetRegion.isInRegion(activeBeacon.lon, activeBeacon.lat)) {
					targetRegion.beacon = activeBeacon;
				}
			}
		}
	}

	/* scans*/
	private WifiLocator.WifiResult applyWifiScan(List<ScanResult> scanResults) {
		// found decides between switching floors and clearing currentFloor. Clearing means the
		// next found result counts as a change and notifies the floor listener again.
		this.wifiResult = WifiLocator.locate(this.site, scanResults);
		if(this.wifiResult.found) {
			// This is an identity comparison, so only a different floor object triggers the
			// listener, the async load, the scale copy and the resets.
			if(this.currentFloor != this.wifiResult.floor) {
				this.currentFloor = this.wifiResult.floor;
				if(this.floorListener != null) { this.floorListener.onFloorChanged(this.currentFloor.folderName); }
				if(!this.currentFloor.isLoaded()) {
					try {
						// A load failure is printed and the floor stays unloaded, which keeps scan
						// processing off for that floor.
						this.currentFloor.loadAsync((Handler)null);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

				if(this.followFloor) {
					this.scale = this.currentFloor.scale;
				}

				// Trackers are reset on a floor change only when autoFloorEnabledInit is false.
				if(!this.autoFloorEnabledInit) {
					this.routeTracker.refresh();
					this.positionFilter.reset();
					this.headingTracker.reset();
				}
			}
		} else {
			this.currentFloor = null;
		}

		return this.wifiResult;
	}

	/**
	 * Same floor-switch steps as applyWifiScan, driven by the room from the beacon locator.
	 */
	private RoomLocator.LocationResult applyBeaconScan(List<BeaconState> scanResults) {
		this.beaconResult = RoomLocator.locate(this.site, scanResults);
		if(this.beaconResult.found) {
			if(this.currentFloor != this.beaconResult.room) {
				this.currentFloor = this.beaconResult.room;
				if(this.floorListener != null) { this.floorListener.onFloorChanged(this.currentFloor.folderName); }
				if(!this.currentFloor.isLoaded()) {
					try {
						this.currentFloor.loadAsync((Handler)null);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

				if(this.followFloor) {
					this.scale = this.currentFloor.scale;
				}

				if(!this.autoFloorEnabledInit) {
					this.routeTracker.refresh();
					this.positionFilter.reset();
					this.headingTracker.reset();
				}
			}
		} else {
			this.currentFloor = null;
		}

		return this.beaconResult;
	}

	/*check nearest point*/
	final void updateNearest() {
		// Candidates 100000 scaled units or farther away are never chosen, and nearestFound stays
		// false when none is closer.
		double minRatio = 100000.0D; Locator nearest = null;
		this.nearestFound = false;
		if(this.stepDetector.isRunning()) {
			// In step mode the candidates come from the step tracker's best line. That line must
			// hold at least one node, because its first and last nodes are read below.
			if(this.stepDetector.bestLine == null) {
				return;
			}

			for(Locator candidate : this.stepDetector.bestLine) {
				double distM = distanceMeters(this.positionFilter.smoothedLongitude, this.positionFilter.smoothedLatitude, candidate.posX, candidate.posY);
				double ratio = distM / this.scale;
				if(ratio < minRatio) {
					minRatio = ratio; nearest = candidate;
				}
			}

			if(nearest != null) {
				// The chosen candidate's weightSum becomes the heading tracker's declination.
				this.headingTracker.declination = nearest.weightSum; this.nearestFound = true;
			}

			double x0 = this.stepDetector.bestLine.get(0).posX; double y0 = this.stepDetector.bestLine.get(0).posY;
			double xN = this.stepDetector.bestLine.get(this.stepDetector.bestLine.size() - 1).posX; double yN = this.stepDetector.bestLine.get(this.stepDetector.bestLine.size() - 1).posY;
			double segmentDistM = distanceMeters(x0, y0, xN, yN);
			double segmentRatio = segmentDistM / this.scale;
			// Half the line length in scaled units, rounded. For example, at scale 1 a 30 m line
			// gives 15, which is over 10, so the end check runs; a 20 m line gives 10 and skips
			// it.
			long mapVal = Math.round(segmentRatio / 2.0D);
			if(mapVal > 10L) {
				double distToStart = distanceMeters(this.positionFilter.smoothedLongitude, this.positionFilter.smoothedLatitude, x0, y0);
				distToStart /= this.scale;
				// Within 2 scaled units of either end of a long line, nearLine is cleared and any
				// route holder's accuracy is set to 3000.
				if(distToStart < 2.0D) {
					this.stepDetector.nearLine = false;
					if(this.routeHolder != null) {
						this.routeHolder.accuracy = 3000.0D;
						return;
					} else {
						return;
					}
				}

				distToStart = distanceMeters(this.positionFilter.smoothedLongitude, this.positionFilter.smoothedLatitude, xN, yN);
				distToStart /= this.scale;
				if(distToStart < 2.0D) {
					this.stepDetector.nearLine = false;
					if(this.routeHolder != null) {
						this.routeHolder.accuracy = 3000.0D;
						return;
					}
				}
			}
		} else if(this.routeTracker.candidates != null) {
			for(Locator candidate : this.routeTracker.candidates) {
				double distM = distanceMeters(this.positionFilter.smoothedLongitude, this.positionFilter.smoothedLatitude, candidate.posX, candidate.posY);
				double ratio = distM / this.scale;
				if(ratio < minRatio) {
					minRatio = ratio; nearest = candidate;
				}
			}

			if(nearest != null) {
				this.headingTracker.declination = nearest.weightSum; this.nearestFound = true;
			}
		}

	}

	/*start sensors and scans*/
	@TargetApi(value = 18)
	final void start() {
		if(!this.started) {
			this.started = true;
			this.sensorManager = (SensorManager)this.context.getSystemService("sensor");
			// Sensor type 4 is the gyroscope, 2 the magnetic field and 1 the accelerometer;
			// getSensorList(-1) lists sensors of every type.
			List sensorList = this.sensorManager.getSensorList(-1);
			Iterator sensorIter = sensorList.iterator();

			while(sensorIter.hasNext()) {
				Sensor sensor = (Sensor)sensorIter.next();
				if(sensor.getType() == 4) {
					this.hasGyroscope = true;
				}

				if(sensor.getType() == 2) {
					this.hasMagnetometer = true;
				}
			}

			// Rate 0 asks for the fastest sensor delivery.
			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(1), 0);
			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(4), 0);
			this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(2), 0);
			// Heading state starts from the map's orientation before the reset.
			this.headingTracker.tackCount = 0;
			this.headingTracker.windTarget = 1000.0D;
			this.headingTracker.declination = this.initialHeading;
			this.headingTracker.reset();
			this.positionFilter.reset();
			this.positionFilter.setSmoothing(0.98D);
			// Without bits 32, 128, 2 or 8, the filter runs on its own 10 ms timer. With any of
			// them, the step tracker starts with 100 instead.
			if((this.modeFlags & 32) != 32 && (this.modeFlags & 128) != 128 && (this.modeFlags & 2) != 2 && (this.modeFlags & 8) != 8) {
				this.positionFilter.handler.start(10L);
			} else {
				this.stepDetector.start(100);
			}
			if((this.modeFlags & 2) == 2 || (this.modeFlags & 1) == 1 || (this.modeFlags & 8) == 8 || (this.modeFlags & 4) == 4) {
				this.wifiManager = (WifiManager)this.context.getSystemService("wifi");
				try {
					// The frequency band is read and set through reflection. A missing or failing
					// method is printed, and start carries on.
					Method getBandMethod = this.wifiManager.getClass().getMethod("getFrequencyBand", (Class[])null);
					int activeBand = ((Integer)getBandMethod.invoke(this.wifiManager, (Object[])null)).intValue();
					// Any band other than 2 is remembered and replaced by 2 until stop restores
					// it.
					if(activeBand != 2) {
						this.bandChanged = true;
						this.savedBandFrequency = activeBand;
						Method setBandMethod = this.wifiManager.getClass().getMethod("setFrequencyBand", Integer.TYPE, Boolean.TYPE);
						setBandMethod.invoke(this.wifiManager, 2, false);
					}
				} catch (NoSuchMethodException e1) {
					e1.printStackTrace();
				} catch (InvocationTargetException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}

				// Registering only once keeps the receiver from being attached twice; startScans
				// then begins the scan chain.
				if(!this.wifiReceiverRegistered) {
					this.wifiReceiverRegistered = true;
					this.context.registerReceiver(this.wifiReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
					this.wifiReceiver.startScans();
				}
			}

			if((this.modeFlags & 256) == 256 || (this.modeFlags & 32) == 32 || (this.modeFlags & 16) == 16 || (this.modeFlags & 128) == 128 || (this.modeFlags & 64) == 64) {
				this.scanCollector.startScanning();
				this.scanCollector.setListener(this.beaconListener);
				this.routeTracker.refresh();
				// Bit 256 on its own scans for beacons without showing the fixing dialog.
				if((this.modeFlags & 32) == 32 || (this.modeFlags & 16) == 16 || (this.modeFlags & 128) == 128 || (this.modeFlags & 64) == 64) {
					this.handler.removeCallbacks(this.fixTimeoutTask);
					// Indeterminate, non-cancelable dialog placed at the bottom (gravity 80). It
					// closes when a scan callback sees a fix or when fixTimeoutTask runs.
					this.progressDialog = ProgressDialog.show(this.context, "", "Position Fixing...", true, false);
					this.progressDialog.getWindow().setGravity(80);
					this.progressDialog.show();
					if(this.waitForFix) {
						this.handler.postDelayed(this.fixTimeoutTask, this.fixWaitMs + 2000L);
					} else {
						this.handler.postDelayed(this.fixTimeoutTask, 3000L);
					}
				}
			}
		}
	}

	/*stop sensors and scans*/
	final void stop() {
		// Setting scanning false makes the Wi-Fi handler drop its queued messages when the next
		// one arrives.
		if(this.started) {
			this.started = false;
			this.stepDetector.stop();
			if(this.sensorManager != null) {
				this.sensorManager.unregisterListener(this);
			}
			this.scanHandler.scanning = false;
			if(this.wifiReceiverRegistered) {
				this.context.unregisterReceiver(this.wifiReceiver);
				this.wifiReceiverRegistered = false;
			}
			this.scanCollector.stopScanning();
			this.scanCollector.setListener(null);
			this.wifiResult = null;
			this.beaconResult = null;
			this.positionFilter.reset();
			this.positionFilter.handler.stop();
			try {
				// Restores the band saved by start, but only when start changed it.
				if(this.bandChanged) {
					Method setBandMethod = this.wifiManager.getClass().getMethod("setFrequencyBand", Integer.TYPE, Boolean.TYPE);
					setBandMethod.invoke(this.wifiManager, this.savedBandFrequency, false);
					this.bandChanged = false;
				}
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}

		}
	}

	/*scan update*/
	public final void onScanResults(List<List<BeaconState>> scanResults) {
		// The first group whose first reading is above -40 wins at once and fixes the position at
		// that beacon. Otherwise the group with the highest mean smoothed level supplies the
		// floor.
		int floorIndex = 0;
		PositionEstimator tracker = this.zoneTracker;
		tracker.fitted = false;
		FloorMap bestFloor;
		if(scanResults.size() != 0) {
			double bestAverage = -1.7976931348623157E308D;

			for(int groupIndex = 0; groupIndex < scanResults.size(); ++groupIndex) {
				double sum = 0.0D;
				if(((List)scanResults.get(groupIndex)).size() > 0) {
					// Only a group's first reading is tested. A hit sets mapX and mapY from the
					// beacon, fuses them with weight 1.0 (latitude first) and stops the search.
					if(((BeaconState)((List)scanResults.get(groupIndex)).get(0)).getSmoothed() > -40.0D) {
						tracker.fitted = true;
						tracker.index = groupIndex;
						tracker.trackerState = ((BeaconState)((List)scanResults.get(groupIndex)).get(0)).beacon.floorInfo;
						tracker.owner.mapX = ((BeaconState)((List)scanResults.get(groupIndex)).get(0)).beacon.lon;
						tracker.owner.mapY = ((BeaconState)((List)scanResults.get(groupIndex)).get(0)).beacon.lat;
						tracker.owner.positionFilter.fuse(System.currentTimeMillis(), tracker.owner.mapY, tracker.owner.mapX, 1.0D);
						break;
					}

					Iterator stateIter = ((List)scanResults.get(groupIndex)).iterator();

					while(stateIter.hasNext()) {
						BeaconState state = (BeaconState)stateIter.next();
						sum += state.getSmoothed();
					}

					// Example: levels -70 and -80 average -75, which beats a group averaging -78.
					// Empty groups are skipped, so this never divides by zero.
					double average = sum / (double)((List)scanResults.get(groupIndex)).size();
					if(average > bestAverage) {
						bestAverage = average; tracker.index = groupIndex;
						tracker.trackerState = ((BeaconState)((List)scanResults.get(groupIndex)).get(0)).beacon.floorInfo;
					}
				}
			}

			// trackerState is not cleared on each call, so when every group is empty it still
			// holds the floor from an earlier call.
			bestFloor = tracker.trackerState;
		} else {
			bestFloor = null;
		}

		Iterator floorIter = this.site.floors.iterator();

		// Finds bestFloor's position in site.floors by identity; with floors A, B, C and bestFloor
		// B the result is 1. No match, including null, leaves floorIndex equal to the size and
		// yields a not-found result.
		while(floorIter.hasNext()) {
			FloorMap floor = (FloorMap)floorIter.next();
			if(floor == bestFloor) break;
			++floorIndex;
		}

		if(floorIndex == this.site.floors.size()) {
			this.beaconResult = new RoomLocator.LocationResult(0, null, 0.0F, false);
		} else {
			this.beaconResult = new RoomLocator.LocationResult(floorIndex, bestFloor, 10.0F, true);
		}

		// A fix exists once both smoothed coordinates are numbers; at that point the dialog and
		// the timeout are cancelled.
		if(!Double.isNaN(this.positionFilter.smoothedLongitude) && !Double.isNaN(this.positionFilter.smoothedLatitude)) {
			if(this.progressDialog != null) { this.progressDialog.dismiss(); }
			this.handler.removeCallbacks(this.fixTimeoutTask);
		}

		// Zone estimation runs on every call, even when there are no groups.
		this.zoneTracker.estimatePosition(scanResults);
	}

	/*scans*/
	public final void onBeaconMeasurements(List<BeaconState> readings) {
		this.beaconResult = applyBeaconScan(readings);
		// Readings are used only once a floor is selected, loaded and complete. With followFloor
		// off, only readings taken while building is the current floor count.
		if(this.currentFloor != null && this.currentFloor.isLoaded() && this.currentFloor.isComplete()) {
			if(!this.followFloor && this.building != this.currentFloor) {
				return;
			}

			if(!Double.isNaN(this.positionFilter.smoothedLongitude) && !Double.isNaN(this.positionFilter.smoothedLatitude)) {
				if(this.progressDialog != null) { this.progressDialog.dismiss(); }
				this.handler.removeCallbacks(this.fixTimeoutTask);
			}

			EntryRegistry beaconDb = this.currentFloor.beaconDb;
			List allowed = new ArrayList();

			// keep readings matched by an allow rule (mode 1)
			for(BeaconState reading : readings) {
				Iterator ruleIter = beaconDb.entries.iterator();
				while(ruleIter.hasNext()) {
					EntryRegistry.RegistryEntry rule = (EntryRegistry.RegistryEntry)ruleIter.next();
					if(rule.value == 1) {
						// A time of 0 matches any btleId, and a null label matches any prefix.
						// Otherwise the id must be equal and the first 8 characters of extraF must
						// equal the label, so extraF needs at least 8 characters. A reading that
						// no allow rule matches is dropped.
						boolean idMatches = rule.time == 0L || rule.time == reading.beacon.btleId;
						if(idMatches) {
							boolean prefixMatches = rule.label == null || reading.beacon.extraF.substring(0, 8).equals(rule.label);
							if(prefixMatches) {
								allowed.add(reading);
								break;
							}
						}
					}
				}
			}

			// drop readings matched by a deny rule (mode 0)
			ArrayList allowedCopy = new ArrayList(allowed);
			// Iterating a copy lets matches be removed from allowed without breaking the
			// iteration. A deny rule wins over an allow rule.
			for(Object entry : allowedCopy) {
				BeaconState reading = (BeaconState)entry;
				Iterator ruleIter = beaconDb.entries.iterator();
				while(ruleIter.hasNext()) {
					EntryRegistry.RegistryEntry rule = (EntryRegistry.RegistryEntry)ruleIter.next();
					if(rule.value == 0) {
						boolean idMatches = rule.time == 0L || rule.time == reading.beacon.btleId;
						if(idMatches) {
							boolean prefixMatches = rule.label == null || reading.beacon.extraF.substring(0, 8).equals(rule.label);
							if(prefixMatches) {
								allowed.remove(reading);
								break;
							}
						}
					}
				}
			}

			// Lists of 39 or fewer pass whole, and longer ones are cut to their first 39 readings;
			// for example, 50 becomes 39.
			List capped = allowed.size() < 40 ? allowed : allowed.subList(0, 39);
			this.positionFilter.updateFromReadings(capped);
		}
	}

	/**
	 * Flat-earth bearing in degrees from start to end, clockwise from north with east positive, in
	 * the range -180 to 180. The longitude difference is scaled by the cosine of the end latitude.
	 * Example: at the same latitude with the end further east, the result is 90.
	 */
	static double bearing(double startLong, double startLat, double endLong, double endLat) {
		return Math.toDegrees(Math.atan2((endLong - startLong) * Math.cos(Math.toRadians(endLat)), endLat - startLat));
	}

	/* ellipsoidal distance in meters, Vincenty's inverse formula on WGS-84 */
	static float distanceMeters(double startLong, double startLat, double endLong, double endLat) {
		// Arguments are longitude then latitude, in degrees, and each is multiplied by pi/180.
		double startLatRad = startLat * 0.017453292519943295D;
		double endLatRad = endLat * 0.017453292519943295D;
		double endLongRad = endLong * 0.017453292519943295D;
		double longDiff = endLongRad - startLong * 0.017453292519943295D;
		double lengthFactor = 0.0D;
		// Reduced latitudes use the ellipsoid's ratio of minor axis to major axis.
		double reducedLatA = Math.atan(0.996647189328169D * Math.tan(startLatRad));
		double reducedLatB = Math.atan(0.996647189328169D * Math.tan(endLatRad));
		double cosLatA = Math.cos(reducedLatA);
		double cosLatB = Math.cos(reducedLatB);
		double sinLatA = Math.sin(reducedLatA);
		double sinLatB = Math.sin(reducedLatB);
		double cosProduct = cosLatA * cosLatB;
		double sinProduct = sinLatA * sinLatB;
		double angularDistance = 0.0D;
		double sigmaCorrection = 0.0D;
		double lambda = longDiff;

		// Refines lambda at most 20 times, stopping once its relative change falls below 1e-12.
		// With equal longitudes lambda stays 0 and the ratio is NaN, so all 20 passes run.
		for(int i = 0; i < 20; ++i) {
			double prevLambda = lambda;
			double cosLambda = Math.cos(lambda);
			double sinLambda = Math.sin(lambda);
			double termA = cosLatB * sinLambda;
			double termB = cosLatA * sinLatB - sinLatA * cosLatB * cosLambda;
			double sinSigma = Math.sqrt(termA * termA + termB * termB);
			double cosSigma = sinProduct + cosProduct * cosLambda;
			angularDistance = Math.atan2(sinSigma, cosSigma);
			// The guards keep sinAlpha and cos2SigmaM at 0 instead of dividing by zero. For
			// coincident points, sinSigma is 0, sigma is 0 and the result is 0.
			double sinAlpha = sinSigma == 0.0D ? 0.0D : cosProduct * sinLambda / sinSigma;
			double cosSqAlpha = 1.0D - sinAlpha * sinAlpha;
			double cos2SigmaM = cosSqAlpha == 0.0D ? 0.0D : cosSigma - sinProduct * 2.0D / cosSqAlpha;
			double uSq = cosSqAlpha * 0.006739496756586903D;
			lengthFactor = 1.0D + uSq / 16384.0D * (4096.0D + uSq * (-768.0D + uSq * (320.0D - uSq * 175.0D)));
			double coeffB = uSq / 1024.0D * (256.0D + uSq * (-128.0D + uSq * (74.0D - uSq * 47.0D)));
			double coeffC = cosSqAlpha * 0.00020955066698943685D * (4.0D + 0.0033528106718309896D * (4.0D - cosSqAlpha * 3.0D));
			double cos2SigmaMSq = cos2SigmaM * cos2SigmaM;
			sigmaCorrection = coeffB * sinSigma * (cos2SigmaM + coeffB / 4.0D
					* (cosSigma * (-1.0D + cos2SigmaMSq * 2.0D) - coeffB / 6.0D * cos2SigmaM * (-3.0D + sinSigma * 4.0D * sinSigma) * (-3.0D + cos2SigmaMSq * 4.0D)));
			lambda = longDiff + (1.0D - coeffC) * 0.0033528106718309896D * sinAlpha
					* (angularDistance + coeffC * sinSigma * (cos2SigmaM + coeffC * cosSigma * (-1.0D + cos2SigmaM * 2.0D * cos2SigmaM)));
			if(Math.abs((lambda - prevLambda) / lambda) < 1e-12) {
				break;
			}
		}

		// Scales the corrected angular distance by the semi-minor axis in meters. The result is
		// returned as a float, so long distances keep only about seven significant digits.
		return (float)(lengthFactor * 6356752.3142D * (angularDistance - sigmaCorrection));
	}

	/**
	 * Meters divided by scale, the unit behind every proximity threshold in updateNearest. For
	 * example, 10 m at scale 0.5 gives 20.
	 */
	final double distanceRatio(double startLong, double startLat, double endLong, double endLat) {
		double distM = distanceMeters(startLong, startLat, endLong, endLat);
		return distM / this.scale;
	}

	/* skips the current element including all nested children */
	private static void skipElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		// Must be called on a start tag. depth counts nested start and end tags, so the method
		// returns right after the matching end tag.
		if(xmlParser.getEventType() != 2) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while(depth != 0) {
			switch(xmlParser.next()) {
				case 2:
					depth++;
					break;
				case 3:
					depth--;
					break;
				default:
					break;
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/*sensor update*/
	public void onSensorChanged(SensorEvent event) {
		// Each accelerometer axis is summed into the step tracker, along with a sample count. The
		// values are cloned because the event's array may be reused.
		if(event.sensor.getType() == 1) {
			this.accelValues = (float[])event.values.clone();
			this.hasAccel = true;
			float accelX = event.values[0];
			float accelY = event.values[1];
			float accelZ = event.values[2];

			StepTracker tracker = this.stepDetector;
			tracker.accX += accelX;
			tracker.accY += accelY;
			tracker.accZ += accelZ;
			++tracker.sampleCount;
		}

		if(event.sensor.getType() == 4) {
			this.gyroValues = (float[])event.values.clone();
			this.hasGyro = true;
		}

		if(event.sensor.getType() == 2) {
			this.magneticValues = (float[])event.values.clone();
			this.hasMag = true;
		}

		// Without gyroscope hardware, each fresh accelerometer and magnetometer pair gives an
		// azimuth in degrees (-180 to 180) that goes straight into latBias. The flags are cleared
		// first, so after a failed rotation matrix it waits for a new pair.
		if(this.hasAccel && this.hasMag && !this.hasGyroscope) {
			this.hasAccel = false;
			this.hasMag = false;
			if(SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.accelValues, this.magneticValues)) {
				SensorManager.getOrientation(this.rotationMatrix, this.orientation);
				float azimuth = (float)(this.orientation[0] * 180.0F / 3.141592653589793D);
				this.positionFilter.latBias = azimuth;
			}
		} else if(this.hasAccel && this.hasMag && this.hasGyro) {
			// The first time all three readings are present, the event is only counted as warm-up.
			// The flags stay set, so the next sensor event goes on to fusion.
			if(this.warmupCount > 0) {
				if(SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.accelValues, this.magneticValues)) {
					SensorManager.getOrientation(this.rotationMatrix, this.orientation);
					this.headingTracker.filter.update(this.accelValues, this.magneticValues, this.gyroValues, this.orientation[0]);
					this.headingTracker.filter.updateHeading();
					this.headingTracker.filter.updateRoll();
					this.headingTracker.filter.inclination = (float)Math.toDegrees(SensorManager.getInclination(this.inclinationMatrix));
					// Low-pass filter of the absolute inclination: roll 10 and inclination -20
					// give 0.9*10 + 0.1*20 = 11.
					this.headingTracker.filter.roll = (float)(0.9D * this.headingTracker.filter.roll + 0.1D * Math.abs(this.headingTracker.filter.inclination));
					this.headingTracker.update();
					// The tracked heading is written to both latBias and scale of the position
					// filter.
					float heading = (float)this.headingTracker.targetHeading;
					this.positionFilter.latBias = heading;
					float headingCopy = (float)this.headingTracker.targetHeading;
					this.positionFilter.scale = headingCopy;
					++this.samplesTaken;
					// Flags are cleared only after a successful rotation matrix, so a failure is
					// retried on the next event.
					this.hasAccel = false;
					this.hasMag = false;
					this.hasGyro = false;
				}
			} else {
				++this.warmupCount;
			}
		}

	}

	/* filters every buffered scan by the current floor's access points and feeds them to the position filter */
	private void processWifiScans(List scans) {
		// Wi-Fi scans are ignored until a floor is chosen, loaded and complete, and while the
		// receiver is unregistered.
		if(this.currentFloor != null && this.wifiReceiverRegistered && this.currentFloor.isLoaded() && this.currentFloor.isComplete()) {
			if(this.followFloor || this.building == this.currentFloor) {
				ArrayList regionReadings = new ArrayList();
				Iterator rawIter = scans.iterator();

				while(rawIter.hasNext()) {
					List rawScan = (List)rawIter.next();
					WifiScanFilter localFilter = this.currentFloor.wifiApDb;
					List filtered;
					// Each scan keeps only the floor's known access points, sorted by
					// levelComparator. A scan with 20 or more entries is cut to its first 19.
					Collections.sort(filtered = localFilter.filter(rawScan), localFilter.levelComparator);
					regionReadings.add(filtered.size() < 20 ? filtered : filtered.subList(0, 19));
				}

				// The filter receives one list for each buffered scan.
				this.positionFilter.updateFromScans(regionReadings);
			}
		}
	}

	/*wifis*/
	final class WifiScanReceiver extends BroadcastReceiver {
		private int rssiThreshold = -70;
		private int scanCount = 0;
		/**
		 * currentScans buffers scans waiting to be processed, and allScans mirrors it.
		 */
		private ArrayList currentScans;
		private ArrayList allScans;
		private PositioningEngine owner;

		WifiScanReceiver() {
			this.owner = PositioningEngine.this;
		}

		/**
		 * Resets the buffers and sends message 0 at once, so ScanHandler requests the first scan.
		 */
		final void startScans() {
			this.scanCount = 0;
			this.allScans = new ArrayList();
			this.currentScans = new ArrayList();
			this.owner.scanHandler.scanning = true;
			this.owner.scanHandler.removeMessages(0);
			this.owner.scanHandler.sendMessageDelayed(this.owner.scanHandler.obtainMessage(0), 0L);
			this.owner.routeTracker.refresh();
		}

		public final void onReceive(Context context, Intent intent) {
			// Results that arrive after stop, or before startScans, are ignored.
			if(!this.owner.scanHandler.scanning) {
				return;
			}
			List scanResults = this.owner.wifiManager.getScanResults();
			// Floor selection runs on every result, before the buffer is processed.
			this.owner.wifiResult = this.owner.applyWifiScan(scanResults);

			// From the second result on, the buffer holds exactly the previous scan. It is
			// processed and removed, then the new scan is appended, so positioning lags floor
			// selection by one scan.
			if(this.scanCount > 0) {
				this.owner.processWifiScans(this.currentScans);
				this.currentScans.remove(0);
				this.allScans.remove(0);
			} else if(this.scanCount > 0 && this.scanCount <= 0) {
				List lastScan = (List)this.allScans.get(this.allScans.size() - 1);

				for(int index = this.scanCount; index <= 0; ++index) {
					this.allScans.add(lastScan);
				}

				this.owner.processWifiScans(this.allScans);

				for(int index = this.scanCount; index <= 0; ++index) {
					this.allScans.remove(this.scanCount);
				}
			}

			this.currentScans.add(scanResults);
			this.allScans.add(scanResults);
			++this.scanCount;
			// A result has arrived, so the next scan is requested at once, replacing the 3000 ms
			// retry that ScanHandler queued.
			this.owner.scanHandler.scanPending = false;
			if(this.owner.scanHandler.scanning) {
				this.owner.scanHandler.removeMessages(0);
				this.owner.scanHandler.sendMessageDelayed(this.owner.scanHandler.obtainMessage(0), 0L);
			}
		}
	}

	/**
	 * Drives Wi-Fi scans through message 0: each message starts a scan and queues a retry 3000 ms
	 * later. The weak reference keeps this handler from holding the engine alive.
	 */
	final static class ScanHandler extends Handler {
		boolean scanning = true; private int scanIntervalMs = 500; private long lastScanTime = 0L; boolean scanPending = false;
		private WeakReference<PositioningEngine> ownerRef;

		ScanHandler(PositioningEngine engine) {
			this.ownerRef = new WeakReference<PositioningEngine>(engine);
		}

		public final void handleMessage(Message msg) {
			// When scanning is off or the engine is gone, pending messages are dropped and the
			// chain ends until startScans runs again.
			if(!this.scanning || this.ownerRef.get() == null) {
				this.removeMessages(0);
				return;
			}
			if(this.ownerRef.get() != null) {
				if((this.ownerRef.get()).wifiManager != null) {
					(this.ownerRef.get()).wifiManager.startScan();
				}

				this.lastScanTime = System.currentTimeMillis(); this.scanPending = true;
				this.removeMessages(0);
				this.sendMessageDelayed(this.obtainMessage(0), 3000L);
				return;
			}

			this.removeMessages(0);
			this.sendMessageDelayed(this.obtainMessage(0), 100L);
		}
	}
}
