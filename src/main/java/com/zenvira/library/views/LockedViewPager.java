/*
 * ViewPager whose swiping can be switched off: while locked it neither intercepts nor handles
 * touch events. It starts locked and stays so until setLocked(false) is called.
 */
package com.zenvira.library.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockedViewPager extends ViewPager
{
    public static final String TAG = "LockedViewPager";

    private boolean _isLocked = true;

    public LockedViewPager(Context context)
    {
        super(context);
    }

    public LockedViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // When locked, the short-circuit skips super entirely and returns false, so the pager
        // never sees the gesture.
        return !_isLocked && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return !_isLocked && super.onTouchEvent(event);
    }

    public void setLocked(boolean value)
    {
        _isLocked = value;
    }
}
