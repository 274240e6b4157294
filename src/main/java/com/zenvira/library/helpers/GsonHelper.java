/*
 * Static helpers around Gson's JsonObject tree that read, write, copy, merge and convert JSON,
 * logging errors instead of throwing them. The typed getters find the element through
 * getJsonElementForKey, and the numeric ones accept either a JSON number or a numeric string. They
 * return the caller's default when the key is missing, the element is not a primitive, or
 * conversion fails. The parse helpers return null on failure, and toString returns an empty
 * string. Conversion to org.json goes through a JSON text round trip, and conversion back parses
 * each value separately.
 */
package com.zenvira.library.helpers;

import android.text.TextUtils;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import org.json.JSONObject;

public class GsonHelper {

    public static final String TAG = "GsonHelper";

    public static void clear(JsonObject json) {
        if(json == null) return;

        // Removing through the iterator keeps the loop from failing on a changed
        // key set.
        Iterator<String> iterator = json.keySet().iterator();
        while(iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    public static boolean containsKey(JsonObject json, String key) {
        if(json == null) return false;
        return json.has(key);
    }

    public static JSONObject convertGsonObject(JsonObject json) {
        try {
            Gson gson = new GsonBuilder().create();
            String jsonString = gson.toJson(json);
            // Gson writes the tree as text and org.json parses it again; on any failure an empty
            // JSONObject is returned, not null.
            return new JSONObject(jsonString);
        } catch (Exception e) {
            Log.e(TAG, "Failed to convert gson to JSONObject: "+e.getMessage());
        }
        return new JSONObject();
    }

    public static JsonObject convertJSONObject(JSONObject jsonObject) {
        JsonObject json = new JsonObject();
        if(jsonObject == null) return json;

        Iterator<String> keys = jsonObject.keys();
        JsonElement parsedValue;
        JsonParser parser = new JsonParser();
        while(keys.hasNext()) {
            // The try covers one key at a time, so a value that fails to convert is logged and
            // skipped while the rest are still copied.
            try {
                String nextKey = keys.next();
                Object nextValue = jsonObject.get(nextKey);
                if (nextValue != null) {
                    // Strings are wrapped directly so their text is not parsed again; the string
                    // "42" stays a string instead of becoming a number.
                    if (nextValue instanceof String) {
                        parsedValue = new JsonPrimitive((String)nextValue);
                    } else {
                        // Numbers, booleans and nested JSONObject or JSONArray values are turned
                        // back into JSON text and parsed leniently, so nested structures become
                        // nested Gson elements in one step.
                        String nextValueString = nextValue.toString().trim();
                        JsonReader reader = new JsonReader(new StringReader(nextValueString));
                        reader.setLenient(true);
                        parsedValue = parser.parse(reader);
                        Utils.tryCloseHandle(reader);
                    }

                    if (parsedValue != null) {
                        json.add(nextKey, parsedValue);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to copy value: "+e.getMessage());
            }
        }
        return json;
    }

    public static JsonObject fromStream(InputStream inputStream) {
        JsonObject json = null;
        JsonReader reader = null;
        try {
            Gson gson = new GsonBuilder().create();
            reader = gson.newJsonReader(new InputStreamReader(inputStream));
            json = gson.fromJson(reader, JsonObject.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read json from stream: "+e.getMessage());
        }

        // The reader is closed on both the success path and the failure path; json stays null if
        // parsing failed.
        Utils.tryCloseHandle(reader);

        return json;
    }

    public static JsonObject fromString(String jsonString) {
        try {
            Gson gson = new GsonBuilder().create();
            // Returns null for malformed text, for text whose top level is not an object, and for
            // a null string.
            return gson.fromJson(jsonString, JsonObject.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse json string: "+e.getMessage());
        }
        return null;
    }

    public static void copy(JsonObject srcJson, JsonObject destJson) {
        if(srcJson == null || destJson == null) return;

        Set<Map.Entry<String, JsonElement>> entrySet = srcJson.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet){
            // deepCopy keeps later edits to destJson's values from reaching srcJson, and a key
            // already in destJson is overwritten.
            destJson.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    public static JsonObject merge(JsonObject originJson, JsonObject newJson) {

        // Entries from newJson win: a missing key is added and a differing value is replaced.
        // Merging {a:1,b:2} with {b:3,c:4} gives {a:1,b:3,c:4}. originJson is changed in place and
        // returned, and unlike copy the added values are shared with newJson, not deep-copied.
        if(newJson == null) return originJson;

        Set<Map.Entry<String, JsonElement>> entrySet = newJson.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet){
            if(!originJson.has(entry.getKey())) {
                originJson.add(entry.getKey(), entry.getValue());
            } else {
                JsonElement origin = originJson.get(entry.getKey());
                JsonElement newJ = entry.getValue();
                if(!origin.equals(newJ)) {
                    originJson.remove(entry.getKey());
                    originJson.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return originJson;
    }

    public static Object getAsObject(JsonElement element) {

        // The empty string is the result for null, JSON null, arrays and anything that throws; an
        // object comes back as its compact JSON text.
        Object result = "";
        if(element == null) return result;

        try {
            if(element.isJsonPrimitive()) {
                JsonPrimitive prim = element.getAsJsonPrimitive();
                if (prim.isBoolean()) {
                    result = prim.getAsBoolean();
                } else if (prim.isNumber()) {
                    result = prim.getAsNumber();
                } else {
                    result = prim.getAsString();
                }
            } else if(element.isJsonObject()) {
                JsonObject json = element.getAsJsonObject();
                result = toString(json);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to convert element to string: "+e.getMessage());
        }

        return result;
    }

    public static boolean getBoolForKey(JsonObject json, String key, boolean def) {

        JsonElement element = getJsonElementForKey(json, key);
        boolean result = def;
        if(element != null && element.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = element.getAsJsonPrimitive();
                if (prim.isJsonNull()) {
                    result = def;
                } else if (prim.isBoolean()) {
                    result = prim.getAsBoolean();
                } else if (prim.isNumber()) {
                    // A number counts as true when its int value is at least 1. So 1 and 2 give
                    // true, while 0, -1 and 0.5 (truncated to 0) give false.
                    result = prim.getAsInt() >= 1;
                } else if (prim.isString()) {
                    // Boolean.parseBoolean is true only for "true" in any letter case, so "1" or
                    // "yes" give false.
                    result = Boolean.parseBoolean(prim.getAsString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: "+key+" as boolean: "+e.getMessage());
            }
        }

        return result;
    }

    public static double getDoubleForKey(JsonObject json, String key, double def) {

        JsonElement element = getJsonElementForKey(json, key);
        double result = def;
        if(element != null && element.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = element.getAsJsonPrimitive();
                if (prim.isJsonNull()) {
                    result = def;
                } else if (prim.isNumber()) {
                    result = prim.getAsDouble();
                } else if (prim.isString()) {
                    // A numeric string such as "2.5" is parsed. A non-numeric one throws, which is
                    // logged, and def is kept.
                    result = Double.parseDouble(prim.getAsString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: "+key+" as double: "+e.getMessage());
            }
        }

        return result;
    }

    public static float getFloatForKey(JsonObject json, String key, float def) {

        JsonElement element = getJsonElementForKey(json, key);
        float result = def;
        if(element != null && element.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = element.getAsJsonPrimitive();
                if (prim.isJsonNull()) {
                    result = def;
                } else if (prim.isNumber()) {
                    result = prim.getAsFloat();
                } else if (prim.isString()) {
                    result = Float.parseFloat(prim.getAsString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: "+key+" as float: "+e.getMessage());
            }
        }

        return result;
    }

    public static int getIntForKey(JsonObject json, String key, int def) {

        JsonElement element = getJsonElementForKey(json, key);
        int result = def;
        if(element != null && element.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = element.getAsJsonPrimitive();
                if (prim.isJsonNull()) {
                    result = def;
                } else if (prim.isNumber()) {
                    // getAsInt truncates a fractional number, so 3.9 gives 3.
                    result = prim.getAsInt();
                } else if (prim.isString()) {
                    // Integer.parseInt rejects text such as "3.0" or values out of int range, and
                    // def is then kept.
                    result = Integer.parseInt(prim.getAsString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: "+key+" as int: "+e.getMessage());
            }
        }

        return result;
    }

    /**
     * Returns null, not an empty array, when the key is missing or holds another type.
     */
    public static JsonArray getJsonArrayForKey(JsonObject json, String key) {
        JsonElement element = getJsonElementForKey(json, key);
        if(element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        return null;
    }

    public static JsonElement getJsonElementForKey(JsonObject json, String key) {
        // A key present with JSON null returns JsonNull, not null. JsonNull is not a primitive, so
        // the typed getters answer it with their default.
        if(json != null && json.has(key)) {
            return json.get(key);
        }
        return null;
    }

    public static JsonObject getJsonObjectForKey(JsonObject json, String key) {
        JsonElement element = getJsonElementForKey(json, key);
        if(element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        return null;
    }

    public static long getLongForKey(JsonObject json, String key, long def) {

        JsonElement element = getJsonElementForKey(json, key);
        long result = def;
        if(element != null && element.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = element.getAsJsonPrimitive();
                if (prim.isJsonNull()) {
                    result = def;
                } else if (prim.isNumber()) {
                    result = prim.getAsLong();
                } else if (prim.isString()) {
                    result = Long.parseLong(prim.getAsString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: "+key+" as long: "+e.getMessage());
            }
        }

        return result;
    }

    public static String getStringForKey(JsonObject json, String key) {
        return getStringForKey(json, key, null);
    }

    public static String getStringForKey(JsonObject json, String key, String def) {

        JsonElement element = getJsonElementForKey(json, key);
        String result = def;
        if(element != null && element.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = element.getAsJsonPrimitive();
                if (prim.isJsonNull()) {
                    result = def;
                } else if (prim.isString()) {
                    // Numbers and booleans are not turned into text here, so reading {"n":5} as a
                    // string gives def.
                    result = prim.getAsString();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: "+key+" as string: "+e.getMessage());
            }
        }

        return result;
    }

    public static String getStringFromArray(JsonArray array, int index, String def) {
        String result = def;
        // An index at or past array.size() returns def.
        if(array != null && index < array.size()) {
            JsonElement element = array.get(index);
            if(element != null && element.isJsonPrimitive()) {
                // Unlike getStringForKey, getAsString also turns a number or boolean into its
                // text; JSON null is not a primitive and gives def.
                result = element.getAsString();
            }
        }
        return result;
    }

    public static JsonArray arrayFromString(String jsonString) {
        try {
            Gson gson = new GsonBuilder().create();
            // Returns null when the text is malformed, its top level is not an array, or the
            // string is null.
            return gson.fromJson(jsonString, JsonArray.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse json string: "+e.getMessage());
        }
        return null;
    }

    public static void set(JsonObject json, String key, long value) {
        // A null object or a null or empty key is ignored, and an existing value under the key is
        // replaced.
        if(json == null || TextUtils.isEmpty(key)) return;

        json.add(key, new JsonPrimitive(value));
    }

    public static void set(JsonObject json, String key, String value) {
        if(json == null || TextUtils.isEmpty(key)) return;

        json.add(key, new JsonPrimitive(value));
    }

    public static void set(JsonObject json, String key, boolean value) {
        if(json == null || TextUtils.isEmpty(key)) return;

        json.add(key, new JsonPrimitive(value));
    }

    public static String toString(JsonObject json) {
        return toString(json, false);
    }

    public static String toString(JsonObject json, boolean prettyPrint) {
        // A null object gives an empty string, the same result as a failed conversion.
        if(json == null) return "";

        try {
            GsonBuilder builder = new GsonBuilder();
            if(prettyPrint) {
                // Pretty printing adds line breaks and indentation.
                builder.setPrettyPrinting();
            }
            Gson gson = builder.create();
            return gson.toJson(json);
        } catch (Exception e) {
            Log.e(TAG, "Error converting to JSON string: "+e.getMessage());
        }

        return "";
    }
}
