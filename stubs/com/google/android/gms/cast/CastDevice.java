// Stand-in for Google Cast SDK com.google.android.gms.cast.CastDevice. No cast device is ever found on
// the network. A test may add one with the hook addTestDevice(...): it publishes a MediaRouter route
// (real androidx mediarouter) carrying the cast category of the given receiver app id, whose extras
// hold the CastDevice that getFromBundle returns (its receiver answers CastRemoteDisplayLocalService);
// removeTestDevices(...) withdraws them.
package com.google.android.gms.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.util.HashSet;
import java.util.Set;

public class CastDevice implements Parcelable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private static TestRouteProvider testProvider;
    private static final Set<String> testDeviceIds = new HashSet<>();

    private final String deviceId;
    private final String friendlyName;

    private CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) return null;
        extras.setClassLoader(CastDevice.class.getClassLoader());
        return extras.getParcelable(EXTRA_CAST_DEVICE);
    }

    public void putInBundle(Bundle bundle) {
        if (bundle != null) bundle.putParcelable(EXTRA_CAST_DEVICE, this);
    }

    public String getDeviceId() { return deviceId; }

    /**
     * Test hook (never called by the app): makes a cast device for the receiver app applicationId
     * visible to MediaRouter. Call on the main thread.
     */
    public static CastDevice addTestDevice(Context context, String applicationId, String deviceId, String friendlyName) {
        CastDevice device = new CastDevice(deviceId, friendlyName);
        testDeviceIds.add(deviceId);
        MediaRouter router = MediaRouter.getInstance(context);
        // All test routes share one provider, registered with MediaRouter on the first call and
        // kept until removeTestDevices.
        if (testProvider == null) {
            testProvider = new TestRouteProvider(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            router.addProvider(testProvider);
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(CastMediaControlIntent.categoryForCast(applicationId));
        Bundle extras = new Bundle();
        device.putInBundle(extras);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(deviceId, friendlyName)
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setExtras(extras)
                .build();
        // Each call copies the published descriptor and appends the new route, so earlier test
        // routes stay visible.
        MediaRouteProviderDescriptor current = testProvider.getDescriptor();
        MediaRouteProviderDescriptor.Builder builder = current == null
                ? new MediaRouteProviderDescriptor.Builder() : new MediaRouteProviderDescriptor.Builder(current);
        testProvider.setDescriptor(builder.addRoute(route).build());
        return device;
    }

    /** Test hook (never called by the app): withdraws every device added by addTestDevice. */
    public static void removeTestDevices(Context context) {
        testDeviceIds.clear();
        if (testProvider != null) {
            // Dropping the provider withdraws all of its routes at once, and a later addTestDevice
            // registers a new one.
            MediaRouter.getInstance(context).removeProvider(testProvider);
            testProvider = null;
        }
    }

    /** True for a device added by addTestDevice (and not yet removed): only its receiver answers. */
    static boolean isTestDevice(CastDevice device) {
        // Matching is by id, so a copy read back from a route's extras also counts.
        return device != null && testDeviceIds.contains(device.deviceId);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(friendlyName);
    }

    public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel in) { return new CastDevice(in.readString(), in.readString()); }

        @Override
        public CastDevice[] newArray(int size) { return new CastDevice[size]; }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof CastDevice && String.valueOf(deviceId).equals(String.valueOf(((CastDevice) o).deviceId));
    }

    @Override
    public int hashCode() { return String.valueOf(deviceId).hashCode(); }

    @Override
    public String toString() { return "\"" + friendlyName + "\" (" + deviceId + ")"; }

    private static final class TestRouteProvider extends MediaRouteProvider {
        TestRouteProvider(Context context) {
            super(context);
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {};
        }
    }
}
