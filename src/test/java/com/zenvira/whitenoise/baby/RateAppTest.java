/*
 * Drives the app-rating prompt end to end. Remote config lowers the rater's day and event
 * thresholds to 1, and the test checks that launching MainActivity starts RatingFragmentActivity.
 * rate() then replays that intent in a new rating activity, sets the stars, presses the action
 * button and returns the activity it started. setUp clears the static state (remote config, rater
 * counters, the isShowing flag) so a prompt from an earlier test cannot block this one.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenvira.library.AppRater;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.RatingFragmentActivity;

/**
 * With the rater's days/events from remote config reached, the launch opens
 * RatingFragmentActivity; 4-5 stars open the store page, fewer compose feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    @Before
    public void setUp() {
        FirebaseRemoteConfig.getInstance().clearTestValues();
        // Clears the rater's stored counts so the thresholds below are counted from zero.
        AppRater.sharedInstance(RuntimeEnvironment.getApplication()).reset();
        // A static flag left true by an earlier run would otherwise make the launch skip the
        // prompt.
        RatingFragmentActivity.isShowing = false;
    }

    /** Rates with the given stars and taps the action button; returns the intent it started. */
    private static Intent rate(Intent ratingIntent, int stars) {
        // setup() runs create, start and resume, so the views and fragment exist before the
        // lookups.
        Activity rating = Robolectric.buildActivity(RatingFragmentActivity.class, ratingIntent).setup().get();
        TextSwitcher title = rating.findViewById(com.zenvira.library.R.id.TitleSwitcher);
        assertEquals("Enjoying Baby White Noise?", ((TextView) title.getCurrentView()).getText().toString());
        RatingBar bar = rating.findViewById(com.zenvira.library.R.id.RatingBar);
        // The stars are set before the button is pressed, because the press reads the rating to
        // choose between the store and feedback.
        bar.setRating(stars);
        rating.findViewById(com.zenvira.library.R.id.ActionButton).performClick();
        assertTrue(rating.isFinishing());
        // Returns the first activity the button started, or null if none.
        return shadowOf(rating).getNextStartedActivity();
    }

    @Test
    public void launchOpensRaterAndStarsChooseStoreOrFeedback() {
        FirebaseRemoteConfig.getInstance().setTestValue("apprater_days", "1");
        FirebaseRemoteConfig.getInstance().setTestValue("apprater_events", "1");
        MainActivity main = AppLauncher.launch().get();
        // Half a second lets the launch's posted rater check run and start the rating activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        AppRater rater = AppRater.sharedInstance(main);
        assertEquals(1, rater.daysRequired());
        assertEquals(1, rater.eventsRequired());
        Intent ratingIntent = null;
        // Keeps the last matching start and ignores every other activity the launch opened.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && RatingFragmentActivity.class.getName().equals(i.getComponent().getClassName())) {
                ratingIntent = i;
            }
        }
        assertNotNull("the launch did not open the rating activity", ratingIntent);

        // Five stars give ACTION_VIEW on the store rating URL from Utils.getRatingURL.
        Intent store = rate(ratingIntent, 5);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Utils.getRatingURL(main), store.getDataString());

        // Turning the device while the prompt shows keeps one prompt, and its action still closes it.
        RatingFragmentActivity turned = Robolectric.buildActivity(RatingFragmentActivity.class, ratingIntent).setup().recreate().get();
        // recreate() replays a configuration change. Exactly one fragment afterwards shows that
        // the prompt was restored, not added a second time.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
        turned.findViewById(com.zenvira.library.R.id.ActionButton).performClick();
        assertTrue(turned.isFinishing());

        // Two stars give a chooser that wraps an ACTION_SEND feedback mail.
        Intent chooser = rate(ratingIntent, 2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body carries the chosen rating, so two stars appear as "Rating: 2 Stars".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Rating: 2 Stars"));
    }
}
