package com.zenvira.library.views.carousel;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This implementation of CarouselItemTransformation will scale all items
 * that are not in the center of the screen down to a value of your choosing.
 */
public class ScaleCenterItemTransformation extends CarouselItemTransformation {

    public static final String TAG = "ScaleCenterItemTransformation";

    private float mMinScale = 1f;
    private float mMaxScale = 1f;

    /**
     * Creates a ScaleCenterItemTransformation.
     * @param minScale The minimum scale an element can reach
     * @param maxScale The maximum scale an element can reach; The scale of items at the center of the screen.
     */
    public ScaleCenterItemTransformation(float minScale, float maxScale) {
        super();
        // Equal values are allowed and give a constant scale.
        if(minScale > maxScale) throw new IllegalArgumentException("minScale is greater than maxScale.");
        if(maxScale < minScale) throw new IllegalArgumentException("maxScale is less than minScale.");
        this.mMinScale = minScale;
        this.mMaxScale = maxScale;
    }

    private float getDistanceFromCenter(RecyclerView rv, View view) {
        float center = rv.getMeasuredWidth() / 2f;

        float viewWidth = view.getMeasuredWidth();
        float viewCenter = view.getX() + (viewWidth / 2f);

        float higher = Math.max(center, viewCenter);
        float lower = Math.min(center, viewCenter);

        // Distance is normalised by half the parent width plus the item width; e.g. parent 1000,
        // item 200, item center at 300 gives 200 / 700, about 0.29.
        float normal = (higher - lower) / (center + viewWidth);
        return normal;
    }

    @Override
    public void onTransform(RecyclerView recyclerView, View child, int position) {
        final float d = getDistanceFromCenter(recyclerView, child);
        // Scale falls from maxScale by distance times minScale; e.g. min 0.5, max 1, d 0.29 gives
        // about 0.86.
        float scale = mMaxScale - (d * mMinScale);
        // Clamping keeps the result within [minScale, maxScale] whatever the distance.
        if(scale > mMaxScale) scale = mMaxScale;
        if(scale < mMinScale) scale = mMinScale;

        // Both scale axes get the same value so the item keeps its proportions.
        ViewCompat.setAlpha(child, scale);
        ViewCompat.setScaleX(child, scale);
        ViewCompat.setScaleY(child, scale);
    }

}
