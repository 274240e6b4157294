/*
 * Shows a star-rating prompt whose title, detail text and action button switch between a neutral,
 * a positive and a negative wording as the user picks stars. The action button stays hidden until
 * the first user rating, then appears through a fade-out/fade-in of the rating area. Pressing it
 * sends feedback for ratings under the threshold, or opens the rating URL otherwise, and logs the
 * rating. Both buttons either report to a RatingDismissListener, which then owns closing, or close
 * the prompt themselves. In activity mode that means finishing the host activity; otherwise the
 * fragment is removed.
 */
package com.zenvira.library.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;

public class RatingFragment extends Fragment {

    // ========================
    // PUBLIC INTERFACE
    // ========================
    public interface RatingDismissListener {
        /**
         * rating is the whole-star count read from the bar; code is RATING_BUTTON_ACTION or
         * RATING_BUTTON_CANCEL.
         */
        public void onRatingDismissed(int rating, int code);
    }

    // ========================
    // PUBLIC MEMBERS
    // ========================
    public static final String TAG = "RatingFragment";
    /**
     * Codes handed to RatingDismissListener to tell which button closed the prompt.
     */
    public static final int RATING_BUTTON_ACTION = 0;
    public static final int RATING_BUTTON_CANCEL = 1;

    // ========================
    // PRIVATE MEMBERS
    // ========================
    private RatingDismissListener mListener;
    /**
     * Formatted into the neutral title; setupText looks up R.string.app_name only when this is
     * null, which happens only after setAppName(null).
     */
    private String mAppName = "App";
    /**
     * Neutral strings are read once, in onCreateView; positive and negative strings are read on
     * every user rating change, so they can still be changed while the prompt is visible.
     */
    private String mNeutralTitle = "";
    private String mNeutralText = "";
    private String mNeutralAction = "";
    private String mPositiveTitle = "";
    private String mPositiveText = "";
    private String mPositiveAction = "";
    private String mNegativeTitle = "";
    private String mNegativeText = "";
    private String mNegativeAction = "";
    /**
     * Opened by the action button for ratings at or above the threshold; empty unless setRatingURL
     * is called.
     */
    private String mRatingURL = "";
    /**
     * When true the view gets a transparent background and dismiss finishes the host activity
     * instead of removing the fragment.
     */
    private boolean mIsActivity = false;
    /**
     * Star count at or above which a rating counts as positive; with 4, ratings of 4 and 5 stars
     * take the positive wording and open the URL.
     */
    private int mRatingRequiredForPositive = 4;

    /**
     * getActivity() is null until the fragment is attached, so this call returns early and the
     * field defaults remain.
     */
    public RatingFragment() {
        setupText();
    }

    /**
     * Fills all nine wording fields from string resources, formatting the app name into the
     * neutral title. Because it overwrites them, setAppName has to run before the other wording
     * setters when the fragment is attached, or their values are lost.
     */
    private void setupText() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Setup strings
        if (mAppName == null) {
            mAppName = getString(R.string.app_name);
        }
        mNeutralTitle = String.format(getString(R.string.rating_title_common), mAppName);
        mNeutralText = getString(R.string.rating_neutral_text);
        mNeutralAction = getString(R.string.not_now);

        mPositiveTitle = getString(R.string.rating_positive_title);
        mPositiveText = getString(R.string.rating_positive_text);
        mPositiveAction = getString(R.string.rate_app);

        mNegativeTitle = getString(R.string.rating_negative_title);
        mNegativeText = getString(R.string.rating_negative_text);
        mNegativeAction = getString(R.string.rating_negative_button);
    }

    // ========================
    // PUBLIC METHODS
    // ========================
    public void dismiss() {

        // In activity mode, finishing the activity takes the fragment with it; otherwise the
        // fragment removes itself with fade animations, and nothing happens when no fragment
        // manager is available.
        Activity activity = getActivity();

        if (mIsActivity && activity != null) {
            activity.finish();
        } else {
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setTransition(8194);
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.remove(this);
                transaction.commit();
            }
        }
    }

    /**
     * Reapplies the sizes the factories start with (detail 16sp shrinking to 12sp, title 19sp with
     * a 12sp floor) after a configuration change; does nothing before the view exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View view = getView();
        if (view == null) {
            return;
        }

        // Re-apply text sizes
        ViewSwitcher detail = (ViewSwitcher) view.findViewById(R.id.DetailSwitcher);
        ViewSwitcher title = (ViewSwitcher) view.findViewById(R.id.TitleSwitcher);

        resetTextViews(detail, 16, 12);
        resetTextViews(title, 19, 12);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds a fresh view each time, reading the neutral strings and mIsActivity as they are at
     * this point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Construct the main view
        View view = inflater.inflate(R.layout.rateview, container, false);

        // Consume all touches so views below do not receive them
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Personalize main view, if activity hosted, it will be transparent
        if (mIsActivity) {
            view.setBackgroundResource(android.R.color.transparent);
        }

        // Create text switcher factories
        ViewSwitcher.ViewFactory titleFactory = new ViewSwitcher.ViewFactory() {
            // ViewSwitcher calls each factory twice, once for each of the two children it
            // alternates between, so both title views get these settings.
            @Override
            public View makeView() {

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                TextView textView = new TextView(getActivity());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                textView.setTextColor(Color.BLACK);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(layoutParams);

                textView.setMinLines(1);
                textView.setMaxLines(2);

                return textView;
            }
        };

        // Details use AutoResizeTextView starting at 16sp and allowed to shrink to 12sp; at least
        // five lines keep the area's height steady when the wording switches.
        ViewSwitcher.ViewFactory detailFactory = new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                AutoResizeTextView textView = new AutoResizeTextView(getActivity());
                textView.setMinTextSize(12);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setTextColor(Color.BLACK);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(layoutParams);

                textView.setMinLines(5);

                return textView;
            }
        };

        // Acquire references to all the views
        final TextSwitcher title = (TextSwitcher) view.findViewById(R.id.TitleSwitcher);
        title.setFactory(titleFactory);
        // setCurrentText shows the neutral wording without animation; later setText calls run the
        // fade out/in set below.
        title.setCurrentText(mNeutralTitle);
        title.setOutAnimation(getActivity(), R.anim.fade_out);
        title.setInAnimation(getActivity(), R.anim.fade_in);

        final TextSwitcher details = (TextSwitcher) view.findViewById(R.id.DetailSwitcher);
        details.setFactory(detailFactory);
        details.setCurrentText(mNeutralText);
        details.setOutAnimation(getActivity(), R.anim.fade_out);
        details.setInAnimation(getActivity(), R.anim.fade_in);

        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.RatingBar);
        final Button actionButton = (Button) view.findViewById(R.id.ActionButton);
        // Hidden until the first user rating; revealButtonIfNeeded makes it visible.
        actionButton.setVisibility(View.GONE);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "Rating dialog dismissed with action button.");

                // action button opens store or sends feedback
                int rating = (int) ratingBar.getRating();

                // Low ratings send feedback, all others open the store
                if (rating < mRatingRequiredForPositive && rating > 0) {
                    if (rating < mRatingRequiredForPositive) {
                        Utils.sendFeedback(getActivity(), rating);
                    }
                } else {
                    //positive rating
                    String url = mRatingURL;
                    Utils.openURL(getActivity(), url);
                }

                // A zero rating is not logged.
                if (rating > 0) {
                    // Log the rating result
                    TMAnalytics.logEvent("apprater", "rating", rating);
                }

                // When a listener is set it decides how to close; the fragment does not dismiss
                // itself then.
                if (mListener != null) {
                    mListener.onRatingDismissed(rating, RATING_BUTTON_ACTION);
                } else {
                    dismiss();
                }
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.CancelButton);
        cancelButton.setText(mNeutralAction);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Rating dialog dismissed with cancel button.");
                if (mListener != null) {
                    // Reports 0 when the user never touched the bar.
                    int rating = (int) ratingBar.getRating();
                    mListener.onRatingDismissed(rating, RATING_BUTTON_CANCEL);
                } else {
                    dismiss();
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Programmatic changes, including the setRating(1) below, arrive with fromUser
                // false and are ignored here.
                if (fromUser) {

                    // Rating must be at least one star
                    if (rating <= 0) {
                        ratingBar.setRating(1);
                    }

                    // Compares the original float value, so a 0 raised to one star still gets the
                    // negative wording, and 3.5 stays negative with threshold 4.
                    if (rating >= mRatingRequiredForPositive) {
                        title.setText(mPositiveTitle);
                        details.setText(mPositiveText);
                        actionButton.setText(mPositiveAction);
                    } else {
                        title.setText(mNegativeTitle);
                        details.setText(mNegativeText);
                        actionButton.setText(mNegativeAction);
                    }

                    // Attempt to reveal the action button (if not already shown)
                    callRevealButton(RatingFragment.this);
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen name to analytics each time the fragment starts.
        TMAnalytics.setCurrentScreen("Rating View");
    }

    /**
     * For each AutoResizeTextView child, saves and clears the text, resets its size, applies
     * maxSize in sp with minSize as the floor, then restores the text so its size is worked out
     * again from maxSize. A null switcher and children of other types are left unchanged.
     */
    public void resetTextViews(ViewSwitcher switcher, float maxSize, float minSize) {

        if (switcher == null) {
            return;
        }

        for (int i = 0; i < switcher.getChildCount(); i++) {
            View child = switcher.getChildAt(i);
            if (child instanceof AutoResizeTextView) {
                AutoResizeTextView textView = (AutoResizeTextView) child;
                String value = textView.getText().toString();

                // Clear the text before resetting the size
                textView.setText("");

                textView.resetTextSize();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
                textView.setMinTextSize(minSize);
                textView.setText(value);
            }
        }
    }

    /**
     * Returns at once when the view is gone or the button is already visible; otherwise fades the
     * rating area out, shows the button when that fade ends, then fades the area back in.
     */
    private void revealButtonIfNeeded() {

        View view = getView();
        if (view == null) {
            return;
        }

        // If the button is invisible, apply the reveal transition
        final Button actionButton = (Button) view.findViewById(R.id.ActionButton);
        if (actionButton.getVisibility() == View.VISIBLE) {
            return;
        }

        final ViewGroup ratingView = (ViewGroup) view.findViewById(R.id.RatingView);

        Animation hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
        // fillAfter keeps the area faded until the show animation takes over, so it does not flash
        // back before the button appears.
        hideAnimation.setFillAfter(true);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button becomes visible while the area is faded out, so the layout shift is
                // hidden.
                actionButton.setVisibility(View.VISIBLE);

                Animation showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
                showAnimation.setFillAfter(true);
                ratingView.setAnimation(showAnimation);
                showAnimation.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ratingView.setAnimation(hideAnimation);
        hideAnimation.start();
    }

    /**
     * Static pass-through used by the rating listener.
     */
    static void callRevealButton(RatingFragment instance) {
        instance.revealButtonIfNeeded();
    }

    // Setters

    public void setNeutralTitle(String title) {
        // Takes effect only when set before onCreateView reads it.
        mNeutralTitle = title;
    }

    public void setNeutralText(String text) {
        mNeutralText = text;
    }

    public void setNeutralAction(String action) {
        // Also read only in onCreateView, as the cancel button's text.
        mNeutralAction = action;
    }

    public void setRatingURL(String url) {
        mRatingURL = url;
    }

    public void setPositiveTitle(String title) {
        // Read on each user rating change, so it can be set at any time.
        mPositiveTitle = title;
    }

    public void setPositiveText(String text) {
        mPositiveText = text;
    }

    public void setPositiveAction(String action) {
        mPositiveAction = action;
    }

    public void setNegativeTitle(String title) {
        mNegativeTitle = title;
    }

    public void setNegativeText(String text) {
        mNegativeText = text;
    }

    public void setNegativeAction(String action) {
        mNegativeAction = action;
    }

    public void setIsActivity(boolean value) {
        mIsActivity = value;
    }

    public void setRatingDismissedListener(RatingDismissListener listener) {
        // With null, the buttons dismiss the prompt themselves.
        mListener = listener;
    }

    public void setAppName(String name) {
        mAppName = name;
        // When attached, this replaces all nine wording strings, custom ones included.
        setupText();
    }

    public void setRatingRequiredForPositive(int requiredRating) {
        // Compared against the float rating in the bar listener and against the truncated int in
        // the action handler.
        mRatingRequiredForPositive = requiredRating;
    }

    public void show(int id, FragmentManager manager, String tag) {
        // commit is asynchronous, so the view is created after setters called straight after show.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(4097);
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        transaction.add(id, this, tag);
        transaction.commit();
    }
}
