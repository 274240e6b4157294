/*
 * Turns its SegmentImageButton children into a single-choice group, tinting each button by whether
 * it is selected. Children are rescanned on every layout change, which also picks up buttons added
 * after construction. A selection index may be set before any buttons exist. It is cached and then
 * clamped and applied on the next build. Clicks and setSelectedIndex both go through the same
 * clamp, notify and sync steps.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;

public class SegmentControl extends LinearLayoutCompat implements View.OnClickListener, View.OnLayoutChangeListener {

    public final static String TAG = "SegmentControl";
    
    public interface SegmentChangeListener {
        public void onSegmentChanged(View view, int segmentIndex);
    };

    /**
     * Pushed to each segment, where 0 means no tint.
     */
    private int _normalColor;
    private int _selectionColor;

    /**
     * -1 means nothing is selected. Before the segments exist, this may hold an unclamped cached
     * request.
     */
    private int _selectedIndex;
    private ArrayList<SegmentImageButton> _segments;

    private SegmentChangeListener _listener;

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SegmentControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public SegmentControl(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Only direct SegmentImageButton children are kept, so list positions can differ from child
     * positions. The closing setSelectedIndex re-syncs states by list position.
     */
    private void buildSegments() {

        _segments.clear();

        for (int ix = 0; ix < getChildCount(); ix++) {
            View child = getChildAt(ix);
            if (child instanceof SegmentImageButton) {
                SegmentImageButton segment = (SegmentImageButton) child;
                segment.setOnClickListener(this);
                segment.setNormalColor(_normalColor);
                segment.setSelectionColor(_selectionColor);
                segment.setSelected(ix == _selectedIndex);
                _segments.add(segment);
            }
        }

        // Applies a cached index. For example, -1 with three segments becomes 0, and the listener
        // is notified.
        setSelectedIndex(_selectedIndex);
    }

    private boolean hasSegments() {
        return _segments.size() > 0;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        _normalColor = 0;
        _selectionColor = 0;

        _selectedIndex = -1;

        _segments = new ArrayList<>();

        addOnLayoutChangeListener(this);

        // Children are normally not attached yet during construction, so the list stays empty
        // until onLayoutChange.
        buildSegments();
        syncSegmentStates();
    }

    private void notifySelection() {
        if (_listener == null)
            return;

        SegmentImageButton segment = null;
        // Passes a null view when no segment matches the index.
        if (_selectedIndex >= 0 && _selectedIndex < _segments.size()) {
            segment = _segments.get(_selectedIndex);
        }

        _listener.onSegmentChanged(segment, _selectedIndex);
    }

    private void syncSegmentStates() {
        // Handle selection.
        for (int ix = 0; ix < _segments.size(); ix++) {
            final SegmentImageButton segment = _segments.get(ix);
            segment.setSelected(ix == _selectedIndex);
        }
    }

    public int getSelectedIndex() {
        return _selectedIndex;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof SegmentImageButton) {
            SegmentImageButton segment = (SegmentImageButton) view;

            // Select this segment if not already the active one.
            int selectedIndex = _segments.indexOf(segment);
            setSelectedIndex(selectedIndex);
        }
    }

    @Override
    public void onLayoutChange(View view, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
        buildSegments();
    }

    public void setNormalColor(int color) {
        _normalColor = color;

        for (int ix = 0; ix < _segments.size(); ix++) {
            final SegmentImageButton segment = _segments.get(ix);
            segment.setNormalColor(_normalColor);
        }
    }

    public void setOnSegmentChangedListener(SegmentChangeListener listener) {
        _listener = listener;
    }

    /**
     * Clamps the index into the list. For example, 7 with four segments becomes 3. The listener
     * fires only on a real change, but states are always re-synced.
     */
    public void setSelectedIndex(int index) {

        if (!hasSegments()) {

            // Cache this value as it could be set before the segments are built.
            _selectedIndex = index;
            return; // Will be built later in onLayoutChange.
        }

        if (index < 0) index = 0;
        else if (index >= _segments.size()) index = _segments.size() - 1;

        if (_selectedIndex != index) {
            _selectedIndex = index;
            notifySelection();
        }

        syncSegmentStates();
    }

    public void setSelectionColor(int color) {
        _selectionColor = color;

        for (int ix = 0; ix < _segments.size(); ix++) {
            final SegmentImageButton segment = _segments.get(ix);
            segment.setSelectionColor(_selectionColor);
        }
    }
}
