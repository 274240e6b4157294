/*
 * Shows a single-line title that shrinks to fit, inside a text switcher, and reports single and
 * double taps on it to a TapListener. An inner factory builds each title view with the theme's
 * font, size and colour, and routes its touches through onTouch into a GestureDetector created in
 * onCreateView. setTitle either animates the change or swaps the text in place. It relies on
 * binding, so it must be called after onCreateView.
 */
package com.zenvira.whitenoise.baby.fragments;

import baby.ThemeHelper;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.databinding.DataBindingUtil;

import app.fragments.BaseFragment;

import com.zenvira.library.views.AutoResizeTextView;

import databinding.FragmentHeaderBinding;

public class HeaderFragment extends BaseFragment implements View.OnTouchListener {

    private FragmentHeaderBinding binding;
    private GestureDetector gestureDetector;
    private TapListener listener;

    @Override
    public void applyTheme() {
        super.applyTheme();
        binding.headerLayout.setBackgroundColor(ThemeHelper.getBackgroundColor());
    }

    /**
     * The listener is read when each tap happens, so it can be set or replaced at any time. While
     * it is null, taps are not consumed.
     */
    public void setListener(TapListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title, boolean animate) {
        if (animate) {
            // setText plays the out and in animations set in onCreateView, while setCurrentText
            // replaces the visible text without them.
            binding.titleSwitcher.setText(title);
        } else {
            binding.titleSwitcher.setCurrentText(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, com.zenvira.whitenoise.baby.R.layout.fragment_header, container, false);
        Activity activity = getActivity();
        // The switcher calls this factory to create its child views, so the factory has to be set
        // before any text is shown.
        binding.titleSwitcher.setFactory(new TitleViewFactory());

        binding.titleSwitcher.setOutAnimation(activity, com.zenvira.whitenoise.baby.R.anim.header_title_out);
        binding.titleSwitcher.setInAnimation(activity, com.zenvira.whitenoise.baby.R.anim.header_title_in);

        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    // Double taps report 2. GestureDetector confirms a single tap only after the
                    // double-tap window has passed, so a double tap is not also reported as 1.
                    listener.onTap(HeaderFragment.this, 2);
                    return true;
                } else {
                    return super.onDoubleTap(e);
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onTap(HeaderFragment.this, 1);
                    return true;
                } else {
                    return super.onSingleTapConfirmed(e);
                }
            }

            // Claim the down event so that taps are reported.
            @Override
            public boolean onDown(MotionEvent e) {
                // Without returning true here, GestureDetector would receive no further events in
                // the gesture and no tap would be detected.
                return true;
            }
        });

        applyTheme();

        return binding.getRoot();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // gestureDetector is created in onCreateView, so touches can only be handled once the view
        // exists.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

    private class TitleViewFactory implements ViewSwitcher.ViewFactory {

        @Override
        public View makeView()
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);

            AutoResizeTextView autoResizeTextView = new AutoResizeTextView(getActivity());
            autoResizeTextView.setGravity(Gravity.CENTER);
            autoResizeTextView.setLayoutParams(params);
            // The size is reset before the header size is applied. The minimum size then lets a
            // title too long for one line shrink down to the small font size.
            autoResizeTextView.resetTextSize();
            autoResizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getHeaderFontSize());
            autoResizeTextView.setMaxLines(1);
            autoResizeTextView.setMinTextSize(ThemeHelper.getSmallFontSize());
            autoResizeTextView.setTypeface(ThemeHelper.getFontTypeface());
            autoResizeTextView.setTextColor(ThemeHelper.getFontColor());
            // Each title view created by the switcher sends its touches to the same gesture
            // detector.
            autoResizeTextView.setOnTouchListener(HeaderFragment.this::onTouch);

            return autoResizeTextView;
        }
    }

    /**
     * numTaps is 1 for a confirmed single tap and 2 for a double tap.
     */
    public interface TapListener {
        void onTap(HeaderFragment view, int numTaps);
    }
}
