/*
 * Plays sounds through MainActivity the way a user does and checks the result all the way to the
 * AudioTrack. A ShadowAudioTrack listener counts the non-zero bytes each track receives, and pcm
 * is built fresh for each test instance. Helpers build a deletable user scene from the bundled
 * WND, tap list rows, and wait on asynchronous saves. tearDown destroys the singleton engine, so
 * every test starts with a new engine whose settings setUp has reset.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;

import app.fragments.SoundListFragment;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/**
 * Playback as a user drives it from MainActivity (sound list page, header,
 * media controls), through WhiteNoiseEngine and the Java audio path to the AudioTrack. All begin
 * behind the refused licence check: the launched MainActivity has finished, its views remain.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    /** Non-zero PCM bytes written, per AudioTrack. */
    private final Map<AudioTrack, Long> pcm = new ConcurrentHashMap<>();
    /**
     * Adds each buffer's count of non-zero bytes to its track's total; merge creates the entry on
     * the first write. Silent buffers add 0, so a track can be in the map with a total of 0.
     * Writes can arrive from engine threads while the test reads the map, which is why the map is
     * concurrent.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        long loud = 0;
        for (byte b : data) {
            if (b != 0) loud++;
        }
        pcm.merge(track, loud, Long::sum);
    };

    @Before
    public void setUp() {
        // Settings left behind by an earlier test would otherwise change which scene is active or
        // how loud it plays.
        AppLauncher.resetEngineSettings();
        // The listener registry is static, so tearDown must remove the listener again or later
        // tests would feed this instance's map.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        // The engine is a process singleton: stop its audio threads and drop it for the next test.
        WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication()).destroy();
    }

    /**
     * The cast throws if another page is in contentFragment, so the list page must be showing.
     */
    private static SoundListFragment soundList(MainActivity main) {
        return (SoundListFragment) main.getFragmentManager().findFragmentById(R.id.contentFragment);
    }

    /**
     * Builds a fresh row view for the position and clicks it, passing the position as the id, so
     * the list does not need to be laid out.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static List<String> labels(List<SoundScene> scenes) {
        List<String> labels = new ArrayList<>();
        for (SoundScene scene : scenes) {
            labels.add(scene.getLabel());
        }
        return labels;
    }

    /** The bundled white.wnd, re-flagged as an imported (deletable) WND with its checksum redone. */
    private static byte[] importedWnd(Context context) throws Exception {
        byte[] wnd;
        try (InputStream in = context.getAssets().open("sounds/white.wnd")) {
            wnd = in.readAllBytes();
        }
        // The header is read as little-endian 32-bit ints at byte offsets 0, 4 and 8.
        ByteBuffer buf = ByteBuffer.wrap(wnd).order(ByteOrder.LITTLE_ENDIAN);
        // A flags value of 1 is written into the header field at offset 12.
        long magic = buf.getInt(0), version = buf.getInt(4), sounds = buf.getInt(8), flags = 1;
        buf.putInt(12, (int) flags);
        // The checksum is length × magic × (sounds + 1) × (flags + 1) × version, computed in long
        // and then cast to int, which keeps the low 32 bits. For example, length 100, magic 2,
        // sounds 1, flags 1 and version 1 give 100·2·2·2·1 = 800.
        buf.putInt(16, (int) ((long) wnd.length * magic * (sounds + 1) * (flags + 1) * version));
        return wnd;
    }

    /** A user scene whose sound file .<uid>.wnd lies in the app's data directory. */
    private static SoundScene userScene(Context context, String uid, String label, byte[] wnd) throws Exception {
        // The file name is a dot, then the uid, then .wnd, so it must use the same uid as the
        // scene dictionary below.
        Files.write(new File(Utils.getDataDir(context), "." + uid + ".wnd").toPath(), wnd);
        NSDictionary dict = new NSDictionary();
        dict.put("uid", uid);
        dict.put("label", label);
        dict.put("title", label);
        return new SoundScene(new SoundInfo(dict));
    }

    /**
     * Runs the looper until the save listener reports completion, and fails if that takes longer
     * than the 10000 limit.
     */
    private static void saveAndWait(WhiteNoiseEngine engine) {
        boolean[] saved = new boolean[1];
        engine.save(new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {
            }

            @Override
            public void onTaskCompleted() {
                saved[0] = true;
            }
        });
        assertTrue(AppLauncher.idleUntil(() -> saved[0], 10000));
    }

    @Test
    public void tapPlaysCrossFadesAndStops() {
        MainActivity main = AppLauncher.launch().get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        ListView list = soundList(main).getListView();

        // Rows 0–2 are White Noise, Heartbeat and Shush, so row 1 starts Heartbeat.
        tap(list, 1);
        assertTrue(engine.isPlaying());
        assertEquals("Heartbeat", engine.getPlayingScene().getLabel());
        // Waits until some track has received audible data, not just silence.
        assertTrue(AppLauncher.idleUntil(() -> pcm.values().stream().anyMatch(n -> n > 0), 5000));
        // pcm belongs to this test instance, so every track in it was created during this test.
        AudioTrack first = pcm.keySet().iterator().next();

        // Another row cross-fades to it: a new track takes over, back at full fade.
        tap(list, 2);
        assertTrue(AppLauncher.idleUntil(() -> engine.isPlaying()
                && "Shush".equals(engine.getPlayingScene().getLabel()), 5000));
        // Only a track other than the first one counts, which proves the cross-fade opened a new
        // track.
        assertTrue(AppLauncher.idleUntil(() -> pcm.keySet().stream().anyMatch(t -> t != first && pcm.get(t) > 0), 5000));
        // An exact float compare: the fade must have reached exactly 1.0.
        assertTrue(AppLauncher.idleUntil(() -> engine.getAudioEngine().getFadeFactor() == 1.0f, 5000));
        assertEquals(2, engine.getActiveIndex());

        // The playing row stops.
        tap(list, 2);
        // Tapping the row that is already playing toggles playback off.
        assertFalse(engine.isPlaying());
    }

    @Test
    public void longPressDeleteRemovesSceneFromListAndSavedList() throws Exception {
        MainActivity main = AppLauncher.launch().get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        String uid = "c0ffee00-0000-4000-8000-000000000001";
        // The scene is added to the "sounds" list; its WND is flagged as imported, which is what
        // makes it deletable.
        engine.addScene(userScene(main, uid, "My Recording", importedWnd(main)), "sounds");
        SoundListFragment fragment = soundList(main);
        // populateList re-reads the engine's scenes into the adapter; the looper drain lets the
        // change apply.
        fragment.populateList();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = fragment.getListView();
        assertEquals("My Recording", ((SoundScene) list.getAdapter().getItem(3)).getLabel());

        // Long press on the row opens the context menu; choose its delete item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Without a measure and layout the ListView has no child views. The child index is the
        // position minus the first visible position.
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.showContextMenuForChild(list.getChildAt(3 - list.getFirstVisiblePosition())));
        // The row's context menu appears as an AlertDialog whose list holds the menu items.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        assertEquals(main.getString(R.string.menu_remove), items.getAdapter().getItem(0).toString());
        // Item 0 is the remove entry, as the assert above checks.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("White Noise", "Heartbeat", "Shush"), labels(engine.getScenesForList("sounds")));
        // The adapter holds one row more than there are scenes, so count − 1 is the scene count.
        assertEquals(3, list.getAdapter().getCount() - 1);
        // The saved list no longer holds it.
        saveAndWait(engine);
        File saved = new File(main.getFilesDir(), "sounds.plist");
        // The saved plist's root array must hold the three remaining scenes, and the raw file must
        // not contain the uid anywhere.
        NSArray array = (NSArray) PropertyListParser.parse(saved);
        assertEquals(3, array.count());
        assertFalse(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains(uid));
    }

    @Test
    public void headerTapAndMediaControlsToggleAndVolume() {
        MainActivity main = AppLauncher.launch().get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);

        // A single tap on the header title plays the active scene, once a double tap is ruled out.
        View title = ((TextSwitcher) main.findViewById(R.id.titleSwitcher)).getCurrentView();
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at (10, 10), 50 ms apart, form a tap on the title view.
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // 400 ms goes past the double-tap timeout, so the single tap is confirmed and acted on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(engine.isPlaying());
        assertEquals(engine.getActiveScene(), engine.getPlayingScene());

        // The media controls' play button pauses it.
        View controls = main.getFragmentManager().findFragmentById(R.id.fragmentMediaControls).getView();
        // performClick calls the play button's listener directly; the engine state changes at
        // once.
        controls.findViewById(R.id.playButton).performClick();
        assertFalse(engine.isPlaying());

        // The volume slider (moved by the user) and the volume keys set the music stream.
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Both the stream and the slider start at 0, so a non-zero volume afterwards can only come
        // from the slider touch.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        SeekBar slider = controls.findViewById(R.id.volumeSeekBar);
        slider.setProgress(0);
        now = SystemClock.uptimeMillis();
        // The touch lands mid-slider, and SeekBar moves its progress to the touched point.
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        int fromSlider = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The stream volume is progress / 100 × max, rounded. For example, progress 50 with a max
        // of 15 gives 7.5, which rounds to 8.
        assertEquals(Math.round(slider.getProgress() / 100f * max), fromSlider);
        assertTrue(fromSlider > 0);
        // The volume-up key raises the stream by one step.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(fromSlider + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The slider is converted back as volume × 100 / max, rounded. For example, 9 × 100 / 15 =
        // 60.
        assertEquals(Math.round((fromSlider + 1) * 100f / max), slider.getProgress());
    }

    @Test
    public void audioThatCannotStartShowsFailureDialog() throws Exception {
        MainActivity launched = AppLauncher.launch().get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(launched);
        // The launched MainActivity finished on the licence refusal and shows no dialog; a new
        // one (created, not started) is on screen to receive the engine's broadcast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // A scene whose sound file holds no playable audio.
        engine.addScene(userScene(main, "dead0000-0000-4000-8000-000000000002", "Broken", new byte[64]), "sounds");
        // The launched activity's views remain after it finished, so its list still drives the
        // engine.
        ListView list = soundList(launched).getListView();
        // The list is refreshed so that row 3 is the Broken scene.
        soundList(launched).populateList();

        // Each tap must fail to start playback; the dialog is looked for only after three failed
        // attempts.
        for (int i = 0; i < 3; i++) {
            tap(list, 3);
            assertFalse(engine.isPlaying());
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.report_problem), dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(main.getString(R.string.exit), dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        // "Report a problem" opens a support e-mail.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The mail intent is recorded on main, the activity that shows the dialog.
        Intent mail = shadowOf(main).getNextStartedActivity();
        // The e-mail may be wrapped in a chooser; if so, the inner intent is unwrapped before the
        // action is checked.
        if (Intent.ACTION_CHOOSER.equals(mail.getAction())) {
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    }

    @Test
    public void newEngineRestoresListsActiveSceneAndVolume() {
        MainActivity main = AppLauncher.launch().get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        // Volume is stored as a percentage; applyVolume passes it on, and the restored engine is
        // expected to report 40 as 0.4.
        AppSettings.sharedInstance(main).setIntForKey("sound_volume", 40);
        engine.applyVolume();
        // Moves index 2 to 0, so the order becomes Shush, White Noise, Heartbeat, and row 1 is now
        // White Noise.
        engine.moveSceneInList(2, 0, "sounds");
        tap(soundList(main).getListView(), 1);
        assertEquals("White Noise", engine.getActiveScene().getLabel());
        // The save must finish before destroy, or the new engine would read the old files.
        saveAndWait(engine);

        engine.destroy();
        // After destroy, sharedInstance builds a new engine. Its restore runs asynchronously, so
        // isInitialized is awaited before anything is read.
        WhiteNoiseEngine restored = WhiteNoiseEngine.sharedInstance(main);
        assertTrue(AppLauncher.idleUntil(restored::isInitialized, 10000));
        assertEquals(List.of("Shush", "White Noise", "Heartbeat"), labels(restored.getScenesForList("sounds")));
        assertEquals("sounds", restored.getActiveList());
        assertEquals("White Noise", restored.getActiveScene().getLabel());
        assertEquals(0.4f, restored.getAudioEngine().getVolumeLeft(), 0.001f);
    }
}
