/*
 * Base RecyclerView adapter that stores an optional click and long-click listener and attaches
 * them to the root view of each bound row. The raw onBindViewHolder casts every holder to the
 * nested ViewHolder and forwards it to the typed overload, so holders created for this adapter
 * have to be that type. The base versions report zero items, give a null item and create no
 * holder.
 */
package com.zenvira.library.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerAdapter extends RecyclerView.Adapter {
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		
		/**
		 * The whole row view receives the click handlers set at bind time.
		 */
		public View mRootView;
		
		public ViewHolder(View view) {
			super(view);
			mRootView = view;
		}
	}
		
	public interface OnItemClickListener {
		void onItemClicked(View view, int position);
	}
	
	public interface OnItemLongClickListener {
		boolean onItemLongClicked(View view, int position);
	}
	
	private OnItemClickListener mClickListener;
	private OnItemLongClickListener mLongClickListener;
	protected Context mContext;
	
	public BaseRecyclerAdapter(Context context) {
		super();
		mContext = context;
	}
	
	@Override
	public int getItemCount() {
		return 0;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast throws if onCreateViewHolder produced a holder of another type.
		this.onBindViewHolder((ViewHolder)holder, position);
	}
	
	/**
	 * The position is captured at bind time, while the listener fields are read on each click, so
	 * listeners set after binding still take effect.
	 */
	public void onBindViewHolder(ViewHolder viewHolder, final int adapterPosition) {
		viewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mClickListener != null) {
					mClickListener.onItemClicked(v, adapterPosition);
				}
			}
		});
		
		viewHolder.mRootView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (mLongClickListener != null) {
					return mLongClickListener.onItemLongClicked(v, adapterPosition);
				}
				// Without a long-click listener the event is not consumed.
				return false;
			}
		});
	}
	
	@Override
	public BaseRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return null;
	}
	
	public void setOnItemClickListener(OnItemClickListener clickListener) {
		mClickListener = clickListener;
	}
	
	public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
		mLongClickListener = longClickListener;
	}
}
