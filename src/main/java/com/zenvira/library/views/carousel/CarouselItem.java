/*
 * Immutable value holder for one carousel entry, carrying a tag, a title, an icon drawable and a
 * tint color that are set once and read through accessors.
 */
package com.zenvira.library.views.carousel;

import android.graphics.drawable.Drawable;

public class CarouselItem {
    private String mTag;
    private String mTitle;
    private Drawable mIcon;
    private int mTintColor;

    public CarouselItem(String tag, String title, Drawable icon, int tintColor) {
        mTag = tag;
        mTitle = title;
        mIcon = icon;
        mTintColor = tintColor;
    }

    public Drawable icon() {
        return mIcon;
    }

    public String tag() {
        return mTag;
    }

    public int tintColor() {
        return mTintColor;
    }

    public String title() {
        return mTitle;
    }
}
