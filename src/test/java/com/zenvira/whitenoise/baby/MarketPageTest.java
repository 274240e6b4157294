/*
 * Serves the market page's data from a local MockWebServer, whose queued responses are handed out
 * in request order: first an empty Results list, then a list with one post, then the post's image
 * as PNG bytes. The test points the marketEngine preferences at that server, opens the market tag,
 * and checks the default text and the web intent of Open Market. It then returns to the page to
 * see the post and checks the View link. Finally it installs a market package and checks that Open
 * Market now yields an app intent carrying the calling package.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.zenvira.whitenoise.baby.fragments.FooterFragment;
import com.zenvira.whitenoise.library.MarketEngine;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The market page shows the post the market address serves (its "marketEngine" setting points
 * at a local server) and opens the post and the market: the market app when installed, else the web.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketPageTest {

    /**
     * Each test instance gets its own server; tearDown shuts it down so its port and threads do
     * not outlive the test.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Only views returned by getTouchables are searched, and the first Button whose text equals
     * the given text exactly is returned; a miss fails the test and names the text.
     */
    private static Button button(View view, String text) {
        for (View v : view.getTouchables()) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static Intent clickAndTakeStarted(MainActivity main, Button button) {
        // The empty loop drains intents recorded by earlier steps, so the read after the click
        // returns only what the click started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // started activities are recorded for the whole application: skip the earlier ones
        }
        button.performClick();
        // The click handler may post work; idling runs it before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static View openMarketPage(MainActivity main, FooterFragment footer) {
        footer.selectTag("market", false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment market = main.getFragmentManager().findFragmentById(R.id.contentFragment);
        assertEquals("app.fragments.MarketFragment", market.getClass().getName());
        return market.getView();
    }

    @Test
    public void marketPageShowsServedPostAndOpensPostAndMarket() throws Exception {
        JSONObject post = new JSONObject().put("Uid", "42").put("Label", "Rain on the Roof")
                .put("Description", "Soft rain for long naps.").put("ImageUrl", server.url("/img/rain.jpg").toString())
                .put("Slug", "rain-on-the-roof");
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A small solid-colour bitmap is encoded as PNG so the post image request is answered with
        // real image bytes.
        photo.eraseColor(0xff3a6ea5);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // This first response answers the first page visit with no posts.
        server.enqueue(new MockResponse().setBody("{\"Results\":[]}"));
        server.enqueue(new MockResponse().setBody(new JSONObject().put("Results", new JSONArray().put(post)).toString()));
        // The third response answers the image request made for the post's ImageUrl, which points
        // back at this server.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));

        MainActivity main = AppLauncher.launch().get();
        // INTERNET is granted before the first page visit makes its request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // apply writes asynchronously, but the in-memory value changes at once, so the engine sees
        // the local address on the next visit.
        main.getSharedPreferences("marketEngine", Context.MODE_PRIVATE).edit()
                .putString("market_url", server.url("/api/postcard").toString()).apply();
        FooterFragment footer = (FooterFragment) main.getFragmentManager().findFragmentById(R.id.fragmentFooter);

        // The first visit's answer holds no post: the page keeps its default text.
        View page = openMarketPage(main, footer);
        // takeRequest waits up to 10 s; if no request arrives it returns null and getPath fails
        // the test.
        assertEquals("/api/postcard", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The engine is free to ask again once it has read the answer and holds no post.
        assertTrue(AppLauncher.idleUntil(() -> MarketEngine.sharedInstance(main).shouldRequestUpdate(), 10000));
        assertEquals(Arrays.asList("Download more sounds from the market.", "Open Market"), AppLauncher.visibleTexts(page));
        Intent web = clickAndTakeStarted(main, button(page, "Open Market"));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://soundstore.example/", web.getDataString());

        // Back on the page, the server has a post: its title, description and View button show.
        footer.selectTag("home", false);
        View postPage = openMarketPage(main, footer);
        // The post arrives from a background request, so the page's texts are polled instead of
        // idling once.
        assertTrue(AppLauncher.idleUntil(() -> AppLauncher.visibleTexts(postPage).contains("Rain on the Roof"), 10000));
        assertTrue(AppLauncher.visibleTexts(postPage).contains("Soft rain for long naps."));
        Intent link = clickAndTakeStarted(main, button(postPage, "View"));
        assertEquals("http://market.example/sound/rain-on-the-roof?id=42", link.getDataString());

        PackageInfo marketApp = new PackageInfo();
        marketApp.packageName = "com.zenvira.whitenoise.market";
        // Once a package with this name is installed, the market app counts as present, so the
        // same Open Market button opens it instead of the web.
        shadowOf(main.getPackageManager()).installPackage(marketApp);
        Intent app = clickAndTakeStarted(main, button(postPage, "Open Market"));
        assertEquals("com.zenvira.whitenoisemarket:///", app.getDataString());
        assertEquals(main.getPackageName(), app.getStringExtra("calling_package"));
    }
}
