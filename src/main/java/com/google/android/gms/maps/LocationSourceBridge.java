/*
 * Connects the map's internal location-source calls to the app's LocationSource. activate wraps
 * the map's zzaj delegate in a new LocationChangedBridge and hands it to the source, and
 * deactivate is passed straight through.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.internal.zzj;

final class LocationSourceBridge extends zzj {
    final LocationSource source;

    LocationSourceBridge(GoogleMap googleMap, LocationSource locationSource) {
        this.source = locationSource;
    }

    @Override
    public final void activate(zzaj delegate) {
        this.source.activate(new LocationChangedBridge(this, delegate));
    }

    @Override
    public final void deactivate() {
        this.source.deactivate();
    }
}
