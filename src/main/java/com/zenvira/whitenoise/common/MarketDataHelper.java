/*
 * Gives typed, defaulting access to a JSON object of account data: login type, user flags,
 * installed app version codes and nested stats. withData is the only way to build one and always
 * yields a usable instance, an empty object when given null, so the getters fall back to their
 * defaults instead of failing. Instance getters read through getString or the library's JSON
 * helpers. The static provider tests compare a login type case-insensitively.
 */
package com.zenvira.whitenoise.common;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MarketDataHelper
{
    public static final String TAG = "MarketDataHelper";
    public static final int VERSION = 3;

    public static final String MARKET_UPLOAD_VERSION = "5.0";
    /**
     * Minimum market app version code that isMarketUploadEnabled requires.
     */
    public static final int MARKET_UPLOAD_VERSION_CODE = 19;

    /**
     * A per-app key is built as the app id plus one of these suffixes, for example
     * "com.zenvira.whitenoise.market.versionCode".
     */
    public static final String KEY_VERSION_SUFFIX = ".version";
    /**
     * Combined with an app id by isAppAtLeastVersion, which expects the value under that key to be
     * a decimal integer string.
     */
    public static final String KEY_VERSION_CODE_SUFFIX = ".versionCode";

    // Access keys
    public static final String KEY_TOKEN = "token";
    public static final String KEY_EXPIRATION = "exp";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_DISPLAY_NAME = "displayName";
    public static final String KEY_AVATAR_URL = "avatarUrl";
    public static final String KEY_USER_DESCRIPTION = "userDescription";
    public static final String KEY_USER_WEBSITE = "userWebsite";
    public static final String KEY_LOGIN_TYPE = "loginType";

    // Predefined external flags
    public static final String KEY_IS_SUBSCRIBER = "isSubscriber";
    public static final String KEY_IS_ADMIN = "isAdmin";
    public static final String KEY_IS_MODERATOR = "isModerator";
    public static final String KEY_UPLOAD_MIX = "uploadMix";
    public static final String KEY_UPLOAD_SOUND = "uploadSound";
    public static final String KEY_ZEN = "zen";

    public static final String KEY_STATS = "stats";

    public static final String LOGIN_TYPE_GUEST = "guest";
    public static final String LOGIN_TYPE_EMAIL = "email";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_NONE = "none";

    /**
     * Private copy of the data; getDictionary hands out this same object, so changes made through
     * it show up in later reads.
     */
    private final JsonObject _loginData;

    public static MarketDataHelper withData(JsonObject loginData)
    {
        if(loginData == null) return new MarketDataHelper();
        return new MarketDataHelper(loginData);
    }

    private static boolean isProviderValid(String provider)
    {
        // Non-null and non-empty; isProviderNone negates this, so a blank login type counts as
        // none.
        return provider != null && provider.length() > 0;
    }

    private MarketDataHelper(JsonObject loginData)
    {
        // deepCopy detaches this helper from the caller's object, so later edits there don't
        // change the flags or versions read here.
        _loginData = loginData.deepCopy();
    }

    private MarketDataHelper()
    {
        _loginData = new JsonObject();
    }

    public JsonObject getDictionary()
    {
        return _loginData;
    }

    public boolean isAdmin()
    {
        return getUserFlag(KEY_IS_ADMIN) >= 1;
    }

    public String getProvider()
    {
        return getString(KEY_LOGIN_TYPE);
    }

    public boolean isProviderEmail()
    {
        return isProviderEmail(getString(KEY_LOGIN_TYPE));
    }
    public boolean isProviderGoogle()
    {
        return isProviderGoogle(getString(KEY_LOGIN_TYPE));
    }
    public boolean isProviderFacebook()
    {
        return isProviderFacebook(getString(KEY_LOGIN_TYPE));
    }
    public boolean isProviderGuest()
    {
        return isProviderGuest(getString(KEY_LOGIN_TYPE));
    }
    public boolean isProviderNone()
    {
        return isProviderNone(getString(KEY_LOGIN_TYPE));
    }

    // --------------------------------------------------------------------- //
    // APPS
    // --------------------------------------------------------------------- //

    private void logVersion(String key)
    {
        String ver = getString(key);
        if(ver == null || ver.length() == 0)
            Log.d(TAG, key + " is not installed");
        else
            Log.d(TAG, key + " version installed " + ver);
    }

    public boolean isAppAtLeastVersion(String appId, int version)
    {
        String ver = getString(appId + KEY_VERSION_CODE_SUFFIX);
        // The version code is read as a string, and an absent key falls back to the empty string
        // getString asks for, so a missing app counts as too old.
        if(ver == null || ver.length() == 0) return false; // Not installed

        // Parse and compare
        int avail = Integer.parseInt(ver);
        return avail >= version;
    }

    public boolean isMarketAtLeastVersion(int version)
    {
        return isAppAtLeastVersion("com.zenvira.whitenoise.market", version);
    }

    // --------------------------------------------------------------------- //
    // USER FLAGS
    // --------------------------------------------------------------------- //

    public int getUserFlag(String key)
    {
        // Try the boolean first
        if(!GsonHelper.containsKey(_loginData, key)) return 0;

        // A missing key has already returned 0; a true boolean maps to 1, so callers can test
        // flags with >= 1 whether the data holds a boolean or a number.
        if(GsonHelper.getBoolForKey(_loginData, key, false)) return 1;

        // Then try the int version
        return GsonHelper.getIntForKey(_loginData, key, 0);
    }

    public boolean isUploadMixEnabled()
    {
        return getUserFlag(KEY_UPLOAD_MIX) >= 1;
    }

    public boolean isUploadSoundEnabled()
    {
        return getUserFlag(KEY_UPLOAD_SOUND) >= 1;
    }

    // Uploading needs admin or an upload flag, plus a recent enough market app
    public boolean isMarketUploadEnabled()
    {
        // For example, an admin whose market versionCode is "18" gets false, because 18 is below
        // MARKET_UPLOAD_VERSION_CODE of 19.
        return (isAdmin() || isUploadMixEnabled() || isUploadSoundEnabled()) && isMarketAtLeastVersion(MARKET_UPLOAD_VERSION_CODE);
    }

    // --------------------------------------------------------------------- //
    // STATS
    // --------------------------------------------------------------------- //
    public long getUserStat(String key)
    {
        // Stats live in a nested object under KEY_STATS, so the key is looked up there, not at the
        // top level, with 0 as the fallback.
        return GsonHelper.getLongForKey(GsonHelper.getJsonObjectForKey(_loginData, KEY_STATS), key, 0L);
    }

    // --------------------------------------------------------------------- //
    // UTILITY
    // --------------------------------------------------------------------- //

    public void logValues()
    {
        Log.d(TAG, "===== Begin Profile Data ======");
        for(Map.Entry<String, JsonElement> value : _loginData.entrySet())
        {
            // Each value is logged in its JSON text form, so strings appear with their quotes.
            Log.d(TAG, String.format("%s=%s", value.getKey(), value.getValue().toString()));
        }
        Log.d(TAG, "===== End Profile Data ======");
    }

    public String getString(String key)
    {
        // Passes "" as the fallback, which is why the provider checks and isAppAtLeastVersion test
        // for an empty string as well as null.
        return GsonHelper.getStringForKey(_loginData, key, "");
    }

    // --------------------------------------------------------------------- //
    // STATIC
    // --------------------------------------------------------------------- //

    public static boolean isProviderEmail(String provider)
    {
        // equalsIgnoreCase makes "Email" and "EMAIL" match as well.
        return isProviderValid(provider) && LOGIN_TYPE_EMAIL.equalsIgnoreCase(provider);
    }
    public static boolean isProviderGoogle(String provider)
    {
        return isProviderValid(provider) && LOGIN_TYPE_GOOGLE.equalsIgnoreCase(provider);
    }
    public static boolean isProviderFacebook(String provider)
    {
        return isProviderValid(provider) && LOGIN_TYPE_FACEBOOK.equalsIgnoreCase(provider);
    }
    public static boolean isProviderGuest(String provider)
    {
        return isProviderValid(provider) && LOGIN_TYPE_GUEST.equalsIgnoreCase(provider);
    }
    public static boolean isProviderNone(String provider)
    {
        // True for null, the empty string or any casing of "none", so an object with no loginType
        // reports none and no other provider.
        return !isProviderValid(provider) || LOGIN_TYPE_NONE.equalsIgnoreCase(provider);
    }
}
