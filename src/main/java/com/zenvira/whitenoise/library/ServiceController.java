/*
 * Keeps one app-wide binding to the playback service. bindService asks SimpleServiceUtils to bind
 * and sets mConnected. The connection callbacks set or clear the binder interface and send local
 * broadcasts, and isServiceConnected needs both the flag and the interface. unbindFromService uses
 * shouldShutdown to decide whether to stop the service or start it so it keeps running, and
 * unbinds in both cases.
 */
package com.zenvira.whitenoise.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;

/**
 * Singleton that binds the app to the playback service through WNSInterface. It broadcasts connect
 * and disconnect events through LocalBroadcastManager.
 */
public class ServiceController {

    public static final String LOG_TAG = "ServiceController";

    public static final String ACTION_SERVICE_CONNECTED = "com.zenvira.whitenoise.app.SERVICE_CONNECTED";
    public static final String ACTION_SERVICE_DISCONNECTED = "com.zenvira.whitenoise.app.SERVICE_DISCONNECTED";


    /**
     * The application context, so the singleton never holds an Activity.
     */
    private final Context mContext;

    /**
     * Set only in onServiceConnected, so it stays null, and isServiceConnected stays false, until
     * the system delivers that callback after bindService.
     */
    private WNSInterface mServiceInf;
    /**
     * Records that a bind was requested; it is set before the connection exists and cleared on
     * unbind.
     */
    private boolean mConnected = false;

    private static ServiceController mController;

    private ServiceController(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        mContext = context.getApplicationContext();
    }

    /**
     * Android delivers these callbacks on the main thread. The broadcasts go through
     * LocalBroadcastManager, so only receivers in this process get them.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "Service connected.");
            mServiceInf = WNSInterface.Stub.asInterface(service);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SERVICE_CONNECTED));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "Service disconnected.");
            mServiceInf = null;
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SERVICE_DISCONNECTED));
        }
    };

    /**
     * Any exception, such as a SecurityException from getCallState, is logged and treated as not
     * ringing.
     */
    private boolean isRinging() {

        try {

            AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (am != null && am.getMode() == AudioManager.MODE_RINGTONE) {
                return true;
            }

            if (tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                return true;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error reading audio state: " + e.getMessage());
        }

        return false;
    }

    /**
     * Lazy, synchronized singleton; the context is used only on the first call.
     */
    public synchronized static ServiceController sharedInstance(Context context) {

        if (mController == null) {
            mController = new ServiceController(context);
        }

        return mController;
    }

    /**
     * mConnected is set right after the bind request, before the service has actually connected.
     */
    public void bindService() {

        if (isServiceConnected()) {
            Log.d(LOG_TAG, "Service already bound.");
        } else {
            SimpleServiceUtils.bindService(mContext, mServiceConnection);
            mConnected = true;
        }
    }

    /**
     * Does nothing unless connected; errors from the remote call, such as a dead binder, are only
     * logged.
     */
    public void exitApp() {

        if (isServiceConnected()) {
            try {

                mServiceInf.exit();

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error on shut down and exit: " + e.getMessage());
            }
        }
    }

    public boolean isServiceConnected() {
        return (mServiceInf != null && mConnected);
    }

    /**
     * Background restriction always forces shutdown. A locked screen, or a call ringing while
     * ignore_events is set, keeps the service; && binds tighter than ||, so the lock check stands
     * alone. Otherwise the service is kept if playback is interrupted, or if background audio is
     * allowed and the engine is playing.
     */
    public boolean shouldShutdown(boolean isScreenLocked) {

        if (Utils.isBackgroundRestricted(mContext)) {
            Log.d(LOG_TAG, "Forcing service shutdown: The app is background restricted.");
            return true;
        }

        boolean shouldShutDown = true;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mContext);
        AppSettings appSettings = AppSettings.sharedInstance(mContext);
        SimpleAudioSession audioSession = SimpleAudioSession.sharedInstance(mContext);

        // Defaults to false, so by default a ringing call alone does not keep the service.
        boolean ignoreEvents = appSettings.getBooleanForKey("ignore_events", false);

        // Keep the service if the screen is locked, or if ringing while ignoring events.
        if (isRinging() && ignoreEvents || isScreenLocked) {
            return false;
        }

        // Otherwise shut down unless playback is interrupted, or background audio is allowed and playing.
        boolean notPlaying = audioSession.isPlaybackInterrupted();

        // Example: background audio allowed, engine stopped, playback not interrupted and screen
        // unlocked reaches here and returns true.
        if (engine.isBGAudioAllowed()) {
            if (engine.isPlaying() || notPlaying) {
                shouldShutDown = false;
            }
        } else if (notPlaying) {
            shouldShutDown = false;
        }

        return shouldShutDown;

    }

    /**
     * Both branches unbind and clear mConnected. The keep branch starts the service before
     * unbinding, because Android destroys a service that is only bound when its last client
     * unbinds.
     */
    public void unbindFromService(boolean isScreenLocked) {
        if (isServiceConnected()) {
            try {

                boolean shouldShutDown = shouldShutdown(isScreenLocked);

                Log.d(LOG_TAG, "Unbind from service (shutdown=" + shouldShutDown
                        + " screenLocked=" + isScreenLocked + ")");

                // If we should, unbind and shut down the service.
                if (shouldShutDown) {
                    SimpleServiceUtils.unbindService(mContext, mServiceConnection);
                    SimpleServiceUtils.stopService(mContext);
                    mConnected = false;
                } else {
                    // Otherwise keep the service running and only unbind.
                    SimpleServiceUtils.startService(mContext, true);
                    SimpleServiceUtils.unbindService(mContext, mServiceConnection);
                    mConnected = false;
                }

            } catch (Exception e) {
                // If unbinding throws, for example when the connection was never registered,
                // mConnected keeps its previous value.
                Log.e(LOG_TAG, "Service is not registered: " + e.getMessage());
            }
        }
    }
}
