/*
 * Delivers the ready map to OnMapReadyCallback: zzb wraps the IGoogleMapDelegate it receives in a
 * new GoogleMap, so each zzb call yields a separate GoogleMap wrapper for the app.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzaq;

final class MapReadyBridge extends zzaq {
    final OnMapReadyCallback callback;

    MapReadyBridge(MapDelegateHolder holder, OnMapReadyCallback onMapReadyCallback) {
        this.callback = onMapReadyCallback;
    }

    @Override
    public final void zzb(IGoogleMapDelegate iGoogleMapDelegate) {
        this.callback.onMapReady(new GoogleMap(iGoogleMapDelegate));
    }
}
