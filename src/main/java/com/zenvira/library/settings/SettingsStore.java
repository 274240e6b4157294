/*
 * Declares typed reads and writes of settings by string key, where every read names a fallback
 * value instead of signalling that a key is missing.
 */
package com.zenvira.library.settings;

/**
 * A key-value settings store; PreferenceStore keeps the values in SharedPreferences.
 * Each getter returns defVal when the key is missing or holds another type.
 */
public interface SettingsStore {

    void clear();

    /**
     * Tells a stored value apart from one that merely equals the fallback a getter would return.
     */
    boolean contains(String key);

    boolean getBool(String key, boolean defVal);

    float getFloat(String key, float defVal);

    int getInt(String key, int defVal);

    long getLong(String key, long defVal);

    String getString(String key, String defVal);

    void putBool(String key, boolean value);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void remove(String key);
}
