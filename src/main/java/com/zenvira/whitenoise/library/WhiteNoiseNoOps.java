package com.zenvira.whitenoise.library;

/**
 *
 * This class has no functionality other than a common spot to do nothing at runtime.
 *
 */
public abstract class WhiteNoiseNoOps {

    /**
     * Use this method to do nothing at runtime. This method is safe to call, it should not alter
     * program flow in anyway.
     */
    public static void doNothing() {

    }

}
