/*
 * Indents the first lines of a paragraph by a fixed pixel margin while drawing nothing in that
 * margin.
 */
package com.zenvira.library.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class TMLeadingMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

    private int mMargin;
    private int mLines;
    private int mCurrentLineCount;
    private boolean mDrewOnce;

    public TMLeadingMarginSpan(int lines, int margin) {
        mMargin = margin;
        mLines = lines;
        mCurrentLineCount = 0;
        mDrewOnce = false;
    }


    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        mDrewOnce = true;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return first ? mMargin : 0;
    }

    @Override
    public int getLeadingMarginLineCount() {
        return mLines;
    }
}
