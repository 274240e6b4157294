/*
 * Keeps a dragged list row from moving below a set limit row. setFirstActionIndex stores the limit
 * index; while it is non-negative and not Integer.MAX_VALUE, onDragFloatView clamps the float's y
 * against that row's top instead of calling the default handling.
 */
package com.zenvira.library.views.dragsortview;

import android.graphics.Point;
import android.view.View;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class ListRearrangeController extends DragSortController {
    private DragSortListView mDragSortListView;
    private int mMaximumDragIndex = Integer.MAX_VALUE;

    public ListRearrangeController(DragSortListView dslv, int dragHandleId) {
        super(dslv, dragHandleId, 0, 1);
        this.mDragSortListView = dslv;
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        if (this.mMaximumDragIndex != Integer.MAX_VALUE && this.mMaximumDragIndex >= 0) {
            int firstVis = this.mDragSortListView.getFirstVisiblePosition();
            int divHeight = this.mDragSortListView.getDividerHeight();
            // getChildAt counts only visible children; if the limit row is off screen, v is null
            // and y is left as is.
            View v = this.mDragSortListView.getChildAt(this.mMaximumDragIndex - firstVis);
            if (v != null) {
                // Keep the floating view from being dragged past the limit item
                int pos = v.getTop() - divHeight - floatView.getHeight() + floatView.getHeight() / 4;
                // E.g. top 400, divider 2, float height 80: pos is 400-2-80+20 = 338.
                if (floatPoint.y > pos) {
                    floatPoint.y = pos;
                }
            }

        } else {
            super.onDragFloatView(floatView, floatPoint, touchPoint);
        }

    }

    public void setFirstActionIndex(int index) {
        this.mMaximumDragIndex = index;
    }
}
