/*
 * Declares a Binder interface with one exit call, plus the Stub and Proxy pair that carry it
 * between processes. A service extends Stub and implements exit. A client passes its IBinder to
 * asInterface, which returns the Stub itself inside the same process and otherwise a Proxy. The
 * Proxy turns the call into a transaction that onTransact decodes, and both sides check DESCRIPTOR
 * as the interface token.
 */
package com.zenvira.whitenoise.library;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WNSInterface extends IInterface {
    public static final String DESCRIPTOR = "com.zenvira.whitenoise.library.WNSInterface";

    public abstract class Stub extends Binder implements WNSInterface {
        static final int TRANSACTION_exit = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface in
            // asInterface find it for same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        public static WNSInterface asInterface(IBinder binder) {
            if (binder == null) {
                return (null);
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof WNSInterface) {
                return ((WNSInterface) iin);
            }
            return (new Proxy(binder));
        }

        public IBinder asBinder() {
            return (this);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range must carry the token; INTERFACE_TRANSACTION lies
            // outside it and is answered below without a check.
            if (code >= TRANSACTION_exit && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return (true);
            }
            switch (code) {
                case TRANSACTION_exit: {
                    this.exit();
                    reply.writeNoException();
                    return (true);
                }
            }
            return (super.onTransact(code, data, reply, flags));
        }

        private static class Proxy implements WNSInterface {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            
            public void exit() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous; readException then rethrows any
                    // exception the service wrote into the reply.
                    mRemote.transact(TRANSACTION_exit, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    /**
     * A no-op implementation whose asBinder is null, for use where a WNSInterface is needed but
     * nothing is bound.
     */
    class Default implements WNSInterface {
        public IBinder asBinder() {
            return (null);
        }

        public void exit() throws RemoteException {}
    }

    public void exit() throws RemoteException;

}
