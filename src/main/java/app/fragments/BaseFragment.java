/*
 * Gives every page a shared redraw cycle. onStart registers a local receiver for
 * WhiteNoiseEngine.REFRESH_VIEWS and onStop removes it. Each broadcast runs refreshView, which
 * calls refreshState and then applyTheme. The fragment also listens to the animator it builds in
 * onCreateAnimator, so the animating flag follows the transition, and key presses pass from
 * handleKeyDown to onKeyDown, which subclasses override.
 */
package app.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/**
 * Base of the app's pages and of the header, footer, status bar and media controls. While started
 * it redraws itself on the engine's REFRESH_VIEWS broadcast, and it listens to its own transition
 * animators so callers can ask whether it is still animating.
 */
public class BaseFragment extends Fragment implements Animator.AnimatorListener {
    /**
     * Written only by the animator callbacks; it turns false again on end or cancel.
     */
    private boolean animating = false;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive after the view is gone, and refreshing then would touch views
            // that no longer exist.
            if (isAdded() && getView() != null) {
                refreshView();
            }
        }
    };

    public String getTitle() {
        return "";
    }

    /** Subclasses apply the current ThemeHelper colors and icons to their views. */
    public void applyTheme() {
    }

    /** Subclasses update what shows the engine's or a service's state. */
    public void refreshState() {
    }

    public void refreshView() {
        // State is updated first and the theme second, so the colors land on views that already
        // show the new state.
        refreshState();
        applyTheme();
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isBusy() {
        // Here busy means only that a transition animator is running.
        return isAnimating();
    }

    /** Called by the activity for each key press; a true result consumes it. */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return onKeyDown(keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Loads the transaction's custom animation as an animator and follows it, so isAnimating is
     * true from its start to its end or cancel.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // With no custom animation, or no activity to inflate from, the default path is taken with
        // no listener attached, so isAnimating stays false.
        if (nextAnim == 0 || getActivity() == null) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }

        try {
            Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            animator.addListener(this);
            return animator;
        } catch (RuntimeException e) {
            Log.e("BaseFragment", "Failed to load fragment animator: " + e.getMessage());
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the receiver is registered only while the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter(WhiteNoiseEngine.REFRESH_VIEWS));
    }

    @Override
    public void onStop() {
        // The receiver is removed before super.onStop, so no broadcast reaches refreshView during
        // teardown.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onStop();
    }
}
