/*
 * Holds only a static check; callers run verify() before policy code and let the exception stop it
 * on older platforms.
 */
package com.zenvira.whitenoise.library;

import android.os.Build;

/**
 * Guards the notification policy calls the engine makes through NotificationPolicies: the media
 * priority category and the four-value Policy constructor exist from API 28 (P) on.
 */
public final class PolicyApiCheck {

    private PolicyApiCheck() {
    }

    /**
     * Throws UnsupportedOperationException when the platform predates API 28.
     */
    public static void verify() {
        // API 26, for example, is below P and throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw new UnsupportedOperationException("Notification policy media category needs API " + Build.VERSION_CODES.P + ", running " + Build.VERSION.SDK_INT);
        }
    }
}
