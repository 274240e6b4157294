/*
 * Keeps a list of CarouselItems whose order is the adapter position. add appends an item and
 * refreshes the whole list. onCreateViewHolder builds a fixed-size, padded ImageView in code, and
 * onBindViewHolder fills it from the item at that position.
 */
package com.zenvira.whitenoise.baby.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;
import com.zenvira.library.views.carousel.CarouselItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Source adapter of the footer carousel: one icon cell per CarouselItem, in the order added. Each
 * cell carries its item as the view tag, for the carousel's item transformations.
 */
public class MenuItems extends BaseRecyclerAdapter {
    private final List<CarouselItem> items = new ArrayList<>();

    public MenuItems(Context context) {
        super(context);
    }

    public void add(String tag, String title, Drawable icon, int tintColor) {
        items.add(new CarouselItem(tag, title, icon, tintColor));
        // Signals a full data change after each add, rather than an insertion at the end.
        notifyDataSetChanged();
    }

    @Override
    public CarouselItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cells are 64 dp wide, with one eighth of that as padding on every side; at density 3.0
        // that is 192 px with 24 px of padding.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, mContext.getResources().getDisplayMetrics());
        int padding = size / 8;
        ImageView icon = new ImageView(mContext);
        icon.setLayoutParams(new RecyclerView.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
        icon.setPadding(padding, padding, padding, padding);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new BaseRecyclerAdapter.ViewHolder(icon);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        CarouselItem item = items.get(position);
        ImageView icon = (ImageView) holder.mRootView;
        icon.setImageDrawable(item.icon());
        icon.setContentDescription(item.title());
        // The tag is what ItemTransformation reads to find the cell's tint colour.
        icon.setTag(item);
    }
}
