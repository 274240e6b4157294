/*
 * Application subclass that wires up the app's services when the process starts and reacts when
 * the app moves between foreground and background. onCreate sets up, in order, licensing,
 * Firebase, ads, the app rater, default preferences, the theme, the event log, in-app purchases
 * and the white-noise engine, and opens remote config last. Remote config is reopened on every
 * return to the foreground. Each time it opens, onAppConfigRefreshed copies the rater settings
 * from it and refreshes the ad controller. Entering the background can set a reminder preference
 * and send a stop intent to the monitor service.
 */
package com.zenvira.whitenoise.baby;

import ads.banner.AdController;
import ads.banner.AdMediationController;

import baby.AppSessionHelper;
import baby.EventLogger;
import baby.ThemeHelper;

import androidx.multidex.MultiDex;

import setup.AppSetup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvira.library.AppRater;
import com.zenvira.library.Log;
import com.zenvira.library.billing.AmazonPurchaseHelper;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContextHelper;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.monitor.MonitorService;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.ServiceController;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseApp;

public class BabyApp extends WhiteNoiseLicenseApp {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // On Google builds the license helper gets its key and is enabled before super.onCreate()
        // runs, so it is already set up while the superclass initializes. Keep this block ahead of
        // the super call.
        if (Utils.isGoogle()) {
            LicenseHelper.set("YOUR_LICENSE_PUBLIC_KEY", new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            LicenseHelper helper = LicenseHelper.sharedInstance(this);
            helper.setEnabled(true);
        }

        super.onCreate();

        WhiteNoiseEngine.setInitInBackground(true);

        // Initialize Firebase and Services
        FirebaseUtils.init(this, false, true);

        // Load ad controller
        AdController adController = AdMediationController.getInstance(this);
        // The controller is stored globally so onAppConfigRefreshed can reach it later through
        // AppContextHelper.getAdController(). It is set before remote config is opened at the end
        // of onCreate.
        AppContextHelper.setAdController(adController);
        AppRater appRater = AppRater.sharedInstance(this);
        appRater.setUseRatingActivity(true);

        // Apply default preference values
        PreferenceManager.setDefaultValues(this, Utils.getPrefsName(this), Context.MODE_PRIVATE, R.xml.preferences, false);

        //Init services from shared prefs
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        // If prefs is null, ThemeHelper.init is not called and the ad debug flag is left as it
        // was.
        if (prefs != null) {
            // The theme is stored as a string and parsed here. A missing key gives theme 1, and a
            // stored value that is not a decimal integer makes parseInt throw
            // NumberFormatException.
            ThemeHelper.init(this, Integer.parseInt(prefs.getString("app_theme", "1")));
            adController.setDebugEnabled(prefs.getBoolean("service_banner_debug", false));
        }

        EventLogger logger = EventLogger.getInstance(this);
        logger.setLimit(100);
        AppSetup.init(this);

        // Google builds get the shared Google helper and Amazon builds get a new Amazon helper.
        // Any other build leaves the helper null, and that null is still stored in
        // AppSessionHelper, so every later reader has to check for it, as onAppEnteredForeground
        // does.
        PurchaseHelper purchaseHelper = null;
        if (Utils.isGoogle()) {
            purchaseHelper = GooglePurchaseHelper.sharedInstance(this);
        } else if (Utils.isAmazon()) {
            purchaseHelper = new AmazonPurchaseHelper(this);
        }
        AppSessionHelper.setPurchaseHelper(purchaseHelper);
        if (purchaseHelper != null) {
            String base64 = getString(R.string.plus_license);
            // Both product ids are registered before initIAP, and store info is requested only
            // after initIAP has been given the license string.
            purchaseHelper.addAppStoreProduct(getString(R.string.sku_plus));
            purchaseHelper.addAppStoreProduct("nbo_user");
            purchaseHelper.initIAP(base64);
            purchaseHelper.requestAppStoreInfo();
        }

        // Init white noise engine
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.setUseAnimations(false);
        engine.getStatsEngine().setTrackingLevel(1);

        // If this is a major update, reset the log entries
        if (engine.isUpgraded() && engine.isUpgradedMajor()) {
            Log.d("BabyApp", "Removing current log entries for major upgrade.");
            logger.clearEntries();
        }

        // Called last, so the ad controller and app rater that the config callback uses already
        // exist.
        initRemoteConfig();
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        super.onAppEnteredForeground();

        // Update our remote config values
        initRemoteConfig();

        // Refresh app store data
        PurchaseHelper purchaseHelper = AppSessionHelper.getPurchaseHelper();
        if (purchaseHelper != null) {
            // Unlike the no-argument call in onCreate, this passes true, and it does so on every
            // return to the foreground.
            purchaseHelper.requestAppStoreInfo(true);
        }
    }

    @Override
    protected synchronized void onAppEnteredBackground() {
        super.onAppEnteredBackground();

        ServiceController sc = ServiceController.sharedInstance(this);
        // screenOff is the inverse of isScreenOn. ServiceController uses it to decide whether
        // playback should shut down.
        boolean screenOff = !ScreenLockHelper.sharedInstance().isScreenOn(this);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        boolean shouldShutdown = sc.shouldShutdown(screenOff);
        boolean fgServiceDisabled = !engine.isBGAudioAllowed();

        // Both conditions must hold: the controller wants a shutdown and background audio is not
        // allowed. Otherwise nothing is done here and the monitor service is not stopped from this
        // method.
        if (shouldShutdown && fgServiceDisabled) {
            // Refresh background restriction reminder state
            if (Utils.isBackgroundRestricted(this)) {
                SharedPreferences defaultPrefs = Utils.getDefaultSharedPreferences(this);
                if (defaultPrefs != null) {
                    // apply() writes asynchronously. This method only ever sets the flag to true.
                    defaultPrefs.edit().putBoolean("background_restriction_reminder", true).apply();
                }
            }

            // Stop the monitor service
            Intent monitorIntent = MonitorService.createIntent(this, "com.zenvira.whitenoise.baby.ACTION_MONITOR_STOP");
            SimpleServiceUtils.sendIntent(this, monitorIntent, false);
        }
    }

    @Override
    protected synchronized void onAppConfigRefreshed() {
        super.onAppConfigRefreshed();

        // Load in our apprater settings
        RemoteConfigHelper remoteHelper = RemoteConfigHelper.sharedInstance(this);
        AppRater appRater = AppRater.sharedInstance(this);

        // Each key falls back to the rater's current value, so a key that is absent from remote
        // config leaves that setting unchanged.
        int days = remoteHelper.intForKey("apprater_days", appRater.daysRequired());
        int events = remoteHelper.intForKey("apprater_events", appRater.eventsRequired());
        String message = remoteHelper.stringForKey("apprater_prompt", "");
        // replace swaps every occurrence of the placeholder. For example, "Enjoying [App Name]?"
        // becomes "Enjoying " followed by the app's name and "?".
        if (message.contains("[App Name]")) {
            message = message.replace("[App Name]", Utils.getAppName(getApplicationContext()));
        }

        appRater.setDaysRequired(days);
        appRater.setEventsRequired(events);
        appRater.setRatingMessage(message);

        // Refresh our ad controller
        AppContextHelper.getAdController().refresh();
    }

    /**
     * The success flag is ignored. The refresh runs the same way whether opening remote config
     * succeeded or failed, and the rater keeps its current values for any missing keys.
     */
    private void onRemoteConfigOpened(boolean success) {
        onAppConfigRefreshed();
    }

    /**
     * Runs at startup and on each return to the foreground. The debug flag is read again on every
     * call, so a change to service_firebase_debug takes effect the next time this runs.
     */
    private void initRemoteConfig() {
        // Read the remote config debug flag from shared prefs
        boolean serviceDebugMode = false;
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        if (prefs != null) {
            serviceDebugMode = prefs.getBoolean("service_firebase_debug", false);
        }
        RemoteConfigHelper remoteHelper = RemoteConfigHelper.sharedInstance(this);
        remoteHelper.init(serviceDebugMode);
        // The lambda passes the result to onRemoteConfigOpened, which then runs
        // onAppConfigRefreshed.
        remoteHelper.openRemoteConfig(success -> onRemoteConfigOpened(success));
    }
}
