/*
 * Forwards internal my-location updates to OnMyLocationChangeListener; the Location arrives inside
 * an IObjectWrapper and is unwrapped and cast before the listener is called.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.zzay;

final class MyLocationChangeBridge extends zzay {
    final GoogleMap.OnMyLocationChangeListener listener;

    MyLocationChangeBridge(GoogleMap googleMap, GoogleMap.OnMyLocationChangeListener onMyLocationChangeListener) {
        this.listener = onMyLocationChangeListener;
    }

    @Override
    public final void zzb(IObjectWrapper wrapper) {
        // The cast throws ClassCastException if the unwrapped object is not a Location.
        this.listener.onMyLocationChange((Location) ObjectWrapper.unwrap(wrapper));
    }
}
