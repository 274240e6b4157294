/*
 * Checks the status bar of the main screen, one control after another. The clock shows the time,
 * or the sleep-timer countdown once a timer is set. The timer icon reopens the timer page, and the
 * mode icon shows the baby-mode notice. The share icon starts a chooser with the active sound, and
 * the theme icon flips app_theme and restarts the screen. The steps depend on each other: the
 * timer page left open is the page the restarted activity must show.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.fragments.SoundListFragment;
import app.fragments.TimerFragment;

import baby.ThemeHelper;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The status bar's clock, timer icon, baby-mode notice, share and theme toggle. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarJobsTest {

    @Test
    public void clockTimerIconBabyModeShareAndThemeToggle() {
        MainActivity main = AppLauncher.launch().get();
        // Waits until the content slot holds the sound list before the status bar is read.
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof SoundListFragment, 10000));
        TextView clock = main.findViewById(R.id.clockText);
        View timerIcon = main.findViewById(R.id.timerIcon);

        // The clock shows the time of day (12-hour by default).
        long now = System.currentTimeMillis();
        // Accepts the current or the previous minute, in case the minute rolled over after the
        // clock was set, e.g. clock set at 9:59 while now is 10:00.
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
        String shown = clock.getText().toString();
        assertTrue(shown, shown.equals(format.format(new Date(now))) || shown.equals(format.format(new Date(now - 60000))));
        assertEquals(View.GONE, timerIcon.getVisibility());

        // With a sleep timer set from the timer page (opened by the clock), the status bar shows
        // the timer icon and the countdown; the icon opens the timer page again.
        clock.performClick();
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof TimerFragment, 5000));
        // The toggle on the timer page sets a timer; going back returns to the sound list with the
        // icon shown.
        page(main).getView().findViewById(R.id.toggleButton).performClick();
        main.onBackPressed();
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof SoundListFragment, 5000));
        assertEquals(View.VISIBLE, timerIcon.getVisibility());
        // The prefix matches countdowns from 00:20:00 to 00:20:09.
        assertTrue(clock.getText().toString(), clock.getText().toString().startsWith("00:20:0"));
        timerIcon.performClick();
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof TimerFragment, 5000));

        // The baby-mode icon explains the baby mode setting.
        main.findViewById(R.id.modeIcon).performClick();
        // The latest alert dialog is taken to be the notice; it is dismissed so it does not cover
        // later checks.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(main.getString(R.string.baby_mode_setting_warning_title), shadowOf(notice).getTitle().toString());
        notice.dismiss();

        // Share offers the share message for the active sound.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what was started before (the licensing page)
        }
        // The options icon here starts a share chooser, and the queue was drained just before so
        // this start is the next one.
        main.findViewById(R.id.optionsIcon).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String label = WhiteNoiseEngine.sharedInstance(main).getActiveScene().getLabel();
        // The share text must contain the active scene's label.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(label));

        // The theme toggle flips app_theme from light to dark and restarts the screen in the dark
        // theme on the same page.
        boolean wasDark = ThemeHelper.isDarkTheme();
        // wasDark is read before the click; the expected stored value is "1" after dark and "0"
        // after light.
        main.findViewById(R.id.styleIcon).performClick();
        assertEquals(wasDark ? "1" : "0", Utils.getDefaultSharedPreferences(main).getString("app_theme", null));
        // The toggle finishes this activity and records a restart intent; building a new
        // MainActivity from that intent stands for the restart.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertNotNull(restart);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The restarted screen must open on the timer page, the page last shown before the toggle.
        assertTrue(AppLauncher.idleUntil(() -> page(restarted) instanceof TimerFragment, 10000));
        TypedValue background = new TypedValue();
        restarted.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        // The resolved window background must be the colour resource of the theme opposite the one
        // before the click.
        assertEquals(wasDark ? R.color.theme_background_color_light : R.color.theme_background_color_dark, background.resourceId);
    }

    private static Fragment page(MainActivity main) {
        // Returns whatever fragment holds the shared content slot; the waits above compare its
        // type.
        return main.getFragmentManager().findFragmentById(R.id.contentFragment);
    }
}
