/*
 * Shows a modal dialog that asks the user to rate one WhiteNoiseStats.StatsItem and saves the
 * result through WhiteNoiseDatabase.sharedInstance().putStat. The stat is handed in with
 * setPlayStat, which may run before or after the view exists. refreshView is called from both
 * setPlayStat and onViewCreated and does nothing until both the view holder and the stat are
 * present, so either order fills in the message. The rate button stores the stat as held, while
 * cancelling stores it with rating -1.
 */
package com.zenvira.whitenoise.library.stats;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.R;

public class StatRatingDialog extends DialogFragment implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
    public static final String TAG = "StatRatingDialog";

    private ViewHolder _viewHolder;
    private WhiteNoiseStats.StatsItem _stat;

    /**
     * Puts the stat's name into the rate_stats_message format string and shows it; it is skipped
     * while the view or the stat is missing.
     */
    private void refreshView() {
        if (_viewHolder == null || _stat == null) return;
        String message = String.format(getString(R.string.rate_stats_message), _stat.name);
        _viewHolder.messageLabel.setText(message);
    }

    /**
     * Does nothing when no stat has been set, so nothing is written to the database in that case.
     */
    private void setDeclinedToRate()
    {
        if (_stat == null) return;
        // A rating of -1 marks the stat as declined by the user
        _stat.rating = -1;
        Log.i(TAG, "User declined to rate. Saving stat rating to database: " + _stat.describe());
        WhiteNoiseDatabase.sharedInstance().putStat(_stat);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled rather than dismissed in code, and records the decline
        // before the base class handles the cancel.
        setDeclinedToRate();
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after onDestroyView has cleared the holder, or before a stat is set,
        // are ignored.
        if (_viewHolder != null && _stat != null) {
            if (view.getId() == R.id.rateButton) {
                Log.i(TAG, "Saving stat rating to database: " + _stat.describe());
                WhiteNoiseDatabase.sharedInstance().putStat(_stat);
                dismiss();
            }
            else if(view.getId() == R.id.cancelButton) {
                setDeclinedToRate();
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title area so only the inflated layout is shown.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ModalDialog_Base_Dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_stats_rating, container, false);
        _viewHolder = new ViewHolder(v);
        _viewHolder.rateButton.setOnClickListener(this);
        _viewHolder.ratingBar.setOnRatingBarChangeListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Clearing the holder tells refreshView and onClick that the views are gone, and stops the
        // fragment holding on to a destroyed view tree.
        _viewHolder = null;
        super.onDestroyView();
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers the case where setPlayStat ran before the view existed.
        refreshView();
    }

    public void setPlayStat(WhiteNoiseStats.StatsItem item) {
        _stat = item;
        // Updates the message at once if the view is already built; otherwise onViewCreated does
        // it later.
        refreshView();
    }

    /**
     * Inner class that caches the child views, looked up once when the layout is inflated.
     */
    class ViewHolder {
        View root;

        TextView messageLabel;
        RatingBar ratingBar;
        Button rateButton;

        ViewHolder(View root) {
            this.root = root;

            messageLabel = (TextView) root.findViewById(R.id.messageLabel);
            ratingBar = (RatingBar) root.findViewById(R.id.ratingBar);
            rateButton = (Button) root.findViewById(R.id.rateButton);
        }
    }
}
