/*
 * Wraps the NotificationManager.Policy constructor in one static helper, passing the four priority
 * and visual-effect arguments straight through in their given order.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class NotificationPolicies {

    public static NotificationManager.Policy createPolicy(int priorityCategories, int priorityCallSenders, int priorityMessageSenders, int suppressedVisualEffects) {
        return new NotificationManager.Policy(
            priorityCategories, priorityCallSenders, priorityMessageSenders, suppressedVisualEffects
        );
    }
}
