/*
 * Maps the two internal callbacks onto the app's CancelableCallback: zzb reports cancellation
 * through onCancel, and zzc reports completion through onFinish.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.zzc;

final class CancelableCallbackBridge extends zzc {
    private final GoogleMap.CancelableCallback callback;

    CancelableCallbackBridge(GoogleMap.CancelableCallback cb) {
        this.callback = cb;
    }

    @Override
    public final void zzb() {
        this.callback.onCancel();
    }

    @Override
    public final void zzc() {
        this.callback.onFinish();
    }
}
