/*
 * Holds a maximum width and height in pixels and shrinks any measure spec whose size exceeds them,
 * keeping the spec's mode. withAttrs reads the limits from the MaxSizeMeasureSpec styleable, and
 * the size-limited views call fromWidthSpec and fromHeightSpec from onMeasure.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.zenvira.library.R;

public class MaxSizeMeasureSpec extends View.MeasureSpec {
    private int _maxWidth;
    private int _maxHeight;

    protected MaxSizeMeasureSpec(int maxWidth, int maxHeight) {
        _maxWidth = maxWidth;
        _maxHeight = maxHeight;
    }

    public static int[] attrs() {
        return R.styleable.MaxSizeMeasureSpec;
    }
    public static int heightAttr() {
        return R.styleable.MaxSizeMeasureSpec_maxHeight;
    }
    public static int widthAttr() {
        return R.styleable.MaxSizeMeasureSpec_maxWidth;
    }

    public static MaxSizeMeasureSpec withAttrs(Context context, AttributeSet attrs) {
        int width = 0;
        int height = 0;
        if ( attrs != null ) {
            TypedArray a = context.obtainStyledAttributes(attrs, attrs());
            // An attribute missing from the layout yields Integer.MAX_VALUE, so no spec size can
            // exceed it and that dimension stays uncapped. A null attribute set leaves 0, which
            // the checks below also treat as no limit.
            width = a.getDimensionPixelSize(widthAttr(), Integer.MAX_VALUE);
            height = a.getDimensionPixelSize(heightAttr(), Integer.MAX_VALUE);
            a.recycle();
        }
        return withMaxSize(width, height);
    }

    public static MaxSizeMeasureSpec withMaxSize(int maxWidth, int maxHeight) {
        return new MaxSizeMeasureSpec(maxWidth, maxHeight);
    }

    public int fromHeightSpec(int heightMeasureSpec) {
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Only the size is replaced. An AT_MOST 900 spec with a 600 limit becomes AT_MOST 600, and
        // an EXACTLY spec stays EXACTLY at the limit.
        if ( _maxHeight > 0 && measuredHeight > _maxHeight ) {
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(_maxHeight, heightMode);
        }
        return heightMeasureSpec;
    }

    public int fromWidthSpec(int widthMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        if ( _maxWidth > 0 && measuredWidth > _maxWidth ) {
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(_maxWidth, widthMode);
        }
        return widthMeasureSpec;
    }
}
