/*
 * Checks the full-screen rattle page, which the footer carousel opens, inside a Robolectric run
 * where time moves only when the test advances the paused main looper. After the rattle tag is
 * selected and the looper has run the transition, the test checks three things: the header is
 * hidden, the controls are visible, and the rattle view is still registered with the sensor
 * manager. It then drags a ball with synthetic touch events. Whether a DOWN event is consumed
 * serves as a hit test for where a ball lies. Selecting another tag must bring the header back.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zenvira.whitenoise.baby.fragments.FooterFragment;

/** The full-screen rattle page: it keeps listening for shakes, touch and drag move the balls; leaving restores the header. */
@RunWith(RobolectricTestRunner.class)
public class RattlePageTest {

    /**
     * Advances virtual time on the main looper by ms, so posted animations and fragment
     * transactions up to that point run; each carousel selection below is followed by 500 ms.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Builds a single-pointer event at (x, y) whose down time and event time are both the current
     * uptime, dispatches it to the view and returns whether the view consumed it.
     */
    private static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        try {
            return view.dispatchTouchEvent(event);
        } finally {
            // The event is recycled in finally, so it goes back to the pool even when dispatch
            // throws.
            event.recycle();
        }
    }

    @Test
    public void draggingMovesABall() {
        MainActivity main = AppLauncher.launch().get();
        FooterFragment footer = (FooterFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFooter);
        Fragment header = main.getFragmentManager().findFragmentById(R.id.fragmentHeader);
        // Animated, as a tap on the carousel cell selects it.
        footer.selectTag("rattle", true);
        idle(500);
        // The rattle page sits in its own container, not the shared content slot, so it is looked
        // up by that id.
        Fragment page = main.getFragmentManager().findFragmentById(R.id.contentRattle);
        assertTrue("full screen", header.isHidden());
        assertEquals("the controls show on start", View.VISIBLE, page.getView().findViewById(R.id.controlsView).getVisibility());

        View rattle = page.getView().findViewById(R.id.rattleView);
        // The cast below only works if the rattle view itself implements SensorEventListener;
        // otherwise it throws ClassCastException instead of failing the assertion.
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        assertTrue("still listening for shakes once the carousel settled",
                shadowOf(sensors).hasListener((SensorEventListener) rattle));
        // A consumed DOWN means a ball was hit at that point, so the assertion message names the
        // expected ball position.
        assertTrue("a ball lies at (150, 70)", touch(rattle, MotionEvent.ACTION_DOWN, 150, 70));
        // Two MOVE steps carry the ball from (150, 70) through (200, 160) to (250, 250), where the
        // UP also lands, so the ball should rest under the last finger position.
        touch(rattle, MotionEvent.ACTION_MOVE, 200, 160);
        touch(rattle, MotionEvent.ACTION_MOVE, 250, 250);
        touch(rattle, MotionEvent.ACTION_UP, 250, 250);
        // A DOWN that is not consumed shows nothing lies at the old spot any more; the UP after
        // the next DOWN ends that second touch so no gesture is left open.
        assertFalse("the ball left (150, 70)", touch(rattle, MotionEvent.ACTION_DOWN, 150, 70));
        assertTrue("the ball is under the finger", touch(rattle, MotionEvent.ACTION_DOWN, 250, 250));
        touch(rattle, MotionEvent.ACTION_UP, 250, 250);

        // A non-animated switch to another tag leaves the rattle page, which must undo the
        // full-screen hiding of the header.
        footer.selectTag("tips", false);
        idle(500);
        assertFalse("header restored", header.isHidden());
    }
}
