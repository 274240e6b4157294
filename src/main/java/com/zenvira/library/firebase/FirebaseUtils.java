/*
 * Static helpers that turn on Firebase messaging auto-init and Analytics and Crashlytics
 * collection, and manage topic subscriptions. init enables messaging auto-init and analytics. It
 * can also create the app, push and media notification channels and subscribe to the default
 * topics, adding dev only in debug builds. Each subscribe or unsubscribe call also adds the topic
 * to, or removes it from, the "topics" string set of the default PreferenceStore, which
 * isSubscribedTopic reads back. That set therefore records the calls made here, not what the
 * server confirmed. Errors in the try blocks are logged and swallowed.
 */
package com.zenvira.library.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.NotificationUtils;

public class FirebaseUtils {

    public static final String TAG = "FirebaseUtils";

    /**
     * Always throws a RuntimeException, which lets crash reporting be exercised.
     */
    public static void forceCrash() {
        Log.d(TAG, "Forcing RuntimeException...");
        throw new RuntimeException("Test Crash");
    }

    public static void init(Context context, boolean isDebug, boolean createNotificationChannels) {
        // This overload always subscribes to the default topics.
        init(context, isDebug, createNotificationChannels, true);
    }

    public static void initCrashlytics() {
        try {
            Log.d(TAG, "Initializing crashlytics.");
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Crashlytics: " + e.getMessage());
        }
    }

    public boolean isSubscribedTopic(Context context, String topic) {
        if (context == null) return false;

        PreferenceStore store = PreferenceStore.defaultStore(context);
        // Answers from the locally stored set only, so a topic counts as subscribed once
        // subscribeTopic has been called for it.
        return store.stringSetContains("topics", topic);
    }

    public static void subscribeTopic(Context context, String topic) {
        try {
            if (context != null && topic != null && topic.length() != 0) {
                // The returned task is not awaited, so the topic is stored locally as soon as the
                // request is issued, whether or not it later succeeds.
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
                Log.d(TAG, "Firebase subscribed to topic: " + topic);
                PreferenceStore.defaultStore(context).putInStringSet("topics", topic);
            }
        } catch (Exception e) {
            Log.e(TAG, "Firebase failed to subscribe to topic: "+topic);
        }

    }

    public static void unsubscribeTopic(Context context, String topic) {
        try {
            if (context != null && topic != null && topic.length() != 0) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                Log.d(TAG, "Firebase unsubscribed from Topic: " + topic);

                PreferenceStore store = PreferenceStore.defaultStore(context);
                store.removeFromStringSet("topics", topic);
            }
        } catch (Exception e) {
            Log.e(TAG, "Firebase failed to unsubscribe from topic: "+topic);
        }
    }

    public static void init(Context context, boolean isDebug, boolean createNotificationChannels, boolean subscribeDefaultTopics) {

        try {
            Log.d(TAG, "Initializing firebase with debug: "+ isDebug);

            // The messaging and analytics switches run before the channels and topics, so if
            // either throws, the steps after it are skipped and only logged.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);

            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);

            // Setup the notification channels for this application...
            if(createNotificationChannels) {
                NotificationUtils.createAppChannel(context);
                NotificationUtils.createPushChannel(context);
                NotificationUtils.createMediaChannel(context);
            }

            if(subscribeDefaultTopics) {
                // Each subscribeTopic call checks its own arguments and catches its own errors, so
                // one failing topic does not stop the next.
                subscribeTopic(context, "all");
                subscribeTopic(context, "android");

                if (isDebug) {
                    subscribeTopic(context, "dev");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Firebase: "+e.getMessage());
        }
    }
}
