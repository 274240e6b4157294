// Stand-in for Google User Messaging Platform com.google.android.ump.UserMessagingPlatform. No consent
// server: consent is NOT_REQUIRED, unless the request's debug settings ask for the EEA geography, in
// which case it is REQUIRED until the consent form has been shown; the form closes as soon as it is
// shown (no error) and consent then reads OBTAINED. Callbacks arrive on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final Info INFO = new Info();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        // One in-memory object serves every context, so consent is lost with the process, whereas
        // the UMP SDK keeps it on disk across launches.
        return INFO;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> {
            // No form appears: REQUIRED becomes OBTAINED at once without any user choice, and the
            // listener gets a null error.
            if (INFO.status == ConsentInformation.ConsentStatus.REQUIRED) {
                INFO.status = ConsentInformation.ConsentStatus.OBTAINED;
            }
            if (listener != null) listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> {
            if (listener == null) return;
            if (INFO.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                listener.onConsentFormDismissed(null);
            } else {
                listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required."));
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static final class Info implements ConsentInformation {
        int status = ConsentStatus.UNKNOWN;
        boolean eea;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            ConsentDebugSettings debug = params == null ? null : params.getConsentDebugSettings();
            boolean askEea = debug != null
                    && debug.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            post(() -> {
                if (askEea) {
                    // Only a switch into EEA, or an unanswered status, resets consent to REQUIRED,
                    // so OBTAINED survives repeated EEA requests.
                    if (!eea || status == ConsentStatus.UNKNOWN || status == ConsentStatus.NOT_REQUIRED) {
                        status = ConsentStatus.REQUIRED;
                    }
                } else {
                    status = ConsentStatus.NOT_REQUIRED;
                }
                eea = askEea;
                if (onSuccess != null) onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public int getConsentStatus() { return status; }

        @Override
        public boolean canRequestAds() {
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            if (status == ConsentStatus.UNKNOWN) return PrivacyOptionsRequirementStatus.UNKNOWN;
            return eea ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }

        @Override
        public void reset() {
            status = ConsentStatus.UNKNOWN;
            eea = false;
        }
    }
}
