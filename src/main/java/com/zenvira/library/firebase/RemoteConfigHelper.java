/*
 * Wraps Firebase Remote Config in a process-wide singleton that reads typed values with
 * caller-supplied fallbacks. The calls go in this order: sharedInstance, then init, then
 * openRemoteConfig. init loads defaults from an xml resource named remote_config_defaults if the
 * app has one. openRemoteConfig fetches and activates values and reports the outcome through
 * ConfigResultListener. Until activation succeeds, isRemoteConfigAvailable is false and each typed
 * getter returns the caller's default, because each one goes through containsKey. getRatingValues
 * builds the texts of a rating prompt from config keys, falling back to string resources.
 */
package com.zenvira.library.firebase;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.utils.Utils;

public class RemoteConfigHelper {

    /**
     * Gets true only when a fetch and the activation that follows it both succeeded.
     */
    public interface ConfigResultListener {
        void onConfigResult(boolean hasConfigFile);
    }

    public static final String TAG = "RemoteConfigHelper";

    /**
     * Created once under the class lock; later Context arguments to sharedInstance are ignored.
     */
    private static RemoteConfigHelper gConfigHelper;
    private Context _appContext;
    private FirebaseRemoteConfig _remoteConfig;
    /**
     * When true, openRemoteConfig fetches with a cache age of zero.
     */
    boolean _debug = false;
    /**
     * Set only by openRemoteConfig's callbacks, and required by every typed getter through
     * isRemoteConfigAvailable.
     */
    private boolean _isFetchedValuesActive = false;
    private boolean _isInitialized = false;

    private RemoteConfigHelper(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("RemoteConfigHelper cannot be created with null Context.");
        }

        // Keeping the application context stops the singleton from holding on to whatever Activity
        // created it.
        _appContext = context.getApplicationContext();
    }

    public synchronized static RemoteConfigHelper sharedInstance(Context context) {
        if(gConfigHelper == null) {
            gConfigHelper = new RemoteConfigHelper(context);
        }
        return gConfigHelper;
    }

    public boolean boolForKey(String key, boolean defaultValue) {
        if(containsKey(key)) {
            return _remoteConfig.getBoolean(key);
        }
        return defaultValue;
    }

    public boolean containsKey(String key) {
        boolean isAvailable = isRemoteConfigAvailable();
        if(isAvailable) {
            FirebaseRemoteConfigValue value = _remoteConfig.getValue(key);
            // VALUE_SOURCE_STATIC means the key is in neither the fetched values nor the xml
            // defaults. A key known only from the defaults therefore still counts as present, once
            // activation has succeeded.
            return (value != null && value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC);
        }
        return false;
    }

    public double doubleForKey(String key, double defaultValue) {
        if(containsKey(key)) {
            return _remoteConfig.getDouble(key);
        }
        return defaultValue;
    }

    public int getDefaultIdentifier() {
        final Resources res = _appContext.getResources();
        // Returns 0 when the app has no such xml resource.
        return res.getIdentifier("remote_config_defaults", "xml", _appContext.getPackageName());
    }

    public Bundle getRatingValues() {
        Bundle values = new Bundle();

        // Only the neutral title has the [App Name] placeholder replaced with the app's name; the
        // other eight texts are used as returned.
        String neutralTitle = stringForKey("rating_neutral_title", _appContext.getString(R.string.rating_appname));
        if(neutralTitle.contains("[App Name]")) {
            neutralTitle = neutralTitle.replace("[App Name]", Utils.getAppName(_appContext));
        }

        String neutralText = stringForKey("rating_neutral_msg", _appContext.getString(R.string.rating_neutral_text));
        String neutralAction = stringForKey("rating_neutral_button", _appContext.getString(R.string.not_now));

        String positiveTitle = stringForKey("rating_positive_title", _appContext.getString(R.string.rating_positive_title));
        String positiveText = stringForKey("rating_positive_msg", _appContext.getString(R.string.rating_positive_text));
        String positiveAction = stringForKey("rating_positive_button", _appContext.getString(R.string.rate_app));

        String negativeTitle = stringForKey("rating_negative_title", _appContext.getString(R.string.rating_negative_title));
        String negativeText = stringForKey("rating_negative_msg", _appContext.getString(R.string.rating_negative_text));
        String negativeAction = stringForKey("rating_negative_button", _appContext.getString(R.string.rating_negative_button));

        // Readers of this Bundle must use these nine keys.
        values.putString("neutralTitle", neutralTitle);
        values.putString("neutralText", neutralText);
        values.putString("neutralAction", neutralAction);

        values.putString("positiveTitle", positiveTitle);
        values.putString("positiveText", positiveText);
        values.putString("positiveAction", positiveAction);

        values.putString("negativeTitle", negativeTitle);
        values.putString("negativeText", negativeText);
        values.putString("negativeAction", negativeAction);

        return values;
    }

    public void init(boolean debug) {
        // A failed init leaves _isInitialized false, so a later call can try again. After a
        // successful init, later calls change nothing, not even the debug flag.
        if(_isInitialized) return;

        try {
            Log.d(TAG, "Initializing RemoteConfig with developer mode: " + debug);

            _debug = debug;

            _remoteConfig = FirebaseRemoteConfig.getInstance();
            int id = getDefaultIdentifier();
            if (id == 0) {
                Log.w(TAG, "RemoteConfig: No default values map / xml resource id provided.");
            } else {
                _remoteConfig.setDefaults(id);
            }

            _isInitialized = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize RemoteConfig: "+e.getMessage());
        }
    }

    public int intForKey(String key, int defaultValue) {
        if(containsKey(key)) {
            // The long from Remote Config is narrowed to int by a plain cast.
            return (int) longForKey(key, defaultValue);
        }
        return defaultValue;
    }

    public boolean isInitialized() {
        return _isInitialized && _remoteConfig != null;
    }

    public boolean isRemoteConfigAvailable() {
        return _isFetchedValuesActive && _isInitialized && _remoteConfig != null;
    }

    public long longForKey(String key, long defaultValue) {
        if(containsKey(key)) {
            return _remoteConfig.getLong(key);
        }
        return defaultValue;
    }

    public void openRemoteConfig(ConfigResultListener listener) {
        if (!isInitialized()) {
            Log.e(TAG, "RemoteConfig has not been initialized!");
            return;
        }

        // Cached values younger than 3600 seconds (one hour) are reused instead of asking the
        // server. Debug mode uses 0, so each fetch goes to the server.
        long cacheExpiration = 3600;
        if (_debug) {
            cacheExpiration = 0;
        }

        _remoteConfig.fetch(cacheExpiration).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "RemoteConfig fetch success!");
                // Activation is asynchronous, so the listener is told only once it has finished.
                _remoteConfig.activate().addOnCompleteListener(activateTask -> {
                    _isFetchedValuesActive = activateTask.isSuccessful();
                    if (!_isFetchedValuesActive) {
                        Log.e(TAG, "RemoteConfig activate Failed!");
                    }
                    if(listener != null) {
                        listener.onConfigResult(_isFetchedValuesActive);
                    }
                });
                // Returning here leaves the listener to the activation callback, so it is called
                // exactly once per fetch.
                return;
            } else {
                Log.e(TAG, "RemoteConfig fetch Failed!");
                // A failed fetch also hides values activated by an earlier fetch, so getters fall
                // back to defaults until a later fetch succeeds.
                _isFetchedValuesActive = false;
            }

            if(listener != null) {
                listener.onConfigResult(_isFetchedValuesActive);
            }
        });
    }

    public String stringForKey(String key, String defaultValue) {
        if(containsKey(key)) {
            String value = _remoteConfig.getString(key);
            // An empty remote string falls back as well; a key set to "" returns the caller's
            // default.
            if (value != null && value.length() != 0) {
                return value;
            }
        }
        return defaultValue;
    }
}
