package com.zenvira.library.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.zenvira.library.Log;

import java.util.List;
import java.util.Locale;

/**
 * Encapsulates a class that can track a users location and progressively refresh it until a usable one is found.
 * This allows it to use a backup method if the main geocoder fails and return a location and address to be used.
 */
public class LocationTracker implements LocationListener
{
    public static final String TAG = "LocationTracker";
    /**
     * These are passed as minTime in ms and minDistance in meters to requestLocationUpdates. After
     * the first fix, an update needs both 1 s and 500 m of change.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 500; // 500 Meters
    private static final long MIN_TIME_BW_UPDATES = 1000; // 1 Second

    /**
     * Listener that another class can process the updated events to find the address and present to the user.*
     */
    public interface LocationUpdateListener
    {
        void onRefreshCompleted(Location location);

        void onLocationResolved(Address address);

        void onRefreshFailed();

        void onRefreshStarted();

        void onRefreshCancelled();
    }

    private Context mContext = null;
    private Address mAddress = null;
    private Location mLocation = null;
    private LocationManager mLocationManager = null;
    private LocationTracker.LocationUpdateListener mListener;

    // Update handler for grabbing Handler from looper thread.
    private Handler mUpdateHandler = new Handler();

    /**
     * Tries to resolve the address of a location and returns the address when possible.
     *
     * @param latitude Double value for the latitude of the location.
     * @param longitude Double value for the longitude of the location.
     */
    public void resolveLocation(double latitude, double longitude)
    {
        resolveLocation(latitude, longitude, true);
    }

    /**
     * Tries to resolve the address of a location and returns the address to the listener when possible.
     *
     * @param latitude Double value for the latitude of the location.
     * @param longitude Double value for the longitude of the location.
     * @param tryBackup If we should try to resolve the location with a backup method if the built in one fails.
     */
    public void resolveLocation(double latitude, double longitude, boolean tryBackup)
    {
        final double lat = latitude;
        final double lng = longitude;
        final boolean backup = tryBackup;

        // Lets try to refresh it. Use a thread so we don't block if network is failing or slow.
        Log.d(TAG, "Resolving location");
        notifyListener("started");
        // A new thread is started on each call. Overlapping calls write mAddress concurrently, and
        // a listener may see the address from a later lookup.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(refreshAddress(lat, lng, backup) == true)
                {
                    notifyListener("resolved");
                }
                else
                {
                    notifyListener("failed");
                }
            }
        }).start();
    }

    /**
     * Constructor for creating the object that can refresh a location. Just need to supply a context.
     * You can later call refreshLocation() to refresh the location and the update handler
     * will be called.
     *
     * @param ctx - Context to use for resolving the addresses. Use getApplicationContext.
     */
    public LocationTracker(Context ctx)
    {
        mContext = ctx.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Called by main thread to refresh the desired listener.
     */
    private void notifyListener(final String reason)
    {
        if(mListener == null)
            return;

        // Lets send back on the main thread.
        mUpdateHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(mListener == null)
                    return;

                // Matching mixes equalsIgnoreCase and equals. The reasons are only ever passed in
                // lower case, so both behave the same here.
                if(reason.equalsIgnoreCase("failed"))
                {
                    mListener.onRefreshFailed();
                }
                else if(reason.equals("resolved"))
                {
                    // This can be null when a geocoder answered successfully with no results, or
                    // when cancelRefresh ran first.
                    mListener.onLocationResolved(mAddress);
                }
                else if(reason.equals("completed"))
                {
                    mListener.onRefreshCompleted(mLocation);
                }
                else if(reason.equalsIgnoreCase("started"))
                {
                    mListener.onRefreshStarted();
                }
                else if(reason.equalsIgnoreCase("cancelled"))
                {
                    mListener.onRefreshCancelled();
                }
            }
        });
    }

    /**
     * May block while looking up the address since it does it in the same thread.
     * Looks up the address for the location, falling back to the backup geocoder if allowed.
     *
     * @return Returns true if the address lookup was a success, otherwise false.
     */
    private boolean refreshAddress(double lat, double lng, boolean backup)
    {
        // We should refresh it and use a backup method if the built in one fails.
        if(trySystemRefresh(lat, lng) == false)
        {
            if(backup == true)
            {
                // The backup is tried only when the system geocoder threw or is absent. A
                // successful empty result counts as success and skips the backup.
                return tryBackupRefresh(lat, lng);
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Helper method for trying to refresh the address using a backup Geocoder we provide to use Google's API.
     * @param lat Double value for latitude.
     * @param lng Double value for longitude.
     */
    private boolean tryBackupRefresh(double lat, double lng)
    {
        try
        {
            Log.d(TAG, "Attempting to resolve location with backup Geocoder");
            List<Address> addrs = BackupGeocoder.getStringFromLocation(lat, lng);
            // An empty list still returns true with mAddress set to null, so "resolved" can report
            // a null address.
            if(addrs.size() > 0)
            {
                // Lets grab it.
                mAddress = addrs.get(0);
            }
            else
            {
                // It is null
                mAddress = null;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to look up address using backup geocoder: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Helper method to try lookup a location using the builtin Geocoder that comes with Android.
     * @param lat Double value for latitude.
     * @param lng Double value for longitude.
     * @return Returns true if successfully returned, otherwise false.
     */
    private boolean trySystemRefresh(double lat, double lng)
    {
        if(Geocoder.isPresent() == false)
        {
            Log.e(TAG, "Failed to look up address for location: Geocoder is not present.");
            return false;
        }

        try
        {
            Log.d(TAG, "Attempting to resolve location with system Geocoder");
            Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
            // Asks for at most one result. This call may block on the network, which is why it
            // runs on the worker thread.
            List<Address> addrs = gcd.getFromLocation(lat, lng, 1);
            if(addrs.size() > 0)
            {
                // Got one. Lets grab it.
                mAddress = addrs.get(0);
            }
            else
            {
                mAddress = null;
            }
        }
        catch (Exception e)
        {
            // Failed to look up. :(
            Log.d(TAG, "Failed to look up address using system geocoder: " + e.getMessage());
            mAddress = null;
            return false;
        }

        return true;
    }

    /**
     * Call to cancel the refresh while it is in a progressive chain and it'll just halt calling of the
     * listeners.
     */
    public void cancelRefresh()
    {
        // "cancelled" is posted before the fields are cleared. By the time listeners run,
        // mLocation and mAddress are already null.
        notifyListener("cancelled");
        // A lookup already running on a resolve thread is not stopped. It can still set mAddress
        // and notify "resolved" or "failed" afterwards.
        mLocationManager.removeUpdates(this);
        mLocation = null;
        mAddress = null;
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // Lets see if we got enough.
        if(location.getAccuracy() <= 1000)
        {
            mLocation = location;
            notifyListener("completed");
            // One accepted fix ends tracking for both providers, because both were registered with
            // this same listener.
            mLocationManager.removeUpdates(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public void onProviderDisabled(String provider)
    {
        Log.d(TAG, "Provider Disabled: " + provider);
        // Disabling any provider cancels tracking, even when the other provider is still running.
        cancelRefresh(); // We cancel the refresh immediately.
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public void onProviderEnabled(String provider)
    {
        Log.d(TAG, "Provider Enabled: " + provider);
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        Log.d(TAG, "Status Changed. Provider=" + provider + " status=" + status + " extras=" + extras);
    }

    /**
     * Tries to refresh the location of the phone using either the network or
     * GPS providers. Once location is determined, the listener is notified.
     */
    public void refreshLocation()
    {
        try
        {
            // getting GPS status
            boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The listener is told "failed" here, since no provider can deliver a fix.
            if (gpsEnabled == false && networkEnabled == false)
            {
                // no network provider is enabled
                Log.d(TAG, "Failed to refresh location, no network provider enabled.");
                notifyListener("failed");
                return;
            }

            boolean listenerSet = false;
            if (networkEnabled == true)
            {
                // The network provider is requested first. With both providers enabled, this
                // tracker receives updates from both until one fix passes the accuracy check.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Log.d(TAG, "Network requesting location updates");
                listenerSet = true;
            }

            if (gpsEnabled == true)
            {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                Log.d(TAG, "GPS requesting location updates");
            }
            else if(listenerSet == false)
            {
                Log.d(TAG, "Failed to start location updates.");
                notifyListener("failed");
                return;
            }

            notifyListener("started");
        }
        catch(Exception e)
        {
            // Exceptions such as a SecurityException from missing location permission are
            // logged, and the listener is told the refresh failed.
            Log.e(TAG, "Exception refreshing location: " + e.getMessage());
            notifyListener("failed");
        }
    }

    public void setLocationUpdateListener(LocationUpdateListener listener)
    {
        mListener = listener;
    }
}
