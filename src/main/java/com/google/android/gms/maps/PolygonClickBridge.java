/*
 * Turns the internal polygon-click callback into an OnPolygonClickListener call, wrapping the zzaa
 * delegate in a new Polygon on every click, so wrappers from separate clicks are distinct objects.
 */
package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzaa;
import com.google.android.gms.maps.internal.zzbe;
import com.google.android.gms.maps.model.Polygon;

final class PolygonClickBridge extends zzbe {
    final GoogleMap.OnPolygonClickListener listener;

    PolygonClickBridge(GoogleMap googleMap, GoogleMap.OnPolygonClickListener onPolygonClickListener) {
        this.listener = onPolygonClickListener;
    }

    @Override
    public final void zzb(zzaa polygonDelegate) {
        this.listener.onPolygonClick(new Polygon(polygonDelegate));
    }
}
