/*
 * Declares eight calls and carries them across processes. A client gets a ClassicModeService from
 * asInterface, whose Proxy writes the interface token and the arguments into a Parcel and
 * transacts. The daemon's Stub subclass receives them in onTransact, checks the token, reads the
 * arguments in the same order and calls its own implementation. Calls are matched by transaction
 * code, FIRST_CALL_TRANSACTION plus 0 to 7, so the codes, Proxy's write order and onTransact's
 * read order must stay in step on both sides.
 */
package com.lenovo.powercenter.classicmode.service;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the root daemon's classic phone service, registered in ServiceManager as
 * "com.lenovo.powercenter.ClassicPhoneService" (written in the form the AIDL tool generates). The
 * daemon does the work that needs system rights: preferred home, package and task control, status
 * bar. Where no daemon is registered ServiceManager gives null and callers take their own
 * "service missing" path.
 */
public interface ClassicModeService extends IInterface {

    /** Saves the filter as the preferred activity for home among the given set. */
    void setPreferredHomeFilter(IntentFilter filter, int match, ComponentName[] set,
            ComponentName activity) throws RemoteException;

    /** Clears the preferred activities of the package. */
    void stopPackage(String packageName) throws RemoteException;

    /** Removes up to maxNum recent tasks. */
    void clearBackgroundTasks(int maxNum) throws RemoteException;

    /** Runs cmd + package for each package (a null list: the packages recorded under tag). */
    boolean runPackageCommand(List<String> packages, String cmd, String tag) throws RemoteException;

    /**
     * Sends taskId and then flags as two ints; the Stub reads them back in that order.
     */
    void killTaskById(int taskId, int flags) throws RemoteException;

    /** Sets whether the status bar is usable (false while classic mode runs, true on leaving). */
    void setClassicModeEnabled(boolean enabled) throws RemoteException;

    /** Passes the path of the package database to the daemon. */
    void removePath(String path) throws RemoteException;

    /**
     * Takes no arguments and returns nothing; the Stub reaches it through the default branch of
     * its switch.
     */
    void stopService() throws RemoteException;

    /**
     * Base for the daemon-side implementation: subclasses supply the eight methods, and remote
     * calls arrive in onTransact on a binder thread.
     */
    abstract class Stub extends Binder implements ClassicModeService {
        /**
         * Written first into every request by Proxy.start, checked by enforceInterface in
         * onTransact and used for the local lookup, so both processes must use this exact string.
         */
        static final String DESCRIPTOR = "com.lenovo.powercenter.classicmode.service.ClassicModeService";
        /**
         * The codes are consecutive, and onTransact claims every code from
         * setPreferredHomeFilter's to stopService's. A new call needs a code inside that range or
         * a wider range check.
         */
        static final int TRANSACTION_setPreferredHomeFilter = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopPackage = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_clearBackgroundTasks = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_runPackageCommand = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_killTaskById = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setClassicModeEnabled = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_removePath = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_stopService = IBinder.FIRST_CALL_TRANSACTION + 7;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface return it, so a caller
         * in the same process gets the object itself rather than a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out. An object in this process is returned as is, and calls go
         * straight to it. A remote binder is wrapped in a Proxy, and its descriptor is checked
         * only when a call arrives.
         */
        public static ClassicModeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ClassicModeService) {
                return (ClassicModeService) local;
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
            // Answers the descriptor query before the token check, because that request carries no
            // token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 8 (FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 7) go to
            // Binder's default handling.
            if (code < TRANSACTION_setPreferredHomeFilter || code > TRANSACTION_stopService) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the request's token is not DESCRIPTOR, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setPreferredHomeFilter:
                    // A leading int marks whether a parcelable follows (non-zero) or the value is
                    // null, matching Proxy.writeOptional.
                    IntentFilter filter = data.readInt() != 0
                            ? IntentFilter.CREATOR.createFromParcel(data) : null;
                    int match = data.readInt();
                    // Reads what writeTypedArray wrote, length first, so a null array on the
                    // sending side arrives as null.
                    ComponentName[] set = data.createTypedArray(ComponentName.CREATOR);
                    ComponentName activity = data.readInt() != 0
                            ? ComponentName.CREATOR.createFromParcel(data) : null;
                    setPreferredHomeFilter(filter, match, set, activity);
                    reply.writeNoException();
                    break;
                case TRANSACTION_stopPackage:
                    stopPackage(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_clearBackgroundTasks:
                    clearBackgroundTasks(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_runPackageCommand:
                    // Java evaluates arguments left to right, so the list, cmd and tag are read in
                    // the order Proxy wrote them.
                    boolean result = runPackageCommand(data.createStringArrayList(),
                            data.readString(), data.readString());
                    reply.writeNoException();
                    // The boolean travels as an int after the no-exception marker, the order in
                    // which Proxy.call reads it.
                    reply.writeInt(result ? 1 : 0);
                    break;
                case TRANSACTION_killTaskById:
                    // Left-to-right evaluation reads taskId before flags.
                    killTaskById(data.readInt(), data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_setClassicModeEnabled:
                    setClassicModeEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case TRANSACTION_removePath:
                    removePath(data.readString());
                    reply.writeNoException();
                    break;
                // Only TRANSACTION_stopService can reach here, because the range check above
                // turned away every code outside the eight.
                default:
                    stopService();
                    reply.writeNoException();
                    break;
            }
            return true;
        }

        /**
         * Client side: each method builds a request with start, appends its arguments and passes
         * it to call, which then owns and recycles the Parcel.
         */
        private static class Proxy implements ClassicModeService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call; only runPackageCommand has a result to read (after the exception check). */
            private boolean call(int code, Parcel data) throws RemoteException {
                // Both parcels are recycled in finally even when transact or readException throws,
                // so a caller must not touch data after call.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of the no-exception
                    // marker.
                    reply.readException();
                    // The && keeps readInt from running for the seven calls whose reply holds only
                    // the exception header. They get false, which their void callers drop.
                    return code == TRANSACTION_runPackageCommand && reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Every request begins with the interface token that the Stub's enforceInterface
             * expects to find first.
             */
            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Writes 1 followed by the object, or just 0 for null: the shape the Stub reads with
             * its readInt() != 0 test.
             */
            private static void writeOptional(Parcel data, android.os.Parcelable value) {
                if (value != null) {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public void setPreferredHomeFilter(IntentFilter filter, int match, ComponentName[] set,
                    ComponentName activity) throws RemoteException {
                Parcel data = start();
                writeOptional(data, filter);
                data.writeInt(match);
                // The order filter, match, set, activity must match the reads in onTransact.
                data.writeTypedArray(set, 0);
                writeOptional(data, activity);
                call(TRANSACTION_setPreferredHomeFilter, data);
            }

            @Override
            public void stopPackage(String packageName) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                call(TRANSACTION_stopPackage, data);
            }

            @Override
            public void clearBackgroundTasks(int maxNum) throws RemoteException {
                Parcel data = start();
                data.writeInt(maxNum);
                call(TRANSACTION_clearBackgroundTasks, data);
            }

            @Override
            public boolean runPackageCommand(List<String> packages, String cmd, String tag)
                    throws RemoteException {
                Parcel data = start();
                // A null list is written so that createStringArrayList yields null on the far
                // side, which the interface takes as "the packages recorded under tag".
                data.writeStringList(packages);
                data.writeString(cmd);
                data.writeString(tag);
                return call(TRANSACTION_runPackageCommand, data);
            }

            @Override
            public void killTaskById(int taskId, int flags) throws RemoteException {
                Parcel data = start();
                data.writeInt(taskId);
                data.writeInt(flags);
                call(TRANSACTION_killTaskById, data);
            }

            @Override
            public void setClassicModeEnabled(boolean enabled) throws RemoteException {
                Parcel data = start();
                // true becomes 1 and false 0; the Stub treats any non-zero int as true.
                data.writeInt(enabled ? 1 : 0);
                call(TRANSACTION_setClassicModeEnabled, data);
            }

            @Override
            public void removePath(String path) throws RemoteException {
                Parcel data = start();
                data.writeString(path);
                call(TRANSACTION_removePath, data);
            }

            @Override
            public void stopService() throws RemoteException {
                // The request holds only the interface token.
                call(TRANSACTION_stopService, start());
            }
        }
    }
}
