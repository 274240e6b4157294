/*
 * Thin wrappers around the PendingIntent factory methods that add a mutability flag to the
 * caller's flags before delegating. Each four-argument overload passes isMutable false, so by
 * default the result is marked immutable on API 23 and above. setMutable makes the single flag
 * decision for all of them.
 */
package com.zenvira.library.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentCompat {

	public static PendingIntent getActivities(Context context, int requestCode, Intent[] intents, int flags) {
		return getActivities(context, requestCode, intents, flags, false);
	}

	public static PendingIntent getActivities(Context context, int requestCode, Intent[] intents, int flags, boolean isMutable) {
		return PendingIntent.getActivities(context, requestCode, intents, setMutable(flags, isMutable));
	}

	public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
		return getActivity(context, requestCode, intent, flags, false);
	}

	public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags, boolean isMutable) {
		return PendingIntent.getActivity(context, requestCode, intent, setMutable(flags, isMutable));
	}

	public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
		return getBroadcast(context, requestCode, intent, flags, false);
	}

	public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags, boolean isMutable) {
		return PendingIntent.getBroadcast(context, requestCode, intent, setMutable(flags, isMutable));
	}

	public static PendingIntent getForegroundService(Context context, int requestCode, Intent intent, int flags) {
		return getForegroundService(context, requestCode, intent, flags, false);
	}

	public static PendingIntent getForegroundService(Context context, int requestCode, Intent intent, int flags, boolean isMutable) {
		return PendingIntent.getForegroundService(context, requestCode, intent, setMutable(flags, isMutable));
	}

	public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
		return getService(context, requestCode, intent, flags, false);
	}

	public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags, boolean isMutable) {
		return PendingIntent.getService(context, requestCode, intent, setMutable(flags, isMutable));
	}

	/**
	 * Mutable is honoured only on API 31 (S) and above, where FLAG_MUTABLE exists; otherwise the
	 * else branch adds FLAG_IMMUTABLE from API 23 (M), and below 23 flags come back unchanged.
	 * Example: isMutable true on API 30 fails the first test and gets FLAG_IMMUTABLE. Bits are
	 * OR-ed in, so caller flags such as FLAG_UPDATE_CURRENT are kept.
	 */
	private static int setMutable(int flags, boolean isMutable) {
		if (isMutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_MUTABLE;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}
}
