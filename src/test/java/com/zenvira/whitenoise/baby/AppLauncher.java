/*
 * Drives the app through a Robolectric start the way the home screen would. launch builds
 * BabySplashActivity from the launcher intent, pumps the main looper through idleUntil until the
 * splash records a started activity, then builds and sets up MainActivity from that recorded
 * intent. resetEngineSettings removes keys from the shared AppSettings, so a test does not inherit
 * an earlier one's engine state. visibleTexts and screenshot read back what the resulting view
 * tree shows. All members are static helpers called from the test thread.
 */
package com.zenvira.whitenoise.baby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.zenvira.whitenoise.library.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way a launcher does, under Robolectric: the manifest's application is
 * created, the MAIN/LAUNCHER activity is started with the launcher intent, and the activity it
 * forwards to once the engine is initialised is brought up. Used by the start run and by the tests.
 */
public final class AppLauncher {

    private AppLauncher() {
    }

    /** Removes the settings the engine keeps in its process-wide AppSettings, left by earlier tests. */
    public static void resetEngineSettings() {
        // AppSettings is obtained for the application, so removing these keys affects every later
        // sharedInstance call in the same test process; removeKey is called for each listed key in
        // turn.
        AppSettings settings = AppSettings.sharedInstance(RuntimeEnvironment.getApplication());
        for (String key : new String[] {"soundlist", "sounds_index", "music_index", "sound_volume", "engine_playing"}) {
            settings.removeKey(key);
        }
    }

    /** The launcher intent for BabySplashActivity. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), BabySplashActivity.class.getName());
    }

    /** Runs the main looper (and the background work it waits for) until cond holds or the time runs out. */
    public static boolean idleUntil(java.util.function.BooleanSupplier cond, long millis) {
        // The deadline is on the wall clock, not Robolectric's virtual clock. Each round moves the
        // looper 50 ms ahead and then sleeps at least 10 ms of real time, so virtual time can run
        // up to five times faster than the real time spent waiting.
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives background threads, which idling the looper does not run,
                // time to finish and post their results to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait is reported as failed, so a caller
                // sees false exactly as on a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the splash activity from the launcher intent and waits until it forwards to the next
     * activity; returns the started controller of that activity (MainActivity).
     */
    public static ActivityController<MainActivity> launch() {
        return launch(launcherIntent());
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<BabySplashActivity> splash = Robolectric.buildActivity(BabySplashActivity.class, intent).setup();
        final Intent[] next = new Intent[1];
        // The lambda stores each polled intent in the one-element array so it survives the loop;
        // getNextStartedActivity consumes the recorded intent, which is why it is kept rather than
        // read again.
        idleUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null, 60000);
        // idleUntil's return value is not checked; a still-null slot after 60 s of wall time means
        // the splash never started anything.
        if (next[0] == null) {
            throw new AssertionError("the splash activity never forwarded to the main activity");
        }
        // MainActivity is built from the exact intent the splash sent, so its action, extras and
        // flags reach it as they would on a device.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // This extra idle lets work posted during setup run before the caller inspects the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Texts of the visible TextViews under view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, true);
        return texts;
    }

    /**
     * Depth-first walk in child index order. The root is read even when hidden, but any child that
     * is not VISIBLE is skipped together with its whole subtree. A TextView holding "  Home " adds
     * "Home", and blank or whitespace-only text adds nothing.
     */
    private static void collect(View view, List<String> texts, boolean root) {
        if (!root && view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, false);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out reports zero size, so a 1080 by 1920 canvas is used
        // instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawn as a frame of the present time (no surface here sets the window's drawing time), so
        // view animations show their current state.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream
        // below throws and the exception reaches the caller.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
