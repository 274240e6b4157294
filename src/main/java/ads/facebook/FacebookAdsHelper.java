/*
 * Answers the ad setup's Audience Network calls without any SDK: getVersion always returns
 * NOT_BUNDLED, and initialize only writes one log line.
 */
package ads.facebook;

import com.zenvira.library.Log;

/**
 * Meta Audience Network is reached only through the mediation SDKs (MAX / AdMob adapters); this
 * build bundles no Audience Network SDK of its own, so there is nothing to start and no version to
 * report.
 */
public abstract class FacebookAdsHelper {

    public static final String TAG = "FacebookAdsHelper";

    /** Shown in the ad version summary when no Audience Network SDK is bundled. */
    public static final String NOT_BUNDLED = "none";

    private static boolean initialized = false;

    public static String getVersion() {
        return NOT_BUNDLED;
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        // The flag is set before logging, so every later call returns at once and logs nothing.
        initialized = true;
        Log.i(TAG, "Audience Network SDK is not bundled; nothing to initialize.");
    }
}
