package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzag;
import com.google.android.gms.maps.internal.zzbh;
import com.google.android.gms.maps.model.Polyline;

final class PolylineClickBridge extends zzbh {
    final GoogleMap.OnPolylineClickListener listener;

    PolylineClickBridge(GoogleMap googleMap, GoogleMap.OnPolylineClickListener onPolylineClickListener) {
        this.listener = onPolylineClickListener;
    }

    @Override
    public final void zzb(zzag polylineDelegate) {
        this.listener.onPolylineClick(new Polyline(polylineDelegate));
    }
}
