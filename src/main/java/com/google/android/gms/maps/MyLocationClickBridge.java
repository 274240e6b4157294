/*
 * Forwards internal my-location clicks to OnMyLocationClickListener; unlike
 * MyLocationChangeBridge, it receives the Location directly rather than inside an IObjectWrapper.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.internal.zzba;

final class MyLocationClickBridge extends zzba {
    final GoogleMap.OnMyLocationClickListener listener;

    MyLocationClickBridge(GoogleMap googleMap, GoogleMap.OnMyLocationClickListener onMyLocationClickListener) {
        this.listener = onMyLocationClickListener;
    }

    @Override
    public final void zzb(Location location) {
        this.listener.onMyLocationClick(location);
    }
}
