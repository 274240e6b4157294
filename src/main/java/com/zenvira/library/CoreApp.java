/*
 * Tracks whether any activity of the process is visible and turns the changes into local
 * broadcasts: launched, foreground, background and config refreshed. onCreate sets up logging and
 * the crash handler, then registers lifecycle callbacks that count started activities. When the
 * count falls to zero, or onTrimMemory reports the UI hidden, checkAppBackground decides whether
 * to announce background. mInBackground allows at most one foreground broadcast after each
 * background broadcast, and mNewLaunch makes the first non-splash start announce a launch instead.
 */
package com.zenvira.library;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.helpers.AppContextHelper;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.SplashActivity;

public class CoreApp extends Application {

    public static final String ACTION_APP_BACKGROUND = "com.zenvira.whitenoise.APP_BACKGROUND";
    public static final String ACTION_APP_CONFIG_REFRESHED = "com.zenvira.whitenoise.APP_CONFIG_REFRESHED";
    public static final String ACTION_APP_FOREGROUND = "com.zenvira.whitenoise.APP_FOREGROUND";
    public static final String ACTION_APP_LAUNCHED = "com.zenvira.whitenoise.APP_LAUNCHED";
    public static final String ACTION_APP_VOLUME_DOWN = "com.zenvira.whitenoise.APP_VOLUME_DOWN";
    public static final String ACTION_APP_VOLUME_UP = "com.zenvira.whitenoise.APP_VOLUME_UP";
    public static final String TAG = "CoreApp";

    /**
     * Set only by checkAppBackground and cleared only by checkAppForeground, so background and
     * foreground broadcasts alternate and a repeated check sends nothing.
     */
    private boolean mInBackground = false;
    /**
     * True from onCreate until the first started activity that is not a SplashActivity; that start
     * sends ACTION_APP_LAUNCHED instead of a foreground broadcast.
     */
    private boolean mNewLaunch = false;
    /**
     * Activities between onActivityStarted and onActivityStopped: A started (1), B started (2), A
     * stopped (1), B stopped (0) runs the background check.
     */
    private int mActivityCount = 0;

    /**
     * Returns true only when it switches to background and broadcasts. If the screen is off and
     * Utils.isBackgroundRestricted is false, nothing changes, so a later call, such as from
     * onTrimMemory, can still send it.
     */
    private boolean checkAppBackground() {
        if (mInBackground) {
            return false;
        }

        ScreenLockHelper lockHelper = ScreenLockHelper.sharedInstance();
        boolean allowPlayback = Utils.isBackgroundRestricted(this);
        boolean isScreenOn = lockHelper.isScreenOn(this);
        if (isScreenOn || allowPlayback) {
            Log.i(TAG, "Notifying app moved to background (screenOn: " + isScreenOn +
                    " restricted: " + allowPlayback + ").");
            mInBackground = true;
            onAppEnteredBackground();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the foreground broadcast only if a background broadcast went out earlier, then clears
     * the flag; otherwise returns false with no broadcast.
     */
    private boolean checkAppForeground() {
        if (mInBackground) {
            mInBackground = false;
            onAppEnteredForeground();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Casts whatever AppContextHelper holds, which onCreate sets; the cast throws
     * ClassCastException if it is not a CoreApp.
     */
    public static CoreApp getApp() {
        CoreApp app = (CoreApp) AppContextHelper.getApp();
        return app;
    }
    
    /**
     * Broadcasts go through LocalBroadcastManager rather than Context.sendBroadcast, so only receivers
     * registered with that registry see these actions.
     */
    private void notifyApp(final String aAction) {
        Intent intent = new Intent(aAction);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    protected synchronized void onAppConfigRefreshed() {
        Log.d(TAG, "App Remote Config Refreshed.");

        // Remote config values were updated
        notifyApp(ACTION_APP_CONFIG_REFRESHED);
    }
    
    protected synchronized void onAppEnteredBackground() {
        Log.d(TAG, "App Entered Background.");

        // App moved to the background
        notifyApp(ACTION_APP_BACKGROUND);
    }

    protected synchronized void onAppEnteredForeground() {
        Log.d(TAG, "App Entered Foreground.");

        // App returned to the foreground
        notifyApp(ACTION_APP_FOREGROUND);
    }

    protected synchronized void onAppLaunched() {
        Log.d(TAG, "App Launched.");

        // App was opened by the user
        notifyApp(ACTION_APP_LAUNCHED);
    }

    @Override
    public void onCreate() {
        // Stored before any other setup, so getApp() returns this instance from here on.
        AppContextHelper.setApp(this);

        super.onCreate();

        // Crashlytics comes up before the first Log call, since every Log call also writes a
        // Crashlytics breadcrumb and falls back to logcat when that throws.
        FirebaseUtils.initCrashlytics();

        // Init logger
        Log.init(this, true);

        // The new handler saves the current default and chains to it; the instanceof check keeps
        // it from wrapping another CustomExceptionHandler, which would log each crash twice.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(currentHandler instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        Utils.init(this, "google");
        Utils.registerDataDir(this);

        mNewLaunch = true;

        // Register our screen state listener
        ScreenLockHelper lockHelper = ScreenLockHelper.sharedInstance();
        lockHelper.register(this);

        // Register for lifecycle handling
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                AppContextHelper.setTopActivity(activity);
                mActivityCount++;

                Log.d(TAG, "Started: Activity count is " + mActivityCount);

                // A splash start is counted but sends neither launch nor foreground, so mNewLaunch
                // stays set for the activity that follows it.
                boolean isSplash = (activity instanceof SplashActivity);
                if (!isSplash) {
                    if (mNewLaunch) {
                        mNewLaunch = false;
                        onAppLaunched();
                    } else {
                        checkAppForeground();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                AppContextHelper.clearTopIfEqual(activity);
                // Clamped at zero so an unmatched stop cannot push the count negative and put off
                // the next zero.
                mActivityCount--;
                if (mActivityCount < 0) {
                    mActivityCount = 0;
                }

                Log.d(TAG, "Stopped: Activity count is " + mActivityCount);
                if (mActivityCount == 0) {
                    checkAppBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.d(TAG, "App has low memory.");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Log.d(TAG, "App terminating.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Log.d(TAG, "onTrimMemory called with level: " + Utils.getStringForTrimMemoryLevel(level));
        // Levels at or above TRIM_MEMORY_UI_HIDDEN mean the UI is no longer shown, which gives
        // another chance to send the background broadcast if the zero-count check declined.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
           checkAppBackground();
        }
    }
}
