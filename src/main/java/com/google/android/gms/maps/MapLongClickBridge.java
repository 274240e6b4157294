/*
 * Forwards the internal map long-click callback to OnMapLongClickListener, passing the pressed
 * LatLng unchanged; any exception from the listener propagates out of zzb.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzao;
import com.google.android.gms.maps.model.LatLng;

final class MapLongClickBridge extends zzao {
    final GoogleMap.OnMapLongClickListener listener;

    MapLongClickBridge(GoogleMap googleMap, GoogleMap.OnMapLongClickListener onMapLongClickListener) {
        this.listener = onMapLongClickListener;
    }

    @Override
    public final void zzb(LatLng latLng) {
        this.listener.onMapLongClick(latLng);
    }
}
