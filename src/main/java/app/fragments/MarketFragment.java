/*
 * Builds the market page in code and keeps it in step with MarketEngine. onStart registers for the
 * engine's new-post broadcast, asks the engine for an update and redraws. Each broadcast runs
 * refreshState, which shows either a placeholder title or the latest post. onClick tells the two
 * buttons apart by identity. onDestroyView drops the view fields, and refreshState and applyTheme
 * test titleText for null, so they do nothing while there is no view.
 */
package app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import baby.ThemeHelper;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.MarketEngine;

/**
 * Shows the market engine's latest post (title, photo once downloaded, description) and opens the
 * market: the market app when it is installed, else the market's web page. A post's link is opened
 * the same way. Showing the page starts the engine's post fetch (the engine throttles it).
 */
public class MarketFragment extends BaseFragment implements View.OnClickListener {
    /**
     * All five are set in onCreateView and cleared in onDestroyView, so they are non-null together
     * and a check on titleText covers the others.
     */
    private TextView titleText;
    private TextView descriptionText;
    private ImageView photoView;
    private Button postButton;
    private Button marketButton;

    private final BroadcastReceiver postReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshState();
        }
    };

    public static MarketFragment newInstance() {
        return new MarketFragment();
    }

    @Override
    public String getTitle() {
        return "Market";
    }

    @Override
    public void refreshState() {
        super.refreshState();

        Activity activity = getActivity();
        // Returns with no activity, or with no view after onDestroyView cleared titleText.
        if (activity == null || titleText == null) {
            return;
        }

        MarketEngine.MarketPost post = MarketEngine.sharedInstance(activity).getLatestPost();
        // Without a post only the title and the market button stay visible, and the views from an
        // earlier post are hidden.
        if (post == null) {
            titleText.setText("Download more sounds from the market.");
            descriptionText.setVisibility(View.GONE);
            photoView.setVisibility(View.GONE);
            postButton.setVisibility(View.GONE);
            return;
        }

        titleText.setText(post.title);
        descriptionText.setText(post.description);
        descriptionText.setVisibility(View.VISIBLE);

        // A null path hides the photo; a later refreshState shows it once the engine returns a
        // path.
        String photo = MarketEngine.sharedInstance(activity).getLocalPhotoPath(post.imageLink);
        if (photo != null) {
            photoView.setImageBitmap(BitmapFactory.decodeFile(photo));
            photoView.setVisibility(View.VISIBLE);
        } else {
            photoView.setVisibility(View.GONE);
        }

        // The View button appears only for a non-empty link; a null link and an empty one both
        // hide it.
        postButton.setVisibility(post.link != null && post.link.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        // Also covers calls made before onCreateView or after onDestroyView.
        if (titleText != null) {
            titleText.setTextColor(ThemeHelper.getFontColor());
            descriptionText.setTextColor(ThemeHelper.getFontSubColor());
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        MarketEngine engine = MarketEngine.sharedInstance(activity);
        // The post is read from the engine at click time, so the link is from the engine's current
        // post, which can be newer than the one on screen.
        if (v == postButton && engine.getLatestPost() != null) {
            // The view is recorded before the market opens.
            engine.recordPostViewed();
            Utils.openMarket(activity, engine.getLatestPost().link);
        } else if (v == marketButton) {
            // A null link asks for the market itself rather than a post's page.
            Utils.openMarket(activity, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // 16 dp in pixels, used for the page padding and for the space above and below the photo.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        titleText = new TextView(activity);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getLargeFontSize());
        layout.addView(titleText);

        photoView = new ImageView(activity);
        photoView.setAdjustViewBounds(true);
        photoView.setPadding(0, padding, 0, padding);
        layout.addView(photoView);

        descriptionText = new TextView(activity);
        descriptionText.setGravity(Gravity.CENTER);
        layout.addView(descriptionText);

        postButton = new Button(activity);
        postButton.setText("View");
        postButton.setOnClickListener(this);
        layout.addView(postButton);

        marketButton = new Button(activity);
        marketButton.setText("Open Market");
        marketButton.setOnClickListener(this);
        layout.addView(marketButton);

        // Wrapped in a ScrollView so that a long description or a tall photo can scroll.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        return scroll;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(postReceiver, new IntentFilter(MarketEngine.ACTION_NEW_POST));
        // The update is requested before the redraw, so the page first shows whatever post the
        // engine already holds and changes when the broadcast arrives.
        MarketEngine.sharedInstance(getActivity()).requestUpdate();
        // refreshView rather than refreshState, so the theme colors are applied as well.
        refreshView();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(postReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The fields are cleared so that a late broadcast finds titleText null and does not touch
        // the old views.
        super.onDestroyView();
        titleText = null;
        descriptionText = null;
        photoView = null;
        postButton = null;
        marketButton = null;
    }
}
