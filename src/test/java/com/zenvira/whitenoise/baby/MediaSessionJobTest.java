/*
 * Drives BabyMediaService the way the system would. Actions are sent through SimpleServiceUtils,
 * which records service start requests. deliverStarts hands each recorded BabyMediaService start
 * to one created ServiceController, giving each a higher start id. The test checks play, next,
 * previous, pause and stop against the shared WhiteNoiseEngine and the notification with id 1000.
 * It then does the same through SimpleRemoteControlReceiver, first with a package-prefixed action
 * and then with a media-button key event. setUp clears saved engine settings and tearDown destroys
 * the engine, so the active index starts at 0 as the first assertion expects.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/** Media actions to BabyMediaService, media buttons through SimpleRemoteControlReceiver, the media notification. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionJobTest {

    private ServiceController<BabyMediaService> service;
    /**
     * Counts start ids across all startCommand calls, so each delivered start gets a new one as
     * the system would give.
     */
    private int startId;

    @Before
    public void setUp() {
        AppLauncher.resetEngineSettings();
    }

    @After
    public void tearDown() {
        WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication()).destroy();
    }

    /** Hands every start request made so far to the running service, as Android would. */
    private void deliverStarts() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Starts aimed at other services are read and dropped, since getNextStartedService
        // consumes each recorded start.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (BabyMediaService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Idling afterwards runs work the service posted before the test reads engine or
        // notification state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // The action is the package name followed by the bare action, for example the package plus
        // ".ACTION_PLAY".
        SimpleServiceUtils.sendAction(app, app.getPackageName() + "." + action, true);
        deliverStarts();
    }

    private static String notificationTitle(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing notification fails here with a clear assertion rather than with a
        // NullPointerException on the extras below.
        Notification notification = shadowOf(nm).getNotification(1000);
        assertNotNull(notification);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void mediaActionsAndButtonsDriveTheEngine() {
        MainActivity main = AppLauncher.launch().get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        // Starts recorded during launch are cleared so deliverStarts does not replay them into the
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The service is only created here; every start command reaches it later through
        // deliverStarts.
        service = Robolectric.buildService(BabyMediaService.class).create();

        send("ACTION_PLAY");
        assertTrue(engine.isPlaying());
        assertEquals(0, engine.getActiveIndex());
        assertEquals(engine.getPlayingScene().getTitle(), notificationTitle(main));

        // After play at index 0, next must reach the scene labelled Heartbeat and previous must
        // return to White Noise.
        send("ACTION_NEXT");
        assertTrue(engine.isPlaying());
        assertEquals("Heartbeat", engine.getPlayingScene().getLabel());
        assertEquals(engine.getPlayingScene().getTitle(), notificationTitle(main));

        send("ACTION_PREVIOUS");
        assertEquals("White Noise", engine.getPlayingScene().getLabel());

        send("ACTION_PAUSE");
        assertFalse(engine.isPlaying());

        // The notification's buttons: package-prefixed actions broadcast to the receiver.
        new SimpleRemoteControlReceiver().onReceive(main, new Intent(main.getPackageName() + ".ACTION_NEXT"));
        deliverStarts();
        assertTrue(engine.isPlaying());
        assertEquals("Heartbeat", engine.getPlayingScene().getLabel());

        send("ACTION_STOP");
        assertFalse(engine.isPlaying());

        // A headset's play button: the receiver hands it to BabyMediaService, which takes it as a
        // media button for its session (rather than stopping on an unknown command). Robolectric
        // does not route the session's key dispatch on to MediaSessionCompat.Callback.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        new SimpleRemoteControlReceiver().onReceive(main, button);
        // This start is read by hand instead of through deliverStarts so its action and target
        // class can be checked first.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, started.getAction());
        assertEquals(BabyMediaService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, ++startId);
        // isStoppedBySelf stays false only if the service accepted the key event instead of
        // stopping itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }
}
