/*
 * Runs white-noise playback as an Android media service that keeps a media session, a media-style
 * notification, a home-screen widget and scene artwork in step with the shared WhiteNoiseEngine.
 * App clients that bind are counted in onBind, onRebind and onUnbind. That count drives shutdown
 * through checkShutdown and a one-second client-return timer. A WhiteNoiseReceiver takes platform
 * broadcasts (time, time zone, alarm shutdown, backup event) and app-local ones such as
 * REFRESH_VIEWS and INIT_COMPLETE, then reschedules events, refreshes the session and
 * notification, or resumes audio. Start commands that arrive before the engine is initialized wait
 * in one delayed slot and are replayed on INIT_COMPLETE, while scene artwork is fetched
 * asynchronously and pushed to the session, notification and widget once it loads.
 */
package com.zenvira.whitenoise.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleMediaConstants;
import com.zenvira.whitenoise.common.media.SimpleMediaService;
import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Media service subclass whose session callbacks drive the engine and then call refreshService so
 * the session and notification reflect the new state.
 */
public class WhiteNoiseService extends SimpleMediaService {

    private static final String TAG = "WhiteNoiseService";

    /**
     * Created once by registerServiceReceiver and set back to null by unregisterServiceReceiver,
     * so the null check doubles as the registered flag.
     */
    private WhiteNoiseReceiver _serviceReceiver;
    /**
     * One-shot timer started while waiting for app clients to return after an interruption;
     * cancelled on every bind.
     */
    private Timer _clientReturnTimer;
    /**
     * Number of bound app clients; incremented in handleOnBind, decremented in onUnbind and
     * clamped so it never drops below zero.
     */
    private int _appClientCount = 0;
    /**
     * Set from the END_AUDIO_INTERRUPTION extra when background audio is not allowed;
     * resumePlayIfNeeded reads it and clears it.
     */
    private boolean _playOnReturn = false;
    /**
     * Last time zone seen in a time-zone broadcast; a new zone that differs from it triggers
     * rescheduling of clock events.
     */
    private String _currentTimeZone = "";
    /**
     * Holds only the latest start command received before engine initialization; a later one
     * replaces an earlier one.
     */
    private Intent _delayedCommand;

    private ArtworkHolder _artworkHolder = new ArtworkHolder();

    /**
     * Static, so it is shared by every instance and can be set through setHasWidget before the
     * service exists; refreshWidget does nothing while it is false.
     */
    private static boolean _hasWidget;

    /**
     * Caches one artwork bitmap keyed by a tag, the scene UUID in loadArtworkIfNeeded, and tracks
     * whether an asynchronous load for that tag is in flight.
     */
    private static class ArtworkHolder {

        public interface LoadCompleteListener {
            void onArtworkLoaded(Bitmap loadedImage);
        }

        private Bitmap _artwork;
        private String _tag = "";
        /**
         * When true, release recycles the bitmap through ImageUtils; artwork supplied by the
         * engine sets it to false so that bitmap is only dropped.
         */
        private boolean _recycle = false;
        private LoadCompleteListener _listener = null;
        /**
         * The Picasso target is kept in a field so it stays referenced for as long as the load
         * runs.
         */
        private Target _innerTarget = null;
        private boolean _loading = false;

        public Bitmap bitmap() {
            return _artwork;
        }

        public boolean hasBitmap() {
            return _artwork != null;
        }

        public boolean isLoading() { return _loading; }

        /**
         * Starts an asynchronous thumbnail load for the scene, and the listener is called with the
         * bitmap, or with null on failure. A null scene returns at once without calling the
         * listener.
         */
        public void load(String tag, SoundScene scene, int size, boolean isRegion, final LoadCompleteListener listener) {
            if (scene == null) {
                return;
            }

           // A repeated request for the tag already loading is ignored, so frequent REFRESH_VIEWS
           // broadcasts do not start duplicate loads for one scene.
           if (tag.equals(_tag) && isLoading()) {
               // This thumbnail is already loading.
               return;
           }

           // The loading flag and tag are set before the request starts, so a call that arrives
           // before the callback sees the load as in progress.
           setLoading(true);

            setTag(tag);
            _listener = listener;
            _innerTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The bitmap is stored first, then the flag is cleared, so a listener that
                    // reads the holder finds the new image and no load pending.
                    setBitmap(bitmap);
                    setLoading(false);

                    if (_listener != null) {
                        _listener.onArtworkLoaded(bitmap);
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable placeHolderDrawable) {
                    // On failure the cached bitmap is cleared, so getArtwork falls back to the app
                    // icon and a later loadArtworkIfNeeded retries because bitmap() is null.
                    setBitmap(null);
                    setLoading(false);

                    if (_listener != null) {
                        _listener.onArtworkLoaded(null);
                    }
                }
            };

            SoundInfoUtils.loadThumbnailOfSizeForSceneIntoTarget(CoreApp.getApp(), scene, size, isRegion, _innerTarget);
        }

        /**
         * Drops the cached bitmap and tag, recycling the bitmap only when the recycle flag is set;
         * the loading flag is left as it is.
         */
        public void release() {
            if (_artwork != null && _recycle) {
                ImageUtils.recycleBitmapIfNeeded(_artwork);
            }

            _tag = "";
            _artwork = null;
        }

        /**
         * Releases the previous bitmap, under the old recycle flag, before storing the new tag and
         * bitmap.
         */
        public void set(String tag, Bitmap bitmap) {
            release();
            setTag(tag);
            setBitmap(bitmap);
        }

        public void setBitmap(Bitmap bitmap) {
            _artwork = bitmap;
        }

        public void setLoading(boolean loading) { _loading = loading; }

        public void setRecycleOnRelease(boolean recycle) {
            _recycle = recycle;
        }

        public void setTag(String tag) {
            _tag = tag;
        }

        public String tag() {
            return _tag;
        }
    }

    /**
     * Inner receiver so each branch can act on the enclosing service; it is registered both with
     * the platform and with LocalBroadcastManager, and each action string is compared without
     * regard to case.
     */
    public class WhiteNoiseReceiver extends BroadcastReceiver {
        public static final String TAG = "WNServiceReceiver";
        public static final String ACTION_SERVICE_SHUTDOWN = "com.zenvira.whitenoise.service.shutdown";
        public static final String ACTION_ALARM_SHUTDOWN = "com.zenvira.whitenoise.service.ALARM_SHUTDOWN";
        public static final String ACTION_BACKUP_EVENT_FIRED = "com.zenvira.whitenoise.service.BACKUP_EVENT";


        @Override
        public void onReceive(Context context, Intent intent) {

            // Null context or intent is ignored, as is an intent without an action.
            if (context== null || intent == null) {
                return;
            }

            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

            if (action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)) {
                refreshService();
            } else if (action.equalsIgnoreCase(ACTION_ALARM_SHUTDOWN)) {
                engine.stopSound();
            } else if (action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED)){

                // The new zone name comes from the broadcast's time-zone extra; an empty or
                // missing value, or one equal to the stored zone, leaves the events as they are.
                String timeZone = intent.getStringExtra("time-zone");

                if (timeZone != null && timeZone.length() > 0 && !getCurrentTimeZone(WhiteNoiseService.this).equalsIgnoreCase(timeZone)) {

                    Log.d(TAG, "Time zone changed from: " + getCurrentTimeZone(WhiteNoiseService.this) + " to: " + timeZone + ", recalculating clock events.");

                    setCurrentTimeZone(WhiteNoiseService.this, timeZone);

                    // Reschedule clock events that are not countdowns
                    for (Event event : engine.getEventScheduler().getEventsWithTag(WhiteNoiseEngine.EVENT_TAG_TIMER)) {
                        // Only events with a countdown of zero or less are rescheduled, since they
                        // fire at a clock time; for example, an event with a 30-minute countdown
                        // is left alone, while one with countdown 0 is unscheduled and scheduled
                        // again.
                        if (event.getCountdown() <= 0) {
                            engine.unscheduleEvent(event);
                            engine.scheduleEvent(event);
                        }
                    }
                }
            } else if (action.equalsIgnoreCase("INIT_COMPLETE")) {

                // The delayed command is replayed before the slot is cleared; when there is none,
                // the notification is rebuilt instead so it leaves the loading state.
                if (getDelayedCommand(WhiteNoiseService.this) != null) {
                    Log.i(TAG, "WhiteNoiseEngine init complete, processing delayed start command.");
                    handleCommand(getDelayedCommand(WhiteNoiseService.this));
                    setDelayedCommand(WhiteNoiseService.this, null);
                } else {
                    refreshNotification();
                }

                // Runs whether or not a command was replayed, because resumePlayIfNeeded does
                // nothing until the engine reports it is initialized.
                autoResumePlayback(WhiteNoiseService.this);
            } else if (action.equalsIgnoreCase(ACTION_BACKUP_EVENT_FIRED)) {
                Log.d(TAG, "Backup event triggered.");
                engine.getEventScheduler().updateEvents();
            } else if (action.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {
                refreshService();

                // -1 marks a missing eventState extra, and then nothing past the service refresh
                // is done.
                int eventState = intent.getIntExtra("eventState", -1);
                if (eventState < 0) {
                    return;
                }

                // Shutdown is checked only when no app client is bound and a triggered stop event
                // was removed, which covers a sleep timer stopping playback while the app is
                // closed.
                if (eventState == EventScheduler.EVENT_STATE_REMOVED && !hasBoundClients(WhiteNoiseService.this)) {
                    Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");
                    if (event == null) {
                        return;
                    }

                    // A missing eventAction key reads as 0.
                    int eventAction = DictionaryObject.getIntForKey(event.getEventExtras(), "eventAction", 0);

                    if (eventAction == WhiteNoiseEngine.EVENT_ACTION_STOP && event.hasTriggered()) {
                        runShutdownCheck(WhiteNoiseService.this);
                    }
                }

            } else if (action.equalsIgnoreCase("EXIT_APP")) {
                if (!hasBoundClients(WhiteNoiseService.this)) {
                    killService();
                }
            } else if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
                refreshService();
                updateWidget(WhiteNoiseService.this);

                refreshSessionMeta();
                refreshSessionPlaybackState();
                loadArtworkIfNeeded();
            } else if (action.equalsIgnoreCase("END_AUDIO_INTERRUPTION")) {
                // With background audio allowed, playback resumes at once if it is not already
                // running.
                if (engine.isBGAudioAllowed()) {
                    if (!engine.isPlaying()) {
                        Log.d(TAG, "Resuming audio after interruption");
                        engine.playSound();
                    }
                } else {

                    // Otherwise the interrupted flag is kept for resumePlayIfNeeded and the extra
                    // is removed from the intent. Without a bound client the one-second
                    // client-return timer starts; with one, playback resumes here.
                    setPlayOnReturn(WhiteNoiseService.this, intent.getBooleanExtra("audio_interrupted", false));
                    intent.removeExtra("audio_interrupted");

                    if (!hasBoundClients(WhiteNoiseService.this)) {
                        scheduleClientReturnTimer(WhiteNoiseService.this);
                    } else {
                        if (!engine.isPlaying()) {
                            Log.d(TAG, "Resuming audio after interruption");
                            engine.playSound();
                        }
                    }
                }

                // Sent on every path through this branch, so bound views refresh after the
                // interruption ends.
                engine.notifyApp("REFRESH_VIEWS", null);
            }
        }
    }

    /**
     * Stops the service only when no app client is bound and the engine is not playing.
     * overrideSessionForeground returns false in this class, so the first branch runs: sound
     * stops, the notification is removed and stopSelf is called.
     */
    private void checkShutdown() {
        // Check to see if we should kill the service because it's no longer needed.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if ( !isAppClientBound() && !engine.isPlaying()) {
            if (!overrideSessionForeground()) {
                Log.d(TAG, "Shutting down service, no longer needed.");
                engine.stopSound(false);
                stopForegroundCompat(1000, true);
                stopSelf();
            } else {
                Log.d(TAG, "Simulating shutdown it was requested to keep service alive. ");
                engine.stopSound();
                engine.save();
            }
        }
    }

    /**
     * Static accessors that take the service; the inner receiver uses them to reach the enclosing
     * instance's state.
     */
    private static void setCurrentTimeZone(WhiteNoiseService service, String timezone) {
        service._currentTimeZone = timezone;
    }

    private static String getCurrentTimeZone(WhiteNoiseService service) {
        return service._currentTimeZone;
    }

    private static void setDelayedCommand(WhiteNoiseService service, Intent command) {
        service._delayedCommand = command;
    }

    private static Intent getDelayedCommand(WhiteNoiseService service) {
        return service._delayedCommand;
    }

    private static void setPlayOnReturn(WhiteNoiseService service, boolean playOnReturn) {
        service._playOnReturn = playOnReturn;
    }

    private int getAppClientCount() {
        return _appClientCount;
    }

    @Override
    protected boolean isSessionPlaying() {
        return WhiteNoiseEngine.sharedInstance(this).isPlaying();
    }

    /**
     * Falls back to the app icon whenever no artwork is cached, so callers get the icon until a
     * load succeeds or after one fails.
     */
    protected Bitmap getArtwork() {

        if (_artworkHolder != null && _artworkHolder.hasBitmap()) {
            return _artworkHolder.bitmap();
        }

        return Utils.getAppIcon(this);
    }


    /**
     * While an alarm sounds the session offers only stop and pause; otherwise play, play/pause and
     * the skip actions are added. Fast forward, rewind and seek are in neither set.
     */
    private long getSupportedSessionControlFlags() {

        if (WhiteNoiseEngine.sharedInstance(this).isAlarmPlaying()) {
            return PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
        } else {
            return PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE;
        }
    }

    @Override
    protected boolean overrideSessionForeground() {
        return false;
    }

    @Override
    protected boolean onSessionInterruptedDuck() {
        return false;
    }


    /**
     * Ignored entirely when the engine manages the ringer. Otherwise a permanent loss (0) or a
     * transient loss stops playback and records in the session whether sound was playing, which
     * onSessionInterruptionEnded uses to decide on resuming. The method returns true on every
     * path.
     */
    @Override
    protected boolean onSessionInterrupted(int interruptionFlag) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        boolean fullInterrupt = false;

        if (engine.isManagingRinger()) {

            Log.d(TAG, "Ignoring audio interruption. (Prevent interruptions is enabled.)");
        } else {

            // A transient loss (flag 1) and a permanent loss (no flag, 0) both stop playback;
            // ducking is declined by onSessionInterruptedDuck.
            if (interruptionFlag == 0 || interruptionFlag == SimpleMediaConstants.INTERRUPTION_FLAG_TRANSIENT) {
                fullInterrupt = true;
            }

            if (fullInterrupt) {
                // The interrupted flag is set even when nothing was playing, so a later focus gain
                // with false does not resume audio.
                boolean wasPlaying = engine.isPlaying();
                session.setPlaybackInterrupted(wasPlaying);

                if (wasPlaying) {
                    engine.stopSound();

                    refreshService();
                    engine.notifyApp("BEGIN_AUDIO_INTERRUPTION", null);
                    engine.notifyApp("REFRESH_VIEWS", null);
                }
            }
        }

        return true;
    }

    @Override
    protected boolean onSessionInterruptionEnded() {

        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        Log.d(TAG, "Gained audio focus. Should Resume: " + session.isPlaybackInterrupted());

        if (session.isPlaybackInterrupted()) {

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            if (engine.isBGAudioAllowed()) {

                Log.d(TAG, "Resuming audio after interruption.");
                engine.playSound();

                refreshService();
            }

            Bundle extras = new Bundle();
            extras.putBoolean("audio_interrupted", session.isPlaybackInterrupted());
            engine.notifyApp("END_AUDIO_INTERRUPTION", extras);
            engine.notifyApp("REFRESH_VIEWS", null);

            // Cleared after the notifications are built, since the extras read the flag just
            // above.
            session.setPlaybackInterrupted(false);
        }

        return true;
    }

    @Override
    protected void onSessionPlay(Bundle extras) {
        Log.d(TAG, "Media Session Play");
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // Play requests while already playing are ignored, so no restart or refresh happens.
        if (!engine.isPlaying()) {
            engine.playSound();
            refreshService();
        }
    }

    @Override
    protected void onSessionSkipNext() {
        Log.d(TAG, "Media Session Skip Next");
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // Stops, changes scene, then plays, so the next scene starts fresh instead of playing over
        // the old one.
        engine.stopSound(false);
        engine.nextSound();
        engine.playSound();
        refreshService();
    }

    @Override
    protected void onSessionSkipPrevious() {
        Log.d(TAG, "Media Session Skip Previous");
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.stopSound(false);
        engine.previousSound();
        engine.playSound();
        refreshService();
    }

    /**
     * The pause argument is only logged; a pause and a stop both stop the engine, and only if it
     * is playing.
     */
    @Override
    protected void onSessionStop(boolean pause) {
        Log.d(TAG, "Media Session Stop (pause: " + pause + ")");
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isPlaying()) {
            engine.stopSound();
            refreshService();
        }
    }

    /**
     * Unlike play and stop, the refresh here happens on both paths.
     */
    @Override
    protected void onSessionTogglePlay() {
        Log.d(TAG, "Media Session TogglePlay");
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isPlaying()) {
            engine.stopSound();
        } else {
            engine.playSound();
        }
        refreshService();
    }

    /**
     * Left empty; getSupportedSessionControlFlags never offers fast forward, rewind or seek.
     */
    @Override
    protected void onSessionFastForward() {

    }

    @Override
    protected void onSessionRewind() {

    }

    @Override
    protected void onSessionSeekTo(long position) {

    }


    /**
     * Sets title, artist and album-style text plus artwork on the session. During an alarm the
     * title is the alarm text; otherwise it is the active scene's title, or the app name when no
     * scene is active.
     */
    @Override
    protected void refreshSessionMeta() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

        String serviceName = Utils.getAppName(this);
        String appDetails = getString(R.string.zenvira);
        String sceneDetails  = serviceName;

        if (engine.isAlarmPlaying()) {
            sceneDetails = getString(R.string.alarm_activated);
        } else {
            SoundScene activeScene = engine.getActiveScene();
            if (activeScene != null) {
                sceneDetails = activeScene.getTitle();
            }
        }

        session.setSessionMetaInfo(sceneDetails, serviceName, appDetails, getArtwork());
    }

    @Override
    protected void refreshSessionPlaybackState() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

        // An alarm counts as playing, so the session shows STATE_PLAYING with speed 1 during an
        // alarm even if the engine reports it is not playing; the position is always 0.
        boolean isPlaying = (engine.isPlaying() || engine.isAlarmPlaying());

        session.setSessionPlaybackState(isPlaying
                        ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                isPlaying ? 1f : 0f, 0, getSupportedSessionControlFlags());
    }

    /**
     * Returns a loading notification until the engine is initialized. Otherwise the title begins
     * as the app name and is replaced by alarm text, "custom mix" or the scene title, then applied
     * again at the end. The subtext is the next active event's short description, in 24-hour form
     * when the device uses it.
     */
    @Override
    protected Notification buildMediaNotification() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        if (!engine.isInitialized()) {
            return buildLoadingNotification();
        }

        String notifTitle;
        String notifSubText = "";

        final boolean alarmPlaying = engine.isAlarmPlaying();

        notifTitle = getString(R.string.app_name);

        Event nextEvent = engine.getEventScheduler().getNextEventWithActive(true);
        if (nextEvent != null) {
            notifSubText = nextEvent.getShortDescription(Utils.is24HourTime(this));
        }

        boolean disableRemoteControls = AppSettings.sharedInstance(this).getBooleanForKey("disable_remote_controls", false);

        // Ongoing only while isForegroundNeeded is true, so the user can swipe the notification
        // away once the service no longer needs the foreground.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media")
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notifTitle)
                .setSubText(notifSubText)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setOngoing(isForegroundNeeded());


        // Alarm mode: tapping opens SleepActivity, and the two actions broadcast dismiss and
        // snooze to AlarmReceiver with request codes 2 and 3, distinct from the content intent's
        // code 1.
        if (alarmPlaying) {

            if (engine.isMusicPlaying()) {
                notifTitle = getString(R.string.event_music_alarm);
            } else {
                notifTitle = getString(R.string.alarm_activated);
            }

            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.SleepActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntentCompat.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            intent = new Intent("ALARM_NOTIFICATION_DISMISS");
            intent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.AlarmReceiver");
            pendingIntent = PendingIntentCompat.getBroadcast(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.ic_stat_alarm_dismiss, getString(R.string.dismiss), pendingIntent);

            intent = new Intent("ALARM_NOTIFICATION_SNOOZE");
            intent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.AlarmReceiver");
            pendingIntent = PendingIntentCompat.getBroadcast(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.ic_stat_alarm_snooze, getString(R.string.snooze), pendingIntent);
        } else {
            // Falls back to the playing scene when none is active, and keeps the app name when
            // both are null.
            SoundScene activeScene = engine.getActiveScene();
            if (activeScene == null) {
                activeScene = engine.getPlayingScene();
            }
            if (activeScene != null) {
                if (activeScene.isMix()) {
                    notifTitle = getString(R.string.custom_mix);
                } else {
                    notifTitle = activeScene.getTitle();
                }
            }

            // Add remote controls to notification
            if (!disableRemoteControls) {
                int icon;
                String desc;

                // Skip previous
                icon = R.drawable.media_stat_prev;
                desc = getString(R.string.prev);
                PendingIntent intent = SimpleRemoteControlReceiver.buildActionIntent(this, 2, "ACTION_PREVIOUS");
                builder.addAction(icon, desc, intent);

                // Play/Pause
                icon = engine.isPlaying() ? R.drawable.media_stat_pause : R.drawable.media_stat_play;
                desc = engine.isPlaying() ? getString(R.string.pause) : getString(R.string.play);
                intent = SimpleRemoteControlReceiver.buildActionIntent(this, 4, "ACTION_PLAY_PAUSE");
                builder.addAction(icon, desc, intent);

                // Skip next
                icon = R.drawable.media_stat_next;
                desc = getString(R.string.next);
                intent = SimpleRemoteControlReceiver.buildActionIntent(this, 3, "ACTION_NEXT");
                builder.addAction(icon, desc, intent);
            }

            // Pending intent to launch activity
            Intent launchIntent = Utils.getLauncherIntent(this);
            if (launchIntent != null) {
                PendingIntent intent = PendingIntentCompat.getActivity(this, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(intent);
            }
        }

        builder.setContentTitle(notifTitle);

        Bitmap artwork = getArtwork();
        if (artwork != null) {
            builder.setLargeIcon(artwork);
        }

        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        MediaSessionCompat.Token token = session.getSessionToken();
        if (token != null) {
            // setStyle comes before setMediaSession, but both change the same style object before
            // builder.build(), so the order does not matter.
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            builder.setStyle(mediaStyle);
            mediaStyle.setMediaSession(token);

            // The compact view lists indices 0 to 2 only when the three remote-control actions
            // were added; in alarm mode only dismiss and snooze exist.
            if (!disableRemoteControls && !alarmPlaying) {
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
            }
        }

        // The delete action is prefixed with the package name; FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent with request code 5.
        String pkg = getPackageName() + ".";

        Intent delIntent = new Intent(pkg + "ACTION_DELETE");
        PendingIntent delPendingIntent = PendingIntentCompat.getBroadcast(this, 5, delIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(delPendingIntent);

        return builder.build();
    }

    /**
     * Binder stub to handle incoming requests.
     */
    private WNSInterface.Stub mBinder = new WNSInterface.Stub() {
        @Override
        public void exit() throws RemoteException {
            killService();
        }
    };

    /**
     * Saves engine state asynchronously, and only when the save completes does it destroy the
     * engine, stop the service and end the process with System.exit(0). Reached from the binder's
     * exit call and from EXIT_APP when no client is bound.
     */
    public void killService() {
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        engine.save(new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {

            }

            @Override
            public void onTaskCompleted() {
                engine.destroy();
                stopSelf();
                System.exit(0);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Media browser binds get a null binder and are never counted as app clients, so they keep
        // the service from shutting down neither here nor in onRebind.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return null;
        }

        handleOnBind(intent);

        return mBinder;
    }

    /**
     * Counting the client and cancelling the return timer means a client that binds within the
     * timer's second keeps the service alive, and playback may resume on its return.
     */
    private void handleOnBind(Intent intent) {
        _appClientCount++;
        stopClientReturnTimer();

        if (!(WhiteNoiseEngine.sharedInstance(this).isPlaying()))  {
            resumePlayIfNeeded();
        }

        Log.d(TAG, "Client bind with intent: " + intent + " -- Total number of clients: " + getAppClientCount());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clamped so an extra unbind cannot push the count below zero. Returning true asks the
        // platform to call onRebind for later binds instead of onBind.
        if (--_appClientCount < 0) {
            _appClientCount = 0;
        }

        checkShutdown();

        Log.d(TAG, "Client unbind with intent: " + intent + " -- Total number of clients: " + getAppClientCount());

        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return;
        }

        handleOnBind(intent);
    }

    /**
     * Registers the receiver, starts the engine's event timer, applies the remote-control setting
     * to the session, then tries to resume playback and load artwork; both of the last two return
     * early if the engine or scene is not ready yet.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        registerServiceReceiver();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.startEventUpdateTimer();

        boolean disableRemoteControls = AppSettings.sharedInstance(this).getBooleanForKey("disable_remote_controls", false);
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.setIgnoreRemoteControls(disableRemoteControls);

        resumePlayIfNeeded();
        loadArtworkIfNeeded();

        Log.d(TAG, "Service created.");
    }

    /**
     * The receiver is unregistered first, then artwork is released, and the engine stops sound,
     * stops its event timer and saves before the superclass tears down the session.
     */
    @Override
    public void onDestroy() {

        unregisterServiceReceiver();

        _artworkHolder.release();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.stopSound();
        engine.stopEventUpdateTimer();
        engine.save();

        super.onDestroy();

        Log.d(TAG, "Service destroyed.");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d(TAG, "Service task removed.");

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isPlaying()) {
            Log.d(TAG, "Stopping sound from task removal.");
            engine.stopSound();
        }

        stopForegroundCompat(getNotificationId(), true);
        stopSelf();
    }

    @Override
    protected boolean handleCommand(Intent intent) {

        // Before initialization the command is stored and true is returned without processing it;
        // the INIT_COMPLETE branch replays it through this method once the engine is ready.
        if (!WhiteNoiseEngine.sharedInstance(this).isInitialized()) {
            Log.i(TAG, "Received start command while initializing, delaying until initialization is complete.");

            // Init not complete delay processing of command until init is complete
            setDelayedCommand(this, intent);

            return true;
        }

        return super.handleCommand(intent);
    }

    /**
     * Sends APPWIDGET_UPDATE straight to the playback widget provider with all of its ids; with no
     * placed widgets nothing is sent.
     */
    private void refreshWidget() {
        if (_hasWidget) {
            ComponentName componentName = new ComponentName(this, "com.zenvira.whitenoise.app.widget.PlaybackWidgetProvider");
            int[] widgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(componentName);
            if (widgetIds != null && widgetIds.length > 0) {
                Log.d(TAG, "Requesting widget update for " + widgetIds.length + " ids.");
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.setComponent(componentName);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                sendBroadcast(intent);
            }
        }
    }

    public static void setHasWidget(boolean hasWidget) {
        _hasWidget = hasWidget;
    }

    private void registerServiceReceiver() {
        // Registers at most once. System actions go through the platform, not exported; app
        // actions go through LocalBroadcastManager. Both are undone in unregisterServiceReceiver.
        if (_serviceReceiver == null) {
            _serviceReceiver = new WhiteNoiseReceiver();

            IntentFilter sysFilter = new IntentFilter();
            sysFilter.addAction(WhiteNoiseReceiver.ACTION_SERVICE_SHUTDOWN);
            sysFilter.addAction(WhiteNoiseReceiver.ACTION_ALARM_SHUTDOWN);
            sysFilter.addAction(WhiteNoiseReceiver.ACTION_BACKUP_EVENT_FIRED);
            sysFilter.addAction(Intent.ACTION_TIME_CHANGED);
            sysFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists only from API
            // 33, so older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(_serviceReceiver, sysFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(_serviceReceiver, sysFilter);
            }

            IntentFilter appFilter = new IntentFilter();
            appFilter.addAction("REFRESH_VIEWS");
            appFilter.addAction("EVENT_SCHEDULER_UPDATE");
            appFilter.addAction("EXIT_APP");
            appFilter.addAction("ALARM_START");
            appFilter.addAction("BEGIN_AUDIO_INTERRUPTION");
            appFilter.addAction("END_AUDIO_INTERRUPTION");
            appFilter.addAction("INIT_COMPLETE");
            LocalBroadcastManager.getInstance(this).registerReceiver(_serviceReceiver, appFilter);
        }
    }

    /**
     * Both registrations are undone together and the field is cleared, so a later
     * registerServiceReceiver can register again.
     */
    private void unregisterServiceReceiver() {
        if (_serviceReceiver != null) {
            unregisterReceiver(_serviceReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_serviceReceiver);
            _serviceReceiver = null;
        }
    }

    /**
     * Any previous timer is cancelled first, so only one is pending. After 1000 ms, on the timer's
     * own thread, the service stops itself if no app client has bound again.
     */
    private void startClientReturnTimer() {
        stopClientReturnTimer();
        _clientReturnTimer = new Timer();
        _clientReturnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!hasBoundClients(WhiteNoiseService.this)) {
                    Log.e(TAG, "Clients has not yet returned, shutting down.");
                    WhiteNoiseService.this.stopSelf();
                }
            }
        }, 1000);
    }

    private void stopClientReturnTimer() {
        if (_clientReturnTimer != null) {
            _clientReturnTimer.cancel();
            _clientReturnTimer = null;
        }
    }

    private static void scheduleClientReturnTimer(WhiteNoiseService service) {
        service.startClientReturnTimer();
    }

    private static void runShutdownCheck(WhiteNoiseService service) {
        service.checkShutdown();
    }

    private static boolean hasBoundClients(WhiteNoiseService service) {
        return service.isAppClientBound();
    }

    private static void updateWidget(WhiteNoiseService service) {
        service.refreshWidget();
    }

    private static void autoResumePlayback(WhiteNoiseService service) {
        service.resumePlayIfNeeded();
    }

    private boolean isAppClientBound() {
        return getAppClientCount() > 0;
    }

    /**
     * Skipped during an alarm or when no scene is active. A load starts only when no bitmap is
     * cached or the cached tag differs from the active scene's UUID, so repeated calls for one
     * scene do nothing once its art is cached.
     */
    protected void loadArtworkIfNeeded() {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isAlarmPlaying()) {
            return;
        }

        SoundScene scene = engine.getActiveScene();
        if (scene == null) {
            return;
        }

        String sceneId = scene.getUUID();

        if (_artworkHolder.bitmap() == null || !_artworkHolder.tag().equals(sceneId)) {

            // Engine-supplied artwork is used directly and marked not to be recycled on release.
            Bitmap bitmap = engine.getDefaultMediaArtwork();
            if (bitmap != null) {
                Log.d(TAG, "Using supplied media art.");
                _artworkHolder.set(sceneId, bitmap);
                _artworkHolder.setRecycleOnRelease(false);
            } else {
                Log.d(TAG, "Fetching media art for scene");

                // default width & height, to scale
                int width = (int) Utils.getPixelsForDensity(this, 160);
                boolean isRegion = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    width=80;
                    isRegion=true;

                }


                // Completion, success or failure, refreshes the session metadata, the notification
                // and the widget, so they switch from the app icon to the scene art.
                _artworkHolder.load(sceneId, scene, width, isRegion, new ArtworkHolder.LoadCompleteListener() {
                    @Override
                    public void onArtworkLoaded(Bitmap loadedImage) {
                        refreshSessionMeta();
                        refreshNotification();
                        updateWidget(WhiteNoiseService.this);
                    }
                });
            }
        }
    }

    /**
     * Does nothing until the engine is initialized. It restarts audio when the saved
     * engine_playing flag is set and background audio is allowed, or when _playOnReturn or
     * autoplay is set, and then only if neither sound nor an alarm is playing.
     */
    private void resumePlayIfNeeded() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        if (engine.isInitialized()) {
            AppSettings settings = AppSettings.sharedInstance(this);
            boolean resume = settings.getBooleanForKey("engine_playing", false);
            boolean autoPlay = settings.getBooleanForKey("autoplay_audio", false);
            boolean isPlaying = engine.isPlaying();
            boolean isAlarmPlaying = engine.isAlarmPlaying();

            // && binds tighter than ||, so this reads (resume && bgAllowed) || playOnReturn ||
            // autoPlay; for example, resume false, playOnReturn true and bgAllowed false still
            // plays. _playOnReturn is cleared whenever the condition holds, even if sound is
            // already playing.
            if (resume && engine.isBGAudioAllowed() || (_playOnReturn || autoPlay)) {
                _playOnReturn = false;

                if (!isPlaying && !isAlarmPlaying) {
                    Log.d(TAG, "Engine was left in an abnormal state and should be playing. Attempting to restart audio. ");
                    engine.playSound();
                }
            }
        }
    }
}
