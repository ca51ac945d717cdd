/*
 * Looks up two named system services through ServiceManager, caches their interfaces in static
 * fields, and also implements the wrapper service itself. Each getter returns the cached
 * interface, or else does the lookup and registers a death recipient on the binder. If no binder
 * is found the getter returns null, and the next call tries again. When either binder dies, all
 * caches are cleared, the remote phone service is asked to destroy, and a root helper is run to
 * start the service again.
 */
package com.lenovo.powercenter.classicmode.service;

import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.lenovo.powercenter.root.RootTools;

public class ServiceWrapper extends IServiceWrapper.Stub {
    private static IClassicPhoneService mClassicPhoneService = null;
    private static IServiceWrapper mIWrapperService = null;

    private static IBinder mIServiceBinder = null;
    private static IBinder mIWrapperBinder = null;

    public synchronized static IClassicPhoneService getServiceInstance() {
        if (mClassicPhoneService != null) {
            return mClassicPhoneService;
        }
        // The lookup assigns mClassicPhoneService itself as well as returning it.
        mClassicPhoneService = initNativeLedroidService();
        return mClassicPhoneService;
    }

    public synchronized static IServiceWrapper getServiceWrapperInstance() {
        if (mIWrapperService != null) {
            return mIWrapperService;
        }

        mIWrapperBinder = ServiceManager.getService("com.lenovo.powercenter.ClassicServiceWrapper");
        Log.d("ClassicServiceWraper", "Service  IServiceWrapper = " + mIWrapperBinder);
        if (mIWrapperBinder != null) {
            mIWrapperService = IServiceWrapper.Stub.asInterface(mIWrapperBinder);
            try {
                // Each successful lookup adds a new ServiceDied recipient, and a lookup happens
                // again only after releaseInstance has cleared the cache.
                mIWrapperBinder.linkToDeath(new ServiceDied(), 0);
            } catch (RemoteException e) {
                Log.e("ClassicServiceWraper", e.getMessage(), e);
            }
            Log.d("ClassicServiceWraper", "Service  mIWrapperService = " + mIWrapperService);
        }
        return mIWrapperService;
    }

    private static IClassicPhoneService initNativeLedroidService() {
        mIServiceBinder = ServiceManager.getService("com.lenovo.powercenter.ClassicPhoneService");
        Log.d("ClassicServiceWraper", "Service  mIServiceBinder = " + mIServiceBinder);
        if (mIServiceBinder != null) {
            mClassicPhoneService = IClassicPhoneService.Stub.asInterface(mIServiceBinder);
            try {
                mIServiceBinder.linkToDeath(new ServiceDied(), 0);
            } catch (RemoteException e) {
                Log.e("ClassicServiceWraper", e.getMessage(), e);
            }
            Log.d("ClassicServiceWraper", "Service  mClassicPhoneService = " + mClassicPhoneService);
        }
        return mClassicPhoneService;
    }

    private static class ServiceDied implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            Log.d("ClassicServiceWraper", "ServiceWrapper  ServiceDied");
            releaseInstance();

            // restart the service through the root helper
            RootTools.executeJarSyncResultForNoContext("true", " -start-service ");
        }
    }

    /**
     * Synchronized on the class like both getters, so a getter cannot see the caches half cleared;
     * a RemoteException from destroy is ignored so the fields are still reset.
     */
    private synchronized static void releaseInstance() {
        mIWrapperService = null;
        if (mClassicPhoneService != null) {
            try {
                mClassicPhoneService.destroy();
            } catch (RemoteException e) {
            }
            mClassicPhoneService = null;
        }

        mIWrapperBinder = null;
        mIServiceBinder = null;
    }

    @Override
    public void destroy() throws RemoteException {
        Log.d("ClassicServiceWraper", " destroy");
        releaseInstance();
        Log.d("ClassicServiceWraper", "WraperService  destroy  "
                + mIServiceBinder + "  pid = " + Process.myPid());
        // Killing its own process ends this service, which delivers binderDied to any process
        // linked to the wrapper binder.
        Process.killProcess(Process.myPid());
    }

    @Override
    public int getServicePid() throws RemoteException {
        // Reports the pid of the process this stub runs in, the same process that destroy kills.
        return Process.myPid();
    }


}
