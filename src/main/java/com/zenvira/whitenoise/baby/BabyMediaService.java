/*
 * Media service that adds event logging to WhiteNoiseService. After the superclass has handled a
 * play, stop, skip or toggle session action, it writes one entry to the shared EventLogger
 * describing the engine's resulting state. When the service is destroyed, it restores the ringer
 * through AppSessionHelper.
 */
package com.zenvira.whitenoise.baby;

import baby.AppSessionHelper;
import baby.EventLogger;

import android.os.Bundle;

import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;

public class BabyMediaService extends WhiteNoiseService {

    /**
     * Reads the state after the action has run, so a toggle that pauses logs a stop and a toggle
     * that starts logs a start. For example, with the "music" list playing a scene, the entry is
     * type 2 with the scene's label and "started by User.", and stopping it logs -2. With no
     * active scene, the name is "Sound".
     */
    private void logPlaybackState() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        EventLogger logger = EventLogger.getInstance(this);
        SoundScene activeScene = engine.getActiveScene();

        // Music and sound use different entry types; negative types mark a stop
        int type = 1;
        int otherType = -1;
        String activeList = engine.getActiveList();
        // The comparison ignores case, so "Music" also selects the music types. Any other list
        // name keeps the sound types 1 and -1.
        if (activeList.equalsIgnoreCase("music")) {
            type = 2;
            otherType = -2;
        }

        // Log info
        String playlistName = activeScene == null  ? "Sound" : activeScene.getLabel();
        if (engine.isPlaying()) {
            logger.addEntry(type, playlistName, "started by User.");
        } else {
            logger.addEntry(otherType, playlistName, "stopped by User.");
        }
    }

    @Override
    protected void onSessionPlay(Bundle extras) {
        // The superclass call comes first so that logPlaybackState sees the engine after the play
        // has been applied. The other session hooks below follow the same order.
        super.onSessionPlay(extras);

        // Log info
        logPlaybackState();
    }

    @Override
    protected void onSessionStop(boolean fromMediaButton) {
        super.onSessionStop(fromMediaButton);

        // Log info
        logPlaybackState();
    }

    @Override
    protected void onSessionSkipNext() {
        super.onSessionSkipNext();

        // Log info
        logPlaybackState();
    }

    @Override
    protected void onSessionSkipPrevious() {
        super.onSessionSkipPrevious();

        // Log info
        logPlaybackState();
    }

    @Override
    protected void onSessionTogglePlay() {
        super.onSessionTogglePlay();

        // Log info
        logPlaybackState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after the superclass has finished its own teardown.
        AppSessionHelper.restoreRingerIdle(this);
    }
}
