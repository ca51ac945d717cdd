package com.lenovo.powercenter.callback;

/**
 * 状态改变监听器
 */
public interface OnStateChangeListener {

    /**
     * 状态被改变时调用
     *
     * @param isChecked    新设置的状态
     * @param subType      子类型
     * @param isAutoChange 是否是自动改变
     */
    void onStateChanged(boolean isChecked, int subType, boolean isAutoChange);
}
