/*
 * Ties the playback service connection and the audio session to the app's launch, foreground and
 * background transitions. Launch and foreground both bind the service and start the session.
 * Background may first stop all sound and events, and then always unbinds.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;

public class WhiteNoiseCoreApp extends CoreApp {
    public static final String TAG = "WhiteNoiseCoreApp";

    private void handleAppBackground() {
        ServiceController ctrl = ServiceController.sharedInstance(this);
        // bgAudio is true only when the screen is off, and the same flag goes to both
        // shouldShutdown and unbindFromService.
        boolean bgAudio = !ScreenLockHelper.sharedInstance().isScreenOn(this);
        if (ctrl.shouldShutdown(bgAudio)) {
            // Force clear all sounds if we are unable to play in background.
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            // Sound, events and the session are torn down only when the controller asks for
            // shutdown and the engine also forbids background audio.
            if (!engine.isBGAudioAllowed()) {
                Log.d(TAG, "Stopping audio and removing all events for engine background restrictions.");
                engine.stopSound();
                engine.removeAllEvents();

                // Forcefully stop the audio session
                SimpleAudioSession audioSess = SimpleAudioSession.sharedInstance(this);
                audioSess.setIgnoreRemoteControls(true);
                audioSess.stopSession();
            }
        }
        ctrl.unbindFromService(bgAudio);
    }

    private void handleAppForeground() {
        ServiceController ctrl = ServiceController.sharedInstance(this);
        ctrl.bindService();

        SimpleAudioSession audioSess = SimpleAudioSession.sharedInstance(this);
        audioSess.startSession();
    }

    @Override
    protected synchronized void onAppEnteredBackground() {
        Log.d(TAG, "Detected app entered background at application level and disconnecting service.");
        // Each hook does its own handling before calling the superclass, and synchronized keeps
        // transitions on this app from overlapping.
        handleAppBackground();
        super.onAppEnteredBackground();
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        handleAppForeground();
        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppLaunched() {
        // Get foreground updates when the app launches
        handleAppForeground();
        super.onAppLaunched();
    }
}
