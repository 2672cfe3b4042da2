/*
 * Holds a node's fixed description: an ID derived from its BSSID, its type and beam count, its
 * position and its normal angle.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * MagicNode data class
 *
 */


public class MagicNodeDataBase {
	public final long ID; //Unique id
	public final String BSSID; //MAC
	public final int Type;
	public final double latitude, longitude, height; //location info
	public final float angle;
	public final byte NumberofBeams;
	
	public static final int MN_S01 = 1;
	public static final int MN_P01 = 2;
	
	public static final String[] TYPE = {"MN-S01", "MN-P01"};
	List<LocationRegion> mRegionList = new ArrayList<LocationRegion>();
	
	public MagicNodeDataBase(int type, double longitude, double latitude,
			String CheckInBSSID, float normal_angle, float height){
		// Builds ID from the hex digits of the last three octets of a colon-separated BSSID:
		// ending 0a:1b:2c gives 0x0A1B2C, 662316. Shorter strings or non-hex digits there throw.
		int id = Byte.parseByte(CheckInBSSID.substring(16,17),16);
		id += Byte.parseByte(CheckInBSSID.substring(15,16),16)*16;
		id += Byte.parseByte(CheckInBSSID.substring(13,14),16)*256;
		id += Byte.parseByte(CheckInBSSID.substring(12,13),16)*4096;
		id += Byte.parseByte(CheckInBSSID.substring(10,11),16)*65536;
		id += Byte.parseByte(CheckInBSSID.substring(9,10),16)*1048576;
		ID = (long) id;
		BSSID = CheckInBSSID;
		//Check Type
		Type = type;
		// Only MN_P01 gets seven beams; MN_S01 and any unknown type get one.
		if(Type==MN_S01) NumberofBeams=1;
		else if (Type==MN_P01) NumberofBeams=7;
		else NumberofBeams=1;
		//Set location info
		this.longitude = longitude;
		this.latitude = latitude;
		this.height = height;
		//Set normal angle
		angle = normal_angle;
	}
}
