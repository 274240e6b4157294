/*
 * Sends analytics events and screen names to FirebaseAnalytics and keeps a repeating "session
 * keep_alive" event running. Keep-alive uses one lazily created Handler and one Runnable that logs
 * the event and then reschedules itself, so after scheduleKeepAliveEvents the event repeats every
 * ten minutes until cancelKeepAliveEvents removes the pending post. The string and long logEvent
 * overloads build at most a one-entry Bundle and funnel into the Bundle overload, which makes the
 * Firebase call.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;

import java.util.Locale;

public class TMAnalytics {
	private static Handler mKeepAliveHandler = null;
	private static Runnable mKeepAliveRunnable = null;

	public static final String TAG = "TMAnalytics";

	public static void cancelKeepAliveEvents() {
		Runnable runnable = getKeepAliveRunnable();
		getKeepAliveHandler().removeCallbacks(runnable);
		Log.d(TAG, "Canceled session keep_alive events.");
	}

	private static synchronized Handler getKeepAliveHandler() {
		if (mKeepAliveHandler == null) {
			// The no-argument Handler binds to the looper of the thread that first calls this, so
			// that thread needs a looper, and every later keep-alive run is posted there.
			mKeepAliveHandler = new Handler();
		}
		return mKeepAliveHandler;
	}

	private static synchronized Runnable getKeepAliveRunnable() {
		if (mKeepAliveRunnable == null) {
			mKeepAliveRunnable = () -> {
				// An empty key means the event is sent with no bundle.
				logEvent("session", "keep_alive", "");
				scheduleKeepAliveEvents();
            };
		}
		return mKeepAliveRunnable;
	}

	public static void logEvent(String event, Bundle values) {
		try {
			CoreApp app = CoreApp.getApp();
			if (app == null) {
				Log.e(TAG, "Firebase - Failed to get application context for analytics event.");
				return;
			}
			// Null or empty event names are dropped without a log; exceptions from Firebase are
			// caught and logged.
			if (event != null && event.length() != 0) {
				String log = "";
				log = values != null ? values.toString() : "(null)";
				Log.d(TAG, "Firebase - Sending analytics event name=" + event + " values: " + log);
				FirebaseAnalytics.getInstance(app).logEvent(event, values);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to log analytics event: " + ex.getMessage());
		}
	}

	public static void scheduleKeepAliveEvents() {
		// postDelayed takes milliseconds: 600000 ms is 600 seconds, the value the log line prints
		// after dividing by 1000.
		int sec = 600000; // 10 minutes
		Runnable runnable = getKeepAliveRunnable();
		Handler handler = getKeepAliveHandler();
		// Removing first keeps at most one pending keep-alive, so calling this again restarts the
		// ten-minute wait instead of stacking posts.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, sec);
		Log.d(TAG, "Scheduled session keep_alive event in " + (sec / 1000) + " seconds.");
	}

	public static void setCurrentScreen(String screenName) {
		setCurrentScreen(screenName, null);
	}

	public static void setCurrentScreen(String screenName, String screenClass) {
		// Screen tracking is tied to the top activity; with none, nothing is sent.
		Activity top = AppContextHelper.getTopActivity();
		if (top == null) {
			Log.e(TAG, "Firebase - Failed to get top level activity for analytics screen.");
			return;
		}
		Log.d(TAG, String.format(Locale.US, "Firebase - Set current screen to %s [%s]", screenName, screenClass));
		FirebaseAnalytics.getInstance(top).setCurrentScreen(top, screenName, screenClass);
	}

	public static void logEvent(String event, String key, String value) {
		if (event == null || event.length() == 0) {
			return;
		}
		Bundle bundle = null;

		if (key != null && key.length() > 0) {
			// A key with a null value still sends the key, carrying an empty string.
			if (value == null) {
				value = "";
			}
			bundle = new Bundle();
			bundle.putString(key, value);
		}

		logEvent(event, bundle);
	}

	public static void logEvent(String event, String key, long value) {
		if (event == null || event.length() == 0) {
			return;
		}
		Bundle bundle = null;

		if (key != null && key.length() > 0) {
			bundle = new Bundle();
			bundle.putLong(key, value);
		}

		logEvent(event, bundle);
	}
}
