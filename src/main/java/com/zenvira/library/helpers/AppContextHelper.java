/*
 * Holds static references to the Application, the top Activity and the ad controller, set and read
 * from anywhere in the process without synchronization.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.app.Application;

import ads.banner.AdController;
import ads.banner.NoOpAdController;

public class AppContextHelper {

    public static final String TAG = "AppContextHelper";

    private static Activity mTopActivity;
    private static Application _sharedApp;
    private static AdController _sharedAdController;

    public static void clearTopIfEqual(Activity activity) {
        // The stored activity is cleared only when it is the given one. A finishing activity
        // therefore cannot wipe out a newer one registered after it.
        if(mTopActivity != null && mTopActivity.equals(activity)) {
            mTopActivity = null;
        }
    }

    public static AdController getAdController() {
        if(_sharedAdController != null) return _sharedAdController;
        // Returns NoOpAdController's instance while no controller has been set, or after it was
        // set to null.
        return NoOpAdController.getInstance();
    }

    public static Application getApp() {
        return _sharedApp;
    }

    public static Activity getTopActivity() {
        return mTopActivity;
    }

    public static void setAdController(AdController controller) {
        _sharedAdController = controller;
    }

    public static void setApp(Application application) {
        _sharedApp = application;
    }

    public static void setTopActivity(Activity activity) {
        mTopActivity = activity;
    }
}
