package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.internal.zzbb;

final class MyLocationClickBridge extends zzbb {
    final GoogleMap.OnMyLocationClickListener listener;

    MyLocationClickBridge(GoogleMap googleMap, GoogleMap.OnMyLocationClickListener onMyLocationClickListener) {
        this.listener = onMyLocationClickListener;
    }

    @Override
    public final void zzb(Location location) {
        this.listener.onMyLocationClick(location);
    }
}
