/*
 * Drives the baby monitor end to end under Robolectric. A shadow AudioRecord source feeds a square
 * wave whose amplitude each test sets, and the monitor page is reached through the footer
 * carousel. The service start that the record button asks for is run by hand as a
 * ServiceController. Tests then wait, on looper or real time, for the white-noise engine to play
 * or for an event with action 4 to appear. The shared singletons and the shadow source are reset
 * before and after each test, so tests do not see each other's state.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowService;

import com.zenvira.monitor.MonitorService;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.baby.fragments.FooterFragment;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import app.fragments.MonitorFragment;
import baby.AppSessionHelper;
import obvera.AudioMonitor;
import obvera.AudioRecorder;

/** The baby monitor page, its foreground service and the 3 s rule, fed through Robolectric's AudioRecord. */
@RunWith(RobolectricTestRunner.class)
public class MonitorPageTest {

    /** Amplitude of the square wave the microphone hears; RMS / 15000 is the monitor's level. */
    private static volatile short amplitude;

    /**
     * Set in setUp, and read in the tests and helpers that need the application.
     */
    private Application app;
    /**
     * Set only by tests that start the monitor; tearDown destroys it when it is not null.
     */
    private ServiceController<MonitorService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The field is static and outlives each test, so every test starts with silence.
        amplitude = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Even indices get +amplitude and odd ones -amplitude, so the RMS equals the
                    // amplitude: 12000 gives 12000 / 15000 = 0.8.
                    data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                try {
                    // The pause keeps the read loop from spinning and spreads the samples over
                    // real time, which the 3 s rule measures.
                    Thread.sleep(5); // a microphone delivers at its own pace
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, so a thread that is being stopped still sees
                    // the interrupt.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Both the microphone feature and the RECORD_AUDIO grant are needed for the app to treat
        // recording as possible.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Clears stored events so that findEventByAction only finds events raised by the current
        // test.
        WhiteNoiseEngine.sharedInstance(app).removeAllEvents();
    }

    @After
    public void tearDown() {
        // Tests that never started the monitor leave the service null.
        if (service != null) service.destroy();
        AudioMonitor.getInstance(app).stop();
        WhiteNoiseEngine.sharedInstance(app).stopSound();
        WhiteNoiseEngine.sharedInstance(app).removeAllEvents();
        ShadowAudioRecord.clearSource();
    }

    private static void idle(long ms) {
        // Advances the looper's simulated clock, which is enough for UI work but not for the
        // wall-clock rule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the looper for the given real time: the 3 s rule counts on the wall clock. */
    private static void listen(long ms) {
        // The condition is never true, so this runs the looper for the whole ms of real time.
        AppLauncher.idleUntil(() -> false, ms);
    }

    /** Launches the app, selects the monitor tag in the footer carousel and returns the page shown. */
    private static MonitorFragment showMonitorPage() {
        MainActivity main = AppLauncher.launch().get();
        FooterFragment footer = (FooterFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFooter);
        footer.selectTag("monitor", true);
        // Gives the page-switch transaction time to commit before the content fragment is looked
        // up.
        idle(500);
        return (MonitorFragment) main.getFragmentManager().findFragmentById(R.id.contentFragment);
    }

    /** Taps the record button and runs the MonitorService start it asked for, as the system would. */
    private ServiceController<MonitorService> startMonitor(MonitorFragment page) {
        page.getView().findViewById(R.id.recordButton).performClick();
        Intent started;
        // Drains the queue of started services and skips any intent that is not for
        // MonitorService.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (MonitorService.class.getName().equals(started.getComponent().getClassName())) {
                // create() followed by startCommand with flags 0 and start id 1 stands for the
                // system's handling of the start.
                ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1);
                idle(200);
                return service;
            }
        }
        throw new AssertionError("the monitor service was not started");
    }

    @Test
    public void loudInputForThreeSecondsRestartsTheSound() throws Exception {
        MonitorFragment page = showMonitorPage();
        View record = page.getView().findViewById(R.id.recordButton);
        ((ScrollView) page.getView()).fullScroll(View.FOCUS_DOWN);
        idle(500);
        Rect shown = new Rect();
        assertTrue("the Start button scrolls into view", record.getGlobalVisibleRect(shown) && shown.height() == record.getHeight());
        service = startMonitor(page);

        ShadowService shadowService = shadowOf(service.get());
        Notification notification = shadowService.getLastForegroundNotification();
        // The service must have gone to the foreground with notification id 1001, and its first
        // action is the Stop button.
        assertEquals(1001, shadowService.getLastForegroundNotificationId());
        assertEquals("Stop", notification.actions[0].title.toString());
        TextView status = page.getView().findViewById(R.id.statusText);
        // The status text reports recording with the "5 minutes" argument.
        assertEquals(app.getString(R.string.baby_recording_state, "5 minutes"), status.getText().toString());

        // amplitude 12000 gives a level of 0.8, above the default 0.5, so the loud stretch counts
        // from here.
        amplitude = 12000; // level 0.8, over the default sensitivity 0.5
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        // Allows up to 10 s of looper time for 3 s of continuous noise to restart the sound.
        assertTrue("the sound restarted", AppLauncher.idleUntil(engine::isPlaying, 10000));
        assertTrue(AudioMonitor.getInstance(app).isMonitoring());
        assertFalse(shadowService.isStoppedBySelf());

        // Firing the Stop action's PendingIntent should stop the monitor and make the service stop
        // itself.
        notification.actions[0].actionIntent.send();
        idle(200);
        assertFalse(AudioMonitor.getInstance(app).isMonitoring());
        assertTrue(shadowService.isStoppedBySelf());
    }

    @Test
    public void theThreeSecondsStartAgainWhenTheLevelDrops() {
        service = startMonitor(showMonitorPage());
        amplitude = 12000;
        // 2 s loud, 0.3 s quiet, then 2 s loud again: neither stretch reaches 3 s, so no event may
        // exist yet.
        listen(2000);
        amplitude = 0;
        listen(300);
        amplitude = 12000;
        listen(2000);
        assertNull("no restart before 3 s of continuous noise", AppSessionHelper.findEventByAction(app, 4));
        // The second loud stretch passes 3 s within at most another 3 s.
        assertTrue(AppLauncher.idleUntil(() -> AppSessionHelper.findEventByAction(app, 4) != null, 3000));
    }

    @Test
    public void loudInputWithEverySoundDeletedStillSchedulesTheRestart() {
        MonitorFragment page = showMonitorPage();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        String list = engine.getActiveList();
        // Copies the list first, because removing scenes would otherwise change the list being
        // iterated.
        List<SoundScene> deleted = new ArrayList<>(engine.getScenesForList(list));
        for (SoundScene scene : deleted) {
            engine.removeSceneFromList(scene, list);
        }
        try {
            service = startMonitor(page);
            amplitude = 12000;
            assertTrue(AppLauncher.idleUntil(() -> AppSessionHelper.findEventByAction(app, 4) != null, 8000));
        } finally {
            // Puts the scenes back even when the assertion fails, since the engine is shared with
            // later tests.
            for (SoundScene scene : deleted) {
                engine.addScene(scene, list);
            }
        }
    }

    @Test
    public void aRecordingWhoseWavCannotBeWrittenKeepsItsRawData() throws Exception {
        AudioRecorder recorder = new AudioRecorder(app);
        // The folder does not exist, so writing the WAV fails.
        recorder.setOutputPath(new File(app.getCacheDir(), "no-such-folder/night.wav").getPath());
        amplitude = 1000;
        recorder.startRecording();
        // 200 ms of recording at amplitude 1000 writes non-zero samples to the raw file.
        Thread.sleep(200);
        recorder.stopRecording();
        // The raw temporary file sits under the app's folder in external storage, not in
        // getCacheDir().
        File raw = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/cache/record_temp.raw");
        assertTrue("the raw recording is kept when the WAV copy fails", raw.length() > 0);
    }
}
