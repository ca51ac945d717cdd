/*
 * Static entry points that forward to ServiceWrapper's cached lookups of the phone service and the
 * wrapper service.
 */
package com.lenovo.powercenter.classicmode.service;

public class ServiceProxy {

    public static IClassicPhoneService getServiceManager() {
        return ServiceWrapper.getServiceInstance();
    }

    public static IServiceWrapper getWrapperServiceManager() {
        return ServiceWrapper.getServiceWrapperInstance();
    }


}
