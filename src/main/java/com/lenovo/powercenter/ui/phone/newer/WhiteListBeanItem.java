/*
 * A whitelist entry built from an app name and a package name, both passed to the base
 * constructor.
 */
package com.lenovo.powercenter.ui.phone.newer;

public class WhiteListBeanItem extends BaseListBeanItem {
	public WhiteListBeanItem(String appName, String pkgName) {
		super(appName, pkgName);
	}
}
