/*
 * Forwards the internal info-window-close callback to OnInfoWindowCloseListener, wrapping the zzx
 * delegate in a new Marker so the listener sees the public Marker type rather than the delegate.
 */
package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.internal.zzae;
import com.google.android.gms.maps.model.Marker;

final class InfoWindowCloseBridge extends zzae {
    final GoogleMap.OnInfoWindowCloseListener listener;

    InfoWindowCloseBridge(GoogleMap googleMap, GoogleMap.OnInfoWindowCloseListener onInfoWindowCloseListener) {
        this.listener = onInfoWindowCloseListener;
    }

    @Override
    public final void zzb(zzx markerDelegate) {
        this.listener.onInfoWindowClose(new Marker(markerDelegate));
    }
}
