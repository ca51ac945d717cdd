/*
 * Holds one list row's app name, package name, checked flag, alert flag and status, which
 * BaseCompareableItem reads when sorting rows.
 */
package com.lenovo.powercenter.ui.phone.newer;

import com.lenovo.powercenter.settings.AppStatus;

public class BaseListBeanItem{
	protected static final String TYPE_TITLE = "title";
	protected String mAppName = "";
	protected boolean mIsChecked = false;
	protected AppStatus mType_times;
	protected boolean mIsAlert;
	protected String mPkgName = "";
	
	
	public BaseListBeanItem(){
		
	}

	public BaseListBeanItem(String appName, String pkgName){
		mAppName = appName;
		mPkgName = pkgName;
	}
	
}
