/*
 * Caches binder proxies for two services looked up by name in ServiceManager, and also serves as
 * the stub side of the wrapper service. The static getters return the cached proxy or look it up,
 * returning null when the service is not registered. Each successful lookup registers a death
 * recipient that clears both caches and runs a shell command to start the service again. The class
 * lock guards the shared static fields, and incoming transactions pass
 * ClassicPhoneService.enforceCaller before they are dispatched.
 */
package com.lenovo.powercenter.classicmode.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.lenovo.powercenter.util2.ShellUtils;

/**
 * The ClassicServiceWrapper is proxy of the phone service
 */
public class ClassicServiceWrapper extends ClassicModeServiceWrapper.Stub {

    /**
     * The cached proxies and binders are static, so all callers in the process share them, and
     * clearServices resets them together.
     */
    private static ClassicModeService phoneService = null;

    private static IBinder phoneBinder = null;

    private static IBinder wrapperBinder = null;
    private static ClassicModeServiceWrapper wrapperService = null;

    /**
     * 获取当前连接的CLassicService,若当前没有连接则进行连接.
     * 
     * @return ClassicService 可能返回空，需处理并保护
     */
    public synchronized static ClassicModeService getPhoneService() {
        if (phoneService != null) {
            return phoneService;
        }
        // bindPhoneService runs under this method's class lock, so callers running at the same
        // time do not look the service up twice.
        bindPhoneService();
        return phoneService;
    }

    public synchronized static ClassicModeServiceWrapper getWrapperService() {
        if (wrapperService != null) {
            return wrapperService;
        }
        wrapperBinder = ServiceManager.getService("com.lenovo.powercenter"
                + ".ClassicServiceWrapper");
        Log.d("ClassicServiceWraper", "Service  IServiceWrapper = " + wrapperBinder);
        if (wrapperBinder != null) {
            wrapperService = ClassicModeServiceWrapper.Stub
                    .asInterface(wrapperBinder);
            try {
                // If the service has already died, linkToDeath throws RemoteException, which is
                // logged, and the proxy is still returned.
                wrapperBinder.linkToDeath(new WrapperDeathRecipient(), 0);
            } catch (RemoteException e) {
                Log.e("ClassicServiceWraper", e.getMessage(), e);
            }
            Log.d("ClassicServiceWraper", "Service  mIWrapperService = " + wrapperService);
            return wrapperService;
        }
        return null;
    }

    private static ClassicModeService bindPhoneService() {
        phoneBinder = ServiceManager.getService("com.lenovo.powercenter" +
                ".ClassicPhoneService");
        Log.d("ClassicServiceWraper", "Service  mIServiceBinder = " + phoneBinder);
        if (phoneBinder != null) {
            phoneService = ClassicModeService.Stub
                    .asInterface(phoneBinder);
            try {
                phoneBinder.linkToDeath(new WrapperDeathRecipient(), 0);
            } catch (RemoteException e) {
                Log.e("ClassicServiceWraper", e.getMessage(), e);
            }
            Log.d("ClassicServiceWraper", "Service  mClassicPhoneService = " + phoneService);
            return phoneService;
        }
        return null;
    }

    private synchronized static void clearServices() {
        wrapperService = null;
        if (phoneService != null) {
            try {
                // stopService is sent before the reference is dropped. A RemoteException from a
                // dead process is ignored, so the fields are cleared either way.
                phoneService.stopService();
            } catch (RemoteException e) {
            }
            phoneService = null;
        }

        wrapperBinder = null;
        phoneBinder = null;
    }

    /**
     * destroy the service proxy which is running in the other process
     * 
     * @throws RemoteException
     */
    @Override
    public void destroy() throws RemoteException {
        Log.d("ClassicServiceWraper", " destroy"
                );
        // close the phone service
        clearServices();

        Log.d("ClassicServiceWraper", "WraperService  destroy  "
                + phoneBinder + "  pid = " + Process.myPid());
        // Killing its own process ends this service and everything else in that process.
        Process.killProcess(Process.myPid());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Every binder call passes through here, so the caller check runs before any method is
        // dispatched.
        ClassicPhoneService.enforceCaller();
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public int getPid() throws RemoteException {
        // Reports the pid of the process that hosts this stub.
        return Process.myPid();
    }

    private static class WrapperDeathRecipient implements
            IBinder.DeathRecipient {

        @Override
        public void binderDied() {
            Log.d("ClassicServiceWraper", "ServiceWrapper  ServiceDied");
            // Both binders share this recipient class, so the death of either one clears both
            // caches, and the next getter call looks the services up again.
            clearServices();
            // 启动服务
            ShellUtils.runCommand("true", " -start-service ");
        }

    }
}
