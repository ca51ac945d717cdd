/*
 * Plain holder for a package name, display label and system flag.
 */
package com.lenovo.powercenter.alarm;

public class AppInfo {
    public String packageName;
    public String label;
    public boolean isSystem;
}
