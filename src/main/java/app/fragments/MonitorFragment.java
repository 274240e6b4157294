/*
 * Drives the baby monitor screen, which has a record button, a status line, a sound level meter, a
 * sensitivity slider and two steppers for monitor duration and restart count, all tied to the
 * AudioMonitor instance from AudioMonitor.getInstance. refreshState picks one of four UI states
 * from microphone presence, RECORD_AUDIO permission and whether the monitor is running. It runs on
 * start, after stepper changes and from the monitor's start and stop callbacks. Button taps and
 * the permission result start or stop the session through AppSessionHelper and mirror that in
 * BabyModeHelper. Slider and stepper choices are written to the default shared preferences.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.databinding.DataBindingUtil;

import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.StepperView;

import app.R;
import obvera.AudioMonitor;
import databinding.FragmentMonitorBinding;
import baby.AppSessionHelper;
import baby.BabyModeHelper;
import baby.ThemeHelper;

public class MonitorFragment extends BaseFragment implements StepperView.OnStepperItemSelectedListener, View.OnClickListener {

    /**
     * Assigned in onCreateView; refreshState, the stepper handler, the monitor listener callbacks
     * and onDestroyView all read it without a null check.
     */
    private FragmentMonitorBinding binding;

    /**
     * Fetched in onCreate; the views and listener attached to it here are removed again in
     * onDestroyView and onDestroy.
     */
    private AudioMonitor audioMonitor;

    // Fragment interface

    @Override
    public String getTitle() {
        return "Baby Monitor";
    }

    /**
     * Branches are checked in priority order, so a missing microphone wins over a missing
     * permission, which wins over the running state; e.g. a device with a microphone, permission
     * granted and monitor running reaches the third branch and shows the stop button.
     */
    @Override
    public void refreshState() {
        super.refreshState();

        Activity activity = getActivity();
        // Returns early when detached, since every check below needs the activity as a context.
        if (activity == null) return;

        boolean hasDeviceMicrophone = Utils.hasDeviceMicrophone(activity);
        boolean hasPermission = PermissionUtils.hasPermission(activity, Manifest.permission.RECORD_AUDIO);
        boolean isDarkTheme = ThemeHelper.isDarkTheme();

        if (!hasDeviceMicrophone) {

            // Device has no microphone, disable baby mode
            BabyModeHelper.setMonitorEnabled(activity, false);
            // Besides updating the view, this branch forces baby mode off and stops any session,
            // so each refresh on a device without a microphone keeps the monitor off.
            AppSessionHelper.stopMonitor(activity);

            // Disable button, update text
            binding.statusText.setText(R.string.baby_recording_microphone_unsupported_message);

            // The button is disabled and dimmed to 75% opacity; its text is not set here, so it
            // keeps whatever an earlier state set.
            binding.recordButton.setEnabled(false);
            binding.recordButton.setAlpha(0.75f);
            binding.recordButton.setBackgroundResource(isDarkTheme ? R.drawable.btn_vibrate_dark : R.drawable.btn_vibrate);

        } else if (!hasPermission) {

            // Checking recording permission, idle, show prompt.
            binding.statusText.setText(R.string.baby_recording_requesting_permission_message);

            // Tapping in this state goes to onClick's permission branch, which requests
            // RECORD_AUDIO.
            binding.recordButton.setText(R.string.allow_recording);
            binding.recordButton.setEnabled(true);
            binding.recordButton.setAlpha(1.0f);
            binding.recordButton.setBackgroundResource(isDarkTheme ? R.drawable.btn_vibrate_dark : R.drawable.btn_vibrate);

        } else if (audioMonitor.isMonitoring()) {

            // Currently monitoring/recording
            String currentLabel = binding.durationStepper.getCurrentLabel();
            // The status line embeds the duration stepper's current label, so picking a new
            // duration while monitoring changes this text once onStepperItemSelected refreshes.
            String formatString = getString(R.string.baby_recording_state);
            String finalString = String.format(formatString, currentLabel);

            binding.statusText.setText(finalString);

            binding.recordButton.setText(R.string.stop_recording);
            binding.recordButton.setEnabled(true);
            binding.recordButton.setAlpha(1.0f);
            // Only the monitoring state uses the record-on background; the other states use the
            // vibrate background in its light or dark form.
            binding.recordButton.setBackgroundResource(isDarkTheme ? R.drawable.btn_record_on_dark : R.drawable.btn_record_on);

        } else {

            // State is idle, enable button, update text
            binding.statusText.setText(R.string.baby_recording_idle_message);

            binding.recordButton.setText(R.string.start_recording);
            binding.recordButton.setEnabled(true);
            binding.recordButton.setAlpha(1.0f);
            binding.recordButton.setBackgroundResource(isDarkTheme ? R.drawable.btn_vibrate_dark : R.drawable.btn_vibrate);

        }
    }

    // Factory

    public static MonitorFragment newInstance() {
        MonitorFragment fragment = new MonitorFragment();
        return fragment;
    }

    // UI Events

    @Override
    public void onClick(View view) {
        // Tests the same three conditions as refreshState in the same order, but does not redraw
        // the view itself; the new state appears when refreshState next runs from the monitor
        // listener, a stepper change or onStart.
        Activity activity = getActivity();
        if (activity == null) return;

        boolean hasDeviceMicrophone = Utils.hasDeviceMicrophone(activity);
        boolean hasPermission = PermissionUtils.hasPermission(activity, Manifest.permission.RECORD_AUDIO);

        boolean isMonitoring = audioMonitor.isMonitoring();

        if (!hasDeviceMicrophone) {

            // Device has no microphone, unable to enable baby monitor
            AppSessionHelper.stopMonitor(activity);
            BabyModeHelper.setMonitorEnabled(activity, false);
            Log.e("MonitorFragment", "No device microphone detected, Baby Monitor will not function.");

        } else if (!hasPermission) {

            // Permission to access microphone is denied, request permission.
            AppSessionHelper.stopMonitor(activity);
            // Request code 1 is the one matched in onRequestPermissionsResult, which starts
            // monitoring if the permission was granted.
            PermissionUtils.requestPermission(this, Manifest.permission.RECORD_AUDIO, 1, 0, 0);

        } else if (!isMonitoring) {

            // Begin the session and enable baby mode
            AppSessionHelper.startMonitor(activity);
            // Start and stop each pair the session call with the matching BabyModeHelper flag, so
            // the two are switched together.
            BabyModeHelper.setMonitorEnabled(activity, true);

        } else {

            // End the session and disable baby mode
            AppSessionHelper.stopMonitor(activity);
            BabyModeHelper.setMonitorEnabled(activity, false);

        }
    }

    /**
     * Reacts only to selections; the stepper's identity picks the preference key, and any other
     * stepper saves nothing but still triggers a refresh.
     */
    @Override
    public void onStepperItemSelected(StepperView stepper, int index, boolean selected) {

        // Only handle selected item
        if (!selected) return;

        // Get the shared preferences key
        String preferenceKey = null;
        if (stepper == binding.durationStepper) preferenceKey = "monitorDuration";
        else if (stepper == binding.restartsStepper) preferenceKey = "monitorRestarts";

        // Update the value if a key is found
        if (preferenceKey != null && preferenceKey.length() > 0) {
            // Values that are not Strings are skipped without saving, though the refresh below
            // still runs.
            Object currentValue = stepper.getCurrentValue();

            // Only string values are stored
            if (currentValue instanceof String) {
                String stringValue = (String)currentValue;

                // Save the preference
                SharedPreferences prefs = Utils.getDefaultSharedPreferences(getActivity());
                if (prefs != null) {
                    // apply writes in the background; e.g. choosing a duration stores that item's
                    // value string under monitorDuration.
                    prefs.edit().putString(preferenceKey, stringValue).apply();
                }
            }
        }

        // Refreshing after saving keeps the monitoring status line in step with the newly selected
        // duration label.
        refreshState();
    }

    // Android Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        audioMonitor = AudioMonitor.getInstance(activity);

        // The callbacks below read binding, which is assigned only in onCreateView; onDestroy
        // clears this listener again.
        audioMonitor.setListener(new AudioMonitor.AudioMonitorListener() {
            @Override
            public void onMonitorStarted() {

                // Log
                Log.d("MonitorFragment", "Monitor started.");

                // Clear out the audio level meter and start the level meter on the monitor
                binding.levelMeter.setLevels(0.0, 0.0, 0.0);
                // Levels are zeroed first so the meter does not show a reading from an earlier
                // session before the monitor starts feeding it.
                audioMonitor.addLevelView(binding.levelMeter);
                audioMonitor.addSeekBar(binding.sensitivitySlider);

                // Refresh the state, button text, etc
                refreshState();

            }

            @Override
            public void onMonitorStopped() {

                // Log
                Log.d("MonitorFragment", "Monitor stopped.");

                // Clear out the audio level meter and stop the level meter on the monitor
                binding.levelMeter.setLevels(0.0, 0.0, 0.0);
                // Mirrors the attach in onMonitorStarted; the refreshState that follows switches
                // the button back to start.
                audioMonitor.removeLevelView(binding.levelMeter);
                audioMonitor.removeSeekBar(binding.sensitivitySlider);

                // Refresh the state, button text, etc
                refreshState();

            }

            @Override
            public void onMonitorTriggered() {

            }
        });

    }

    /**
     * Runs after onCreate, so audioMonitor is already set for the thumbs, threshold and
     * attachments configured here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout
        binding = DataBindingUtil.inflate(inflater, R.layout.monitor_fragment, container, false);

        // Store the activity up front
        Activity activity = getActivity();

        // Grab the resources and preferences
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(activity);
        Resources resources = getResources();

        // Load the ON/OFF images, with appropriate version depending on theme
        if (ThemeHelper.isLightTheme()) {
            // In the light theme the active thumb is the mic-off drawable and the idle thumb the
            // mic-on one; the dark branch pairs the dark variants the same way.
            Drawable iconOn = resources.getDrawable(R.drawable.ic_micoff);
            Drawable iconOff = resources.getDrawable(R.drawable.ic_micon);
            audioMonitor.setActiveThumb(iconOn);
            audioMonitor.setIdleThumb(iconOff);
        } else {
            Drawable iconOn = resources.getDrawable(R.drawable.ic_micoff_dark);
            Drawable iconOff = resources.getDrawable(R.drawable.ic_micon_dark);
            audioMonitor.setActiveThumb(iconOn);
            audioMonitor.setIdleThumb(iconOff);
        }

        // Listen for seekbar changes, attach it to the monitor as a slider change
        binding.sensitivitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Persist changes in the seekbar to the shared preferences
                if (fromUser) {
                    // Only user drags persist, so the programmatic setProgress further down does
                    // not write back to preferences.
                    Activity activity = MonitorFragment.this.getActivity();
                    // Progress maps linearly to the threshold, e.g. progress 75 becomes 0.75,
                    // which is both saved under monitor_sensitivity and applied to the monitor at
                    // once.
                    float progressValue = (float)progress / 100.0f;

                    SharedPreferences prefs = Utils.getDefaultSharedPreferences(activity);
                    if (prefs != null) {
                        prefs.edit().putFloat("monitor_sensitivity", progressValue).apply();
                    }

                    audioMonitor.setThreshold(progressValue);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Use the sensitivity saved in our shared preferences, 0.5 by default
        float initialProgress = prefs.getFloat("monitor_sensitivity", 0.5f);
        // The threshold is applied from preferences before the slider is positioned; the slider
        // uses the reverse scaling, so the 0.5 default becomes progress 50.
        audioMonitor.setThreshold(initialProgress);
        binding.sensitivitySlider.setProgress((int) (initialProgress * 100.0f));

        // Wire up button events
        binding.recordButton.setOnClickListener(this);

        // Attach the slider to the audio monitor
        audioMonitor.addSeekBar(binding.sensitivitySlider);

        // Attach the audio visualizer to the audio monitor
        audioMonitor.addLevelView(binding.levelMeter);

        // Configure the steppers used for timer durations
        Drawable iconNext = resources.getDrawable(R.drawable.ic_info_next);
        Drawable iconPrev = resources.getDrawable(R.drawable.ic_info_prev);
        // Both steppers share these two drawable instances, so the color filter below tints the
        // arrows of both.
        int textColor = ThemeHelper.getCustomColor(R.color.stepper_defaultTextColor);

        // Modify stepper arrows
        if (iconNext != null) iconNext.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        if (iconPrev != null) iconPrev.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

        // Grab the initial monitor duration
        int monitorDurationIndex = BabyModeHelper.getMonitorDurationIndex(activity);
        // Labels are what getCurrentLabel returns for the monitoring status text, and values are
        // what onStepperItemSelected saves.
        String monitorDurationLabels[] = resources.getStringArray(R.array.duration_labels);
        String monitorDurationValues[] = resources.getStringArray(R.array.duration_values);

        // Monitor duration
        binding.durationStepper.setLabelsAndValues(monitorDurationLabels, monitorDurationValues);
        binding.durationStepper.setOnItemSelectedListener(this);
        // The listener is set just before, so later user selections reach onStepperItemSelected
        // and are saved under monitorDuration.
        binding.durationStepper.setCurrentIndex(monitorDurationIndex, false);
        binding.durationLabel.setText(R.string.monitor_duration);
        binding.durationLabel.setTextColor(ThemeHelper.getFontColor());
        // COMPLEX_UNIT_PX treats the theme's normal font size as raw pixels; the same unit is used
        // for every label and stepper below.
        binding.durationLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getNormalFontSize());
        binding.durationStepper.setNextButtonDrawable(iconNext);
        binding.durationStepper.setPreviousButtonDrawable(iconPrev);

        // Grab the initial number of monitor restarts
        int monitorRestartIndex = BabyModeHelper.getMonitorRestartsIndex(activity);
        String monitorRestartLabels[] = resources.getStringArray(R.array.restart_labels);
        String monitorRestartValues[] = resources.getStringArray(R.array.restart_values);

        binding.restartsStepper.setLabelsAndValues(monitorRestartLabels, monitorRestartValues);
        binding.restartsStepper.setOnItemSelectedListener(this);
        // The starting index comes from BabyModeHelper; selections on this stepper are saved under
        // monitorRestarts.
        binding.restartsStepper.setCurrentIndex(monitorRestartIndex, false);
        binding.restartsLabel.setText(R.string.monitor_restarts);
        binding.restartsLabel.setTextColor(ThemeHelper.getFontColor());
        binding.restartsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getNormalFontSize());
        binding.restartsStepper.setNextButtonDrawable(iconNext);
        binding.restartsStepper.setPreviousButtonDrawable(iconPrev);

        // General Steppers
        binding.durationStepper.setTextColor(ThemeHelper.getFontColor());
        binding.durationStepper.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getNormalFontSize());
        binding.restartsStepper.setTextColor(ThemeHelper.getFontColor());
        binding.restartsStepper.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getNormalFontSize());
        binding.statusText.setTextColor(ThemeHelper.getFontColor());
        binding.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getNormalFontSize());

        return binding.getRoot();

    }

    @Override
    public void onDestroyView() {

        // Detach the visualizer and slider from the audio monitor when going away
        audioMonitor.removeLevelView(binding.levelMeter);
        // Detaching happens before super while binding still refers to this view, so the monitor
        // stops driving the meter and slider of a layout that is going away.
        audioMonitor.removeSeekBar(binding.sensitivitySlider);

        super.onDestroyView();

    }

    @Override
    public void onDestroy() {

        // Drop the listener so the shared monitor no longer holds this fragment
        audioMonitor.setListener(null);

        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Activity activity = getActivity();

        // Result of the microphone permission request
        if (requestCode == 1) {
            // Permission is rechecked through PermissionUtils rather than read from grantResults,
            // so the branch follows the current grant.
            boolean hasPermission = PermissionUtils.hasPermission(activity, Manifest.permission.RECORD_AUDIO);
            if (hasPermission) {
                // A grant starts monitoring at once, so the tap that asked for permission also
                // begins the session.
                AppSessionHelper.startMonitor(activity);
                BabyModeHelper.setMonitorEnabled(activity, true);
            } else {
                AppSessionHelper.stopMonitor(activity);
                BabyModeHelper.setMonitorEnabled(activity, false);
                // A refusal turns baby mode off and shows a snackbar on this fragment's view with
                // the permission-refused message.
                PermissionUtils.showRationaleSnack(getActivity(), getView(), getString(R.string.baby_permission_refused_message));
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing on every start picks up changes made while the fragment was stopped, such as
        // a permission granted or revoked in system settings.
        refreshState();
    }

}
