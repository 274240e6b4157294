/*
 * Presents a source adapter as a carousel: when looping it reports Integer.MAX_VALUE items, and
 * every incoming position is reduced modulo the source count before it reaches the source. View
 * types, holder creation and binding all go to the source adapter at the reduced position, so one
 * set of source views serves every repeated copy. Item ids are the reduced positions, so repeated
 * copies of the same item share an id. Click and long-click listeners are set on both this adapter
 * and the source adapter.
 */
package com.zenvira.library.views.carousel;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.views.adapters.BaseRecyclerAdapter;

public class CarouselAdapter extends BaseRecyclerAdapter {

    public static final String TAG = "CarouselAdapter";

    private BaseRecyclerAdapter mSourceAdapter;
    private boolean mLooping;

    /**
     * The fields are assigned before the null check, but a null source still makes construction
     * fail with IllegalArgumentException.
     */
    public CarouselAdapter(Context context, BaseRecyclerAdapter sourceAdapter, boolean looping) {
        super(context);
        this.mSourceAdapter = sourceAdapter;
        this.mLooping = looping;

        if (mSourceAdapter == null) {
            throw new IllegalArgumentException("Valid source adapter required.");
        }
    }

    @Override
    public Object getItem(int position) {
        int sourcePosition = getSourcePosition(position);
        // With an empty source getSourcePosition returns the position unchanged, so this range
        // check rejects it and null is returned.
        if (sourcePosition < getSourceItemCount() && sourcePosition >= 0) {
            return mSourceAdapter.getItem(sourcePosition);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // An empty source yields zero items even when looping, so the RecyclerView never sees
        // Integer.MAX_VALUE rows with nothing to bind.
        if (mSourceAdapter.getItemCount() == 0) {
            return 0;
        }

        if (mLooping) {
            return Integer.MAX_VALUE;
        }

        return getSourceItemCount();
    }

    @Override
    public long getItemId(int position) {
        // Each repeated copy of an item reports the same id, e.g. with 3 source items positions 1,
        // 4 and 7 all report id 1.
        return getSourcePosition(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mSourceAdapter.getItemViewType(getSourcePosition(position));
    }

    public BaseRecyclerAdapter getSourceAdapter() {
        return mSourceAdapter;
    }

    public int getSourceItemCount() {
        return mSourceAdapter.getItemCount();
    }

    /**
     * Maps a carousel position to a source index by remainder, e.g. 3 source items and position 7
     * gives 1; an empty source returns the position unchanged, which avoids dividing by zero.
     */
    public int getSourcePosition(int position) {
        if (mSourceAdapter.getItemCount() == 0) {
            return position;
        }
        return position % mSourceAdapter.getItemCount();
    }

    public boolean isLooping() {
        return mLooping;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ViewHolder holder, int position) {
        int sourcePosition = getSourcePosition(position);
        mSourceAdapter.onBindViewHolder(holder, sourcePosition);
    }

    @Override
    public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mSourceAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void setHasStableIds(boolean stable) {
        super.setHasStableIds(stable);
        if (mSourceAdapter != null) {
            // Stable ids are mirrored onto the source adapter, because it creates and binds the
            // holders this adapter hands out.
            mSourceAdapter.setHasStableIds(stable);
        }
    }

    public void setLooping(boolean isLooping) {
        if (this.mLooping != isLooping) {
            this.mLooping = isLooping;
            // The item count switches between the source count and Integer.MAX_VALUE, so the whole
            // data set must be reported as changed.
            notifyDataSetChanged();
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
        // The listener goes to the source adapter too, because that adapter binds the holders and
        // may wire clicks to its own listener.
        mSourceAdapter.setOnItemClickListener(listener);
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener);
        mSourceAdapter.setOnItemLongClickListener(listener);
    }
}
