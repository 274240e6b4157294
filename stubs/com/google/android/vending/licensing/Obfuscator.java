// Stand-in for the Google Play Licensing library (LVL) com.google.android.vending.licensing.Obfuscator.
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key);
}
