/*
 * Reverse-geocodes a latitude and longitude through the public Google Maps geocoding web service,
 * as a static helper with no shared state. The single method builds the request URL, reads the
 * whole response body with Apache HttpClient, parses it as JSON and maps each result into an
 * android.location.Address holding locality, admin area, country and coordinates. Network and
 * parsing failures reach the caller as IOException or JSONException, while a status other than OK
 * yields an empty list.
 */
package com.zenvira.library.location;

import android.location.Address;

import com.zenvira.library.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a helper method for using a backup GeoCoder strategy, if the system-based one fails.
 * This accesses Google's geocoding API to use the reverse geocoding.
 */
public class BackupGeocoder
{
    public static final String TAG = "BackupGeocoder";

    /**
     * Determines the address for the given latitude and longitude
     * by fetching the data directly from Google's servers.
     *
     * @param latitude Double value for latitude.
     * @param longitude Double value for the longitude.
     * @return List of Address values that were found for the lat/lng.
     * @throws IOException
     * @throws JSONException
     */
    public static List<Address> getStringFromLocation(double latitude, double longitude) throws IOException, JSONException
    {
        // The default locale's toString form, such as en_US, is passed as the language parameter
        // of the request.
        String locale = Locale.getDefault().toString();
        // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals, so a
        // latitude of 51.5 becomes 51.500000 in the URL.
        String address = String.format(Locale.ENGLISH,
                "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=" + locale,
                latitude, longitude);

        Log.d(TAG, "Attempting to resolve location using: " + address);
        HttpGet httpGet = new HttpGet(address);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try
        {
            // An IOException thrown by execute propagates to the caller after the outer finally
            // has shut the connection manager down.
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            try
            {
                // The body is decoded as UTF-8 whatever charset the response headers declare.
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                int value;
                // The response is decoded as UTF-8 and read one character at a time.
                while((value = reader.read()) != -1)
                {
                    stringBuilder.append((char) value);
                }
            }
            finally
            {
                // The stream is closed before the connection manager is shut down in the outer
                // finally, even when reading fails.
                stream.close();
            }
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }

        JSONObject jsonObject;
        jsonObject = new JSONObject();
        // Throws JSONException when the body is not a JSON object, for example an HTML error page.
        jsonObject = new JSONObject(stringBuilder.toString());

        List<Address> retList = new ArrayList<>();

        // Any other status, such as ZERO_RESULTS, skips parsing and returns an empty list, while a
        // missing status key throws JSONException.
        if("OK".equalsIgnoreCase(jsonObject.getString("status")))
        {
            JSONArray results = jsonObject.getJSONArray("results");
            for(int i = 0; i < results.length(); i++)
            {
                JSONObject result = results.getJSONObject(i);
                // One Address is built per result, kept in response order, and fields whose
                // component type never appears are left unset.
                Address addr = new Address(Locale.getDefault());
                JSONArray addressComponents = result.getJSONArray("address_components");
                for(int ii = 0; ii < addressComponents.length(); ii++)
                {
                    JSONObject compObj = addressComponents.getJSONObject(ii);
                    JSONArray type = compObj.getJSONArray("types");
                    int j = 0;
                    String typeStr;
                    // Every type of a component is checked, so a later component with the same
                    // type overwrites the value an earlier one set.
                    for (; j < type.length(); j++)
                    {
                        typeStr = type.getString(j);
                        if (typeStr.equals("locality"))
                        {
                            addr.setLocality(compObj.getString("long_name"));
                        }
                        else if (typeStr.equals("administrative_area_level_1"))
                        {
                            addr.setAdminArea(compObj.getString("long_name"));
                        }
                        else if (typeStr.equals("country"))
                        {
                            addr.setCountryName(compObj.getString("long_name"));
                        }
                    }
                }

                // Coordinates are taken from the result's geometry.location rather than the
                // requested latitude and longitude, and a missing key throws JSONException.
                addr.setLatitude(result.getJSONObject("geometry").getJSONObject(
                        "location").getDouble("lat"));
                addr.setLongitude(result.getJSONObject("geometry").getJSONObject(
                        "location").getDouble("lng"));
                retList.add(addr);
            }
        }

        Log.d(TAG, "Returning address list of size: " + retList.size());
        return retList;
    }
}
