/*
 * Forwards internal point-of-interest clicks to OnPoiClickListener, passing the PointOfInterest
 * object through exactly as received, with no wrapping or copy.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzbc;
import com.google.android.gms.maps.model.PointOfInterest;

final class PoiClickBridge extends zzbc {
    final GoogleMap.OnPoiClickListener listener;

    PoiClickBridge(GoogleMap googleMap, GoogleMap.OnPoiClickListener onPoiClickListener) {
        this.listener = onPoiClickListener;
    }

    @Override
    public final void zzb(PointOfInterest pointOfInterest) {
        this.listener.onPoiClick(pointOfInterest);
    }
}
