/*
 * Declares static JNI entry points for the native audio engine. The class has no Java logic or
 * state: every method body lives in a native library, and calling any of them before that library
 * is loaded throws UnsatisfiedLinkError.
 */
package com.zenvira.whitenoise.library;

public class NativeAudio {
    public static native void setNativeSampleRate(int sampleRate);
    public static native void setNativeOutputFrames(int frames);
    public static native void setMaxBufferSize(int size);
    public static native void setDefaultBufferSize(int size);
    public static native void setBufferFactor(int factor);
    public static native void setThreadedPlayback(int threads);
    public static native void setMonoPlayback(boolean mono);
    public static native void setDecodeCaching(boolean enabled);
    /**
     * Neither createEngine nor shutdown returns a value, so Java gets no failure signal from them.
     */
    public static native void createEngine();
    public static native void shutdown();
    public static native void animate(float dt);
    /**
     * The boolean return is the only result Java receives. offset and size are longs, so they can
     * address positions beyond the int window that PartialStream uses.
     */
    public static native boolean addSound(String path, String uid, int index, int bufSize, long offset, long size);
    public static native boolean loadEffect(String path, int type, int flags, long offset, long size);
    public static native boolean applyEffectParams(int type, float vol, float pt, float pn, float fade, float rand, float intensity);
    public static native boolean playEffect(int type);
    public static native boolean stopEffects();
    public static native void setPitch(float pitch);
    public static native void setBalance(float pan);
    /**
     * The index parameter here matches the index passed to addSound and read back by
     * getCurrentTime, getDuration and getStreamCurrentX/Y.
     */
    public static native boolean applySoundParams(int index, float fade, float vol, float wattt, float rate, float posX, float posY, int loop);
    public static native void setVolume(float volume);
    public static native void setEffectVolume(float volume);
    public static native boolean isEffectPlaying(int type);
    public static native boolean isPlaying();
    public static native boolean play();
    public static native void stop();
    /**
     * Takes the same per-stream index as addSound and returns time as a double.
     */
    public static native double getCurrentTime(int index);
    public static native double getDuration(int index);
    public static native float getFadeFactor();
    public static native float getVolume();
    public static native float getEffectVolume();
    public static native float getTargetFadeFactor();
    public static native float getScaledVolume();
    public static native void setFadeFactor(float factor);
    public static native void setCrossFadeFactor(float factor);
    public static native float getCrossFadeFactor();
    public static native float getTargetCrossFade();
    public static native void setTargetCrossFade(float factor, float duration);
    public static native void setTargetFadeFactor(float factor, float duration);
    public static native float getStreamCurrentX(int index);
    public static native float getStreamCurrentY(int index);
}
