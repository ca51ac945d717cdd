package com.lenovo.powercenter.ui.scroll.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies row views to a wheel. cachedView may be reused instead of building a new view.
 * getEmptyItem supplies the placeholder views above and below the items. Registered observers
 * track data changes.
 */
public interface WheelViewAdapter {
    /**
     * 滚轮显示区域内每行的内容(也就是列表内容) 
     * 
     *  @param index 行索引，列表索引(等同于getItemsCount()返回值) 
     *  @param cachedView 缓存视图，为防止内存重新实例化提高效率
     *  @param parent 父对象，一般为父容器 
     *  @return 返回行的新视图(列表视图) 
     */ 
    public View getItem(int index, View cachedView, ViewGroup parent);
    
    /** 
     * 获取滚轮显示区域内的行列数(等同于getItem(int index, View cachedView, ViewGroup parent)的index参数)
     * 
     * @return 行列数 
     */ 
    public int getItemsCount();
    
    /** 
     * 滚轮显示区域上下两边的占位视图 
     * 
     * @param cachedView 缓存视图 
     * @param parent 父容器 
     * @return 返回占位视图 
     */ 
    public View getEmptyItem(View cachedView, ViewGroup parent);
    
    /** 
     * 安插数据监听器 
     * 
     * @param observer 监听器 
     */ 
    public void registerDataSetObserver(DataSetObserver observer);
    
    /** 
     * 删除数据监听器 
     * 
     * @param observer 监听器 
     */ 
    public void unregisterDataSetObserver(DataSetObserver observer);
}
