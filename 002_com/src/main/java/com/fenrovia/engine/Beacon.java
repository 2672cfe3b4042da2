/*
 * Holds one radio beacon's record: map position, numeric Wi-Fi and BLE ids, optional iBeacon
 * fields, the map floor it belongs to, and per-scan signal state, with separate groups of fields
 * read by different positioning engines. Static helpers turn colon-separated hex MAC strings into
 * longs and map a 1-7 battery step to a 0-100 value. Equality and hashing rest only on key, lat
 * and lon. Nested comparators order beacons by id, rank, accuracy, signal or RSSI. EncodedBeacon
 * runs an encoded major/minor pair through a four-byte block transform to recover plain major,
 * minor and a 0-100 power level.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Beacon {

	public static final int WIFI_BEACON=1,BTLE_BEACON=2,WIFI_BTLE_BEACON=3;
	/**
	 * Steps 1 to 5 of the battery scale read by getBatterty; steps 6 and 7 are matched there as
	 * bare literals.
	 */
	static final int TYPE_ONE=1,TYPE_TWO=2,TYPE_THREE=3,TYPE_FOUR=4,TYPE_FIVE=5;
	
	public boolean isRepeat=false;
	public boolean highLight=false;
	int index;
	int rowId;
	public int beaconType;
	double lon,lat; // Longitude & latitude
	long wifiId;
	long btleId;
	String label;
	String key;
	String description;
	String extra;
	String imageUrl,tag;
	double accuracy;
	int rank;
	MapDataBase floor;
	String title;
	public String push_link = null;
	public String store_link = null;
	public String push_name = null;
	IBeaconInfo ibeaconInfo=null;
	public List<LocationRegion> locationRegions = new ArrayList<LocationRegion>();
		
	long firstSeen,lastSeen;
	/**
	 * Both start at the lowest finite double, and clone carries them over as they are.
	 */
	double maxValue=-Double.MAX_VALUE,minValue=-Double.MAX_VALUE;

	// scan-side state of the BLE locating engine (BLESourceController, FloorLocator2, WifiPositioner)
	double rssi;             // last (smoothed) scan RSSI; for map beacons the floor's maxholdpwd
	String mac;              // device MAC address as scanned
	String deviceName;
	double rssiOffset;        // transmit power of the beacon (POW_WIFI / POW_BTLE), dBm
	long interval;           // ms between the last two sightings
	BeaconFrame frame;       // iBeacon advertisement, if any
	double score;
	Floor mapDatabase;       // floor of the locating engine's building the beacon stands on (its trilateration group)

	// names of the 007 engine (BuildingDataBase / MapDataBase beaconlist and btaplist, floor determination, trilateration)
	long id_wifi, id_btle;   // numeric BSSID / BLE MAC
	String mac_wifi, mac_btle, ssid, btleName;
	int wifiPower, btlePower;    // tx power at 1 m (POW_WIFI / POW_BTLE)
	double btlemaxholdpower;     // the floor's strongest power of this BLE ap (btaplist maxholdpwd)
	String floorNumber, major, minor;
	IBeacon iBeacon = null;

	// names of the 001 engine (FloorPlan beaconlist, SmoothedBeacon)
	Long id;                     // beaconlist node id
	double longitude, latitude;
	String wifiMac, wifiSsid, btleMac;
	int wifiTxPower, btleTxPower;
	long time;                   // beaconlist time stamp
	boolean removed;
	MapDatabase owner = null;    // floor database of the 001 engine that lists this beacon

	// names of the 006 engine (PositioningEngine, BuildingMap / FloorMap beaconlist, BeaconScanner, RoomLocator)
	FloorMap floorInfo;          // floor of the 006 engine that lists this beacon
	double maxSignal = -Double.MAX_VALUE;  // the floor's max hold power of this beacon
	double signal = 0;           // scan signal (dBm), smoothed by BeaconScanner
	long wiFiId;                 // numeric BSSID
	String extraF;               // device address as scanned (BeaconScanner); btaplist ssid for map beacons
	String extraH;               // btaplist ssid
	
	/**
	 * Builds a new Beacon field by field rather than calling Object.clone, so the copy is always a
	 * plain Beacon. isRepeat and highLight are not copied and start false on the copy. Object
	 * fields such as floor, frame and owner are copied as references, so both beacons point at the
	 * same objects.
	 */
	@Override
	public Beacon clone() {
		
		Beacon bc=new Beacon();
		
		bc.index=index;
		bc.rowId=rowId;
		bc.beaconType=beaconType;
		bc.lon=lon;
		bc.lat=lat;
		bc.wifiId=wifiId;
		bc.btleId=btleId;
		bc.label=label;
		bc.key=key;
		bc.description=description;
		bc.extra=extra;
		bc.imageUrl=imageUrl;
		bc.tag=tag;
		bc.accuracy=accuracy;
		bc.rank=rank;
		bc.floor=floor;
		bc.ibeaconInfo=ibeaconInfo;
		bc.lastSeen = lastSeen;
		bc.firstSeen = firstSeen;
		bc.maxValue = maxValue;
		bc.minValue = minValue;
		// Only the reference is copied, so adding or removing a region through either beacon
		// changes the list both of them see.
		bc.locationRegions = locationRegions;
		bc.rssi = rssi;
		bc.mac = mac;
		bc.deviceName = deviceName;
		bc.interval = interval;
		bc.frame = frame;
		bc.rssiOffset = rssiOffset;
		bc.score = score;
		bc.id_wifi = id_wifi;
		bc.id_btle = id_btle;
		bc.mac_wifi = mac_wifi;
		bc.mac_btle = mac_btle;
		bc.ssid = ssid;
		bc.btleName = btleName;
		bc.wifiPower = wifiPower;
		bc.btlePower = btlePower;
		bc.btlemaxholdpower = btlemaxholdpower;
		bc.floorNumber = floorNumber;
		bc.major = major;
		bc.minor = minor;
		bc.iBeacon = iBeacon;
		bc.id = id;
		bc.longitude = longitude;
		bc.latitude = latitude;
		bc.wifiMac = wifiMac;
		bc.wifiSsid = wifiSsid;
		bc.btleMac = btleMac;
		bc.wifiTxPower = wifiTxPower;
		bc.btleTxPower = btleTxPower;
		bc.time = time;
		bc.removed = removed;
		bc.owner = owner;
		bc.push_link = push_link;
		bc.store_link = store_link;
		bc.push_name = push_name;
		bc.mapDatabase = mapDatabase;
		bc.floorInfo = floorInfo;
		bc.maxSignal = maxSignal;
		bc.signal = signal;
		bc.wiFiId = wiFiId;
		bc.extraF = extraF;
		bc.extraH = extraH;

		return bc;
	}
	
	// Convert a MAC address in hex format of the form xx:xx:xx:xx:xx:xx to a long
	public static long BSSIDStringToLongInt(String hexAddress) {
		// Convert the colon delimited hex string to an integer value
		String s=hexAddress.substring(0,2)+hexAddress.substring(3,5)+hexAddress.substring(6,8)+hexAddress.substring(9,11)+hexAddress.substring(12,14)+hexAddress.substring(15,17);
		// The six two-character slices at offsets 0, 3, 6, 9, 12 and 15 drop the separators, so
		// "00:00:00:00:01:0a" becomes "00000000010a" and parses to 266. A string shorter than 17
		// characters throws StringIndexOutOfBoundsException, and a non-hex pair throws
		// NumberFormatException. Twelve hex digits need 48 bits, so the result always fits in a
		// long.
		return Long.valueOf(s,16);
	}
	
	public double getLon() {
		
		return lon;
	}
	
	public double getLat() {
		
		return lat;
	}
	
	public long getWiFiId() {
		return wifiId;
	}
	
	public long getBTLEId() {
		return btleId;
	}
	
	/**
	 * Reads through floor, so this and the two getters below throw NullPointerException when floor
	 * is null.
	 */
	public int getFloorNumber() {
		
		return floor.floorNumber;
	}
	
	public String getFloorName() {
		
		return floor.floorName;
	}
	
	public String getFloorDesc() {
		
		return floor.floorDesc;
	}

	public String getProxUUID() {
	
		if(ibeaconInfo==null) {
			return null;
		}
		else {
			return ibeaconInfo.proxUUID;
		}
	}

	public String getMajor() {
		
		if(ibeaconInfo==null) {
			return null;
		}
		else {
			return ibeaconInfo.major;
		}

	}

	public String getMinor() {
		if(ibeaconInfo==null) {
			return null;
		}
		else {
			return ibeaconInfo.minor;
		}
	}

	/**
	 * Returns -1 when no iBeacon data is attached; otherwise it returns the stored 1 m power
	 * unchanged.
	 */
	public int get1MTxPower() {
		
		if(ibeaconInfo==null) {
			return -1;
		}
		else {
			return ibeaconInfo.txPower1m;
		}
	}

	public boolean isIbeacon() {
				
		if(ibeaconInfo==null) {
			return false;
		}
		else {
			return true;
		}
	}
	
	// Basic iBeacon information
	static class IBeaconInfo {
		
		public String namespaceId;
		public String proxUUID;
		public String major;
		public String minor;
		public int txPower1m;
		
		public IBeaconInfo(String namespaceId,String proxUUID,String major,String minor,int txPower1m) {
			
			this.namespaceId=namespaceId;
			this.proxUUID=proxUUID;
			this.major=major;
			this.minor=minor;
			this.txPower1m=txPower1m;
		}
	}
	
	// Encoded iBeacon information
	static class EncodedBeacon extends IBeaconInfo {
		
		public int powerLevel;
		
		/**
		 * Starts from the given info with empty major and minor strings, then rebuilds both from
		 * the four output bytes of encryptBlock. txPower1m, namespaceId and proxUUID pass through
		 * unchanged.
		 */
		public EncodedBeacon(IBeaconInfo iBeaconInfo) {
			
			super(iBeaconInfo.namespaceId,iBeaconInfo.proxUUID,"","",iBeaconInfo.txPower1m);
			
			// Both strings are read as hex; a non-hex string throws NumberFormatException, and
			// only the low 16 bits of each value survive the packing below.
			int major=Integer.parseInt(iBeaconInfo.major, 16);
			int minor=Integer.parseInt(iBeaconInfo.minor, 16);
			
			byte[] input=new byte[4];
			
			// Packs the values big-endian: major 0x1234 and minor 0xABCD give bytes 12, 34, AB,
			// CD.
			input[3]=(byte)(minor & 0xFF);
			input[2]=(byte)((minor >> 8) & 0xFF);
			input[1]=(byte)(major & 0xFF);
			input[0]=(byte)((major >> 8) & 0xFF);
			
			int[] input1=new int[4];
			
			for(int i=0;i<4;i++) {
				// Java bytes are signed, so 0xAB is stored as -85; masking with 0xFF turns it back
				// into 171, keeping every entry in 0..255 as the table lookups need.
				input1[i]=input[i] & 0xFF;
			}
			
			// With klen 12, every loop bound in encryptBlock covers only indices 0..3, so this
			// four-element array is never read past its end.
			int[] output=encryptBlock(input1,true,12);
			
			int major1=output[1];
			// The new major is one whole byte (0..255). The new minor takes the low nibble of byte
			// 2 as its high bits plus byte 3, so it falls in 0..4095.
			int minor1=(output[2] & 0x0F) * 256+output[3];
			
			// The power level is carried in the high nibble of byte 2 when the top bit of byte 0 is clear
			if((output[0] & 0x80) == 0) {
				powerLevel=(output[2] & 0xF0) >> 4;
			}
			
			// Scales the 0..15 nibble to 0..100 with integer division: 15 gives 100 and 7 gives
			// 700/15 = 46. When the top bit of byte 0 is set, powerLevel keeps its default 0 and
			// stays 0.
			powerLevel=powerLevel*100/0x0F;
					
			major=major1;
			minor=minor1;
			
			// Integer.toString with radix 16 writes lowercase digits with no leading zeros, so
			// 0x0A5 becomes "a5".
			this.major=Integer.toString(major,16);
			this.minor=Integer.toString(minor,16);
		}
		
		/**
		 * Keeps major and minor as given and only sets powerLevel from the 1-7 step c. It uses the
		 * same table as getBatterty, so step 3 gives 0x24 = 36 and any other value gives 0.
		 */
		public EncodedBeacon(IBeaconInfo iBeaconInfo,byte c) {
			
			super(iBeaconInfo.namespaceId,iBeaconInfo.proxUUID,iBeaconInfo.major,iBeaconInfo.minor,iBeaconInfo.txPower1m);
			
			switch(c) {
			case 1 : { powerLevel=0x04; break; }
			case 2 : { powerLevel=0x14; break; }
			case 3 : { powerLevel=0x24; break; }
			case 4 : { powerLevel=0x34; break; }
			case 5 : { powerLevel=0x44; break; }
			case 6 : { powerLevel=0x54; break; }
			case 7 : { powerLevel=0x64; break; }
			default: { powerLevel=0x00; break; }
			}
		}
		
		/**
		 * Doubles x in the byte field: a value below 0x80 is just shifted (0x40 gives 0x80), while
		 * one with the top bit set is shifted, XORed with 0x1B and cut to eight bits (0x80 gives
		 * 0x1B). Inputs must lie in 0..255 for the top-bit test to work.
		 */
		private static int xtime(int x) {
			int ret;

			ret=(x >> 7)!=0 ?(((x << 1) ^ 0x1B) & 0xFF):(x << 1);

			return ret;
		}

		/**
		 * Transforms data in place and returns the same array. perm is the key state, built from a
		 * fixed permutation of 0..15 and advanced once per round with the sbox table and rcon. Enc
		 * picks which of the two step orders runs, and klen sets how many of the 16 positions take
		 * part (16 - klen).
		 */
		private static int[] encryptBlock(int[] data,boolean Enc, int klen) {
			
			int[] sbox = {
					0x63, 0x7c, 0x77, 0x7b, 0xf2, 0x6b, 0x6f, 0xc5,
					0x30, 0x01, 0x67, 0x2b, 0xfe, 0xd7, 0xab, 0x76,
					0xca, 0x82, 0xc9, 0x7d, 0xfa, 0x59, 0x47, 0xf0,
					0xad, 0xd4, 0xa2, 0xaf, 0x9c, 0xa4, 0x72, 0xc0,
					0xb7, 0xfd, 0x93, 0x26, 0x36, 0x3f, 0xf7, 0xcc,
					0x34, 0xa5, 0xe5, 0xf1, 0x71, 0xd8, 0x31, 0x15,
					0x04, 0xc7, 0x23, 0xc3, 0x18, 0x96, 0x05, 0x9a,
					0x07, 0x12, 0x80, 0xe2, 0xeb, 0x27, 0xb2, 0x75,
					0x09, 0x83, 0x2c, 0x1a, 0x1b, 0x6e, 0x5a, 0xa0,
					0x52, 0x3b, 0xd6, 0xb3, 0x29, 0xe3, 0x2f, 0x84,
					0x53, 0xd1, 0x00, 0xed, 0x20, 0xfc, 0xb1, 0x5b,
					0x6a, 0xcb, 0xbe, 0x39, 0x4a, 0x4c, 0x58, 0xcf,
					0xd0, 0xef, 0xaa, 0xfb, 0x43, 0x4d, 0x33, 0x85,
					0x45, 0xf9, 0x02, 0x7f, 0x50, 0x3c, 0x9f, 0xa8,
					0x51, 0xa3, 0x40, 0x8f, 0x92, 0x9d, 0x38, 0xf5,
					0xbc, 0xb6, 0xda, 0x21, 0x10, 0xff, 0xf3, 0xd2,
					0xcd, 0x0c, 0x13, 0xec, 0x5f, 0x97, 0x44, 0x17,
					0xc4, 0xa7, 0x7e, 0x3d, 0x64, 0x5d, 0x19, 0x73,
					0x60, 0x81, 0x4f, 0xdc, 0x22, 0x2a, 0x90, 0x88,
					0x46, 0xee, 0xb8, 0x14, 0xde, 0x5e, 0x0b, 0xdb,
					0xe0, 0x32, 0x3a, 0x0a, 0x49, 0x06, 0x24, 0x5c,
					0xc2, 0xd3, 0xac, 0x62, 0x91, 0x95, 0xe4, 0x79,
					0xe7, 0xc8, 0x37, 0x6d, 0x8d, 0xd5, 0x4e, 0xa9,
					0x6c, 0x56, 0xf4, 0xea, 0x65, 0x7a, 0xae, 0x08,
					0xba, 0x78, 0x25, 0x2e, 0x1c, 0xa6, 0xb4, 0xc6,
					0xe8, 0xdd, 0x74, 0x1f, 0x4b, 0xbd, 0x8b, 0x8a,
					0x70, 0x3e, 0xb5, 0x66, 0x48, 0x03, 0xf6, 0x0e,
					0x61, 0x35, 0x57, 0xb9, 0x86, 0xc1, 0x1d, 0x9e,
					0xe1, 0xf8, 0x98, 0x11, 0x69, 0xd9, 0x8e, 0x94,
					0x9b, 0x1e, 0x87, 0xe9, 0xce, 0x55, 0x28, 0xdf,
					0x8c, 0xa1, 0x89, 0x0d, 0xbf, 0xe6, 0x42, 0x68,
					0x41, 0x99, 0x2d, 0x0f, 0xb0, 0x54, 0xbb, 0x16 };


			int[] invSbox = {
					0x52, 0x09, 0x6A, 0xD5, 0x30, 0x36, 0xA5, 0x38
					, 0xBF, 0x40, 0xA3, 0x9E, 0x81, 0xF3, 0xD7, 0xFB,
					0x7C, 0xE3, 0x39, 0x82, 0x9B, 0x2F, 0xFF, 0x87,
					0x34, 0x8E, 0x43, 0x44, 0xC4, 0xDE, 0xE9, 0xCB,
					0x54, 0x7B, 0x94, 0x32, 0xA6, 0xC2, 0x23, 0x3D,
					0xEE, 0x4C, 0x95, 0x0B, 0x42, 0xFA, 0xC3, 0x4E,
					0x08, 0x2E, 0xA1, 0x66, 0x28, 0xD9, 0x24, 0xB2,
					0x76, 0x5B, 0xA2, 0x49, 0x6D, 0x8B, 0xD1, 0x25,
					0x72, 0xF8, 0xF6, 0x64, 0x86, 0x68, 0x98, 0x16,
					0xD4, 0xA4, 0x5C, 0xCC, 0x5D, 0x65, 0xB6, 0x92,
					0x6C, 0x70, 0x48, 0x50, 0xFD, 0xED, 0xB9, 0xDA,
					0x5E, 0x15, 0x46, 0x57, 0xA7, 0x8D, 0x9D, 0x84,
					0x90, 0xD8, 0xAB, 0x00, 0x8C, 0xBC, 0xD3, 0x0A,
					0xF7, 0xE4, 0x58, 0x05, 0xB8, 0xB3, 0x45, 0x06,
					0xD0, 0x2C, 0x1E, 0x8F, 0xCA, 0x3F, 0x0F, 0x02,
					0xC1, 0xAF, 0xBD, 0x03, 0x01, 0x13, 0x8A, 0x6B,
					0x3A, 0x91, 0x11, 0x41, 0x4F, 0x67, 0xDC, 0xEA,
					0x97, 0xF2, 0xCF, 0xCE, 0xF0, 0xB4, 0xE6, 0x73,
					0x96, 0xAC, 0x74, 0x22, 0xE7, 0xAD, 0x35, 0x85,
					0xE2, 0xF9, 0x37, 0xE8, 0x1C, 0x75, 0xDF, 0x6E,
					0x47, 0xF1, 0x1A, 0x71, 0x1D, 0x29, 0xC5, 0x89,
					0x6F, 0xB7, 0x62, 0x0E, 0xAA, 0x18, 0xBE, 0x1B,
					0xFC, 0x56, 0x3E, 0x4B, 0xC6, 0xD2, 0x79, 0x20,
					0x9A, 0xDB, 0xC0, 0xFE, 0x78, 0xCD, 0x5A, 0xF4,
					0x1F, 0xDD, 0xA8, 0x33, 0x88, 0x07, 0xC7, 0x31,
					0xB1, 0x12, 0x10, 0x59, 0x27, 0x80, 0xEC, 0x5F,
					0x60, 0x51, 0x7F, 0xA9, 0x19, 0xB5, 0x4A, 0x0D,
					0x2D, 0xE5, 0x7A, 0x9F, 0x93, 0xC9, 0x9C, 0xEF,
					0xA0, 0xE0, 0x3B, 0x4D, 0xAE, 0x2A, 0xF5, 0xB0,
					0xC8, 0xEB, 0xBB, 0x3C, 0x83, 0x53, 0x99, 0x61,
					0x17, 0x2B, 0x04, 0x7E, 0xBA, 0x77, 0xD6, 0x26,
					0xE1, 0x69, 0x14, 0x63, 0x55, 0x21, 0x0C, 0x7D, };

			int[] rcon = { 0x01, 0x02, 0x04, 0x08, 0x10,
				0x20, 0x40, 0x80, 0x1B, 0x36 };

			int j;
			int[] perm = new int[16];
			int temp;

			int ii;
			/* initialisation of the round key */

			for (ii = 0; ii < 16; ii++) {
				perm[ii] = ii;
			}
			temp = perm[0];  perm[0] = perm[7];  perm[7] = perm[10];  perm[10] = perm[5];
			perm[5] = perm[1];  perm[1] = perm[8];  perm[8] = temp;
			temp = perm[2];  perm[2] = perm[6];  perm[6] = perm[15];  perm[15] = perm[14];
			perm[14] = perm[12];  perm[12] = perm[3];  perm[3] = temp;
			temp = perm[13];  perm[13] = perm[9];  perm[9] = perm[4];  perm[4] = temp;

			if (Enc) {
				// In this direction the schedule first runs forward all ten rounds; the round loop
				// below then steps it back one round at a time using rcon in reverse order.
				for (ii = 0; ii < 10; ii++) {		/* key schedule round */

					// With klen 12 the offsets 13-klen through 15-klen become 1, 2 and 3, and
					// 12-klen becomes 0. The inner j loop is empty, so only perm[0..3] ever
					// change.
					perm[0] = sbox[perm[13 - klen]] ^ perm[0] ^ rcon[ii];
					perm[1] = sbox[perm[14 - klen]] ^ perm[1];
					perm[2] = sbox[perm[15 - klen]] ^ perm[2];
					perm[3] = sbox[perm[12 - klen]] ^ perm[3];
					for (j = 4; j < (16 - klen); j++)
						perm[j] ^= perm[j - 4];
				}

				for (ii = 0; ii < (16 - klen); ii++)
					data[ii] ^= perm[ii];				/* first add-round-key */
			}
			for (ii = 0; ii < 10; ii++) {		/* start of the rounds */
				if (Enc) {					/* mix up perm elements */
					for (j = 15 - klen; j > 3; j--)
						perm[j] ^= perm[j - 4];
					perm[0] = sbox[perm[13 - klen]] ^ perm[0] ^ rcon[9 - ii];
					perm[1] = sbox[perm[14 - klen]] ^ perm[1];
					perm[2] = sbox[perm[15 - klen]] ^ perm[2];
					perm[3] = sbox[perm[12 - klen]] ^ perm[3];
				} else {
					if (klen <= 8) {
						for (j = 0; j < 16; j++)  /* non-linear substitution */			
							data[j] = sbox[data[j] ^ perm[j]];
						temp = data[1];  data[1] = data[5];  data[5] = data[9];  data[9] = data[13];
						data[13] = temp;  /* shift rows */			
						temp = data[2];  data[2] = data[10];  data[10] = temp;
						temp = data[6];  data[6] = data[14];  data[14] = temp;
						temp = data[15];  data[15] = data[11];  data[11] = data[7];  data[7] = data[3];
						data[3] = temp;
					}
				}

				// The mixing pass is skipped in the first round of the Enc direction and in the
				// last round of the other direction, so exactly nine of the ten rounds mix.
				if (ii > 0 && Enc || ii < 9 && !Enc)
					for (j = 0; j < 4 - klen / 4; j++) {	/* linear mixing operation */
						if (Enc) {
							int k = xtime(xtime((data[j << 2] ^ data[(j << 2) + 2])));
							int k1 = xtime(xtime((data[(j << 2) + 1] ^ data[(j << 2) + 3])));
							data[j << 2] ^= k;
							data[(j << 2) + 1] ^= k1;
							data[(j << 2) + 2] ^= k;
							data[(j << 2) + 3] ^= k1;
						}
						temp = data[j << 2] ^ data[(j << 2) + 1] ^ data[(j << 2) + 2] ^ data[(j << 2) + 3];
						// Byte 0 is saved before it is overwritten because the last line of the
						// column still needs its old value.
						int first = data[j << 2];
						data[j << 2] ^= xtime((data[j << 2] ^ data[(j << 2) + 1])) ^ temp;
						data[(j << 2) + 1] ^= xtime((data[(j << 2) + 1] ^ data[(j << 2) + 2])) ^ temp;
						data[(j << 2) + 2] ^= xtime((data[(j << 2) + 2] ^ data[(j << 2) + 3])) ^ temp;
						data[(j << 2) + 3] ^= xtime((data[(j << 2) + 3] ^ first)) ^ temp;
					}
				if (Enc) {
					// For klen above 8 the row shift and table substitution are skipped. With klen
					// 12, the Enc path therefore gives the four bytes one key XOR followed by nine
					// mixing passes.
					if (klen <= 8) {
						/* cyclic shift forward */			
						temp = data[13];  data[13] = data[9];  data[9] = data[5];  data[5] = data[1];
						data[1] = temp;
						temp = data[10];  data[10] = data[2];  data[2] = temp;
						temp = data[14];  data[14] = data[6];  data[6] = temp;		  
						temp = data[3];  data[3] = data[7];  data[7] = data[11];  data[11] = data[15];
						data[15] = temp;

						for (j = 0; j < 16; j++)   /* non-linear substitution */
							data[j] = invSbox[data[j]] ^ perm[j];
					}
				} else {
					perm[0] = sbox[perm[13 - klen]] ^ perm[0] ^ rcon[ii];
					perm[1] = sbox[perm[14 - klen]] ^ perm[1];
					perm[2] = sbox[perm[15 - klen]] ^ perm[2];
					perm[3] = sbox[perm[12 - klen]] ^ perm[3];
					for (j = 4; j < (16 - klen); j++)
						perm[j] ^= perm[j - 4];
				}
			}			
			// In the other direction the key XOR comes at the end, after ten rounds, instead of at
			// the start.
			if (!Enc)
				for (ii = 0; ii < (16 - klen); ii++)
					data[ii] ^= perm[ii];

			return data;
		}
	}
	

	@Override
	public int hashCode() {
		// Hashes the concatenation of key, lat and lon, so two beacons that equals treats as equal
		// get the same hash.
		return (key+""+lat+lon).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (Beacon.class != obj.getClass())
			return false;
		Beacon other = (Beacon) obj;
		// key must be non-null; a null key here throws NullPointerException. lat and lon are
		// compared with !=, so a NaN coordinate never matches.
		if (!key.equals(other.key))
			return false;
		if(lat!=other.lat || lon!=other.lon)
			return false;
		return true;
	}


	/**
	 * Ascending by wifiId; the raw Comparator casts both arguments and throws ClassCastException
	 * for anything that is not a Beacon.
	 */
	static class ByWiFiIdComparator implements Comparator {
		public int compareWiFiId(Beacon o1, Beacon o2) {

			if(o1.wifiId>o2.wifiId) {
				return 1;
			}
			else if(o1.wifiId==o2.wifiId) {
				return 0;
			}
			else {

				return -1;
			}

		}

		@Override
		public int compare(Object lhs, Object rhs) {
			Beacon o1=(Beacon)lhs;
			Beacon o2=(Beacon)rhs;
			return compareWiFiId(o1, o2);
		}
	}
	
	static class ByBTLEIdComparator implements Comparator {
		public int compareBTLEId(Beacon o1, Beacon o2) {

			if(o1.btleId>o2.btleId) {
				return 1;
			}
			else if(o1.btleId==o2.btleId) {
				return 0;
			}
			else {

				return -1;
			}

		}

		@Override
		public int compare(Object lhs, Object rhs) {
			Beacon o1=(Beacon)lhs;
			Beacon o2=(Beacon)rhs;
			return compareBTLEId(o1, o2);
		}
	}
	
	/**
	 * Descending: a higher rank sorts first.
	 */
	static class ByRankComparator implements Comparator {
		public int compareRank(Beacon o1, Beacon o2) {

			if(o1.rank>o2.rank) {
				return -1;
			}
			else if(o1.rank==o2.rank) {
				return 0;
			}
			else {

				return 1;
			}

		}

		@Override
		public int compare(Object lhs, Object rhs) {
			Beacon o1=(Beacon)lhs;
			Beacon o2=(Beacon)rhs;
			return compareRank(o1, o2);
		}
	}
	
	/**
	 * Descending: a larger accuracy value sorts first.
	 */
	static class ByAccuracyComparator implements Comparator {
		public int compareAccuracy(Beacon o1, Beacon o2) {

			if(o1.accuracy>o2.accuracy) {
				return -1;
			}
			else if(o1.accuracy==o2.accuracy) {
				return 0;
			}
			else {

				return 1;
			}

		}

		@Override
		public int compare(Object lhs, Object rhs) {
			Beacon o1=(Beacon)lhs;
			Beacon o2=(Beacon)rhs;
			return compareAccuracy(o1, o2);
		}
	}
	
	// Convert battery level measured on a 7 point scale to a percentage
	public static int getBatterty(byte c) {

		// Steps 1-7 map to 4, 20, 36, 52, 68, 84 and 100, each 16 above the last. Any other byte
		// falls through the empty default to 0.
		switch(c) {
		case TYPE_ONE    : { return 0x04; }
		case TYPE_TWO    : { return 0x14; }
		case TYPE_THREE  : { return 0x24; }
		case TYPE_FOUR   : { return 0x34; }
		case TYPE_FIVE   : { return 0x44; }
		case 6 			 : { return 0x54; }
		case 7 			 : { return 0x64; }
		default: {

		}
		}

		return 0x00;
	}
		 

	// iBeacon advertisement frame read from a scan record
	static class BeaconFrame {
		final String prefix, uuid, major, minor;
		final int signalPower;

		BeaconFrame(String prefix, String uuid, String major, String minor, int signalPower) {
			this.prefix = prefix;
			this.uuid = uuid;
			this.major = major;
			this.minor = minor;
			this.signalPower = signalPower;
		}
	}

	// frame of an encoded beacon, with its power / battery level
	static class ExtendedBeaconFrame extends BeaconFrame {
		int value;

		ExtendedBeaconFrame(BeaconFrame frame) {
			super(frame.prefix, frame.uuid, frame.major, frame.minor, frame.signalPower);
			// Runs the frame's fields through the encoded-beacon transform and keeps only the
			// resulting 0-100 power level. The frame's own major and minor are kept unchanged.
			this.value = new EncodedBeacon(new IBeaconInfo(frame.prefix, frame.uuid, frame.major, frame.minor, frame.signalPower)).powerLevel;
		}

		ExtendedBeaconFrame(BeaconFrame frame, byte level) {
			super(frame.prefix, frame.uuid, frame.major, frame.minor, frame.signalPower);
			// Takes the level from the 1-7 battery step instead of decoding the major and minor.
			this.value = new EncodedBeacon(new IBeaconInfo(frame.prefix, frame.uuid, frame.major, frame.minor, frame.signalPower), level).powerLevel;
		}
	}

	// names the locating engine uses for the BLE id order
	static class AddressComparator extends ByBTLEIdComparator {
	}

	static class BeaconIdComparator extends ByBTLEIdComparator {
	}

	// names the locating engine uses for the Wi-Fi id order
	static class BeaconKeyComparator extends ByWiFiIdComparator {
	}

	// orders of the 006 engine: by wiFiId / by BLE id / strongest signal first
	static class WiFiIdComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			// Orders by wiFiId, the field of the 006 engine group, not by wifiId as
			// ByWiFiIdComparator does.
			return Long.compare(((Beacon) lhs).wiFiId, ((Beacon) rhs).wiFiId);
		}
	}

	static class BTLEIdComparator extends ByBTLEIdComparator {
	}

	static class BeaconComparator extends ByBTLEIdComparator {
	}

	static class SignalDescComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			// The arguments are swapped so the stronger signal sorts first. Double.compare gives a
			// total order, so NaN values sort consistently.
			return Double.compare(((Beacon) rhs).signal, ((Beacon) lhs).signal);
		}
	}

	static long macToLong(String str) {
		// Same parsing and the same exceptions as BSSIDStringToLongInt.
		return BSSIDStringToLongInt(str);
	}

	// strongest scan RSSI first
	static class RssiComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			// The arguments are swapped, so a higher (less negative) RSSI such as -50 sorts before
			// -80.
			return Double.compare(((Beacon) rhs).rssi, ((Beacon) lhs).rssi);
		}
	}

	// iBeacon advertisement fields as the 007 engine reads them from the beaconlist
	static class IBeacon extends IBeaconInfo {
		IBeacon(String prefix, String proxUUID, String major, String minor, int txPower1m) {
			super(prefix, proxUUID, major, minor, txPower1m);
		}
	}

	// 007 engine orders: by id_btle / by id_wifi
	static class ComparatorBeaconBTLEById implements Comparator<Beacon> {
		@Override
		public int compare(Beacon o1, Beacon o2) {
			// Ascending by id_btle; Long.compare handles the full long range without subtraction.
			return Long.compare(o1.id_btle, o2.id_btle);
		}
	}

	static class ComparatorBeaconWiFiById implements Comparator<Beacon> {
		@Override
		public int compare(Beacon o1, Beacon o2) {
			return Long.compare(o1.id_wifi, o2.id_wifi);
		}
	}
}
