/*
 * Lets the user pick either a duration or a clock time, then schedule or cancel a sound-stop event
 * through AppSessionHelper, and shows either the picker or a live countdown. The chosen hours,
 * minutes and mode sit in fields. The picker and mode-group listeners update them, and the toggle
 * button passes them to scheduleSoundStop and saves them to default shared preferences, from which
 * onCreateView restores them. While the fragment is started, a java.util.Timer ticks once a second
 * on its own thread and posts refreshView to the UI thread, which re-reads the stop event each
 * time; onStop cancels the ticks.
 */
package app.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import androidx.databinding.DataBindingUtil;

import baby.AppSessionHelper;
import baby.ThemeHelper;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.baby.R;
import com.zenvira.whitenoise.library.Event;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.Timer;
import java.util.TimerTask;

public class TimerFragment extends BaseFragment {

    public static TimerFragment newInstance() {
        return new TimerFragment();
    }

    private databinding.FragmentTimerBinding binding;
    private Timer countdownTimer;

    /**
     * Starting values of 0 hours, 20 minutes and interval mode match the fallbacks read from
     * preferences in onCreateView; afterwards the fields hold whatever the picker and mode group
     * last reported.
     */
    private int hours = 0;
    private int minutes = 20;
    private boolean clockMode = false;

    @Override
    public String getTitle() {
        return "Timer";
    }

    @Override
    public void refreshView() {

        super.refreshView();
        Activity activity = getActivity();
        // getString and the helpers below need an attached activity, so a detached fragment does
        // nothing.
        if (activity == null) {
            return;
        }

        boolean darkMode = ThemeHelper.getThemeMode() == ThemeHelper.THEME_DARK;
        Event event = AppSessionHelper.findEventByAction(activity, WhiteNoiseEngine.EVENT_ACTION_STOP);
        // Two layouts: with no stop event, or when hasSoundStopEvent says none is pending, the
        // picker and mode group show with a start button; otherwise the countdown, the stop time
        // in the device's 12- or 24-hour format and a cancel button show.
        if (event == null || !AppSessionHelper.hasSoundStopEvent(activity)) {
            binding.countdownLayout.setVisibility(View.INVISIBLE);
            binding.timePicker.setVisibility(View.VISIBLE);
            binding.modeGroup.setVisibility(View.VISIBLE);
            binding.countdownText.setText(R.string.timer_not_set);
            binding.detailText.setText("");
            binding.toggleButton.setText(R.string.timer_start);
            binding.toggleButton.setBackgroundResource(darkMode ? R.drawable.btn_timer_start_dark : R.drawable.btn_timer_start);
        } else {
            binding.toggleButton.setText(R.string.timer_cancel);
            binding.modeGroup.setVisibility(View.GONE);
            binding.timePicker.setVisibility(View.INVISIBLE);
            binding.countdownLayout.setVisibility(View.VISIBLE);
            String time = event.getTimeDescription(Utils.is24HourTime(activity));
            String timerStr = String.format(getString(R.string.timer_stops_at), time);
            binding.detailText.setText(timerStr);
            binding.countdownText.setText(event.getCountdownDescription());
            binding.toggleButton.setBackgroundResource(darkMode ? R.drawable.btn_timer_stop_dark : R.drawable.btn_timer_stop);
        }

    }

    private void scheduleTicks() {
        // Cancelling first means repeated calls, from onStart and then from the toggle button,
        // never leave two timers running.
        cancelTicks();

        Activity activity = getActivity();
        Event event = AppSessionHelper.findEventByAction(activity, WhiteNoiseEngine.EVENT_ACTION_STOP);
        if (event == null) {
            return;
        }

        // Check if we even need timer ticks.
        long delay = event.getTimeLeftToFire();
        // A stop event that is already due needs no countdown, so no timer is created.
        if (delay <= 0) {
            return;
        }

        countdownTimer = new Timer();
        // The first tick runs at once (delay 0), then every 1000 ms on the Timer's background
        // thread, which is why view work is posted to the UI thread.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // The fragment may be detached between ticks; that tick is then skipped, but the
                // timer keeps running until cancelTicks.
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            }
        }, 0, 1000);
    }

    private void cancelTicks() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timer, container, false);

        binding.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Activity activity = getActivity();
                // One button both starts and cancels: a pending stop event is cancelled and its
                // ticks stopped; otherwise a new one is scheduled from the current fields.
                if (AppSessionHelper.hasSoundStopEvent(activity)) {
                    AppSessionHelper.cancelSoundStop(activity);
                    cancelTicks();

                    SharedPreferences prefs = Utils.getDefaultSharedPreferences(activity);
                    // Only timer_enabled is cleared; the stored hours, minutes and mode stay, so
                    // the picker reopens with them.
                    prefs.edit().putBoolean("timer_enabled", false).apply();
                } else {
                    Log.d("TimerFragment", "Start timer for hour:" + hours + " minute:" + minutes + " clockTimer:" + clockMode);
                    AppSessionHelper.scheduleSoundStop(activity, hours, minutes, clockMode);

                    SharedPreferences prefs = Utils.getDefaultSharedPreferences(activity);
                    prefs.edit().putInt("timer_hours", hours).apply();
                    prefs.edit().putInt("timer_minutes", minutes).apply();
                    prefs.edit().putBoolean("timer_clock", clockMode).apply();
                    prefs.edit().putBoolean("timer_enabled", true).apply();

                    // Ticks start after scheduling so that scheduleTicks finds the new event.
                    scheduleTicks();
                }

                refreshView();

            }
        });

        // The saved values are loaded before the picker and mode group are set up below, so both
        // show the last chosen state.
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(getActivity());
        hours = prefs.getInt("timer_hours", 0);
        minutes = prefs.getInt("timer_minutes", 20);
        clockMode = prefs.getBoolean("timer_clock", false);

        // Setup the time picker
        binding.timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // The picker starts in 24-hour view so that, in interval mode, it reads as a duration in
        // hours and minutes; the mode listener switches it for clock mode.
        binding.timePicker.setIs24HourView(true);
        binding.timePicker.setCurrentHour(hours);
        binding.timePicker.setCurrentMinute(minutes);

        binding.timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hours, int minutes) {
                // The parameters shadow the fields, so the fields are reached through
                // TimerFragment.this.
                TimerFragment.this.hours = hours;
                TimerFragment.this.minutes = minutes;
            }
        });

        // Configure clock options
        binding.modeGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.intervalButton: {
                        binding.intervalButton.setTextColor(ThemeHelper.getFontColor());
                        binding.clockButton.setTextColor(ThemeHelper.getCustomColor(R.color.theme_font_shade));
                        binding.timePicker.setIs24HourView(true);
                        clockMode = false;
                    }
                    break;
                    case R.id.clockButton: {
                        binding.clockButton.setTextColor(ThemeHelper.getFontColor());
                        binding.intervalButton.setTextColor(ThemeHelper.getCustomColor(R.color.theme_font_shade));
                        binding.timePicker.setIs24HourView(false);
                        clockMode = true;
                    }
                    break;
                }
            }
        });
        // Selecting the saved mode goes through the listener above when the selection changes, so
        // colours, the picker's 24-hour view and clockMode stay consistent with it.
        binding.modeGroup.check(clockMode ? R.id.clockButton : R.id.intervalButton);

        // Setup initial state.
        binding.countdownText.setTextColor(ThemeHelper.getFontColor());
        // The countdown uses 1.5 times the theme's extra-large size in pixels, rounded; for
        // example, 40 px becomes 60.
        int extraLargeFontSize = Math.round(1.5f * ThemeHelper.getExtraLargeFontSize());
        binding.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, extraLargeFontSize);

        int largeFontSize = Math.round(1.5f * ThemeHelper.getLargeFontSize());
        binding.detailText.setTextColor(ThemeHelper.getFontColor());
        binding.detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeFontSize);

        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view is redrawn from the current stop event before ticks resume, and onStop cancels
        // them so no timer runs while the fragment is stopped.
        refreshView();
        scheduleTicks();
        TMAnalytics.setCurrentScreen("Timer View");
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTicks();
    }
}
