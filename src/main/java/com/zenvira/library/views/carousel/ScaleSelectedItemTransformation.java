package com.zenvira.library.views.carousel;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This implementation of CarouselItemTransformation will scale the selected
 * item to a value of your choosing and keep all other items at their normal size.
 */
public class ScaleSelectedItemTransformation extends CarouselItemTransformation {

    public static final String TAG = "ScaleCenterItemTransformation";

    private float mSelectedScale;

    /**
     * Creates a ScaleSelectedItemTransformation.
     * @param selectedScale The scale of the selected item.
     */
    public ScaleSelectedItemTransformation(float selectedScale) {
        super();
        this.mSelectedScale = selectedScale;
    }

    @Override
    public void onTransform(RecyclerView recyclerView, View child, int position) {
        float scale;
        // Only the child at the selected adapter position is scaled; every other child is reset to
        // 1 so recycled views lose an old selection scale.
        if(position == recyclerView.getChildAdapterPosition(child))
            scale = mSelectedScale;
        else
            scale = 1f;

        ViewCompat.setAlpha(child, scale);
        ViewCompat.setScaleX(child, scale);
        ViewCompat.setScaleY(child, scale);
    }

}
