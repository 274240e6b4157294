/*
 * Forwards the map's internal zzb callback to OnCameraMoveCanceledListener.onCameraMoveCanceled;
 * the bridge holds only the listener reference, which is fixed at construction.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzq;

final class CameraMoveCanceledBridge extends zzq {
    final GoogleMap.OnCameraMoveCanceledListener listener;

    CameraMoveCanceledBridge(GoogleMap googleMap, GoogleMap.OnCameraMoveCanceledListener onCameraMoveCanceledListener) {
        this.listener = onCameraMoveCanceledListener;
    }

    @Override
    public final void zzb() {
        this.listener.onCameraMoveCanceled();
    }
}
