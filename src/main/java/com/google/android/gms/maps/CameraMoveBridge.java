/*
 * Forwards the map's internal camera-move callback, zzb, to OnCameraMoveListener.onCameraMove,
 * passing no arguments and adding no handling of listener exceptions.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzs;

final class CameraMoveBridge extends zzs {
    final GoogleMap.OnCameraMoveListener listener;

    CameraMoveBridge(GoogleMap googleMap, GoogleMap.OnCameraMoveListener onCameraMoveListener) {
        this.listener = onCameraMoveListener;
    }

    @Override
    public final void zzb() {
        this.listener.onCameraMove();
    }
}
