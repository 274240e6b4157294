/*
 * Reads and deletes data held by the market app through its content provider, using the
 * application context from CoreApp. Each query turns the returned cursor into JSON: getLoginData
 * and getProfileData fold every row into one object wrapped in a MarketDataHelper, while
 * getDownloads keeps one object per row. Failures are caught and logged, so callers get null, an
 * empty helper or 0 rather than an exception.
 */
package com.zenvira.whitenoise.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class MarketDataReader
{
    private static final String AUTHORITY = "com.zenvira.whitenoise.market.provider";
    public static final String TAG = "MarketData";

    private static Uri getContentUri(String path)
    {
        return Uri.parse(String.format("content://%s/%s", AUTHORITY, path));
    }

    public static List<JsonObject> getDownloads()
    {
        try
        {
            Context context = CoreApp.getApp();
            Uri request = getContentUri("downloads");
            Cursor result = context.getContentResolver().query(request, null, null, null, null);
            List<JsonObject> soundFiles = makeFileList(result);
            Utils.tryCloseHandle(result);
            return soundFiles;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to read market downloads: " + e.getMessage());
            // Null covers both a thrown exception and a provider that returned no cursor, so
            // callers must check for it before iterating.
            return null;
        }
    }

    public static MarketDataHelper getLoginData()
    {
        try
        {
            Context context = CoreApp.getApp();
            Uri request = getContentUri("data/login");
            Cursor result = context.getContentResolver().query(request, null, null, null, null);
            JsonObject dict = makeDictionary(result);
            Utils.tryCloseHandle(result);
            // A null cursor makes dict null, which withData turns into an empty helper, the same
            // result as the catch branch.
            return MarketDataHelper.withData(dict);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to read market data: " + e.getMessage());
            return MarketDataHelper.withData(null);
        }
    }

    public static MarketDataHelper getProfileData()
    {
        try
        {
            Context context = CoreApp.getApp();
            Uri request = getContentUri("data/profile");
            Cursor result = context.getContentResolver().query(request, null, null, null, null);
            JsonObject dict = makeDictionary(result);
            Utils.tryCloseHandle(result);
            return MarketDataHelper.withData(dict);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to read market data: " + e.getMessage());
            return MarketDataHelper.withData(null);
        }
    }



    private static JsonObject makeDictionary(Cursor result)
    {
        if(result == null) return null;

        JsonObject dict = new JsonObject();
        // All rows write into the same object, so if two rows have the same column name the later
        // row's value replaces the earlier one.
        while(result.moveToNext())
        {
            readColumns(result, dict);
        }

        return dict;
    }

    private static List<JsonObject> makeFileList(Cursor result)
    {
        if(result == null) return null;

        List<JsonObject> locations = new ArrayList<>();

        while(result.moveToNext())
        {
            JsonObject dict = new JsonObject();
            readColumns(result, dict);
            locations.add(dict);
        }

        return locations;
    }

    private static void readColumns(Cursor result, JsonObject dict)
    {
        if(result == null || dict == null) return;

        int cols = result.getColumnCount();
        for(int i = 0; i < cols; i++)
        {
            String name = result.getColumnName(i);

            // Columns are stored by the type the cursor reports for this row, so the same column
            // can arrive as different JSON types across rows.
            int type = result.getType(i);
            switch (type)
            {
                case Cursor.FIELD_TYPE_BLOB:
                    Log.w(TAG, "Unknown type in provider result: " + type);
                    break;
                // Reals are read with getFloat, so they keep only float precision.
                case Cursor.FIELD_TYPE_FLOAT:
                    dict.add(name, new JsonPrimitive(result.getFloat(i)));
                    break;
                // Integers are read as long, so values beyond the int range survive.
                case Cursor.FIELD_TYPE_INTEGER:
                    dict.add(name, new JsonPrimitive(result.getLong(i)));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    dict.add(name, new JsonPrimitive(result.getString(i)));
                    break;
                // Null columns reach this branch and are left out of the object, so a null value
                // looks the same as an absent column.
                default:
                    Log.w(TAG, "Unknown type in provider result: " + type);
                    break;
            }
        }
    }

    public static int deleteDownload(String guid)
    {
        try
        {
            Context context = CoreApp.getApp();
            Uri request = getContentUri("delete");
            // appendPath encodes the guid as one path segment under "delete".
            request = request.buildUpon()
                    .appendPath(guid)
                    .build();
            // Returns the provider's count of deleted rows; 0 is also what any exception produces,
            // so a failure and a missing guid look alike.
            return context.getContentResolver().delete(request, null, null);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to delete market download: " + e.getMessage());
        }

        return 0;
    }
}
