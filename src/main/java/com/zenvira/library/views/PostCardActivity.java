/*
 * Shows one postcard as a dimmed overlay that fills the window. onCreate copies any optional
 * intent extras into a PostCardView and logs a "displayed" event. The view's dismiss callback then
 * sets the result and finishes: RESULT_OK with the launching intent when the card was tapped,
 * RESULT_CANCELED otherwise. A static reference to the live instance lets finishIfActive close it
 * from elsewhere, and the static isShowing flag follows onStart/onStop. The back key and any
 * touches that reach the activity are consumed, so the card is closed through the view.
 */
package com.zenvira.library.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.R;
import com.zenvira.library.helpers.TMAnalytics;

public class PostCardActivity extends AppCompatActivity {

    public static final String TAG = "PostCardActivity";

    /**
     * Keys for optional intent extras; onCreate applies an extra only when the intent contains it.
     */
    public static final String EXTRA_POST_TEXT = "post.text";
    public static final String EXTRA_POST_LINK = "post.url";
    public static final String EXTRA_POST_IMAGE = "post.image";
    public static final String EXTRA_POST_ACTION = "post.action";
    public static final String EXTRA_POST_SUBACTION = "post.subaction";
    public static final String EXTRA_POST_NEWS = "post.news";
    public static final String EXTRA_CONTENT_TAG = "content.tag";
    public static final String EXTRA_TRACKING_NAME = "tracking.name";
    public static final int REQUEST_CODE = 2000;
    /**
     * Static, so it is shared by every instance; true only between onStart and onStop.
     */
    public static boolean isShowing = false;

    /**
     * Label sent with each analytics event. It starts empty, the link extra replaces it, and the
     * tracking-name extra is read later in onCreate, so it wins when both are present.
     */
    private String mTrackingName = "";

    /**
     * Set in onCreate and cleared in onDestroy; finishIfActive reads it.
     */
    private static PostCardActivity _gSelf = null;

    /**
     * Does nothing when no instance is between onCreate and onDestroy.
     */
    public static void finishIfActive() {
        if (_gSelf != null) {
            _gSelf.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _gSelf = this;
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Dims whatever is behind this window; dimAmount 0.5 below sets half-strength dimming,
        // while alpha 1.0 keeps the card window itself opaque.
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        window.setAttributes(params);

        setContentView(R.layout.postcard_activity);
        setTitle("");

        // Applied after setContentView so the window covers the whole screen; the view then
        // receives taps outside the card and treats them as dismissals.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        PostCardView postCardView = findViewById(R.id.postcardView);
        postCardView.setDismissListener(new PostCardView.DismissListener() {
            @Override
            public void dismissView(boolean tapped) {
                // The view passes true only after a tap inside the card; taps outside the card and
                // swipes pass false.
                if (tapped) {
                    TMAnalytics.logEvent("postcard", "tapped", mTrackingName);
                    // Hands the launching intent, with its extras, back to whoever started this
                    // activity for a result.
                    setResult(RESULT_OK, getIntent());
                } else {
                    TMAnalytics.logEvent("postcard", "dismissed", mTrackingName);
                    setResult(RESULT_CANCELED, getIntent());
                }

                finish();
            }
        });

        Intent intent = getIntent();

        if (intent.hasExtra(EXTRA_POST_TEXT)) {
            postCardView.setPostText(intent.getStringExtra(EXTRA_POST_TEXT));
        }

        if (intent.hasExtra(EXTRA_POST_LINK)) {
            // The link doubles as the default tracking name.
            mTrackingName = intent.getStringExtra(EXTRA_POST_LINK);
            postCardView.setPostURL(mTrackingName);
        }

        // The image extra is a file path. A null path or a file that BitmapFactory cannot decode
        // leaves the card without a picture, and the text then spans the card's full width.
        if (intent.hasExtra(EXTRA_POST_IMAGE)) {
            String mPostImage = intent.getStringExtra(EXTRA_POST_IMAGE);
            if (null != mPostImage) {
                Bitmap postImage = BitmapFactory.decodeFile(mPostImage);
                if (null != postImage) {
                    postCardView.setPostImageBitmap(postImage);
                }
            }
        }

        if (intent.hasExtra(EXTRA_POST_ACTION)) {
            postCardView.setActionText(intent.getStringExtra(EXTRA_POST_ACTION));
        }

        if (intent.hasExtra(EXTRA_POST_SUBACTION)) {
            postCardView.setSubActionText(intent.getStringExtra(EXTRA_POST_SUBACTION));
        }

        if (intent.hasExtra(EXTRA_CONTENT_TAG)) {
            postCardView.setContentTag(intent.getStringExtra(EXTRA_CONTENT_TAG));
        }

        if (intent.hasExtra(EXTRA_TRACKING_NAME)) {
            mTrackingName = intent.getStringExtra(EXTRA_TRACKING_NAME);
        }

        TMAnalytics.logEvent("postcard", "displayed", mTrackingName);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        _gSelf = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onStart() {
        super.onStart();
        isShowing = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isShowing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back presses are swallowed so the card cannot be closed with back; other keys return
        // false without reaching the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return false;
    }

    // Prevent touch events anywhere else.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
