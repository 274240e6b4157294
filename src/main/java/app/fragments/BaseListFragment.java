/*
 * Connects a list page to its ListView across the lifecycle. setListAdapter keeps the adapter so
 * that onViewCreated can attach it to a view made later. onStart and refreshView both rebuild the
 * rows through populateList, and onDestroyView drops the context menu registration. getListView
 * returns null while there is no view, and every caller here checks for that.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Page built around one ListView: the view with id android.R.id.list, or the root itself when it
 * is a ListView. Item clicks and long clicks come to this fragment, and long presses that are not
 * consumed open the fragment's context menu. Subclasses fill the list in populateList.
 */
public class BaseListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Kept here because setListAdapter may run before the ListView exists.
     */
    private ListAdapter listAdapter;

    public BaseListFragment() {
        super();
    }

    public ListView getListView() {
        View root = getView();
        // A root that is itself a ListView is used directly, with no id lookup.
        if (root instanceof ListView) {
            return (ListView) root;
        }

        View list = root != null ? root.findViewById(android.R.id.list) : null;
        return list instanceof ListView ? (ListView) list : null;
    }

    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;

        ListView list = getListView();
        // Without a view the adapter is only stored, and onViewCreated attaches it later.
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    /** Subclasses create or update their adapter here. */
    public void populateList() {
    }

    public void clearAdapter() {
        setListAdapter(null);
    }

    /** Runs each time the page starts, so the rows show the current state. */
    public void onStartList() {
        populateList();
    }

    @Override
    public void refreshView() {
        super.refreshView();
        populateList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView list = getListView();
        if (list != null) {
            list.setOnItemClickListener(this);
            list.setOnItemLongClickListener(this);
            // The android.R.id.empty view shows only while the list has no rows.
            list.setEmptyView(view.findViewById(android.R.id.empty));
            registerForContextMenu(list);
            // Attaches an adapter that was set before this view existed.
            if (listAdapter != null) {
                list.setAdapter(listAdapter);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, so the refresh receiver is already registered when the rows
        // are first filled.
        onStartList();
    }

    @Override
    public void onDestroyView() {
        // Unregistered while the view still exists, before super tears it down.
        ListView list = getListView();
        if (list != null) {
            unregisterForContextMenu(list);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /** Not consumed, so the context menu opens. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
