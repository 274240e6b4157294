// Stand-in for DragSortListView's controller (com.mobeta.android.dslv.DragSortController): keeps its
// settings; the default float-view hook leaves the position as it is.
package com.mobeta.android.dslv;

import android.graphics.Point;
import android.view.View;

public class DragSortController {
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;
    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView listView;
    private final int dragHandleId;
    private final int dragInitMode;
    private final int removeMode;

    public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode) {
        this.listView = listView;
        this.dragHandleId = dragHandleId;
        this.dragInitMode = dragInitMode;
        this.removeMode = removeMode;
    }

    public void onDragFloatView(View floatView, Point position, Point touch) {}
}
