/*
 * Keeps a single process-wide logger bound to one text file in the app's internal files directory.
 * It appends timestamped lines, returns the whole file as a string and empties it on request.
 * getInstance creates the instance on first use from the application context, and the constructor
 * resolves the file once through acquireLogFile. Errors are printed to standard output rather than
 * thrown, so the only failure signal callers get is a null from presentLogForDisplay.
 */
package com.alterix.monitor_ble;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EHOILogger {

    /**
     * Created lazily by the synchronized getInstance and not replaced afterwards.
     */
    private static EHOILogger mInstance = null;

    private final Context mContext;
    private File logFile;

    /**
     * Only create one instance of the logger
     * @param context the context whose application context owns the log file
     * @return singleton of the logger
     */
    public static synchronized EHOILogger getInstance(Context context) {
        if (mInstance == null) {
            // Only the application context is kept, so the singleton holds no activity; contexts
            // passed on later calls are ignored.
            mInstance = new EHOILogger(context.getApplicationContext());
        }
        return mInstance;
    }

    private EHOILogger(Context context) {
        mContext = context;
        if (!acquireLogFile()) {
            System.out.println("Error creating or opening the ostom-i log file.");
        }
    }

    private boolean acquireLogFile() {
        // Open (or create) the log file from internal storage
        logFile = new File(mContext.getFilesDir(), "ostom-i-log.log");
        if (!logFile.canWrite()) {
            // Quietly and gracefully throw to the user that we were unable to write
            System.out.println("Error creating log file in internal storage.");
            return false;
        }
        return true;
    }

    public void addLineToLogFile(String logString) {
        // Retrieve a human readable version of when the log was entered
        DateFormat df = SimpleDateFormat.getDateTimeInstance();
        df.setCalendar(Calendar.getInstance());
        df.setTimeZone(TimeZone.getDefault());
        // Each entry is the locale's default date-time text, a colon, a space and the message,
        // ended with a newline.
        String formattedString = String.format("%s: %s\n", df.format(new Date(System.currentTimeMillis())), logString);

        if (logFile != null) {
            FileOutputStream fos = null;
            try {
                // openFileOutput resolves the bare name against the same files directory that
                // acquireLogFile used, and MODE_APPEND creates the file if it is missing.
                fos = mContext.openFileOutput(logFile.getName(), Context.MODE_APPEND);
                // Append the current log
                try {
                    FileChannel fc = fos.getChannel();
                    // Positioning at the current length puts the write at the end, as append mode
                    // already does.
                    fc.position(logFile.length());
                    // getBytes uses the platform default charset, the same one
                    // presentLogForDisplay decodes with.
                    fc.write(ByteBuffer.wrap(formattedString.getBytes()));
                } catch (IOException e) {
                    System.out.format("Error writing to log file on internal storage: %s.", e.getMessage());
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        System.out.format("Error closing stream file on internal storage: %s.", e.getMessage());
                    }
                }
            } catch (FileNotFoundException e ) {
                System.out.format("Error writing to log file on internal storage: %s.", e.getMessage());
            }
        } else {
            // When no file is known, the line is not written; the call only tries to resolve the
            // file for later calls.
            if(!acquireLogFile()){
                System.out.println("Error opening log file on internal storage.");
            }
        }
    }

    public String presentLogForDisplay() {
        if (logFile != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(logFile);
                // Read the file contents
                String resultString = null;
                // The whole file is read with one read call into a buffer sized from its length
                // cast to int; an empty file gives an empty string.
                int logLength = (int)logFile.length();
                byte[] logBytes = new byte[logLength];
                try {
                    fis.read(logBytes);
                    resultString = new String(logBytes);
                } catch (IOException e) {
                    System.out.format("Error reading from log file on internal storage: %s", e.getMessage());
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        System.out.format("Error closing stream file on internal storage: %s.", e.getMessage());
                    }
                }
                // Null is returned when the read throws, since resultString is only set after a
                // successful read.
                return resultString;
            } catch (FileNotFoundException e) {
                System.out.format("Error reading from log file on internal storage: %s.", e.getMessage());
            }
        } else {
            if(!acquireLogFile()){
                System.out.println("Error opening log file on internal storage.");
            }
        }
        return null;
    }

    public void resetLogFile() {
        if (logFile != null) {
            // Wipe this on the calling thread's looper
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    // Open the file with no APPEND
                    try {
                        // Opening without append truncates the file to zero length, and writing
                        // the empty byte array adds nothing.
                        FileOutputStream fos = new FileOutputStream(logFile);
                        String blankString = "";
                        byte[] logBytes = blankString.getBytes();
                        try {
                            fos.write(logBytes);
                        } catch (IOException e) {
                            System.out.format("Error resetting log file on internal storage: %s",
                                    e.getMessage());
                        } finally {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                System.out.format("Error closing file stream on internal storage: %s",
                                        e.getMessage());
                            }
                        }
                    } catch (FileNotFoundException e) {
                        System.out.format("Error opening log file on internal storage: %s",
                                e.getMessage());
                    }
                }
            });
        } else {
            if (!acquireLogFile()) {
                System.out.println("Error opening log file on internal storage.");
            }
        }
    }
}
