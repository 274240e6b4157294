/*
 * Forwards the internal map-loaded callback, zzb, to OnMapLoadedCallback.onMapLoaded; it passes no
 * data and adds no handling around the call.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzam;

final class MapLoadedBridge extends zzam {
    final GoogleMap.OnMapLoadedCallback callback;

    MapLoadedBridge(GoogleMap googleMap, GoogleMap.OnMapLoadedCallback onMapLoadedCallback) {
        this.callback = onMapLoadedCallback;
    }

    @Override
    public final void zzb() {
        this.callback.onMapLoaded();
    }
}
