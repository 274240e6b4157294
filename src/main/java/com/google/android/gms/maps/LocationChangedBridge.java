/*
 * Runs in the opposite direction from the listener bridges: the app's LocationSource calls
 * onLocationChanged, and this class pushes each Location into the map through zzaj.zzd.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.model.RuntimeRemoteException;

final class LocationChangedBridge implements LocationSource.OnLocationChangedListener {
    final zzaj delegate;

    LocationChangedBridge(LocationSourceBridge locationSourceBridge, zzaj delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onLocationChanged(Location location) {
        try {
            this.delegate.zzd(location);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
