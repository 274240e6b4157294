/*
 * Sends each message to logcat, to Crashlytics as a breadcrumb and, when enabled, to a text file
 * in the app data directory. The per-level methods differ only in the priority they pass. logFile
 * formats a line with buildLogMessage, and appendLog writes it, moving log.txt to log2.txt once it
 * passes about one megabyte. init must run before file logging works: until then mUseLogFile is
 * false and appendLog drops every line, and calls to init after the first are ignored. All state
 * is static and shared by every caller.
 */
package com.zenvira.library;

import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenvira.library.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

public class Log {

    public static final String TAG = "Log";

    /**
     * Directory for log.txt and log2.txt; stays null when init gets saveLogs false.
     */
    private static String mAppDataPath = null;
    /**
     * Written into every file line; before init it prints as null.
     */
    private static String mAppPackageName = null;
    /**
     * Makes init one-shot; a second call with other arguments changes nothing.
     */
    private static boolean mInitialized = false;
    private static boolean mUseLogFile = false;

    public static void a(String tag, String text) {
        logAndroid(android.util.Log.ASSERT, tag, text);
        logCrashlytics(android.util.Log.ASSERT, tag, text);
        // stringFromLogLevel labels android.util.Log.ASSERT "A*".
        logFile(android.util.Log.ASSERT, tag, text);
    }

    /**
     * Rotation is checked before each write. At 1,049,600 bytes, size / 1024 is 1025, over 1024,
     * so log2.txt is deleted, log.txt is renamed to it, and this write starts a new log.txt. At
     * 1,049,599 bytes the integer division gives 1024 and nothing rotates. Errors here go straight
     * to android.util.Log, because going through this class would call appendLog again.
     */
    private static void appendLog(String text) {
        if (!mUseLogFile) {
            return;
        }

        if (mAppDataPath == null || mAppDataPath.length() <= 0) {
            android.util.Log.e(TAG, "Failed to append log message: No data path specified");
            return;
        }

        try {
            File logfile1 = new File(mAppDataPath + File.separatorChar + "log.txt");
            File logfile2 = new File(mAppDataPath + File.separatorChar + "log2.txt");
            if (logfile1.exists()) {
                long size = logfile1.length();
                long sizekb = size / 1024;
                if (sizekb > 1024) {
                    android.util.Log.d(TAG, "Rotating logs");
                    if (logfile2.exists()) {
                        if (!logfile2.delete()) {
                            android.util.Log.e(TAG, "Failed to delete log2.txt");
                        }
                    }
                    if (!logfile1.renameTo(logfile2)) {
                        android.util.Log.e(TAG, "Failed to rename log1.txt to log2.txt");
                    }
                }
            }
            // Opened in append mode and closed for each message, so each line is written out
            // before the method returns.
            FileWriter writer = new FileWriter(logfile1, true);
            writer.write(text);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error appending log message: " + e.getMessage());
        }
    }
    
    /**
     * Builds one line of space-separated fields: priority label, MM-dd, HH:mm:ss.SSS, pid, tid,
     * package and tag, then a tab, the text and a newline. Fields are zero-padded in Locale.US, so
     * 9:05:03 and 7 ms print as 09:05:03.007.
     */
    private static String buildLogMessage(int priority, String tag, String text) {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        int msec = c.get(Calendar.MILLISECOND);

        String strMonth = String.format(Locale.US, "%02d", month);
        String strDay = String.format(Locale.US, "%02d", day);
        String strHours = String.format(Locale.US, "%02d", hours);
        String strMin = String.format(Locale.US, "%02d", min);
        String strSec = String.format(Locale.US, "%02d", sec);
        String strMSec = String.format(Locale.US, "%03d", msec);

        String pid = String.valueOf(Process.myPid());
        String tid = String.valueOf(Process.myTid());

        final String message = "" + stringFromLogLevel(priority) + " "
                + strMonth + "-" + strDay + " "
                + strHours + ":" + strMin + ":" + strSec + "." + strMSec + " "
                + pid + " "
                + tid + " "
                + mAppPackageName + " "
                + tag + "\t"
                + text + "\n";

        return message;
    }

    public static void d(String tag, String text) {
        logAndroid(android.util.Log.DEBUG, tag, text);
        logCrashlytics(android.util.Log.DEBUG, tag, text);
        logFile(android.util.Log.DEBUG, tag, text);
    }

    public static void e(String tag, String text) {
        logAndroid(android.util.Log.ERROR, tag, text);
        logCrashlytics(android.util.Log.ERROR, tag, text);
        logFile(android.util.Log.ERROR, tag, text);
    }

    public static String getLogPath() {
        return mAppDataPath;
    }

    public static void i(String tag, String text) {
        logAndroid(android.util.Log.INFO, tag, text);
        logCrashlytics(android.util.Log.INFO, tag, text);
        logFile(android.util.Log.INFO, tag, text);
    }

    /**
     * With saveLogs true, the directory comes from Utils.getPreferredDataDirWithFile and is
     * created if missing. A failed mkdirs is only logged, and later writes then fail and are
     * logged inside appendLog.
     */
    public static void init(Context context, boolean saveLogs) {
        if (mInitialized) {
            return;
        }

        mUseLogFile = saveLogs;
        mAppPackageName = context.getPackageName();

        if (mUseLogFile) {
            mAppDataPath = Utils.getPreferredDataDirWithFile(context, "shared", null);

            File location = new File(mAppDataPath);

            if (!location.exists()) {
                if (!location.mkdirs()) {
                    android.util.Log.e(TAG, "Failed to create logging directory: " + location.getAbsolutePath());
                }
            }
        }

        mInitialized = true;
    }

    private static void logAndroid(int priority, String tag, String text) {
        android.util.Log.println(priority, tag, text);
    }

    /**
     * Writes the heading line, then one debug line per key as key : value, or (null) for a null
     * bundle. An empty tag falls back to Log, and an empty message to Bundle: .
     */
    public static void logBundle(String tag, String message, Bundle bundle) {
        if (tag == null || tag.length() == 0) {
            tag = TAG;
        }

        if (message == null || message.length() == 0) {
            message = "Bundle: ";
        }

        d(tag, message);

        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                String msg = key + " : " + bundle.get(key);
                d(tag, msg);
            }
        } else {
            d(tag, "(null)");
        }
    }

    /**
     * A debug breadcrumb reads 3 CoreApp App Launched., since the priority is the raw
     * android.util.Log number. If Crashlytics throws, the text goes to logcat, where the level
     * method has already sent it, so it appears there twice.
     */
    private static void logCrashlytics(int priority, String tag, String text) {
        try {
            String logLevel = String.format(Locale.US, "%d %s %s", priority, tag, text);
            FirebaseCrashlytics.getInstance().log(logLevel);
        } catch (Exception e) {
            logAndroid(priority, tag, text);
        }

    }

    /**
     * A null exception logs nothing. Otherwise the exception is recorded in Crashlytics, then one
     * error line is written with its message, or with the full stack trace when the message is
     * null or empty.
     */
    public static void logException(String tag, String message, Exception e) {
        if (e != null) {
            logCrashlytics(e);

            String exceptionMessage = e.getMessage();
            if (exceptionMessage != null && exceptionMessage.length() > 0) {
                e(tag, message + ": " + exceptionMessage);
            } else {
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                e.printStackTrace(printWriter);

                final String report = writer.toString();
                printWriter.close();

                e(tag, message + ": Unknown cause, printing stack trace. " + "\n" + report);
            }
        }
    }

    public static void logFile(int priority, String tag, String text) {
        logFile(priority, tag, text, null);
    }

    /**
     * The throwable's message is added after the formatted line, which already ends in a newline;
     * a null throwable adds nothing.
     */
    public static void logFile(int priority, String tag, String text, Throwable throwable) {
        String message = buildLogMessage(priority, tag, text);
        if(throwable != null)
            message += "\n" + throwable.getMessage();

        appendLog(message);
    }

    private static void logCrashlytics(String aMessage) {
        try {
            FirebaseCrashlytics.getInstance().log(aMessage);
        } catch (Exception e) {
            logAndroid(android.util.Log.ERROR, "Crashlytics", aMessage);
        }
    }

    private static void logCrashlytics(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Exception e) {
            logAndroid(android.util.Log.ERROR, "Crashlytics", android.util.Log.getStackTraceString(throwable));
        }
    }

    /**
     * Warn, error and assert carry a trailing star; any other priority, such as 42, prints as its
     * number.
     */
    private static String stringFromLogLevel(int level) {
        switch (level) {
            case android.util.Log.VERBOSE:
                return "V";

            case android.util.Log.DEBUG:
                return "D";

            case android.util.Log.INFO:
                return "I";

            case android.util.Log.WARN:
                return "W*";

            case android.util.Log.ERROR:
                return "E*";

            case android.util.Log.ASSERT:
                return "A*";

            default:
                break;
        }

        return String.valueOf(level);
    }

    public static void v(String tag, String text) {
        logAndroid(android.util.Log.VERBOSE, tag, text);
        logCrashlytics(android.util.Log.VERBOSE, tag, text);
        logFile(android.util.Log.VERBOSE, tag, text);
    }

    public static void w(String tag, String text) {
        logAndroid(android.util.Log.WARN, tag, text);
        logCrashlytics(android.util.Log.WARN, tag, text);
        logFile(android.util.Log.WARN, tag, text);
    }

    /**
     * Besides the breadcrumb, the throwable is recorded as a Crashlytics exception, and its
     * message is added to the file line.
     */
    public static void e(String tag, String msg, Throwable tr) {
        logAndroid(android.util.Log.ERROR, tag, msg);
        logCrashlytics(android.util.Log.ERROR, tag, msg);
        logCrashlytics(tr);
        logFile(android.util.Log.ERROR, tag, msg, tr);
    }
}
