package com.zenvira.whitenoise.generator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.InputDialog;
import com.zenvira.whitenoise.library.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Slider control with optional increment buttons and a value label.
 */
public class GeneratorControlView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Handler handler;
    private Drawable thumbDrawable;
    private Drawable progressDrawable;
    private ViewGroup labelGroup;

    /**
     * Callback for when a value has been changed or started/stopped changing.
     */
    public interface ValueChangeListener {
        /**
         * Called when the value has been changed
         * @param control The GeneratorControlView instance
         * @param value The value that was changed to
         * @param touched true if the value was changed by the user, false if changed through setter/code
         */
        public void onValueChanged(GeneratorControlView control, int value, boolean touched);

        /**
         * Called when the user starts to change the value using the touch UI. This is NOT called when the value was changed
         * through a setter/code.
         * @param control The GeneratorControlView instance
         */

        public void onTrackingStarted(GeneratorControlView control);
        /**
         * Called when the user stops changing the value using the touch UI. This is NOT called when the value was changed
         * through a setter/code.
         * @param control The GeneratorControlView instance
         */

        public void onTrackingStopped(GeneratorControlView control);
    }

    private int limitMin = 0, limitMax = 100;
    private int rangeMin = 20, rangeMax = 22050;
    private int currentValue = 100;
    private int stepInterval = 1;

    private String labelText = "Label";
    private String valueText = "";
    private String valueTextFormat = "%d Hz";
    private boolean useExponentialScale = false;
    private float exponentialCurve = 5.9f;
    private boolean enabled = true;
    private boolean changePending;
    private ColorFilter seekBarColorFilter = null;
    private boolean showIncrementButtons = true;

    private boolean showColorLabels = false;
    private SeekBar seekBar;
    private ImageButton plusButton, minusButton;
    private TextView valueLabel,labelView;

    private ValueChangeListener valueChangeListener;
    private Dialog dialog = null;
    private Timer timer;

    /**
     * Constructor used when inflating the view from XML
     * @param context The context
     * @param attrs The XML attributes
     */
    public GeneratorControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void updateViews() {
        int currentFrequency = getCurrentValue();


        if (seekBar != null) {
            // Seek bar progress counts steps, not raw values: range 20..22050 with step 10 gives a
            // max of 2203. A zero step interval would throw here.
            seekBar.setMax((rangeMax - rangeMin) / stepInterval);
            // In exponential mode the stored value is mapped back to its linear position so the
            // thumb sits where the user left it.
            int value = useExponentialScale ? toLinearValue(currentValue) : currentValue;
            int progress = (value - rangeMin) / stepInterval;
            if (progress != seekBar.getProgress()) {
                seekBar.setProgress(progress);
            }
            applySeekBarTint(seekBar,seekBarColorFilter);
            seekBar.setEnabled(enabled);
        }


        if (valueLabel != null) {
            if (valueTextFormat != null && valueTextFormat.length() > 0) {
                String fmt = String.format(Locale.US, valueTextFormat, currentFrequency);
                valueLabel.setText(fmt);
            } else {
                valueLabel.setText(valueText);
            }

        }

        if (labelView != null) {
            labelView.setText(labelText);
        }

        if (labelGroup != null) {
            labelGroup.setVisibility(showColorLabels ? VISIBLE : GONE);
        }

        // The plus button stays enabled only while the value is below both the range max and the
        // limit max, so it greys out at whichever bound is tighter.
        setButtonEnabled(plusButton,enabled && (currentFrequency < rangeMax && currentFrequency < limitMax));
        setButtonEnabled(minusButton,enabled && (currentFrequency > rangeMin && currentFrequency > limitMin));

    }


    /**
     * Range bounds are applied first and the hard limits second, so when the two disagree the
     * limits win.
     */
    private int clampValue(int value) {
        if (value > rangeMax) value = rangeMax;
        else if (value < rangeMin) value = rangeMin;

        if (value > limitMax) value = limitMax;
        if (value < limitMin) value = limitMin;

        return value;
    }

    /**
     * Maps a linear slider value onto an exponential curve over the same range. The ends stay
     * fixed (rangeMin to rangeMin, rangeMax to rangeMax) and the middle is pulled toward the low
     * end; a larger curve pulls harder. The value is a float so the percent is computed in
     * floating point rather than integer division.
     */
    private int toExponentialValue(float value) {
        double percent = (value - rangeMin) / (rangeMax - rangeMin);
        double index = (Math.exp(percent * exponentialCurve) - 1.0) / (Math.exp(exponentialCurve) - 1.0);
        return (int) Math.round(rangeMin + (index * (rangeMax - rangeMin)));
    }

    /**
     * Inverse of toExponentialValue: it takes a value on the exponential curve back to its linear
     * slider position. Rounding in both directions means a round trip can be off by one unit.
     */
    private int toLinearValue(float value) {
        double percent = (value - rangeMin) / (rangeMax - rangeMin);
        double invIndex = Math.log(1.0 + (percent * (Math.exp(exponentialCurve) - 1.0))) / exponentialCurve;
        return (int) Math.round(rangeMin + (invIndex * (rangeMax - rangeMin)));
    }

    private void init(Context context) {
        handler = new Handler();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.generator_control_view,this,true);
        seekBar = (SeekBar)this.findViewById(R.id.seekBar);
        if (seekBar != null) {
            seekBar.setMax((rangeMax - rangeMin) / stepInterval);
            seekBar.setOnSeekBarChangeListener(this);
        }

        plusButton = (ImageButton)this.findViewById(R.id.plusButton);
        if (plusButton != null) {
            plusButton.setOnClickListener(this);
        }

        minusButton = (ImageButton)this.findViewById(R.id.minusButton);
        if (minusButton != null) {
            minusButton.setOnClickListener(this);
        }

        valueLabel = (TextView)this.findViewById(R.id.valueLabel);

        labelView = (TextView)this.findViewById(R.id.label);
        labelGroup = (ViewGroup)this.findViewById(R.id.colorLabelGroup);

        updateViews();

    }

    private void notifyValueChanged(boolean touched) {
        if (valueChangeListener != null) {
            valueChangeListener.onValueChanged(this, currentValue, touched);
        }
    }

    /**
     * Typed text counts as one complete user gesture, so it is bracketed by start and stop
     * tracking. Text that does not parse as an integer is ignored, and the tracking callbacks
     * still fire.
     */
    private void applyTypedValue(String stringValue) {
        notifyTrackingStarted();
        try {
            int nextValue = Integer.parseInt(stringValue);
            setValue(nextValue, true);
        } catch (Exception e) {
            //no op
        }
        notifyTrackingStopped();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        this.dialog = null;
    }

    private void showFrequencyDialog(View view) {
        // Only one input dialog may be open at a time; the field is cleared again when the dialog
        // is dismissed.
        if (this.dialog != null) return;

        Context context = getContext();
        String temp = context.getString(R.string.set_frequency_desc);
        String desc = String.format(temp,rangeMin,rangeMax);
        dialog = new InputDialog.Builder(context)
                .setTitle(R.string.set_frequency)
                .setMessage(desc)
                .setOkButton(R.string.set)
                .setNumeric(true)
                .setMaxLength(5)
                .setDefaultText(String.valueOf(getCurrentValue()))
                .setInputCallback(text -> applyTypedValue(text))
                .setDismissCallback(dis -> onDialogDismissed(dis))
                .create();
        dialog.show();
    }

    /**
     * Tracking callbacks are posted to the handler, so listeners receive them later on the
     * handler's thread, in the order they were posted, and never during this call.
     */
    private void notifyTrackingStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (valueChangeListener != null) {
                    valueChangeListener.onTrackingStarted(GeneratorControlView.this);
                }
            }
        });
    }

    private void notifyTrackingStopped() {
        // Cancelling the pending commit timer here stops an earlier button-repeat commit from
        // sending a second stop after this one.
        cancelTimer();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (valueChangeListener != null) {
                    valueChangeListener.onTrackingStopped(GeneratorControlView.this);
                }
            }
        });
    }

    private void postValueChanged(boolean touched) {
        handler.post(() -> notifyValueChanged(touched));
    }


    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button == null) return;
        button.setEnabled(enabled);
        // Disabled buttons are dimmed to half opacity as well as disabled, since an ImageButton
        // may not look different on its own.
        button.setAlpha(enabled ? 1.0f: 0.5f);
    }

    /**
     * The value is clamped before it is stored. The listener is notified by a post, so it reads
     * currentValue when the post runs, not necessarily the value set here.
     */
    private void setValue(int value, boolean touched) {
        currentValue = clampValue(value);
        postValueChanged(touched);
        updateViews();
    }

    /**
     * Gets the current un-scaled value of the slider
     * @return The value
     */
    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Get the value as a number that scales correctly with the seekbar position.  If showing an exponential scale,
     * it is converted back to the linear value used by the seek bar.
     * @return The non-exponential value that corresponds to the given value.
     */
    public int getNormalizedValue() {
        return useExponentialScale ? toLinearValue(currentValue) : currentValue;
    }

    @Override
    public void onClick(View v) {
        // A run of quick button taps produces one tracking start, and the matching stop comes 300
        // ms after the last tap through scheduleValueCommit.
        if (!changePending) {
            notifyTrackingStarted();
            changePending = true;
        }
        int cid = v.getId();
        if (cid == R.id.plusButton) {
            // The value is stepped from its current position, not from the slider position, so in
            // exponential mode each tap moves the value by stepInterval.
            setValue(Math.min(currentValue + stepInterval,rangeMax), true);
        } else if (cid == R.id.minusButton) {
            setValue(Math.max(currentValue - stepInterval,rangeMin), true);
        }
        scheduleValueCommit();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress is converted back to a raw value, reshaped by the curve when exponential
            // mode is on, and then snapped to a multiple of stepInterval. Integer division
            // truncates before Math.round, so the snap rounds down: 1237 with step 10 becomes
            // 1230.
            int rawFreq = rangeMin + (progress * stepInterval);
            rawFreq = useExponentialScale ? toExponentialValue(rawFreq) : rawFreq;
            rawFreq = stepInterval * Math.round(rawFreq / stepInterval);
            setValue(rawFreq, true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        notifyTrackingStarted();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        notifyTrackingStopped();
    }

    /**
     * Sets if this is an keypad input enabled control or not
     * @param acceptsInput true to enable this control to allow keyboard input
     */
    public void setAcceptsKeyboardInput(boolean acceptsInput) {
        // valueLabel is used without a null check, so the layout must provide it before this is
        // called.
        if (acceptsInput) {
            valueLabel.setTextColor(ColorUtils.LIGHT_BLUE);
            valueLabel.setOnClickListener(view -> showFrequencyDialog(view));
        } else {
            valueLabel.setTextColor(Color.WHITE);
            valueLabel.setOnClickListener(null);
        }
    }

    /**
     * Sets the current value
     * @param value The value to be set
     */
    public void setCurrentValue(int value) {
        setValue(value, false);
    }

    /**
     * Standard function for enabling/disabling all parts of the view.
     * @param enabled true for enabled, false for disabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        updateViews();
    }


    /**
     * Sets how the curve starts for the values
     * @param curve The steepness of the exponential curve
     */
    public void setExponentialCurve(float curve) {
        exponentialCurve = curve;
        updateViews();
    }

    /**
     * Sets the label for the control
     * @param label The label
     */
    public void setLabelText(String label) {
        labelText = label;
        updateViews();
    }

    /**
     * Sets a listener for the value changes
     * @param listener The listener
     */
    public void setOnValueChangeListener(ValueChangeListener listener) {
        this.valueChangeListener = listener;
        // The new listener is sent the current value at once, as a non-touch change, so it can
        // sync without a separate call.
        postValueChanged(false);
    }

    public void setSeekBarColorFilter(ColorFilter colorFilter) {
        seekBarColorFilter = colorFilter;
        updateViews();
    }
    
    public void setShowColorLabels(boolean visible) {
        showColorLabels = visible;
        updateViews();
    }
    
    public void setShowIncrementButtons(boolean visible) {
        showIncrementButtons = visible;
        // The buttons are made INVISIBLE rather than GONE, so the layout keeps their space.
        if (plusButton != null && minusButton != null) {
            plusButton.setVisibility(visible ? VISIBLE : INVISIBLE);
            minusButton.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Sets the amount the frequency changes when intervals are changed
     * @param stepInterval The amount added or removed per step
     */
    public void setStepInterval(int stepInterval) {
        this.stepInterval = stepInterval;
        updateViews();
    }

    /**
     * Sets if this is using an exponential value scale or not
     * @param useExpo true for exponential value, false for linear
     */
    public void setUseExponentialScale(boolean useExpo) {
        this.useExponentialScale = useExpo;
        updateViews();
    }

    /**
     * Sets the value text that is shown in the control
     * @param text The text shown when no value format is set
     */
    public void setValueText(String text) {
        this.valueText = text;
        updateViews();
    }

    /**
     * Sets the string formatter for the value
     * @param format The format applied to the current value
     */
    public void setValueTextFormat(String format) {
        this.valueTextFormat = format;
        updateViews();
    }
    /**
     * Each tap replaces the previous timer, so the stop notification fires only after 300 ms with
     * no taps. The TimerTask runs on the Timer's own thread, and changePending is written from
     * there without any synchronization.
     */
    private void scheduleValueCommit() {
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if  (changePending) {
                    finishChange();
                    changePending = false;
                }
            }
        }, 300);
    }
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void finishChange() {
        notifyTrackingStopped();
    }

    /**
     * Sets the min/max hard limits for the value.  If a value is set that falls outside these limit bounds
     * it will be re-adjusted accordingly.
     * @param min The hard min limit
     * @param max The hard max limit
     * @throws IllegalArgumentException if min > max
     */
    public void setLimits(int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException(String.format(Locale.US, "Min value of %d must not be greater than max value of %d", min, max));
        }
        limitMin = min;
        limitMax = max;
        updateViews();
    }

    /**
     * Sets the input range parameters.  If a value is set that falls outside these limit bounds
     * it will be re-adjusted accordingly.
     * @param min The input range min
     * @param max The input range max
     * @throws IllegalArgumentException if min > max
     */
    public void setFrequencyRange(int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException(String.format(Locale.US, "Min value of %d must not be greater than max value of %d", min, max));
        }
        rangeMin = min;
        rangeMax = max;
        updateViews();
    }

    private void applySeekBarTint(SeekBar seekBar, ColorFilter colorFilter) {
        if (seekBar == null || colorFilter == null) return;

        if (thumbDrawable == null || progressDrawable == null) {
            Drawable thumb = seekBar.getThumb();
            Drawable progress = seekBar.getProgressDrawable();

            if (thumb != null && progress != null) {
                thumbDrawable = Utils.mutableCopy(thumb);
                progressDrawable = Utils.mutableCopy(progress);
                seekBar.setThumb(thumbDrawable);
                seekBar.setProgressDrawable(progressDrawable);
            }

        }

        if (thumbDrawable != null && progressDrawable != null) {
            thumbDrawable.setColorFilter(colorFilter);
            progressDrawable.setColorFilter(colorFilter);
        }
    }

}
