/*
 * Forwards internal marker clicks to OnMarkerClickListener, wrapping the zzx delegate in a new
 * Marker; the listener's boolean result is returned to the map side unchanged.
 */
package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.internal.zzas;
import com.google.android.gms.maps.model.Marker;

final class MarkerClickBridge extends zzas {
    final GoogleMap.OnMarkerClickListener listener;

    MarkerClickBridge(GoogleMap googleMap, GoogleMap.OnMarkerClickListener onMarkerClickListener) {
        this.listener = onMarkerClickListener;
    }

    @Override
    public final boolean zzb(zzx markerDelegate) {
        return this.listener.onMarkerClick(new Marker(markerDelegate));
    }
}
