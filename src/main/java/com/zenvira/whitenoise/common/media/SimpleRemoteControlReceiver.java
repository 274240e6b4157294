/*
 * Media button receiver that forwards package-prefixed control actions to the media service and
 * leaves anything else to the compat media-button handling. handleIntent can also be called by
 * widget receivers: while remote controls are ignored only widget callers get through, and an
 * action the service cannot receive opens the launcher activity instead. buildActionIntent creates
 * the broadcast PendingIntents whose actions handleIntent later recognizes.
 */
package com.zenvira.whitenoise.common.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.media.session.MediaButtonReceiver;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.Utils;

public class SimpleRemoteControlReceiver extends MediaButtonReceiver {
    public static final String TAG = "SimpleRemoteControlReceiver";

    /**
     * Targets this receiver; ACTION_PLAY becomes a broadcast for the package name plus
     * .ACTION_PLAY.
     */
    public static PendingIntent buildActionIntent(Context context, int requestCode, String action) {
        return buildActionIntent(context, SimpleRemoteControlReceiver.class, requestCode, action);
    }

    public static boolean handleIntent(Context context, Intent intent, boolean appWidgetReceiver) {
        if (context == null || intent == null) return false;

        String action = intent.getAction();
        if (action == null) return false;

        SimpleAudioSession session = SimpleAudioSession.sharedInstance(context);
        boolean ignoreControls = session.isIgnoringRemoteControls();

        Log.d(TAG, "Received remote control intent: " + action + " (ignoring: " + ignoreControls + " widget: " + appWidgetReceiver + ")");

        // Widget callers bypass the ignore flag. sendAction is called with foreground true, which
        // also sets auto_play, so a handled command can start playback.
        if (!ignoreControls || appWidgetReceiver) {
            String packageName = context.getPackageName();
            if (action.startsWith(packageName)) {
                boolean success = SimpleServiceUtils.sendAction(context, action, true);
                if (!success) {
                    startActivity(context);
                }
                // Returns true even when the service could not be started, because the launcher
                // fallback counts as handling.
                return true;
            }
        }

        return false;
    }

    private static void startActivity(Context context) {
        if (context == null) return;

        try {
            Log.d(TAG, "Starting activity as service is not available.");
            Intent intent = Utils.getLauncherIntent(context);

            if (intent != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start activity from widget: " + e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(context);

        // Because of this early return, handleIntent's own ignore test never blocks this path, and
        // ignored events never reach the compat fallback either.
        if (session.isIgnoringRemoteControls()) {
            Log.d(TAG, "Ignoring Remote Control Event. Controls are disabled.");
            return;
        }

        boolean handled = handleIntent(context, intent, false);
        if (!handled) {
            super.onReceive(context, intent);
        }
    }

    public static PendingIntent buildActionIntent(Context context, Class cls, int requestCode, String action) {
        if (context == null || cls == null || action == null || action.length() == 0) {
            return null;
        }

        final String packageName = context.getPackageName() + ".";
        final Intent intent = new Intent(packageName + action);
        intent.setComponent(new ComponentName(context, cls));
        // Requests with the same request code and action update the existing PendingIntent instead
        // of making another one.
        return PendingIntentCompat.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
