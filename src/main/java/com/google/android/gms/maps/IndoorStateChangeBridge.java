/*
 * Splits the map's two internal indoor callbacks onto OnIndoorStateChangeListener. zzb carries no
 * data and calls onIndoorBuildingFocused, while zzc receives a zzr delegate, wraps it in a new
 * IndoorBuilding and passes that to onIndoorLevelActivated.
 */
package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzr;
import com.google.android.gms.maps.internal.zzaa;
import com.google.android.gms.maps.model.IndoorBuilding;

final class IndoorStateChangeBridge extends zzaa {
    final GoogleMap.OnIndoorStateChangeListener listener;

    IndoorStateChangeBridge(GoogleMap googleMap, GoogleMap.OnIndoorStateChangeListener onIndoorStateChangeListener) {
        this.listener = onIndoorStateChangeListener;
    }

    @Override
    public final void zzb() {
        this.listener.onIndoorBuildingFocused();
    }

    @Override
    public final void zzc(zzr indoorBuildingDelegate) {
        this.listener.onIndoorLevelActivated(new IndoorBuilding(indoorBuildingDelegate));
    }
}
