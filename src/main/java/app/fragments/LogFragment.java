/*
 * Shows the event log as a list of text rows built in code. reloadEntries copies EventLogger's
 * entries into the inner LogAdapter. The adapter formats each entry as a short date and time and a
 * label from describeLevel, with the tag and message on a second line. The page reloads on start,
 * on the logger's update broadcast and on the REFRESH_VIEWS redraw from BaseFragment, so two
 * receivers are active while it is started.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import baby.EventLogger;
import baby.ThemeHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the EventLogger entries, newest first (the logger keeps them in that order), and redraws
 * on the logger's update broadcast while started.
 */
public class LogFragment extends BaseFragment {
    private ListView listView;
    /**
     * Created with the fragment, so it outlives each view; onCreateView hands this same adapter to
     * every new ListView.
     */
    private final LogAdapter adapter = new LogAdapter();

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadEntries();
        }
    };

    public static LogFragment newInstance() {
        return new LogFragment();
    }

    /** The kind of event an entry's level code stands for. */
    public static String describeLevel(int level) {
        // The named logger constants map to their labels, the bare codes are matched as written,
        // and every other code reads as Event.
        switch (level) {
            case EventLogger.LOG_SOUND_START:
                return "Sound Started";
            case EventLogger.LOG_MUSIC_START:
                return "Music Started";
            case EventLogger.LOG_SOUND_STOP:
                return "Sound Stopped";
            case EventLogger.LOG_MUSIC_STOP:
                return "Music Stopped";
            case -3:
                return "Timer";
            case 3:
            case 4:
            case 5:
                return "Baby Monitor";
            case -4:
                return "Rattle";
            default:
                return "Event";
        }
    }

    @Override
    public String getTitle() {
        return "Log";
    }

    private void reloadEntries() {
        // A broadcast or refresh can arrive after the fragment has left its activity, and there is
        // then no context for the logger.
        if (getActivity() == null) {
            return;
        }

        List<EventLogger.LogEntry> entries = new ArrayList<>();
        // getEntries is iterated as plain Objects and each one is cast to LogEntry; the copy keeps
        // the adapter's list apart from the logger's.
        for (Object o : EventLogger.getInstance(getActivity()).getEntries()) {
            entries.add((EventLogger.LogEntry) o);
        }
        adapter.setEntries(entries);
    }

    @Override
    public void refreshView() {
        super.refreshView();
        reloadEntries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // The standard list id lets code that looks up android.R.id.list find this view.
        listView.setId(android.R.id.list);
        listView.setAdapter(adapter);

        TextView empty = new TextView(getActivity());
        empty.setText("No events logged.");
        empty.setGravity(Gravity.CENTER);
        empty.setTextColor(ThemeHelper.getFontColor());
        // Starts hidden; setEmptyView then shows it only while the adapter has no rows.
        empty.setVisibility(View.GONE);

        FrameLayout root = new FrameLayout(getActivity());
        root.addView(listView);
        root.addView(empty);
        listView.setEmptyView(empty);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on top of BaseFragment's refresh receiver and removed in onStop, so log
        // updates reach the page only while it is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter(EventLogger.LOGGER_ACTION_UPDATED));
        // Loads at once, because entries logged while the page was stopped sent it no broadcast.
        reloadEntries();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onStop();
    }

    private class LogAdapter extends BaseAdapter {
        private final List<EventLogger.LogEntry> entries = new ArrayList<>();

        void setEntries(List<EventLogger.LogEntry> list) {
            entries.clear();
            entries.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public EventLogger.LogEntry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the parent's context, because the inner adapter has no context of its own.
            Context context = parent.getContext();
            TextView row = convertView instanceof TextView ? (TextView) convertView : null;
            if (row == null) {
                row = new TextView(context);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                row.setPadding(padding, padding, padding, padding);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The color is set when the row is created, not on each bind.
                row.setTextColor(ThemeHelper.getFontColor());
            }

            EventLogger.LogEntry entry = getItem(position);
            // Uses the short style for both date and time, in the default locale.
            String when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(entry.getDate());
            // Example row: the time, two spaces and "Sound Started", then a line break before the
            // tag and the message.
            row.setText(when + "  " + describeLevel(entry.level) + "\n" + entry.tag + " " + entry.message);
            return row;
        }
    }
}
