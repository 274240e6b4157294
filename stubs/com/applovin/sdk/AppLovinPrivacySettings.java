// Stand-in for AppLovin SDK com.applovin.sdk.AppLovinPrivacySettings: keeps the consent flag in memory.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean consent, Context context) { hasUserConsent = consent; }

    public static boolean hasUserConsent(Context context) { return hasUserConsent != null && hasUserConsent; }
}
