/*
 * Checks with Robolectric that a news item held by NewsEngine shows as a tagged dialog fragment
 * over a PostCardActivity, comes back when that activity is recreated, and is removed by its
 * positive button. The news bundle is placed straight into the engine. The main looper is idled
 * after each step so that fragment transactions commit before the fragment manager is queried.
 */
package com.zenvira.library.news;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zenvira.library.views.PostCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The news engine's dialog news in a library activity. */
@RunWith(RobolectricTestRunner.class)
public class NewsEngineTest {

    @Test
    public void newsDialogShowsIsRecreatedWithItsActivityAndStillCloses() {
        Application app = RuntimeEnvironment.getApplication();
        Intent post = new Intent(app, PostCardActivity.class).putExtra(PostCardActivity.EXTRA_POST_TEXT, "News");
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // take a dialog.
        ActivityController<PostCardActivity> controller = Robolectric.buildActivity(PostCardActivity.class, post).setup();

        // The bundle as the engine's parser leaves it for an "ok" news item that asks for a refresh.
        Bundle news = new Bundle();
        news.putString(NewsEngine.KEY_TYPE, NewsEngine.TYPE_OK);
        news.putString(NewsEngine.KEY_TITLE, "News");
        news.putString(NewsEngine.KEY_MESSAGE, "Sleep tips are in.");
        news.putString(NewsEngine.KEY_URL, "");
        news.putString(NewsEngine.KEY_TEXTCOLOR, "");
        news.putString(NewsEngine.KEY_BACKCOLOR, "");
        news.putString(NewsEngine.KEY_SHADOWCOLOR, "");
        news.putString(NewsEngine.KEY_REFRESH, "60");
        NewsEngine engine = new NewsEngine(app, "test");
        // Writes the bundle into the engine's private mNewsBundle field by reflection, so
        // reportNews works on exactly this item.
        ReflectionHelpers.setField(engine, "mNewsBundle", news);
        engine.reportNews(controller.get(), null);
        // Fragment commits are posted to the main looper; without idling here, the lookup below
        // would find no fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the news shows in a dialog", controller.get().getSupportFragmentManager().findFragmentByTag(NewsEngine.NewsDialogFragment.TAG));

        // A rotation recreates the activity, and the system recreates the dialog fragment with it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast and the calls below assume that the recreated fragment manager restored the
        // dialog under the same tag; if it did not, the test fails with an exception.
        NewsEngine.NewsDialogFragment dialog = (NewsEngine.NewsDialogFragment) controller.get()
                .getSupportFragmentManager().findFragmentByTag(NewsEngine.NewsDialogFragment.TAG);
        assertTrue(dialog.getDialog().isShowing());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click the fragment is dismissed, so it is no longer attached to the recreated
        // activity.
        assertFalse(dialog.isAdded());
    }
}
