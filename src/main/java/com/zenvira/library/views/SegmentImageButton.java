/*
 * Provides an image button that tints its drawable with one of two colors depending on a selection
 * flag it keeps itself. Each color or selection change reapplies the tint at once.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class SegmentImageButton extends AppCompatImageButton {

    public final static String TAG = "SegmentImageButton";

    /**
     * Captured lazily from the first drawable and reused for every later tint.
     */
    private Drawable _image;
    private int _normalColor;
    private int _selectionColor;

    /**
     * Stored here instead of in View's selected state, which setSelected does not forward to.
     */
    private boolean _selected;

    public SegmentImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SegmentImageButton(Context context) {
        super(context);
    }

    private void refreshTint() {

        if (_image == null) {
            _image = getDrawable();
        }

        if (_image == null) // Sanity
            return;

        // mutate lets the filter change only this button's drawable, not other users of the same
        // resource.
        Drawable image = _image.mutate(); // ImageView will hold a reference to the final result.
        int targetColor = isSelected() ? _selectionColor : _normalColor;
        // A color of 0 means no tint, so the filter is cleared.
        if (targetColor == 0) {
            image.setColorFilter(null);
        } else {
            // MULTIPLY keeps the image's shading and scales each channel by the color.
            image.setColorFilter(targetColor, PorterDuff.Mode.MULTIPLY);
        }

        setImageDrawable(image);
    }

    @Override
    public boolean isSelected() {
        return _selected;
    }

    public void setNormalColor(int color) {
        _normalColor = color;
        refreshTint();
    }

    @Override
    public void setSelected(boolean selected) {
        _selected = selected;
        refreshTint();
    }

    public void setSelectionColor(int color) {
        _selectionColor = color;
        refreshTint();
    }
}
