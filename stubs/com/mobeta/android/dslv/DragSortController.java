// Stand-in for DragSortListView's controller (com.mobeta.android.dslv.DragSortController): keeps its
// settings; the default float-view hook leaves the position as it is.
package com.mobeta.android.dslv;

import android.graphics.Point;
import android.view.View;

public class DragSortController {
    private final DragSortListView listView;
    private final int dragHandleId;
    private final int dragInitMode;
    private final int removeMode;

    /**
     * Settings are only stored; no touch ever starts a drag or removal.
     */
    public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode) {
        this.listView = listView;
        this.dragHandleId = dragHandleId;
        this.dragInitMode = dragInitMode;
        this.removeMode = removeMode;
    }

    public void onDragFloatView(View floatView, Point position, Point touch) {}
}
