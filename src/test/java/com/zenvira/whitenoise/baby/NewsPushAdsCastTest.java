/*
 * Four end-to-end checks around MainActivity: remote-config news shown as a post card once, a push
 * notification whose tap leads to WebActivity, the ad container with its house banner plus a
 * consent form reached through a debug deep link, and a cast route that puts a presentation on a
 * second display. reset() clears remote-config test values and consent before each test, and
 * removeCastDevices withdraws cast devices afterwards, so no test inherits another's state. After
 * each action the main looper is drained or advanced, because the app posts its UI changes rather
 * than making them inline.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import ads.banner.BannerAdView;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenvira.library.firebase.FirebaseDefaultNotificationReceiver;
import com.zenvira.library.views.PostCardView;
import com.zenvira.library.views.WebActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoisePresentation;
import com.zenvira.whitenoise.library.helpers.GoogleCastHelper;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

/** News card, push link, house banner and consent link, cast presentation. */
@RunWith(RobolectricTestRunner.class)
public class NewsPushAdsCastTest {

    private Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // Test values are process-wide, so values set by one test would otherwise reach the next
        // launch.
        FirebaseRemoteConfig.getInstance().clearTestValues();
        // Consent starts false, so the true value asserted later can only come from the consent
        // form.
        AppLovinPrivacySettings.setHasUserConsent(false, app);
    }

    /** Test devices are withdrawn after the test: the framework MediaRouter they use is reset between tests. */
    @After
    public void removeCastDevices() {
        CastDevice.removeTestDevices(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only the direct children of baseLayout and returns the first PostCardView, or null
     * when none is attached.
     */
    private static PostCardView postCard(MainActivity activity) {
        ViewGroup base = activity.findViewById(R.id.baseLayout);
        for (int i = 0; i < base.getChildCount(); i++) {
            if (base.getChildAt(i) instanceof PostCardView) {
                return (PostCardView) base.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * NATIVE graphics makes the screenshot a real draw, and that draw is what fills the card's
     * mActionTextRect, which the tap then aims at.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newsFromRemoteConfigShowsPostCardOnce() throws Exception {
        String link = "http://127.0.0.1/news.html";
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setTestValue("news_id", "news-1");
        config.setTestValue("news_msg", "Sleep tips are in.");
        config.setTestValue("news_action", "url");
        config.setTestValue("news_url", link);

        ActivityController<MainActivity> first = AppLauncher.launch();
        PostCardView card = postCard(first.get());
        assertNotNull("the news card shows at launch", card);
        // Half a second of looper time lets any delayed showing of the card run before its
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, card.getVisibility());

        // Drawn as the screen draws it; the tap lands on the action line where the drawing put it.
        AppLauncher.screenshot(first.get(), new File("target/news-card.png"));
        // Reads a private field by reflection, so renaming mActionTextRect in PostCardView breaks
        // this test.
        Rect action = ReflectionHelpers.getField(card, "mActionTextRect");
        // A zero-height rect would mean nothing was drawn, and its centre would not hit the action
        // line.
        assertTrue("the action is drawn", action.height() > 0);
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, action.exactCenterX(), action.exactCenterY(), 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, action.exactCenterX(), action.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent opened;
        // The empty body is intended: the loop skips started activities until one with
        // ACTION_VIEW, and ends with null when there is none.
        while ((opened = shadowOf(first.get()).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(opened.getAction())) {
        }
        assertNotNull("the news link is opened", opened);
        assertEquals(Uri.parse(link), opened.getData());
        assertNull("the card is gone", postCard(first.get()));
        // The first instance is fully torn down, so the second launch is a fresh activity and only
        // saved state can keep the news from showing again.
        first.pause().stop().destroy();

        // A later return to the foreground (CoreApp's broadcast) does not show the same news again.
        MainActivity second = AppLauncher.launch().get();
        // The action string must match the one the app broadcasts on a return to the foreground.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zenvira.whitenoise.APP_FOREGROUND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(postCard(second));
    }

    @Test
    public void pushLinkOpensWebActivity() {
        String link = "http://127.0.0.1/news.html";
        // setupService creates the service and runs its onCreate, so onMessageReceived is called
        // on a ready receiver.
        FirebaseDefaultNotificationReceiver receiver = Robolectric.setupService(FirebaseDefaultNotificationReceiver.class);
        receiver.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("link", link),
                new RemoteMessage.Notification("News", "Read the news", null)));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by id, so the test depends on the receiver posting it under 4.
        Notification notification = shadowOf(manager).getNotification(4);
        assertNotNull("the push is posted", notification);

        // Tapping the notification fires its content intent: the launcher with the message's extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // getSavedIntent reads the intent wrapped in the PendingIntent without sending it;
        // launching with that intent plays the part of the user's tap.
        MainActivity main = AppLauncher.launch(tap).get();
        Intent started;
        // Stops at the first WebActivity start; if none is found, started ends as null and the
        // next assert fails.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && WebActivity.class.getName().equals(started.getComponent().getClassName())) {
                break;
            }
        }
        assertNotNull("WebActivity was started", started);
        assertEquals(link, started.getStringExtra(WebActivity.EXTRA_WEB_LINK));
    }

    @Test
    public void noAdFillShowsHouseBannerAndGdprLinkShowsConsentForm() {
        // The consent form belongs to MAX mediation, which remote config chooses here.
        FirebaseRemoteConfig.getInstance().setTestValue("ads_mediation", "max");
        // The debug URI is aimed at the splash activity, which in this flow leads on to
        // MainActivity.
        Intent gdpr = new Intent(Intent.ACTION_VIEW, Uri.parse("babywhitenoise://debug/gdpr"))
                .setClassName(app, BabySplashActivity.class.getName());
        MainActivity main = AppLauncher.launch(gdpr).get();
        // The condition is never true, so this simply runs the looper for the 500 limit to let ad
        // loading and the consent flow finish.
        AppLauncher.idleUntil(() -> false, 500);

        ViewGroup adContainer = main.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, adContainer.getVisibility());
        assertTrue(adContainer.getChildAt(0) instanceof BannerAdView);
        ImageView house = adContainer.findViewById(R.id.appBanner);
        assertEquals(View.VISIBLE, house.getVisibility());
        // getCreatedFromResId tells which resource the drawable was loaded from, which proves the
        // house banner image is shown.
        assertEquals(R.drawable.ad_banner, shadowOf(house.getDrawable()).getCreatedFromResId());

        assertTrue("the consent form closed agreed", AppLovinPrivacySettings.hasUserConsent(app));
        // getIntent still returns the launching intent, so null data shows the URI was cleared
        // after it was acted on.
        assertNull("the debug command is consumed", main.getIntent().getData());
    }

    @Test
    public void castToAddedDeviceShowsPresentation() {
        AppLauncher.launch();
        // The same id is used for init, addTestDevice and categoryForCast, so the added device
        // matches the selector built below.
        String appId = "A1B2C3D4";
        GoogleCastHelper cast = GoogleCastHelper.sharedInstance(app);
        cast.init(appId);
        cast.registerNotificationIntent(new Intent(app, MainActivity.class));
        cast.startDiscovery();

        // Adds a second display; the presentation must land on a display other than the default
        // one (see the assert on getDisplayId).
        ShadowDisplayManager.addDisplay("w640dp-h360dp");
        CastDevice.addTestDevice(app, appId, "tv-1", "Nursery TV");
        shadowOf(Looper.getMainLooper()).idle();
        // Discovery must already be running, so the added device shows up as an available route.
        assertTrue(cast.isRouteAvailable());

        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(appId)).build();
        // Selects every route that matches the selector; only one device was added.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (route.matchesSelector(selector)) {
                route.select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cast.isConnectedOrConnectingCast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WhiteNoisePresentation);
        WhiteNoisePresentation presentation = (WhiteNoisePresentation) dialog;
        assertTrue(presentation.isShowing());
        assertNotEquals(Display.DEFAULT_DISPLAY, presentation.getDisplay().getDisplayId());
        // The presentation must show the same scene that the engine has active.
        assertEquals(WhiteNoiseEngine.sharedInstance(app).getActiveScene(), presentation.getDisplayedScene());
        // Runs only when every assert above passes.
        cast.stopDiscovery();
    }
}
