/*
 * Both tests start the app through AppLauncher and then check how a refused licence check
 * surfaces. The first calls checkAccess directly and reads the state both from the callback and
 * from getPolicyState. The second expects the launched MainActivity to be finishing already. It
 * then brings up a fresh MainActivity over a playing engine and expects the engine stopped, the
 * activity finishing and a VIEW intent for the app's store page.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/** The licence server refuses (stand-in), so the app disables itself. */
@RunWith(RobolectricTestRunner.class)
public class LicenceRefusalTest {

    /** The refusal reaches LicenseHelper's callback (as BabyApp set it up) as policy state 561. */
    @Test
    public void refusalReachesCallbackAsState561() {
        AppLauncher.launch();
        LicenseHelper helper = LicenseHelper.sharedInstance(RuntimeEnvironment.getApplication());
        final int[] heard = {0};
        // The callback writes into a one-element array because a lambda can only capture
        // effectively final locals; 0 stays there if the callback never runs.
        helper.checkAccess(state -> heard[0] = state);
        // Idling the main looper lets a callback posted there be delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(561, heard[0]);
        assertEquals(561, helper.getPolicyState());
    }

    /** Playback stops, MainActivity opens the licensing page and finishes. */
    @Test
    public void refusedLicenceStopsPlaybackAndFinishesMain() {
        MainActivity first = AppLauncher.launch().get();
        assertTrue(first.isFinishing());

        // Behind the check: play a sound, then the main screen comes back to the front.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(first);
        engine.playSound();
        assertTrue(engine.isPlaying());

        // Building a second MainActivity from the first one's intent plays the main screen coming
        // back to the front; the refusal must stop the engine during this setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup().get();
        assertFalse(engine.isPlaying());
        assertTrue(main.isFinishing());
        Intent page = shadowOf(main).getNextStartedActivity();
        assertNotNull(page);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), page.getDataString());
    }
}
