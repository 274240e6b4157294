/*
 * Checks that the log page shows what other actions wrote to EventLogger, with the newest entry on
 * top. setUp clears the logger and stops the engine, so only this test's entries exist. The test
 * taps the header title to start the sound, selects the rattle tag to stop it, and then opens the
 * log tag. It reads the list rows back through AppLauncher.visibleTexts.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenvira.whitenoise.baby.fragments.FooterFragment;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import baby.EventLogger;

/** The log page lists the EventLogger entries the other pages write, newest first. */
@RunWith(RobolectricTestRunner.class)
public class LogPageTest {

    @Before
    public void setUp() {
        // EventLogger and the engine are shared for the application, so entries or playback left
        // by an earlier test would change the expected row count of 2.
        EventLogger.getInstance(RuntimeEnvironment.getApplication()).clearEntries();
        WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication()).stopSound();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(View view) {
        // Down and up share the same downTime, with up 50 ms later, so the pair reads as one short
        // press at (10, 10) in the view's coordinates.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // The events are returned to MotionEvent's pool once dispatched; nothing uses them
        // afterwards.
        down.recycle();
        up.recycle();
        idle(500); // past the double-tap timeout: a single tap
    }

    @Test
    public void logPageListsTheLoggedEntriesNewestFirst() {
        MainActivity main = AppLauncher.launch().get();
        FooterFragment footer = (FooterFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFooter);
        View header = main.getFragmentManager().findFragmentById(R.id.fragmentHeader).getView();
        TextSwitcher title = header.findViewById(R.id.titleSwitcher);

        tap(title.getCurrentView()); // header tap plays the active sound
        assertTrue(WhiteNoiseEngine.sharedInstance(main).isPlaying());
        footer.selectTag("rattle", false); // the rattle stops the sound
        idle(500);
        footer.selectTag("log", false);
        idle(500);

        ListView list = main.getFragmentManager().findFragmentById(R.id.contentFragment).getView().findViewById(android.R.id.list);
        // Exactly two rows are expected: the start from the header tap and the stop from the
        // rattle.
        assertEquals(2, list.getAdapter().getCount());
        List<String> rows = AppLauncher.visibleTexts(list);
        // endsWith leaves whatever a row shows before its title and message unchecked; the row
        // text doubles as the failure message.
        assertTrue(rows.get(0), rows.get(0).endsWith("Rattle\nWhite Noise stopped by Rattle."));
        assertTrue(rows.get(1), rows.get(1).endsWith("Sound Started\nWhite Noise started by User."));
    }
}
