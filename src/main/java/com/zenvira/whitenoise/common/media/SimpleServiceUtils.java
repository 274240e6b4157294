/*
 * Static helpers that find the app's media service and start, bind, stop or unbind it. The service
 * class name comes from the simple_media_service application meta-data, with SimpleMediaService
 * itself as the fallback, and each intent is built explicitly for that component. Starts go
 * through sendIntent, which prefers a foreground start unless the app is background restricted,
 * otherwise uses a plain startService, and records on the intent which path was taken. Failures
 * are logged and reported as false.
 */
package com.zenvira.whitenoise.common.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public class SimpleServiceUtils {
    public static final String TAG = "SimpleServiceUtils";
    /**
     * Set by sendIntent to record whether the foreground start path was taken.
     */
    public static final String EXTRA_START_FOREGROUND = "startForeground";
    /**
     * Unprefixed action that SimpleMediaService.onStartCommand answers by removing the
     * notification and stopping the service.
     */
    public static final String ACTION_STOP_SERVICE = "STOP_SERVICE";

    public static boolean bindService(Context context, ServiceConnection serviceConnection) {
        if (context == null || serviceConnection == null) {
            Log.e(TAG, "Failed to bind service: invalid context or connection.");
            return false;
        }

        try {
            // handleCommand treats the prefixed refresh as handled with no other effect.
            // BIND_AUTO_CREATE creates the service if it is not running. The result of
            // context.bindService is not read, so true means only that no exception was thrown.
            String action = context.getPackageName() + ".ACTION_REFRESH";
            Intent serviceIntent = createServiceIntent(context, action, null);
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            Log.d(TAG, "Binding to service with name: " +  serviceIntent.getComponent() + " flags: " + flags);
            context.bindService(serviceIntent, serviceConnection, flags);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind service: " + e.getMessage());
        }

        return false;
    }

    /**
     * Always returns an intent, empty when context is null; a null action becomes an empty string.
     */
    private static Intent createServiceIntent(Context context, String action, Bundle extras) {
        Intent intent = new Intent();
        if (context == null) return intent;

        String serviceName = getServiceName(context);
        if (serviceName == null || serviceName.length() == 0) {
            Log.w(TAG, "Service name not found in manifest meta data. Please register simple_media_service meta data with the class name of the service in the manifest.");
            serviceName = SimpleMediaService.class.getName();
        }

        final ComponentName componentName = new ComponentName(context, serviceName);
        intent.setComponent(componentName);
        intent.setAction(action == null ? "" : action);

        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    /**
     * Returns an empty string on any failure, including a missing meta-data bundle, where the null
     * bundle makes getString throw into the catch.
     */
    private static String getServiceName(Context context) {
        if (context == null) return "";
        String serviceName = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            serviceName = bundle.getString("simple_media_service", "");
        } catch (Exception e) {
            serviceName = "";
        }
        return serviceName;
    }

    /**
     * The foreground flag also becomes the auto_play extra, so a foreground send asks
     * handleCommand to start playback after the command when nothing is playing.
     */
    public static boolean sendAction(Context context, String action, boolean foreground) {
        Bundle extras = new Bundle();
        extras.putBoolean("auto_play", foreground);
        Intent serviceIntent = createServiceIntent(context, action, extras);
        Log.d(TAG, "Starting service with Name: " + serviceIntent.getComponent() + " Action: " + action + " Foreground: " + foreground);
        return sendIntent(context, serviceIntent, foreground);
    }

    public static boolean sendIntent(Context context, Intent intent, boolean foreground) {
        if (context == null || intent == null) {
            Log.e(TAG, "Failed to start service: invalid context or intent.");
            return false;
        }

        try {
            boolean started = false;

            // When background restricted, the foreground request falls through to the plain
            // startService below; any exception either start throws makes the method return false.
            if (foreground) {
                boolean isBackgroundRestricted = Utils.isBackgroundRestricted(context);
                if (!isBackgroundRestricted) {
                    Log.d(TAG, "Starting service in foreground: " + intent);
                    intent.putExtra(EXTRA_START_FOREGROUND, true);
                    ContextCompat.startForegroundService(context, intent);
                    started = true;
                } else {
                    Log.w(TAG, "WARNING: Attempted to startForegroundService while background restricted.");
                }
            }

            if (!started) {
                Log.d(TAG, "Starting service: " + intent);
                intent.putExtra(EXTRA_START_FOREGROUND, false);
                context.startService(intent);
                started = true;
            }

            return started;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start service at this time: " + e.getMessage());
        }

        return false;
    }

    /**
     * Uses the bare ACTION_REFRESH, which handleCommand accepts without the package prefix; no
     * auto_play extra is added even when foreground is true.
     */
    public static boolean startService(Context context, boolean foreground) {
        Intent intent = createServiceIntent(context, "ACTION_REFRESH", null);
        return sendIntent(context, intent, foreground);
    }

    public static boolean stopService(Context context) {
        if (context == null) {
            Log.e(TAG, "Failed to unbind service: invalid context.");
            return false;
        }

        // With an empty action, stopService(context, intent) takes the context.stopService branch.
        Intent intent = createServiceIntent(context, "", null);
        return stopService(context, intent);
    }

    /**
     * Exceptions, such as the IllegalArgumentException for a connection that is not bound, are
     * caught and reported as false.
     */
    public static boolean unbindService(Context context, ServiceConnection serviceConnection) {
        if (context == null || serviceConnection == null) {
            Log.e(TAG, "Failed to unbind service: invalid context or connection.");
            return false;
        }

        try {
            Log.d(TAG, "Unbind from service: " + serviceConnection);
            context.unbindService(serviceConnection);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to unbind service: " + e.getMessage());
        }

        return false;
    }

    public static boolean stopService(Context context, Intent intent) {
        if (context == null || intent == null) {
            Log.e(TAG, "Failed to stop service: invalid context or intent.");
            return false;
        }

        try {
            Log.d(TAG, "Stopping service: " + intent);

            String action = intent.getAction();
            // A stop-service intent is sent as a non-foreground start command, which
            // onStartCommand handles by removing the notification and calling stopSelf; the result
            // of that send is not checked and true is returned.
            if (action != null && action.equals(ACTION_STOP_SERVICE)) {
                Log.d(TAG, "Stopping service via a ACTION_STOP_SERVICE command");
                sendIntent(context, intent,false);
            } else {
                Log.d(TAG, "Stopping service via context stopService.");
                context.stopService(intent);
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop service: " + e.getMessage());
        }

        return false;
    }
}
