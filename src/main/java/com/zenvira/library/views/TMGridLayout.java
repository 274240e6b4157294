package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

public class TMGridLayout extends GridLayout {

    public TMGridLayout(Context context) {
        super(context);
        initCommon();
    }

    public TMGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon();
    }

    public TMGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon();
    }

    private void initCommon() {
    }

    // Moves children that are not visible to the end of the grid
    private void adjustLayoutForChildVisibility() {
        for (int i = 0, end = getChildCount(); i < end; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                // Moving a child to the end shifts later children down by one, so index i is
                // checked again and the moved children are not visited twice.
                int index = getChildCount() - 1;
                removeViewAt(i);
                addView(child, index);
                i--;
                end--;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        adjustLayoutForChildVisibility();
        super.onLayout(changed, l, t, r, b);
    }
}
