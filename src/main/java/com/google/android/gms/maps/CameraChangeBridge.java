/*
 * Adapts the map's internal camera-change callback, zzb, to the app's OnCameraChangeListener,
 * handing the CameraPosition straight through with no copy or check.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzm;
import com.google.android.gms.maps.model.CameraPosition;

final class CameraChangeBridge extends zzm {
    final GoogleMap.OnCameraChangeListener listener;

    CameraChangeBridge(GoogleMap googleMap, GoogleMap.OnCameraChangeListener onCameraChangeListener) {
        this.listener = onCameraChangeListener;
    }

    @Override
    public final void zzb(CameraPosition cameraPosition) {
        this.listener.onCameraChange(cameraPosition);
    }
}
