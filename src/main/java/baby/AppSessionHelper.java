/*
 * Static glue between the sound engine, the event log, the baby-monitor service and ringer
 * handling. Sleep timers are Event objects in the WhiteNoiseEngine scheduler, tagged
 * EVENT_TAG_TIMER and told apart by an "eventAction" extra. scheduleSoundStop, cancelSoundStop and
 * hasSoundStopEvent all find the stop timer through findEventByAction, and each schedule or cancel
 * ends by sending REFRESH_VIEWS to the app. Scene starts and stops go to the EventLogger singleton
 * as positive or negative levels. The ringer follows the ignore_events preference on launch, and
 * in the background it is only given back when nothing still plays or monitors.
 */
package baby;

import obvera.AudioMonitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.monitor.MonitorService;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.EventScheduler;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.List;

public abstract class AppSessionHelper {
    /**
     * Set and read only through the accessors at the end of the class, and null until set;
     * isLicensed asks GooglePurchaseHelper.sharedInstance directly instead.
     */
    private static PurchaseHelper purchaseHelper;

    /**
     * A true service_license_debug preference grants the license outright. Otherwise only a Google
     * build with a shared purchase helper can answer, from its record of the "nbo_user" purchase,
     * and every other case gives false.
     */
    public static boolean isLicensed() {
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(CoreApp.getApp());
        if (prefs != null && prefs.getBoolean("service_license_debug", false)) {
            return true;
        }

        if (Utils.isGoogle()) {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(CoreApp.getApp());
            if (helper != null) {
                return helper.haveAppStorePurchased("nbo_user", true);
            }
        }

        return false;
    }

    /**
     * When asTime is false, hour and min are a delay from now; when true, they go to the Event
     * constructor that takes an hour and a minute. Any existing stop timer is removed first, so
     * repeated calls leave only the newest one.
     */
    public static void scheduleSoundStop(Context context, int hour, int min, boolean asTime) {
        cancelSoundStop(context);

        Event event;

        if (!asTime) {
            // A zero or negative delay becomes one minute, so the timer never fires at once; with
            // both values zero the event lands 61 seconds away.
            if (hour <= 0 && min <= 0) {
                min = 1;
            }

            // One extra second is added on top, e.g. hour 1 and min 30 give 3600 + 1800 + 1 = 5401
            // seconds.
            int secondsFromNow = (hour * 3600) + (min * 60) + 1;
            event = new Event(secondsFromNow, "Sound Stops", WhiteNoiseEngine.EVENT_TAG_TIMER, 60, 0);
        } else {
            event = new Event(hour, min, "Sound Stops", WhiteNoiseEngine.EVENT_TAG_TIMER, 60, 0);
        }

        // findEventByAction matches on this extra, which is how cancelSoundStop and
        // hasSoundStopEvent find this event later.
        event.getEventExtras().put("eventAction", WhiteNoiseEngine.EVENT_ACTION_STOP);
        event.getEventExtras().put("eventFade", 60);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        engine.scheduleEvent(event);
        engine.notifyApp("REFRESH_VIEWS", null);
    }

    public static void cancelSoundStop(Context context) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        EventScheduler scheduler = engine.getEventScheduler();

        // Only the first matching timer is removed, and the views are refreshed even when none was
        // found.
        Event event = findEventByAction(context, WhiteNoiseEngine.EVENT_ACTION_STOP);
        if (event != null) {
            scheduler.removeEvent(event);
        }

        engine.notifyApp("REFRESH_VIEWS", null);
    }

    /**
     * Scans only timer-tagged events, in the scheduler's list order, and returns the first whose
     * eventAction extra equals action, or null when none does.
     */
    public static Event findEventByAction(Context context, int action) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        EventScheduler scheduler = engine.getEventScheduler();

        List<Event> timers = scheduler.getEventsWithTag(WhiteNoiseEngine.EVENT_TAG_TIMER);
        Event result;

        for (int i = 0; i < timers.size(); i++) {
            result = timers.get(i);
            // An event without the extra counts as a stop action, so a timer-tagged event lacking
            // it is returned by an EVENT_ACTION_STOP lookup.
            int evAction = DictionaryObject.getIntForKey(result.getEventExtras(), "eventAction", WhiteNoiseEngine.EVENT_ACTION_STOP);
            if (evAction == action) {
                return result;
            }
        }

        return null;
    }

    public static boolean hasSoundStopEvent(Context context) {
        Event event = findEventByAction(context, WhiteNoiseEngine.EVENT_ACTION_STOP);
        return event != null;
    }

    /**
     * type is compared case-insensitively: "sounds" logs LOG_SOUND_START, "music" logs
     * LOG_MUSIC_START, and any other value logs level 0. A null argument logs nothing.
     */
    public static void logSoundStart(Context context, String type, SoundScene scene) {
        if (context == null || type == null || scene == null) {
            return;
        }

        String title = scene.getLabel();
        int tag = 0;

        if (type.equalsIgnoreCase("sounds")) {
            tag = EventLogger.LOG_SOUND_START;
        } else if (type.equalsIgnoreCase("music")) {
            tag = EventLogger.LOG_MUSIC_START;
        }

        String message = "started by User.";
        EventLogger logger = EventLogger.getInstance(context);
        logger.addEntry(tag, title, message);
    }

    /**
     * Mirrors logSoundStart, using the negative stop levels and the message "stopped by User."
     */
    public static void logSoundStop(Context context, String type, SoundScene scene) {
        if (context == null || type == null || scene == null) {
            return;
        }

        String title = scene.getLabel();
        int tag = 0;

        if (type.equalsIgnoreCase("sounds")) {
            tag = EventLogger.LOG_SOUND_STOP;
        } else if (type.equalsIgnoreCase("music")) {
            tag = EventLogger.LOG_MUSIC_STOP;
        }

        String message = "stopped by User.";
        EventLogger logger = EventLogger.getInstance(context);
        logger.addEntry(tag, title, message);
    }

    /**
     * Logs the active scene as stopped because the app went to the background without background
     * audio.
     */
    public static void logBackgroundStop(Context context) {
        if (context == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        SoundScene scene = engine.getActiveScene();
        if (scene == null) {
            return;
        }

        // The level comes from whether the music list is active, since no type is passed in.
        int tag = engine.isMusicListActive() ? EventLogger.LOG_MUSIC_STOP : EventLogger.LOG_SOUND_STOP;
        EventLogger.getInstance(context).addEntry(tag, scene.getLabel(), "stopped by Background.");
    }

    /**
     * On each launch or return to the foreground the ringer follows the ignore-events preference.
     */
    public static void onLaunch(Context context) {
        syncRinger(context);
    }

    /**
     * In the background the ringer is given back unless playback or the monitor still runs.
     */
    public static void onEnteredBackground(Context context) {
        restoreRingerIdle(context);
    }

    public static void startMonitor(Context context) {
        if (context == null) {
            return;
        }

        // The action string names the start command for MonitorService; the last argument to
        // sendIntent is true here and false in stopMonitor.
        Intent intent = MonitorService.createIntent(context, "com.zenvira.whitenoise.baby.ACTION_MONITOR_START");
        SimpleServiceUtils.sendIntent(context, intent, true);
    }

    public static void stopMonitor(Context context) {
        Intent intent = MonitorService.createIntent(context, "com.zenvira.whitenoise.baby.ACTION_MONITOR_STOP");
        SimpleServiceUtils.sendIntent(context, intent, false);
    }

    public static void syncRinger(Context context) {
        if (context == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        // Automatic ringer handling is switched off first; then the ignore_events preference
        // decides between silencing and restoring.
        engine.setAutoManageRinger(false);

        if (BabyModeHelper.isIgnoringEvents(context)) {
            Log.d("BabyUtils", "Silencing ringer because Baby Mode is enabled.");
            engine.silenceRingerIfNeeded();
        } else {
            Log.d("BabyUtils", "Restoring ringer because Baby Mode is disabled.");
            engine.restoreRingerIfNeeded();
        }
    }

    public static void restoreRingerIdle(Context context) {
        if (context == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        AudioMonitor sharedInstance = AudioMonitor.getInstance(context);

        // Restoring waits while the engine plays or the AudioMonitor instance is monitoring, so a
        // silenced ringer stays silenced while either still runs.
        if (!engine.isPlaying() && !sharedInstance.isMonitoring()) {
            Log.d("BabyUtils", "Restoring ringer from Baby Mode and it is no longer needed.");
            engine.restoreRingerIfNeeded();
        }
    }

    public static void setPurchaseHelper(PurchaseHelper helper) {
        purchaseHelper = helper;
    }

    public static PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }
}
