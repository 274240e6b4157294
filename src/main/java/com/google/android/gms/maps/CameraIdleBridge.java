/*
 * Forwards the map's internal idle callback, zzb, to the app's OnCameraIdleListener; any exception
 * the listener throws propagates to the caller of zzb.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzo;

final class CameraIdleBridge extends zzo {
    final GoogleMap.OnCameraIdleListener listener;

    CameraIdleBridge(GoogleMap googleMap, GoogleMap.OnCameraIdleListener onCameraIdleListener) {
        this.listener = onCameraIdleListener;
    }

    @Override
    public final void zzb() {
        this.listener.onCameraIdle();
    }
}
