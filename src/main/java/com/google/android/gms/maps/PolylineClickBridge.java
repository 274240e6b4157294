/*
 * Turns the internal polyline-click callback into an OnPolylineClickListener call, wrapping the
 * zzad delegate in a new Polyline on every click, so wrappers from separate clicks are distinct
 * objects.
 */
package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.maps.internal.zzbg;
import com.google.android.gms.maps.model.Polyline;

final class PolylineClickBridge extends zzbg {
    final GoogleMap.OnPolylineClickListener listener;

    PolylineClickBridge(GoogleMap googleMap, GoogleMap.OnPolylineClickListener onPolylineClickListener) {
        this.listener = onPolylineClickListener;
    }

    @Override
    public final void zzb(zzad polylineDelegate) {
        this.listener.onPolylineClick(new Polyline(polylineDelegate));
    }
}
