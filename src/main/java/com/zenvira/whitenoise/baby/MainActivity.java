package com.zenvira.whitenoise.baby;

import baby.AppSessionHelper;
import baby.BabyModeHelper;
import baby.EventLogger;
import baby.NavigationStack;
import baby.ThemeHelper;

import obvera.AudioMonitor;

import ads.banner.AdController;

import app.fragments.BaseFragment;
import app.fragments.HomeFragment;
import app.fragments.LogFragment;
import app.fragments.MarketFragment;
import app.fragments.MonitorFragment;
import app.fragments.RattleFragment;
import app.fragments.SettingsFragment;
import app.fragments.SoundListFragment;
import app.fragments.TimerFragment;
import app.fragments.TipsFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.zenvira.library.AppRater;
import com.zenvira.library.Log;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContextHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.NotificationUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.PostCardView;
import com.zenvira.library.views.carousel.CarouselItem;
import com.zenvira.library.views.carousel.CarouselLayoutManager;
import com.zenvira.whitenoise.baby.fragments.FooterFragment;
import com.zenvira.whitenoise.baby.fragments.HeaderFragment;
import com.zenvira.whitenoise.baby.fragments.MediaControlsFragment;
import com.zenvira.whitenoise.baby.fragments.StatusBarFragment;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.MarketEngine;
import com.zenvira.whitenoise.library.ServiceController;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends WhiteNoiseLicenseActivity implements StatusBarFragment.OnStatusBarItemClickListener,
        HeaderFragment.TapListener,
        CarouselLayoutManager.OnCarouselItemClickedListener,
        CarouselLayoutManager.OnCarouselLoadedListener,
        CarouselLayoutManager.OnCarouselItemSelectionChangedListener,
        CarouselLayoutManager.OnCarouselScrollListener {

    private com.zenvira.library.views.PostCardView postCard;
    private View postCardBackdrop;

    private MarketEngine marketEngine;
    private Timer hideTimer;
    private Fragment currentFragment;
    private HeaderFragment headerFragment;
    private FooterFragment footerFragment;
    private StatusBarFragment statusBarFragment;
    private MediaControlsFragment mediaControlsFragment;

    private int backPressCount = 0;
    private Toast toast;
    private NavigationStack navigationStack;
    private ProgressDialog progressDialog;
    private Timer timeoutTimer;
    private boolean footerForcedHidden = false;
    private boolean headerForcedHidden = false;
    private GestureDetector gestureDetector;
    private boolean intentHandled = false;
    private boolean destroyed = false;
    private boolean restarting = false;
    private Dialog activeDialog;

    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is alive again, fragment transactions are allowed.
        destroyed = false;

        setTheme(ThemeHelper.getThemeStyle());

        DataBindingUtil.setContentView(this, R.layout.activity_main);

        // Configure the ad controller with the ad units and options we use.
        configureAdController();

        // Setup the gesture detector to handle fling events
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Don't accept input while animating.
                if (isTransitionRunning())
                    return false;

                // Check the velocity and direction.  We only care about up and down right now
                if (velocityY <= -500) {
                    // An upward fling faster than 500 px/s brings the footer back and starts the 2
                    // s timer that hides it again.
                    if (isFooterHidden()) {
                        footerForcedHidden = false;
                        showFragment(footerFragment, R.anim.slide_bottom_in);
                        scheduleFooterReveal();
                    }
                    return true;
                } else if (velocityY >= 500) {
                    // A downward fling hides the footer only while the rattle is showing. On other
                    // pages the fling is still consumed so nothing else reacts to it.
                    if (!isFooterHidden()) {
                        if (isRattleShowing()) {
                            // A pending reveal timer is cancelled first, so it can't act on a
                            // footer that was just hidden by hand.
                            cancelHideTimer();
                            footerForcedHidden = true;
                            hideFragment(footerFragment, R.anim.slide_bottom_out);
                        }
                    }
                    return true;
                } else
                    return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        });

        // Lookup the fragments that we need to interact with.
        FragmentManager manager = getFragmentManager();
        headerFragment = (HeaderFragment) manager.findFragmentById(R.id.fragmentHeader);
        headerFragment.setListener(this);

        footerFragment = (FooterFragment) manager.findFragmentById(R.id.fragmentFooter);
        footerFragment.setOnItemSelectionChangedListener(this);
        footerFragment.setOnItemClickedListener(this);
        footerFragment.setOnScrollListener(this);
        footerFragment.setOnLoadedListener(this);

        statusBarFragment = (StatusBarFragment) manager.findFragmentById(R.id.fragmentStatusBar);
        statusBarFragment.setListener(this);

        mediaControlsFragment = (MediaControlsFragment) manager.findFragmentById(R.id.fragmentMediaControls);

        // Set the background color for the carousel container
        View carouselContainer = (ViewGroup) this.findViewById(R.id.carouselContainer);
        if (carouselContainer != null)
            carouselContainer.setBackgroundResource(ThemeHelper.isDarkTheme() ? R.drawable.footer_background_dark : R.drawable.footer_background_light);

        // Setup a navigation stack.
        navigationStack = new NavigationStack(this, false);

        // Get the market engine used for the news photos.
        marketEngine = MarketEngine.sharedInstance(this);
    }

    private void configureAdController() {
        // Pass in the banner ad units and the default resource name into the ad controller.
        Bundle bundle = new Bundle();

        // Set the 'max' data.  If the screen is defined as large, use the larger ad size.
        boolean largeAdSize = Utils.isScreenWidthAtLeast(this, 720.0f);
        bundle.putString("max_banner_id", largeAdSize ? "YOUR_MAX_BANNER_ID_LARGE" : "YOUR_MAX_BANNER_ID");

        // Set the 'admob' data.
        bundle.putString("admob_banner_id", "YOUR_ADMOB_BANNER_ID");

        // Set the 'amazon' data.
        bundle.putString("amazon_admob_banner_id", "");
        bundle.putString("amazon_app_id", "YOUR_AMAZON_APP_ID");
        bundle.putString("amazon_admob_slot_ids", "");
        bundle.putString("amazon_mopub_slot_ids", "{ \"320x50\": \"YOUR_AMAZON_SLOT_ID_320x50\", \"728x90\": \"YOUR_AMAZON_SLOT_ID_728x90\" }");

        bundle.putString("banner_type", "adaptive");
        bundle.putInt("app_banner_default_resource_id", R.drawable.ad_banner);

        bundle.putBoolean("app_auto_consent", true);

        // Setup the ad controller.
        AdController controller = AppContextHelper.getAdController();
        controller.initialize(this, bundle);
    }

    @Override
    public void refreshView() {
        // Allow the base class to handle the basics.
        super.refreshView();

        // Refresh the banner debug view if needed.
        updateBannerAd();
    }


    @Override
    protected void onResume() {
        // Handle the base class first.
        super.onResume();

        // Resume the ad controller.
        AdController controller = AppContextHelper.getAdController();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        // Handle the base class first.
        super.onPause();

        // Pause the ad controller while the app is inactive.
        AdController controller = AppContextHelper.getAdController();
        controller.onPause();
    }

    @Override
    public void onStart() {
        // Allow the base class to handle the basics.
        super.onStart();

        // Notify analytics that the main screen is showing.
        TMAnalytics.setCurrentScreen("Home");
        refreshPurchaseStatus();

        // If the engine is not initialized, start the launcher activity.
        launchSplashIfNotInitialized();
    }

    @Override
    public void onStop() {

        // Call the base class first.
        super.onStop();

        // Remove the ad controller, callbacks
        if (!restarting)
            releaseAdController();

        // Remove any timers (only used for UX niceties)
        cancelHideTimer();

        // Remember whether a dialog is still showing.
        intentHandled = activeDialog != null;
    }

    @Override
    public void onDestroy() {
        // This destroy call is skipped when the activity is being recreated for a theme change, so
        // the controller keeps going into the new instance.
        if (!restarting) {
            AdController controller = AppContextHelper.getAdController();
            controller.onDestroy();
        }

        cancelHideTimer();
        destroyed = true;
        // The flag is cleared so that a later normal destroy releases ads as usual.
        restarting = false;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Replace the activity intent with the new one.
        setIntent(intent);

        // Handle any debug commands.
        intentHandled = handleDebugIntent(intent);
        if (!intentHandled)
            intentHandled = checkIntentForImport(intent);
        if (!intentHandled)
            intentHandled = NotificationUtils.handleLinkNotification(this, intent);
    }

    @Override
    public void onAppLaunched() {

        // Call the base-class version first so it can do it's work.
        super.onAppLaunched();

        // Handle any activity intent work that needs to be done.
        handleLaunchIntent();
    }

    @Override
    public void onAppEnteredForeground() {

        // Call the base-class version first so it can do it's work.
        super.onAppEnteredForeground();

        // Handle any activity intent work that needs to be done.
        handleLaunchIntent();
    }

    @Override
    public void onAppEnteredBackground() {
        // Handle any background audio playing work.
        handleBackgroundAudioOnBackground();

        // Let the session helper know we're in the background.
        AppSessionHelper.onEnteredBackground(this);

        // Remove the ad controller, callbacks
        releaseAdController();

        // Call the base class once we've done everything.
        super.onAppEnteredBackground();
    }

    /**
     * Each prompt runs only if nothing before it was handled, so at most one dialog or card comes
     * up per launch. The order is debug command, import, link notification, background
     * restriction, background audio, then news. The rate prompt is only allowed when none of them
     * fired.
     */
    private void handleLaunchIntent() {
        // Check our intent for any commands.
        // First look if we were given a debug command.
        intentHandled = handleDebugIntent(getIntent());
        if (!intentHandled)
            intentHandled = checkIntentForImport(getIntent());

        // Next check if we were opened due to a notification.
        if (!intentHandled)
            intentHandled = NotificationUtils.handleLinkNotification(this, getIntent());

        // Check if background restriction should be reminded.
        if (!intentHandled)
            intentHandled = showBackgroundRestrictionReminder();

        // Check if background audio should be reminded.
        if (!intentHandled)
            intentHandled = showBackgroundAudioReminder();

        // Check if there is news to show.
        if (!intentHandled)
            intentHandled = showNewsIfAvailable();

        // Perform the app rate check, but only if we're not showing any dialogs.
        AppRater.sharedInstance(this).recordEvent(this, !intentHandled);

        // Tell session helper that we're launching.
        AppSessionHelper.onLaunch(this);
    }

    private void handleBackgroundAudioOnBackground() {
        // If background audio is not allowed, stop all audio playback when going to the background.

        if (Utils.isFreeVersion(this) || Utils.isBabyVersion(this)) {
            // Get the audio monitor
            AudioMonitor monitor = AudioMonitor.getInstance(this);

            // Get the engine
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

            // Stop audio monitor and whitenoise (if background audio is off).
            if (!engine.isBGAudioAllowed() && (engine.isPlaying() || monitor.isMonitoring())) {
                engine.stopSound();

                // Let session helper know we're stoping whitenoise.
                AppSessionHelper.logBackgroundStop(this);

                // Set the setting so that we know if background audio was stopped and send a reminder.
                Utils.getDefaultSharedPreferences(this).edit().putBoolean("background_audio_reminder", true).apply();
            }
        }
    }

    public void markRestarting() {
        restarting = true;
    }

    private void releaseAdController() {

        // Release the ad controller from the rotation, and from being the active controller with callbacks.
        AdController controller = AppContextHelper.getAdController();
        // Detaching comes before destroying so the controller stops calling back into this
        // activity.
        controller.removeBanner();
        controller.onDestroy();

        // Hide the ad container
        View adContainer = (ViewGroup) findViewById(R.id.adContainer);
        if (adContainer != null)
            adContainer.setVisibility(View.GONE);

        // Hide the banner debug view too.
        hideBannerAd();
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {

        // Get the action being broadcast.
        String action = intent.getAction();
        // A null action is turned into an empty string so the comparisons below can't throw.
        if (action == null)
            action = "";
        if (action.equalsIgnoreCase("ERROR_AUDIO_FAIL")) {

            Log.e(TAG, "Received notification that audio has failed.");

            // Check if we're finishing, if so, don't show this dialog.
            if (isFinishing()) {
                Log.d(TAG, "Unable to show audio failed alert while finishing.");
                return;
            }

            // Build a dialog to alert the user something went wrong with audio playback.
            String errorReason = getString(R.string.noError);
            String errorText = String.format(getString(R.string.audio_error), errorReason);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.audio_error_title));
            builder.setMessage(errorText);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.report_problem, null);
            builder.setPositiveButton(R.string.exit, null);
            AlertDialog dialog = builder.show();

            // Setup the dialog click handlers.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener((View view) -> onReportProblemClicked(view));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((View view) -> onExitClicked(view));

        } else {
            // Allow the base class to handle all other cases.
            super.onReceiveEngineBroadcast(context, intent);
        }
    }

    private void onReportProblemClicked(View view) {
        Utils.sendProblemReport(this);
    }

    private void onExitClicked(View view) {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.stopSound();
        ServiceController.sharedInstance(this).exitApp();
    }

    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig config) {
        // Allow the base class to handle the basics.
        super.onImportComplete(config);

        int result = config.result();

        // A result of 0 is the only case handled here. Any other result does nothing beyond what
        // the base class did.
        if (result == 0) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

            if (config.autoPlay() && engine.isPlaying()) {
                // Log the user starting from import.
                SoundScene scene = engine.getActiveScene();
                // With no active scene the early return also skips the view refresh below.
                if (scene == null)
                    return;

                // The event source is 2 for the music list and 1 otherwise.
                final int sceneSource = engine.isMusicListActive() ? 2 : 1;
                EventLogger.getInstance(this).addEntry(sceneSource, scene.getLabel(), "started by Import.");
            }

            engine.notifyApp("REFRESH_VIEWS", null);
        }
    }

    @Override
    public void onImportBatchComplete(List importItems) {

        // Allow the base class to handle the basics.
        super.onImportBatchComplete(importItems);

        // Now that we're done, refresh.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.notifyApp("REFRESH_VIEWS", null);

    }

    /**
     * Returns true only when a news card was actually shown. A missing id or message, a news id
     * already seen, an installed app named by news_ignore, or a photo still downloading all return
     * false. In the download case a later launch can show the card once the photo is cached.
     */
    private boolean showNewsIfAvailable() {
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(this);

        String newsId = helper.stringForKey("news_id", null);
        String newsMessage = helper.stringForKey("news_msg", null);
        String newsAction = helper.stringForKey("news_action", null);
        String newsLink = helper.stringForKey("news_url", null);
        String newsImage = helper.stringForKey("news_image", null);
        String newsIgnore = helper.stringForKey("news_ignore", null);

        if (newsId == null || newsMessage == null) {
            Log.d(TAG, "No news id or news prompt, no news to show.");
            return false;
        }

        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        if (prefs == null)
            return false;

        // Check if this prompt has been presented
        if (prefs.getBoolean(newsId, false)) {
            Log.d(TAG, "User has already seen news with id " + newsId);
            return false;
        }

        // If we're supposed to ignore this, then check to see if it is installed.
        if (newsIgnore != null && Utils.canOpenUri(this, newsIgnore)) {
            Log.d(TAG, "News item " + newsId + " will be ignored as app is already installed (" + newsIgnore + ")");
            return false;
        }

        // Create a fake market post that we can use to simplify the interface for displaying it.
        MarketEngine.MarketPost post = new MarketEngine.MarketPost();
        post.description = newsMessage;
        post.link = newsLink;
        post.title = getString(R.string.baby_motion_sleep_latest_news);
        post.imageLink = newsImage;
        post.isNews = true;

        // Get ready to show the news
        if (newsImage != null && newsImage.length() > 0 && !marketEngine.havePhoto(newsImage)) {
            marketEngine.fetchPhotoIfNeeded(newsImage);
            Log.d(TAG, "Not showing news, photo is being fetched from: " + newsImage);
            return false;
        }

        // A null image path is only logged. The card is still shown and decodeFile gets a null
        // path.
        post.localImagePath = marketEngine.getLocalPhotoPath(newsImage);
        if (post.localImagePath == null) {
            Log.d(TAG, "Not showing news, unknown error with news photo from: " + newsImage);
        }

        String actionText = "";
        if (newsAction != null) {
            if (newsAction.equalsIgnoreCase("url"))
                actionText = getString(R.string.open_app);
            else if (newsAction.equalsIgnoreCase("store"))
                actionText = getString(R.string.update_app);
        }

        showPostCard(post, actionText);

        // Now that we're showing the post, mark the user as having seen it.
        prefs.edit().putBoolean(newsId, true).apply();
        return true;
    }

    public boolean hasPurchased() {
        PurchaseHelper helper = AppSessionHelper.getPurchaseHelper();
        if (helper == null)
            return false;
        // A purchase counts if either the store reports the SKU or the user is an NBO user.
        boolean marketHasPurchased = helper.haveAppStorePurchased(getString(R.string.app_sku));
        boolean nboHasPurchased = isNboUser();

        boolean hasPurchased = marketHasPurchased || nboHasPurchased;
        return hasPurchased;
    }

    /**
     * URI data of the form debug/rate or debug/gdpr is consumed and cleared, so re-handling the
     * same intent won't run it again. The consent prompt is shown only to users who haven't
     * purchased.
     */
    protected boolean handleDebugIntent(Intent intent) {

        if (intent == null)
            return false;

        Uri data = intent.getData();
        if (data == null)
            return false;

        String[] commands = Utils.parseCommand(data);

        // This assumes parseCommand always returns at least two elements.
        String command = commands[0];
        String arguments = commands[1];

        if (command.equalsIgnoreCase("debug")) {

            // Handle rate command.
            if (arguments.equalsIgnoreCase("rate")) {
                AppRater rater = AppRater.sharedInstance(this);
                rater.setReadyToRate();
                rater.recordEvent(this, true);
                intent.setData(null);
                return true;
            } else if (arguments.equalsIgnoreCase("gdpr")) {
                if (!hasPurchased()) {
                    AdController controller = AppContextHelper.getAdController();
                    controller.showConsentForm(this, true);
                }
                intent.setData(null);
                return true;
            }

        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refresh the purchase status if purchases are supported.
        PurchaseHelper helper = AppSessionHelper.getPurchaseHelper();
        if (helper != null)
            refreshPurchaseStatus();
    }

    private void showBabyModeWarning() {

        final SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        boolean ignoreWarning = prefs.getBoolean("baby_mode_warning_disabled", false);
        final boolean babyModeEnabled = BabyModeHelper.isIgnoringEvents(this);

        if (!ignoreWarning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(babyModeEnabled ? R.string.notice : R.string.baby_mode_setting_warning_title);
            builder.setMessage(babyModeEnabled ? R.string.baby_mode_enabled_no_fade : R.string.baby_mode_setting_warning);
            builder.setPositiveButton(R.string.ok, null);

            if (!babyModeEnabled) {
                builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFooterPage("settings", true);
                    }
                });
                builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("baby_mode_warning_disabled", true).apply();
                    }
                });
            }

            builder.create().show();
        }
    }

    /**
     * Never shown to purchasers. When another dialog is open it returns true without showing
     * anything, yet the reminder flag stays set, so it is tried again on a later launch.
     */
    private boolean showBackgroundAudioReminder() {

        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        if (prefs == null)
            return false;

        boolean hasPurchased = hasPurchased();
        if (hasPurchased)
            return false;

        boolean showReminder = false;
        boolean backgroundAudioReminder = prefs.getBoolean("background_audio_reminder", false);

        if (backgroundAudioReminder) {
            boolean backgroundAudioIgnore = prefs.getBoolean("background_audio_ignore", false);
            // See if we should ignore future warnings.
            if (backgroundAudioIgnore) {
                Log.i(TAG, "User wants to ignore background audio warnings.");
                // Choosing to ignore clears the reminder for good, so this check won't run again
                // until the flag is set anew.
                prefs.edit().putBoolean("background_audio_reminder", false).apply();
                return false;
            }

            showReminder = true;
        }

        if (showReminder) {

            // Check if another dialog is already showing.
            if (activeDialog != null) {
                Log.d(TAG, "Ignoring background audio dialog: already displaying alert dialog.");
                return true;
            }

            // Create a listener we can use to disable future reminders if the user asks.
            DialogInterface.OnClickListener clickListener = (DialogInterface dialog, int which) -> onBackgroundAudioDialogClick(prefs, dialog, which);

            // Build the reminder dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.background_audio_warning_title);
            builder.setMessage(R.string.background_audio_warning);
            builder.setPositiveButton(R.string.upgrade_now, clickListener);
            builder.setNegativeButton(R.string.license_okay_button, clickListener);
            builder.setNeutralButton(R.string.upgrade_later, clickListener);
            // activeDialog is the one shared guard that keeps reminder dialogs from stacking. It
            // is cleared by the dismiss listener.
            activeDialog = builder.create();
            activeDialog.setOnDismissListener((dialog) -> onBackgroundAudioDismissed(dialog));
            activeDialog.show();

            // Set the reminder so we don't keep showing it over and over again.
            prefs.edit().putBoolean("background_audio_reminder", false).apply();
        }

        return showReminder;
    }

    private void onBackgroundAudioDialogClick(SharedPreferences prefs, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                showUpgradeDialog();
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                prefs.edit().putBoolean("background_audio_ignore", true).apply();
                break;
            }
            case DialogInterface.BUTTON_NEUTRAL:
                break;
        }
    }

    private void onBackgroundAudioDismissed(DialogInterface dialog) {
        activeDialog = null;
    }

    /**
     * Returns true when the dialog is shown, so the later reminders in handleLaunchIntent are
     * skipped.
     */
    private boolean showBackgroundRestrictionReminder() {

        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        if (prefs == null)
            return false;

        boolean showReminder = false;
        boolean backgroundRestrictionReminder = prefs.getBoolean("background_restriction_reminder", false);
        if (backgroundRestrictionReminder) {

            boolean backgroundRestricted = Utils.isBackgroundRestricted(this);
            if (backgroundRestricted) {
                showReminder = true;

                boolean backgroundRestrictionIgnore = prefs.getBoolean("background_restriction_ignore", false);
                // See if we should ignore future warnings.
                if (backgroundRestrictionIgnore) {
                    Log.i(TAG, "User wants to ignore background restriction warning.");
                    // The ignore flag is honored only while the device is actually
                    // background-restricted. Otherwise the reminder flag stays set for a future
                    // launch.
                    prefs.edit().putBoolean("background_restriction_reminder", false).apply();
                    return false;
                }
            }
        }

        if (showReminder) {
            // Check if another dialog is already showing.
            if (activeDialog != null) {
                Log.d(TAG, "Ignoring background restriction dialog: already displaying alert dialog.");
                return true;
            }

            // Create a listener we can use to disable future reminders if the user asks.
            DialogInterface.OnClickListener clickListener = (DialogInterface dialog, int which) -> onBackgroundRestrictionDialogClick(prefs, dialog, which);

            // Build the reminder dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.background_audio_title);
            builder.setMessage(R.string.background_audio_message);
            builder.setPositiveButton(R.string.license_okay_button, clickListener);
            builder.setNegativeButton(R.string.apps, clickListener);
            builder.setNeutralButton(R.string.upgrade_later, clickListener);
            builder.setCancelable(false);
            activeDialog = builder.create();
            activeDialog.setOnDismissListener((dialog) -> onBackgroundRestrictionDismissed(dialog));
            activeDialog.show();

            // Set the reminder so we don't keep showing it over and over again.
            prefs.edit().putBoolean("background_restriction_reminder", false).apply();
        }
        return showReminder;
    }

    private void onBackgroundRestrictionDialogClick(SharedPreferences prefs, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
                Utils.showAppSystemSettings(this);
                break;
            }
            case DialogInterface.BUTTON_NEUTRAL: {
                prefs.edit().putBoolean("background_restriction_ignore", true).apply();
                break;
            }
        }
    }

    private void onBackgroundRestrictionDismissed(DialogInterface dialog) {
        activeDialog = null;
    }

    public void showUpgradeDialog() {

        // Show a confirmation that the user can upgrade.
        PurchaseHelper helper = AppSessionHelper.getPurchaseHelper();
        if (helper != null) {
            // We can connect to the market in order to get the latest pricing.
            if (Utils.isOnline(this)) {
                final String sku = getString(R.string.app_sku);

                final String restoreText = getString(R.string.upgrade_restore);
                final String pendingPriceText = getString(R.string.calculating_price);
                final String titleText = getString(R.string.upgrade_title);
                // While the store price hasn't loaded yet, a "calculating" text stands in for it
                // in the title.
                final String priceText = helper.haveAppStoreInfo(sku) ? helper.getAppStoreInfoPrice(sku) : pendingPriceText;

                String title = titleText + " - " + priceText;

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(title);
                builder.setMessage(restoreText);
                builder.setNeutralButton(R.string.upgrade_later, null);
                builder.setNegativeButton(R.string.restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The loading dialog has a 20 s timeout. If a purchase status refresh
                        // arrives before then, showPurchaseMessage replaces it with the result.
                        showLoadingDialog();
                        helper.restoreAppStorePurchases();
                    }
                });
                builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        helper.purchaseAppStoreProduct(MainActivity.this, sku);
                    }
                });
                builder.create().show();
            } else {
                // The device is offline.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.offline);
                builder.setMessage(R.string.offline_message);
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            }
        } else {
            // We can't connect to the market.  Just send the user to the purchase page.
            Utils.openURL(this, Utils.getAppUpgradeUrl(this));
        }
    }


    /**
     * Returns true when the press was used inside the app and false when the system should go back
     * or exit. Order matters: rattle footer reveal, then restoring hidden chrome, then popping the
     * navigation stack, and only then the press-again-to-exit count.
     */
    private boolean handleBackPress() {
        // Check if we're animating.  If so, don't do anything.
        if (isTransitionRunning())
            return true;

        // If we are showing the rattle fragment, then exit that first.
        if (isRattleShowing() && isFooterHidden()) {

            // Show the footer again without leaving the app.
            footerForcedHidden = false;
            showFragment(footerFragment, R.anim.slide_bottom_in);
            scheduleFooterReveal();
            return true;
        }

        // Revert to the main menu if needed.
        if ((isFooterHidden() || isHeaderHidden()) && !isRattleShowing()) {
            resetViewState();
            return true;
        }

        // Check if we're on the first item of the navigation stack,
        if (navigationStack.getBackStackSize() > 1) {
            navigationStack.popEntry();
            String tag = navigationStack.getTopEntry();
            // A null peek falls through to the system back behavior.
            if (tag == null)
                return false;

            showFooterPage(tag, false);
            return true;
        }

        // This counter is reset to 0 by resetViewState, so the two presses must come without a
        // view reset between them. For example, press 1 gives count 1 and shows the toast, and
        // press 2 gives count 2 and returns false so the system finishes the activity.
        backPressCount += 1;

        // First time, ask the user to press again to exit.
        if (backPressCount < 2) {

            toast = Toast.makeText(this, R.string.quit_confirmation, Toast.LENGTH_SHORT);
            toast.show();
            return true;

        } else {

            // Signal we want to exit.
            navigationStack.clearBackStack();
            if (toast != null) {
                toast.cancel();
                toast = null;
            }

            return false;
        }
    }

    @Override
    public void onBackPressed() {

        boolean handled = false;
        // The in-app back handling runs only when the lock mode is 0. In any other lock mode every
        // press goes straight to the base class.
        if (BabyModeHelper.getBackControl(this) == 0)
            handled = handleBackPress();
        if (!handled)
            super.onBackPressed();
    }


    @Override
    public void onStatusBarItemClicked(View view) {
        if (isTransitionRunning())
            return;

        int id = view.getId();
        if (id == R.id.listIcon) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            engine.togglePlay();

            final String list = engine.getActiveList();
            final SoundScene scene = engine.getActiveScene();

            if (engine.isPlaying())
                AppSessionHelper.logSoundStart(this, list, scene);
            else
                AppSessionHelper.logSoundStop(this, list, scene);

            engine.notifyApp("REFRESH_VIEWS", null);
        } else if (id == R.id.timerIcon || id == R.id.clockText) {
            showFooterPage("timer", true);
        } else if (id == R.id.optionsIcon) {
            WhiteNoiseShare.performShareMessage(this);
        } else if (id == R.id.modeIcon) {
            showBabyModeWarning();
        } else if (id == R.id.styleIcon) {
            // The theme toggles between 0 and 1 and is stored as a string. The activity is then
            // recreated so the new theme resource is applied in onCreate.
            SharedPreferences.Editor editor = Utils.getDefaultSharedPreferences(this).edit();
            if (ThemeHelper.getThemeMode() == ThemeHelper.THEME_DARK) {
                ThemeHelper.init(this, ThemeHelper.THEME_LIGHT);
                editor.putString("app_theme", String.valueOf(ThemeHelper.THEME_LIGHT));
            } else {
                ThemeHelper.init(this, ThemeHelper.THEME_DARK);
                editor.putString("app_theme", String.valueOf(ThemeHelper.THEME_DARK));
            }
            editor.apply();

            Intent intent = getIntent();

            // Use the starting_view so that we can return to the current view.
            if (footerFragment != null) {
                CarouselItem item = footerFragment.getSelectedItem();
                if (item != null)
                    intent.putExtra("starting_view", item.tag());
            }

            // restarting must be set before the restart so that onStop and onDestroy of this
            // instance skip releasing ads a second time.
            restarting = true;
            releaseAdController();
            Utils.restartActivity(this, intent);
        }
    }

    private void hideBannerAd() {
        // Hide the banner debug container and clear the controller's debug view.
        View adContainer = findViewById(R.id.adDebugContainer);
        if (adContainer != null) {
            AdController controller = AppContextHelper.getAdController();
            adContainer.setVisibility(View.GONE);
            controller.setDebugLabel(null);
        }
    }

    private void updateBannerAd() {
        View adContainer = findViewById(R.id.adDebugContainer);
        if (adContainer != null) {
            AdController controller = AppContextHelper.getAdController();
            // Check if we need to turn on the debug information.
            boolean bannerDebug = AppSettings.sharedInstance(this).getBooleanForKey("service_banner_debug", false);
            if (bannerDebug) {
                adContainer.setVisibility(View.VISIBLE);

                // Get the debug view
                TextView debugView = (TextView) adContainer.findViewById(R.id.adDebugTextView);
                if (debugView != null) {
                    // Load the debug view.
                    controller.setDebugLabel(debugView);
                }
            } else {
                adContainer.setVisibility(View.GONE);
                controller.setDebugLabel(null);
            }
        }
    }

    private void updateAdContainerBackground(boolean showAd) {
        // Updates the ad container background depending if we have an ad or not.
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.adContainer);
        if (adContainer != null) {
            if (showAd) {
                adContainer.setBackgroundResource(ThemeHelper.isDarkTheme() ? R.drawable.ad_background_dark : R.drawable.ad_background);
            } else {
                adContainer.setBackgroundResource(0);
            }
        }
    }

    private void refreshAdBanner() {
        AdController controller = AppContextHelper.getAdController();
        boolean hasPurchased = hasPurchased();
        if (hasPurchased) {
            releaseAdController();
        } else {

            // Setup the ad controller!
            ViewGroup adContainer = (ViewGroup) findViewById(R.id.adBannerContainer);
            if (adContainer != null) {
                ViewGroup backgroundContainer = (ViewGroup) findViewById(R.id.adContainer);
                if (backgroundContainer != null) {
                    // If the container doesn't have any views on it, then setup the default view.
                    if (backgroundContainer.getChildCount() == 0) {

                        // Set the ad background bar to show that there will be an ad being displayed.
                        backgroundContainer.setBackgroundResource(ThemeHelper.isDarkTheme() ? R.drawable.ad_background_dark : R.drawable.ad_background);
                        // Hand the banner container to the ad controller and set up the default banner.
                        controller.attachBanner(adContainer);
                        controller.refresh();
                        controller.setBannerImage(ThemeHelper.isDarkTheme() ? R.drawable.ad_banner_dark : R.drawable.ad_banner);
                        controller.setBannerEnabled(true);
                        controller.setDefaultClickListener((View v) -> onUpgradeClicked(v));
                    } else {
                        updateAdContainerBackground(true);
                    }
                }
            }
            updateBannerAd();
        }
    }

    private void onUpgradeClicked(View view) {
        // Offer the upgrade when the default banner is tapped.
        showUpgradeDialog();
    }

    private View createBackdropView() {
        View view = new View(this);
        // The backdrop is a translucent black layer that swallows every touch, so the content
        // behind the post card can't be used while it is open.
        view.setBackgroundColor(0xAF000000);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Each call replaces any pending reveal timer, so only the latest request counts. After 2000
     * ms the footer is forced hidden again, and the work hops to the UI thread because Timer runs
     * its task on its own background thread.
     */
    private void scheduleFooterReveal() {
        cancelHideTimer();
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The timer has fired once and is done, so the field is cleared before
                        // hiding the footer.
                        cancelHideTimer();

                        if (!isFooterHidden()) {
                            footerForcedHidden = true;
                            hideFragment(footerFragment, R.anim.slide_bottom_out);
                        }
                    }
                });
            }
        }, 2000);
    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * Returns true if a card was removed. The backdrop view is reused for the next card rather
     * than recreated.
     */
    private boolean removePostCard() {
        if (postCard != null) {
            ViewGroup parentView = (FrameLayout) findViewById(R.id.baseLayout);
            parentView.removeView(postCard);
            parentView.removeView(postCardBackdrop);
            postCard = null;
            return true;
        }
        return false;
    }

    private void showPostCard(MarketEngine.MarketPost post, String actionText) {
        // Add a post card to the base layout.
        String description = post.description;
        String link = post.link;

        // Check if we need a base layout.
        ViewGroup parentView = (FrameLayout) findViewById(R.id.baseLayout);
        if (parentView == null)
            return;

        // Check if we're already displaying one.
        if (postCard != null) {
            return;
        }

        // Create the card that displays the post
        postCard = new PostCardView(this);
        Bitmap bitmap = BitmapFactory.decodeFile(post.localImagePath);
        postCard.setPostImageBitmap(bitmap);
        postCard.setPostText(description);
        postCard.setPostURL(link);
        postCard.setActionText(actionText);
        postCard.setSubActionText(getString(R.string.news_dismiss));
        postCard.setDismissListener(new PostCardView.DismissListener() {
            @Override
            public void dismissView(boolean openUrl) {
                removePostCard();
                if (openUrl) {
                    String link = post.link;
                    if (post.isNews)
                        Utils.openURL(MainActivity.this, link);
                    else
                        Utils.openMarket(MainActivity.this, link);
                }
            }
        });
        // The card starts invisible and becomes visible when the animation starts, so it doesn't
        // flash before fading in.
        postCard.setVisibility(View.INVISIBLE);
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_out_fade_in);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                postCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        postCard.setLayoutParams(cardParams);

        // Add the card to the parent view
        if (postCardBackdrop == null)
            postCardBackdrop = createBackdropView();
        // The backdrop is added first so the card sits above it.
        parentView.addView(postCardBackdrop);
        parentView.addView(postCard);

        // Start the animation
        postCard.startAnimation(animation);

        // Play the postcard FX
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.playSoundEffect("postcard.wav");
    }

    private void showCarouselContainer() {
        ViewGroup carouselContainer = (ViewGroup) findViewById(R.id.carouselContainer);
        if (carouselContainer != null)
            carouselContainer.setVisibility(View.VISIBLE);
    }

    private void hideCarouselContainer() {
        ViewGroup carouselContainer = (ViewGroup) findViewById(R.id.carouselContainer);
        if (carouselContainer != null)
            carouselContainer.setVisibility(View.GONE);
    }

    /**
     * The tag is pushed on the navigation stack only when the change is meant to be undone by
     * back. The transaction animates only when animate is true.
     */
    private void replaceFragment(Fragment fragment, String tag, int resourceID, boolean addToBackStack, boolean animate) {
        if (fragment == null)
            return;

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (animate) {
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        } else {
            transaction.setCustomAnimations(0, 0, 0, 0);
        }

        transaction.replace(resourceID, fragment);
        if (addToBackStack) {
            navigationStack.pushEntry(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    private void removeFragment(Fragment fragment, boolean animate) {
        if (fragment == null)
            return;

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        } else {
            transaction.setCustomAnimations(0, 0);
        }

        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    private void hideFragment(Fragment fragment, int exitAnimation) {
        if (fragment == null)
            return;

        // After onDestroy sets destroyed, fragment transactions are skipped rather than committed
        // on a dead activity. commitAllowingStateLoss lets the hide run even after state has been
        // saved.
        if (!destroyed) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.setCustomAnimations(0, exitAnimation);
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
            // The transaction is executed right away so that isHidden and isAnimating give the new
            // state to the very next check, such as the fling or back handlers.
            manager.executePendingTransactions();
        }
    }

    private void showFragment(Fragment fragment, int enterAnimation) {
        if (fragment == null)
            return;

        if (!destroyed) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            // Only the enter animation is set, because a show transaction has no exit.
            transaction.setCustomAnimations(enterAnimation, 0);
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }

    private boolean isTransitionRunning() {
        // Check fragments for their animation status.
        if ((headerFragment != null && headerFragment.isAnimating()) ||
                (footerFragment != null && footerFragment.isAnimating()))
            return true;
        return false;
    }

    private boolean isFooterHidden() {
        // The forced flag covers the gap between asking for a hide and the fragment reporting
        // isHidden, so a quick second gesture doesn't hide or show the footer twice.
        return (footerFragment != null && footerFragment.isHidden()) || footerForcedHidden;
    }

    private boolean isHeaderHidden() {
        return (headerFragment != null && headerFragment.isHidden()) || headerForcedHidden;
    }

    /**
     * This is true only when the current page is a RattleFragment. A null current fragment gives
     * false.
     */
    private boolean isRattleShowing() {
        // Check if the current fragment is equal to the rattle fragment.
        return currentFragment != null ? currentFragment instanceof RattleFragment : false;
    }

    private void showFooterPage(String tag, boolean animate) {
        if (footerFragment != null)
            footerFragment.selectTag(tag, animate);
    }

    /**
     * The rattle page hides the status bar and header and clears the ad background. The footer is
     * hidden 2 s later by the reveal timer.
     */
    private void prepareFullScreenFragment() {
        // Hide the ad container background and the header elements so we can show a full screen fragment.
        updateAdContainerBackground(false);

        if (!isHeaderHidden()) {
            headerForcedHidden = true;
            hideFragment(statusBarFragment, R.anim.slide_up_out);
            hideFragment(headerFragment, R.anim.slide_up_out);
        }

        scheduleFooterReveal();
    }

    private void showWheelItem(String tag, String title, boolean animate) {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        Fragment fragment = null;

        if (tag.equalsIgnoreCase("home")) {
            fragment = HomeFragment.newInstance();
        } else if (tag.equalsIgnoreCase("sounds")) {
            fragment = SoundListFragment.newInstance("sounds");
            // Switching lists while playing restarts playback on the new list and logs it as a
            // start. Selecting the list that is already active changes nothing.
            boolean changed = !engine.getActiveList().equalsIgnoreCase("sounds");
            engine.setActiveList("sounds");
            SoundScene scene = engine.getActiveScene();
            if (engine.isPlaying() && changed) {
                engine.playSound();
                AppSessionHelper.logSoundStart(this, "sounds", scene);
            }
            engine.notifyApp("REFRESH_VIEWS", null);
        } else if (tag.equalsIgnoreCase("music")) {
            fragment = SoundListFragment.newInstance("music");
            boolean changed = !engine.getActiveList().equalsIgnoreCase("music");
            engine.setActiveList("music");
            SoundScene scene = engine.getActiveScene();
            if (engine.isPlaying() && changed) {
                engine.playSound();
                AppSessionHelper.logSoundStart(this, "music", scene);
            }
            engine.notifyApp("REFRESH_VIEWS", null);
        } else if (tag.equalsIgnoreCase("timer")) {
            fragment = TimerFragment.newInstance();
        } else if (tag.equalsIgnoreCase("monitor")) {
            fragment = MonitorFragment.newInstance();
        } else if (tag.equalsIgnoreCase("market")) {
            fragment = MarketFragment.newInstance();
        } else if (tag.equalsIgnoreCase("tips")) {
            fragment = TipsFragment.newInstance();
        } else if (tag.equalsIgnoreCase("log")) {
            fragment = LogFragment.newInstance();
        } else if (tag.equalsIgnoreCase("rattle")) {
            fragment = RattleFragment.newInstance();
        } else if (tag.equalsIgnoreCase("settings")) {
            fragment = SettingsFragment.newInstance();
        } else {
            Log.e(TAG, "Wheel selected unknown item with tag: " + tag);
        }

        if (fragment != null) {
            // Get ready for the fragment to replace the current.
            if (fragment instanceof RattleFragment) {
                prepareFullScreenFragment();
                // The animate value is passed as addToBackStack, and the fade is always off. So
                // animated selections push onto the navigation stack and restored or forced
                // selections don't.
                replaceFragment(fragment, tag, R.id.contentRattle, animate, false);
            } else {
                resetViewState();
                replaceFragment(fragment, tag, R.id.contentFragment, animate, false);
                updateHeaderText(title);

                if (fragment instanceof SoundListFragment) {
                    showCarouselContainer();
                } else {
                    hideCarouselContainer();
                }
            }

            // Remove the old fragment and save the new.
            removeFragment(currentFragment, false);
            currentFragment = fragment;
        }
    }

    private void updateHeaderText(String title) {
        // Display the title in the tap text view.
        if (headerFragment != null) {
            headerFragment.setTitle(title, true);
        }
    }

    private void restoreStartingView() {
        String tag = "";
        Intent intent = getIntent();
        // The extra is removed after it is read, so a later carousel load won't jump back to this
        // page.
        if (intent.hasExtra("starting_view")) {
            tag = intent.getStringExtra("starting_view");
            intent.removeExtra("starting_view");
        }
        // Without a starting view, fall back to the active sound list.
        if (tag == null || tag.length() == 0) {

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            if (engine.getActiveList().equalsIgnoreCase("sounds")) {
                tag = "sounds";
            } else {
                tag = "music";
            }
        }
        showFooterPage(tag, false);
    }

    @Override
    public void onTap(HeaderFragment fragment, int buttonId) {

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // Header button 1 toggles playback and button 2 opens the active list page.
        if (buttonId == 1) {
            engine.togglePlay();

            final String list = engine.getActiveList();
            final SoundScene scene = engine.getActiveScene();

            if (engine.isPlaying())
                AppSessionHelper.logSoundStart(this, list, scene);
            else
                AppSessionHelper.logSoundStop(this, list, scene);

            refreshView();
        } else if (buttonId == 2) {
            showFooterPage(engine.isMusicListActive() ? "music" : "sounds", true);
        }
    }

    @Override
    public void onCarouselScrolled(CarouselLayoutManager carousel, int dx, int dy) {
        if (footerFragment == null)
            return;

        // If the rattle is showing, and the user drags the carousel, then we need to stop the
        // rattle. The scroll that settles a tapped cell comes after the rattle started, and leaves it.
        if (isRattleShowing() && !isFooterHidden()
                && carousel.getScrollState() == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING) {
            RattleFragment rattleFragment = (RattleFragment) currentFragment;
            rattleFragment.stopRattle();
            scheduleFooterReveal();
        }
    }

    @Override
    public boolean onCarouselItemClicked(CarouselLayoutManager carousel, int position) {
        Log.d(TAG, "Carousel item clicked: " + position + " is animating: " + isTransitionRunning());
        // Clicks are consumed while a header or footer transition is running, which blocks
        // selection mid-animation.
        if (isTransitionRunning())
            return true;
        return false;
    }

    @Override
    public void onCarouselItemSelectionChanged(CarouselLayoutManager carousel, int position) {
        if (footerFragment == null)
            return;

        CarouselItem item = footerFragment.getSelectedItem();
        if (item != null) {
            boolean animated = true;

            // Scroll complete. Update fragment.
            showWheelItem(item.tag(), item.title(), animated);
        }
    }

    private void resetFooterCarousel() {
        footerFragment.scrollToStart();
    }

    @Override
    public void onCarouselLoaded(CarouselLayoutManager carousel) {
        restoreStartingView();
        if (footerFragment != null) {
            // The carousel is scrolled back to the start 100 ms after loading, once
            // restoreStartingView has made its selection.
            new Handler().postDelayed(() -> resetFooterCarousel(), 100);
        }
    }

    /**
     * Brings the header, status bar and footer back into view.
     */
    private void resetViewState() {

        Log.d(TAG, "Reset view footer hidden: " + isFooterHidden() + " header hidden: " + isHeaderHidden());

        // Cancel any pending footer hide.
        cancelHideTimer();

        // Show the footer if it's not showing.
        if (isFooterHidden()) {
            showFragment(footerFragment, R.anim.slide_bottom_in);
            footerForcedHidden = false;
        }

        // Show the header and status bar if they aren't showing.
        if (isHeaderHidden()) {
            // The ad banner is refreshed only when the header comes back, since full-screen pages
            // cleared its background.
            refreshAdBanner();
            showFragment(statusBarFragment, R.anim.slide_down_in);
            showFragment(headerFragment, R.anim.slide_down_in);

            headerForcedHidden = false;
        }

        // Any view reset cancels a pending press-again-to-exit.
        backPressCount = 0;
    }


    private void showLoadingDialog() {

        dismissProgressDialog();

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading_info));
        progressDialog.setCancelable(false);
        progressDialog.show();

        scheduleLoadingTimeout();
    }

    /**
     * Failures during dismissal are ignored, for example when the window has already gone.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            cancelTimeoutTimer();
        } catch (Exception e) {
        }
    }

    private void showPurchaseMessage() {
        // Check if we were loading details.  If so, then display the purchase status.
        if (progressDialog != null) {
            PurchaseHelper helper = AppSessionHelper.getPurchaseHelper();
            String message = "";

            if (helper != null) {
                final String sku = getString(R.string.app_sku);
                boolean purchased = helper.haveAppStorePurchased(sku);
                if (purchased) {
                    message = getString(R.string.upgrade_purchege_error);
                } else {
                    message = getString(R.string.upgrade_failed);
                }
            }

            dismissProgressDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        }
    }

    private void scheduleLoadingTimeout() {
        cancelTimeoutTimer();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissProgressDialog();

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(R.string.loading_timeout);
                            builder.setMessage(R.string.loading_timeout_message);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.create().show();
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to show timeout dialog: " + e.getMessage());
                        }
                    }
                });
            }
        }, 20000);
    }

    private void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Starts the launcher activity if the engine isn't initialized.
     */
    private boolean launchSplashIfNotInitialized() {

        boolean handled = false;
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (!engine.isInitialized()) {
            // Start the splash activity.
            Intent intent = Utils.getLauncherIntent(this);

            if (intent != null) {
                Log.w(TAG, "Engine is not initialized while showing MainActivity! Launching SplashActivity...");
                startActivity(intent);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void refreshPurchaseStatus() {
        Log.d(TAG, "Refreshing purchase status.");
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        ViewGroup topContainer = (ViewGroup) findViewById(R.id.topContainer);

        boolean hasPurchased = hasPurchased();
        if (!hasPurchased) {
            refreshAdBanner();
            // Background audio is turned on and stored as true whether or not the user has
            // purchased. Only the ad handling differs between the two branches.
            engine.setAllowBGAudio(true);
            prefs.edit().putBoolean("background_audio", true).apply();
        } else {
            releaseAdController();
            engine.setAllowBGAudio(true);
            prefs.edit().putBoolean("background_audio", true).apply();
        }

        showPurchaseMessage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Let the current fragment and the media controls handle the key first.
        Fragment fragment = currentFragment;
        // Key presses go first to the current page, then to the media controls, and only then to
        // the system.
        if (fragment != null && fragment instanceof BaseFragment && ((BaseFragment) fragment).handleKeyDown(keyCode, event))
            return true;

        if (mediaControlsFragment != null && mediaControlsFragment.handleKeyDown(keyCode, event))
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }
}
