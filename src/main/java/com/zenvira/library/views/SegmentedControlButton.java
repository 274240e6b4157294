/*
 * Relies on the radio button's own checked state and drawing. onDraw only adds the bar on top,
 * sized from the display density each time it draws, so no extra state is kept.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Radio button drawn as one segment of a tab row: its look comes from the style passed in
 * (TabControlButton passes tabControlButtonStyle) and, while checked, a bar in the text colour
 * is drawn along its bottom edge.
 */
public class SegmentedControlButton extends AppCompatRadioButton {

    private static final float LINE_HEIGHT_DP = 3f;

    private final Paint mLinePaint = new Paint();

    public SegmentedControlButton(Context context) {
        this(context, null);
    }

    public SegmentedControlButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public SegmentedControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLinePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isChecked()) {
            // Converts dp to pixels; at density 2.0 the bar is 6 px tall.
            float lineHeight = LINE_HEIGHT_DP * getResources().getDisplayMetrics().density;
            mLinePaint.setColor(getCurrentTextColor());
            // Drawn after super.onDraw so the bar sits over the background and text, spanning the
            // full width.
            canvas.drawRect(0, getHeight() - lineHeight, getWidth(), getHeight(), mLinePaint);
        }
    }
}
