/*
 * Receives the broadcast that signals an event has fired, rebuilds the Event from the intent
 * extras and hands it to the engine's EventScheduler. If the engine is not initialised yet, the
 * context and intent are kept in instance fields and processing is retried once a second on the
 * main looper until it succeeds. The action name is prefixed with the package name, so only
 * broadcasts whose action matches getIntentActionName are handled.
 */
package com.zenvira.whitenoise.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;

public class EventReceiver extends BroadcastReceiver {

    public static final String TAG = "EventReceiver";

    private static final String EVENT_FIRED = "ALARM_EVENT_FIRED";

    /**
     * Retry state. At most one retry is pending at a time, because scheduleRetry cancels any
     * earlier one first.
     */
    private Handler _retryHandler;
    private Runnable _retryRunnable;
    private Context _retryContext;
    private Intent _retryIntent;

    public static String getIntentActionName(Context context) {
        return context.getPackageName() + "." + EVENT_FIRED;
    }

    private void cancelRetry() {
        if(_retryHandler != null) {
            _retryHandler.removeCallbacks(_retryRunnable);
            _retryHandler = null;
            _retryRunnable = null;
        }
    }

    /**
     * Each failed attempt reschedules itself, so retries repeat at one-second intervals for as
     * long as the engine stays uninitialised; success clears all retry state.
     */
    private void scheduleRetry() {
        cancelRetry();

        _retryHandler = new Handler(Looper.getMainLooper());
        _retryRunnable = () -> {
                if(!processEventIntent(_retryContext, _retryIntent)) {
                    scheduleRetry();
                } else {
                    cancelRetry();
                    _retryIntent = null;
                    _retryContext = null;
                }
            };

        _retryHandler.postDelayed(_retryRunnable, 1000L);
    }

    /**
     * Returns false only when the engine is not initialised. Any exception during processing is
     * logged and still reported as handled, so it is not retried.
     */
    private boolean processEventIntent(Context context, Intent intent) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        if(!engine.isInitialized()) {
            // Need to wait before we can process the event.
            Log.i(TAG, "Engine is not initialized: Scheduling retry for event intent.");
            return false;
        }

        Log.i(TAG, "Processing Event Intent.");
        try {
            EventScheduler eventScheduler = engine.getEventScheduler();
            Event event = Event.fromIntentExtras(intent);

            if (event != null) {
                Log.d(TAG, "AlarmManager event triggered with data: " + intent.getData() + " event: " + event.getDescription());
                eventScheduler.activateEvent(event);
            } else {
                Log.d(TAG, "AlarmManager event triggered, but couldn't resolve the event from extras. (Known N issue see: https://code.google.com/p/android/issues/detail?id=213283)");
                eventScheduler.updateEvents();
            }
        } catch(Exception ex) {
            Log.e(TAG, "Failed to retrieve event from extras: " + ex.getMessage());
        }

        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null) {
            return;
        }
        if(action.equals(getIntentActionName(context))) {
            // On a failed first attempt the context and intent are stored in fields, which the
            // retry runnable reads on every later attempt.
            if(!processEventIntent(context, intent)) {
                _retryContext = context;
                _retryIntent = intent;
                scheduleRetry();
            }
        }
    }
}
