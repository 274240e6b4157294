/*
 * Delivers map snapshots to SnapshotReadyCallback through two entry points. zzb takes a Bitmap
 * directly, while zzc takes it inside an IObjectWrapper and unwraps and casts it. Both paths end
 * in the same onSnapshotReady call.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.zzbt;

final class SnapshotReadyBridge extends zzbt {
    final GoogleMap.SnapshotReadyCallback callback;

    SnapshotReadyBridge(GoogleMap googleMap, GoogleMap.SnapshotReadyCallback snapshotReadyCallback) {
        this.callback = snapshotReadyCallback;
    }

    @Override
    public final void zzb(Bitmap bitmap) {
        this.callback.onSnapshotReady(bitmap);
    }

    @Override
    public final void zzc(IObjectWrapper wrapper) {
        // The cast throws ClassCastException if the unwrapped object is not a Bitmap.
        this.callback.onSnapshotReady((Bitmap) ObjectWrapper.unwrap(wrapper));
    }
}
