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

/**
 * Buffers timestamped positions in memory and writes them as "time,x,y" lines ending in CRLF.
 */
class TraceWriter {
    private List<TraceRecord> records = new ArrayList<TraceRecord>();

    String timeFormat = "hh:mm:ss.SSS";

    void addRecord(double latitude, double longitude) {
        records.add(new TraceRecord(latitude, longitude));
    }

    void clear() {
        records.clear();
    }

    /**
     * Replaces the file with the header and all records. Write errors are swallowed, and a failure
     * after the delete leaves no file.
     */
    void writeAll(File file, String header) {
        StringBuilder traceString = new StringBuilder("" + header + "\r\n");
        for (TraceRecord record : records)
            traceString.append(record.format(timeFormat));

        try {
            //Writing Data to the file
            file.delete();
            // Append mode on a just-deleted file gives the same result as truncating.
            FileOutputStream fos = new FileOutputStream(file, true);
            String DL = traceString.toString();
            fos.write(DL.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Appends only the newest record. With no records it writes nothing but still creates the file
     * if absent.
     */
    void appendLast(File file) {
        StringBuilder traceString = new StringBuilder();
        if (records.size() > 0)
            traceString.append(records.get(records.size() - 1).format(timeFormat));
        try {
            //Writing Data to the file
            FileOutputStream fos = new FileOutputStream(file, true);
            String DL = traceString.toString();
            fos.write(DL.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    class TraceRecord {
        final long timestamp;
        final double latitude;
        final double longitude;

        /**
         * NaN coordinates are stored as 0, so the output never contains "NaN".
         */
        TraceRecord(double latitude, double longitude) {
            timestamp = System.currentTimeMillis();
            if (Double.isNaN(latitude))
                latitude = 0;
            if (Double.isNaN(longitude))
                longitude = 0;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        StringBuilder format(String formatSpec) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(formatSpec);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            // Values are written as MercatorProjection pixel coordinates, not as degrees.
            return new StringBuilder("" + dateFormat.format(cal.getTime()) + "," +
                    Double.toString(MercatorProjection.longitudeToPixelX(latitude, 22)) + "," +
                    Double.toString(MercatorProjection.latitudeToPixelY(longitude, 22)) + "\r\n");
        }
    }
}
