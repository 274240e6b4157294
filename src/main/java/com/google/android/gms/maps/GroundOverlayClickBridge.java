/*
 * Turns the internal ground-overlay click callback into an OnGroundOverlayClickListener call.
 * Every zzb call builds a new GroundOverlay around the zzo delegate it receives, so wrappers from
 * separate clicks are distinct objects.
 */
package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzo;
import com.google.android.gms.maps.internal.zzy;
import com.google.android.gms.maps.model.GroundOverlay;

final class GroundOverlayClickBridge extends zzy {
    final GoogleMap.OnGroundOverlayClickListener listener;

    GroundOverlayClickBridge(GoogleMap googleMap, GoogleMap.OnGroundOverlayClickListener onGroundOverlayClickListener) {
        this.listener = onGroundOverlayClickListener;
    }

    @Override
    public final void zzb(zzo groundOverlayDelegate) {
        this.listener.onGroundOverlayClick(new GroundOverlay(groundOverlayDelegate));
    }
}
