/*
 * Forwards the internal map-click callback to OnMapClickListener, passing the clicked LatLng
 * unchanged; any exception from the listener propagates out of zzb.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzak;
import com.google.android.gms.maps.model.LatLng;

final class MapClickBridge extends zzak {
    final GoogleMap.OnMapClickListener listener;

    MapClickBridge(GoogleMap googleMap, GoogleMap.OnMapClickListener onMapClickListener) {
        this.listener = onMapClickListener;
    }

    @Override
    public final void zzb(LatLng latLng) {
        this.listener.onMapClick(latLng);
    }
}
