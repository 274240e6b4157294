// Stand-in for the Amazon APS AdMob adapter com.amazon.admob_adapter.APSAdMobCustomBannerEvent: it
// renders no bid (none is ever won) and reports no fill.
package com.amazon.admob_adapter;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class APSAdMobCustomBannerEvent implements CustomEventBanner {
    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                                AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        if (listener != null) {
            // This stub fails every request with no fill and skips a null listener, unlike the
            // real adapter, which renders an Amazon bid.
            listener.onAdFailedToLoad(new AdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.amazon.device.ads"));
        }
    }

    @Override
    public void onDestroy() {}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}
}
