/*
 * Logs the full stack trace of any uncaught exception through Log, then hands it to the handler
 * that was the default when this one was built, so the usual crash handling still runs.
 */
package com.zenvira.library;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CustomExceptionHandler";

    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler = null;

    public CustomExceptionHandler() {
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);

        final String report = writer.toString();
        printWriter.close();

        Log.e(TAG, "Uncaught exception: \n" + report);

        // With no earlier default handler, handling ends after the log line.
        if (mDefaultExceptionHandler != null) {
            mDefaultExceptionHandler.uncaughtException(t, e);
        }
    }

}
