/*
 * Appends one line per call to the named file, prefixed with the local time to the millisecond;
 * the method is synchronized on the single instance, so lines from different threads do not
 * interleave.
 */
package com.landicorp.robert.comm.device;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to log files in the folder of java.io.tmpdir, which Android points
 * at the app's cache.
 */
public class LogManager implements LogController {
    private static final LogManager instance = new LogManager();

    public static LogManager getInstance() {
        return instance;
    }

    @Override
    public synchronized void write(String fileName, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The true argument opens the file for appending, so it grows across calls and is created
        // on the first write.
        try (FileWriter writer = new FileWriter(new File(System.getProperty("java.io.tmpdir"), fileName), true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            // A log that cannot be written is dropped; the caller goes on.
        }
    }
}
