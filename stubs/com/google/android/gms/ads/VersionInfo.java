// Stand-in for Google Mobile Ads SDK com.google.android.gms.ads.VersionInfo.
package com.google.android.gms.ads;

import java.util.Locale;

public final class VersionInfo {
    /**
     * This stub has no getters for these parts, which the real class exposes.
     */
    private final int major, minor, micro;

    public VersionInfo(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    @Override
    public String toString() { return String.format(Locale.US, "%d.%d.%d", major, minor, micro); }
}
