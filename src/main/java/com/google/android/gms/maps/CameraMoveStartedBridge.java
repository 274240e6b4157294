/*
 * Forwards the map's internal zzb callback to OnCameraMoveStartedListener, passing the integer
 * reason code through unchanged; the bridge neither checks nor translates its value.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzu;

final class CameraMoveStartedBridge extends zzu {
    final GoogleMap.OnCameraMoveStartedListener listener;

    CameraMoveStartedBridge(GoogleMap googleMap, GoogleMap.OnCameraMoveStartedListener onCameraMoveStartedListener) {
        this.listener = onCameraMoveStartedListener;
    }

    @Override
    public final void zzb(int i) {
        this.listener.onCameraMoveStarted(i);
    }
}
