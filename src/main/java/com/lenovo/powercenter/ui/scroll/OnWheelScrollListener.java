package com.lenovo.powercenter.ui.scroll;

/**
 * Brackets one scroll: started when scrolling begins, finished when it stops.
 */
public interface OnWheelScrollListener {
    /**
     * 开始滚动 
     * 
     * @param wheel 滚轮 
     */ 
    public void onScrollingStarted(WheelView wheel);
    
    /** 
     * 滚动结束 
     * 
     * @param wheel 滚轮 
     */ 
    public void onScrollingFinished(WheelView wheel);
}
