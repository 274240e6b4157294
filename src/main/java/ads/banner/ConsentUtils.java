/*
 * Static helpers around the User Messaging Platform consent API: querying whether ads may be
 * requested or privacy options are required, refreshing consent info, and showing the consent and
 * privacy options forms. Each entry point catches exceptions and falls back to a fixed answer or
 * callback, so a throwing call still yields a result. Form outcomes are reduced to CONSENT_AGREED
 * or CONSENT_DISAGREED for ConsentFormCallback.
 */
package ads.banner;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

public abstract class ConsentUtils {

    private final static String TAG = "ConsentUtils";

    /**
     * The two values passed to ConsentFormCallback.onResult.
     */
    public static final int CONSENT_AGREED = 1;

    public static final int CONSENT_DISAGREED = 2;

    public interface ConsentCallback {
        void onComplete();
    }

    public interface ConsentFormCallback {
        void onResult(int result);
    }

    /**
     * Falls back to true if the query throws, so a failed consent lookup does not block ad
     * requests.
     */
    public static boolean canRequestAds(Context context) {
        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
            return consentInformation.canRequestAds();
        } catch (Exception e) {
            Log.logException(TAG, "Failed to query if ads can be requested:", e);
        }
        return true;
    }

    /**
     * Falls back to false on error, meaning privacy options are treated as not required.
     */
    public static boolean isPrivacyOptionsRequired(Context context) {
        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
            return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        } catch (Exception e) {
            Log.logException(TAG, "Failed to query if privacy options is required:", e);
        }
        return false;
    }

    /**
     * When the "service_consent_debug" preference is on, forces the EEA debug geography so the
     * consent flow can be exercised in any region. Any failure reading preferences yields plain
     * params.
     */
    private static ConsentRequestParameters buildRequestParams(Context context) {
        ConsentRequestParameters.Builder paramBuilder = new ConsentRequestParameters.Builder();
        try {
            PreferenceStore prefs = PreferenceStore.withName(context, Utils.getPrefsName(context));
            boolean debugMode = prefs.getBool("service_consent_debug", false);
            if (debugMode) {
                ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(context)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .build();
                paramBuilder.setConsentDebugSettings(debugSettings);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to build consent request params:", e);
        }
        return paramBuilder.build();
    }

    private static void onConsentInfoUpdated(ConsentCallback listener) {
        Log.i(TAG, "Consent: Consent info update completed successfully.");
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * A failed update also calls onComplete, so callers carry on just as they do after success.
     */
    private static void onConsentInfoFailed(ConsentCallback listener, FormError error) {
        Log.e(TAG, String.format("Consent: Failed to get consent info update: %s: %s", error.getErrorCode(), error.getMessage()));
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * A dismissal without error is reported as CONSENT_AGREED, and any form error as
     * CONSENT_DISAGREED.
     */
    private static void onConsentFormDismissed(ConsentFormCallback listener, FormError error) {
        if (error != null) {
            Log.e(TAG, String.format(Locale.US, "Consent: Form dismissed with error: %d: %s", error.getErrorCode(), error.getMessage()));
            if (listener != null) {
                listener.onResult(CONSENT_DISAGREED);
            }
        } else {
            Log.i(TAG, "Consent: Consent gathered successfully.");
            if (listener != null) {
                listener.onResult(CONSENT_AGREED);
            }
        }
    }

    private static void onPrivacyOptionsFailed(FormError error) {
        if (error != null) {
            Log.e(TAG, "Consent: Error showing privacy options: " + error.getMessage());
        }
    }

    /**
     * listener may be null. Otherwise its onComplete runs on success, on failure and when the call
     * throws.
     */
    public static void requestConsentUpdate(Activity activity, ConsentCallback listener) {
        Log.d(TAG, "Consent: Requesting consent info update.");
        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            ConsentRequestParameters params = buildRequestParams(activity);
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    params,
                    () -> onConsentInfoUpdated(listener),
                    (e) -> onConsentInfoFailed(listener, e));
        } catch (Exception e) {
            Log.logException(TAG, "Failed to refresh consent: ", e);
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * The library shows the form only if consent is required. If the call throws, the callback
     * gets CONSENT_DISAGREED.
     */
    public static void showConsentForm(Activity activity, ConsentFormCallback callback) {
        try {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity, (e) -> onConsentFormDismissed(callback, e));
        } catch (Exception e) {
            Log.logException(TAG, "Failed to show consent dialog: ", e);
            if (callback != null) {
                callback.onResult(CONSENT_DISAGREED);
            }
        }
    }

    /**
     * Errors are only logged; no result reaches the caller.
     */
    public static void showPrivacyOptionsForm(Activity activity) {
        try {
            UserMessagingPlatform.showPrivacyOptionsForm(
                    activity, ConsentUtils::onPrivacyOptionsFailed);
        } catch (Exception e) {
            Log.logException(TAG, "Failed to show privacy options:", e);
        }
    }
}
