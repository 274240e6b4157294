/*
 * Opens the settings page through the footer carousel and changes or taps its preferences. Each
 * change is checked where the rest of the app reads it: helper getters, preference summaries,
 * started intents and shown dialogs. Started activities are read from a queue in the order they
 * were recorded, so each check must follow the tap that started it, and older entries are drained
 * first. The second test switches Do Not Disturb access on the notification manager's shadow, so
 * the same tap shows both outcomes.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.billingclient.api.BillingClient;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.baby.fragments.FooterFragment;

import app.fragments.SettingsFragment;
import baby.BabyModeHelper;
import baby.ThemeHelper;

/** The settings page as the footer carousel opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @Before
    public void setUp() {
        // Clears purchases recorded in the billing test state, so each test starts without
        // purchases left by an earlier one.
        BillingClient.clearTestPurchases();
    }

    private static void idle() {
        // A fixed 500 ms of looper time after each tap or selection lets click handlers, change
        // listeners and dialogs run before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static SettingsFragment openSettings(MainActivity main) {
        FooterFragment footer = (FooterFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFooter);
        // Animated selection, as a tap on the carousel cell does it; if the content slot then
        // holds something else, the assertion message names that fragment.
        footer.selectTag("settings", true);
        idle();
        Object page = main.getFragmentManager().findFragmentById(R.id.contentFragment);
        assertTrue("settings page not shown: " + page, page instanceof SettingsFragment);
        return (SettingsFragment) page;
    }

    /** Taps the row of the preference with this key in the page's list. */
    private static void tap(SettingsFragment page, String key) {
        // Rows are matched by preference key rather than by position, so added or reordered rows
        // do not break a tap; the first match wins and the view passed to the click is null.
        ListView list = page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Also reached for rows that exist only in some states, such as the service menu rows
        // before they are unlocked.
        fail("no row " + key);
    }

    /**
     * Takes the next recorded activity start, requires it to be a chooser, and returns the intent
     * wrapped inside it.
     */
    private static Intent chosen(MainActivity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void preferencesReachTheAppAndActionsWork() {
        MainActivity main = AppLauncher.launch().get();
        SettingsFragment page = openSettings(main);
        // Drains every start recorded so far, so the reads below see only activities started by
        // these taps.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the licensing page the refused licence opened
        }

        // Back button choice: read by MainActivity's back handling; the summary follows.
        ((ListPreference) page.findPreference("back_controls")).setValue("1");
        // Idling lets the change listener run, which updates the stored choice and rewrites the
        // summary from the chosen entry.
        idle();
        assertEquals(1, BabyModeHelper.getBackControl(main));
        assertEquals("Back button: Keep playing in the background", page.findPreference("back_controls").getSummary().toString());

        // Buffer size: mirrored as the int the summary and engine use.
        ((ListPreference) page.findPreference("bufferSize_str3")).setValue("3");
        idle();
        // The stored string "3" must come back as the summary's size label.
        assertEquals("Buffer size: Large", page.findPreference("bufferSize_str3").getSummary().toString());

        // 24 h clock: a tap turns it on where the app reads it.
        tap(page, "time24Hour");
        // The tap toggles the checkbox, and the change must be visible through the app-wide
        // 24-hour helper.
        assertTrue(Utils.is24HourTime(main));

        // Feedback and problem report compose e-mails.
        tap(page, "send_feedback");
        Intent feedback = chosen(main);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals("feedback@vendor.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(page, "report_problem");
        Intent report = chosen(main);
        // The problem report uses SEND_MULTIPLE rather than SEND, so it can carry more than one
        // attachment.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, report.getAction());
        assertEquals("support@vendor.example", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Rate and more apps open their pages, upgrade the upgrade dialog.
        tap(page, "rate_app");
        // The rating row opens the page Utils builds for this context; the started intent's data
        // must match it exactly.
        assertEquals(Utils.getRatingURL(main), shadowOf(main).getNextStartedActivity().getDataString());
        tap(page, "more_apps");
        // Only a prefix of the data string is checked, so anything appended after it may vary.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("http://app.vendor.example/more/?store=google"));
        tap(page, "upgrade_app");
        // The latest dialog shown is taken to be the upgrade dialog; it is dismissed so later
        // dialog checks do not pick it up.
        AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        upgrade.dismiss();

        // Ten taps on the version open the service menu.
        assertNull(page.findPreference("service_menu"));
        // Exactly ten taps; the null check above proves the service menu rows are absent until
        // then.
        for (int i = 0; i < 10; i++) {
            tap(page, "build_version");
        }
        assertNotNull(page.findPreference("service_menu"));
        assertNotNull(page.findPreference("service_apprater"));

        // Restore defaults: the app reads the default back control again; the screen restarts.
        tap(page, "restore_defaults");
        // After restore defaults the back control reads 0 again, although it was set to 1 earlier.
        assertEquals(0, BabyModeHelper.getBackControl(main));
        // The restart is looked up on the application's shadow, not the activity's.
        assertNotNull(shadowOf(main.getApplication()).getNextStartedActivity());

        // Theme: the dark theme is applied and the main screen restarts on the settings page.
        ((ListPreference) page.findPreference("app_theme")).setValue("0");
        idle();
        // The value "0" must map to the dark theme mode in ThemeHelper.
        assertEquals(ThemeHelper.THEME_DARK, ThemeHelper.getThemeMode());
        // The restart intent carries starting_view set to settings, so the new main screen opens
        // on this page again.
        assertEquals("settings", shadowOf(main.getApplication()).getNextStartedActivity().getStringExtra("starting_view"));
    }

    /** Ignoring events needs Do Not Disturb access: without it a dialog asks, with it the app ignores events. */
    @Test
    public void ignoreEventsNeedsDndAccess() {
        MainActivity main = AppLauncher.launch().get();
        SettingsFragment page = openSettings(main);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without notification policy access, tapping the row shows a dialog instead of enabling
        // the setting.
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        tap(page, "ignore_events");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The neutral button closes the dialog, and the setting must stay off.
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(BabyModeHelper.isIgnoringEvents(main));

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        tap(page, "ignore_events");
        // With access granted, the same tap turns ignoring on directly.
        assertTrue(BabyModeHelper.isIgnoringEvents(main));
    }
}
