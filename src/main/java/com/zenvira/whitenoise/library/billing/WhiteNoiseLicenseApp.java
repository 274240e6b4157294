package com.zenvira.whitenoise.library.billing;

import android.content.SharedPreferences;

import com.zenvira.library.Log;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.WhiteNoiseCoreApp;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/**
 * Subclass of the White Noise core application which mixes in licensing features.
 */
public abstract class WhiteNoiseLicenseApp extends WhiteNoiseCoreApp {

    public static final String TAG = "WhiteNoiseLicenseApp";

    public WhiteNoiseLicenseApp() {
        super();
    }

    public void onCreate() {
        super.onCreate();

        // Checked at creation as well as on launch and foreground, so every entry point is
        // covered.
        checkLicense();
    }

    protected synchronized void onAppLaunched() {

        //Important: Perform license check prior to other operations concerning the app.
        checkLicense();

        super.onAppLaunched();
    }

    protected synchronized void onAppEnteredForeground() {

        //Important: Perform license check prior to other operations concerning the app.
        checkLicense();

        super.onAppEnteredForeground();
    }

    public void disableApp() {
        Log.d(TAG, "The app has been disabled.");

        //Stop sound engine if it's still playing.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if(engine.isPlaying()) {
            engine.stopSound();
        }

        //Stop any audio session.
        final SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        // Remote controls are ignored first so they cannot restart playback while the session is
        // being deactivated.
        session.setIgnoreRemoteControls(true);
        session.setActive(false);

        //Make sure we stop the service.
        SimpleServiceUtils.stopService(this);
    }

    private void checkLicense() {

        LicenseHelper licenseHelper = LicenseHelper.sharedInstance(this);
        final SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        // Debug mode is off when preferences are unavailable.
        licenseHelper.setDebug(prefs != null && prefs.getBoolean("service_licensing_debug", false));

        // The result arrives through the callback; only state 561 causes action, and every other
        // state leaves the app running.
        licenseHelper.checkAccess(policyState -> {
            if(policyState == 561) {
                //The app has been disabled.
                disableApp();

            }
        });
    }
}
