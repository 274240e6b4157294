/*
 * Tracks Cast route discovery and selection through the media router, and runs a remote display
 * service for the selected device. init must run first, to build the route selector and get the
 * router; startDiscovery and stopDiscovery then add or remove this object as the router callback.
 * Selecting a route records the device, starts the remote display service and listens for local
 * REFRESH_VIEWS broadcasts. Starting the service needs the notification intent that
 * registerNotificationIntent must have supplied. Once the service reports its creation, that
 * moment and each later broadcast push the engine's active scene to it. Unselecting a route, or a
 * session end or error, tears this state down.
 */
package com.zenvira.whitenoise.library.helpers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.CastRemoteService;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/**
 *
 * This helper class encapsulates the logic required to manage the Cast routes/devices and to manage the
 * remote display service callbacks.
 */

public class GoogleCastHelper extends MediaRouter.Callback implements CastRemoteDisplayLocalService.Callbacks
{
    public static final String TAG = "GoogleCastHelper";

    /**
     * Single process-wide instance, created lazily by sharedInstance.
     */
    private static GoogleCastHelper mCastHelper;

    private Context mAppContext;
    /**
     * Cast receiver app id; it stays empty until init stores the caller's id.
     */
    private String mAppId = "";

    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    /**
     * Non-null only while registered for local broadcasts, so a second registration attempt is
     * skipped.
     */
    private EngineReceiver mEngineReceiver;
    private MediaRouteButton mCastButton;

    /**
     * Activity intent opened from the remote display notification; while it is null,
     * startRemoteDisplay only logs an error.
     */
    private Intent mNotificationIntent;

    /**
     * Set in onServiceCreated and cleared by stopRemoteDisplay; together with mSelectedDevice it
     * decides isConnectedOrConnectingCast.
     */
    private CastRemoteService mRemoteService;
    private CastDevice mSelectedDevice;

    /**
     * Synchronized so concurrent first calls build only one instance; later calls ignore their
     * context argument.
     */
    public static synchronized GoogleCastHelper sharedInstance(Context context)
    {
        if (mCastHelper == null)
            mCastHelper = new GoogleCastHelper(context);

        return mCastHelper;
    }

    private GoogleCastHelper(Context context)
    {
        // Keeps the application context so the long-lived singleton does not hold on to an
        // activity.
        mAppContext = context.getApplicationContext();
    }

    /**
     * Listens on the local broadcast manager; on REFRESH_VIEWS, while a remote service exists, it
     * sends the engine's active scene to that service.
     */
    private class EngineReceiver extends BroadcastReceiver
    {
        public static final String TAG = "EngineReceiver";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action == null)
                return;

            if (action.equalsIgnoreCase("REFRESH_VIEWS") && getRemoteService(GoogleCastHelper.this) != null)
            {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
                SoundScene scene = engine.getActiveScene();

                getRemoteService(GoogleCastHelper.this).updateSceneIfNeeded(scene);
            }
        }
    }

    public void registerCastButton(MediaRouteButton castButton)
    {
    }

    private void refreshMediaButton()
    {
    }

    /**
     * Runs on route unselection: it stops listening for refresh broadcasts, stops the service,
     * then drops the device.
     */
    private void shutdown()
    {
        unregisterEngineReceiver();
        stopRemoteDisplay();

        mSelectedDevice = null;
    }

    private void startRemoteDisplay()
    {
        if (mNotificationIntent != null)
        {
            // Clear-top plus single-top bring an existing activity instance forward instead of
            // stacking a new one when the notification is tapped.
            mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntentCompat.getActivity(mAppContext, 1, mNotificationIntent, 0);

            CastRemoteDisplayLocalService.NotificationSettings settings = new CastRemoteDisplayLocalService.NotificationSettings.Builder()
                    .setNotificationPendingIntent(pending).build();

            // Passes this object as the callbacks, so onServiceCreated later receives the started
            // service instance.
            CastRemoteDisplayLocalService.startService(mAppContext,
                    CastRemoteService.class,
                    mAppId,
                    mSelectedDevice,
                    settings,
                    this);
        }
        else
        {
            Log.e(TAG, "Failed to start remote display: Need to register a notification intent using registerNotificationIntent method.");
        }
    }

    private void stopRemoteDisplay()
    {
        // Clearing both fields makes isConnectedOrConnectingCast return false at once, without
        // waiting for any callback.
        CastRemoteDisplayLocalService.stopService();

        mRemoteService = null;
        mSelectedDevice = null;
    }

    private void unregisterEngineReceiver()
    {
        if (mEngineReceiver != null)
        {
            LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(mEngineReceiver);
            mEngineReceiver = null;
        }
    }

    private void registerEngineReceiver()
    {
        if (mEngineReceiver != null)
            return;

        mEngineReceiver = new EngineReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_VIEWS");

        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(mEngineReceiver, filter);
    }

    /**
     * True only once a device is selected and the service has been created; a selected route whose
     * service is still starting reads as false.
     */
    public boolean isConnectedOrConnectingCast()
    {
        return mSelectedDevice != null && mRemoteService != null;
    }

    public boolean isRouteAvailable()
    {
        // Ignoring the default route means only routes other than the device's own default output
        // count as available.
        return mMediaRouter != null && mMediaRouteSelector != null && mMediaRouter.isRouteAvailable(mMediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
    }

    /**
     * Must run before discovery; until then mMediaRouter is null, so startDiscovery and
     * stopDiscovery return early and isRouteAvailable returns false.
     */
    public void init(String chromecastAppId)
    {
        mAppId = chromecastAppId;

        // Register a media router selector
        String routeCategory = CastMediaControlIntent.categoryForCast(mAppId);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(routeCategory)
                .build();

        mMediaRouter = MediaRouter.getInstance(mAppContext);

        Log.d(TAG, "Registered for chrome cast category: " + routeCategory);
    }

    public void registerNotificationIntent(Intent intent)
    {
        mNotificationIntent = intent;
    }

    public void startDiscovery()
    {
        if (mMediaRouter == null)
            return;

        Log.d(TAG, "Starting cast discovery");

        int flags = 0;
        // Asks the router to actively discover routes while this callback is registered.
        flags |= MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY;

        mMediaRouter.addCallback(mMediaRouteSelector, this, flags);
    }

    public void stopDiscovery()
    {
        if (mMediaRouter == null)
            return;

        Log.d(TAG, "Stopping cast discovery.");
        mMediaRouter.removeCallback(this);
    }
    /*
    MediaRouter.Callback Methods
    */
    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route)
    {
        super.onRouteAdded(router, route);

        Log.d(TAG, "Route added.");
        refreshMediaButton();
    }


    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route)
    {
        super.onRouteChanged(router, route);

        refreshMediaButton();
    }

    @Override
    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route)
    {
        super.onRoutePresentationDisplayChanged(router, route);

        Log.d(TAG, "Media session presentation display changed.");
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route)
    {
        super.onRouteRemoved(router, route);

        Log.d(TAG, "Route removed.");
        refreshMediaButton();
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route)
    {
        // The device is read from the route's extras and must be set before startRemoteDisplay
        // hands it to the service.
        mSelectedDevice = CastDevice.getFromBundle(route.getExtras());

        Log.d(TAG, "MediaSession selected audio route with id: " + route.getId());

        startRemoteDisplay();
        registerEngineReceiver();
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route)
    {
        // Does not call the superclass; it stops the receiver and the service, and clears the
        // device.
        shutdown();
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route)
    {
        super.onRouteVolumeChanged(router, route);

        Log.d(TAG, "Route volume changed: " + route.getVolume());
    }

    /*
    CastRemoteDisplayLocalService.Callbacks method.
     */

    @Override
    public void onRemoteDisplayMuteStateChanged(boolean muted)
    {
        Log.d(TAG, "Remote Display Session Muted: " + muted);
    }

    @Override
    public void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service)
    {
        Log.d(TAG, "Remote Display Session ended.");
        // Session end and errors only stop the service and clear its fields; the broadcast
        // receiver stays registered until the route is unselected.
        stopRemoteDisplay();
    }

    @Override
    public void onRemoteDisplaySessionError(Status status)
    {
        Log.d(TAG, "Remote Display Session Error: " + status);
        stopRemoteDisplay();
    }

    @Override
    public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service)
    {
        Log.d(TAG, "Remote Display Session Started");
    }

    @Override
    public void onServiceCreated(CastRemoteDisplayLocalService service)
    {
        Log.d(TAG, "Remote Service Created");

        // The cast holds because startRemoteDisplay starts CastRemoteService.class.
        mRemoteService = (CastRemoteService) service;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mAppContext);
        SoundScene scene = engine.getActiveScene();

        // Pushes the current scene when the service is created, so the remote display does not
        // wait for the next broadcast.
        mRemoteService.updateSceneIfNeeded(scene);
    }

    /**
     * Static accessor used by the inner receiver to read the current service, which is null when
     * no service is running.
     */
    static CastRemoteService getRemoteService(GoogleCastHelper helper)
    {
        return helper.mRemoteService;
    }
}
