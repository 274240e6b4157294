package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzax;

final class MyLocationButtonClickBridge extends zzax {
    final GoogleMap.OnMyLocationButtonClickListener listener;

    MyLocationButtonClickBridge(GoogleMap googleMap, GoogleMap.OnMyLocationButtonClickListener onMyLocationButtonClickListener) {
        this.listener = onMyLocationButtonClickListener;
    }

    @Override
    public final boolean zzb() {
        return this.listener.onMyLocationButtonClick();
    }
}
