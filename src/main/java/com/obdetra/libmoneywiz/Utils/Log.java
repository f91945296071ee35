/*
 * Routes log calls to Android's logcat behind one global switch, and mirrors error messages into a
 * java.util.logging logger that can also write rotating files. Each level method checks the
 * switch. The two-argument e() and e_withMode also drop tags containing any ignored word, while
 * e() with a throwable does not filter. Until initializeFileLogger attaches a file handler, the
 * logger has only its default handlers. logOnlineInfo appends tagged entries to a separate file in
 * the app data directory.
 */
package com.obdetra.libmoneywiz.Utils;

import android.os.Looper;

import com.obdetra.libmoneywiz.AppDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The main functionality is the same as the {@link android.util.Log} class,
 * but you can change _logEnabled to 'false' to prevent Log from outputting to Logcat.
 */



public class Log {

    /**
     * Shared by all log methods; when false, nothing reaches logcat or the logger.
     */
    private static boolean _logEnabled = true;

    public static void setEnableLogs(boolean bEnable) {
        _logEnabled = bEnable;
    }

    public static void v(String tag, String msg) {
        if (logEnabled()) {
            android.util.Log.v(tag, msg);
        }
    }




    public static void d(String tag, String msg) {
        if (logEnabled()) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logEnabled()) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logEnabled()) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (logEnabled()) {
            android.util.Log.w(tag,msg, tr);
        }
    }



    public static void e(String tag, String msg) {
        if (logEnabled() && isWordAllowedToBeDisplayed(tag)) {
            android.util.Log.e(tag, msg);
            logger.log(Level.SEVERE, tag + " : " + msg);
        }
    }

    /**
     * Applies the tag filter before delegating, since the three-argument e() does not filter on
     * its own.
     */
    public static void e_withMode(String tag, String msg, Throwable e) {
        if (logEnabled() && isWordAllowedToBeDisplayed(tag)) {
            e(tag, msg, e);
        }
    }

    /**
     * The logger message holds the full formatted stack trace from exceptionToString.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (logEnabled()) {
            android.util.Log.e(tag,msg, tr);

            logger.log(Level.SEVERE, tag + " : " + msg + " : " + exceptionToString(tr));
        }
    }

    /**
     * Named after AppDelegate's simple class name; its level is set once in the static block
     * below.
     */
    static final Logger logger = Logger.getLogger(AppDelegate.class .getSimpleName());
    public static final String LOG_FILE_NAME = "log.txt";

    private static final int LOG_FILE_SIZE = 1048576; // 1MB in bytes
    public static final int LOG_FILE_COUNT = 2;
    private static final Level LOG_FILE_LEVEL = Level.INFO;

    static {
        // INFO lets the SEVERE records from e() through; the ready message is logged before any
        // file handler is attached, so it never reaches the log file.
        logger.setLevel(LOG_FILE_LEVEL);
        logger.info("java.util.logging.Logger is ready to go, Good Luck!");
    }

    public static void initializeFileLogger() {
        try {
            String fileName = FSHelper.applicationDataDirectory() + '/' + LOG_FILE_NAME;
            // Rotates across two files of up to 1 MB each and appends to existing ones; any
            // failure leaves the logger without a file handler and is reported to logcat only.
            FileHandler fh = new FileHandler(fileName, LOG_FILE_SIZE, LOG_FILE_COUNT, true);
            fh.setLevel(LOG_FILE_LEVEL);
            fh.setFormatter(new SimpleFormatter());
            logger.addHandler(fh);

            logger.info("File Logger is ready to go, Good Luck!");
        } catch (Exception ex) {
            android.util.Log.e("File Logger", "Failed to initialize!");
        }
    }

    private static String[] arrayIgnoreItemsFromLog = new String[]{"SYNCbits","APN","[ObdeTra] Sync thread"};

    /**
     * Case-insensitive substring test, so a tag such as "MySyncBitsTask" contains "syncbits" and
     * is suppressed.
     */
    private static boolean isWordAllowedToBeDisplayed(String tag) {
        for (int i = 0; i < arrayIgnoreItemsFromLog.length; i++) {
            String delim = arrayIgnoreItemsFromLog[i];
            if(tag.toLowerCase(Locale.getDefault()).contains(delim.toLowerCase(Locale.getDefault()))) {
                return false;
            }
        }
        return true;
    }


    private static final String OB_LOG_INFO_FILE_NAME = "obInfo.dat";

    /**
     * Opens the file in append mode on each call and writes the tag, the message and a blank line;
     * failures are logged through e().
     */
    public static void logOnlineInfo(String tag, String msg) {
        try {
            String obInfoLogPath = FSHelper.applicationDataDirectory().concat("/" + OB_LOG_INFO_FILE_NAME);
            File obInfoFile = new File(obInfoLogPath);

            FileOutputStream log = new FileOutputStream(obInfoFile, true);

            log.write(String.format(Locale.getDefault(), "%s: %s\n\n", tag, msg).getBytes());
            log.close();

        } catch (Exception e) {
           e("LogCat", "Exception: " + e.getMessage());
        }
    }

    /**
     * Returns an empty string when the data directory cannot be resolved.
     */
    public static String logOnlineInfoFilePath() {
        try {
            return FSHelper.applicationDataDirectory().concat("/" + OB_LOG_INFO_FILE_NAME);
        } catch (Exception e) {
            e("LogCat", "Exception: " + e.getMessage());
            return "";
        }
    }


    private static boolean logEnabled() {

        if (_logEnabled == false) {
            return false;
        }

        return true;
    }

    /**
     * Formats a header saying whether the current thread is the main looper's thread, then the
     * throwable and each stack frame indented by four spaces, then the same for its direct cause
     * only; deeper causes are not included.
     */
    public static String exceptionToString (Throwable e) {
        StackTraceElement[] elements = e.getStackTrace();
        String s = "";
        s = String.format(Locale.getDefault(),"--------- Stack trace (error occurred on main thread: %b)---------\n\n", (Looper.getMainLooper().getThread().equals(Thread.currentThread())));


        s += e.toString() + "\n\n";
        for (int i = 0; i < elements.length; i++) {
            s += "    " + elements[i].toString() + "\n";
        }
        s += "-------------------------------\n";

        final Throwable cause = e.getCause();
        if (cause != null) {
            s += "--------- Cause ---------\n\n";

            s += cause.toString() + "\n\n";
            final StackTraceElement[] causeElements = cause.getStackTrace();
            for (int i = 0; i < causeElements.length; ++i) {
                s += "    " + causeElements[i].toString() + "\n";

            }
            s += "-------------------------------\n\n\n";
        }
        return s;


    }
}
