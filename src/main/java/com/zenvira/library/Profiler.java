/*
 * Measures wall-clock milliseconds between start and stop and logs the result at debug level under
 * the given name.
 */
package com.zenvira.library;

import java.util.Locale;

public class Profiler {

    public static final String TAG = "Profiler";

    private long mStartTime = 0;
    private long mStopTime = 0;
    private String mName = TAG;


    /**
     * Valid only after stop(); between start and stop mStopTime is 0, so the result is negative.
     */
    public long getElapsedTime() {
        return mStopTime - mStartTime;
    }

    public void print() {
        Log.d(TAG, String.format(Locale.US, "%s finished with elapsed time of %dms", mName, getElapsedTime()));
    }

    public void reset() {
        mStartTime = 0;
        mStopTime = 0;
    }

    /**
     * A null or empty name keeps the previous one, which starts as Profiler.
     */
    public void start(String name) {
        if (name != null && !name.isEmpty()) {
            mName = name;
        }
        reset();

        mStartTime = System.currentTimeMillis();
    }

    public void stop() {
        mStopTime = System.currentTimeMillis();

        print();
    }

}
