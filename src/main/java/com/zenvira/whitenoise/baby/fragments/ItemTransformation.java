/*
 * Recolours each carousel cell whenever the carousel applies its transformation, keyed on whether
 * the cell's adapter position equals the selected one.
 */
package com.zenvira.whitenoise.baby.fragments;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import baby.ThemeHelper;

import com.zenvira.library.views.carousel.CarouselItem;
import com.zenvira.library.views.carousel.CarouselItemTransformation;

/**
 * Footer carousel transformation: the selected cell is tinted with its own item color, every other
 * cell with the theme's icon color.
 */
public class ItemTransformation extends CarouselItemTransformation {

    @Override
    public void onTransform(RecyclerView carouselView, View targetView, int selectedPosition) {
        if (!(targetView instanceof ImageView)) {
            return;
        }

        // The colour is set afresh on every call, so a cell that loses the selection goes back to
        // the icon colour.
        int color = ThemeHelper.getIconColor();
        Object tag = targetView.getTag();
        // A cell without a CarouselItem tag, or not at the selected position, keeps the theme icon
        // colour.
        if (tag instanceof CarouselItem && carouselView.getChildAdapterPosition(targetView) == selectedPosition) {
            color = ((CarouselItem) tag).tintColor();
        }

        ((ImageView) targetView).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
