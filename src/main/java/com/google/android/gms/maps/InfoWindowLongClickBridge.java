/*
 * Forwards the internal info-window long-click callback to OnInfoWindowLongClickListener, wrapping
 * the zzx delegate it receives in a new Marker each time, so the listener sees the public Marker
 * type.
 */
package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.internal.zzag;
import com.google.android.gms.maps.model.Marker;

final class InfoWindowLongClickBridge extends zzag {
    final GoogleMap.OnInfoWindowLongClickListener listener;

    InfoWindowLongClickBridge(GoogleMap googleMap, GoogleMap.OnInfoWindowLongClickListener onInfoWindowLongClickListener) {
        this.listener = onInfoWindowLongClickListener;
    }

    @Override
    public final void zzb(zzx markerDelegate) {
        this.listener.onInfoWindowLongClick(new Marker(markerDelegate));
    }
}
