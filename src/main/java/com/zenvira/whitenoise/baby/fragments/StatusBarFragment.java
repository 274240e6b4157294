/*
 * Builds a status bar showing the active list icon, whether events are being ignored, the theme
 * style, and a label holding either the clock or a stop-timer countdown. applyTheme rebuilds all
 * of this from the shared engine and the session helper. While a stop event exists, a one-second
 * Timer reruns applyTheme on the UI thread so the countdown advances. Otherwise the clock label is
 * refreshed by the system's minute tick broadcast. The receiver is registered in onStart and
 * unregistered in onStop, which also stops the timer, and all item clicks go to one listener.
 */
package com.zenvira.whitenoise.baby.fragments;

import baby.AppSessionHelper;
import baby.BabyModeHelper;
import baby.ThemeHelper;

import databinding.FragmentStatusBarBinding;

import app.fragments.BaseFragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.baby.R;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StatusBarFragment extends BaseFragment implements View.OnClickListener {

    private FragmentStatusBarBinding binding;
    private StatusBarFragment.OnStatusBarItemClickListener listener;

    /**
     * Non-null exactly while the countdown timer runs, and isClockRunning relies on that.
     */
    private Timer clockTimer;
    private StatusBarFragment.TimeTickReceiver timeTickReceiver;

    /**
     * ACTION_TIME_TICK is broadcast once a minute, which keeps the clock text current to the
     * minute.
     */
    private class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase(Intent.ACTION_TIME_TICK)) {
                updateClock();
            }
        }
    }

    private boolean isClockRunning() {
        return clockTimer != null;
    }

    // Shows the current time unless the timer countdown occupies the label.
    private void updateClock() {
        Activity activity = getActivity();
        // While a stop event exists the label shows the countdown, so the clock must not overwrite
        // it.
        boolean active = !AppSessionHelper.hasSoundStopEvent(activity);
        if (!active) {
            return;
        }

        boolean has24Hour = Utils.is24HourTime(activity);
        Calendar cal = Calendar.getInstance();
        String dateFormat = has24Hour ? "HH:mm" : "h:mm a";
        // Locale.US fixes the digits and AM/PM markers whatever the device locale is. For example,
        // 14:05 shows as "2:05 PM" in 12-hour mode.
        SimpleDateFormat ff = new SimpleDateFormat(dateFormat, Locale.US);
        String formatted = ff.format(cal.getTime());

        binding.clockText.setText(formatted);
    }

    private void startClockTimer() {
        // Any previous timer is cancelled first, so at most one timer runs.
        stopClockTimer();
        clockTimer = new Timer();
        clockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so views are touched only through
                // runOnUiThread. Once the fragment is detached, the tick is skipped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyTheme();
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopClockTimer() {
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        boolean playing = engine.isPlaying();
        String activeList = engine.getActiveList();
        int tint = ThemeHelper.getIconColor();

        // If the active list is neither "music" nor "sounds", the icon image is left as it was but
        // the tint is reset to the plain icon colour.
        if (activeList.equalsIgnoreCase("music")) {
            if (playing) {
                tint = ThemeHelper.getCustomColor(R.color.music_playing_tint);
            }
            binding.listIcon.setImageResource(R.drawable.ic_list_music);
        } else if (activeList.equalsIgnoreCase("sounds")) {
            if (playing) {
                tint = ThemeHelper.getCustomColor(R.color.sounds_playing_tint);
            }
            binding.listIcon.setImageResource(R.drawable.ic_list_sounds);
        }

        // The list icon is tinted with the playing colour only while the engine plays.
        binding.listIcon.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);

        boolean disableButtons = BabyModeHelper.isIgnoringEvents(getActivity());
        if (!disableButtons) {
            int altTint = ThemeHelper.getIconColor();
            binding.modeIcon.setColorFilter(altTint, PorterDuff.Mode.SRC_ATOP);
        } else {
            int altTint = ThemeHelper.getCustomColor(R.color.baby_mode_alt_tint);
            binding.modeIcon.setColorFilter(altTint, PorterDuff.Mode.SRC_ATOP);
        }

        if (ThemeHelper.getThemeMode() == ThemeHelper.THEME_LIGHT) {
            binding.styleIcon.setImageResource(R.drawable.ic_style_light);
        } else {
            binding.styleIcon.setImageResource(R.drawable.ic_style_dark);
        }

        if (AppSessionHelper.hasSoundStopEvent(getActivity())) {
            Event event = AppSessionHelper.findEventByAction(getActivity(), WhiteNoiseEngine.EVENT_ACTION_STOP);
            // If a stop event exists but has no time left, nothing here changes the timer icon or
            // label, and a running timer keeps running.
            if (event != null && event.getTimeLeftToFire() > 0) {
                int color = ThemeHelper.getCustomColor(R.color.timer_active_tint);
                binding.timerIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                binding.timerIcon.setVisibility(View.VISIBLE);
                binding.clockText.setText(event.getCountdownDescription());
                binding.clockText.setTextColor(color);
                binding.clockText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getSmallFontSize());
                // The check keeps the countdown from restarting its timer on every one-second
                // refresh.
                if (!isClockRunning()) {
                    startClockTimer();
                }
            }
        } else {
            // Without a stop event, the countdown timer stops and the label goes back to clock
            // styling before updateClock fills it.
            stopClockTimer();

            int color = ThemeHelper.getIconColor();
            binding.timerIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            binding.clockText.setTextColor(ThemeHelper.getFontColor());
            binding.clockText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getSmallFontSize());
            binding.timerIcon.setVisibility(View.GONE);

            updateClock();
        }
    }

    public void setListener(StatusBarFragment.OnStatusBarItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onStatusBarItemClicked(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_status_bar, container, false);

        // Initial tints are applied before the first full applyTheme, which runs in onStart.
        binding.timerIcon.setColorFilter(ThemeHelper.getIconColor());
        binding.styleIcon.setColorFilter(ThemeHelper.getIconColor());
        binding.optionsIcon.setColorFilter(ThemeHelper.getIconColor());
        binding.clockText.setTextColor(ThemeHelper.getFontColor());

        binding.timerIcon.setOnClickListener(this);
        binding.clockText.setOnClickListener(this);
        binding.listIcon.setOnClickListener(this);
        binding.modeIcon.setOnClickListener(this);
        binding.styleIcon.setOnClickListener(this);
        binding.optionsIcon.setOnClickListener(this);

        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        timeTickReceiver = new StatusBarFragment.TimeTickReceiver();
        // Registration here is paired with unregistration in onStop, so the receiver lives only
        // while the fragment is started.
        getActivity().registerReceiver(timeTickReceiver, filter);

        if (AppSessionHelper.hasSoundStopEvent(getActivity())) {
            // The timer starts here, and applyTheme then sees it running and does not start a
            // second one.
            startClockTimer();
        }

        applyTheme();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (timeTickReceiver != null) {
            getActivity().unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }

        // Without this, the timer would keep calling applyTheme while the fragment is stopped.
        if (isClockRunning()) {
            stopClockTimer();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public interface OnStatusBarItemClickListener {

        void onStatusBarItemClicked(View view);
    }
}
