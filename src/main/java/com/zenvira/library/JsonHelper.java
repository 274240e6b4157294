/*
 * Reads and writes org.json values without throwing: every getter catches failures and returns a
 * default, and every put logs the failure and stores nothing. The text, number and boolean getters
 * go through getStringFromJson, which gives the value as text or an empty string, and then parse
 * it. So a missing key, a null object or a non-numeric value becomes 0, 0L or false. Object
 * getters return null or a fresh empty JSONObject or JSONArray, depending on the method.
 */
package com.zenvira.library;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {

    public static final String TAG = "JsonHelper";

    
    /**
     * Skips elements that are not objects, so the list can be shorter than the array: [{...}, 5,
     * {...}] gives two entries and logs one error. A null array gives an empty list.
     */
    public static List<JSONObject> arrayToList(final JSONArray aArray) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        if (aArray == null) {
            return list;
        }

        for (int i = 0; i < aArray.length(); i++) {
            JSONObject object = getJSONObjectFromArray(aArray, i);
            if (object != null) {
                list.add(object);
            }
        }

        return list;
    }

    /**
     * Boolean.parseBoolean is true only for the text true in any letter case; a missing key reads
     * as an empty string and gives false.
     */
    public static boolean getBoolean(final JSONObject aSoundObject, final String aKey) {
        try {
            String string = getStringFromJson(aSoundObject, aKey);
            return Boolean.parseBoolean(string);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The value is read as text and then parsed, so 42 or the string 42 give 42, while 3.5, an
     * empty string or a missing key give 0; a caller cannot tell a stored 0 from a failure.
     */
    public static int getInt(final JSONObject aSoundObject, final String aKey) {
        try {
            String string = getStringFromJson(aSoundObject, aKey);
            return Integer.parseInt(string);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Takes the key before the object. A null object or a null or empty key gives a new empty
     * array without logging; a missing key or a non-array value logs an error and gives one too.
     */
    public static JSONArray getJSONArrayForKey(final String aKey, final JSONObject aObject) {
        try {
            if (aObject == null || aKey == null || aKey.length() == 0) {
                return new JSONArray();
            }

            return aObject.getJSONArray(aKey);
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve results array: " + e.getMessage());
            return new JSONArray();
        }
    }

    public static JSONArray getJSONArrayFromResults(final JSONObject aSoundObject) {
        return getJSONArrayForKey("Results", aSoundObject);
    }

    /**
     * Never returns null. When the key is missing, the fresh JSONObject is not attached to
     * aSoundObject, so puts into it do not reach the parent.
     */
    public static JSONObject getJSONObjectFrom(final JSONObject aSoundObject, final String aKey) {
        JSONObject obj = getObjectFromJSON(aSoundObject, aKey);
        if(obj == null)
            obj = new JSONObject();
        return obj;
    }

    /**
     * Returns null for a null array, an index out of range or an element that is not an object.
     */
    public static JSONObject getJSONObjectFromArray(JSONArray aArray, int aIndex) {
        try {
            if (aArray != null) {
                return aArray.getJSONObject(aIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get sound info from array: " + e.getMessage());
        }

        return null;
    }

    public static JSONObject getJSONObjectFromResult(final JSONObject aSoundObject) {
        return getJSONObjectFrom(aSoundObject, "Result");
    }

    /**
     * Returns the stored value as is; a null object or a missing key is logged and gives null.
     */
    public static Object getJavaObject(JSONObject aSoundObject, String aKey) {
        try {
            return aSoundObject.get(aKey);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read valid Object value: " + e.getMessage());
        }

        return null;
    }

    /**
     * Parses like getInt but into a long, so values past the int range still parse; failures give
     * 0.
     */
    public static long getLong(final JSONObject aSoundObject, final String aKey) {
        try {
            String string = getStringFromJson(aSoundObject, aKey);
            return Long.parseLong(string);
        } catch (Exception e) {
            return 0l;
        }
    }

    /**
     * Unlike getJSONObjectFromArray there is no null check; a null array is caught with the other
     * failures and gives null.
     */
    public static JSONObject getObjectFromArray(final JSONArray aArray, final int aIndex) {
        try {
            return aArray.getJSONObject(aIndex);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get object from array: " + e.getMessage());
            return null;
        }
    }

    public static JSONObject getObjectFromJSON(final JSONObject aSoundObject, final String aKey) {
        if (aSoundObject == null) {
            return null;
        }

        try {
            return aSoundObject.getJSONObject(aKey);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get object from json: " + e.getMessage());
        }

        return null;
    }

    public static String getString(final JSONObject aSoundObject, final String aKey) {
        return getStringFromJson(aSoundObject, aKey);
    }

    /**
     * Every text read goes through here; failures are silent and leave the result as the empty
     * string.
     */
    private static String getStringFromJson(final JSONObject aSoundObject, final String aKey) {
        String result = "";
        try {
            if (aSoundObject != null) {
                result = aSoundObject.getString(aKey);
            }
        } catch (Exception e) {
            // silent
        }

        return result;
    }

    /**
     * True only when the value reads as non-empty text, so a key holding an empty string counts as
     * absent.
     */
    public static boolean hasKey(final JSONObject aSoundObject, final String aKey) {
        boolean ret = false;
        try {
            String value = getStringFromJson(aSoundObject, aKey);
            ret = value != null && value.length() > 0;
        } catch (Exception e) {
            // silent
        }

        return ret;
    }

    /**
     * Copies each top-level key and overwrites keys that aTo already has; a failure on one key is
     * logged and the loop goes on to the next.
     */
    public static void putAll(final JSONObject aFrom, final JSONObject aTo) {
        if (aFrom != null && aTo != null) {
            // Put all attributes from source to target
            Iterator<String> keys = aFrom.keys();
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    Object object = aFrom.get(key);
                    aTo.put(key, object);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to add k,o to dictionary: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The put helpers share one pattern: a null aSoundObject or a rejected value is logged,
     * nothing is stored and the caller is not told.
     */
    public static void putBoolean(JSONObject aSoundObject, String aKey, boolean aValue) {
        try {
            aSoundObject.put(aKey, aValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putInt(JSONObject aSoundObject, String aKey, int aValue) {
        try {
            aSoundObject.put(aKey, aValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    /**
     * JSONObject.put rejects non-finite numbers, so a NaN or infinite Double passed here is logged
     * and not stored.
     */
    public static void putJavaObject(JSONObject aSoundObject, String aKey, Object aValue) {
        try {
            aSoundObject.put(aKey, aValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putLong(JSONObject aSoundObject, String aKey, long aValue) {
        try {
            aSoundObject.put(aKey, aValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putString(JSONObject aSoundObject, String aKey, String aValue) {
        try {
            aSoundObject.put(aKey, aValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }


}
