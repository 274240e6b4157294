// Stand-in for the legacy Google consent library com.google.ads.consent.ConsentInformation: keeps the
// status the app sets, in memory; no consent server.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentStatus status = ConsentStatus.UNKNOWN;

    private ConsentInformation() {}

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void setConsentStatus(ConsentStatus status) { this.status = status; }

    public ConsentStatus getConsentStatus() { return status; }
}
