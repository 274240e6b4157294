/*
 * Shows one banner ad inside a custom layout. The ad comes from either an AppLovin MAX view or a
 * Google AdMob view, chosen by the mediation provider, and a fallback app banner image shows
 * whenever no ad is displayed. Loads go through loadAd, which creates the provider view on demand;
 * when an Amazon bid adapter exists, the load goes through loadAmazonBidAd so a bid can ride with
 * the request. A main-looper Handler runs delayed loads and waits for the provider SDK to
 * initialize. Changing the provider, ad unit id or banner type rebuilds the view and reloads
 * unless paused, and SDK callbacks toggle visibility and forward events to a BannerAdListener.
 */
package ads.banner;

import app.ads.admob.AdMobManager;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import ads.amazon.AmazonBidAdapter;
import ads.max.MaxManager;
import com.zenvira.whitenoise.baby.R;

import java.util.Locale;

/**
 * A RelativeLayout whose inflated child adRoot holds the provider ad view and the fallback image.
 * The handler posts to the main looper, so delayed loads run on the UI thread with the view
 * changes they cause.
 */
public class BannerAdView extends RelativeLayout {

    private static final String TAG = "BannerAdView";

    /**
     * Callbacks for the host: the AdMob and MAX listeners below translate their SDK events into
     * these, and onAppBannerClicked fires only from taps on the fallback image.
     */
    public interface BannerAdListener {
        void onBannerClicked(BannerAdView bannerAdView);
        void onBannerExpanded(BannerAdView bannerAdView);
        void onBannerLoaded(BannerAdView bannerAdView);
        /**
         * The Bundle holds admob_error_code and admob_error_string for AdMob failures, or only
         * max_error_code for MAX failures.
         */
        void onBannerFailed(BannerAdView bannerAdView, Bundle error);
        void onBannerCollapsed(BannerAdView bannerAdView);
        void onAppBannerClicked(BannerAdView bannerAdView);
    }

    /**
     * Container from the inflated layout; ad views are inserted just below its last existing
     * child, so that child stays drawn on top.
     */
    private RelativeLayout adRoot;

    private MaxAdView maxAdView;
    private AdView adMobView;
    private ImageView appBannerView;
    private TextView debugLabel;
    /**
     * Last MAX ad reported loaded; cleared on a MAX load failure and read by getBannerName to show
     * the serving network.
     */
    private MaxAd currentMaxAd;
    private Handler handler;
    private BannerAdListener bannerListener;
    /**
     * The runnable currently posted to handler, kept so cancelDelayedLoad can remove exactly that
     * callback; null when nothing is pending.
     */
    private Runnable delayedLoad;

    private String maxAdUnitId = "";
    private String adMobAdUnitId = "";
    private boolean amazonEnabled = false;
    /**
     * Compared as a string with "adaptive" and "leaderboard" when sizing MAX requests; any other
     * value sizes as a standard banner.
     */
    private String bannerType = "banner";
    private boolean appBannerEnabled = true;
    private boolean debugMode;
    private int appBannerResId = 0;
    /**
     * Kept so setAdBackgroundVisible(true) can restore it; 0 passed to setBackgroundResource
     * clears the background.
     */
    private int adBackgroundRes = 0;
    /**
     * Set by pauseAutoRefresh and cleared by resumeAutoRefresh; while true, the setters that
     * rebuild the view skip reloading and loadAmazonBidAd returns early.
     */
    private boolean paused = false;

    /**
     * Limit on waits for SDK initialization: the 20th waiting check forces a load. That is 19
     * waits of 5 s, about 95 s after the first check.
     */
    private final int maxInitAttempts = 20;
    /**
     * Counts checks that found the SDK uninitialized; reset to 0 only when giving up.
     */
    private int initAttempts = 0;

    /**
     * Non-null only while Amazon is enabled and slot ids exist for the provider's group; its
     * presence sends loadAd through the bid path.
     */
    private AmazonBidAdapter amazonAdapter;

    private AdController.MediationProvider mediationProvider = AdController.MediationProvider.MAX;

    /**
     * initLayout inflates the children and creates the handler here, before any setter or load can
     * run.
     */
    public BannerAdView(Context context) {
        super(context);
        initLayout(context);
    }

    /**
     * When mediationProvider is null both provider checks are false, so hasAdView, loadAdNow and
     * the sizing methods fall to their no-provider branches.
     */
    public boolean isMaxProvider() {
        return mediationProvider != null && mediationProvider == AdController.MediationProvider.MAX;
    }

    public boolean isAdMobProvider() {
        return mediationProvider != null && mediationProvider == AdController.MediationProvider.ADMOB;
    }

    public boolean isPaused() {
        return paused;
    }

    @SuppressWarnings("UnusedParameters")
    private void onAppBannerTapped(View view) {
        // If the user taps the app banner
        if (bannerListener != null) {
            bannerListener.onAppBannerClicked(this);
        }
    }

    /**
     * Body of every delayed load. Example: with MAX selected and its SDK not yet initialized, each
     * run increments initAttempts and reposts itself 5 s later through loadAdDelayed. The 20th
     * waiting run resets the counter and calls loadAd anyway. Once the active provider's SDK
     * reports initialized, it loads right away.
     */
    private void retryAfterInit() {

        final boolean isAdMobWaiting = (mediationProvider == AdController.MediationProvider.ADMOB && !AdMobManager.isInitialized());
        final boolean isMaxWaiting = (mediationProvider == AdController.MediationProvider.MAX && !MaxManager.isInitialized());

        // Wait while the SDK of the current provider is not initialized
        if (isAdMobWaiting || isMaxWaiting) {
            initAttempts++;

            // Check if we're giving up
            if (initAttempts >= maxInitAttempts) {
                Log.d(TAG, "Load Ad: Giving up waiting for initialization after " +
                        initAttempts + " attempts and will try forcing banner to load now.");
                cancelDelayedLoad();
                // Reset so a later round of waiting counts from zero again.
                initAttempts = 0;
                loadAd();
            } else {
                Log.d(TAG, String.format(Locale.US, "Load Ad: Waiting for SDK init to complete (retry: %d). Retrying in 5s.", initAttempts));
                // Reposting through loadAdDelayed replaces the reference to this runnable with a
                // fresh one.
                loadAdDelayed(5 * 1000);
            }
        } else {
            Log.d(TAG, "Load Ad: Loading ad from delayed request.");
            loadAd();
        }
    }

    /**
     * Replaces any pending request instead of queueing a second one, so at most one delayed load
     * is pending. A negative delay is clamped to 0, which still posts the load rather than running
     * it inline. The posted task goes through retryAfterInit, so even a plain delayed reload waits
     * for SDK initialization.
     */
    public void loadAdDelayed(long delayMilliseconds) {

        // Cancel any pending delayed load request
        cancelDelayedLoad();

        long delay = Math.max(delayMilliseconds, 0);

        delayedLoad = () -> retryAfterInit();

        handler.postDelayed(delayedLoad, delay);
    }

    /**
     * Cancels any pending delayed load first, so a timer cannot fire a second request. Then it
     * creates the provider view if missing and prefers the Amazon bid path whenever an adapter
     * exists.
     */
    public void loadAd() {

        cancelDelayedLoad();

        // Create the ads if not already done.
        if (!hasAdView()) {
            initAdsForProvider(getContext());
        }

        if (amazonAdapter != null) {
            loadAmazonBidAd();
        } else {
            loadAdNow();
        }
    }

    /**
     * Only the active provider's view is paused; for AdMob the Amazon fetching is paused too.
     * paused is set even when no view exists yet, so later rebuilds and bid loads still honour it.
     */
    public void pauseAutoRefresh() {

        // Pause auto refresh of the banner

        if (isMaxProvider() && maxAdView != null) {
            Log.d(TAG, "MAX: Pausing auto refresh.");
            maxAdView.stopAutoRefresh();
        } else if (isAdMobProvider() && adMobView != null) {
            Log.d(TAG, "AdMob: Pausing auto refresh.");
            if (amazonAdapter != null) {
                amazonAdapter.pauseFetch();
            }
            adMobView.pause();
        }

        paused = true;

        // Update debug label
        updateDebugLabel();
    }

    /**
     * MAX restarts its own refresh. For AdMob, the view and Amazon fetching resume, and an
     * explicit load is issued when the view is not already loading.
     */
    public void resumeAutoRefresh() {

        // Resume auto refresh of the banner

        if (isMaxProvider() && maxAdView != null) {
            Log.d(TAG, "MAX: Resuming auto refresh.");
            maxAdView.startAutoRefresh();
        } else if (isAdMobProvider() && adMobView != null) {
            Log.d(TAG, "AdMob: Resuming auto refresh.");
            if (amazonAdapter != null) {
                amazonAdapter.resumeFetch();
            }
            adMobView.resume();

            if (!adMobView.isLoading()) {
                loadAdNow();
            }
        }

        // Cleared after the provider calls, so the loadAdNow above runs while paused is still
        // true; loadAdNow does not check it.
        paused = false;

        // Update debug label
        updateDebugLabel();
    }

    /**
     * Issues the provider request directly, without an Amazon bid, creating the view first if
     * needed. AdMob gets a fresh empty AdRequest each time; a missing AdSize is only logged and
     * the request is still sent.
     */
    private void loadAdNow() {

        // Create the ads if not already done.
        if (!hasAdView()) {
            initAdsForProvider(getContext());
        }

        if (isMaxProvider() && maxAdView != null) {
            Log.i(TAG, "MAX: Loading ad with format: " + maxAdView.getAdFormat().getLabel());
            maxAdView.loadAd();
        } else if (isAdMobProvider() && adMobView != null) {
            AdSize size = adMobView.getAdSize();
            if (size == null) {
                Log.e(TAG, "AdMob: Loading ad with missing AdSize!");
            } else {
                Log.i(TAG, "AdMob: Loading ad with format: " + size);
            }

            AdRequest request = new AdRequest.Builder().build();
            adMobView.loadAd(request);
        }
    }

    /**
     * Bid path. For AdMob, fetching is started if idle and peekAndForward is tried. When it
     * returns false on the first bid, the first-bid flag is cleared and a retry is queued in 5 s;
     * later misses fall back to a plain load. When it returns true, no request is made here. For
     * MAX, refreshBid is called, and the adapter callback in initAmazonAdapter sets the keywords
     * and loads.
     */
    private void loadAmazonBidAd() {

        // First, check to see if we're paused. If we are, just ignore loading.

        if (isPaused()) {
            Log.w(TAG, "Requested to load ad from Amazon APS while paused.");
            return;
        }

        // If the ad view hasn't been initialized yet, do it now.

        if (!hasAdView()) {
            initAdsForProvider(getContext());
        }

        // If no adapter exists at this point, the call falls back to a plain load so the banner
        // can still fill.
        if (amazonAdapter == null) {
            Log.e(TAG, "Requested to load ad from Amazon APS while adapter is null.");
            loadAdNow();
            return;
        }

        // Check to see if we're using ADMob
        if (isAdMobProvider()) {
            if (!amazonAdapter.isFetching()){
                amazonAdapter.startFetch();
            }

            // Check if bid is ready. If not, retry on the first bid or just load the ad
            if (!amazonAdapter.peekAndForward()) {
                if (amazonAdapter.isFirstBid()) {
                    Log.e(TAG, "Amazon - Peek had no response on first bid. Retrying in a few seconds.");
                    // Clearing the flag first means the retry 5 s later takes the plain-load
                    // branch if a bid is still missing.
                    amazonAdapter.clearFirstBid();
                    loadAdDelayed(5 * 1000);
                } else {
                    Log.e(TAG, "Amazon - Peek had no response. Loading ad normally.");
                    loadAdNow();
                }
            }
        } else {
            amazonAdapter.refreshBid();
        }
    }

    /**
     * Builds a one-line status string for the optional debug TextView. It holds the provider,
     * banner type, short network name, whether Amazon bids are active, paused state, format,
     * actual ad view size in dp and parent size in dp. Example: a 640x100 px MAX view at density
     * 2.0 shows vs: 320x50dp.
     */
    private void updateDebugLabel() {

        if (debugLabel == null) {
            return;
        }

        String provider = getMediationProviderName();
        String banner = getBannerName();

        // Keeps only the text after the last dot, so an adapter class name like
        // com.example.FooAdapter shows as FooAdapter; a trailing dot leaves the name whole.
        int last = banner.lastIndexOf(".");
        if (last >= 0 && last + 1 < banner.length()) {
            banner = banner.substring(last + 1);
        }

        // True only when Amazon is enabled and an adapter was actually created.
        String amz = String.valueOf(amazonEnabled && amazonAdapter != null);
        String paused = String.valueOf(isPaused());
        String width = String.valueOf(getAdFormatWidth());
        String height = String.valueOf(getAdFormatHeight());
        String fmt = String.format(Locale.US, "%sx%s", width, height);

        int actualWidth = getAdViewWidth();
        int actualHeight = getAdViewHeight();

        float scale = Utils.getScreenDensity(getContext());
        // Density falls back to 1 when zero or negative, so the dp division below is never by
        // zero.
        if(scale <= 0)
            scale = 1.0f;

        float actualWidthDp = (float)actualWidth / scale;
        float actualHeightDp = (float)actualHeight / scale;

        String vs = String.format(Locale.US, "%sx%sdp", String.valueOf(Math.round(actualWidthDp)),String.valueOf(Math.round(actualHeightDp)));

        int parentWidth = 0;
        int parentHeight = 0;

        // Parent size stays 0 when the view is detached or the parent is not a ViewGroup.
        ViewParent parent = getParent();
        if(parent instanceof ViewGroup) {

            ViewGroup group = (ViewGroup) parent;
            parentWidth = group.getWidth();
            parentHeight = group.getHeight();

        }

        float parentWidthDp = (float)parentWidth / scale;
        float parentHeightDp = (float)parentHeight / scale;
        String fs = String.format(Locale.US, "%sx%sdp", String.valueOf(Math.round(parentWidthDp)),String.valueOf(Math.round(parentHeightDp)));

        String adSize = "";
        // Try to get ad size
        if (adMobView != null) {
            AdSize size = adMobView.getAdSize();
            if (size != null) {
                adSize = size.toString();
            }
        } else {
            if (maxAdView !=null) {
                MaxAdFormat format = maxAdView.getAdFormat();
                if (format != null) {
                    adSize = String.format(Locale.US, "%s_%s", fmt, format.getLabel());
                }
            }
        }

        String debugText = String.format(Locale.US, "%s %s %s amz: %s p: %s fmt: %s vs: %s fs: %s",
                    provider,
                    bannerType,
                    banner,
                    amz,
                    paused,
                    adSize,
                    vs,
                    fs);

        debugLabel.setText(debugText);
    }

    /**
     * Width in dp of the format the active provider view was configured with, not its laid-out
     * size. It is 0 when there is no view or no size.
     */
    public int getAdFormatWidth() {

        if (isAdMobProvider() && adMobView != null) {

            AdSize size = adMobView.getAdSize();
            return size == null ? 0 : size.getWidth();

        } else if (isMaxProvider() && maxAdView != null) {

            MaxAdFormat format = maxAdView.getAdFormat();
            return format == null ? 0 : format.getSize().getWidth();
        }

        return 0;
    }

    /**
     * Height counterpart of getAdFormatWidth, with the same fallbacks to 0.
     */
    public int getAdFormatHeight() {

        if (isAdMobProvider() && adMobView != null) {

            AdSize size = adMobView.getAdSize();
            return size == null ? 0 : size.getHeight();

        } else if (isMaxProvider() && maxAdView != null) {

            MaxAdFormat format = maxAdView.getAdFormat();
            return format == null ? 0 : format.getSize().getHeight();
        }

        return 0;
    }

    /**
     * Laid-out pixel width of the active provider view. When the ad view is absent or not yet laid
     * out (0), it falls back to this layout's own width.
     */
    public int getAdViewWidth() {
        int result = 0;
        if (isAdMobProvider() && adMobView != null) {
            result = adMobView.getWidth();
        } else if (isMaxProvider() && maxAdView != null) {
            result = maxAdView.getWidth();
        }

        if (result == 0) {
            result = getWidth();
        }
        return result;
    }

    /**
     * Height counterpart of getAdViewWidth, with the same fallback to this layout's height.
     */
    public int getAdViewHeight() {

        int result = 0;
        if (isAdMobProvider() && adMobView != null) {
            result = adMobView.getHeight();
        } else if (isMaxProvider() && maxAdView != null) {
            result = maxAdView.getHeight();
        }

        if (result == 0) {
            result = getHeight();
        }
        return result;
    }

    /**
     * Width in dp to request. AdMob uses AdMobManager's adaptive banner size. MAX returns -1 for
     * the adaptive type, otherwise the leaderboard or standard banner width. With no provider the
     * width is 320.
     */
    public int getAdRequestWidth() {
        int result = 0;
        if (isAdMobProvider()) {
            AdSize size = AdMobManager.adaptiveBannerSize(getContext());
            result = size.getWidth();
        } else if (isMaxProvider()) {
            if ("adaptive".equals(bannerType)) {
                // Adaptive banners use the full width
                result = -1;
            } else if ("leaderboard".equals(bannerType)) {
                result = MaxAdFormat.LEADER.getSize().getWidth();
            } else {
                result = MaxAdFormat.BANNER.getSize().getWidth();
            }
        } else {
            result = 320;
        }

        return result;
    }

    /**
     * For the MAX adaptive type, the screen width from Utils is divided by density and passed to
     * getAdaptiveSize, and the result is never below the format's fixed height. Example: 1080 at
     * density 2.625 gives 411 dp. An adaptive height of 60 against a fixed 50 gives 60, and an
     * adaptive height of 40 gives 50.
     */
    public int getAdRequestHeight() {
        int result = 0;
        if (isAdMobProvider()) {
            AdSize size = AdMobManager.adaptiveBannerSize(getContext());
            result = size.getHeight();
        } else if (isMaxProvider()) {

            if ("adaptive".equals(bannerType)) {
                int scaledWidth = Utils.getScreenSize(getContext()).x;
                float scale = Utils.getScreenDensity(getContext());
                if(scale <= 0)
                    scale = 1.0f;

                int viewWidth = (int)((float)scaledWidth / scale);
                MaxAdFormat format = MaxManager.getBannerFormat(getContext());
                AppLovinSdkUtils.Size size = format.getAdaptiveSize(viewWidth, getContext());
                result = format.getSize().getHeight();
                if(size.getHeight() >= result)
                    result =size.getHeight();
            } else if ("leaderboard".equals(bannerType)) {
                result = MaxAdFormat.LEADER.getSize().getHeight();
            } else {
                result = MaxAdFormat.BANNER.getSize().getHeight();
            }
        } else {
            result = 50;
        }

        return result;
    }

    /**
     * Pixel width for the ad view's layout params. The MAX -1 is kept as is, and as a LayoutParams
     * width it equals MATCH_PARENT. Other dp values are converted, for example 320 dp at density 3
     * becomes 960 px.
     */
    public int getAdRequestWidthPixels() {
        int result = 0;
        if (isAdMobProvider()) {
            AdSize size = AdMobManager.adaptiveBannerSize(getContext());
            result = size.getWidthInPixels(getContext());
        } else if (isMaxProvider()) {
            result = getAdRequestWidth();
            if(result != -1) {
                result = AppLovinSdkUtils.dpToPx(getContext(), result);
            }
        } else {
            result = (int)Utils.getPixelsForDensity(getContext(), 320.0f);
        }

        return result;
    }

    /**
     * Heights have no full-width marker, so the MAX dp value is always converted; for example, 50
     * dp at density 2 becomes 100 px.
     */
    public int getAdRequestHeightPixels() {
        int result = 0;
        if (isAdMobProvider()) {
            AdSize size = AdMobManager.adaptiveBannerSize(getContext());
            result = size.getHeightInPixels(getContext());
        } else if (isMaxProvider()) {
            result = getAdRequestHeight();
            result = AppLovinSdkUtils.dpToPx(getContext(), result);
        } else {
            result = (int)Utils.getPixelsForDensity(getContext(), 50.0f);
        }

        return result;
    }

    /**
     * Picks a display name in this order: the AdMob mediation adapter class, then the network of
     * the last loaded MAX ad, then the MAX placement, each with a generic fallback. With no ad
     * view, need stays false and the result is AppDefaultBanner.
     */
    public String getBannerName() {

        String result = "";
        boolean need = false;

        // If we have AdMob banner, see which ad network name we're using
        if (adMobView != null) {

            result = "AdmobAdView";
            need = true;

            ResponseInfo info = adMobView.getResponseInfo();

            // If we found a mediated ad adapter, use that instead
            if (info != null) {
                result = info.getMediationAdapterClassName();
                if (result == null || result.length() == 0) {
                    result = "AdmobAdView";
                }
            }
        } else if (currentMaxAd != null) {

            result = "MaxAdView";
            need = true;

            String networkName = currentMaxAd.getNetworkName();

            if (networkName != null && networkName.length() != 0) {
                result = networkName;
            }
        } else if (maxAdView != null) {

            result = "MaxAdView";
            need = true;

            String placement = maxAdView.getPlacement();

            if (placement != null && placement.length() != 0) {
                result = placement;
            }
        }

        if (result == null || result.length() == 0 || !need) {
            result = "AppDefaultBanner";
        }

        return result;
    }

    /**
     * Short provider key shown in the debug label; empty when no provider is set.
     */
    public String getMediationProviderName() {
        // Return the mediation name
        if (isAdMobProvider()) {
            return "admob";
        } else if (isMaxProvider()) {
            return "max";
        } else {
            return "";
        }
    }

    /**
     * Does nothing when no load is pending; nulling delayedLoad makes a second call a no-op that
     * does not log again.
     */
    public void cancelDelayedLoad() {
        if (handler != null && delayedLoad != null) {
            Log.d(TAG, "Canceled delayed load request.");
            handler.removeCallbacks(delayedLoad);
            delayedLoad = null;
        }
    }

    /**
     * Runs before every rebuild: it cancels the timer, then drops the Amazon adapter and both
     * provider views and shows the fallback image. initAdsForProvider recreates the adapter when
     * Amazon is enabled.
     */
    public void resetAds() {
        cancelDelayedLoad();
        destroyAds();
    }

    public void setAdBackground(int drawableRes) {
        adBackgroundRes = drawableRes;
        if (adRoot != null) {
            adRoot.setBackgroundResource(drawableRes);
        }
    }

    /**
     * Hiding uses resource 0, which clears the background; setAppBannerEnabled toggles this
     * together with the fallback image.
     */
    public void setAdBackgroundVisible(boolean visible) {
        if (adRoot != null) {
            adRoot.setBackgroundResource(visible ? adBackgroundRes : 0);
        }
    }

    /**
     * Null, empty or unchanged ids are ignored. Only an existing AdMob view is rebuilt; otherwise
     * the id is just stored for the next initAdMobView.
     */
    public void setAdMobAdUnitId(String adUnitId) {

        if (adUnitId == null || adUnitId.length() == 0 || adMobAdUnitId.equals(adUnitId)) {
            return;
        }

        adMobAdUnitId = adUnitId;

        // Reset the ads with new id
        if (hasAdView() && isAdMobProvider()) {
            resetAds();
            initAdsForProvider(getContext());

            if (!isPaused()) {
                loadAd();
            }
        }
    }

    /**
     * Enabling creates the adapter right away, using the current provider's group and request
     * sizes. Disabling stops fetching and drops it. The ad view is not rebuilt, so the next load
     * follows the new setting.
     */
    public void setAmazonEnabled(boolean enabled) {
        amazonEnabled = enabled;
        if (amazonEnabled) {
            if (amazonAdapter == null) {
                initAmazonAdapter();
            }
        } else {
            if (amazonAdapter != null) {
                Log.d(TAG, "Amazon: Destroying Amazon bid adapter.");
                amazonAdapter.stopFetch();
                amazonAdapter = null;
            }
        }
    }

    /**
     * Disabling hides the fallback image at once. Enabling does not show it here; it reappears on
     * the next load failure or teardown. The ad background follows the same flag.
     */
    public void setAppBannerEnabled(boolean enabled) {

        appBannerEnabled = enabled;

        if (appBannerView != null && !appBannerEnabled) {
            appBannerView.setVisibility(View.GONE);
        }

        setAdBackgroundVisible(enabled);
    }

    /**
     * Applied immediately when the image view exists and kept in appBannerResId.
     */
    public void setAppBannerImage(int resId) {
        appBannerResId = resId;
        if (appBannerView != null) {
            appBannerView.setImageResource(resId);
        }
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerListener = listener;
    }

    /**
     * Unlike the ad unit id setters, an existing view is rebuilt for either provider, because the
     * type feeds the request sizes.
     */
    public void setBannerType(String type) {

        if (type == null || type.length() == 0 || type.equals(bannerType)) {
            return;
        }

        bannerType = type;

        if (hasAdView()) {
            resetAds();
            initAdsForProvider(getContext());

            if (!isPaused()) {
                loadAd();
            }
        }
    }

    public void setDebug(boolean debug) {

        debugMode = debug;

        if (debugLabel != null) {
            debugLabel.setVisibility(debug ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The label comes from outside this layout. Its visibility follows debugMode, and it is filled
     * right away.
     */
    public void setDebugLabel(TextView debugLabel) {

        this.debugLabel = debugLabel;

        if (debugLabel != null) {
            debugLabel.setVisibility(debugMode ? View.VISIBLE : View.GONE);
            updateDebugLabel();
        }
    }

    public void setMaxAdUnitId(String adUnitId) {

        if (adUnitId == null || adUnitId.length() == 0 || maxAdUnitId.equals(adUnitId)) {
            return;
        }

        maxAdUnitId = adUnitId;

        if (hasAdView() && isMaxProvider()) {
            resetAds();
            initAdsForProvider(getContext());

            if (!isPaused()) {
                loadAd();
            }
        }
    }

    /**
     * hasAdView already checks the new provider, so if that provider has no view yet nothing is
     * rebuilt here. The next loadAd creates it, and initAdMobView or initMaxView then removes the
     * other provider's view.
     */
    public void setMediationProvider(AdController.MediationProvider mediationProvider) {

        // Nothing to do if it hasn't changed
        if (this.mediationProvider == mediationProvider) {
            return;
        }

        // Update provider.
        Log.i(TAG, "Switching to Mediation Provider: " + mediationProvider);
        this.mediationProvider = mediationProvider;

        updateDebugLabel();

        // If we already have an ad view, we'll want to reset and start loading a new ad
        if (hasAdView()) {
            resetAds();
            initAdsForProvider(getContext());

            if (!isPaused()) {
                loadAd();
            }
        }
    }

    /**
     * Maps the listed AdRequest error codes to names. Any other code uses the SDK message, and a
     * null or empty message becomes UNKNOWN.
     */
    private String getErrorMessage(LoadAdError error) {

        // For AdMob - Map error code to text
        String errorMessage = "UNKNOWN";
        switch (error.getCode()) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorMessage = "INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorMessage = "INVALID_REQUEST";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorMessage = "NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorMessage = "NO_FILL";
                break;
            case AdRequest.ERROR_CODE_APP_ID_MISSING:
                errorMessage = "APP_ID_MISSING";
                break;

            default:
                errorMessage = error.getMessage();
                break;
        }

        if (errorMessage == null || errorMessage.length() == 0) {
            errorMessage = "UNKNOWN";
        }

        return errorMessage;
    }

    /**
     * Stops and drops the Amazon adapter, then removes both provider views, so hasAdView is false
     * afterwards for either provider. The fallback image is shown only when app banners are
     * enabled.
     */
    private void destroyAds() {

        if (amazonAdapter != null) {
            Log.d(TAG, "Amazon: Destroying Amazon bid adapter.");
            amazonAdapter.stopFetch();
            amazonAdapter = null;
        }

        destroyAdMobView();
        destroyMaxView();

        if (appBannerEnabled && appBannerView != null) {
            appBannerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the view from adRoot, then pauses and destroys it. Nulling the field makes hasAdView
     * and the AdMob listener's null checks treat it as gone.
     */
    private void destroyAdMobView() {

        if (adMobView != null) {
            Log.d(TAG, "AdMob: Destroying AdmobAdView.");

            adRoot.removeView(adMobView);
            adMobView.pause();
            adMobView.destroy();
            adMobView = null;
        }
    }

    /**
     * MAX counterpart of destroyAdMobView: it stops auto refresh before destroy and nulls the
     * field.
     */
    private void destroyMaxView() {

        if (maxAdView != null) {
            Log.d(TAG, "MAX: Destroying MaxAdView.");

            adRoot.removeView(maxAdView);
            maxAdView.stopAutoRefresh();
            maxAdView.destroy();
            maxAdView = null;
        }
    }

    /**
     * Checks only the active provider's view; a leftover view of the other provider does not
     * count.
     */
    private boolean hasAdView() {

        if (isMaxProvider()) {
            return maxAdView == null ? false : true;
        } else if (isAdMobProvider()) {
            return adMobView == null ? false : true;
        }

        return false;
    }

    /**
     * Creates the Amazon adapter first if enabled and missing; its group and request sizes come
     * from the current provider. It then destroys and recreates that provider's view, so a new
     * view is built whenever initAdMobView or initMaxView passes its checks.
     */
    private void initAdsForProvider(Context context) {

        // Create the amazon adapter before everything
        if (amazonEnabled && amazonAdapter == null) {
            initAmazonAdapter();
        }

        if (isAdMobProvider()) {
            // Destroy the old admob ad first
            destroyAdMobView();

            // Now create the admob ad
            initAdMobView(context);
        } else if (isMaxProvider()) {
            // Destroy the old max ad first
            destroyMaxView();

            // Now create the max ad
            initMaxView(context);
        }
    }

    /**
     * The group is admob for the AdMob provider and mopub otherwise. Without registered slot ids
     * for that group the adapter stays null and loads skip bidding. Width and height are the dp
     * request sizes, so the width is -1 for the MAX adaptive type.
     */
    private void initAmazonAdapter() {

        if (amazonAdapter != null) {
            Log.w(TAG, "Init AmazonBidAdapter: Already initialized.");
            return;
        }

        String group = isAdMobProvider() ? "admob" : "mopub";

        // First, check to see if the app has any slot ids registered for the provided group
        if (!AmazonBidAdapter.isAvailable(group)) {
            Log.w(TAG, "Amazon: Not using Amazon bids. No registered slot ids for group: " + group);
            return;
        }

        Log.d(TAG, "Initializing Amazon bid adapter.");

        // Create the adapter
        int width = getAdRequestWidth();
        int height = getAdRequestHeight();

        // On a failed bid, AdMob always gets a plain load. For MAX, only a failure while
        // isFirstBid is true triggers a load; later failures load nothing here.
        amazonAdapter = new AmazonBidAdapter(group, width, height, new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Log.e(TAG, "Amazon APS - Failed to load the ad with error: " + adError.getMessage());

                // Load the ad immediately if the current provider is admob.
                if (isMaxProvider()) {
                    if (amazonAdapter != null && amazonAdapter.isFirstBid()) {
                        loadAdNow();
                    }
                } else if (isAdMobProvider()) {
                    loadAdNow();
                }
            }
            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                Log.d(TAG, "Amazon APS - Response success. Loading ad...");

                if (isMaxProvider()) {
                    // Set the keywords on the max view
                    if (maxAdView != null) {
                        String keywords = dtbAdResponse.getMoPubKeywords();
                        if (keywords == null) {
                            keywords = "";
                        }

                        maxAdView.setExtraParameter("keywords", keywords);

                        if (amazonAdapter != null && amazonAdapter.isFirstBid()) {
                            maxAdView.loadAd();
                        }
                    }
                }

                if (isAdMobProvider()) {
                    // We'll load immediately if updating with Admob
                    if (adMobView != null) {

                        Bundle bundle = dtbAdResponse.getRenderingBundle("admob");
                        AdRequest request = new AdRequest.Builder().addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, bundle).build();
                        adMobView.loadAd(request);
                    }
                }

            }
        });

        Log.d(TAG, "Init AmazonBidAdapter: Successfully initialized.");
    }

    /**
     * Needs no existing AdMob view, a non-empty ad unit id and an adRoot. If a check fails, it
     * logs and leaves adMobView null, and later loads then do nothing. The MAX view is destroyed
     * first so only one provider view sits in adRoot. The view is sized in pixels from the
     * adaptive size and centred.
     */
    private void initAdMobView(Context context) {

        if (adMobView != null) {
            Log.w(TAG, "Admob: AdmobAdView already initialized.");
            return;
        }

        if (adMobAdUnitId == null || adMobAdUnitId.length() == 0) {
            Log.e(TAG, "Admob: AdmobAdView failed to initialize: No ad unit id.");
            return;
        }

        if (adRoot == null) {
            Log.w(TAG, "Admob: Could not find AdRoot in layout to attach AdmobAdView to.");
            return;
        }

        destroyMaxView();

        AdSize size = AdMobManager.adaptiveBannerSize(context);
        Log.i(TAG, "Admob: Initializing AdmobAdView with adUnitId: " + adMobAdUnitId + " size: " + size.toString());
        adMobView = new AdView(context);
        adMobView.setAdUnitId(adMobAdUnitId);
        adMobView.setAdSize(size);

        int width = getAdRequestWidthPixels();
        int height = getAdRequestHeightPixels();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(CENTER_IN_PARENT, TRUE);

        // Inserting at childCount - 1 puts the ad just below the last existing child; in an empty
        // root it goes at 0.
        int index = adRoot.getChildCount() - 1;

        if (index < 0) {
            index = 0;
        }

        adRoot.addView(adMobView, index, params);

        adMobView.setAdListener(new AdListener() {

            @Override
            public void onAdClicked() {
                Log.d(TAG, "AdMob: Banner clicked.");
                if (bannerListener != null) {
                    bannerListener.onBannerClicked(BannerAdView.this);
                }
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "AdMob: Banner closed.");
                if (bannerListener != null) {
                    bannerListener.onBannerCollapsed(BannerAdView.this);
                }
            }

            // On failure the fallback image replaces the ad and the adapter's dispense is called.
            // Unless paused, a retry is queued in 35 s through loadAdDelayed, which rechecks SDK
            // initialization before loading. The host then gets the code and mapped message.
            @Override
            public void onAdFailedToLoad(LoadAdError error) {

                int errorCode = error.getCode();
                String errorMessage = getErrorMessage(error);

                Log.d(TAG, "AdMob: Banner failed to load with error: " + errorMessage + " (" + errorCode + ")");

                updateDebugLabel();

                if (appBannerEnabled && appBannerView != null) {
                    appBannerView.setVisibility(View.VISIBLE);
                }

                if (adMobView != null) {
                    adMobView.setVisibility(View.GONE);
                }

                if (amazonAdapter != null) {
                    amazonAdapter.dispense();
                }

                // If we're not paused, queue up the next ad load to try again soon
                if (!isPaused()) {
                    loadAdDelayed(35 * 1000);
                }

                if (bannerListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("admob_error_code", errorCode);
                    bundle.putString("admob_error_string", errorMessage);
                    bannerListener.onBannerFailed(BannerAdView.this, bundle);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.d(TAG, "AdMob: Banner Impression.");
            }

            // Cancels any retry queued by an earlier failure. The fallback image is set INVISIBLE,
            // so it keeps its layout space, and the ad is shown.
            @Override
            public void onAdLoaded() {

                Log.d(TAG, "AdMob: Banner loaded.");

                updateDebugLabel();
                cancelDelayedLoad();

                if (appBannerView != null) {
                    appBannerView.setVisibility(View.INVISIBLE);
                }

                if (adMobView != null) {
                    adMobView.setVisibility(View.VISIBLE);
                }

                if (amazonAdapter != null) {
                    amazonAdapter.dispense();
                }

                if (bannerListener != null) {
                    bannerListener.onBannerLoaded(BannerAdView.this);
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "AdMob: Banner opened.");

                if (bannerListener != null) {
                    bannerListener.onBannerExpanded(BannerAdView.this);
                }
            }
        });


    }

    /**
     * Same checks as initAdMobView plus a null-context check, and it removes the AdMob view first.
     * The view is created with the SDK instance and banner format from MaxManager.
     */
    private void initMaxView(Context context) {

        if (maxAdView != null) {
            Log.w(TAG, "MAX: MaxAdView already initialized.");
            return;
        }

        if (context == null) {
            Log.e(TAG, "MAX: Could not find valid context to create banner with.");
            return;
        }

        if (maxAdUnitId == null || maxAdUnitId.length() == 0) {
            Log.e(TAG, "MAX: MaxAdView failed to initialize: No ad unit id.");
            return;
        }

        if (adRoot == null) {
            Log.w(TAG, "MAX: Could not find AdRoot in layout to attach MaxAdView to.");
            return;
        }

        // Destroy the AdMob banner
        destroyAdMobView();

        AppLovinSdk sdk = MaxManager.getSdk(context);
        MaxAdFormat format = MaxManager.getBannerFormat(context);

        maxAdView = new MaxAdView(maxAdUnitId, format, sdk, context);
        // Set on every MAX view, whatever bannerType is.
        maxAdView.setExtraParameter("adaptive_banner", "true");
        maxAdView.setBackgroundColor(Color.TRANSPARENT);

        // For the adaptive type, the width here is -1, so the view fills the parent's width.
        int width = getAdRequestWidthPixels();
        int height = getAdRequestHeightPixels();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(CENTER_IN_PARENT, TRUE);

        int index = adRoot.getChildCount() - 1;

        if (index < 0) {
            index = 0;
        }

        adRoot.addView(maxAdView, index, params);

        maxAdView.setListener(new MaxAdViewAdListener() {

            @Override
            public void onAdClicked(MaxAd ad) {
                Log.d(TAG, "MAX: Banner clicked.");
                if (bannerListener != null) {
                    bannerListener.onBannerClicked(BannerAdView.this);
                }
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                Log.d(TAG, "MAX: Banner collapsed.");
                if (bannerListener != null) {
                    bannerListener.onBannerCollapsed(BannerAdView.this);
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.d(TAG, "MAX: Add failed to display with error: " + error.getMessage());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                // Do nothing
            }

            @Override
            public void onAdExpanded(MaxAd ad) {
                Log.d(TAG, "MAX: Banner expanded.");

                if (bannerListener != null) {
                    bannerListener.onBannerExpanded(BannerAdView.this);
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Do nothing
            }

            // Clears currentMaxAd so getBannerName falls back to the placement. Unless paused,
            // with an adapter present, the old keywords are cleared before loadAmazonBidAd asks
            // for a fresh bid, so a spent bid does not ride on the next request.
            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.d(TAG, "MAX: Banner failed with error: " + error.getMessage());

                updateDebugLabel();

                currentMaxAd = null;

                if (bannerListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("max_error_code", error.getCode());
                    bannerListener.onBannerFailed(BannerAdView.this, bundle);
                }

                if (appBannerEnabled && appBannerView != null) {
                    appBannerView.setVisibility(View.VISIBLE);
                }

                if (maxAdView != null) {
                    maxAdView.setVisibility(View.GONE);

                    // Retry Amazon bid.
                    if (amazonAdapter != null && !isPaused()) {
                        maxAdView.setExtraParameter("keywords", "");
                        loadAmazonBidAd();
                    }
                }
            }

            // Records the ad for getBannerName before the label update. With Amazon active and not
            // paused, the keywords are cleared and a new bid is requested after each load. That
            // bid's onSuccess loads immediately only on the first bid.
            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.d(TAG, "MAX: Banner loaded.");

                currentMaxAd = ad;

                updateDebugLabel();
                cancelDelayedLoad();

                if (appBannerView != null) {
                    appBannerView.setVisibility(View.INVISIBLE);
                }

                if (maxAdView != null) {
                    maxAdView.setVisibility(View.VISIBLE);

                    // Reload amazon bid
                    if (amazonAdapter != null && !isPaused()) {
                        maxAdView.setExtraParameter("keywords", "");
                        loadAmazonBidAd();
                    }
                }

                if (bannerListener != null) {
                    bannerListener.onBannerLoaded(BannerAdView.this);
                }
            }
        });


    }

    /**
     * Runs once from the constructor, so the field defaults are applied because no setter has run
     * yet. The handler is bound to the main looper here, before any delayed load can be posted.
     */
    private void initLayout(Context context) {

        LayoutInflater.from(context).inflate(R.layout.bannerAdView, this);

        adRoot = findViewById(R.id.adRoot);
        adRoot.setBackgroundResource(adBackgroundRes);

        appBannerView = findViewById(R.id.appBanner);
        appBannerView.setImageResource(appBannerResId);
        appBannerView.setOnClickListener(this::onAppBannerTapped);

        // Reapplies the current flags through the setters so visibility and background match them.
        // setDebug only stores the flag here, because no debug label has been set yet.
        setDebug(debugMode);
        setAppBannerEnabled(appBannerEnabled);

        handler = new Handler(Looper.getMainLooper());
    }
}
