/*
 * Wraps the AppLovin MAX SDK behind static state shared by every caller. getSdk creates the SDK
 * instance lazily and keeps it. initialize starts the SDK once and queues the callbacks of callers
 * that arrive while it is still starting. onSdkInitialized then sets the flags and drains that
 * queue. showDebugger works only after getSdk or initialize has created the instance, while
 * consent goes straight to the privacy settings whether or not the SDK has started.
 */
package ads.max;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the AppLovin MAX SDK for the banner code: initialization, consent, the banner format and
 * the mediation debugger.
 */
public abstract class MaxManager {

    public static final String TAG = "MaxManager";

    public interface InitCallback {
        void onComplete();
    }

    /**
     * Stays true for the rest of the process once onSdkInitialized has run; nothing resets it.
     */
    private static boolean initialized = false;
    /**
     * True only between the initializeSdk call and its completion callback.
     */
    private static boolean initializing = false;
    /**
     * Callbacks of callers that asked while initialization was running; onSdkInitialized empties
     * it.
     */
    private static final List<InitCallback> pendingCallbacks = new ArrayList<>();
    private static AppLovinSdk sdk;

    /**
     * Synchronized so that two threads asking at once get the same cached instance.
     */
    public static synchronized AppLovinSdk getSdk(Context context) {
        if (sdk == null) {
            sdk = AppLovinSdk.getInstance(context);
        }
        return sdk;
    }

    public static String getVersion() {
        return AppLovinSdk.VERSION;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Leaderboards on tablets, standard banners on phones. */
    public static MaxAdFormat getBannerFormat(Context context) {
        return AppLovinSdkUtils.isTablet(context) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER;
    }

    /**
     * Initializes the SDK once; the callback runs when the SDK reports back (at once when already
     * initialized). With autoConsent the log notes whether the consent dialog applies; the dialog
     * itself is shown by the ad controller.
     */
    public static void initialize(Context context, final boolean autoConsent, final InitCallback callback) {
        if (context == null) {
            Log.e(TAG, "Init MAX: Failed to initialize: context must not be null.");
            // The callback still runs even though no SDK was started, so a caller waiting on it is
            // not left waiting.
            if (callback != null) callback.onComplete();
            return;
        }
        if (initialized) {
            Log.i(TAG, "Init MAX: AppLovin SDK is already initialized.");
            if (callback != null) callback.onComplete();
            return;
        }
        if (initializing) {
            Log.i(TAG, "Init MAX: AppLovin SDK initialization already in progress.");
            // Queued instead of run; onSdkInitialized runs it after the first caller's callback.
            if (callback != null) pendingCallbacks.add(callback);
            return;
        }
        initializing = true;
        Log.i(TAG, "Init MAX: Initializing AppLovin SDK " + getVersion());
        AppLovinSdk appLovinSdk = getSdk(context);
        // Set on the instance before initializeSdk, so the start runs with MAX as the mediation
        // provider.
        appLovinSdk.setMediationProvider("max");
        appLovinSdk.initializeSdk(configuration -> onSdkInitialized(configuration, autoConsent, callback));
    }

    private static void onSdkInitialized(AppLovinSdkConfiguration configuration, boolean autoConsent, InitCallback callback) {
        // The flags change before any callback runs, so a callback that calls initialize again
        // takes the already-initialized path.
        initializing = false;
        initialized = true;
        if (autoConsent && configuration != null) {
            Log.i(TAG, "Init MAX: Consent dialog state: " + configuration.getConsentDialogState());
        }
        Log.i(TAG, "Init MAX: AppLovin SDK initialization completed.");
        if (callback != null) {
            callback.onComplete();
        }
        // The queue is copied and emptied first, so each waiting callback runs exactly once and
        // the loop walks a list that nothing else touches.
        List<InitCallback> waiting = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (InitCallback pending : waiting) {
            pending.onComplete();
        }
    }

    public static void setConsentStatus(Context context, boolean personalized) {
        Log.i(TAG, "MAX: Updating consent status to: " + personalized);
        // There is no initialization check; the value goes straight to the SDK's privacy settings
        // with the given context.
        AppLovinPrivacySettings.setHasUserConsent(personalized, context);
    }

    public static void showDebugger() {
        // sdk is set only by getSdk, so this returns without effect until getSdk or initialize has
        // run with a context.
        if (sdk == null) {
            Log.e(TAG, "MAX: Cannot show the mediation debugger before the SDK exists.");
            return;
        }
        sdk.showMediationDebugger();
    }
}
