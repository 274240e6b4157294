/*
 * Caps a LinearLayout's measured size at an optional maximum width and height read from layout
 * attributes. Each constructor hands its attributes to init, which builds a MaxSizeMeasureSpec.
 * onMeasure then passes both incoming specs through it before the normal linear layout
 * measurement, so children are laid out within the reduced bounds.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxSizeLinearLayout extends LinearLayout {
    private MaxSizeMeasureSpec _maxSpec;

    public MaxSizeLinearLayout(Context context) {
        super(context);
        init(context, null);
    }

    public MaxSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // With no attributes, as from the one-argument constructor, both limits are 0 and the
        // specs pass through unchanged.
        _maxSpec = MaxSizeMeasureSpec.withAttrs(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ( _maxSpec != null ) {
            widthMeasureSpec = _maxSpec.fromWidthSpec(widthMeasureSpec);
            heightMeasureSpec = _maxSpec.fromHeightSpec(heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
