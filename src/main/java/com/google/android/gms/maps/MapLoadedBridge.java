package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzan;

final class MapLoadedBridge extends zzan {
    final GoogleMap.OnMapLoadedCallback callback;

    MapLoadedBridge(GoogleMap googleMap, GoogleMap.OnMapLoadedCallback onMapLoadedCallback) {
        this.callback = onMapLoadedCallback;
    }

    @Override
    public final void zzb() {
        this.callback.onMapLoaded();
    }
}
