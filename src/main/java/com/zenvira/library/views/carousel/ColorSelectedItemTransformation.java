/*
 * Tints the ImageView at the given adapter position with one shared SRC_ATOP filter and gives
 * other ImageViews back the filter they had before tinting. Each call records the view's own
 * current filter, then applies tint or restore; views that are not ImageViews are untouched.
 */
package com.zenvira.library.views.carousel;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Tints the selected item and restores the previous color filter on all other items.
 */
public class ColorSelectedItemTransformation extends CarouselItemTransformation {

    private int mTintColor;
    private ColorFilter mTintFilter;
    private Map<View,ColorFilter> mColorCache;

    /**
     * Creates a ColorSelectedItemTransformation.
     * @param tintColor The color used to tint the selected item.
     */
    public ColorSelectedItemTransformation(int tintColor) {
        mTintColor = tintColor;
        mTintFilter = new PorterDuffColorFilter(mTintColor, PorterDuff.Mode.SRC_ATOP);
        mColorCache = new HashMap<View, ColorFilter>();
    }

    @Override
    public void onTransform(RecyclerView recyclerView, View child, int adapterPosition) {
        if(child instanceof ImageView) {
            ImageView v = (ImageView) child;

            ColorFilter filter = v.getColorFilter();
            // Never caching the tint filter keeps the pre-tint filter stored, so a view tinted on
            // an earlier call can still be restored.
            if(filter != null && filter != mTintFilter) {
                mColorCache.put(child, filter);
            }

            if(recyclerView.getChildAdapterPosition(child) == adapterPosition) {
                v.setColorFilter(mTintFilter);
            } else {
                // With no cache entry for this view, get returns null and the filter is cleared.
                v.setColorFilter(mColorCache.get(child));
            }
        }
    }
}
