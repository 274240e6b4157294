/*
 * Shows the current sound scene's picture, title, description and play time on a cast receiver
 * display, and dims that display after a minute without a scene change. onCreate inflates the
 * layout, marks the view as ready, then refreshes the labels and resets the fade, and
 * setDisplayedSoundScene does the same each time the scene changes. resetFade clears the dim
 * overlay and restarts a one-shot main-thread timer whose runnable fades the overlay back in and
 * then drops the handler. onStop cancels any timer that is still pending.
 */
package com.zenvira.whitenoise.library;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.CastPresentation;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.stats.StatsEngine;

/**
 * Special presentation view that gets shown on the receiver screen.
 */
public class WhiteNoisePresentation extends CastPresentation {

    public static final String TAG = "WhiteNoisePresentation";
    /**
     * Seconds before the dim overlay fades in; it is multiplied by 1000 when posted, so 60 gives a
     * delay of 60000 ms.
     */
    private static final int AUTO_SLEEP_TIME = 60;

    private SoundScene mDisplayedScene;
    private boolean mViewCreated = false;
    /**
     * Non-null only while a sleep callback is pending; stopSleepTimer sets it back to null.
     */
    private Handler mSleepHandler;

    public WhiteNoisePresentation(Context context, Display display, int theme) {
        super(context, display, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.cast_presentation);
        final Window window = getWindow();
        if(window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Set before refreshView so that its guard lets the scene be drawn; a scene set earlier is
        // only stored and gets drawn at this point.
        mViewCreated = true;

        refreshView();
        resetFade();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending dim so that it cannot fire after the presentation has stopped.
        stopSleepTimer();
    }

    /**
     * Can be called before onCreate: the scene is stored, and refreshView returns early until the
     * layout exists.
     */
    public void setDisplayedSoundScene(SoundScene scene) {
        mDisplayedScene = scene;
        resetFade();
        refreshView();
    }

    /**
     * Any scene change or view creation lifts the dim and restarts the full 60-second countdown.
     */
    private void resetFade() {
        fadeOutDimView();
        startSleepTimer();
    }

    private void fadeInDimView() {
        final View dimView = findViewById(R.id.dimView);
        if(dimView != null) {
            Log.d(TAG, "Fading in dimmer view.");
            // The view is made VISIBLE when the animation starts because fadeOutDimView leaves it
            // GONE; alpha then rises to 1 over one second.
            dimView.animate().alpha(1f).setDuration(1000L).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    dimView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    private void fadeOutDimView() {
        final View dimView = findViewById(R.id.dimView);
        if(dimView != null) {
            Log.d(TAG, "Fading out dimmer view.");
            // The view is set to GONE only when the one-second fade ends, so it stays on screen
            // while alpha falls to 0.
            dimView.animate().alpha(0f).setDuration(1000L).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    dimView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    private void refreshView() {

        // There is nothing to draw without a scene, or before setContentView has run, when the
        // label lookups would find no views.
        if(mDisplayedScene == null || !mViewCreated) {
            return;
        }

        final Context context = getContext();

        TextView titleLabel = findViewById(R.id.titleLabel);
        TextView descriptionLabel = findViewById(R.id.descriptionLabel);
        TextView playtimeLabel = findViewById(R.id.playTimeLabel);
        ImageView imageView = findViewById(R.id.imageView);

        Bitmap bitmap = SoundInfoUtils.getPictureForScene(context, mDisplayedScene);
        imageView.setImageBitmap(bitmap);

        String title = mDisplayedScene.getTitle();
        String description = mDisplayedScene.getDescription();

        titleLabel.setText(title);
        descriptionLabel.setText(description);

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        final StatsEngine statsEngine = engine.getStatsEngine();
        long playTime = statsEngine.getPlayTimeMinutes(mDisplayedScene);
        // The play time row is shown only for a positive minute count; a count of zero hides it.
        boolean hasStats = playTime > 0;

        String playDescription = statsEngine.getPlayTimeDescription(mDisplayedScene);
        playtimeLabel.setText(playDescription);
        playtimeLabel.setVisibility(hasStats ? View.VISIBLE : View.GONE);

    }

    public void startSleepTimer() {
        // Cancels any earlier timer first, so at most one sleep callback is pending at a time.
        stopSleepTimer();
        Log.d(TAG, "Starting sleep timer.");
        mSleepHandler = new Handler(Looper.getMainLooper());
        // 60 * 1000 = 60000 ms; posting on the main looper means the fade touches views on the UI
        // thread.
        mSleepHandler.postDelayed(mSleepRunnable, AUTO_SLEEP_TIME * 1000);
    }

    public void stopSleepTimer() {
        if(mSleepHandler != null) {
            Log.d(TAG, "Stopping sleep timer.");
            mSleepHandler.removeCallbacks(mSleepRunnable);
            mSleepHandler = null;
        }
    }

    private final Runnable mSleepRunnable = new Runnable() {
        @Override
        public void run() {
            onSleepTimeout();
            // Clears the handler after the callback fires, so a later stopSleepTimer finds nothing
            // to cancel.
            stopSleepTimer();
        }
    };

    private void onSleepTimeout() {
        fadeInDimView();
    }

    public SoundScene getDisplayedScene() {
        return mDisplayedScene;
    }

}
