/*
 * Records one sensor event for later replay: each builder method sets type, stores that event's
 * payload and stamps the current wall-clock time, returning this for chaining. Payload fields of
 * other types are not cleared.
 */
package com.fenrovia.engine;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class SensorElement{
	
	public static final int TYPE_STEP = 1;
	public static final int TYPE_HEADING = 2;
	public static final int TYPE_BEACON = 3;
	public static final int TYPE_GPS = 4;
	public int type;
	public long timestamp;
	public int getType(){ return type; }
	
	public int step;
	/**
	 * stepType is stored in step, but replay only emits onStep and ignores it.
	 */
	public SensorElement step(int stepType){
		type = TYPE_STEP;
		step = stepType;
		timestamp = System.currentTimeMillis();
		return this;
	}

	public double heading;
	public SensorElement heading(double degree){
		type = TYPE_HEADING;
		heading = degree;
		timestamp = System.currentTimeMillis();
		return this;
	}
	
	public static class Beacon{
		public long id_btle;
		public double rssi; //filtered value
	}

	public List<Beacon> scanResult;
	/**
	 * Keeps only each beacon's btleId and filtered value, copied into a new list.
	 */
	public SensorElement beacon(List<TrackedBeacon> fList){
		type = TYPE_BEACON;
		
		List<Beacon> list = new ArrayList<>();
		for(TrackedBeacon bcon : fList){
			Beacon b = new Beacon();
			b.id_btle = bcon.beacon.btleId;
			b.rssi = bcon.getFilteredValue();
			list.add(b);
		}
		scanResult = list;
		
		timestamp = System.currentTimeMillis();
		return this;
	}
	
	//reuse Location's elements
	public double longitude, latitude, accuracy, speed;
	/**
	 * Copies the Location values into plain fields, so the element holds no reference to the
	 * Location.
	 */
	public SensorElement gps(Location loc){
		type = TYPE_GPS;
		longitude = loc.getLongitude();
		latitude = loc.getLatitude();
		accuracy = loc.getAccuracy();
		speed = loc.getSpeed();
		timestamp = System.currentTimeMillis();
		return this;
	}
}
