/*
 * Carries two calls to the daemon's wrapper. asInterface returns the local object in the same
 * process or a Proxy around a remote binder. The Proxy sends a request holding only the interface
 * token, and the Stub checks that token and calls the implementation. destroy returns nothing and
 * getPid returns one int; their codes, FIRST_CALL_TRANSACTION and the next one, must match on both
 * sides.
 */
package com.lenovo.powercenter.classicmode.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the root daemon's service wrapper, registered in ServiceManager as
 * "com.lenovo.powercenter.ClassicServiceWrapper" (written in the form the AIDL tool generates).
 * ClassicServiceWrapper is its implementation inside the daemon process.
 */
public interface ClassicModeServiceWrapper extends IInterface {

    /** Drops the daemon's service proxies and ends the daemon process. */
    void destroy() throws RemoteException;

    /**
     * Returns the pid the implementation reports, sent back as one int after the no-exception
     * marker.
     */
    int getPid() throws RemoteException;

    abstract class Stub extends Binder implements ClassicModeServiceWrapper {
        /**
         * Token written by the proxy and checked on each call; also the key for the local-object
         * lookup in asInterface.
         */
        static final String DESCRIPTOR = "com.lenovo.powercenter.classicmode.service.ClassicModeServiceWrapper";
        static final int TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getPid = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Lets queryLocalInterface return this object, so in-process callers bypass Parcels.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a local object is returned directly, and any other binder is wrapped in
         * a Proxy.
         */
        public static ClassicModeServiceWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ClassicModeServiceWrapper) {
                return (ClassicModeServiceWrapper) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each case checks the token itself; unknown codes fall through to Binder's default
            // handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_destroy:
                    data.enforceInterface(DESCRIPTOR);
                    destroy();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPid:
                    data.enforceInterface(DESCRIPTOR);
                    int pid = getPid();
                    reply.writeNoException();
                    // Written after writeNoException, the order in which the proxy reads the
                    // exception header and then the int.
                    reply.writeInt(pid);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ClassicModeServiceWrapper {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void destroy() throws RemoteException {
                // The 0 that transact returns for destroy is discarded.
                transact(TRANSACTION_destroy);
            }

            @Override
            public int getPid() throws RemoteException {
                return transact(TRANSACTION_getPid);
            }

            /** Sends a call without arguments; the int result of getPid, else 0. */
            private int transact(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Both parcels are recycled in finally even if transact or readException throws.
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    // readInt runs only for getPid, because destroy's reply holds only the
                    // exception header.
                    return code == TRANSACTION_getPid ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
