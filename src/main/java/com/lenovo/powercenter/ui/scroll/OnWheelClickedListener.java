package com.lenovo.powercenter.ui.scroll;

/**
 * Notified when a wheel item is clicked, with that item's index.
 */
public interface OnWheelClickedListener {
    /**
     * 单击滚轮触发 
     * 
     * @param wheel 滚轮 
     * @param itemIndex 滚轮子项索引 
     */ 
    public void onItemClicked(WheelView wheel, int itemIndex);
}
