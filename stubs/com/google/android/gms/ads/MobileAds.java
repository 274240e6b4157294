// Stand-in for Google Mobile Ads SDK com.google.android.gms.ads.MobileAds: initializes nothing and
// serves no ads; the ad inspector cannot open (it reports an error on the main looper).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private static float appVolume = 1.0f;
    private static boolean appMuted = false;

    private MobileAds() {}

    public static void initialize(Context context) {}

    /**
     * Always 0.0.0, whereas the SDK reports its own version.
     */
    public static VersionInfo getVersion() { return new VersionInfo(0, 0, 0); }

    /**
     * The configuration is dropped, so test device ids have no effect.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {}

    public static void setAppVolume(float volume) { appVolume = volume; }

    public static void setAppMuted(boolean muted) { appMuted = muted; }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdInspectorClosed(new AdInspectorError(AdInspectorError.ERROR_CODE_FAILED_TO_LOAD,
                        "Ad inspector is not available.", ERROR_DOMAIN));
            }
        });
    }
}
