/*
 * Forwards the internal my-location-button callback to OnMyLocationButtonClickListener and returns
 * the listener's boolean to the map side unchanged, with no handling of listener exceptions.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzaw;

final class MyLocationButtonClickBridge extends zzaw {
    final GoogleMap.OnMyLocationButtonClickListener listener;

    MyLocationButtonClickBridge(GoogleMap googleMap, GoogleMap.OnMyLocationButtonClickListener onMyLocationButtonClickListener) {
        this.listener = onMyLocationButtonClickListener;
    }

    @Override
    public final boolean zzb() {
        return this.listener.onMyLocationButtonClick();
    }
}
