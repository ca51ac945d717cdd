/*
 * Holds an app's uid, icon, package name and display name. Two items count as equal when their
 * uids match, whatever the other fields hold.
 */
package com.lenovo.powercenter.bean;

import android.graphics.drawable.Drawable;

public class WakelockItem {
    public int mUid;
    public Drawable mIcon;
    public String mPkgName;
    public String mAppName;
    
    public WakelockItem(int uid) {
        this.mUid = uid;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof WakelockItem)) {
            throw new IllegalArgumentException();
        }
        
        WakelockItem item = (WakelockItem)o;
        return (item.mUid == this.mUid);
    }
}
