// Stand-in for the Google Play Licensing library (LVL) com.google.android.vending.licensing.LicenseChecker.
// The stand-in licence server ALWAYS refuses: every check is answered NOT_LICENSED (0x0231), whatever
// the key, the policy is told so, and the callback hears dontAllow(Policy.NOT_LICENSED) on the main
// looper. There is no way to make it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * encodedPublicKey is ignored, whereas LVL decodes it here and throws IllegalArgumentException
     * on a malformed key.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        // Never checks policy.allowAccess first, as LVL does.
        handler.post(() -> {
            policy.processServerResponse(Policy.NOT_LICENSED, null);
            callback.dontAllow(Policy.NOT_LICENSED);
        });
    }

    /** Opens the app's store listing (the server never sent a licensing URL). */
    public void followLastLicensingUrl(Context context) {
        String url = policy.getLicensingUrl();
        if (url == null) {
            url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        }
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(marketIntent);
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
