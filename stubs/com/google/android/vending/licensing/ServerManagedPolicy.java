// Stand-in for the Google Play Licensing library (LVL) com.google.android.vending.licensing.ServerManagedPolicy:
// keeps the last server answer in memory; access is allowed only after a LICENSED answer, which the
// stand-in server never gives.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private int lastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {}

    @Override
    public void processServerResponse(int responseCode, Object rawData) {
        // Kept in memory only, without LVL's stored validity and retry grace periods.
        lastResponse = responseCode;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }

    @Override
    public String getLicensingUrl() {
        return null;
    }
}
