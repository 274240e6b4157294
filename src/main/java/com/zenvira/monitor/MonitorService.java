/*
 * Runs the baby monitor as a foreground service that keeps the AudioMonitor singleton running and
 * reacts to its broadcasts. onStartCommand starts or stops the monitor by intent action, and
 * starting posts an ongoing notification whose Stop action broadcasts back to the service. The
 * inner MonitorReceiver is registered in onCreate both with LocalBroadcastManager and with the
 * system for the stop action. It answers a monitor trigger by scheduling a faded sound restart on
 * the WhiteNoiseEngine scheduler while capping how many restarts happen, stops the service when
 * the monitor stops, and writes triggered scheduler events to the EventLogger. onDestroy and
 * onTaskRemoved stop the monitor, and onDestroy also removes both registrations.
 */
package com.zenvira.monitor;

import com.dd.plist.NSDictionary;

import obvera.AudioMonitor;

import baby.BabyModeHelper;
import baby.AppSessionHelper;
import baby.EventLogger;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.EventScheduler;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class MonitorService extends Service {

    private static final String TAG = "MonitorService";

    /**
     * AudioMonitor instance taken in onCreate and cleared in onDestroy; the start and stop paths
     * check it for null first.
     */
    private AudioMonitor receiver;
    /**
     * One receiver object registered twice, locally and with the system, so onDestroy must
     * unregister it from both.
     */
    private MonitorReceiver monitor;

    /**
     * Static accessors let the inner receiver reach this service's monitor and stop path through
     * an explicit service reference.
     */
    static AudioMonitor getMonitor(MonitorService service) {
        return service.receiver;
    }

    static void requestStop(MonitorService service) {
        service.stopMonitorAndService();
    }

    /**
     * Returns null when the monitor is absent.
     */
    private Notification buildNotification() {
        if (receiver != null) {
            // Notification goes on the "media" channel with a zero timestamp and public
            // visibility, so its full content shows on the lock screen.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media");
            builder.setWhen(0L);

            builder.setSmallIcon(R.drawable.ic_monitor_white);

            String noticeText = getString(R.string.label_baby_monitor);
            builder.setContentTitle(noticeText);
            builder.setContentText("Baby Monitor is active and monitoring.");

            builder.setOngoing(true);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            Intent notificationIntent = Utils.getLauncherIntent(this);
            if (notificationIntent != null) {
                // Tapping the notification opens the app's launcher activity when one is found;
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent for it each time the
                // notification is rebuilt.
                PendingIntent intent = PendingIntentCompat.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(intent);
            }

            // Received through the stopFilter registration in onCreate, not through
            // LocalBroadcastManager.
            Intent stop = new Intent("com.zenvira.whitenoise.baby.ACTION_MONITOR_STOP");
            PendingIntent stopPending = PendingIntentCompat.getBroadcast(this, 1, stop, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(0, "Stop", stopPending);

            return builder.build();
        }
        return null;
    }
    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent();
        intent.setClass(context, MonitorService.class);
        intent.setAction(action);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopMonitorAndService()
    {
        // Stops the monitor only if it is running, then drops the foreground notification and
        // stops the service; stopSelf leads to onDestroy, which releases the monitor and both
        // receiver registrations.
        if (receiver != null && receiver.isMonitoring()) {
            receiver.stop();
        }

        stopForeground(true);
        stopSelf();
    }

    private void startMonitorForeground()
    {
        // Starting leaves a monitor that is already running as it is, so repeated start commands
        // do not restart it.
        if (receiver != null && !receiver.isMonitoring()) {
            receiver.start();
        }

        // A service started with startForegroundService must call startForeground even when the
        // monitor did not start; it then stops at once.
        startForeground(1001, buildNotification());
        if (receiver == null || !receiver.isMonitoring()) {
            stopMonitorAndService();
        }
    }

    private class MonitorReceiver extends BroadcastReceiver {

        /**
         * Restarts since the monitor last started or stopped; both of those broadcasts reset it to
         * 0, and it lives as long as this receiver.
         */
        private int restartCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            Log.d(TAG, "Monitor Receiver received action: " + action);

            if (action.equalsIgnoreCase("com.zenvira.whitenoise.baby.MONITOR_STARTED")) {
                Log.d(TAG, "Monitor Started");
                restartCount = 0;
            }
            else if (action.equalsIgnoreCase("com.zenvira.whitenoise.baby.MONITOR_STOPPED")) {
                Log.d(TAG, "Monitor Stopped");
                restartCount = 0;
                // Also after the restarts ran out, so no notification claims the monitor is active.
                MonitorService.requestStop(MonitorService.this);
            }
            else if (action.equalsIgnoreCase("com.zenvira.whitenoise.baby.ACTION_MONITOR_STOP")) {
                MonitorService.requestStop(MonitorService.this);
            }
            else if (action.equalsIgnoreCase("com.zenvira.whitenoise.baby.MONITOR_TRIGGERED")) {
                // Triggers are ignored unless the monitor is running, which also covers triggers
                // that arrive after the restart cap has stopped it.
                if (getMonitor(MonitorService.this) == null || !getMonitor(MonitorService.this).isMonitoring()) {
                    Log.d(TAG, "Ignoring intent with action " + action);
                    return;
                }

                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
                EventScheduler scheduler = engine.getEventScheduler();
                boolean active = engine.isPlaying();
                // A restart is only considered when the engine is not playing; a trigger during
                // playback changes nothing, not even the count.
                if (!active) {
                    int maxRestarts = BabyModeHelper.getMonitorRestarts(context);
                    boolean restartEvent = true;
                    // A maxRestarts of 0 or less means no cap. With a cap of 3, triggers one to
                    // three each schedule a restart, and on the third the count reaches 3, which
                    // stops the monitor right after this trigger's restart is scheduled; if the
                    // cap is already reached on entry, the else branch below only stops the
                    // monitor.
                    if (maxRestarts > 0 && restartCount >= maxRestarts) {
                        restartEvent = false;
                    }

                    Log.d(TAG, "Monitor has restarted " + restartCount + " time(s) with a max of " + maxRestarts + " will restart: " + restartEvent);

                    restartCount++;
                    if (restartCount >= maxRestarts && maxRestarts > 0) {
                        Log.d(TAG, "Monitor has reached maximum restarts and will stop monitoring.");
                        getMonitor(MonitorService.this).stop();
                    }

                    if (restartEvent) {
                        // Check to see if there was an existing restart event. If so we should remove it before adding another.
                        Event existingEvent = AppSessionHelper.findEventByAction(context, WhiteNoiseEngine.EVENT_ACTION_SOUND);
                        if (existingEvent != null) {
                            Log.d(TAG, "Removing restart event in progress.");
                            scheduler.removeEvent(existingEvent);
                        }

                        AppSessionHelper.cancelSoundStop(context);

                        Log.d(TAG, "Monitor Triggered: Scheduling sound restart event");

                        int fadeIn = 60;
                        Event event = new Event(2, "Restart Sound", WhiteNoiseEngine.EVENT_TAG_TIMER, 0, fadeIn);

                        // Extras carry the sound action, the same fade value of 60 and the
                        // engine's current active list, plus the active scene's UUID when a scene
                        // exists.
                        NSDictionary extras = new NSDictionary();
                        extras.put("eventFade", fadeIn);
                        extras.put("eventAction", WhiteNoiseEngine.EVENT_ACTION_SOUND);
                        extras.put("eventCategoryOverride", engine.getActiveList());
                        SoundScene activeScene = engine.getActiveScene();
                        if (activeScene != null) {
                            extras.put("eventSoundId", activeScene.getUUID());
                        }
                        event.setEventExtras(extras);

                        scheduler.addEvent(event);

                        // Restart the auto stop from now
                        int duration = BabyModeHelper.getMonitorDuration(getApplicationContext());
                        // The auto stop is scheduled again from the monitor duration setting, so
                        // the restarted sound gets a full duration counted from this trigger.
                        AppSessionHelper.scheduleSoundStop(getApplicationContext(), 0, duration, false);

                    } else {
                        getMonitor(MonitorService.this).stop();
                    }

                }

            }
            else if (action.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {
                // Only scheduler updates in the triggered state that carry an Event parcel are
                // logged; a missing state defaults to -1 and is skipped.
                int state = intent.getIntExtra("eventState", -1);
                Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");
                if (state >= 0 && event != null && state == EventScheduler.EVENT_STATE_TRIGGERED) {
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
                    EventLogger logger = EventLogger.getInstance(context);
                    SoundScene scene = engine.getActiveScene();
                    boolean musicList = engine.isMusicListActive();
                    boolean soundList = engine.isSoundListActive();

                    String sound = "Sound";
                    if (scene != null) {
                        sound = scene.getLabel();
                    }

                    // Events whose extras lack an eventAction are treated as stop events.
                    int command = DictionaryObject.getIntForKey(event.getEventExtras(), "eventAction", WhiteNoiseEngine.EVENT_ACTION_STOP);

                    if (command == WhiteNoiseEngine.EVENT_ACTION_STOP) {
                        boolean monitor = getMonitor(MonitorService.this).isMonitoring();
                        final String finalSound = sound;
                        // Stop entries record whether the monitor was still running when the timer
                        // fired.
                        logger.addEntry(-3, finalSound, "stopped by Timer" + " (Monitor " + (monitor ? " Enabled" : " Disabled") + ").");

                    } else if (command == WhiteNoiseEngine.EVENT_ACTION_SOUND) {
                        // Entry type follows what the engine reports: 5 when a music list is
                        // active, 4 for a sound list, otherwise 3.
                        int eventType = 3;
                        if (musicList) {
                            eventType = 5;
                        } else if (soundList) {
                            eventType = 4;
                        }

                        final int finalType = eventType;
                        final String finalSound = sound;
                        logger.addEntry(finalType, finalSound, "started by Baby Monitor.");
                    }
                }
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Monitor singleton fetched once for each service instance, before any broadcast can reach
        // the receiver.
        receiver = AudioMonitor.getInstance(this);

        Log.d(TAG, "Registering Monitor Receiver");
        monitor = new MonitorReceiver();
        IntentFilter monitorFilter = new IntentFilter();
        monitorFilter.addAction("com.zenvira.whitenoise.baby.MONITOR_STARTED");
        monitorFilter.addAction("com.zenvira.whitenoise.baby.MONITOR_STOPPED");
        monitorFilter.addAction("com.zenvira.whitenoise.baby.MONITOR_TRIGGERED");
        monitorFilter.addAction("BEGIN_AUDIO_INTERRUPTION");
        monitorFilter.addAction("END_AUDIO_INTERRUPTION");
        monitorFilter.addAction("EVENT_SCHEDULER_UPDATE");
        // Internal monitor actions go through LocalBroadcastManager. The notification's stop
        // broadcast needs the system registration below.
        LocalBroadcastManager.getInstance(this).registerReceiver(monitor, monitorFilter);

        IntentFilter stopFilter = new IntentFilter();
        stopFilter.addAction("com.zenvira.whitenoise.baby.ACTION_MONITOR_STOP");
        // TIRAMISU added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED accepts
        // only broadcasts from this app, such as the notification's Stop PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(monitor, stopFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(monitor, stopFilter);
        }

        Log.d(TAG, "Service created.");
    }

    @Override
    public void onDestroy() {

        // Stops the monitor whether or not it is running before releasing it, so monitoring does
        // not outlive the service.
        if (receiver != null) {
            receiver.stop();
            receiver = null;
        }

        if (monitor != null) {
            Log.d(TAG, "Unregistering Monitor Receiver");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(monitor);
            unregisterReceiver(monitor);
            monitor = null;
        }

        // AppSessionHelper.restoreRingerIdle runs on every destroy, whichever path led here.
        AppSessionHelper.restoreRingerIdle(this);

        Log.d(TAG, "Service destroyed.");

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is treated as a stop; super.onStartCommand returns START_STICKY
        // by default, so a system restart of this service arrives here with a null intent.
        if (intent == null) {
            stopMonitorAndService();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            stopMonitorAndService();
            return START_NOT_STICKY;
        }

        if (action.equalsIgnoreCase("com.zenvira.whitenoise.baby.ACTION_MONITOR_START")) {
            Log.d(TAG, "Starting monitor and service in foreground.");
            startMonitorForeground();
        }
        else if (action.equalsIgnoreCase("com.zenvira.whitenoise.baby.ACTION_MONITOR_STOP")) {
            Log.d(TAG, "Stopping monitor and service.");
            stopMonitorAndService();
        }

        // Actions other than start and stop neither start nor stop anything.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d(TAG, "Monitor Service task removed.");

        // Removing the app's task from recents runs the same steps as stopMonitorAndService: stop
        // a running monitor, drop the notification and stop the service.
        if (receiver != null) {
            if (receiver.isMonitoring()) {
                Log.d(TAG, "Stopping monitor from task removal.");
                receiver.stop();
            }
        }

        stopForeground(true);
        stopSelf();
    }
}
