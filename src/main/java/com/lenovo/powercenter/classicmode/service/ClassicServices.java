package com.lenovo.powercenter.classicmode.service;

/**
 * classic service helper, which provides the service proxies.
 */
public class ClassicServices {

    /**
     * Both methods delegate to ClassicServiceWrapper and may return null while the named service
     * is not registered.
     */
    public static ClassicModeService getPhoneService() {
        return ClassicServiceWrapper.getPhoneService();
    }

    public static ClassicModeServiceWrapper getWrapperService() {
        return ClassicServiceWrapper.getWrapperService();
    }
}
