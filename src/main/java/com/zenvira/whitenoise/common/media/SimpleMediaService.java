/*
 * Base media browser service that keeps a shared audio session running and turns start intents and
 * audio-session events into abstract playback callbacks for a subclass. Start commands pass
 * through onStartCommand into handleCommand, which dispatches package-prefixed actions to the
 * subclass hooks and then refreshes the service and the session metadata. refreshService uses
 * isForegroundNeeded to decide whether to post the media notification, or a loading placeholder,
 * as a foreground notification, or only to update or cancel it. A timed foreground lock, flags
 * tracking foreground and notification visibility, and a receiver for notification dismissal share
 * state across these paths.
 */
package com.zenvira.whitenoise.common.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.Utils;

import java.util.List;

public abstract class SimpleMediaService extends MediaBrowserServiceCompat implements SimpleAudioSession.AudioSessionEventListener {
    public static final String TAG = "SimpleMediaService";

    /**
     * Non-null exactly while registered, which makes registering and unregistering each safe to
     * repeat.
     */
    private DeleteReceiver _deleteReceiver;
    /**
     * Set together by lockInForegroundIfNeeded and cleared together by
     * cancelLockForegroundCallback; both null means no unlock is pending.
     */
    private Handler _lockHandler;
    private Runnable _lockRunnable;
    /**
     * Used for every foreground and notification call; setNotificationId accepts only positive
     * values, so the id stays 1000 unless a subclass sets one.
     */
    private int _notificationId = 1000;
    /**
     * True after a successful startForeground; refreshNotification posts only while this is set
     * and otherwise cancels the id.
     */
    private boolean _notificationVisible = false;
    private boolean _inForeground = false;
    /**
     * While set, isForegroundNeeded returns true whatever the playback state.
     */
    private boolean _lockForeground = false;

    /**
     * Registers once for the package-prefixed delete action, so package com.example listens for
     * com.example.ACTION_DELETE, the same broadcast that buildLoadingNotification attaches. On
     * Android 13 and later the receiver is registered as not exported.
     */
    private void registerDeleteReceiver() {
        if (_deleteReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(getPackageName() + "." + DeleteReceiver.ACTION_DELETE);
            _deleteReceiver = new DeleteReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(_deleteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(_deleteReceiver, filter);
            }
        }
    }

    /**
     * Clears the field after unregistering, so a second call does nothing.
     */
    private void unregisterDeleteReceiver() {
        if (_deleteReceiver != null) {
            unregisterReceiver(_deleteReceiver);
            _deleteReceiver = null;
        }
    }

    /**
     * Placeholder that refreshService posts when foreground is needed but buildMediaNotification
     * returns null. Tapping it opens the launcher activity when one exists, and dismissing it
     * sends the delete broadcast that stops the service.
     */
    protected Notification buildLoadingNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media");

        String loadingTitle = getString(R.string.init_warming_up);
        String loadingMessage = getString(R.string.loading);

        builder.setShowWhen(false);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(loadingTitle);
        builder.setSubText(loadingMessage);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContentInfo("");

        Intent launcherIntent = Utils.getLauncherIntent(this);
        if (launcherIntent != null) {
            builder.setContentIntent(PendingIntentCompat.getActivity(this, 1, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        final String packageName = getPackageName() + ".";
        Intent deleteIntent = new Intent(packageName + DeleteReceiver.ACTION_DELETE);
        // Request code 5 with FLAG_CANCEL_CURRENT replaces any earlier delete PendingIntent each
        // time the placeholder is built.
        builder.setDeleteIntent(PendingIntentCompat.getBroadcast(this, 5, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        return builder.build();
    }

    /**
     * Removes a pending unlock and clears both lock fields but leaves _lockForeground as it is, so
     * callers that need the lock released must also clear the flag, as onDestroy does.
     */
    protected void cancelLockForegroundCallback() {
        if (_lockHandler != null && _lockRunnable != null) {
            _lockHandler.removeCallbacks(_lockRunnable);
            _lockHandler = null;
            _lockRunnable = null;
        }
    }

    protected int getNotificationId() {
        return _notificationId;
    }

    /**
     * Returning null refuses every browser client that connects through the browse interface.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
    }

    /**
     * Compares the action case-insensitively against the package name plus a fixed suffix, calls
     * one subclass hook, and returns whether the action was recognized. With package com.example,
     * com.example.ACTION_PLAY calls onSessionPlay with the intent extras. A null intent or an
     * empty action only refreshes the service and returns false; any other action refreshes both
     * the service and the session metadata, matched or not.
     */
    protected boolean handleCommand(Intent intent) {
        String action = null;
        Bundle extras = null;

        if (intent != null) {
            action = intent.getAction();
            extras = intent.getExtras();
        }

        boolean isPlayAction = false;
        boolean handled = false;

        if (action != null && action.length() != 0) {
            if (extras != null) {
                // sendAction in SimpleServiceUtils sets auto_play from its foreground flag; the
                // extra asks for playback to start after the command runs.
                isPlayAction = extras.getBoolean("auto_play", false);
            }

            final String packageName = getPackageName() + ".";

            if (action.equalsIgnoreCase(packageName + "ACTION_PLAY_PAUSE")) {
                // Explicit play, pause, stop and toggle actions clear the auto-play request so the
                // command is not followed by a second play.
                isPlayAction = false;
                handled = true;
                onSessionTogglePlay();
            } else if (action.equalsIgnoreCase(packageName + "ACTION_PLAY")) {
                isPlayAction = false;
                handled = true;
                onSessionPlay(extras);
            } else if (action.equalsIgnoreCase(packageName + "ACTION_PAUSE")) {
                isPlayAction = false;
                handled = true;
                onSessionStop(true);
            } else if (action.equalsIgnoreCase(packageName + "ACTION_STOP")) {
                isPlayAction = false;
                handled = true;
                onSessionStop(false);
            } else if (action.equalsIgnoreCase(packageName + "ACTION_PREVIOUS")) {
                handled = true;
                onSessionSkipPrevious();
            } else if (action.equalsIgnoreCase(packageName + "ACTION_NEXT")) {
                handled = true;
                onSessionSkipNext();
            } else if (action.equalsIgnoreCase(packageName + "ACTION_REWIND")) {
                handled = true;
                onSessionRewind();
            } else if (action.equalsIgnoreCase(packageName + "ACTION_FAST_FORWARD")) {
                handled = true;
                onSessionFastForward();
            } else if (action.equalsIgnoreCase(packageName + "ACTION_SEEK_TO")) {
                // -1 marks a missing position; the action still counts as handled, but no seek is
                // made for a negative value.
                long pos = -1;
                if (extras != null) {
                    pos = extras.getLong("seek_pos", -1);
                }
                handled = true;
                if (pos >= 0) {
                    onSessionSeekTo(pos);
                }
            } else if (action.equalsIgnoreCase(packageName + "ACTION_REFRESH")) {
                // A prefixed refresh, as sent by SimpleServiceUtils.bindService, only triggers the
                // refresh calls below.
                handled = true;
            } else if (action.equalsIgnoreCase("ACTION_REFRESH")) {
                // The bare form is what SimpleServiceUtils.startService sends.
                handled = true;
            }

            // Discovered we need to play, so lets start it
            if (handled && isPlayAction && !isSessionPlaying()) {
                onSessionPlay(extras);
            }

            // Refreshing after dispatch lets the foreground decision and the notification reflect
            // whatever the hook just changed.
            refreshService();
            refreshSessionMeta();
        } else {
            refreshService();
        }

        return handled;
    }

    protected boolean isForegroundLocked() {
        return _lockForeground;
    }

    /**
     * Any one of these keeps the service in foreground: playing, interrupted, a subclass override,
     * or the timed lock.
     */
    protected boolean isForegroundNeeded() {
        return isSessionPlaying() || isSessionInterrupted() || overrideSessionForeground() || isForegroundLocked();
    }

    protected boolean isInForeground() {
        return _inForeground;
    }

    protected boolean isSessionInterrupted() {
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        return session.isSessionInterrupted();
    }

    /**
     * On Android 8 and later a service started with startForegroundService must call
     * startForeground promptly. Setting the lock makes refreshService do so at once. A runnable on
     * the main looper clears the flag and refreshes again after 6000 ms, which drops foreground if
     * nothing else needs it. Any earlier pending unlock is cancelled first, so repeated calls
     * restart the window instead of stacking.
     */
    protected void lockInForegroundIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "ForegroundFix -- Locking service in foreground for at least 5 seconds.");
            cancelLockForegroundCallback();
            _lockForeground = true;
            // Refreshing before the unlock is scheduled puts the foreground call inside the
            // current onCreate or onStartCommand.
            refreshService();

            _lockHandler = new Handler(Looper.getMainLooper());
            _lockRunnable = () -> {
                Log.i(TAG, "ForegroundFix -- Unlocking service from foreground.");
                _lockForeground = false;
                refreshService();
            };

            _lockHandler.postDelayed(_lockRunnable, 6000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only intents carrying the browser service interface action reach the compat binder; any
        // other action, including the prefixed refresh used by SimpleServiceUtils.bindService,
        // gets null.
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // After the listener is added, the shared session delivers its events to
        // onReceiveAudioSessionEvent.
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.addSessionEventListener(this);
        session.startSession();

        // The token is how media browser clients and system controllers find the session; a
        // failure here is logged and startup continues without it.
        try {
            MediaSessionCompat.Token token = session.getSessionToken();
            if (token != null) {
                setSessionToken(token);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set media session token on service.");
        }

        refreshSessionMeta();
        refreshSessionPlaybackState();

        registerDeleteReceiver();

        // Runs last, so the first refreshService sees the session and the delete receiver already
        // set up.
        lockInForegroundIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.stopSession();
        session.removeSessionEventListener(this);

        unregisterDeleteReceiver();
        // Passing true also cancels the notification if it was visible.
        stopForegroundCompat(_notificationId, true);

        // The runnable is removed before the flag is cleared, so no unlock refresh runs on the
        // destroyed service.
        cancelLockForegroundCallback();
        _lockForeground = false;
    }

    /**
     * Playback intents go through handleCommand. An interruption pauses temporarily and marks the
     * session interrupted, unless the subclass hook returns true. On resume, if the hook returns
     * false and that mark is set, the mark is cleared and playback restarts with the event extras.
     * Duck events go only to the subclass, and the hook's return value is ignored.
     */
    @Override
    public void onReceiveAudioSessionEvent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        if (SimpleAudioSession.isPlaybackIntent(intent)) {
            handleCommand(intent);
        } else if (action.equalsIgnoreCase(SimpleMediaConstants.SESSION_INTERRUPTED)) {
            // Defaults to 0 when the extra is absent.
            int interruptFlag = intent.getIntExtra(SimpleMediaConstants.EXTRA_INTERRUPTION_FLAG, 0);
            boolean handled = onSessionInterrupted(interruptFlag);

            if (!handled) {
                if (isSessionPlaying()) {
                    SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
                    // Set before the pause so the later AUDIO_SESSION_RESUMED branch knows to
                    // restart playback.
                    session.setPlaybackInterrupted(true);
                    onSessionStop(true);
                }
            }
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_BECOMING_NOISY")) {
            // This pause sets no interrupted mark, so no automatic resume follows it.
            if (isSessionPlaying()) {
                onSessionStop(true);
            }
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_SHOULD_DUCK")) {
            onSessionInterruptedDuck();
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_RESUMED")) {
            boolean handled = onSessionInterruptionEnded();
            if (!handled) {
                SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
                if (session.isPlaybackInterrupted()) {
                    session.setPlaybackInterrupted(false);
                    onSessionPlay(intent.getExtras());
                }
            }
        }
    }

    /**
     * The order is fixed: take the foreground lock, let the shared session consume media-button
     * intents, stop on a redelivered intent or the stop action, then dispatch through
     * handleCommand and stop if nothing matched. START_STICKY is returned only for media buttons
     * and handled commands.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        Log.i(TAG, "Received start command with intent: " + startIntent + " flags: " + flags + " startId: " + startId);

        // Taken before any early return, so on Android 8 and later startForeground runs for every
        // start, including those that end in stopSelf.
        lockInForegroundIfNeeded();

        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        Object mediaButton = session.handleMediaIntent(startIntent);

        if (mediaButton != null) {
            Log.d(TAG, "Received start command from MediaButton and will be handled by MediaButtonReceiver.");
            refreshService();
            return START_STICKY;
        }

        // A redelivered intent is not processed again; foreground is dropped and the service asks
        // not to be restarted.
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            Log.d(TAG, "Received redelivered intent in start command. Stopping foreground service.");
            stopForeground(true);
            return START_NOT_STICKY;
        }

        // The placeholder text appears only in logs; a null intent reaches handleCommand, which
        // returns false, so the service stops below.
        String action = "(null)";
        if (startIntent != null) {
            action = startIntent.getAction();
        }

        // The unprefixed stop action, sent as a start command by SimpleServiceUtils.stopService
        // when its intent carries that action.
        if (SimpleServiceUtils.ACTION_STOP_SERVICE.equals(action)) {
            Log.d(TAG, "Received intent to stop service in start command. Stopping foreground service.");
            stopForegroundCompat(getNotificationId(), true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // At this point, no media session event was handled
        boolean handled = handleCommand(startIntent);
        if (handled) {
            Log.d(TAG, "Received and handled start command: " + action);
            return START_STICKY;
        }

        Log.w(TAG, "Unhandled start command: " + action + " Stopping service.");
        stopForegroundCompat(_notificationId, true);
        stopSelf();

        return START_NOT_STICKY;
    }

    /**
     * A notification is posted only while _notificationVisible is true, which holds from a
     * successful foreground start until it is removed; otherwise, or when the notification is
     * null, the id is cancelled.
     */
    protected void refreshNotification(int id, Notification notification) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            if (notification != null && _notificationVisible) {
                nm.notify(id, notification);
            } else {
                nm.cancel(id);
            }
        }
    }

    /**
     * When foreground is needed, the service enters it with the media notification or, failing
     * that, the loading placeholder. Otherwise it detaches from foreground, keeps the
     * notification, and then updates or cancels it. For example, paused with no lock or override
     * gives needsForeground false, so a notification already shown stays up with the paused
     * content, while a null media notification cancels it.
     */
    protected void refreshService() {
        boolean needsForeground = isForegroundNeeded();

        Notification mediaNotification = buildMediaNotification();

        if (needsForeground && mediaNotification == null) {
            mediaNotification = buildLoadingNotification();
        }

        if (needsForeground && mediaNotification != null) {
            startForegroundCompat(getNotificationId(), mediaNotification);
        } else {
            stopForegroundCompat(getNotificationId(), false);
            refreshNotification(getNotificationId(), mediaNotification);
        }
    }

    /**
     * Zero and negative ids are ignored, leaving the previous id in place.
     */
    protected void setNotificationId(int id) {
        if (id > 0) {
            _notificationId = id;
        }
    }

    /**
     * On Android 10 and later the media playback type is passed. Success sets both flags; an
     * exception is logged and leaves them unchanged, so the next refreshService that needs
     * foreground tries again.
     */
    protected void startForegroundCompat(int notificationId, Notification notification) {
        if (notification != null) {
            Log.d(TAG, "Starting service in foreground with notification id: " + notificationId);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(notificationId, notification);
                }
                _inForeground = true;
                _notificationVisible = true;
            } catch (Exception e) {
                Log.logException(TAG, "Failed to start service in foreground.", e);
            }
        } else {
            // Hides and cancels any posted notification without changing foreground state.
            Log.e(TAG, "Failed to start service in foreground: Invalid notification!");
            _notificationVisible = false;
            refreshNotification(notificationId, null);
        }
    }

    /**
     * DETACH leaves the notification on screen after leaving foreground. REMOVE also cancels it
     * and marks it hidden, so later refreshes do not repost it until foreground starts again.
     */
    protected void stopForegroundCompat(int notificationId, boolean removeNotification) {
        Log.d(TAG, "Removing service from foreground.");
        ServiceCompat.stopForeground(this, removeNotification ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH);
        _inForeground = false;
        if (removeNotification && _notificationVisible) {
            Log.d(TAG, "Removing notification");
            refreshNotification(notificationId, null);
            _notificationVisible = false;
        }
    }

    /**
     * Posts the subclass notification without changing foreground state; it shows only while
     * _notificationVisible is true.
     */
    protected void refreshNotification() {
        Notification notification = buildMediaNotification();
        refreshNotification(getNotificationId(), notification);
    }

    /**
     * Only the returns of onSessionInterrupted and onSessionInterruptionEnded are read: true means
     * the subclass handled the event and skips the default pause or resume.
     */
    protected abstract boolean isSessionPlaying();
    protected abstract boolean overrideSessionForeground();
    protected abstract boolean onSessionInterrupted(int interruptionFlag);
    protected abstract boolean onSessionInterruptedDuck();
    protected abstract boolean onSessionInterruptionEnded();

    /**
     * The true argument is used for pause and interruptions, false for a full stop.
     */
    protected abstract void onSessionStop(boolean temporary);
    protected abstract void onSessionPlay(Bundle extras);
    protected abstract void onSessionSkipNext();
    protected abstract void onSessionSkipPrevious();
    protected abstract void onSessionFastForward();
    protected abstract void onSessionRewind();
    protected abstract void onSessionTogglePlay();
    protected abstract void onSessionSeekTo(long pos);

    protected abstract void refreshSessionMeta();
    protected abstract void refreshSessionPlaybackState();
    /**
     * May return null; refreshService then uses the loading placeholder whenever foreground is
     * needed.
     */
    protected abstract Notification buildMediaNotification();

    // ------------------------------------------------------------------------------
    // Inner Classes
    // ------------------------------------------------------------------------------
    protected class DeleteReceiver extends BroadcastReceiver {
        /**
         * The receiver is non-static so it can call the enclosing service's stopForegroundCompat
         * and stopSelf; this suffix is always used with the package name and a dot in front.
         */
        public static final String ACTION_DELETE = "ACTION_DELETE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;

            String action = intent.getAction();
            if (action == null) return;

            // Matched case-insensitively against the same prefixed action that
            // registerDeleteReceiver listens for.
            if (action.equalsIgnoreCase(context.getPackageName() + "." + ACTION_DELETE)) {
                Log.d(TAG, "Shutting down from delete action.");
                stopForegroundCompat(_notificationId, true);
                stopSelf();
            }
        }
    }
}
