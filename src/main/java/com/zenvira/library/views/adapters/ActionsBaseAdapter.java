/*
 * Backs a list adapter that mixes string action rows with typed item rows, placing all actions
 * either before or after all items by the gravity setting. getItemViewType maps an adapter
 * position to a row type, adjustPositionForGravity maps it to an index in the matching list, and
 * getItem combines both. Each mutator calls notifyDataSetChanged so attached lists refresh, and
 * getView here returns null.
 */
package com.zenvira.library.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActionsBaseAdapter<T> extends BaseAdapter {
	
	public static final int VIEW_TYPE_ACTION = 0;
	public static final int VIEW_TYPE_NORMAL = 1;
	
	public static final int GRAVITY_TOP = 0;
	public static final int GRAVITY_BOTTOM = 1;
			
	protected Context mContext;
	private ArrayList<String> mActions;
	private ArrayList<T> mAdapterItems;
	/**
	 * Any value other than GRAVITY_TOP is handled as bottom placement.
	 */
	private int mActionGravity;
	protected int mActionColor;
	/**
	 * When false, the adapter reports no rows at all, actions included, while the item list is
	 * empty.
	 */
	private boolean mShowActionsWhileEmpty;
	
	public ActionsBaseAdapter(Context context) {
		super();
		mContext = context;
		mActions = new ArrayList<>();
		mAdapterItems = new ArrayList<>();
		mActionGravity = GRAVITY_BOTTOM;
		mShowActionsWhileEmpty = true;
	}
	
	/**
	 * With bottom gravity, 3 items and 2 actions, position 4 gives 4 - 3 = 1, the second action;
	 * with top gravity and 2 actions, position 3 gives 3 - 2 = 1, the second item.
	 */
	private int adjustPositionForGravity(int position) {
		int result;
		if (mActionGravity == GRAVITY_TOP) {
			if (position < mActions.size()) {
				result = position;
			} else {
				result = position - mActions.size();
			}
		} else {
			if (position < mAdapterItems.size()) {
				result = position;
			} else {
				result = position - mAdapterItems.size();
			}
		}
		return result;
	}
	
	public void addAction(String actionName) {
		mActions.add(actionName);
		notifyDataSetChanged();
	}
	
	public void addItem(T item) {
		mAdapterItems.add(item);
		notifyDataSetChanged();
	}
	
	public void clearActions() {
		mActions.clear();
		notifyDataSetChanged();
	}
	
	public boolean containsAction(String actionName) {
		return mActions.contains(actionName);
	}
	
	public boolean containsItem(T item) {
		return mAdapterItems.contains(item);
	}
	
	public String getAction(int position) {
		if (position >= 0 && position < mActions.size()) {
			return mActions.get(position);
		}
		// Out-of-range positions give an empty string rather than an exception.
		return "";
	}

	public int getActionCount() {
		return mActions.size();
	}
	
	@Override
	public int getCount() {
		// Actions follow the item count, so hiding them while empty also hides the whole list.
		if (!mShowActionsWhileEmpty && mAdapterItems.isEmpty()) {
			return 0;
		}
		return mActions.size() + mAdapterItems.size();
	}

	@Override
	public Object getItem(int position) {
		int type = getItemViewType(position);
		int adjustedPosition = adjustPositionForGravity(position);
		Object result;
		if (type == VIEW_TYPE_ACTION) {
			result = getAction(adjustedPosition);
		} else {
			result = getTypedItem(adjustedPosition);
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids shift whenever rows are added or removed before a
		// row.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		int result;
		if (mActionGravity == GRAVITY_TOP) {
			if (position < mActions.size()) {
				result = VIEW_TYPE_ACTION;
			} else {
				result = VIEW_TYPE_NORMAL;
			}
		} else {
			// With bottom gravity every position past the last item is an action row.
			if (position >= mAdapterItems.size()) {
				result = VIEW_TYPE_ACTION;
			} else {
				result = VIEW_TYPE_NORMAL;
			}
		}
		return result;
	}
	
	public T getTypedItem(int position) {
		if (position >= 0 && position < mAdapterItems.size()) {
			return mAdapterItems.get(position);
		}
		// Out-of-range positions give null rather than an exception.
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	@Override
	public int getViewTypeCount() {
		// Matches the two view type constants, 0 and 1, which the list needs to keep recycled rows
		// apart.
		return 2;
	}
	
	public void removeAction(String actionName) {
		mActions.remove(actionName);
		notifyDataSetChanged();
	}
	
	public void setActionColor(int color) {
		mActionColor = color;
		notifyDataSetChanged();
	}
	
	public void setActionGravity(int actionGravity) {
		mActionGravity = actionGravity;
		notifyDataSetChanged();
	}
	
	public void setShowActionsWhileEmpty(boolean showActionsWhileEmpty) {
		mShowActionsWhileEmpty = showActionsWhileEmpty;
		notifyDataSetChanged();
	}
	
	/**
	 * The given elements are copied into the adapter's own list, replacing all previous items; a
	 * null list throws from addAll.
	 */
	public void updateItems(List<T> items) {
		mAdapterItems.clear();
		mAdapterItems.addAll(items);
		notifyDataSetChanged();
	}
}
