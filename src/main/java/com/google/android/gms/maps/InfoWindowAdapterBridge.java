/*
 * Lets the map ask the app's InfoWindowAdapter for views. Each method wraps the zzx delegate in a
 * new Marker, calls the adapter, and returns the resulting view inside an ObjectWrapper so it can
 * cross the IObjectWrapper boundary.
 */
package com.google.android.gms.maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.internal.zzh;
import com.google.android.gms.maps.model.Marker;

final class InfoWindowAdapterBridge extends zzh {
    final GoogleMap.InfoWindowAdapter adapter;

    InfoWindowAdapterBridge(GoogleMap googleMap, GoogleMap.InfoWindowAdapter infoWindowAdapter) {
        this.adapter = infoWindowAdapter;
    }

    @Override
    public final IObjectWrapper zzb(zzx markerDelegate) {
        // zzb asks the adapter for the contents only, and zzc asks for the whole window; whatever
        // the adapter returns, null included, goes to ObjectWrapper.wrap unchanged.
        return ObjectWrapper.wrap(this.adapter.getInfoContents(new Marker(markerDelegate)));
    }

    @Override
    public final IObjectWrapper zzc(zzx markerDelegate) {
        return ObjectWrapper.wrap(this.adapter.getInfoWindow(new Marker(markerDelegate)));
    }
}
