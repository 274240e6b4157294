/*
 * Launches the app, switches the footer carousel to its home tag and checks both the content slot
 * and the header. The content fragment must be a HomeFragment with its homeLayout present. The
 * header's title switcher must show "Home" in one of its two child views.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zenvira.whitenoise.baby.fragments.FooterFragment;

import app.fragments.HomeFragment;

/** The home tag of the footer carousel shows the home page under the header title "Home". */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @Test
    public void homeTagShowsTheHomePage() {
        MainActivity main = AppLauncher.launch().get();
        FooterFragment footer = (FooterFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFooter);
        footer.selectTag("home", false);
        // The 1000 ms of virtual time gives the tag switch and any title animation time to finish
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        Fragment page = main.getFragmentManager().findFragmentById(R.id.contentFragment);
        assertTrue(page instanceof HomeFragment);
        assertNotNull(page.getView().findViewById(R.id.homeLayout));
        TextSwitcher title = main.getFragmentManager().findFragmentById(R.id.fragmentHeader).getView().findViewById(R.id.titleSwitcher);
        // Robolectric's ViewAnimator shadow keeps its own displayed index, so the TextSwitcher's
        // new text is looked for in either of its two views.
        String shown = ((TextView) title.getChildAt(0)).getText() + "|" + ((TextView) title.getChildAt(1)).getText();
        // The joined text, such as "Home|", is also the failure message, so a failing run shows
        // what both views held.
        assertTrue(shown, shown.contains("Home"));
    }
}
