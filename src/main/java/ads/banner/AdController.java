/*
 * Contract for a banner-ad controller: lifecycle forwarding, remote refresh, consent and privacy
 * forms, and attaching or removing one banner in a view hierarchy. AdMediationController
 * implements it with the ad SDKs, and NoOpAdController implements it with empty methods.
 */
package ads.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public interface AdController {

    enum AdPosition {
        TOP,
        BOTTOM
    }

    /**
     * NONE means no SDK has been chosen yet; MAX and ADMOB are the two mediation backends.
     */
    enum MediationProvider {
        NONE,
        MAX,
        ADMOB,
    }

    void onPause();

    void onResume();

    void onDestroy();

    void refresh();

    void refreshConsent();

    void setDebugEnabled(boolean enabled);

    void setDebugLabel(TextView label);

    void setBannerImage(int imageId);

    void setBannerEnabled(boolean enabled);

    void setDefaultClickListener(View.OnClickListener clickListener);

    void initialize(Context context, Bundle config);

    boolean showConsentForm(Activity activity, boolean testConsent);

    void showProviderPrivacyOptions();

    void showPrivacyOptions(Activity activity);

    boolean showConsentIfNeeded();

    boolean isPrivacyOptionsRequired();

    void removeBanner();
    void attachBanner(ViewGroup parent);

}
