/*
 * Hosts a RatingFragment in a dimmed activity so a rating prompt can be started from any activity
 * and return its outcome through startActivityForResult. showFromActivity copies a Bundle of
 * wording extras into the intent, blocks a second launch with the static isShowing flag, and
 * starts this activity with RATING_REQUEST_CODE. onCreate reuses or creates the fragment and
 * applies the rating URL, the extras and a listener. That listener maps the pressed button to a
 * result code, puts the star count in the "rating" extra and finishes. The result stays
 * RATING_RESULT_NONE unless a button is pressed.
 */
package com.zenvira.library.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.utils.Utils;

public class RatingFragmentActivity extends AppCompatActivity {

    // ========================
    // PUBLIC MEMBERS
    // ========================
    public static final String TAG = "RatingFragmentActivity";
    /**
     * Callers match this request code in onActivityResult.
     */
    public static final int RATING_REQUEST_CODE = 200;
    /**
     * ACTION for the action button, LATER for cancel, NONE when the activity ends without a button
     * press.
     */
    public static final int RATING_RESULT_ACTION = 0;
    public static final int RATING_RESULT_LATER = 1;
    public static final int RATING_RESULT_NONE = 2;
    /**
     * Static, so shared across the process; set by a successful launch and cleared only in the
     * dismiss listener.
     */
    public static boolean isShowing = false;

    // ========================
    // PRIVATE MEMBERS
    // ========================
    private RatingFragment mRatingFragment;

    // ========================
    // PUBLIC METHODS
    // ========================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dim the background
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Keeps the window fully opaque while dimming the content behind it to half.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);

        // Setup view
        setContentView(R.layout.rateview_activity);
        setTitle("");

        // Reuse the fragment restored after a configuration change instead of adding another.
        mRatingFragment = (RatingFragment) getSupportFragmentManager().findFragmentByTag("RatingFragment");
        // A restored fragment is recreated without its setter values, so URL, extras and listener
        // are applied to it again below, and show is skipped so a second copy is not added.
        boolean restored = mRatingFragment != null;
        if (!restored) {
            mRatingFragment = new RatingFragment();
        }
        mRatingFragment.setIsActivity(true);
        mRatingFragment.setRatingURL(Utils.getRatingURL(this));

        Bundle values = getIntent().getExtras();
        // Keys missing from the extras keep the fragment's defaults.
        setupFromExtras(values);

        // Listen to dismiss
        mRatingFragment.setRatingDismissedListener(new RatingFragment.RatingDismissListener() {
            @Override
            public void onRatingDismissed(int rating, int code) {
                Log.d(TAG, "Rating dismissed with rating " + rating + " button " + code);
                // Done, close activity
                int result;
                // Any code other than the action button maps to LATER.
                if (code == RatingFragment.RATING_BUTTON_ACTION) {
                    result = RatingFragmentActivity.RATING_RESULT_ACTION;
                } else {
                    result = RatingFragmentActivity.RATING_RESULT_LATER;
                }

                Intent data = new Intent();
                data.putExtra("rating", rating);
                setResult(result, data);
                finish();
                // Cleared so showFromActivity can launch the prompt again.
                isShowing = false;
            }
        });

        // Finally show
        if (!restored) {
            mRatingFragment.show(R.id.FragmentContainer, getSupportFragmentManager(), "RatingFragment");
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Set as not dismissed
        setResult(RATING_RESULT_NONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the fade animations again when the activity leaves the foreground, matching the
        // entry transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Copies each present wording key to the fragment; a key holding a non-string value yields
     * null from getString.
     */
    private void setupFromExtras(Bundle values) {
        if (values == null) {
            Log.d(TAG, "No extras provided, skipping setup.");
            return;
        }

        if (values.containsKey("neutralTitle")) {
            mRatingFragment.setNeutralTitle(values.getString("neutralTitle"));
        }

        if (values.containsKey("neutralText")) {
            mRatingFragment.setNeutralText(values.getString("neutralText"));
        }

        if (values.containsKey("neutralAction")) {
            mRatingFragment.setNeutralAction(values.getString("neutralAction"));
        }

        if (values.containsKey("positiveTitle")) {
            mRatingFragment.setPositiveTitle(values.getString("positiveTitle"));
        }

        if (values.containsKey("positiveText")) {
            mRatingFragment.setPositiveText(values.getString("positiveText"));
        }

        if (values.containsKey("positiveAction")) {
            mRatingFragment.setPositiveAction(values.getString("positiveAction"));
        }

        if (values.containsKey("negativeTitle")) {
            mRatingFragment.setNegativeTitle(values.getString("negativeTitle"));
        }

        if (values.containsKey("negativeText")) {
            mRatingFragment.setNegativeText(values.getString("negativeText"));
        }

        if (values.containsKey("negativeAction")) {
            mRatingFragment.setNegativeAction(values.getString("negativeAction"));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Stop back key events from quiting
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    // ========================
    // STATIC METHODS
    // ========================

    public static boolean showFromActivity(Activity activity) {
        // Uses the wording Bundle supplied by RemoteConfigHelper's getRatingValues.
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(activity);
        Bundle values = helper.getRatingValues();
        return showFromActivity(activity, values);
    }

    public static boolean showFromActivity(Activity activity, Bundle values) {
        if (activity == null) {
            return false;
        }

        // Refuses a second prompt while one launched from this process is still open.
        if (isShowing) {
            Log.d(TAG, "Not showing rating view. Already displayed.");
            return false;
        }

        try {
            // Start the rating dialog
            Intent intent = new Intent(activity, RatingFragmentActivity.class);
            if (values != null) {
                intent.putExtras(values);
            }

            Log.d(TAG, "Starting Rating Activity.");
            activity.startActivityForResult(intent, RATING_REQUEST_CODE);
            isShowing = true;
            return true;
        } catch (Exception e) {
            // A failed launch leaves isShowing false and returns false.
            Log.e(TAG, "Failed to show rating view: " + e.getMessage());
        }

        return false;
    }
}
