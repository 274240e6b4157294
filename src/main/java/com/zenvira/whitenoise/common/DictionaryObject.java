/*
 * Wraps a property-list dictionary and reads typed values out of it, falling back to a default
 * whenever a key is missing, maps to null, or holds a value of another type. Each instance getter
 * passes the owned dictionary to a static counterpart. Every static getter goes through
 * getObjectForKey, which turns the stored plist object into a plain Java object before an exact
 * type check. The static getters accept any dictionary, including null.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class DictionaryObject
{
    /**
     * Owned by this object and handed out as-is by getDictionary, so edits made through that
     * reference change what the getters see.
     */
    protected NSDictionary mDictionary;

    public DictionaryObject()
    {
        mDictionary = new NSDictionary();
    }

    public DictionaryObject(NSDictionary properties)
    {
        // A fresh dictionary is filled rather than keeping properties itself, so keys later added
        // to or removed from either dictionary don't show up in the other.
        mDictionary = new NSDictionary();

        // Make a copy
        mDictionary.putAll(properties);
    }


    public boolean containsKey(String key)
    {
        return mDictionary.containsKey(key);
    }

    public boolean getBoolForKey(String key)
    {
        return getBoolForKey(key, false);
    }

    public NSDictionary getDictionary()
    {
        return mDictionary;
    }

    public float getFloatForKey(String key)
    {
        return getFloatForKey(key, 0.0f);
    }

    public int getIntForKey(String key)
    {
        return getIntForKey(key, 0);
    }

    public boolean getBoolForKey(String key, boolean defult)
    {
        return getBoolForKey(mDictionary, key, defult);
    }

    public float getFloatForKey(String key, float defult)
    {
        return getFloatForKey(mDictionary, key, defult);
    }

    public int getIntForKey(String key, int defult)
    {
        return getIntForKey(mDictionary, key, defult);
    }

    public Object getObjectForKey(String key)
    {
        return getObjectForKey(mDictionary, key);
    }

    public String getStringForKey(String key)
    {
        return getStringForKey(mDictionary, key);
    }

    public String getStringForKey(String key, String defult)
    {
        return getStringForKey(mDictionary, key, defult);
    }

    public static boolean getBoolForKey(NSDictionary dictionary, String key, boolean defult)
    {
        // Grab value first
        Object value = getObjectForKey(dictionary, key);
        // Null here covers a null dictionary, a missing key and a key mapped to null alike.
        if(value == null) return defult;

        // Check types
        if(value instanceof Boolean) return (boolean)value;

        // Any other type, for example the string "true", gives the default rather than being
        // parsed.
        return defult;
    }

    public static double getDoubleForKey(NSDictionary dictionary, String key, double defult)
    {
        // Grab value first
        Object value = getObjectForKey(dictionary, key);
        if(value == null) return defult;

        // Check types
        if(value instanceof Double) return (double)value;

        return defult;
    }

    public static float getFloatForKey(NSDictionary dictionary, String key, float defult)
    {
        // Grab value first
        Object value = getObjectForKey(dictionary, key);
        if(value == null) return defult;

        // Check types
        if(value instanceof Double) return ((Double)value).floatValue();
        // Double is narrowed to float; any other number type falls through to the default, so an
        // Integer 3 stored under the key returns defult, not 3.0.
        if(value instanceof Float) return (float)value;

        return defult;
    }

    public static int getIntForKey(NSDictionary dictionary, String key, int defult)
    {
        // Grab value first
        Object value = getObjectForKey(dictionary, key);
        if(value == null) return defult;

        // Check types
        if(value instanceof Integer) return (int)value;

        // There is no widening or narrowing here: a Long or Double stored under the key returns
        // the default.
        return defult;
    }

    public static long getLongForKey(NSDictionary dictionary, String key, long defult)
    {
        // Grab value first
        Object value = getObjectForKey(dictionary, key);
        if(value == null) return defult;

        // Check types
        if(value instanceof Long) return (long)value;

        return defult;
    }

    private static Object getObjectForKey(NSDictionary dictionary, String key)
    {
        // containsKey is checked first, so a missing key and a null dictionary both yield null
        // without calling objectForKey.
        if(dictionary != null && dictionary.containsKey(key))
        {
            NSObject entry = dictionary.objectForKey(key);
            if(entry == null) return null;
            return entry.toJavaObject();
        }
        return null;
    }

    public static String getStringForKey(NSDictionary dictionary, String key)
    {
        return getStringForKey(dictionary, key, null);
    }

    public static String getStringForKey(NSDictionary dictionary, String key, String defult)
    {
        // Grab value first
        Object value = getObjectForKey(dictionary, key);
        if(value == null) return defult;

        // Check types
        if(value instanceof String) return (String)value;

        return defult;
    }
}
