package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzaa;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.model.Marker;

final class MarkerClickBridge extends zzat {
    final GoogleMap.OnMarkerClickListener listener;

    MarkerClickBridge(GoogleMap googleMap, GoogleMap.OnMarkerClickListener onMarkerClickListener) {
        this.listener = onMarkerClickListener;
    }

    @Override
    public final boolean zzb(zzaa markerDelegate) {
        return this.listener.onMarkerClick(new Marker(markerDelegate));
    }
}
