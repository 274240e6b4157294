/*
 * Tests .wna import, export and share by building archives in the test. A plist for the scene and
 * a small .wnd sound are zipped and written to the cache dir. The archive is then offered through
 * a FileProvider VIEW intent, which the manifest must route to the splash activity. Results are
 * awaited with AppLauncher.idleUntil, because import and playback finish asynchronously. The
 * round-trip test shares a scene by e-mail, deletes it, and feeds the exported Uri back through
 * the splash into the running MainActivity with newIntent. It then compares the restored fields.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Import of a .wna mix from a VIEW intent, export and share of a scene. */
@RunWith(RobolectricTestRunner.class)
public class ShareImportTest {

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has its own data dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Reflection reaches FileProvider's private static sCache and clears it; otherwise a root
        // cached by an earlier test would point at that test's data dir, and if the field is
        // renamed this throws NoSuchFieldException.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A VIEW intent with a .wna file's content Uri, as a file manager sends it, resolved through the manifest. */
    private static Intent viewIntent(File file) {
        Application app = RuntimeEnvironment.getApplication();
        // getUriForFile accepts only files under a root configured for the authority built from
        // the package name plus .fileprovider; files from write() lie in the cache dir.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/whitenoise");
        // Resolving through the package manager checks the manifest's filter for this MIME type;
        // exactly one match, the splash activity, is required before the class is set explicitly.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals("activities taking the .wna VIEW intent", 1, found.size());
        assertEquals(BabySplashActivity.class.getName(), found.get(0).activityInfo.name);
        return intent.setClassName(app, found.get(0).activityInfo.name);
    }

    /** A .wnd holding one short exported 16-bit mono PCM sound, checksum as WhiteNoiseData checks it. */
    private static byte[] wnd() {
        // Layout: a 20-byte header of five ints, a 28-byte block of seven ints, then dataSize
        // bytes of samples, so size = 20 + 28 + 4410 = 4458.
        int dataSize = 4410;
        int size = 20 + 28 + dataSize;
        // The four characters are packed lowest byte first, so writing the int little-endian puts
        // 'w', 'n', 'd', ' ' at the start of the file in that order.
        int magic = 'w' | 'n' << 8 | 'd' << 16 | ' ' << 24;
        // The product is formed in long arithmetic, and the cast on the next line keeps only its
        // low 32 bits as the stored checksum.
        long crc = (long) size * magic * 2 * 2 * 2;
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(magic).putInt(2).putInt(1).putInt(1).putInt((int) crc);
        b.putInt(1).putInt(16).putInt(1).putInt(22050).putInt(48).putInt(dataSize).putInt(dataSize);
        // dataSize / 2 = 2205 shorts fill the last 4410 bytes exactly, so array() returns a full
        // buffer; samples stay in -2000..1999, e.g. i = 3 gives 2991 - 2000 = 991.
        for (int i = 0; i < dataSize / 2; i++) {
            b.putShort((short) (i * 997 % 4000 - 2000));
        }
        return b.array();
    }

    /** A .wna as WhiteNoiseShare writes it: the scene's .<uid>.plist and the sound's .<uid>.wnd. */
    private static File wna(String uid, String label) throws Exception {
        // The sound and the scene share the same uid, which also names both zip entries.
        NSDictionary sound = new NSDictionary();
        sound.put("uid", uid);
        sound.put("label", label);
        NSDictionary scene = new NSDictionary();
        scene.put("uid", uid);
        scene.put("version", 2);
        scene.put("contentType", 0);
        scene.put("soundArray", new NSArray(sound));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the zip stream at the end of the try block writes the central directory before
        // toByteArray runs; without the close the archive would be incomplete.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("." + uid + ".plist"));
            out.write(scene.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("." + uid + ".wnd"));
            out.write(wnd());
        }
        return write(label + ".wna", zip.toByteArray());
    }

    private static File write(String name, byte[] bytes) throws Exception {
        // Files go to the cache dir and are overwritten if a file of that name exists.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void viewIntentImportsSceneIntoListAndPlaysIt() throws Exception {
        File archive = wna("test-rain-1", "Test Rain");
        // The archive is imported from a cold launch; engine state is then polled for up to 20000
        // ms.
        AppLauncher.launch(viewIntent(archive));
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication());
        // Passes only once the engine is playing and the playing scene's UUID is the imported uid.
        assertTrue("imported and playing", AppLauncher.idleUntil(() -> engine.isPlaying()
                && engine.getPlayingScene() != null && "test-rain-1".equals(engine.getPlayingScene().getUUID()), 20000));
        SoundScene scene = engine.findSoundSceneWithId("test-rain-1");
        assertNotNull("scene in the sounds list", scene);
        // The imported scene must be both findable by id and present in the sounds list, with its
        // label taken from the archive.
        assertTrue(engine.getScenesForList("sounds").contains(scene));
        assertEquals("Test Rain", scene.getLabel());
        assertEquals(scene, engine.getPlayingScene());
    }

    @Test
    public void brokenArchiveShowsErrorDialog() throws Exception {
        // Plain text under a .wna name fails to open as an archive; the dialog must show the
        // sound-info-missing message.
        File archive = write("Broken.wna", "not a zip archive".getBytes(StandardCharsets.UTF_8));
        AppLauncher.launch(viewIntent(archive));
        // The check waits until the latest dialog is an AlertDialog and is showing, since import
        // errors are reported asynchronously.
        assertTrue(AppLauncher.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_sound_info_missing),
                message.getText().toString());
    }

    @Test
    public void exportedSceneImportsBackToTheSameScene() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = AppLauncher.launch(viewIntent(wna("test-wind-2", "Test Wind")));
        MainActivity main = controller.get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        // Waits until the launch-time import has finished before the scene's fields are changed.
        assertTrue(AppLauncher.idleUntil(() -> engine.findSoundSceneWithId("test-wind-2") != null, 20000));
        SoundScene scene = engine.findSoundSceneWithId("test-wind-2");
        // Fixed modify date and play length give the round trip known values to compare.
        scene.setModifyDate("2000-01-01T12:00:00Z");
        scene.setPlayLength(1200);

        WhiteNoiseShare.showShareActions(main, scene);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // email stays -1 if no row's text matches; if several match, the last one wins.
        int email = -1;
        for (int i = 0; i < actions.getListView().getCount(); i++) {
            if (app.getString(R.string.share_email_sound).equals(actions.getListView().getItemAtPosition(i).toString())) {
                email = i;
            }
        }
        shadowOf(actions).clickOnItem(email);
        // A one-element array lets the lambda store the intent it found, since a captured local
        // must be effectively final.
        Intent[] chooser = new Intent[1];
        assertTrue("share chooser opened", AppLauncher.idleUntil(
                () -> (chooser[0] = shadowOf(main).getNextStartedActivity()) != null
                        && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()), 20000));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri exported = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared intent must use the same MIME type the VIEW filter accepts, so the exported
        // Uri can be opened again.
        assertEquals("application/whitenoise", send.getType());

        // The scene is removed so that the lookup after re-import can only find the copy read back
        // from the export.
        engine.removeScene(scene, true);
        assertEquals(null, engine.findSoundSceneWithId("test-wind-2"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(exported, send.getType())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(BabySplashActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name);
        // The running app's single-top MainActivity takes the splash's forwarded intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // started activities are recorded for the whole application: skip the earlier ones
        }
        // The splash is built and set up directly with the VIEW intent; it is expected to forward
        // an intent carrying the same Uri.
        ActivityController<BabySplashActivity> splash = Robolectric.buildActivity(BabySplashActivity.class,
                view.setClassName(app, BabySplashActivity.class.getName())).setup();
        Intent[] next = new Intent[1];
        assertTrue(AppLauncher.idleUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null, 20000));
        assertEquals(exported, next[0].getData());
        // The forwarded intent is delivered to the existing MainActivity, which starts the import
        // again.
        controller.newIntent(next[0]);
        assertTrue("imported back", AppLauncher.idleUntil(() -> engine.findSoundSceneWithId("test-wind-2") != null, 20000));
        SoundScene back = engine.findSoundSceneWithId("test-wind-2");
        assertEquals("Test Wind", back.getLabel());
        assertEquals(scene.getContentType(), back.getContentType());
        // Modify date and play length must survive the export, so the archive carries more than
        // the label and sounds.
        assertEquals("2000-01-01T12:00:00Z", back.getModifyDate());
        assertEquals(1200, back.getPlayLength());
        assertEquals(scene.getSound(0).getFilename(), back.getSound(0).getFilename());
        // The restored sound must also be playable, not only listed.
        assertTrue(SoundInfoUtils.canPlay(app, back.getSound(0)));
    }
}
