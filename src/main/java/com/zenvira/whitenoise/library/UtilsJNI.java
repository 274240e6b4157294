/*
 * Declares two static native methods: one passes an Android Context to the native side, the other
 * passes a cache path together with its free space.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;

/**
 * JNI bindings for the native utilities. Bodies live in the native library, so call these only
 * after it has loaded (WhiteNoiseEngine.isNativeLibLoaded()); otherwise they throw
 * UnsatisfiedLinkError.
 */
public class UtilsJNI {
    public static native void setNativeContext(Context context);
    public static native void setGlobalCachePath(String path, long freeSpace);
}
