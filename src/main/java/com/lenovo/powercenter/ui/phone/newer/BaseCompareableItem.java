/*
 * Orders list items so checked ones come before unchecked ones. Within each group, items are
 * ordered by app name using a Collator for the default locale.
 */
package com.lenovo.powercenter.ui.phone.newer;

import java.text.Collator;

public class BaseCompareableItem  implements Comparable<BaseCompareableItem>{
	private final Collator mCollator = Collator.getInstance();
	protected BaseListBeanItem mWhitelistItem = null;
	
	public BaseCompareableItem(BaseListBeanItem item){
		mWhitelistItem = item;
	}

    /**
     * A null argument returns -1, so this item is placed first.
     */
    @Override
    public int compareTo(BaseCompareableItem another) {
    	int ret = -1;
    	if(another == null){
    		return ret;
    	}
    	if(another.mWhitelistItem.mIsChecked && !mWhitelistItem.mIsChecked){
    		return 1;
    	}
    	if(mWhitelistItem.mIsChecked && !another.mWhitelistItem.mIsChecked){
    		return -1;
    	}
            ret = mCollator.compare(mWhitelistItem.mAppName, another.mWhitelistItem.mAppName);   
        
    	return ret;
    }
    
    @Override
    public String toString() {
    	return mWhitelistItem.mAppName; 	
    }
}
