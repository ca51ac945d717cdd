// Stand-in for the vendor AIDL interface com.virtualmetrix.perfman.IProfileManager (VMX power
// engine service, not published): lists profiled apps and changes one app's power mode.
package com.virtualmetrix.perfman;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IProfileManager extends IInterface {

    List<ApplicationProfile> fetchProfiledApplications() throws RemoteException;

    boolean changeProfilePowerMode(ApplicationProfile profile, ApplicationProfile.PowerMode mode)
            throws RemoteException;

    abstract class Stub extends Binder implements IProfileManager {
        private static final String DESCRIPTOR = "com.virtualmetrix.perfman.IProfileManager";
        static final int TRANSACTION_fetch = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_change = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProfileManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IProfileManager) {
                return (IProfileManager) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_fetch:
                    data.enforceInterface(DESCRIPTOR);
                    List<ApplicationProfile> list = fetchProfiledApplications();
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                case TRANSACTION_change:
                    data.enforceInterface(DESCRIPTOR);
                    ApplicationProfile p = ApplicationProfile.CREATOR.createFromParcel(data);
                    boolean r = changeProfilePowerMode(p, ApplicationProfile.PowerMode.values()[data.readInt()]);
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IProfileManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List<ApplicationProfile> fetchProfiledApplications() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_fetch, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(ApplicationProfile.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean changeProfilePowerMode(ApplicationProfile profile, ApplicationProfile.PowerMode mode)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    profile.writeToParcel(data, 0);
                    data.writeInt(mode.ordinal());
                    mRemote.transact(TRANSACTION_change, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
