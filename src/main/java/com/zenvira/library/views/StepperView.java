/*
 * Compound view that steps through parallel lists of labels and values with previous and next
 * buttons, showing the current label between them. Button clicks and setCurrentIndex both move a
 * single index, then refreshView updates the label and button states and notifyListener reports
 * the new index with a flag that tells user clicks from code. Looping wraps the index at the ends;
 * with looping off, the end buttons are disabled and dimmed. Data comes from setLabelsAndValues,
 * which resets the index to 0.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.library.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class StepperView extends RelativeLayout implements View.OnClickListener {

    /**
     * Called after each index change, with changedByUser true for button clicks and the caller's
     * flag for setCurrentIndex; not called while there are no items.
     */
    public interface OnStepperItemSelectedListener {
        void onStepperItemSelected(StepperView stepperView, int currentIndex, boolean changedByUser);
    }

    public static final String TAG = "StepperView";

    private Context mContext;
    private TextView mValueLabel;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;
    /**
     * Index into both mLabels and mValues; kept within 0..mTotalItems-1 while items exist, and -1
     * after clearData.
     */
    private int mCurrentIndex = 0;
    /**
     * Item count taken from mValues in setLabelsAndValues; the bound for wrapping and clamping.
     */
    private int mTotalItems;
    private ArrayList<String> mLabels;
    private ArrayList<Object> mValues;
    /**
     * Looping by default: stepping past either end wraps round instead of stopping.
     */
    private boolean mLooping = true;

    private OnStepperItemSelectedListener mSelectionListener;

    public StepperView(Context context) {
        super(context);
        this.initCommon(context);
    }

    public StepperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initCommon(context);
    }

    public StepperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initCommon(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StepperView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initCommon(context);
    }

    private void initCommon(Context context) {
        mContext = context;
        mLooping = true;
        mLabels = new ArrayList<>();
        mValues = new ArrayList<>();
        // Inflates with this view as parent, so the layout's children are added to this
        // RelativeLayout and can be found just below.
        LayoutInflater.from(mContext).inflate(R.layout.stepper_view, this);

        mValueLabel = findViewById(R.id.stepperValueLabel);
        mPreviousButton = findViewById(R.id.stepperPrevButton);
        mNextButton = findViewById(R.id.stepperNextButton);

        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
    }

    private void notifyListener(int currentIndex, boolean changedByUser) {
        // No callback while empty, so listeners never get an index they cannot read.
        if (mSelectionListener != null && mTotalItems > 0) {
            mSelectionListener.onStepperItemSelected(this, currentIndex, changedByUser);
        }
    }

    private void onNextValue() {
        mCurrentIndex++;
        // Example with 3 items at index 2: the increment gives 3, which becomes 0 when looping and
        // 2 otherwise.
        if (mCurrentIndex >= mTotalItems) {
            if (mLooping) {
                mCurrentIndex = 0;
            } else {
                mCurrentIndex = mTotalItems - 1;
            }
        }
        refreshView();
        notifyListener(mCurrentIndex, true);
    }

    private void onPreviousValue() {
        mCurrentIndex--;
        // Example with 3 items at index 0 and looping on: the decrement gives -1, which wraps to
        // 2.
        if (mCurrentIndex < 0) {
            if (mLooping) {
                if (mLooping) {
                    mCurrentIndex = mTotalItems - 1;
                } else {
                    mCurrentIndex = 0;
                }
            }
        }
        refreshView();
        notifyListener(mCurrentIndex, true);
    }

    private void refreshView() {
        if (mValueLabel != null) {
            String currentLabel = getCurrentLabel();
            mValueLabel.setText(currentLabel);
        }
        if (mPreviousButton != null && mNextButton != null) {
            // At the first index the previous button stays usable only when looping; disabled
            // buttons are drawn at half opacity.
            if (mCurrentIndex == 0) {
                mPreviousButton.setEnabled(mLooping);
                mPreviousButton.setAlpha(mLooping ? 1.0f : 0.5f);
            } else {
                mPreviousButton.setEnabled(true);
                mPreviousButton.setAlpha(1.0f);
            }

            // Same rule at the last index; with no items the index is -1, which also takes this
            // branch.
            if (mCurrentIndex >= (mTotalItems - 1)) {
                mNextButton.setEnabled(mLooping);
                mNextButton.setAlpha(mLooping ? 1.0f : 0.5f);
            } else {
                mNextButton.setEnabled(true);
                mNextButton.setAlpha(1.0f);
            }
        }
    }

    /**
     * mTotalItems is reset here, so setCurrentIndex(0) clamps to -1 and the listener does not
     * fire with no items.
     */
    public void clearData() {
        mTotalItems = 0;
        if (mValues != null) {
            mValues.clear();
        }
        if (mLabels != null) {
            mLabels.clear();
        }
        if (mValueLabel != null) {
            mValueLabel.setText("");
        }

        setCurrentIndex(0);
    }

    /**
     * Returns null when there are no labels; otherwise the index is in range because
     * setCurrentIndex clamps it whenever items exist.
     */
    public String getCurrentLabel() {
        String label = null;
        if (mLabels != null && !mLabels.isEmpty()) {
            label = mLabels.get(mCurrentIndex);
        }
        return label;
    }

    public Object getCurrentValue() {
        Object value = null;
        if (mValues != null && !mValues.isEmpty()) {
            value = mValues.get(mCurrentIndex);
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        if (v == mPreviousButton) {
            onPreviousValue();
        } else if (v == mNextButton) {
            onNextValue();
        }
    }

    public void setCurrentIndex(int index) {
        setCurrentIndex(index, false);
    }

    /**
     * Clamps instead of wrapping, whatever the looping setting: with 3 items, 5 becomes 2 and -4
     * becomes 0. The listener is notified even when the index does not change.
     */
    public void setCurrentIndex(int index, boolean changedByUser) {
        mCurrentIndex = index;
        if (mCurrentIndex >= mTotalItems) {
            mCurrentIndex = mTotalItems - 1;
        } else if (mCurrentIndex < 0) {
            mCurrentIndex = 0;
        }
        refreshView();
        notifyListener(mCurrentIndex, changedByUser);
    }

    /**
     * Checks lengths before touching either list, so a mismatch leaves the current data in place.
     * The arrays' items are copied into the lists, then the view shows item 0 and notifies with
     * changedByUser false.
     */
    public void setLabelsAndValues(String[] labels, Object[] values) throws IllegalArgumentException {
        if (labels.length != values.length) {
            String message = String.format(Locale.US, "The number of labels (%d) does not match the number of values (%d).", labels.length, values.length);
            throw new IllegalArgumentException(message);
        }
        mLabels.clear();
        mLabels.addAll(Arrays.asList(labels));
        mValues.clear();
        mValues.addAll(Arrays.asList(values));
        mTotalItems = mValues.size();
        setCurrentIndex(0);
    }

    /**
     * Refreshes so the end buttons' enabled state and opacity follow the new setting at once.
     */
    public void setLooping(boolean looping) {
        mLooping = looping;
        refreshView();
    }

    /**
     * A null drawable is ignored, keeping the current image.
     */
    public void setNextButtonDrawable(Drawable drawable) {
        if (mNextButton != null && drawable != null) {
            mNextButton.setImageDrawable(drawable);
        }
    }

    public void setOnItemSelectedListener(OnStepperItemSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setPreviousButtonDrawable(Drawable drawable) {
        if (mPreviousButton != null && drawable != null) {
            mPreviousButton.setImageDrawable(drawable);
        }
    }

    public void setTextColor(int color) {
        if (mValueLabel != null) {
            mValueLabel.setTextColor(color);
        }
    }

    public void setTextSize(float size) {
        // Defaults the unit to scaled pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(int unit, float size) {
        if (mValueLabel != null) {
            mValueLabel.setTextSize(unit, size);
        }
    }

    public void setTextTypeface(Typeface typeFace) {
        if (mValueLabel != null) {
            mValueLabel.setTypeface(typeFace);
        }
    }
}
