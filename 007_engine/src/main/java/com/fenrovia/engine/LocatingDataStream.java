/*
 * Records timestamped longitude/latitude samples in memory and writes them as CSV rows. Each row
 * holds the formatted time and Mercator pixel X and Y at zoom 22. saveToCSV replaces the file with
 * a header plus every row. saveLastToCSV appends only the newest row. Write errors are caught and
 * ignored, so callers get no signal.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocatingDataStream {
	private List<LocatingData> locatingDataList = new ArrayList<LocatingData>();
	public String dateFormat = "hh:mm:ss.SSS";
	
	public void checkIn(double longitude, double latitude) {
		locatingDataList.add(new LocatingData(longitude, latitude));
	}
	
	public void clear() {
		locatingDataList.clear();
	}
	
	public void saveToCSV(File file, String header) { 
		StringBuilder stringBuilder = new StringBuilder(header + "\r\n");
		for (LocatingData ld : locatingDataList) {
			stringBuilder.append(ld.toString(dateFormat));
        }
		
		try {
			// Deleting first makes the append-mode stream below write a fresh file.
			file.delete();
			FileOutputStream fos;
			fos = new FileOutputStream(file, true);
			fos.write(stringBuilder.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * With no samples this still opens the file in append mode and writes nothing. That creates an
	 * empty file if it did not exist.
	 */
	public void saveLastToCSV(File file) {
		StringBuilder stringBuilder = new StringBuilder();
		if (locatingDataList.size() > 0) {
			stringBuilder.append(locatingDataList.get(locatingDataList.size() - 1).toString(dateFormat));
		}
		
		try {
			FileOutputStream fos;
			fos = new FileOutputStream(file, true);
			fos.write(stringBuilder.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	
	class LocatingData {
		final double lon;
		final double lat;
		final long timestamp;
		
		public LocatingData(double lon, double lat) {
			this.timestamp = System.currentTimeMillis();
			// NaN coordinates are stored as 0 so the projection and CSV output get a number.
			if (Double.isNaN(lon)) {
				lon = 0;
			}
			if (Double.isNaN(lat)) {
				lat = 0;
			}
			this.lon = lon;
			this.lat = lat;
		}
		
		public StringBuilder toString(String dateFormat) {
			DateFormat formatter = new SimpleDateFormat(dateFormat);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp);
			String str = formatter.format(calendar.getTime());
			str += "," + Double.toString(MercatorProjection.longitudeToPixelX(lon, 22f)) + "," 
					+ Double.toString(MercatorProjection.latitudeToPixelY(lat, 22f)) + "\r\n";
			return new StringBuilder(str);
		}
	}
}
