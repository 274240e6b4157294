// Stand-in for AppLovin MAX com.applovin.mediation.MaxAdFormat (banner formats with their dp sizes).
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", 728, 90);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);

    private final String label;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.size = new AppLovinSdkUtils.Size(width, height);
    }

    public String getLabel() { return label; }

    public AppLovinSdkUtils.Size getSize() { return size; }

    /** Adaptive banners keep the format's height; MREC has no adaptive size. */
    public AppLovinSdkUtils.Size getAdaptiveSize(int width, Context context) {
        if (this == MREC) return size;
        // The SDK derives adaptive height from width and screen; here the fixed height is kept,
        // context ignored.
        return new AppLovinSdkUtils.Size(width, size.getHeight());
    }

    @Override
    public String toString() { return "MaxAdFormat{label=" + label + "}"; }
}
