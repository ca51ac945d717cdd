/*
 * Runs a task's background work off the main thread, then calls its success or failure callback
 * based on the returned flag.
 */
package com.lenovo.powercenter.buonly.alarm;

import android.os.AsyncTask;
import android.util.Log;

/**
 * 信息加载类
 *
 */
public class ListLoadAsync extends AsyncTask<AsyncTaskDoing, Integer, Boolean> {

	private AsyncTaskDoing mAsyncTaskDoing;

	@Override
	protected Boolean doInBackground(AsyncTaskDoing... params) {
		if(params.length>0){
			// Only the first task is kept, so onPostExecute can call it back.
			mAsyncTaskDoing = params[0];
		}else{
			Log.e("listLoadAsync.java", "params wrong");
		}
		return mAsyncTaskDoing.mDoingBackground();
	}


	@Override
	protected void onPostExecute(Boolean s) {
		super.onPostExecute(s);
		if(s){
			mAsyncTaskDoing.onSucc();
		}else{
			mAsyncTaskDoing.onFail();
		}
	}
}
