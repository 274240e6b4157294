/*
 * Draws a single 2-density-unit bar along one edge of the view in a set color, white and on the
 * left by default. onDraw rebuilds the rectangle from the current size on every pass, so the bar
 * follows resizes. The setters store the value and request a redraw.
 */
package com.zenvira.library.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.zenvira.library.utils.Utils;

public class SeparatorView extends View {

    public static final String TAG = "SeparatorView";

    /**
     * Edge codes for setSeparatorAlignment.
     */
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_BOTTOM = 2;
    public static final int ALIGN_RIGHT = 3;

    private Context mContext;
    /**
     * Reused across draws to avoid allocating on every frame.
     */
    private RectF mDrawRect;
    private Paint mPaint;
    private int mSeparatorColor;
    private int mSeparatorAlignment;

    public SeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public SeparatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCommon(context);
    }

    public SeparatorView(Context context) {
        super(context);
        initCommon(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeparatorView(Context context, AttributeSet attrs, int defStyleAttr,int defStyleRes) {
        super(context, attrs, defStyleAttr,defStyleRes);
        initCommon(context);
    }

    private void initCommon(Context context) {
        mContext = context;
        mSeparatorColor = Color.WHITE;
        mSeparatorAlignment = ALIGN_LEFT;
        mPaint = new Paint();
        mDrawRect = new RectF(0,0,0,0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The thickness is truncated to whole pixels.
        int width = (int) Utils.getPixelsForDensity(mContext, 2.f);

        if (mSeparatorAlignment == ALIGN_LEFT) {
            mDrawRect.top = 0;
            mDrawRect.left = 0;
            mDrawRect.bottom = getHeight();
            mDrawRect.right = width;

        } else if (mSeparatorAlignment == ALIGN_RIGHT) {
            mDrawRect.top = 0;
            mDrawRect.left = getWidth() - width;
            mDrawRect.bottom = getHeight();
            mDrawRect.right = mDrawRect.left+width;

        }   else if (mSeparatorAlignment == ALIGN_TOP) {
            mDrawRect.top = 0;
            mDrawRect.left = 0;
            mDrawRect.bottom = width;
            mDrawRect.right = getWidth();

        }   else if (mSeparatorAlignment == ALIGN_BOTTOM) {
            // With a height of 40 and a thickness of 6, the bar spans 34 to 40.
            mDrawRect.top = getHeight()-width;
            mDrawRect.left = 0;
            mDrawRect.bottom = mDrawRect.top + width;
            mDrawRect.right = getWidth();
        }

        // Any other alignment value leaves the rectangle from the previous draw, which is
        // zero-size at first.
        mPaint.setAntiAlias(true);
        mPaint.setColor(mSeparatorColor);
        canvas.drawRect(mDrawRect, mPaint);
    }

    public void setSeparatorAlignment(int alignment) {
        mSeparatorAlignment = alignment;
        // postInvalidate may be called from any thread.
        postInvalidate();
    }

    public void setSeparatorColor(int color) {
        mSeparatorColor = color;
        postInvalidate();
    }
}
