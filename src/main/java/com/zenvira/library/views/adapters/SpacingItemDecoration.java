/*
 * Decoration that pads every side of each RecyclerView item by the same spacing, so neighbouring
 * items end up separated by twice that value.
 */
package com.zenvira.library.views.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

	private int mSpacing;
	
	public SpacingItemDecoration(int spacing) {
		mSpacing = spacing;
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.left = mSpacing;
		outRect.right = mSpacing;
		outRect.bottom = mSpacing;
		outRect.top = mSpacing;
	}
}
