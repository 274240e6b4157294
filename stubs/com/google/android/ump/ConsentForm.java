// Stand-in for Google User Messaging Platform com.google.android.ump.ConsentForm (listener type only).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
