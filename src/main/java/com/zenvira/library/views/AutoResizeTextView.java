/*
 * Fits text to the view by measuring it off screen. Any change to text, size, bounds or minimum
 * sets a flag. The next layout pass then lays the text out in a scratch StaticLayout at falling
 * sizes and applies the first size that fits. The chosen size goes through the superclass setter,
 * so the starting size survives.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, one pixel at a time down to the minimum text size, until the
 * text fits its width, height and maximum line count. The size given to setTextSize is where
 * each fit starts.
 */
public class AutoResizeTextView extends TextView {

    public static final String TAG = "AutoResizeTextView";

    /** Size in pixels set through setTextSize; each fit starts from it. */
    private float mMaxTextSize;

    /** Size in pixels the text is never shrunk below. */
    private float mMinTextSize;

    /**
     * Set by every change that can alter the fit and cleared only when resizeText actually
     * measures, so onLayout refits even when the bounds did not change.
     */
    private boolean mNeedsResize;

    /**
     * Scratch paint reused for measuring, so trial sizes never touch the paint the view draws
     * with.
     */
    private final TextPaint mTestPaint = new TextPaint();

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        mNeedsResize = true;
    }

    /** Sets the smallest size, in pixels, the text may be shrunk to. */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    /** Puts the text back at the size last given to setTextSize, undoing any shrinking. */
    public void resetTextSize() {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
        mNeedsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || mNeedsResize) {
            // Available space excludes compound padding, drawables included; for example 300 px
            // wide with 20 px on each side leaves 260 px.
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            resizeText(width, height);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // Returns before clearing the flag, so a fit skipped for lack of text or space is tried
        // again on a later layout.
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }
        mNeedsResize = false;

        float size = mMaxTextSize;
        // Steps down 1 px per trial and never below the minimum; with a start of 40 and a minimum
        // of 12, text that fits at 35 costs six layouts (40 down to 35). If nothing fits, the
        // minimum is used anyway.
        while (size > mMinTextSize && !fits(text, size, width, height)) {
            size = Math.max(mMinTextSize, size - 1);
        }

        // The superclass setter leaves mMaxTextSize and the flag as they are, whereas the override
        // would reset both.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        mTestPaint.set(getPaint());
        mTestPaint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, mTestPaint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int maxLines = getMaxLines();
        // A non-positive count or Integer.MAX_VALUE is treated as no line limit.
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE && layout.getLineCount() > maxLines) {
            return false;
        }
        return layout.getHeight() <= height;
    }
}
