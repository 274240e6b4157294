package com.zenvira.library.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvira.library.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Wrapper around the Android operating system's own SharedPreferences API.
public class PreferenceStore implements SettingsStore {

    public static final String TAG = "PreferenceStore";

    /**
     * Every read and write goes through this one instance; it is set once in a constructor and
     * never null afterwards.
     */
    private SharedPreferences _sharedPrefs;

    //////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////

    // Factory method that creates the default preferences store.
    public static PreferenceStore defaultStore(Context context) {
        return new PreferenceStore(context);
    }

    // Factory method that creates the preferences store with the requested name.
    public static PreferenceStore withName(Context context, String name) {
        return new PreferenceStore(context, name);
    }

    // Uses the default shared preferences of the context.
    public PreferenceStore(Context context) {
        // A null context fails at construction rather than as a NullPointerException on the first
        // read or write.
        if(context == null) throw new IllegalArgumentException("Cannot create PreferenceStore with null context.");
        _sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Uses the named shared preferences of the context.
    public PreferenceStore(Context context, String name) {
        if(context == null) throw new IllegalArgumentException("Cannot create PreferenceStore with null context.");
        // MODE_PRIVATE limits the file to this app; the same name from anywhere in the app reaches
        // the same stored values.
        _sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // Removes all keys from settings
    @Override
    public void clear() {
        // apply() queues the write to disk and returns at once, so a write failure is never
        // reported to the caller.
        _sharedPrefs.edit().clear().apply();
    }

    // Returns true is given key exists in settings.
    @Override
    public boolean contains(String key) {
        // A null or empty key is treated as absent and never reaches SharedPreferences.
        if (key == null || key.length() == 0) return false;
        return  _sharedPrefs.contains(key);
    }

    // Returns an Editor object to edit the settings contents. A new editor must be
    // fetched for every transaction and then committed by calling Editor.apply() if data
    // is to be written.
    public SharedPreferences.Editor edit() {
        return _sharedPrefs.edit();
    }

    // Return all preference keys and values.
    public Map<String,?> getAll() {
        return _sharedPrefs.getAll();
    }

    // Return the boolean value for key found in the settings with provided variable type, or the
    // defVal if not found.
    @Override
    public boolean getBool(String key, boolean defVal) {
        boolean value = defVal;
        try {
            // A key stored under another type makes getBoolean throw ClassCastException; that is
            // caught here, so a type mismatch returns defVal.
            value = _sharedPrefs.getBoolean(key, defVal);
        } catch(Exception ex) {
            Log.e(TAG, "Failed to lookup boolean value: " + ex.getMessage());
        }
        return value;
    }

    // Return the float value for key found in the settings with provided variable type, or the
    // defVal if not found.
    @Override
    public float getFloat(String key, float defVal) {
        float value = defVal;
        try {
            // A mismatched stored type is caught and yields defVal, so callers cannot tell it
            // apart from a missing key.
            value = _sharedPrefs.getFloat(key, defVal);
        } catch(Exception ex) {
            Log.e(TAG, "Failed to lookup float value: " + ex.getMessage());
        }
        return value;
    }

    // Return the in value for key found in the settings with provided variable type, or the
    // defVal if not found.
    @Override
    public int getInt(String key, int defVal) {
        int value = defVal;
        try {
            value = _sharedPrefs.getInt(key, defVal);
        } catch(Exception ex) {
            Log.e(TAG, "Failed to lookup int value: " + ex.getMessage());
        }
        return value;
    }

    // Return the long value for key found in the settings with provided variable type, or the
    // defVal if not found.
    @Override
    public long getLong(String key, long defVal) {
        long value = defVal;
        try {
            value = _sharedPrefs.getLong(key, defVal);
        } catch(Exception ex) {
            Log.e(TAG, "Failed to lookup long value: " + ex.getMessage());
        }
        return value;
    }

    // Return the string value for key found in the settings with provided variable type, or the
    // defVal if not found.
    @Override
    public String getString(String key, String defVal) {
        String value = defVal;
        try {
            // With defVal null, a missing key returns null.
            value = _sharedPrefs.getString(key, defVal);
        } catch(Exception ex) {
            Log.e(TAG, "Failed to lookup string value: " + ex.getMessage());
        }
        return value;
    }

    // Return the set of string values for key found in the settings with provided
    // variable type, or the defValues if not found.
    public Set<String> getStringSet(String key, Set<String> defValues) {
        // A null defValues returns null for a missing key, which the string set helpers below rely
        // on.
        Set<String> value = defValues;
        try {
            value = _sharedPrefs.getStringSet(key, defValues);
        } catch(Exception ex) {
            Log.e(TAG, "Failed to read string set for key: " + key + ":" + ex.getMessage());
        }
        return value;
    }

    // Set the boolean value for the given key in the settings.
    @Override
    public void putBool(String key, boolean value) {
        _sharedPrefs.edit().putBoolean(key, value).apply();
    }

    // Set the float value for the given key in the settings.
    @Override
    public void putFloat(String key, float value) {
        _sharedPrefs.edit().putFloat(key, value).apply();
    }

    // Add the value to the string set list.
    public void putInStringSet(String key, String value) {
        // Passing null as the default is how a missing key is detected here.
        Set<String> set = getStringSet(key, null);
        // A missing key starts a fresh set, so the first add creates the key.
        set = (set == null) ? new HashSet<String>() : new HashSet<String>(set);

        if (!set.contains(value)) set.add(value);
        // The read, modify and write are not atomic, so two calls at the same time on one key can
        // lose an update.
        putStringSet(key, set);
    }

    // Set the int value for the given key in the settings.
    @Override
    public void putInt(String key, int value) {
        _sharedPrefs.edit().putInt(key, value).apply();
    }

    // Set the long value for the given key in the settings.
    @Override
    public void putLong(String key, long value) {
        _sharedPrefs.edit().putLong(key, value).apply();
    }

    // Set the string value for the given key in the settings.
    @Override
    public void putString(String key, String value) {
        _sharedPrefs.edit().putString(key, value).apply();
    }

    // Set the string set for the given key in the settings.
    public void putStringSet(String key, Set<String> value) {
        _sharedPrefs.edit().putStringSet(key, value).apply();
    }

    // Remove the given key from the settings.
    @Override
    public void remove(String key) {
        _sharedPrefs.edit().remove(key).apply();
    }

    // Removes the value from a string set list.
    public void removeFromStringSet(String key, String value) {
        Set<String> set = getStringSet(key, null);
        // A missing key is written back as an empty set, so after this call contains() returns
        // true for the key.
        set = (set == null) ? new HashSet<String>() : new HashSet<String>(set);

        if (set.contains(value)) set.remove(value);
        putStringSet(key, set);
    }

    // Returns true if the string is found in the set.
    public boolean stringSetContains(String key, String value) {
        Set<String> set = getStringSet(key, null);
        // A missing key counts as not containing the value.
        if (set == null) return false;
        return set.contains(value);
    }
}
