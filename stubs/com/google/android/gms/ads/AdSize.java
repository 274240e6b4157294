// Stand-in for Google Mobile Ads SDK (play-services-ads) com.google.android.gms.ads.AdSize: a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50, "320x50_mb");

    private final int width;
    private final int height;
    private final String label;

    public AdSize(int width, int height) {
        this(width, height, width + "x" + height + "_as");
    }

    private AdSize(int width, int height, String label) {
        this.width = width;
        this.height = height;
        this.label = label;
    }

    /** Anchored adaptive banner: the given width, a height of 50 dp (90 dp from 728 dp wide). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Height here depends only on width (50 dp, or 90 dp from 728 dp), whereas the SDK derives
        // it from the screen's height.
        return new AdSize(width, width >= 728 ? 90 : 50);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getWidthInPixels(Context context) { return toPixels(context, width); }

    public int getHeightInPixels(Context context) { return toPixels(context, height); }

    private static int toPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() { return label; }
}
