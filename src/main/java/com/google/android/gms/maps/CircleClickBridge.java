/*
 * Turns the map's internal circle-click callback into an OnCircleClickListener call, wrapping the
 * zzl delegate in a new Circle on every click, so wrappers from separate clicks are distinct
 * objects.
 */
package com.google.android.gms.maps;

import com.google.android.gms.internal.maps.zzl;
import com.google.android.gms.maps.internal.zzw;
import com.google.android.gms.maps.model.Circle;

final class CircleClickBridge extends zzw {
    final GoogleMap.OnCircleClickListener listener;

    CircleClickBridge(GoogleMap googleMap, GoogleMap.OnCircleClickListener onCircleClickListener) {
        this.listener = onCircleClickListener;
    }

    @Override
    public final void zzb(zzl circleDelegate) {
        this.listener.onCircleClick(new Circle(circleDelegate));
    }
}
