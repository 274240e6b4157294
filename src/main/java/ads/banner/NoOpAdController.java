/*
 * Implements AdController with every method empty, as a shared singleton, so callers can hold an
 * AdController when no ads are wanted. Each query returns false, so consent and privacy flows
 * report that nothing was shown or required.
 */
package ads.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NoOpAdController implements AdController {

    private static NoOpAdController instance;

    /**
     * Synchronized lazy creation yields one shared instance; unlike AdMediationController, it
     * needs no Context.
     */
    public static synchronized AdController getInstance() {
        if (instance == null) {
            instance = new NoOpAdController();
        }
        return instance;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void refreshConsent() {
    }

    @Override
    public void setDebugLabel(TextView debugLabel) {
    }

    @Override
    public void setDebugEnabled(boolean enabled) {
    }

    @Override
    public void setBannerImage(int imageId) {
    }

    @Override
    public void setBannerEnabled(boolean enabled) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void initialize(Context context, Bundle config) {
    }

    @Override
    public void setDefaultClickListener(View.OnClickListener clickListener) {
    }

    @Override
    public boolean showConsentForm(Activity activity, boolean testMode) {
        // False tells callers that no form was requested, the same answer AdMediationController
        // gives when the provider is not MAX.
        return false;
    }

    @Override
    public boolean showConsentIfNeeded() {
        return false;
    }

    @Override
    public boolean isPrivacyOptionsRequired() {
        return false;
    }

    @Override
    public void showProviderPrivacyOptions() {
    }

    @Override
    public void showPrivacyOptions(Activity activity) {
    }

    @Override
    public void removeBanner() {
    }

    @Override
    public void attachBanner(ViewGroup parent) {
    }
}
