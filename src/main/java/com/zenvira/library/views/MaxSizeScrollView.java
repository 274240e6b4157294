/*
 * Caps a ScrollView's measured size at an optional maximum width and height from layout
 * attributes, so content larger than the limit is scrolled within the capped area. Constructors
 * pass their attributes to init, which builds a MaxSizeMeasureSpec. onMeasure shrinks both
 * incoming specs through it before ScrollView's own measurement.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxSizeScrollView extends ScrollView {
    private MaxSizeMeasureSpec _maxSpec;

    public MaxSizeScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public MaxSizeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxSizeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxSizeScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        _maxSpec = MaxSizeMeasureSpec.withAttrs(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ( _maxSpec != null ) {
            widthMeasureSpec = _maxSpec.fromWidthSpec(widthMeasureSpec);
            // The height limit is applied before super.onMeasure, so ScrollView sizes itself
            // against the reduced spec rather than the one from its parent.
            heightMeasureSpec = _maxSpec.fromHeightSpec(heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
