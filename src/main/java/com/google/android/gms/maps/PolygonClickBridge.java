package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.maps.internal.zzbf;
import com.google.android.gms.maps.model.Polygon;

final class PolygonClickBridge extends zzbf {
    final GoogleMap.OnPolygonClickListener listener;

    PolygonClickBridge(GoogleMap googleMap, GoogleMap.OnPolygonClickListener onPolygonClickListener) {
        this.listener = onPolygonClickListener;
    }

    @Override
    public final void zzb(zzad polygonDelegate) {
        this.listener.onPolygonClick(new Polygon(polygonDelegate));
    }
}
