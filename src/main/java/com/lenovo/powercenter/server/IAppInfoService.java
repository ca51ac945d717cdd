/*
 * Declares a Binder interface through which another process reads three strings: the freeze white
 * list, battery info and an app consumption ranking. Stub is the receiving side: a subclass
 * implements the three getters, and onTransact routes each incoming code to one of them. Clients
 * must use the same descriptor and transaction codes.
 */
package com.lenovo.powercenter.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppInfoService extends IInterface {
    public abstract static class Stub extends Binder implements IAppInfoService {
        public Stub() {
            // attachInterface lets queryLocalInterface return this object directly to callers in
            // the same process, skipping parceling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query without an interface check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getFreezeAppWhiteList: {
                    // enforceInterface throws SecurityException if the caller's token differs;
                    // writeNoException must come before the string because the client reads the
                    // exception header first.
                    data.enforceInterface(DESCRIPTOR);
                    String list_json = getFreezeAppWhiteList();
                    reply.writeNoException();
                    reply.writeString(list_json);
                    return true;
                }
                case TRANSACTION_getBatteryInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String list_json = getBatteryInfo();
                    reply.writeNoException();
                    reply.writeString(list_json);
                    return true;
                }
                case TRANSACTION_getAppConsumptionRankList: {
                    data.enforceInterface(DESCRIPTOR);
                    String list_json = getAppConsumptionRankList();
                    reply.writeNoException();
                    reply.writeString(list_json);
                    return true;
                }
                default: {
                    // Other codes go to Binder, which handles the standard system transactions and
                    // returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    public String getAppConsumptionRankList() throws RemoteException;

    public String getBatteryInfo() throws RemoteException;

    public String getFreezeAppWhiteList() throws RemoteException;

    public static final String DESCRIPTOR = "com.lenovo.powercenter.server.IAppInfoService";
    /**
     * The codes are fixed offsets from FIRST_CALL_TRANSACTION (0 white list, 1 battery info, 2
     * ranking); a client using other numbers reaches the wrong method.
     */
    static final int TRANSACTION_getAppConsumptionRankList = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getBatteryInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getFreezeAppWhiteList = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
