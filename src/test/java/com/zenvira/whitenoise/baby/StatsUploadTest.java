/*
 * Checks that minutes played are stored and uploaded. A local MockWebServer serves as the stats
 * endpoint, and its URL is handed to the app as a Firebase remote config test value. A stock sound
 * plays on the real clock for just over a minute. The single POST must carry one minute for that
 * scene, and its database row must grow by one and then be marked as uploaded.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.stats.WhiteNoiseDatabase;
import com.zenvira.whitenoise.library.stats.WhiteNoiseStats;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Play minutes recorded in whitenoise.db and uploaded to the remote-config stats URL. */
@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {

    /**
     * One local HTTP server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        FirebaseRemoteConfig.getInstance().clearTestValues();
        // The URL keeps the {{time}} and {{checksum}} placeholders for the app to fill; only the
        // path /stats is checked, not the query values.
        FirebaseRemoteConfig.getInstance().setTestValue("stats_url", server.url("/stats").toString() + "?t={{time}}&c={{checksum}}");
    }

    @After
    public void tearDown() throws Exception {
        // Test values are cleared again so later tests do not inherit this stats URL.
        FirebaseRemoteConfig.getInstance().clearTestValues();
        server.shutdown();
    }

    private static WhiteNoiseStats.StatsItem statsRow(String id) {
        List<WhiteNoiseStats.StatsItem> rows = WhiteNoiseDatabase.sharedInstance().getStatsById(id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    public void playedMinutesAreStoredAndUploaded() throws Exception {
        // A single queued 200 response answers the one upload expected; a further request would
        // get no queued reply.
        server.enqueue(new MockResponse().setResponseCode(200));
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher.launch();
        // The app opens remote config (and so serves the stats URL) at start and on each return
        // to the foreground.
        RemoteConfigHelper.sharedInstance(app).openRemoteConfig(null);
        // Opening remote config with a null argument makes the stats URL available before playback
        // starts.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        // A bundled (stock) sound: its minutes count toward the upload.
        List<SoundScene> sounds = engine.getScenesForList("sounds");
        int index = 0;
        // Scans for the first stock sound; if there is none, sounds.get throws
        // IndexOutOfBoundsException.
        while (!SoundInfoUtils.isStockSound(app, sounds.get(index))) {
            index++;
        }
        // Playback is stopped before the list and index change, so playSound starts the chosen
        // scene.
        engine.stopSound();
        engine.setActiveList("sounds");
        engine.setActiveIndex(index);
        engine.playSound();
        assertTrue(engine.isPlaying());
        SoundScene scene = engine.getPlayingScene();
        WhiteNoiseStats.StatsItem before = statsRow(scene.getUUID());
        // The earlier total is captured so the check works with or without a row from an earlier
        // run; e.g. a total of 3 must become 4.
        long total = before == null ? 0 : before.total;

        // StatsEngine counts whole minutes on a java.util.Timer (real clock): play just over one.
        assertTrue(AppLauncher.idleUntil(() -> engine.getPlayTime() >= 60, 75000));
        // Stopping playback is what should lead to the upload awaited below.
        engine.stopSound();

        // Blocks for up to 20 s and returns null on timeout, which the next assertion reports.
        RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull("stats posted", request);
        assertEquals("POST", request.getMethod());
        assertEquals("/stats", request.getRequestUrl().encodedPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        // The body maps each scene's UUID to its minutes; this scene must show exactly 1.
        assertEquals(1, body.getLong(scene.getUUID()));

        WhiteNoiseStats.StatsItem row = statsRow(scene.getUUID());
        assertNotNull("stats row", row);
        assertEquals(total + 1, row.total);
        // The upload field of the row must drop to 0 once the upload has succeeded.
        assertTrue("uploaded minutes marked", AppLauncher.idleUntil(
                () -> statsRow(scene.getUUID()).upload == 0, 10000));
    }
}
