/*
 * Drives the sleep timer and the event scheduler from end to end, through MainActivity, the
 * WhiteNoiseEngine singleton and Robolectric's shadow AlarmManager. freshEngine rebuilds the
 * engine before each test so that nothing from earlier tests in the same JVM carries over. The
 * first test sets interval and clock timers with the TimePicker and toggle button, then watches
 * the countdown, the fade and the stop. The second saves a daily event and restarts the engine,
 * which reads the event back from timers.plist. It then shuts everything down and hands the
 * scheduled alarm's intent to the receiver class the manifest names. The helpers read the shadow
 * alarms, the saved timers file and the current content fragment.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import app.fragments.TimerFragment;

import baby.AppSessionHelper;

import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.EventReceiver;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Sleep timer, events and alarms. Event and EventScheduler work on the wall clock
 * (Calendar, java.util.Timer), so the tests wait for real time where an event must come due:
 * clock-mode events at the start of the next minute, at most 65 s away.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest {

    /**
     * The application of the current test, set in freshEngine before each test; alarms(),
     * timersFile() and the engine restarts all go through it.
     */
    private Context app;

    @Before
    public void freshEngine() {
        // The engine is a process-wide singleton that outlives Robolectric's per-test application:
        // it is built again for this test's application, as BabyApp.onCreate builds it.
        app = RuntimeEnvironment.getApplication();
        // This may be an engine built for an earlier test's application, since sharedInstance
        // hands back whatever instance exists.
        WhiteNoiseEngine old = WhiteNoiseEngine.sharedInstance(app);
        // The wait result is ignored: destroy runs once the old engine reports itself initialized,
        // or after 60 s in any case.
        AppLauncher.idleUntil(old::isInitialized, 60000);
        old.destroy();
        // Only after destroy does sharedInstance build a fresh engine, bound to this test's
        // application.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        // Animations off and stats tracking level 1 are set on the new engine before any activity
        // is launched.
        engine.setUseAnimations(false);
        engine.getStatsEngine().setTrackingLevel(1);
    }

    @Test
    public void sleepTimerCountsDownCancelsFadesOutAndStops() {
        // A click on listIcon starts playback, and the test waits up to 5 s for it; the sleep
        // timer has to stop this sound later.
        MainActivity main = AppLauncher.launch().get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        main.findViewById(R.id.listIcon).performClick();
        assertTrue(AppLauncher.idleUntil(engine::isPlaying, 5000));

        // The status bar clock opens the timer page.
        main.findViewById(R.id.clockText).performClick();
        // The page switch is posted rather than done at once, so the content slot is polled until
        // it holds a TimerFragment.
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof TimerFragment, 5000));
        // These views are looked up once and reused for the rest of the test, which holds only
        // while the same TimerFragment stays on screen.
        View page = page(main).getView();
        TextView countdown = page.findViewById(R.id.countdownText);
        TextView statusClock = main.findViewById(R.id.clockText);
        View toggle = page.findViewById(R.id.toggleButton);
        assertTrue("the Start Timer button keeps its height", toggle.getHeight() >= toggle.getMinimumHeight());

        // Interval mode: 1 h 30 min from now, shown on the page and in the status bar, with the
        // alarm set; cancelling removes the event and its alarms.
        TimePicker picker = page.findViewById(R.id.timePicker);
        picker.setHour(1);
        picker.setMinute(30);
        page.findViewById(R.id.toggleButton).performClick();
        // Idling the main looper runs the posted countdown updates and the alarm scheduling before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The prefix leaves the last seconds digit free, so any display from 01:30:00 to 01:30:09
        // passes.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("01:30:0"));
        assertTrue(statusClock.getText().toString(), statusClock.getText().toString().startsWith("01:30:0"));
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        // A second click on the same toggle cancels the running timer.
        page.findViewById(R.id.toggleButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSessionHelper.hasSoundStopEvent(main));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(View.VISIBLE, picker.getVisibility());

        // Clock mode: the sound fades out before the set time and stops at it.
        page.findViewById(R.id.clockButton).performClick();
        // Clock mode takes a wall-clock hour and minute, so the target is the next whole minute, 5
        // to 65 s ahead.
        Calendar at = nextMinute();
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        page.findViewById(R.id.toggleButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("00:00:"));
        // This is polled only 5 s after the start, so the fade must begin well before the stop
        // time.
        assertTrue(AppLauncher.idleUntil(() -> engine.getAudioEngine().getFadeFactor() < 1.0f, 5000));
        // 90 s covers the at most 65 s until the set minute, with a margin for the stop itself.
        assertTrue(AppLauncher.idleUntil(() -> !engine.isPlaying(), 90000));
        // Once the sound has stopped, the stop event is taken out of the session as well.
        assertTrue(AppLauncher.idleUntil(() -> !AppSessionHelper.hasSoundStopEvent(main), 5000));
        assertTrue(AppLauncher.idleUntil(() -> picker.getVisibility() == View.VISIBLE, 3000));
    }

    @Test
    public void repeatingEventSavedReadBackAndFiredThroughEventReceiver() throws Exception {
        ActivityController<MainActivity> controller = AppLauncher.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(controller.get());

        // A daily event that plays the second sound at the next minute, saved to timers.plist.
        SoundScene scene = engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES).get(1);
        Calendar at = nextMinute();
        Event event = new Event(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), "Lullaby", 1, 0, 0);
        event.setRepeatSchedule(0x7f);
        event.setAddToScheduler(true);
        event.getEventExtras().put("eventAction", WhiteNoiseEngine.EVENT_ACTION_SOUND);
        event.getEventExtras().put("eventFade", 0);
        event.getEventExtras().put("eventSoundId", scene.getUUID());
        engine.addEvent(event);
        // addEvent saves in the background, so the file is polled until the event's UUID shows up.
        // A file that is missing or unreadable reads as "" and keeps the loop going.
        assertTrue(AppLauncher.idleUntil(() -> timersFile().contains(event.getUUID()), 5000));

        // The app starts again: the new engine reads the event back and sets its alarm for
        // EventReceiver.
        engine.destroy();
        // This new engine has to build its event list only from timers.plist, because the old one
        // was destroyed.
        WhiteNoiseEngine restarted = WhiteNoiseEngine.sharedInstance(app);
        assertTrue(AppLauncher.idleUntil(restarted::isInitialized, 30000));
        assertNotNull(restarted.getTimerEvent(event.getUUID()));
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // A 1000 ms tolerance allows for the scheduler storing the time with a different rounding
        // than the Calendar.
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs(), 1000);
        // The intent as the alarm holds it now (the system hands the receiver a copy).
        Intent fired = new Intent(shadowOf(alarm.operation).getSavedIntent());
        // The action must match the one EventReceiver is registered for, or the receiver would
        // ignore the broadcast.
        assertEquals(EventReceiver.getIntentActionName(app), fired.getAction());

        // The app has gone when the time comes, its in-process timer with it. The system delivers
        // the alarm to the receiver the manifest names; EventReceiver starts the engine, waits
        // until it is ready and plays the scene, and the daily event stays set for the next day.
        controller.pause().stop().destroy();
        // Idling here runs the teardown work that the activity's destroy posted.
        shadowOf(Looper.getMainLooper()).idle();
        restarted.destroy();
        // Nothing of the app runs meanwhile: the main looper is left alone (screens of earlier
        // tests in this JVM would otherwise rebuild the engine for their own application).
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()));
        // The receiver class is resolved from the intent's component through the package manager
        // and built by reflection, then onReceive is called directly, as the system delivery would
        // call it.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(fired.getComponent(), 0);
        ((BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance()).onReceive(app, fired);
        // sharedInstance now returns the engine that the receiver started.
        WhiteNoiseEngine woken = WhiteNoiseEngine.sharedInstance(app);
        assertTrue(AppLauncher.idleUntil(woken::isPlaying, 30000));
        assertEquals(scene.getUUID(), woken.getActiveScene().getUUID());
        Event again = woken.getTimerEvent(event.getUUID());
        // The event should be re-armed: running again and not marked as triggered.
        assertTrue(AppLauncher.idleUntil(() -> again.isRunning() && !again.hasTriggered(), 5000));
        // 24 * 3600 * 1000 = 86 400 000 ms, so tomorrow is exactly one day after the first firing
        // time.
        long tomorrow = at.getTimeInMillis() + 24 * 3600 * 1000L;
        assertEquals(tomorrow, again.getFireDateMillis(), 1000);
        assertTrue(hasAlarmAt(tomorrow));
    }

    private ShadowAlarmManager alarms() {
        // The shadow lists every alarm the app has set or cancelled on its AlarmManager, so the
        // tests can inspect them without waiting for the system.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Looks for a scheduled alarm within 1000 ms of time on either side; with no alarms scheduled
     * it returns false.
     */
    private boolean hasAlarmAt(long time) {
        List<ScheduledAlarm> list = alarms().getScheduledAlarms();
        for (ScheduledAlarm alarm : list) {
            if (Math.abs(alarm.getTriggerAtMs() - time) < 1000) {
                return true;
            }
        }
        return false;
    }

    private String timersFile() {
        // Any failure, including a file that was never written, gives "", which callers read as
        // "not saved yet".
        try (FileInputStream in = app.openFileInput("timers.plist")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The start of the next minute on the wall clock, at least 5 s away. */
    private static Calendar nextMinute() {
        // Adding 5 s and then 1 min and flooring to the minute gives a target 5 to 65 s ahead. For
        // example, 12:00:20 becomes 12:01:25 and then 12:01:00, which is 40 s away; 12:00:56 gives
        // 12:02:00, which is 64 s away.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 5);
        at.add(Calendar.MINUTE, 1);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }

    private static Fragment page(MainActivity main) {
        // Returns null when the slot is empty; the instanceof check in the first test treats that
        // as "not there yet".
        return main.getFragmentManager().findFragmentById(R.id.contentFragment);
    }
}
