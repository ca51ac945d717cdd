package com.lenovo.powercenter.callback;

/**
 * Receives progress updates; the value's range is set by whoever reports it.
 */
public interface OnProgressListener {
    /**
     * 进度更新时调用
     *
     * @param progress 当前进度
     */
    void onProgress(int progress);
}
