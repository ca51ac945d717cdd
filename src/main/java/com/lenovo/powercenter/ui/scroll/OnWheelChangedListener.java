package com.lenovo.powercenter.ui.scroll;

/**
 * Notified when the wheel's value changes, with the values before and after.
 */
public interface OnWheelChangedListener {
    /**
     * 滑动滚轮触发 
     * @param wheel 滚轮 
     * @param oldValue 滑动之前的value 
     * @param newValue 滑动之后的value 
     */ 
    public void onChanged(WheelView wheel, int oldValue, int newValue);
}
