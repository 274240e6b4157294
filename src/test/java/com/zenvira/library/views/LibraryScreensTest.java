/*
 * A Robolectric test that opens the app chooser, the post card screen, a seek bar dialog and a
 * media bar, and checks each for a view of the expected class from its layout.
 */
package com.zenvira.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.R;
import com.zenvira.whitenoise.generator.MediaBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's screens that the other tests don't open: each inflates its layout through its own class. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    @Test
    public void libraryScreensInflateTheirLayouts() {
        Application app = RuntimeEnvironment.getApplication();

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        AppChooserActivity.showChooserForIntent(app, share, null);
        // showChooserForIntent starts an activity. Robolectric records the Intent instead of
        // launching it, and this call returns that Intent for the next step.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // setup() runs create, start and resume, so the layout is inflated before the lookup.
        AppChooserActivity chooserActivity = Robolectric.buildActivity(AppChooserActivity.class, chooser).setup().get();
        assertTrue(chooserActivity.findViewById(R.id.recyclerView) instanceof RecyclerView);

        Intent post = new Intent(app, PostCardActivity.class).putExtra(PostCardActivity.EXTRA_POST_TEXT, "News");
        PostCardActivity postActivity = Robolectric.buildActivity(PostCardActivity.class, post).setup().get();
        assertTrue(postActivity.findViewById(R.id.postcardView) instanceof PostCardView);

        // Progress 4 of a maximum of 10 must reach the dialog's SeekBar unchanged.
        Dialog dialog = new SeekBarDialog.Builder(postActivity).setTitle("Volume").setMaxProgress(10).setProgress(4).create();
        dialog.show();
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        assertEquals(4, seekBar.getProgress());

        // Built directly with a null AttributeSet; the lookups pass only if the constructor
        // inflates its own layout.
        MediaBarLayout mediaBar = new MediaBarLayout(postActivity, null);
        assertNotNull(mediaBar.findViewById(R.id.balanceControl));
        assertTrue(mediaBar.findViewById(R.id.volumeControl) instanceof SeekBar);
    }
}
