/*
 * Shows a themed splash screen and then hands off to the app's main activity. onCreate reads
 * colors, footer text and image from theme attributes and applies them to the layout. onStart
 * schedules one delayed readiness check on the main thread, and onStop cancels it. When the check
 * runs, a ready app launches the main activity with the caller's intent data and extras. Otherwise
 * the progress group is shown until setAppReady(true) triggers the launch directly.
 */
package com.zenvira.library.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.utils.Utils;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    /**
     * Drawable name looked up in the app package when the theme gives no tm_splashImage.
     */
    private static final String SPLASH_IMAGE_NAME = "splash";
    /**
     * Delay before onStart's readiness check; readiness is true by default, so unless
     * setAppReady(false) is called the main activity opens after this delay.
     */
    public static final long TRANSITION_TIME_MILLIS = 500;
    public static final String TAG = "SplashActivity";

    private ViewGroup _progressGroup;
    private TextView _progressText;
    private ProgressBar _progressBar;
    /**
     * Set together with _transitionRunnable by startTransitionTimer and cleared with it by
     * stopTransitionTimer; non-null means a check is pending.
     */
    private Handler _handler;
    private Runnable _transitionRunnable;
    /**
     * Starts true; setAppReady(false) must be called before the timer fires for the progress group
     * to appear instead of the launch.
     */
    private boolean _appReady = true;

    private void hideProgress() {
        if (_progressGroup != null) {
            // INVISIBLE rather than GONE keeps the group's space, so showing it later does not
            // shift the rest of the layout.
            _progressGroup.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress() {
        if (_progressGroup != null) {
            _progressGroup.setVisibility(View.VISIBLE);
        }
    }

    private void startTransitionTimer(long delayMillis) {
        // Cancels any pending check first so at most one runnable is queued, for example when
        // onStart runs again after onStop.
        stopTransitionTimer();
        // Main looper, so the check and any launch it starts run on the UI thread.
        _handler = new Handler(Looper.getMainLooper());
        _transitionRunnable = () -> {
            if (isAppReady()) {
                Log.d(TAG, "App is ready, switching to main activity.");
                launchMainActivity();
            } else {
                Log.d(TAG, "App is not ready, showing progress.");
                showProgress();
            }
        };
        // A negative delay is clamped to 0, so the check is simply posted without waiting.
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        Log.d(TAG, "Starting transition with delay: " + delayMillis);
        _handler.postDelayed(_transitionRunnable, delayMillis);
    }

    private void stopTransitionTimer() {
        if (_handler != null) {
            Log.d(TAG, "Stopping transition timer.");
            _handler.removeCallbacks(_transitionRunnable);
            _handler = null;
            _transitionRunnable = null;
        }
    }

    public boolean isAppReady() {
        return _appReady;
    }

    /**
     * Builds the launch intent from the one this activity received, so deep-link data and extras
     * reach the main activity, then closes the splash with a fade. On failure it logs, shows a
     * toast and leaves the splash open; readiness is already true then, so setAppReady(true) will
     * not launch again.
     */
    protected void launchMainActivity() {
        try {
            Log.d(TAG, "Creating main activity intent...");
            final Intent intent = getIntent();
            final Intent newIntent = new Intent(intent);
            // Redirects the copied intent to the class named by Utils.getMainActivityClassName
            // within this package.
            newIntent.setClassName(getPackageName(), Utils.getMainActivityClassName(this));
            newIntent.putExtras(intent);
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing main activity instance
            // instead of stacking a new one on top of it.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = newIntent.getData();
            if (uri != null) {
                newIntent.setData(uri);
                // Passes read access for the data URI on to the main activity.
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(newIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // finish removes the splash from the back stack, so Back from the main activity does
            // not return here.
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start main activity: " + e.getMessage());
            Toast.makeText(this, "Failed to start activity!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_activity);
        _progressGroup = findViewById(R.id.progressGroup);
        _progressText = findViewById(R.id.progressText);
        _progressBar = findViewById(R.id.progressBar);
        if (_progressBar != null) {
            _progressBar.setVisibility(View.GONE);
        }

        final Resources.Theme theme = this.getTheme();
        final TypedValue outValue = new TypedValue();

        // 0 means "not set by the theme" for each value below, so a theme color whose value is
        // exactly 0 is treated as absent and not applied.
        int backgroundColor = 0;
        int tintColor = 0;
        int textColor = 0;
        int imageResId = 0;

        CharSequence text = "";

        // Background color
        if (theme.resolveAttribute(R.attr.tm_splashBackgroundColor, outValue, true)) {
            backgroundColor = outValue.data;
        }

        // Text color
        if (theme.resolveAttribute(R.attr.tm_splashTextColor, outValue, true)) {
            textColor = outValue.data;
        }

        // Image tint
        if (theme.resolveAttribute(R.attr.tm_splashTintColor, outValue, true)) {
            tintColor = outValue.data;
        }

        // Footer text
        if (theme.resolveAttribute(R.attr.tm_splashFooterText, outValue, true)) {
            // outValue.string is null when the attribute does not resolve to a string; the null
            // and length check below covers that.
            text = outValue.string;
        }

        // Image resource
        if (theme.resolveAttribute(R.attr.tm_splashImage, outValue, true)) {
            imageResId = outValue.resourceId;
        }

        // Apply to our UI components...
        View rootView = findViewById(R.id.root);
        if (backgroundColor != 0) {
            rootView.setBackgroundColor(backgroundColor);
        }

        // getIdentifier returns 0 when no such drawable exists, leaving the layout's own image in
        // place.
        if (imageResId == 0) {
            imageResId = this.getResources().getIdentifier(SPLASH_IMAGE_NAME, "drawable", this.getPackageName());
        }

        ImageView splashImage = findViewById(R.id.splashImage);
        if (imageResId != 0) {
            splashImage.setImageResource(imageResId);
        }

        if (tintColor != 0) {
            // SRC_ATOP paints the tint only over the image's opaque pixels, keeping its shape.
            splashImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }

        TextView splashFooter = findViewById(R.id.splashFooter);
        // One text color serves both the footer and the progress label.
        if (textColor != 0) {
            splashFooter.setTextColor(textColor);
            _progressText.setTextColor(textColor);
        }

        // The footer text is set inside this same try, so if the font asset fails to load the
        // footer also keeps its layout text.
        try {
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans.otf");
            if (tf != null) {
                splashFooter.setTypeface(tf);
                _progressText.setTypeface(tf);
            }
            if (text != null && text.length() > 0) {
                splashFooter.setText(text);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to load custom font: " + e.getMessage());
        }

        // Progress stays hidden until the transition check finds the app not ready.
        hideProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to a stopped splash waits the full interval again.
        startTransitionTimer(TRANSITION_TIME_MILLIS);
    }

    @Override
    protected void onStop() {
        // Cancelling here keeps a pending check from launching the main activity while the splash
        // is in the background.
        stopTransitionTimer();
        super.onStop();
    }

    /**
     * Only a change of value acts: switching to true launches at once without waiting for the
     * timer, and switching to false just records it, so the progress group appears when the timer
     * check runs. Repeating the current value does nothing.
     */
    public void setAppReady(boolean isReady) {
        if (_appReady != isReady) {
            _appReady = isReady;
            if (isReady) {
                // Transition to the main activity if the app is ready
                launchMainActivity();
            }
        }
    }

    protected void setProgressText(String text) {
        if (_progressText != null) {
            // null is shown as an empty label.
            _progressText.setText(text != null ? text : "");
        }
    }

}
