/*
 * Declares a Binder interface for a battery-management alarm service, plus a server-side Stub that
 * turns incoming transactions into calls on it. Codes 1 to 3 carry alarm create, destroy and
 * trigger notifications with no return value. Code 4 asks for a package's whitelist status as an
 * int, and code 5 asks for a permission result as a boolean. Each handled code first checks the
 * interface descriptor, then reads its arguments in a fixed order that the sending side must
 * match. It then calls the abstract method and writes a no-exception header before any result.
 */
package android.service.batterymanage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILenovoAlarmManagerService extends IInterface {
    boolean checkAlarmPermissin(String packageName, int uid) throws RemoteException;

    int isPkgInWhiteList(String packageName) throws RemoteException;

    void notifyAlarmCreate(String packageName, int uid, long windowLength, int repeatInterval) throws RemoteException;

    void notifyAlarmDestory(String packageName, int uid, int repeatInterval) throws RemoteException;

    void notifyAlarmTriger(String packageName, int uid, int type, int flags, long windowLength) throws RemoteException;

    public static abstract class Stub extends Binder implements ILenovoAlarmManagerService {

        public Stub() {
            super();
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process, so they skip parceling.
            attachInterface(this, "android.service.batterymanage.ILenovoAlarmManagerService");
        }
        
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws a SecurityException if the parcel's interface token is not this
                    // descriptor, before any argument is read.
                    data.enforceInterface("android.service.batterymanage.ILenovoAlarmManagerService");
                    String packageName = data.readString();
                    int uid = data.readInt();
                    // The window length is read as a long and the repeat interval as an int;
                    // reading either with another width would shift every later field.
                    long windowLength = data.readLong();
                    int repeatInterval = data.readInt();
                    notifyAlarmCreate(packageName, uid, windowLength, repeatInterval);
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("android.service.batterymanage.ILenovoAlarmManagerService");
                    String packageName2 = data.readString();
                    int uid2 = data.readInt();
                    int repeatInterval2 = data.readInt();
                    notifyAlarmDestory(packageName2, uid2, repeatInterval2);
                    reply.writeNoException();
                    break;
                case 3:
                    data.enforceInterface("android.service.batterymanage.ILenovoAlarmManagerService");
                    String packageName3 = data.readString();
                    int uid3 = data.readInt();
                    int type = data.readInt();
                    int flags2 = data.readInt();
                    long windowLength2 = data.readLong();
                    notifyAlarmTriger(packageName3, uid3, type, flags2, windowLength2);
                    reply.writeNoException();
                    break;
                case 4:
                    data.enforceInterface("android.service.batterymanage.ILenovoAlarmManagerService");
                    int _result = isPkgInWhiteList(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                case 5:
                    data.enforceInterface("android.service.batterymanage.ILenovoAlarmManagerService");
                    // Java evaluates arguments left to right, so the package name is read before
                    // the uid, matching the order the caller writes them.
                    boolean _result2 = checkAlarmPermissin(data.readString(), data.readInt());
                    reply.writeNoException();
                    // The boolean is sent as an int: 1 for true, 0 for false.
                    reply.writeInt(_result2 ? 1 : 0);
                    break;
                // This is the framework's interface-descriptor query. It is answered with the
                // descriptor string alone, with no interface check and no exception header.
                case 1598968902:
                    reply.writeString("android.service.batterymanage.ILenovoAlarmManagerService");
                    break;
                default:
                    // Any other code goes to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }
    }
}
