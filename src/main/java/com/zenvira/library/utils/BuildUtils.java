/*
 * Reads static fields of the app's generated BuildConfig class by reflection, finding the class as
 * the context's package name plus ".BuildConfig". getBuildConfigObject does the lookup, and the
 * typed getters build on it. The typed getters return false or 0 when the field is missing or
 * holds another boxed type, so an Integer field read through getBuildConfigDouble gives 0.
 */
package com.zenvira.library.utils;

import android.content.Context;

import com.zenvira.library.Log;

import java.lang.reflect.Field;

public class BuildUtils {

    public static final String TAG = "BuildUtils";

    public static boolean getBuildConfigBool(Context context, String name) {

        Object obj = getBuildConfigObject(context, name);
        if(obj != null && obj instanceof Boolean) {
            return (boolean) obj;
        }

        return false;
    }

    public static double getBuildConfigDouble(Context context, String name) {

        Object obj = getBuildConfigObject(context, name);
        if(obj != null && obj instanceof Double) {
            return (double) obj;
        }

        return 0;
    }

    public static float getBuildConfigFloat(Context context, String name) {

        Object obj = getBuildConfigObject(context, name);
        if(obj != null && obj instanceof Float) {
            return (float) obj;
        }

        return 0;
    }

    public static int getBuildConfigInt(Context context, String name) {

        Object obj = getBuildConfigObject(context, name);
        if(obj != null && obj instanceof Integer) {
            return (int) obj;
        }

        return 0;
    }

    public static Object getBuildConfigObject(Context context, String name) {

        try {

            // Get BuildConfig reference
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = clazz.getDeclaredField(name);
            // A null receiver works only for static fields; an instance field throws, lands in the
            // catch and gives null.
            return field.get(null);

        } catch (Exception e) {
            Log.logException(TAG, "Failed to read property with name: " + name, e);
        }

        return null;
    }

    public static String getBuildConfigString(Context context, String name) {
        Object obj = getBuildConfigObject(context, name);
        // String.valueOf turns a missing field into the four-letter text "null", not a null
        // reference.
        return String.valueOf(obj);
    }
}
