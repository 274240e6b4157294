// Stand-in for Firebase Analytics com.google.firebase.analytics.FirebaseAnalytics: no server; events and
// the current screen are only kept in memory (the last 100 events).
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();
    private boolean collectionEnabled = true;
    private String currentScreen;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Keeps only the name: params are dropped and names are not checked against Firebase's rules.
     */
    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled) return;
        if (events.size() >= 100) events.remove(0);
        events.add(name);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }
}
