package com.lenovo.powercenter.common.base;

/**
 * An object whose colour theme can be switched (0 or 1).
 */
public interface IThemeSupported {

    void setTheme(int theme);
}
