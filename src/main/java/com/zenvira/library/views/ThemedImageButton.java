/*
 * Image button that tints its image with a chosen color while pressed and clears the tint in every
 * other state.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ThemedImageButton extends AppCompatImageButton {

    /**
     * Applied with MULTIPLY on press; setTintColor only stores it, so it takes effect at the next
     * drawable state change.
     */
    private int mTintColor = -1;

    public ThemedImageButton(Context context) {
        super(context);
    }

    public ThemedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final boolean pressed = this.isPressed();
        if (pressed) {
            this.setColorFilter(mTintColor, PorterDuff.Mode.MULTIPLY);
        } else {
            // Clearing on every non-pressed state also removes any color filter set on this button
            // elsewhere.
            this.setColorFilter(null);
        }
    }


    public void setTintColor(int color) {
        mTintColor = color;
    }
}
