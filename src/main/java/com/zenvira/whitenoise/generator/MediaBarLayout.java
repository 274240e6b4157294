/*
 * Builds the media bar from the mediabar layout and wires a volume slider and a balance
 * GeneratorControlView straight to the shared WhiteNoiseEngine, saving each change to the default
 * PreferenceStore. The balance control sits in a panel that hideBalance, showBalance and
 * toggleBalance slide and fade, with balanceShown tracking the current state. userLocked, set by
 * setMediaBarLocked, freezes the panel: while it is true, show and hide return without moving
 * anything.
 */
package com.zenvira.whitenoise.generator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class MediaBarLayout extends RelativeLayout {

    private boolean userLocked = false;
    private boolean balanceShown = false;


    public MediaBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.mediabar, this);

        View mediaRoot = this.findViewById(R.id.gestureCatcher);
        if (mediaRoot != null) {
            // Any tap on the gesture catcher toggles the balance panel with animation.
            mediaRoot.setOnClickListener(view -> onGestureTap(view));
        }

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        // Discrete volume

        SeekBar volumeControl = (SeekBar) this.findViewById(R.id.volumeControl);
        volumeControl.setMax(100);
        // The slider holds 0..100 while the engine setter receives a fraction, so each progress
        // change is divided by 100.
        volumeControl.setProgress(engine.getVolume());
        CommonUtils.setSeekBarTintColor(volumeControl, Color.WHITE);

        volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 40 gives 0.4, which goes to the engine and is saved under
                // "engine_volume". This runs for code-driven changes too, since fromUser is not
                // checked.
                float percent = (float) progress / 100.0f;
                engine.setVolume(percent);

                PreferenceStore prefs = PreferenceStore.defaultStore(getContext());
                prefs.putFloat("engine_volume", percent);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        GeneratorControlView balanceControl = (GeneratorControlView) this.findViewById(R.id.balanceControl);
        balanceControl.setBackgroundColor(Color.TRANSPARENT);
        balanceControl.setSeekBarColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        balanceControl.setLabelText(context.getString(R.string.balance));
        balanceControl.setLimits(0, 100);
        // Limits and range are both 0..100, so clamping inside the control keeps every value in
        // 0..100.
        balanceControl.setFrequencyRange(0, 100);
        balanceControl.setCurrentValue(engine.getBalance());
        balanceControl.setShowIncrementButtons(false);



        // Attaching the listener posts one onValueChanged with touched false, so after
        // construction the label and saved balance are refreshed once from the current value,
        // replacing the text set at 622.
        balanceControl.setOnValueChangeListener(new GeneratorControlView.ValueChangeListener() {
            @Override
            public void onValueChanged(GeneratorControlView control, int value, boolean touched) {
                engine.setBalance(value);
                // The 0..100 value is converted to the native scale, which is what balanceLabel's
                // thresholds and the "engine_balance" preference use.
                float appValue = WhiteNoiseEngine.appAudioValueToNative(value);
                control.setValueText(balanceLabel(appValue));
                PreferenceStore prefs = PreferenceStore.defaultStore(getContext());
                prefs.putFloat("engine_balance", appValue);
            }

            @Override
            public void onTrackingStarted(GeneratorControlView control) {

            }

            @Override
            public void onTrackingStopped(GeneratorControlView control) {

            }
        });
        balanceControl.setValueText(balanceLabel(engine.getNativeBalance()));
        // An empty format makes the control show valueText instead of a formatted number; until
        // this line the control's own default format applied.
        balanceControl.setValueTextFormat("");

        // The panel starts hidden, without animation.
        hideBalance(false);

    }

    private void onGestureTap(View view) {
        toggleBalance(true);
    }

    private String balanceLabel(float value) {
        Context context = getContext();
        // Bounds are exclusive at ±0.10 and inclusive at ±0.50: 0.10 gives center, 0.30 center
        // right, 0.50 center right, 0.51 right, -0.50 center left.
        if (value > 0.10 && value <= 0.50) {
            return context.getString(R.string.center_right);
        } else if (value > 0.50) {
            return context.getString(R.string.right);
        } else if (value < -0.10 && value >= -0.50) {
            return context.getString(R.string.center_left);
        } else if (value < -0.50) {
            return context.getString(R.string.left);
        } else {
            return context.getString(R.string.center);
        }

    }

    public void hideBalance(boolean animated) {
        // A locked bar ignores hide requests and balanceShown stays as it was.
        if (userLocked) return;

        ViewGroup mediaRoot = (ViewGroup) this.findViewById(R.id.mediaRoot);
        GeneratorControlView balanceControl = (GeneratorControlView) mediaRoot.findViewById(R.id.balanceControl);
        // 60 dp converted to pixels; mediaRoot slides down by this much while the balance control
        // fades out over 300 ms.
        int offset = Math.round(Utils.getPixelsForDensity(getContext(), 60f));

        if (animated) {
            mediaRoot.animate().translationY(offset).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            balanceControl.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).alpha(0f).start();
        } else {
            mediaRoot.setTranslationY(offset);
            balanceControl.setAlpha(0f);
        }

        balanceShown = false;
    }

    public void showBalance(boolean animated) {
        if (userLocked) return;

        ViewGroup mediaRoot = (ViewGroup) this.findViewById(R.id.mediaRoot);
        GeneratorControlView balanceControl = (GeneratorControlView) mediaRoot.findViewById(R.id.balanceControl);
        // Translation 0 returns mediaRoot to its laid-out position.
        int offset = 0;

        if (animated) {
            mediaRoot.animate().translationY(offset).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            balanceControl.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).alpha(1f).start();
        } else {
            mediaRoot.setTranslationY(offset);
            balanceControl.setAlpha(1f);
        }

        balanceShown = true;
    }

    public void toggleBalance(boolean animated) {
        // While locked, both branches return early, so toggling neither moves the panel nor flips
        // balanceShown.
        if (balanceShown) {
            hideBalance(animated);
        } else {
            showBalance(animated);
        }
    }

    public void setBalanceEnabled(boolean enabled) {
        GeneratorControlView balanceControl = (GeneratorControlView) findViewById(R.id.balanceControl);
        if (balanceControl != null) {
            balanceControl.setEnabled(enabled);
            // Disabling also removes the control from layout, not just greys it out.
            balanceControl.setVisibility(enabled ? VISIBLE : GONE);
        }
        if (!enabled) {
            // Disabling pushes a balance of 0 to the engine; the saved preference is not touched
            // here.
            WhiteNoiseEngine.sharedInstance(getContext()).setBalance(0.0f);
        }

    }

    public void setMediaBarLocked(boolean locked) {

        // The hide must run before userLocked is set, otherwise its lock guard would skip it;
        // unlocking does not reshow the panel.
        if (locked) {
            hideBalance(true);
        }

        View ticTacLine = this.findViewById(R.id.ticTac);
        ticTacLine.setVisibility(locked ? GONE : VISIBLE);
        userLocked = locked;
    }

}
