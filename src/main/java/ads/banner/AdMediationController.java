/*
 * Manages a single banner ad view and the ad SDKs behind it, as a process-wide singleton.
 * initialize merges an app config Bundle and picks AdMob or MAX from a service-menu preference, a
 * default provider and remote config. refresh then re-reads remote settings (ad cap, position,
 * Amazon bidding) and reloads the banner. showBanner and attachBanner lazily build one
 * BannerAdView from config keys and place it in a named container or a vertical LinearLayout;
 * removeBanner detaches it and onDestroy discards it. The controller also receives the view's
 * events, logs analytics, enforces the load cap and routes consent and privacy calls to
 * ConsentUtils.
 */
package ads.banner;

import app.ads.admob.AdMobManager;

import ads.max.MaxManager;

import ads.facebook.FacebookAdsHelper;

import ads.amazon.AmazonBidAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdRegistration;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContextHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

public class AdMediationController implements AdController, BannerAdView.BannerAdListener {

    private final static String TAG = "AdMediationController";

    /**
     * Shared instance returned by getInstance; it keeps the Context from the first call.
     */
    private static AdController instance;

    /**
     * Local copy of the app config. initialize merges into it with putAll, so later calls add or
     * override keys but never remove them. It holds the ad unit ids and is the fallback for
     * getRemoteBoolean and getRemoteString.
     */
    private final Bundle config = new Bundle();

    private final Context context;

    /**
     * The one banner view: null until showBanner or createBannerView builds it, and null again
     * after onDestroy.
     */
    private BannerAdView bannerView;

    /**
     * When set, takes over app-banner clicks instead of opening the upgrade URL.
     */
    private View.OnClickListener clickListener;

    /**
     * The label and the debug flag are kept here so that a banner created later receives whatever
     * was set before it existed.
     */
    private TextView debugLabel;

    private boolean debugEnabled = false;

    /**
     * Fallback for resolveMediation when neither the service menu nor remote config chooses; the
     * constructor sets ADMOB.
     */
    private MediationProvider defaultProvider;

    /**
     * The SDK currently initialized. It starts as NONE, so the first initMediation call always
     * initializes one.
     */
    private MediationProvider provider = MediationProvider.NONE;

    /**
     * Chooses the top or bottom container and the LinearLayout insert index; refresh sets it from
     * remote "ads_position".
     */
    private AdPosition position = AdPosition.BOTTOM;

    /**
     * Counts the views created and becomes each view's tag: the first view gets 1, and the one
     * built after onDestroy gets 2.
     */
    private int bannerCount = 0;

    /**
     * Number of loads allowed before auto refresh pauses, read from remote "ads_max"; 0 means no
     * cap.
     */
    private int maxAdCount = 0;

    /**
     * Loads since the last cap hit or the last refresh.
     */
    private int loadedCount = 0;

    private AdMediationController(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        this.context = context;
        this.setDefaultProvider(MediationProvider.ADMOB);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore
     * their context argument.
     */
    public static synchronized AdController getInstance(Context context) {
        if (instance == null) {
            instance = new AdMediationController(context);
        }
        return instance;
    }

    /**
     * Builds a one-line summary of the four ad SDK versions, which initialize logs.
     */
    public String getVersionInfo() {
        String maxVersion = MaxManager.getVersion();
        String amazonVersion = AdRegistration.getVersion();
        String googleVersion = AdMobManager.getSdkVersion();
        String facebookVersion = FacebookAdsHelper.getVersion();
        return String.format(Locale.US, "al: %s go: %s fb: %s az: %s ", maxVersion, googleVersion, facebookVersion, amazonVersion);
    }

    /**
     * Remote config wins whenever it holds the key, even with false over a local true. Otherwise
     * the local config is used, defaulting to false.
     */
    public boolean getRemoteBoolean(String name) {
        RemoteConfigHelper remoteConfig = RemoteConfigHelper.sharedInstance(context);
        if (remoteConfig.containsKey(name)) {
            return remoteConfig.boolForKey(name, false);
        }
        return config.getBoolean(name, false);
    }

    /**
     * Same precedence as getRemoteBoolean; a key missing everywhere yields "".
     */
    public String getRemoteString(String name) {
        RemoteConfigHelper remoteConfig = RemoteConfigHelper.sharedInstance(context);
        if (remoteConfig.containsKey(name)) {
            return remoteConfig.stringForKey(name, "");
        }
        return config.getString(name, "");
    }

    public View getBannerView() {
        return this.bannerView;
    }

    /**
     * Stores the label even when there is no view, so createBannerView can apply it, and forwards
     * it to an existing view at once.
     */
    public void setDebugLabel(TextView debugLabel) {
        this.debugLabel = debugLabel;
        if (bannerView != null) {
            bannerView.setDebugLabel(debugLabel);
        }
    }

    public void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
        if (bannerView != null) {
            bannerView.setDebug(enabled);
        }
    }

    /**
     * Unlike the debug settings, the image and enabled flag are not stored: with no view these
     * calls have no effect, and a new view takes its image from "app_banner_default_resource_id".
     */
    public void setBannerImage(int imageRes) {
        if (bannerView != null) {
            bannerView.setAppBannerImage(imageRes);
        }
    }

    public void setBannerEnabled(boolean enabled) {
        if (bannerView != null) {
            bannerView.setAppBannerEnabled(enabled);
        }
    }

    /**
     * Builds the banner and starts its first load, once only; a second call only logs a warning.
     * Missing config keys fall back to empty ids, resource id 0 and type "banner".
     */
    public void createBannerView(Context context) {
        if (bannerView != null) {
            Log.w(TAG, "Called initBannerAd while BannerAdView is already initialized.");
            return;
        }
        this.bannerCount++;
        Log.d(TAG, "Creating BannerAdView with tag: " + this.bannerCount);
        String admobId = config.getString("admob_banner_id", "");
        String maxId = config.getString("max_banner_id", "");
        int appResId = config.getInt("app_banner_default_resource_id", 0);
        int bgResId = config.getInt("app_banner_background_resource_id", 0);
        String bannerType = config.getString("banner_type", "banner");
        this.bannerView = new BannerAdView(context);
        this.bannerView.setDebug(this.debugEnabled);
        this.bannerView.setDebugLabel(this.debugLabel);
        this.bannerView.setTag(bannerCount);
        this.bannerView.setBannerAdListener(this);
        this.bannerView.setBannerType(bannerType);
        this.bannerView.setAdMobAdUnitId(admobId);
        this.bannerView.setMaxAdUnitId(maxId);
        this.bannerView.setAdBackground(bgResId);
        this.bannerView.setAppBannerImage(appResId);
        // The provider is set before the load below, so the view uses the SDK that initMediation
        // already chose.
        this.bannerView.setMediationProvider(this.provider);
        // Amazon setup runs after the regular ad unit ids are set, so its own ids can replace
        // them.
        if (isAmazonEnabled()) {
            enableAmazonAds();
        }
        this.bannerView.loadAdDelayed(0L);
    }

    public boolean hasBannerView() {
        return this.bannerView != null;
    }

    @Override
    public void refresh() {
        // If initialize was never given config, the Bundle is empty and refresh does nothing.
        if (config == null || config.isEmpty()) {
            return;
        }
        RemoteConfigHelper remoteConfig = RemoteConfigHelper.sharedInstance(context);
        maxAdCount = remoteConfig.intForKey("ads_max", 0);
        // Reset so that a new cap counts from zero.
        loadedCount = 0;
        // Any value other than "admob" selects MAX. initMediation does nothing when the provider
        // is unchanged, so repeating the choice made in initialize costs nothing.
        if ("admob".equals(resolveMediation())) {
            initMediation(context, MediationProvider.ADMOB);
        } else {
            initMediation(context, MediationProvider.MAX);
        }
        String adPosition = remoteConfig.stringForKey("ads_position", "bottom");
        // Only the exact string "top" gives TOP; "Top" or "" gives BOTTOM. It affects only where
        // the next showBanner places the view.
        position = "top".equals(adPosition) ? AdPosition.TOP : AdPosition.BOTTOM;
        // One branch runs on every refresh, so turning Amazon off remotely restores the standard
        // ad unit ids.
        if (isAmazonEnabled()) {
            enableAmazonAds();
        } else {
            disableAmazonAds();
        }
        if (bannerView != null) {
            bannerView.setMediationProvider(this.provider);
            // A view paused by the lifecycle or by the ad cap stays paused; its provider still
            // changes for its next load.
            if (!bannerView.isPaused()) {
                bannerView.loadAdDelayed(0L);
            }
        }
    }

    @Override
    public void attachBanner(ViewGroup parent) {
        // Container id 0 skips the explicit-id lookup and goes straight to the named containers.
        showBanner(parent, 0);
    }

    @Override
    public void onAppBannerClicked(BannerAdView adView) {
        Bundle eventArgs = new Bundle();
        eventArgs.putString("name", "AppDefaultBanner");
        eventArgs.putString("provider", adView.getMediationProviderName());
        TMAnalytics.logEvent("ad_default_clicked", eventArgs);
        if (clickListener != null) {
            clickListener.onClick(adView);
        } else {
            String upgradeURL = config.getString("app_banner_upgrade_url", "");
            if (upgradeURL != null && upgradeURL.length() > 0) {
                Utils.openURL(context, upgradeURL);
            }
        }
    }

    @Override
    public void onBannerClicked(BannerAdView adView) {
        Bundle eventArgs = new Bundle();
        eventArgs.putString("name", adView.getBannerName());
        eventArgs.putString("provider", adView.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_clicked", eventArgs);
    }

    @Override
    public void onBannerExpanded(BannerAdView adView) {
        Bundle eventArgs = new Bundle();
        eventArgs.putString("name", adView.getBannerName());
        eventArgs.putString("provider", adView.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_expanded", eventArgs);
    }

    @Override
    public void onBannerCollapsed(BannerAdView adView) {
        Bundle eventArgs = new Bundle();
        eventArgs.putString("name", adView.getBannerName());
        eventArgs.putString("provider", adView.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_collapsed", eventArgs);
    }

    @Override
    public void onBannerLoaded(BannerAdView adView) {
        Bundle eventArgs = new Bundle();
        eventArgs.putString("name", adView.getBannerName());
        eventArgs.putString("provider", adView.getMediationProviderName());
        TMAnalytics.logEvent("ad_banner_loaded", eventArgs);
        loadedCount++;
        if (maxAdCount > 0) {
            if (loadedCount >= maxAdCount) {
                Log.i(TAG, "Max ads reached: " + loadedCount);
                adView.pauseAutoRefresh();
                loadedCount = 0;
            }
        }
    }

    @Override
    public void onBannerFailed(BannerAdView adView, Bundle extras) {
        Bundle eventArgs = new Bundle();
        eventArgs.putString("name", adView.getBannerName());
        eventArgs.putString("provider", adView.getMediationProviderName());
        eventArgs.putString("error", Utils.bundleToString(extras));
        TMAnalytics.logEvent("ad_banner_failed", eventArgs);
    }

    @Override
    public boolean showConsentForm(Activity activity, boolean testMode) {
        if (activity == null) {
            Log.e(TAG, "Attempted to show consent from a null activity.");
            return false;
        }
        if (provider == MediationProvider.MAX) {
            AppLovinSdkConfiguration cfg = AppLovinSdk.getInstance(context).getConfiguration();
            if (!testMode && cfg.getConsentDialogState() != AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                return false;
            }
            ConsentUtils.showConsentForm(activity, this::applyConsentChoice);
            return true;
        }
        return false;
    }

    @Override
    public boolean showConsentIfNeeded() {
        // Uses the activity at the top of the stack; if there is none, showConsentForm logs and
        // returns false.
        return showConsentForm(AppContextHelper.getTopActivity(), false);
    }

    @Override
    public boolean isPrivacyOptionsRequired() {
        return ConsentUtils.isPrivacyOptionsRequired(context);
    }

    @Override
    public void showPrivacyOptions(Activity activity) {
        ConsentUtils.showPrivacyOptionsForm(activity);
    }

    @Override
    public void showProviderPrivacyOptions() {
        // Any provider other than ADMOB, including NONE before initialization, opens the MAX
        // debugger.
        if (this.provider == MediationProvider.ADMOB) {
            AdMobManager.openAdInspector(AppContextHelper.getTopActivity());
        } else {
            MaxManager.showDebugger();
        }
    }

    @Override
    public void refreshConsent() {
        // Passes no callback, so the result of the update is not observed here.
        ConsentUtils.requestConsentUpdate(AppContextHelper.getTopActivity(), null);
    }

    @Override
    public void onDestroy() {
        if (bannerView != null) {
            bannerView.resetAds();
            bannerView = null;
        }
    }

    @Override
    public void onPause() {
        if (bannerView != null) {
            bannerView.pauseAutoRefresh();
        }
    }

    @Override
    public void onResume() {
        if (bannerView != null) {
            bannerView.resumeAutoRefresh();
        }
    }

    @Override
    public void initialize(Context context, Bundle config) {
        if (config != null) {
            this.config.putAll(config);
        }
        Log.i(TAG, "Init AdMediationController with Ad Versions: " + getVersionInfo() + " AppConfig: " + Utils.bundleToString(this.config));
        FacebookAdsHelper.initialize();
        String mediation = resolveMediation();
        if ("admob".equals(mediation)) {
            initMediation(context, MediationProvider.ADMOB);
        } else {
            initMediation(context, MediationProvider.MAX);
        }
        refresh();
    }

    @Override
    public void setDefaultClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Precedence: a service-menu value of "admob" or "max" wins outright. Otherwise the default
     * provider picks "admob" or "max", and a non-empty remote "ads_mediation" replaces that.
     * Example: preference "default" with remote "admob" gives "admob"; remote "other" returns
     * "other", which callers treat as MAX.
     */
    private String resolveMediation() {
        String mediation = "max";
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String bannerMediation = prefs.getString("service_banner_mediation", "default");
            if ("admob".equals(bannerMediation)) {
                Log.d(TAG, "Using admob banner mediation as configured in service menu.");
                return "admob";
            }
            if ("max".equals(bannerMediation)) {
                Log.d(TAG, "Using AppLovin banner mediation as configured in service menu.");
                return "max";
            }
        }
        if (defaultProvider == MediationProvider.ADMOB) {
            mediation = "admob";
        }
        String remoteMediation = getRemoteString("ads_mediation");
        if (remoteMediation != null && remoteMediation.length() != 0) {
            mediation = remoteMediation;
        }
        Log.d(TAG, "Using " + mediation + " banner mediation as configured remotely.");
        return mediation;
    }

    /**
     * Either the service-menu switch or remote "ads_amazon_publishing" turns Amazon on; neither
     * can force it off against the other.
     */
    private boolean isAmazonEnabled() {
        boolean serviceMenu = false;
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
        if (prefs != null) {
            serviceMenu = prefs.getBoolean("service_banner_amazon", false);
        }
        boolean remoteConfig = getRemoteBoolean("ads_amazon_publishing");
        return serviceMenu || remoteConfig;
    }

    /**
     * If the adapter fails to initialize, this falls back to disableAmazonAds so the view keeps
     * the standard ids. With no view yet, only the adapter is initialized; createBannerView calls
     * this again once the view exists.
     */
    private void enableAmazonAds() {
        if (!AmazonBidAdapter.initialize(context, config)) {
            disableAmazonAds();
            return;
        }
        if (bannerView != null) {
            Log.d(TAG, "Enabling Amazon APS for BannerAdView.");
            bannerView.setAmazonEnabled(true);
            // The Amazon-specific ids replace the current ones only when present and non-empty.
            String maxId = config.getString("amazon_max_banner_id");
            if (maxId != null && maxId.length() > 0) {
                Log.d(TAG, "Switching MAX ad unit id for amazon.");
                bannerView.setMaxAdUnitId(maxId);
            }
            String admobId = config.getString("amazon_admob_banner_id");
            if (admobId != null && admobId.length() > 0) {
                Log.d(TAG, "Switching AdMob ad unit id for amazon.");
                bannerView.setAdMobAdUnitId(admobId);
            }
        }
    }

    /**
     * Restores the standard ids from config; an empty or missing id leaves the current one in
     * place.
     */
    private void disableAmazonAds() {
        if (bannerView != null) {
            Log.d(TAG, "Disabling Amazon APS for BannerAdView.");
            bannerView.setAmazonEnabled(false);
            String maxId = config.getString("max_banner_id");
            if (maxId != null && maxId.length() > 0) {
                Log.d(TAG, "Switching MAX ad unit id for non-amazon.");
                bannerView.setMaxAdUnitId(maxId);
            }
            String admobId = config.getString("admob_banner_id");
            if (admobId != null && admobId.length() > 0) {
                Log.d(TAG, "Switching Admob ad unit id for non-amazon.");
                bannerView.setAdMobAdUnitId(admobId);
            }
        }
    }

    public void setDefaultProvider(MediationProvider defaultProvider) {
        this.defaultProvider = defaultProvider;
    }

    /**
     * Static completion callbacks handed to the SDK initializers; they only log.
     */
    private static void onAppLovinReady() {
        Log.i(TAG, "Init AdMediationController: finished initializing AppLovin SDK. Ready to serve ads.");
    }

    private static void onAdMobReady() {
        Log.i(TAG, "Init AdMediationController: finished initializing AdMob SDK. Ready to serve ads.");
    }

    /**
     * Initializes an SDK only when the provider changes: repeated calls with the same provider do
     * nothing, while switching back and forth initializes again.
     */
    private void initMediation(Context context, MediationProvider provider) {
        if (context == null) {
            context = this.context;
        }
        if (this.provider != provider) {
            this.provider = provider;
            final Context finalContext = context;
            if (provider == MediationProvider.ADMOB) {
                // AdMob gets the first non-empty id among banner, native and interstitial; if none
                // is set, whatever the interstitial lookup returned is passed on.
                String bannerId = config.getString("admob_banner_id");
                if (bannerId == null || bannerId.length() == 0) {
                    bannerId = config.getString("admob_native_id");
                    if (bannerId == null || bannerId.length() == 0) {
                        bannerId = config.getString("admob_interstitial_id");
                    }
                }
                // "app_auto_consent" defaults to false when absent.
                AdMobManager.initialize(finalContext, bannerId, config.getBoolean("app_auto_consent"), AdMediationController::onAdMobReady);
            } else {
                MaxManager.initialize(finalContext, config.getBoolean("app_auto_consent"), AdMediationController::onAppLovinReady);
            }
        }
    }

    @Override
    public void removeBanner() {
        if (!hasBannerView()) {
            return;
        }
        View adView = getBannerView();
        if (adView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent != null) {
            Log.i(TAG, "Removing banner from parent: " + parent);
            parent.removeView(adView);
        }
    }

    /**
     * Creates the banner on first use with the parent's context. It does nothing for a null parent
     * or when the banner is already in this parent. Otherwise it detaches the banner, tries the
     * container lookup, then falls back to inserting into parent as a LinearLayout; if both fail,
     * the banner stays detached.
     */
    public void showBanner(ViewGroup parent, int containerId) {
        if (parent == null) {
            return;
        }
        if (!hasBannerView()) {
            createBannerView(parent.getContext());
        }
        View bannerView = getBannerView();
        // The instanceof check also rejects null.
        if (!(bannerView instanceof BannerAdView)) {
            return;
        }
        if (bannerView.getParent() != null) {
            if (bannerView.getParent() == parent) {
                Log.w(TAG, "Already showing banner on parent view.");
                return;
            }
        }
        // The banner must be detached first, because addView throws for a view that already has a
        // parent.
        removeBanner();
        if (addBannerToContainer(parent, containerId, bannerView)) {
            return;
        }
        addBannerToLayout(parent, bannerView);
    }

    /**
     * Sizes the container to fit the ad request height plus its own padding, and pins the ad's
     * minimum height. Example: an ad of 150 px with padding 8 and 8 gives the container a minimum
     * of 166 px. Each setter runs only when the value differs.
     */
    private static void syncBannerHeight(View view, ViewGroup parent) {
        if (view instanceof BannerAdView) {
            BannerAdView adView = (BannerAdView) view;
            int paddingTop = parent.getPaddingTop();
            int paddingBottom = parent.getPaddingBottom();
            int adHeight = adView.getAdRequestHeightPixels();
            int reqHeight = adHeight + paddingTop + paddingBottom;
            int minHeight = parent.getMinimumHeight();
            if (minHeight != reqHeight) {
                Log.i(TAG, String.format(Locale.US, "Adjusting view for ad sizing: ad: %d top: %d bottom: %d min: %d", adHeight, paddingTop, paddingBottom, reqHeight));
                parent.setMinimumHeight(reqHeight);
            }
            if (adView.getMinimumHeight() != adHeight) {
                adView.setMinimumHeight(adHeight);
            }
        }
    }

    /**
     * Lookup order: the explicit id when non-zero, then "fragmentAdContainer", then
     * "adContainerTop" or "adContainerBottom" by position, then "adContainer"; the first found
     * wins. containerName ends as the name or numeric id last tried, for the log.
     */
    private boolean addBannerToContainer(ViewGroup parent, int adContainerId, View bannerView) {
        if (parent == null || bannerView == null) {
            return false;
        }
        String containerName = "" + adContainerId;
        ViewGroup resultContainer = null;

        if (adContainerId != 0) {
            resultContainer = (ViewGroup) parent.findViewById(adContainerId);
        }
        if (resultContainer == null) {
            containerName = "fragmentAdContainer";
            resultContainer = findContainer(parent, containerName);
        }
        if (resultContainer == null) {
            containerName = position == AdPosition.TOP ? "adContainerTop" : "adContainerBottom";
            resultContainer = findContainer(parent, containerName);
        }
        if (resultContainer == null) {
            containerName = "adContainer";
            resultContainer = findContainer(parent, containerName);
        }
        if (resultContainer == null) {
            Log.w(TAG, "Couldn't find ad container within layout for id: " + containerName);
            return false;
        }

        Log.i(TAG, "Adding banner to ViewGroup with id: " + containerName);

        try {
            resultContainer.addView(bannerView);
            // A container hidden in the layout is made visible once the banner is in it.
            resultContainer.setVisibility(View.VISIBLE);
            final ViewGroup container = resultContainer;
            // Deferred with post, so the height sync runs later on the container's queue rather
            // than inside this call.
            container.post(() -> syncBannerHeight(bannerView, container));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to add banner to container: " + e.getMessage());
        }
        return false;
    }

    /**
     * Resolves the name as an "id" resource; 0 means there is no such id and gives null. The
     * search covers only parent's subtree.
     */
    private ViewGroup findContainer(ViewGroup parent, String containerId) {
        if (parent == null || containerId == null || containerId.length() == 0) {
            return null;
        }
        int identifier = Utils.getResourceIdentifier(parent.getContext(), containerId, "id");
        if (identifier != 0) {
            return (ViewGroup) parent.findViewById(identifier);
        }
        return null;
    }

    /**
     * Adds banner directly to a vertical LinearLayout, at the top or bottom
     * depending on the configured ad position.
     */
    private boolean addBannerToLayout(ViewGroup adContainer, View bannerView) {
        if (adContainer == null || bannerView == null) {
            return false;
        }
        if (adContainer instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) adContainer;
            if (linearLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                Log.w(TAG, "Adding banner to LinearLayout with HORIZONTAL orientation is not supported.");
                return false;
            }
            // Height: the measured height if laid out; otherwise the ad request height for a
            // BannerAdView; otherwise 52 dp converted to pixels.
            int bannerHeight = bannerView.getHeight();
            if (bannerHeight <= 0) {
                if (bannerView instanceof BannerAdView) {
                    bannerHeight = ((BannerAdView) bannerView).getAdRequestHeightPixels();
                } else {
                    bannerHeight = (int) Utils.getPixelsForDensity(context, 52.0f);
                }
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
            layoutParams.gravity = Gravity.CENTER;
            // -1 appends the banner after the existing children
            int bannerIndex = ((position == AdPosition.TOP) ? 0 : -1);
            linearLayout.addView(bannerView, bannerIndex, layoutParams);
            return true;
        }
        return false;
    }

    /**
     * Any result other than CONSENT_AGREED records no consent. Both SDKs are updated whatever the
     * current provider is.
     */
    private void applyConsentChoice(int result) {
        if (result == ConsentUtils.CONSENT_AGREED) {
            Log.d(TAG, "MAX: User agrees to personalized ads.");
            MaxManager.setConsentStatus(context, true);
            AdMobManager.setConsentStatus(context, true);
        } else {
            Log.d(TAG, "MAX: User does not want personalized ads.");
            MaxManager.setConsentStatus(context, false);
            AdMobManager.setConsentStatus(context, false);
        }
    }
}
