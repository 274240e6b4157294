// Stand-in for the Google Play Licensing library (LVL) com.google.android.vending.licensing.Policy.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /** responseCode is LICENSED, NOT_LICENSED or RETRY; rawData may be null. */
    void processServerResponse(int responseCode, Object rawData);

    boolean allowAccess();

    String getLicensingUrl();
}
