// Stand-in for the Google Play Licensing library (LVL) com.google.android.vending.licensing.Obfuscator.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
