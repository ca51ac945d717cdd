/*
 * A whitelist list item that prints as its app name and orders checked items first, then unchecked
 * ones by locale-aware name.
 */
package com.lenovo.powercenter.ui.phone.newer;

import java.text.Collator;

public class WhiteCompareableItem extends BaseCompareableItem {
	private final Collator mCollator = Collator.getInstance();

	public WhiteCompareableItem(WhiteListBeanItem itemInfo) {
		super(itemInfo);
	}

	@Override
	public String toString() {
		return mWhitelistItem.mAppName;
	}

	/**
	 * Both checked gives 0, this unchecked and another checked gives 1, and a null argument or
	 * this checked and another unchecked gives -1.
	 */
	public int compareTo(final WhiteCompareableItem another) {
		int rval = -1;
		if (another == null) {
		} else if (another.mWhitelistItem.mIsChecked) {
			rval = mWhitelistItem.mIsChecked ? 0 : 1;
		} else if (mWhitelistItem.mIsChecked) {
		} else {
			rval = mCollator.compare(mWhitelistItem.mAppName,
					another.mWhitelistItem.mAppName);
		}
		return rval;
	}
}
