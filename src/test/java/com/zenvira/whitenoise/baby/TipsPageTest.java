/*
 * Opens the tips page through the footer fragment, then checks the title and text shown by the
 * stepper and the two tabs against the first entries of the bundled tip files.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zenvira.whitenoise.baby.fragments.FooterFragment;

/** The tips page shows the tips of assets sleeping.txt and safety.txt. */
@RunWith(RobolectricTestRunner.class)
public class TipsPageTest {

    @Test
    public void tabsAndStepperShowTheTipTexts() {
        MainActivity main = AppLauncher.launch().get();
        FooterFragment footer = (FooterFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFooter);
        footer.selectTag("tips", false);
        // idleFor also moves the looper's clock ahead by 500 ms, so delayed page-switch work runs
        // as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View page = main.getFragmentManager().findFragmentById(R.id.contentFragment).getView();
        TextView tip = page.findViewById(R.id.tipText);
        TextView title = page.findViewById(R.id.stepperValueLabel);

        // The tip text is loaded after the page appears, so it is polled until it is non-empty.
        assertTrue(AppLauncher.idleUntil(() -> tip.getText().length() > 0, 5000));
        assertEquals("Keep a routine", title.getText().toString());
        // An exact match, including the line breaks and the "- " bullet lines that the tip file's
        // formatting produces.
        assertEquals("A calm, repeated bedtime routine helps your baby know that sleep is coming.\n"
                + "- Bath, feed, song, bed\n- Same order every night", tip.getText().toString());

        // The stepper updates at once on the click, so no idling is needed before the check.
        page.findViewById(R.id.stepperNextButton).performClick();
        assertEquals("Use steady sound", title.getText().toString());
        assertTrue(tip.getText().toString().startsWith("A soft, even sound such as white noise"));

        page.findViewById(R.id.safetyTab).performClick();
        // Switching tabs loads the other file, so the new text is polled before the title is
        // checked.
        assertTrue(AppLauncher.idleUntil(() -> tip.getText().toString().startsWith("Always put your baby on their back"), 5000));
        assertEquals("Back to sleep", title.getText().toString());
    }
}
