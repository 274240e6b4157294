// Stand-in for Firebase Crashlytics com.google.firebase.crashlytics.FirebaseCrashlytics: no server;
// breadcrumbs and recorded exceptions are dropped.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    /**
     * Only held in memory; Crashlytics itself persists it across launches.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }

    public void log(String message) {}

    public void recordException(Throwable throwable) {}
}
