// Stand-in for AppLovin MAX com.applovin.mediation.ads.MaxAdView: no ad is ever filled; each load
// fails with MaxErrorCode.NO_FILL, reported asynchronously on the main looper.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxErrorCode;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends RelativeLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    /**
     * Only recorded: no refresh ever runs here, while the SDK reloads the banner on a timer while
     * this is on.
     */
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, AppLovinSdk sdk, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public MaxAdFormat getAdFormat() { return adFormat; }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }

    /**
     * Values are stored but never read, unlike the SDK, which applies them to its requests.
     */
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }

    /** No placement is ever set. */
    public String getPlacement() { return null; }

    public void startAutoRefresh() { autoRefresh = true; }

    public void stopAutoRefresh() { autoRefresh = false; }

    public void loadAd() {
        mainHandler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onAdLoadFailed(adUnitId, new NoFill());
            }
        });
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private static final class NoFill implements MaxError {
        @Override
        public int getCode() { return MaxErrorCode.NO_FILL; }

        @Override
        public String getMessage() { return "No Fill"; }
    }
}
