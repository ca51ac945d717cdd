/*
 * Single callback for passing updated mode status as a ModeInfo.
 */
package com.lenovo.powercenter.ui.phone.newer;

import com.lenovo.powercenter.settings.ModeInfo;

public interface FragmentActivityListener {

	/**
	 * 更新模式状态。
	 */
	void updateActivityData(ModeInfo info);
}
