package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.RatingFragmentActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provides a singleton class that can be used to track days and events for an app and prompt the
 * user to rate an app the first time a preset number of days and events has passed.
 *
 * Usage:
 *
 * During App -startup- (Application onCreate()) setup the rater triggers.
 * AppRater.sharedInstance(this).setDaysRequired(10);
 * AppRater.sharedInstance(this).setEventsRequired(100);
 *
 * Optionally override the dialog message and title.
 * AppRater.sharedInstance(this).setRatingTitle("Rate App");
 * AppRater.sharedInstance(this).setRatingMessage("Would you like to rate the app?");
 *
 * Optionally use the rating activity instead of a dialog.
 * AppRater.sharedInstance(this).setUseRatingActivity(true);
*
 * Simply call recordEvent(activity, true) to track another "event". When the event total is reached
 * a dialog is automatically shown. Specifying false for the 2nd paramter allows you to record meaningful
 * "events" to be used later as a trigger.
 *
 */
public class AppRater {

    public static final String TAG = "AppRater";
    private static final boolean DEBUG = BuildConfig.DEBUG;

    private static AppRater _rater;
    private PreferenceStore _raterPreferences;

    private static final String KEY_VERSION_RATED = "version_rated";
    private static final String KEY_LAST_DATE = "last_date";
    private static final String KEY_EVENT_COUNT = "event_count";
    private static final String KEY_EVENTS_REQUIRED = "events_required";
    private static final String KEY_DAY_COUNT = "day_count";
    private static final String KEY_DAYS_REQUIRED = "days_required";

    private String _currentVersion = "";
    private String _ratingTitle = "";
    private String _ratingMessage = "";
    private boolean _enabled = true;

    private boolean _useRatingActivity = false;

    public static final int DAYS_UNTIL_PROMPT = 10;
    public static final int EVENTS_UNTIL_PROMPT = 100;

    /**
     * Constructor.
     *
     * @param context context.
     */
    private AppRater(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // All counters, thresholds and the rated version live in this named store, so reset()
        // clears thresholds set by setDaysRequired/setEventsRequired too.
        _raterPreferences = PreferenceStore.withName(context, "com.zenvira.apprater");
        _currentVersion = Utils.getAppVersion(context);

        String appName = Utils.getAppName(context);
        // Title and message are built once from the first context; later sharedInstance calls
        // ignore their context.
        _ratingTitle = String.format(context.getString(R.string.rating_title_common),
                appName);
        _ratingMessage = String.format(context.getString(R.string.apprater_message_placeholder),
                appName);

        Log.i(TAG, "AppRater initialized for version: " + _currentVersion);
    }

    /**
     * Provides the shared instance.
     *
     * @param context context.
     * @return shared instance.
     */
    public synchronized static AppRater sharedInstance(Context context) {
        // The first caller's context fixes the store and version; a null context here throws, and
        // any later call returns the existing instance.
        if (_rater == null) {
            _rater = new AppRater(context);
        }
        return _rater;
    }

    /**
     * Marks that the current version has been rated and resets our stats.
     */
    private void trackRating() {
        // Rating is tied to the version string, so a new app version makes haveRated() false again
        // while counts start from zero.
        _raterPreferences.putString(KEY_VERSION_RATED, _currentVersion);
        _raterPreferences.putInt(KEY_DAY_COUNT, 0);
        _raterPreferences.putInt(KEY_EVENT_COUNT, 0);
    }

    /**
     * Displays a dialog to the user requesting to rate the app.
     *
     * @param activity the activity launching the rating dialog.
     */
    public void askRateApp(final Activity activity) {
        if (!_enabled) return;
        if (activity == null) return;

        // This may immediately trigger when called (when ready with event)
        // but it's up to caller to ensure we don't show prompt too much
        trackRating();

        if (_useRatingActivity) {
            // If the activity cannot be shown, nothing else is shown and the version still counts
            // as rated.
            if (RatingFragmentActivity.showFromActivity(activity)) {
                Log.d(TAG, "Showing rating activity.");
            }
        }
        else {

            Log.d(TAG, "Showing rating dialog.");

            // Prompt for rating
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(_ratingTitle);
            builder.setMessage(_ratingMessage);
            builder.setPositiveButton(R.string.rate_app, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rateApp(activity);
                }
            });

            builder.setNegativeButton(R.string.later, null);
            // Not cancelable, so the user must choose a button to dismiss.
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * Provides the number of days required.
     *
     * @return number of days required.
     */
    public int daysRequired() {
        int days = _raterPreferences.getInt(KEY_DAYS_REQUIRED, 0);
        // Stored values of zero or less (including never set) fall back to the default, e.g. unset
        // gives 10.
        return days <= 0 ? DAYS_UNTIL_PROMPT : days;
    }

    /**
     * Provides a description of the rater state.
     *
     * @return rater state.
     */
    public String description() {

        return String.format(Locale.US,
                "AppRater days: %d/%d events: %d/%d debug: %b rated: %b ready: %b",
                totalDays(), daysRequired(), totalEvents(), eventsRequired(), DEBUG,
                haveRated(), readyToRate());
    }

    /**
     * Provides the number of events required.
     *
     * @return number of events required.
     */
    public int eventsRequired() {
        int events = _raterPreferences.getInt(KEY_EVENTS_REQUIRED, 0);
        // Same fallback as daysRequired: unset or non-positive gives 100.
        return events <= 0 ? EVENTS_UNTIL_PROMPT : events;
    }

    /**
     * Indicates whether the user has been prompted for rating for this version.
     *
     * @return true if they have been prompted for this version, false otherwise.
     */
    public boolean haveRated() {
        // An empty stored version (set by setReadyToRate) never matches a real version, so it
        // reads as not rated.
        String ratedVersion = _raterPreferences.getString(KEY_VERSION_RATED, null);
        if (ratedVersion != null) {
            if (ratedVersion.equals(_currentVersion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Performs last step in rating process.
     *
     * @param activity the activity for performing rating.
     */
    public void rateApp(Activity activity) {
        if (!_enabled) return;
        if (activity == null) return;

        // Called again from the dialog button after askRateApp already tracked; resetting twice is
        // harmless.
        trackRating();

        String url = Utils.getRatingURL(activity);
        Log.d(TAG, "Opening rating url: " + url);

        Utils.openURL(activity, url);
    }

    /**
     * Indicates if rater is ready to display a prompt to the user.
     *
     * @return true if ready, false otherwise.
     */
    public boolean readyToRate() {
        // Disabled reports not ready even if counts are met.
        if (!_enabled) return false;

        // If the user has been asked for rating for this version end here
        // we already ask for rating only once per-version
        if (haveRated()) return false;

        // Both the days and the events requirements must be met
        return totalDays() >= daysRequired() && totalEvents() >= eventsRequired();
    }

    /**
     * Records an event. If the criteria have been met and auto-prompt is requested, the user
     * will be prompted for rating. This event will be recorded for "today" so if you have this
     * event recorded multiple times during a session only one day will be recorded.
     *
     * If you want to record an event just to mark an event has happened and not necessarily to
     * prompt for rating then use recordEvent(activity, false).
     *
     * @param activity the activity launching the rating dialog.
     * @param autoPrompt true to auto-prompt for rating whenever criteria first crossed, false otherwise.
     * @return true if this event was the one when tracking was completed, false otherwise.
     */
    public boolean recordEvent(Activity activity, boolean autoPrompt) {
        if (!_enabled) return false;

        boolean taskCompleted = false;

        // Compare the last date stored with now to see if it's a new day
        String nowDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        String lastDate = _raterPreferences.getString(KEY_LAST_DATE, null);
        boolean isDiff = true;
        if (lastDate != null) {
            if (nowDate.equals(lastDate)) {
                // No change, it's the same day, nothing more to do
                isDiff = false;
            }
        }

        // If its a day difference, or the date was never recorded
        // track the change
        if (isDiff) {

            // Track this as a fresh unique day
            int dayTotal = _raterPreferences.getInt(KEY_DAY_COUNT, 0);
            _raterPreferences.putInt(KEY_DAY_COUNT, dayTotal + 1);

            // Mark this as a new day using current date now
            _raterPreferences.putString(KEY_LAST_DATE, nowDate);
        }

        // Track the "event"
        int eventTotal = _raterPreferences.getInt(KEY_EVENT_COUNT, 0);
        _raterPreferences.putInt(KEY_EVENT_COUNT, eventTotal + 1);

        // Debug information
        if (isDiff) Log.i(TAG, "AppRater recorded a new day: " + description());

        // Prompting happens on every qualifying event until haveRated() turns true, which
        // askRateApp ensures by tracking first.
        if (autoPrompt) {
            // Check if thats ready to display rating dialog
            if (readyToRate()) {
                taskCompleted = true;
                // A null activity makes askRateApp return without tracking, yet this still returns
                // true.
                askRateApp(activity);
            }
        }

        return taskCompleted;
    }

    /**
     * Resets all counters and checks.
     */
    public void reset() {
        if (_raterPreferences != null) {
            _raterPreferences.clear();
        }
    }

    /**
     * Sets a new days required threshold.
     *
     * @param days days to set.
     */
    public void setDaysRequired(int days) {
        // Non-positive values are ignored, keeping the previous threshold.
        if (days <= 0) return;

        _raterPreferences.putInt(KEY_DAYS_REQUIRED, days);
        Log.i(TAG, "Apprater setting new days required: " + description());
    }

    /**
     * Set to false to disable all functionality.
     *
     * @param enable true to enable, false to disable.
     */
    public void setEnabled(boolean enable) {
        _enabled = enable;
    }

    /**
     * Sets a new events required threshold.
     *
     * @param events events to set.
     */
    public void setEventsRequired(int events) {
        // Non-positive values are ignored, keeping the previous threshold.
        if (events <= 0) return;

        _raterPreferences.putInt(KEY_EVENTS_REQUIRED, events);
        Log.i(TAG, "Apprater setting new events required: " + description());
    }

    /**
     * Sets the new message to be displayed in the dialog when asking for review.
     *
     * @param message new message.
     */
    public void setRatingMessage(String message) {
        // Null or empty leaves the current text unchanged.
        if (message != null && message.length() > 0) {
            _ratingMessage = message;
        }
    }

    /**
     * Sets the new title to be displayed in the dialog when asking for review.
     *
     * @param title new title.
     */
    public void setRatingTitle(String title) {
        if (title != null && title.length() > 0) {
            _ratingTitle = title;
        }
    }

    /**
     * Primes the counts to be ready to fire on the next event.
     */
    public void setReadyToRate() {

        // Clear the rated version so the current version can be rated again
        _raterPreferences.putString(KEY_VERSION_RATED, "");

        // Set everything as if it happened
        _raterPreferences.putInt(KEY_DAY_COUNT, daysRequired());
        // Counts equal thresholds, so readyToRate() is already true; the next recordEvent with
        // autoPrompt shows the prompt.
        _raterPreferences.putInt(KEY_EVENT_COUNT, eventsRequired());
    }

    /**
     * Indicates whether the rating activity should be used instead of a dialog. (Default: false)
     *
     * @param useActivity true to enable, false otherwise.
     */
    public void setUseRatingActivity(boolean useActivity) {
        _useRatingActivity = useActivity;
    }

    /**
     * Provides the current number of days tracked.
     *
     * @return the days tracked.
     */
    public int totalDays() {
        return _raterPreferences.getInt(KEY_DAY_COUNT, 0);
    }

    /**
     * Provides the current number of events tracked.
     *
     * @return the events tracked.
     */
    public int totalEvents() {
        return _raterPreferences.getInt(KEY_EVENT_COUNT, 0);
    }

}
