/*
 * Bit masks for a long flags value, with helpers that test them.
 */
package com.zenvira.whitenoise.library.stats;

public class WhiteNoiseFlags {
    public static final int NONE = 0;
    public static final int MARKET_STAT_UPLOADED = 0x2;
    public static final int MARKET_SOUND = 0x1;
    public static final int DEMO = 0x4;

    /**
     * hasAllFlags needs every bit of check: with flags 0x3 and check 0x5 it is false while
     * hasAnyFlags is true; with check NONE it is always true.
     */
    public static boolean hasAllFlags(long flags, long check) {
        return (flags & check) == check;
    }

    public static boolean hasAnyFlags(long flags, long check) {
        return (flags & check) > 0;
    }

    public static boolean hasFlag(long flags, long flag) {
        return (flags & flag) > 0;
    }
}
