/*
 * Small media controls: a play/pause button and a volume slider whose 0–100 progress maps onto the
 * music stream's volume range. applyTheme is the central refresh. It picks the play or pause icon
 * from the engine state, moves the slider to the current stream volume, tints the slider by the
 * active list, and reorders the two controls for left-handed use. It runs on start, after volume
 * keys and after the user moves the slider. Clicking the play button toggles the shared engine,
 * logs a start or stop for the active list and scene, then asks the app to refresh its views.
 */
package com.zenvira.whitenoise.baby.fragments;

import baby.AppSessionHelper;
import baby.BabyModeHelper;
import baby.ThemeHelper;

import databinding.FragmentMediaControlsBinding;

import app.fragments.BaseFragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.databinding.DataBindingUtil;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.baby.R;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class MediaControlsFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private FragmentMediaControlsBinding binding;
    /**
     * Holds the last order applied. It starts false, so the order from the layout file is kept
     * until left-handed mode is first seen.
     */
    private boolean isReversed;

    public MediaControlsFragment() {
        this.isReversed = false;
    }

    /**
     * The controls are rebuilt only when the setting differs from the last applied one, so
     * repeated refreshes do not remove and re-add views.
     */
    private void syncLayoutDirection() {
        boolean reversed = BabyModeHelper.isLeftHanded(getActivity());
        if (this.isReversed != reversed) {
            this.isReversed = reversed;
            applyLayoutOrder(reversed);
            showControls();
        }
    }

    private void applyLayoutOrder(boolean reversed) {
        if (binding == null) {
            return;
        }

        ViewGroup group = binding.controlsLayout;
        // Both children are removed and re-added in the wanted order. The binding still refers to
        // them, so they can be added back.
        group.removeAllViews();

        if (reversed) {
            group.addView(binding.playButton, 0);
            group.addView(binding.volumeSeekBar, 1);
        } else {
            group.addView(binding.volumeSeekBar, 0);
            group.addView(binding.playButton, 1);
        }
    }

    private void bindListeners() {
        if (binding == null) {
            return;
        }

        binding.playButton.setOnClickListener(this);
        binding.volumeSeekBar.setOnSeekBarChangeListener(this);
    }

    private void showControls() {
        if (binding == null) {
            return;
        }
        binding.controlsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only for the two volume keys, so the caller can treat them as handled. Other
     * keys and calls without a view return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Context context = getActivity();
        if (binding == null || context == null) {
            return false;
        }

        // Volume keys step the music stream and refresh the slider.
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            applyTheme();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            applyTheme();
            return true;
        }

        return false;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        Context context = getActivity();
        if (binding == null || context == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        if (engine.isPlaying()) {
            int resId = ThemeHelper.isLightTheme() ? R.drawable.media_pause : R.drawable.media_pause_dark;
            binding.playButton.setImageResource(resId);
        } else {
            int resId = ThemeHelper.isLightTheme() ? R.drawable.media_play : R.drawable.media_play_dark;
            binding.playButton.setImageResource(resId);
        }

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, volume 7 of a maximum 15 gives 0.4667, which rounds to a progress of 47.
        float progress = (float)volume / (float)max;

        int percent = Math.round(progress * 100f);
        binding.volumeSeekBar.setProgress(percent);

        Drawable thumb = binding.volumeSeekBar.getThumb();
        Drawable progressDrawable = binding.volumeSeekBar.getProgressDrawable();
        // The slider is tinted only when it has both a thumb and a progress drawable. The tinted
        // drawables are set back on the slider so the tint takes effect.
        if (thumb != null && progressDrawable != null) {
            thumb = Utils.mutableCopy(thumb);
            progressDrawable = Utils.mutableCopy(progressDrawable);

            // Tint the slider with the colour of the active list.
            PorterDuffColorFilter colorFilter = null;
            if (engine.isSoundListActive()) {
                int color = ThemeHelper.getCustomColor(R.color.sounds_playing_tint);
                colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else if (engine.isMusicListActive()) {
                int color = ThemeHelper.getCustomColor(R.color.music_playing_tint);
                colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            // When neither list is active the filter stays null, and setting it removes any
            // earlier tint.
            thumb.setColorFilter(colorFilter);
            progressDrawable.setColorFilter(colorFilter);

            binding.volumeSeekBar.setThumb(thumb);
            binding.volumeSeekBar.setProgressDrawable(progressDrawable);
        }

        // Runs last, so a layout reorder happens after icon, progress and tint are set.
        syncLayoutDirection();
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (binding == null || activity == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        // Only the play button toggles playback, but a click on any view still triggers the app
        // refresh below.
        if (binding.playButton == v) {
            boolean wasPlaying = engine.isPlaying();
            engine.togglePlay();

            String listType = engine.getActiveList();
            SoundScene scene = engine.getActiveScene();
            // wasPlaying is captured before the toggle and decides whether a stop or a start is
            // logged.
            if (wasPlaying) {
                AppSessionHelper.logSoundStop(activity, listType, scene);
            } else {
                AppSessionHelper.logSoundStart(activity, listType, scene);
            }
        }

        engine.notifyApp("REFRESH_VIEWS", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_media_controls_small, container, false);
        bindListeners();
        // At creation this reorders and shows the controls only when left-handed mode differs from
        // the default.
        syncLayoutDirection();
        return binding.getRoot();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // This is the inverse of the mapping in applyTheme: progress 47 of a maximum 15 gives
            // 7.05, which rounds to 7. The applyTheme that follows sets progress programmatically,
            // so the callback fires with fromUser false and does not loop.
            int volume = Math.round((progress / 100.0f) * (float)max);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

            applyTheme();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyTheme();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
