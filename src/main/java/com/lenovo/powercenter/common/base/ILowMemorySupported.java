package com.lenovo.powercenter.common.base;

/**
 * An object that releases what it can when the system runs low on memory.
 */
public interface ILowMemorySupported {

    void onLowMemory();
}
