/*
 * Bridges a Google Mobile Ads custom banner event to an AppLovin MAX banner. requestBannerAd
 * stores the Google listener and makes sure the shared AppLovin SDK from MaxManager is
 * initialized, deferring the load into the init callback when it is not. loadBannerAd then picks a
 * MAX format from the requested width and starts loading a MaxAdView. The adapter registers itself
 * as that view's listener, so MAX load, failure, expand, collapse and click callbacks are passed
 * on to the stored Google listener, while display and hide callbacks do nothing. onDestroy
 * releases the view.
 */
package com.zenvira.max;

import ads.max.MaxManager;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class GoogleAppLovinAdapter implements CustomEventBanner, MaxAdViewAdListener{

    public static final String TAG = "GoogleAppLovinAdapter";

    private MaxAdView adView;
    /**
     * Google listener saved by each request; each forwarding callback checks it for null before
     * use.
     */
    private CustomEventBannerListener listener;

    @Override
    public void requestBannerAd(Context context,
                                CustomEventBannerListener listener,
                                String serverParameter,
                                AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Bundle customEventExtras) {
        this.listener = listener;

        AppLovinSdk sdk = MaxManager.getSdk(context);
        // When the SDK is not yet initialized, the load runs later from the init callback and this
        // call returns without loading anything.
        if (!sdk.isInitialized()) {
            sdk.initializeSdk(config -> loadBannerAfterSdkInit(context, serverParameter, adSize, mediationAdRequest, config));
            return;
        }

        loadBannerAd(context, serverParameter, adSize, mediationAdRequest);
    }

    /**
     * Adapts the init callback's signature to loadBannerAd; the SDK configuration it receives is
     * not used.
     */
    private void loadBannerAfterSdkInit(Context context, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, AppLovinSdkConfiguration appLovinSdkConfiguration) {
        loadBannerAd(context, serverParameter, adSize, mediationAdRequest);
    }

    private void loadBannerAd(final Context context, final String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest) {
        final AppLovinSdk sdk = MaxManager.getSdk(context);
        MaxAdFormat format = MaxAdFormat.BANNER;
        // Picks the widest MAX format whose width fits the requested width, using MAX's leader
        // 728, banner 320 and MREC 300 dp widths: 728 or wider gives LEADER, 320 to 727 gives
        // BANNER, 300 to 319 gives MREC, and anything narrower keeps the BANNER default.
        if (adSize.getWidth() >= MaxAdFormat.LEADER.getSize().getWidth())
        {
            format = MaxAdFormat.LEADER;
        }
        else if (adSize.getWidth() >= MaxAdFormat.BANNER.getSize().getWidth())
        {
            format = MaxAdFormat.BANNER;
        }
        else if (adSize.getWidth() >= MaxAdFormat.MREC.getSize().getWidth())
        {
            format = MaxAdFormat.MREC;
        }

        // Each load builds a new view into adView; onAdLoaded hands this same view to Google as
        // the banner to show.
        adView = new MaxAdView(serverParameter, format, sdk, context);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setListener(this);
        adView.loadAd();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        if (listener != null) {
            listener.onAdLoaded(adView);
        }
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {

    }

    @Override
    public void onAdHidden(MaxAd maxAd) {

    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {
        if (listener != null) {
            // Translates the MAX error into a Google AdError, keeping MAX's code and message under
            // a fixed custom-event domain.
            AdError error = new AdError(maxError.getCode(),
                    maxError.getMessage(),
                    "com.google.CustomEvent");
            listener.onAdFailedToLoad(error);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        if (listener != null) {
            listener.onAdClicked();
        }
    }
}
