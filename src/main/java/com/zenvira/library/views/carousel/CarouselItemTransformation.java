/*
 * Hook that CarouselLayoutManager calls for each laid-out child, with the carousel, the child and
 * the selected position.
 */
package com.zenvira.library.views.carousel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CarouselItemTransformation {

    public abstract void onTransform(RecyclerView carouselView, View targetView, int selectedPosition);

}
