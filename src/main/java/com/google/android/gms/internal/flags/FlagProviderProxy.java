/*
 * Client side of a Binder interface. Subclasses get a request Parcel from newInterfaceParcel,
 * which writes the interface token before anything else, and append their arguments after it. They
 * then pass it to transactAndReadException when a reply is needed or to transactVoid when it is
 * not. Both transact methods recycle the request Parcel, so a caller must not use it after the
 * call. The reply returned by transactAndReadException belongs to the caller, who must recycle it.
 */
package com.google.android.gms.internal.flags;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class FlagProviderProxy implements IInterface {
    private final IBinder binder;

    protected final Parcel newInterfaceParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.interfaceDescriptor);
        return obtain;
    }

    protected final Parcel transactAndReadException(int i, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(i, parcel, reply, 0);
            // readException rethrows any exception the remote side recorded in the reply. A
            // RuntimeException from it or from transact recycles the reply before propagating, and
            // the finally block recycles the request in every case.
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    protected final void transactVoid(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            // Always sends transaction code 1; the code argument is not used.
            this.binder.transact(1, parcel, obtain, 0);
            // Unlike transactAndReadException, both Parcels are recycled here, so no reply is
            // handed back to the caller.
            obtain.readException();
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }

    private final String interfaceDescriptor;

    protected FlagProviderProxy(IBinder iBinder, String str) {
        this.binder = iBinder;
        // The descriptor argument is ignored; this proxy always talks to IFlagProvider.
        this.interfaceDescriptor = "com.google.android.gms.flags.IFlagProvider";
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
