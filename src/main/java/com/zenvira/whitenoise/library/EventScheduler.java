/*
 * Keeps scheduled events in two lists, waiting and active, and moves each one through pre-fire,
 * trigger, post-fire and removal, telling registered listeners about each step on the main thread.
 * Adding an event registers AlarmManager broadcasts to EventReceiver for its pre-fire and fire
 * times, and also starts an in-process Timer. updateEvents is the heart of it: each pass promotes
 * due waiting events to active, advances every active event by one step, and then re-arms the
 * Timer. startUpdateTimer and removeEvent feed back into that cycle, so the Timer always reflects
 * the current contents of both lists. Public methods are synchronized on the scheduler, which also
 * covers the Timer thread's calls into updateEvents.
 */
package com.zenvira.whitenoise.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Event scheduler that tracks and activates scheduled events.
 */

public class EventScheduler {

    /**
     * Callback for scheduler changes. The state argument is one of the EVENT_STATE_ constants, and
     * updateListeners posts every call to the main looper.
     */
    public interface EventSchedulerListener {
        void eventSchedulerUpdated(Event e, int state);
    }

    /**
     * Log tag used for every message the scheduler writes.
     */
    public static final String TAG = "EventScheduler";

    /**
     * Only the application context is stored, so the scheduler never holds onto the Activity or
     * Service that created it.
     */
    private Context mAppContext;

    /**
     * Events whose pre-fire time has not yet come; updateEvents or activateEvent moves them to
     * mActiveEvents.
     */
    private ArrayList<Event> mWaitingEvents;
    /**
     * Events that have reached their pre-fire time and are working through pre-fire, trigger and
     * post-fire; updateEvents drops them once the post-alert window is over.
     */
    private ArrayList<Event> mActiveEvents;
    /**
     * Registered callbacks; addEventSchedulerListener keeps out duplicates.
     */
    private ArrayList<EventSchedulerListener> mListeners;

    /**
     * At most one pending Timer; startUpdateTimer always cancels the previous one before creating
     * another.
     */
    private Timer mUpdateTimer;
    private AlarmManager mAlarmManager;

    /**
     * Internal flag for using timer for scheduling next update
     */
    private static boolean USE_ALARM_TIMER = true;

    /**
     * Internal flag for using alarm manager for event triggers
     */
    private static boolean USE_ALARM_MANAGER = true;

    /**
     * These values are passed back to EventSchedulerListener to indicate
     * what state the event is in by the scheduler.
     */
    public static final int EVENT_STATE_PRE_FIRE = 0;
    public static final int EVENT_STATE_TRIGGERED = 1;
    public static final int EVENT_STATE_POST_FIRE = 2;
    public static final int EVENT_STATE_REMOVED = 3;
    public static final int EVENT_STATE_SCHEDULED = 4;

    /**
     * Turns a state constant into a name for logging; any other value comes back as, for example,
     * "UNKNOWN (7)".
     */
    public static String getStringForEventState(int state) {
        switch (state) {
            case EVENT_STATE_PRE_FIRE: return "PRE_FIRE";
            case EVENT_STATE_TRIGGERED: return "TRIGGERED";
            case EVENT_STATE_POST_FIRE: return "POST_FIRE";
            case EVENT_STATE_REMOVED: return "REMOVED";
            case EVENT_STATE_SCHEDULED: return "SCHEDULED";
        }

        return "UNKNOWN (" + state + ")";
    }

    public EventScheduler(Context context) {
        if (context == null) throw new IllegalArgumentException("Context must not be null.");

        mAppContext = context.getApplicationContext();

        mWaitingEvents = new ArrayList<Event>();
        mActiveEvents = new ArrayList<Event>();
        mListeners = new ArrayList<EventSchedulerListener>();

        // The AlarmManager is taken from the context that was passed in, while intents are built
        // later from mAppContext.
        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Stops the scheduler's update timer. Internal events are retained.
     */

    public synchronized void destroy() {
        // Only the in-process Timer stops; AlarmManager broadcasts that were already registered
        // stay in place.
        stopUpdateTimer();
    }

    /**
     * Removes every event whose fire time is more than limit seconds past, whichever list it is
     * in. For example, with limit 60 an event that fired 90 seconds ago has a time left of -90,
     * which is below -60, so it is removed. The i-- keeps the index on the element that moved into
     * the freed slot.
     */
    public synchronized void expireTimers(int limit) {
        int i;
        for (i = 0 ; i < mWaitingEvents.size(); i++) {
            Event e = mWaitingEvents.get(i);
            if (e.getTimeLeftToFire() < -limit) {
                if (mWaitingEvents.remove(e)) {
                    // Passing false skips a second list search because the entry is already gone;
                    // alarms are cancelled and listeners get REMOVED.
                    removeEvent(e, false);
                    i--;
                }
            }
        }

        for (i = 0 ; i < mActiveEvents.size(); i++) {
            Event e = mActiveEvents.get(i);
            if (e.getTimeLeftToFire() < -limit) {
                if (mActiveEvents.remove(e)) {
                    removeEvent(e, false);
                    i--;
                }
            }
        }
    }

    /**
     * Collects matches from both lists into a new list and sorts it by Event's natural ordering,
     * so changing the returned list leaves the scheduler untouched.
     */
    public synchronized List<Event> getEventsWithTag(int tag) {
        ArrayList<Event> returnList = new ArrayList<Event>();

        int i;
        for (i = 0 ; i < mWaitingEvents.size(); i++) {
            Event e = mWaitingEvents.get(i);
            if (e.getTag() == tag) {
                returnList.add(e);
            }
        }

        for (i = 0 ; i < mActiveEvents.size(); i++) {
            Event e = mActiveEvents.get(i);
            if (e.getTag() == tag) {
                returnList.add(e);
            }
        }

        Collections.sort(returnList);

        return returnList;
    }

    public synchronized Event getNextEvent() {
        return getNextEventWithActive(false);
    }

    /**
     * Picks the waiting event with the smallest time to pre-fire. When includeActive is set, it
     * also considers active events by their time to fire, skipping any whose fire time has already
     * passed. Returns null when nothing qualifies.
     */
    public synchronized Event getNextEventWithActive(boolean includeActive) {
        int i;

        Event nextEvent = null;
        // An interval of 0 doubles as the marker for "nothing chosen yet", so the first event
        // always becomes the candidate.
        int nextInterval = 0;

        for (i = 0 ; i < mWaitingEvents.size(); i++) {
            Event e = mWaitingEvents.get(i);
            int interval = e.getTimeLeftToPreFire();

            if (nextInterval == 0 || interval < nextInterval) {
                nextEvent = e;
                nextInterval = interval;
            }
        }

        if (includeActive) {
            for (i = 0; i < mActiveEvents.size(); i++) {
                Event e = mActiveEvents.get(i);
                int interval = e.getTimeLeftToFire();

                if ((nextInterval == 0 || interval < nextInterval) && interval >= 0) {
                    nextEvent = e;
                    nextInterval = interval;
                }
            }
        }

        return nextEvent;
    }

    /**
     * Matching uses Event.equals, the same test addEvent relies on to reject duplicates.
     */
    public synchronized boolean hasEvent(Event event) {
        if (event == null) return false;

        int i;
        for (i = 0 ; i < mWaitingEvents.size(); i++) {
            Event e = mWaitingEvents.get(i);
            if (e.equals(event)) return true;
        }

        for (i = 0 ; i < mActiveEvents.size(); i++) {
            Event e = mActiveEvents.get(i);
            if (e.equals(event)) return true;
        }

        return false;
    }

    public synchronized boolean hasEvents() {
        return mWaitingEvents.size() > 0 || mActiveEvents.size() > 0;
    }

    /**
     * Waiting events with this tag are left alone; the timer is re-armed afterwards because the
     * active list may now be empty.
     */
    public synchronized void removeAllActiveEventsWithTag(int tag) {
        int i;

        for (i = 0 ; i < mActiveEvents.size(); i++) {
            Event e = mActiveEvents.get(i);
            if (e.getTag() == tag && mActiveEvents.remove(e)) {
                removeEvent(e,false);
                i--;
            }
        }

        startUpdateTimer();
        dumpTimers();
    }

    public synchronized void removeAllEvents() {
        int i;

        for (i = 0 ; i < mWaitingEvents.size(); i++) {
            Event e = mWaitingEvents.get(i);
            // Marks the event stopped before it leaves the list, and removeEvent then cancels its
            // alarms and reports REMOVED.
            e.setRunning(false);
            if (mWaitingEvents.remove(e)) {
                removeEvent(e,false);
                i--;
            }
        }

        // Clears whatever the loop left behind, so the list ends up empty even when remove()
        // returned false.
        mWaitingEvents.clear();

        for (i = 0 ; i < mActiveEvents.size(); i++) {
            Event e = mActiveEvents.get(i);
            e.setRunning(false);
            if (mActiveEvents.remove(e)) {
                removeEvent(e,false);
                i--;
            }
        }

        mActiveEvents.clear();

        dumpTimers();
    }

    /**
     * Same as removeAllActiveEventsWithTag, but both lists are searched.
     */
    public synchronized void removeAllEventsWithTag(int tag) {
        int i;

        for (i = 0 ; i < mWaitingEvents.size(); i++) {
            Event e = mWaitingEvents.get(i);
            if (e.getTag() == tag && mWaitingEvents.remove(e)) {
                removeEvent(e,false);
                i--;
            }
        }

        for (i = 0 ; i < mActiveEvents.size(); i++) {
            Event e = mActiveEvents.get(i);
            if (e.getTag() == tag && mActiveEvents.remove(e)) {
                removeEvent(e,false);
                i--;
            }
        }

        startUpdateTimer();
        dumpTimers();
    }

    public synchronized void addEvent(Event event) {
        if (event == null) return;   // can't add null event

        // Duplicates are found by equals, so a second instance that equals a scheduled event is
        // also turned away.
        if (mWaitingEvents.contains(event) || mActiveEvents.contains(event)) {
            Log.w(TAG, "Adding existing event into scheduler is not permitted.");
            return;
        }

        // Fire dates are recomputed before the alarms and the timer read them.
        event.refreshFireDate();

        mWaitingEvents.add(event);
        event.setRunning(true);
        // A re-added event has to be able to trigger again, so its triggered flag is reset.
        event.setTriggered(false);

        if (USE_ALARM_MANAGER) addEventToAlarmManager(event);
        if (USE_ALARM_TIMER) startUpdateTimer();

        updateListeners(event, EVENT_STATE_SCHEDULED);

        Log.d(TAG, "Added event: " + event.getName());
        dumpTimers();
    }

    /**
     * The public removal path also takes the event out of whichever list holds it.
     */
    public synchronized void removeEvent(Event event) {
        removeEvent(event, true);
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public synchronized void addEventSchedulerListener(EventSchedulerListener listener) {
        if (listener == null) return;

        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeEventSchedulerListener(EventSchedulerListener listener) {
        if (listener == null) return;
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Runs on the Timer thread and when called directly. It stops the Timer first so no stale task
     * fires in the middle of the pass, and re-arms it at the end.
     */
    public synchronized void updateEvents() {
        stopUpdateTimer();

        int i;

        for (i = 0 ; i < mWaitingEvents.size(); i++) {
            try {
                Event event = mWaitingEvents.get(i);
                // Events that are due are moved to the end of the active list, so the second loop
                // handles them in this same pass.
                if (event.getTimeLeftToPreFire() <= 0) {
                    Log.d(TAG, "Moving event to active: " + event.getName());
                    // Don't remove from scheduler if in repeat mode!
                    if (event.getRepeatSchedule() <= 0) {
                        event.setAddToScheduler(false);
                    }
                    mActiveEvents.add(event);

                    // The i-- makes up for the shift caused by removing the current element.
                    if (mWaitingEvents.remove(event)) {
                        i--;
                    }
                }
            } catch (Exception e) {
                // A failing event is only logged, so the other events in the list are still
                // processed.
                Log.e(TAG, "Failed to update waiting event: " + e.getMessage());
            }
        }

        for (i = 0 ; i < mActiveEvents.size(); i++) {
            try {
                Event event = mActiveEvents.get(i);
                // Seconds until the fire time; it turns negative once the fire time has passed.
                int timeToGo = event.getTimeLeftToFire();
                // While there is still a pre-alert period and time remains, PRE_FIRE is sent again
                // on every one-second tick.
                if (event.getPreAlert() > 0 && timeToGo > 0) {
                    Log.d(TAG, "Pre firing event: " + event.getName());
                    updateListeners(event, EVENT_STATE_PRE_FIRE);
                } else {
                    // The trigger is sent once, on the first pass at or after the fire time; the
                    // flag stops it from repeating.
                    if (!event.hasTriggered()) {
                        Log.d(TAG, "Triggering event: " + event.getName());
                        event.setTriggered(true);
                        updateListeners(event, EVENT_STATE_TRIGGERED);
                    } else if (event.getPostAlert() > 0 && event.getPostAlert() >= Math.abs(timeToGo)) {
                        Log.d(TAG, "Post firing event: " + event.getName());
                        updateListeners(event, EVENT_STATE_POST_FIRE);
                    } else {
                        Log.d(TAG, "Removing event: " + event.getName());
                        if (mActiveEvents.remove(event)) {
                            // Already removed from the list above.
                            removeEvent(event, false);
                            i--;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to update active event: " + e.getMessage());
            }
        }

        // With any active events left, this schedules the next pass one second from now.
        startUpdateTimer();
    }

    /**
     * Moves a waiting event to active at once, as long as its pre-fire time has come, and then
     * runs updateEvents. Returns true if the event is active afterwards. An event that is already
     * active still gets an update pass. An event that is not yet due, or any exception, gives
     * false.
     */
    public synchronized boolean activateEvent(Event event) {
        boolean activated = false;
        try {
            activated = mActiveEvents.contains(event);

            if (!activated) {
                // verify that the event is eligible for fire. It must have a timeLeftToPreFire
                // of zero or less. Otherwise, it fires too early.
                if (event.getTimeLeftToPreFire() <= 0) {
                    // Remove from waiting
                    int index = mWaitingEvents.indexOf(event);
                    // If the event is not found in the waiting list, the instance that was passed
                    // in is activated instead.
                    if (index >= 0 && index < mWaitingEvents.size()) {
                        Event ev = mWaitingEvents.remove(index);
                        event = ev; // activate the scheduled instance, not the copy from the intent
                        if (ev.getRepeatSchedule() <= 0) {
                            // Not in repeat mode, so remove from scheduler
                            ev.setAddToScheduler(false);
                        }
                    }

                    Log.d(TAG, "Manually activating event: " + event.getName());
                    // Don't remove from scheduler if in repeat mode!
                    if (event.getRepeatSchedule() <= 0) {
                        // Not in repeat mode, so remove.
                        event.setAddToScheduler(false);
                    }

                    // Add to active events
                    mActiveEvents.add(event);
                    // Marked as activated so the updateEvents call below processes it straight
                    // away.
                    activated = true;
                }
            }

            if (activated) {
                updateEvents();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to activate event: " + e.getMessage());
            return false;
        }


        return activated;
    }

    /**
     * Chooses the delay before the next updateEvents call. It is 1 second whenever events are
     * active, and otherwise the smallest time to pre-fire among waiting events. For example,
     * waiting events due in 45 and 120 seconds give a delay of 45 seconds, that is 45000 ms for
     * Timer.schedule.
     */
    public void startUpdateTimer() {
        stopUpdateTimer();;

        Event nextEvent = null;
        int minTime = 0;

        if (mActiveEvents.size() > 0) {
            // Active events are updated every second.
            minTime = 1;
        } else {
            // No active events, so wait until the next event's pre-fire time.
            int nextInterval = 0;
            int i;

            for (i = 0 ; i < mWaitingEvents.size(); i++) {
                Event e = mWaitingEvents.get(i);
                int interval = e.getTimeLeftToPreFire();
                if (nextInterval == 0 || interval < nextInterval) {
                    nextEvent = e;
                    nextInterval = interval;
                }
            }

            for (i = 0 ; i < mActiveEvents.size(); i++) {
                Event e = mActiveEvents.get(i);
                int interval = e.getTimeLeftToPreFire();
                if (nextInterval == 0 || interval < nextInterval ) {
                    nextEvent = e;
                    nextInterval = interval;
                }
            }

            minTime = nextInterval;
        }

        // An overdue event has a negative interval, so it is handled after 1 second.
        if (minTime < 0) minTime = 1;

        // With events pending, a 0 delay would schedule nothing and updates would stop, so the
        // delay is raised to 1 second.
        if (minTime == 0 && (!mActiveEvents.isEmpty() || !mWaitingEvents.isEmpty())) {
            Log.w(TAG, "Warning: minTime is 0, but we have waiting or active events. Forcing minTime of 1.");
            minTime = 1;
        }

        // When both lists are empty, no Timer is created and the scheduler stays idle until an
        // event is added.
        if (minTime > 0) {
            try {
                // Each call makes a new Timer, with its own thread, because a cancelled Timer
                // cannot accept new tasks.
                mUpdateTimer = new Timer();
                mUpdateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updateEvents();
                    }
                }, minTime * 1000);

                if (nextEvent != null) {
                    Log.d(TAG, "Next event update in " + minTime + " second(s) for " + nextEvent.getDescription());
                } else {
                    Log.d(TAG, "Next event update in " + minTime + " second(s).");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to start event update timer: " + e.getMessage());
            }
        }
    }

    /**
     * Cancelling drops the pending task, and setting the field to null lets startUpdateTimer tell
     * that no Timer is running.
     */
    public void stopUpdateTimer() {
        try {
            if (mUpdateTimer != null) {
                mUpdateTimer.cancel();
                mUpdateTimer.purge();
                mUpdateTimer = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop event update timer: " + e.getMessage());
        }
    }

    /**
     * Callers that have already taken the event out of a list during iteration pass false, so the
     * list is not changed again.
     */
    private void removeEvent(Event event, boolean removeFromLists) {
        if (event == null) return;

        event.setRunning(false);

        if (removeFromLists) {
            if (mWaitingEvents.contains(event)) {
                mWaitingEvents.remove(event);
            }

            if (mActiveEvents.contains(event)) {
                mActiveEvents.remove(event);
            }
        }

        if (USE_ALARM_MANAGER) removeEventFromAlarmManager(event);
        // Re-arms the Timer so its delay matches the events that remain, and it stops entirely
        // once both lists are empty.
        if (USE_ALARM_TIMER) startUpdateTimer();

        updateListeners(event, EVENT_STATE_REMOVED);

        Log.d(TAG, "Removed event: " + event.getName());
        dumpTimers();
    }

    /**
     * Each callback is posted to the main looper, so listeners run on the UI thread after the
     * current synchronized call returns, with the state value captured at posting time.
     */
    private void updateListeners(final Event event, final int state) {
        for (int i = 0; i < mListeners.size(); i++) {
            final EventSchedulerListener listener = mListeners.get(i);
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    listener.eventSchedulerUpdated(event, state);
                }
            });
        }
    }

    /**
     * Gets an Intent for scheduling this Event using the app's EventReceiver.
     * @param event The event to schedule.
     * @return a Intent that can be scheduled with AlarmManager.
     */

    private Intent getAlarmIntent(final Event event, String action) {
        // The broadcast goes explicitly to EventReceiver through setClass, and the action comes
        // from EventReceiver.
        final String eventAction = EventReceiver.getIntentActionName(mAppContext);
        Intent intent = new Intent(eventAction);
        intent.setClass(mAppContext, EventReceiver.class);

        // The data URI holds the event's UUID and the action name. That makes the pre-fire and
        // fire intents distinct, so each gets its own PendingIntent and can be cancelled
        // separately.
        if (action != null && action.length() > 0) {
            // Set unique action
            intent.setData(new Uri.Builder()
                    .scheme(mAppContext.getPackageName())
                    .appendPath("event")
                    .appendPath(event.getUUID())
                    .appendPath(action)
                    .build());
        } else {
            // Set unique action
            intent.setData(new Uri.Builder()
                    .scheme(mAppContext.getPackageName())
                    .appendPath("event")
                    .appendPath(event.getUUID())
                    .appendPath("EVENT_FIRE")
                    .build());
        }

        // The event is carried in the extras, and activateEvent resolves it back to the scheduled
        // instance.
        intent.putExtras(Event.toIntentExtras(event));

        return intent;
    }

    /**
     * Get a pending intent to be used in the AlarmManager
     * @param event The event to be used for scheduling.
     * @return the PendingIntent which AlarmManager uses to interact with the system.
     */
    private PendingIntent getAlarmPendingIntent(final Event event, String action) {
        Intent intent = getAlarmIntent(event, action);
        // The request code comes from the event's hash. Cancelling rebuilds the same code and data
        // URI, so it matches the PendingIntent that was scheduled.
        int requestCode = event.hashCode();

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent instead of keeping
        // old event data.
        PendingIntent pendingIntent = PendingIntentCompat.getBroadcast(mAppContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT, true);

        return pendingIntent;
    }

    /**
     * alarmTime is wall-clock milliseconds because RTC_WAKEUP is used, and it wakes the device.
     */
    private void scheduleAlarmIntentCompat(final PendingIntent pendingIntent, long alarmTime) {
        if (pendingIntent == null) return;

        // Exact alarms need this permission. From API 23 on, setExactAndAllowWhileIdle also fires
        // during Doze.
        if (PermissionUtils.hasPermission(mAppContext, "android.permission.SCHEDULE_EXACT_ALARM")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "Adding event intent to AlarmManager with API level: M");
                mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            } else {
                Log.d(TAG, "Adding event intent to AlarmManager with API level: KITKAT");
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            }
        } else {
            Log.d(TAG, "Adding event intent to AlarmManager with API level: " + Build.VERSION.SDK_INT);
            // Without the permission, set() is used, and the system may deliver the alarm later
            // than alarmTime.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }

    private void cancelAlarmIntentCompat(final PendingIntent pendingIntent) {
        if (pendingIntent == null) return;

        mAlarmManager.cancel(pendingIntent);
    }

    /**
     * Up to two alarms are registered per event: one at the pre-fire time and one at the fire
     * time.
     */
    private void addEventToAlarmManager(Event event) {
        if (event == null) return;

        long preFire = event.getPreFireMillis();
        long fireDate = event.getFireDateMillis();

        // When pre-fire and fire times are equal, only the fire alarm is set.
        if (preFire != fireDate) {
            Log.d(TAG, "Scheduling pre-fire with AlarmManager for event " + event.getName() + " at " + event.getPreFireDate());
            PendingIntent preFirePi = getAlarmPendingIntent(event, "EVENT_PRE_FIRE");
            scheduleAlarmIntentCompat(preFirePi, preFire);
        }

        Log.d(TAG, "Scheduling event with AlarmManager: " + event.getDescription());
        PendingIntent pendingIntent = getAlarmPendingIntent(event, "EVENT_FIRE");
        scheduleAlarmIntentCompat(pendingIntent, fireDate);
    }

    /**
     * Both actions are cancelled unconditionally, which also covers events that never had a
     * separate pre-fire alarm.
     */
    private void removeEventFromAlarmManager(Event event) {
        if (event == null) return;

        Log.d(TAG, "Removing event from AlarmManager: " + event.getDescription());
        PendingIntent preFirePi = getAlarmPendingIntent(event, "EVENT_PRE_FIRE");
        cancelAlarmIntentCompat(preFirePi);

        PendingIntent pendingIntent = getAlarmPendingIntent(event, "EVENT_FIRE");
        cancelAlarmIntentCompat(pendingIntent);
    }

    /**
     * Writes both lists to the debug log, and nothing at all when both are empty.
     */
    private void dumpTimers() {
        if (mWaitingEvents.size() == 0 && mActiveEvents.size() == 0) {
             return;
        }

        Log.d(TAG, "Scheduled events: ");

        int i;
        for (i = 0; i < mWaitingEvents.size(); i++) {
            Event e = mWaitingEvents.get(i);
            Log.d(TAG, "(Waiting) " + e.getDescription());
        }

        for (i = 0; i < mActiveEvents.size(); i++) {
            Event e = mActiveEvents.get(i);
            Log.d(TAG, "(Active) " + e.getDescription());
        }
    }

}
