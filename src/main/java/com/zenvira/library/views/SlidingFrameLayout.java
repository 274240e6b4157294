package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose position can be animated as a fraction of its own size through the
 * xOffset/yOffset properties.
 */
public class SlidingFrameLayout extends FrameLayout{
    public static final String TAG = "SlidingFrameLayout";

    /**
     * Marks an origin not yet captured; a real position of exactly -9999 would be taken as unset.
     */
    private static int UNSPECIFIED = -9999;

    /**
     * Distance to offset the view's current position, in relation
     * to the width of the view. 1 = moves the width of the view,
     * -1 = moves the view the negative width of the view
     */
    private float mXOffset = 0.f;
    /**
     * Distance to offset the view's current position, in relation
     * to the height of the view. 1 = moves the height of the view,
     * -1 = moves the view the negative height of the view
     */
    private float mYOffset = 0.f;
    /**
     * Original position of the view
     */
    private float mOriginalX = UNSPECIFIED,mOriginalY = UNSPECIFIED;

    public SlidingFrameLayout(Context context) {
        super(context);
    }
    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SlidingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SlidingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public float getXOffset() {
        return mXOffset;
    }

    public float getYOffset() {
        return mYOffset;
    }

    public void setXOffset(float xOffset) {
        mXOffset = xOffset;
        // The origin is taken on the first call only, so a view moved later by layout still slides
        // from its first spot.
        if (mOriginalX == UNSPECIFIED) {
            mOriginalX = getX(); // cache the starting position
        }

        // Uses the current size; before layout it is 0 and the view stays at the origin. With
        // width 200 and offset 0.5, x is origin + 100.
        int extent = getWidth();
        float x = mOriginalX + (extent * mXOffset);
        setX(x);
    }

    public void setYOffset(float yOffset) {
        mYOffset = yOffset;
        if (mOriginalY == UNSPECIFIED) {
            mOriginalY = getY(); // cache the starting position
        }

        int extent = getHeight();
        float y = mOriginalY + (extent * mYOffset);
        setY(y);
    }
}
