// Stand-in for the Google Play Licensing library (LVL) com.google.android.vending.licensing.AESObfuscator.
// Nothing is ever stored by the stand-in policy, so it only keeps its inputs; it encrypts nothing.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt == null ? new byte[0] : salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
