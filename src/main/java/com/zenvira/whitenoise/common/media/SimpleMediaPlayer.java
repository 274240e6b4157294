package com.zenvira.whitenoise.common.media;

import android.net.Uri;

/**
 * Common contract for the players; results come back through PlayerListener callbacks as well as
 * the state getters.
 */
public interface SimpleMediaPlayer {

    interface PlayerListener {

        // Triggered when playback is started.
        void onPlayStarted(SimpleMediaPlayer player);

        // Triggered when playback is stopped.
        void onPlayStopped(SimpleMediaPlayer player);

        // Triggered on playback complete.
        void onPlayEnded(SimpleMediaPlayer player);

        // Triggered on playback error
        void onPlayException(SimpleMediaPlayer player, Exception e);

        // Triggered when the player is buffering.
        void onPlayBuffering(SimpleMediaPlayer player);
    }

    // Get a reference to the source as it was previously set.
    public Uri getSourceUri();

    /**
     * transitionMs gives the length of a transition in milliseconds; returns whether preparing
     * succeeded.
     */
    public boolean prepare(String source, int transitionMs);

    public boolean isPrepared();

    public boolean isPlaying();

    public boolean isPaused();

    public boolean isBuffering();

    public boolean isInitialized();

    public void setListener(PlayerListener listener);

    boolean play();

    public void pause();

    public void stop();

    /**
     * Position is in milliseconds, the same unit as getCurrentPosition and getDuration.
     */
    void seekTo(long mSec);

    public long getCurrentPosition();

    public long getDuration();

    public float getSpeed();

    public void setSpeed(float speed);

    public void setVolume(float vol);

    public float getVolume();

    public void release();

    // Get the state of the player to give clues of playback or transitions state.
    public int getPlayerState();
}
