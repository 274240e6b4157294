/*
 * Builds a plain-text share intent aimed at the first installed app from a fixed list of package
 * prefixes, and uses it both to test whether such an app exists and to launch it.
 * createTwitterIntent does the lookup; hasTwitterClient and launchTwitter only check or start its
 * result.
 */
package com.zenvira.library.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenvira.library.Log;

import java.util.List;

public class TwitterHelper {
	private static TwitterHelper mSharedHelper = null;

	public static final String TAG = "TwitterHelper";
	public static final int REQUEST_CODE = 101;
	public static final String SHARE_PREFS = "WNSocialPrefs";

	public static Intent createTwitterIntent(Context ctx, String text) {
		String[] twitterApps = new String[] {
			"com.twitter.android", "com.handmark.tweetcaster",
			"com.twidroid", "com.seesmic", "com.levelup.touiteur",
			"com.hootsuite.droid"
		};

		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.setType("text/plain");
		tweetIntent.putExtra(Intent.EXTRA_TEXT, text);

		PackageManager packManager = ctx.getPackageManager();
		// Only activities that handle the send intent under the default category are considered.
		List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// The outer loop over the list sets priority: if the second and fourth listed apps are
		// both installed, the second wins whatever order the package manager returns. Matching is
		// by prefix, so a package name extending a listed one also matches.
		for (int idx = 0; idx < twitterApps.length; idx++) {
			for (ResolveInfo resolveInfo : resolvedInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				if (packageName != null && packageName.startsWith(twitterApps[idx])) {
					tweetIntent.setPackage(packageName);
					return tweetIntent;
				}
			}
		}

		// Null means no listed package can handle the share.
		return null;
	}

	public static boolean hasTwitterClient(Context ctx) {
		Intent intent = createTwitterIntent(ctx, "");
		return intent != null;
	}

	/**
	 * Returns false without starting anything when no listed app is found.
	 */
	public static boolean launchTwitter(Context ctx, String text) {
		Intent intent = createTwitterIntent(ctx, text);
		if (intent != null) {
			ctx.startActivity(intent);
		} else {
			Log.d(TAG, "Twitter App not found.");
			return false;
		}
		return true;
	}

	public static synchronized TwitterHelper sharedHelper() {
		if (mSharedHelper == null) {
			mSharedHelper = new TwitterHelper();
		}
		return mSharedHelper;
	}

}
