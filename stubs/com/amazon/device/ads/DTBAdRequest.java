// Stand-in for Amazon Publisher Services SDK com.amazon.device.ads.DTBAdRequest: no bid is ever won;
// each load fails with ErrorCode.NO_FILL, reported asynchronously on the main looper.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    public DTBAdRequest() {}

    /**
     * The sizes are ignored here, whereas the real request bids on them.
     */
    public void setSizes(DTBAdSize... sizes) {}

    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid available."));
            }
        });
    }
}
