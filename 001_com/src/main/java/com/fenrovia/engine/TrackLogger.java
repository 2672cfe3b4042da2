/*
 * Collects timestamped positions in memory and writes them to a file as lines of time, x and y,
 * where x and y are Mercator pixel coordinates at zoom 22. addEntry records a point,
 * writeWithHeader replaces the file with a header plus all entries, and appendLast adds only the
 * newest entry at the end.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class TrackLogger {
    String timeFormat = "hh:mm:ss.SSS";
    private List<LogEntry> entries = new ArrayList<LogEntry>();

    void addEntry(double longitude, double latitude) {
        entries.add(new LogEntry(longitude, latitude));
    }

    void clear() {
        entries.clear();
    }

    class LogEntry {
        final double longitude, latitude;
        final long timestamp;

        LogEntry(double longitude, double latitude) {
            this.timestamp = System.currentTimeMillis();
            // NaN coordinates are stored as 0.0, so every line holds numbers.
            this.longitude = Double.isNaN(longitude) ? 0.0 : longitude;
            this.latitude = Double.isNaN(latitude) ? 0.0 : latitude;
        }

        StringBuilder formatLine(String timeFormat) {
            // "hh" is the 12-hour clock, so morning and evening times share values; the default
            // time zone and locale apply.
            SimpleDateFormat format = new SimpleDateFormat(timeFormat);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            String timeStamp = format.format(calendar.getTime());
            String output = timeStamp + "," + Double.toString(MercatorProjection.longitudeToPixelX(longitude, 22.0F)) + "," + Double.toString(MercatorProjection.latitudeToPixelY(latitude, 22.0F)) + "\r\n";
            return new StringBuilder(output);
        }
    }

    void writeWithHeader(File toFile, String header) {

            StringBuilder payload = new StringBuilder(header + "\r\n");
            for (LogEntry entry : entries)
                payload.append(entry.formatLine(timeFormat));

            try {
                // Deleting first makes the append-mode stream start a fresh file. Any I/O error is
                // caught and ignored, so the caller gets no signal.
                toFile.delete();
                FileOutputStream output = new FileOutputStream(toFile, true);
                output.write(payload.toString().getBytes());
                output.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
    }

    void appendLast(File toFile){
                StringBuilder payload = new StringBuilder();
                // With no entries the file is still opened, and created if absent, but nothing is
                // written.
                if(entries.size()>0) {
                    payload.append(entries.get(entries.size()-1).formatLine(timeFormat));
                }
                try {

                    FileOutputStream output = new FileOutputStream(toFile, true);
                    output.write(payload.toString().getBytes());
                    output.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
    }
}
