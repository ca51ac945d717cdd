package com.lenovo.powercenter.buonly.alarm;

public interface AsyncTaskDoing {
	/**
	 * 刷新List列表函数,用于AsyncTask执行
	 *
	 * @return  Boolean
	 */
	Boolean mDoingBackground();

	/**
	 * 成功加载后，需要作的事情
	 */
	void onSucc();

	/**
	 * 加载失败后，需要作的事情
	 */
	void onFail();
}
