package app.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.databinding.DataBindingUtil;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.Timer;
import java.util.TimerTask;

import app.R;
import obvera.AudioMonitor;
import databinding.FragmentRattleBinding;
import baby.AppSessionHelper;
import baby.EventLogger;

/**
 * Full-screen rattle mode. It is active between onStart and onStop and owns two timers: one hides
 * the controls, one redraws the rattle each frame.
 */
public class RattleFragment extends BaseFragment {

    /**
     * Controls hide 10 s after they are shown. Frames tick every 16 ms, about 60 redraws a second.
     */
    private static int RESTART_DELAY_MS = 10000;
    private static int FRAME_INTERVAL_MS = 16;

    private Timer restartTimer;
    private Timer frameTimer;
    private FragmentRattleBinding binding;

    // Fragment interface

    @Override
    public String getTitle() {
        return "Rattle";
    }

    // Factory

    public static RattleFragment newInstance() {
        RattleFragment fragment = new RattleFragment();
        return fragment;
    }

    // Show/Hide controls

    public void showControls() {

        Activity activity = getActivity();
        // Does nothing before the view exists or after the fragment is detached.
        if (binding == null || activity == null) return;

        Animation showAnimation = AnimationUtils.loadAnimation(activity,R.anim.rattle_show);
        // Keeps the final animated state after the animation ends instead of snapping back.
        showAnimation.setFillAfter(true);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                binding.controlsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        binding.controlsView.startAnimation(showAnimation);


    }

    public void hideControls() {
        Activity activity = getActivity();
        if (binding == null || activity == null) return;

        Animation hideAnimation = AnimationUtils.loadAnimation(activity,R.anim.rattle_hide);
        hideAnimation.setFillAfter(true);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Made invisible only once the hide animation has finished, so the slide-out stays
                // visible.
                binding.controlsView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        binding.controlsView.startAnimation(hideAnimation);
    }

    public void scheduleHide() {

        // Reset the timer
        cancelPendingHide();

        // Schedule the timer to hide the controls
        restartTimer = new Timer();
        // Runs on the Timer thread. The activity check skips the hide once detached, and the hide
        // itself runs on the UI thread because views may only be touched there.
        restartTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                Activity activity = getActivity();
                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideControls();
                    }
                });

            }
        }, RESTART_DELAY_MS);

    }

    public void cancelPendingHide() {
        // Cancelling also stops the timer thread. A new Timer is created on each schedule.
        if (restartTimer != null) {
            restartTimer.cancel();
            restartTimer = null;
        }

        if (binding != null) {
            binding.controlsView.clearAnimation();
        }
    }

    // Timers

    private void startFrameTimer() {

        // Stop any existing frame timer
        stopFrameTimer();

        // Use a timer tick to invalidate the rattle view each frame
        frameTimer = new Timer();
        // Starts at once with no initial delay, then repeats every FRAME_INTERVAL_MS.
        frameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (binding != null)
                {
                    // postInvalidate because this runs on the Timer thread, not the UI thread.
                    binding.rattleView.postInvalidate();
                }
            }
        }, 0, FRAME_INTERVAL_MS);

    }

    private void stopFrameTimer() {
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
    }

    // Start and stop rattle mode

    public void startRattle() {

        // Grab the activity
        Activity activity = getActivity();
        if (activity != null) {

            // Immersive mode will hide the action bar
            Utils.setImmersiveMode(activity, true, true);

            // Stop any audio monitoring
            AudioMonitor monitor = AudioMonitor.getInstance(activity);
            // Monitoring is stopped by ending the session, the same route MonitorFragment uses.
            if (monitor.isMonitoring()) {
                AppSessionHelper.stopMonitor(activity);
            }

            // Release any active session and stop any white noise playback
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
            if (AppSessionHelper.hasSoundStopEvent(activity)) {
                // Any session still active after that is released before playback is stopped.
                AppSessionHelper.cancelSoundStop(activity);
            }
            if (engine.isPlaying()) {
                engine.stopSound();

                // Log the event
                SoundScene playingScene = engine.getActiveScene();
                EventLogger.getInstance(activity).addEntry(-4, playingScene.getLabel(), "stopped by Rattle.");
            }

            // Force screen to stay on in Rattle mode
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Load the default rattle speed
        if (binding != null) {

            // 50% to 150% will be the scale
            binding.rattleView.setRattleMaxSpeed(1.5f);
            // Speed range is set before the saved speed is applied.
            binding.rattleView.setRattleMinSpeed(0.5f);

            float initialSpeed = 1.0f;
            SharedPreferences preferences = Utils.getDefaultSharedPreferences(activity);
            if (preferences != null) {
                int savedRattleSpeed = preferences.getInt("rattleSpeed", 100);
                // Stored as an integer percent, e.g. 150 gives 1.5 and the default 100 gives 1.0.
                initialSpeed = (float)savedRattleSpeed / 100.0f;

                binding.rattleView.setRattleSpeed(initialSpeed);
            }

            // Start the animation
            binding.rattleView.registerSensors();

        }

        // Show the controls, they will hide after a set period of time
        // Controls appear on every start; the hide countdown restarts from zero first, as its reset clears their animation.
        scheduleHide();
        showControls();

        // Start the frame timer
        startFrameTimer();

    }

    public void stopRattle() {

        // Grab the activity
        Activity activity = getActivity();
        if (activity != null) {

            // When leaving the rattle, immersive mode will restore the action bar
            Utils.setImmersiveMode(activity, false, true);

            // Stop any sound effects
            WhiteNoiseEngine.sharedInstance(activity).stopEffects();

            // When leaving rattle mode, allow screen to lock again
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Stop the frame timer
        stopFrameTimer();

        // Stop showing controls 
        cancelPendingHide();
        if (binding != null) {
            binding.rattleView.unregisterSensors();
        }

    }

    // Android Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the binding
        binding = DataBindingUtil.inflate(inflater, R.layout.rattle_fragment, container, false);

        return binding.getRoot();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Start the rattle mode
        startRattle();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop the rattle mode
        stopRattle();

    }

}
