package app.ads.admob;

import ads.banner.ConsentUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContextHelper;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A collection of utility methods and helpers that streamline Admob usage.
 */
public abstract class AdMobManager
{
    public interface InitCallback {
        void onComplete();
    }

    private static boolean initialized = false;

    /**
     * Calculates an adaptive banner size for the current device. This should be used to create
     * instances of AdSize to use with Admob adaptive banners.
     *
     * @param context An application context or activity.
     * @return An AdSize instance.
     */
    public static AdSize adaptiveBannerSize(Context context)
    {
        DisplayMetrics metrics;
        if (context instanceof Activity)
        {
            metrics = Utils.getActivityDisplayMetrics((Activity) context);
        }
        else
        {
            metrics = Utils.getResourceDisplayMetrics(context);
        }

        // Without metrics no width can be computed, so the fixed standard banner is returned.
        if (metrics == null)
        {
            Log.e("AdmobUtils", "Failed to read display metrics for adaptive size! Using default banner size.");
            return AdSize.BANNER;
        }

        float density = metrics.density;
        float adWidthPixels = metrics.widthPixels;

        // A zero or negative density would make the division invalid, so it falls back to 1. For
        // example, 1080 px at density 2.625 gives a 411 dp width.
        if (density <= 0.0f) {
            density = 1.0f;
        }

        // Convert the full screen width to density independent pixels for the ad width.
        int adWidth = (int)(adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public static String getSdkVersion() {
        String strSdkVersion;
        try {
            strSdkVersion = MobileAds.getVersion().toString();
        } catch (Exception ex) {
            Log.e("AdmobUtils", "Failed to read MobileAds version: " + ex.getMessage());
            // If the SDK version cannot be read, the Play services version code is returned so
            // callers always get a string.
            strSdkVersion = String.valueOf(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        }
        return strSdkVersion;
    }

    /**
     * Initializes the AdMob SDK with the specified AdUnit ID.
     *
     * @param context The current context of the app. If this is not an activity, the top activity is used for the consent flow.
     * @param adUnitId The AdMob AdUnit ID.
     * @param showConsentDialogIfNeeded If true, the managed consent dialog will be shown if needed.
     * @param callback The callback to be called when init is complete.
     */
    public static void initialize(final Context context, String adUnitId, final boolean showConsentDialogIfNeeded, final InitCallback callback)
    {
        // A missing or empty ad unit id still completes the callback, so callers waiting on init
        // never hang, but initialized stays false.
        if (adUnitId == null || adUnitId.length() == 0)
        {
            Log.e("AdmobUtils", "Init AdMob: Failed to init Admob. Please provide an ad unit id.");
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        // Repeat calls skip consent and SDK setup and complete the callback at once.
        if (isInitialized()) {
            Log.i("AdmobUtils", "Init AdMob: AdMob is already initialized.");
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        Log.i("AdmobUtils", "Init AdMob: Initializing AdMob with adUnit: " + adUnitId);

        // A non-activity context falls back to the top activity because the consent dialog needs
        // an activity to show on.
        final Activity activity = (context instanceof Activity) ? (Activity)context : AppContextHelper.getTopActivity();

        // The consent check runs only after the consent info update completes, so canRequestAds
        // reflects the latest state.
        ConsentUtils.requestConsentUpdate(activity, () -> checkConsent(context, showConsentDialogIfNeeded, activity, callback));
    }

    private static void postInitialize(Context context, final InitCallback callback)
    {
        // Posting defers SDK init until after the consent callback returns; the handler binds to
        // the calling thread's looper.
        new Handler().post(() -> initMobileAds(context, callback));
    }

    public static boolean isInitialized() {
        return initialized;
    }

    private static void onConsentResult(PreferenceStore store, Context context, InitCallback callback, int result) {
        Log.i("AdmobUtils", "Consent: Consent dialog dismissed with result: " + result + "... initializing sdk");
        // Any result other than CONSENT_DISAGREED records the dialog as shown, so a later launch
        // where ads can be requested skips the dialog; CONSENT_DISAGREED leaves the flag unset so
        // the dialog is offered again.
        if (result != ConsentUtils.CONSENT_DISAGREED) {
            store.putBool("ads_admob_consent_shown", true);
        }

        postInitialize(context, callback);
    }

    private static void checkConsent(Context context, boolean showConsentDialogIfNeeded, Activity activity, InitCallback callback) {
        PreferenceStore ps = PreferenceStore.defaultStore(context);
        boolean didShowConsentDialog = ps.getBool("ads_admob_consent_shown", false);
        boolean canRequestAds = ConsentUtils.canRequestAds(context);

        Log.i("AdmobUtils", String.format(Locale.US, "Consent: Checking if consent should be shown using flags: (auto: %b shown: %b ads: %b)", showConsentDialogIfNeeded, didShowConsentDialog, canRequestAds));

        // Init goes straight ahead when the caller disables the dialog, or when it was shown
        // before and ads can already be requested; otherwise the consent flow runs first.
        if (!showConsentDialogIfNeeded || (didShowConsentDialog && canRequestAds)) {
            Log.d("AdmobUtils", "Consent: Dialog isn't needed so initializing sdk");
            // Dialog isn't going to be shown so just init right away
            postInitialize(context, callback);
            return;
        }

        Log.d("AdmobUtils", "Consent: Dialog should be shown if required.");

        // Show the dialog on the activity context
        ConsentUtils.showConsentForm(activity, (result) -> onConsentResult(ps, context, callback, result));
    }

    private static void onSdkInitialized(InitCallback callback) {
        // Set only here, after setup has run; the early-exit paths in initialize never set it.
        initialized = true;
        Log.i("AdmobUtils", "Init AdMob: AdMob initialization completed.");
        if (callback != null)
        {
            callback.onComplete();
        }
    }

    private static void initMobileAds(Context context, final InitCallback callback)
    {
        MobileAds.initialize(context);

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("30931613BFB9FCFB96FBC12A61E04E22");
        testDeviceIds.add("E7AD13F063B1E78235AED22A13F8A056");
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        // Start with all ad audio muted
        MobileAds.setAppVolume(0.0f);
        MobileAds.setAppMuted(true);

        // Completion is posted to the main looper so the flag is set and the callback runs on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(() -> onSdkInitialized(callback));
    }

    private static void showInspectorError(Context context, AdInspectorError error) {
        // The inspector reports success with a null error, so an alert appears only on failure.
        if (error != null) {
            Utils.showAlert(context, error.getMessage());
        }
    }

    /**
     * Programmatically updates the consent status.
     * @param context The current context of the app.
     * @param personalized True if personalized, false otherwise.
     */
    public static void setConsentStatus(Context context, boolean personalized) {
        // Consent update failures are logged and swallowed, so the caller never sees an exception.
        try {
            Log.i("AdmobUtils", "AdMob: Updating consent status to: " + personalized);
            if (personalized) {
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
            } else {
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            }
        } catch (Exception ex) {
            Log.e("AdmobUtils", "Failed to update consent status: " + ex.getMessage());
        }
    }

    public static void openAdInspector(Context context) {
        try {
            MobileAds.openAdInspector(context, (error) -> showInspectorError(context, error));
        } catch (Exception ex) {
            Log.e("AdmobUtils", "Failed to show AdMob debugger: " + ex.getMessage());
        }
    }
}
